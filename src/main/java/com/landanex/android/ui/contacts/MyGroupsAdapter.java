/*
 * Feeds a RecyclerView with chat rooms shown as group rows, each built from the item_contact
 * layout with a title and a round avatar. A caller hands in the list through setGroups, which
 * swaps the reference and redraws every row. onBindViewHolder picks the title in this order: the
 * room's own remark, then the chat service's stored remark for that room id, then the room name,
 * then a fixed fallback text. That title also drives a generated avatar, used when no image URL is
 * present and while one loads. Taps go to the optional listener with the bound room.
 */
package com.landanex.android.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.landanex.android.R;
import com.landanex.android.model.ChatRoom;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.service.ModernChatService;
import com.landanex.android.utils.AvatarGenerator;

import java.util.ArrayList;
import java.util.List;

public class MyGroupsAdapter extends RecyclerView.Adapter<MyGroupsAdapter.ViewHolder> {

    private List<ChatRoom> groups = new ArrayList<>();

    /**
     * Keeps the caller's list object itself, so later edits to it show only after another notify
     * call; every visible row is rebound.
     */
    public void setGroups(List<ChatRoom> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    private OnItemClickListener listener;
    private Context context;

    public interface OnItemClickListener {
        void onItemClick(ChatRoom group);
    }

    public MyGroupsAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The title falls through the sources in order; for example, a room named "Dev" with no
        // remark of its own but "Team" stored in the chat service shows as "Team".
        ChatRoom group = groups.get(position);
        String name = group.getName();
        String remark = group.getRemark();
        if (remark == null || remark.isEmpty()) {
            remark = ModernChatService.getInstance(context).getRoomRemark(group.getId());
        }

        if (remark != null && !remark.isEmpty()) {
            name = remark;
        } else if (name == null || name.isEmpty()) {
            name = "群组";
        }

        holder.tvName.setText(name);

        String avatarUrl = group.getAvatar();
        // Any Glide request still pending on this recycled view is cleared first, so an older load
        // cannot land over the generated avatar set here.
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            Glide.with(context).clear(holder.ivAvatar);
            holder.ivAvatar.setImageDrawable(AvatarGenerator.generate(context, name));
        } else {
            // The stored avatar value goes through the network service's normalizeMediaUrl before
            // loading; the generated avatar shows while loading and on error, and CircleCrop
            // rounds the image.
            String fullUrl = ModernNetworkService.getInstance(context).normalizeMediaUrl(avatarUrl);
            Glide.with(context)
                    .load(fullUrl)
                    .placeholder(AvatarGenerator.generate(context, name))
                    .error(AvatarGenerator.generate(context, name))
                    .transform(new CircleCrop())
                    .into(holder.ivAvatar);
        }

        // The listener field is read at click time, so a listener set after binding still gets
        // taps; the lambda captures this row's room.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(group);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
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
