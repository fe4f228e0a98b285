package org.symetor.radioapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;

import org.symetor.radioapp.components.Foreground;

/**
 * Holds one analytics tracker per TrackerName and sets up the foreground watch and Firebase.
 */
public class RadioApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Foreground.init(this);
        // No library manifest is merged into this app, so Firebase is started here.
        FirebaseApp.initializeApp(this);
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
        }
        return mTrackers.get(trackerId);
    }
}
