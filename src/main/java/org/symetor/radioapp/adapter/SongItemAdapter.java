/*
 * Fills each favourites row by checking whether the inflated layout holds R.id.btn_remove, so the
 * one adapter serves both row layouts. A tap on the remove button hands the song, this adapter,
 * the tracker and the button itself to a new DislikeSongAsyncTask.
 */
package org.symetor.radioapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.List;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.asynctask.DislikeSongAsyncTask;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The rows of the favourites list. A single_favorite row has a remove button; the none_favorite
 * row only shows its text.
 */
public class SongItemAdapter extends ArrayAdapter<Song> {

    private PlayerActivity activity;
    private int layout;
    private Tracker tracker;

    public SongItemAdapter(PlayerActivity activity, int layout, List<Song> songs, Tracker tracker) {
        super(activity, layout, songs);
        this.activity = activity;
        this.layout = layout;
        this.tracker = tracker;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view that differs per song must be set again
        // below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(layout, parent, false);
        final Song song = getItem(position);
        final ImageButton btnRemove = (ImageButton) row.findViewById(R.id.btn_remove);
        // A row without the button shows only the artist and gets no click handling.
        if (btnRemove == null) {
            ((TextView) row.findViewById(android.R.id.text1)).setText(song.getArtist());
        } else {
            ((TextView) row.findViewById(android.R.id.text1)).setText(song.toMessage());
            btnRemove.setClickable(true);
            // The listener is replaced on each bind, so a recycled button never removes the song
            // it showed before.
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts its own task.
                    new DislikeSongAsyncTask(activity, song, SongItemAdapter.this, tracker, btnRemove).execute();
                }
            });
        }
        return row;
    }
}
