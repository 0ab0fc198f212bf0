/*
 * Builds the group list from ModernChatService's room LiveData. Each emission is filtered to rooms
 * whose type is not "private" and handed to MyGroupsAdapter, and the same filtered list decides
 * whether the empty text or the list is shown. Tapping a group opens it in ChatDetailActivity,
 * passing its room id and, when present, its name and avatar.
 */
package com.landanex.android.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landanex.android.R;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.ui.chat.ChatDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's group rooms (every room that is not private); a tap opens that group's chat.
 */
public class MyGroupsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_groups);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("我的群组");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        TextView tvEmpty = findViewById(R.id.tv_empty);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        MyGroupsAdapter adapter = new MyGroupsAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::openGroupChat);

        ModernChatService chatService = ModernChatService.getInstance(this);
        chatService.getRooms().observe(this, rooms -> {
            // A fresh list is built on each emission, so rooms that are no longer emitted
            // disappear. A null value gives an empty list and the empty text. A room with a null
            // type is kept, because only the exact value "private" is excluded.
            List<ChatRoom> groups = new ArrayList<>();
            if (rooms != null) {
                for (ChatRoom room : rooms) {
                    if (!"private".equals(room.getType())) {
                        groups.add(room);
                    }
                }
            }
            adapter.setGroups(groups);
            tvEmpty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(groups.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    private void openGroupChat(ChatRoom group) {
        String name = group.getName();
        Intent intent = new Intent(this, ChatDetailActivity.class);
        intent.putExtra("room_id", group.getId());
        // The name and avatar extras are added only when non-empty, so the receiving screen finds
        // them absent rather than blank; the room id is always sent.
        if (name != null && !name.isEmpty()) {
            intent.putExtra("target_user_name", name);
        }
        if (group.getAvatar() != null && !group.getAvatar().isEmpty()) {
            intent.putExtra("target_user_avatar", group.getAvatar());
        }
        startActivity(intent);
    }
}
