/*
 * Binds a Playlist to a RecyclerView: row count and contents are read from the playlist on every
 * bind, so setPlaylist followed by notifyDataSetChanged is how a new list or a moved current track
 * is shown. Each ViewHolder registers itself for clicks and context-menu creation and forwards its
 * adapter position to the listeners given at construction.
 */
package id.norlavan.kacapisuling;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: title, description and a mark on the current track. A tap reports
 * onTrackClick; a long press opens the row's context menu, built by onTrackContextMenu, whose
 * choice reaches the activity's onContextItemSelected.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Must be non-null: getItemCount and every bind call straight into it.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                    OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the current-track mark.
        notifyDataSetChanged();
    }

    AudioItem getItemAt(int position) {
        // Null for a position outside the playlist, such as NO_POSITION.
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The mark is refreshed only when a row is bound; INVISIBLE keeps the indicator's space in
        // the row layout.
        holder.indicator.setVisibility(
                position == playlist.currentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View itemView) {
            super(itemView);
            // rowLayout must contain views with ids title, description and indicator.
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            indicator = (ImageView) itemView.findViewById(R.id.indicator);
            itemView.setOnClickListener(this);
            // A long press with no long-click listener shows the context menu built here.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the list is being changed; the
            // listeners receive it as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds items to the menu for this position; the selection itself arrives
            // through the activity.
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
