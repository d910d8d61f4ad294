// Stand-in for io.github.muntashirakon.adb.AdbStream (libadb-android): one stream to the TV stand-in (stubs/tv),
// carried by its own TCP connection. Closing the output stream ends the command's standard input.
package io.github.muntashirakon.adb;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AdbStream implements java.io.Closeable {
    private final Socket socket;

    AdbStream(Socket socket) { this.socket = socket; }

    public InputStream openInputStream() throws IOException { return socket.getInputStream(); }

    public OutputStream openOutputStream() throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
            @Override public void close() throws IOException {
                flush();
                if (!socket.isClosed() && !socket.isOutputShutdown()) socket.shutdownOutput();
            }
        };
    }

    public boolean isClosed() { return socket.isClosed(); }

    @Override
    public void close() throws IOException { socket.close(); }
}
