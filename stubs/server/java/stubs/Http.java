// Stands in for nothing by itself: small HTTP helpers (request parameters, answers) shared by the
// stand-ins of the backend API (Api) and of the Raspberry Pi controller (Controller).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

final class Http {
    private Http() {
    }

    /** The path with repeated slashes folded ("//capp.php" becomes "/capp.php"). */
    static String path(HttpExchange ex) {
        String p = ex.getRequestURI().getRawPath();
        return p == null ? "/" : p.replaceAll("/{2,}", "/");
    }

    static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Query parameters, then the body: a JSON object, a URL-encoded JSON object, or a form.
     * Later values replace earlier ones.
     */
    static JSONObject params(HttpExchange ex, String body) {
        JSONObject in = new JSONObject();
        form(ex.getRequestURI().getRawQuery(), in);
        String b = body == null ? "" : body.trim();
        if (b.isEmpty()) return in;
        if (!b.startsWith("{")) {
            String decoded = decode(b);
            if (decoded.trim().startsWith("{")) b = decoded.trim();
        }
        if (b.startsWith("{")) {
            try {
                JSONObject j = new JSONObject(b);
                Iterator<String> keys = j.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    in.put(k, j.get(k));
                }
                return in;
            } catch (JSONException e) {
                // not JSON after all: read it as a form
            }
        }
        form(b, in);
        return in;
    }

    private static void form(String raw, JSONObject into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            try {
                into.put(k, v);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The value as text, or null when it is missing or JSON null. */
    static String str(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        return String.valueOf(o.opt(key)).trim();
    }

    static Integer integer(JSONObject o, String key) {
        String s = str(o, key);
        if (s == null) return null;
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    /** true, "true", 1 and "1" are true; a missing value is the fallback. */
    static boolean bool(JSONObject o, String key, boolean fallback) {
        String s = str(o, key);
        if (s == null) return fallback;
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        }
        ex.close();
    }

    static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString());
    }

    /** Builds a JSON object from key, value pairs; a null value becomes JSON null. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Digits only, so "052-123 4567" and "0521234567" are the same cellular. */
    static String cell(String s) {
        return s == null ? null : s.replaceAll("[^0-9]", "");
    }

    /** "GPIO14", "GPIO07", "14" and "07" give 14; anything else gives -1. */
    static int gpio(String s) {
        if (s == null) return -1;
        String t = s.trim().toUpperCase();
        if (t.startsWith("GPIO")) t = t.substring(4);
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
