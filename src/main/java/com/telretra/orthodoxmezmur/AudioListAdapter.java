package com.telretra.orthodoxmezmur;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: title, description, the current track in bold and its
 * state (playing, downloaded, downloading or idle). A tap and the row's context menu go to the
 * listeners with the row position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told when a row is tapped. */
    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /** Fills the context menu of a row. */
    public interface PlaylistContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when out of range. */
    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only called for positions below getItemCount(), so playlist is non-null here.
        boolean current = playlist.isCurrentIndex(position);
        // Kept for the click and context-menu handlers. It stays right because setPlaylist rebinds
        // every row.
        holder.position = position;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE, so a row without a description takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Activated, so a state-list background can mark the current row.
        holder.itemView.setActivated(current);
        int state = R.drawable.ic_row_idle;
        // The same file name AudioService plays cached tracks from. It is null before that map is
        // loaded, and then rows show idle.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Playing wins over cache state. A paused current track shows its cache state.
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            state = R.drawable.ic_row_playing;
        } else if (cache != null) {
            // A track the cache does not hold gets a blank entry: not downloaded, status NONE.
            CacheItem cached = cache.getItem(item.url);
            // Goes by the downloaded flag only, not by whether the file exists.
            if (cached.downloaded) {
                state = R.drawable.ic_row_downloaded;
            } else if (cached.status == CacheItem.Status.DOWNLOADING || cached.status == CacheItem.Status.QUEUED) {
                state = R.drawable.ic_row_downloading;
            }
        }
        holder.state.setImageResource(state);
    }

    /** A row; a tap plays it, a long press opens its context menu. */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        int position;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onPlaylistItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreatePlaylistContextMenu(menu, position);
        }
    }
}
