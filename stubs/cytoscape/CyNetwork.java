// Stand-in for the Cytoscape 2.x host (no registry serves it): a network holds some of the nodes and
// edges that Cytoscape makes, and its own selection of them.
package cytoscape;

import giny.model.Edge;
import giny.model.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CyNetwork {
    private final String title;
    private final Set<CyNode> nodes = new LinkedHashSet<CyNode>();
    private final Set<CyEdge> edges = new LinkedHashSet<CyEdge>();
    private final Set<CyNode> selectedNodes = new LinkedHashSet<CyNode>();
    private final Set<CyEdge> selectedEdges = new LinkedHashSet<CyEdge>();

    CyNetwork(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public List<CyNode> nodesList() {
        return new ArrayList<CyNode>(nodes);
    }

    public List<CyEdge> edgesList() {
        return new ArrayList<CyEdge>(edges);
    }

    public CyNode addNode(Node node) {
        nodes.add((CyNode) node);
        return (CyNode) node;
    }

    public CyEdge addEdge(Edge edge) {
        edges.add((CyEdge) edge);
        return (CyEdge) edge;
    }

    public Set<CyNode> getSelectedNodes() {
        return new LinkedHashSet<CyNode>(selectedNodes);
    }

    public Set<CyEdge> getSelectedEdges() {
        return new LinkedHashSet<CyEdge>(selectedEdges);
    }

    public void setSelectedNodeState(Collection<? extends Node> nodes, boolean selected) {
        for (Node node : nodes) {
            if (selected) selectedNodes.add((CyNode) node);
            else selectedNodes.remove(node);
        }
    }

    public void setSelectedEdgeState(Collection<? extends Edge> edges, boolean selected) {
        for (Edge edge : edges) {
            if (selected) selectedEdges.add((CyEdge) edge);
            else selectedEdges.remove(edge);
        }
    }
}
