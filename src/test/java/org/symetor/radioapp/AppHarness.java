package org.symetor.radioapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.symetor.radioapp.model.SongsPlaylist;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

import radioapi.RadioApiServer;

/**
 * Runs the app in Robolectric against the API replacement in stubs/api, which it starts on the
 * port of the app's API_URL. The app keeps state in statics, so each test starts from a fresh
 * process's values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.firebase.iid", shadows = AppHarness.FirebaseTokens.class)
public abstract class AppHarness {

    /**
     * Firebase's token service can't be reached here: FirebaseInstanceId hands out the token a
     * test has issued, and counts the requests.
     */
    @Implements(FirebaseInstanceId.class)
    public static class FirebaseTokens {
        static String token;
        static int requests;

        @Implementation
        protected String getToken() {
            requests++;
            return token;
        }
    }

    static RadioApiServer server;
    static int port;

    /** The app's AsyncTasks, from execute() until their result is posted to the main looper. */
    private static final AtomicInteger tasks = new AtomicInteger();

    protected Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final List<String> answered = new ArrayList<>();

    @Before
    public void startServerAndResetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = new RadioApiServer(Paths.get("stubs/api/data"));
            port = URI.create(app.getString(R.string.API_URL)).getPort();
            server.start(port);
        }
        // Each test is another phone to the server, which keeps its favourites.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        FirebaseTokens.token = null;
        FirebaseTokens.requests = 0;
        setStatic(PlayerActivity.class, "instance", null);
        setStatic(MusicService.class, "isPlaying", false);
        setStatic(Class.forName("org.symetor.radioapp.asynctask.StreamChannelAsyncTask"), "channelsFirstShowing", true);
        PlayerActivity.songsPlaylist = new SongsPlaylist();
        PlayerActivity.myFavorites = new ArrayList<>();
        PlayerActivity.todaySchedule = new ArrayList<>();
        PlayerActivity.myFavoritesDownloaded = false;
        PlayerActivity.currentShow = null;
        PlayerActivity.updateCurrentShow = PlayerActivity.updateSchedule = PlayerActivity.firstLoad = true;
        MainActivity.isStarted = MainActivity.isReloaded = false;
        // Counts the app's tasks, which still run one after another on AsyncTask's own executor.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    @After
    public void closeApp() {
        // The app's work of this test ends here, not in the next test: what is under way first,
        // then the player and the activities, then what their closing started.
        waitForTasks();
        if (music != null) {
            music.destroy();
        }
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        waitForTasks();
        FirebaseApp.clearInstancesForTest();
        for (String path : answered) {
            server.http().removeContext(path);
        }
    }

    /** Until the test ends, the API replacement answers the calls under the path with this body. */
    void answer(String path, String body) {
        server.http().createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        answered.add(path);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the app's background work is over: its tasks, the unnamed
     * threads (Thread-N) that its timers start, its header reads, the player's thread once nothing
     * plays, and all they posted. The threads are looked at first, so a task that one of them
     * starts is counted.
     */
    static void waitForTasks() {
        waitFor("the app's background work", () -> !appThreadsRunning() && tasks.get() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean appThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.matches("Thread-\\d+") || name.equals("OggStreamPlayer header")
                    || name.equals("OggStreamPlayer") && !MusicService.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the app's background work gives a value, for ten seconds at most. */
    static <T> T waitFor(String what, Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
        return null;
    }

    /**
     * Plays each activity the app starts as the phone would, from the given intent, until an
     * activity of the given class is resumed. An activity that finishes in onCreate is destroyed.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T follow(Intent intent, Class<T> until) throws Exception {
        while (true) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            started.add(controller);
            boolean shown = !controller.get().isFinishing();
            if (shown) {
                controller.start().postCreate(null).resume().visible();
                if (type == until) {
                    return (T) controller.get();
                }
            }
            intent = waitFor("an activity started by " + type.getSimpleName(),
                    () -> shadowOf(app).getNextStartedActivity());
            if (shown) {
                controller.pause().stop();
            }
            if (controller.get().isFinishing()) {
                controller.destroy();
            }
        }
    }

    List<Activity> startedActivities() {
        List<Activity> activities = new ArrayList<>();
        for (ActivityController<?> controller : started) {
            activities.add(controller.get());
        }
        return activities;
    }

    private ServiceController<MusicService> music;
    private int startId;

    /**
     * Delivers the starts and stops of MusicService that the app has asked for, as the phone
     * would, and returns the service.
     */
    MusicService deliverMusic() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MusicService.class.getName())) {
                if (music == null) {
                    music = Robolectric.buildService(MusicService.class, intent).create();
                }
                music.withIntent(intent).startCommand(0, ++startId);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (music != null && intent.getComponent().getClassName().equals(MusicService.class.getName())) {
                music.destroy();
                music = null;
            }
        }
        return music == null ? null : music.get();
    }

    /** The channel the service plays. */
    static StreamChannel playingChannel(MusicService service) throws Exception {
        Field field = MusicService.class.getDeclaredField("currentChannel");
        field.setAccessible(true);
        return (StreamChannel) field.get(service);
    }

    /** The launcher's start of the app. */
    PlayerActivity startApp() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(launcher, PlayerActivity.class);
    }
}
