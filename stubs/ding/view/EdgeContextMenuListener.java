// Stand-in for the Cytoscape 2.x host (no registry serves it): fills an edge's right-click menu.
package ding.view;

import giny.view.EdgeView;
import javax.swing.JPopupMenu;

public interface EdgeContextMenuListener {
    void addEdgeContextMenuItems(EdgeView edgeView, JPopupMenu menu);
}
