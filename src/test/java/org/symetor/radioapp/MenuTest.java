/*
 * Drives the navigation drawer and the screens behind it. The select helper taps a drawer item the
 * way NavigationView would and runs the main looper, and shown reads the fragment in the
 * container. With these, the tests check the schedule (built from memory or the server), the
 * contact rows' intents, the about page, live TV, and the back, menu, logo, small-player and exit
 * controls. FavoritesTest also uses select to open its screen.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.communicorpbulgaria.radioappcore.R;

public class MenuTest extends AppHarness {

    private static Menu menu(PlayerActivity player) {
        return ((NavigationView) player.findViewById(R.id.nav_view)).getMenu();
    }

    /** A tap on a drawer item: NavigationView checks the item when its listener says so. */
    static void select(PlayerActivity player, int id) {
        // performIdentifierAction runs the drawer's listener, and the item is checked only when
        // that listener returns true. Idling afterwards runs the fragment transactions the
        // listener posted, so the caller can read the shown screen right away.
        if (menu(player).performIdentifierAction(id, 0)) {
            menu(player).findItem(id).setChecked(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(PlayerActivity player) {
        // The container holds whichever screen the drawer last opened.
        return player.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Sends a down and an up at (1,1) through the view's touch handling, so click listeners fire
     * as they would for a finger rather than through performClick.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void scheduleListsTodaysShowsWithTheOneOnAirMarked() throws Exception {
        PlayerActivity player = startApp();

        select(player, R.id.nav_schedule);
        waitFor("the schedule", () -> shown(player) instanceof ScheduleFragment);

        LinearLayout rows = shown(player).getView().findViewById(R.id.schedule_ll);
        // The test server's schedule for today has six shows, and the first starts at 00:00.
        assertEquals(6, rows.getChildCount());
        assertEquals("00:00", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_schedule_time)).getText().toString());
        int onAirColor = ContextCompat.getColor(app, R.color.on_air_color);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.tv_schedule_name);
            // A row's name is in on_air_color exactly when it equals the server's show on air.
            // Every other row must stay in another colour.
            assertEquals(name.getText().toString().equals(server.showOnAir()), name.getCurrentTextColor() == onAirColor);
        }
        assertTrue(menu(player).findItem(R.id.nav_schedule).isChecked());
        // A successful read clears updateSchedule.
        assertFalse(PlayerActivity.updateSchedule);
    }

    @Test
    public void scheduleIsShownFromMemoryUntilTheHalfHourAndAFailedReadKeepsTheFlag() throws Exception {
        PlayerActivity player = startApp();
        select(player, R.id.nav_schedule);
        waitFor("the schedule", () -> shown(player) instanceof ScheduleFragment);
        // Removing one show from the in-memory schedule shows up as 5 rows on the next visit. This
        // proves the screen is rebuilt from todaySchedule, without a server read, while
        // updateSchedule is false.
        PlayerActivity.todaySchedule.remove(0);

        select(player, R.id.nav_home);
        select(player, R.id.nav_schedule);
        assertEquals(5, ((ViewGroup) shown(player).getView().findViewById(R.id.schedule_ll)).getChildCount());

        select(player, R.id.nav_home);
        // With the flag forced on and the server stopped, the read fails. A connection toast
        // appears, the flag stays set so a later visit retries, and the player screen remains.
        PlayerActivity.updateSchedule = true;
        server.stop();
        try {
            select(player, R.id.nav_schedule);
            waitFor("the connection toast", () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // The server restarts in finally, so a failed wait does not leave the other tests
            // without it.
            server.start(port);
        }
        assertEquals(app.getString(R.string.alert_inet_connection_title), ShadowToast.getTextOfLatestToast());
        assertTrue(PlayerActivity.updateSchedule);
        assertTrue(shown(player) instanceof PlayerFragment);
    }

    @Test
    public void contactRowsFireTheirIntents() throws Exception {
        PlayerActivity player = startApp();
        select(player, R.id.nav_contacts);
        waitFor("the contacts", () -> shown(player) instanceof ContactUsFragment);
        LinearLayout rows = shown(player).getView().findViewById(R.id.contacts_ll);
        assertEquals(5, rows.getChildCount());
        assertEquals("radio.local", ((TextView) rows.getChildAt(2).findViewById(R.id.tv_contact)).getText().toString());

        // The five rows are, in order: dial, mail chooser, two web links, and another mail
        // chooser.
        String[] expected = {Intent.ACTION_DIAL, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER};
        String[] data = {"tel:+359 2 000 0000", "studio@radio.example", "https://www.facebook.com/radio.local",
                app.getString(R.string.SITE_URL), "ads@radio.example"};
        for (int i = 0; i < 5; i++) {
            tap(rows.getChildAt(i));
            // getNextStartedActivity takes the recorded intent off the queue, so each tap is
            // checked against its own intent.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(expected[i], intent.getAction());
            // Mail rows start a chooser that wraps the mail intent, and the address sits in that
            // inner intent's EXTRA_EMAIL. The other rows carry their target as data.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent mail = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(data[i], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            } else {
                assertEquals(data[i], intent.getData().toString());
            }
        }
    }

    @Test
    public void aboutShowsThePageBody() throws Exception {
        PlayerActivity player = startApp();

        select(player, R.id.nav_info);
        waitFor("the about page", () -> shown(player) instanceof AboutFragment);

        WebView page = shown(player).getView().findViewById(R.id.vview);
        // The page body reaches the WebView through loadDataWithBaseURL, not through a URL load.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Music, news and shows around the clock."));
    }

    @Test
    public void liveTvOpensItsUrlOrTellsThatNoPlayerIsThere() throws Exception {
        PlayerActivity player = startApp();
        String tv = app.getString(R.string.LIVE_TV_URL);

        select(player, R.id.nav_tv);
        // The drawer item and btn_tv_main both start a view of LIVE_TV_URL.
        assertEquals(tv, shadowOf(app).getNextStartedActivity().getDataString());
        player.findViewById(R.id.btn_tv_main).performClick();
        assertEquals(tv, shadowOf(app).getNextStartedActivity().getDataString());

        // With checkActivities on, Robolectric refuses intents that no activity resolves, so the
        // app falls back to the tv_player_not_founded toast.
        shadowOf(app).checkActivities(true);
        select(player, R.id.nav_tv);
        assertEquals(app.getString(R.string.tv_player_not_founded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backMenuKeyLogoSmallPlayerAndExitNavigate() throws Exception {
        PlayerActivity player = startApp();
        select(player, R.id.nav_settings);
        assertTrue(shown(player) instanceof UserSettingFragment);

        // Back from settings returns to the player and checks the home item again.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(player) instanceof PlayerFragment);
        assertTrue(menu(player).findItem(R.id.nav_home).isChecked());

        // The value 0 stands for the logo, whose handler is called directly with a null view.
        // R.id.bottom_player is clicked as a view.
        for (int id : new int[]{R.id.bottom_player, 0}) {
            select(player, R.id.nav_settings);
            if (id == 0) {
                player.logoOnClick(null);
            } else {
                player.findViewById(id).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(player) instanceof PlayerFragment);
        }

        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        // A back press right after the menu key leaves the activity running. Only the exit item
        // finishes it.
        player.onBackPressed();
        assertFalse(player.isFinishing());

        select(player, R.id.nav_exit);
        assertTrue(player.isFinishing());
    }
}
