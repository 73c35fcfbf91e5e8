// Stand-in for the EVEX web API (the public site can't be reached here), on the JDK's HTTP server.
// It answers from a tab-separated data file, read anew for each request: a header line (family, then
// the names of a link's elements), then one event per line.
//   POST /api/v001/fetch_network/   ggpIdList, family, optional negation, speculation ("0" or "1")
//                                   and symmetric: an XML document of resultCount and link elements
//   GET /seltarix/linkout/?ids=family_event,...   /search/entrez/?search=ID[,ID]
//   GET /{family}/events/{event}/                 the pages that LinkOut opens: a plain listing
// Start: java evex.EvexServer PORT DATA_FILE
package evex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EvexServer {
    private static final String FETCH = "/api/v001/fetch_network/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("EVEX stand-in at http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (exchange.getRequestMethod().equals("POST")) query = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = params(query);
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> event : events(data)) {
            if (matches(path, params, event)) found.add(event);
        }

        StringBuilder body = new StringBuilder();
        int status = 200;
        if (path.equals(FETCH)) {
            body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n<resultCount>").append(found.size()).append("</resultCount>\n");
            for (Map<String, String> event : found) {
                body.append("<link>");
                for (Map.Entry<String, String> element : event.entrySet()) {
                    if (element.getKey().equals("family")) continue;
                    String text = element.getValue().replace("&", "&amp;").replace("<", "&lt;");
                    body.append('<').append(element.getKey()).append('>').append(text).append("</").append(element.getKey()).append('>');
                }
                body.append("</link>\n");
            }
            body.append("</result>\n");
        } else if (found.isEmpty()) {
            status = 404;
            body.append("No events found.\n");
        } else {
            body.append(String.join("\t", found.get(0).keySet())).append('\n');
            for (Map<String, String> event : found) body.append(String.join("\t", event.values())).append('\n');
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.equals(FETCH) ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static boolean matches(String path, Map<String, String> params, Map<String, String> event) {
        String family = event.get("family");
        if (path.equals(FETCH)) {
            return family.equals(params.get("family"))
                    && (!params.containsKey("negation") || params.get("negation").equals(event.get("negation")))
                    && (!params.containsKey("speculation") || params.get("speculation").equals(event.get("speculation")))
                    && links(params.get("ggpIdList"), event, !"false".equals(params.get("symmetric")));
        }
        if (path.equals("/seltarix/linkout/")) {
            return Arrays.asList(String.valueOf(params.get("ids")).split(",")).contains(family + "_" + event.get("event"));
        }
        if (path.equals("/search/entrez/")) {
            // One ID finds the events of that gene; more find the events among them.
            String ids = String.valueOf(params.get("search"));
            return family.equals("entrez") && links(ids, event, ids.contains(","));
        }
        return path.equals("/" + family + "/events/" + event.get("event") + "/");
    }

    /** Whether the event links IDs of the comma-separated list: with both ends in it, or with either. */
    private static boolean links(String idList, Map<String, String> event, boolean both) {
        List<String> ids = Arrays.asList(String.valueOf(idList).split(","));
        boolean source = ids.contains(event.get("source"));
        boolean target = ids.contains(event.get("target"));
        return both ? source && target : source || target;
    }

    private static List<Map<String, String>> events(Path data) throws IOException {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        String[] names = lines.get(0).split("\t");
        List<Map<String, String>> events = new ArrayList<Map<String, String>>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) continue;
            String[] values = line.split("\t");
            Map<String, String> event = new LinkedHashMap<String, String>();
            for (int i = 0; i < names.length; i++) event.put(names[i], values[i]);
            events.add(event);
        }
        return events;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) params.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
