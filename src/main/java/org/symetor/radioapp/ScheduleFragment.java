/*
 * Lists today's shows. onCreateView inflates the layout, adds one row per
 * PlayerActivity.todaySchedule entry in list order, and reports a Schedule screen view. Rows for
 * shows on air get the on-air colour, and the inherited onActivityCreated refreshes the small
 * player.
 */
package org.symetor.radioapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.symetor.radioapp.model.Show;
import org.communicorpbulgaria.radioappcore.R;

public class ScheduleFragment extends RadioFragment {

    private Tracker tracker;


    LinearLayout llSched;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_schedule, container, false);


        llSched = (LinearLayout) v.findViewById(R.id.schedule_ll);

        // Runs before the view is returned, so llSched must be bound first. Rows are added again
        // each time the view is created.
        showSchedule();

        tracker = PlayerActivity.tracker;
        tracker.setScreenName("Schedule");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
    }

    // loads the single schedule layout and sets the time and name of the show
    private View getSingleSchedule(Show show) {
        // Inflated with a null parent, so the root layout_ attributes of single_schedule are
        // dropped. llSched's default params apply when the row is added.
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // we load prototype schedule layout
        LinearLayout singleItem = (LinearLayout) mInflater.inflate(R.layout.single_schedule, null);
        TextView time = (TextView) singleItem.findViewById(R.id.tv_schedule_time);
        time.setText(show.getStart());
        TextView name = (TextView) singleItem.findViewById(R.id.tv_schedule_name);
        name.setText(show.getName());

        // Each row is freshly inflated, so shows not on air keep the colours from the XML.
        if (show.isOnAir()) {
            time.setTextColor(getResources().getColor(R.color.on_air_color));
            name.setTextColor(getResources().getColor(R.color.on_air_color));
        }

        return singleItem;
    }

    private void showSchedule() {

        // Read when the view is created. An empty list leaves llSched with no rows.
        ArrayList<Show> listShows = PlayerActivity.todaySchedule;

        for (int i=0;i<listShows.size();i++) {
            Show item = listShows.get(i);
            View singleItem = getSingleSchedule(item);
            llSched.addView(singleItem);
        }
    }

}
