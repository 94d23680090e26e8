package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands for the servers the app calls by name (see stubs/hosts): one program on 127.0.0.1, port 443
 * for these HTTPS hosts, choosing the service by the Host header; port 80 sends each request to its
 * https:// address.
 * Api answers the app's API (data.service.example, data.care-app.example), Services the trackers,
 * push, Wi-Fi, geocoder and web portal hosts, both from the State loaded from the seed file.
 * <p>
 * System properties: stubserver.seed (stubs/seed.json), stubserver.gazetteer (stubs/gazetteer.json),
 * stubserver.outbox (target/outbox), stubserver.keystore (target/stubserver.p12),
 * stubserver.storepass (stubserver), stubserver.log (target/stubserver.log, for launch()).
 * Run by hand from the project folder, after mvn test-compile:
 * java -cp target/test-classes:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubserver.StubServer
 */
public final class StubServer {

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement body) {
            return new Reply(200, "application/json; charset=utf-8", body.toString());
        }
    }

    /** An error answer: its status code and message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A request as the services read it. */
    static final class Call {
        final String host;
        final String method;
        final String path;
        final Map<String, String> query;
        final String body;
        final HttpExchange exchange;

        Call(HttpExchange ex) throws IOException {
            exchange = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = decodeForm(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object ({} when empty). */
        JsonObject json() {
            if (body.isBlank()) {
                return new JsonObject();
            }
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "body is not a JSON object");
            }
        }

        /** The body as form fields (application/x-www-form-urlencoded). */
        Map<String, String> form() {
            return decodeForm(body);
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static StubServer running;

    private final State state;
    private final Api api;
    private final Services services;
    private HttpServer http;
    private HttpsServer https;

    StubServer(State state) {
        this.state = state;
        this.api = new Api(state);
        this.services = new Services(state);
    }

    /**
     * Starts a server in this JVM from the seed named by the system properties, unless one is
     * running. Not in a JVM running Robolectric: it puts Conscrypt first among the security
     * providers, with which the JDK's TLS server fails; use launch() there.
     */
    public static synchronized void start() throws Exception {
        if (running == null) {
            StubServer s = new StubServer(State.load());
            s.listen();
            running = s;
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    /**
     * Runs main() in a JVM of its own, with this JVM's class path and stubserver.* properties, its
     * output in stubserver.log (default target/stubserver.log); returns once port 443 answers. The
     * server ends with this JVM, or when the returned process is destroyed.
     */
    public static Process launch() throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("stubserver.")) {
                cmd.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        cmd.add("-Dstubserver.parentPid=" + ProcessHandle.current().pid());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(StubServer.class.getName());
        File log = new File(System.getProperty("stubserver.log", "target/stubserver.log"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 100 && p.isAlive(); i++) {
            try {
                new Socket("127.0.0.1", 443).close();
                return p;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        System.err.println("stubserver: not started, see " + log.getAbsolutePath());
        return p;
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        String parent = System.getProperty("stubserver.parentPid");
        if (parent != null) {
            ProcessHandle.of(Long.parseLong(parent)).ifPresent(h -> h.onExit().thenRun(() -> System.exit(0)));
        }
        System.out.println("stubserver: listening on 127.0.0.1:80 and :443, outbox "
                + running.state.outbox.toAbsolutePath() + " (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        try {
            https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", this::toHttps);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("stubserver.storepass", "stubserver").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Paths.get(System.getProperty("stubserver.keystore", "target/stubserver.p12")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String what = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
        try {
            Call call = new Call(ex);
            synchronized (state) {
                reply = route(call);
            }
        } catch (Fail f) {
            JsonObject o = new JsonObject();
            o.addProperty("error", f.getMessage());
            reply = new Reply(f.status, "application/json; charset=utf-8", o.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        System.out.println("stubserver: " + what + " -> " + reply.status);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(Call c) {
        switch (c.host) {
            case "data.service.example":
                return api.handle(c);
            case "data.care-app.example":
                return c.path.startsWith("/api/fcm/") ? services.handle(c) : api.handle(c);
            case "tracker.example":
            case "data.tracker.example":
            case "tracker-service.example":
            case "data.tracker-service.example":
            case "data.webportal.example":
            case "app.webportal.example":
            case "maps.google.com":
                return services.handle(c);
            default:
                throw new Fail(404, "unknown host " + c.host);
        }
    }

    /** Port 80: every host here answers over HTTPS, so a plain-HTTP request is moved to https://. */
    private void toHttps(HttpExchange ex) throws IOException {
        String where = ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
        System.out.println("stubserver: " + ex.getRequestMethod() + " " + where + " -> 301");
        ex.getResponseHeaders().set("Location", "https://" + where);
        ex.sendResponseHeaders(301, -1);
        ex.close();
    }
}
