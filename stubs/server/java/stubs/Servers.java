// Stands in for the outside world the app talks to, started by one call that tests and the app's
// start command share: the backend API and ip-api.com (Api, http on 127.0.0.1:80), the
// panel-update hosts (PanelUpdates, 127.0.0.9:80), one Raspberry Pi controller per seed controller (Controller, http on its lastIp
// port 8080) listening on MQTT, and the MQTT broker (Broker, 127.0.0.1:1883). Host names reach
// 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts). State comes from seed.json
// (class path, else stubs/server/resources/seed.json, or the file named by -Dstubs.seed).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class Servers {
    public static final String API_HOST = "127.0.0.1";
    public static final int API_PORT = 80;
    public static final int CONTROLLER_PORT = 8080;
    /** Where stubs/hosts sends the panel-update hosts (see PanelUpdates for why not 127.0.0.1). */
    public static final String PANEL_HOST = "127.0.0.9";
    /** A Runnable that stops the running stand-ins, kept where another class loader (another
     * Robolectric sandbox) can find it, so that a start() there can take the ports over. */
    private static final String STOPPER = "stubs.Servers.stopper";

    private static Servers instance;

    private final Broker broker = new Broker();
    private final List<HttpServer> http = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("stubs-http"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("stubs-timer"));
    private final List<String> mqttLog = Collections.synchronizedList(new ArrayList<String>());
    private MqttClient listener;
    private PanelUpdates panel;
    private volatile Api api;
    /** By rpi_id and by IP address; replaced as a whole by reset(). */
    private volatile Map<String, Controller> byId = Collections.emptyMap();
    private volatile Map<String, Controller> byIp = Collections.emptyMap();

    private Servers() {
    }

    /** Starts the broker, the API and the controllers once, from the seed; later calls return the same handle. */
    public static synchronized Servers start() {
        if (instance != null) return instance;
        Object other = System.getProperties().get(STOPPER);
        if (other instanceof Runnable) ((Runnable) other).run();
        Servers s = new Servers();
        try {
            s.load();
            s.broker.start();
            s.serve(API_HOST, API_PORT, new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    s.api.handle(ex);
                }
            });
            s.panel = new PanelUpdates(PANEL_HOST, API_PORT, s.pool, new PanelUpdates.Version() {
                public int get() {
                    return s.api.panelVersion();
                }
            });
            for (final Controller c : s.byIp.values()) s.serveController(c.ip());
            s.listen();
        } catch (Exception e) {
            s.shutdown();
            throw new IllegalStateException("stand-ins failed to start: " + e, e);
        }
        instance = s;
        System.getProperties().put(STOPPER, new Runnable() {
            public void run() {
                stop();
            }
        });
        return instance;
    }

    /** Reloads the seed into the API and the controllers (servers keep running); starts them if needed. */
    public static synchronized Servers reset() {
        Servers s = start();
        try {
            s.load();
            for (Controller c : s.byIp.values()) s.serveController(c.ip());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed reload failed: " + e, e);
        }
        s.mqttLog.clear();
        return s;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
        System.getProperties().remove(STOPPER);
    }

    /** Starts the stand-ins and keeps them running (for the app's start command or a manual run). */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-ins up: API http://" + API_HOST + ":" + API_PORT + "/, panel updates http://"
                + PANEL_HOST + ":" + API_PORT + "/, controllers " + instance.byIp.keySet()
                + " port " + CONTROLLER_PORT + ", MQTT " + instance.broker.url());
        Thread.currentThread().join();
    }

    // ---- handles -----------------------------------------------------------------------------

    public Api api() {
        return api;
    }

    /** The controller with this rpi_id (as in the seed and as /initialize answers), or null. */
    public Controller controller(String rpiId) {
        return byId.get(rpiId);
    }

    /** The controller serving http://ip:8080, or null. */
    public Controller controllerAt(String ip) {
        return byIp.get(ip);
    }

    public List<Controller> controllers() {
        return new ArrayList<>(byId.values());
    }

    public Broker broker() {
        return broker;
    }

    /** Every MQTT message the controllers' listener received, as "topic payload". */
    public List<String> mqttLog() {
        synchronized (mqttLog) {
            return new ArrayList<>(mqttLog);
        }
    }

    // ---- inside ------------------------------------------------------------------------------

    private void load() throws IOException, JSONException {
        JSONObject seed = new JSONObject(readSeed());
        Map<String, Controller> ids = new LinkedHashMap<>();
        Map<String, Controller> ips = new LinkedHashMap<>();
        JSONArray cs = seed.getJSONArray("controllers");
        for (int i = 0; i < cs.length(); i++) {
            Controller c = new Controller(cs.getJSONObject(i), timer);
            ids.put(c.rpiId(), c);
            ips.put(c.ip(), c);
        }
        Api a = new Api(seed, ids);
        byId = Collections.unmodifiableMap(ids);
        byIp = Collections.unmodifiableMap(ips);
        api = a;
    }

    private static String readSeed() throws IOException {
        String named = System.getProperty("stubs.seed");
        InputStream in = null;
        if (named != null) in = new FileInputStream(named);
        if (in == null) in = Servers.class.getResourceAsStream("/seed.json");
        if (in == null) {
            File f = new File("stubs/server/resources/seed.json");
            if (!f.exists()) throw new IOException("seed.json is neither on the class path nor at " + f.getAbsolutePath());
            in = new FileInputStream(f);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private final List<String> servedIps = new ArrayList<>();

    private void serveController(final String ip) throws IOException {
        if (servedIps.contains(ip)) return;
        serve(ip, CONTROLLER_PORT, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Controller c = byIp.get(ip);
                if (c == null) Http.json(ex, 503, Http.obj("status", "error", "msg", "no controller at " + ip));
                else c.handle(ex);
            }
        });
        servedIps.add(ip);
    }

    private void serve(String host, int port, final HttpHandler h) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    h.handle(ex);
                } catch (RuntimeException | IOException e) {
                    e.printStackTrace();
                    try {
                        Http.json(ex, 500, Http.obj("status", "error", "error", true, "msgText", "stand-in failed: " + e));
                    } catch (IOException ignored) {
                        ex.close();
                    }
                }
            }
        });
        server.setExecutor(pool);
        server.start();
        http.add(server);
    }

    /** The controllers' side of MQTT: one client that takes every "<rpi_id>/..." message to that controller. */
    private void listen() throws MqttException {
        listener = new MqttClient(broker.url(), "stubs-controllers", new MemoryPersistence());
        listener.setCallback(new MqttCallbackExtended() {
            public void connectComplete(boolean reconnect, String serverURI) {
                if (reconnect) {
                    try {
                        listener.subscribe("#", 1);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                mqttLog.add(topic + " " + payload);
                int slash = topic.indexOf('/');
                if (slash <= 0) return;
                Controller c = byId.get(topic.substring(0, slash));
                if (c != null) c.onMqtt(topic.substring(slash + 1), payload);
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        o.setAutomaticReconnect(true);
        listener.connect(o);
        listener.subscribe("#", 1);
    }

    private void shutdown() {
        try {
            if (listener != null) {
                if (listener.isConnected()) listener.disconnect(1000);
                listener.close();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        if (panel != null) panel.stop();
        for (HttpServer s : http) s.stop(0);
        http.clear();
        try {
            broker.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        pool.shutdownNow();
        timer.shutdownNow();
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
