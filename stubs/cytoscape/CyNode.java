// Stand-in for the Cytoscape 2.x host (no registry serves it): a node, one per identifier.
package cytoscape;

import giny.model.Node;

public class CyNode implements Node {
    private final String identifier;

    CyNode(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
