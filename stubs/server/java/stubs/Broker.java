// Stands in for the MQTT broker the app (class MQTT) and the controllers talk through: the
// io.moquette:moquette-broker 0.17 broker, run inside this JVM on 127.0.0.1:1883, anonymous
// clients allowed, nothing persisted, no telemetry, no web socket.
package stubs;

import io.moquette.broker.Server;

import java.io.IOException;
import java.util.Properties;

public class Broker {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 1883;

    private final Server server = new Server();

    void start() throws IOException {
        Properties p = new Properties();
        p.setProperty("host", HOST);
        p.setProperty("port", String.valueOf(PORT));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("allow_zero_byte_client_id", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("use_metrics", "false");
        p.setProperty("use_bugsnag", "false");
        p.setProperty("netty.epoll", "false");
        p.setProperty("immediate_buffer_flush", "true");
        server.startServer(p);
    }

    void stop() {
        server.stopServer();
    }

    /** The URL a Paho client connects to. */
    public String url() {
        return "tcp://" + HOST + ":" + PORT;
    }
}
