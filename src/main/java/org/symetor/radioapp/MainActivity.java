/*
 * Start-up screen that routes the user. When the FirstStarted preference reads true it goes to
 * WelcomeActivity. When a PlayerActivity already exists and isReloaded is false, it forwards to
 * PlayerActivity, keeping any push "Link" extra. Otherwise it shows a spinning loading image and
 * runs MainLoadingAsyncTask with that link. The static isStarted and isReloaded flags are shared
 * with other classes.
 */
package org.symetor.radioapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.asynctask.MainLoadingAsyncTask;
import org.symetor.radioapp.components.PrefUtil;
import org.communicorpbulgaria.radioappcore.R;

public class MainActivity extends Activity {

    /**
     * While isReloaded is true, a start takes the loading path even if a PlayerActivity exists.
     * The loading path sets it back to false.
     */
    public static boolean isReloaded = false, isStarted = false;
    ImageView loading;
    Animation animRotate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final PrefUtil settings = new PrefUtil(this);

        isStarted = true;
        if (settings.getBooleanPreference("FirstStarted")) {
            final Intent connIntent = new Intent();
            connIntent.setClass(this, WelcomeActivity.class);
            startActivity(connIntent);
            finish();

        } else {
            // Get tracker.
            Tracker t = ((RadioApp) getApplication()).getTracker(
                    RadioApp.TrackerName.APP_TRACKER);
            PlayerActivity playerActivity = PlayerActivity.getInstance();
            Bundle extras = getIntent().getExtras();
            String urlToShow = "";
            if (extras != null) {
                if (extras.containsKey("Link")) {
                    // getString can return null here, which is why the forwarding branch checks
                    // urlToShow for null.
                    urlToShow = extras.getString("Link");

                    // Logs the push as category PushNotification, action the link itself, label
                    // DeliveredOnBackground.
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("PushNotification")
                            .setAction(urlToShow)
                            .setLabel("DeliveredOnBackground")
                            .build());
                }
            }

            if (playerActivity != null && !isReloaded) {
                // The return skips the animation setup below, so this activity only forwards and
                // closes.
                finish();
                Intent connIntent = new Intent();

                if (urlToShow != null && urlToShow.length() > 0) {
                    connIntent.putExtra("Link", urlToShow);
                }

                connIntent.setClass(this, PlayerActivity.class);

                startActivity(connIntent);
                return;
            }

            // Only this branch sets animRotate and loading. The other branches call finish()
            // inside onCreate, after which Android skips onResume and onStop, so those never see
            // them null.
            animRotate = AnimationUtils.loadAnimation(this, R.anim.rotate_around_center_point);
            loading = (ImageView) findViewById(R.id.loading_animation);

            t.setScreenName("Loading");
            t.send(new HitBuilders.ScreenViewBuilder().build());

            // Cleared so the next start with a live PlayerActivity forwards straight to it.
            isReloaded = false;

            new MainLoadingAsyncTask(this, urlToShow).execute();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling and resetting on stop makes onResume restart the spin from its first frame.
        animRotate.cancel();
        animRotate.reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loading.startAnimation(animRotate);
    }

}
