// Stand-in for io.github.muntashirakon.adb.AbsAdbConnectionManager (libadb-android, which no registry here serves).
// Only the members the phone app calls. It speaks a small protocol of its own to the TV stand-in (stubs/tv) over TCP:
// a control connection that proves the phone's key, then one TCP connection per "shell:" / "exec:" stream.
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager implements AutoCloseable {
    private int api;
    private long timeoutMs = 10_000;
    private volatile Socket control;
    private volatile String session;
    private String host;
    private int port;

    public abstract PrivateKey getPrivateKey();

    public abstract Certificate getCertificate();

    public abstract String getDeviceName();

    public void setApi(int api) { this.api = api; }

    public int getApi() { return api; }

    public void setTimeout(long timeout, TimeUnit unit) { timeoutMs = unit.toMillis(timeout); }

    /**
     * Connects and proves this phone's key. Returns false when the TV refuses the key (not authorised, or a
     * wireless-debugging TV this phone has not paired with); throws IOException when nothing answers.
     */
    public synchronized boolean connect(String host, int port) throws IOException {
        disconnect();
        Socket s = open(host, port);
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.writeUTF("CNXN");
            out.writeUTF(getDeviceName());
            blob(out, getCertificate().getEncoded());
            out.flush();
            byte[] nonce = blob(in);
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(getPrivateKey());
            sig.update(nonce);
            blob(out, sig.sign());
            out.flush();
            String reply = in.readUTF();
            if (!reply.startsWith("OK ")) { s.close(); return false; }
            s.setSoTimeout(0);
            session = reply.substring(3);
            control = s;
            this.host = host;
            this.port = port;
        } catch (IOException e) {
            s.close();
            throw e;
        } catch (Exception e) {
            s.close();
            throw new IOException(e);
        }
        // The TV closes the control connection when it drops the phone; the watcher notices it.
        Thread t = new Thread(() -> {
            try { while (s.getInputStream().read() >= 0) { } } catch (IOException ignored) { }
            synchronized (this) { if (control == s) control = null; }
            try { s.close(); } catch (IOException ignored) { }
        }, "adb-watch " + host);
        t.setDaemon(true);
        t.start();
        return true;
    }

    public boolean isConnected() {
        Socket s = control;
        return s != null && !s.isClosed();
    }

    public synchronized void disconnect() {
        Socket s = control;
        control = null;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

    @Override
    public void close() { disconnect(); }

    /**
     * Pairs with a wireless-debugging TV on its pairing port. Returns false for a wrong code; throws IOException
     * when nothing answers on the port.
     */
    public boolean pair(String host, int port, String pairingCode) throws IOException {
        try (Socket s = open(host, port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeUTF("PAIR");
            out.writeUTF(pairingCode);
            out.writeUTF(getDeviceName());
            blob(out, getCertificate().getEncoded());
            out.flush();
            return "OK".equals(new DataInputStream(s.getInputStream()).readUTF());
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IOException(e);
        }
    }

    /** Opens a stream to "shell:&lt;command&gt;" or "exec:&lt;command&gt;" on the connected TV. */
    public AdbStream openStream(String destination) throws IOException {
        String id = session;
        if (!isConnected() || id == null) throw new IOException("not connected");
        Socket s = open(host, port);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeUTF("OPEN");
        out.writeUTF(id);
        blob(out, destination.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        out.flush();
        String reply;
        try {
            reply = new DataInputStream(s.getInputStream()).readUTF();
        } catch (IOException e) {
            s.close();
            throw new IOException("connection closed", e);
        }
        if (!reply.equals("OKAY")) { s.close(); throw new IOException(reply); }
        s.setSoTimeout(0);
        return new AdbStream(s);
    }

    private Socket open(String host, int port) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), (int) Math.min(timeoutMs, Integer.MAX_VALUE));
            s.setSoTimeout((int) Math.min(timeoutMs, Integer.MAX_VALUE));
            return s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    static void blob(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    static byte[] blob(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > (16 << 20)) throw new IOException("bad length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
