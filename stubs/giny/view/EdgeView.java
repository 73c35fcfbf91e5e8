// Stand-in for the Cytoscape 2.x host (no registry serves it): an edge as a view shows it.
package giny.view;

import giny.model.Edge;

public class EdgeView {
    private final Edge edge;

    public EdgeView(Edge edge) {
        this.edge = edge;
    }

    public Edge getEdge() {
        return edge;
    }
}
