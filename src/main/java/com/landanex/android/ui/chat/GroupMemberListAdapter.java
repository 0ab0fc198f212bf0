/*
 * Binds a list of users into vertical rows that show avatar, name and a role badge. A long press
 * hands the row's view and User to one listener, and the host uses that view to place a menu.
 * Names fall back from remark to nickname to username. Avatars load with Glide, with a generated
 * avatar used as placeholder, as error image, or on its own when there is no URL.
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

public class GroupMemberListAdapter extends RecyclerView.Adapter<GroupMemberListAdapter.MemberViewHolder> {

    /**
     * The adapter keeps its own list, which setMembers refills, so the caller's list is never
     * held.
     */
    private List<User> members = new ArrayList<>();
    private OnItemLongClickListener longClickListener;

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, User user);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Passing null empties the list. Every call redraws all rows.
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
                .inflate(R.layout.item_group_member_list, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        User user = members.get(position);
        
        // 设置名称：remark > nickname > username
        String displayName = user.getRemark();
        if (displayName == null || displayName.isEmpty()) {
            displayName = user.getNickname();
        }
        if (displayName == null || displayName.isEmpty()) {
            displayName = user.getUsername();
        }
        holder.tvName.setText(displayName);

        // 设置角色
        String role = user.getRole();
        // Roles match case-insensitively, so "Owner" shows 群主. Any other role, or null, hides the
        // badge.
        if ("owner".equalsIgnoreCase(role)) {
            holder.tvRole.setText("群主");
            holder.tvRole.setVisibility(View.VISIBLE);
        } else if ("admin".equalsIgnoreCase(role)) {
            holder.tvRole.setText("管理员");
            holder.tvRole.setVisibility(View.VISIBLE);
        } else {
            // GONE has to be set explicitly because a recycled row may still show the badge of the
            // member it held before.
            holder.tvRole.setVisibility(View.GONE);
        }

        // 设置头像
        String nickname = user.getNickname();
        if (nickname == null || nickname.isEmpty()) {
            nickname = user.getUsername();
        }

        String avatar = user.getAvatar();
        if (avatar != null && !avatar.isEmpty()) {
            // A relative avatar path is turned into a loadable URL before Glide gets it.
            String fullUrl = ModernNetworkService.getInstance(holder.itemView.getContext()).normalizeMediaUrl(avatar);
            Glide.with(holder.itemView.getContext())
                    .load(fullUrl)
                    .placeholder(AvatarGenerator.generate(holder.itemView.getContext(), nickname))
                    .error(AvatarGenerator.generate(holder.itemView.getContext(), nickname))
                    .circleCrop()
                    .into(holder.ivAvatar);
        } else {
            // Cancels a load started for an earlier member on this recycled row, so it cannot
            // replace the generated drawable set next.
            Glide.with(holder.itemView.getContext()).clear(holder.ivAvatar);
            holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(holder.itemView.getContext(), nickname));
        }

        // The long press is consumed only when a listener is set. With none, returning false lets
        // the press go on to default handling.
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, user);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvRole;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_member_avatar);
            tvName = itemView.findViewById(R.id.tv_member_name);
            tvRole = itemView.findViewById(R.id.tv_member_role);
        }
    }
}
