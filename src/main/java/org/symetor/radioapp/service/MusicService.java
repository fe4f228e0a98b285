/*
 * Plays the current channel's main Ogg stream, holds audio focus while playing and keeps a
 * media-style notification and media session in step with the play state. onStartCommand chooses
 * the action from its extras: "onlyUpdate" only redraws, a null intent after a system kill
 * restores the persisted play flag, and anything else toggles playback. With START_PLAYING set
 * while playing, it stops and then starts again. The play flag is static and also persisted
 * through RadioConsts. The notification is rebuilt asynchronously through Picasso image loads,
 * each of which may post it again. Ogg player callbacks are posted to the Handler made in
 * onCreate.
 */
package org.symetor.radioapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.MalformedURLException;
import java.net.URL;

import net.droidlabs.audio.ogg.OggStreamPlayer;
import net.droidlabs.audio.ogg.OggStreamPlayerCallback;

import org.symetor.radioapp.MainActivity;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.RadioApp;
import org.symetor.radioapp.asynctask.MetadataUrlAsyncTask;
import org.symetor.radioapp.components.MediaStyleHelper;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.Stream;
import org.symetor.radioapp.model.StreamChannel;
import org.communicorpbulgaria.radioappcore.R;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Extra keys that onStartCommand reads. The "onlyUpdate" key is read there by its literal
     * name.
     */
    public static String CURRENT_SONG = "currentSong";
    public static String CURRENT_CHANNEL = "currentChannel";
    public static String TRACKER_LABEL = "trackerLabel";
    public static String START_PLAYING = "startPlaying";

    public static int retryCounter;
    public static long retryTimer = -1L;

    private static final int NOTIFICATION_ID = 44209;
    /**
     * Static and shared, so other classes can read it through isPlaying() without binding.
     */
    private static boolean isPlaying;
    private final IBinder mBinder = new NotificationBinder();
    private AudioManager audioManager = null;
    private boolean firstNotificationDisplay = true;
    private boolean restartPlaying = false;
    private MusicHeadsetIntentReceiver musicReceiver;
    /**
     * Static; replaced on each start and set to null on stop.
     */
    private static OggStreamPlayer oplayer;

    public static boolean isPlaying()
    {
        return isPlaying;
    }

    private void setIsPlaying(boolean isPlaying)
    {
        // Writes the static field through an instance reference. The persisted copy is what a
        // restart after a system kill reads to decide whether to resume.
        this.isPlaying = isPlaying;
        RadioConsts radioConsts = new RadioConsts(this);
        radioConsts.setServiceRestartPlaying(isPlaying);
    }

    private Song currentSong;
    private StreamChannel currentChannel;
    private Tracker tracker;

    Handler handler;

    public class NotificationBinder extends Binder
    {
        public MusicService getService()
        {
            return MusicService.this;
        }
    }

    /**
     * The label only becomes the analytics event label. Without an "onlyUpdate" extra, each call
     * toggles playback.
     */
    public static void startService(Context context, String label)
    {
        Intent i = new Intent(context, MusicService.class);
        i.putExtra(TRACKER_LABEL, label);
        context.startService(i);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        boolean onlyUpdate = false;
        boolean firstStartAfterSystemRestart = false;
        boolean isStartPlaying = false;
        String trackerLabel = "";

        RadioConsts radioConsts = new RadioConsts(this);

        // On first use the main channel from the database is loaded. Later code calls
        // currentChannel.getMainStream() without a null check, so it depends on this step.
        if (currentChannel == null)
        {
            RadioDataSource ds = new RadioDataSource(this);
            ds.open();
            currentChannel = ds.getStreamsResponse(this).getMainChannel();
            ds.close();
        }

        tracker = ((RadioApp)getApplication()).getTracker(RadioApp.TrackerName.APP_TRACKER);

        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                if (bundle.containsKey(CURRENT_SONG))
                {
                    this.currentSong = (Song)bundle.get(CURRENT_SONG);
                }
                // A song update only redraws the notification: the channel it was read for may
                // have been changed since.
                if (bundle.containsKey(CURRENT_CHANNEL) && !bundle.containsKey("onlyUpdate"))
                {
                    this.currentChannel = (StreamChannel)bundle.get(CURRENT_CHANNEL);
                }
                // With "onlyUpdate" present, trackerLabel stays empty.
                if (bundle.containsKey("onlyUpdate"))
                {
                    onlyUpdate = (boolean)bundle.get("onlyUpdate");
                }
                else
                {
                    // This is null when the bundle has no TRACKER_LABEL.
                    trackerLabel = (String)bundle.get(TRACKER_LABEL);
                }
                if (bundle.containsKey(START_PLAYING))
                {
                    isStartPlaying = (boolean)(bundle.get(START_PLAYING));
                }
            }
        }
        else
        {
            //Restart service after system kill
            firstStartAfterSystemRestart = true;
            // START_STICKY restarts the service with a null intent, so the last persisted play
            // state decides whether to resume.
            restartPlaying = radioConsts.getServiceRestartPlaying();
        }

        // startPlaying uses audioManager without a null check, so it has to be set before any
        // branch below.
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        if (onlyUpdate)
        {
            showNotification();
        }
        else if (firstStartAfterSystemRestart)
        {
            if (!restartPlaying)
            {
                setIsPlaying(false);
                showNotification();
            }
            else
            {
                startPlaying("Service Restarted");
            }
        }
        else
        {
            // Example: while playing, an intent with a new CURRENT_CHANNEL and START_PLAYING true
            // stops the old stream and starts the new one. Without START_PLAYING, the same intent
            // only stops playback.
            if (!isPlaying())
            {
                startPlaying(trackerLabel);
            }
            else
            {
                stopPlaying(trackerLabel);
                if (isStartPlaying)
                {
                    startPlaying(trackerLabel);
                }
            }
        }

        // Asks the system to recreate the service after it kills it, which leads to the
        // null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        // onCreate runs on the main thread, so this Handler posts to the main looper, and
        // runOnUiThread depends on that.
        handler = new Handler();
        super.onCreate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Removing the task drops the notification and stops the service. onDestroy then stops
        // playback.
        cancelNotification();
        this.stopSelf();
    }


    @Override
    public void onDestroy()
    {
        // Passes false so no notification is redrawn just before it is cancelled.
        stopPlaying("Exit", false);
        cancelNotification();
        // The session exists only after a notification has been built on Lollipop or later.
        if (mediaSession != null)
        {
            mediaSession.release();
        }
        super.onDestroy();
    }

    private void runOnUiThread(Runnable runnable)
    {
        handler.post(runnable);
    }

    private void cancelNotification()
    {
        // From M on, the notification belongs to the foreground state set at startForeground, so
        // leaving the foreground state removes it. Below M it was posted with notify and is
        // cancelled by id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            stopForeground(true);
        }
        else
        {
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
        }
    }

    private void showNotification()
    {
        showNotification(currentSong);
    }

    /**
     * Stores the song and rebuilds the session and notification through updateMediaStyle, which
     * does nothing below Lollipop.
     */
    public void showNotification(Song song)
    {
        this.currentSong = song;
        updateMediaStyle();
    }

    /**
     * Song artwork path: the loaded image becomes both the album art in the session metadata and
     * the notification's large icon.
     */
    private void buildNotification(final Bitmap bitmap, final MediaMetadataCompat.Builder metadata,
                                   final NotificationCompat.MediaStyle style)
    {
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        setupMediaSession(style, metadata);
        buildNotification(style, bitmap);
    }

    /**
     * Default path: loads the default artwork first. A failed or pending load passes null, so the
     * notification is still built, just without art.
     */
    private void buildNotification(final NotificationCompat.MediaStyle style, final Context context,
                                   final MediaMetadataCompat.Builder metadata)
    {
        Picasso.with(context).load(R.drawable.default_artwork).into(new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                buildNotification(style, bitmap, metadata, context);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
                buildNotification(style, null, metadata, context);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
                buildNotification(style, null, metadata, context);
            }
        });
    }

    /**
     * Posts once at once without a large icon, then loads the default big icon and posts again
     * with it. One call can therefore post the notification two or three times.
     */
    private void buildNotification(final NotificationCompat.MediaStyle style,
                                   final Bitmap bitmap,
                                   final MediaMetadataCompat.Builder metadata,
                                   final Context context)
    {
        if (bitmap != null)
        {
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        }

        setupMediaSession(style, metadata);
        buildNotification(style, null);

        Picasso.with(context).load(R.drawable.default_big_icon).into(new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                buildNotification(style, bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
                buildNotification(style, null);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
                buildNotification(style, null);
            }
        });
    }

    /**
     * Builds and posts the notification. Title and text keep the app defaults unless a song is
     * playing on a channel whose main stream has automatic metadata.
     */
    private void buildNotification(NotificationCompat.MediaStyle style, Bitmap bitmap)
    {
        androidx.core.app.NotificationCompat.Builder builder = setupNotificationBuilder(style);

        int playActionDrawable = R.drawable.widget_play;

        if (isPlaying())
        {
            if (currentSong != null &&
                    currentChannel.getMainStream().getMetaAuto())
            {
                builder.setContentTitle(currentSong.getTitle());
                builder.setContentText(currentSong.getArtist());
            }

            playActionDrawable = R.drawable.widget_pause;
        }

        if (bitmap != null)
        {
            builder.setLargeIcon(bitmap);
        }

        // Order matters: play/pause is action 0 and exit is action 1, the indices
        // setupMediaSession shows in compact view.
        setupNotificationAction(builder, getResources().getString(R.string.NOTIFICATION_ACTION_PLAY),
                                playActionDrawable);
        setupNotificationAction(builder, getResources().getString(R.string.NOTIFICATION_ACTION_EXIT),
                                R.drawable.widget_close_icon);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtras(new Bundle());

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent);

        Notification n = builder.build();

        // The notification cannot be swiped away while the service keeps it.
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // When playing from M on, the service enters the foreground state. When stopped,
        // stopForeground(false) leaves that state but keeps the notification, and notify then
        // reposts it with the play icon.
        if (isPlaying)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                startForeground(NOTIFICATION_ID, n);
            }
            else
            {
                nm.notify(NOTIFICATION_ID, n);
            }
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                stopForeground(false);

            }
            nm.notify(NOTIFICATION_ID, n);
        }

    }

    private final int START_FOREGROUND_VERSION = Build.VERSION_CODES.M;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaSessionCompat mediaSession;
    private NotificationChannel mChannel;
    /**
     * Counts song-art updates. Starting at 1, the fourth update reaches 5, triggers a gc and
     * resets the counter to 0, and every fifth update after that does the same.
     */
    private int mediaStylesCounter = 1;

    /**
     * Below Lollipop nothing is built or posted. Each call releases the session before it and
     * creates a new one, so updateSessionToken sees a new token and moves the controller callback
     * to it.
     */
    private void updateMediaStyle()
    {
        final NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (mediaSession != null)
            {
                mediaSession.release();
            }
            mediaSession = new MediaSessionCompat(this, "MusicService");
            setMediaSessionCallback();

            final MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();

            // The song path needs all four conditions. In any other case the notification shows
            // the app name and metatitle with default art.
            if (isPlaying() && currentSong != null && currentSong.hasImage() &&
                    currentChannel.getMainStream().getMetaAuto())
            {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.getTitle());
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.getArtist());
                // On the first display the default notification is posted at once while the song
                // image loads. That first art rebuild then waits one second, and later updates
                // apply the art as soon as it loads.
                if (firstNotificationDisplay)
                {
                    buildNotification(style, this, metadata);
                }

                Picasso.with(this).load(currentSong.getImageUrl()).into(new Target()
                {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
                    {
                        if (firstNotificationDisplay)
                        {
                            firstNotificationDisplay = false;
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    buildNotification(bitmap, metadata, style);
                                }
                            }, 1000);
                        }
                        else
                        {
                            buildNotification(bitmap, metadata, style);
                        }
                    }

                    // An empty failure handler means a failed song-image load leaves the last
                    // posted notification unchanged. Only on the first display has the default one
                    // been posted already.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable)
                    {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable)
                    {

                    }
                });

                mediaStylesCounter++;
                if (mediaStylesCounter == 5)
                {
                    System.gc();
                    mediaStylesCounter = 0;
                }
            }
            else
            {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.app_name));
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.app_metatitle));
                buildNotification(style, this, metadata);
            }
        }
    }

    private void setupMediaSession(NotificationCompat.MediaStyle style,
                                   MediaMetadataCompat.Builder metadata)
    {
        // Setting metadata on the new session feeds the controller's callback. updateSessionToken
        // makes sure mCb listens on this session.
        mediaSession.setMetadata(metadata.build());
        updateSessionToken();
        style.setMediaSession(mediaSession.getSessionToken());

        // Indices 0 and 1 are the play/pause and exit actions, in the order buildNotification adds
        // them.
        style.setShowActionsInCompactView(0, 1);
    }

    /**
     * Makes the newly created session take media buttons and transport controls, play on the music
     * stream and be active.
     */
    private void setMediaSessionCallback()
    {
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                                      MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mediaSession.setActive(true);

        int state = isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // -1 is the unknown playback position, since a live stream has none. The state comes from
        // the play flag at the moment the session is created.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, -1, SystemClock.elapsedRealtime())
                .build();

        mediaSession.setPlaybackState(playbackState);
    }

    private androidx.core.app.NotificationCompat.Builder setupNotificationBuilder(NotificationCompat.MediaStyle style)
    {
        // Notification channels exist from O on; earlier the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Called on each build from O on, so the channel is registered again with the same id
            // each time.
            mChannel = createNotificationChannel();
            mChannel.setSound(null, null);
        }

        final androidx.core.app.NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(this, "radio_channel");

        builder.setSmallIcon(R.drawable.icon_notification);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.app_metatitle));
        builder.setOngoing(true);
        builder.setWhen(0);
        builder.setColor(ContextCompat.getColor(this, R.color.notification_color));
        builder.setStyle(style);
        return builder;
    }

    /**
     * Chooses the pending intent by comparing the label with the string resources. The play label
     * sends a play/pause media key, the exit label sends a stop key, and any other label adds no
     * action.
     */
    private void setupNotificationAction(androidx.core.app.NotificationCompat.Builder builder, String action,
                                         int iconId)
    {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(action);

        if (getResources().getString(R.string.NOTIFICATION_ACTION_PLAY).equals(action))
        {
            builder.addAction(new androidx.core.app.NotificationCompat.Action(iconId, action,
                                                            MediaStyleHelper.getActionIntent(
                                                                    this,
                                                                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        }
        else if (getResources().getString(R.string.NOTIFICATION_ACTION_EXIT).equals(action))
        {
            builder.addAction(new androidx.core.app.NotificationCompat.Action(iconId, action,
                                                            MediaStyleHelper.getActionIntent(
                                                                    this, KeyEvent.KEYCODE_MEDIA_STOP)));
        }
    }

    private NotificationChannel createNotificationChannel()
    {
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        // The id "radio_channel" is the one the notification builder is given. Low importance
        // means updates make no sound.
        NotificationChannel channel = new NotificationChannel("radio_channel", name,
                                                              NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
        return channel;
    }

    /**
     * Each updateMediaStyle call creates a new session, so the token usually differs. In that case
     * mCb is moved from the old controller to one made for the new token.
     */
    private void updateSessionToken()
    {
        MediaSessionCompat.Token freshToken = mediaSession.getSessionToken();

        if (mSessionToken == null || !mSessionToken.equals(freshToken))
        {
            if (mController != null)
            {
                mController.unregisterCallback(mCb);
            }

            mSessionToken = freshToken;

            try
            {
                mController = new MediaControllerCompat(this, mSessionToken);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }

            mController.registerCallback(mCb);
        }
    }

    /**
     * Redraws the notification on any playback state other than stopped or none, and cancels it
     * for those two. Every metadata change also redraws it.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback()
    {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state)
        {
            if (state.getState() != PlaybackStateCompat.STATE_STOPPED &&
                    state.getState() != PlaybackStateCompat.STATE_NONE)
            {
                showNotification();
            }
            else
            {
                cancelNotification();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {
            showNotification();
        }

        @Override
        public void onSessionDestroyed()
        {
            // Releasing the previous session in updateMediaStyle destroys it. This re-syncs the
            // controller with the current session.
            super.onSessionDestroyed();
            updateSessionToken();
        }
    };

    /**
     * Does nothing when already playing or when audio focus is refused. Only Ogg streams are
     * started; other stream types leave the state unchanged.
     */
    public void startPlaying(String trackerLabel)
    {
        if (isPlaying())
        {
            return;
        }

        if (musicReceiver == null)
        {
            // Created once and reused. It is registered at each start and unregistered at each
            // stop.
            musicReceiver = new MusicHeadsetIntentReceiver();
        }

        int result = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                                                         AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Stream stream = currentChannel.getMainStream();
            if (stream.isOgg())
            {
                startPlayingOgg(trackerLabel, stream);
            }
        }
    }

    private void startPlayingOgg(String trackerLabel, Stream stream)
    {
        // Registered only once playback starts, so that stopPlaying, which does nothing while
        // stopped, is always the one to unregister it.
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(musicReceiver, receiverFilter);

        // A new callback object each time, so its retry count starts at zero for every start.
        oplayer = new OggStreamPlayer(new MyOggStreamPlayerCallback());
        oplayer.playAsync(stream.getUrl(), true);
        // The flag is set before the player reports it has started, so the notification drawn next
        // already shows pause.
        setIsPlaying(true);
        showNotification();
        tracker.send(new HitBuilders.EventBuilder().setCategory("StartPlaying")
                             .setAction(currentChannel.getTitle()).setLabel(trackerLabel).build());
        // Lets an open player screen update its button, if one exists.
        PlayerActivity playerActivity = PlayerActivity.getInstance();
        if (playerActivity != null)
        {
            playerActivity.pushPlayerButton(true, true);
        }
    }

    /**
     * Both overloads default to redrawing the notification and giving up audio focus.
     */
    public void stopPlaying(String trackerLabel)
    {
        stopPlaying(trackerLabel, true, true);
    }

    public void stopPlaying(String trackerLabel, boolean shouldUpdatePlaying)
    {
        stopPlaying(trackerLabel, shouldUpdatePlaying, true);
    }

    public void stopPlaying(String trackerLabel, boolean shouldUpdatePlaying, boolean switchAudioFocus)
    {
        // Returning early while stopped keeps the receiver unregister below paired with its single
        // register.
        if (!isPlaying)
        {
            return;
        }

        // The flag is cleared first, so the redrawn notification shows the play icon and any
        // re-entrant stop returns at once.
        setIsPlaying(false);
        if (shouldUpdatePlaying)
        {
            showNotification();
        }

        tracker.send(new HitBuilders.EventBuilder().setCategory("StopPlaying")
                             .setAction(currentChannel.getTitle()).setLabel(trackerLabel).build());

        if (oplayer != null)
        {
            oplayer.stop();
            oplayer = null;
        }

        // Passing false keeps the focus request, so the system's later AUDIOFOCUS_GAIN reaches
        // onAudioFocusChange and restarts playback.
        if (switchAudioFocus)
        {
            if (this.audioManager != null)
            {
                this.audioManager.abandonAudioFocus(this);
            }
        }

        if (this.musicReceiver != null)
        {
            unregisterReceiver(this.musicReceiver);
        }

        PlayerActivity playerActivity = PlayerActivity.getInstance();
        if (playerActivity != null)
        {
            playerActivity.pushPlayerButton(false, true);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // A permanent loss stops and gives up focus. A transient or ducking loss stops but keeps
        // focus, so a later gain resumes through startPlaying.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                startPlaying("FocusGain");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stopPlaying("FocusLoss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                stopPlaying("FocusLostTransient", true, false);
                break;
        }
    }

    /**
     * Logs and returns null when the string is not a valid URL.
     */
    private URL getUrl(String urlString)
    {
        URL url = null;
        try
        {
            url = new URL(urlString);

        }
        catch (MalformedURLException e)
        {
            Log.e("MusicService", "Malformed \"url\" parameter: \"" + urlString + "\"");
        }
        return url;
    }

    /**
     * Runs on the handler thread. A Song built from the player's header counts as new when equals
     * fails; then the notification is redrawn and a MetadataUrlAsyncTask starts for the channel.
     * Channels without automatic metadata are ignored.
     */
    protected void readHeaderUpdated(OggStreamPlayer oggPlayer)
    {
        if (currentChannel != null && currentChannel.getMainStream().getMetaAuto())
        {
            Song song = new Song(oggPlayer);
            if (this.currentSong == null || !song.equals(this.currentSong))
            {
                this.currentSong = song;
                showNotification();
                new MetadataUrlAsyncTask(this, currentChannel, true).execute();
            }
        }
    }

    /**
     * Both handlers toggle by the service's own flag, so either callback flips playback whatever
     * state the session reported.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback
    {
        @Override
        public void onPause()
        {
            if (isPlaying)
            {
                stopPlaying("Media Button Click");
            }
            else
            {
                startPlaying("Media Button Click");
            }
            super.onPause();
        }

        @Override
        public void onPlay()
        {
            if (isPlaying)
            {
                stopPlaying("Media Button Click");
            }
            else
            {
                startPlaying("Media Button Click");
            }
            super.onPlay();
        }
    }

    private class MyOggStreamPlayerCallback implements OggStreamPlayerCallback
    {
        int retries = 0;
        long previousRetryTime, retryStartTime;

        public MyOggStreamPlayerCallback()
        {

        }

        @Override
        public void playerStarted()
        {
            // Confirms the flag that startPlayingOgg already set.
            setIsPlaying(true);
        }

        @Override
        public void playerException(Throwable t)
        {
            // The exception message becomes the analytics label and may be null.
            stopPlaying(t.getMessage());
        }

        @Override
        public void playerStopped()
        {

        }

        @Override
        public void readHeader()
        {
            // Posted to the handler so notification work runs on the main thread. oplayer is read
            // when the post runs, not when the header arrived.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    readHeaderUpdated(oplayer);
                }
            });
        }

        /**
         * Each call while playing waits about one second, so 60 retries give up after about a
         * minute. clearRetries resets the count. Returns false once playback has stopped. It runs
         * on the player's thread, so giving up posts the stop to the handler thread.
         */
        @Override
        public boolean cantReadHeaderCallbackShouldRetry()
        {
            if (isPlaying())
            {
                final long start = System.currentTimeMillis();
                final long end = start + 1 * 1000;
                // Busy-wait one second before deciding whether to retry
                while (end > System.currentTimeMillis())
                {
                }
                // Trace: retries goes from 0 to 60 over 60 calls that each return true. The 61st
                // call while still playing gives up after its own one-second wait.
                if (retries < 60)
                {
                    retries++;
                    Log.d("DEVELOPER", "Retries " + retries);
                    return true;
                }
                else
                {
                    Log.d("DEVELOPER", "Give up and stop");
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            stopPlaying("Connectivity problems");
                        }
                    });
                }
            }

            // Reached both when playback has already stopped and after giving up. In both cases
            // the player is told not to retry.
            return false;
        }

        @Override
        public void clearRetries()
        {
            retries = 0;
        }
    }
}
