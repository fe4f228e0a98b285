/*
 * Stand-in for the Gemius audience measurement plugin, an outside service that no registry
 * serves: a Service that logs the identifier of each hit it is started with.
 */
package com.gemius.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MobilePlugin extends Service {

    public static final String SHARED_PREFS_NAME = "gemius_plugin";
    public static final String SERVERPREFIX = "serverprefix";
    public static final String IDENTIFIER = "identifier";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.i("Gemius", "hit " + intent.getStringExtra(IDENTIFIER));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
