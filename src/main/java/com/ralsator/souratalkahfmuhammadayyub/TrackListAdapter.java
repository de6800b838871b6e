package com.ralsator.souratalkahfmuhammadayyub;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item (layout track_list_item): the title, the description when there is
 * one, a play or pause mark on the playlist's current track, and, with a cache control, the
 * item's cache status and its saved playback position. Screens call notifyDataSetChanged() after
 * every player or cache change. A tap reports the position to the ItemClickListener, a long press
 * opens a context menu built by the ItemContextMenuListener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCacheControl cacheControl;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                            Playlist playlist, AudioCacheControl cacheControl) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheControl = cacheControl;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Source of the per-row cache status and position; null shows none.
     */
    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    /**
     * The playlist item at position, null without a playlist or for an invalid position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        if (item.title == null || item.title.length() == 0)
            holder.title.setText(R.string.track_has_no_title);
        else
            holder.title.setText(item.title);

        if (item.description == null || item.description.length() == 0) {
            holder.description.setVisibility(View.GONE);
        }
        else {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        }

        // The current track is set in bold. A play mark shows while it plays or prepares, a pause
        // mark while it is paused.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        AudioService.PlaybackState state = current ? playlist.playbackState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.playing.setImageResource(android.R.drawable.ic_media_play);
            holder.playing.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            holder.playing.setImageResource(android.R.drawable.ic_media_pause);
            holder.playing.setVisibility(View.VISIBLE);
        }
        else {
            holder.playing.setVisibility(View.INVISIBLE);
        }

        // Cache status label (STOPPED and READY show none, as on the episode screen) and the saved
        // playback position.
        CharSequence statusText = "";
        String positionText = "";
        if (cacheControl != null) {
            CacheItem.CacheStatus status = cacheControl.getStatus(item.uri);
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
                statusText = status.label(context);
            int progress = cacheControl.getProgress(item.uri);
            if (progress > 0)
                positionText = TimeFormatter.format(progress);
        }
        holder.status.setText(statusText);
        holder.position.setText(positionText);
        holder.statusLine.setVisibility(statusText.length() > 0 || positionText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;
        final View statusLine;
        final TextView status;
        final TextView position;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            playing = itemView.findViewById(R.id.item_playing);
            statusLine = itemView.findViewById(R.id.item_status_line);
            status = itemView.findViewById(R.id.item_status);
            position = itemView.findViewById(R.id.item_position);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
