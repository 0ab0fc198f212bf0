/*
 * Backs the mention list of a group chat. filterMembers rebuilds members from the room's member
 * list and decides whether the at-all row is shown. Binding shifts positions by one when that row
 * is present. Each row reports a tap through OnMentionSelectedListener, with isAtAll true only for
 * the extra row.
 */
package com.landanex.android.ui.chat;

import android.content.Context;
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
import java.util.Locale;

/**
 * The @ picker of a group chat. Owners and admins get an "@全体成员" row first; the listener gets
 * a null user for that row.
 */
public class MentionMemberAdapter extends RecyclerView.Adapter<MentionMemberAdapter.ViewHolder> {

    /**
     * Called when a row is tapped; user is null exactly when isAtAll is true.
     */
    public interface OnMentionSelectedListener {
        void onMentionSelected(User user, boolean isAtAll);
    }

    /**
     * Used as the at-all row's label, matched against the query, and fed to AvatarGenerator for
     * that row's avatar.
     */
    private static final String AT_ALL_NAME = "全体成员";

    /**
     * Filtered members in room order, without the current user; the at-all row is not stored here.
     */
    private final List<User> members = new ArrayList<>();
    /**
     * When true, position 0 is the at-all row and members.get(i) is shown at position i + 1.
     */
    private boolean showAtAll;
    private OnMentionSelectedListener listener;

    public void setListener(OnMentionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the members other than selfId whose remark, nickname or username contains the query,
     * ignoring case. An empty query keeps them all.
     */
    public void filterMembers(List<User> roomMembers, String query, boolean isAdmin, String selfId) {
        // Lowercased with Locale.ROOT and not trimmed, so a space is part of the query; a null
        // query behaves like an empty one.
        String q = query != null ? query.toLowerCase(Locale.ROOT) : "";
        members.clear();
        // Only admins see the at-all row. The query matches if it is empty, is a substring of the
        // label, or is a prefix of "all": "al" shows the row and "ll" does not.
        showAtAll = isAdmin && (q.isEmpty() || AT_ALL_NAME.contains(q) || "all".startsWith(q));
        if (roomMembers != null) {
            for (User u : roomMembers) {
                // Skips null users, users without an id, and the caller's own id.
                if (u == null || u.getUserID() == null || u.getUserID().equals(selfId)) {
                    continue;
                }
                if (q.isEmpty() || contains(u.getRemark(), q) || contains(u.getNickname(), q)
                        || contains(u.getUsername(), q)) {
                    members.add(u);
                }
            }
        }
        // The whole list is replaced, so every row is refreshed.
        notifyDataSetChanged();
    }

    private boolean contains(String value, String q) {
        // A null field never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(q);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mention_member, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        if (showAtAll && position == 0) {
            holder.tvName.setText(AT_ALL_NAME);
            holder.tvId.setText("@all");
            // Cancels any Glide load still aimed at this recycled view, so an earlier member's
            // avatar cannot later overwrite the at-all avatar.
            Glide.with(context).clear(holder.ivAvatar);
            holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(context, AT_ALL_NAME));
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMentionSelected(null, true);
                }
            });
            return;
        }

        // Skips the at-all row: with showAtAll set, position 3 shows members.get(2).
        User user = members.get(showAtAll ? position - 1 : position);
        // The label falls back from remark to nickname to username and can end up null.
        String name = user.getRemark();
        if (name == null || name.isEmpty()) {
            name = user.getNickname();
        }
        if (name == null || name.isEmpty()) {
            name = user.getUsername();
        }
        holder.tvName.setText(name);
        // The second line shows the username, or the user id when the username is blank.
        holder.tvId.setText(user.getUsername() != null && !user.getUsername().isEmpty()
                ? user.getUsername() : user.getUserID());

        String avatar = user.getAvatar();
        if (avatar != null && !avatar.isEmpty()) {
            // The avatar path is resolved through normalizeMediaUrl before loading.
            String url = ModernNetworkService.getInstance(context).normalizeMediaUrl(avatar);
            Glide.with(context)
                    .load(url)
                    .placeholder(AvatarGenerator.generate(context, name))
                    .error(AvatarGenerator.generate(context, name))
                    .circleCrop()
                    .into(holder.ivAvatar);
        } else {
            // Clears any earlier load for the same reason as the at-all row before setting the
            // generated avatar.
            Glide.with(context).clear(holder.ivAvatar);
            holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(context, name));
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMentionSelected(user, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row more than members when the at-all row is shown.
        return members.size() + (showAtAll ? 1 : 0);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvId;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_mention_avatar);
            tvName = itemView.findViewById(R.id.tv_mention_name);
            tvId = itemView.findViewById(R.id.tv_mention_id);
        }
    }
}
