/*
 * The adapter reads rows straight from the Playlist it holds, so it never keeps its own copy of
 * the tracks. A null playlist shows as an empty list. setPlaylist swaps the list and redraws every
 * row. Each row's holder carries both listeners and works out its row's position only when a tap
 * or long press happens.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, and marks the current
 * track; row taps and long presses go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** A row was tapped; a negative position means no row. */
    public interface ItemClickListener {
        /**
         * The position comes from getAdapterPosition at the moment of the tap, so it is -1 when
         * the row is no longer tied to a position.
         */
        void onItemClick(int position);
    }

    /** Fills the long-press menu of a row. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * The adapter reads this object live, so later changes to its items or current index appear
     * only after a notify call rebinds the rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is bound again, which also moves the current-track mark to the new list's
        // index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Gives null for a null playlist or an index outside 0..size-1, so binding never reads
        // past the list.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        ViewHolder holder = new ViewHolder(row, clickListener, menuListener);
        // One holder serves as both listeners, so each row reports its own position.
        row.setOnClickListener(holder);
        row.setOnCreateContextMenuListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        String title = item.title;
        // An untitled track falls back to the last segment of its uri, and then to the string
        // resource. For example, an empty title with uri "music/intro.mp3" shows "intro.mp3".
        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(item.uri)) {
            title = Uri.parse(item.uri).getLastPathSegment();
        }
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.track_has_no_title);
        }
        holder.title.setText(title);
        holder.description.setText(item.description);
        // An empty description is set to GONE, so the row takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Only the row equal to the current index is activated. A current index of -1 matches no
        // row.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    /** One row: passes its taps and long presses on with its position. */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        private final ItemClickListener clickListener;
        private final ContextMenuListener menuListener;

        ViewHolder(View row, ItemClickListener clickListener, ContextMenuListener menuListener) {
            super(row);
            this.clickListener = clickListener;
            this.menuListener = menuListener;
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
        }

        @Override
        public void onClick(View v) {
            // The holder is reused for other rows, so its position is read when the tap happens,
            // not when the row is bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
