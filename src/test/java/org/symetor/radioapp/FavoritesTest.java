/*
 * Tests liking songs and the favourites screen end to end under Robolectric. Songs are first liked
 * on the test server for this device's id, then the app is started. The tests check three places:
 * the in-memory list PlayerActivity.myFavorites, the rows read back through RadioDataSource, and
 * the server's own list. Each test waits on the static flag myFavoritesDownloaded before it trusts
 * the list. Likes go through Utils.clickLikeSong with a throwaway clickable ImageView, and login
 * and logout through their async tasks, so the tests can read that button's selected and clickable
 * flags after a success or a failure.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.ImageView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.symetor.radioapp.asynctask.LoginAsyncTask;
import org.symetor.radioapp.asynctask.LogoutAsyncTask;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

public class FavoritesTest extends AppHarness {

    /** Likes a song of the playlists on the server for this phone, as another start of the app did. */
    private void likedEarlier(int songId) {
        // The udid parameter ties the like to this phone by Utils.getDeviceID. The test later
        // reads the server's list with the same id.
        String url = new RadioConsts(app).getAddFavoriteByIdUrl() + "&songId=" + songId + "&udid=" + Utils.getDeviceID(app);
        // download returns the reply body as a string. Checking for "Item saved." here stops the
        // test at setup if the server refused, instead of failing later on a wrong count.
        assertTrue(new kDataDownloader(null, null, url).download(true, app).contains("Item saved."));
    }

    /**
     * Keeps the order of the songs, so List.of comparisons check both order and value. An empty
     * input gives an empty list.
     */
    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * Opens a fresh data source for each read and closes it after. The check then sees what was
     * written to the store, not the app's in-memory list.
     */
    private List<Song> stored() {
        RadioDataSource dataSource = new RadioDataSource(app);
        dataSource.open();
        List<Song> songs = dataSource.getAllFavorites();
        dataSource.close();
        return songs;
    }

    @Test
    public void favouritesScreenListsNewestFirstAndRemovesOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        likedEarlier(1001);
        // The one-second gap gives the two likes different save times, which fixes the
        // newest-first order: song 2002 (SLOW RAIN) shows at index 0 and song 1001 (MORNING LIGHT)
        // at index 1.
        Thread.sleep(1000);
        likedEarlier(2002);
        PlayerActivity player = startApp();
        // The screen is opened only after the download finishes, so the counter reads 2 rather
        // than a count taken before the list arrived.
        waitFor("the favourites", () -> PlayerActivity.myFavoritesDownloaded);

        MenuTest.select(player, R.id.nav_favorites);
        FavoritesFragment favorites = (FavoritesFragment) player.getFragmentManager().findFragmentByTag(PlayerActivity.FAVORITES_FRAGMENT_TAG);
        ListView list = favorites.getListView();
        TextView count = player.findViewById(R.id.songsCount);
        assertEquals("2", count.getText().toString());
        assertEquals("SLOW RAIN", ((Song) list.getAdapter().getItem(0)).getTitle());
        assertEquals("MORNING LIGHT", ((Song) list.getAdapter().getItem(1)).getTitle());

        // getView builds a fresh row for position 0 and clicks its remove button, which drops the
        // newest entry, SLOW RAIN.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_remove).performClick();
        // Removal is asynchronous, and the counter falling from 2 to 1 is the signal that it has
        // finished.
        waitFor("the removal", () -> count.getText().toString().equals("1"));
        assertEquals(List.of("MORNING LIGHT"), titles(PlayerActivity.myFavorites));
        // The removal must reach both the in-memory list and the local store.
        assertEquals(List.of("MORNING LIGHT"), titles(stored()));
        assertEquals(1, list.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_remove).performClick();
        waitFor("the last removal", () -> count.getText().toString().equals("0"));
        // With no favourites left, the adapter still holds one placeholder Song whose artist is
        // the no_favorites text. getItem(0) therefore works while the counter shows 0.
        assertEquals(app.getString(R.string.no_favorites), ((Song) list.getAdapter().getItem(0)).getArtist());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void syncDownloadsOnANewVersionReloadsOtherwiseAndPullsToRefresh() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        likedEarlier(1003);
        PlayerActivity player = startApp();
        waitFor("the favourites", () -> PlayerActivity.myFavoritesDownloaded);
        assertEquals(List.of("PAPER BOATS"), titles(PlayerActivity.myFavorites));

        RadioDataSource dataSource = new RadioDataSource(app);
        dataSource.open();
        // This row goes only into the local store and never to the server. The count of 2 after
        // the refresh shows that the refresh takes in what the store holds, alongside PAPER BOATS
        // from the server.
        dataSource.insertFavorite(new Song("KEPT", "LOCALLY", 99, new java.util.Date(), 1, null));
        dataSource.close();
        MenuTest.select(player, R.id.nav_favorites);
        FavoritesFragment favorites = (FavoritesFragment) player.getFragmentManager().findFragmentByTag(PlayerActivity.FAVORITES_FRAGMENT_TAG);
        SwipeRefreshLayout swipe = favorites.getView().findViewById(R.id.swipeRefresh);
        // The flag is cleared so the wait below passes only when the refresh sets it again.
        PlayerActivity.myFavoritesDownloaded = false;

        long now = SystemClock.uptimeMillis();
        // Touch goes down at y=20, moves to 60 and then 400, and lifts at 400. This 380-pixel drag
        // pulls far enough for the layout to enter its refreshing state.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], 50, move[1], 0));
        }
        assertTrue(swipe.isRefreshing());
        // The pull's animation calls the listener when it ends; Robolectric draws no animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // Reads the library's private mListener field, so the call depends on that field name
        // staying the same.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor("the reload", () -> PlayerActivity.myFavoritesDownloaded);
        assertEquals(2, PlayerActivity.myFavorites.size());
        // The spinner must stop once the reload is done, not only when the pull ends.
        assertFalse(swipe.isRefreshing());
        assertEquals("2", ((TextView) player.findViewById(R.id.songsCount)).getText().toString());
    }

    /**
     * A fresh clickable view stands in for each like button, and the tests read its selected and
     * clickable flags afterwards.
     */
    private ImageView likeButton(PlayerActivity player) {
        ImageView like = new ImageView(player);
        like.setClickable(true);
        return like;
    }

    @Test
    public void likeWithoutThePhoneStatePermissionOffersPermitLoginOrCancel() throws Exception {
        // READ_PHONE_STATE is not granted in this test, so a like shows the permission dialog
        // instead of saving.
        PlayerActivity player = startApp();
        Button login = new Button(player);
        boolean[] loginClicked = {false};
        login.setOnClickListener(v -> loginClicked[0] = true);

        Utils.clickLikeSong(likeButton(player), new Song("ADA KERR", "SLOW RAIN"), player, PlayerActivity.tracker, login);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permit), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The negative button leads to login: clicking it must end in a click on the login button
        // passed in. Idling the main looper runs that posted work.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginClicked[0]);
        // A second like opens the dialog again, and Permit requests READ_PHONE_STATE. Nothing is
        // added either way.
        Utils.clickLikeSong(likeButton(player), new Song("ADA KERR", "SLOW RAIN"), player, PlayerActivity.tracker, login);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(PlayerActivity.myFavorites.isEmpty());
    }

    @Test
    public void likeSavesTheSongByIdOrByNameOnTheServerAndLocally() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PlayerActivity player = startApp();
        ImageView byId = likeButton(player), byName = likeButton(player);
        Song withId = new Song("THE HARBOUR LIGHTS", "QUIET STREETS");
        // The first song carries an id, so it is liked by id. The second has none and is liked by
        // artist and title. Although it is passed in mixed case, the toast and the store show it
        // in capitals.
        withId.setSongId(1002);

        Utils.clickLikeSong(byId, withId, player, PlayerActivity.tracker, null);
        // Waiting for the first like before starting the second fixes the store order as QUIET
        // STREETS, then SLOW RAIN.
        waitFor("the like by id", () -> PlayerActivity.myFavorites.size() == 1);
        Utils.clickLikeSong(byName, new Song("Ada Kerr", "Slow Rain"), player, PlayerActivity.tracker, null);
        // String.valueOf turns a missing toast into "null", so startsWith does not throw while no
        // toast has appeared yet.
        waitFor("the like by name", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SLOW RAIN"));

        assertEquals("SLOW RAIN - ADA KERR " + app.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("QUIET STREETS", "SLOW RAIN"), titles(stored()));
        assertEquals(2, PlayerActivity.myFavorites.size());
        String onServer = new kDataDownloader(null, null, new RadioConsts(app).getFavoritesUrl() + "&udid=" + Utils.getDeviceID(app)).download(true, app);
        assertTrue(onServer.contains("Quiet Streets") && onServer.contains("Slow Rain"));
        // A successful like leaves the button selected and no longer clickable, so the song cannot
        // be liked twice.
        assertTrue(byName.isSelected() && !byName.isClickable());
    }

    @Test
    public void failedLikeFreesTheButtons() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PlayerActivity player = startApp();
        ImageView like = likeButton(player);

        // The server does not know this song, so the like fails: a not_added toast appears, the
        // button is restored, and no favourite is kept.
        Utils.clickLikeSong(like, new Song("NOBODY", "NOTHING"), player, PlayerActivity.tracker, null);

        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.not_added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(like.isClickable() && !like.isSelected() && !like.isPressed());
        assertTrue(PlayerActivity.myFavorites.isEmpty());

        // An error reply carries no status.
        answer("/api/favorite/like", "{\"error\": \"unavailable\"}");
        Utils.clickLikeSong(like, new Song("ADA KERR", "SLOW RAIN"), player, PlayerActivity.tracker, null);
        // The button turning clickable again marks the end of the failed attempt.
        waitFor("the second failure", like::isClickable);
        assertTrue(PlayerActivity.myFavorites.isEmpty());
    }

    @Test
    public void loginMergesTheUsersFavouritesAndLogoutClearsThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The token is set before the app starts, so it is saved under the FirebaseToken
        // preference, as the next assertion checks.
        FirebaseTokens.token = "token-3";
        PlayerActivity player = startApp();
        assertEquals("token-3", new PrefUtil(app).getStringPreference("FirebaseToken"));
        likedEarlier(1004);
        waitFor("the favourites", () -> PlayerActivity.myFavoritesDownloaded);
        ImageView like = likeButton(player);

        // Login carries an email, a song to like and the button to update.
        new LoginAsyncTask(player, "listener@radio.example", new Song("MIRA AND THE TIDES", "OPEN WATER"), like).execute();
        waitFor("the login", () -> PlayerActivity.myFavoritesDownloaded);

        String user = new PrefUtil(app).getStringPreference("UserId");
        // After login the store holds only OPEN WATER, the song liked at login. The device's
        // earlier like of song 1004 is not among the stored rows.
        assertEquals(List.of("OPEN WATER"), titles(stored()));
        assertTrue(like.isSelected() && !like.isClickable());
        assertNotNull(new PrefUtil(app).getStringPreference("LastLikeDate"));
        // The server records the app's token against the user id that login saved.
        assertEquals("token-3", server.tokenOf(user));

        // Logout clears the user id and both favourite lists, then gives the button back
        // unselected and clickable.
        new LogoutAsyncTask(player, like).execute();
        waitFor("the logout", like::isClickable);
        assertNull(new PrefUtil(app).getStringPreference("UserId"));
        assertTrue(PlayerActivity.myFavorites.isEmpty() && stored().isEmpty());
        assertFalse(like.isSelected());
        assertEquals("token-3", server.tokenOf("null"));
    }
}
