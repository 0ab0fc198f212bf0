/*
 * Shows chat media full screen in a swipeable pager. The launching intent passes parallel lists of
 * URLs and type strings plus a start index, which is clamped into range. onCreate copies the lists
 * into mediaUrls and mediaTypes, and PreviewAdapter reads them on every bind. Each bind asks
 * authHeaders whether the URL has the API base's scheme, host and port; if it does, the bearer
 * header is attached to the Glide or VideoView request. At most one video plays at a time:
 * playingHolder records it, and stopVideo resets it when a page is selected, the activity pauses,
 * another play icon is tapped or its holder is rebound.
 */
package com.landanex.android.ui.chat;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.landanex.android.R;
import com.landanex.android.network.ModernNetworkService;
import com.landanex.android.ui.BaseActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen pager over the images and videos of a chat (media_urls, media_types,
 * initial_position). Files on the app's own server are fetched with the bearer token, as the
 * message list does; local content:// and file:// URIs are loaded as they are.
 */
public class ImagePreviewActivity extends BaseActivity {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; any type
     * string other than "video" maps to TYPE_IMAGE.
     */
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_VIDEO = 1;

    /**
     * Parallel lists indexed by adapter position. mediaTypes may be shorter than mediaUrls, and
     * positions without a type are shown as images.
     */
    private final List<String> mediaUrls = new ArrayList<>();
    private final List<String> mediaTypes = new ArrayList<>();
    /**
     * The holder whose video was last started, or null. stopVideo clears it, so it names at most
     * one playing video.
     */
    private VideoHolder playingHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        getWindow().setStatusBarColor(Color.BLACK);

        // Either extra may be absent; a null list leaves its field empty instead of throwing.
        ArrayList<String> urls = getIntent().getStringArrayListExtra("media_urls");
        ArrayList<String> types = getIntent().getStringArrayListExtra("media_types");
        if (urls != null) {
            mediaUrls.addAll(urls);
        }
        if (types != null) {
            mediaTypes.addAll(types);
        }
        // With no URLs there is nothing to page through. The return keeps the rest of onCreate
        // from setting up the pager after finish.
        if (mediaUrls.isEmpty()) {
            finish();
            return;
        }
        int position = getIntent().getIntExtra("initial_position", 0);
        // Clamps the requested start page into range: initial_position 7 with 3 URLs becomes 2,
        // and -1 becomes 0.
        position = Math.max(0, Math.min(position, mediaUrls.size() - 1));

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new PreviewAdapter());
        // Passing false jumps straight to the start page with no scroll animation.
        viewPager.setCurrentItem(position, false);
        // Any page change stops the current video, so a clip never keeps playing on a page swiped
        // out of view.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                stopVideo();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the activity leaves the foreground, and the user must tap play again
        // on return.
        stopVideo();
    }

    /**
     * Returns the playing holder to its idle look (play icon shown, spinner hidden) and forgets
     * it; does nothing when no video is playing.
     */
    private void stopVideo() {
        if (playingHolder != null) {
            playingHolder.videoView.stopPlayback();
            playingHolder.ivPlay.setVisibility(View.VISIBLE);
            playingHolder.progressBar.setVisibility(View.GONE);
            playingHolder = null;
        }
    }

    /**
     * The bearer header, when the URL is on the API host (same scheme, host and port); otherwise
     * an empty map. The API host is where ModernNetworkService resolves relative media paths.
     */
    private Map<String, String> authHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        // Local content and file URIs and absolute paths never carry the token; they get the empty
        // map.
        if (url.startsWith("content://") || url.startsWith("file://") || url.startsWith("/")) {
            return headers;
        }
        ModernNetworkService network = ModernNetworkService.getInstance(this);
        String token = network.getToken();
        // Without a non-blank token there is no header to send, so the map stays empty.
        if (token == null || token.trim().isEmpty()) {
            return headers;
        }
        try {
            URI target = URI.create(url.trim());
            // The base URL is the media root resolved by normalizeMediaUrl, so its scheme, host
            // and port follow the same rule as media paths.
            URI base = URI.create(network.normalizeMediaUrl("/"));
            if (target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                    && target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                    && effectivePort(target) == effectivePort(base)) {
                headers.put("Authorization", "Bearer " + token);
            }
        } catch (Exception ignored) {
        }
        return headers;
    }

    /**
     * Uses the explicit port when one is given, else the scheme default: 443 for https and 80 for
     * anything else, including a null scheme.
     */
    private int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Positions past the end of mediaTypes fall back to images. For example, three URLs
            // with types ["image","video"] give the third page TYPE_IMAGE.
            return position < mediaTypes.size() && "video".equals(mediaTypes.get(position)) ? TYPE_VIDEO : TYPE_IMAGE;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_VIDEO) {
                return new VideoHolder(inflater.inflate(R.layout.item_preview_video, parent, false));
            }
            return new ImageHolder(inflater.inflate(R.layout.item_preview_image, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String url = mediaUrls.get(position);
            // Headers are recomputed on every bind, so a changed token is used the next time a
            // page is bound.
            Map<String, String> headers = authHeaders(url);
            if (holder instanceof VideoHolder) {
                bindVideo((VideoHolder) holder, url, headers);
            } else {
                bindImage((ImageHolder) holder, url, headers);
            }
        }

        @Override
        public int getItemCount() {
            return mediaUrls.size();
        }

        private void bindImage(ImageHolder holder, String url, Map<String, String> headers) {
            // Without headers Glide loads the plain string. With headers the URL is wrapped in a
            // GlideUrl so Glide sends them with the request.
            Object model = url;
            if (!headers.isEmpty()) {
                LazyHeaders.Builder builder = new LazyHeaders.Builder();
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    builder.addHeader(e.getKey(), e.getValue());
                }
                model = new GlideUrl(url, builder.build());
            }
            // The spinner stays visible until one of the listener callbacks below hides it.
            holder.progressBar.setVisibility(View.VISIBLE);
            // Tapping the image closes the whole preview.
            holder.photoView.setOnClickListener(v -> finish());
            Glide.with(holder.photoView)
                    .load(model)
                    .error(R.drawable.bg_image_error)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide go on and show the bg_image_error
                            // drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide set the loaded drawable into photoView as
                            // usual.
                            return false;
                        }
                    })
                    .into(holder.photoView);
        }

        /**
         * The video is loaded only when its play icon is tapped, so pages kept off screen do not
         * all buffer at once.
         */
        private void bindVideo(VideoHolder holder, String url, Map<String, String> headers) {
            // A recycled holder that was playing is stopped first, so playingHolder never points
            // at a holder now showing another page's video.
            if (playingHolder == holder) {
                stopVideo();
            }
            // Every bind starts in the idle state, with the play icon shown and no spinner.
            holder.progressBar.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.VISIBLE);
            holder.ivPlay.setOnClickListener(v -> {
                // Stops any other video before this one starts, keeping at most one playing.
                stopVideo();
                playingHolder = holder;
                holder.ivPlay.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.videoView.setOnPreparedListener(mp -> holder.progressBar.setVisibility(View.GONE));
                // On completion only the play icon comes back; playingHolder stays set until
                // stopVideo runs.
                holder.videoView.setOnCompletionListener(mp -> holder.ivPlay.setVisibility(View.VISIBLE));
                holder.videoView.setOnErrorListener((mp, what, extra) -> {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.ivPlay.setVisibility(View.VISIBLE);
                    Toast.makeText(ImagePreviewActivity.this, "视频加载失败", Toast.LENGTH_SHORT).show();
                    // Returning true marks the error as handled, so VideoView shows only this
                    // toast and not its own error dialog.
                    return true;
                });
                // Gets the same header map as images, which is empty for local URIs and for other
                // hosts.
                holder.videoView.setVideoURI(Uri.parse(url), headers);
                holder.videoView.start();
            });
        }
    }

    /**
     * Views of item_preview_image, looked up once when the holder is created.
     */
    static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        ProgressBar progressBar;

        ImageHolder(@NonNull View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photo_view);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Views of item_preview_video; bindVideo and stopVideo toggle ivPlay and progressBar between
     * the idle and playing states.
     */
    static class VideoHolder extends RecyclerView.ViewHolder {
        VideoView videoView;
        ImageView ivPlay;
        ProgressBar progressBar;

        VideoHolder(@NonNull View itemView) {
            super(itemView);
            videoView = itemView.findViewById(R.id.video_view);
            ivPlay = itemView.findViewById(R.id.iv_play_icon);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
