/*
 * Lists the current room's members that the signed-in user may remove, filtered through
 * removableMembers on every LiveData emission from ModernChatService. After a confirmation dialog,
 * one remove request per ticked id goes out through ModernSocketService. If that LiveData holds no
 * members when onCreate runs, the members of roomId are fetched.
 */
package com.landanex.android.ui.chat;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landanex.android.R;
import com.landanex.android.model.User;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes members from a group. Only the members the current user may remove are listed: an
 * owner may remove admins and members, an admin only members, and nobody themselves.
 */
public class RemoveMemberPickerActivity extends BaseActivity {

    private SelectMembersAdapter adapter;
    private TextView btnDone;
    /**
     * Taken from the intent and used both for the member fetch and for every remove request.
     */
    private String roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_member_picker);

        getWindow().setStatusBarColor(android.graphics.Color.WHITE);
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        roomId = getIntent().getStringExtra("room_id");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("移除成员");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        btnDone = findViewById(R.id.btn_done);
        btnDone.setOnClickListener(v -> {
            List<String> selectedIds = adapter.getSelectedUserIds();
            // With nothing ticked, no dialog or request is made.
            if (selectedIds.isEmpty()) {
                Toast.makeText(this, "请选择要移除的成员", Toast.LENGTH_SHORT).show();
                return;
            }
            // The confirmation states how many members will be removed.
            new AlertDialog.Builder(this)
                    .setTitle("移除成员")
                    .setMessage("确定要将选中的 " + selectedIds.size() + " 位成员移出群聊吗？")
                    .setPositiveButton("移除", (dialog, which) -> {
                        // There is no batch call: one request per member, each followed by a
                        // member refetch on success.
                        for (String userId : selectedIds) {
                            ModernSocketService.getInstance(this).removeRoomMember(roomId, userId);
                        }
                        // Finishes as soon as the requests are sent, without waiting for their
                        // results.
                        finish();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        RecyclerView rvMembers = findViewById(R.id.rv_members);
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectMembersAdapter();
        // The button label carries the tick count, or the bare label at zero.
        adapter.setOnSelectionChangedListener(count -> btnDone.setText(count > 0 ? "移除(" + count + ")" : "移除"));
        rvMembers.setAdapter(adapter);

        // Each emission replaces the displayed list. Ticks are kept by id, so members that are
        // still listed stay ticked.
        ModernChatService.getInstance(this).getCurrentRoomMembers().observe(this, members -> {
            if (members != null) {
                adapter.setUsers(removableMembers(members));
            }
        });

        // Read after the observer is registered. A fetch is requested only when the value is null
        // or empty; otherwise the existing list is shown.
        List<User> cached = ModernChatService.getInstance(this).getCurrentRoomMembers().getValue();
        if (cached == null || cached.isEmpty()) {
            ModernSocketService.getInstance(this).fetchRoomMembers(roomId);
        }
    }

    /**
     * The same rules as the long-press menu of GroupMembersActivity; a null role counts as member.
     */
    private List<User> removableMembers(List<User> members) {
        // If the current id is null or absent from the list, myRole stays null and the result is
        // empty.
        String myId = ModernAuthService.getInstance(this).getUserId();
        String myRole = null;
        for (User u : members) {
            if (myId != null && myId.equals(u.getUserID())) {
                myRole = u.getRole();
                break;
            }
        }
        List<User> result = new ArrayList<>();
        for (User u : members) {
            // The current user is never listed.
            if (myId != null && myId.equals(u.getUserID())) {
                continue;
            }
            String role = u.getRole();
            // Roles compare exactly. Example: myRole "admin" with roles [owner, admin, null] keeps
            // only the null-role member. For "owner", the admin and null entries are kept.
            boolean isMember = role == null || "member".equals(role);
            if (("owner".equals(myRole) && (isMember || "admin".equals(role)))
                    || ("admin".equals(myRole) && isMember)) {
                result.add(u);
            }
        }
        return result;
    }
}
