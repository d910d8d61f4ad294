// Stand-in for the phone app's licence, billing and update server (the endpoints LicenseApi calls), over HTTPS on
// 127.0.0.1 with a certificate made at start. Orders stay unpaid unless a test's own markPaid() call pays one, and
// then the licence carries no valid signature (no key is made); activation is always refused; version.json and the
// files it names are served from a folder.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class ServerStandIn implements AutoCloseable {
    private static final char[] PASS = "changeit".toCharArray();
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final int AMOUNT_RUB = 490;

    private static final class Order {
        final long id;
        final String token;
        volatile String code;
        Order(long id, String token) { this.id = id; this.token = token; }
    }

    private final HttpsServer server;
    private final Path folder;
    private final Path trustStore;
    private final SSLSocketFactory clientFactory;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    private ServerStandIn(int port, Path folder) throws Exception {
        this.folder = folder.toAbsolutePath();
        Path dir = Files.createTempDirectory("server-standin-");
        Path keys = dir.resolve("server.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
            "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit", "-keypass", "changeit")
            .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + log);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { ks.load(in, PASS); }
        Certificate cert = ks.getCertificate("server");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server-standin", cert);
        trustStore = dir.resolve("truststore.p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) { trust.store(out, PASS); }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext serverCtx = SSLContext.getInstance("TLS");
        serverCtx.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext clientCtx = SSLContext.getInstance("TLS");
        clientCtx.init(null, tmf.getTrustManagers(), null);
        clientFactory = clientCtx.getSocketFactory();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(serverCtx));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:[port] (0 picks a free port), serving /download/ from [folder]. */
    public static ServerStandIn start(int port, Path folder) throws Exception {
        return new ServerStandIn(port, folder);
    }

    public String baseUrl() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    /** PKCS12 trust store (password "changeit") holding the server's certificate. */
    public Path trustStore() { return trustStore; }

    /** Socket factory that trusts this server, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLSocketFactory sslSocketFactory() { return clientFactory; }

    /** A test's own call: the order is paid, and the licence it gets carries no valid signature. */
    public void markPaid(String orderId) {
        Order o = orders.get(Long.parseLong(orderId));
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            if (i > 0 && i % 4 == 0) code.append('-');
            code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        }
        o.code = code.toString();
    }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (method.equals("POST") && path.equals("/api/order")) {
                x.getRequestBody().readAllBytes();
                Order o = new Order(nextId.incrementAndGet(), token());
                orders.put(o.id, o);
                String pay = "/pay/" + o.id + "?token=" + o.token;
                json(x, 200, "{\"order_id\":" + o.id + ",\"token\":\"" + o.token + "\",\"checkout_url\":\"" + pay
                    + "\",\"pay_url\":\"" + baseUrl() + pay + "\",\"amount_rub\":" + AMOUNT_RUB + "}");
            } else if (method.equals("GET") && path.startsWith("/pay/")) {
                Order o = order(path.substring(5), q.get("token"));
                if (o == null) { json(x, 404, "{\"error\":\"order_not_found\"}"); return; }
                String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Заказ " + o.id + "</title></head><body>"
                    + "<h1>Заказ " + o.id + "</h1><p>Сумма: " + AMOUNT_RUB + " ₽</p><p>"
                    + (o.code == null ? "Оплата не поступила. Этот сервер платежей не принимает." : "Оплачено.")
                    + "</p></body></html>";
                send(x, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/api/license")) {
                Order o = orders.get(parseId(q.get("order")));
                if (o == null) json(x, 404, "{\"error\":\"order_not_found\"}");
                else if (!o.token.equals(q.get("token"))) json(x, 403, "{\"error\":\"bad_token\"}");
                else if (o.code == null) json(x, 200, "{\"status\":\"pending\"}");
                else {
                    String license = "{\"code\":\"" + o.code + "\",\"issued\":" + System.currentTimeMillis() / 1000
                        + ",\"tv_serial\":null,\"tvs_max\":1}";
                    byte[] sig = new byte[64];
                    random.nextBytes(sig);
                    json(x, 200, "{\"status\":\"paid\",\"code\":\"" + o.code + "\",\"license\":\""
                        + license.replace("\"", "\\\"") + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(sig) + "\"}");
                }
            } else if (method.equals("POST") && path.equals("/api/activate")) {
                x.getRequestBody().readAllBytes();
                json(x, 404, "{\"error\":\"unknown_code\"}");
            } else if (method.equals("GET") && path.startsWith("/download/")) {
                Path f = folder.resolve(path.substring(10)).normalize();
                if (!f.startsWith(folder) || !Files.isRegularFile(f)) { json(x, 404, "{\"error\":\"not_found\"}"); return; }
                String type = f.toString().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive";
                send(x, 200, type, Files.readAllBytes(f));
            } else json(x, 404, "{\"error\":\"not_found\"}");
        }
    }

    private Order order(String id, String token) {
        Order o = orders.get(parseId(id));
        return o != null && o.token.equals(token) ? o : null;
    }

    private static long parseId(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; }
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    public static void main(String[] a) throws Exception {
        if (a.length < 3) {
            System.err.println("usage: ServerStandIn <port> <folder> <truststore-out>");
            System.exit(2);
        }
        ServerStandIn s = start(Integer.parseInt(a[0]), Path.of(a[1]));
        Files.copy(s.trustStore(), Path.of(a[2]), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("server stand-in on " + s.baseUrl() + ", trust store " + a[2] + " (password changeit)");
        Thread.currentThread().join();
    }
}
