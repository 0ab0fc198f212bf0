/*
 * Lets the user tick friends and send them a group invite through the socket service. onCreate
 * asks ModernSocketService to fetch friends, and the list arrives through ModernChatService's
 * LiveData. Each emission replaces allFriends and re-applies the current search text, so a refresh
 * keeps the visible filter. The adapter keeps ticks by id across filtering, and the done button
 * reads them when tapped.
 */
package com.landanex.android.ui.chat;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landanex.android.R;
import com.landanex.android.model.User;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites friends into a group. Friends already in the group (locked_member_ids) show checked and
 * cannot be picked. The invite reports no result here; GroupProfileActivity refreshes through the
 * room members once the server accepts it.
 */
public class MemberPickerActivity extends BaseActivity {

    private SelectMembersAdapter adapter;
    /**
     * The last full friend list. Searches filter from this copy and never shrink it.
     */
    private List<User> allFriends = new ArrayList<>();
    private TextView btnDone;
    /**
     * Taken as given from the intent, possibly null, and passed unchanged to inviteMembersToRoom.
     */
    private String roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_picker);

        // Sets a white status bar with dark icons. The light flag is OR-ed into the current flags
        // so the other bits stay set.
        getWindow().setStatusBarColor(android.graphics.Color.WHITE);
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        roomId = getIntent().getStringExtra("room_id");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("邀请成员");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        btnDone = findViewById(R.id.btn_done);
        btnDone.setOnClickListener(v -> {
            List<String> selectedIds = adapter.getSelectedUserIds();
            // With nothing ticked, no request is sent and the picker stays open.
            if (selectedIds.isEmpty()) {
                Toast.makeText(this, "请选择要邀请的好友", Toast.LENGTH_SHORT).show();
                return;
            }
            // The invite is not awaited: the toast shows and the activity finishes right away.
            ModernSocketService.getInstance(this).inviteMembersToRoom(roomId, selectedIds);
            Toast.makeText(this, "已发送邀请", Toast.LENGTH_SHORT).show();
            finish();
        });

        RecyclerView rvMembers = findViewById(R.id.rv_members);
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectMembersAdapter();
        // An absent extra gives null, which setLockedUserIds treats as no locked users.
        adapter.setLockedUserIds(getIntent().getStringArrayListExtra("locked_member_ids"));
        // The button label tracks the tick count, e.g. three ticks show the count 3 in brackets
        // and zero shows the bare label.
        adapter.setOnSelectionChangedListener(count -> btnDone.setText(count > 0 ? "完成(" + count + ")" : "完成"));
        rvMembers.setAdapter(adapter);

        EditText etSearch = findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters on every keystroke.
                filterFriends(s.toString());
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });

        ModernChatService.getInstance(this).getFriends().observe(this, friends -> {
            if (friends != null) {
                // Copies the emitted list, so later changes to it do not alter allFriends until
                // the next emission.
                allFriends = new ArrayList<>(friends);
                filterFriends(etSearch.getText().toString());
            }
        });

        // Requested after the observer is registered, so the reply reaches filterFriends through
        // the LiveData.
        ModernSocketService.getInstance(this).fetchFriends();
    }

    /**
     * Same rule as the create-group picker: nickname, username or remark contains the query,
     * ignoring case; a blank query shows everyone.
     */
    private void filterFriends(String query) {
        // Only the blank check trims. A non-blank query is used untrimmed, so "bob " matches only
        // names containing that trailing space.
        if (query == null || query.trim().isEmpty()) {
            adapter.setUsers(allFriends);
            return;
        }
        String q = query.toLowerCase();
        List<User> filtered = new ArrayList<>();
        for (User u : allFriends) {
            String nickname = u.getNickname() != null ? u.getNickname().toLowerCase() : "";
            String username = u.getUsername() != null ? u.getUsername().toLowerCase() : "";
            String remark = u.getRemark() != null ? u.getRemark().toLowerCase() : "";
            if (nickname.contains(q) || username.contains(q) || remark.contains(q)) {
                filtered.add(u);
            }
        }
        adapter.setUsers(filtered);
    }
}
