/*
 * Logs a user in on a background thread and merges the server's favourite songs into the shared
 * in-memory list and the local database. onPreExecute clears the shared downloaded flag.
 * doInBackground fetches the login response for this device and login id, merges the songs, stores
 * the user id and last like date, and registers for push messages again. onPostExecute sets the
 * flag again and marks the like button, but only when that work succeeded. An empty response or
 * any exception makes the task report failure.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashSet;
import java.util.Set;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.LoginInfo;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.service.FirebasePushNotificationService;

public class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private PlayerActivity activity;
    private String loginId;
    private View likeButton;
    private Song currentSong;
    private boolean isLiked;

    public LoginAsyncTask(PlayerActivity activity, String loginId, Song currentSong, View likeButton) {
        this.activity = activity;
        this.loginId = loginId;
        this.likeButton = likeButton;
        this.currentSong = currentSong;
        isLiked = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Reset on the UI thread so favourites count as not loaded until onPostExecute confirms a
        // successful merge.
        PlayerActivity.myFavoritesDownloaded = false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Closed on each of the three exits below: an empty response, an exception, and success.
        RadioDataSource datasource = new RadioDataSource(activity);
        datasource.open();

        LoginInfo loginInfo = null;
        Gson gsonLogin = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        try {
            String url = new RadioConsts(activity).getLoginUrl(Utils.getDeviceID(activity), loginId);
            String response = new kDataDownloader(null, null, url).download(true, activity);
            if (Utils.isNotEmptyString(response)) {
                loginInfo = gsonLogin.fromJson(response, LoginInfo.class);

                // Snapshot used for membership checks by Song equality, so a server song already
                // held is not added or inserted again. With favourites A and B and server songs B
                // and C, only C is added to the list and stored.
                Set<Song> allSongs = new HashSet<>(PlayerActivity.myFavorites);
                for (Song song: loginInfo.getSongs()) {
                    if(!allSongs.contains(song)){
                        PlayerActivity.myFavorites.add(song);
                        datasource.insertFavorite(song);
                    }
                    // Marks the like button when the song now playing is among the user's
                    // favourites on the server.
                    if(currentSong.equals(song)){
                        isLiked = true;
                    }
                }

                PrefUtil prefUtil = new PrefUtil(activity);
                prefUtil.saveStringPreference("UserId", loginInfo.getId());
                prefUtil.saveStringPreference("LastLikeDate", loginInfo.getLastLikeDate());
                // Sent only after the new UserId and LastLikeDate are saved. The stored token is
                // dropped first, as on logout, so the token is saved again for the new user.
                prefUtil.clearStringPreference("FirebaseToken");
                FirebasePushNotificationService.sendRegistrationToServer(activity);
            } else {
                datasource.close();
                return false;
            }
        } catch (Exception e) {
            datasource.close();
            return false;
        }

        datasource.close();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // On failure nothing changes here: the flag stays false and the player fragment is not
        // shown.
        if (success) {
            PlayerActivity.myFavoritesDownloaded = true;
            if (isLiked && likeButton != null) {
                likeButton.setSelected(true);
                likeButton.setPressed(true);
                // Made non-clickable so the already liked song cannot be liked again from this
                // button.
                likeButton.setClickable(false);
            }
            activity.returnToPlayerFragment();
        }
    }
}
