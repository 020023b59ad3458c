/*
 * Stand-in for the auth server behind CoreUrls, which can't be had. It runs in-process on
 * 127.0.0.1 with a free port, answers the six paths in the JSON form that AuthApi reads, and checks
 * for real with the keyed cipher of the native stand-in (stubs/native/cipher.h).
 */
package authserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class AuthServer implements AutoCloseable {
    /** The code with which the real server asks for a new plugin (CoreException.PLUGIN_NEED_REDOWNLOAD). */
    private static final int PLUGIN_NEED_REDOWNLOAD = 0x131;
    private static final int REFUSED = 1;
    private static final long FNV_START = 0xcbf29ce484222325L;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** The plugin issued to each mobile. */
    private final Map<String, Plugin> plugins = new HashMap<>();

    private static class Plugin {
        String serial, key, label, part, challenge;
        boolean confirmed;
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Answers a request's parameters with the JSON of its data. */
    private interface Endpoint {
        String answer(Map<String, String> query) throws Refusal;
    }

    public AuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("applyPlugin", query -> {
            Plugin plugin = new Plugin();
            plugin.serial = "SN" + fresh();
            plugin.key = fresh() + fresh();
            plugin.label = fresh();
            plugins.put(required(query, "mobile"), plugin);
            String data = Base64.getEncoder().encodeToString(
                    (plugin.serial + "\n" + plugin.key).getBytes(StandardCharsets.UTF_8));
            return "{\"pluginData\":\"" + data + "\",\"label\":\"" + plugin.label + "\"}";
        });
        serve("confirmApplyPlugin", query -> {
            Plugin plugin = plugin(query, false);
            if (!plugin.label.equals(open(plugin.key, query.get("label"))))
                throw new Refusal(REFUSED, "label is wrong");
            plugin.confirmed = true;
            return "null";
        });
        serve("getBiAuthData", query -> {
            Plugin plugin = plugin(query, true);
            plugin.part = fresh();
            return "\"" + seal(plugin.key, required(query, "timestamp")) + "," + plugin.part + "\"";
        });
        serve("checkBiAuthData", query -> {
            Plugin plugin = plugin(query, true);
            String part = plugin.part;
            plugin.part = null;
            if (part == null || !part.equals(open(plugin.key, query.get("key"))))
                throw new Refusal(REFUSED, "bi-auth data is wrong");
            return "null";
        });
        serve("getChallenge", query -> {
            Plugin plugin = plugin(query, true);
            plugin.challenge = fresh();
            return "\"" + seal(plugin.key, plugin.challenge) + "\"";
        });
        serve("verifyApp", query -> {
            Plugin plugin = plugin(query, true);
            String expected = plugin.serial + ":" + plugin.challenge;
            plugin.challenge = null;
            return String.valueOf(expected.equals(open(plugin.key, query.get("code"))));
        });
        server.start();
    }

    /** The URL of one of the six paths, such as "applyPlugin". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(String path, Endpoint endpoint) {
        server.createContext("/" + path, exchange -> {
            String body;
            try {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        query.put(pair.substring(0, eq),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                synchronized (plugins) {
                    body = "{\"code\":0,\"data\":" + endpoint.answer(query) + "}";
                }
            } catch (Refusal refusal) {
                body = "{\"code\":" + refusal.code + ",\"message\":\"" + refusal.getMessage() + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static String required(Map<String, String> query, String name) throws Refusal {
        String value = query.get(name);
        if (value == null)
            throw new Refusal(REFUSED, name + " is missing");
        return value;
    }

    /** The plugin issued to the request's mobile under its plugin id; confirmed if asked. */
    private Plugin plugin(Map<String, String> query, boolean confirmed) throws Refusal {
        Plugin plugin = plugins.get(query.get("mobile"));
        if (plugin == null || !plugin.serial.equals(query.get("pluginid"))
                || (confirmed && !plugin.confirmed))
            throw new Refusal(PLUGIN_NEED_REDOWNLOAD, "plugin needs redownload");
        return plugin;
    }

    private String fresh() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static long fnv(long h, byte[] data, int from) {
        for (int i = from; i < data.length; i++) {
            h ^= data[i] & 0xff;
            h *= 1099511628211L;
        }
        return h;
    }

    private static void xorStream(String key, byte[] buf) {
        long s = fnv(FNV_START, key.getBytes(StandardCharsets.UTF_8), 0) | 1;
        for (int i = 0; i < buf.length; i++) {
            s ^= s >>> 12;
            s ^= s << 25;
            s ^= s >>> 27;
            buf[i] ^= (byte) ((s * 2685821657736338717L) >>> 56);
        }
    }

    private static int tag(String key, byte[] buf, int from) {
        return (int) fnv(fnv(FNV_START, key.getBytes(StandardCharsets.UTF_8), 0), buf, from);
    }

    private static String seal(String key, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[data.length + 4];
        System.arraycopy(data, 0, buf, 4, data.length);
        int tag = tag(key, buf, 4);
        for (int i = 0; i < 4; i++) {
            buf[i] = (byte) (tag >>> (24 - 8 * i));
        }
        xorStream(key, buf);
        return HexFormat.of().formatHex(buf);
    }

    /** The text sealed in hex, or null when it wasn't sealed with this key. */
    private static String open(String key, String hex) {
        if (hex == null || hex.length() < 8)
            return null;
        byte[] buf;
        try {
            buf = HexFormat.of().parseHex(hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
        xorStream(key, buf);
        int tag = tag(key, buf, 4);
        for (int i = 0; i < 4; i++) {
            if (buf[i] != (byte) (tag >>> (24 - 8 * i)))
                return null;
        }
        return new String(buf, 4, buf.length - 4, StandardCharsets.UTF_8);
    }
}
