/*
 * First step of group creation: lists the user's friends for selection, filters them with a search
 * box, and passes the chosen user ids to the info screen. Friends come from the chat service's
 * friends LiveData, refreshed by a socket fetch at creation. Each emission replaces a local copy,
 * and filtering always reads that copy. The next button shows the selection count, refuses to
 * continue with nothing picked, and finishes this screen when moving on.
 */
package com.landanex.android.ui.chat;

import android.content.Intent;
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
 * 步骤 1：选择群聊成员
 */
public class CreateGroupPickerActivity extends BaseActivity {

    private SelectMembersAdapter adapter;
    /**
     * Unfiltered copy of the latest friends list; filterFriends reads from here, never from the
     * adapter, so clearing the search brings everyone back.
     */
    private List<User> allFriends = new ArrayList<>();
    private TextView btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_picker);

        getWindow().setStatusBarColor(android.graphics.Color.WHITE);
        // 状态栏使用深色图标
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(v -> {
            List<String> selectedIds = adapter.getSelectedUserIds();
            if (selectedIds.isEmpty()) {
                Toast.makeText(this, "请选择至少一位联系人", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, CreateGroupInfoActivity.class);
            // putStringArrayListExtra requires an ArrayList, hence the copy of whatever list type
            // the adapter returns.
            intent.putStringArrayListExtra("selected_member_ids", new ArrayList<>(selectedIds));
            startActivity(intent);
            finish();
        });

        RecyclerView rvMembers = findViewById(R.id.rv_members);
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectMembersAdapter();
        // The label tracks the adapter's selection count; for example, three selected people show
        // the count 3 in brackets, and zero drops the brackets.
        adapter.setOnSelectionChangedListener(count -> {
            if (count > 0) {
                btnNext.setText("下一步(" + count + ")");
            } else {
                btnNext.setText("下一步");
            }
        });
        rvMembers.setAdapter(adapter);

        EditText etSearch = findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterFriends(s.toString());
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });

        // 观察好友列表
        ModernChatService.getInstance(this).getFriends()
                .observe(this, friends -> {
                    if (friends != null) {
                        // Text typed before the data arrived is applied right away, so the list
                        // never shows unfiltered results for a non-empty search.
                        allFriends = new ArrayList<>(friends);
                        // 初始应用当前的过滤文本（可能在数据到达之前已输入）
                        filterFriends(etSearch.getText().toString());
                    }
                });

        // 确保数据加载
        ModernSocketService.getInstance(this).fetchFriends();
    }

    /**
     * A blank or whitespace-only query shows every friend. Otherwise a friend matches when the
     * lowercased query appears in the nickname, username or remark, with null fields treated as
     * empty strings.
     */
    private void filterFriends(String query) {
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
