/*
 * In the background, builds the about URL from RadioConsts, downloads it and parses the JSON into
 * AboutRadio. On the main thread, after MenuItemAsyncTask's own onPostExecute has run, a true
 * result passes the parsed page as a Serializable argument to a new AboutFragment, which replaces
 * whatever R.id.container shows.
 */
package org.symetor.radioapp.asynctask;

import android.os.Bundle;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.symetor.radioapp.AboutFragment;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.AboutRadio;
import org.communicorpbulgaria.radioappcore.R;

/**
 * Loads the about page and opens AboutFragment with it in R.id.container.
 */
public class AboutAsyncTask extends MenuItemAsyncTask {

    /**
     * Carries the parsed page from doInBackground to onPostExecute.
     */
    private AboutRadio about;

    public AboutAsyncTask(PlayerActivity activity, NavigationView navigationView, int menuItemID) {
        super(activity, navigationView, menuItemID);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String aboutUrl = new RadioConsts(activity).getAboutUrl();
            String rawData = new kDataDownloader(null, null, aboutUrl).download(true, activity);
            // A null or empty download gives false without parsing.
            if (Utils.isNotEmptyString(rawData)) {
                about = new Gson().fromJson(rawData, AboutRadio.class);
                // A body that Gson turns into null also counts as a failure.
                return about != null;
            }
        } catch (JsonSyntaxException ignored) {
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            AboutFragment aboutFragment = new AboutFragment();
            Bundle b = new Bundle();
            b.putSerializable(AboutFragment.ABOUT_EXTRA, about);
            aboutFragment.setArguments(b);

            activity.getFragmentManager().beginTransaction()
                    .replace(R.id.container, aboutFragment)
                    .commit();
        }
    }
}
