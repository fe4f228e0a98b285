/*
 * Checks the settings screen, which is opened from the player's navigation menu. Choosing the low
 * sound quality updates the list's summary and switches the main stream, and the service keeps
 * playing on that stream. Unchecking notifications removes the Firebase token from the server and
 * from the preferences. Checking them again asks FirebaseInstanceId for a token, and a token
 * issued later through onNewToken is saved to both.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.Utils;
import org.robolectric.Robolectric;
import org.symetor.radioapp.service.FirebasePushNotificationService;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

public class SettingsTest extends AppHarness {

    private UserSettingFragment openSettings(PlayerActivity player) {
        // MenuTest.select picks the settings item, and the settings screen is then read from the
        // content container.
        MenuTest.select(player, R.id.nav_settings);
        return (UserSettingFragment) player.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void choosingASoundQualityRestartsPlaybackOnThatStream() throws Exception {
        PlayerActivity player = startApp();
        // Playback runs before the change, so the test can see that it still runs on the new
        // stream afterwards.
        player.playerOnClick(null);
        deliverMusic();
        ListPreference quality = (ListPreference) openSettings(player).findPreference("pref_sound_quelity");
        assertArrayEquals(new CharSequence[]{"High", "Low"}, quality.getEntries());
        // High is the summary before any change.
        assertEquals("High", quality.getSummary());

        quality.setValue("Low");
        MusicService service = deliverMusic();

        assertEquals("Low", quality.getSummary());
        assertEquals("Low", player.streamsResponse.getMainStream().getTitle());
        assertTrue(MusicService.isPlaying());
        assertEquals("Low", playingChannel(service).getMainStream().getTitle());
    }

    @Test
    public void turningNotificationsOffRemovesTheTokenFromTheServer() throws Exception {
        PlayerActivity player = startApp();
        // The server files the token under this user id.
        new PrefUtil(app).saveStringPreference("UserId", "7");
        // The token is saved for user 7 first, so unchecking has one to remove.
        assertTrue(Utils.saveFirebaseToken(app, "token-1"));
        assertEquals("token-1", server.tokenOf("7"));
        CheckBoxPreference notifications = (CheckBoxPreference) openSettings(player).findPreference("pref_notification_allowed");

        notifications.setChecked(false);

        // The removal runs in the background; the preference turning null marks it done.
        waitFor("the token's removal", () -> new PrefUtil(app).getStringPreference("FirebaseToken") == null);
        assertNull(server.tokenOf("7"));
    }

    @Test
    public void turningNotificationsOnAsksForATokenThatIsSavedWhenIssued() throws Exception {
        PlayerActivity player = startApp();
        new PrefUtil(app).saveStringPreference("UserId", "8");
        CheckBoxPreference notifications = (CheckBoxPreference) openSettings(player).findPreference("pref_notification_allowed");
        // Unchecking first makes the later check a real change. Once the removal's work is done,
        // the count restarts at zero, so only the request made by checking is counted.
        notifications.setChecked(false);
        waitForTasks();
        FirebaseTokens.requests = 0;

        notifications.setChecked(true);
        // The harness token is still null here, so the request gets no token.
        waitFor("the token request", () -> FirebaseTokens.requests > 0);

        // The token is issued, then delivered as Firebase would deliver it. Both saves are checked
        // right after onNewToken returns, with no wait.
        FirebaseTokens.token = "token-2";
        Robolectric.setupService(FirebasePushNotificationService.class).onNewToken("token-2");
        assertEquals("token-2", server.tokenOf("8"));
        assertEquals("token-2", new PrefUtil(app).getStringPreference("FirebaseToken"));
    }
}
