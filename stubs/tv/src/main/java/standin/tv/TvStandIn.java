// Stand-in for an Android TV (a device), for the phone app's runs and tests. One instance per TV on a loopback
// address: ADB on port 5555 (the protocol of the libadb stand-in in stubs/libadb), wireless-debugging pairing, the
// Xiaomi port 6095 and SSDP with a UPnP description. Shell commands run through /bin/sh, whose Android tools are
// the script android.sh working on the TV's state folder, set up from a TV profile (stubs/tv/profiles/*.json).
package standin.tv;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class TvStandIn implements Closeable {
    static final String[] TOOLS = {"getprop", "settings", "pm", "cmd", "dumpsys", "am", "input", "ps", "reboot"};

    private final JsonObject profile;
    private final String address;
    private final Path state;
    private final Path bin;
    private final int adbPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Set<Closeable>> sessions = new ConcurrentHashMap<>();
    private final List<Closeable> open = new ArrayList<>();
    private volatile ServerSocket adb;
    private volatile boolean closed;

    private TvStandIn(JsonObject profile, String address, Path state) {
        this.profile = profile;
        this.address = address;
        this.state = state.toAbsolutePath();
        this.bin = this.state.resolve(".bin");
        this.adbPort = profile.has("adb_port") ? profile.get("adb_port").getAsInt() : 5555;
    }

    /** Starts a TV from [profile] on [address]; an empty [stateDir] is set up from the profile, a used one is kept. */
    public static TvStandIn start(Path profile, String address, Path stateDir) throws IOException {
        TvStandIn tv = new TvStandIn(load(profile), address, stateDir);
        tv.setUp();
        if (tv.has("adb")) tv.openAdb();
        JsonObject wd = tv.profile.getAsJsonObject("wireless_debugging");
        if (wd != null) tv.listen(wd.get("pairing_port").getAsInt(), tv::pairing);
        if (tv.has("port_6095")) tv.listen(6095, Socket::close);
        if (tv.profile.has("ssdp")) tv.ssdp(tv.profile.getAsJsonObject("ssdp"));
        return tv;
    }

    public Path stateDir() { return state; }

    public String address() { return address; }

    /** Runs [cmd] on the TV as the ADB shell would, for tests to look at the TV's state. */
    public String shell(String cmd) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        run(cmd, null, out);
        afterCommand();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void close() {
        closed = true;
        quiet(adb);
        adb = null;
        dropAll();
        for (Closeable c : open) quiet(c);
    }

    public static void main(String[] a) throws Exception {
        if (a.length < 2) {
            System.err.println("usage: TvStandIn <profile.json> <address> [<state dir>]");
            System.exit(2);
        }
        Path st = a.length > 2 ? Path.of(a[2]) : Files.createTempDirectory("tv-" + a[1] + "-");
        TvStandIn tv = start(Path.of(a[0]), a[1], st);
        Runtime.getRuntime().addShutdownHook(new Thread(tv::close));
        System.out.println("TV stand-in " + tv.profile.get("name").getAsString() + " on " + a[1]
            + (tv.has("adb") ? ":" + tv.adbPort : " (no ADB)") + ", state " + st.toAbsolutePath());
        Thread.currentThread().join();
    }

    // ── profile and state ──

    /** Reads a profile; "extends" names a profile beside it whose keys this one overrides. */
    static JsonObject load(Path file) throws IOException {
        JsonObject p = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        if (!p.has("extends")) return p;
        JsonObject base = load(file.resolveSibling(p.remove("extends").getAsString()));
        for (Map.Entry<String, JsonElement> e : p.entrySet()) base.add(e.getKey(), e.getValue());
        return base;
    }

    private boolean has(String flag) { return profile.has(flag) && profile.get(flag).getAsBoolean(); }

    private void setUp() throws IOException {
        Files.createDirectories(bin);
        byte[] tools;
        try (InputStream in = TvStandIn.class.getResourceAsStream("android.sh")) { tools = in.readAllBytes(); }
        Path sh = bin.resolve("android.sh");
        Files.write(sh, tools);
        sh.toFile().setExecutable(true);
        for (String t : TOOLS) {
            Path link = bin.resolve(t);
            if (!Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(link, sh.getFileName());
        }
        if (Files.exists(state.resolve("props"))) return;
        for (String d : new String[] {"pkg", "settings", "data/local/tmp", "data/app", "sdcard"}) Files.createDirectories(state.resolve(d));
        StringBuilder props = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : new TreeMap<>(profile.getAsJsonObject("props").asMap()).entrySet())
            props.append('[').append(e.getKey()).append("]: [").append(e.getValue().getAsString()).append("]\n");
        Files.writeString(state.resolve("props"), props);
        JsonObject settings = profile.getAsJsonObject("settings");
        if (settings != null) for (Map.Entry<String, JsonElement> ns : settings.entrySet()) {
            Path d = Files.createDirectories(state.resolve("settings").resolve(ns.getKey()));
            for (Map.Entry<String, JsonElement> kv : ns.getValue().getAsJsonObject().entrySet())
                Files.writeString(d.resolve(kv.getKey()), kv.getValue().getAsString());
        }
        JsonObject pkgs = profile.getAsJsonObject("packages");
        if (pkgs != null) for (Map.Entry<String, JsonElement> e : pkgs.entrySet()) {
            // "flags": system, off (disabled), tvinput; "ver"; "act" (main activity); "procs": {name: RSS kB}
            JsonObject p = e.getValue().getAsJsonObject();
            Path d = Files.createDirectories(state.resolve("pkg").resolve(e.getKey()));
            String flags = p.has("flags") ? p.get("flags").getAsString() : "";
            for (String f : flags.split(" ")) if (!f.isEmpty()) Files.createFile(d.resolve(f.equals("off") ? "disabled" : f));
            if (p.has("ver")) Files.writeString(d.resolve("version"), p.get("ver").getAsString() + "\n");
            if (p.has("act")) Files.writeString(d.resolve("activity"), p.get("act").getAsString() + "\n");
            if (!flags.contains("system")) Files.writeString(d.resolve("apk"), "/data/app/" + e.getKey() + "-1/base.apk\n");
            StringBuilder procs = new StringBuilder();
            if (p.has("procs")) for (Map.Entry<String, JsonElement> pr : p.getAsJsonObject("procs").entrySet())
                procs.append(pr.getKey()).append(' ').append(pr.getValue().getAsLong()).append('\n');
            if (procs.length() > 0) Files.writeString(d.resolve("procs"), procs);
        }
        write("home", profile.has("home") ? profile.get("home").getAsString() : null);
        write("stock_home", profile.has("home") ? profile.get("home").getAsString() : null);
        if (has("keeps_third_party_home")) write("keeps_third_party_home", "");
        if (has("wifi_setupwraith")) write("wifi_setupwraith", "");
        if (profile.has("wireless_debugging")) write("wireless", "");
        for (String k : new String[] {"drop_after_disables", "drop_ms", "reboot_ms"})
            if (profile.has(k)) write(k, profile.get(k).getAsString());
    }

    private void write(String name, String text) throws IOException {
        if (text != null) Files.writeString(state.resolve(name), text.isEmpty() ? "" : text + "\n");
    }

    // ── shell ──

    /** Runs [cmd] with /bin/sh; [stdin] null gives an empty standard input. Output and errors go to [out]. */
    private int run(String cmd, InputStream stdin, OutputStream out) throws IOException {
        String s = state.toString();
        // On a real TV, /data/local/tmp and /sdcard are device paths. Here every occurrence of
        // these strings in the command text is rewritten into the state folder, even inside
        // arguments that only mention them.
        cmd = cmd.replace("/data/local/tmp", s + "/data/local/tmp").replace("/sdcard", s + "/sdcard");
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd).directory(state.toFile()).redirectErrorStream(true);
        pb.environment().put("PATH", bin + ":" + System.getenv().getOrDefault("PATH", "/usr/bin:/bin"));
        pb.environment().put("TV_STATE", s);
        Process p = pb.start();
        Thread feeder = null;
        if (stdin == null) p.getOutputStream().close();
        else {
            feeder = new Thread(() -> {
                try (OutputStream to = p.getOutputStream()) { stdin.transferTo(to); } catch (IOException ignored) { }
            }, "tv-stdin");
            feeder.setDaemon(true);
            feeder.start();
        }
        try (InputStream from = p.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) >= 0; ) { out.write(buf, 0, n); out.flush(); }
            return p.waitFor();
        } catch (IOException | InterruptedException e) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
            throw e instanceof IOException io ? io : new IOException(e);
        }
    }

    /** A tool asked for the connection to go (reboot, ADB turned off, a drop after N disables). */
    private void afterCommand() {
        Path f = state.resolve(".drop");
        if (!Files.exists(f)) return;
        long ms;
        try { ms = Long.parseLong(Files.readString(f).trim()); Files.delete(f); } catch (IOException | NumberFormatException e) { ms = -1; }
        // A real reboot takes the whole TV off the network. Here only the ADB listener and the
        // open ADB sessions close, while the pairing, 6095 and SSDP listeners keep answering and
        // the state folder is kept as it was.
        synchronized (this) {
            ServerSocket s = adb;
            adb = null;
            quiet(s);
            dropAll();
        }
        if (ms < 0 || closed) return;
        long wait = ms;
        Thread t = new Thread(() -> {
            try { Thread.sleep(wait); if (!closed) openAdb(); } catch (Exception e) { System.err.println("TV " + address + ": " + e); }
        }, "tv-back");
        t.setDaemon(true);
        t.start();
    }

    private void dropAll() {
        for (Set<Closeable> s : sessions.values()) for (Closeable c : s) quiet(c);
        sessions.clear();
    }

    // ── ADB ──

    private synchronized void openAdb() throws IOException {
        if (closed || adb != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(address), adbPort));
        adb = s;
        daemon("tv-adb " + address, () -> accept(s, this::adbConnection));
    }

    private void adbConnection(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        String kind = in.readUTF();
        if (kind.equals("CNXN")) {
            in.readUTF();
            byte[] cert = blob(in);
            byte[] nonce = new byte[32];
            random.nextBytes(nonce);
            blob(out, nonce);
            out.flush();
            byte[] signature = blob(in);
            String refusal = authorise(cert, nonce, signature);
            if (refusal != null) { out.writeUTF("NO " + refusal); out.flush(); s.close(); return; }
            String id = Long.toHexString(random.nextLong());
            Set<Closeable> members = ConcurrentHashMap.newKeySet();
            members.add(s);
            sessions.put(id, members);
            out.writeUTF("OK " + id);
            out.flush();
            try { while (in.read() >= 0) { } } catch (IOException ignored) { }
            Set<Closeable> gone = sessions.remove(id);
            if (gone != null) for (Closeable c : gone) quiet(c);
        } else if (kind.equals("OPEN")) {
            Set<Closeable> members = sessions.get(in.readUTF());
            String dest = new String(blob(in), StandardCharsets.UTF_8);
            boolean exec = dest.startsWith("exec:");
            if (members == null || !(exec || dest.startsWith("shell:"))) {
                out.writeUTF(members == null ? "closed" : "unknown destination " + dest);
                s.close();
                return;
            }
            members.add(s);
            out.writeUTF("OKAY");
            out.flush();
            // A shell: stream has no input; its end means the phone closed the stream.
            InputStream stdin = exec ? s.getInputStream() : null;
            try { run(dest.substring(dest.indexOf(':') + 1), stdin, out); } catch (IOException ignored) { }
            members.remove(s);
            s.close();
            afterCommand();
        } else s.close();
    }

    /** Null when the phone proved its key and the TV accepts it, else why not. */
    private String authorise(byte[] der, byte[] nonce, byte[] signature) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new java.io.ByteArrayInputStream(der));
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(cert.getPublicKey());
        v.update(nonce);
        if (!v.verify(signature)) return "bad signature";
        String fp = fingerprint(der);
        Path keys = state.resolve("adb_keys");
        if (Files.exists(keys) && Files.readAllLines(keys).contains(fp)) return null;
        if (Files.exists(state.resolve("wireless"))) return "not paired";
        JsonElement secure = profile.getAsJsonObject("props").get("ro.adb.secure");
        if (secure != null && secure.getAsString().equals("0")) return null;
        // The owner answers the "Allow USB debugging?" prompt on the TV: "allow" (with "always"), or "deny".
        if (profile.has("prompt") && profile.get("prompt").getAsString().equals("deny")) return "unauthorized";
        remember(fp);
        return null;
    }

    private synchronized void remember(String fp) throws IOException {
        Files.writeString(state.resolve("adb_keys"), fp + "\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    private void pairing(Socket s) throws Exception {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            if (!in.readUTF().equals("PAIR")) return;
            String code = in.readUTF();
            in.readUTF();
            byte[] cert = blob(in);
            boolean ok = code.equals(profile.getAsJsonObject("wireless_debugging").get("code").getAsString());
            if (ok) remember(fingerprint(cert));
            out.writeUTF(ok ? "OK" : "NO wrong code");
            out.flush();
        }
    }

    private static String fingerprint(byte[] der) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(der));
    }

    static byte[] blob(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > (16 << 20)) throw new IOException("bad length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static void blob(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    // ── network helpers, SSDP ──

    interface Handler { void handle(Socket s) throws Exception; }

    private void listen(int port, Handler h) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        open.add(s);
        daemon("tv-" + port + " " + address, () -> accept(s, h));
    }

    private void accept(ServerSocket server, Handler h) {
        while (!server.isClosed()) {
            Socket c;
            try { c = server.accept(); } catch (IOException e) { return; }
            daemon("tv-conn " + address, () -> {
                try { h.handle(c); } catch (Exception e) { quiet(c); }
            });
        }
    }

    private void ssdp(JsonObject d) throws IOException {
        int httpPort = d.has("http_port") ? d.get("http_port").getAsInt() : 49152;
        String uuid = java.util.UUID.nameUUIDFromBytes(address.getBytes(StandardCharsets.UTF_8)).toString();
        String xml = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
            + "<friendlyName>" + esc(d, "friendlyName") + "</friendlyName><manufacturer>" + esc(d, "manufacturer")
            + "</manufacturer><modelName>" + esc(d, "modelName") + "</modelName><modelNumber>" + esc(d, "modelNumber")
            + "</modelNumber><UDN>uuid:" + uuid + "</UDN></device></root>\n";
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), httpPort), 8);
        http.createContext("/description.xml", x -> {
            byte[] b = xml.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        http.start();
        open.add(() -> http.stop(0));
        String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + address + ":" + httpPort
            + "/description.xml\r\nSERVER: " + (d.has("server") ? d.get("server").getAsString() : "Linux/4.9 UPnP/1.0 TV/1.0")
            + "\r\nST: upnp:rootdevice\r\nUSN: uuid:" + uuid + "::upnp:rootdevice\r\n\r\n";
        // Only ever on loopback: the stand-in runs where 239.0.0.0/8 is routed to lo.
        MulticastSocket m = new MulticastSocket(1900);
        try {
            m.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"));
        } catch (IOException e) {
            System.err.println("TV " + address + ": SSDP join on lo failed: " + e.getMessage());
        }
        DatagramSocket from = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 0));
        open.add(m);
        open.add(from);
        daemon("tv-ssdp " + address, () -> {
            byte[] buf = new byte[2048];
            byte[] r = reply.getBytes(StandardCharsets.ISO_8859_1);
            while (!m.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    m.receive(p);
                    String q = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                    // A UPnP device answers searches from anywhere on its network, and only those
                    // whose ST matches it. This one answers only loopback or wildcard senders, and
                    // every ssdp:discover search gets the same upnp:rootdevice reply.
                    if (q.startsWith("M-SEARCH") && q.contains("ssdp:discover") && (p.getAddress().isLoopbackAddress() || p.getAddress().isAnyLocalAddress()))
                        from.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (IOException e) {
                    if (m.isClosed()) return;
                }
            }
        });
    }

    private static String esc(JsonObject d, String k) {
        String v = d.has(k) ? d.get(k).getAsString() : "";
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void quiet(Closeable c) {
        if (c != null) try { c.close(); } catch (IOException ignored) { }
    }
}
