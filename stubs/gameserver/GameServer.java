/* Stand-in for the game server that Connector talks to (plain stand-in): a small HTTP server on a
 * port of this machine that keeps each email's game in memory and computes every reply from it.
 * Run alone: GameServer <port> [waitSeconds] */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer implements HttpHandler {
    /** The 4x3 grid */
    public static final int GIFTS = 12;
    /** One per gift drawable, gift1 to gift4 */
    public static final int IMAGES = 4;
    public static final int OPENS = 3;

    /** How long the wait after a taken bonus lasts */
    public volatile int waitSeconds;

    private final HttpServer http;
    private final Random rnd = new Random();
    private final Map<String, Player> players = new HashMap<>();
    /** email to {password, "confirmed" or ""} */
    private final Map<String, String[]> accounts = new HashMap<>();

    static class Player {
        int balance;
        long waitUntil;
        int[] images;
        int[] amounts;
        List<Integer> selection = new ArrayList<>();
        JSONArray transactions = new JSONArray();
        String gcmId;
    }

    public GameServer(int port, int waitSeconds) throws IOException {
        this.waitSeconds = waitSeconds;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 30);
        System.out.println("Game server on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized void addAccount(String email, String password, boolean confirmed) {
        accounts.put(email, new String[]{password, confirmed ? "confirmed" : ""});
    }

    public synchronized int getBalance(String email) {
        return player(email).balance;
    }

    public synchronized String getGcmId(String email) {
        return player(email).gcmId;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String email = exchange.getRequestHeaders().getFirst("X-Access-Email");
        String token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            // A sign-in is answered on the email and password in its body alone, whatever the
            // access headers hold
            boolean signIn = path.equals("tokens.json");
            if (!signIn && (email == null || email.isEmpty() || token == null || token.isEmpty())) {
                status = 401;
                reply = error("Not signed in");
            } else {
                JSONObject body = "POST".equals(exchange.getRequestMethod())
                        ? new JSONObject(read(exchange.getRequestBody())) : null;
                reply = route(signIn ? null : player(email), path, body);
                if (reply == null) {
                    status = signIn ? 401 : 404;
                    reply = error(status == 401 ? "Wrong email or password" : "Not found: " + path);
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = error("Malformed request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(Player p, String path, JSONObject body) throws JSONException {
        long now = System.currentTimeMillis();
        if (path.equals("index.json")) {
            if (p.waitUntil > now) {
                return new JSONObject().put("balance", p.balance).put("wait", secondsLeft(p, now));
            }
            if (p.amounts == null) {
                newRound(p);
            }
            JSONArray gifts = new JSONArray();
            for (int i = 0; i < GIFTS; i++) {
                gifts.put(new JSONArray().put(p.images[i]).put(p.selection.contains(i) ? p.amounts[i] : 0));
            }
            return new JSONObject().put("balance", p.balance).put("gifts", gifts)
                    .put("selection", new JSONArray(p.selection));
        } else if (path.startsWith("gain/") && path.endsWith(".json")) {
            int id;
            try {
                id = Integer.parseInt(path.substring(5, path.length() - 5));
            } catch (NumberFormatException e) {
                id = -1;
            }
            if (p.amounts == null || id < 0 || id >= GIFTS || p.selection.contains(id)
                    || p.selection.size() >= OPENS) {
                return error("This gift can't be opened");
            }
            p.selection.add(id);
            if (p.selection.size() == OPENS) {
                return new JSONObject().put("data", new JSONArray(p.amounts));
            }
            return new JSONObject().put("gain", p.amounts[id]);
        } else if (path.equals("get_bonus.json")) {
            if (p.amounts == null || p.selection.isEmpty()) {
                return error("No gift is opened");
            }
            JSONArray amounts = new JSONArray(p.amounts);
            p.balance += p.amounts[p.selection.get(p.selection.size() - 1)];
            p.amounts = null;
            p.selection.clear();
            p.waitUntil = now + waitSeconds * 1000L;
            return new JSONObject().put("gifts", amounts).put("balance", p.balance)
                    .put("wait", secondsLeft(p, now));
        } else if (path.equals("reward.json")) {
            return new JSONObject().put("transactions", p.transactions);
        } else if (path.equals("withdraw.json") && body != null) {
            if (p.balance <= 0) {
                return error("Nothing to withdraw");
            }
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            p.transactions.put(new JSONObject().put("created_at", utc.format(new Date(now)))
                    .put("processed", "pending").put("amount", p.balance));
            p.balance = 0;
            return new JSONObject().put("transactions", p.transactions);
        } else if (path.equals("profile.json") && body != null) {
            String gcmId = body.optString("gcm_id");
            if (gcmId.isEmpty()) {
                return new JSONObject().put("message", "gcm_id is missing");
            }
            p.gcmId = gcmId;
            return new JSONObject().put("gcm_id", gcmId);
        } else if (path.equals("tokens.json") && body != null) {
            String[] account = accounts.get(body.optString("email"));
            if (account == null || !account[0].equals(body.optString("password"))) {
                return null;
            }
            return new JSONObject().put("token", UUID.randomUUID().toString())
                    .put("unconfirmed", account[1].isEmpty());
        }
        return null;
    }

    private void newRound(Player p) {
        p.images = new int[GIFTS];
        p.amounts = new int[GIFTS];
        for (int i = 0; i < GIFTS; i++) {
            p.images[i] = rnd.nextInt(IMAGES);
            p.amounts[i] = 1 + rnd.nextInt(100);
        }
    }

    private static long secondsLeft(Player p, long now) {
        return (p.waitUntil - now + 999) / 1000;
    }

    private Player player(String email) {
        Player p = players.get(email);
        if (p == null) {
            players.put(email, p = new Player());
        }
        return p;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public void stop() {
        http.stop(0);
    }
}
