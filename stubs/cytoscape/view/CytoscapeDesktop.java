// Stand-in for the Cytoscape 2.x host (no registry serves it): the main window, its menus, and the
// support that tells listeners of new network views.
package cytoscape.view;

import javax.swing.JFrame;
import javax.swing.event.SwingPropertyChangeSupport;

public class CytoscapeDesktop extends JFrame {
    private final CyMenus cyMenus = new CyMenus();
    private final SwingPropertyChangeSupport swingPropertyChangeSupport = new SwingPropertyChangeSupport(this);

    public CytoscapeDesktop() {
        super("Cytoscape");
        setJMenuBar(cyMenus);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    public CyMenus getCyMenus() {
        return cyMenus;
    }

    public SwingPropertyChangeSupport getSwingPropertyChangeSupport() {
        return swingPropertyChangeSupport;
    }
}
