/*
 * Logs the user out. It clears the stored token, user id and last like date, then registers for
 * push messages again without them. It wipes favourites from memory and the database, returns to
 * the player fragment, and resets the like button.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.view.View;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.service.FirebasePushNotificationService;

public class LogoutAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private PlayerActivity activity;
    private View likeButton;

    public LogoutAsyncTask(PlayerActivity activity, View likeButton) {
        this.activity = activity;
        this.likeButton = likeButton;
    }

    @Override
    protected void onPreExecute() {
        // Cleared on the UI thread before doInBackground starts, so the registration sent there
        // runs with no user id or token stored.
        PrefUtil prefUtil = new PrefUtil(activity);
        prefUtil.clearStringPreference("FirebaseToken");
        prefUtil.clearStringPreference("UserId");
        prefUtil.clearStringPreference("LastLikeDate");
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        FirebasePushNotificationService.sendRegistrationToServer(activity);
        PlayerActivity.myFavorites.clear();

        RadioDataSource datasource = new RadioDataSource(activity);
        datasource.open();
        datasource.deleteAllFavorites();
        datasource.close();

        // There is no failure path, so onPostExecute always returns to the player fragment.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        activity.returnToPlayerFragment();
        if (likeButton != null) {
            likeButton.setSelected(false);
            likeButton.setPressed(false);
            likeButton.setClickable(true);
        }
    }
}
