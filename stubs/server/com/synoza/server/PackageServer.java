/*
 * PackageServer: the stand-in (stubs/) for the app's backend server, used by the tests and
 * runnable on its own. It serves the web package folder given on its command line
 * (java com.synoza.server.PackageServer PORT FOLDER) on 127.0.0.1 only:
 * - HTTP, selected by the "action" parameter: sync (update check and, with method=zip, the package zip),
 *   file, request, fcm (push token share) and message (push a message to socket clients);
 * - socket.io (engine.io polling) on the path /chat/socket.io, clients kept per their "domain".
 * Every answer is computed from the request and the package folder at request time.
 */
package com.synoza.server;

import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageServer {
    public static final String SOCKET_PATH = "/chat/socket.io";

    private final int port;
    private final File packageDir;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<SocketIoSocket>> domainClients = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Server server;
    private EngineIoServer engineIo;
    private SocketIoNamespace namespace;

    public PackageServer(int port, File packageDir) {
        this.port = port;
        this.packageDir = packageDir;
    }

    public void start() throws Exception {
        engineIo = new EngineIoServer();
        namespace = new SocketIoServer(engineIo).namespace("/");
        namespace.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            String domain = socket.getInitialQuery().get("domain");
            if (domain == null) return;
            domainClients.computeIfAbsent(domain, d -> ConcurrentHashMap.newKeySet()).add(socket);
            socket.on("disconnect", a -> domainClients.get(domain).remove(socket));
        });

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder socketHolder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                engineIo.handleRequest(req, resp);
            }
        });
        socketHolder.setAsyncSupported(true);
        context.addServlet(socketHolder, SOCKET_PATH + "/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                handle(req, resp);
            }
        }), "/*");

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    public void stop() throws Exception {
        if (server != null) server.stop();
        if (engineIo != null) engineIo.shutdown();
    }

    /** uuid -> push token, as shared by action=fcm&method=share. */
    public Map<String, String> getTokens() {
        return tokens;
    }

    /** Emits the event "message" to the socket clients of the domain; returns how many there are. */
    public int sendMessage(String domain, JSONObject message) {
        // sent socket by socket: the library's room broadcast holds its adapter lock while sending, and a
        // disconnect takes the same locks the other way round
        Set<SocketIoSocket> clients = domainClients.getOrDefault(domain, Collections.emptySet());
        for (SocketIoSocket socket : clients) {
            socket.send("message", message);
        }
        return clients.size();
    }

    // ---- HTTP ----

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> p = params(req);
        String action = p.getOrDefault("action", "");
        try {
            switch (action) {
                case "sync":
                    if ("zip".equals(p.get("method"))) {
                        byte[] zip = buildZip();
                        resp.setContentType("application/zip");
                        resp.setContentLength(zip.length);
                        resp.getOutputStream().write(zip);
                        return;
                    }
                    Map<String, String> config = readConfig();
                    JSONObject sync = hasUpdate(config, p.get("version")) ? updateInfo(config)
                            : new JSONObject().put("update", "N").put("nonces", nonces());
                    json(resp, 200, sync.put("state", "ok"));
                    return;
                case "file":
                    sendFile(req, resp, p.get("id"));
                    return;
                case "request":
                    request(resp, p);
                    return;
                case "fcm":
                    if (p.get("token") == null) {
                        json(resp, 400, error("no token"));
                        return;
                    }
                    tokens.put(p.getOrDefault("uuid", ""), p.get("token"));
                    json(resp, 200, new JSONObject().put("state", "ok"));
                    return;
                case "message":
                    JSONObject message;
                    try {
                        message = new JSONObject(p.getOrDefault("message", ""));
                    } catch (JSONException e) {
                        json(resp, 400, error("bad message"));
                        return;
                    }
                    int n = sendMessage(p.get("domain"), message);
                    json(resp, 200, new JSONObject().put("state", "ok").put("clients", n));
                    return;
                default:
                    json(resp, 400, error("unknown action"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void request(HttpServletResponse resp, Map<String, String> p) throws IOException, JSONException {
        String data = p.get("data");
        if (data == null && p.get("arg0") == null) {
            json(resp, 400, error("no data"));
            return;
        }
        JSONObject d = new JSONObject().put("caller", p.get("caller")).put("uuid", p.get("uuid"));
        if (data != null) d.put("data", data);
        if (p.get("arg0") != null) {
            JSONArray args = new JSONArray();
            for (int i = 0; p.get("arg" + i) != null; i++) args.put(p.get("arg" + i));
            d.put("args", args);
        }
        if (p.get("event") != null) d.put("event", p.get("event"));
        JSONObject answer = new JSONObject().put("state", "ok").put("data", d);
        // a page request whose data is a JSON object may name the app state, script and page function
        // that its answer hands back
        try {
            JSONObject asked = new JSONObject(data != null ? data : "");
            for (String key : new String[] {"appState", "script", "functionName"}) {
                if (asked.has(key)) answer.put(key, asked.get(key));
            }
        } catch (JSONException e) {
            // plain data names nothing
        }
        String version = p.get("version");
        Map<String, String> config = readConfig();
        if (version != null && !version.isEmpty() && hasUpdate(config, version)) {
            answer.put("update", updateInfo(config));
        }
        json(resp, 200, answer);
    }

    private void sendFile(HttpServletRequest req, HttpServletResponse resp, String id)
            throws IOException, JSONException {
        File base = packageDir.getCanonicalFile();
        File f = id == null || id.isEmpty() ? null : new File(base, id).getCanonicalFile();
        if (f == null || !f.isFile() || !f.getPath().startsWith(base.getPath() + File.separator)) {
            json(resp, 404, error("not found"));
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        String type = req.getServletContext().getMimeType(f.getName());
        resp.setContentType(type != null ? type : "application/octet-stream");
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }

    /** Query string and form-encoded body, both UTF-8; the query string wins on a name given twice. */
    private static Map<String, String> params(HttpServletRequest req) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(req.getQueryString(), p);
        String type = req.getContentType();
        if ("POST".equalsIgnoreCase(req.getMethod())
                && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.putIfAbsent(name, value);
        }
    }

    private static void json(HttpServletResponse resp, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        resp.setStatus(status);
        resp.setContentType("application/json; charset=UTF-8");
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("state", "error").put("message", message);
    }

    // ---- package folder ----

    /** Update offered when version is missing/empty or packageDate sorts after it. */
    private static boolean hasUpdate(Map<String, String> config, String version) {
        return version == null || version.isEmpty() || config.getOrDefault("packageDate", "").compareTo(version) > 0;
    }

    private JSONObject updateInfo(Map<String, String> config) throws IOException, JSONException {
        return new JSONObject()
                .put("update", "Y")
                .put("size", buildZip().length)
                .put("force", config.getOrDefault("forceUpdate", "N"))
                .put("startUrl", config.getOrDefault("startUrl", ""))
                .put("script", config.getOrDefault("updateScript", ""))
                .put("landingPage", config.getOrDefault("landingPage", ""))
                .put("syncStateScript", config.getOrDefault("syncStateScript", ""))
                .put("nonces", nonces());
    }

    private String nonces() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            list.add(sb.toString());
        }
        return String.join(";", list);
    }

    /** The child elements of config.xml's root element, name -> trimmed text. */
    private Map<String, String> readConfig() throws IOException {
        Map<String, String> config = new HashMap<>();
        File f = new File(packageDir, "config.xml");
        if (!f.isFile()) return config;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) config.put(n.getNodeName(), n.getTextContent().trim());
            }
        } catch (Exception e) {
            throw new IOException("cannot read " + f, e);
        }
        return config;
    }

    /** Every file of the folder except lazy.txt and the files it lists, sorted, with stable entry times. */
    private byte[] buildZip() throws IOException {
        Set<String> lazy = new HashSet<>();
        lazy.add("lazy.txt");
        File lazyFile = new File(packageDir, "lazy.txt");
        if (lazyFile.isFile()) {
            for (String line : Files.readAllLines(lazyFile.toPath(), StandardCharsets.UTF_8)) {
                String name = line.trim().replace('\\', '/');
                while (name.startsWith("/") || name.startsWith("./")) name = name.substring(name.indexOf('/') + 1);
                if (!name.isEmpty()) lazy.add(name);
            }
        }
        List<String> names = new ArrayList<>();
        collect(packageDir, "", names);
        Collections.sort(names);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                if (lazy.contains(name)) continue;
                File f = new File(packageDir, name);
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(f.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void collect(File dir, String prefix, List<String> into) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collect(c, prefix + c.getName() + "/", into);
            else if (c.isFile()) into.add(prefix + c.getName());
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PackageServer PORT PACKAGE_FOLDER");
            System.exit(2);
        }
        File dir = new File(args[1]).getAbsoluteFile();
        PackageServer s = new PackageServer(Integer.parseInt(args[0]), dir);
        s.start();
        System.out.println("PackageServer listening on http://127.0.0.1:" + args[0] + " serving " + dir);
        s.server.join();
    }
}
