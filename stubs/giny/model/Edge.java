// Stand-in for the Cytoscape 2.x host (no registry serves it): a directed edge of the graph.
package giny.model;

public interface Edge {
    String getIdentifier();

    Node getSource();

    Node getTarget();
}
