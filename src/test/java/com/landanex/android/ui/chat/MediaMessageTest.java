/*
 * Exercises picture, video and voice messages from the chat screen against the shared test server.
 * A peer's connection receives what the app sends, answers with its own media messages, and plain
 * HTTP downloads check that the bytes match what was picked or recorded. pick feeds a content
 * uri's bytes through the content resolver shadow and answers the picker intent. The microphone is
 * simulated by writing bytes into the voice_ file the recorder created and registering a duration
 * with the metadata shadow. Messages come from ModernChatService's current-messages LiveData, and
 * time-driven UI is moved forward with idle.
 */
package com.landanex.android.ui.chat;

import static com.landanex.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.landanex.android.R;
import com.landanex.android.TestSupport;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Jobs 8 and 9: pictures, videos and voice clips, from the picker or microphone to the peer and back. */
@RunWith(RobolectricTestRunner.class)
public class MediaMessageTest {
    /**
     * Decoded once and used both as the picked file's content and as the expected bytes of the
     * download.
     */
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
    /**
     * These are the result codes passed to onRequestPermissionsResult, matching PackageManager's
     * granted and denied values.
     */
    private static final int GRANTED = 0, DENIED = -1;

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
        Peer peer = new Peer(uniqueName("p"));
        ChatDetailActivity chat = openChatWith(peer);
        pick(chat, R.id.menu_send_photo, Uri.parse("content://media/external/images/media/7"), PNG);
        // The upload URL is taken from the frame the peer receives, then downloaded to confirm the
        // stored bytes.
        String imageUrl = received(peer, "image");
        assertArrayEquals(PNG, download(imageUrl));
        byte[] video = "....ftypmp42 video frames".getBytes();
        pick(chat, R.id.menu_send_video, Uri.parse("content://media/external/video/media/8"), video);
        String videoUrl = received(peer, "video");
        assertArrayEquals(video, download(videoUrl));
        // The peer sends the picture URL back, which becomes the third message in the chat.
        peer.send(map("type", "chat_private", "to_user_id", myId(), "content", imageUrl, "msg_type", "image"));
        // Index 1 is the app's own video: it must have reached sent status and hold the upload
        // URL.
        waitFor("three shown, mine sent", () -> messages().size() == 3 && "sent".equals(messages().get(1).getStatus())
                && videoUrl.equals(messages().get(1).getContent()) && peer.userId.equals(messages().get(2).getFrom()));

        View videoRow = row(chat, 1);
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.cv_image_container).getVisibility());
        // A video row reuses the image container and adds a play icon.
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.iv_play_icon).getVisibility());
        waitFor("the peer's picture drawn", () -> ((ImageView) row(chat, 2).findViewById(R.id.iv_image)).getDrawable() != null);
        row(chat, 1).findViewById(R.id.iv_image).performLongClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // For media, the long-press menu hides copy; recall stays visible because the message is
        // the app user's own.
        assertEquals(View.GONE, menu.findViewById(R.id.menu_copy).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_recall).getVisibility());
        row(chat, 1).findViewById(R.id.iv_image).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        // The preview gets every media item of the chat in order and starts at the clicked row,
        // index 1.
        assertEquals(Arrays.asList(imageUrl, videoUrl, imageUrl), preview.getStringArrayListExtra("media_urls"));
        assertEquals(Arrays.asList("image", "video", "image"), preview.getStringArrayListExtra("media_types"));
        assertEquals(1, preview.getIntExtra("initial_position", -1));

        ViewPager2 pager = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get().findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // Idling lets ViewPager2 lay out its pages so the holder at position 1 exists.
        idle(100);
        View page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView;
        page.findViewById(R.id.iv_play_icon).performClick();
        VideoView player = page.findViewById(R.id.video_view);
        assertEquals(Uri.parse(videoUrl), ReflectionHelpers.getField(player, "mUri"));
        String token = ModernNetworkService.getInstance(chat).getToken();
        // The video is streamed with the login token as a bearer Authorization header, read here
        // from the VideoView's private fields.
        assertEquals("Bearer " + token, ((Map<?, ?>) ReflectionHelpers.getField(player, "mHeaders")).get("Authorization"));
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        // A path the server gives relative to its base joins it with one slash.
        String base = server().baseUrl() + "/";
        // With or without a leading slash, the relative path joins the base URL with exactly one
        // slash.
        assertEquals(base + "uploads/a.png", ModernNetworkService.getInstance(chat).normalizeMediaUrl("/uploads/a.png"));
        assertEquals(base + "uploads/a.png", ModernNetworkService.getInstance(chat).normalizeMediaUrl("uploads/a.png"));
        peer.close();
    }

    @Test
    public void voiceIsRecordedUploadedSentAndPlayed() throws Exception {
        Peer peer = new Peer(uniqueName("p"));
        ChatDetailActivity chat = openChatWith(peer);
        chat.findViewById(R.id.btn_mic).performClick();
        // The first tap on the microphone only asks for the RECORD_AUDIO permission.
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, recording starts and creates a voice_ file in the cache
        // dir.
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{GRANTED});
        // The microphone: 2.6 s of sound lands in the file the recorder was given.
        File clip = chat.getCacheDir().listFiles((d, n) -> n.startsWith("voice_"))[0];
        byte[] sound = "AAC frames of 2.6 seconds".getBytes();
        Files.write(clip.toPath(), sound);
        // The duration is registered as 2600 ms for that exact path.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2600");
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.et_message).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chronometer_record).getVisibility());
        // After 1.1 s the send button is visible.
        idle(1100);
        View send = chat.findViewById(R.id.btn_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        String content = received(peer, "audio");
        // 2600 ms is sent as #dur=2, the whole seconds with the fraction dropped.
        assertTrue(content, content.endsWith("#dur=2"));
        // The part before # is the upload URL.
        String url = content.substring(0, content.indexOf('#'));
        assertArrayEquals(sound, download(url));

        // The speaker: the peer answers with a 5 s clip, which the app shows and plays to its end.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player the app creates is recorded, so the first one can be inspected after
        // the click.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        // The player is told this URL lasts 5000 ms, so playback reaches its end inside the
        // simulated time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        peer.send(map("type", "chat_private", "to_user_id", myId(), "content", url + "#dur=5", "msg_type", "audio", "data", map("duration", 5)));
        waitFor("both clips", () -> messages().size() == 2 && peer.userId.equals(messages().get(1).getFrom())
                && content.equals(messages().get(0).getContent()));
        // Each row shows its whole seconds followed by two apostrophes.
        assertEquals("2''", ((TextView) row(chat, 0).findViewById(R.id.tv_voice_duration)).getText().toString());
        assertEquals("5''", ((TextView) row(chat, 1).findViewById(R.id.tv_voice_duration)).getText().toString());
        row(chat, 1).findViewById(R.id.ll_voice_container).performClick();
        idle(10);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(((ImageView) row(chat, 1).findViewById(R.id.iv_voice_wave)).getDrawable() instanceof AnimationDrawable);
        // 5100 ms is past the 5000 ms clip, so playback has stopped and the wave animation has
        // been replaced.
        idle(5100);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertFalse(((ImageView) row(chat, 1).findViewById(R.id.iv_voice_wave)).getDrawable() instanceof AnimationDrawable);
        peer.close();
    }

    @Test
    public void cancelledOrFailedMediaIsNeverSent() throws Exception {
        Peer peer = new Peer(uniqueName("p"));
        ChatDetailActivity chat = openChatWith(peer);
        chat.findViewById(R.id.btn_add).performClick();
        popupItem(R.id.menu_send_photo).performClick();
        // A cancelled picker result sends nothing; the single message checked next comes from the
        // oversized picture.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // An 11 MB picture is refused before upload: the row says so and nothing goes out.
        pick(chat, R.id.menu_send_photo, Uri.parse("content://media/external/images/media/9"), null);
        waitFor("failed row", () -> messages().size() == 1 && "failed".equals(messages().get(0).getStatus()));
        // The size limit is reported in a toast, and the row stays as failed.
        assertEquals("上传失败: Image size exceeds 10MB limit", ShadowToast.getTextOfLatestToast());
        assertEquals("发送失败", ((TextView) row(chat, 0).findViewById(R.id.tv_status)).getText().toString());

        chat.findViewById(R.id.btn_mic).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        // A denied permission only shows a toast; no recording starts.
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{DENIED});
        assertEquals("需要录音权限才能发送语音消息", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.btn_mic).performClick();
        // The first tap starts a recording and creates one voice_ file; the second tap cancels it,
        // deletes the file and brings the text field back.
        assertEquals(1, chat.getCacheDir().listFiles((d, n) -> n.startsWith("voice_")).length);
        chat.findViewById(R.id.btn_mic).performClick();
        assertEquals(0, chat.getCacheDir().listFiles((d, n) -> n.startsWith("voice_")).length);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.et_message).getVisibility());
        idle(500);
        // Even after 500 ms the cancelled clip has added no message.
        assertEquals(1, messages().size());

        // Leaving the chat while recording stops the recorder and drops the clip.
        ActivityController<ChatDetailActivity> again = Robolectric.buildActivity(ChatDetailActivity.class, chat.getIntent()).setup();
        again.get().findViewById(R.id.btn_mic).performClick();
        // The recorder is read from a private field to check its state after teardown.
        MediaRecorder recorder = ReflectionHelpers.getField(again.get(), "mediaRecorder");
        // Pausing, stopping and destroying the screen must release the recorder and delete the
        // unfinished clip.
        again.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(0, chat.getCacheDir().listFiles((d, n) -> n.startsWith("voice_")).length);
        peer.close();
    }

    /** Logs a fresh user in and opens a chat with the peer as a contact's profile does. */
    private static ChatDetailActivity openChatWith(Peer peer) throws Exception {
        // Registers and logs in a new user whose name is also the password.
        String me = uniqueName("m");
        registerUser(me);
        logIn(me, me);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class)
                .putExtra("target_user_id", peer.userId).putExtra("target_user_name", peer.username);
        ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, open).setup().get();
        // The system reports the window shown (Robolectric leaves it GONE, which stops the Chronometer).
        chat.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return chat;
    }

    /** Picks from the attachment menu; the system picker returns the uri (bytes null: an 11 MB file). */
    private static void pick(Activity chat, int item, Uri uri, byte[] bytes) {
        // The supplier is registered for the uri before the picker is answered, so the app reads
        // these bytes when it opens the result.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> bytes != null ? new ByteArrayInputStream(bytes) : new InputStream() {
                    // 11 << 20 is 11,534,336 bytes, just over the 10 MB limit.
                    int left = 11 << 20;

                    @Override
                    public int read() {
                        // Returns zero bytes until the count runs out, then -1 for end of stream.
                        return left-- > 0 ? 0 : -1;
                    }
                });
        chat.findViewById(R.id.btn_add).performClick();
        popupItem(item).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The result carries only the uri as data, as a system picker would.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static View popupItem(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static String received(Peer peer, String type) {
        // Waits for a chat_private frame whose first message has the given msg_type, and returns
        // that message's content.
        JsonObject f = peer.await("chat_private", x -> type.equals(first(x).get("msg_type").getAsString()));
        return first(f).get("content").getAsString();
    }

    private static JsonObject first(JsonObject frame) {
        return frame.getAsJsonArray("messages").get(0).getAsJsonObject();
    }

    private static byte[] download(String url) throws Exception {
        // Try-with-resources closes the response after its body is read in full.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().bytes();
        }
    }

    private static List<ChatMessage> messages() {
        return ModernChatService.getInstance(RuntimeEnvironment.getApplication()).getCurrentMessages().getValue();
    }

    private static String myId() {
        return ModernAuthService.getInstance(RuntimeEnvironment.getApplication()).getUserId();
    }

    private static View row(ChatDetailActivity chat, int position) {
        RecyclerView rv = chat.findViewById(R.id.recycler_view_messages);
        // The row is scrolled into view and the looper idled, because the holder for a position
        // exists only once it has been laid out.
        rv.scrollToPosition(position);
        idle(50);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by the given time, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
