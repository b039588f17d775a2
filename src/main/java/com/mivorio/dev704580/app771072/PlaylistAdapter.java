/*
 * Binds one row per track of a playlist that may be null or swapped at any time; a null list shows
 * nothing and a swap rebinds every row. Each row's listeners are set once when its holder is
 * created and look up the row's current position when fired, passing it to the screen's callbacks,
 * which map it back through getItem.
 */
package com.mivorio.dev704580.app771072;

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
 * Shows a playlist's tracks, one row each, marks the current track with its playback state, and
 * hands row taps and row context menus to the screen.
 */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnContextMenuCreateListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clicks;
    private final OnContextMenuCreateListener menus;
    private final int rowLayoutRes;
    /**
     * May be null; every lookup below then treats the list as empty.
     */
    private Playlist playlist;

    PlaylistAdapter(Context ctx, OnItemClickListener clicks, OnContextMenuCreateListener menus, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(ctx);
        this.clicks = clicks;
        this.menus = menus;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since no finer change information is known here.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time rather than captured at creation, because holders are reused
                // for other rows; NO_POSITION, given while the row is being removed or the data
                // was just reset, is dropped.
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (clicks != null)) {
                    clicks.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (menus != null)) {
                    menus.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item leaves the row as it was.
        if (item == null) {
            return;
        }
        // Only the current row gets bold text and a state icon.
        boolean current = playlist.isCurrentIndex(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        title.setText(item.title);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        TextView description = (TextView) holder.itemView.findViewById(R.id.row_description);
        description.setText(item.description);
        // A null or empty description hides the view entirely, so the title takes the row's space.
        description.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);
        ImageView state = (ImageView) holder.itemView.findViewById(R.id.row_state);
        // Preparing shows the play icon too, so a track that is still loading already looks as if
        // it is playing.
        if (current && (playlist.playbackState == AudioService.PlaybackState.Playing || playlist.playbackState == AudioService.PlaybackState.Preparing)) {
            state.setImageResource(R.drawable.ic_play_black_24dp);
            state.setVisibility(View.VISIBLE);
        } else if (current && (playlist.playbackState == AudioService.PlaybackState.Paused)) {
            state.setImageResource(R.drawable.ic_pause_black_24dp);
            state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so rows do not shift when the current track
            // changes.
            state.setVisibility(View.INVISIBLE);
        }
    }
}
