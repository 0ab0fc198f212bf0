/*
 * Serves as the logged-in home screen and sends the user to LoginActivity when no stored token
 * exists. A bottom navigation bar swaps the chat list, contacts and settings fragments into one
 * container. currentFragmentId records the selected tab and decides the toolbar title, whether the
 * add button shows, and which tab is restored after recreation. On the chat tab, the custom title
 * shows the socket connection state and the total unread count, and it is recomputed whenever
 * either LiveData changes. The add popup opens a friend search dialog or the group picker. Startup
 * also requests notification permission and guides the user to the overlay and background pop-up
 * permissions.
 */
package com.landanex.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.model.SocketMessage;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.ui.chat.ChatDetailActivity;
import com.landanex.android.ui.chat.ChatListFragment;
import com.landanex.android.ui.contacts.ContactsFragment;
import com.landanex.android.ui.settings.SettingsFragment;

import java.util.List;

/**
 * 主 Activity
 * 使用 Fragment 架构和 ModernXXXService
 */
public class MainActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Must match the fragment actually shown. updateChatTitle and onPrepareOptionsMenu both act
     * only when it equals navigation_chat.
     */
    private int currentFragmentId = R.id.navigation_chat; // 追踪当前显示的主页 Fragment
    private static final String KEY_CURRENT_TAB = "current_tab";
    private SocketMessage lastOfferMessage;

    private android.widget.LinearLayout layoutCustomTitle;
    private android.widget.ProgressBar progressLoading;
    private android.widget.TextView tvToolbarTitle;
    /**
     * Kept so the asynchronous search callbacks can reach the dialog's views. Each new dialog
     * replaces it, so callbacks always see the most recent dialog.
     */
    private AlertDialog addFriendDialog; // 记录添加好友弹窗
    private static final int PERMISSION_REQUEST_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检查登录状态
        ModernNetworkService networkService = ModernNetworkService.getInstance(this);
        String token = networkService.getToken();
        // This runs before setContentView, so the early return skips inflating the layout and
        // registering observers. finish() keeps this activity out of the back stack behind the
        // login screen.
        if (token == null || token.isEmpty()) {
            // 未登录，跳转登录页
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // 检查通知权限 (Android 13+)
        checkNotificationPermission();

        // 检查更新
        com.landanex.android.utils.AppUpdateChecker updateChecker = new com.landanex.android.utils.AppUpdateChecker(this);
        updateChecker.check();

        // 初始化认证服务
        ModernAuthService.getInstance(this);
        
        // 检查并重新注册JPush Token（如果需要）
        if (getApplication() instanceof com.landanex.android.UxImApplication) {
            ((com.landanex.android.UxImApplication) getApplication()).checkAndRegisterJPushToken();
        }

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The built-in title is hidden so that layout_custom_title can show the chat title
            // with its spinner. The other tabs set the toolbar title directly instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        layoutCustomTitle = findViewById(R.id.layout_custom_title);
        progressLoading = findViewById(R.id.progress_loading);
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title);

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);

        // 设置底部导航图标和文字颜色（选中时变蓝）
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{-android.R.attr.state_checked}
        };
        int[] colors = new int[]{
            getColor(R.color.primary_blue),  // 选中时蓝色
            getColor(R.color.text_secondary)  // 未选中时灰色
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        bottomNavigation.setItemIconTintList(colorStateList);
        bottomNavigation.setItemTextColor(colorStateList);

        // 底部导航切换
        bottomNavigation.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            // Stored before invalidateOptionsMenu and updateChatTitle run, because both read it.
            // Otherwise the menu and title would reflect the previous tab.
            currentFragmentId = itemId;
            invalidateOptionsMenu(); // 刷新菜单

            // 设置背景色
            if (itemId == R.id.navigation_settings) {
                toolbar.setBackgroundColor(getColor(R.color.bg_settings));
                getWindow().setStatusBarColor(getColor(R.color.bg_settings));
            } else {
                toolbar.setBackgroundColor(getColor(R.color.surface_white));
                getWindow().setStatusBarColor(getColor(R.color.surface_white));
            }

            Fragment fragment = null;

            // Each selection creates a new fragment instance and replace discards the old one, so
            // a tab's view state is not kept across switches.
            if (itemId == R.id.navigation_chat) {
                fragment = new ChatListFragment();
                layoutCustomTitle.setVisibility(android.view.View.VISIBLE);
                toolbar.setTitle(""); // 清空默认标题
                updateChatTitle();
            } else if (itemId == R.id.navigation_contacts) {
                fragment = new ContactsFragment();
                layoutCustomTitle.setVisibility(android.view.View.GONE);
                toolbar.setTitle(R.string.nav_contacts);
            } else if (itemId == R.id.navigation_settings) {
                fragment = new SettingsFragment();
                layoutCustomTitle.setVisibility(android.view.View.GONE);
                toolbar.setTitle(R.string.nav_settings);
            }

            if (fragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .commit();
            }

            // Returning true tells the navigation view to mark the tapped item as selected.
            return true;
        });

        // 默认显示聊天列表
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new ChatListFragment())
                    .commit();
            // The title text is not set here; it is filled in when the observers below receive
            // values from their LiveData.
            layoutCustomTitle.setVisibility(android.view.View.VISIBLE);
            toolbar.setTitle("");
        } else {
            // Recreated, e.g. on rotation: the tab shown before is selected again, which sets its
            // toolbar, title and menu as a tap on it does.
            bottomNavigation.setSelectedItemId(savedInstanceState.getInt(KEY_CURRENT_TAB, R.id.navigation_chat));
        }

        // 监听 Socket 连接状态
        ModernSocketService.getInstance(this).isConnected().observe(this, isConnected -> {
            updateChatTitle();
        });

        // 监听会话变化以更新未读数
        ModernChatService.getInstance(this).getRooms().observe(this, rooms -> {
            updateChatTitle();
        });
        
        // 检查后台弹窗和悬浮窗权限 (提示引导)
        checkBackgroundPermissions();
    }

    /**
     * 检查后台权限
     */
    private void checkBackgroundPermissions() {
        // 1. 检查悬浮窗权限
        if (!com.landanex.android.utils.PermissionUtils.checkOverlayPermission(this)) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("开启通话权限")
                    .setMessage("为了确保您在后台也能收到语音通话邀请，请开启“悬浮窗”或“后台弹出界面”权限。")
                    .setPositiveButton("去开启", (dialog, which) -> {
                        com.landanex.android.utils.PermissionUtils.requestOverlayPermission(this);
                    })
                    .setNegativeButton("取消", null)
                    .show();
            // Only one prompt is shown per start. While the overlay permission is missing, the
            // background reminder waits for a later onCreate.
            return; // 一次只弹一个
        }
        
        // 2. 后台弹出界面权限引导，只提示一次，通过 SharedPreferences 记录是否提示过
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // The flag is saved as soon as the dialog is shown, whatever the user chooses. The
        // reminder therefore appears once for as long as the app's preferences are kept.
        if (!prefs.getBoolean("bg_perm_reminded", false)) {
            com.landanex.android.utils.PermissionUtils.showBackgroundPermissionDialog(this);
            prefs.edit().putBoolean("bg_perm_reminded", true).apply();
        }
    }

    /**
     * 更新聊天标题状态
     */
    private void updateChatTitle() {
        // The custom title is hidden on the other tabs, so updates are skipped there. Selecting
        // the chat tab calls this method again.
        if (currentFragmentId != R.id.navigation_chat) return;

        Boolean isConnected = ModernSocketService.getInstance(this).isConnected().getValue();
        // A null connection state counts as disconnected and shows the spinner with "加载中".
        if (isConnected == null || !isConnected) {
            progressLoading.setVisibility(android.view.View.VISIBLE);
            tvToolbarTitle.setText("加载中");
            return;
        }

        // 已连接，只显示“消息”，不需要转圈
        progressLoading.setVisibility(android.view.View.GONE);

        // 计算总未读数
        int totalUnread = 0;
        java.util.List<ChatRoom> rooms = ModernChatService.getInstance(this).getRooms().getValue();
        if (rooms != null) {
            // Rooms with unread counts of 2, 0 and 5 give "消息(7)". A null list, an empty list, or
            // all zeros give plain "消息".
            for (ChatRoom room : rooms) {
                totalUnread += room.getUnreadCount();
            }
        }

        if (totalUnread > 0) {
            tvToolbarTitle.setText("消息(" + totalUnread + ")");
        } else {
            tvToolbarTitle.setText("消息");
        }
    }


    /**
     * 检查通知权限 (Android 13+)
     */
    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
        // older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (grantResults.length <= 0 || grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                android.widget.Toast.makeText(this, "需要通知权限才能接收消息提醒", android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // 使用自定义视图作为 MenuItem 的 ActionView
        MenuItem item = menu.findItem(R.id.action_add);
        if (item != null) {
            android.view.View actionView = item.getActionView();
            if (actionView != null) {
                // The add item uses a custom action view, so taps on it arrive here and open the
                // popup.
                actionView.setOnClickListener(v -> showCustomPopupMenu(v));
            }
        }

        return true;
    }

    /**
     * 显示自定义样式的弹出菜单
     */
    private void showCustomPopupMenu(android.view.View anchor) {
        android.view.View popupView = android.view.LayoutInflater.from(this).inflate(R.layout.popup_menu_add, null);

        // 设置宽度为 100dp (根据屏幕密度计算)
        int widthDp = 100;
        // Converts 100 dp to pixels, and the cast truncates. For example, a density of 2.75 gives
        // 275 px.
        int widthPx = (int) (widthDp * getResources().getDisplayMetrics().density);

        android.widget.PopupWindow popupWindow = new android.widget.PopupWindow(
                popupView,
                widthPx,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                true // Focusable
        );

        // 设置背景 (透明，避免遮挡圆角)
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setElevation(16f); // 增加阴影

        // 设置外部点击消失
        popupWindow.setOutsideTouchable(true);

        // 菜单项点击事件
        popupView.findViewById(R.id.tv_add_friend).setOnClickListener(v -> {
            // The popup is dismissed before the dialog or activity opens, so it does not stay over
            // the new window.
            popupWindow.dismiss();
            showAddFriendDialog();
        });

        popupView.findViewById(R.id.tv_create_group).setOnClickListener(v -> {
            popupWindow.dismiss();
            showCreateGroupDialog();
        });

        // 显示在锚点下方
        popupWindow.showAsDropDown(anchor, 0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back and falls back to the chat tab if it is absent.
        outState.putInt(KEY_CURRENT_TAB, currentFragmentId);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 切换到消息 Tab 时显示 + 号
        boolean show = (currentFragmentId == R.id.navigation_chat);
        MenuItem item = menu.findItem(R.id.action_add);
        if (item != null) {
            // The add button is shown only on the chat tab. Tab switches call
            // invalidateOptionsMenu so that this runs again.
            item.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_add 的点击由 ActionView 的弹出菜单处理
        return super.onOptionsItemSelected(item);
    }

    private void showAddFriendDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_search_friend, null);
        builder.setView(view);

        EditText etUsername = view.findViewById(R.id.et_search_username);
        Button btnSearch = view.findViewById(R.id.btn_search);

        btnSearch.setOnClickListener(v -> {
            String username = etUsername.getText().toString().trim();
            if (username.isEmpty()) {
                Toast.makeText(this, R.string.error_username_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // 显示加载状态
            LinearLayout layoutResult = view.findViewById(R.id.layout_search_result);
            TextView tvNotFound = view.findViewById(R.id.tv_not_found);
            // Before each request, the result row is hidden and the not-found text is reused as
            // the "正在搜索..." status.
            if (layoutResult != null) layoutResult.setVisibility(View.GONE);
            if (tvNotFound != null) {
                tvNotFound.setText("正在搜索...");
                tvNotFound.setVisibility(View.VISIBLE);
            }

            // 调用 API 搜索
            ModernNetworkService.getInstance(this)
                    .getApiService()
                    .searchUser(username)
                    .enqueue(new retrofit2.Callback<ApiResponse<User>>() {
                        @Override
                        public void onResponse(retrofit2.Call<ApiResponse<User>> call,
                                               retrofit2.Response<ApiResponse<User>> response) {
                            runOnUiThread(() -> {
                                // A result counts only when the HTTP call succeeded, the body
                                // exists and its success flag is set. Any other response, or a
                                // body with null data, is shown as "未找到该用户".
                                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                    User foundUser = response.body().getData();
                                    updateSearchDialog(foundUser);
                                } else {
                                    updateSearchDialog(null);
                                }
                            });
                        }

                        @Override
                        public void onFailure(retrofit2.Call<ApiResponse<User>> call, Throwable t) {
                            runOnUiThread(() -> {
                                // If the dialog was closed while the request was pending, the
                                // failure message is dropped.
                                if (addFriendDialog != null && addFriendDialog.isShowing()) {
                                    TextView tv = addFriendDialog.findViewById(R.id.tv_not_found);
                                    if (tv != null) {
                                        tv.setText("搜索失败: " + t.getMessage());
                                        tv.setVisibility(View.VISIBLE);
                                    }
                                    LinearLayout layout = addFriendDialog.findViewById(R.id.layout_search_result);
                                    if (layout != null) layout.setVisibility(View.GONE);
                                }
                            });
                        }
                    });

            // 隐藏键盘
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden straight after the request is queued, without waiting for the
            // response.
            imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
        });

        builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss());

        addFriendDialog = builder.create();
        addFriendDialog.show();
    }

    private void updateSearchDialog(User foundUser) {
        // Results that arrive after the dialog was closed are ignored.
        if (addFriendDialog == null || !addFriendDialog.isShowing()) return;

        LinearLayout layoutResult = addFriendDialog.findViewById(R.id.layout_search_result);
        TextView tvNotFound = addFriendDialog.findViewById(R.id.tv_not_found);

        if (foundUser == null) {
            layoutResult.setVisibility(View.GONE);
            tvNotFound.setText("未找到该用户");
            tvNotFound.setVisibility(View.VISIBLE);
        } else {
            layoutResult.setVisibility(View.VISIBLE);
            tvNotFound.setVisibility(View.GONE);

            ImageView ivAvatar = addFriendDialog.findViewById(R.id.iv_user_avatar);
            TextView tvName = addFriendDialog.findViewById(R.id.tv_user_name);
            Button btnAction = addFriendDialog.findViewById(R.id.btn_action);

            // The nickname is shown when it is present and non-empty; otherwise the username is
            // shown.
            String displayName = (foundUser.getNickname() != null && !foundUser.getNickname().isEmpty())
                    ? foundUser.getNickname()
                    : foundUser.getUsername();
            tvName.setText(displayName);

            // Glide 加载头像
            if (foundUser.getAvatar() != null && !foundUser.getAvatar().isEmpty()) {
                Glide.with(this)
                        .load(foundUser.getAvatar())
                        .placeholder(R.drawable.bg_avatar_placeholder)
                        .error(R.drawable.bg_avatar_placeholder)
                        .circleCrop()
                        .into(ivAvatar);
            } else {
                ivAvatar.setImageResource(R.drawable.bg_avatar_placeholder);
            }

            // 检查是否已经是好友
            List<User> friends = ModernChatService.getInstance(this).getFriends().getValue();
            boolean isFriend = false;
            if (friends != null) {
                for (User f : friends) {
                    if (f.getUserID().equals(foundUser.getUserID())) {
                        isFriend = true;
                        break;
                    }
                }
            }

            // 配置按钮
            if (isFriend) {
                btnAction.setText("查看");
                btnAction.setOnClickListener(v -> {
                    // Opens the chat with this user, passing the ID, the displayed name and the
                    // avatar as extras.
                    addFriendDialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, ChatDetailActivity.class);
                    intent.putExtra("target_user_id", foundUser.getUserID());
                    intent.putExtra("target_user_name", displayName);
                    intent.putExtra("target_user_avatar", foundUser.getAvatar());
                    startActivity(intent);
                });
            } else {
                btnAction.setText("添加");
                btnAction.setOnClickListener(v -> {
                    // 使用 ModernSocketService 发送添加好友请求
                    ModernSocketService.getInstance(this).addFriend(foundUser.getUserID());
                    Toast.makeText(this, R.string.success_request_sent, Toast.LENGTH_SHORT).show();
                    // The request is sent over the socket with no confirmation awaited. Disabling
                    // the button stops the same result from sending it twice.
                    btnAction.setEnabled(false);
                    btnAction.setText("已发送");
                });
            }
        }
    }

    private void showCreateGroupDialog() {
        // 获取好友列表
        List<User> friends = ModernChatService.getInstance(this).getFriends().getValue();
        // A friends list that has not loaded yet is treated the same as an empty one, so group
        // creation is blocked until at least one friend is cached.
        if (friends == null || friends.isEmpty()) {
            Toast.makeText(this, "你需要先添加好友才能创建群组", Toast.LENGTH_SHORT).show();
            return;
        }

        // 直接跳转到创建群组页面
        Intent intent = new Intent(this, com.landanex.android.ui.chat.CreateGroupPickerActivity.class);
        startActivity(intent);
    }

}
