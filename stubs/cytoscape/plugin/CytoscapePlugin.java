// Stand-in for the Cytoscape 2.x host (no registry serves it): the base class of a plug-in, which
// the host creates once at its start (see cytoscape.CyMain).
package cytoscape.plugin;

public abstract class CytoscapePlugin {
}
