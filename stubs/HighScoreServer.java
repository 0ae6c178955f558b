// Stand-in for the game's high-score server (a game's server; not the real one): a small HTTP server on
// 127.0.0.1 that speaks the protocol of HighScoreMidlet.registerNick. user.asp registers a nick for an
// IMEI, hs.asp takes a score and answers the sender's rank and the top three, all from the nicks and
// scores it was sent, kept in memory. Not part of the suite jar; start it with: java -cp target/classes
// HighScoreServer [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class HighScoreServer implements HttpHandler {
    /** The key HighScoreMidlet XORs a score with before it sends it. */
    static final int HASH_KEY = -1577856450;

    /** IMEI to nick. */
    private final Map<String, String> nicks = new HashMap<String, String>();
    /** IMEI to best score. */
    private final Map<String, Integer> scores = new HashMap<String, Integer>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new HighScoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("High-score server at http://127.0.0.1:" + port + "/hs/");
    }

    /** Starts serving on the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/hs/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String imei = query.get("imei");
        String nick = fromHex(query.get("nick"));
        String answer;
        if (exchange.getRequestURI().getPath().endsWith("/user.asp")) {
            answer = register(imei, nick);
        } else if (nick.equals(nicks.get(imei))) {
            answer = score(imei, (int) Long.parseLong(query.get("hs"), 16) ^ HASH_KEY);
        } else {
            answer = "unknown nick";
        }
        System.out.println("High-score server: " + exchange.getRequestURI() + " -> " + answer);
        byte[] body = answer.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String register(String imei, String nick) throws UnsupportedEncodingException {
        String holder = holderOf(nick);
        if (imei.equals(holder)) {
            return "exists";
        }
        if (holder != null) {
            // Another device holds the nick: offer it with the first free number behind it.
            String base = nick.length() > 10 ? nick.substring(0, 10) : nick;
            int number = 2;
            while (holderOf(base + number) != null) {
                number++;
            }
            return "alternative nick " + toHex((base + number).getBytes("UTF-16BE"));
        }
        nicks.put(imei, nick);
        return "registration successful";
    }

    private String holderOf(String nick) {
        for (Map.Entry<String, String> entry : nicks.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(nick)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Keeps the device's best and answers: 0, the rank, then three times a 12-char name and a score. */
    private String score(String imei, int score) throws IOException {
        Integer best = scores.get(imei);
        if (best == null || score > best.intValue()) {
            scores.put(imei, Integer.valueOf(score));
        }
        int mine = scores.get(imei).intValue();
        int rank = 1;
        String[] top = new String[3];
        for (String other : scores.keySet()) {
            int value = scores.get(other).intValue();
            if (value > mine) {
                rank++;
            }
            for (int i = 0; i < 3; i++) {
                if (top[i] == null || value > scores.get(top[i]).intValue()) {
                    System.arraycopy(top, i, top, i + 1, 2 - i);
                    top[i] = other;
                    break;
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(rank);
        for (int i = 0; i < 3; i++) {
            String name = top[i] == null ? "" : nicks.get(top[i]);
            for (int c = 0; c < 12; c++) {
                out.writeChar(c < name.length() ? name.charAt(c) : 0);
            }
            out.writeInt(top[i] == null ? 0 : scores.get(top[i]).intValue());
        }
        return toHex(bytes.toByteArray());
    }

    /** Upper-case hex, as the game reads it. */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static String fromHex(String hex) throws UnsupportedEncodingException {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, "UTF-16BE");
    }
}
