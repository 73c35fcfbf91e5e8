/*
 * Drives the "Expand nodes with EVEX data" action through the host's menu and dialogs against the
 * EVEX server that Host starts on a copy of stubs/evex/events.tsv. It checks that TP53's partners
 * are added once, that new nodes get the ID attribute in that attribute's own type, and that a
 * closed dialog or failed request adds nothing. It also checks the 20-node limit and the question
 * asked above 200 events. Every test builds a new current network through Host.network, with all
 * of its nodes selected, so the action works on those nodes.
 */
package seltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cytoscape.CyNetwork;
import cytoscape.Cytoscape;
import cytoscape.data.CyAttributes;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In stubs/evex/events.tsv, TP53 (7157) has nine Entrez Gene events with eight other genes: MDM2
 * (4193, two events), CDKN1A, BAX, BCL2, MYC, ATM (472), CHEK2 and EP300.
 */
public class ExpandTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Picks the action and sets the options dialog's four boxes in order: the given ID field,
     * Entrez Gene, and Include for negation and speculation. It then presses OK, presses OK on the
     * plug-in's next message and returns that message's text.
     */
    static String expand(String id_field) throws Exception {
        Host.run("Expand nodes with EVEX data");
        Host.options("OK", id_field, "Entrez Gene", "Include", "Include");
        return Host.answer("OK");
    }

    @Test
    public void expand_adds_the_neighbours_and_their_edges_once() throws Exception {
        CyNetwork network = Host.network("7157");
        assertEquals("Search completed.", expand("ID"));
        // 1 node for TP53 plus 8 partners gives 9 nodes, and the two MDM2 events give two separate
        // edges, so nine events give 9 edges.
        assertEquals(9, network.nodesList().size());
        assertEquals(9, network.edgesList().size());
        assertEquals("ATM", Cytoscape.getNodeAttributes().getStringAttribute("472", "evex.symbol"));

        // Expanding the same network again must leave 9 nodes and 9 edges: events already present
        // are matched, not added a second time.
        assertEquals("Search completed.", expand("ID"));
        assertEquals(9, network.nodesList().size());
        assertEquals(9, network.edgesList().size());
    }

    @Test
    public void new_nodes_get_the_id_attribute_in_its_type_and_known_genes_are_reused() throws Exception {
        // The four fields hold the same two Entrez IDs as an Integer, a String, a list of Integer
        // and a list of String, so each field has its own attribute type.
        CyAttributes attributes = Cytoscape.getNodeAttributes();
        attributes.setAttribute("expand_tp53", "expand_integer", 7157);
        attributes.setAttribute("expand_mdm2", "expand_integer", 4193);
        attributes.setAttribute("expand_tp53", "expand_string", "7157");
        attributes.setAttribute("expand_mdm2", "expand_string", "4193");
        attributes.setListAttribute("expand_tp53", "expand_integer_list", Arrays.asList(7157));
        attributes.setListAttribute("expand_mdm2", "expand_integer_list", Arrays.asList(4193));
        attributes.setListAttribute("expand_tp53", "expand_string_list", Arrays.asList("7157"));
        attributes.setListAttribute("expand_mdm2", "expand_string_list", Arrays.asList("4193"));
        // Whatever the type of fields[i], the new ATM node 472 should get its ID in that same
        // type: 472, "472", [472] or ["472"].
        Object[] expected = {472, "472", Arrays.asList(472), Arrays.asList("472")};
        String[] fields = {"expand_integer", "expand_string", "expand_integer_list", "expand_string_list"};
        for (int i = 0; i < fields.length; i++) {
            CyNetwork network = Host.network("expand_tp53", "expand_mdm2");
            // Only expand_tp53 stays selected, so only TP53 is expanded, while MDM2 is already in
            // the network under the identifier expand_mdm2.
            network.setSelectedNodeState(Collections.singleton(Cytoscape.getCyNode("expand_mdm2", false)), false);
            assertEquals("Search completed.", expand(fields[i]));
            assertEquals(fields[i], expected[i], attributes.getAttribute("472", fields[i]));
            assertEquals(fields[i], 9, network.nodesList().size());
            // Nodes are shared by identifier across networks, so a node 4193 may exist from
            // another test; the check is only that this network doesn't hold it. The count works
            // out as 2 existing nodes plus TP53's 7 other partners, which gives 9. MDM2 is matched
            // through the field's value rather than created again.
            assertFalse(fields[i], network.nodesList().contains(Cytoscape.getCyNode("4193", false)));
        }
    }

    @Test
    public void closing_the_options_dialog_or_a_failed_request_adds_no_nodes() throws Exception {
        CyNetwork network = Host.network("7157");
        Host.run("Expand nodes with EVEX data");
        // Closing the options window with its close button must end the action before any request,
        // leaving just TP53.
        Host.close("SeltaRix options");
        assertEquals(1, network.nodesList().size());

        // With the data file moved away, the server fails the request.
        Host.events_present(false);
        try {
            String message = expand("ID");
            // After the error, the action still shows a final "Search completed." message, which
            // is answered next.
            assertTrue(message, message.startsWith("java.lang.RuntimeException: java.net.SocketException"));
            assertEquals("Search completed.", Host.answer("OK"));
        } finally {
            // The file is put back in finally, because all tests share the one server and its
            // data.
            Host.events_present(true);
        }
        assertEquals(1, network.nodesList().size());
    }

    @Test
    public void expand_refuses_more_than_20_nodes_before_fetching() throws Exception {
        // 21 nodes is one over the limit.
        String[] ids = new String[21];
        ids[0] = "7157";
        for (int i = 1; i < ids.length; i++) ids[i] = "refused_" + i;
        CyNetwork network = Host.network(ids);
        Host.run("Expand nodes with EVEX data");
        Host.options("OK", "ID", "Entrez Gene", "Include", "Include");
        assertEquals("Node expansion is not allowed for more than 20 nodes at once.", Host.answer("OK"));
        assertEquals(21, network.nodesList().size());
        // No edges, even though 7157 has events, shows the refusal comes before any request is
        // made.
        assertEquals(0, network.edgesList().size());
    }

    @Test
    public void over_200_events_ask_first_and_cancel_or_close_leaves_the_node() throws Exception {
        StringBuilder events = new StringBuilder();
        // 201 events for gene 31337 is one more than the 200 that triggers the question. Every
        // line has its own partner number and final number, so the server reports 201 separate
        // edges.
        for (int i = 0; i < 201; i++) {
            events.append("entrez\t31337\t").append(900000 + i).append("\tBIG\tN").append(i).append("\tBinding\tBinding\tOther\tOther\t0\t0\t1.0\t").append(800000 + i).append('\n');
        }
        // The lines go onto the temporary copy that Host.start made, not onto
        // stubs/evex/events.tsv itself.
        Files.write(Host.events, events.toString().getBytes("UTF-8"), StandardOpenOption.APPEND);
        CyNetwork network = Host.network("31337");
        Host.run("Expand nodes with EVEX data");
        Host.options("OK", "ID", "Entrez Gene", "Include", "Include");
        // Cancel declines the 201 edges, and the action still ends with "Search completed.".
        assertEquals("Found 201 edges for node 31337. Do you want to add them to your network?", Host.answer("Cancel"));
        assertEquals("Search completed.", Host.answer("OK"));
        Host.run("Expand nodes with EVEX data");
        Host.options("OK", "ID", "Entrez Gene", "Include", "Include");
        // Closing the question's window with its close button counts as declining as well.
        Host.close("SeltaRix plugin");
        assertEquals("Search completed.", Host.answer("OK"));
        assertEquals(1, network.nodesList().size());
        assertEquals(0, network.edgesList().size());
    }
}
