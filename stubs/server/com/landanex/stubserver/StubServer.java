/*
 * Stand-in for the app's chat backend, which can't be had here. It is not the real server: a small
 * in-memory replacement on 127.0.0.1 that serves config.json, /health, the REST calls of ApiService,
 * uploaded files and the WebSocket at /ws on one port, built on OkHttp's MockWebServer. Every reply
 * is computed from the requests received before; nothing survives a restart.
 * Start: StubServer.start(0) in tests, or main with an optional port.
 */
package com.landanex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final String EXPIRED = "Invalid Token: 登录已过期，请重新登录";
    private static final long RECALL_SECONDS = 120;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern PRIVATE_ID = Pattern.compile("(\\d+)_(\\d+)");
    private static final Set<String> ACCEPT = new HashSet<>(Arrays.asList("accept", "accepted", "agree", "approve", "1", "yes", "true"));
    private static final Set<String> VOICE = new HashSet<>(Arrays.asList("voice_invite", "voice_accept", "voice_reject", "voice_busy", "voice_hangup", "webrtc_ice"));

    private final MockWebServer server = new MockWebServer();
    private final Path files;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Msg> messages = new HashMap<>();
    private final List<FriendRequest> requests = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    private final Map<String, Object> version = map("version_code", "1", "version_name", "1.0", "download_url", "", "update_log", "");
    private long nextUserId = 10001;
    private long nextRoomId = 80000001;
    private long nextMessageId = 1;
    private int nextRequestId = 1;
    private long nextFileId = 1;

    static class User {
        String id, username, password, nickname, email, avatar = "", deviceToken, platform;
        final Map<String, String> friends = new LinkedHashMap<>();   // friend id -> my remark for them
        final Set<String> blocked = new HashSet<>();
        final Map<String, String> roomRemarks = new HashMap<>();
        final Map<String, Long> cleared = new HashMap<>();           // room id -> last message id not shown to me
        final Set<String> deletedRooms = new HashSet<>();
        final Set<Long> hidden = new HashSet<>();
    }

    static class Room {
        String id, name, description = "", avatar = "", owner;
        boolean group;
        long created;
        final Map<String, String> members = new LinkedHashMap<>();   // user id -> owner | admin | member
        final List<Msg> msgs = new ArrayList<>();

        long lastId() {
            return msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).id;
        }
    }

    static class Msg {
        long id, ts;
        String room, from, to, type, content, clientMsgId, recalledBy, recallRole;
        JsonObject data;
        final Set<String> mentions = new HashSet<>();
        final Map<String, Long> readBy = new LinkedHashMap<>();
    }

    static class FriendRequest {
        int id;
        String from, to, remark, status = "pending";
        long created;
    }

    /** A refusal: HTTP 200 with this code and msg over REST, an error frame over the socket. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private StubServer() throws IOException {
        files = Files.createTempDirectory("stubserver");
    }

    public static StubServer start(int port) throws IOException {
        MOCK_LOG.setLevel(Level.WARNING);
        StubServer s = new StubServer();
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return s.handle(request);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The version the update check reports as the latest one. */
    public synchronized void setLatestVersion(long code, String name, String downloadUrl, String updateLog) {
        version.putAll(map("version_code", String.valueOf(code), "version_name", name, "download_url", downloadUrl, "update_log", updateLog));
    }

    /** The push token the user last sent to POST /auth/device/token, or null. */
    public synchronized String deviceToken(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u.deviceToken;
        return null;
    }

    /** The crash logs received at POST /auth/upload_sys_log. */
    public synchronized List<String> crashLogs() throws IOException {
        List<String> logs = new ArrayList<>();
        Path dir = files.resolve("log");
        if (!Files.isDirectory(dir)) return logs;
        try (java.util.stream.Stream<Path> list = Files.list(dir)) {
            for (Path p : (Iterable<Path>) list::iterator) logs.add(new String(Files.readAllBytes(p), "UTF-8"));
        }
        return logs;
    }

    public void shutdown() throws IOException {
        server.shutdown();
        try (java.util.stream.Stream<Path> walk = Files.walk(files)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl() + "/config.json");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized MockResponse handle(RecordedRequest req) throws InterruptedException {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
            // MockWebServer keeps every request it saw; drop them so uploads are not held twice.
        }
        HttpUrl url = req.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        String route = req.getMethod() + " " + path;
        try {
            if (path.equals("/ws")) return new MockResponse().withWebSocketUpgrade(new Conn(userFromHeader(req)));
            if (route.equals("GET /config.json")) {
                return json(map("apis", list(map("base_url", baseUrl(), "priority", 1))));
            }
            if (path.equals("/health")) return ok("ok", map("status", "ok", "time", String.valueOf(now())));
            if (route.startsWith("GET /uploads/")) return serveFile(req, url.pathSegments().get(url.pathSize() - 1));
            if (route.equals("GET /api/app/version")) return ok("ok", version);
            if (route.equals("POST /auth/register")) return register(body(req));
            if (route.equals("POST /auth/login")) return login(body(req));
            if (!path.startsWith("/auth/")) return reply(404, "接口不存在", null).setResponseCode(404);
            User me = users.get(userFromHeader(req));
            if (me == null) return reply(401, EXPIRED, null).setResponseCode(401);
            return authed(me, route, req, url);
        } catch (Refused e) {
            return reply(e.code, e.getMessage(), null);
        } catch (IOException | RuntimeException e) {
            return reply(500, "服务器内部错误: " + e.getMessage(), null);
        }
    }

    private MockResponse authed(User me, String route, RecordedRequest req, HttpUrl url) throws IOException {
        JsonObject b;
        switch (route) {
            case "POST /auth/device/token":
                b = body(req);
                me.deviceToken = str(b, "device_token");
                me.platform = str(b, "platform");
                return ok("设备已登记", null);
            case "GET /auth/profile":
                return ok("ok", userView(me.id, me));
            case "PUT /auth/profile":
                b = body(req);
                String nickname = str(b, "nickname");
                if (nickname != null && nickname.trim().isEmpty()) throw new Refused(400, "昵称不能为空");
                if (nickname != null) me.nickname = nickname.trim();
                if (str(b, "avatar") != null) me.avatar = str(b, "avatar");
                if (str(b, "email") != null) me.email = str(b, "email");
                return ok("资料已更新", userView(me.id, me));
            case "POST /auth/upload-avatar":
                me.avatar = store(req, "upload");
                return ok("头像已更新", map("url", me.avatar));
            case "POST /auth/chat/upload-image":
            case "POST /auth/chat/upload-video":
            case "POST /auth/chat/upload-audio":
                return ok("上传成功", map("url", store(req, "upload")));
            case "POST /auth/upload_sys_log":
                return ok("日志已上传", map("file", store(req, "log")));
            case "POST /auth/rooms":
                b = body(req);
                return ok("群聊已创建", roomView(createGroup(me, str(b, "name"), str(b, "description"), strings(b, "members")), me));
            case "POST /auth/chat/invite-members":
                b = body(req);
                invite(me, room(str(b, "room_id"), me), strings(b, "members"));
                return ok("已邀请", null);
            case "POST /auth/chat/remove-member":
                b = body(req);
                removeMember(me, room(str(b, "room_id"), me), str(b, "target_user_id"));
                return ok("已移出群聊", null);
            case "POST /auth/chat/set-admin":
                b = body(req);
                boolean admin = b.has("is_admin") && b.get("is_admin").isJsonPrimitive() && Boolean.parseBoolean(b.get("is_admin").getAsString());
                setAdmin(me, room(str(b, "room_id"), me), str(b, "target_user_id"), admin);
                return ok(admin ? "已设为管理员" : "已取消管理员", null);
            case "POST /auth/chat/update-room":
                return ok("群资料已更新", roomView(updateRoom(me, body(req)), me));
            case "GET /auth/user/search":
                return ok("ok", userView(search(url.queryParameter("keyword")).id, me));
            case "POST /auth/change-password":
                b = body(req);
                if (!me.password.equals(str(b, "old_password"))) throw new Refused(400, "原密码错误");
                String next = str(b, "new_password");
                if (next == null || next.isEmpty()) throw new Refused(400, "新密码不能为空");
                me.password = next;
                return ok("密码已修改", null);
            case "POST /auth/delete-account":
                deleteAccount(me);
                return ok("账号已注销", null);
            case "GET /auth/webrtc/ice-config":
                long ttl = 86400;
                return ok("ok", map("ttl", String.valueOf(ttl), "expires_at", String.valueOf(now() + ttl),
                        "iceTransportPolicy", "all", "iceServers", new ArrayList<>()));
            default:
                List<String> seg = url.pathSegments();
                if (req.getMethod().equals("DELETE") && seg.size() == 4 && seg.get(1).equals("rooms") && seg.get(3).equals("leave")) {
                    return ok(leave(me, room(seg.get(2), me)), null);
                }
                return reply(404, "接口不存在", null).setResponseCode(404);
        }
    }

    private MockResponse register(JsonObject b) {
        String username = str(b, "username");
        String password = str(b, "password");
        if (username == null || username.trim().isEmpty()) throw new Refused(400, "用户名不能为空");
        if (password == null || password.isEmpty()) throw new Refused(400, "密码不能为空");
        if (byUsername(username.trim()) != null) throw new Refused(409, "用户名已存在");
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.username = username.trim();
        u.password = password;
        String nickname = str(b, "nickname");
        u.nickname = nickname == null || nickname.trim().isEmpty() ? u.username : nickname.trim();
        u.email = str(b, "email");
        users.put(u.id, u);
        return ok("注册成功", map("user", userView(u.id, u)));
    }

    private MockResponse login(JsonObject b) {
        User u = byUsername(str(b, "username") == null ? "" : str(b, "username").trim());
        if (u == null) throw new Refused(404, "用户名不存在");
        if (!u.password.equals(str(b, "password"))) throw new Refused(401, "密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return ok("登录成功", map("token", token, "user", userView(u.id, u)));
    }

    private User byUsername(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u;
        return null;
    }

    private User search(String keyword) {
        String k = keyword == null ? "" : keyword.trim();
        User u = users.get(k);
        if (u == null) u = byUsername(k);
        if (u == null) throw new Refused(404, "用户不存在");
        return u;
    }

    private String userFromHeader(RecordedRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth == null) return null;
        return tokens.get(auth.replaceFirst("(?i)^Bearer\\s+", "").trim());
    }

    /** Saves the first file part of a multipart body and returns its absolute URL (or, for logs, its name). */
    private String store(RecordedRequest req, String kind) throws IOException {
        MediaType type = MediaType.parse(String.valueOf(req.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) throw new Refused(400, "请使用 multipart/form-data 上传");
        try (MultipartReader reader = new MultipartReader(req.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
                if (!m.find()) continue;
                String name = nextFileId++ + "_" + m.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
                Path dir = files.resolve(kind);
                Files.createDirectories(dir);
                Files.write(dir.resolve(name), part.body().readByteArray());
                if (kind.equals("log")) return name;
                fileTypes.put(name, contentType(name, part.headers().get("Content-Type")));
                String host = req.getHeader("Host");
                return (host == null ? baseUrl() : "http://" + host) + "/uploads/" + name;
            }
        }
        throw new Refused(400, "未收到文件");
    }

    private static String contentType(String name, String given) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": case "gif": case "webp": case "bmp": return "image/" + ext;
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "m4a": return "audio/mp4";
            case "mp3": return "audio/mpeg";
            case "wav": case "aac": case "amr": case "ogg": return "audio/" + ext;
            default: return given != null && !given.contains("*") ? given : "application/octet-stream";
        }
    }

    private MockResponse serveFile(RecordedRequest req, String name) throws IOException {
        String type = fileTypes.get(name);
        if (type == null) return reply(404, "文件不存在", null).setResponseCode(404);
        byte[] bytes = Files.readAllBytes(files.resolve("upload").resolve(name));
        int start = 0, end = bytes.length - 1, code = 200;
        Matcher m = RANGE.matcher(String.valueOf(req.getHeader("Range")).trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = (int) Math.max(0, bytes.length - Long.parseLong(m.group(2)));
            } else {
                start = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
                if (!m.group(2).isEmpty()) end = (int) Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + bytes.length);
            code = 206;
        }
        MockResponse r = new MockResponse().setResponseCode(code).setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
                .setBody(new Buffer().write(bytes, start, end - start + 1));
        return code == 206 ? r.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length) : r;
    }

    // ---------------------------------------------------------------- groups (REST and socket)

    /** The room with this id that `me` belongs to; a private room is opened on first use. */
    private Room room(String id, User me) {
        Room r = id == null ? null : rooms.get(id);
        Matcher m = PRIVATE_ID.matcher(String.valueOf(id));
        if (r == null && m.matches()) {
            String peer = m.group(1).equals(me.id) ? m.group(2) : m.group(1);
            if (users.containsKey(peer) && privateId(me.id, peer).equals(id)) r = privateRoom(me.id, peer);
        }
        if (r == null || !r.members.containsKey(me.id)) throw new Refused(404, "会话不存在或你已不在该群聊中");
        return r;
    }

    private static String privateId(String a, String b) {
        long x = Long.parseLong(a), y = Long.parseLong(b);
        return Math.min(x, y) + "_" + Math.max(x, y);
    }

    private Room privateRoom(String a, String b) {
        return rooms.computeIfAbsent(privateId(a, b), id -> {
            Room r = new Room();
            r.id = id;
            r.created = now();
            r.members.put(a, "member");
            r.members.put(b, "member");
            return r;
        });
    }

    private Room group(String id, User me) {
        Room r = room(id, me);
        if (!r.group) throw new Refused(400, "私聊不支持此操作");
        return r;
    }

    private Room createGroup(User me, String name, String description, List<String> memberIds) {
        Room r = new Room();
        r.id = String.valueOf(nextRoomId++);
        r.group = true;
        r.owner = me.id;
        r.created = now();
        r.members.put(me.id, "owner");
        for (String id : memberIds) if (users.containsKey(id)) r.members.putIfAbsent(id, "member");
        if (name == null || name.trim().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String id : r.members.keySet()) if (names.size() < 3) names.add(display(users.get(id)));
            name = String.join("、", names);
        }
        r.name = name.trim();
        r.description = description == null ? "" : description;
        rooms.put(r.id, r);
        pushChatList(r.members.keySet());
        return r;
    }

    private void invite(User me, Room r, List<String> ids) {
        if (!r.group) throw new Refused(400, "私聊不支持此操作");
        int added = 0;
        for (String id : ids) {
            User u = users.get(id);
            if (u == null || r.members.containsKey(id)) continue;
            r.members.put(id, "member");
            u.cleared.put(r.id, r.lastId());
            u.deletedRooms.remove(r.id);
            added++;
        }
        if (added == 0) throw new Refused(400, "没有可邀请的新成员");
        pushChatList(r.members.keySet());
    }

    private void removeMember(User me, Room r, String target) {
        if (!r.group) throw new Refused(400, "私聊不支持此操作");
        String myRole = r.members.get(me.id), role = r.members.get(target);
        if (role == null) throw new Refused(404, "该用户不在群聊中");
        if (target.equals(me.id)) throw new Refused(400, "不能移除自己，请使用退出群聊");
        if (!"owner".equals(myRole) && !("admin".equals(myRole) && "member".equals(role))) {
            throw new Refused(403, "只有群主或管理员可以移除成员");
        }
        Set<String> affected = new LinkedHashSet<>(r.members.keySet());
        r.members.remove(target);
        memberRemoved(r, target, affected);
    }

    private String leave(User me, Room r) {
        if (!r.group) throw new Refused(400, "私聊不能退出");
        Set<String> affected = new LinkedHashSet<>(r.members.keySet());
        if ("owner".equals(r.members.get(me.id))) {
            rooms.remove(r.id);
            for (Msg m : r.msgs) messages.remove(String.valueOf(m.id));
            pushChatList(affected);
            return "群聊已解散";
        }
        r.members.remove(me.id);
        memberRemoved(r, me.id, affected);
        return "已退出群聊";
    }

    private void memberRemoved(Room r, String target, Set<String> affected) {
        for (String uid : affected) {
            sendTo(uid, map("type", "room_member_removed", "room_id", r.id, "user_id", target,
                    "data", map("room_id", r.id, "target_user_id", target)));
        }
        pushChatList(affected);
    }

    private void setAdmin(User me, Room r, String target, boolean admin) {
        if (!r.group) throw new Refused(400, "私聊不支持此操作");
        if (!"owner".equals(r.members.get(me.id))) throw new Refused(403, "只有群主可以设置管理员");
        String role = r.members.get(target);
        if (role == null) throw new Refused(404, "该用户不在群聊中");
        if ("owner".equals(role)) throw new Refused(400, "不能更改群主的身份");
        r.members.put(target, admin ? "admin" : "member");
        pushChatList(r.members.keySet());
    }

    private Room updateRoom(User me, JsonObject b) {
        Room r = group(str(b, "room_id"), me);
        if ("member".equals(r.members.get(me.id))) throw new Refused(403, "只有群主或管理员可以修改群资料");
        String name = str(b, "name");
        if (name != null && name.trim().isEmpty()) throw new Refused(400, "群名称不能为空");
        if (name != null) r.name = name.trim();
        if (str(b, "description") != null) r.description = str(b, "description");
        if (str(b, "avatar") != null) r.avatar = str(b, "avatar");
        pushChatList(r.members.keySet());
        return r;
    }

    private void deleteAccount(User me) {
        for (Room r : new ArrayList<>(rooms.values())) if (r.group && r.members.containsKey(me.id)) leave(me, r);
        for (String f : me.friends.keySet()) {
            User u = users.get(f);
            if (u == null) continue;
            u.friends.remove(me.id);
            sendTo(f, friendList(u));
        }
        requests.removeIf(q -> q.from.equals(me.id) || q.to.equals(me.id));
        tokens.values().removeIf(me.id::equals);
        users.remove(me.id);
    }

    // ---------------------------------------------------------------- WebSocket

    final class Conn extends WebSocketListener {
        WebSocket ws;
        String uid;

        Conn(String uid) {
            this.uid = uid;
        }

        void send(Object frame) {
            if (ws != null) ws.send(GSON.toJson(frame));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (StubServer.this) {
                ws = webSocket;
                conns.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (StubServer.this) {
                onFrame(this, text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            gone();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            synchronized (StubServer.this) {
                conns.remove(this);
            }
        }
    }

    private boolean sendTo(String uid, Object frame) {
        boolean sent = false;
        for (Conn c : conns) {
            if (uid.equals(c.uid)) {
                c.send(frame);
                sent = true;
            }
        }
        return sent;
    }

    private void pushChatList(Collection<String> uids) {
        for (String uid : new ArrayList<>(uids)) {
            User u = users.get(uid);
            if (u != null) sendTo(uid, chatList(u));
        }
    }

    private void onFrame(Conn c, String text) {
        JsonObject f;
        try {
            f = GSON.fromJson(text, JsonObject.class);
        } catch (RuntimeException e) {
            f = null;
        }
        if (f == null) {
            c.send(map("type", "error", "msg", "无法解析的消息"));
            return;
        }
        String type = String.valueOf(str(f, "type"));
        if (type.equals("login")) {
            c.uid = tokens.get(String.valueOf(str(f, "token")).trim());
            c.send(c.uid == null ? map("type", "error", "msg", EXPIRED)
                    : map("type", "login_success", "msg", "登录成功", "user_id", c.uid, "data", map("user_id", c.uid)));
            return;
        }
        User me = c.uid == null ? null : users.get(c.uid);
        if (me == null) {
            c.send(map("type", "error", "msg", EXPIRED));
            return;
        }
        try {
            onUserFrame(c, me, type, f);
        } catch (Refused e) {
            c.send(map("type", "error", "msg", e.getMessage()));
        } catch (RuntimeException e) {
            c.send(map("type", "error", "msg", "服务器内部错误: " + e.getMessage()));
        }
    }

    private void onUserFrame(Conn c, User me, String type, JsonObject f) {
        if (VOICE.contains(type)) {
            relayVoice(me, type, f);
            return;
        }
        switch (type) {
            case "get_chat_list":
                c.send(chatList(me));
                break;
            case "get_chat_history":
                c.send(history(me, f));
                break;
            case "get_room_members": {
                Room r = room(str(f, "room_id"), me);
                List<Object> members = new ArrayList<>();
                for (Map.Entry<String, String> e : r.members.entrySet()) {
                    Map<String, Object> v = userView(e.getKey(), me);
                    v.put("role", e.getValue());
                    members.add(v);
                }
                c.send(map("type", "get_room_members_success", "room_id", r.id, "members", members));
                break;
            }
            case "get_friends":
                c.send(friendList(me));
                break;
            case "get_friend_requests":
                c.send(requestList(me));
                break;
            case "chat_private": {
                User peer = users.get(String.valueOf(str(f, "to_user_id")));
                if (peer == null) throw new Refused(404, "用户不存在");
                if (peer == me) throw new Refused(400, "不能给自己发消息");
                if (peer.blocked.contains(me.id)) throw new Refused(403, "消息已发出，但被对方拒收了");
                deliver(post(privateRoom(me.id, peer.id), me, peer.id, f));
                break;
            }
            case "chat_group": {
                Room r = group(str(f, "room_id"), me);
                Msg m = post(r, me, r.id, f);
                for (String id : strings(f, "mentioned_users")) if (r.members.containsKey(id) && !id.equals(me.id)) m.mentions.add(id);
                if (m.content.contains("@全体成员")) m.mentions.addAll(r.members.keySet());
                m.mentions.remove(me.id);
                deliver(m);
                break;
            }
            case "mark_read":
                markRead(me, f);
                break;
            case "recall_message":
                recall(me, f);
                break;
            case "hide_message":
                for (String id : strings(f, "message_ids")) {
                    Msg m = messages.get(id);
                    if (m != null && rooms.get(m.room).members.containsKey(me.id)) me.hidden.add(m.id);
                }
                break;
            case "delete_chat": {
                Room r = rooms.get(String.valueOf(str(f, "room_id")));
                if (r != null && r.members.containsKey(me.id)) {
                    me.cleared.put(r.id, r.lastId());
                    me.deletedRooms.add(r.id);
                }
                break;
            }
            case "add_friend":
                addFriend(c, me, users.get(String.valueOf(str(f, "friend_id"))), str(f, "remark"));
                break;
            case "handle_friend_request":
                handleRequest(c, me, f);
                break;
            case "update_remark": {
                String id = String.valueOf(str(f, "friend_id"));
                if (!me.friends.containsKey(id)) throw new Refused(404, "对方不是你的好友");
                String remark = str(f, "remark");
                me.friends.put(id, remark == null ? "" : remark.trim());
                c.send(friendList(me));
                break;
            }
            case "delete_friend": {
                String id = String.valueOf(str(f, "target_user_id"));
                me.friends.remove(id);
                User other = users.get(id);
                if (other != null && other.friends.remove(me.id) != null) sendTo(id, friendList(other));
                break;
            }
            case "block_user":
            case "unblock_user": {
                String id = String.valueOf(str(f, "target_user_id"));
                if (!users.containsKey(id)) throw new Refused(404, "用户不存在");
                if (type.equals("block_user")) me.blocked.add(id); else me.blocked.remove(id);
                break;
            }
            case "update_room_remark": {
                Room r = room(str(f, "room_id"), me);
                String remark = str(f, "remark");
                if (remark == null || remark.trim().isEmpty()) me.roomRemarks.remove(r.id); else me.roomRemarks.put(r.id, remark.trim());
                c.send(chatList(me));
                break;
            }
            case "create_group":
                createGroup(me, str(f, "name"), str(f, "description"), strings(f, "members"));
                break;
            case "update_room":
                updateRoom(me, f);
                break;
            case "report_message": {
                Msg m = messages.get(String.valueOf(str(f, "reported_message_id")));
                if (m == null || !rooms.get(m.room).members.containsKey(me.id)) throw new Refused(404, "消息不存在");
                reports.add(map("reporter", me.id, "message_id", String.valueOf(m.id), "content", m.content,
                        "reason", str(f, "report_reason"), "detail", str(f, "report_detail"), "time", now()));
                c.send(map("type", "report_success", "msg", "举报已提交，我们会尽快处理"));
                break;
            }
            case "screenshot": {
                Room r = room(str(f, "room_id"), me);
                String to = r.group ? r.id : other(r, me.id);
                JsonObject notice = new JsonObject();
                notice.addProperty("msg_type", "system");
                notice.addProperty("content", display(me) + " 在聊天中截屏了");
                Msg m = post(r, me, to, notice);
                me.hidden.add(m.id);
                deliver(m);
                break;
            }
            default:
                throw new Refused(400, "未知的消息类型: " + type);
        }
    }

    private Msg post(Room r, User me, String to, JsonObject f) {
        Msg m = new Msg();
        m.id = nextMessageId++;
        m.ts = now();
        m.room = r.id;
        m.from = me.id;
        m.to = to;
        m.content = str(f, "content") == null ? "" : str(f, "content");
        m.type = str(f, "msg_type") == null ? "text" : str(f, "msg_type");
        m.data = f.has("data") && f.get("data").isJsonObject() ? f.getAsJsonObject("data").deepCopy() : new JsonObject();
        m.clientMsgId = str(f, "client_msg_id") != null ? str(f, "client_msg_id") : str(m.data, "client_msg_id");
        r.msgs.add(m);
        messages.put(String.valueOf(m.id), m);
        return m;
    }

    /** Sends a new message to every member who may see it, the sender's own connections included. */
    private void deliver(Msg m) {
        Room r = rooms.get(m.room);
        for (String uid : r.members.keySet()) {
            User u = users.get(uid);
            if (u == null) continue;
            u.deletedRooms.remove(r.id);
            if (u.hidden.contains(m.id)) continue;
            sendTo(uid, map("type", r.group ? "chat_group" : "chat_private", "room_id", r.id, "messages", list(msgView(m, u))));
        }
    }

    private Map<String, Object> history(User me, JsonObject f) {
        String roomId = str(f, "room_id");
        int limit = f.has("limit") && f.get("limit").isJsonPrimitive() ? f.get("limit").getAsInt() : 30;
        long lastId = f.has("last_id") && f.get("last_id").isJsonPrimitive() ? f.get("last_id").getAsLong() : Long.MAX_VALUE;
        List<Object> out = new ArrayList<>();
        Room r;
        try {
            r = room(roomId, me);
        } catch (Refused e) {
            r = null;
        }
        if (r != null) {
            List<Msg> seen = new ArrayList<>();
            for (Msg m : r.msgs) if (m.id < lastId && visible(m, me)) seen.add(m);
            for (Msg m : seen.subList(Math.max(0, seen.size() - Math.max(1, limit)), seen.size())) out.add(msgView(m, me));
        }
        return map("type", "message_list", "room_id", roomId, "messages", out);
    }

    private boolean visible(Msg m, User u) {
        return m.id > u.cleared.getOrDefault(m.room, 0L) && !u.hidden.contains(m.id);
    }

    private void markRead(User me, JsonObject f) {
        Room r;
        try {
            r = room(str(f, "room_id"), me);
        } catch (Refused e) {
            return;
        }
        String upTo = str(f, "message_id");
        long limit = upTo != null && upTo.matches("\\d+") ? Long.parseLong(upTo) : Long.MAX_VALUE;
        boolean changed = false;
        for (Msg m : r.msgs) {
            if (m.id <= limit && !m.from.equals(me.id) && visible(m, me) && !m.readBy.containsKey(me.id)) {
                m.readBy.put(me.id, now());
                changed = true;
            }
        }
        if (!changed) return;
        for (String uid : r.members.keySet()) {
            if (!uid.equals(me.id)) {
                sendTo(uid, map("type", "messages_read", "room_id", r.id, "reader_id", me.id, "data", map("room_id", r.id, "reader_id", me.id)));
            }
        }
    }

    private void recall(User me, JsonObject f) {
        Msg m = messages.get(String.valueOf(str(f, "message_id")));
        Room r = m == null ? null : rooms.get(m.room);
        if (r == null || !r.members.containsKey(me.id)) throw new Refused(404, "消息不存在");
        if (m.recalledBy != null) throw new Refused(400, "消息已撤回");
        String role = r.group ? r.members.get(me.id) : "member";
        boolean own = m.from.equals(me.id);
        boolean privileged = r.group && ("owner".equals(role) || ("admin".equals(role) && !"owner".equals(r.members.get(m.from))));
        if (!privileged && !(own && now() - m.ts <= RECALL_SECONDS)) {
            throw new Refused(403, own ? "超过2分钟的消息无法撤回" : "无权撤回该消息");
        }
        m.recalledBy = me.id;
        m.recallRole = own ? "member" : role;
        for (String uid : r.members.keySet()) {
            sendTo(uid, map("type", "message_recalled", "room_id", r.id, "message_id", String.valueOf(m.id), "operator_id", me.id,
                    "data", map("room_id", r.id, "message_id", String.valueOf(m.id), "operator_id", me.id,
                            "operator_role", m.recallRole, "operator_name", display(me))));
        }
    }

    private void addFriend(Conn c, User me, User target, String remark) {
        if (target == null) throw new Refused(404, "用户不存在");
        if (target == me) throw new Refused(400, "不能添加自己为好友");
        if (me.friends.containsKey(target.id)) throw new Refused(400, "你们已经是好友了");
        FriendRequest q = null;
        for (FriendRequest x : requests) if (x.from.equals(me.id) && x.to.equals(target.id) && x.status.equals("pending")) q = x;
        if (q == null) {
            q = new FriendRequest();
            q.id = nextRequestId++;
            q.from = me.id;
            q.to = target.id;
            requests.add(q);
        }
        q.remark = remark == null ? "" : remark;
        q.created = now();
        c.send(map("type", "add_friend_success", "msg", "好友请求已发送"));
        sendTo(target.id, requestList(target));
    }

    private void handleRequest(Conn c, User me, JsonObject f) {
        int id = f.has("request_id") && f.get("request_id").isJsonPrimitive() ? f.get("request_id").getAsInt() : -1;
        FriendRequest q = null;
        for (FriendRequest x : requests) if (x.id == id && x.to.equals(me.id)) q = x;
        if (q == null) throw new Refused(404, "好友请求不存在");
        if (!q.status.equals("pending")) throw new Refused(400, "该请求已处理");
        User from = users.get(q.from);
        boolean accept = from != null && ACCEPT.contains(String.valueOf(str(f, "action")).trim().toLowerCase(Locale.ROOT));
        q.status = accept ? "accepted" : "rejected";
        if (accept) {
            me.friends.putIfAbsent(from.id, "");
            from.friends.putIfAbsent(me.id, "");
            for (FriendRequest x : requests) if (x.from.equals(me.id) && x.to.equals(from.id) && x.status.equals("pending")) x.status = "accepted";
            sendTo(from.id, friendList(from));
        }
        c.send(map("type", "handle_friend_request_success", "msg", accept ? "已添加好友" : "已拒绝好友请求"));
    }

    private void relayVoice(User me, String type, JsonObject f) {
        User peer = users.get(String.valueOf(str(f, "to_user_id")));
        if (peer == null) throw new Refused(404, "用户不存在");
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonElement> e : f.entrySet()) {
            if (!e.getKey().equals("type") && !e.getKey().equals("to_user_id")) data.add(e.getKey(), strings(e.getValue()));
        }
        data.addProperty("from_user_id", me.id);
        data.addProperty("sender_name", display(me));
        if (!sendTo(peer.id, map("type", type, "from_user_id", me.id, "data", data)) && type.equals("voice_invite")) {
            throw new Refused(404, "对方不在线");
        }
    }

    // ---------------------------------------------------------------- views

    private Map<String, Object> chatList(User me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (!r.members.containsKey(me.id) || me.deletedRooms.contains(r.id)) continue;
            Map<String, Object> v = roomView(r, me);
            if (r.group || v.containsKey("last_message")) list.add(v);
        }
        list.sort((a, b) -> Long.compare(Long.parseLong((String) b.get("updated_at")), Long.parseLong((String) a.get("updated_at"))));
        return map("type", "chat_list", "rooms", list);
    }

    private Map<String, Object> roomView(Room r, User me) {
        Msg last = null;
        int unread = 0;
        boolean mentioned = false;
        for (Msg m : r.msgs) {
            if (!visible(m, me)) continue;
            last = m;
            if (!m.from.equals(me.id) && m.recalledBy == null && !m.readBy.containsKey(me.id)) {
                unread++;
                mentioned |= m.mentions.contains(me.id);
            }
        }
        Map<String, Object> v = map("room_id", r.id, "type", r.group ? "group" : "private", "name", r.name, "avatar", r.avatar,
                "description", r.description, "remark", me.roomRemarks.get(r.id), "role", r.members.get(me.id), "created_by", r.owner,
                "unread_count", unread, "updated_at", String.valueOf(last != null ? last.ts : r.created), "is_mentioned", mentioned);
        if (!r.group) {
            String peer = other(r, me.id);
            User p = users.get(peer);
            v.putAll(map("name", display(p), "avatar", p == null ? "" : p.avatar, "target_user_id", peer, "target_user", userView(peer, me)));
        }
        if (last != null) {
            Map<String, Object> lm = msgView(last, me);
            lm.put("is_mentioned", mentioned);
            v.put("last_message", lm);
        }
        return v;
    }

    private Map<String, Object> msgView(Msg m, User viewer) {
        Room r = rooms.get(m.room);
        User sender = users.get(m.from);
        JsonObject data = strings(m.data).getAsJsonObject();
        data.addProperty("room_id", m.room);
        if (m.clientMsgId != null) data.addProperty("client_msg_id", m.clientMsgId);
        data.addProperty("nickname", display(sender));
        data.addProperty("avatar", sender == null ? "" : sender.avatar);
        String content = m.content, type = m.type;
        if (m.recalledBy != null) {
            User op = users.get(m.recalledBy);
            type = "recall";
            content = viewer.id.equals(m.recalledBy) ? "你撤回了一条消息"
                    : "owner".equals(m.recallRole) ? "群主 " + display(op) + " 撤回了一条消息"
                    : "admin".equals(m.recallRole) ? "管理员 " + display(op) + " 撤回了一条消息" : "对方撤回了一条消息";
            data.addProperty("operator_id", m.recalledBy);
            data.addProperty("operator_role", m.recallRole);
            data.addProperty("operator_name", display(op));
        }
        boolean allRead = !r.group && m.readBy.containsKey(m.to);
        Map<String, Object> v = map("message_id", String.valueOf(m.id), "type", "message", "from_user_id", m.from, "to", m.to,
                "content", content, "timestamp", m.ts, "msg_type", type, "avatar", sender == null ? "" : sender.avatar,
                "data", data, "is_mentioned", m.mentions.contains(viewer.id));
        if (r.group) {
            List<Object> readers = new ArrayList<>();
            for (Map.Entry<String, Long> e : m.readBy.entrySet()) {
                User u = users.get(e.getKey());
                readers.add(map("user_id", e.getKey(), "nickname", display(u), "avatar", u == null ? "" : u.avatar,
                        "read_time", String.valueOf(e.getValue())));
            }
            int unread = 0;
            for (String uid : r.members.keySet()) if (!uid.equals(m.from) && !m.readBy.containsKey(uid)) unread++;
            allRead = unread == 0 && !readers.isEmpty();
            v.putAll(map("read_count", readers.size(), "unread_count", unread, "read_users", readers));
        }
        v.put("status", allRead ? "read" : "sent");
        return v;
    }

    private Map<String, Object> userView(String id, User viewer) {
        User u = users.get(id);
        Map<String, Object> v = map("user_id", id, "username", u == null ? "" : u.username, "nickname", display(u),
                "avatar", u == null ? "" : u.avatar);
        if (viewer == u) {
            v.put("email", u.email);
        } else if (viewer != null) {
            String remark = viewer.friends.get(id);
            if (remark != null && !remark.isEmpty()) v.put("remark", remark);
            v.put("is_blocked", viewer.blocked.contains(id));
        }
        return v;
    }

    private Map<String, Object> friendList(User me) {
        List<Object> friends = new ArrayList<>();
        for (String id : me.friends.keySet()) friends.add(userView(id, me));
        return map("type", "friend_list", "friends", friends);
    }

    private Map<String, Object> requestList(User me) {
        List<Object> list = new ArrayList<>();
        for (int i = requests.size() - 1; i >= 0; i--) {
            FriendRequest q = requests.get(i);
            if (!q.to.equals(me.id)) continue;
            User from = users.get(q.from);
            list.add(map("request_id", q.id, "from_user_id", q.from, "to_user_id", q.to, "username", from == null ? "" : from.username,
                    "nickname", display(from), "avatar", from == null ? "" : from.avatar, "remark", q.remark,
                    "status", q.status, "created_at", q.created));
        }
        return map("type", "friend_request_list", "friend_requests", list);
    }

    // ---------------------------------------------------------------- helpers

    private static String other(Room r, String me) {
        for (String id : r.members.keySet()) if (!id.equals(me)) return id;
        return me;
    }

    private static String display(User u) {
        if (u == null) return "已注销用户";
        return u.nickname != null && !u.nickname.isEmpty() ? u.nickname : u.username;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The same JSON with every scalar turned into a string, as the app reads data maps. */
    private static JsonElement strings(JsonElement e) {
        if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
        if (e.isJsonPrimitive()) return new JsonPrimitive(e.getAsString());
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(strings(x));
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), strings(x.getValue()));
        return o;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) out.add(x.getAsString());
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject body(RecordedRequest req) {
        try {
            JsonObject o = GSON.fromJson(req.getBody().readUtf8(), JsonObject.class);
            return o == null ? new JsonObject() : o;
        } catch (RuntimeException e) {
            throw new Refused(400, "请求体不是有效的 JSON");
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    private static MockResponse ok(String msg, Object data) {
        return reply(200, msg, data);
    }

    private static MockResponse reply(int code, String msg, Object data) {
        return json(map("code", code, "msg", msg, "data", data));
    }
}
