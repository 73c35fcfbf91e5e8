/*
 * Connects a Cytoscape network to a remote text-mining server that returns gene interaction events
 * as XML. The option fields set in set_parameters shape every request: which node attribute holds
 * the gene ID, which gene family generalization to use, and the negation and speculation filters.
 * Searching edges posts the IDs of the selected nodes and links them to one another. Expanding a
 * node posts one ID, creates any missing partner nodes with create_nodes, and then links them with
 * create_edge. Link-out actions build server URLs from node IDs or stored edge attributes and open
 * them in the desktop browser.
 */
package seltarix;

import cytoscape.CyEdge;
import cytoscape.CyNetwork;
import cytoscape.CyNode;
import cytoscape.Cytoscape;
import cytoscape.data.CyAttributes;
import cytoscape.plugin.CytoscapePlugin;
import cytoscape.util.CytoscapeAction;

import ding.view.EdgeContextMenuListener;
import ding.view.NodeContextMenuListener;

import giny.view.EdgeView;
import giny.view.NodeView;

import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One plugin instance holds all option state. Its constructor registers four menu actions under
 * Plugins.SeltaRix and a listener that adds context-menu items to network views created later.
 */
public class EVEXPlugin extends CytoscapePlugin {

    /**
     * Base URL for all requests and link-outs. The system property evex.server overrides the
     * default. Paths that begin with a slash are appended directly, so a trailing slash here would
     * double it.
     */
    private String SERVER = System.getProperty("evex.server", "http://www.evexdb.org");
    
    /**
     * Name of the node attribute that holds the gene ID. The value "ID" means the node identifier
     * itself is the ID; get_entrez_id and create_nodes both check for it.
     */
    private String ID_FIELD = "ID";
    /**
     * Display label used as a key into FAMILY_NAMES. The mapped short code is sent as the "family"
     * parameter and prefixes every edge_id.
     */
    private String FAMILY = "Entrez Gene";
    private String TAXONOMY_FILTER = "";

    /**
     * Maps the labels shown in the options dialog to the codes sent to the server, for example
     * "Ensembl Genomes" to "egenomes". The combo box lists its keys in HashMap order.
     */
    private HashMap<String, String> FAMILY_NAMES = new HashMap<String, String>();
    private String MERGE_EDGES = "No";
    private String[] MERGE_OPTIONS = {"Yes", "No"};

    /**
     * The same three choices serve both the negation box and the speculation box. "Only" sends 1,
     * "Exclude" sends 0, and "Include" sends no parameter.
     */
    private String[] NEGATION_OPTIONS = {"Include", "Exclude", "Only"};
    private String NEGATION = "Include";
    private String SPECULATION = "Include";

    /**
     * Kept as a field; its constructor registers it for network-view creation events.
     */
    private PropertyListener p_listener;

    public EVEXPlugin() {
        FAMILY_NAMES.put("Homologene", "homologene");
        FAMILY_NAMES.put("Ensembl", "ensembl");
        FAMILY_NAMES.put("Ensembl Genomes", "egenomes");
        FAMILY_NAMES.put("Entrez Gene", "entrez");

        // The expand action receives this plugin but does not store it. Every action is an inner
        // class, so each one reaches plugin state through the enclosing instance.
        getEdgesAction edge_action = new getEdgesAction();
        expandNodesAction node_action = new expandNodesAction(this);
        linkOutEdgesAction linkout_action = new linkOutEdgesAction();
        pluginOptionsAction options_action = new pluginOptionsAction();
        
        Cytoscape.getDesktop().getCyMenus().addCytoscapeAction(edge_action);
        Cytoscape.getDesktop().getCyMenus().addCytoscapeAction(node_action);
        Cytoscape.getDesktop().getCyMenus().addCytoscapeAction(linkout_action);
        Cytoscape.getDesktop().getCyMenus().addCytoscapeAction(options_action);

        // Views that exist before this point get no context-menu items from this listener, because
        // it reacts only to later view-creation events.
        p_listener = new PropertyListener();
    }

    public void show_message(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public void show_message(String message) {
        show_message(message, "SeltaRix plugin");
    }

    /**
     * Returns the index of the chosen button: 0 for "OK", 1 for "Cancel", or
     * JOptionPane.CLOSED_OPTION (-1) when the dialog is closed.
     */
    public int show_warning(String message, String title) {
        String[] options = {"OK", "Cancel"};
        return JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }

    public int show_warning(String message) {
        return show_warning(message, "SeltaRix plugin");
    }

    /**
     * The selection is read from whichever network is current when this is called.
     */
    public Set<CyNode> get_nodes() {
        return Cytoscape.getCurrentNetwork().getSelectedNodes();
    }

    public Set<CyEdge> get_edges() {
        return Cytoscape.getCurrentNetwork().getSelectedEdges();
    }

    /**
     * Builds a map from gene ID to node over every node in the current network. Nodes with no
     * readable ID are skipped. If two nodes share an ID, the later one in list order wins.
     */
    public Map<String, CyNode> get_all_nodes() {
        // Find entrez nodes from the network
        List<CyNode> nodes = Cytoscape.getCurrentNetwork().nodesList();
        Map<String, CyNode> entrez_ids = new HashMap<String, CyNode>();
        for (CyNode node : nodes) {
            String ent = get_entrez_id(node);
            if (ent != null) {
                entrez_ids.put(ent, node);
            }
        }

        return entrez_ids;
    }

    /**
     * Resolves a node's gene ID as text according to ID_FIELD. Any attribute type other than
     * string, integer or simple list yields null. Any exception, such as a missing integer value
     * or an empty list, also yields null.
     */
    public String get_entrez_id(CyNode node) {
        if (ID_FIELD.equals("ID")) return node.getIdentifier();
        try {
            CyAttributes attributes = Cytoscape.getNodeAttributes();
            byte type = attributes.getType(ID_FIELD);
            if (type == CyAttributes.TYPE_STRING) return attributes.getStringAttribute(node.getIdentifier(), ID_FIELD);
            else if (type == CyAttributes.TYPE_INTEGER) return attributes.getIntegerAttribute(node.getIdentifier(), ID_FIELD).toString();
            else if (type == CyAttributes.TYPE_SIMPLE_LIST) {
                // Only the first list element counts; for example, the list [1017, 5925] gives
                // "1017".
                return String.valueOf(attributes.getListAttribute(node.getIdentifier(), ID_FIELD).get(0));
            }
        } catch (Exception e) {
        }

        // Reached for unsupported attribute types and after any caught exception.
        return null;
    }

    /**
     * Returns a raw two-element list, [selected nodes, new edges], which getEdgesAction unpacks by
     * position. Exceptions from fetch_network and post propagate to the caller.
     */
    public List do_all() {
        CyNetwork network = Cytoscape.getCurrentNetwork();
        Set<CyNode> nodes = network.getSelectedNodes();
        CyAttributes attributes = Cytoscape.getNodeAttributes();

        // Edges are created in fetch_network but become part of this network only in the loop that
        // follows.
        Set<CyEdge> edges = fetch_network(nodes.toArray(new CyNode[0]), attributes);
        for (CyEdge edge : edges) network.addEdge(edge);

        List results = new ArrayList();
        results.add(nodes);
        results.add(edges);

        return results;
    }

    /**
     * Sends params as a form-encoded request body and parses the response as XML. Calling
     * setDoOutput(true) before writing makes an HTTP connection send a POST. The caller owns the
     * returned Document; any failure becomes a RuntimeException.
     */
    public Document post(String url_string, HashMap<String, String> params) {
        try {
            ArrayList<String> param_strings = new ArrayList<String>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are both UTF-8 URL-encoded, so a value such as "1017,5925" is
                // sent as ggpIdList=1017%2C5925.
                param_strings.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            String data = StringUtils.join(param_strings, "&");
            URL url = new URL(url_string);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            // The flush sends the whole body before getInputStream sends the request and waits for
            // the response.
            wr.flush();

            // Get the response
            InputStream xml = conn.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the response
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name is specific to the Apache parser. If the parser in use rejects any
            // of these settings, setFeature throws, and the catch below passes that on.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(xml);
            xml.close();
            // normalize merges adjacent text nodes, so the getFirstChild().getNodeValue() reads
            // used by callers see each element's whole text.
            doc.getDocumentElement().normalize();

            wr.close();

            return doc;

        } catch (Exception e) {
            // Any failure, such as encoding, connection, an HTTP error or an XML parse error,
            // reaches the caller, which shows it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the edge for one link element, building a new one only if none exists. Every child
     * element read here must be present and contain text; otherwise a NullPointerException is
     * thrown. edge_id is the family code plus the event id, so family "entrez" and event 12345
     * give "entrez_12345". An existing edge found by evex.edge_id is returned with its attributes
     * unchanged.
     */
    public CyEdge create_edge(Element link, CyNode source_node, CyNode target_node) {
        CyAttributes edge_attributes = Cytoscape.getEdgeAttributes();

        // The family comes from the current option, so the same event fetched under another
        // generalization gets a different edge_id.
        String family = FAMILY_NAMES.get(FAMILY);
        String event_type = link.getElementsByTagName("coarseType").item(0).getFirstChild().getNodeValue();
        String event_sub_type = link.getElementsByTagName("refinedType").item(0).getFirstChild().getNodeValue();
        String coarse_polarity = link.getElementsByTagName("coarsePolarity").item(0).getFirstChild().getNodeValue();
        String refined_polarity = link.getElementsByTagName("refinedPolarity").item(0).getFirstChild().getNodeValue();
        String negation = link.getElementsByTagName("negation").item(0).getFirstChild().getNodeValue();
        String speculation = link.getElementsByTagName("speculation").item(0).getFirstChild().getNodeValue();
        // parseDouble throws NumberFormatException when the averageConfidence text is not numeric.
        double confidence = Double.parseDouble(link.getElementsByTagName("averageConfidence").item(0).getFirstChild().getNodeValue());
        String event_id = link.getElementsByTagName("event").item(0).getFirstChild().getNodeValue();
        String edge_id = family + "_" + event_id;

        // Look for an existing edge
        CyEdge edge = Cytoscape.getCyEdge(source_node, target_node, "evex.edge_id", edge_id, false);

        if (edge == null) {
            // The edge is created keyed on edge_id. The lines below overwrite the "interaction"
            // attribute with the event type, so the attribute no longer holds the key.
            edge = Cytoscape.getCyEdge(source_node, target_node, "interaction", edge_id, true);
            // Attributes are stored against the edge identifier in the global edge attribute
            // table, which the link-out actions read later.
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.confidence", confidence);
            edge_attributes.setAttribute(edge.getIdentifier(), "interaction", event_type);
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.edge_id", edge_id);
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.event_id", event_id);
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.generalization", family);
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.subtype", event_sub_type);
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.coarse_polarity", coarse_polarity);
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.refined_polarity", refined_polarity);
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.negation", negation);
            edge_attributes.setAttribute(edge.getIdentifier(), "evex.speculation", speculation);
        }

        return edge;
    }

    /**
     * Maps each given node's gene ID to the node and posts the joined IDs with the family and
     * filter parameters. It then creates one edge per returned link element, looking up both
     * endpoints in that map. The edges are returned but not added to any network.
     */
    public Set<CyEdge> fetch_network(CyNode[] nodes, CyAttributes attributes) {
        // Set up the nodes
        HashMap<String, CyNode> entrez_ids = new HashMap<String, CyNode>();
        for (CyNode node : nodes) {
            String entrez_id = get_entrez_id(node);
            if (entrez_id != null) entrez_ids.put(entrez_id, node);
        }

        String[] keys = entrez_ids.keySet().toArray(new String[1]);
        // IDs are joined in map order, not selection order; for example, IDs 1017 and 5925 give
        // "1017,5925".
        String id_list = StringUtils.join(keys, ",");

        // Set up the parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ggpIdList", id_list);
        params.put("family", FAMILY_NAMES.get(FAMILY));
        String url = SERVER + "/api/v001/fetch_network/";

        // With "Include" no speculation parameter is sent at all.
        if (SPECULATION.equals("Only")) params.put("speculation", "1");
        else if (SPECULATION.equals("Exclude")) params.put("speculation", "0");

        if (NEGATION.equals("Only")) params.put("negation", "1");
        else if (NEGATION.equals("Exclude")) params.put("negation", "0");

        Document dom = post(url, params);

        //get a nodeList of <link> elements
        NodeList links = dom.getElementsByTagName("link");
        Set<CyEdge> edges = new HashSet<CyEdge>();

        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element) links.item(i);

            //get values from the element
            String source = link.getElementsByTagName("source").item(0).getFirstChild().getNodeValue();
            String target = link.getElementsByTagName("target").item(0).getFirstChild().getNodeValue();

            // Find the nodes
            CyNode node1 = entrez_ids.get(source);
            CyNode node2 = entrez_ids.get(target);

            CyEdge edge = create_edge(link, node1, node2);

            // The set removes duplicates when create_edge returns the same existing edge for a
            // repeated event.
            edges.add(edge);
        }


        return edges;
    }
    
    /**
     * Shows a modal dialog prefilled with the current settings. On OK it copies every selection
     * into the option fields; on Cancel or close it leaves them unchanged. Returns the JOptionPane
     * result so callers can stop before any request.
     */
    public int set_parameters() {
        ArrayList<String> id_fields = new ArrayList(Arrays.asList(Cytoscape.getNodeAttributes().getAttributeNames()));
        // "ID" is appended after the real attribute names so the node identifier can be chosen as
        // the ID source.
        id_fields.add("ID");
        
        JComboBox id_box = new JComboBox(id_fields.toArray());
        JComboBox family_box = new JComboBox(FAMILY_NAMES.keySet().toArray());
        JComboBox merge_box = new JComboBox(MERGE_OPTIONS);
        JComboBox negation_box = new JComboBox(NEGATION_OPTIONS);
        JComboBox speculation_box = new JComboBox(NEGATION_OPTIONS);

        // On a non-editable combo box, a value not in the list leaves the default first item
        // selected.
        id_box.setSelectedItem(ID_FIELD);
        family_box.setSelectedItem(FAMILY);
        merge_box.setSelectedItem(MERGE_EDGES);
        negation_box.setSelectedItem(NEGATION);
        speculation_box.setSelectedItem(SPECULATION);

        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel("Entrez Gene ID field:"));
        panel.add(id_box);

        panel.add(new JLabel("Generalization:"));
        panel.add(family_box);
        
        panel.add(new JLabel("Negation:"));
        panel.add(negation_box);

        panel.add(new JLabel("Speculation:"));
        panel.add(speculation_box);

        // Blocks until the user answers.
        int result = JOptionPane.showConfirmDialog(null, panel,
        "SeltaRix options", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            ID_FIELD = (String)id_box.getSelectedItem();
            FAMILY = (String)family_box.getSelectedItem();
            MERGE_EDGES = (String)merge_box.getSelectedItem();
            NEGATION = (String)negation_box.getSelectedItem();
            SPECULATION = (String)speculation_box.getSelectedItem();
        }

        return result;

    }



    /**
     * Only edits the stored options; the search and expand actions read them on their next run.
     */
    public class pluginOptionsAction extends CytoscapeAction {

        public pluginOptionsAction() {
            super("SeltaRix options");
            setPreferredMenu("Plugins.SeltaRix");
        }

        public void actionPerformed(ActionEvent e) {
            set_parameters();
        }
    }

    /**
     * Opens one browser page for up to 20 selected edges that carry evex.edge_id values.
     */
    public class linkOutEdgesAction extends CytoscapeAction {

        public linkOutEdgesAction() {
            super("LinkOut all selected edges");
            setPreferredMenu("Plugins.SeltaRix");
        }

        public void actionPerformed(ActionEvent e) {
            int linkout_limit = 20;

            Set<CyEdge> edges = get_edges();
            CyAttributes edge_attributes = Cytoscape.getEdgeAttributes();

            List<String> edge_ids = new ArrayList();
            for (CyEdge edge : edges) {
                // Only edges with a non-empty evex.edge_id count, which means edges built by
                // create_edge; other edges are skipped without notice.
                if (edge_attributes.hasAttribute(edge.getIdentifier(), "evex.edge_id")) {
                    String edge_id = edge_attributes.getStringAttribute(edge.getIdentifier(), "evex.edge_id");
                    if (!edge_id.equals("")) edge_ids.add(edge_id);
                }
            }

            if (edge_ids.size() == 0) {
                show_message("No SeltaRix edges selected.");
                return;
            } else if (edge_ids.size() > linkout_limit) {
                show_message("LinkOut is not allowed for more than 20 edges at once.");
                return;
            }

            // For example, two edges give ids "entrez_12345,entrez_67890" in the ids query
            // parameter.
            String edge_id_string = StringUtils.join(edge_ids, ",");
            // Without desktop browsing support nothing happens. URI syntax errors and browse
            // failures are caught and ignored.
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                String url = SERVER + "/seltarix/linkout/?ids=" + edge_id_string;
                try {
                    URI uri = new URI(url);
                    desktop.browse(uri);
                } catch (Exception e2) {}
            }
        }
    }

    /**
     * Asks for options first, then searches for events among the currently selected nodes.
     */
    public class getEdgesAction extends CytoscapeAction {

        public getEdgesAction() {
            super("Search edges from EVEX");
            setPreferredMenu("Plugins.SeltaRix");
        }

        public void actionPerformed(ActionEvent e) {

            int result = set_parameters();
            // Cancelling the dialog stops the action before any request is sent.
            if (result != JOptionPane.OK_OPTION) return;

            List results;
            try {
                // Any exception, including the RuntimeException wrapped by post, is shown as text
                // and ends the action.
                results = do_all();
            } catch (Exception e2) {
                show_message(e2.toString());
                return;
            }
            // These unchecked casts depend on do_all putting the nodes at index 0 and the edges at
            // index 1.
            Set<CyNode> nodes = (Set<CyNode>)results.get(0);
            Set<CyEdge> edges = (Set<CyEdge>)results.get(1);
            String message = "Search completed. Found " + edges.size() + " edges for " + nodes.size() + " nodes.";
            show_message(message);
        }
    }

    /**
     * Asks for options, then expands up to 20 selected nodes one at a time with expand_node.
     */
    public class expandNodesAction extends CytoscapeAction {

        public expandNodesAction(EVEXPlugin myPlugin) {
            super("Expand nodes with EVEX data");
            setPreferredMenu("Plugins.SeltaRix");
        }

        public void actionPerformed(ActionEvent e) {
            int expand_limit = 20;
            int result = set_parameters();
            if (result != JOptionPane.OK_OPTION) return;

            Set<CyNode> nodes = get_nodes();
            // The count is checked before any request, so no node is expanded when the limit is
            // exceeded.
            if (nodes.size() > expand_limit) {
                show_message("Node expansion is not allowed for more than 20 nodes at once.");
                return;
            }

            // Do all expands
            try {
                // The first exception stops the remaining nodes; nodes already expanded keep what
                // they added.
                for (CyNode node : nodes) expand_node(node);
            } catch (Exception e2) {
                show_message(e2.toString());
            }

            show_message("Search completed.");
        }
    }

    /**
     * Posts one node's ID with symmetric=false and reads resultCount. Above 200 results it asks
     * before adding anything. It then creates missing endpoint nodes and adds them to the network,
     * rebuilds the ID map and connects each link to this node. Nodes must be added before
     * get_all_nodes runs, or new partners would not be found.
     */
    public void expand_node(CyNode node) {
        CyNetwork network = Cytoscape.getCurrentNetwork();
        String entrez_id = get_entrez_id(node);
        // A node with no readable ID is skipped without sending a request.
        if (entrez_id == null) return;


        // Set up the parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ggpIdList", entrez_id);
        params.put("family", FAMILY_NAMES.get(FAMILY));
        // symmetric is sent only when expanding; fetch_network does not send it.
        params.put("symmetric", "false");

        if (SPECULATION.equals("Only")) params.put("speculation", "1");
        else if (SPECULATION.equals("Exclude")) params.put("speculation", "0");

        if (NEGATION.equals("Only")) params.put("negation", "1");
        else if (NEGATION.equals("Exclude")) params.put("negation", "0");

        String url = SERVER + "/api/v001/fetch_network/";
        Document dom = post(url, params);

        // resultCount must exist and hold integer text; otherwise this throws and the caller shows
        // the error.
        int edge_count = Integer.parseInt(dom.getElementsByTagName("resultCount").item(0).getFirstChild().getNodeValue());
        // Only more than 200 edges triggers the question. Only the "OK" choice adds them; "Cancel"
        // and closing the dialog abort.
        if (edge_count > 200) {
            String text = "Found " + edge_count + " edges for node "+ node.getIdentifier() +". Do you want to add them to your network?";
            int warning_res = show_warning(text);
            // 0 is the index of the "OK" option
            if (warning_res != 0) return;
        }


        // Create the new nodes in the network
        Set<CyNode> nodes = create_nodes(dom);
        for (CyNode n : nodes) {
            network.addNode(n);
        }

        Set<CyEdge> edges = new HashSet();
        //get a nodeList of <link> elements
        NodeList links = dom.getElementsByTagName("link");

        // Search for existing nodes
        Map<String,CyNode> all_nodes = get_all_nodes();

        //loop for each <link>
        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element) links.item(i);

            //get values from the element
            String source = link.getElementsByTagName("source").item(0).getFirstChild().getNodeValue();
            String target = link.getElementsByTagName("target").item(0).getFirstChild().getNodeValue();

            // If this node's ID is the link source, the partner is the target; otherwise this node
            // is taken as the target. For example, expanding 1017 with source 5925 and target 1017
            // gives an edge from 5925 to 1017.
            if (source.equals(entrez_id)) {
                edges.add(create_edge(link, node, all_nodes.get(target)));
            } else edges.add(create_edge(link, all_nodes.get(source), node));
        }


        // Finally, add the edges to the network
        for (CyEdge edge : edges) {
            network.addEdge(edge);
        }
        
    }

    /**
     * For each link element, resolves the target and then the source. A node already in the
     * current network with that ID is reused. Otherwise Cytoscape.getCyNode(id, true) supplies a
     * node whose identifier is the ID, and the ID is also written to ID_FIELD in that attribute's
     * type. The set removes repeats; the caller adds the nodes to the network.
     */
    public Set<CyNode> create_nodes(Document dom) {
        // Search for old nodes and build new nodes for the link endpoints
        Set<CyNode> nodes = new HashSet();
        Map<String,CyNode> all_nodes = get_all_nodes();
        CyAttributes node_attributes = Cytoscape.getNodeAttributes();

        // The type is read once for the list check; the scalar branches read it again.
        byte entrez_type = node_attributes.getType(ID_FIELD);
        
        NodeList links = dom.getElementsByTagName("link");

        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element) links.item(i);

            // Add the nodes
            String target = link.getElementsByTagName("target").item(0).getFirstChild().getNodeValue();
            String name = link.getElementsByTagName("targetName").item(0).getFirstChild().getNodeValue();

            CyNode node;
            if (!all_nodes.containsKey(target)) {
                node = Cytoscape.getCyNode(target, true);
                
                if (!ID_FIELD.equals("ID")) {
                    
                    // List attributes get a one-element list, typed to match the list's element
                    // type.
                    if (entrez_type == CyAttributes.TYPE_SIMPLE_LIST) {
                        if (node_attributes.getListElementType(ID_FIELD) == CyAttributes.TYPE_STRING) {
                            List<String> id_list = new ArrayList<String>();
                            id_list.add(target);
                            node_attributes.setListAttribute(node.getIdentifier(), ID_FIELD, id_list);
                        } else {

                            List<Integer> id_list = new ArrayList<Integer>();
                            // Integer.valueOf throws NumberFormatException for a non-numeric ID,
                            // which ends the whole expansion.
                            id_list.add(Integer.valueOf(target));
                            node_attributes.setListAttribute(node.getIdentifier(), ID_FIELD, id_list);
                        }
                    } else if (node_attributes.getType(ID_FIELD) == CyAttributes.TYPE_STRING) {
                        node_attributes.setAttribute(node.getIdentifier(), ID_FIELD, target);
                    } else node_attributes.setAttribute(node.getIdentifier(), ID_FIELD, Integer.valueOf(target));
                }
                // The symbol is set only on nodes not already found in the network.
                node_attributes.setAttribute(node.getIdentifier(), "evex.symbol", name);
            } else node = all_nodes.get(target);

            nodes.add(node);

            // Reuses the target and name variables to repeat the same steps for the source end.
            target = link.getElementsByTagName("source").item(0).getFirstChild().getNodeValue();
            name = link.getElementsByTagName("sourceName").item(0).getFirstChild().getNodeValue();
            if (!all_nodes.containsKey(target)) {
                node = Cytoscape.getCyNode(target, true);

                if (!ID_FIELD.equals("ID")) {
                    if (entrez_type == CyAttributes.TYPE_SIMPLE_LIST) {
                        if (node_attributes.getListElementType(ID_FIELD) == CyAttributes.TYPE_STRING) {
                            List<String> id_list = new ArrayList<String>();
                            id_list.add(target);
                            node_attributes.setListAttribute(node.getIdentifier(), ID_FIELD, id_list);
                        } else {
                            List<Integer> id_list = new ArrayList<Integer>();
                            id_list.add(Integer.valueOf(target));
                            node_attributes.setListAttribute(node.getIdentifier(), ID_FIELD, id_list);
                        }
                    } else if (node_attributes.getType(ID_FIELD) == CyAttributes.TYPE_STRING) {
                        node_attributes.setAttribute(node.getIdentifier(), ID_FIELD, target);
                    } else node_attributes.setAttribute(node.getIdentifier(), ID_FIELD, Integer.valueOf(target));
                }
                node_attributes.setAttribute(node.getIdentifier(), "evex.symbol", name);
            } else node = all_nodes.get(target);

            nodes.add(node);
        }
        
        return nodes;
    }


    /**
     * Its constructor subscribes to NETWORK_VIEW_CREATED. Each event adds the same two menu
     * listeners to the current view, which is taken to be the view just created.
     */
    public class PropertyListener implements PropertyChangeListener {
        NodeMenuListener node_listener;
        EdgeMenuListener edge_listener;

        public PropertyListener() {
            node_listener = new NodeMenuListener();
            edge_listener = new EdgeMenuListener();
            Cytoscape.getDesktop().getSwingPropertyChangeSupport().addPropertyChangeListener("NETWORK_VIEW_CREATED", this);
        }

        public void propertyChange(PropertyChangeEvent event) {
            // The same listener instances are shared by every view.
            Cytoscape.getCurrentNetworkView().addNodeContextMenuListener(node_listener);
            Cytoscape.getCurrentNetworkView().addEdgeContextMenuListener(edge_listener);
        }
    }


    public class NodeMenuListener implements NodeContextMenuListener {

        /**
         * Called when a node's popup menu is built; each new NodeAction captures the clicked view.
         */
        public void addNodeContextMenuItems (NodeView nodeView, JPopupMenu menu) {
            JMenuItem menu_item = new JMenuItem("LinkOut to EVEX");
            menu_item.addActionListener(new NodeAction(nodeView));
            if (menu == null) menu = new JPopupMenu();
            menu.add(menu_item);
        }
    }

    /**
     * Opens a server search page for the clicked node's gene ID.
     */
    public class NodeAction implements ActionListener {
        NodeView nodeView;
        public NodeAction(NodeView view) {
            this.nodeView = view;
        }

        public void actionPerformed(ActionEvent e) {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                giny.model.Node node = nodeView.getNode();
                String entrez_id = get_entrez_id((CyNode)node);
                
                // For example, ID 1017 gives SERVER +
                // "/search/entrez/?search=1017&search-type=entrez_id". The ID is inserted without
                // URL encoding.
                String url = SERVER + "/search/entrez/?search=" + entrez_id + "&search-type=entrez_id";
                try {
                    URI uri = new URI(url);
                    desktop.browse(uri);
                } catch (Exception e2) {}
            }
        }
    }

    public class EdgeMenuListener implements EdgeContextMenuListener {

        /**
         * Called when an edge's popup menu is built; each new EdgeAction captures the clicked
         * view.
         */
        public void addEdgeContextMenuItems (EdgeView edgeView, JPopupMenu menu) {
            JMenuItem menu_item = new JMenuItem("LinkOut to EVEX");
            menu_item.addActionListener(new EdgeAction(edgeView));
            if (menu == null) menu = new JPopupMenu();
            menu.add(menu_item);
        }
    }

    /**
     * Opens the event page for an edge built by create_edge, or a search for both endpoint IDs for
     * any other edge.
     */
    public class EdgeAction implements ActionListener {
        EdgeView edgeView;
        public EdgeAction (EdgeView view) {
            this.edgeView = view;
        }

        public void actionPerformed (ActionEvent event) {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                // The cast relies on the view's edge being a CyEdge, as edges created through
                // Cytoscape are.
                CyEdge edge = (CyEdge)edgeView.getEdge();
                giny.model.Node source = edge.getSource();
                giny.model.Node target = edge.getTarget();
                CyAttributes edge_attributes = Cytoscape.getEdgeAttributes();
                String edge_id = edge_attributes.getStringAttribute(edge.getIdentifier(), "evex.event_id");
                String edge_generalization = edge_attributes.getStringAttribute(edge.getIdentifier(), "evex.generalization");

                String url;
                // evex.event_id is set only by create_edge, so its presence selects the event
                // page; for example, generalization "entrez" and event 12345 give SERVER +
                // "/entrez/events/12345/".
                if (edge_id != null) url = SERVER + "/"+edge_generalization+"/events/" + edge_id + "/";
                else {
                    String entrez_id1 = get_entrez_id((CyNode)source);
                    String entrez_id2 = get_entrez_id((CyNode)target);

                    // The fallback joins both endpoint IDs with a comma in one search, source
                    // first.
                    url = SERVER + "/search/entrez/?search=" + entrez_id1 + "," + entrez_id2 + "&search-type=entrez_id";
                }

                try {
                    URI uri = new URI(url);
                    desktop.browse(uri);
                } catch (Exception e) { }
            }
        }
    }
}
