/*
 * Both getView and getDropDownView end in getDropDownView, which reuses or inflates a row of the
 * one layout and passes it, with the item and its position, to the subclass's bind.
 */
package org.symetor.radioapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import org.symetor.radioapp.PlayerActivity;

/**
 * A spinner's adapter whose shown item and drop-down rows are the same layout, filled by bind.
 */
abstract class SpinnerRowAdapter<T> extends ArrayAdapter<T> {

    /**
     * Package-private, so that subclasses can use the activity in bind.
     */
    final PlayerActivity activity;
    private final int layout;

    SpinnerRowAdapter(PlayerActivity activity, int layout, List<T> items) {
        super(activity, layout, items);
        this.activity = activity;
        this.layout = layout;
    }

    abstract void bind(View row, T item, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows the selected item in the same row as the open list.
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(layout, parent, false);
        bind(row, getItem(position), position);
        return row;
    }
}
