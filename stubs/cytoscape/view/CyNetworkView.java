// Stand-in for the Cytoscape 2.x host (no registry serves it; no renderer is rebuilt): a network's
// view is a table of its nodes and edges with their attributes. Selecting rows selects them in the
// network, and a right-click on a row opens the menu that the context-menu listeners fill.
package cytoscape.view;

import cytoscape.CyEdge;
import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.data.CyAttributes;
import ding.view.EdgeContextMenuListener;
import ding.view.NodeContextMenuListener;
import giny.view.EdgeView;
import giny.view.NodeView;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

public class CyNetworkView extends JTable {
    private static final String[] COLUMNS = {"Kind", "Identifier", "Attributes"};
    private final CyNetwork network;
    private final List<Object> rows = new ArrayList<Object>();
    private final List<NodeContextMenuListener> nodeListeners = new ArrayList<NodeContextMenuListener>();
    private final List<EdgeContextMenuListener> edgeListeners = new ArrayList<EdgeContextMenuListener>();
    private final AbstractTableModel model = new AbstractTableModel() {
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public Object getValueAt(int row, int column) {
            Object item = rows.get(row);
            boolean node = item instanceof CyNode;
            String id = node ? ((CyNode) item).getIdentifier() : ((CyEdge) item).getIdentifier();
            if (column < 2) return column == 0 ? (node ? "node" : "edge") : id;
            CyAttributes attributes = node ? Cytoscape.getNodeAttributes() : Cytoscape.getEdgeAttributes();
            StringBuilder text = new StringBuilder();
            for (String name : attributes.getAttributeNames()) {
                if (attributes.hasAttribute(id, name)) text.append(name).append('=').append(attributes.getAttribute(id, name)).append("  ");
            }
            return text.toString();
        }
    };

    public CyNetworkView(CyNetwork network) {
        this.network = network;
        setModel(model);
        getColumnModel().getColumn(1).setPreferredWidth(250);
        getColumnModel().getColumn(2).setPreferredWidth(1000);
        getSelectionModel().addListSelectionListener(e -> select());
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                if (SwingUtilities.isRightMouseButton(e) && row >= 0) createContextMenu(rows.get(row)).show(CyNetworkView.this, e.getX(), e.getY());
            }
        });
        update();
        // Rows are picked up by polling the network every half second, whereas Cytoscape's view is
        // told of graph changes by the network itself, so here a new node or edge can take up to
        // 500 ms to show.
        new Timer(500, e -> update()).start();
    }

    public void addNodeContextMenuListener(NodeContextMenuListener listener) {
        nodeListeners.add(listener);
    }

    public void addEdgeContextMenuListener(EdgeContextMenuListener listener) {
        edgeListeners.add(listener);
    }

    /** The right-click menu of a node or an edge, as the context-menu listeners fill it. */
    public JPopupMenu createContextMenu(Object item) {
        JPopupMenu menu = new JPopupMenu();
        if (item instanceof CyNode) {
            // A fresh NodeView or EdgeView wraps the item on each right-click, so listeners never
            // get the same view object twice, unlike Cytoscape, which hands them the view's own
            // lasting node or edge view.
            for (NodeContextMenuListener listener : nodeListeners) listener.addNodeContextMenuItems(new NodeView((CyNode) item), menu);
        } else {
            for (EdgeContextMenuListener listener : edgeListeners) listener.addEdgeContextMenuItems(new EdgeView((CyEdge) item), menu);
        }
        return menu;
    }

    /** Adds rows for the nodes and edges that the network gained, and shows the attributes anew. */
    private void update() {
        int count = rows.size();
        List<Object> items = new ArrayList<Object>(network.nodesList());
        items.addAll(network.edgesList());
        // Rows are only ever added, never removed, unlike Cytoscape, where removing a node or edge
        // from the network also removes its view.
        for (Object item : items) {
            if (!rows.contains(item)) rows.add(item);
        }
        if (rows.size() > count) model.fireTableRowsInserted(count, rows.size() - 1);
        repaint();
    }

    private void select() {
        List<CyNode> nodes = new ArrayList<CyNode>();
        List<CyEdge> edges = new ArrayList<CyEdge>();
        for (int row : getSelectedRows()) {
            if (rows.get(row) instanceof CyNode) nodes.add((CyNode) rows.get(row));
            else edges.add((CyEdge) rows.get(row));
        }
        network.setSelectedNodeState(network.nodesList(), false);
        network.setSelectedNodeState(nodes, true);
        network.setSelectedEdgeState(network.edgesList(), false);
        network.setSelectedEdgeState(edges, true);
    }
}
