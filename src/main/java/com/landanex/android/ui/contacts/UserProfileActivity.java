/*
 * Shows one user's profile from intent extras and lets the viewer message, add, rename, block or
 * remove that user. onCreate reads the extras into fields and draws them with updateUI. When the
 * username is missing but an id is present, it fetches the user by id and redraws after the reply.
 * It then chooses the bottom button by checking whether the id is the signed-in user or appears in
 * the chat service's current friend list. The options menu, shown only for friends, opens a popup
 * whose actions send socket messages and, after a successful send, change the same fields the
 * screen is drawn from.
 */
package com.landanex.android.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.landanex.android.R;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.utils.AvatarGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProfileActivity extends BaseActivity {

    /**
     * These fields start from the intent extras and are the single source updateUI and displayName
     * read. username, nickname and avatar may be filled in by the search reply, remark by
     * updateRemark, and isBlocked by toggleBlock.
     */
    private String userId;
    private String nickname;
    private String username;
    private String avatar;
    private String remark;
    /**
     * Comes only from the is_blocked extra, which is false when absent, and is flipped locally
     * after each successful block or unblock send.
     */
    private boolean isBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // 设置状态栏为白色背景，深色文字
        getWindow().setStatusBarColor(getColor(android.R.color.white));
        // OR-ing in the light-status-bar flag keeps any visibility flags already set while asking
        // for dark icons that stay readable on the white bar.
        int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // 获取传递的数据
        userId = getIntent().getStringExtra("user_id");
        nickname = getIntent().getStringExtra("nickname");
        username = getIntent().getStringExtra("username");
        avatar = getIntent().getStringExtra("avatar");
        remark = getIntent().getStringExtra("remark");
        isBlocked = getIntent().getBooleanExtra("is_blocked", false);

        // 设置Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("用户资料");
        }
        // The toolbar arrow is routed to onBackPressed so it behaves the same as the system back
        // action.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // 初始化视图
        Button btnSendMessage = findViewById(R.id.btn_send_message);

        // 填充数据
        updateUI();

        // Fetch missing user info if needed
        if ((username == null || username.isEmpty() || "null".equals(username))
                && (userId != null && !userId.isEmpty() && !"null".equals(userId))) {

            // Fetch fresh user info
            com.landanex.android.network.ModernNetworkService.getInstance(this).getApiService()
                    .searchUser(userId).enqueue(new retrofit2.Callback<com.landanex.android.model.ApiResponse<com.landanex.android.model.User>>() {
                        @Override
                        public void onResponse(retrofit2.Call<com.landanex.android.model.ApiResponse<com.landanex.android.model.User>> call, retrofit2.Response<com.landanex.android.model.ApiResponse<com.landanex.android.model.User>> response) {
                            // The reply is used only with a successful HTTP status, a success flag
                            // and non-null data; otherwise, as in onFailure, the screen keeps
                            // showing the raw id. The username is always replaced, while nickname
                            // and avatar are filled only when absent, so values passed in the
                            // intent win.
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess() && response.body().getData() != null) {
                                com.landanex.android.model.User user = response.body().getData();
                                // Update local vars
                                username = user.getUsername();
                                if (nickname == null || nickname.isEmpty() || "null".equals(nickname)) {
                                    nickname = user.getNickname();
                                }
                                if (avatar == null || avatar.isEmpty() || "null".equals(avatar)) {
                                    avatar = user.getAvatar();
                                }

                                // runOnUiThread keeps the view update on the main thread whichever
                                // thread delivers the callback; a screen already closed is left
                                // alone.
                                runOnUiThread(() -> {
                                    if (!isDestroyed()) updateUI();
                                });
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<com.landanex.android.model.ApiResponse<com.landanex.android.model.User>> call, Throwable t) {
                            // Ignore error, keep existing ID display
                        }
                    });
        }

        // 隐藏发消息按钮如果是自己
        String meId = com.landanex.android.service.ModernAuthService.getInstance(this).getUserId();
        // On the signed-in user's own profile the button is hidden, and the early return skips the
        // friend check and all click wiring.
        if (meId != null && meId.equals(userId)) {
            btnSendMessage.setVisibility(View.GONE);
            return;
        }

        // 检查是否是好友
        List<User> friends = com.landanex.android.service.ModernChatService.getInstance(this).getFriends().getValue();
        // Friendship is read once from the chat service's last-known friend list. If that list is
        // still null, the user counts as not a friend and gets the add button, and the result is
        // not rechecked while the screen stays open.
        boolean isFriend = false;
        if (friends != null) {
            for (User friend : friends) {
                if (userId != null && userId.equals(friend.getUserID())) {
                    isFriend = true;
                    break;
                }
            }
        }

        if (isFriend) {
            btnSendMessage.setText("发消息");
            btnSendMessage.setOnClickListener(v -> {
                Intent intent = new Intent(this,
                        com.landanex.android.ui.chat.ChatDetailActivity.class);
                intent.putExtra("target_user_id", userId);
                // The chat title adds the remark in parentheses; for example, nickname "Amy" with
                // remark "Sis" gives "Amy(Sis)". A missing remark or the text "null" leaves just
                // the display name.
                String finalName = displayName();
                intent.putExtra("target_user_name",
                        (remark != null && !remark.isEmpty() && !"null".equals(remark)) ? (finalName + "(" + remark + ")") : finalName);
                intent.putExtra("target_user_avatar", avatar);
                startActivity(intent);
            });
        } else {
            btnSendMessage.setText("添加好友");
            btnSendMessage.setOnClickListener(v -> showAddFriendDialog());
        }
    }

    /**
     * Builds the add-friend bottom sheet. Sending hands the request to the socket service, and the
     * toast and button change follow at once without waiting for any reply.
     */
    private void showAddFriendDialog() {
        // Use Material Design BottomSheetDialog
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(
                this, R.style.BottomSheetDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.dialog_add_friend, null);
        dialog.setContentView(view);

        // Transparent background behind the sheet content
        if (view.getParent() != null) {
            ((View) view.getParent()).setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        EditText etGreeting = view.findViewById(R.id.et_greeting);
        Button btnSend = view.findViewById(R.id.btn_send_request);

        tvCancel.setOnClickListener(v -> dialog.dismiss());

        btnSend.setOnClickListener(v -> {
            String greeting = etGreeting.getText().toString().trim();
            // A greeting that is empty or only whitespace is replaced by a default text, so the
            // request always carries some greeting.
            if (greeting.isEmpty()) {
                greeting = "我是...";
            }

            // Send request via socket
            com.landanex.android.service.ModernSocketService.getInstance(this).addFriend(userId, greeting);

            Toast.makeText(this, "好友申请已发送", Toast.LENGTH_SHORT).show();

            // Also update UI button to "已发送申请"
            Button btnSendMessage = findViewById(R.id.btn_send_message);
            if (btnSendMessage != null) {
                btnSendMessage.setEnabled(false);
                btnSendMessage.setText("已发送申请");
            }

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * The nickname, else the username, else "User"; missing values and the text "null" are skipped.
     */
    private String displayName() {
        // For example, nickname "null" with username "amy01" yields "amy01", and both missing
        // yields "User".
        return (nickname != null && !nickname.isEmpty() && !"null".equals(nickname)) ? nickname
                : ((username != null && !username.isEmpty() && !"null".equals(username)) ? username : "User");
    }

    /**
     * Looks the views up on each call, so it can run both at creation and later from the search
     * callback. With remark "Sis" and only username "amy01", the title is "amy01(Sis)" and the id
     * line is "ID: amy01". Without a username, the id line shows the raw user id.
     */
    private void updateUI() {
        ImageView ivAvatar = findViewById(R.id.iv_avatar);
        TextView tvNickname = findViewById(R.id.tv_nickname);
        TextView tvUsername = findViewById(R.id.tv_username);

        // 昵称显示逻辑: 昵称 > 用户名 > User
        String finalName = displayName();
        tvNickname.setText((remark != null && !remark.isEmpty() && !"null".equals(remark))
                ? (finalName + "(" + remark + ")") : finalName);

        // ID 显示逻辑: 有用户名显示 "ID: 用户名"，否则显示 "ID: " + UUID
        if (username != null && !username.isEmpty() && !"null".equals(username)) {
            tvUsername.setText("ID: " + username);
        } else {
            tvUsername.setText("ID: " + userId);
        }

        // The generated avatar is built from the display name without the remark, and it shows
        // during loading and on load error.
        if (avatar != null && !avatar.isEmpty() && !"null".equals(avatar)) {
            String fullAvatarUrl = ModernNetworkService.getInstance(this).normalizeMediaUrl(avatar);
            Glide.with(this)
                    .load(fullAvatarUrl)
                    .placeholder(AvatarGenerator.generate(this, finalName))
                    .error(AvatarGenerator.generate(this, finalName))
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            ivAvatar.setImageDrawable(AvatarGenerator.generate(this, finalName));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Repeats the friend-list check from onCreate. Non-friends get no items inflated, so the
        // more action never appears for them.
        List<User> friends = com.landanex.android.service.ModernChatService.getInstance(this).getFriends().getValue();
        boolean isFriend = false;
        if (friends != null) {
            for (User friend : friends) {
                if (userId != null && userId.equals(friend.getUserID())) {
                    isFriend = true;
                    break;
                }
            }
        }

        if (isFriend) {
            getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_more) {
            // Find the anchor view if possible, or fall back to the toolbar
            View anchor = findViewById(R.id.action_more);
            if (anchor == null) {
                anchor = findViewById(R.id.toolbar);
            }
            showCustomPopupMenu(anchor);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCustomPopupMenu(View anchor) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_menu_user_profile, null);

        // 140 dp is converted to pixels; at density 3.0 the popup is 420 px wide.
        int width = (int) (140 * getResources().getDisplayMetrics().density);
        int height = android.widget.FrameLayout.LayoutParams.WRAP_CONTENT;

        // Passing true makes the popup focusable, so back presses and outside taps close it. The
        // transparent background leaves the popup layout to draw its own shape.
        android.widget.PopupWindow popupWindow = new android.widget.PopupWindow(popupView, width, height, true);
        popupWindow.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setElevation(16);

        // Enable outside touch to dismiss
        popupWindow.setOutsideTouchable(true);

        TextView tvSetRemark = popupView.findViewById(R.id.tv_set_remark);
        TextView tvBlock = popupView.findViewById(R.id.tv_block);
        TextView tvDelete = popupView.findViewById(R.id.tv_delete_friend);

        // The label follows the local isBlocked flag, so it reflects the intent extra or the last
        // successful toggle on this screen.
        tvBlock.setText(isBlocked ? "移出黑名单" : "加入黑名单");

        // Each action closes the popup before opening its dialog or sending, so the popup does not
        // stay above what follows.
        tvSetRemark.setOnClickListener(v -> {
            popupWindow.dismiss();
            showSetRemarkDialog();
        });

        tvBlock.setOnClickListener(v -> {
            popupWindow.dismiss();
            toggleBlock();
        });

        tvDelete.setOnClickListener(v -> {
            popupWindow.dismiss();
            showDeleteConfirmDialog();
        });

        // Toolbar fallback: show at the top right; otherwise drop down from the anchor
        if (anchor.getId() == R.id.toolbar) {
            // The offsets 20 and 140 are raw pixels from the top-end corner of the window and are
            // not scaled by density.
            popupWindow.showAtLocation(anchor, android.view.Gravity.TOP | android.view.Gravity.END, 20, 140);
        } else {
            popupWindow.showAsDropDown(anchor, 0, 0);
        }
    }

    private void showSetRemarkDialog() {
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        // The container gets 24 dp of padding at the sides, half that on top and none below; at
        // density 2.0 that is 48 px at the sides and 24 px on top.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);

        final EditText input = new EditText(this);
        input.setHint("请输入备注");
        // Apply background to input to give it a border/rounded look
        input.setBackgroundResource(R.drawable.bg_input_field_round);
        input.setPadding(
                (int) (12 * getResources().getDisplayMetrics().density),
                (int) (12 * getResources().getDisplayMetrics().density),
                (int) (12 * getResources().getDisplayMetrics().density),
                (int) (12 * getResources().getDisplayMetrics().density));
        input.setTextSize(16);

        // The current remark is prefilled with the cursor placed at its end, so the user can
        // append to it or delete from it.
        if (remark != null) {
            input.setText(remark);
            input.setSelection(remark.length());
        }

        container.addView(input);

        // On confirm, the text is trimmed and passed to updateRemark even when it is empty, so
        // clearing the field sends an empty remark.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("设置备注")
                .setView(container)
                .setPositiveButton("确定", (dialog, which) -> updateRemark(input.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }

    private void updateRemark(String newRemark) {
        // The message carries type, friend_id and remark. The local remark and the title change
        // only when send returns true. The title is rebuilt here without calling updateUI, for
        // example as "amy01(Sis)", and without brackets when the new remark is empty.
        Map<String, String> data = new HashMap<>();
        data.put("type", "update_remark");
        data.put("friend_id", userId);
        data.put("remark", newRemark);

        boolean sent = com.landanex.android.service.ModernSocketService.getInstance(this).send(data);
        if (sent) {
            remark = newRemark; // Update locally
            Toast.makeText(this, "备注已更新", Toast.LENGTH_SHORT).show();
            // Update UI immediately
            String finalName = displayName();
            if (remark != null && !remark.isEmpty()) {
                finalName += "(" + remark + ")";
            }
            TextView tvNickname = findViewById(R.id.tv_nickname);
            if (tvNickname != null) {
                tvNickname.setText(finalName);
            }
        } else {
            Toast.makeText(this, "操作失败，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteConfirmDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("删除好友")
                .setMessage("确定要删除该好友吗？")
                .setPositiveButton("删除", (dialog, which) -> deleteFriend())
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteFriend() {
        // After a successful send, the screen requests a fresh friend list so other screens can
        // drop this user, and then closes. If the send fails, the screen stays open with a toast.
        Map<String, String> data = new HashMap<>();
        data.put("type", "delete_friend");
        data.put("target_user_id", userId);

        boolean sent = com.landanex.android.service.ModernSocketService.getInstance(this).send(data);
        if (sent) {
            Toast.makeText(this, "已删除好友", Toast.LENGTH_SHORT).show();
            // Refresh friends list
            com.landanex.android.service.ModernSocketService.getInstance(this).fetchFriends();
            finish();
        } else {
            Toast.makeText(this, "操作失败，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleBlock() {
        // The action is chosen from the current flag. isBlocked flips only after send succeeds, so
        // the popup label matches the last accepted request. For example, starting unblocked sends
        // block_user, and the next popup offers removal from the blacklist.
        String action = isBlocked ? "unblock_user" : "block_user";

        Map<String, String> data = new HashMap<>();
        data.put("type", action);
        data.put("target_user_id", userId);

        boolean sent = com.landanex.android.service.ModernSocketService.getInstance(this).send(data);
        if (sent) {
            isBlocked = !isBlocked;
            String msg = isBlocked ? "已加入黑名单" : "已移出黑名单";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            // Refresh friends list to sync the blocked status
            com.landanex.android.service.ModernSocketService.getInstance(this).fetchFriends();
        } else {
            Toast.makeText(this, "操作失败，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }
}
