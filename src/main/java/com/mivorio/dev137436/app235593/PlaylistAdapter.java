/*
 * Binds each playlist item to a RecyclerView row: its title, and on the current row a status text
 * chosen from the playlist's playerState. Each row's listeners are set once when its holder is
 * made, and they read the holder's position when the event happens. setPlaylist swaps the playlist
 * and redraws every row.
 */
package com.mivorio.dev137436.app235593;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per item: its title, and on the current row whether it is loading,
 * playing or paused. A tap and a long-press (context menu) go to the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int pos);
    }

    /**
     * getItemCount reports zero rows while this is null.
     */
    Playlist playlist;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist may differ everywhere.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so a recycled row reports where it is now. It
                // can be RecyclerView.NO_POSITION (-1) while the data is changing, and is passed
                // on as it is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns null for an index outside the list, so the title is then cleared.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // 0 means no status text, because resource ids are never 0. For example, the current row
        // while Stopped falls to default and keeps 0.
        int state = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                    state = R.string.playlist_row_preparing;
                    break;
                case Playing:
                    state = R.string.playlist_row_playing;
                    break;
                case Paused:
                    state = R.string.playlist_row_paused;
                    break;
                default:
                    break;
            }
        }
        // A holder may have shown the current row before being recycled, so rows without a status
        // clear the text.
        if (state != 0) {
            holder.state.setText(state);
        } else {
            holder.state.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Finds the row's two text views once, when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.playlist_row_title);
            state = (TextView) view.findViewById(R.id.playlist_row_state);
        }
    }
}
