/*
 * Stand-in for the ERP server, which isn't here. It serves the app's HTTP API (app version, auto
 * login, base data, session) and its WebSocket (handshake, heart-beat, pushes) from the data in
 * stubs/erp-data.json, with AndroidAsync's AsyncHttpServer. Runs and tests start it on 127.0.0.1
 * and point the app at it through the erp.api.url and erp.socket.url system properties. Changes
 * made through its methods are pushed to the app's socket as the real server would.
 */
package erpserver;

import com.google.gson.Gson;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ErpServer {

    public static final File DATA_FILE = new File("stubs/erp-data.json");

    private static final Gson gson = new Gson();

    private final AsyncServer asyncServer = new AsyncServer("ErpServer");
    private final AsyncHttpServer server = new AsyncHttpServer();
    private final Map<String, Map<String, Object>> version;
    private final List<Map<String, Object>> users;
    private final Map<String, List<Map<String, Object>>> baseData;
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> heartBeats = new ConcurrentHashMap<>();
    public final int port;

    @SuppressWarnings("unchecked")
    public ErpServer(File dataFile, int port) throws IOException {
        Map<String, Object> data = gson.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Map.class);
        version = (Map<String, Map<String, Object>>) data.get("version");
        users = (List<Map<String, Object>>) data.get("users");
        baseData = (Map<String, List<Map<String, Object>>>) data.get("baseData");
        this.port = port;

        server.get("/erp/app/version", (request, response) -> reply(response, "200", "ok", version()));
        server.post("/erp/cas/autoLogin", (request, response) -> {
            Map<String, List<String>> form = ((UrlEncodedFormBody) request.getBody()).get();
            Map<String, Object> user = findUser(null, first(form.get("userName")), first(form.get("password")));
            reply(response, user == null ? "401" : "200", user == null ? "用户名或密码错误" : "ok", user == null ? null : gson.toJson(user));
        });
        server.get("/erp/base/data", (request, response) -> {
            if (sessionUser(request) == null) {
                reply(response, "401", "未登录", null);
                return;
            }
            reply(response, "200", "ok", records(request.getQuery().getString("baseDataType")));
        });
        server.get("/erp/cas/session", (request, response) -> {
            Map<String, Object> user = sessionUser(request);
            reply(response, user == null ? "401" : "200", user == null ? "未登录" : "ok", user == null ? null : sessionJson(user));
        });
        server.websocket("/erp/BrijWebSocketServer/(.*)", "protocol", this::onSocketConnected);
        server.listen(asyncServer, port);
    }

    /**
     * Stops serving and closes every connection, as a server that goes down does.
     */
    public void stop() {
        server.stop();
        asyncServer.stop();
    }

    private synchronized Map<String, Object> version() {
        return new LinkedHashMap<>(version);
    }

    /**
     * Sets the Android version and the minimum version the app may run at.
     */
    public synchronized void setAppVersion(String androidVersion, String minVersion) {
        Map<String, Object> android = new LinkedHashMap<>(version.get("android"));
        android.put("version", androidVersion);
        android.put("minVersion", minVersion);
        version.put("android", android);
    }

    private synchronized List<Map<String, Object>> records(String type) {
        List<Map<String, Object>> list = baseData.get(type);
        return list == null ? Collections.<Map<String, Object>>emptyList() : new ArrayList<>(list);
    }

    /**
     * Adds a base data record, or updates the one with that id, and pushes it to every socket.
     */
    public synchronized void putRecord(String type, String id, String value, int sort1) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", id);
        record.put("key", type);
        record.put("value", value);
        record.put("sort1", sort1);
        if (!baseData.containsKey(type)) {
            baseData.put(type, new ArrayList<Map<String, Object>>());
        }
        List<Map<String, Object>> list = baseData.get(type);
        int index = indexOf(list, id);
        if (index < 0) {
            list.add(record);
        } else {
            list.set(index, record);
        }
        pushData(null, cachePush(index < 0 ? "A" : "U", "data", gson.toJson(record)));
    }

    /**
     * Deletes a base data record and pushes its id to every socket.
     */
    public synchronized void deleteRecord(String type, String id) {
        List<Map<String, Object>> list = baseData.get(type);
        int index = list == null ? -1 : indexOf(list, id);
        if (index < 0) {
            throw new IllegalArgumentException("no " + type + " record " + id);
        }
        list.remove(index);
        pushData(null, cachePush("D", "id", id));
    }

    /**
     * A new message for the user.
     */
    public void sendMessage(String userId) {
        pushData(userId, Collections.singletonMap("typeCode", "message"));
    }

    /**
     * Changes one property of the user's session and pushes the change to the user's socket.
     */
    @SuppressWarnings("unchecked")
    public synchronized void setSessionProperty(String userId, String key, String value) {
        Map<String, Object> user = findUser(userId, null, null);
        ((Map<String, Object>) user.get("properties")).put(key, value);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("typeCode", "session");
        push.put("data", gson.toJson(Collections.singletonMap(key, value)));
        pushData(userId, push);
    }

    /**
     * Ends the user's use of the app.
     */
    public void kick(String userId) {
        push(userId, "onKick", "200", gson.toJson(Collections.singletonMap("message", "已在其他设备登录")));
    }

    /**
     * How many heart-beats the user's socket has had answered.
     */
    public int heartBeats(String userId) {
        Integer count = heartBeats.get(userId);
        return count == null ? 0 : count;
    }

    private Map<String, String> cachePush(String opt, String name, String value) {
        Map<String, String> push = new LinkedHashMap<>();
        push.put("typeCode", "cache");
        push.put("opt", opt);
        push.put(name, value);
        return push;
    }

    private void pushData(String userId, Map<String, String> data) {
        if (userId == null) {
            for (String id : sockets.keySet()) {
                push(id, "onData", "200", gson.toJson(data));
            }
        } else {
            push(userId, "onData", "200", gson.toJson(data));
        }
    }

    /**
     * Sends one frame {"CallBack","Status","Data"} to the user's socket, if it is connected.
     */
    public void push(String userId, String callBack, String status, String data) {
        WebSocket socket = sockets.get(userId);
        if (socket != null) {
            Map<String, String> frame = new LinkedHashMap<>();
            frame.put("CallBack", callBack);
            frame.put("Status", status);
            frame.put("Data", data);
            socket.send(gson.toJson(frame));
        }
    }

    private void onSocketConnected(final WebSocket socket, AsyncHttpServerRequest request) {
        final String userId = request.getMatcher().group(1);
        if (findUser(userId, null, null) == null) {
            socket.close();
            return;
        }
        sockets.put(userId, socket);
        socket.setClosedCallback(ex -> sockets.remove(userId, socket));
        socket.setStringCallback(text -> {
            Map<String, String> frame = gson.fromJson(text, HashMap.class);
            String type = frame.get("Request-Type");
            if ("handshake".equals(type)) {
                Map<String, Object> user = sessionUser(frame.get("User-Session"));
                if (user == null || !userId.equals(user.get("userId"))) {
                    push(userId, "onHandShake", "500", gson.toJson(Collections.singletonMap("message", "会话无效")));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(userId, token);
                Map<String, String> data = new LinkedHashMap<>();
                data.put("DynamicToken", token);
                data.put("HeartBeatInterval", "500");
                push(userId, "onHandShake", "200", gson.toJson(data));
            } else if ("heart-beat".equals(type)) {
                if (!String.valueOf(tokens.get(userId)).equals(frame.get("Dynamic-Token"))) {
                    push(userId, "onHeartBeat", "501", gson.toJson(Collections.singletonMap("message", "令牌无效")));
                    return;
                }
                heartBeats.put(userId, heartBeats(userId) + 1);
                push(userId, "onHeartBeat", "200", "{}");
            } else {
                push(userId, "onError", "500", gson.toJson(Collections.singletonMap("message", "未知请求")));
            }
        });
    }

    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int indexOf(List<Map<String, Object>> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.get(i).get("id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The user with that id, or with that name and password; null when none matches.
     */
    private synchronized Map<String, Object> findUser(String userId, String username, String password) {
        for (Map<String, Object> user : users) {
            if (userId != null ? userId.equals(user.get("userId"))
                    : username != null && username.equals(user.get("username")) && password != null && password.equals(user.get("password"))) {
                return user;
            }
        }
        return null;
    }

    private synchronized String sessionJson(Map<String, Object> user) {
        return gson.toJson(user);
    }

    private Map<String, Object> sessionUser(AsyncHttpServerRequest request) {
        String header = request.getHeaders().get("User-Session");
        try {
            return header == null ? null : sessionUser(URLDecoder.decode(header, "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The user a session names, when its user name and password still hold.
     */
    private Map<String, Object> sessionUser(String session) {
        Map<String, String> map = session == null ? null : gson.fromJson(session, HashMap.class);
        return map == null ? null : findUser(null, map.get("username"), map.get("password"));
    }

    private static void reply(AsyncHttpServerResponse response, String status, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("message", message);
        reply.put("data", data);
        response.send("application/json; charset=utf-8", gson.toJson(reply));
    }
}
