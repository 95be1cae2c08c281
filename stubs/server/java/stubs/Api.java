// Stands in for the app's backend API (DataApi.URL_BASE: http://api.example/ and
// http://dev-api.example/, all "api/..." endpoints DataApi calls), for ip-api.com's "/json"
// (time zone and position, read by TimeParse.getTimeFromServer) and for the panel-update
// "capp.php" answer ("code-N-version", read by TimeParse.UpdateApp). Request fields and answer
// shapes are the ones DataApi, Model.Device and Model.Port send and read. State starts from
// seed.json and is kept in memory; answers are computed from it and from what was sent.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class Api {

    /** One broadcastMessage call: accepted when error is null; state is the controller's answer. */
    public static final class Command {
        public final String cellular, hardwareId, action, error;
        public final int port, closeAfter, state;
        public final long at;

        Command(String cellular, String hardwareId, int port, String action, int closeAfter, int state, String error) {
            this.cellular = cellular;
            this.hardwareId = hardwareId;
            this.port = port;
            this.action = action;
            this.closeAfter = closeAfter;
            this.state = state;
            this.error = error;
            this.at = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return action + " port " + port + " of " + hardwareId + " by " + cellular + " close_after=" + closeAfter
                    + (error == null ? " -> state " + state : " rejected: " + error);
        }
    }

    static final class User {
        int id;
        String cellular, code, name, sendFrom, sendTo, created, token;
        Integer sendNotify, os;
        boolean subscribed;
    }

    static final class PortRec {
        int id, portNo, portType, portDelay, icon;
        Integer closePort;
        String name;
    }

    static final class Member {
        int id, userId;
        boolean admin, allowGuest, guest;
        String fromDate, toDate, weekDays, fromHour, toHour, created;
        Set<Integer> ports; // null: every port of the controller
    }

    static final class Unit {
        int id, maxPorts, major, minor;
        String rpiId, name, qr, lastIp, wifiId, wifiPassword, uuid, created, lat, lon;
        Long timezone;
        boolean initialized;
        final List<PortRec> ports = new ArrayList<>();
        final List<Member> members = new ArrayList<>();
    }

    private final List<User> users = new ArrayList<>();
    private final List<Unit> units = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final JSONObject position;
    private final int panelVersion;
    private final int[] gpioByPin;
    private final Map<String, Controller> controllers; // by rpi_id
    private final SecureRandom random = new SecureRandom();
    private boolean down;

    Api(JSONObject seed, Map<String, Controller> controllers) throws JSONException {
        this.controllers = controllers;
        this.position = seed.getJSONObject("position");
        this.panelVersion = seed.getInt("panelVersion");
        JSONArray map = seed.getJSONArray("gpioByPin");
        gpioByPin = new int[map.length()];
        for (int i = 0; i < map.length(); i++) gpioByPin[i] = map.getInt(i);
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.id = j.getInt("id");
            u.cellular = Http.cell(j.getString("cellular"));
            u.code = j.getString("code");
            u.name = j.getString("name");
            u.sendNotify = Http.integer(j, "send_notify");
            u.sendFrom = Http.str(j, "send_from");
            u.sendTo = Http.str(j, "send_to");
            u.subscribed = Http.bool(j, "is_subscribed", false);
            u.created = Http.str(j, "created_at");
            users.add(u);
        }
        JSONArray cs = seed.getJSONArray("controllers");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject j = cs.getJSONObject(i);
            Unit u = new Unit();
            u.id = j.getInt("id");
            u.rpiId = Http.str(j, "rpi_id");
            u.name = j.getString("name");
            u.qr = j.getString("qr_code");
            u.initialized = j.optBoolean("initialized", false);
            u.maxPorts = j.optInt("max_ports", 16);
            u.lastIp = Http.str(j, "lastIp");
            u.created = Http.str(j, "created");
            JSONObject w = j.optJSONObject("wifi");
            if (w != null) {
                u.wifiId = Http.str(w, "wifi_id");
                u.wifiPassword = Http.str(w, "wifi_password");
            }
            JSONObject b = j.optJSONObject("iBeacon");
            if (b != null) {
                u.uuid = Http.str(b, "uuid");
                u.major = b.optInt("major");
                u.minor = b.optInt("minor");
            }
            JSONArray ps = j.optJSONArray("ports");
            for (int k = 0; ps != null && k < ps.length(); k++) {
                JSONObject p = ps.getJSONObject(k);
                PortRec r = new PortRec();
                r.id = p.getInt("id");
                r.portNo = p.getInt("portNo");
                r.portType = p.getInt("portType");
                r.portDelay = p.optInt("portDelay");
                r.icon = p.optInt("icon");
                r.closePort = Http.integer(p, "closePort");
                r.name = Http.str(p, "PortName");
                u.ports.add(r);
            }
            JSONArray ms = j.optJSONArray("members");
            for (int k = 0; ms != null && k < ms.length(); k++) {
                JSONObject p = ms.getJSONObject(k);
                Member m = new Member();
                m.id = p.getInt("id");
                m.userId = p.getInt("userId");
                m.admin = Http.bool(p, "isAdmin", false);
                m.allowGuest = Http.bool(p, "allowGuest", false);
                m.guest = Http.bool(p, "isGuest", false);
                m.fromDate = Http.str(p, "fromDate");
                m.toDate = Http.str(p, "toDate");
                m.weekDays = Http.str(p, "weekDays");
                m.fromHour = Http.str(p, "fromHour");
                m.toHour = Http.str(p, "toHour");
                m.created = Http.str(p, "created");
                JSONArray mp = p.optJSONArray("ports");
                if (mp != null) {
                    m.ports = new LinkedHashSet<>();
                    for (int x = 0; x < mp.length(); x++) m.ports.add(mp.getInt(x));
                }
                u.members.add(m);
            }
            units.add(u);
        }
    }

    // ---- handles for tests -------------------------------------------------------------------

    /** While down, the backend fails: every "api/..." request is recorded and answered 503. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    public synchronized List<Command> commands() {
        return Collections.unmodifiableList(new ArrayList<>(commands));
    }

    /** Every request, as "METHOD /path {parameters}". */
    public synchronized List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** The user as checkAuth answers it, plus "token" and "os" from registerMobile; null if unknown. */
    public synchronized JSONObject user(String cellular) {
        User u = userByCell(cellular);
        if (u == null) return null;
        JSONObject o = userJson(u);
        try {
            o.put("token", u.token == null ? JSONObject.NULL : u.token);
            o.put("os", u.os == null ? JSONObject.NULL : u.os);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The user's device list exactly as api/devicesbyuser answers it (empty if unknown). */
    public synchronized JSONArray devicesOf(String cellular) {
        User u = userByCell(cellular);
        return u == null ? new JSONArray() : devices(u);
    }

    /** The names of the controllers in the user's list. */
    public synchronized List<String> deviceNamesOf(String cellular) {
        List<String> names = new ArrayList<>();
        User u = userByCell(cellular);
        if (u == null) return names;
        for (Unit unit : units) {
            if (memberOf(unit, u.id) != null) names.add(unit.name);
        }
        return names;
    }

    /** A controller record (by QR code or rpi id) with its members, or null. */
    public synchronized JSONObject unit(String qrOrRpiId) {
        for (Unit u : units) {
            if (qrOrRpiId.equals(u.qr) || qrOrRpiId.equals(u.rpiId)) {
                JSONArray ms = new JSONArray();
                for (Member m : u.members) ms.put(deviceJson(u, m));
                return Http.obj("id", u.id, "rpi_id", u.rpiId, "name", u.name, "qr_code", u.qr,
                        "initialized", u.initialized, "max_ports", u.maxPorts, "lastIp", u.lastIp,
                        "lat", u.lat, "lon", u.lon, "device_timezone", u.timezone,
                        "ports", portsJson(u, null), "members", ms);
            }
        }
        return null;
    }

    int panelVersion() {
        return panelVersion;
    }

    // ---- HTTP --------------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        String path = Http.path(ex);
        JSONObject in = Http.params(ex, Http.body(ex));
        boolean failing;
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + path + " " + in);
            failing = down && path.startsWith("/api/");
        }
        if (failing) {
            Http.json(ex, 503, Http.obj("status", "error", "error", true, "msgText", "Service unavailable"));
        } else if (path.equals("/json")) {
            // Only the exact path "/json" is served here, while ip-api.com also answers
            // "/json/{address}" for a given address, so such a request falls through to the 404
            // branch below.
            Http.json(ex, 200, ipApi());
        } else if (path.endsWith("/capp.php")) {
            Http.send(ex, 200, "text/plain; charset=utf-8", "code-" + panelVersion + "-version");
        } else if (path.equals("/minihome/invite")) {
            Http.send(ex, 200, "text/html; charset=utf-8", invitePage(in));
        } else if (path.equals("/api/addGuestUser")) {
            Object answer = addGuestUser(in, ex.getRequestHeaders().getFirst("Host"));
            if (answer instanceof String) Http.send(ex, 200, "text/plain; charset=utf-8", (String) answer);
            else Http.json(ex, 200, (JSONObject) answer);
        } else if (path.startsWith("/api/")) {
            JSONObject answer = api(path.substring(5), in);
            if (answer == null) Http.json(ex, 404, Http.obj("status", "error", "error", true, "msgText", "No such endpoint " + path));
            else Http.json(ex, 200, answer);
        } else {
            Http.json(ex, 404, Http.obj("status", "error", "error", true, "msgText", "No such page " + path));
        }
    }

    private synchronized JSONObject api(String name, JSONObject in) {
        switch (name) {
            case "checkAuth": return checkAuth(in);
            case "devicesbyuser": return devicesByUser(in);
            case "registerMobile": return registerMobile(in);
            case "setNotifications": return setNotifications(in);
            case "broadcastMessage": return broadcastMessage(in);
            case "removeUserFromDevice": return removeUserFromDevice(in);
            case "assignDeviceToUser": return assignDeviceToUser(in);
            case "isRpiInit": return isRpiInit(in);
            case "isDeviceSet": return isDeviceSet(in);
            case "isSameNetwork": return isSameNetwork(in);
            case "initRpi": return initRpi(in);
            default: return null;
        }
    }

    // ---- endpoints ---------------------------------------------------------------------------

    /** GET cellular, password (the auth code, or its MD5). */
    private JSONObject checkAuth(JSONObject in) {
        User u = userByCell(Http.str(in, "cellular"));
        String pw = Http.str(in, "password");
        if (u == null || pw == null || !(pw.equals(u.code) || pw.equalsIgnoreCase(md5(u.code)))) {
            return error("Wrong phone number or authorization code");
        }
        return ok(userJson(u));
    }

    /** GET id (user id). */
    private JSONObject devicesByUser(JSONObject in) {
        User u = userById(Http.integer(in, "id"));
        if (u == null) return error("User not found");
        return ok(devices(u));
    }

    /** JSON os, cellular, token. */
    private JSONObject registerMobile(JSONObject in) {
        User u = userByCell(Http.str(in, "cellular"));
        if (u == null) return error("Cellular is not registered");
        String token = Http.str(in, "token");
        if (token == null || token.isEmpty()) return error("Push token is missing");
        u.token = token;
        u.os = Http.integer(in, "os");
        return ok(Http.obj("user_id", u.id, "cellular", u.cellular, "os", u.os));
    }

    /** JSON user_id, is_subscribed, send_notify, optional send_from and send_to ("HH:mm"). */
    private JSONObject setNotifications(JSONObject in) {
        User u = userById(Http.integer(in, "user_id"));
        if (u == null) return error("User not found");
        u.subscribed = Http.bool(in, "is_subscribed", u.subscribed);
        if (Http.str(in, "send_notify") != null) u.sendNotify = Http.bool(in, "send_notify", false) ? 1 : 0;
        String from = Http.str(in, "send_from"), to = Http.str(in, "send_to");
        if (from != null) u.sendFrom = hour(from) == null ? from : hour(from);
        if (to != null) u.sendTo = hour(to) == null ? to : hour(to);
        return ok(userJson(u));
    }

    /** Form close_after, action (open, close, get_status), port (GPIO number), hardware_id, cellular. */
    private JSONObject broadcastMessage(JSONObject in) {
        String cell = Http.cell(Http.str(in, "cellular"));
        String hw = Http.str(in, "hardware_id");
        String action = Http.str(in, "action");
        Integer port = Http.integer(in, "port");
        int closeAfter = Http.integer(in, "close_after") == null ? 0 : Http.integer(in, "close_after");
        User u = userByCell(cell);
        Unit unit = unitByRpi(hw);
        Member m = unit == null || u == null ? null : memberOf(unit, u.id);
        String problem = null;
        if (u == null) problem = "User not found";
        else if (unit == null || !unit.initialized) problem = "Device does not exist";
        else if (m == null) problem = "The device is not in this user's list";
        else if (port == null || !portAllowed(unit, m, port)) problem = "Port " + Http.str(in, "port") + " is not allowed for this user";
        else if (!"open".equals(action) && !"close".equals(action) && !"get_status".equals(action)) problem = "Unknown action " + action;
        else if (m.guest) problem = guestWindowProblem(m);
        if (problem != null) {
            commands.add(new Command(cell, hw, port == null ? -1 : port, action, closeAfter, -1, problem));
            return error(problem);
        }
        Controller c = controllers.get(unit.rpiId);
        int state = c == null ? -1 : c.apply(action, port, closeAfter, cell, "api");
        commands.add(new Command(cell, hw, port, action, closeAfter, state, null));
        return ok(Http.obj("hardware_id", hw, "port", port, "action", action, "close_after", closeAfter,
                "state", state, "delivered", c != null));
    }

    /** Form hardware_id, user_id. */
    private JSONObject removeUserFromDevice(JSONObject in) {
        Unit unit = unitByRpi(Http.str(in, "hardware_id"));
        User u = userById(Http.integer(in, "user_id"));
        if (unit == null) return error("Device does not exist");
        if (u == null) return error("User not found");
        Member m = memberOf(unit, u.id);
        if (m == null) return error("The user is not assigned to this device");
        unit.members.remove(m);
        Controller c = controllers.get(unit.rpiId);
        if (c != null) c.distrust(u.cellular, null);
        return ok(Http.obj("hardware_id", unit.rpiId, "user_id", u.id, "removed", true));
    }

    /** Form qr_code, user_id: adds an already set-up controller to the user's list. */
    private JSONObject assignDeviceToUser(JSONObject in) {
        Unit unit = unitByQr(Http.str(in, "qr_code"));
        User u = userById(Http.integer(in, "user_id"));
        if (unit == null) return qrError();
        if (!unit.initialized) return error("The device is not set up yet");
        if (u == null) return error("User not found");
        if (memberOf(unit, u.id) != null) return error("The device is already in this user's list");
        Member m = addMember(unit, u.id);
        Controller c = controllers.get(unit.rpiId);
        if (c != null) for (int g : pinsOf(unit, null)) c.trust(u.cellular, g);
        return ok(deviceJson(unit, m));
    }

    /** Form qr_code. */
    private JSONObject isRpiInit(JSONObject in) {
        Unit unit = unitByQr(Http.str(in, "qr_code"));
        if (unit == null) return qrError();
        return ok(Http.obj("initialized", unit.initialized, "max_ports", unit.maxPorts, "qr_code", unit.qr));
    }

    /** Form qr_code. */
    private JSONObject isDeviceSet(JSONObject in) {
        Unit unit = unitByQr(Http.str(in, "qr_code"));
        if (unit == null) return qrError();
        return ok(Http.obj("is_set", unit.initialized, "hardware_id", unit.rpiId, "qr_code", unit.qr));
    }

    /** Form qr_code, ip_address, subnet_mask (prefix length or dotted mask). */
    private JSONObject isSameNetwork(JSONObject in) {
        Unit unit = unitByQr(Http.str(in, "qr_code"));
        if (unit == null) return qrError();
        boolean same = sameNetwork(Http.str(in, "ip_address"), unit.lastIp, Http.str(in, "subnet_mask"));
        return ok(Http.obj("network", same ? "yes" : "no", "last_ip", unit.lastIp));
    }

    /** JSON hardware_id, cellular, lat, lon, device_timezone, qr_code, device_ip,
     * gpio_pins [{pin: the app's pin number 1..16, name}]. */
    private JSONObject initRpi(JSONObject in) {
        Unit unit = unitByQr(Http.str(in, "qr_code"));
        User u = userByCell(Http.str(in, "cellular"));
        String hw = Http.str(in, "hardware_id");
        if (unit == null) return qrError();
        if (u == null) return error("User not found");
        if (hw == null || hw.isEmpty() || hw.equals("null")) return error("hardware_id is missing");
        Member m = memberOf(unit, u.id);
        if (unit.initialized && (m == null || !m.admin)) return error("The device is already set up by another user");
        JSONArray pins = in.optJSONArray("gpio_pins");
        if (pins == null || pins.length() == 0) return error("No ports were sent");
        if (pins.length() > unit.maxPorts) return error("The device has at most " + unit.maxPorts + " ports");
        unit.ports.clear();
        int nextPortId = nextPortId();
        for (int i = 0; i < pins.length(); i++) {
            JSONObject p = pins.optJSONObject(i);
            Integer pin = p == null ? null : Http.integer(p, "pin");
            if (pin == null) return error("Port " + (i + 1) + " has no pin");
            PortRec r = new PortRec();
            r.id = nextPortId++;
            r.portNo = pin >= 1 && pin <= gpioByPin.length ? gpioByPin[pin - 1] : pin;
            r.portType = 1;
            r.icon = 6;
            r.name = Http.str(p, "name");
            unit.ports.add(r);
        }
        unit.rpiId = hw;
        unit.lastIp = Http.str(in, "device_ip") == null ? unit.lastIp : Http.str(in, "device_ip");
        unit.lat = Http.str(in, "lat");
        unit.lon = Http.str(in, "lon");
        unit.timezone = Http.integer(in, "device_timezone") == null ? null : (long) Http.integer(in, "device_timezone");
        unit.initialized = true;
        if (m == null) m = addMember(unit, u.id);
        m.admin = true;
        m.allowGuest = true;
        return ok(deviceJson(unit, m));
    }

    /**
     * Form cellular, name, raspberryId (controller id), userId (the inviting user), fromDate and
     * toDate ("yyyy/MM/dd"), optional fromHour and toHour ("HH:mm"), weekDays (7 characters, 1 = allowed,
     * Sunday first), arrPorts ("14" or "14,15"). Answers the invitation link as plain text.
     */
    private synchronized Object addGuestUser(JSONObject in, String host) {
        Unit unit = unitById(Http.integer(in, "raspberryId"));
        User inviter = userById(Http.integer(in, "userId"));
        String cell = Http.cell(Http.str(in, "cellular"));
        String name = Http.str(in, "name");
        if (unit == null || !unit.initialized) return error("Device does not exist");
        if (inviter == null) return error("User not found");
        Member im = memberOf(unit, inviter.id);
        if (im == null || im.guest || !(im.admin || im.allowGuest)) return error("This user may not add guests to this device");
        if (cell == null || cell.length() < 9) return error("The guest's cellular is not valid");
        if (cell.equals(inviter.cellular)) return error("A user cannot be their own guest");
        if (name == null || name.isEmpty()) return error("The guest's name is missing");
        String from = date(Http.str(in, "fromDate"));
        String to = date(Http.str(in, "toDate"));
        if (from == null || to == null) return error("The dates are not valid");
        if (from.compareTo(to) > 0) return error("The start date is after the end date");
        String fromHour = hour(Http.str(in, "fromHour"));
        String toHour = hour(Http.str(in, "toHour"));
        if ((fromHour == null) != (toHour == null)) return error("Both hours are needed");
        String weekDays = Http.str(in, "weekDays") == null ? "1111111" : Http.decode(Http.str(in, "weekDays")).replace(",", "");
        if (!weekDays.matches("[01]{7}")) return error("weekDays must be 7 characters of 0 and 1");
        Set<Integer> ports = new LinkedHashSet<>();
        for (String s : Http.decode(String.valueOf(Http.str(in, "arrPorts"))).split(",")) {
            if (s.trim().isEmpty() || s.trim().equals("null")) continue;
            int n = Http.gpio(s);
            if (n < 0 || !portAllowed(unit, im, n)) return error("Port " + s.trim() + " is not on this device");
            ports.add(n);
        }
        if (ports.isEmpty()) return error("Choose at least one port");

        User guest = userByCell(cell);
        if (guest == null) {
            guest = new User();
            guest.id = nextUserId();
            guest.cellular = cell;
            guest.name = name;
            guest.code = String.format("%04d", random.nextInt(10000));
            guest.sendNotify = 0;
            guest.created = now("yyyy-MM-dd HH:mm:ss");
            users.add(guest);
        }
        Member m = memberOf(unit, guest.id);
        if (m != null && !m.guest) return error("This user is already a full user of the device");
        if (m == null) m = addMember(unit, guest.id);
        m.guest = true;
        m.fromDate = from;
        m.toDate = to;
        m.fromHour = fromHour;
        m.toHour = toHour;
        m.weekDays = weekDays;
        m.ports = ports;
        Controller c = controllers.get(unit.rpiId);
        if (c != null) for (int g : pinsOf(unit, ports)) c.trust(guest.cellular, g);
        return "http://" + (host == null ? "api.example" : host) + "/minihome/invite?code=" + guest.code
                + "&cellular=" + guest.cellular;
    }

    private synchronized String invitePage(JSONObject in) {
        User u = userByCell(Http.str(in, "cellular"));
        if (u == null || !String.valueOf(Http.str(in, "code")).equals(u.code)) {
            return "<html><body><p>This invitation is not valid.</p></body></html>";
        }
        StringBuilder b = new StringBuilder("<html><body><p>Hello " + u.name + ", your code is " + u.code + ".</p><ul>");
        for (Unit unit : units) {
            Member m = memberOf(unit, u.id);
            if (m != null) b.append("<li>").append(unit.name).append(m.guest ? " from " + m.fromDate + " to " + m.toDate : "").append("</li>");
        }
        return b.append("</ul></body></html>").toString();
    }

    /** ip-api.com/json: the JVM's default time zone and the seed's position. */
    private JSONObject ipApi() {
        // Unlike ip-api.com, which locates the caller's public address and echoes that address in
        // "query", this answer gives the JVM's default time zone whoever asks, and "query" is
        // always 127.0.0.1.
        JSONObject o = Http.obj("status", "success", "timezone", TimeZone.getDefault().getID(), "query", "127.0.0.1");
        try {
            // Only these five position keys are copied, and only the ones the seed holds.
            // ip-api.com also sends fields such as region, zip and isp, and it answers status
            // "fail" with a message when it cannot locate an address. This method never gives that
            // answer.
            for (String k : new String[]{"lat", "lon", "city", "country", "countryCode"}) {
                if (position.has(k)) o.put(k, position.get(k));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    // ---- JSON shapes -------------------------------------------------------------------------

    private static JSONObject ok(Object data) {
        return Http.obj("status", "success", "error", false, "data", data);
    }

    /** The message goes in msgText, which DataApi.getMsg reads first; it never says "success". */
    private static JSONObject error(String message) {
        return Http.obj("status", "error", "error", true, "msgText", message);
    }

    private static JSONObject qrError() {
        JSONObject o = error("The selected qr code is invalid.");
        try {
            o.put("errors", Http.obj("qr_code", new JSONArray().put("The selected qr code is invalid.")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONObject userJson(User u) {
        return Http.obj("id", u.id, "name", u.name, "cellular", u.cellular, "code", u.code,
                "send_notify", u.sendNotify, "send_from", u.sendFrom, "send_to", u.sendTo,
                "is_subscribed", u.subscribed ? 1 : 0, "created_at", u.created);
    }

    private JSONArray devices(User u) {
        JSONArray a = new JSONArray();
        for (Unit unit : units) {
            Member m = memberOf(unit, u.id);
            if (m == null || !unit.initialized) continue;
            // The app hides listed rows flagged isGuest yet checks a guest's days, dates and hours
            // on the rows it shows: a guest's own rows carry the window, not the flag.
            JSONObject d = deviceJson(unit, m);
            d.remove("isGuest");
            a.put(d);
        }
        return a;
    }

    /** One row of devicesbyuser, read by Model.Device.getFromJson. */
    private JSONObject deviceJson(Unit u, Member m) {
        int admin = 0;
        for (Member x : u.members) {
            if (x.admin) {
                admin = x.userId;
                break;
            }
        }
        return Http.obj("id", m.id, "rasberryId", u.id, "UserId", m.userId, "AdminUserId", admin,
                "numberPorts", u.ports.size(), "created", m.created,
                "fromDate", m.fromDate, "toDate", m.toDate, "weekDays", m.weekDays,
                "fromHour", m.fromHour, "toHour", m.toHour,
                "code", u.qr, "hardwareId", u.rpiId, "name", u.name, "device_name", u.name, "lastIp", u.lastIp,
                "isAdmin", m.admin ? 1 : 0, "allowGuest", m.allowGuest ? 1 : 0, "isGuest", m.guest ? 1 : 0,
                "wifi", Http.obj("wifi_id", u.wifiId, "wifi_password", u.wifiPassword),
                "iBeacon", Http.obj("uuid", u.uuid, "major", u.major, "minor", u.minor),
                "arrPorts", portsJson(u, m.guest ? m.ports : null));
    }

    private static JSONArray portsJson(Unit u, Set<Integer> only) {
        JSONArray a = new JSONArray();
        for (PortRec p : u.ports) {
            if (only != null && !only.contains(p.portNo)) continue;
            a.put(Http.obj("id", p.id, "rasberryDevice", u.id, "portNo", p.portNo, "portDelay", p.portDelay,
                    "portType", p.portType, "icon", p.icon, "closePort", p.closePort, "PortName", p.name));
        }
        return a;
    }

    // ---- look-ups and rules ------------------------------------------------------------------

    private User userByCell(String cellular) {
        String c = Http.cell(cellular);
        if (c == null || c.isEmpty()) return null;
        for (User u : users) if (u.cellular.equals(c)) return u;
        return null;
    }

    private User userById(Integer id) {
        if (id == null) return null;
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    private Unit unitByQr(String qr) {
        if (qr == null) return null;
        for (Unit u : units) if (u.qr.equals(qr.trim())) return u;
        return null;
    }

    private Unit unitByRpi(String rpiId) {
        if (rpiId == null) return null;
        for (Unit u : units) if (rpiId.trim().equals(u.rpiId)) return u;
        return null;
    }

    private Unit unitById(Integer id) {
        if (id == null) return null;
        for (Unit u : units) if (u.id == id) return u;
        return null;
    }

    private static Member memberOf(Unit unit, int userId) {
        for (Member m : unit.members) if (m.userId == userId) return m;
        return null;
    }

    /** The GPIO numbers of the given ports (all when null), the close pins of two-switch ports included. */
    private static Set<Integer> pinsOf(Unit unit, Set<Integer> ports) {
        Set<Integer> s = new LinkedHashSet<>();
        for (PortRec p : unit.ports) {
            if (ports != null && !ports.contains(p.portNo)) continue;
            s.add(p.portNo);
            if (p.closePort != null && p.closePort > 0) s.add(p.closePort);
        }
        return s;
    }

    private static boolean portAllowed(Unit unit, Member m, int gpio) {
        return pinsOf(unit, m.guest ? m.ports : null).contains(gpio);
    }

    /** null when now is inside the guest's days, dates and hours. */
    private static String guestWindowProblem(Member m) {
        Calendar now = Calendar.getInstance();
        if (m.weekDays != null && m.weekDays.length() >= 7
                && m.weekDays.charAt(now.get(Calendar.DAY_OF_WEEK) - 1) != '1') {
            return "Guest access is not allowed today";
        }
        String today = now("yyyy-MM-dd");
        if ((m.fromDate != null && today.compareTo(m.fromDate) < 0) || (m.toDate != null && today.compareTo(m.toDate) > 0)) {
            return "Guest access is not allowed on this date";
        }
        String time = now("HH:mm");
        if (m.fromHour != null && m.toHour != null) {
            boolean inside = m.fromHour.compareTo(m.toHour) <= 0
                    ? time.compareTo(m.fromHour) >= 0 && time.compareTo(m.toHour) <= 0
                    : time.compareTo(m.fromHour) >= 0 || time.compareTo(m.toHour) <= 0;
            if (!inside) return "Guest access is not allowed at this hour";
        }
        return null;
    }

    static boolean sameNetwork(String a, String b, String mask) {
        long ia = ipv4(a), ib = ipv4(b);
        if (ia < 0 || ib < 0) return false;
        long m;
        if (mask != null && mask.trim().matches("\\d{1,2}")) {
            int prefix = Math.min(32, Integer.parseInt(mask.trim()));
            m = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        } else {
            m = ipv4(mask);
            if (m < 0) m = 0xFFFFFF00L;
        }
        return (ia & m) == (ib & m);
    }

    private static long ipv4(String s) {
        if (s == null) return -1;
        String[] p = s.trim().split("\\.");
        if (p.length != 4) return -1;
        long v = 0;
        try {
            for (String x : p) {
                int n = Integer.parseInt(x);
                if (n < 0 || n > 255) return -1;
                v = (v << 8) | n;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return v;
    }

    /** "yyyy/MM/dd", "yyyy-MM-dd", "dd/MM/yyyy" or "dd-MM-yyyy" to "yyyy-MM-dd"; null if none of them. */
    static String date(String s) {
        if (s == null) return null;
        String[] p = s.trim().split("[/-]");
        if (p.length != 3) return null;
        try {
            int y, mo, d;
            if (p[0].length() == 4) {
                y = Integer.parseInt(p[0]);
                mo = Integer.parseInt(p[1]);
                d = Integer.parseInt(p[2]);
            } else {
                d = Integer.parseInt(p[0]);
                mo = Integer.parseInt(p[1]);
                y = Integer.parseInt(p[2]);
            }
            if (mo < 1 || mo > 12 || d < 1 || d > 31) return null;
            return String.format("%04d-%02d-%02d", y, mo, d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "9:5" or "09:05" to "09:05"; null or empty to null. */
    static String hour(String s) {
        if (s == null || s.trim().isEmpty() || s.trim().equals("null")) return null;
        String[] p = s.trim().split(":");
        try {
            int h = Integer.parseInt(p[0]);
            int m = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            return String.format("%02d:%02d", h, m);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            return "";
        }
    }

    private int nextUserId() {
        int max = 0;
        for (User u : users) max = Math.max(max, u.id);
        return max + 1;
    }

    private int nextMemberId() {
        int max = 100;
        for (Unit u : units) for (Member m : u.members) max = Math.max(max, m.id);
        return max + 1;
    }

    /** A new member of the unit for that user, with no rights yet. */
    private Member addMember(Unit unit, int userId) {
        Member m = new Member();
        m.id = nextMemberId();
        m.userId = userId;
        m.created = now("yyyy-MM-dd HH:mm:ss");
        unit.members.add(m);
        return m;
    }

    private int nextPortId() {
        int max = 10;
        for (Unit u : units) for (PortRec p : u.ports) max = Math.max(max, p.id);
        return max + 1;
    }
}
