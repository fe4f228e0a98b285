/*
 * Binds each channel row by loading its logo URL into the icon with Picasso and setting its title
 * as the row text.
 */
package org.symetor.radioapp.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.model.StreamChannel;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The rows of the channels spinner: each channel's logo and title.
 */
public class StreamChannelAdapter extends SpinnerRowAdapter<StreamChannel> {

    public StreamChannelAdapter(PlayerActivity activity, int layout, List<StreamChannel> channels) {
        super(activity, layout, channels);
    }

    @Override
    void bind(View row, StreamChannel channel, int position) {
        // Picasso loads off the main thread, and a new load into a recycled icon replaces the one
        // started for its previous channel.
        Picasso.with(activity).load(channel.getLogo()).into((ImageView) row.findViewById(R.id.icon));
        ((TextView) row.findViewById(android.R.id.text1)).setText(channel.getTitle());
    }
}
