/*
 * Stand-in for the back-end server, which can't be had here: a small working replacement that
 * holds the data tree in memory and serves the SDK's script client (res/raw/webcom.js) on one
 * port of 127.0.0.1. It keeps no rules.
 *
 * WebSocket at /.ws, one JSON object a message. The client sends requests, each numbered r:
 *   {r, a: "set", p: path, d: value}              writes a value; null removes it
 *   {r, a: "update", p, d: {child: value, ...}}   writes each child given
 *   {r, a: "listen", p}, {r, a: "unlisten", p}
 *   {r, a: "onDisconnect", op: "set" | "update" | "cancel", p, d}
 *                                                 kept, and carried out when the connection closes;
 *                                                 cancel drops those kept at p and below it
 *   {r, a: "auth", token}, {r, a: "unauth"}    with a token that the server issued
 * The server answers each with {r} or {r, error: {code, message}} ({r, d: session} for auth), and
 * sends {a: "data", p, d} with the value at a listened path when the listen comes and after each
 * change at, above or below it. Arrays are kept as objects keyed by index. A path with . # $ [
 * or ] is refused.
 *
 * Sign-in, over HTTP on the same port: GET /.auth/ACTION?email=..&password=..&newPassword=..
 *   create (email, password)         a new account: {uid, email, provider: "password"}
 *   password (email, password)       a session: {token, uid, email, provider, expires (seconds)}
 *   anonymous                        a session with a new uid, provider "anonymous"
 *   remove, change (email, password[, newPassword]), reset (email): the account
 * answered as JSON, or {error: {code, message}} with status 400. It sends no mail.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {

    private final ObjectMapper mapper = new ObjectMapper();
    private final AsyncHttpServer server = new AsyncHttpServer();
    private final Map<WebSocket, Client> clients = new HashMap<>();
    private AsyncServerSocket socket;
    /** The whole tree; null when it is empty. */
    private JsonNode tree;
    /** email to {password, uid} */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, JsonNode> sessions = new HashMap<>();

    /** A request refused with one of the SDK's error codes. */
    private static class Refusal extends RuntimeException {
        Refusal(String code) {
            super(code);
        }
    }

    /** What the server keeps for one connection. */
    private static class Client {
        final Set<String> listens = new HashSet<>();
        final List<JsonNode> onDisconnect = new ArrayList<>();
    }

    public BackendServer(int port) {
        server.websocket("/\\.ws", null, (webSocket, request) -> {
            clients.put(webSocket, new Client());
            webSocket.setStringCallback(text -> receive(webSocket, text));
            webSocket.setClosedCallback(ex -> {
                Client client = clients.remove(webSocket);
                if (client != null) client.onDisconnect.forEach(this::write);
            });
        });
        server.get("/\\.auth/(\\w+)", (request, response) -> {
            JsonNode answer;
            try {
                answer = account(request.getMatcher().group(1), request.getQuery());
            } catch (Refusal refusal) {
                answer = mapper.createObjectNode().set("error", error(refusal.getMessage()));
                response.code(400);
            }
            response.send("application/json", answer.toString());
        });
        socket = AsyncServer.getDefault().listen(InetAddress.getLoopbackAddress(), port, server.getListenCallback());
    }

    public void stop() {
        AsyncServer.getDefault().run(socket::stop);
        closeConnections();
    }

    /** Closes every client's connection, as a server that restarts would. */
    public void closeConnections() {
        AsyncServer.getDefault().run(() -> new ArrayList<>(clients.keySet()).forEach(WebSocket::close));
    }

    private void receive(WebSocket webSocket, String text) {
        Client client = clients.get(webSocket);
        ObjectNode answer = mapper.createObjectNode();
        try {
            JsonNode message = mapper.readTree(text);
            answer.set("r", message.get("r"));
            String path = message.path("p").asText();
            if (path.matches(".*[.#$\\[\\]].*")) throw new IllegalArgumentException("invalid path " + path);
            switch (message.path("a").asText()) {
                case "set":
                case "update":
                    write(message);
                    break;
                case "listen":
                    client.listens.add(path);
                    webSocket.send(data(path));
                    break;
                case "unlisten":
                    client.listens.remove(path);
                    break;
                case "onDisconnect":
                    if (message.path("op").asText().equals("cancel")) {
                        client.onDisconnect.removeIf(kept -> within(keys(kept.path("p").asText()), keys(path)));
                    } else {
                        client.onDisconnect.add(message);
                    }
                    break;
                case "auth":
                    JsonNode session = sessions.get(message.path("token").asText());
                    if (session == null) throw new Refusal("INVALID_TOKEN");
                    if (session.get("expires").asLong() < System.currentTimeMillis() / 1000) throw new Refusal("EXPIRED_TOKEN");
                    answer.set("d", session);
                    break;
                case "unauth":
                    // no rules here, so the server keeps nothing of a connection's sign-in
                    break;
                default:
                    throw new IllegalArgumentException("unknown request " + message.path("a").asText());
            }
        } catch (Exception e) {
            answer.set("error", error(e instanceof Refusal ? e.getMessage() : "OPERATION_FAILED"));
        }
        webSocket.send(answer.toString());
    }

    private ObjectNode error(String code) {
        return mapper.createObjectNode().put("code", code).put("message", code.toLowerCase().replace('_', ' '));
    }

    /** Answers a sign-in request, or refuses it. */
    private JsonNode account(String action, Multimap query) {
        String email = query.getString("email");
        String password = query.getString("password");
        String[] account = accounts.get(email);
        if (action.equals("anonymous")) return session("anonymous", UUID.randomUUID().toString(), null);
        if (action.equals("create")) {
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) throw new Refusal("INVALID_EMAIL");
            if (password == null || password.isEmpty()) throw new Refusal("INVALID_PASSWORD");
            if (account != null) throw new Refusal("EMAIL_TAKEN");
            accounts.put(email, account = new String[]{password, UUID.randomUUID().toString()});
        } else {
            if (account == null) throw new Refusal("INVALID_USER");
            if (!action.equals("reset") && !account[0].equals(password)) throw new Refusal("INVALID_PASSWORD");
            if (action.equals("password")) return session("password", account[1], email);
            if (action.equals("remove")) accounts.remove(email);
            if (action.equals("change")) account[0] = query.getString("newPassword");
        }
        return mapper.createObjectNode().put("uid", account[1]).put("email", email).put("provider", "password");
    }

    /** A new session, whose token lasts a day. */
    private JsonNode session(String provider, String uid, String email) {
        ObjectNode session = mapper.createObjectNode().put("token", UUID.randomUUID().toString())
                .put("uid", uid).put("email", email).put("provider", provider)
                .put("expires", System.currentTimeMillis() / 1000 + 24 * 3600);
        sessions.put(session.get("token").asText(), session);
        return session;
    }

    /** Applies a set or an update, then sends the new values to the listens that it touches. */
    private void write(JsonNode message) {
        String path = message.path("p").asText();
        JsonNode value = message.get("d");
        if (message.path("a").asText().equals("update") || message.path("op").asText().equals("update")) {
            for (Iterator<Map.Entry<String, JsonNode>> it = value.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> child = it.next();
                tree = put(tree, keys(path + "/" + child.getKey()), child.getValue());
            }
        } else {
            tree = put(tree, keys(path), value);
        }
        List<String> changed = keys(path);
        for (Map.Entry<WebSocket, Client> client : clients.entrySet()) {
            for (String listen : client.getValue().listens) {
                List<String> listened = keys(listen);
                if (within(changed, listened) || within(listened, changed)) {
                    client.getKey().send(data(listen));
                }
            }
        }
    }

    /** The node with value at the given keys below it; null where nothing is left. */
    private JsonNode put(JsonNode node, List<String> keys, JsonNode value) {
        if (keys.isEmpty()) return clean(value);
        ObjectNode object = node instanceof ObjectNode ? (ObjectNode) node : mapper.createObjectNode();
        JsonNode child = put(object.get(keys.get(0)), keys.subList(1, keys.size()), value);
        if (child == null) object.remove(keys.get(0));
        else object.set(keys.get(0), child);
        return object.size() == 0 ? null : object;
    }

    /** The value as the tree keeps it: no nulls, no empty objects, arrays as objects. */
    private JsonNode clean(JsonNode value) {
        if (value == null || value.isNull()) return null;
        if (!value.isContainerNode()) return value;
        JsonNode node = null;
        int index = 0;
        for (Iterator<Map.Entry<String, JsonNode>> it = value.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> child = it.next();
            node = put(node, Arrays.asList(child.getKey()), child.getValue());
        }
        for (JsonNode item : value.isArray() ? value : mapper.createArrayNode()) {
            node = put(node, Arrays.asList(String.valueOf(index++)), item);
        }
        return node;
    }

    private String data(String path) {
        JsonNode node = tree;
        for (String key : keys(path)) node = node == null ? null : node.get(key);
        return mapper.createObjectNode().put("a", "data").put("p", path).set("d", node).toString();
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    /** Whether the path of these keys is the other's or below it. */
    private static boolean within(List<String> keys, List<String> other) {
        return keys.size() >= other.size() && keys.subList(0, other.size()).equals(other);
    }
}
