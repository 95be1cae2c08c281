// Stands in for the panel-update hosts (api.panel-updates.example, dapi.panel-updates.example)
// that TimeParse.UpdateApp asks for "//capp.php?Request=panelVirsion" and whose answer it reads
// as "code-<N>-version". A plain socket, not the JDK HttpServer: the HttpServer reads the
// request target "//capp.php" as an authority with an empty path and finds no context for it.
// stubs/hosts sends these names to their own loopback address, served here on port 80.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

final class PanelUpdates {
    interface Version {
        int get();
    }

    private final ServerSocket socket;

    PanelUpdates(String host, int port, final ExecutorService pool, final Version version) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket s = socket.accept();
                        pool.execute(new Runnable() {
                            public void run() {
                                answer(s, version);
                            }
                        });
                    } catch (IOException e) {
                        return; // closed
                    }
                }
            }
        }, "stubs-panel-updates");
        accept.setDaemon(true);
        accept.start();
    }

    private static void answer(Socket s, Version version) {
        try {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            String target = requestLine == null ? "" : requestLine.split(" ").length > 1 ? requestLine.split(" ")[1] : "";
            String path = target.replaceAll("\\?.*$", "").replaceAll("/{2,}", "/");
            int code = path.endsWith("/capp.php") ? 200 : 404;
            byte[] body = (code == 200 ? "code-" + version.get() + "-version" : "not found").getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                    + "Content-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
