/*
 * Runs one chat screen, private or group, on top of shared chat, socket, auth and network
 * singletons. onCreate works out the room from the room_id or target_user_id extras and makes it
 * the chat service's current room. It then observes the service's room list and message list, so
 * the adapter is only ever fed from that observer. The send paths add a temporary local message to
 * the service and later mark it sent or failed by its temp id. Text goes straight to the socket,
 * while images, videos and voice clips are uploaded first and sent once the upload callback
 * returns a URL. Menus are full-screen PopupWindows, read receipts are debounced through one
 * main-thread Handler, and a MediaStore observer reports screenshots while the screen is resumed.
 */
package com.landanex.android.ui.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landanex.android.R;
import com.landanex.android.model.ChatMessage;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.ui.contacts.UserProfileActivity;
import com.landanex.android.utils.AvatarGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDetailActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private EditText etMessage;
    private ImageButton btnSend;
    private ImageButton btnAdd;
    /**
     * Renders whatever list the current-messages observer hands it; onCreate creates it before any
     * observer is attached, and the later null checks on it never fail after that.
     */
    private MessageAdapter adapter;
    /**
     * Starts as the room_id extra and can stay null for a chat opened by user id until the rooms
     * observer finds a private room whose target user matches; from then on it is the preferred id
     * for read receipts and screenshot events.
     */
    private String roomId;
    /**
     * The private-chat peer. It comes from the target_user_id extra or, for a private room opened
     * by id, from updateUIWithRoom, and it is used for calls, profiles and media sends.
     */
    private String targetUserId;
    /**
     * Either a room taken from the service's list or, for a user with no room yet, a locally built
     * private room with no id. The null id lets the rooms observer replace it once the real room
     * arrives.
     */
    private ChatRoom currentRoom;
    private View layoutQuotePreview;
    private TextView tvQuotePreviewName;
    private TextView tvQuotePreviewContent;
    private ImageButton btnCancelQuote;
    /**
     * While non-null, attachReplyInfoIfNeeded adds a reply_to block to every outgoing payload.
     * Only cancelReplyMode clears it, which happens after a successful text send or a tap on the
     * cancel button, so media sends keep it.
     */
    private ChatMessage replyingToMessage;
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    private ActivityResultLauncher<Intent> videoPickerLauncher;
    private RecyclerView rvMentionPicker;
    private MentionMemberAdapter mentionAdapter;
    private ImageButton btnMic;
    private Chronometer chronometer;

    /**
     * Created by startRecording and released and set to null by stopRecording. When startRecording
     * fails it is released and set to null right away.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Path of the current clip in the cache directory. stopRecording hands it to the upload or
     * deletes the file, then sets it to null either way.
     */
    private String audioFilePath;
    /**
     * Switches the send button to stop-and-send and the mic button to cancel, and makes onDestroy
     * cancel a running recording.
     */
    private boolean isRecording = false;

    /**
     * Non-null exactly while registered. It is set in onResume and cleared in onPause, so
     * screenshots are only reported while this screen is in front.
     */
    private ContentObserver screenshotObserver;
    /**
     * Stays empty when no user is logged in. Sender comparisons then match only messages whose
     * sender is the empty string.
     */
    private String currentUserId = ""; // Store current user ID
    /**
     * Posts read receipts on the main thread so scheduleMarkRead can cancel and replace a pending
     * one.
     */
    private final Handler readReceiptHandler = new Handler(Looper.getMainLooper());
    /**
     * The receipt waiting in readReceiptHandler, or null once it has run or been cancelled.
     */
    private Runnable pendingReadRunnable;
    /**
     * Wall-clock time of the last receipt sent. scheduleMarkRead uses it to choose between sending
     * at once and a 220 ms delay.
     */
    private long lastReadMarkAt = 0L;
    /**
     * Time of the last MediaStore change looked at. Any change within 1000 ms of it is ignored.
     */
    private long lastScreenshotTime = 0L;

    /**
     * Raw screen position at the most recent ACTION_DOWN. It is the zero point for dragging the
     * lifted bubble, because the long press that opens the menu belongs to that same gesture.
     */
    private float touchDownRawX;
    private float touchDownRawY;
    // Mentioned user IDs for the next outgoing group message (cleared on send)
    private final List<String> pendingMentionedUserIDs = new ArrayList<>();

    /**
     * Intercepts the whole window's touch stream before any child sees it. Outside a bubble drag
     * it only records the down position and passes everything on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownRawX = event.getRawX();
            touchDownRawY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only true between showCustomMenu and the end of the gesture or the popup's
            // dismissal. Returning true consumes the move so the list beneath does not scroll
            // while the snapshot follows the finger.
            if (isDraggingBubble && activeSnapshotView != null) {
                float dx = event.getRawX() - touchDownRawX;
                float dy = event.getRawY() - touchDownRawY;
                
                float density = getResources().getDisplayMetrics().density;
                // Soft limit of 20 dp. At density 2.0 that is 40 px.
                float maxLimit = 20 * density;
                
                // Apply resistance-based translation
                float finalDx = dx * 0.2f;
                float finalDy = dy * 0.2f;
                
                // Past the soft limit only a tenth of the extra distance is applied. Worked
                // example at density 2: a 300 px drag gives 300 × 0.2 = 60, and 60 is over 40, so
                // the offset is 40 + 20 × 0.1 = 42 px. Each axis is clamped the same way in both
                // directions.
                if (finalDx > maxLimit) finalDx = maxLimit + (finalDx - maxLimit) * 0.1f;
                if (finalDx < -maxLimit) finalDx = -maxLimit + (finalDx + maxLimit) * 0.1f;
                if (finalDy > maxLimit) finalDy = maxLimit + (finalDy - maxLimit) * 0.1f;
                if (finalDy < -maxLimit) finalDy = -maxLimit + (finalDy + maxLimit) * 0.1f;
                
                activeSnapshotView.setTranslationX(finalDx);
                activeSnapshotView.setTranslationY(finalDy);
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // On lift or cancel the snapshot springs back to its slot with an overshoot. The popup
            // stays open, so the menu can still be used.
            if (isDraggingBubble) {
                isDraggingBubble = false;
                if (activeSnapshotView != null) {
                    activeSnapshotView.animate()
                            .translationX(0)
                            .translationY(0)
                            .setInterpolator(new android.view.animation.OvershootInterpolator(1.5f))
                            .setDuration(300)
                            .start();
                }
                // The event is rewritten to a cancel before it reaches the children. The bubble
                // that was long-pressed therefore sees its gesture aborted rather than completed,
                // and does not treat the lift as a click. The flag was cleared first, so later
                // moves take the normal path.
                event.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(event);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isDraggingBubble = false;
    private ImageView activeSnapshotView;
    private PopupWindow activePopupWindow;

    /**
     * Lifts a message bubble above a dimmed overlay and shows the context menu beside it. The
     * overlay holds a bitmap snapshot of the bubble placed at the bubble's screen position, while
     * the real bubble is made transparent until dismissal.
     */
    private void showCustomMenu(View source, ChatMessage message) {
        android.widget.FrameLayout rootView = new android.widget.FrameLayout(this);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(android.graphics.Color.parseColor("#80000000")); // 50% Black iOS overlay

        int width = source.getWidth();
        int height = source.getHeight();
        
        // The bubble is usually still pressed from the long press. The pressed state is cleared
        // while drawing so the snapshot does not capture the pressed highlight, then put back.
        boolean wasPressed = source.isPressed();
        source.setPressed(false);
        // Bitmap.createBitmap rejects a zero width or height, so this relies on the source view
        // having been laid out.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        source.draw(canvas);
        source.setPressed(wasPressed);

        ImageView snapshotView = new ImageView(this);
        snapshotView.setImageBitmap(bitmap);
        snapshotView.setElevation(40f);
        // Leaves an empty slot under the snapshot. The popup's dismiss listener restores alpha 1
        // whichever way the menu closes.
        source.setAlpha(0f); // Hide original source view

        int[] location = new int[2];
        // Screen coordinates are used directly as margins because the popup fills the screen, is
        // shown at the top-left and has clipping disabled.
        source.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        android.widget.FrameLayout.LayoutParams snapshotParams = new android.widget.FrameLayout.LayoutParams(width, height);
        snapshotParams.leftMargin = x;
        snapshotParams.topMargin = y;
        rootView.addView(snapshotView, snapshotParams);

        View contentView = getLayoutInflater().inflate(R.layout.layout_chat_menu, rootView, false);

        // Passing true makes the popup focusable, so it receives the back key and touches outside
        // the menu instead of the activity.
        PopupWindow popup = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setElevation(0);
        popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setClippingEnabled(false);

        // Back, an overlay tap and every menu button all call dismissAction, and the exit
        // animation takes 200 ms. The flag makes only the first call animate and dismiss. It is an
        // array so the lambda can change it while capturing an effectively final variable.
        final boolean[] isDismissed = {false};
        Runnable dismissAction = () -> {
            if (isDismissed[0]) return;
            isDismissed[0] = true;

            rootView.animate().alpha(0f).setDuration(200).start();
            snapshotView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationX(0f)
                    .translationY(0f)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .setDuration(200)
                    .start();
            // The popup is dismissed only when the menu's fade-out ends, so the overlay and
            // snapshot animations finish on screen first.
            contentView.animate()
                    .alpha(0f)
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .setDuration(200)
                    .withEndAction(() -> popup.dismiss())
                    .start();
        };

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Acts on ACTION_UP only. Handling both key events would run the dismissal for the down
        // event and let the up event fall through.
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP) {
                dismissAction.run();
                return true;
            }
            return false;
        });

        // Taps on the dimmed area outside the menu dismiss it. Taps on menu rows are consumed by
        // their own listeners.
        rootView.setOnClickListener(v -> dismissAction.run());

        View btnReply = contentView.findViewById(R.id.menu_reply);
        View btnCopy = contentView.findViewById(R.id.menu_copy);
        View btnMultiSelect = contentView.findViewById(R.id.menu_multi_select);
        View btnDelete = contentView.findViewById(R.id.menu_delete);
        View btnRecall = contentView.findViewById(R.id.menu_recall);
        View btnReport = contentView.findViewById(R.id.menu_report);

        View btnReadStatus = contentView.findViewById(R.id.menu_read_status);
        View dividerReadStatus = contentView.findViewById(R.id.divider_read_status);
        TextView tvReadStatus = contentView.findViewById(R.id.tv_menu_read_status);

        boolean isMe = message.getFrom() != null && message.getFrom().equals(currentUserId);
        boolean isText = "text".equals(message.getMsgType());

        // The read-status row is only for your own messages in rooms that are not private. The
        // count comes first from getReadCount, then from the read_count entry in data, then from
        // the size of the read_users list, with each fallback tried only while the count is still
        // 0.
        if (currentRoom != null && !"private".equals(currentRoom.getType()) && isMe) {
            int readCount = 0;
            if (message.getReadCount() != null) {
                readCount = message.getReadCount();
            }
            if (readCount == 0 && message.getData() != null) {
                if (message.getData().containsKey("read_count")) {
                    // A value that does not parse leaves the count at 0, which hides the row.
                    try {
                        readCount = Integer.parseInt(String.valueOf(message.getData().get("read_count")));
                    } catch (Exception ignored) {
                    }
                } else if (message.getData().containsKey("read_users")) {
                    Object readUsers = message.getData().get("read_users");
                    if (readUsers instanceof List) {
                        readCount = ((List<?>) readUsers).size();
                    }
                }
            }

            // For example, a read_users list of three ids gives a count of 3, and the row shows 3
            // followed by the read suffix.
            if (readCount > 0) {
                btnReadStatus.setVisibility(View.VISIBLE);
                dividerReadStatus.setVisibility(View.VISIBLE);
                tvReadStatus.setText(readCount + "人已读");
                // Opens the reader list inside this same overlay, passing the popup and menu view
                // so that list can hide and later restore the menu.
                btnReadStatus.setOnClickListener(v -> showReadUsersMenu(message, rootView, contentView, popup));
            } else {
                btnReadStatus.setVisibility(View.GONE);
                dividerReadStatus.setVisibility(View.GONE);
            }
        } else {
            btnReadStatus.setVisibility(View.GONE);
            dividerReadStatus.setVisibility(View.GONE);
        }

        // Copy is offered only for text, since for media the content is a URI rather than readable
        // text.
        if (!isText) {
            btnCopy.setVisibility(View.GONE);
        } else {
            btnCopy.setVisibility(View.VISIBLE);
        }

        btnMultiSelect.setVisibility(View.VISIBLE);

        // Others' messages can be reported but not recalled. Your own can be recalled unless the
        // id still has the temp_ prefix that the send paths here give to local messages.
        if (!isMe) {
            btnRecall.setVisibility(View.GONE);
            btnReport.setVisibility(View.VISIBLE);
        } else {
            btnReport.setVisibility(View.GONE);
            if (message.getId() != null && message.getId().startsWith("temp_")) {
                btnRecall.setVisibility(View.GONE);
            } else {
                btnRecall.setVisibility(View.VISIBLE);
            }
        }

        btnReply.setOnClickListener(v -> {
            startReplyMode(message);
            dismissAction.run();
        });
        btnCopy.setOnClickListener(v -> {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("message", message.getContent());
            clipboard.setPrimaryClip(clip);
            android.widget.Toast.makeText(this, "已复制", android.widget.Toast.LENGTH_SHORT).show();
            dismissAction.run();
        });
        // Multi-select enters selection mode and preselects the pressed message, so the user
        // starts with one item checked.
        btnMultiSelect.setOnClickListener(v -> {
            enterSelectionMode();
            adapter.toggleSelection(message.getId());
            dismissAction.run();
        });
        // A single delete goes straight to the chat service with no confirmation, unlike the
        // multi-select delete, which asks first.
        btnDelete.setOnClickListener(v -> {
            ModernChatService.getInstance(this).deleteMessage(message);
            dismissAction.run();
        });
        btnRecall.setOnClickListener(v -> {
            // The recall window is 120 seconds, measured as current epoch seconds minus the
            // message timestamp. Example: a timestamp of 1000 and a current time of 1100 give 100,
            // which is within the window, so the recall is sent.
            long now = System.currentTimeMillis() / 1000;
            if (now - message.getTimestamp() > 120) {
                android.widget.Toast.makeText(this, "超过2分钟无法撤回", android.widget.Toast.LENGTH_SHORT).show();
            } else {
                ModernChatService.getInstance(this).recallMessage(message);
            }
            dismissAction.run();
        });
        btnReport.setOnClickListener(v -> {
            showReportDialog(message);
            dismissAction.run();
        });

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The menu is 60 % of the screen width, for example 648 px on a 1080 px screen. It is
        // measured with that exact width and an unbounded height so its height is known before any
        // layout pass.
        int menuWidth = (int) (screenWidth * 0.6f);

        android.widget.FrameLayout.LayoutParams contentParams = (android.widget.FrameLayout.LayoutParams) contentView.getLayoutParams();
        contentParams.width = menuWidth;
        contentView.measure(View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        int menuHeight = contentView.getMeasuredHeight();
        int actualMenuWidth = contentView.getMeasuredWidth();

        int startX;
        // Own messages align the menu's right edge with the bubble's right edge. Others' messages
        // align the left edges.
        if (isMe) {
            startX = x + width - actualMenuWidth;
        } else {
            startX = x;
        }

        int marginHorizontal = (int) (24 * getResources().getDisplayMetrics().density);
        // Clamped to 24 dp margins on both sides. Example at density 3 on a 1080 px screen with a
        // 648 px menu: a start of 500 would end at 1148, past 1080 − 72, so it moves to 1080 − 648
        // − 72 = 360.
        if (startX < marginHorizontal) {
            startX = marginHorizontal;
        }
        if (startX + actualMenuWidth > screenWidth - marginHorizontal) {
            startX = screenWidth - actualMenuWidth - marginHorizontal;
        }

        int paddingVertical = (int) (8 * getResources().getDisplayMetrics().density);
        // Placed 8 dp above the bubble. For a bubble at y = 200 with a 400 px menu and 24 px of
        // padding, startY = 200 − 424 = −224, which is ≤ 0, so the menu moves below the bubble.
        int startY = y - menuHeight - paddingVertical;

        // Not enough room above the bubble: show the menu below it
        if (startY <= 0) {
            startY = y + height + paddingVertical;
        }

        contentParams.leftMargin = startX;
        contentParams.topMargin = startY;
        rootView.addView(contentView, contentParams);

        popup.showAtLocation(getWindow().getDecorView(), android.view.Gravity.TOP | android.view.Gravity.START, 0, 0);

        // Publishes the snapshot so dispatchTouchEvent can drag it during the rest of the
        // long-press gesture.
        this.activeSnapshotView = snapshotView;
        this.activePopupWindow = popup;
        this.isDraggingBubble = true;

        // Runs for every dismissal, including outside touches, so drag state is always reset and
        // the real bubble always becomes visible again.
        popup.setOnDismissListener(() -> {
            this.isDraggingBubble = false;
            this.activeSnapshotView = null;
            this.activePopupWindow = null;
            source.setAlpha(1f);
        });

        rootView.setAlpha(0f);
        rootView.animate().alpha(1f).setDuration(200).start();

        snapshotView.setScaleX(1f);
        snapshotView.setScaleY(1f);
        // Grows the snapshot to 108 % with an overshoot, which gives the lifted look. The
        // dismissal scales it back to 100 %.
        snapshotView.animate()
                .scaleX(1.08f)
                .scaleY(1.08f)
                .setInterpolator(new android.view.animation.OvershootInterpolator(2.0f))
                .setDuration(300)
                .start();

        contentView.setAlpha(0f);
        contentView.setScaleX(0.8f);
        contentView.setScaleY(0.8f);
        // The pivot sits at the menu's corner nearest the bubble: right for your own messages,
        // left for others. The y test is the exact opposite of the startY ≤ 0 test above, so the
        // pivot is at the bottom when the menu sits above the bubble and at the top when it sits
        // below.
        contentView.setPivotX(isMe ? actualMenuWidth : 0);
        contentView.setPivotY(y > menuHeight + paddingVertical ? menuHeight : 0);
        contentView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new android.view.animation.OvershootInterpolator(1.5f))
                .setDuration(300)
                .start();
    }

    /**
     * Replaces the context menu, inside the same overlay, with a panel of a back row, a divider
     * and a list of readers. The menu fades out and is set GONE, the panel fades in at the same
     * spot, and the back row reverses this and removes the panel.
     */
    private void showReadUsersMenu(ChatMessage message, android.widget.FrameLayout rootView, View menuView, PopupWindow popup) {
        // 1. Setup the menu container (reusing bg_ios_context_menu)
        LinearLayout menuContainer = new LinearLayout(this);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        menuContainer.setBackgroundResource(R.drawable.bg_ios_context_menu);
        menuContainer.setElevation(0);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        menuContainer.setPadding(0, padding, 0, padding);

        // 2. Add Back Target
        LinearLayout backRow = new LinearLayout(this);
        backRow.setOrientation(LinearLayout.HORIZONTAL);
        backRow.setGravity(Gravity.CENTER_VERTICAL);
        int hPadding = (int) (16 * getResources().getDisplayMetrics().density);
        int vPadding = (int) (12 * getResources().getDisplayMetrics().density);
        backRow.setPadding(hPadding, vPadding, hPadding, vPadding);
        // Resolves the theme's selectableItemBackground so the back row gets the standard ripple.
        // The TypedArray must be recycled once the drawable has been read.
        TypedArray typedArray = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        android.graphics.drawable.Drawable rippleDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        backRow.setBackground(rippleDrawable);
        backRow.setClickable(true);
        backRow.setFocusable(true);

        // Back Icon
        android.widget.ImageView ivBack = new android.widget.ImageView(this);
        ivBack.setImageResource(R.drawable.ic_arrow_back);
        ivBack.setColorFilter(android.graphics.Color.BLACK);
        int iconSize = (int) (22 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams backIconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        backIconParams.setMarginEnd((int) (12 * getResources().getDisplayMetrics().density));
        backRow.addView(ivBack, backIconParams);

        // Back Text
        android.widget.TextView tvBack = new android.widget.TextView(this);
        tvBack.setText("返回");
        tvBack.setTextColor(android.graphics.Color.BLACK);
        tvBack.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17);
        // Width 0 with weight 1 lets the label take all the space left beside the icon.
        backRow.addView(tvBack, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        menuContainer.addView(backRow);

        // 3. Add Divider
        View divider = new View(this);
        divider.setBackgroundColor(android.graphics.Color.parseColor("#E5E5EA"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * getResources().getDisplayMetrics().density));
        dividerParams.setMargins((int) (16 * getResources().getDisplayMetrics().density), (int) (4 * getResources().getDisplayMetrics().density), 0, (int) (4 * getResources().getDisplayMetrics().density));
        menuContainer.addView(divider, dividerParams);

        // 4. Add RecyclerView for user list
        androidx.recyclerview.widget.RecyclerView rvUsers = new androidx.recyclerview.widget.RecyclerView(this);
        rvUsers.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));

        // Parse users
        List<Map<String, Object>> readers = new ArrayList<>();
        // Readers come from getReadUsers when it is present, otherwise from the read_users entry
        // in data. Map entries are used as they are, while bare id strings are wrapped into maps
        // with the current time in milliseconds as read_time. Other entry types are skipped.
        if (message.getReadUsers() != null) {
            readers.addAll(message.getReadUsers());
        } else if (message.getData() != null && message.getData().containsKey("read_users")) {
            Object raw = message.getData().get("read_users");
            if (raw instanceof List) {
                for (Object r : (List<?>) raw) {
                    if (r instanceof Map) {
                        readers.add((Map<String, Object>) r);
                    } else if (r instanceof String) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_id", r);
                        map.put("read_time", System.currentTimeMillis());
                        readers.add(map);
                    }
                }
            }
        }

        ReadUsersAdapter readUsersAdapter = new ReadUsersAdapter(readers);
        rvUsers.setAdapter(readUsersAdapter);

        LinearLayout.LayoutParams rvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 300 dp cap for the reader list, applied only after the panel has been measured.
        int maxRvHeight = (int) (300 * getResources().getDisplayMetrics().density);
        rvUsers.setLayoutParams(rvParams);
        menuContainer.addView(rvUsers);

        // 5. Apply to rootView
        android.widget.FrameLayout.LayoutParams menuParams = (android.widget.FrameLayout.LayoutParams) menuView.getLayoutParams();
        // The panel takes the menu's width, which showCustomMenu set to 60 % of the screen, so the
        // swap does not change the footprint.
        android.widget.FrameLayout.LayoutParams containerParams = new android.widget.FrameLayout.LayoutParams(
                menuParams.width, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        menuContainer.setLayoutParams(containerParams);
        rootView.addView(menuContainer);

        // Align container's top-left with the menuView's top-left
        menuContainer.setX(menuView.getX());
        menuContainer.setY(menuView.getY());

        // Initial state for fade in
        menuContainer.setAlpha(0f);
        menuContainer.setVisibility(View.VISIBLE);

        // Perform fade out for menuView
        menuView.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> {
                    // The measuring waits until the menu is GONE. If the whole panel is taller
                    // than the back row plus 300 dp, the list is fixed at 300 dp and scrolls. At
                    // density 2, for example, the cap is 600 px, and a list of 30 rows at 120 px
                    // each is capped.
                    menuView.setVisibility(View.GONE);
                    // Measure and cap the list height if the container is too tall
                    menuContainer.measure(
                            View.MeasureSpec.makeMeasureSpec(menuParams.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int totalHeight = menuContainer.getMeasuredHeight();
                    int minVisibleHeight = backRow.getMeasuredHeight() + maxRvHeight;
                    if (totalHeight > minVisibleHeight) {
                         rvParams.height = maxRvHeight;
                         rvUsers.setLayoutParams(rvParams);
                    }
                })
                .start();

        // Perform fade in for container
        menuContainer.animate()
                .alpha(1f)
                .setDuration(200)
                .start();

        // Click back target to return
        backRow.setOnClickListener(v -> {
             // Restore menuView
             menuView.setVisibility(View.VISIBLE);
             // The menu view is made visible again before its fade-in starts, otherwise the
             // animation would run on a GONE view. The panel is taken out of rootView only after
             // its fade-out, so the read-status row can build a fresh one later.
             menuView.animate()
                     .alpha(1f)
                     .setDuration(200)
                     .start();
             
             // Remove menuContainer
             menuContainer.animate()
                     .alpha(0f)
                     .setDuration(200)
                     .withEndAction(() -> rootView.removeView(menuContainer))
                     .start();
        });
    }

    /**
     * Scans the service's current friends snapshot. It returns null for a null id, when friends
     * are not loaded yet, or when the id is not among them.
     */
    private com.landanex.android.model.User findFriendFromService(String userId) {
        if (userId == null) return null;
        List<com.landanex.android.model.User> friends = ModernChatService.getInstance(this).getFriends().getValue();
        if (friends != null) {
            for (com.landanex.android.model.User u : friends) {
                if (userId.equals(u.getUserID())) {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * First step of a report: picking a reason from the list opens showReportDetailDialog with
     * that reason's text, and cancelling at either step sends nothing.
     */
    private void showReportDialog(ChatMessage message) {
        String[] reasons = {"垃圾广告", "违法违规", "色情低俗", "骚扰辱骂", "欺诈骗钱", "其他"};
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("请选择举报原因")
                .setItems(reasons, (dialog, which) -> {
                    String reason = reasons[which];
                    showReportDetailDialog(message, reason);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * An optional free-text detail. Submitting with an empty box still sends the report, with an
     * empty detail.
     */
    private void showReportDetailDialog(ChatMessage message, String reason) {
        EditText input = new EditText(this);
        input.setHint("请输入详细描述（选填）");
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("补充详情")
                .setView(container)
                .setPositiveButton("提交", (dialog, which) -> {
                    String detail = input.getText().toString();
                    sendReport(message, reason, detail);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The report goes over the socket as a map whose type is report_message. The user is told only
     * when send returns false, and there is no confirmation on success.
     */
    private void sendReport(ChatMessage message, String reason, String detail) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "report_message");
        payload.put("reported_message_id", message.getId());
        payload.put("report_reason", reason);
        payload.put("report_detail", detail);

        boolean sent = ModernSocketService.getInstance(this).send(payload);
        if (!sent) {
            android.widget.Toast.makeText(this, "网络不可用", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    // Selection Mode State
    private boolean isSelectionMode = false;
    /**
     * The Back handler added by enterSelectionMode. exitSelectionMode removes it.
     */
    private OnBackPressedCallback selectionBackCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.landanex.android.R.layout.activity_chat_detail);
        
        // Set status bar to white and dark text for visibility
        getWindow().setStatusBarColor(getColor(android.R.color.white));
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // Get Room ID or Target User ID from intent
        roomId = getIntent().getStringExtra("room_id");
        targetUserId = getIntent().getStringExtra("target_user_id");
        
        // At least one of the two extras is needed to know whom to chat with. Without either, the
        // screen closes straight away and nothing else is set up.
        if (roomId == null && targetUserId == null) {
            android.widget.Toast.makeText(this, "Error: Room ID or User ID missing", android.widget.Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(com.landanex.android.R.id.toolbar);
        setSupportActionBar(toolbar);
        // Navigation goes through onBackPressed so the selection-mode Back handler is honoured
        // here too.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(com.landanex.android.R.id.recycler_view_messages);
        etMessage = findViewById(com.landanex.android.R.id.et_message);
        btnSend = findViewById(com.landanex.android.R.id.btn_send);
        btnAdd = findViewById(com.landanex.android.R.id.btn_add);

        layoutQuotePreview = findViewById(R.id.layout_quote_preview);
        tvQuotePreviewName = findViewById(R.id.tv_quote_preview_name);
        tvQuotePreviewContent = findViewById(R.id.tv_quote_preview_content);
        btnCancelQuote = findViewById(R.id.btn_cancel_quote);
        // The quote-preview views are optional here: startReplyMode and cancelReplyMode also check
        // them for null and still record the reply target.
        if (btnCancelQuote != null) {
            btnCancelQuote.setOnClickListener(v -> cancelReplyMode());
        }

        // @ mention picker
        rvMentionPicker = findViewById(R.id.rv_mention_picker);
        // The mention picker is set up only when the layout contains it, and handleMentionInput
        // returns early without it.
        if (rvMentionPicker != null) {
            mentionAdapter = new MentionMemberAdapter();
            rvMentionPicker.setLayoutManager(new LinearLayoutManager(this));
            rvMentionPicker.setAdapter(mentionAdapter);
            mentionAdapter.setListener(this::insertMention);
        }

        // Initialize Adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // stackFromEnd keeps a short conversation pinned to the bottom above the input bar.
        layoutManager.setStackFromEnd(true); // Keeps list aligned to bottom
        recyclerView.setLayoutManager(layoutManager);

        ModernChatService chatService = ModernChatService.getInstance(this);
        // The @ picker loads members only when none are held, so those of a room opened before go.
        chatService.clearCurrentRoomMembers();

        // currentUserId keeps its empty default when no user is logged in.
        if (ModernAuthService.getInstance(this).getCurrentUser().getValue() != null) {
            currentUserId = ModernAuthService.getInstance(this).getCurrentUser().getValue().getUserID();
        }

        adapter = new MessageAdapter(currentUserId);
        // A long press hands over the bubble view itself, which showCustomMenu snapshots and
        // hides.
        adapter.setOnMessageLongClickListener((view, message) -> {
            showCustomMenu(view, message);
        });

        adapter.setOnCallMessageClickListener(message -> {
            startVoiceCall();
        });

        recyclerView.setAdapter(adapter);

        // Get avatar info from intent (for private chat)
        String targetAvatarUrl = getIntent().getStringExtra("target_user_avatar");
        if (targetAvatarUrl != null && !targetAvatarUrl.isEmpty()) {
            String normalizedAvatar = ModernNetworkService.getInstance(this).normalizeMediaUrl(targetAvatarUrl);
            adapter.setTargetAvatarUrl(normalizedAvatar);
        }
        String targetUserName = getIntent().getStringExtra("target_user_name");
        if (targetUserName != null && !targetUserName.isEmpty() && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(targetUserName);
        }
        
        androidx.recyclerview.widget.DefaultItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        itemAnimator.setAddDuration(140);
        itemAnimator.setMoveDuration(120);
        itemAnimator.setChangeDuration(120);
        // Turning off change animations stops status updates on existing messages from
        // cross-fading the whole row. Add and move durations are shortened to 140 and 120 ms.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        // Add OnTouchListener to hide keyboard when touching the message list
        recyclerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                hideKeyboard();
            }
            return false; // Return false so RecyclerView can still handle scrolling/clicks
        });

        // Also add scroll listener to hide keyboard when scrolling starts
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each upward scroll event while one of the first four items is visible calls
                // fetchMoreMessages. Older pages arrive through the messages observer, which keeps
                // the scroll position.
                if (dy < 0) {
                    // Scrolling up
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    if (lm instanceof LinearLayoutManager) {
                        int firstVisibleItemPosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                        if (firstVisibleItemPosition <= 3) {
                            ModernChatService.getInstance(ChatDetailActivity.this).fetchMoreMessages();
                        }
                    }
                }
            }
        });

        // Add GlobalLayoutListener to detect keyboard changes
        final View activityRootView = findViewById(android.R.id.content);
        // Runs on every layout pass. A gap of more than 15 % of the root height below the visible
        // frame is taken as an open keyboard, and the list jumps to its last item. Example: with a
        // 2000 px root and a visible frame ending at 1200, the gap is 800, which is over 300, so
        // the list scrolls.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            android.graphics.Rect r = new android.graphics.Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);
            int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
            if (heightDiff > (activityRootView.getRootView().getHeight() * 0.15)) { 
                // Keyboard is likely open
                if (adapter.getItemCount() > 0) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });

        // Driver logic: If room is found, fetch/observe. If not, wait for ChatService or fetch.
        if (roomId == null && targetUserId != null) {
            // Check if we already have a room for this user in ChatService
            if (chatService.getRooms().getValue() != null) {
                for (ChatRoom r : chatService.getRooms().getValue()) {
                    if ("private".equals(r.getType()) && r.getTargetUser() != null && targetUserId.equals(r.getTargetUser().getUserID())) {
                        roomId = r.getId();
                        break;
                    }
                }
            }
        }

        // No room yet: a private room with only the target user and no id is set as current. The
        // send paths then address the peer by user id, and the rooms observer can replace it once
        // the real room appears.
        if (roomId == null && targetUserId != null) {
            // Priority 1: Use data from Intent if available
            String tName = getIntent().getStringExtra("target_user_name");
            String tAvatar = getIntent().getStringExtra("target_user_avatar");
            
            if (tName != null) {
                    if (getSupportActionBar() != null) getSupportActionBar().setTitle(tName);
                    if (tAvatar != null && !tAvatar.isEmpty()) {
                        adapter.setTargetAvatarUrl(ModernNetworkService.getInstance(this).normalizeMediaUrl(tAvatar));
                    }
            }

            // Priority 2: Sync current room scope immediately with a virtual room
            ChatRoom virtualRoom = new ChatRoom();
            virtualRoom.setType("private");
            com.landanex.android.model.User targetUser = new com.landanex.android.model.User();
            targetUser.setUserID(targetUserId);
            targetUser.setNickname(tName);
            targetUser.setAvatar(tAvatar);
            virtualRoom.setTargetUser(targetUser);
            
            this.currentRoom = virtualRoom;
            chatService.setCurrentRoom(virtualRoom);
        } else if (roomId != null) {
            // Find existing room and notify service
            boolean found = false;
            if (chatService.getRooms().getValue() != null) {
                for (ChatRoom r : chatService.getRooms().getValue()) {
                    if (r.getId().equals(roomId)) {
                        currentRoom = r;
                        updateUIWithRoom(r);
                        chatService.setCurrentRoom(r);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                ModernSocketService.getInstance(this).fetchChatList();
                chatService.setCurrentRoom(null);
            }
        } else {
            chatService.setCurrentRoom(null);
        }

        // Observe current room to update title
        chatService.getRooms().observe(this, rooms -> {
            if (rooms == null) return;
            
            if (roomId == null && targetUserId != null) {
                for (ChatRoom r : rooms) {
                    if ("private".equals(r.getType()) && r.getTargetUser() != null && targetUserId.equals(r.getTargetUser().getUserID())) {
                        roomId = r.getId();
                        if (currentRoom == null || currentRoom.getId() == null) {
                            currentRoom = r;
                            updateUIWithRoom(r);
                            chatService.setCurrentRoom(r);
                            // The room was just adopted, so a read mark is sent right away for its
                            // id.
                            ModernSocketService.getInstance(this).markRead(r.getId(), null);
                        }
                        break;
                    }
                }
            } else if (roomId != null && currentRoom == null) {
                for (ChatRoom r : rooms) {
                    if (r.getId().equals(roomId)) {
                        currentRoom = r;
                        updateUIWithRoom(r);
                        chatService.setCurrentRoom(r);
                        ModernSocketService.getInstance(this).markRead(r.getId(), null);
                        break;
                    }
                }
            }
            
            // Update toolbar title when rooms are refreshed
            updateTitle();
        });

        // Observe Messages - ONLY update messages here
        chatService.getCurrentMessages().observe(this, messages -> {
            // Everything needed to place the scroll position is captured before setMessages:
            // whether the list was empty, whether the view was at the bottom, the old count and
            // last message, and the first visible item with its pixel offset.
            if (messages == null) return;

            boolean wasEmpty = adapter != null && adapter.getItemCount() == 0;
            boolean autoScroll = shouldAutoScroll();
            int oldCount = adapter != null ? adapter.getItemCount() : 0;
            // Negative after deletions or recalls. A negative count never takes the history branch
            // below.
            int addedCount = messages.size() - oldCount;
            // Older history goes in ahead and leaves the last message as it was.
            ChatMessage oldLast = adapter != null ? adapter.getLastMessage() : null;

            int firstVisible = -1;
            int firstOffset = 0;
            androidx.recyclerview.widget.RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof androidx.recyclerview.widget.LinearLayoutManager) {
                firstVisible = ((androidx.recyclerview.widget.LinearLayoutManager) lm).findFirstVisibleItemPosition();
                View firstVisibleView = lm.findViewByPosition(firstVisible);
                if (firstVisibleView != null) {
                    firstOffset = firstVisibleView.getTop();
                }
            }

            if (adapter != null) {
                // The adapter gets its own copy, so later changes to the service's list do not
                // reach the adapter's list.
                adapter.setMessages(new ArrayList<>(messages));
            }

            // Three cases. On the first load, jump to the bottom. When new items arrived ahead of an
            // unchanged last message while the view was near the top and not at the bottom, treat
            // them as prepended history and keep the same message in view. For example, with first
            // visible 2 at offset -40 and 20 older messages added, scroll to position 22 at offset
            // -40. Otherwise, follow the bottom when already there or when the last message is your
            // own.
            if (adapter.getItemCount() > 0) {
                if (wasEmpty) {
                    // Initial load
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                } else if (addedCount > 0 && firstVisible <= 5 && !autoScroll && oldLast != null
                        && java.util.Objects.equals(oldLast.getId(), messages.get(messages.size() - 1).getId())) {
                    // Loading older history, preserve scroll
                    if (lm instanceof androidx.recyclerview.widget.LinearLayoutManager) {
                        ((androidx.recyclerview.widget.LinearLayoutManager) lm).scrollToPositionWithOffset(firstVisible + addedCount, firstOffset);
                    }
                } else if (autoScroll || isLastMessageFromMe()) {
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
            }

            // Receipts are scheduled only when the newest message came from someone else, so your
            // own sends do not trigger marking the room read.
            if (hasIncomingTailMessage(messages)) {
                scheduleMarkRead();
            }
        });

        // Setup Listeners
        btnSend.setOnClickListener(v -> {
            // While recording, the send button stops the recording and sends the clip instead of
            // sending text.
            if (isRecording) {
                stopAndSendRecording();
            } else {
                sendMessage();
            }
        });

        btnMic = findViewById(R.id.btn_mic);
        chronometer = findViewById(R.id.chronometer_record);
        setupInputListeners();
        
        // Initial UI state
        updateSendButtonVisibility();

        if (btnAdd != null) {
            btnAdd.setOnClickListener(v -> showAttachmentMenu());
        }
        
        // Initialize ActivityResultLauncher for IMAGE
        imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && data.getData() != null) {
                        Uri imageUri = data.getData();
                        uploadImage(imageUri);
                    }
                }
            }
        );
        
        // Initialize ActivityResultLauncher for VIDEO
        videoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && data.getData() != null) {
                        Uri videoUri = data.getData();
                        uploadVideo(videoUri);
                    }
                }
            }
        );
    }

    /**
     * ACTION_PICK limited by MIME type. The result comes back through imagePickerLauncher.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        imagePickerLauncher.launch(intent);
    }
    
    private void openVideoPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        videoPickerLauncher.launch(intent);
    }

    /**
     * Records the reply target even when the preview views are missing, so the reply data is still
     * attached to the next send. It fills the preview with a sender name and a content line, then
     * focuses the input and asks for the keyboard.
     */
    private void startReplyMode(ChatMessage message) {
        replyingToMessage = message;
        if (layoutQuotePreview == null) {
            return;
        }

        layoutQuotePreview.setVisibility(View.VISIBLE);

        String name = "User";
        if (message.getFrom() != null && message.getFrom().equals(currentUserId)) {
            com.landanex.android.model.User me = ModernAuthService.getInstance(this).getCurrentUser().getValue();
            // For your own message the name is your nickname, or your username when the nickname
            // is empty, or a fixed fallback when no user is loaded.
            name = (me != null) ? (me.getNickname() != null && !me.getNickname().isEmpty() ? me.getNickname() : me.getUsername()) : "我";
        } else {
            // Try to find real name from friends list in ModernChatService
            List<com.landanex.android.model.User> friends = ModernChatService.getInstance(this).getFriends().getValue();
            com.landanex.android.model.User senderUser = null;
            if (friends != null) {
                for (com.landanex.android.model.User u : friends) {
                    if (message.getFrom().equals(u.getUserID())) {
                        senderUser = u;
                        break;
                    }
                }
            }
            
            // For others the name comes from the friend entry (nickname, else username), then the
            // nickname in the message data, then the private room's target user.
            if (senderUser != null) {
                name = senderUser.getNickname() != null && !senderUser.getNickname().isEmpty() ? senderUser.getNickname() : senderUser.getUsername();
            } else if (message.getData() != null && message.getData().containsKey("nickname")) {
                name = String.valueOf(message.getData().get("nickname"));
            } else if (currentRoom != null && currentRoom.getTargetUser() != null) {
                // Fallback for private chat
                name = currentRoom.getTargetUser().getNickname();
                if (name == null || name.isEmpty()) name = currentRoom.getTargetUser().getUsername();
            }
        }
        if (tvQuotePreviewName != null) {
            tvQuotePreviewName.setText(name);
        }
        if (tvQuotePreviewContent != null) {
            String content = message.getContent();
            // Media messages show a bracketed type label instead of their content, which holds a
            // URI.
            if ("image".equals(message.getMsgType())) {
                content = "[图片]";
            } else if ("video".equals(message.getMsgType())) {
                content = "[视频]";
            } else if ("audio".equals(message.getMsgType())) {
                content = "[语音]";
            }
            tvQuotePreviewContent.setText(content);
        }

        etMessage.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears only the reply target and hides the preview. The preview text is overwritten on the
     * next startReplyMode.
     */
    private void cancelReplyMode() {
        replyingToMessage = null;
        if (layoutQuotePreview != null) {
            layoutQuotePreview.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the attachment menu as a full-screen popup, placed 20 px above the add button and
     * clamped 16 px from the screen edges. Closing it uses the same once-only dismissal as the
     * message menu.
     */
    private void showAttachmentMenu() {
        android.widget.FrameLayout rootView = new android.widget.FrameLayout(this);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(android.graphics.Color.parseColor("#40000000")); // Subtle iOS overlay

        int[] location = new int[2];
        btnAdd.getLocationOnScreen(location);
        int btnX = location[0];
        int btnY = location[1];

        View contentView = getLayoutInflater().inflate(R.layout.layout_attachment_menu, rootView, false);
        
        // The width is 130 dp, but the edge clamps below are in raw pixels. Example on a 1080 px
        // screen at density 3: the menu is 390 px wide, so a button at x = 900 moves the menu to
        // 1080 − 390 − 16 = 674.
        int desiredMenuWidth = (int) (130 * getResources().getDisplayMetrics().density);
        contentView.measure(View.MeasureSpec.makeMeasureSpec(desiredMenuWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        int menuHeight = contentView.getMeasuredHeight();
        int menuWidth = contentView.getMeasuredWidth();

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        int startX = btnX;
        if (startX + menuWidth > screenWidth - 16) {
            startX = screenWidth - menuWidth - 16;
        }
        if (startX < 16) {
            startX = 16;
        }

        // The menu is always placed above the button, with no fallback below, since the button
        // sits in the input bar.
        int startY = btnY - menuHeight - 20;

        android.widget.FrameLayout.LayoutParams menuParams = new android.widget.FrameLayout.LayoutParams(
                desiredMenuWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        menuParams.leftMargin = startX;
        menuParams.topMargin = startY;
        rootView.addView(contentView, menuParams);

        PopupWindow popup = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setElevation(0);
        popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setClippingEnabled(false);

        final boolean[] isDismissed = {false};
        Runnable dismissAction = () -> {
            if (isDismissed[0]) return;
            isDismissed[0] = true;
            rootView.animate().alpha(0f).setDuration(200).start();
            contentView.animate()
                    .alpha(0f)
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .translationY(50f)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .setDuration(200)
                    .withEndAction(() -> popup.dismiss())
                    .start();
        };

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP) {
                dismissAction.run();
                return true;
            }
            return false;
        });

        rootView.setOnClickListener(v -> dismissAction.run());

        View btnPhoto = contentView.findViewById(R.id.menu_send_photo);
        View btnVideo = contentView.findViewById(R.id.menu_send_video);

        // Voice Call Header
        View menuVoiceCall = contentView.findViewById(R.id.menu_voice_call);
        View dividerVoiceCall = contentView.findViewById(R.id.divider_voice_call);
        // The call item is only made visible when there is no room yet or the room is private.
        // Calls need a single peer id.
        if (currentRoom == null || "private".equals(currentRoom.getType())) {
            if (menuVoiceCall != null && dividerVoiceCall != null) {
                dividerVoiceCall.setVisibility(View.VISIBLE);
                menuVoiceCall.setVisibility(View.VISIBLE);
                menuVoiceCall.setOnClickListener(v -> {
                    dismissAction.run();
                    startVoiceCall();
                });
            }
        }

        // The popup is dismissed before the picker starts, so the overlay does not stay behind it.
        btnPhoto.setOnClickListener(v -> {
            dismissAction.run();
            openImagePicker();
        });
        
        btnVideo.setOnClickListener(v -> {
            dismissAction.run();
            openVideoPicker();
        });

        rootView.setAlpha(0f);
        rootView.animate().alpha(1f).setDuration(200).start();

        contentView.setAlpha(0f);
        contentView.setScaleX(0.8f);
        contentView.setScaleY(0.8f);
        contentView.setTranslationY(50f);
        // The pivot is at the bottom-left, so the menu grows up and out from the button's corner.
        contentView.setPivotX(0f);
        contentView.setPivotY(menuHeight);
        contentView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setInterpolator(new android.view.animation.OvershootInterpolator())
                .setDuration(250)
                .start();

        // NO_GRAVITY at 0,0 gives the popup's full-screen overlay the screen's top-left corner.
        // The margins set above do the actual placing.
        popup.showAtLocation(btnAdd, android.view.Gravity.NO_GRAVITY, 0, 0);
    }
 
    /**
     * Switches the screen into selection mode. The options menu is redrawn so the call item
     * becomes a cancel item, the input bar is swapped for the delete and forward bar, and a Back
     * handler is added that leaves selection mode instead of closing the screen.
     */
    private void enterSelectionMode() {
        if (adapter != null) {
            isSelectionMode = true;
            invalidateOptionsMenu();
            adapter.setSelectionMode(true);
            
            findViewById(R.id.layout_selection_mode).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_input).setVisibility(View.GONE);
            
            TextView btnDelete = findViewById(R.id.btn_selection_delete);
            TextView btnForward = findViewById(R.id.btn_selection_forward);
            
            btnDelete.setOnClickListener(v -> deleteSelectedMessages());
            btnForward.setOnClickListener(v -> forwardSelectedMessages());
            
            // Handle back press to exit selection mode
            selectionBackCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    exitSelectionMode(); // also removes this callback
                }
            };
            // Passing this activity as lifecycle owner makes the dispatcher drop the handler
            // automatically when the activity is destroyed.
            getOnBackPressedDispatcher().addCallback(this, selectionBackCallback);
        }
    }

    private void exitSelectionMode() {
        // Leaving by any button drops the Back callback too, so the next Back closes the screen.
        if (selectionBackCallback != null) selectionBackCallback.remove();
        // Reverses each step of enterSelectionMode. Selecting a message again later calls
        // enterSelectionMode, which adds a fresh Back handler.
        if (adapter != null) {
            isSelectionMode = false;
            invalidateOptionsMenu();
            adapter.setSelectionMode(false);
            
            findViewById(R.id.layout_selection_mode).setVisibility(View.GONE);
            findViewById(R.id.layout_input).setVisibility(View.VISIBLE);
        }
    }
 
    /**
     * Asks for confirmation, showing the count, before deleting. Each selected message goes to the
     * service on its own, and selection mode ends only when the user confirms.
     */
    private void deleteSelectedMessages() {
        if (adapter == null) return;
        List<ChatMessage> selected = adapter.getSelectedMessages();
        if (selected.isEmpty()) return;
        
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("删除消息")
                .setMessage("确定要删除选中的 " + selected.size() + " 条消息吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    for (ChatMessage msg : selected) {
                        ModernChatService.getInstance(this).deleteMessage(msg);
                    }
                    exitSelectionMode();
                })
                .setNegativeButton("取消", null)
                .show();
    }
 
    /**
     * The selection goes through the ForwardDataHolder singleton rather than the intent, and
     * is_multi_forward tells ForwardActivity what kind of forward it is. Selection mode ends at
     * once, without waiting for the forward to finish.
     */
    private void forwardSelectedMessages() {
        if (adapter == null) return;
        List<ChatMessage> selected = adapter.getSelectedMessages();
        if (selected.isEmpty()) return;
        
        com.landanex.android.utils.ForwardDataHolder.getInstance().setMessages(selected);
        Intent intent = new Intent(this, ForwardActivity.class);
        intent.putExtra("is_multi_forward", true);
        startActivity(intent);
        
        exitSelectionMode();
    }
 
    /**
     * The upload needs a File, so a worker thread first copies the picked content URI into the
     * cache directory. The UI thread then adds a temporary message showing the local URI, starts
     * the upload, and on success calls sendImageMessage. On failure it shows a toast and marks the
     * message failed.
     */
    private void uploadImage(Uri imageUri) {
        // Run on background thread
        new Thread(() -> {
            try {
                // Copy URI to temp file
                File tempFile = new File(getCacheDir(), "temp_image_" + System.currentTimeMillis() + ".jpg");
                InputStream inputStream = getContentResolver().openInputStream(imageUri);
                FileOutputStream fos = new FileOutputStream(tempFile);
                
                byte[] buffer = new byte[1024];
                int length;
                // read returns −1 at end of stream, which ends the loop. Each pass writes only the
                // bytes actually read.
                while ((length = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                inputStream.close();

                runOnUiThread(() -> {
                    // Add a local temporary message to show immediately
                    String tempId = "temp_img_" + System.currentTimeMillis();
                    ChatMessage chatMsg = new ChatMessage();
                    chatMsg.setId(tempId);
                    chatMsg.setContent(imageUri.toString());
                    chatMsg.setMsgType("image");
                    chatMsg.setStatus("sending");
                    chatMsg.setTimestamp(System.currentTimeMillis());
                    chatMsg.setFrom(ModernAuthService.getInstance(this).getCurrentUser().getValue() != null ? 
                        ModernAuthService.getInstance(this).getCurrentUser().getValue().getUserID() : "");
                    // Recipient: the peer's user id in a private room, the room id in a group, or
                    // targetUserId when no room is known.
                    if (currentRoom != null) {
                        if ("private".equals(currentRoom.getType()) && currentRoom.getTargetUser() != null) {
                            chatMsg.setTo(currentRoom.getTargetUser().getUserID());
                        } else {
                            chatMsg.setTo(currentRoom.getId());
                        }
                    } else if (targetUserId != null && !targetUserId.isEmpty()) {
                        chatMsg.setTo(targetUserId);
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("client_msg_id", tempId);
                    attachReplyInfoIfNeeded(data);
                    chatMsg.setData(data);
                    
                    android.util.Log.d("ChatDetail", "Adding local image msg: " + tempId + " from: " + chatMsg.getFrom() + " to: " + chatMsg.getTo());
                    ModernChatService.getInstance(this).addLocalMessage(chatMsg);
                    if (adapter != null && adapter.getItemCount() > 0) {
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                    
                    // Upload
                    com.landanex.android.network.ModernNetworkService.getInstance(this).uploadImage(tempFile, new com.landanex.android.network.ModernNetworkService.UploadCallback() {
                        @Override
                        public void onSuccess(String imageUrl) {
                            runOnUiThread(() -> sendImageMessage(imageUrl, tempId));
                        }
                        @Override
                        public void onError(String error) {
                            runOnUiThread(() -> {
                                String displayError = "上传失败";
                                if (error != null) {
                                    // Errors mentioning timeout or connect get a network-lost
                                    // message. Other errors are shown with their text, and a null
                                    // error gets only the generic upload-failed text.
                                    if (error.contains("timeout") || error.contains("connect")) {
                                        displayError = "网络连接断开，上传失败";
                                    } else {
                                        displayError = "上传失败: " + error;
                                    }
                                }
                                android.widget.Toast.makeText(ChatDetailActivity.this, displayError, android.widget.Toast.LENGTH_SHORT).show();
                                // Both the captured message object and the service's copy are set
                                // to failed.
                                chatMsg.setStatus("failed");
                                ModernChatService.getInstance(ChatDetailActivity.this).updateLocalMessageStatus(tempId, "failed");
                            });
                        }
                    });
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Reached when the copy fails. No local message was added yet, so only a toast is
                // shown.
                runOnUiThread(() -> android.widget.Toast.makeText(this, "图片处理错误", android.widget.Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Called on the UI thread once the upload returns a URL. It reads the temporary message's data
     * back from the service so the reply_to and client_msg_id go out with the send, then sends to
     * the group or to the peer. On success the local content becomes the URL and the message is
     * marked sent; otherwise the message is marked failed.
     */
    private void sendImageMessage(String imageUrl, String tempId) {
        ModernChatService.getInstance(this).updateLocalMessageStatus(tempId, "sending");
        
        // Get original data to preserve reply info
        Map<String, Object> originalData = null;
        List<ChatMessage> currentMessages = ModernChatService.getInstance(this).getCurrentMessages().getValue();
        if (currentMessages != null) {
            for (ChatMessage m : currentMessages) {
                if (tempId.equals(m.getId())) {
                    originalData = m.getData();
                    break;
                }
            }
        }
        
        boolean sent = false;
        if (currentRoom != null && !"private".equals(currentRoom.getType())) {
            sent = ModernSocketService.getInstance(this).sendGroupImageMessage(currentRoom.getId(), imageUrl, tempId, originalData);
        } else {
            // For a private send, targetUserId is preferred and the room's target user is the
            // fallback. With neither, nothing is sent and the message fails.
            String targetId = targetUserId;
            if ((targetId == null || targetId.isEmpty()) && currentRoom != null && currentRoom.getTargetUser() != null) {
                targetId = currentRoom.getTargetUser().getUserID();
            }
            if (targetId != null && !targetId.isEmpty()) {
                sent = ModernSocketService.getInstance(this).sendPrivateImageMessage(targetId, imageUrl, tempId, originalData);
            } else {
                sent = false;
            }
        }
        if (sent) {
            android.util.Log.d("ChatDetail", "Image msg sent, updating local msg " + tempId + " with url: " + imageUrl);
            ModernChatService.getInstance(this).updateLocalMessageContent(tempId, imageUrl);
            ModernChatService.getInstance(this).markLocalMessageSent(tempId);
        } else {
            android.util.Log.e("ChatDetail", "Image msg send failed for " + tempId);
            ModernChatService.getInstance(this).updateLocalMessageStatus(tempId, "failed");
        }
    }
    
    /**
     * Same flow as uploadImage with a 4 KB copy buffer and an .mp4 cache file. The upload goes
     * through uploadVideo, and success leads to sendVideoMessage.
     */
    private void uploadVideo(Uri videoUri) {
        // Run on background thread
        new Thread(() -> {
            try {
                File tempFile = new File(getCacheDir(), "temp_video_" + System.currentTimeMillis() + ".mp4");
                InputStream inputStream = getContentResolver().openInputStream(videoUri);
                FileOutputStream fos = new FileOutputStream(tempFile);
                
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                inputStream.close();
                
                runOnUiThread(() -> {
                    // Local temporary message
                    String tempId = "temp_vid_" + System.currentTimeMillis();
                    ChatMessage chatMsg = new ChatMessage();
                    chatMsg.setId(tempId);
                    chatMsg.setContent(videoUri.toString());
                    chatMsg.setMsgType("video");
                    chatMsg.setStatus("sending");
                    chatMsg.setTimestamp(System.currentTimeMillis());
                    chatMsg.setFrom(ModernAuthService.getInstance(this).getCurrentUser().getValue() != null ? 
                        ModernAuthService.getInstance(this).getCurrentUser().getValue().getUserID() : "");
                    if (currentRoom != null) {
                        if ("private".equals(currentRoom.getType()) && currentRoom.getTargetUser() != null) {
                            chatMsg.setTo(currentRoom.getTargetUser().getUserID());
                        } else {
                            chatMsg.setTo(currentRoom.getId());
                        }
                    } else if (targetUserId != null && !targetUserId.isEmpty()) {
                        chatMsg.setTo(targetUserId);
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("client_msg_id", tempId);
                    attachReplyInfoIfNeeded(data);
                    chatMsg.setData(data);
                    
                    ModernChatService.getInstance(this).addLocalMessage(chatMsg);
                    if (adapter != null && adapter.getItemCount() > 0) {
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                    
                    // Upload Video
                    com.landanex.android.network.ModernNetworkService.getInstance(this).uploadVideo(tempFile, new com.landanex.android.network.ModernNetworkService.UploadCallback() {
                        @Override
                        public void onSuccess(String videoUrl) {
                            runOnUiThread(() -> sendVideoMessage(videoUrl, tempId));
                        }
                        @Override
                        public void onError(String error) {
                             runOnUiThread(() -> {
                                String displayError = "上传失败";
                                if (error != null) {
                                    if (error.contains("timeout") || error.contains("connect")) {
                                        displayError = "网络连接断开，上传失败";
                                    } else {
                                        displayError = "上传失败: " + error;
                                    }
                                }
                                android.widget.Toast.makeText(ChatDetailActivity.this, displayError, android.widget.Toast.LENGTH_SHORT).show();
                                chatMsg.setStatus("failed");
                                ModernChatService.getInstance(ChatDetailActivity.this).updateLocalMessageStatus(tempId, "failed");
                             });
                        }
                    });
                });
            } catch (Exception e) {
                e.printStackTrace();
                 runOnUiThread(() -> android.widget.Toast.makeText(this, "视频处理错误", android.widget.Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Mirrors sendImageMessage, using the group and private video sends and replacing the local
     * content with the video URL.
     */
    private void sendVideoMessage(String videoUrl, String tempId) {
        ModernChatService.getInstance(this).updateLocalMessageStatus(tempId, "sending");
        
        // Get original data to preserve reply info
        Map<String, Object> originalData = null;
        List<ChatMessage> currentMessages = ModernChatService.getInstance(this).getCurrentMessages().getValue();
        if (currentMessages != null) {
            for (ChatMessage m : currentMessages) {
                if (tempId.equals(m.getId())) {
                    originalData = m.getData();
                    break;
                }
            }
        }

        boolean sent = false;
        if (currentRoom != null && !"private".equals(currentRoom.getType())) {
            sent = ModernSocketService.getInstance(this).sendGroupVideoMessage(currentRoom.getId(), videoUrl, tempId, originalData);
        } else {
             String targetId = targetUserId;
            if ((targetId == null || targetId.isEmpty()) && currentRoom != null && currentRoom.getTargetUser() != null) {
                targetId = currentRoom.getTargetUser().getUserID();
            }
            if (targetId != null && !targetId.isEmpty()) {
                sent = ModernSocketService.getInstance(this).sendPrivateVideoMessage(targetId, videoUrl, tempId, originalData);
            } else {
                sent = false;
            }
        }
        if (sent) {
            ModernChatService.getInstance(this).updateLocalMessageContent(tempId, videoUrl);
            ModernChatService.getInstance(this).markLocalMessageSent(tempId);
        } else {
            ModernChatService.getInstance(this).updateLocalMessageStatus(tempId, "failed");
        }
    }

    /**
     * Runs again after every invalidateOptionsMenu, which selection changes and room updates
     * trigger. In selection mode the call item becomes a text-only cancel item. Otherwise it is
     * hidden, and the info item shows the room or peer avatar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_detail, menu);
        MenuItem actionCall = menu.findItem(R.id.action_call);
        MenuItem actionGroupInfo = menu.findItem(R.id.action_group_info);
        
        if (isSelectionMode) {
            if (actionCall != null) {
                actionCall.setVisible(true);
                actionCall.setTitle("取消");
                actionCall.setIcon(null);
                actionCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (actionGroupInfo != null) {
                actionGroupInfo.setVisible(false);
            }
        } else {
            boolean isGroup = currentRoom != null && !"private".equals(currentRoom.getType());
            
            if (actionCall != null) {
                actionCall.setVisible(false);
            }
            
            if (actionGroupInfo != null) {
                actionGroupInfo.setVisible(true);
                
                String avatarUrl = null;
                String displayName = "?";
                // Group avatar and name come from the room. Private ones start from the intent
                // extras and are replaced by the room's target user when there is one.
                if (isGroup) {
                    avatarUrl = currentRoom != null ? currentRoom.getAvatar() : null;
                    displayName = currentRoom != null ? currentRoom.getName() : "?";
                } else {
                    // Get current room/chat avatar from intent as fallback
                    String targetUserAvatar = getIntent().getStringExtra("target_user_avatar");
                    String targetUserName = getIntent().getStringExtra("target_user_name");
                    
                    avatarUrl = targetUserAvatar;
                    displayName = targetUserName;
                    
                    if (currentRoom != null && currentRoom.getTargetUser() != null) {
                        avatarUrl = currentRoom.getTargetUser().getAvatar();
                        displayName = currentRoom.getTargetUser().getNickname();
                    }
                }
                final String finalName = displayName;
                
                // The literal string null is treated as a missing avatar URL, the same as null or
                // empty.
                if (avatarUrl != null && !avatarUrl.isEmpty() && !"null".equals(avatarUrl)) {
                    String normalizedUrl = ModernNetworkService.getInstance(this).normalizeMediaUrl(avatarUrl);
                    com.bumptech.glide.Glide.with(this)
                            .asDrawable()
                            .load(normalizedUrl)
                            .circleCrop()
                            .into(new com.bumptech.glide.request.target.CustomTarget<android.graphics.drawable.Drawable>(80, 80) {
                                @Override
                                public void onResourceReady(android.graphics.drawable.Drawable resource, com.bumptech.glide.request.transition.Transition<? super android.graphics.drawable.Drawable> transition) {
                                    actionGroupInfo.setIcon(resource);
                                }

                                @Override
                                public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                                    actionGroupInfo.setIcon(R.drawable.bg_avatar_placeholder);
                                }

                                @Override
                                public void onLoadFailed(@Nullable android.graphics.drawable.Drawable errorDrawable) {
                                    // A failed load falls back to an avatar drawn from the display
                                    // name, the same as when there is no URL at all.
                                    actionGroupInfo.setIcon(AvatarGenerator.generate(ChatDetailActivity.this, finalName));
                                }
                            });
                } else {
                    actionGroupInfo.setIcon(AvatarGenerator.generate(this, finalName));
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The call item only does something in selection mode, where it is the cancel item.
        // Otherwise it is hidden and a click is simply consumed.
        if (item.getItemId() == R.id.action_call) {
            if (isSelectionMode) {
                exitSelectionMode();
                return true;
            }
            return true;
        } else if (item.getItemId() == R.id.action_group_info) {
            // Private chats, including those with no room yet, open the peer's profile when
            // targetUserId is known. Group chats open the group profile.
            if (currentRoom == null || "private".equals(currentRoom.getType())) {
                if (targetUserId != null) {
                    Intent intent = new Intent(this, UserProfileActivity.class);
                    intent.putExtra("user_id", targetUserId);
                    
                    // Profile extras come from the room's target user when there is one, otherwise
                    // from this screen's intent extras.
                    if (currentRoom != null && currentRoom.getTargetUser() != null) {
                        intent.putExtra("nickname", currentRoom.getTargetUser().getNickname());
                        intent.putExtra("username", currentRoom.getTargetUser().getUsername());
                        intent.putExtra("avatar", currentRoom.getTargetUser().getAvatar());
                        intent.putExtra("remark", currentRoom.getTargetUser().getRemark());
                    } else {
                        // Fallback to intent extras if available
                        intent.putExtra("nickname", getIntent().getStringExtra("target_user_name"));
                        intent.putExtra("avatar", getIntent().getStringExtra("target_user_avatar"));
                    }
                    startActivity(intent);
                }
            } else {
                if (currentRoom != null) {
                    Intent intent = new Intent(this, GroupProfileActivity.class);
                    intent.putExtra("room_id", currentRoom.getId());
                    intent.putExtra("room_name", currentRoom.getName());
                    intent.putExtra("room_avatar", currentRoom.getAvatar());
                    startActivity(intent);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls need a peer id, so this does nothing in groups opened by room id. The display name
     * comes from the room's target user, or else from the current toolbar title.
     */
    private void startVoiceCall() {
        if (targetUserId == null) return;
        
        String targetName = "User";
        String targetAvatar = null;
        if (currentRoom != null && currentRoom.getTargetUser() != null) {
            targetName = currentRoom.getTargetUser().getNickname();
            targetAvatar = currentRoom.getTargetUser().getAvatar();
        } else if (getSupportActionBar() != null) {
            targetName = getSupportActionBar().getTitle().toString();
        }

        com.landanex.android.webrtc.VoiceCallActivity.startCall(this, targetUserId, targetName, targetAvatar);
    }

    private void updateUIWithRoom(ChatRoom room) {
        // A private chat opened by room id learns its peer here, for the call and the profile.
        if (targetUserId == null && room != null && "private".equals(room.getType()) && room.getTargetUser() != null) {
            targetUserId = room.getTargetUser().getUserID();
        }
        // Tells the adapter whether the room is a group, then refreshes the options menu and the
        // title for the new room.
        if (adapter != null) {
            boolean isGroup = room != null && !"private".equals(room.getType());
            adapter.setGroupChat(isGroup);
        }
        invalidateOptionsMenu();
        updateTitle();
        
        String avatarUrl = null;
        // Callers pass rooms taken from the service list, so room is not null here. Avatar order:
        // for private rooms, the friend entry first; then the target user's avatar, or the room
        // avatar when there is no target user; then the friend lookup again, which can match a
        // group by its name.
        if ("private".equals(room.getType())) {
            avatarUrl = resolveAvatarFromFriends(room);
        }
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            if (room.getTargetUser() != null) {
                avatarUrl = room.getTargetUser().getAvatar();
            } else {
                avatarUrl = room.getAvatar();
            }
        }
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            avatarUrl = resolveAvatarFromFriends(room);
        }
         
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            String normalizedAvatar = ModernNetworkService.getInstance(this).normalizeMediaUrl(avatarUrl);
            adapter.setTargetAvatarUrl(normalizedAvatar);
        }
    }

    /**
     * Title = room name, or the name from the intent, or the friend's remark, nickname or username
     * for the target user, or the default chat string. Unread counts from all other rooms are
     * added in parentheses.
     */
    private void updateTitle() {
        String baseTitle = null;

        if (currentRoom != null) {
            baseTitle = resolveRoomName(currentRoom);
        } else if (targetUserId != null) {
            // Fallback for direct user chat if room not yet created
            String intentName = getIntent().getStringExtra("target_user_name");
            if (intentName != null) {
                baseTitle = intentName;
            } else {
                List<com.landanex.android.model.User> friends = ModernChatService.getInstance(this).getFriends().getValue();
                if (friends != null) {
                    for (com.landanex.android.model.User u : friends) {
                        if (targetUserId.equals(u.getUserID())) {
                            baseTitle = u.getRemark() != null && !u.getRemark().isEmpty() ? u.getRemark() : u.getNickname();
                            if (baseTitle == null || baseTitle.isEmpty()) {
                                baseTitle = u.getUsername();
                            }
                            break;
                        }
                    }
                }
            }
        }
        
        if (baseTitle == null || baseTitle.isEmpty()) {
            baseTitle = getString(com.landanex.android.R.string.title_chat);
        }
        
        // Calculate total unread count
        int totalUnread = 0;
        List<ChatRoom> rooms = ModernChatService.getInstance(this).getRooms().getValue();
        if (rooms != null) {
            for (ChatRoom r : rooms) {
                // The current room is left out of the unread sum. Example: if the current room has
                // 3 unread and others have 2 and 5, the title reads the name followed by (7). A
                // room with no id matches nothing, so all rooms are counted.
                if (currentRoom != null && r.getId().equals(currentRoom.getId())) {
                    continue; // Exclude current room
                }
                totalUnread += r.getUnreadCount();
            }
        }
        
        String finalTitle = baseTitle;
        if (totalUnread > 0) {
            finalTitle = baseTitle + " (" + totalUnread + ")";
        }
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(finalTitle);
        }
    }

    /**
     * Private rooms resolve to the friend's remark, nickname or username, then the target user's
     * nickname or username, then the room name unless it is Chat, then Chat. Groups resolve to the
     * room remark, then the remark cached in the chat service, then the name, then Group Chat.
     */
    private String resolveRoomName(ChatRoom room) {
        if ("private".equals(room.getType())) {
            String targetId = room.getTargetUser() != null ? room.getTargetUser().getUserID() : null;
            if (targetId == null) {
                targetId = room.getTargetUserId();
            }
            if (targetId != null) {
                List<com.landanex.android.model.User> friends = ModernChatService.getInstance(this).getFriends().getValue();
                if (friends != null) {
                    for (com.landanex.android.model.User u : friends) {
                        if (targetId.equals(u.getUserID())) {
                            if (u.getRemark() != null && !u.getRemark().isEmpty()) {
                                return u.getRemark();
                            }
                            if (u.getNickname() != null && !u.getNickname().isEmpty()) {
                                return u.getNickname();
                            }
                            if (u.getUsername() != null && !u.getUsername().isEmpty()) {
                                return u.getUsername();
                            }
                            break;
                        }
                    }
                }
            }
            if (room.getTargetUser() != null) {
                if (room.getTargetUser().getNickname() != null && !room.getTargetUser().getNickname().isEmpty()) {
                    return room.getTargetUser().getNickname();
                }
                if (room.getTargetUser().getUsername() != null && !room.getTargetUser().getUsername().isEmpty()) {
                    return room.getTargetUser().getUsername();
                }
            }
            String roomName = room.getName();
            if (roomName != null && !roomName.isEmpty() && !"Chat".equals(roomName)) {
                return roomName;
            }
            return "Chat"; // Generic fallback
        } else {
            // Priority 1: Remark/Alias (Group remark in DB)
            String remark = room.getRemark();
            if (remark != null && !remark.isEmpty()) {
                return remark;
            }
            
            String cachedRemark = ModernChatService.getInstance(this).getRoomRemark(room.getId());
            if (cachedRemark != null && !cachedRemark.isEmpty()) {
                return cachedRemark;
            }
            
            // Priority 2: Group Name
            String name = room.getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
            return "Group Chat";
        }
    }

    /**
     * Looks up a peer avatar in the friends list. The id is taken from targetUserId, then the
     * room's target user, then the room's target user id. With no id at all, a friend whose
     * nickname or username equals the room name is used. Returns null when nothing matches or
     * friends are not loaded.
     */
    private String resolveAvatarFromFriends(ChatRoom room) {
        String targetId = targetUserId;
        if ((targetId == null || targetId.isEmpty()) && room.getTargetUser() != null) {
            targetId = room.getTargetUser().getUserID();
        }
        if ((targetId == null || targetId.isEmpty()) && room.getTargetUserId() != null) {
            targetId = room.getTargetUserId();
        }
        if (targetId == null || targetId.isEmpty()) {
            String roomName = room.getName();
            List<com.landanex.android.model.User> friends = ModernChatService.getInstance(this).getFriends().getValue();
            if (roomName != null && !roomName.isEmpty() && friends != null) {
                for (com.landanex.android.model.User u : friends) {
                    if (u == null) continue;
                    if (roomName.equals(u.getNickname()) || roomName.equals(u.getUsername())) {
                        return u.getAvatar();
                    }
                }
            }
            return null;
        }

        List<com.landanex.android.model.User> friends = ModernChatService.getInstance(this).getFriends().getValue();
        if (friends == null || friends.isEmpty()) return null;
        for (com.landanex.android.model.User u : friends) {
            if (u == null) continue;
            if (targetId.equals(u.getUserID())) {
                return u.getAvatar();
            }
        }
        return null;
    }

    /**
     * Adds a reply_to map to an outgoing payload only while a reply target is set. It carries the
     * quoted message's id (empty when null), sender id, content, type (text when null) and a
     * sender name, resolved in the same order as the preview in startReplyMode.
     */
    private void attachReplyInfoIfNeeded(Map<String, Object> data) {
        if (replyingToMessage == null) {
            return;
        }
        Map<String, Object> replyTo = new HashMap<>();
        replyTo.put("message_id", replyingToMessage.getId() != null ? replyingToMessage.getId() : "");
        replyTo.put("user_id", replyingToMessage.getFrom());

        replyTo.put("content", replyingToMessage.getContent());

        String nickname = "User";
        if (replyingToMessage.getFrom() != null && replyingToMessage.getFrom().equals(currentUserId)) {
            com.landanex.android.model.User me = ModernAuthService.getInstance(this).getCurrentUser().getValue();
            nickname = (me != null) ? (me.getNickname() != null && !me.getNickname().isEmpty() ? me.getNickname() : me.getUsername()) : "我";
        } else {
            // Try to find real name from friends list in ModernChatService
            List<com.landanex.android.model.User> friends = ModernChatService.getInstance(this).getFriends().getValue();
            com.landanex.android.model.User senderUser = null;
            if (friends != null) {
                for (com.landanex.android.model.User u : friends) {
                    if (replyingToMessage.getFrom().equals(u.getUserID())) {
                        senderUser = u;
                        break;
                    }
                }
            }

            if (senderUser != null) {
                nickname = senderUser.getNickname() != null && !senderUser.getNickname().isEmpty() ? senderUser.getNickname() : senderUser.getUsername();
            } else if (replyingToMessage.getData() != null && replyingToMessage.getData().containsKey("nickname")) {
                nickname = String.valueOf(replyingToMessage.getData().get("nickname"));
            } else if (currentRoom != null && currentRoom.getTargetUser() != null) {
                // Fallback for private chat
                nickname = currentRoom.getTargetUser().getNickname();
                if (nickname == null || nickname.isEmpty()) {
                    nickname = currentRoom.getTargetUser().getUsername();
                }
            }
        }
        replyTo.put("sender_name", nickname);
        replyTo.put("msg_type", replyingToMessage.getMsgType() != null ? replyingToMessage.getMsgType() : "text");
        data.put("reply_to", replyTo);
    }

    private void handleMentionInput(String text) {
        // Only activate in group chats
        if (rvMentionPicker == null || mentionAdapter == null) return;
        if (currentRoom == null || !"group".equals(currentRoom.getType())) {
            rvMentionPicker.setVisibility(View.GONE);
            return;
        }
        int lastAt = text.lastIndexOf('@');
        if (lastAt == -1) {
            rvMentionPicker.setVisibility(View.GONE);
            return;
        }
        // Show picker only if @ is the last character being typed (no space/newline after)
        String afterAt = text.substring(lastAt + 1);
        if (afterAt.contains(" ") || afterAt.contains("\n")) {
            rvMentionPicker.setVisibility(View.GONE);
            return;
        }
        // Populate adapter
        List<com.landanex.android.model.User> members = ModernChatService.getInstance(this).getCurrentRoomMembers().getValue();
        // Members are requested from the server when none are held. The list updates on a later
        // keystroke, since this call only reads the current value.
        if (members == null || members.isEmpty()) {
            // Lazy-load room members if not cached yet
            ModernSocketService.getInstance(this).fetchRoomMembers(currentRoom.getId());
        }
        // Whether the user is the room's owner or an admin is passed to the filter along with your
        // id. The filter decides what these change.
        boolean isAdmin = "owner".equals(currentRoom.getRole()) || "admin".equals(currentRoom.getRole());
        if (members == null) members = new ArrayList<>();
        mentionAdapter.filterMembers(members, afterAt, isAdmin, currentUserId);
        boolean show = mentionAdapter.getItemCount() > 0;
        rvMentionPicker.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void insertMention(com.landanex.android.model.User user, boolean isAtAll) {
        String currentText = etMessage.getText().toString();
        int lastAt = currentText.lastIndexOf('@');
        if (lastAt >= 0) {
            currentText = currentText.substring(0, lastAt);
        }
        if (isAtAll) {
            etMessage.setText(currentText + "@全体成员 ");
            // Add all room members as mentioned
            List<com.landanex.android.model.User> members = ModernChatService.getInstance(this).getCurrentRoomMembers().getValue();
            if (members != null) {
                for (com.landanex.android.model.User m : members) {
                    if (!currentUserId.equals(m.getUserID())) {
                        pendingMentionedUserIDs.add(m.getUserID());
                    }
                }
            }
        } else {
            String name = user.getNickname() != null && !user.getNickname().isEmpty() ? user.getNickname() : user.getUsername();
            // setText runs afterTextChanged again. The trailing space makes handleMentionInput
            // hide the picker, and the line after this one also hides it directly.
            etMessage.setText(currentText + "@" + name + " ");
            pendingMentionedUserIDs.add(user.getUserID());
        }
        etMessage.setSelection(etMessage.getText().length());
        rvMentionPicker.setVisibility(View.GONE);
    }

    /**
     * Sends the trimmed input as text; an empty input is ignored. The message is added locally
     * whether or not the socket accepted it. On failure it is added as failed and the input and
     * reply target are kept. On success the input is cleared, the reply ends, the message is
     * marked sent and the list scrolls down.
     */
    private void sendMessage() {
        String content = etMessage.getText().toString().trim();
        if (content.isEmpty()) return;

        ChatMessage chatMsg = new ChatMessage();
        String localId = "temp_text_" + System.currentTimeMillis();
        chatMsg.setId(localId);
        chatMsg.setContent(content);
        chatMsg.setMsgType("text");
        chatMsg.setStatus("sending");
        chatMsg.setTimestamp(System.currentTimeMillis());
        
        Map<String, Object> data = new HashMap<>();
        data.put("client_msg_id", localId);
        attachReplyInfoIfNeeded(data);
        chatMsg.setData(data);

        chatMsg.setFrom(ModernAuthService.getInstance(this).getCurrentUser().getValue() != null ? 
            ModernAuthService.getInstance(this).getCurrentUser().getValue().getUserID() : "");

        boolean sent = false;
        if (currentRoom != null) {
            // A private room without a target user id is reported and not sent, so the message
            // ends up in the list as failed.
            if ("private".equals(currentRoom.getType())) {
                if (currentRoom.getTargetUser() != null && currentRoom.getTargetUser().getUserID() != null) {
                    String targetId = currentRoom.getTargetUser().getUserID();
                    chatMsg.setTo(targetId);
                    sent = ModernSocketService.getInstance(this).sendPrivateMessageWithIdAndData(targetId, content, localId, data);
                } else {
                    android.widget.Toast.makeText(this, "Error: Target user not found", android.widget.Toast.LENGTH_SHORT).show();
                }
            } else {
                String targetRoomId = currentRoom.getId();
                chatMsg.setTo(targetRoomId);
                // The queued mention ids are copied and cleared before the send, so they are used
                // once whether or not the send succeeds.
                List<String> mentioned = new ArrayList<>(pendingMentionedUserIDs);
                pendingMentionedUserIDs.clear();
                sent = ModernSocketService.getInstance(this).sendGroupMessageWithIdAndData(targetRoomId, content, localId, data, mentioned);
            }
        } else if (targetUserId != null) {
            chatMsg.setTo(targetUserId);
            sent = ModernSocketService.getInstance(this).sendPrivateMessageWithIdAndData(targetUserId, content, localId, data);
        } else {
            android.widget.Toast.makeText(this, "Error: Room not loaded", android.widget.Toast.LENGTH_SHORT).show();
        }

        if (!sent) {
            chatMsg.setStatus("failed");
        }

        if (sent) {
            etMessage.setText("");
            cancelReplyMode();
        }

        // Added after the send so the final status is known first. markLocalMessageSent runs only
        // once the message is in the list.
        ModernChatService.getInstance(this).addLocalMessage(chatMsg);

        if (sent) {
            ModernChatService.getInstance(this).markLocalMessageSent(chatMsg.getId());
            if (adapter != null && adapter.getItemCount() > 0) {
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
            // In private rooms the latest 30 messages are fetched again 500 ms after a successful
            // send.
            if (currentRoom != null && "private".equals(currentRoom.getType())) {
                // Re-fetch recent history shortly after sending
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ModernSocketService.getInstance(this).fetchChatHistory(currentRoom.getId(), 30, null);
                }, 500);
            }
        }
    }

    /**
     * True when one of the last three items is visible, or when there is nothing to measure: no
     * adapter, another layout manager, or at most one item. Example: with 50 items, a last visible
     * position of 47 or more counts as at the bottom.
     */
    private boolean shouldAutoScroll() {
        if (recyclerView == null || adapter == null) return true;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) return true;
        int count = adapter.getItemCount();
        if (count <= 1) return true;
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int lastVisible = llm.findLastVisibleItemPosition();
        return lastVisible >= count - 3;
    }

    /**
     * Lets the messages observer follow the bottom for your own new messages even when you have
     * scrolled up.
     */
    private boolean isLastMessageFromMe() {
        if (adapter == null) return false;
        ChatMessage last = adapter.getLastMessage();
        if (last == null) return false;
        return currentUserId != null && currentUserId.equals(last.getFrom());
    }

    /**
     * Hides the keyboard using the focused view's window token. With nothing focused there is no
     * token to use, so nothing happens.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        // Marks the room read on every return to the screen, using the same debounce as incoming
        // messages.
        super.onResume();
        // Send read receipt event when entering the chat detail activity
        scheduleMarkRead();
        registerScreenshotObserver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the observer lives only while the screen is
        // resumed.
        unregisterScreenshotObserver();
    }

    /**
     * Cancels any pending read receipt, a recording still running and a voice clip still playing,
     * then clears the service's current room.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingReadRunnable != null) {
            readReceiptHandler.removeCallbacks(pendingReadRunnable);
            pendingReadRunnable = null;
        }
        if (isRecording) cancelRecording();
        if (adapter != null) adapter.stopVoice();
        ModernChatService.getInstance(this).setCurrentRoom(null);
    }

    /**
     * Watches the external images collection, including child URIs, and sends a screenshot event
     * when a new image's file path contains screenshot, in any case. The guard prevents a second
     * registration.
     */
    private void registerScreenshotObserver() {
        if (screenshotObserver != null) return;
        screenshotObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri == null) return;
                long now = System.currentTimeMillis();
                // The one-second window is stamped before the path is checked, so any image change
                // during that second is ignored, screenshot or not.
                if (now - lastScreenshotTime < 1000) return;
                lastScreenshotTime = now;
                try {
                    // Reads the DATA column, the file path, of the changed row. Query failures,
                    // for example from missing storage permission, are swallowed so they do not
                    // crash the main thread.
                    Cursor cursor = getContentResolver().query(uri, new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        cursor.close();
                        if (path != null && path.toLowerCase().contains("screenshot")) {
                            sendScreenshotNotify();
                        }
                    } else if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception ignored) {
                }
            }
        };
        getContentResolver().registerContentObserver(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                screenshotObserver
        );
    }

    private void unregisterScreenshotObserver() {
        if (screenshotObserver != null) {
            getContentResolver().unregisterContentObserver(screenshotObserver);
            screenshotObserver = null;
        }
    }

    /**
     * Sends a screenshot event with the room id over the socket. roomId is preferred, then the
     * current room's id, and without either nothing is sent.
     */
    private void sendScreenshotNotify() {
        String targetRoomId = roomId != null ? roomId : (currentRoom != null ? currentRoom.getId() : null);
        if (targetRoomId == null || targetRoomId.isEmpty()) return;
        ModernSocketService chatSocket = ModernSocketService.getInstance(this);
        if (chatSocket == null) return;
        try {
            Map<String, Object> json = new HashMap<>();
            json.put("type", "screenshot");
            json.put("room_id", targetRoomId);
            chatSocket.send(json);
        } catch (Exception ignored) {
        }
    }

    /**
     * True only when the last message has a sender and that sender is not you. An empty list, a
     * null tail or a null sender give false.
     */
    private boolean hasIncomingTailMessage(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return false;
        ChatMessage tail = messages.get(messages.size() - 1);
        if (tail == null) return false;
        String from = tail.getFrom();
        return from != null && !from.equals(currentUserId);
    }

    /**
     * Debounces read receipts. A receipt goes out at once if the last one was more than a second
     * ago, otherwise after 220 ms, and a newer call replaces one still pending. Example: marks at
     * t = 0 and then calls at 500 and 600 send one receipt, at 820. The room id is captured when
     * the receipt is scheduled.
     */
    private void scheduleMarkRead() {
        final String targetRoomId = getActiveRoomId();
        if (targetRoomId == null || targetRoomId.trim().isEmpty()) return;

        long now = System.currentTimeMillis();
        long delay = (now - lastReadMarkAt > 1000L) ? 0L : 220L;

        if (pendingReadRunnable != null) {
            readReceiptHandler.removeCallbacks(pendingReadRunnable);
        }
        pendingReadRunnable = () -> {
            ModernSocketService.getInstance(this)
                    .markRead(targetRoomId, null);
            // The timestamp is taken when the receipt actually goes out, so the next call is
            // measured from the real send.
            lastReadMarkAt = System.currentTimeMillis();
            pendingReadRunnable = null;
        };
        readReceiptHandler.postDelayed(pendingReadRunnable, delay);
    }

    /**
     * Wires the input row. Typing switches between mic and send and feeds the mention picker. The
     * mic button starts a recording after the permission check, or cancels the running one. The
     * chronometer swaps in the send button after a second of recording.
     */
    private void setupInputListeners() {
        if (etMessage != null) {
            etMessage.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateSendButtonVisibility();
                }

                @Override
                public void afterTextChanged(android.text.Editable s) {
                    handleMentionInput(s.toString());
                }
            });
        }

        if (btnMic != null) {
            btnMic.setOnClickListener(v -> {
                if (isRecording) {
                    cancelRecording();
                } else {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Without permission the recording is not started here.
                        // onRequestPermissionsResult starts it if the user grants access.
                        ActivityCompat.requestPermissions(this, 
                            new String[]{Manifest.permission.RECORD_AUDIO}, 
                            PERMISSION_REQ_RECORD_AUDIO);
                    } else {
                        startRecording();
                    }
                }
            });
        }

        if (chronometer != null) {
            chronometer.setOnChronometerTickListener(chronometer -> {
                // Update UI every second
                if (android.os.SystemClock.elapsedRealtime() - chronometer.getBase() >= 1000) {
                   // Switch from mic to send button
                   if (btnSend != null && btnSend.getVisibility() != View.VISIBLE) {
                       // After the first second, send replaces the mic and cancel button, so from
                       // then on the visible control stops the recording and sends it.
                       btnSend.setVisibility(View.VISIBLE);
                       if (btnMic != null) btnMic.setVisibility(View.GONE);
                   }
                }
            });
        }
    }

    /**
     * While recording, the mic button is shown (it is the cancel button then) and send is hidden.
     * Otherwise send shows only when the trimmed text is not empty, and the mic shows when it is.
     */
    private void updateSendButtonVisibility() {
        if (isRecording) {
             if (btnSend != null) btnSend.setVisibility(View.GONE);
             if (btnMic != null) btnMic.setVisibility(View.VISIBLE);
        } else {
            boolean hasText = etMessage != null && etMessage.getText().toString().trim().length() > 0;
            if (btnSend != null) btnSend.setVisibility(hasText ? View.VISIBLE : View.GONE);
            if (btnMic != null) btnMic.setVisibility(hasText ? View.GONE : View.VISIBLE);
        }
    }

    private void startRecording() {
        try {
            // createTempFile gives each recording a unique name in the cache directory, using the
            // voice_ prefix and .m4a suffix.
            File audioFile = File.createTempFile("voice_", ".m4a", getCacheDir());
            audioFilePath = audioFile.getAbsolutePath();
            
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start. Calling them in another order throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(audioFilePath);
            
            mediaRecorder.prepare();
            mediaRecorder.start();
            
            isRecording = true;
            
            // Hide the text input while recording
            if (etMessage != null) {
                // INVISIBLE rather than GONE keeps the input's space in the row. The chronometer
                // is shown in its place.
                etMessage.setVisibility(View.INVISIBLE); 
            }
            
            if (chronometer != null) {
                chronometer.setVisibility(View.VISIBLE);
                // The base is set to now, and the tick listener measures elapsed time against it.
                chronometer.setBase(android.os.SystemClock.elapsedRealtime());
                chronometer.start();
            }

            if (btnMic != null) {
                btnMic.setImageResource(R.drawable.ic_close_white); 
                btnMic.setBackgroundResource(R.drawable.bg_mic_red);
                // A null tint shows the white close icon on the red background as drawn.
                btnMic.setImageTintList(null); // Disable global black tint for white X
            }
             
            if (btnSend != null) btnSend.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            android.widget.Toast.makeText(this, "无法开始录音", android.widget.Toast.LENGTH_SHORT).show();
            isRecording = false;
            // A recorder that failed to start still holds the microphone until released.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    private void cancelRecording() {
        stopRecording(false);
    }
    
    private void stopAndSendRecording() {
        stopRecording(true);
    }
    
    /**
     * stop() can throw when recording is stopped almost at once. The exception is swallowed and
     * the recorder released and dropped either way, and with send true the file is still handed
     * to the upload.
     */
    private void stopRecording(boolean send) {
        // The chronometer and button state are reset below even when there was no recorder.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaRecorder.release();
            }
            mediaRecorder = null;
        }
        
        if (chronometer != null) {
            chronometer.stop();
        }
        
        isRecording = false;
        
        // Restore UI
        if (etMessage != null) {
            etMessage.setVisibility(View.VISIBLE);
        }
        
        if (chronometer != null) {
             chronometer.setVisibility(View.GONE);
        }
        
        // Restore UI
        if (btnMic != null) {
            // Puts back the icon, background and black tint that startRecording replaced.
            btnMic.setImageResource(R.drawable.ic_mic_hollow); // Back to hollow icon
            btnMic.setBackgroundResource(R.drawable.bg_circle_button); // Back to transparent-ish
            btnMic.setImageTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.BLACK)); // Restore tint
        }

        // Called after isRecording is false, so the buttons follow the input text again.
        updateSendButtonVisibility(); 
        
        if (send && audioFilePath != null) {
            uploadVoiceMessage(audioFilePath);
        } else {
             // Delete file if cancelled
             if (audioFilePath != null) {
                 new File(audioFilePath).delete();
             }
        }
        // Cleared on both paths, so a second stop cannot upload or delete the same file twice.
        audioFilePath = null;
    }
    
    /**
     * Runs on the UI thread from stopRecording. It reads the clip length, adds a temporary audio
     * message pointing at the local file with the duration in its data, uploads the file, and on
     * success calls sendVoiceMessage; on error it shows a toast and marks the message failed. A
     * missing file is dropped silently.
     */
    private void uploadVoiceMessage(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) return;
        
        // Extract duration using MediaMetadataRetriever
        long duration = 0;
        try {
            android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
            mmr.setDataSource(filePath);
            String durationStr = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                // The duration is given in milliseconds and truncated to whole seconds. Example:
                // 2500 ms becomes 2 s, and 800 ms becomes 0, which the next check raises to 1.
                duration = Long.parseLong(durationStr) / 1000; // ms -> s
            }
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (duration == 0) duration = 1; // Minimum 1s
        final long finalDuration = duration;
        
        String tempId = "temp_voice_" + System.currentTimeMillis();
        
        // Local temporary message
        ChatMessage chatMsg = new ChatMessage();
        chatMsg.setId(tempId);
        chatMsg.setContent(android.net.Uri.fromFile(file).toString());
        chatMsg.setMsgType("audio");
        chatMsg.setStatus("sending");
        chatMsg.setTimestamp(System.currentTimeMillis());
        
        // Sender and recipient
        chatMsg.setFrom(ModernAuthService.getInstance(this).getCurrentUser().getValue() != null ? 
            ModernAuthService.getInstance(this).getCurrentUser().getValue().getUserID() : "");
        if (currentRoom != null) {
            if ("private".equals(currentRoom.getType()) && currentRoom.getTargetUser() != null) {
                chatMsg.setTo(currentRoom.getTargetUser().getUserID());
            } else {
                chatMsg.setTo(currentRoom.getId());
            }
        } else if (targetUserId != null && !targetUserId.isEmpty()) {
            chatMsg.setTo(targetUserId);
        }
        
        Map<String, Object> data = new HashMap<>();
        data.put("client_msg_id", tempId);
        data.put("duration", duration); // Set duration for local rendering
        attachReplyInfoIfNeeded(data);
        
        chatMsg.setData(data);
        
        // Add to local list via ChatService directly
        ModernChatService.getInstance(this).addLocalMessage(chatMsg);
        if (adapter != null && adapter.getItemCount() > 0) {
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
        
        // Upload
        com.landanex.android.network.ModernNetworkService.getInstance(this).uploadAudio(file, new com.landanex.android.network.ModernNetworkService.UploadCallback() {
            @Override
            public void onSuccess(String audioUrl) {
                runOnUiThread(() -> sendVoiceMessage(audioUrl, tempId, finalDuration));
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    android.widget.Toast.makeText(ChatDetailActivity.this, "Voice upload failed: " + error, android.widget.Toast.LENGTH_SHORT).show();
                    ModernChatService.getInstance(ChatDetailActivity.this).updateLocalMessageStatus(tempId, "failed");
                });
            }
        });
    }
    
    /**
     * Reads the temporary message's data back so reply_to goes out with it, and sends to the group
     * or to the peer. The duration is sent both as its own argument and inside the content.
     */
    private void sendVoiceMessage(String audioUrl, String tempId, long duration) {
        ModernChatService.getInstance(this).updateLocalMessageStatus(tempId, "sending");
        
        // Get original data to preserve reply info
        Map<String, Object> originalData = null;
        List<ChatMessage> currentMessages = ModernChatService.getInstance(this).getCurrentMessages().getValue();
        if (currentMessages != null) {
            for (ChatMessage m : currentMessages) {
                if (tempId.equals(m.getId())) {
                    originalData = m.getData();
                    break;
                }
            }
        }

        // Duration is appended to the content as a "#dur=" suffix
        String finalContent = audioUrl + "#dur=" + duration;
        
        boolean sent = false;
        if (currentRoom != null && !"private".equals(currentRoom.getType())) {
            sent = ModernSocketService.getInstance(this).sendGroupVoiceMessage(currentRoom.getId(), finalContent, tempId, duration, originalData);
        } else {
            String targetId = targetUserId;
            if ((targetId == null || targetId.isEmpty()) && currentRoom != null && currentRoom.getTargetUser() != null) {
                targetId = currentRoom.getTargetUser().getUserID();
            }
            if (targetId != null && !targetId.isEmpty()) {
                sent = ModernSocketService.getInstance(this).sendPrivateVoiceMessage(targetId, finalContent, tempId, duration, originalData);
            } else {
                sent = false;
            }
        }
        
        if (sent) {
            // Update local message content to include #dur for self-display
            ModernChatService.getInstance(this).updateLocalMessageContent(tempId, finalContent);
            ModernChatService.getInstance(this).markLocalMessageSent(tempId);
        } else {
            ModernChatService.getInstance(this).updateLocalMessageStatus(tempId, "failed");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the microphone request from the mic button is handled here. An empty result array,
        // as when the request is interrupted, is treated as a denial.
        if (requestCode == PERMISSION_REQ_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                android.widget.Toast.makeText(this, "需要录音权限才能发送语音消息", android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Request code shared by the permission request and its result handler.
     */
    private static final int PERMISSION_REQ_RECORD_AUDIO = 200;
    
    /**
     * Prefers roomId and falls back to the current room's id, treating blank values as missing. It
     * stays null while only a room without an id exists, so no read receipt can be sent before the
     * real room is known.
     */
    private String getActiveRoomId() {
        if (roomId != null && !roomId.trim().isEmpty()) {
            return roomId;
        }
        if (currentRoom != null && currentRoom.getId() != null && !currentRoom.getId().trim().isEmpty()) {
            return currentRoom.getId();
        }
        return null;
    }

    /**
     * Lists the readers of one message. Each item is a map with user_id and read_time and possibly
     * nickname and avatar. The adapter keeps the list it is given rather than a copy.
     */
    private class ReadUsersAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<ReadUsersAdapter.ViewHolder> {
        private List<Map<String, Object>> users;

        public ReadUsersAdapter(List<Map<String, Object>> users) {
            this.users = users;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_menu_read_user, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A missing user_id becomes an empty string. Such a row still shows, but clicking it
            // opens nothing.
            Map<String, Object> item = users.get(position);
            String readUserId = item.containsKey("user_id") ? String.valueOf(item.get("user_id")) : "";
            long readTime = 0;
            // read_time can be a number or a numeric string. Anything that fails to parse, and a
            // missing or zero value, falls back to the current time.
            if (item.containsKey("read_time")) {
                try {
                    Object val = item.get("read_time");
                    if (val instanceof Number) {
                        readTime = ((Number) val).longValue();
                    } else if (val instanceof String) {
                        readTime = Long.parseLong((String) val);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (readTime == 0) readTime = System.currentTimeMillis();

            com.landanex.android.model.User user = null;
            // Try the friends list first
            if (adapter != null) {
                // The friends list is tried first, because it carries remarks. Room members are
                // the fallback.
                user = findFriendFromService(readUserId);
            }

            // Fallback to current room members
            if (user == null) {
                List<com.landanex.android.model.User> members = ModernChatService.getInstance(ChatDetailActivity.this).getCurrentRoomMembers().getValue();
                if (members != null) {
                    for (com.landanex.android.model.User m : members) {
                        if (readUserId.equals(m.getUserID())) {
                            user = m;
                            break;
                        }
                    }
                }
            }

            String displayName = "";
            String avatarName = "";
            String avatarUrl = null;

            if (user != null) {
                // A known user is shown by remark, nickname or username, in that order. The
                // generated avatar uses the nickname or username, so a private remark does not
                // change it.
                displayName = user.getRemark() != null && !user.getRemark().isEmpty() ? user.getRemark() 
                            : (user.getNickname() != null && !user.getNickname().isEmpty() ? user.getNickname() : user.getUsername());
                avatarName = user.getNickname() != null && !user.getNickname().isEmpty() ? user.getNickname() : user.getUsername();
                avatarUrl = user.getAvatar();
            } else {
                String tempName = item.containsKey("nickname") ? String.valueOf(item.get("nickname")) : null;
                // An unknown user shows the map's nickname unless it is blank or the literal
                // string null. In that case the raw user id is shown.
                if (tempName == null || tempName.trim().isEmpty() || "null".equals(tempName)) {
                    tempName = readUserId;
                }
                displayName = tempName;
                avatarName = tempName;
                if (item.containsKey("avatar") && item.get("avatar") != null) {
                    avatarUrl = String.valueOf(item.get("avatar"));
                }
            }

            holder.tvName.setText(displayName);

            // Format read time
            java.util.Calendar now = java.util.Calendar.getInstance();
            java.util.Calendar readDate = java.util.Calendar.getInstance();
            // Values below 10,000,000,000 are taken as seconds and multiplied by 1000. Example:
            // 1,700,000,000 becomes 1,700,000,000,000 ms, while a millisecond value around 1.7 ×
            // 10^12 is used as it is.
            readDate.setTimeInMillis(readTime < 10000000000L ? readTime * 1000L : readTime);

            // Today's reads show a today label with the time. Any other day shows the full date
            // and time in the default locale.
            boolean isToday = now.get(java.util.Calendar.YEAR) == readDate.get(java.util.Calendar.YEAR) &&
                    now.get(java.util.Calendar.DAY_OF_YEAR) == readDate.get(java.util.Calendar.DAY_OF_YEAR);

            java.text.SimpleDateFormat sdfTime = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
            java.text.SimpleDateFormat sdfDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
            
            String timeStr;
            if (isToday) {
                timeStr = "今天 " + sdfTime.format(readDate.getTime());
            } else {
                timeStr = sdfDate.format(readDate.getTime());
            }
            holder.tvTime.setText(timeStr);

            if (avatarUrl != null && !avatarUrl.isEmpty() && !"null".equals(avatarUrl)) {
                String normalizedUrl = com.landanex.android.network.ModernNetworkService.getInstance(ChatDetailActivity.this).normalizeMediaUrl(avatarUrl);
                com.bumptech.glide.Glide.with(ChatDetailActivity.this)
                        .load(normalizedUrl)
                        .placeholder(com.landanex.android.utils.AvatarGenerator.generate(ChatDetailActivity.this, avatarName))
                        .error(com.landanex.android.utils.AvatarGenerator.generate(ChatDetailActivity.this, avatarName))
                        .circleCrop()
                        .into(holder.ivAvatar);
            } else {
                // The clear cancels any load still pending from this recycled row. Without it, a
                // late image could overwrite the generated avatar.
                com.bumptech.glide.Glide.with(ChatDetailActivity.this).clear(holder.ivAvatar);
                holder.ivAvatar.setImageDrawable(com.landanex.android.utils.AvatarGenerator.generate(ChatDetailActivity.this, avatarName));
            }

            final com.landanex.android.model.User finalUser = user;
            // Opens the reader's profile. The extras come from the resolved user when one was
            // found, otherwise from the map's nickname and avatar.
            holder.itemView.setOnClickListener(v -> {
                if (readUserId != null && !readUserId.isEmpty()) {
                    Intent intent = new Intent(ChatDetailActivity.this, UserProfileActivity.class);
                    intent.putExtra("user_id", readUserId);
                    if (finalUser != null) {
                        intent.putExtra("nickname", finalUser.getNickname());
                        intent.putExtra("username", finalUser.getUsername());
                        intent.putExtra("avatar", finalUser.getAvatar());
                        intent.putExtra("remark", finalUser.getRemark());
                    } else if (item != null) {
                        if (item.containsKey("nickname")) {
                            intent.putExtra("nickname", String.valueOf(item.get("nickname")));
                        }
                        if (item.containsKey("avatar")) {
                            intent.putExtra("avatar", String.valueOf(item.get("avatar")));
                        }
                    }
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
            android.widget.ImageView ivAvatar;
            android.widget.TextView tvName;
            android.widget.TextView tvTime;

            ViewHolder(View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.iv_read_user_avatar);
                tvName = itemView.findViewById(R.id.tv_read_user_name);
                tvTime = itemView.findViewById(R.id.tv_read_user_time);
            }
        }
    }
}
