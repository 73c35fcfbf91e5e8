// Stand-in for the Cytoscape 2.x host (no registry serves it): a node of the graph.
package giny.model;

public interface Node {
    String getIdentifier();
}
