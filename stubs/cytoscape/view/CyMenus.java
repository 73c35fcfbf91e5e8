// Stand-in for the Cytoscape 2.x host (no registry serves it): the desktop's menu bar.
package cytoscape.view;

import cytoscape.util.CytoscapeAction;

import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class CyMenus extends JMenuBar {

    /** Adds the action under its preferred menu, making the menus on that path that are missing. */
    public void addCytoscapeAction(CytoscapeAction action) {
        JComponent parent = this;
        for (String name : action.getPreferredMenu().split("\\.")) {
            JMenu menu = null;
            Component[] items = parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents();
            for (Component item : items) {
                if (item instanceof JMenu && name.equals(((JMenu) item).getText())) menu = (JMenu) item;
            }
            if (menu == null) parent.add(menu = new JMenu(name));
            parent = menu;
        }
        parent.add(new JMenuItem(action));
    }
}
