/*
 * Binds a list of users into a grid of avatar-and-name cells. Two sentinel user ids, "__invite__"
 * and "__remove__", are drawn as fixed action tiles instead of members. Every cell, sentinels
 * included, reports its User to the one click listener. Avatars load with Glide from a normalized
 * URL, and a generated avatar drawn from the user's name is used while loading, on error, or when
 * there is no URL.
 */
package com.landanex.android.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.landanex.android.R;
import com.landanex.android.model.User;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.utils.AvatarGenerator;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.MemberViewHolder> {

    /**
     * The adapter keeps its own list, so changes to the list a caller passed in show up only after
     * the next setMembers call.
     */
    private List<User> members = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(User user);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null empties the grid. Each call redraws every cell.
     */
    public void setMembers(List<User> members) {
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_member_grid, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        User user = members.get(position);
        
        // The listener is read when the click happens, so one set after binding still receives
        // clicks. Sentinel tiles report their pseudo-users through it too.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(user);
            }
        });

        // A recycled holder may still have another member's avatar load pending.
        Glide.with(holder.itemView.getContext()).clear(holder.ivAvatar);

        // Check for special items
        if ("__invite__".equals(user.getUserID())) {
            holder.tvName.setText("邀请");
            holder.ivAvatar.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.bg_group_invite));
            return;
        }
        if ("__remove__".equals(user.getUserID())) {
            holder.tvName.setText("移除");
            holder.ivAvatar.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.bg_group_remove));
            return;
        }

        // 设置名称：remark > nickname > username
        String displayName = user.getRemark();
        if (displayName == null || displayName.isEmpty()) {
            displayName = user.getNickname();
        }
        if (displayName == null || displayName.isEmpty()) {
            displayName = user.getUsername();
        }
        holder.tvName.setText(displayName);

        // 设置头像
        String nickname = user.getNickname();
        if (nickname == null || nickname.isEmpty()) {
            nickname = user.getUsername();
        }

        String avatar = user.getAvatar();
        if (avatar != null && !avatar.isEmpty()) {
            // The stored avatar value is passed through normalizeMediaUrl before loading. The same
            // generated drawable serves as placeholder and as error image.
            String fullUrl = ModernNetworkService.getInstance(holder.itemView.getContext()).normalizeMediaUrl(avatar);
            Glide.with(holder.itemView.getContext())
                    .load(fullUrl)
                    .placeholder(AvatarGenerator.generate(holder.itemView.getContext(), nickname))
                    .error(AvatarGenerator.generate(holder.itemView.getContext(), nickname))
                    .circleCrop()
                    .into(holder.ivAvatar);
        } else {
            // This is safe from late overwrites only because the pending load was cleared above.
            holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(holder.itemView.getContext(), nickname));
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Looks up the avatar and name views once per holder, so rebinding does not search the layout
     * again.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_member_avatar);
            tvName = itemView.findViewById(R.id.tv_member_name);
        }
    }
}
