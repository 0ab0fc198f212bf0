/*
 * Shows the user's chat rooms from the chat service's rooms LiveData and lets a search box filter
 * them locally. Loading runs through the socket service: resume, pull-to-refresh and each
 * connected state ask it to fetch the chat list, and the rooms observer then redraws the adapter
 * or reapplies the current search term. The search field animates its start padding between a
 * centred icon-and-hint look and a start-aligned one. It shows a clear icon only while it has
 * text, and it drops focus and the keyboard on outside taps. A tap on a room opens the chat detail
 * screen, and a long press offers pin or delete.
 */
package com.landanex.android.ui.chat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landanex.android.R;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.model.User;
import com.landanex.android.service.ModernAuthService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;

import java.util.List;

public class ChatListFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Holds either the full room list or a filtered copy built by performSearch; its item count
     * decides the empty state when an empty or null list arrives.
     */
    private ChatListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Shown in place of the list when there is nothing to display; its text tells an empty account
     * apart from a search with no hits.
     */
    private TextView emptyView;
    private android.widget.EditText etSearch;

    @Override
    public void onResume() {
        super.onResume();
        // 在恢复时刷新列表
        ModernSocketService service = ModernSocketService.getInstance(getContext());
        // getValue is null before the first emission, so null is treated the same as disconnected.
        Boolean isConnected = service.isConnected().getValue();
        if (isConnected != null && isConnected) {
            service.fetchChatList();
        } else {
            // 如果未连接，立即尝试重新连接
            service.connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view_chats);

        emptyView = view.findViewById(R.id.tv_empty);
        etSearch = view.findViewById(R.id.et_search);

        // 初始状态图标+提示语居中（通过左内边距实现）
        etSearch.setHint("搜索");
        etSearch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        Drawable searchIcon = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_search);
        if (searchIcon != null) {
            // setCompoundDrawables draws nothing for a drawable without bounds, so both icons get
            // their intrinsic size before use.
            searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        }
        // Built once and attached only while the field has text (see onTextChanged); the touch
        // listener relies on that to know whether a clear icon is present.
        Drawable clearIcon = androidx.core.content.ContextCompat.getDrawable(getContext(),
                android.R.drawable.ic_menu_close_clear_cancel);
        if (clearIcon != null) {
            clearIcon.setTint(android.graphics.Color.GRAY);
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        }
        etSearch.setCompoundDrawables(searchIcon, null, null, null);

        // 监听右侧清除按钮点击
        etSearch.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, which is non-null
                // only while text exists.
                if (etSearch.getCompoundDrawables()[2] != null) {
                    // A release counts as a clear tap when its x falls within the icon width left
                    // of the right padding. For example, a 400px field with 24px right padding and
                    // a 48px icon accepts x >= 328.
                    if (event.getX() >= (etSearch.getWidth() - etSearch.getPaddingRight()
                            - etSearch.getCompoundDrawables()[2].getBounds().width())) {
                        etSearch.setText("");
                        // 收起软键盘
                        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) v
                                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        etSearch.clearFocus();
                        // Returning true skips the EditText's own handling of this release; every
                        // other touch falls through via false so normal editing still works.
                        return true;
                    }
                }
            }
            return false;
        });

        // 焦点变化监听：以动画调整左内边距
        etSearch.setOnFocusChangeListener((v, hasFocus) -> {
            boolean hasText = etSearch.getText().length() > 0;
            // The hint stays centred only when the field is unfocused and empty; focus or any text
            // moves it to the start.
            boolean shouldBeStart = hasFocus || hasText;

            int width = etSearch.getWidth();
            // Before the first layout the width is 0 and the centred value would be meaningless,
            // so nothing is animated; the post below handles the initial placement.
            if (width == 0)
                return;

            float textWidth = etSearch.getPaint().measureText("搜索");
            int iconWidth = (searchIcon != null) ? searchIcon.getIntrinsicWidth() : 0;
            int drawablePadding = etSearch.getCompoundDrawablePadding();
            int totalWidth = (int) (iconWidth + drawablePadding + textWidth);
            // Centred padding is half of what remains after icon, drawable padding and hint width.
            // For example, width 600, icon 48, gap 8 and hint 64 give (600 - 120) / 2 = 240.
            int centeredPadding = (width - totalWidth) / 2;
            // 12dp in pixels, for example 36px at density 3.0.
            int startPadding = (int) (12 * getResources().getDisplayMetrics().density);

            int targetPadding = shouldBeStart ? startPadding : centeredPadding;
            int currentPadding = etSearch.getPaddingStart();

            // Only the start padding changes, and the other three are read back on each frame so
            // they stay as they were.
            if (currentPadding != targetPadding) {
                ValueAnimator animator = ValueAnimator.ofInt(currentPadding, targetPadding);
                animator.setDuration(200);
                animator.addUpdateListener(animation -> {
                    int val = (int) animation.getAnimatedValue();
                    etSearch.setPadding(val, etSearch.getPaddingTop(), etSearch.getPaddingRight(),
                            etSearch.getPaddingBottom());
                });
                animator.start();
            }
        });

        // 布局完成后初次校正一次居中位置
        etSearch.post(() -> {
            // Focus listeners do not fire at startup, so this one-off pass places the hint after
            // layout with the same rule but no animation. getResources needs an attached fragment,
            // hence the early exit on a null context or a still-zero width.
            if (getContext() == null || etSearch.getWidth() == 0)
                return;
            int width = etSearch.getWidth();
            float textWidth = etSearch.getPaint().measureText("搜索");
            int iconWidth = (searchIcon != null) ? searchIcon.getIntrinsicWidth() : 0;
            int drawablePadding = etSearch.getCompoundDrawablePadding();
            int totalWidth = (int) (iconWidth + drawablePadding + textWidth);
            int centeredPadding = (width - totalWidth) / 2;
            int startPadding = (int) (12 * getResources().getDisplayMetrics().density);
            boolean hasText = etSearch.getText().length() > 0;
            int targetPadding = (etSearch.hasFocus() || hasText) ? startPadding : centeredPadding;
            etSearch.setPadding(targetPadding, etSearch.getPaddingTop(), etSearch.getPaddingRight(),
                    etSearch.getPaddingBottom());
        });

        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters from the service's latest rooms, never from the
                // adapter, so deleting characters widens the results again.
                performSearch(s.toString());
                // 切换清除按钮显示
                if (s.length() > 0) {
                    // The clear icon appears only with text, which keeps the index-2 check in the
                    // touch listener accurate.
                    etSearch.setCompoundDrawables(searchIcon, null, clearIcon, null);
                } else {
                    etSearch.setCompoundDrawables(searchIcon, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });

        // 监听软键盘“搜索”按钮及回车键，收起键盘并清除焦点
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Handles both the IME search or done action and a hardware Enter key-down. The filter
            // has already run on each text change, so only focus and the keyboard are dealt with.
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH ||
                    actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER
                            && event.getAction() == android.view.KeyEvent.ACTION_DOWN)) {
                etSearch.clearFocus();
                android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) v
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        });

        // 点击搜索框外部时清除焦点并收起软键盘
        android.view.View.OnTouchListener searchDismissTouchListener = (v, event) -> {
            // Only the initial press is examined, and the final return false lets the touched view
            // still scroll, refresh or deliver clicks.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                if (etSearch.isFocused()) {
                    android.graphics.Rect outRect = new android.graphics.Rect();
                    etSearch.getGlobalVisibleRect(outRect);
                    // Raw coordinates are screen-based like getGlobalVisibleRect, so the test
                    // works whichever of the three views got the touch.
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        etSearch.clearFocus();
                        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) v
                                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // 如果点击了一个聊天列表项，请勿清除搜索
                        // 如果点击是在无效区域，则清除搜索
                        boolean isChatListItem = false;
                        if (v instanceof RecyclerView) {
                            RecyclerView rv = (RecyclerView) v;
                            // findChildViewUnder expects coordinates relative to the RecyclerView,
                            // hence getX/getY here. Touches reaching the root or refresh layout
                            // never count as list items.
                            isChatListItem = rv.findChildViewUnder(event.getX(), event.getY()) != null;
                        }

                        if (!isChatListItem) {
                            // 对于所有非列表项的触摸（页脚、空白空间等），清除搜索
                            etSearch.setText("");
                        }
                    }
                }
            }
            return false;
        };

        // 应用于 RecyclerView、根视图和可能具有空白区域的刷新布局
        recyclerView.setOnTouchListener(searchDismissTouchListener);
        // One shared listener; only when v is the RecyclerView can a touch be kept from clearing
        // the search.
        view.setOnTouchListener(searchDismissTouchListener);
        swipeRefreshLayout.setOnTouchListener(searchDismissTouchListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ChatListAdapter();
        recyclerView.setAdapter(adapter);

        // The rooms observer stops the spinner on the next emission; the delayed task below stops
        // it after 2 seconds if none arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 下拉刷新：重新获取列表 + 重新连接 Socket
            ModernSocketService service = ModernSocketService.getInstance(getContext());
            service.fetchChatList();
            service.connect();

            // 2 秒后停止刷新动画
            new android.os.Handler().postDelayed(() -> {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 2000);
        });

        // room_id is always put into the intent. The target id, avatar and name extras are added
        // only when a non-empty value can be found.
        adapter.setOnItemClickListener(room -> {
            Intent intent = new Intent(getContext(), ChatDetailActivity.class);
            intent.putExtra("room_id", room.getId());

            // 确定 targetUserId
            String targetId = null;

            // 优先级 1：嵌套的 User 对象
            if (room.getTargetUser() != null && room.getTargetUser().getUserID() != null
                    && !room.getTargetUser().getUserID().isEmpty()) {
                targetId = room.getTargetUser().getUserID();
            }
            // 优先级 2：房间上的字符串字段
            else if (room.getTargetUserId() != null && !room.getTargetUserId().isEmpty()) {
                targetId = room.getTargetUserId();
            }
            // 优先级 3：从房间 ID 反向工程（最后手段）
            else if (room.getId() != null && room.getId().contains("_")) {
                User currentUser = ModernAuthService.getInstance(getContext()).getCurrentUser().getValue();
                String currentId = currentUser != null ? currentUser.getUserID() : null;

                // Splits an id with exactly one underscore and keeps the part that is not the
                // current user. For example, "u1_u7" with current user "u7" yields "u1"; with no
                // logged-in user, or more parts, nothing is added.
                String[] parts = room.getId().split("_");
                if (parts.length == 2 && currentId != null && !currentId.isEmpty()) {
                    if (parts[0].equals(currentId))
                        targetId = parts[1];
                    else
                        targetId = parts[0];
                }
            }

            if (targetId != null && !targetId.isEmpty()) {
                intent.putExtra("target_user_id", targetId);
            }

            // Avatar and name prefer the room's own values and fall back to the target user's
            // avatar and nickname.
            String avatar = room.getAvatar();
            if ((avatar == null || avatar.isEmpty()) && room.getTargetUser() != null) {
                avatar = room.getTargetUser().getAvatar();
            }
            if (avatar != null && !avatar.isEmpty()) {
                intent.putExtra("target_user_avatar", avatar);
            }

            String name = room.getName();
            if ((name == null || name.isEmpty()) && room.getTargetUser() != null) {
                name = room.getTargetUser().getNickname();
            }
            if (name != null && !name.isEmpty()) {
                intent.putExtra("target_user_name", name);
            }

            startActivity(intent);
        });

        adapter.setOnItemLongClickListener((anchorView, room) -> {
            android.widget.PopupMenu popup = new android.widget.PopupMenu(getContext(), anchorView);
            // Pin state is read each time the menu opens, so the first item offers the opposite
            // action. Item ids 1 and 2 are what the click listener below matches on.
            boolean isPinned = ModernChatService.getInstance(getContext()).isChatPinned(room.getId());

            popup.getMenu().add(0, 1, 0, isPinned ? "取消置顶" : "置顶");
            popup.getMenu().add(0, 2, 1, "删除");

            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) {
                    ModernChatService.getInstance(getContext()).togglePinChat(room.getId());
                    return true;
                } else if (item.getItemId() == 2) {
                    new android.app.AlertDialog.Builder(getContext())
                            .setTitle("删除会话")
                            .setMessage("确定要删除该会话及聊天记录吗？")
                            .setPositiveButton("删除", (dialog, which) -> {
                                // Deletion runs only after the confirmation dialog's positive
                                // button.
                                ModernChatService.getInstance(getContext()).deleteChat(room.getId());
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    return true;
                }
                return false;
            });
            popup.show();
        });

        // Bound to the view lifecycle, so updates stop when the view is destroyed. Every emission,
        // even an unchanged one, ends any refresh spinner.
        ModernChatService.getInstance(getContext()).getRooms().observe(getViewLifecycleOwner(), rooms -> {
            swipeRefreshLayout.setRefreshing(false);
            // 搜索文本存在时重新应用过滤，而不是用未过滤的数据覆盖适配器
            if (etSearch.getText().length() == 0) {
                // 搜索为空时仅更新适配器
                if (rooms != null && !rooms.isEmpty()) {
                    adapter.setChatRooms(rooms);
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    // A null emission does not clear the adapter. Previously shown rooms stay
                    // visible, and the empty text appears only when nothing is shown.
                    if (rooms != null) adapter.setChatRooms(rooms);
                    // The adapter's count, not the emitted list, decides visibility here, because
                    // a null emission leaves earlier rooms in place.
                    if (adapter.getItemCount() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText("暂无会话");
                    }
                }
            } else {
                // 搜索非空时，用新数据重新应用当前搜索词
                performSearch(etSearch.getText().toString());
            }
        });

        // LiveData also delivers the current value on observe, so an already-open connection
        // triggers a fetch right away; each later true value fetches again.
        ModernSocketService.getInstance(getContext()).isConnected().observe(getViewLifecycleOwner(), connected -> {
            if (connected != null && connected) {
                ModernSocketService.getInstance(getContext()).fetchChatList();
            }
        });

        return view;
    }

    /**
     * Filters the service's latest rooms value, not the adapter contents, so searches never narrow
     * an already filtered list. A null value means nothing has loaded yet and leaves the adapter
     * untouched. A blank query restores the full list; otherwise a room matches when the
     * lowercased query is in its name or in the target user's nickname, username or remark.
     */
    private void performSearch(String query) {
        List<ChatRoom> currentRooms = ModernChatService.getInstance(getContext()).getRooms().getValue();
        if (currentRooms == null)
            return;

        if (query == null || query.trim().isEmpty()) {
            adapter.setChatRooms(currentRooms);
            updateEmptyView(currentRooms);
        } else {
            // The query is lowercased but not trimmed, so surrounding spaces take part in the
            // match.
            String lowerQuery = query.toLowerCase();
            List<ChatRoom> filtered = new java.util.ArrayList<>();
            for (ChatRoom room : currentRooms) {
                boolean match = false;
                if (room.getName() != null && room.getName().toLowerCase().contains(lowerQuery)) {
                    match = true;
                }
                // 同时检查目标用户的名称
                if (!match && room.getTargetUser() != null) {
                    User target = room.getTargetUser();
                    if (target.getNickname() != null && target.getNickname().toLowerCase().contains(lowerQuery))
                        match = true;
                    else if (target.getUsername() != null && target.getUsername().toLowerCase().contains(lowerQuery))
                        match = true;
                    else if (target.getRemark() != null && target.getRemark().toLowerCase().contains(lowerQuery))
                        match = true;
                }

                if (match) {
                    filtered.add(room);
                }
            }
            adapter.setChatRooms(filtered);
            updateEmptyView(filtered);
        }
    }

    /**
     * The empty message depends on whether the search field has text, so a search with no hits
     * reads differently from having no rooms.
     */
    private void updateEmptyView(List<ChatRoom> list) {
        if (list == null || list.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (etSearch.getText().length() > 0) {
                emptyView.setText("未找到相关结果");
            } else {
                emptyView.setText("暂无会话");
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
}
