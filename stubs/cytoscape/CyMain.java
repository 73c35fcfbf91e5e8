// Stand-in for the Cytoscape 2.x host (no registry serves it): its start. Options:
//   -p JAR       loads the plug-in named by the jar's Cytoscape-Plugin manifest entry
//   -N FILE.sif  loads a network: "source interaction target", or a lone node, per line
//   -n FILE.noa  loads a node attribute: its name first ("(class=java.lang.Integer)" for integers),
//                then "node = value" lines, a list written "(a::b)"
// then shows the network's view under the desktop's menus.
package cytoscape;

import cytoscape.data.CyAttributes;
import cytoscape.view.CytoscapeDesktop;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import javax.swing.JScrollPane;

public class CyMain {

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        if (options.containsKey("-p")) loadPlugin(options.get("-p"));
        String sif = options.get("-N");
        CyNetwork network = Cytoscape.createNetwork(sif == null ? "Network" : new File(sif).getName());
        if (sif != null) loadSif(network, sif);
        if (options.containsKey("-n")) loadNodeAttributes(options.get("-n"));

        CytoscapeDesktop desktop = Cytoscape.getDesktop();
        desktop.add(new JScrollPane(Cytoscape.createNetworkView(network)));
        desktop.setTitle("Cytoscape: " + network.getTitle());
        desktop.setSize(1000, 500);
        desktop.setVisible(true);
    }

    static void loadPlugin(String jar) throws Exception {
        JarFile file = new JarFile(jar);
        String name = file.getManifest().getMainAttributes().getValue("Cytoscape-Plugin");
        file.close();
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, CyMain.class.getClassLoader());
        loader.loadClass(name).getConstructor().newInstance();
    }

    static void loadSif(CyNetwork network, String sif) throws Exception {
        for (String line : Files.readAllLines(Paths.get(sif))) {
            // Each line is split on runs of whitespace here, so a name holding a space becomes two
            // nodes. Cytoscape's own SIF reader splits on tabs whenever a line contains a tab and
            // only falls back to spaces otherwise.
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty()) continue;
            CyNode source = network.addNode(Cytoscape.getCyNode(parts[0], true));
            for (int i = 2; i < parts.length; i++) {
                CyNode target = network.addNode(Cytoscape.getCyNode(parts[i], true));
                network.addEdge(Cytoscape.getCyEdge(source, target, "interaction", parts[1], true));
            }
        }
    }

    static void loadNodeAttributes(String noa) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(noa));
        String name = lines.get(0).split("\\(")[0].trim();
        boolean integer = lines.get(0).contains("java.lang.Integer");
        CyAttributes attributes = Cytoscape.getNodeAttributes();
        for (String line : lines.subList(1, lines.size())) {
            String[] parts = line.split("=", 2);
            if (parts.length < 2) continue;
            String id = parts[0].trim();
            String value = parts[1].trim();
            if (value.startsWith("(")) {
                List<Object> list = new ArrayList<Object>();
                for (String element : value.substring(1, value.length() - 1).split("::")) {
                    list.add(integer ? Integer.valueOf(element.trim()) : element.trim());
                }
                attributes.setListAttribute(id, name, list);
            } else if (integer) attributes.setAttribute(id, name, Integer.valueOf(value));
            else attributes.setAttribute(id, name, value);
        }
    }
}
