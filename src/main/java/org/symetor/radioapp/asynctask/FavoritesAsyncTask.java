/*
 * Synchronizes the favorites list between the server and the local database, using a version
 * string to decide whether to download. The activity's favorites version is compared with the one
 * stored in the database. When they differ, the server list replaces all local favorites and the
 * stored version is inserted or updated. Otherwise the list is only reloaded from the database.
 * After every successful path activity.myFavorites holds the database contents. The UI thread then
 * records the outcome in myFavoritesDownloaded, refreshes the current song on success, and
 * repopulates any favorites fragment found by tag.
 */
package org.symetor.radioapp.asynctask;

import android.app.FragmentManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.symetor.radioapp.FavoritesFragment;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.database.Version;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.Song;
import org.json.JSONArray;
import org.json.JSONException;

public class FavoritesAsyncTask extends AsyncTask<Void, Boolean, Boolean> {

    PlayerActivity activity;

    public FavoritesAsyncTask(PlayerActivity activity) {
        this.activity = activity;

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        RadioDataSource dataSource = new RadioDataSource(activity);
        dataSource.open();

        Version dbFavoritesVersion = dataSource.getVersion(VersionType.Favorites);
        String localFavoritesVersion = activity.getFavoritesVersion();

        // download the favorites only when the stored version differs
        if(localFavoritesVersion != null && (dbFavoritesVersion == null || !dbFavoritesVersion.getValue().equals(localFavoritesVersion))){

            // When no version row exists yet, the saved LastLikeDate preference is cleared before
            // downloading.
            if(dbFavoritesVersion == null){
                PrefUtil prefUtil = new PrefUtil(activity);
                prefUtil.clearStringPreference("LastLikeDate");
            }

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

            RadioConsts radioConsts = new RadioConsts(activity);
            try {
                String favoritesUrl = radioConsts.getFavoritesUrl() + "&" +
                        "udid=" + Utils.getDeviceID(activity);
                kDataDownloader downloader = new kDataDownloader(null,null,favoritesUrl);
                String buffer = downloader.download(true,activity);
                // A null reply aborts before anything is cleared. An empty reply clears the
                // in-memory list but keeps the database rows, which are reloaded below, and the
                // new version is still recorded.
                if(null == buffer){
                    dataSource.close();
                    return false;
                }

                activity.myFavorites.clear();
                if(buffer.length() != 0){
                    // All rows are deleted before inserting, so the server list fully replaces the
                    // local one. Each array element is read as a string and parsed into a Song by
                    // Gson.
                    dataSource.deleteAllFavorites();
                    JSONArray jsonArray = new JSONArray(buffer);
                    for(int i = 0; i < jsonArray.length(); i++){
                        Song tmpSong = gson.fromJson(jsonArray.getString(i), Song.class);
                        dataSource.insertFavorite(tmpSong);
                    }
                }

                // Whether the version is inserted or updated depends on whether a version row
                // existed when the task began.
                if(dbFavoritesVersion == null){
                    dataSource.insertVersion(VersionType.Favorites,localFavoritesVersion);
                } else {
                    dataSource.updateVersion(VersionType.Favorites,localFavoritesVersion);
                }
                activity.myFavorites = dataSource.getAllFavorites();

            } catch (JSONException e) {
                dataSource.close();
                return false;
            }
        } else {
            // A null activity version also lands here, so the database copy is used without
            // contacting the server.
            activity.myFavorites.clear();
            activity.myFavorites = dataSource.getAllFavorites();
        }
        dataSource.close();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        FragmentManager fmgr = activity.getFragmentManager();
        if(success){
            activity.myFavoritesDownloaded = true;
            // updateCurrentSongUI runs only after a successful sync.
            activity.updateCurrentSongUI();
        } else {
            activity.myFavoritesDownloaded = false;
        }
        // The favorites fragment is repopulated on both outcomes whenever it is present.
        FavoritesFragment favorites = (FavoritesFragment) fmgr.findFragmentByTag(PlayerActivity.FAVORITES_FRAGMENT_TAG);
        if (favorites != null){
            favorites.populateFavorites();
        }
    }
}
