// Stand-in for the Cytoscape 2.x host (no registry serves it): its static entry point. All networks
// share one set of nodes (one per identifier), of edges, and of node and edge attributes.
package cytoscape;

import cytoscape.data.CyAttributes;
import cytoscape.view.CyNetworkView;
import cytoscape.view.CytoscapeDesktop;
import giny.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cytoscape {
    private static final CyAttributes nodeAttributes = new CyAttributes();
    private static final CyAttributes edgeAttributes = new CyAttributes();
    private static final Map<String, CyNode> nodes = new HashMap<String, CyNode>();
    private static final List<CyEdge> edges = new ArrayList<CyEdge>();
    private static CytoscapeDesktop desktop;
    private static CyNetwork currentNetwork;
    private static CyNetworkView currentNetworkView;

    public static synchronized CytoscapeDesktop getDesktop() {
        if (desktop == null) desktop = new CytoscapeDesktop();
        return desktop;
    }

    public static CyNetwork getCurrentNetwork() {
        return currentNetwork;
    }

    public static CyNetworkView getCurrentNetworkView() {
        return currentNetworkView;
    }

    public static CyAttributes getNodeAttributes() {
        return nodeAttributes;
    }

    public static CyAttributes getEdgeAttributes() {
        return edgeAttributes;
    }

    public static CyNetwork createNetwork(String title) {
        return currentNetwork = new CyNetwork(title);
    }

    /** Makes the network's view the current one, then tells the desktop's listeners. */
    public static CyNetworkView createNetworkView(CyNetwork network) {
        currentNetwork = network;
        currentNetworkView = new CyNetworkView(network);
        getDesktop().getSwingPropertyChangeSupport().firePropertyChange("NETWORK_VIEW_CREATED", null, currentNetworkView);
        return currentNetworkView;
    }

    public static synchronized CyNode getCyNode(String id, boolean create) {
        CyNode node = nodes.get(id);
        if (node == null && create) nodes.put(id, node = new CyNode(id));
        return node;
    }

    /** The edge from source to target whose attribute holds value; else, if asked, a new one keyed on value. */
    public static synchronized CyEdge getCyEdge(Node source, Node target, String attribute, Object value, boolean create) {
        for (CyEdge edge : edges) {
            if (edge.getSource() == source && edge.getTarget() == target
                    && value.equals(edgeAttributes.getAttribute(edge.getIdentifier(), attribute))) return edge;
        }
        if (!create) return null;
        CyEdge edge = new CyEdge(source.getIdentifier() + " (" + value + ") " + target.getIdentifier(), source, target);
        edges.add(edge);
        edgeAttributes.setAttribute(edge.getIdentifier(), attribute, value.toString());
        return edge;
    }
}
