// Stands in for one Raspberry Pi gate controller on the local network: its HTTP interface on
// <ip>:8080 (gate_control/is_initialized, initialize, gate_control/<cellular>/<GPIOnn>/open|close|
// get_status), its port states and its trustee list, and what it receives over MQTT on
// "<rpi_id>/..." (trustees/add, trustees/remove). Written from the app's callers (DataApi.RaspberryLocal,
// SetupNewDeviceFragment), state seeded from seed.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Controller {
    public static final int OFF = 0;
    public static final int ON = 1;

    private final String rpiId;
    private final String ip;
    private final ScheduledExecutorService timer;
    private boolean initialized;
    /** GPIO number to state (OFF or ON); its keys are the pins this controller drives. */
    private final Map<Integer, Integer> states = new TreeMap<>();
    private final Map<Integer, String> pinNames = new TreeMap<>();
    /** Cellular (digits only) to the GPIO numbers it may switch. */
    private final Map<String, Set<Integer>> trustees = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<String> mqtt = new ArrayList<>();

    Controller(JSONObject seed, ScheduledExecutorService timer) throws JSONException {
        this.rpiId = seed.getString("rpi_id");
        this.ip = seed.getString("lastIp");
        this.timer = timer;
        this.initialized = seed.optBoolean("initialized", false);
        if (initialized) {
            JSONArray ports = seed.optJSONArray("ports");
            for (int i = 0; ports != null && i < ports.length(); i++) {
                JSONObject p = ports.getJSONObject(i);
                addPin(p.getInt("portNo"), Http.str(p, "PortName"));
                Integer close = Http.integer(p, "closePort");
                if (close != null && close > 0) addPin(close, Http.str(p, "PortName") + " (close)");
            }
        }
        JSONObject t = seed.optJSONObject("trustees");
        if (t != null) {
            Iterator<String> cells = t.keys();
            while (cells.hasNext()) {
                String c = cells.next();
                JSONArray gpios = t.getJSONArray(c);
                for (int i = 0; i < gpios.length(); i++) trust(c, Http.gpio(String.valueOf(gpios.get(i))));
            }
        }
    }

    private void addPin(int gpio, String name) {
        states.put(gpio, OFF);
        pinNames.put(gpio, name == null ? "" : name);
    }

    // ---- handles for tests -------------------------------------------------------------------

    public String rpiId() {
        return rpiId;
    }

    public String ip() {
        return ip;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /** OFF or ON for a driven GPIO, -1 for a pin this controller does not drive. */
    public synchronized int portState(int gpio) {
        Integer s = states.get(gpio);
        return s == null ? -1 : s;
    }

    public synchronized Map<Integer, Integer> portStates() {
        return Collections.unmodifiableMap(new TreeMap<>(states));
    }

    public synchronized Map<String, Set<Integer>> trustees() {
        Map<String, Set<Integer>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Integer>> e : trustees.entrySet()) {
            copy.put(e.getKey(), Collections.unmodifiableSet(new TreeSet<>(e.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    public synchronized boolean isTrustee(String cellular, int gpio) {
        Set<Integer> s = trustees.get(Http.cell(cellular));
        return s != null && s.contains(gpio);
    }

    /** What was done, one line each: "open 14 by 0521234567 via local -> 200", "mqtt trustees/add ...". */
    public synchronized List<String> log() {
        return Collections.unmodifiableList(new ArrayList<>(log));
    }

    /** MQTT messages received, as "topic payload". */
    public synchronized List<String> mqttMessages() {
        return Collections.unmodifiableList(new ArrayList<>(mqtt));
    }

    // ---- behaviour ---------------------------------------------------------------------------

    public synchronized void trust(String cellular, int gpio) {
        if (gpio < 0) return;
        String c = Http.cell(cellular);
        Set<Integer> s = trustees.get(c);
        if (s == null) {
            s = new LinkedHashSet<>();
            trustees.put(c, s);
        }
        s.add(gpio);
    }

    public synchronized void distrust(String cellular, Integer gpio) {
        String c = Http.cell(cellular);
        Set<Integer> s = trustees.get(c);
        if (s == null) return;
        if (gpio == null) s.clear(); else s.remove(gpio);
        if (s.isEmpty()) trustees.remove(c);
    }

    /**
     * Switches a pin: action open, close or get_status; closeAfter > 0 closes an opened pin that
     * many seconds later. Answers the state, or -1 for an unknown pin or action.
     */
    synchronized int apply(String action, final int gpio, int closeAfter, String who, String via) {
        Integer s = states.get(gpio);
        int result;
        if (s == null) {
            result = -1;
        } else if ("open".equals(action)) {
            states.put(gpio, ON);
            result = ON;
            if (closeAfter > 0) {
                timer.schedule(new Runnable() {
                    public void run() {
                        synchronized (Controller.this) {
                            states.put(gpio, OFF);
                            log.add("close " + gpio + " after delay");
                        }
                    }
                }, closeAfter, TimeUnit.SECONDS);
            }
        } else if ("close".equals(action)) {
            states.put(gpio, OFF);
            result = OFF;
        } else if ("get_status".equals(action)) {
            result = s;
        } else {
            result = -1;
        }
        log.add(action + " " + gpio + " by " + who + " via " + via + " -> " + result);
        return result;
    }

    /** A message on "<rpi_id>/<rest>". trustees/add and trustees/remove carry
     * {"trustees":{"<cellular>":[{"id":"14"},...]}}. */
    synchronized void onMqtt(String rest, String payload) {
        mqtt.add(rest + " " + payload);
        boolean add = rest.equals("trustees/add");
        if (!add && !rest.equals("trustees/remove")) return;
        try {
            JSONObject t = new JSONObject(payload).getJSONObject("trustees");
            Iterator<String> cells = t.keys();
            while (cells.hasNext()) {
                String c = cells.next();
                JSONArray ids = t.optJSONArray(c);
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Object o = ids.get(i);
                    String id = o instanceof JSONObject ? Http.str((JSONObject) o, "id") : String.valueOf(o);
                    int gpio = Http.gpio(id);
                    if (add) trust(c, gpio); else distrust(c, gpio);
                }
                log.add("mqtt " + rest + " " + c + " " + ids);
            }
        } catch (JSONException e) {
            log.add("mqtt " + rest + " unreadable: " + e.getMessage());
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = Http.path(ex);
        JSONObject in = Http.params(ex, Http.body(ex));
        String[] parts = path.replaceAll("^/|/$", "").split("/");
        synchronized (this) {
            log.add(ex.getRequestMethod() + " " + path + " " + in);
        }
        if (path.equals("/gate_control/is_initialized")) {
            Http.json(ex, 200, Http.obj("status", "success", "is_initialized", isInitialized()));
        } else if (path.equals("/initialize")) {
            Http.json(ex, 200, initialize(in));
        } else if (parts.length == 4 && parts[0].equals("gate_control")) {
            String cellular = Http.decode(parts[1]);
            int gpio = Http.gpio(parts[2]);
            String action = parts[3];
            int closeAfter = Http.integer(in, "close_after") == null ? 0 : Http.integer(in, "close_after");
            if (!action.equals("open") && !action.equals("close") && !action.equals("get_status")) {
                Http.json(ex, 404, Http.obj("status", "error", "msg", "unknown action " + action));
            } else if (portState(gpio) < 0) {
                Http.json(ex, 404, Http.obj("status", "error", "msg", "pin " + parts[2] + " is not set up"));
            } else if (!isTrustee(cellular, gpio)) {
                synchronized (this) {
                    log.add(action + " " + gpio + " by " + cellular + " via local -> 401");
                }
                Http.json(ex, 401, Http.obj("status", "error", "msg", cellular + " is not a trustee of " + parts[2]));
            } else {
                int state = apply(action, gpio, closeAfter, Http.cell(cellular), "local");
                Http.json(ex, 200, Http.obj("status", "success", "pin", "GPIO" + (gpio < 10 ? "0" : "") + gpio,
                        "action", action, "state", state));
            }
        } else {
            Http.json(ex, 404, Http.obj("status", "error", "msg", "no such path " + path));
        }
    }

    /** {"flush_db":"true|false","gpio_pins":[{"pin":"14","name":"First port"},...]}:
     * sets the driven pins; flush_db "true" also forgets the trustees. */
    private synchronized JSONObject initialize(JSONObject in) {
        if (Http.bool(in, "flush_db", false)) trustees.clear();
        JSONArray pins = in.optJSONArray("gpio_pins");
        if (pins == null && Http.str(in, "gpio_pins") != null) {
            try {
                pins = new JSONArray(Http.str(in, "gpio_pins"));
            } catch (JSONException e) {
                pins = null;
            }
        }
        if (pins != null) {
            states.clear();
            pinNames.clear();
            for (int i = 0; i < pins.length(); i++) {
                JSONObject p = pins.optJSONObject(i);
                int gpio = p == null ? Http.gpio(pins.optString(i)) : Http.gpio(Http.str(p, "pin"));
                if (gpio >= 0) addPin(gpio, p == null ? "" : Http.str(p, "name"));
            }
        }
        initialized = true;
        return Http.obj("status", "success", "rpi_id", rpiId, "ip", ip);
    }
}
