/*
 * Enables the channel button and wires it to a spinner of stream channels. The button is dimmed
 * and disabled in onPreExecute. doInBackground does no work, so onPostExecute re-enables the
 * button at once. The spinner is filled from the activity's streams response either right away or
 * on the first button click, depending on PlayerActivity.firstLoad. Choosing a channel makes it
 * the main channel, updates colours and the show UI, restarts playback and sends an analytics
 * event.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.adapter.StreamChannelAdapter;
import org.symetor.radioapp.components.CustomSpinner;
import org.symetor.radioapp.components.RadioConsts;
import org.communicorpbulgaria.radioappcore.R;

public class StreamChannelAsyncTask extends AsyncTask<Void, Void, Boolean> {

    PlayerActivity activity;

    private ImageView btnChannels;
    private ImageView btnTv;
    private CustomSpinner channelsSpinner;
    /**
     * Static, so every instance shares it; while it is true the next selection event only shows
     * the current logo instead of changing channel.
     */
    private static boolean channelsFirstShowing = true;

    public StreamChannelAsyncTask(ImageView btnChannels, PlayerActivity activity, CustomSpinner channelsSpinner, ImageView btnTv) {
        this.btnChannels = btnChannels;
        this.activity = activity;
        this.channelsSpinner = channelsSpinner;
        this.btnTv = btnTv;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        btnChannels.setVisibility(View.VISIBLE);
        // 122 of 255 is about half opacity, used while the button is not yet usable and while the
        // spinner is open.
        btnChannels.setAlpha(122);
        btnChannels.setEnabled(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            btnChannels.setAlpha(255);
            btnChannels.setEnabled(true);

            btnChannels.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first click sets the spinner up once and logs the event; later clicks
                    // only open it.
                    if (PlayerActivity.firstLoad) {
                        setupChannelSpinner(btnChannels, channelsSpinner);
                        PlayerActivity.firstLoad = false;
                        PlayerActivity.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Channels")
                                .setAction("Show Channels")
                                .build());
                    }

                    channelsSpinner.performClick();

                }
            });

            // Once the first load is over, the spinner is set up at once and the flag is reset, so
            // the first selection event after setup only shows the current logo.
            if(!PlayerActivity.firstLoad){
                channelsFirstShowing = true;
                setupChannelSpinner(btnChannels, channelsSpinner);
            }

            if(btnTv != null){
                btnTv.setVisibility(View.GONE);
            }
        }
    }

    private void setupChannelSpinner(final ImageView btnChannels, CustomSpinner channelsSpinnerToSet){
        channelsSpinnerToSet.setAdapter(new StreamChannelAdapter(activity, R.layout.stream_row, activity.streamsResponse.getAllChannels()));
        channelsSpinnerToSet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ImageView channelIcon = (ImageView) view.findViewById(R.id.icon);

                // A user choice: the position in the adapter built from getAllChannels is passed
                // on as the new main channel.
                if (!channelsFirstShowing) {
                    RadioConsts radioConsts = new RadioConsts(activity);
                    btnChannels.setAlpha(255);
                    btnChannels.setImageDrawable(channelIcon.getDrawable());

                    activity.streamsResponse.setMainChannel(position);

                    if(radioConsts.hasChannelChangingColor()){
                        activity.setPlayerColor();
                    }

                    activity.updateCurrentShowUI.run();
                    activity.restartPlaying("Change Channel");
                } else {
                    // The first selection after setup only puts the current channel's logo on the
                    // button; it does not restart playback.
                    Picasso.with(activity).load(activity.streamsResponse.getMainChannel().getLogo()).into(btnChannels);
                    channelsFirstShowing = false;
                }
                // Sent for every selection, including the first, labelled with the current main
                // channel's title.
                PlayerActivity.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Channels")
                        .setAction("Change Channel")
                        .setLabel(activity.streamsResponse.getMainChannel().getTitle())
                        .build());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        channelsSpinnerToSet.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                btnChannels.setAlpha(122);
            }

            @Override
            public void onSpinnerClosed() {
                btnChannels.setAlpha(255);
            }
        });

        // Preselects the main channel by its order; the first selection event after setup only
        // shows its logo.
        channelsSpinnerToSet.setSelection(activity.streamsResponse.getMainChannel().getOrder());
    }
}
