package com.landanex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.webrtc.VoiceCallManager;
import com.landanex.stubserver.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the server stand-in, started once per Robolectric sandbox, with the app's
 * config URL pointed at it; a wait that runs the main looper in step with real time; a reset of the
 * app's singletons between tests; and a second user driven over HTTP and the WebSocket.
 */
public final class TestSupport {
    private static final Gson GSON = new Gson();
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final AtomicInteger NAMES = new AtomicInteger();
    private static StubServer server;

    private TestSupport() {}

    /** Call from @BeforeClass: the Application of each test reads the setting when it starts. */
    public static StubServer server() throws Exception {
        if (server == null) {
            // On a device Retrofit hands its callbacks to the main thread; it does so when it sees
            // Android's VM as it first loads, so the host says that here.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform", true, TestSupport.class.getClassLoader());
            } finally {
                System.setProperty("java.vm.name", vm);
            }
            server = StubServer.start(0);
            System.setProperty("uxim.config.url", server.baseUrl() + "/config.json");
        }
        return server;
    }

    public static String uniqueName(String prefix) {
        return prefix + System.nanoTime() % 100000 + NAMES.incrementAndGet();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts as the app does: waits until UxImApplication has picked the stand-in's node. */
    public static void waitForServer() {
        waitFor("the server address", UxImApplication::isUrlReady);
    }

    /** Logs the app in through its own auth service and waits until the socket has the lists. */
    public static void logIn(String username, String password) {
        waitForServer();
        ModernAuthService auth = ModernAuthService.getInstance(RuntimeEnvironment.getApplication());
        auth.login(username, password);
        waitFor("login", () -> auth.getCurrentUser().getValue() != null);
        waitFor("the socket", () -> Boolean.TRUE.equals(ModernSocketService.getInstance(RuntimeEnvironment.getApplication()).isConnected().getValue()));
        waitFor("chat list", () -> ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getRooms().getValue() != null);
    }

    /** Call from @After: the app's singletons outlive a test's Application, so they start anew. */
    public static void reset() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Replies still in flight reach this test's services, not those of the next test.
        awaitReplies();
        ModernSocketService.getInstance(context).disconnect();
        for (Class<?> c : new Class<?>[]{ModernSocketService.class, ModernChatService.class,
                ModernAuthService.class, ModernNetworkService.class, VoiceCallManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field ready = UxImApplication.class.getDeclaredField("sUrlReady");
        ready.setAccessible(true);
        ready.set(null, false);
    }

    /** Waits until the app's REST calls have answered and their callbacks have run. */
    public static void awaitReplies() throws Exception {
        Field f = ModernNetworkService.class.getDeclaredField("okHttpClient");
        f.setAccessible(true);
        OkHttpClient client = (OkHttpClient) f.get(ModernNetworkService.getInstance(RuntimeEnvironment.getApplication()));
        waitFor("the replies", () -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0);
    }

    public static JsonObject post(String path, String token, Map<String, ?> body) throws Exception {
        Request.Builder b = new Request.Builder().url(server().baseUrl() + path)
                .post(RequestBody.create(GSON.toJson(body), MediaType.get("application/json")));
        if (token != null) b.header("Authorization", "Bearer " + token);
        try (Response r = HTTP.newCall(b.build()).execute()) {
            return GSON.fromJson(r.body().string(), JsonObject.class);
        }
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** Registers a user on the stand-in and returns its password-less login: username == password. */
    public static void registerUser(String username) throws Exception {
        JsonObject r = post("/auth/register", null, map("username", username, "password", username,
                "nickname", username, "email", username + "@example.com"));
        assertTrue(r.toString(), r.get("code").getAsInt() == 200);
    }

    /** The list's row that shows this text in any of its views, after a layout pass. */
    public static View row(RecyclerView rv, String text) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (find(child, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null) return child;
        }
        return null;
    }

    /** The first view in this tree, the root included, that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** A second user on the stand-in, driven over HTTP and the WebSocket as another device would. */
    public static final class Peer {
        public final String username;
        public final String token;
        public final String userId;
        private final LinkedBlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        private final WebSocket socket;

        public Peer(String username) throws Exception {
            this.username = username;
            registerUser(username);
            JsonObject data = post("/auth/login", null, map("username", username, "password", username))
                    .getAsJsonObject("data");
            token = data.get("token").getAsString();
            userId = data.getAsJsonObject("user").get("user_id").getAsString();
            socket = HTTP.newWebSocket(new Request.Builder().url(server().baseUrl().replace("http", "ws") + "/ws")
                    .header("Authorization", "Bearer " + token).build(), new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    frames.add(GSON.fromJson(text, JsonObject.class));
                }
            });
            send(map("type", "login", "token", token));
            await("login_success", f -> true);
        }

        public void send(Map<String, ?> frame) {
            socket.send(GSON.toJson(frame));
        }

        /** Waits for the next frame of this type that matches, running the app's main looper meanwhile. */
        public JsonObject await(String type, Predicate<JsonObject> match) {
            JsonObject[] found = new JsonObject[1];
            waitFor("a " + type + " frame for " + username, () -> {
                JsonObject f;
                while ((f = frames.poll()) != null) {
                    if (type.equals(f.get("type").getAsString()) && match.test(f)) {
                        found[0] = f;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        public void close() {
            socket.close(1000, null);
        }
    }
}
