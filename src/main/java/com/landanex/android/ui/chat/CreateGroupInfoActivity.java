/*
 * Second step of group creation: takes the member ids from the picker, asks for a name and
 * optional description, and posts them to the create-room API as type group. A non-cancelable
 * progress dialog covers the request. On success it asks the socket service to refetch the chat
 * list, opens the new room's chat screen when a room id came back, and closes itself. On failure
 * the form stays open with the server message or a network error.
 */
package com.landanex.android.ui.chat;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.landanex.android.R;
import com.landanex.android.model.ApiResponse;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 步骤 2：填写群聊名称和描述
 */
public class CreateGroupInfoActivity extends BaseActivity {

    private EditText etGroupName;
    private EditText etGroupDesc;
    private List<String> selectedMemberIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_info);

        getWindow().setStatusBarColor(android.graphics.Color.parseColor("#ECECEC"));
        // 状态栏使用深色图标
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        // OR-ing in the flag keeps every other system UI flag already set on the decor view.
        flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // A missing extra becomes an empty list, so the request still sends a members array; the
        // picker only starts this screen after at least one selection.
        selectedMemberIds = getIntent().getStringArrayListExtra("selected_member_ids");
        if (selectedMemberIds == null) {
            selectedMemberIds = new ArrayList<>();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        etGroupName = findViewById(R.id.et_group_name);
        etGroupDesc = findViewById(R.id.et_group_desc);
        TextView btnCreate = findViewById(R.id.btn_create);

        btnCreate.setOnClickListener(v -> {
            String name = etGroupName.getText().toString().trim();
            String desc = etGroupDesc.getText().toString().trim();

            // Only the name is required; an empty description is still sent as an empty string.
            if (name.isEmpty()) {
                Toast.makeText(this, "请输入群组名称", Toast.LENGTH_SHORT).show();
                return;
            }

            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage("正在创建群聊...");
            // Non-cancelable so the create button cannot be tapped again mid-request; both
            // callbacks dismiss it first.
            pd.setCancelable(false);
            pd.show();

            // 调用创建房间接口
            Map<String, Object> body = new HashMap<>();
            body.put("name", name);
            body.put("description", desc);
            body.put("type", "group");
            body.put("members", selectedMemberIds);

            ModernNetworkService.getInstance(this).getApiService().createRoom(body)
                    .enqueue(new retrofit2.Callback<ApiResponse<com.landanex.android.model.ChatRoom>>() {
                        @Override
                        public void onResponse(
                                retrofit2.Call<ApiResponse<com.landanex.android.model.ChatRoom>> call,
                                retrofit2.Response<ApiResponse<com.landanex.android.model.ChatRoom>> response) {
                            pd.dismiss();
                            // Success needs an HTTP 2xx, a parsed body and the body's own success
                            // flag.
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                Toast.makeText(CreateGroupInfoActivity.this, "创建成功", Toast.LENGTH_SHORT).show();

                                // 创建成功，提取 RoomID
                                com.landanex.android.model.ChatRoom newRoom = response.body().getData();
                                // 强制刷新列表以包括新群组
                                ModernSocketService.getInstance(CreateGroupInfoActivity.this).fetchChatList();

                                if (newRoom != null && newRoom.getId() != null) {
                                    android.content.Intent intent = new android.content.Intent(
                                            CreateGroupInfoActivity.this, ChatDetailActivity.class);
                                    intent.putExtra("room_id", newRoom.getId());
                                    intent.putExtra("room_name", newRoom.getName());
                                    intent.putExtra("room_type", "group");
                                    // 跳转到新群组的聊天界面，当前页面随后关闭
                                    startActivity(intent);
                                }
                                // Runs even without a room id in the reply, so the screen closes
                                // either way after a successful create.
                                finish();
                            } else {
                                String msg = "创建失败";
                                // Retrofit gives no parsed body for a non-2xx reply, so the
                                // generic text shows there; a 2xx reply whose flag is false shows
                                // the server's message.
                                if (response.body() != null)
                                    msg = response.body().getMessage();
                                Toast.makeText(CreateGroupInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<ApiResponse<com.landanex.android.model.ChatRoom>> call,
                                Throwable t) {
                            pd.dismiss();
                            Toast.makeText(CreateGroupInfoActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
        });
    }
}
