/*
 * Reacts to connectivity broadcasts only when they report a connected network. If music is
 * playing, it sends the music service a loss command and then, one second later through a handler,
 * a reconnect command. If the player screen exists, it starts a favorites download when favorites
 * are not yet downloaded. It also checks the local database for a channels update version. With no
 * such version recorded, the player screen is closed and the main screen is started again with its
 * reload flag set.
 */
package org.symetor.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import org.symetor.radioapp.MainActivity;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.asynctask.FavoritesAsyncTask;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.database.Version;
import org.symetor.radioapp.enums.VersionType;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getExtras() != null) {
            // Only a broadcast carrying network info whose state is CONNECTED does anything;
            // disconnects and every other state fall through with no effect.
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                PlayerActivity playerActivity = PlayerActivity.getInstance();
                if (MusicService.isPlaying()) {
                    //Tell MusicService about the network loss.
                    MusicService.startService(context, "NetworkLoss");
                    //Tell MusicService about the network reconnect a sec later, without holding up
                    //the main thread, which delivers both.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MusicService.startService(context, "NetworkReconnect");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 1000);
                }
                // The favorites and database steps need the player screen instance, so with no
                // player screen open only the music service step can run.
                if (playerActivity != null) {
                    if (!playerActivity.myFavoritesDownloaded) {
                        FavoritesAsyncTask favoritesTask = new FavoritesAsyncTask(playerActivity);
                        favoritesTask.execute();
                    }

                    //when there is an active internet connection, and there is no database yet
                    RadioDataSource radioDataSource = new RadioDataSource(context);
                    // The data source stays open for the version read and is closed afterwards,
                    // whether or not the main screen was restarted.
                    radioDataSource.open();

                    Version channelsVersion = radioDataSource.getVersion(VersionType.ChannelsLastUpdate);
                    if (channelsVersion == null) {
                        playerActivity.finish();
                        MainActivity.isReloaded = true;

                        Intent mainIntent = new Intent(context, MainActivity.class);
                        // A receiver's context is not an activity, so the new-task flag is needed
                        // for startActivity to launch the main screen from here.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainIntent);
                    }

                    radioDataSource.close();
                }
            }
        }
    }
}
