// Stand-in for the Cytoscape 2.x host (no registry serves it): a node as a view shows it.
package giny.view;

import giny.model.Node;

public class NodeView {
    private final Node node;

    public NodeView(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
