/*
 * Builds the contacts tab from two LiveData streams of ModernChatService: friends feed
 * FriendsAdapter and friend requests feed the pending badge. Both are observed with the view
 * lifecycle owner, so updates stop when the view is destroyed. onResume asks ModernSocketService
 * to fetch both lists again, but only while its connection LiveData holds true. The results then
 * reach the screen through those observers.
 */
package com.landanex.android.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.landanex.android.R;
import com.landanex.android.model.FriendRequest;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.service.ModernSocketService;
import com.landanex.android.utils.AvatarGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts tab: the new-friends row with the pending request count, the my-groups row, then the
 * friend list. A friend opens UserProfileActivity.
 */
public class ContactsFragment extends Fragment {

    /**
     * The badge on the new-friends row, hidden when no request is pending.
     */
    private TextView tvRequestCount;
    private FriendsAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        ModernSocketService service = ModernSocketService.getInstance(getContext());
        // A null connection value counts as disconnected, so nothing is fetched then.
        Boolean isConnected = service.isConnected().getValue();
        if (isConnected != null && isConnected) {
            service.fetchFriends();
            service.fetchFriendRequests();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        tvRequestCount = view.findViewById(R.id.tv_request_count);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_contacts);

        adapter = new FriendsAdapter(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::openUserProfile);

        view.findViewById(R.id.cl_friend_requests).setOnClickListener(v ->
                startActivity(new Intent(getContext(), FriendRequestsActivity.class)));
        view.findViewById(R.id.cl_my_groups).setOnClickListener(v ->
                startActivity(new Intent(getContext(), MyGroupsActivity.class)));

        ModernChatService chatService = ModernChatService.getInstance(requireContext());
        // Observers are registered on each view creation and tied to that view's lifecycle.
        chatService.getFriends().observe(getViewLifecycleOwner(), friends -> adapter.setFriends(friends));
        chatService.getFriendRequests().observe(getViewLifecycleOwner(), this::updateRequestCount);

        return view;
    }

    /**
     * Counts the requests still waiting for an answer; a request without a status counts as
     * pending.
     */
    private void updateRequestCount(List<FriendRequest> requests) {
        // Example: statuses [null, "pending", "accepted"] give a count of 2.
        int count = 0;
        if (requests != null) {
            for (FriendRequest request : requests) {
                if (request.getStatus() == null || "pending".equals(request.getStatus())) {
                    count++;
                }
            }
        }
        if (count > 0) {
            // Caps the label: a count of 120 shows "99+".
            tvRequestCount.setText(count > 99 ? "99+" : String.valueOf(count));
            tvRequestCount.setVisibility(View.VISIBLE);
        } else {
            tvRequestCount.setVisibility(View.GONE);
        }
    }

    private void openUserProfile(User friend) {
        // Copies the friend's fields into extras; is_blocked goes in as a boolean.
        Intent intent = new Intent(getContext(), UserProfileActivity.class);
        intent.putExtra("user_id", friend.getUserID());
        intent.putExtra("nickname", friend.getNickname());
        intent.putExtra("username", friend.getUsername());
        intent.putExtra("avatar", friend.getAvatar());
        intent.putExtra("remark", friend.getRemark());
        intent.putExtra("is_blocked", friend.isBlocked());
        startActivity(intent);
    }

    /**
     * Friend rows in the item_contact layout, labelled with the remark, else the nickname, else
     * the username.
     */
    static class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {

        interface OnItemClickListener {
            void onItemClick(User friend);
        }

        private final Context context;
        private List<User> friends = new ArrayList<>();
        private OnItemClickListener listener;

        FriendsAdapter(Context context) {
            this.context = context;
        }

        void setFriends(List<User> friends) {
            // A null list gives no rows. Copying keeps later changes to the emitted list out of
            // the rows until the next setFriends.
            this.friends = friends != null ? new ArrayList<>(friends) : new ArrayList<>();
            notifyDataSetChanged();
        }

        void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the context passed to the constructor, not the parent's.
            View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            User friend = friends.get(position);
            String name = friend.getRemark();
            if (name == null || name.isEmpty()) name = friend.getNickname();
            if (name == null || name.isEmpty()) name = friend.getUsername();
            holder.tvName.setText(name);

            String avatarUrl = friend.getAvatar();
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                // Clears any earlier load on a recycled view before setting the generated avatar.
                Glide.with(context).clear(holder.ivAvatar);
                holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(context, name));
            } else {
                // Relative avatar paths are resolved through normalizeMediaUrl before loading.
                String fullUrl = ModernNetworkService.getInstance(context).normalizeMediaUrl(avatarUrl);
                Glide.with(context)
                        .load(fullUrl)
                        .placeholder(AvatarGenerator.generate(context, name))
                        .error(AvatarGenerator.generate(context, name))
                        .transform(new CircleCrop())
                        .into(holder.ivAvatar);
            }

            // The tap passes on the friend bound to this row.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(friend);
                }
            });
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivAvatar;
            TextView tvName;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.iv_avatar);
                tvName = itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
