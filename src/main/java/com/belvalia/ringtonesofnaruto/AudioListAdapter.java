/*
 * Turns a Playlist into RecyclerView rows. Each row shows the track title, or a fallback string
 * when the track has none. The current track's row also shows Preparing, Playing or Paused and is
 * marked selected. The adapter holds a single Playlist reference that setPlaylist swaps before
 * redrawing every row. Rows read the list when they are bound, so the state shown is whatever
 * playerState the list holds at that moment. Taps and long presses look up the row's position when
 * they fire and pass it to the two listeners.
 */
package com.belvalia.ringtonesofnaruto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, from the screen's row layout (R.id.row_title, R.id.row_state).
 * The current row shows the playlist's player state. A tap goes to the ItemClickListener; a long
 * press opens a context menu that the ContextMenuListener fills, whose items reach the
 * Activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Null means no rows: getItemCount then gives 0, so onBindViewHolder, which reads this field
     * without a null check, is never called while it is null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Everything is redrawn because the new list may differ in length and in its current
        // track.
        notifyDataSetChanged();
    }

    /** The item at position, or null for a bad position or no playlist. */
    public AudioItem getItem(int position) {
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder here, not on every bind, so they ask the holder
        // for its position when fired instead of keeping the position it was first bound at.
        final RowHolder holder = new RowHolder(
                LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes while the row is being removed or the data is reloading; such
                // events are dropped.
                if (clickListener != null && position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                if (menuListener != null && position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        holder.title.setText(TextUtils.isEmpty(title) ? context.getString(R.string.track_has_no_title) : title);
        // 0 stands for no state text; Android resource ids are never 0.
        int stateTextRes = 0;
        // Only the current row can show a state; Stopped falls to default, so a stopped list shows
        // no state text on any row.
        if (playlist.isCurrent(position) && playlist.playerState != null) {
            switch (playlist.playerState) {
                case Preparing:
                    stateTextRes = R.string.audio_state_preparing;
                    break;
                case Playing:
                    stateTextRes = R.string.audio_state_playing;
                    break;
                case Paused:
                    stateTextRes = R.string.audio_state_paused;
                    break;
                default:
                    break;
            }
        }
        if (stateTextRes != 0) {
            holder.state.setText(stateTextRes);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
        // Selection is set on every bind, so a recycled row drops the mark of the row it showed
        // before.
        holder.itemView.setSelected(playlist.isCurrent(position));
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
        }
    }
}
