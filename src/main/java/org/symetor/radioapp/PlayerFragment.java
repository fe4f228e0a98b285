/*
 * Runs the now-playing screen. onCreateView binds the views and hides the activity's small bottom
 * player. onActivityCreated and onConfigurationChanged lay the screen out for the current
 * orientation and wire the share, channel, playlist and TV buttons, and onDestroyView shows the
 * bottom player again. While the fragment is resumed, one main-thread Handler repeats two tasks: a
 * banner fetch every 60 s and an art/banner flip every 6 s. onPause removes both. updateUI pushes
 * the current song and banner, read from PlayerActivity state, into the views, and the most
 * recently created fragment is kept in a static field that getInstance returns.
 */
package org.symetor.radioapp;

import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.tekle.oss.android.animation.AnimationFactory;

import org.symetor.radioapp.adapter.PlaylistAdapter;
import org.symetor.radioapp.asynctask.BannerAsyncTask;
import org.symetor.radioapp.asynctask.StreamChannelAsyncTask;
import org.symetor.radioapp.components.CustomSpinner;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

public class PlayerFragment extends Fragment {

    /**
     * Created in onCreateView from the activity. Its hasPlaylist, hasLiveTv and
     * hasChannelChangingColor checks decide which controls get set up.
     */
    private RadioConsts radioConsts;
    /**
     * Created in onCreateView on the main thread. The repeating tasks and UI updates are all
     * posted here, so removeCallbacks in stopRepeatingTasks can reach the repeating ones.
     */
    private Handler mHandler;

    ImageView playStopButton;

    public ImageView musicArtView;
    public ImageView bannerView;
    public ViewFlipper flipView;

    TextView tvCurrentSongTitle;

    TextView tvCurrentSongArtist;

    ImageView btnPlaylist;

    ImageView btnChannels;

    ImageView like;

    /**
     * Bound only when the config has a playlist. Otherwise it stays null, and setupPlaylist skips
     * its work.
     */
    Spinner spinnerPlaylist;

    /**
     * Lives in the activity's layout, not this fragment's. It is hidden while this fragment has a
     * view and made visible again in onDestroyView.
     */
    LinearLayout bottomPlayer;

    // reference to the PlayerActivity
    private PlayerActivity activity;

    // reference to the PlayerFragment
    private static PlayerFragment instance;

    private BannerAsyncTask mBannerTask;
    /**
     * Static copy of PlayerActivity.tracker, taken in onCreateView. The click listeners and
     * BannerAsyncTask send analytics through it.
     */
    private static Tracker tracker;

    /**
     * Copies the current song's title, artist and image into the views. The art is clickable only
     * when the song link is non-null and passes URLUtil.isValidUrl. A null song leaves the views
     * unchanged.
     */
    public final Runnable updateCurrentSongUI = new Runnable() {
        @Override
        public void run() {
            Song song = PlayerActivity.songsPlaylist.getCurrentSong();
            if (song != null) {
                tvCurrentSongTitle.setText(song.getTitle());
                tvCurrentSongArtist.setText(song.getArtist());
                Picasso.with(activity)
                        .load(PlayerActivity.songsPlaylist.getCurrentSong().getImageUrl())
                        .into(musicArtView);
                final String link = PlayerActivity.songsPlaylist.getCurrentSong().getLink();
                if (link != null && URLUtil.isValidUrl(link)) {
                    musicArtView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Any app that handles ACTION_VIEW for the URI may open it. The click
                            // is recorded after the activity starts.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Click Link")
                                    .setAction("Song Image")
                                    .build());
                        }
                    });
                } else {
                    // Clears the previous song's listener, so tapping the art cannot open an older
                    // song's link.
                    musicArtView.setOnClickListener(null);
                }
            }
        }
    };

    /**
     * A null bannerUrl keeps whatever image the banner view already shows.
     */
    final Runnable updateCurrentBannerUI = new Runnable() {
        @Override
        public void run() {
            if (activity.bannerUrl != null) {
                Glide.with(activity).load(activity.bannerUrl).into(bannerView);
            }
        }
    };

    /**
     * Delay in milliseconds before mStatusCheckerBanner runs again.
     */
    private int mIntervalBanner = 60000;
    /**
     * Delay in milliseconds before mFlipBanner runs again. Each run with an image and a banner
     * switches the child, so each side stays up for 6 s.
     */
    private int mFlipInterval = 6000;

    /**
     * Child 0 is the album cover, per the comment below. With a song image and a banner, each run
     * flips to the other child. With an image and no banner, it stays on the cover. With no song
     * or no image, it shows child 1. It always reposts itself, so it keeps running until
     * stopRepeatingTasks removes it.
     */
    private Runnable mFlipBanner = new Runnable() {
        @Override
        public void run() {
           Song song = PlayerActivity.songsPlaylist.getCurrentSong();
            if (song != null && song.hasImage()) {
                if (activity.bannerUrl != null) {
                    AnimationFactory.flipTransition(flipView, AnimationFactory.FlipDirection.LEFT_RIGHT);
                } else {
                    flipView.setDisplayedChild(0); //stay on album cover if there is no banners
                }
            } else {
                flipView.setDisplayedChild(1);
            }
            mHandler.postDelayed(mFlipBanner, mFlipInterval);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_player, container, false);

        // set reference to the Activity
        this.activity = (PlayerActivity) getActivity();

        flipView = (ViewFlipper) v.findViewById(R.id.viewFlipper);
        playStopButton = (ImageView) v.findViewById(R.id.btn_playstop);
        // Needs activity (set just above) and playStopButton. When the service is already playing,
        // the button is put in its playing state without animation.
        if (MusicService.isPlaying()) clickPlayerButton(true, false);

        // get single instance that holds this active fragment
        instance = this;

        // Built before the hasPlaylist check below and before setUI uses it.
        radioConsts = new RadioConsts(activity);

        mHandler = new Handler();

        bannerView = (ImageView) v.findViewById(R.id.radio_banner);
        musicArtView = (ImageView) v.findViewById(R.id.radio_music_art);
        tvCurrentSongTitle = (TextView) v.findViewById(R.id.current_song_title);
        tvCurrentSongArtist = (TextView) v.findViewById(R.id.current_song_artist);
        btnChannels = (ImageView) v.findViewById(R.id.btn_channels);

        // Looked up in the activity's view tree, because the small player sits outside this
        // fragment's layout.
        bottomPlayer = (LinearLayout) activity.findViewById(R.id.bottom_player);
        bottomPlayer.setVisibility(View.GONE);

        if (radioConsts.hasPlaylist()) {
            btnPlaylist = (ImageView) v.findViewById(R.id.btn_playlist);
            spinnerPlaylist = (Spinner) v.findViewById(R.id.spinner_playlist);
        }
        // Assigned here, so the listeners and tasks created later find it set.
        tracker = PlayerActivity.tracker;
        tracker.setScreenName("Player");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
    }

    /**
     * setUI runs here, after onCreateView has set activity, radioConsts and the views that the
     * setup methods use.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setUI();
    }

    /**
     * Restores the small bottom player hidden in onCreateView before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        bottomPlayer.setVisibility(View.VISIBLE);
        super.onDestroyView();
    }

    /**
     * Re-running setUI switches the row/column layout for the new orientation and wires the
     * buttons again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setUI();
    }

    // get instance/reference to this fragment
    public static PlayerFragment getInstance() {
        return instance;
    }

    // method used to change dp to px
    public int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. At density 2.75, 5 dp gives 13.75 + 0.5 = 14.25, which the
        // cast truncates to 14 px.
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Reads the screen size in pixels for setPlayerLayout and recolours the player when the config
     * asks for it. It then wires every button through addListeners.
     */
    private void setUI() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        if (radioConsts.hasChannelChangingColor()) {
            activity.setPlayerColor();
        }


        setPlayerLayout(displaymetrics);

        addListeners();
    }

    /**
     * Landscape places the two parts side by side and gives the bottom wrapper 55% of the screen
     * width. On a 1920 px wide display that is 1056 px. Portrait stacks the parts and gives the
     * wrapper the full width. Both branches set the padding in dp converted by dpToPx.
     */
    private void setPlayerLayout(DisplayMetrics displaymetrics) {

        LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.player_layout);
        LinearLayout wrapBottom = (LinearLayout) getActivity().findViewById(R.id.player_wrap_bottom);
        // get layout parameters
        ViewGroup.LayoutParams params = wrapBottom.getLayoutParams();

        // landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            ll.setOrientation(LinearLayout.HORIZONTAL);
            params.width = (int) (displaymetrics.widthPixels * 0.55);

            // The layout params are set back on the view so the changed width takes effect.
            wrapBottom.setLayoutParams(params);

            // change padding, 0dp left, 0dp top, 5dp right, 0dp bottom
            wrapBottom.setPadding(0, 0, dpToPx(5), 0);

        } else {

            ll.setOrientation(LinearLayout.VERTICAL);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wrapBottom.setLayoutParams(params);

            // change padding, 5dp left, 0dp top, 5dp right, 0dp bottom
            wrapBottom.setPadding(dpToPx(5), 0, dpToPx(5), 0);
        }
    }

    public void clickPlayerButton(boolean isPlay, boolean withAnimation) {
        // The activity decides the button image and animation. This method only supplies this
        // fragment's button.
        activity.updatePlayButtonState(playStopButton, isPlay, withAnimation);
    }

    @Override
    public void onPause() {
        // Stopped before the view is hidden, so no fetch or flip runs on a paused screen.
        stopRepeatingTasks();
        super.onPause();
    }

    @Override
    public void onResume() {
        // All four runnables go to the same handler and run in posting order after this method
        // returns: banner check, flip, song, banner image.
        startRepeatingTasks();
        super.onResume();
        updateUI();
        // Starts the MobilePlugin service on every resume, so each return to this screen sends one
        // hit.
        makeGemiusHit();
    }

    private void makeGemiusHit() {
        // gemius plugin
        Intent tPlugin = new Intent(activity, MobilePlugin.class);
        // The identifier comes from the app's config, so each app build reports under its own
        // identifier.
        tPlugin.putExtra(MobilePlugin.IDENTIFIER, radioConsts.getPpGemiusIdentifier());
        activity.startService(tPlugin);
    }

    private void shareSongOther(Song song) {
        String message = song.toShareMessage(activity);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser lets the user pick any app that accepts plain text, under the via_other
        // title.
        startActivity(Intent.createChooser(intent, getString(R.string.via_other)));
    }

    void updateUI() {
        // Posted rather than run directly, so the updates run on the main thread after the current
        // work finishes.
        mHandler.post(updateCurrentSongUI);
        mHandler.post(updateCurrentBannerUI);
    }

    void startRepeatingTasks() {
        mHandler.post(mStatusCheckerBanner);
        // Resets to the album cover first, so every resume starts from child 0 before the flip
        // task runs.
        flipView.setDisplayedChild(0);
        mHandler.post(mFlipBanner);
    }

    void stopRepeatingTasks() {
        if (mBannerTask != null) {
            // Cancels the banner task in flight, allowing it to be interrupted. It is not cleared
            // afterwards, so a later stop may cancel it again.
            mBannerTask.cancel(true);
        }
        // Only the two repeating runnables are removed. Song and banner updates already posted
        // still run.
        mHandler.removeCallbacks(mStatusCheckerBanner);
        mHandler.removeCallbacks(mFlipBanner);
    }

    /**
     * Runs on the main thread, so stopRepeatingTasks cancels the task it starts and the next check
     * it schedules. While the screen is locked nothing is fetched, but the next check is still
     * scheduled mIntervalBanner (60000 ms) later. If activity.appBitmaps is null, this activity is
     * closed and MainActivity is started again.
     */
    Runnable mStatusCheckerBanner = new Runnable() {
        @Override
        public void run() {
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                if (activity.appBitmaps != null) {
                    mBannerTask = new BannerAsyncTask(instance, bannerView, tracker);
                    mBannerTask.execute();
                } else {
                    activity.finish();
                    Intent intent = new Intent();
                    intent.setClass(activity, MainActivity.class);
                    startActivity(intent);
                }
            }
            mHandler.postDelayed(mStatusCheckerBanner, mIntervalBanner);
        }
    };

    private void setupShare() {
        ImageView btnShare = (ImageView) getView().findViewById(R.id.btn_share);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Song song = PlayerActivity.songsPlaylist.getCurrentSong();
                // Until a song is known there is nothing to share.
                if (song != null) {
                    shareSongOther(song);
                }
            }
        });
    }

    /**
     * The channel button starts hidden. Without a stream response or extra channels, the share
     * button is resized and moved to the bottom of its frame. Otherwise the stored icon goes into
     * the channel button, and StreamChannelAsyncTask fills the channel spinner, receiving the TV
     * button too when live TV is configured.
     */
    public void setupChannels() {

        btnChannels.setVisibility(View.GONE);

        if (activity.streamsResponse == null || !activity.streamsResponse.hasAdditionalChannels()) {
            // adjust share button
            ImageView btnShare = (ImageView) getView().findViewById(R.id.btn_share);
            Resources r = getResources();
            // Converts dp by screen density. At density 3, 42 dp gives 126 px and the 14 dp margin
            // gives 42 px.
            float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, r.getDisplayMetrics());
            float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, r.getDisplayMetrics());
            float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, r.getDisplayMetrics());

            // New FrameLayout params replace the button's earlier params entirely, so any other
            // layout attributes from the XML are dropped.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)widthPx, (int)heightPx);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.bottomMargin = (int)marginPx;
            btnShare.setLayoutParams(layoutParams);

        } else {
            // get stored logo
            String url = new PrefUtil(activity).getStringPreference("ChannelIconUrl");
            // With no stored icon URL, the channel button keeps its current image.
            if (url != null) {
                Picasso.with(activity).load(url).into(btnChannels);
            }

            CustomSpinner spinnerChannels = (CustomSpinner) getView().findViewById(R.id.spinner_channels);
            spinnerChannels.setVisibility(View.VISIBLE);

            // get tv button reference
            ImageView btnTv = radioConsts.hasLiveTv() ? (ImageView) getView().findViewById(R.id.btn_tv_main) : null;
            // get stream channel task and pass spinner
            (new StreamChannelAsyncTask(btnChannels, activity, spinnerChannels, btnTv)).execute();
        }
    }

    /**
     * Only when live TV is configured and the layout has btn_tv_main. The button opens the
     * configured URL in an external app and records success or failure.
     */
    public void setupTv() {
        if (radioConsts.hasLiveTv()) {
            View btnTV = getView().findViewById(R.id.btn_tv_main);
            if (btnTV != null) {
                btnTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(radioConsts.getLiveTvUrl())));
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ClickButton")
                                    .setAction("PlayerLiveTV")
                                    .setLabel("Successfully")
                                    .build());
                        } catch (ActivityNotFoundException anfe) {
                            // Reached when no installed app handles the URL. The user gets a toast
                            // and the event is labelled Unsuccessfully.
                            Toast.makeText(activity, R.string.tv_player_not_founded, Toast.LENGTH_SHORT).show();
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ClickButton")
                                    .setAction("PlayerLiveTV")
                                    .setLabel("Unsuccessfully")
                                    .build());
                        }
                    }
                });
            }
        }
    }

    public void setupPlaylist() {
        if (radioConsts.hasPlaylist()) {
            // runOnUiThread runs the block at once when already on the main thread; otherwise it
            // posts the block there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (btnPlaylist != null && spinnerPlaylist != null) {
                        // The button is active only when the playlist has songs. Otherwise it is
                        // made unclickable, with alpha 122 of 255 (about half opacity) against 255
                        // for enabled.
                        if (PlayerActivity.songsPlaylist.hasPlaylist()) {
                            PlaylistAdapter adapter = new PlaylistAdapter(activity, R.layout.stream_row, PlayerActivity.songsPlaylist, like, tracker);
                            spinnerPlaylist.setAdapter(adapter);
                            btnPlaylist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The spinner's own dropdown serves as the playlist popup,
                                    // opened by a programmatic click.
                                    spinnerPlaylist.performClick();
                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("ClickButton")
                                            .setAction("Songs Playlist")
                                            .build());
                                }
                            });
                            btnPlaylist.setClickable(true);
                            btnPlaylist.setAlpha(255);
                        } else {
                            btnPlaylist.setClickable(false);
                            btnPlaylist.setAlpha(122);
                        }
                    }
                }
            });
        }
    }

    /**
     * Share is wired before channels, because setupChannels may then resize the share button.
     */
    private void addListeners() {
        setupShare();
        setupChannels();
        setupPlaylist();
        setupTv();
    }

}
