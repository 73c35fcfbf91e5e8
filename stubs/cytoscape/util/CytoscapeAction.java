// Stand-in for the Cytoscape 2.x host (no registry serves it): an action that the host puts into
// its preferred menu, written as menu names joined by dots ("Plugins.SeltaRix").
package cytoscape.util;

import javax.swing.AbstractAction;

public abstract class CytoscapeAction extends AbstractAction {
    private String preferredMenu;

    public CytoscapeAction(String name) {
        super(name);
    }

    public void setPreferredMenu(String menu) {
        preferredMenu = menu;
    }

    public String getPreferredMenu() {
        return preferredMenu;
    }
}
