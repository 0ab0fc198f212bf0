/*
 * Shows incoming friend requests and lets the user answer them. onCreate connects the adapter's
 * action listener to ModernSocketService.handleFriendRequest. It then observes ModernChatService's
 * friend-request LiveData, which drives both the list and the empty-state text, and only after
 * that asks the socket service to fetch the requests. RequestsAdapter keeps its own copy of the
 * latest list, binds each row's name, greeting, avatar and status, and reports taps through
 * OnActionListener. It never changes a request itself, so a row changes state only when a new list
 * is posted.
 */
package com.landanex.android.ui.contacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.landanex.android.R;
import com.landanex.android.model.FriendRequest;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.ui.BaseActivity;
import com.landanex.android.utils.AvatarGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the friend requests from ModernChatService. Accept and reject go over the socket; the
 * server's reply refetches the requests and the friends.
 */
public class FriendRequestsActivity extends BaseActivity {

    private TextView tvEmpty;
    private RecyclerView recyclerView;
    private RequestsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_requests);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("新的朋友");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        tvEmpty = findViewById(R.id.tv_empty);
        recyclerView = findViewById(R.id.recycler_view);
        adapter = new RequestsAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        ModernSocketService socketService = ModernSocketService.getInstance(this);
        // Only the request id and the adapter's literal action string, "accept" or "reject", are
        // passed on to the socket service.
        adapter.setOnActionListener((request, action) -> socketService.handleFriendRequest(request.getId(), action));

        // The observer is registered before the fetch below, so the reply to that fetch is not
        // missed. LiveData also delivers any list it already holds once this activity starts.
        ModernChatService.getInstance(this).getFriendRequests().observe(this, requests -> {
            adapter.setRequests(requests);
            // Emptiness is read from the adapter after it has copied the list, so a null list
            // counts as empty and shows tvEmpty instead of the list.
            boolean empty = adapter.getItemCount() == 0;
            tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        });

        socketService.fetchFriendRequests();
    }

    /**
     * Rows in item_friend_request. A pending request (or one without a status) shows the accept
     * and reject buttons; any other shows its status.
     */
    static class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.ViewHolder> {

        interface OnActionListener {
            void onAction(FriendRequest request, String action);
        }

        private final Context context;
        /**
         * Starts as an empty list, so getItemCount is 0 before the first list arrives.
         */
        private List<FriendRequest> requests = new ArrayList<>();
        private OnActionListener listener;

        RequestsAdapter(Context context) {
            this.context = context;
        }

        void setRequests(List<FriendRequest> requests) {
            // The list is copied, so later changes to the caller's list cannot alter the rows
            // without a notify; a null list becomes empty. notifyDataSetChanged redraws every row
            // because no diff is computed.
            this.requests = requests != null ? new ArrayList<>(requests) : new ArrayList<>();
            notifyDataSetChanged();
        }

        void setOnActionListener(OnActionListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_friend_request, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            FriendRequest request = requests.get(position);
            String name = request.getNickname();
            // The display name falls back from nickname to username to the sender's user id,
            // treating empty as missing. For example, nickname "" and username "bob" gives "bob".
            if (name == null || name.isEmpty()) name = request.getUsername();
            if (name == null || name.isEmpty()) name = request.getFromUserId();
            holder.tvName.setText(name);

            String greeting = request.getRemark();
            // The remark is the request's greeting; a null or empty remark shows the fixed default
            // text instead.
            holder.tvMessage.setText(greeting != null && !greeting.isEmpty() ? greeting : "请求添加你为好友");

            String avatarUrl = request.getAvatar();
            // Without a URL the generated avatar is set directly. With one, ModernNetworkService
            // normalizes the URL, and Glide shows the same generated drawable while loading and on
            // error, cropped to a circle.
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(context, name));
            } else {
                String fullUrl = ModernNetworkService.getInstance(context).normalizeMediaUrl(avatarUrl);
                Glide.with(context)
                        .load(fullUrl)
                        .placeholder(AvatarGenerator.generate(context, name))
                        .error(AvatarGenerator.generate(context, name))
                        .transform(new CircleCrop())
                        .into(holder.ivAvatar);
            }

            String status = request.getStatus();
            boolean pending = status == null || "pending".equals(status);
            holder.btnAccept.setVisibility(pending ? View.VISIBLE : View.GONE);
            holder.btnReject.setVisibility(pending ? View.VISIBLE : View.GONE);
            holder.tvStatus.setVisibility(pending ? View.GONE : View.VISIBLE);
            if (!pending) {
                // Only "accepted" and "rejected" map to fixed labels; any other status is shown as
                // its raw text.
                holder.tvStatus.setText("accepted".equals(status) ? "已添加" : "rejected".equals(status) ? "已拒绝" : status);
            }
            // Holders are recycled, so a holder whose buttons were disabled by a tap on an earlier
            // row is re-enabled here. Otherwise a new pending row could bind with buttons that do
            // nothing.
            holder.btnAccept.setEnabled(true);
            holder.btnReject.setEnabled(true);

            // The listeners capture this position's request and are replaced on every bind, so a
            // recycled holder never answers for the request it showed before.
            holder.btnAccept.setOnClickListener(v -> onAction(holder, request, "accept"));
            holder.btnReject.setOnClickListener(v -> onAction(holder, request, "reject"));
        }

        /**
         * Both buttons are disabled after one tap so the answer is sent once; the row changes when
         * the refetched list arrives.
         */
        private void onAction(ViewHolder holder, FriendRequest request, String action) {
            holder.btnAccept.setEnabled(false);
            holder.btnReject.setEnabled(false);
            // With no listener set, a tap only disables the buttons and nothing is sent.
            if (listener != null) {
                listener.onAction(request, action);
            }
        }

        @Override
        public int getItemCount() {
            return requests.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivAvatar;
            TextView tvName;
            TextView tvMessage;
            TextView tvStatus;
            Button btnAccept;
            Button btnReject;

            /**
             * Views are looked up once per inflated row, so binding does not search the view tree
             * again.
             */
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.iv_avatar);
                tvName = itemView.findViewById(R.id.tv_name);
                tvMessage = itemView.findViewById(R.id.tv_message);
                tvStatus = itemView.findViewById(R.id.tv_status);
                btnAccept = itemView.findViewById(R.id.btn_accept);
                btnReject = itemView.findViewById(R.id.btn_reject);
            }
        }
    }
}
