// Stand-in for the Cytoscape 2.x host (no registry serves it): fills a node's right-click menu.
package ding.view;

import giny.view.NodeView;
import javax.swing.JPopupMenu;

public interface NodeContextMenuListener {
    void addNodeContextMenuItems(NodeView nodeView, JPopupMenu menu);
}
