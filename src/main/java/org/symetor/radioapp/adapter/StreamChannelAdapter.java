package org.symetor.radioapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
public class StreamChannelAdapter extends ArrayAdapter<StreamChannel> {

    private PlayerActivity activity;
    private int layout;

    public StreamChannelAdapter(PlayerActivity activity, int layout, List<StreamChannel> channels) {
        super(activity, layout, channels);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    private View getRow(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(layout, parent, false);
        StreamChannel channel = getItem(position);
        Picasso.with(activity).load(channel.getLogo()).into((ImageView) row.findViewById(R.id.icon));
        ((TextView) row.findViewById(android.R.id.text1)).setText(channel.getTitle());
        return row;
    }
}
