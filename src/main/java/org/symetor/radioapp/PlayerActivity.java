/*
 * Hosts the radio player screen and its navigation drawer, and keeps the song labels, the
 * current-show label and the play button in step with the background MusicService. onCreate loads
 * the stream configuration from the local database, builds the views and schedules a current-show
 * check every half hour on the main-thread Handler. onResume starts one of two polling loops and
 * onPause stops both. When the stream reports its metadata automatically and nothing is playing,
 * the loop reads the Ogg stream header every 15 s. Otherwise the loop fetches the metadata URL
 * every 15 s. Push-notification links arrive as intent extras or as an in-app broadcast and open a
 * web-view fragment. Static fields (instance, songsPlaylist, currentShow and the update flags) are
 * shared with other classes.
 */
package org.symetor.radioapp;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.droidlabs.audio.ogg.OggStreamPlayer;
import net.droidlabs.audio.ogg.OggStreamPlayerCallback;

import org.symetor.radioapp.asynctask.AboutAsyncTask;
import org.symetor.radioapp.asynctask.ContactUsAsyncTask;
import org.symetor.radioapp.asynctask.CurrentShowAsyncTask;
import org.symetor.radioapp.asynctask.FavoritesAsyncTask;
import org.symetor.radioapp.asynctask.MetadataUrlAsyncTask;
import org.symetor.radioapp.asynctask.ScheduleAsyncTask;
import org.symetor.radioapp.components.FileHelper;
import org.symetor.radioapp.components.Foreground;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.PushNotificationHelper;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.AnnualAwards;
import org.symetor.radioapp.model.Show;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.SongsPlaylist;
import org.symetor.radioapp.model.StreamsResponse;
import org.symetor.radioapp.service.FirebasePushNotificationService;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

public class PlayerActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * 1500 * 10 = 15,000 ms, so each metadata loop repeats every 15 s; 1800 * 1000 = 1,800,000 ms,
     * so the show check repeats every 30 minutes.
     */
    private final int mIntervalReadSongMetadata = 1500 * 10, mIntervalUpdateCurrentShow = 1800 * 1000;

    /**
     * Static, so it outlives the activity; updateCurrentShowUI leaves the label unchanged while
     * this is null.
     */
    public static String currentShow;
    public static Tracker tracker; // Tracker
    /**
     * Holds the song shown in both players; readHeaderUpdate compares new header data against its
     * current song, and startMusicService sends that song to the service.
     */
    public static SongsPlaylist songsPlaylist = new SongsPlaylist();
    public static ArrayList<Song> myFavorites = new ArrayList<>(); // My Playlist
    public static boolean myFavoritesDownloaded = false;
    public static ArrayList<Show> todaySchedule = new ArrayList<>();

    public AnnualAwards annualAwards;
    private String favoritesVersion;
    public String bannerUrl;

    /**
     * Assigned in onCreate before RadioConsts and FileHelper receive it, returned by getInstance
     * and passed as the context to the async tasks; nothing in this class resets it.
     */
    private static PlayerActivity instance;
    /**
     * One intent is reused for every start and stop request, so extras put on it stay in place for
     * later calls until they are overwritten.
     */
    private static Intent notificationServiceIntent;
    public StreamsResponse streamsResponse;
    public RadioConsts radioConsts;
    private FileHelper fileHelper;
    private PrefUtil prefUtil;

    private Handler mHandler;
    /**
     * updateCurrentShow allows one CurrentShowAsyncTask per half-hour tick; updateSchedule forces
     * the schedule menu entry to reload; mStatusCheckerCurrentShow sets both back to true.
     */
    public static boolean updateCurrentShow = true,
            updateSchedule = true,
            firstLoad = true;

    public final static String PLAYER_FRAGMENT_TAG = "Player";
    public final static String FAVORITES_FRAGMENT_TAG = "Favorites";

    // Layouts
    ImageView playStopButton, loginImage;
    private ImageView logoutButton;
    TextView tvCurrentSongTitle, tvCurrentSongArtist, loginText;
    private NavigationView navigationView;
    private TextView tvCurrentShow;
    private LinearLayout mBackgroundLayout;
    private View navHeader;

    public DrawerLayout mDrawerLayout;

    AnimatedVectorDrawableCompat playToPause, pauseToPlay;
    Drawable playIcon, pauseIcon;

    public HashMap<String, Bitmap> appBitmaps = new HashMap<>();

    /**
     * Replaced on every header read; ReadHeaderPlayerCallback reads this field, so it always acts
     * on the most recent reader.
     */
    private OggStreamPlayer readHeaderPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that vector drawables referenced by the inflated layout
        // can load on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_container);
        instance = this;

        radioConsts = new RadioConsts(instance);
        prefUtil = new PrefUtil(this);

        setGemius();

        tracker = ((RadioApp) getApplication()).getTracker(RadioApp.TrackerName.APP_TRACKER);


        // On recreation the fragment manager restores the tagged player fragment itself, so adding
        // another one here would put two in the container.
        if (savedInstanceState == null) {
            PlayerFragment playerFragment = new PlayerFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, playerFragment, PLAYER_FRAGMENT_TAG)
                    .commit();
        }

        // The database is opened, read once and closed on the main thread; streamsResponse comes
        // only from here, and several later methods use it without a null check.
        RadioDataSource radioDataSource = new RadioDataSource(this);
        radioDataSource.open();
        streamsResponse = radioDataSource.getStreamsResponse(this);
        radioDataSource.close();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navHeader = navigationView.getHeaderView(0);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mBackgroundLayout = (LinearLayout) findViewById(R.id.background_layout);

        fileHelper = new FileHelper(instance);

        mHandler = new Handler();

        // Built once here; startMusicService and stopMusicService both use this same intent.
        notificationServiceIntent = new Intent(this, MusicService.class);


      /* START -----------------------------------------------------
         *            ----------    MAIN            ----------
         * ----------------------------------------------------- */
        tvCurrentShow = (TextView) findViewById(R.id.current_show);
        currentShow = radioConsts.getCurrentShow();
        // Posting defers the label update until the handler runs it, so onCreate finishes first.
        mHandler.post(updateCurrentShowUI);
        if (radioConsts.hasSchedule()) {
            // Fetches the show right away; the delayed checker below then takes over.
            setCurrentShowUpdate();

            // First check is aligned to the next full or half hour
            int timerSecondsInterval = 1800;
            int curMinutes = Calendar.getInstance().get(Calendar.MINUTE);
            int minusMinutes = curMinutes % 30;
            // Example: at 10:17, 17 % 30 = 17, so 1800 - 17 * 60 = 780 s and the check fires at
            // 10:30; at 10:45 it is 900 s, giving 11:00. Seconds are ignored, so 10:17:40 fires at
            // 10:30:40.
            timerSecondsInterval -= minusMinutes * 60;

            mHandler.postDelayed(mStatusCheckerCurrentShow, timerSecondsInterval * 1000);
        }

        setBackground();

        tvCurrentSongTitle = (TextView) findViewById(R.id.current_song_title);
        tvCurrentSongArtist = (TextView) findViewById(R.id.current_song_artist);

        playStopButton = (ImageView) findViewById(R.id.btn_playstop);

        // Not exported, so only broadcasts sent from inside the app reach firebaseReceiver;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, firebaseReceiver, new IntentFilter(FirebasePushNotificationService.INTENT_FILTER), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Double button play
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Created only on Lollipop and later; updatePlayButtonState runs animatePlayButton
            // under the same version check, so these stay null on older devices without being
            // used.
            playToPause = AnimatedVectorDrawableCompat.create(this, R.drawable.avd_play_to_pause);
            pauseToPlay = AnimatedVectorDrawableCompat.create(this, R.drawable.avd_pause_to_play);
        }

        playIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play, null);
        pauseIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause, null);

        // Handles the extras of the launching intent; onNewIntent does the same for intents
        // delivered to the running activity.
        onReceivedExtra(getIntent().getExtras());

        checkPermissions();


        // Listeners
        addListeners();
    }


    /**
     * Both keys may be present in one bundle: the favorites version is stored first, and then the
     * link is logged as a click and opened in the web view.
     */
    private void onReceivedExtra(Bundle extras) {
        if (extras != null) {
            if (extras.containsKey("FavoritesVersion")) {
                setFavoritesVersion(extras.getString("FavoritesVersion"));
            }

            if (extras.containsKey("Link")) {
                String link = extras.getString("Link");
                tracker.send(new HitBuilders.EventBuilder().setCategory("PushNotificationEventCall").setAction("Clicked").setLabel(PushNotificationHelper.currentDailyTimeString()).build());
                redirectToWebViewFragment(link);
            }
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the background so that it is rotated correctly for the new orientation.
        setBackground();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing when no background file has been saved. In landscape the image is rotated 270
     * degrees. onPrepareLoad first sets a synchronously decoded copy as the background, and
     * onBitmapLoaded replaces it with Picasso's bitmap. onBitmapFailed falls back to the same
     * synchronous decode.
     */
    private void setBackground() {
        int orientation = getResources().getConfiguration().orientation;
        final File fileBackground = fileHelper.getInternalBackgroundFile();
        if (fileBackground.exists()) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Picasso.with(this).load(fileBackground).rotate(270).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                        mBackgroundLayout.setBackgroundDrawable(drawable);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // getRotateDrawable may return null, and then the current background is
                        // left unchanged.
                        BitmapDrawable bmp = FileHelper.getRotateDrawable(instance, fileBackground, 270);
                        if (bmp != null)
                            mBackgroundLayout.setBackgroundDrawable(bmp);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        BitmapDrawable bmp = FileHelper.getRotateDrawable(instance, fileBackground, 270);
                        if (bmp != null)
                            mBackgroundLayout.setBackgroundDrawable(bmp);
                    }
                });
            } else {
                Picasso.with(this).load(fileBackground).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                        mBackgroundLayout.setBackgroundDrawable(drawable);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        // In portrait no rotation is needed, so the file is decoded directly;
                        // Drawable.createFromPath returns null if the file cannot be decoded,
                        // which clears the background.
                        mBackgroundLayout.setBackgroundDrawable(Drawable.createFromPath(fileBackground.getAbsolutePath()));
                        }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        mBackgroundLayout.setBackgroundDrawable(Drawable.createFromPath(fileBackground.getAbsolutePath()));
                    }
                });
            }
        }
    }

    /**
     * When the permission check fails, favorites are instead loaded from
     * onRequestPermissionsResult once the read-phone-state request is granted.
     */
    public void checkPermissions() {
        if (Utils.checkLikeSongPermissions(this)) {
            new FavoritesAsyncTask(this).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Utils.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // An empty grantResults array means the request was cancelled, and that is logged
                // as unsuccessful. The case block has no break, so control falls into default,
                // which only breaks.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new FavoritesAsyncTask(this).execute();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Permissions").setAction("Read Phone State - Request").setLabel("Successfully").build());
                } else {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Permissions").setAction("Read Phone State - Request").setLabel("Unsuccessfully").build());
                }
            }
            default:
                break;
        }
    }

    /**
     * Stores the "pro" value under the SDK's server-prefix key in the SDK's own preferences; apply
     * writes to disk asynchronously.
     */
    private void setGemius() {
        SharedPreferences prefs = this.getSharedPreferences(MobilePlugin.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MobilePlugin.SERVERPREFIX, "pro");
        editor.apply();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        onReceivedExtra(intent.getExtras());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the most recently created activity; the value is null before the first onCreate.
     */
    public static PlayerActivity getInstance() {
        return instance;
    }

    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Syncs the button with the service's real state without animating, since playback may
        // have changed while the activity was hidden.
        pushPlayerButton(MusicService.isPlaying(), false);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////             START -----------------------------------------------------
    ///////////////             *            ----------    RUNNABLES       ----------
    ///////////////             * ----------------------------------------------------- */
    private BroadcastReceiver firebaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A dialog is shown only when a Link extra is present; title and message may be null.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String title = extras.getString("Title");
                String message = extras.getString("Message");

                if (extras.containsKey("Link")) {
                    String link = extras.getString("Link");
                    showNotificationMessage(title, message, link);
                }
            }
        }
    };

    public final Runnable updateCurrentShowUI = new Runnable() {
        @Override
        public void run() {
            // A main channel shows the name of the current show; any other channel shows its own
            // title instead.
            if (streamsResponse.getMainChannel().isMain()) {
                if (currentShow != null) {
                    tvCurrentShow.setText(currentShow);
                }
            } else {
                tvCurrentShow.setText(streamsResponse.getMainChannel().getTitle());
            }
        }
    };

    /*
        *  While the player is stopped, reads the header of the stream every 15 seconds
     */
    Runnable mReadSongMetadataOnStopPlayer = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    // Passing itself as sameMethod is what makes the loop repeat.
                    readSongMetadataPeriodically(mReadSongMetadataFromStream, mReadSongMetadataOnStopPlayer);
                }
            }.start();
        }
    };


    /*
        *   Reads the song metadata from the metadata Url every 15 seconds
     */
    Runnable mReadSongMetadataAllTheTime = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    readSongMetadataPeriodically(mReadSongMetadataFromUrl, mReadSongMetadataAllTheTime);
                }
            }.start();
        }
    };

    /*
        *   Thread for stream Url
     */
    public Runnable mReadSongMetadataFromStream = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    Log.v("Tag", "mReadSongMetadataFromStream");
                    if (streamsResponse != null) {
                        // A fresh header-only reader is made each cycle; its callback leads to
                        // readHeaderUpdate.
                        readHeaderPlayer = new OggStreamPlayer(new ReadHeaderPlayerCallback());
                        readHeaderPlayer.readHeaderAsync(streamsResponse.getMainStream().getUrl());
                    }
                }
            }.start();
        }
    };

    /*
        *   Thread for setCurrentSong Url
     */
    public Runnable mReadSongMetadataFromUrl = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    Log.v("Tag", "mReadSongMetadataFromUrl");
                    if (streamsResponse != null) {
                        // The third argument is false on every call from this class.
                        new MetadataUrlAsyncTask(instance, streamsResponse.getMainChannel(), false).execute();
                    }
                }
            }.start();
        }
    };

    Runnable mStatusCheckerCurrentShow = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread, like onResume, so the flag's check and set in
            // setCurrentShowUpdate don't race. Both flags are reset on every 30-minute tick, even
            // in the background. The next onResume or schedule menu tap then fetches fresh data,
            // while the show itself is fetched now only if the app is in the foreground.
            updateCurrentShow = true;
            updateSchedule = true;
            if (Foreground.get().isForeground()) {
                setCurrentShowUpdate();
            }

            // After the aligned first run the checker repeats every 30 minutes; onDestroy removes
            // it.
            mHandler.postDelayed(mStatusCheckerCurrentShow, mIntervalUpdateCurrentShow);
        }
    };

    private final Runnable updateCurrentSongUI = new Runnable() {
        @Override
        public void run() {
            Song currentSong = songsPlaylist.getCurrentSong();
            // A null current song leaves the small player's labels unchanged.
            if (currentSong != null) {
                tvCurrentSongTitle.setText(currentSong.getTitle());
                tvCurrentSongArtist.setText(currentSong.getArtist());
            }
        }
    };

    /**
     * Called on a worker thread. It reposts only while the app is in the foreground and the
     * keyguard is not shown, so a hidden or locked app ends the loop rather than polling. method
     * runs at once on the main thread, and sameMethod is queued 15 s later to restart the cycle.
     */
    protected void readSongMetadataPeriodically(Runnable method, Runnable sameMethod) {
        Log.v("Tag", "readSongMetadataPeriodically");
        boolean isPhoneLocked = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (Foreground.get().isForeground() && !isPhoneLocked) {
            mHandler.post(method);
            mHandler.postDelayed(sameMethod, mIntervalReadSongMetadata);
        }
    }

    void startRepeatingTasksOnStopPlayer() {
        startRepeatingTasksOnStopPlayer(false);
    }

    /**
     * Only streams with automatic metadata use header reads. With delayed set, the first read
     * waits 15 s; playerOnClick passes true when a tap stops playback.
     */
    void startRepeatingTasksOnStopPlayer(boolean delayed) {
        if (streamsResponse != null && streamsResponse.getMainStream().getMetaAuto()) {
            if (delayed) {
                mHandler.postDelayed(mReadSongMetadataOnStopPlayer, mIntervalReadSongMetadata);
            } else {
                mHandler.post(mReadSongMetadataOnStopPlayer);
            }
        }
    }

    /**
     * Only one URL loop should run at a time, so callers pair this with stopRepeatingTasks, as
     * onPause and restartPlaying do.
     */
    public void startRepeatingTasks() {
        mHandler.post(mReadSongMetadataAllTheTime);
    }

    /**
     * If MainActivity has not started, this activity finishes and launches MainActivity instead.
     * If streamsResponse is null, the first branch is skipped and startRepeatingTasksOnStopPlayer
     * finds it null, so no loop starts.
     */
    public void startRepeatingTasksOnResume() {
        if (MainActivity.isStarted) {
            if (streamsResponse != null && !streamsResponse.getMainStream().getMetaAuto()) {
                startRepeatingTasks();
            } else if (!MusicService.isPlaying()) {
                startRepeatingTasksOnStopPlayer();
            }
        } else {
            finish();
            Intent intent = new Intent();
            intent.setClass(instance, MainActivity.class);
            startActivity(intent);
        }
    }

    public void stopRepeatingTasksOnStopPlayer() {
        // Removes only a queued repost; a cycle already running on its worker thread finishes
        // normally.
        mHandler.removeCallbacks(mReadSongMetadataOnStopPlayer);
    }

    public void stopRepeatingTasks() {
        mHandler.removeCallbacks(mReadSongMetadataAllTheTime);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////             START -----------------------------------------------------
    ///////////////             *            ----------    OVERRIDES       ----------
    ///////////////             * ----------------------------------------------------- */
    private void setCurrentShowUpdate() {
        // onResume and the half-hour checker both call this on the main thread, so the flag
        // permits one fetch per tick. Example: two resumes within the same half hour start one
        // CurrentShowAsyncTask.
        if (updateCurrentShow) {
            updateCurrentShow = false;
            new CurrentShowAsyncTask(instance).execute();
        }
    }

    @Override
    protected void onResume() {
        // Polling is chosen before super.onResume; if MainActivity is not running, this call
        // finishes the activity.
        startRepeatingTasksOnResume();

        super.onResume();

        if (radioConsts.hasSchedule()) {
            setCurrentShowUpdate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Both loops are cancelled here; readSongMetadataPeriodically also stops on its own once
        // the app is in the background.
        stopRepeatingTasks();
        stopRepeatingTasksOnStopPlayer();
        super.onPause();
    }

    /**
     * Destroying the activity stops playback and the half-hour show check. onBackPressed moves the
     * task to the back instead, so leaving with Back keeps the activity and the music running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mStatusCheckerCurrentShow);
        unregisterReceiver(firebaseReceiver);
        stopMusicService();
    }

    @Override
    public void onBackPressed() {
        // Keeps the activity alive, so playback and the show checker continue while the task is
        // hidden.
        moveTaskToBack(true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////             START -----------------------------------------------------
    ///////////////             *            ----------    UI - PLAYER     ----------
    ///////////////             * ----------------------------------------------------- */
    public void pushPlayerButton(boolean isPlay, boolean withAnimation) {
        // The large button is used only while the player fragment is visible; otherwise the small
        // player's button is updated.
        PlayerFragment playerFragment = (PlayerFragment) getFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
        if (playerFragment != null && playerFragment.isVisible()) {
            playerFragment.clickPlayerButton(isPlay, withAnimation);
        } else {
            updatePlayButtonState(playStopButton, isPlay, withAnimation);
        }

        // While the stream plays, header reads are stopped. The toast warns when there is no
        // network but does not stop playback.
        if (isPlay) {
            stopRepeatingTasksOnStopPlayer();
            if (!isNetworkConnected()) {
                Toast.makeText(this, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void updatePlayButtonState(final ImageView imageView, final boolean isPlaying, final boolean isAnimate) {
        // Posted to the UI thread because callers may be on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    animatePlayButton(imageView, isPlaying);
                else
                    imageView.setImageDrawable(isPlaying ? pauseIcon : playIcon);
            }
        });
    }

    private void animatePlayButton(ImageView imageView, boolean isPlay) {
        // The two animated drawables are shared, so the small button and the large button use the
        // same instances.
        AnimatedVectorDrawableCompat drawableToSet = isPlay ? playToPause : pauseToPlay;

        imageView.setImageDrawable(drawableToSet);
        drawableToSet.start();
    }

    public void restartPlaying(final String trackerLabel) {
        // The Handler is bound to the calling thread's looper, so the 200 ms sleep blocks that
        // thread. When playing, the first start request is the same one the play button sends. The
        // second, sent 200 ms later, carries the main channel. An interrupt skips the second
        // request.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (MusicService.isPlaying()) {
                    stopRepeatingTasks();
                    startMusicService(trackerLabel);
                    try {
                        Thread.sleep(200);
                        startMusicService(trackerLabel, true);
                        if (!streamsResponse.getMainStream().getMetaAuto()) {
                            startRepeatingTasks();
                        }
                    } catch (InterruptedException ex) {
                    }
                } else {
                    startMusicService(trackerLabel, true);
                    if (!streamsResponse.getMainStream().getMetaAuto()) {
                        startRepeatingTasks();
                    }
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////             START -----------------------------------------------------
    ///////////////             *            ----------    UI - ON CLICK   ----------
    ///////////////             * ----------------------------------------------------- */
    public void playerOnClick(View view) {
        // A tap while playing stops playback, so header reads are queued to begin 15 s later.
        if (MusicService.isPlaying()) {
            startRepeatingTasksOnStopPlayer(true);
        }
        startMusicService("ButtonClick");
    }

    public void updateSmallPlayerUI() {
        updateCurrentSongUI();
        pushPlayerButton(MusicService.isPlaying(), false);
    }

    /**
     * If the player fragment is attached, its own label runnable and playlist refresh are used;
     * otherwise only the small player's labels are updated. setupPlaylist runs on the calling
     * thread, not through the handler.
     */
    public void updateCurrentSongUI() {
        PlayerFragment playerFragment = (PlayerFragment) getFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
        if (playerFragment != null && playerFragment.isAdded()) {
            mHandler.post(playerFragment.updateCurrentSongUI);
            playerFragment.setupPlaylist();
        } else {
            mHandler.post(updateCurrentSongUI);
        }
    }

    protected void readHeaderUpdate(final OggStreamPlayer oggPlayer) {
        // Does nothing for streams without automatic metadata. A header whose Song differs from
        // the current one replaces it and triggers a metadata-URL fetch. The labels are refreshed
        // either way.
        if (streamsResponse.getMainStream().getMetaAuto()) {
            Song fromHeader = new Song(oggPlayer);
            if (!fromHeader.equals(songsPlaylist.getCurrentSong())) {
                songsPlaylist.setCurrentSong(fromHeader);
                new MetadataUrlAsyncTask(instance, streamsResponse.getMainChannel(), false).execute();
            }

            updateCurrentSongUI();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // A null player fragment means another screen has replaced it. Returning true consumes
            // Back here, so the default Back handling that ends in onBackPressed does not also
            // run.
            case KeyEvent.KEYCODE_BACK:
                PlayerFragment playerFragment = (PlayerFragment) getFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
                if (playerFragment == null) {
                    getFragmentManager().beginTransaction().replace(R.id.container, new PlayerFragment(), PLAYER_FRAGMENT_TAG).commit();
                    // The first menu item is the same one setUpNavigationView checks for the
                    // player screen.
                    navigationView.getMenu().getItem(0).setChecked(true);
                    tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("BackButton").build());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // The drawer opens from the END side, the same side as the menu button.
                mDrawerLayout.openDrawer(GravityCompat.END);
                tracker.send(new HitBuilders.EventBuilder().setCategory("ShowMenu").setAction("HardwareButtonClick").build());
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////             START -----------------------------------------------------
    ///////////////             *            ----------    UI - CHANGE     ----------
    ///////////////             * ----------------------------------------------------- */
    public void setPlayerColor() {
        // One channel color is applied to the large button when the fragment exists, to the small
        // button and to the drawer background.
        int color = streamsResponse.getMainChannel().getColorResource(this);

        PlayerFragment playerFragment = (PlayerFragment) getFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
        if (playerFragment != null) {
            changePlayButtonColor(color, playerFragment.playStopButton, R.dimen.round_button_stroke);
        }

        // Small Player
        changePlayButtonColor(color, playStopButton, R.dimen.small_round_button_stroke);

        mDrawerLayout.setBackgroundColor(color);
    }

    /**
     * Expects a RippleDrawable background whose first layer is a GradientDrawable on Lollipop and
     * later. Older platforms expect a StateListDrawable with at least two GradientDrawable
     * children; any other background makes the casts throw. The stroke width is the dimension in
     * pixels, truncated to int.
     */
    private void changePlayButtonColor(int color, ImageView imageView, int dimen) {
        int pxStroke = (int) getResources().getDimension(dimen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable ripple = (RippleDrawable) imageView.getBackground();

            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled} // enabled
            };
            int[] colors = new int[]{
                    color
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);

            ((GradientDrawable) ripple.getDrawable(0)).setStroke(pxStroke, color);
            ripple.setColor(colorStateList);
        } else {
            StateListDrawable stateListDrawable = (StateListDrawable) imageView.getBackground();
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            Drawable[] children = drawableContainerState.getChildren();

            GradientDrawable s_1 = (GradientDrawable) children[0];
            GradientDrawable s_2 = (GradientDrawable) children[1];

            // Only the second state is filled with the color; both states get a stroke of it.
            s_2.setColor(color);

            s_1.setStroke(pxStroke, color);
            s_2.setStroke(pxStroke, color);
        }
    }

    /**
     * The fragment has no tag and replaces the container without a back-stack entry, so the player
     * fragment lookup then returns null. Back and returnToPlayerFragment use that null to rebuild
     * the player.
     */
    private void redirectToWebViewFragment(String link) {
        WebViewFragment webViewFragment = new WebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString("Link", link);
        webViewFragment.setArguments(bundle);

        tracker.send(new HitBuilders.EventBuilder().setCategory("PushNotification").setAction(link).setLabel("Open").build());
        mDrawerLayout.closeDrawers();
        navigationView.getMenu().getItem(0).setChecked(false);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, webViewFragment)
                .commit();
    }

    /**
     * Only readHeader does work. Returning false tells the reader not to retry after a failed
     * header read. The playback callbacks are empty because this reader only reads the header.
     */
    private class ReadHeaderPlayerCallback implements OggStreamPlayerCallback {
        @Override
        public void readHeader() {
            readHeaderUpdate(readHeaderPlayer);
        }

        @Override
        public boolean cantReadHeaderCallbackShouldRetry() {
            return false;
        }

        @Override
        public void playerStarted() {
        }

        @Override
        public void playerException(Throwable t) {
        }

        @Override
        public void clearRetries() {
        }

        @Override
        public void playerStopped() {
        }
    }

    private void addListeners() {
        // Opens the same END-side drawer as the hardware menu key and logs the tap.
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("ShowMenu").setAction("ButtonClick").build());
                mDrawerLayout.openDrawer(GravityCompat.END);
            }
        });
        // NavigationView
        setUpNavigationView();
    }

    private void setUpNavigationView() {
        // The returned value decides whether the navigation view marks the tapped item as checked.
        // A tap on the item already checked only closes the drawer. Entries that start an async
        // task, open another app or exit return false, and so do unknown ids.
        navigationView.getMenu().getItem(0).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                boolean selectItem = true;
                if (menuItem.isChecked()) {
                    selectItem = false;
                } else {
                    int id = menuItem.getItemId();

                    if (id == R.id.nav_home) {
                        returnToPlayerFragment();
                    } else if (id == R.id.nav_tv) {
                        try {
                            // The live-TV URL is handed to another app; ActivityNotFoundException
                            // means no installed app can open it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(radioConsts.getLiveTvUrl())));
                            tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("MenuLiveTV").setLabel("Successfully").build());
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(instance, R.string.tv_player_not_founded, Toast.LENGTH_SHORT).show();
                            tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("MenuLiveTV").setLabel("Unsuccessfully").build());
                        }
                        selectItem = false;
                    } else if (id == R.id.nav_schedule) {
                        // Cached data is reused only while it is non-empty and no half-hour tick
                        // has set updateSchedule; otherwise ScheduleAsyncTask reloads it.
                        if (todaySchedule.isEmpty() || updateSchedule) {
                            new ScheduleAsyncTask(instance, navigationView, id).execute();
                            selectItem = false;
                        } else {
                            getFragmentManager().beginTransaction().replace(R.id.container, new ScheduleFragment()).commit();
                        }
                    } else if (id == R.id.nav_contacts) {
                        new ContactUsAsyncTask(instance, navigationView, id).execute();
                        selectItem = false;
                    } else if (id == R.id.nav_info) {
                        new AboutAsyncTask(instance, navigationView, id).execute();
                        selectItem = false;
                    } else if (id == R.id.nav_settings) {
                        getFragmentManager().beginTransaction().replace(R.id.container, new UserSettingFragment()).commit();
                    } else if (id == R.id.nav_favorites) {
                        getFragmentManager().beginTransaction().replace(R.id.container, new FavoritesFragment(), FAVORITES_FRAGMENT_TAG).commit();
                    } else {
                        if (id == R.id.nav_exit) {
                            // finish leads to onDestroy, which stops the music service.
                            finish();
                            moveTaskToBack(true);
                        }
                        selectItem = false;
                    }
                }
                mDrawerLayout.closeDrawers();
                return selectItem;
            }
        });
    }


    /**
     * If the player is already showing, returnToPlayerFragment changes nothing, but the tap is
     * still logged.
     */
    public void logoOnClick(View view) {
        returnToPlayerFragment();
        tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Logo").build());
    }

    public void smallPlayerOnClick(View view) {
        returnToPlayerFragment();
        tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Small Player").build());
    }

    public void returnToPlayerFragment() {
        PlayerFragment playerFragment = (PlayerFragment) getFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
        // Other screens replace the player fragment, so finding it by tag means it is already
        // shown.
        if (playerFragment == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlayerFragment(), PLAYER_FRAGMENT_TAG)
                    .commit();
            navigationView.getMenu().getItem(0).setChecked(true);
        }
    }

    /**
     * Used only to decide whether to show the offline toast when playback starts.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return ni.isConnected();
    }

    public void startMusicService(String label) {
        startMusicService(label, false);
    }

    public void startMusicService(String label, boolean putExtraUrl) {
        // The channel extra is added only when asked; because the intent is reused, a channel put
        // earlier is still sent when putExtraUrl is false.
        if (putExtraUrl)
            notificationServiceIntent.putExtra(MusicService.CURRENT_CHANNEL, streamsResponse.getMainChannel());
        notificationServiceIntent.putExtra(MusicService.CURRENT_SONG, songsPlaylist.getCurrentSong());
        notificationServiceIntent.putExtra(MusicService.TRACKER_LABEL, label);
        // Repeated calls deliver a new start request to the running service, carrying the current
        // song and the label passed in.
        startService(notificationServiceIntent);
    }

    public void stopMusicService() {
        stopService(notificationServiceIntent);
    }

    /**
     * Null until an intent carries a FavoritesVersion extra.
     */
    public String getFavoritesVersion() {
        return favoritesVersion;
    }

    private void setFavoritesVersion(String favoritesVersion) {
        this.favoritesVersion = favoritesVersion;
    }

    private void showNotificationMessage(String title, String message, final String link) {
        // Shown when a push message with a link arrives while the activity is running. OK opens
        // the link in the web view, and Cancel only logs the dismissal.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle(title);

        builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                redirectToWebViewFragment(link);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("PushNotification").setAction(link).setLabel("Canceled").build());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
