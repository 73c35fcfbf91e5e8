// Stand-in for the Cytoscape 2.x host (no registry serves it): an edge from source to target.
package cytoscape;

import giny.model.Edge;
import giny.model.Node;

public class CyEdge implements Edge {
    private final String identifier;
    private final Node source;
    private final Node target;

    CyEdge(String identifier, Node source, Node target) {
        this.identifier = identifier;
        this.source = source;
        this.target = target;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Node getSource() {
        return source;
    }

    public Node getTarget() {
        return target;
    }
}
