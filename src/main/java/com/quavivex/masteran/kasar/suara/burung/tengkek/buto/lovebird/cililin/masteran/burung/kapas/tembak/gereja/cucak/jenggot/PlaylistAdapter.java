/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Row count and
 * items come from the playlist, and setPlaylist swaps it and redraws every row. The row at the
 * playlist's current index is activated and gets a bold title. Tap and long-press listeners are
 * attached once per holder in onCreateViewHolder. They read the holder's adapter position only
 * when they fire, so they report the right track after rows are recycled or moved.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each track's title and description, the current track marked (activated,
 * bold title). A tap goes to the OnTrackClickListener, a long press opens the ContextMenuListener's menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's title and subtitle views. Either one is null when the chosen layout has no
     * view with that id, and onBindViewHolder checks for that.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            subtitle = (TextView) row.findViewById(R.id.row_subtitle);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row. It may leave out row_title or row_subtitle.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may have changed, so all rows are rebound. With a null playlist the list shows
        // no rows.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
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
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is created,
                // because the same holder is later bound to other positions.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is non-null here: RecyclerView binds only positions below getItemCount, and
        // getItemCount is 0 without a playlist.
        boolean current = playlist.isCurrentIndex(position);

        // Both states are set on every bind because a recycled holder may still be activated and
        // bold from the track it showed before.
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.subtitle != null) {
            holder.subtitle.setText(item != null ? item.description : null);
        }
    }
}
