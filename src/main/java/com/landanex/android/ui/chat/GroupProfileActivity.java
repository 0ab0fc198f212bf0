/*
 * Shows a group chat's settings screen: header with name, description and avatar, the group
 * remark, a grid of member tiles and a menu to leave or dissolve the group. Room and member data
 * come from two ModernChatService LiveData streams that onCreate observes; the rooms stream fills
 * currentRoom and the header, and the members stream rebuilds the grid. Permission checks read
 * currentRoom first and fall back to the current user's role in the members list while it is still
 * null. Leaving calls the leaveRoom API and, on success, returns to MainActivity.
 */
package com.landanex.android.ui.chat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.landanex.android.MainActivity;
import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.ui.contacts.UserProfileActivity;
import com.landanex.android.utils.AvatarGenerator;

import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Group Profile screen.
 * - Shows group name, description and avatar
 * - Displays member summary and a grid of member avatars
 * - Room remark (tap to edit)
 */
public class GroupProfileActivity extends BaseActivity {

    /**
     * Room key from the "room_id" extra; it selects the room from the rooms list and is forwarded
     * to every screen opened from here.
     */
    private String roomId;
    private String roomName;
    private String roomAvatar;
    /**
     * The ChatRoom whose id equals roomId, or null until one is found; isAdmin, isCurrentUserOwner
     * and the remark lookup all branch on it.
     */
    private ChatRoom currentRoom;

    /**
     * Receives the trimmed, role-sorted tile list from the members observer, including the
     * sentinel invite/remove tiles.
     */
    private GroupMemberAdapter memberAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);

        // Set Status Bar to light grey (#ECECEC) with dark status bar icons
        getWindow().setStatusBarColor(Color.parseColor("#ECECEC"));
        // Existing UI flags are read and OR-ed so adding the light-status-bar flag keeps whatever
        // was already set.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // Get from intent
        roomId = getIntent().getStringExtra("room_id");
        // Name and avatar extras are only used for the header when no matching ChatRoom is found.
        roomName = getIntent().getStringExtra("room_name");
        roomAvatar = getIntent().getStringExtra("room_avatar");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        // Set custom title
        TextView title = findViewById(R.id.toolbar_title);
        title.setText("群设置");
        
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        findViewById(R.id.iv_more).setOnClickListener(v -> showMoreMenu(v));

        // Setup Members Grid
        RecyclerView rv = findViewById(R.id.rv_members);
        // Five columns, so the at most 10 tiles built below fill two rows.
        rv.setLayoutManager(new GridLayoutManager(this, 5));
        memberAdapter = new GroupMemberAdapter();
        memberAdapter.setOnItemClickListener(user -> {
            // Tiles are told apart by user ID: "__invite__" and "__remove__" are sentinel Users
            // added by the members observer, any other ID is a real member.
            if ("__invite__".equals(user.getUserID())) {
                Intent intent = new Intent(this, com.landanex.android.ui.chat.MemberPickerActivity.class);
                intent.putExtra("room_id", roomId);
                
                // 传递当前成员ID，用于锁定（不可选）
                java.util.List<User> currentMembers = ModernChatService.getInstance(this).getCurrentRoomMembers().getValue();
                if (currentMembers != null) {
                    java.util.ArrayList<String> memberIds = new java.util.ArrayList<>();
                    for (User u : currentMembers) {
                        memberIds.add(u.getUserID());
                    }
                    intent.putStringArrayListExtra("locked_member_ids", memberIds);
                }
                
                startActivity(intent);
            } else if ("__remove__".equals(user.getUserID())) {
                Intent intent = new Intent(this, RemoveMemberPickerActivity.class);
                intent.putExtra("room_id", roomId);
                startActivity(intent);
            } else {
                // Navigate to user profile
                Intent intent = new Intent(this, UserProfileActivity.class);
                intent.putExtra("user_id", user.getUserID());
                startActivity(intent);
            }
        });
        rv.setAdapter(memberAdapter);
        
        // View all members
        findViewById(R.id.ll_view_all_members).setOnClickListener(v -> {
             Intent intent = new Intent(this, GroupMembersActivity.class);
             intent.putExtra("room_id", roomId);
             startActivity(intent);
        });

        // Observe rooms to update UI
        ModernChatService.getInstance(this).getRooms().observe(this, rooms -> {
            if (rooms == null) return;
            for (ChatRoom r : rooms) {
                if (r.getId().equals(roomId)) {
                    currentRoom = r;
                    updateRoomInfo(r);
                    break;
                }
            }
        });
        
        // Observe members
        ModernChatService.getInstance(this).getCurrentRoomMembers().observe(this, members -> {
            if (members == null) return;
            
            // Sort members by role weight: owner(2) > admin(1) > member(0)
            java.util.List<User> sortedMembers = new java.util.ArrayList<>(members);
            // Sorting by descending weight puts owners, then admins, then everyone else first;
            // Collections.sort is stable, so members of equal weight keep their incoming order.
            Collections.sort(sortedMembers, (u1, u2) -> {
                int w1 = getRoleWeight(u1.getRole());
                int w2 = getRoleWeight(u2.getRole());
                return Integer.compare(w2, w1); // DESC by role
            });

            String currentUserId = ModernAuthService.getInstance(this).getUserId();
            
            // Check admin status: explicit admin OR creator
            boolean isAdmin = false;
            // With a known room, the creator or a room role of "admin"/"owner" counts as admin;
            // this role comparison is case-sensitive, unlike getRoleWeight.
            if (currentRoom != null && currentUserId != null) {
                // Check if current user is the creator
                if (currentUserId.equals(currentRoom.getCreatedBy())) {
                    isAdmin = true;
                } else {
                    // Check if current user is admin/owner from room info
                    if ("admin".equals(currentRoom.getRole()) || "owner".equals(currentRoom.getRole())) {
                        isAdmin = true;
                    }
                }
            } else {
                // Fallback: check from members list
                for(User u : members) {
                    if (currentUserId != null && currentUserId.equals(u.getUserID())) {
                        if ("admin".equals(u.getRole()) || "owner".equals(u.getRole())) {
                            isAdmin = true;
                        }
                        break;
                    }
                }
            }
            
            // Admins get one member slot fewer to make room for the remove tile: admin 8 members +
            // invite + remove = 10 tiles, others 9 members + invite = 10 tiles.
            int limit = isAdmin ? 8 : 9;
            
            // Limit display count
            java.util.List<User> displayList = sortedMembers;
            if (displayList.size() > limit) {
                displayList = new java.util.ArrayList<>(displayList.subList(0, limit));
            }
            
            // Add "+" and "-" buttons
            User addUser = new User();
            addUser.setUserID("__invite__");
            displayList.add(addUser);
            
            if (isAdmin) {
                 User removeUser = new User();
                 removeUser.setUserID("__remove__");
                 displayList.add(removeUser);
            }
            
            memberAdapter.setMembers(displayList);
            
            TextView tvCount = findViewById(R.id.tv_member_count);
            // The count uses the full members list, not the trimmed display list, so a 30-member
            // group still shows 30.
            tvCount.setText("查看" + members.size() + "名群成员");
        });
        
        // Clear cached members and fetch them again
        ModernChatService.getInstance(this).clearCurrentRoomMembers();
        ModernSocketService.getInstance(this).fetchRoomMembers(roomId);

        View groupRemarkCard = findViewById(R.id.card_group_remark);
        TextView groupRemarkView = findViewById(R.id.tv_group_remark);
        // The room's own remark wins; an empty or missing one falls back to the remark
        // ModernChatService stores for roomId, then to an empty string.
        String currentRemark = currentRoom != null ? currentRoom.getRemark() : null;
        if (currentRemark == null || currentRemark.isEmpty()) {
            currentRemark = ModernChatService.getInstance(this).getRoomRemark(roomId);
        }
        groupRemarkView.setText(currentRemark != null ? currentRemark : "");
        // The dialog starts from the remark currently shown; the confirmed value is trimmed and
        // saved even when empty, which clears the remark.
        groupRemarkCard.setOnClickListener(v -> {
            EditText input = new EditText(this);
            input.setText(groupRemarkView.getText());
            new AlertDialog.Builder(this)
                    .setTitle("设置群备注")
                    .setView(input)
                    .setPositiveButton("确定", (d, w) -> {
                        String value = input.getText().toString().trim();
                        ModernChatService.getInstance(this).setRoomRemark(roomId, value);
                        groupRemarkView.setText(value);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // Find room in current rooms livedata if available
        if (ModernChatService.getInstance(this).getRooms().getValue() != null) {
            for (ChatRoom r : ModernChatService.getInstance(this).getRooms().getValue()) {
                if (r.getId().equals(roomId)) {
                    currentRoom = r;
                    updateRoomInfo(r);
                    break;
                }
            }
        }

        // No matching room yet: the header falls back to the intent's name and avatar with
        // placeholder description text.
        if (currentRoom == null) {
            ImageView iv = findViewById(R.id.iv_avatar);
            TextView tvName = findViewById(R.id.tv_name);
            TextView tvDesc = findViewById(R.id.tv_description);

            tvName.setText(roomName);
            tvDesc.setText("暂无群介绍");

            if (roomAvatar != null && !roomAvatar.isEmpty()) {
                String finalUrl = ModernNetworkService.getInstance(this).normalizeMediaUrl(roomAvatar);
                Glide.with(this).load(finalUrl)
                     .placeholder(AvatarGenerator.generate(this, roomName))
                     .error(AvatarGenerator.generate(this, roomName))
                     .circleCrop()
                     .into(iv);
            } else {
                iv.setImageDrawable(AvatarGenerator.generate(this, roomName));
            }
        }
    }
    
    /**
     * Narrower than the admin check: only the creator or an "owner" role counts, so admins see the
     * leave option rather than dissolve. With no room or no user ID it scans the members list for
     * the user's own entry.
     */
    private boolean isCurrentUserOwner() {
        String currentUserId = ModernAuthService.getInstance(this).getUserId();
        if (currentRoom != null && currentUserId != null) {
            if (currentUserId.equals(currentRoom.getCreatedBy()) || "owner".equals(currentRoom.getRole())) {
                return true;
            }
        } else {
            // Fallback to member list check
            java.util.List<User> members = ModernChatService.getInstance(this).getCurrentRoomMembers().getValue();
            if (members != null) {
                 for(User u : members) {
                     if (currentUserId != null && currentUserId.equals(u.getUserID())) {
                         if ("owner".equals(u.getRole())) {
                             return true;
                         }
                         break;
                     }
                 }
            }
        }
        return false;
    }
    
    private void showMoreMenu(View anchor) {
        // Ownership is evaluated each time the menu opens, so the label reflects the latest room
        // and member data.
        boolean isOwner = isCurrentUserOwner();
        
        View menuView = getLayoutInflater().inflate(R.layout.popup_menu_group_profile, null);
        
        // Popup width in dp
        int width = (int) (140 * getResources().getDisplayMetrics().density); // 140dp
        // The final true makes the popup focusable so it takes touches and back presses.
        PopupWindow popupWindow = new PopupWindow(menuView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        
        // A transparent background keeps the custom layout's look while letting outside touches
        // dismiss the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(8.0F);
        
        TextView tvLeave = menuView.findViewById(R.id.tv_leave_group);
        if (isOwner) {
            tvLeave.setText("解散群聊");
        } else {
            tvLeave.setText("退出群聊");
        }
        
        tvLeave.setOnClickListener(v -> {
            popupWindow.dismiss();
            // The popup is dismissed before the confirmation dialog opens so the two never
            // overlap.
            confirmLeaveGroup(isOwner);
        });
        
        // Show the popup dropping down from the anchor.
        popupWindow.showAsDropDown(anchor, -20, 0);
    }
    
    /**
     * Only the wording changes with isOwner; both paths end in the same leaveGroup call.
     */
    private void confirmLeaveGroup(boolean isOwner) {
        String title = isOwner ? "解散群聊" : "退出群聊";
        String message = isOwner ? "确定要解散该群聊吗？解散后所有成员将被移出。" : "确定要退出该群聊吗？";
        String positiveBtn = isOwner ? "解散" : "退出";
        
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveBtn, (dialog, which) -> {
                leaveGroup();
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    private void leaveGroup() {
        // Owners and members hit the same leaveRoom endpoint; the server side decides what leaving
        // means for the owner.
        ModernNetworkService.getInstance(this).getApiService().leaveRoom(roomId).enqueue(new Callback<ApiResponse<Void>>() {
            @Override
            public void onResponse(Call<ApiResponse<Void>> call, Response<ApiResponse<Void>> response) {
                // Success needs a 2xx response, a parsed body and the body's own success flag;
                // anything else shows the server message.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(GroupProfileActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                    // Navigate to Home
                    Intent intent = new Intent(GroupProfileActivity.this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance and
                    // clears the activities above it; finish() closes this one too.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // A missing body, such as an error status with no parseable JSON, falls back
                    // to a generic failure text.
                    String msg = response.body() != null ? response.body().getMessage() : "操作失败";
                    Toast.makeText(GroupProfileActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<Void>> call, Throwable t) {
                 // Transport failures such as no connection land here and show the exception
                 // message.
                 Toast.makeText(GroupProfileActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the toolbar up arrow through the menu path as well as the navigation listener,
        // both going back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the header, remark field and edit permission from one ChatRoom; called from the rooms
     * observer and from the initial lookup in onCreate.
     */
    private void updateRoomInfo(ChatRoom r) {
        TextView tvName = findViewById(R.id.tv_name);
        TextView tvDesc = findViewById(R.id.tv_description);
        ImageView iv = findViewById(R.id.iv_avatar);

        String displayName = r.getName();
        String remark = r.getRemark();
        // Same remark fallback as onCreate: room remark first, then the locally stored one.
        if (remark == null || remark.isEmpty()) {
            remark = ModernChatService.getInstance(this).getRoomRemark(r.getId());
        }
        // A non-empty remark replaces the group name in the header, but the avatar below is still
        // generated from the real name.
        if (remark != null && !remark.isEmpty()) displayName = remark;
        tvName.setText(displayName);
        
        String desc = r.getDescription();
        if (desc == null || desc.isEmpty()) {
            desc = "暂无群介绍";
        }
        tvDesc.setText(desc);
        TextView tvGroupRemark = findViewById(R.id.tv_group_remark);
        // Keeps the remark card in sync with the remark resolved here, overwriting what onCreate
        // set.
        tvGroupRemark.setText(remark != null ? remark : "");

        if (r.getAvatar() != null && !r.getAvatar().isEmpty()) {
            String finalUrl = ModernNetworkService.getInstance(this).normalizeMediaUrl(r.getAvatar());
            Glide.with(this)
                .load(finalUrl)
                .placeholder(AvatarGenerator.generate(this, r.getName()))
                .error(AvatarGenerator.generate(this, r.getName()))
                .circleCrop()
                .into(iv);
        } else {
            iv.setImageDrawable(AvatarGenerator.generate(this, r.getName()));
        }
        
        // Check if current user has permission to edit group info
        String currentUserId = ModernAuthService.getInstance(this).getUserId();
        boolean canEdit = false;
        // Creator or an "admin"/"owner" room role may edit; with no logged-in user ID nobody can.
        if (currentUserId != null) {
            // Check if the current user is the creator of the group
            if (currentUserId.equals(r.getCreatedBy())) {
                canEdit = true;
            }
            // Also check if the user has 'owner' or 'admin' role in the room
            else if ("admin".equals(r.getRole()) || "owner".equals(r.getRole())) {
                canEdit = true;
            }
        }
        
        View infoCard = findViewById(R.id.card_group_info);
        if (canEdit) {
            infoCard.setOnClickListener(v -> {
                // The editor receives the room's raw name, description and avatar, not the
                // remark-based display name.
                Intent intent = new Intent(this, GroupProfileEditActivity.class);
                intent.putExtra("room_id", r.getId());
                intent.putExtra("name", r.getName());
                intent.putExtra("description", r.getDescription());
                intent.putExtra("avatar", r.getAvatar());
                startActivity(intent);
            });
        } else {
            // Removing the listener matters because this method reruns on each rooms update and an
            // earlier call may have attached one.
            infoCard.setOnClickListener(null);
        }
    }

    /**
     * Case-insensitive weight for sorting: "OWNER" gives 2, "admin" gives 1, null or any other
     * role gives 0.
     */
    private int getRoleWeight(String role) {
        if (role == null) return 0;
        switch (role.toLowerCase()) {
            case "owner": return 2;
            case "admin": return 1;
            default: return 0;
        }
    }
}
