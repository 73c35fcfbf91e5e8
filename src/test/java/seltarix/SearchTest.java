/*
 * Drives the "Search edges from EVEX" action against the EVEX server that Host starts, which looks
 * for events among the selected nodes only. It checks the count and attributes of the edges added,
 * and that a repeated search adds nothing. It also checks the negation and speculation filters,
 * the Homologene prefix, that a closed dialog or failed request adds nothing, and that the ID
 * field may be an Integer, a String or a list attribute. search answers the options dialog and
 * then the final message, returning that message's text.
 */
package seltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cytoscape.CyEdge;
import cytoscape.CyNetwork;
import cytoscape.Cytoscape;
import cytoscape.data.CyAttributes;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Among TP53 7157, MDM2 4193, CDKN1A 1026, BAX 581 and BCL2 596, stubs/evex/events.tsv holds six
 * Entrez Gene events (1006 negated, 1004 speculative) and two Homologene ones.
 */
public class SearchTest {
    /**
     * The nodes are named by their Entrez IDs, so the "ID" choice finds them by identifier.
     */
    static final String[] GENES = {"7157", "4193", "1026", "581", "596"};

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * Works like ExpandTest's helper, but all four dialog choices are given by the caller.
     */
    static String search(String id_field, String family, String negation, String speculation) throws Exception {
        Host.run("Search edges from EVEX");
        Host.options("OK", id_field, family, negation, speculation);
        return Host.answer("OK");
    }

    @Test
    public void search_adds_the_events_among_the_selected_nodes_once() throws Exception {
        CyNetwork network = Host.network(GENES);
        assertEquals("Search completed. Found 6 edges for 5 nodes.", search("ID", "Entrez Gene", "Include", "Include"));
        assertEquals(6, network.edgesList().size());

        // With create set to false, this returns an edge only if the search already made one from
        // 7157 to 581 whose evex.edge_id is "entrez_1004"; otherwise it returns null and the
        // contains check fails.
        CyEdge edge = Cytoscape.getCyEdge(Cytoscape.getCyNode("7157", false), Cytoscape.getCyNode("581", false), "evex.edge_id", "entrez_1004", false);
        assertTrue(network.edgesList().contains(edge));
        CyAttributes attributes = Cytoscape.getEdgeAttributes();
        String[] names = {"interaction", "evex.confidence", "evex.event_id", "evex.generalization", "evex.subtype",
                "evex.coarse_polarity", "evex.refined_polarity", "evex.negation", "evex.speculation"};
        // These are the attributes of event 1004, the speculative one, so speculation is "1" and
        // negation is "0", both as strings. -0.21 boxes to a Double, so the stored confidence must
        // be a Double equal to it.
        Object[] values = {"Regulation", -0.21, "1004", "entrez", "Positive_regulation", "Positive", "Positive", "0", "1"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], values[i], attributes.getAttribute(edge.getIdentifier(), names[i]));

        // The network stays at 6 edges, yet the message again says 6 found, so the message counts
        // the events found rather than the edges newly added.
        assertEquals("Search completed. Found 6 edges for 5 nodes.", search("ID", "Entrez Gene", "Include", "Include"));
        assertEquals(6, network.edgesList().size());
    }

    @Test
    public void negation_and_speculation_exclude_or_keep_only_those_events() throws Exception {
        Host.network(GENES);
        // Of the six events, one is negated (1006) and one is speculative (1004). So Exclude
        // leaves 6 − 1 = 5, and Only keeps 1.
        assertEquals("Search completed. Found 5 edges for 5 nodes.", search("ID", "Entrez Gene", "Exclude", "Include"));
        assertEquals("Search completed. Found 1 edges for 5 nodes.", search("ID", "Entrez Gene", "Only", "Include"));
        assertEquals("Search completed. Found 5 edges for 5 nodes.", search("ID", "Entrez Gene", "Include", "Exclude"));
        assertEquals("Search completed. Found 1 edges for 5 nodes.", search("ID", "Entrez Gene", "Include", "Only"));
    }

    @Test
    public void the_generalization_prefixes_the_edge_id() throws Exception {
        CyNetwork network = Host.network(GENES);
        // The network is new, so its edges are just the two Homologene events, and each
        // evex.edge_id must start with "homologene_".
        assertEquals("Search completed. Found 2 edges for 5 nodes.", search("ID", "Homologene", "Include", "Include"));
        for (CyEdge edge : network.edgesList()) {
            assertTrue(Cytoscape.getEdgeAttributes().getStringAttribute(edge.getIdentifier(), "evex.edge_id").startsWith("homologene_"));
        }
    }

    @Test
    public void closing_the_options_dialog_or_a_failed_request_adds_no_edges() throws Exception {
        CyNetwork network = Host.network(GENES);
        Host.run("Search edges from EVEX");
        Host.close("SeltaRix options");
        assertEquals(0, network.edgesList().size());

        // Unlike expansion, a failed search is answered with a single dialog, the error itself.
        Host.events_present(false);
        try {
            String message = search("ID", "Entrez Gene", "Include", "Include");
            assertTrue(message, message.startsWith("java.lang.RuntimeException: java.net.SocketException"));
        } finally {
            Host.events_present(true);
        }
        assertEquals(0, network.edgesList().size());
    }

    @Test
    public void the_id_field_may_be_an_integer_a_string_or_a_list_attribute() throws Exception {
        // The attributes are set after the network is made. Attributes are kept per identifier for
        // all networks, so the order doesn't matter.
        Host.network("search_tp53", "search_mdm2");
        CyAttributes attributes = Cytoscape.getNodeAttributes();
        attributes.setAttribute("search_tp53", "search_integer", 7157);
        attributes.setAttribute("search_mdm2", "search_integer", 4193);
        attributes.setAttribute("search_tp53", "search_string", "7157");
        attributes.setAttribute("search_mdm2", "search_string", "4193");
        // Each list also holds a symbol, so a list counts as a match when one of its elements is
        // the Entrez ID.
        attributes.setListAttribute("search_tp53", "search_list", Arrays.asList("7157", "TP53"));
        attributes.setListAttribute("search_mdm2", "search_list", Arrays.asList("4193", "MDM2"));
        for (String field : new String[] {"search_integer", "search_string", "search_list"}) {
            // TP53 and MDM2 share two events, which gives "Found 2 edges for 2 nodes" for every
            // field type.
            assertEquals(field, "Search completed. Found 2 edges for 2 nodes.", search(field, "Entrez Gene", "Include", "Include"));
        }
    }
}
