/*
 * Stand-in for the heart-beat server, which can't be had here. JDK only; it does the server's
 * work for what ReportSender posts: checks the sign, adds each beat's deltaTime to the time that
 * the account has used in the package, and answers what is left of the allowance.
 *
 * Start: java stubs/HeartBeatServer.java PORT [ALLOWANCE_MINUTES]   (listens on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HeartBeatServer {
    static final int RET_OK = 0;
    static final int RET_TIME_USED_UP = 1;
    static final int RET_BAD_SIGN = 2;
    // ReportSender's release key literal, as it stands.
    static final String SIGN_KEY = "<sign-key>";

    private final long allowanceMillis;
    private final Map<String, Long> usedMillis = new HashMap<>();

    HeartBeatServer(long allowanceMillis) {
        this.allowanceMillis = allowanceMillis;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        long minutes = args.length > 1 ? Long.parseLong(args[1]) : 90;
        HeartBeatServer server = new HeartBeatServer(minutes * 60 * 1000);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/anti-addiction/timeReportV2", server::handle);
        http.start();
        System.out.println("heart-beat stand-in on 127.0.0.1:" + port + ", allowance " + minutes
                + " min");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod()) || !body.startsWith("p=")) {
            status = 400;
            reply = "{}";
        } else {
            System.out.println("request: " + body.substring(2));
            reply = answer(new Json(body.substring(2)).object());
        }
        System.out.println("reply " + status + ": " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(Map<String, Object> beat) {
        long deltaTime = number(beat.get("deltaTime"));
        String packageName = String.valueOf(beat.get("packageName"));
        long fuid = number(beat.get("fuid"));
        long clientTimeStamp = number(beat.get("clientTimeStamp"));
        if (!sign(deltaTime + packageName + fuid + clientTimeStamp).equals(beat.get("sign"))) {
            return "{\"retCode\":" + RET_BAD_SIGN + "}";
        }
        long used = usedMillis.merge(fuid + "/" + packageName, deltaTime, Long::sum);
        long left = Math.max(0, allowanceMillis - used);
        return "{\"retCode\":" + (left > 0 ? RET_OK : RET_TIME_USED_UP)
                + ",\"limitType\":" + (left > 0 ? 0 : 1)
                + ",\"totalMillis\":" + allowanceMillis
                + ",\"leftMillis\":" + left
                + ",\"serverTimeStamp\":" + System.currentTimeMillis() + "}";
    }

    private static long number(Object value) {
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    static String sign(String source) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hmac = mac.doFinal(source.getBytes(StandardCharsets.UTF_8));
            return URLEncoder.encode(Base64.getEncoder().encodeToString(hmac), "utf-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the one flat JSON object that ReportSender writes: strings, numbers, booleans. */
    static class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Map<String, Object> object() {
            Map<String, Object> map = new HashMap<>();
            expect('{');
            while (peek() != '}') {
                String key = string();
                expect(':');
                map.put(key, value());
                if (peek() == ',') {
                    pos++;
                }
            }
            return map;
        }

        private Object value() {
            if (peek() == '"') {
                return string();
            }
            int start = pos;
            while (pos < text.length() && ",}".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            return text.substring(start, pos).trim();
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(pos++)) != '"'; ) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private char peek() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }
    }
}
