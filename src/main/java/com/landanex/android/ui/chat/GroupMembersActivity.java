/*
 * Shows the current room's members, owners first and then admins, and lets an owner or admin
 * long-press a member to get a popup of allowed actions. The list and title come from the
 * current-room-members LiveData of ModernChatService. A fetch through ModernSocketService is
 * requested only when that data is empty, and again after a successful admin change. Permission
 * checks read the signed-in user's role from the last loaded list. Admin changes go through a REST
 * call, and removals go through the socket service after a confirmation dialog.
 */
package com.landanex.android.ui.chat;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.User;
import com.landanex.android.network.ApiService;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupMembersActivity extends BaseActivity {

    private String roomId;
    private GroupMemberListAdapter listAdapter;
    /**
     * This list is replaced, never edited in place, on each emission, and getCurrentUserRole
     * searches it. So permissions follow the latest member list.
     */
    private List<User> currentMembers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);

        // White status bar with dark icons
        getWindow().setStatusBarColor(Color.WHITE);
        // The light-status-bar flag is ORed in so the other system UI flags already set are kept.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // room_id is used by the initial fetch, setAdmin and the removal call.
        roomId = getIntent().getStringExtra("room_id");
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        TextView tvTitle = findViewById(R.id.toolbar_title);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        RecyclerView rvMembers = findViewById(R.id.rv_members_list);
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        listAdapter = new GroupMemberListAdapter();
        listAdapter.setOnItemLongClickListener((view, user) -> handleMemberLongClick(view, user));
        rvMembers.setAdapter(listAdapter);

        ModernChatService.getInstance(this).getCurrentRoomMembers().observe(this, members -> {
            if (members != null) {
                // The copy keeps the sort from reordering the LiveData's own list. Sorting by
                // descending weight turns [member A, owner B, admin C] into [B, C, A]. The sort is
                // stable, so equal roles keep their incoming order.
                this.currentMembers = new ArrayList<>(members);
                Collections.sort(currentMembers, (u1, u2) -> {
                    int w1 = getRoleWeight(u1.getRole());
                    int w2 = getRoleWeight(u2.getRole());
                    return Integer.compare(w2, w1);
                });
                listAdapter.setMembers(currentMembers);
                tvTitle.setText("群聊成员 (" + currentMembers.size() + ")");
            }
        });

        // If members are already held, observe() delivers them, so no fetch is needed.
        if (ModernChatService.getInstance(this).getCurrentRoomMembers().getValue() == null ||
            ModernChatService.getInstance(this).getCurrentRoomMembers().getValue().isEmpty()) {
            ModernSocketService.getInstance(this).fetchRoomMembers(roomId);
        }
    }

    private void handleMemberLongClick(View view, User user) {
        String myId = ModernAuthService.getInstance(this).getUserId();
        String myRole = getCurrentUserRole(myId);

        // These checks compare exactly, so only the lowercase strings "owner" and "admin" open the
        // menu. A user not found in the list counts as "member" and gets nothing.
        if (!"owner".equals(myRole) && !"admin".equals(myRole)) return;
        // No actions are offered on your own row.
        if (user.getUserID().equals(myId)) return;

        String targetRole = user.getRole();
        boolean canSetAdmin = false;
        boolean canRemoveAdmin = false;
        boolean canRemoveMember = false;

        // An owner can demote and remove an admin, or promote and remove a member or a user with
        // no role. An admin can only remove a member or a user with no role. Every other pairing,
        // such as any action on the owner, grants nothing.
        if ("owner".equals(myRole)) {
            if ("admin".equals(targetRole)) {
                canRemoveAdmin = true;
                canRemoveMember = true;
            } else if ("member".equals(targetRole) || targetRole == null) {
                canSetAdmin = true;
                canRemoveMember = true;
            }
        } else if ("admin".equals(myRole)) {
            if ("member".equals(targetRole) || targetRole == null) {
                canRemoveMember = true;
            }
        }

        // With no allowed action the popup is never built.
        if (!canSetAdmin && !canRemoveAdmin && !canRemoveMember) return;

        View popupView = getLayoutInflater().inflate(R.layout.popup_menu_group_member, null);
        // The popup is focusable, and it has a background and accepts outside touches, so a tap
        // outside it dismisses it.
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(8f);

        TextView tvSetAdmin = popupView.findViewById(R.id.tv_set_admin);
        TextView tvRemoveAdmin = popupView.findViewById(R.id.tv_remove_admin);
        TextView tvRemoveMember = popupView.findViewById(R.id.tv_remove_member);
        View dividerSetAdmin = popupView.findViewById(R.id.divider_set_admin);
        View dividerRemoveAdmin = popupView.findViewById(R.id.divider_remove_admin);

        // Only the allowed rows are made visible here. Each click closes the popup before it acts.
        if (canSetAdmin) {
            tvSetAdmin.setVisibility(View.VISIBLE);
            tvSetAdmin.setOnClickListener(v -> {
                popupWindow.dismiss();
                setAdmin(user, true);
            });
        }
        if (canRemoveAdmin) {
            tvRemoveAdmin.setVisibility(View.VISIBLE);
            tvRemoveAdmin.setOnClickListener(v -> {
                popupWindow.dismiss();
                setAdmin(user, false);
            });
        }
        if (canRemoveMember) {
            tvRemoveMember.setVisibility(View.VISIBLE);
            tvRemoveMember.setOnClickListener(v -> {
                popupWindow.dismiss();
                confirmRemoveMember(user);
            });
        }

        // canSetAdmin and canRemoveAdmin are never both true, so at most one of the two dividers
        // is shown.
        if ((canSetAdmin && canRemoveMember)) dividerSetAdmin.setVisibility(View.VISIBLE);
        if ((canRemoveAdmin && canRemoveMember)) dividerRemoveAdmin.setVisibility(View.VISIBLE);

        // 60dp in pixels, rounded down after multiplying. For a 1080 px wide row at density 3, the
        // offset is 540 − 180 = 360 px; at density 2.75 the subtraction uses 165 px.
        int xOff = (view.getWidth() / 2) - (int) (60 * getResources().getDisplayMetrics().density);
        // The negative y offset lifts the popup to the row's middle; a 200 px row gives -100.
        popupWindow.showAsDropDown(view, xOff, -view.getHeight() / 2);
    }

    /**
     * The body sends room_id, target_user_id and is_admin. On success the members are fetched
     * again, so the badges and sort order update through the observer.
     */
    private void setAdmin(User targetUser, boolean isAdmin) {
        ApiService apiService = ModernNetworkService.getInstance(this).getApiService();
        Map<String, Object> body = new HashMap<>();
        body.put("room_id", roomId);
        body.put("target_user_id", targetUser.getUserID());
        body.put("is_admin", isAdmin);

        apiService.setAdmin(body).enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(GroupMembersActivity.this, isAdmin ? "已设为管理员" : "已移除管理员", Toast.LENGTH_SHORT).show();
                    ModernSocketService.getInstance(GroupMembersActivity.this).fetchRoomMembers(roomId);
                } else {
                    // A reply with a body but no success shows the server's message. A reply with
                    // no body shows a fixed text.
                    String msg = response.body() != null ? response.body().getMessage() : "操作失败";
                    Toast.makeText(GroupMembersActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                Toast.makeText(GroupMembersActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void confirmRemoveMember(User targetUser) {
        new AlertDialog.Builder(this)
                .setTitle("移除成员")
                .setMessage("确定要将 " + getDisplayName(targetUser) + " 移出群聊吗？")
                .setPositiveButton("移除", (dialog, which) -> {
                    // The member list is not changed here. It changes only when the observed
                    // LiveData emits a new list.
                    ModernSocketService.getInstance(this).removeRoomMember(roomId, targetUser.getUserID());
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Returns "member" when the list is null, when the id is absent, or when the stored role is
     * null. So before members load, long presses offer nothing.
     */
    private String getCurrentUserRole(String userId) {
        if (currentMembers == null) return "member";
        for (User u : currentMembers) {
            if (u.getUserID().equals(userId)) {
                return u.getRole() != null ? u.getRole() : "member";
            }
        }
        return "member";
    }

    /**
     * Uses the same remark, nickname, username order as the row names.
     */
    private String getDisplayName(User user) {
        if (user.getRemark() != null && !user.getRemark().isEmpty()) return user.getRemark();
        if (user.getNickname() != null && !user.getNickname().isEmpty()) return user.getNickname();
        return user.getUsername();
    }

    /**
     * Matches case-insensitively for sorting only. A null or unknown role weighs 0, the same as
     * "member".
     */
    private int getRoleWeight(String role) {
        if (role == null) return 0;
        switch (role.toLowerCase()) {
            case "owner": return 2;
            case "admin": return 1;
            default: return 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
