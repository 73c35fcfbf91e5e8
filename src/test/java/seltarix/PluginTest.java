/*
 * Checks what loading the plug-in puts into the shared host: four menu actions in a fixed order
 * and a LinkOut entry in the context menus of views made later. It also checks that the options
 * dialog keeps its choices on OK and ignores changes on Cancel, and that LinkOut reports when no
 * EVEX edges are selected and when more than 20 are.
 */
package seltarix;

import static org.junit.Assert.assertEquals;

import cytoscape.CyEdge;
import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.view.CyNetworkView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class PluginTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void load_puts_four_actions_under_plugins_seltarix_and_linkout_into_new_views() {
        List<String> names = new ArrayList<String>();
        for (JMenuItem item : Host.menu_items()) names.add(item.getText());
        // assertEquals on two lists also compares their order, so the menu order is part of the
        // check.
        assertEquals(Arrays.asList("Search edges from EVEX", "Expand nodes with EVEX data", "LinkOut all selected edges", "SeltaRix options"), names);

        CyNetwork network = Host.network("view_a", "view_b");
        CyNode a = Cytoscape.getCyNode("view_a", false);
        CyEdge edge = network.addEdge(Cytoscape.getCyEdge(a, Cytoscape.getCyNode("view_b", false), "interaction", "pp", true));
        // The view is created after Host.start loaded the plug-in, so this checks that a new view
        // gets "LinkOut to EVEX" as the first entry of both the node's and the edge's context
        // menu.
        CyNetworkView view = Cytoscape.createNetworkView(network);
        assertEquals("LinkOut to EVEX", ((JMenuItem) view.createContextMenu(a).getComponent(0)).getText());
        assertEquals("LinkOut to EVEX", ((JMenuItem) view.createContextMenu(edge).getComponent(0)).getText());
    }

    @Test
    public void options_ok_stores_the_choices_and_cancel_keeps_them() throws Exception {
        // Gives options_id a value before the dialog opens, so that the attribute exists when the
        // ID box is filled.
        Cytoscape.getNodeAttributes().setAttribute("options_node", "options_id", "1");
        List<Object> chosen = Arrays.asList("options_id", "Homologene", "Exclude", "Only");
        Host.run("SeltaRix options");
        Host.options("OK", chosen.toArray(new String[0]));
        Host.run("SeltaRix options");
        // The dialog still shows the choices stored by the earlier OK. options returns what was
        // shown before the new choices are set, and Cancel must throw those new choices away.
        assertEquals(chosen, Host.options("Cancel", "ID", "Ensembl", "Only", "Include"));
        Host.run("SeltaRix options");
        // Cancel with no choices only reads the stored values once more.
        assertEquals(chosen, Host.options("Cancel"));
    }

    @Test
    public void linkout_needs_evex_edges_and_refuses_more_than_20() throws Exception {
        CyNetwork network = Host.network("linkout_a", "linkout_b");
        // Twenty-one edges join the same two nodes, told apart by the interaction values pp0 to
        // pp20.
        for (int i = 0; i < 21; i++) {
            network.addEdge(Cytoscape.getCyEdge(Cytoscape.getCyNode("linkout_a", false), Cytoscape.getCyNode("linkout_b", false), "interaction", "pp" + i, true));
        }
        network.setSelectedEdgeState(network.edgesList(), true);
        Host.run("LinkOut all selected edges");
        // None of the edges has evex.edge_id yet, so none counts as a SeltaRix edge.
        assertEquals("No SeltaRix edges selected.", Host.answer("OK"));

        // Once all 21 have an evex.edge_id they count as SeltaRix edges, one more than LinkOut
        // allows.
        for (CyEdge edge : network.edgesList()) Cytoscape.getEdgeAttributes().setAttribute(edge.getIdentifier(), "evex.edge_id", "entrez_" + edge.getIdentifier());
        Host.run("LinkOut all selected edges");
        assertEquals("LinkOut is not allowed for more than 20 edges at once.", Host.answer("OK"));
    }
}
