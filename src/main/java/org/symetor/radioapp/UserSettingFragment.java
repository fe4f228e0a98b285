/*
 * Shows the R.xml.settings screen and fills empty list preferences with the main channel's stream
 * titles. While the fragment is resumed, it listens to shared preference changes. Each change on
 * this screen refreshes the summary of a changed list. A change to pref_sound_quelity switches the
 * channel's main stream and starts MusicService with it. A change to pref_notification_allowed
 * runs FirebaseChangePermissionAsyncTask. Both of those changes are reported to the tracker.
 */
package org.symetor.radioapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import org.symetor.radioapp.asynctask.FirebaseChangePermissionAsyncTask;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

public class UserSettingFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    List<String> soundQualityItems;
    CharSequence[] soundQualityCharSequences;
    /**
     * Main channel from the activity's stream response, taken in onCreate. Sound quality changes
     * alter it and send it to the service.
     */
    private StreamChannel currentChannel;
    Handler mHandler;

    PlayerActivity activity;
    private static Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root != null) {
            // PreferenceFragment's own root view gets the navigation background colour.
            root.setBackgroundColor(getResources().getColor(R.color.nav_background_color));
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        mHandler = new Handler();

        // set reference to the Activity
        activity = (PlayerActivity) getActivity();

        // Requires activity.streamsResponse to be set before this fragment is created.
        currentChannel = activity.streamsResponse.getMainChannel();

        soundQualityItems = currentChannel.getSettingStreamsTitles();

        // Entries are filled only when the channel has at least one stream title. With none, the
        // lists keep what the XML gives them.
        if (soundQualityItems != null && soundQualityItems.size() > 0) {

            soundQualityCharSequences = soundQualityItems.toArray(new CharSequence[soundQualityItems.size()]);
            setPreferences();

        }

        tracker = PlayerActivity.tracker;
        tracker.setScreenName("Setting");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The listener is registered here and removed in onPause, so changes are handled only while
     * the screen is shown. Summaries are then refreshed to match the stored values.
     */
    @Override
    public void onResume() {
        super.onResume();
        // set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        updateAllPreferences();
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Same refresh as RadioFragment, repeated because this class extends PreferenceFragment
     * instead.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        PlayerActivity activity = (PlayerActivity) getActivity();
        activity.updateSmallPlayerUI();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Method sets all of the preferences.
     */
    private void setPreferences() {

        // go through all items in setting screen
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            // Visits the screen's direct children and one level inside each group. Deeper nesting
            // is not reached.
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int j = 0; j < pGrp.getPreferenceCount(); j++) {
                    Preference singlePref = pGrp.getPreference(j);
                    updatePreferenceEntries(singlePref, soundQualityCharSequences);
                }
            } else {
                updatePreferenceEntries(p, soundQualityCharSequences);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Returns null for keys not on this screen, and those changes are ignored. Each handler
        // below checks its own key and type, so all three can be called for any preference.
        Preference pref = findPreference(key);

        if (pref != null) {
            updatePreference(pref);
            updateSoundQuality(pref);
            updateNotificationStatus(pref);
        }
    }

    /**
     * Method updates all the preferences in the window.
     */
    private void updateAllPreferences() {
        // We go through all the items and we update the summary
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int j = 0; j < pGrp.getPreferenceCount(); j++) {
                    Preference singlePref = pGrp.getPreference(j);
                    updatePreference(singlePref);
                }
            } else {
                updatePreference(p);
            }
        }
    }

    private void updatePreference(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // The summary becomes the entry that matches the current value, or empty when no entry
            // matches.
            listPref.setSummary(listPref.getEntry());
        }
    }

    private void updatePreferenceEntries(Preference pref, CharSequence[] arr) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // Only lists with no entries and no values, unset or empty, are filled. Lists defined
            // in XML keep their own.
            if ((listPref.getEntries() == null || listPref.getEntries().length == 0)
                    && (listPref.getEntryValues() == null || listPref.getEntryValues().length == 0)) {
                // Values and entries are the same titles, so the stored value is the title itself.
                listPref.setEntryValues(arr);
                listPref.setEntries(arr);
            }
        }
    }

    private void updateNotificationStatus(Preference pref) {
        // The event label is "true" or "false", matching the new checkbox state.
        if (pref.hasKey() && pref.getKey().equals("pref_notification_allowed")) {
            if (pref instanceof CheckBoxPreference) {
                boolean notifAllowed = ((CheckBoxPreference)pref).isChecked();
                new FirebaseChangePermissionAsyncTask(activity, notifAllowed).execute();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UpdateSetting")
                        .setAction("NotificationAllowed")
                        .setLabel(String.valueOf(notifAllowed))
                        .build());
            }
        }
    }

    private void updateSoundQuality(Preference pref) {
        if (pref != null && pref.hasKey() && pref.getKey().equals("pref_sound_quelity")) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                // Since entries and values are the same titles, the entry equals the stored value
                // and can be passed to setMainStream.
                String soundQuality = listPref.getEntry().toString();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Update Setting")
                        .setAction("Sound Quality")
                        .setLabel(soundQuality)
                        .build());
                // The channel is updated before the service starts, so the intent carries the new
                // main stream.
                currentChannel.setMainStream(soundQuality);
                startMusicService(activity);
            }
        }
    }

    private void startMusicService(Context context) {
        // service handles everything related to sound
        Intent i = new Intent(context, MusicService.class);
        // set the flag to start playing the music
        i.putExtra(MusicService.TRACKER_LABEL, "Update Quality");
        i.putExtra(MusicService.START_PLAYING, true);
        // The channel goes with it, so the service plays the stream chosen here.
        i.putExtra(MusicService.CURRENT_CHANNEL, currentChannel);
        context.startService(i);
    }

}
