/*
 * Feeds a RecyclerView from a Playlist. Each row inflates the given layout, shows a track's title
 * and description, and is activated when its position is the playlist's current index. Taps and
 * context-menu requests on a row go to the two listeners with the row's adapter position, and the
 * screen decides what follows. setPlaylist swaps the source and redraws every row.
 */
package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each in the given row layout, with the current track marked
 * as activated. A tap and a long-press report the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface RowClickListener {
        void onRowClick(int position);
    }

    public interface RowContextMenuListener {
        void onRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then gives 0, so no row is ever bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, RowClickListener clickListener,
                           RowContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so titles and the activated mark follow the
     * new playlist and its current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gives null rather than throwing when there is no playlist or the position is outside the
     * playlist's range.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not null here, because with no playlist the count is 0 and nothing is bound.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activation is set on every bind, to true or false, because a recycled row may still
        // carry the mark from the track it showed before.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The row layout must hold TextViews with the ids row_title and row_description. The
         * holder itself listens for clicks and context-menu creation on the whole row.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the event happens rather than kept from binding, so it
            // stays right after items move.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onRowContextMenu(menu, getAdapterPosition());
        }
    }
}
