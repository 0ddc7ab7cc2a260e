/*
 * RecyclerView adapter that reads rows straight from the Playlist it holds. For the downloaded
 * mark, it asks the map AudioCacheService keeps under AudioService.CACHE_KEY each time a row
 * binds. Taps and long presses go by position to the two callbacks given at construction.
 * setPlaylist swaps the data and redraws every row.
 */
package com.talvebex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item with its title and description, marked when the audio cache holds
 * its file; the current item's row is activated and its title bold. A tap goes to the OnItemClickListener, a long press opens the
 * context menu that the ContextMenuProvider fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ContextMenuProvider {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuProvider menuProvider;
    /**
     * May be null; getItemCount then reports no rows, which keeps onBindViewHolder from running
     * against it.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, OnItemClickListener clickListener, ContextMenuProvider menuProvider, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuProvider = menuProvider;
        this.playlist = playlist;
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView downloaded;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            downloaded = view.findViewById(R.id.item_downloaded);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place. RecyclerView returns NO_POSITION,
            // -1, when the row is removed or a layout is pending, and the listener receives it as
            // is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuProvider.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because a new playlist can differ in every row and in length.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        // isCurrentIndex sets both the bold title and the activated state, so the highlight moves
        // only when rows are rebound, as after setPlaylist or another notify call.
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_KEY);
        // isCached reads only the saved flag, not whether the file is still on disk. When no map
        // is registered, every row hides the mark.
        holder.downloaded.setVisibility(cacheMap != null && cacheMap.isCached(item.uri) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
