/*
 * Shows users with checkboxes and tracks ticks by user id in a set separate from the displayed
 * list. setUsers swaps the displayed list without touching the ticks. setLockedUserIds marks ids
 * as fixed and drops them from the ticks. Each tap toggles one id and reports the new count to the
 * listener, and callers read the result with getSelectedUserIds.
 */
package com.landanex.android.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Checkbox list of users. The selection is kept by user id, so it survives setUsers with a
 * filtered list and includes users that are currently filtered out. Locked users show checked and
 * cannot be toggled; they are never part of the selection.
 */
public class SelectMembersAdapter extends RecyclerView.Adapter<SelectMembersAdapter.ViewHolder> {

    /**
     * Gets the selection size after each tap; it is not called when setLockedUserIds drops ids.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int count);
    }

    /**
     * The users currently displayed, replaced as a whole by setUsers.
     */
    private final List<User> users = new ArrayList<>();
    /**
     * Insertion-ordered, so ids come back in pick order; unticking and re-ticking moves an id to
     * the end.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    private final Set<String> lockedIds = new HashSet<>();
    private OnSelectionChangedListener listener;

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * A null list clears the rows. Entries are copied and the ticks are left as they are.
     */
    public void setUsers(List<User> list) {
        users.clear();
        if (list != null) {
            users.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setLockedUserIds(Collection<String> ids) {
        lockedIds.clear();
        if (ids != null) {
            lockedIds.addAll(ids);
        }
        // Drops locked ids that were already ticked, so a locked user is never returned as
        // selected.
        selectedIds.removeAll(lockedIds);
        notifyDataSetChanged();
    }

    /**
     * In the order the users were picked.
     */
    public List<String> getSelectedUserIds() {
        // Returns a copy; changing it does not change the ticks.
        return new ArrayList<>(selectedIds);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_member, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User user = users.get(position);
        Context context = holder.itemView.getContext();
        String userId = user.getUserID();

        // The label falls back from remark to nickname to username.
        String name = user.getRemark();
        if (name == null || name.isEmpty()) {
            name = user.getNickname();
        }
        if (name == null || name.isEmpty()) {
            name = user.getUsername();
        }
        holder.tvName.setText(name);

        String avatar = user.getAvatar();
        if (avatar != null && !avatar.isEmpty()) {
            String url = ModernNetworkService.getInstance(context).normalizeMediaUrl(avatar);
            Glide.with(context)
                    .load(url)
                    .placeholder(AvatarGenerator.generate(context, name))
                    .error(AvatarGenerator.generate(context, name))
                    .circleCrop()
                    .into(holder.ivAvatar);
        } else {
            Glide.with(context).clear(holder.ivAvatar);
            // Clears any earlier load on a recycled view before setting the generated avatar.
            holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(context, name));
        }

        boolean locked = lockedIds.contains(userId);
        // Locked rows show checked even though their ids are never in selectedIds.
        holder.cbSelect.setChecked(locked || selectedIds.contains(userId));
        holder.cbSelect.setEnabled(!locked);
        holder.itemView.setEnabled(!locked);
        holder.itemView.setAlpha(locked ? 0.5f : 1f);
        // Locked rows get a null listener, so a recycled holder cannot keep the toggle listener of
        // an unlocked row.
        holder.itemView.setOnClickListener(locked ? null : v -> {
            // Toggles the id: if remove finds nothing, the id was not ticked and is added.
            if (!selectedIds.remove(userId)) {
                selectedIds.add(userId);
            }
            // Only this row's checkbox is updated, with no adapter refresh.
            holder.cbSelect.setChecked(selectedIds.contains(userId));
            if (listener != null) {
                listener.onSelectionChanged(selectedIds.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbSelect;
        ImageView ivAvatar;
        TextView tvName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cbSelect = itemView.findViewById(R.id.cb_select);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }
}
