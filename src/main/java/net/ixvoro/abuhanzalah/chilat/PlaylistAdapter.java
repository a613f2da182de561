/*
 * Backs a list view with one row per track of the current Playlist, reading everything from it on
 * each getView, so a new playlist or player state shows after notifyDataSetChanged.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the given row layout: the title, the description, and on the
 * current track a play or pause mark that follows the player's state.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows an empty list, which keeps getView from being asked for rows.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not stable track ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; the row layout must contain text1, text2 and icon from
        // android.R.id.
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        ImageView mark = (ImageView) row.findViewById(android.R.id.icon);
        PlaybackState state = playlist.getPlaybackState();
        // Both branches set the mark's visibility, so a recycled row never keeps a stale mark.
        if (playlist.isCurrentIndex(position) && state != PlaybackState.Stopped) {
            mark.setImageResource(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            mark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE still reserves the icon's space in the row.
            mark.setVisibility(View.INVISIBLE);
        }
        return row;
    }
}
