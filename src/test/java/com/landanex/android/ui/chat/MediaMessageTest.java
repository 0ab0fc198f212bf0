package com.landanex.android.ui.chat;

import static com.landanex.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.service.ModernChatService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class MediaMessageTest {
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void imageAndVideoArePickedUploadedSentShownAndPreviewed() throws Exception {
        String me = uniqueName("m");
        System.err.println("T " + System.currentTimeMillis() + " 55");
        registerUser(me);
        System.err.println("T " + System.currentTimeMillis() + " 57");
        Peer peer = new Peer(uniqueName("p"));
        System.err.println("T " + System.currentTimeMillis() + " 59");
        logIn(me, me);
        System.err.println("T " + System.currentTimeMillis() + " 61");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class)
                .putExtra("target_user_id", peer.userId).putExtra("target_user_name", peer.username);
        Thread main = Thread.currentThread();
        Thread dog = new Thread(() -> { try { for (int i = 0; i < 6; i++) { Thread.sleep(3000); System.err.println("STACK " + i); for (StackTraceElement e : main.getStackTrace()) System.err.println("   " + e); } } catch (InterruptedException e) {} });
        dog.start();
        ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, open).setup().get();
        System.err.println("T " + System.currentTimeMillis() + " 65");

        pick(chat, R.id.menu_send_photo, Uri.parse("content://media/external/images/media/7"), PNG);
        System.err.println("T " + System.currentTimeMillis() + " 68");
        String imageUrl = received(peer, "image");
        System.err.println("T " + System.currentTimeMillis() + " 70");
        assertArrayEquals(PNG, download(imageUrl, peer.token));
        System.err.println("T " + System.currentTimeMillis() + " 72");
        byte[] video = "....ftypmp42 video".getBytes();
        System.err.println("T " + System.currentTimeMillis() + " 74");
        pick(chat, R.id.menu_send_video, Uri.parse("content://media/external/video/media/8"), video);
        System.err.println("T " + System.currentTimeMillis() + " 76");
        String videoUrl = received(peer, "video");
        System.err.println("T " + System.currentTimeMillis() + " 78");
        assertArrayEquals(video, download(videoUrl, peer.token));
        System.err.println("T " + System.currentTimeMillis() + " 80");

        waitFor("both shown as sent", () -> {
            List<ChatMessage> list = ModernChatService.getInstance(chat).getCurrentMessages().getValue();
            return list.size() == 2 && videoUrl.equals(list.get(1).getContent()) && "sent".equals(list.get(1).getStatus());
        });
        System.err.println("T " + System.currentTimeMillis() + " 86");
        RecyclerView rv = chat.findViewById(R.id.recycler_view_messages);
        System.err.println("T " + System.currentTimeMillis() + " 88");
        View videoRow = rv.findViewHolderForAdapterPosition(1).itemView;
        System.err.println("T " + System.currentTimeMillis() + " 90");
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.cv_image_container).getVisibility());
        System.err.println("T " + System.currentTimeMillis() + " 92");
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.iv_play_icon).getVisibility());
        System.err.println("T " + System.currentTimeMillis() + " 94");
        videoRow.findViewById(R.id.iv_image).performClick();
        System.err.println("T " + System.currentTimeMillis() + " 96");
        Intent preview = shadowOf(chat).getNextStartedActivity();
        System.err.println("T " + System.currentTimeMillis() + " 98");
        assertEquals(Arrays.asList(imageUrl, videoUrl), preview.getStringArrayListExtra("media_urls"));
        System.err.println("T " + System.currentTimeMillis() + " 100");
        assertEquals(Arrays.asList("image", "video"), preview.getStringArrayListExtra("media_types"));
        System.err.println("T " + System.currentTimeMillis() + " 102");
        assertEquals(1, preview.getIntExtra("initial_position", -1));
        System.err.println("T " + System.currentTimeMillis() + " 104");

        ImagePreviewActivity pager = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        System.err.println("T " + System.currentTimeMillis() + " 107");
        ViewPager2 vp = pager.findViewById(R.id.view_pager);
        System.err.println("T " + System.currentTimeMillis() + " 109");
        assertEquals(1, vp.getCurrentItem());
        System.err.println("T " + System.currentTimeMillis() + " 111");
        peer.close();
        System.err.println("T " + System.currentTimeMillis() + " 113");
    }

    private static void pick(Activity chat, int item, Uri uri, byte[] bytes) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        chat.findViewById(R.id.btn_add).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(item).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String received(Peer peer, String type) {
        JsonObject f = peer.await("chat_private", x -> type.equals(x.getAsJsonArray("messages").get(0).getAsJsonObject().get("msg_type").getAsString()));
        return f.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString();
    }

    private static byte[] download(String url, String token) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).header("Authorization", "Bearer " + token).build()).execute()) {
            return r.body().bytes();
        }
    }
}
