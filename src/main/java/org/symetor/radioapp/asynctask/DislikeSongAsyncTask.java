/*
 * Removes a song from the user's favorites. The UI thread disables the dislike button and shows a
 * progress dialog. The worker thread calls the remove-favorite URL with the device ID and the
 * song's favorite ID, and on a success reply it updates the local database. The UI thread then
 * removes the song from the adapter, lowers the on-screen count by one, and may repopulate the
 * favorites fragment. The dialog is created in onPreExecute and dislikeURL in doInBackground, and
 * onPostExecute reads both, so the AsyncTask stage order matters.
 */
package org.symetor.radioapp.asynctask;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.symetor.radioapp.FavoritesFragment;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.adapter.SongItemAdapter;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.UserUpdatedSongsResponse;
import org.communicorpbulgaria.radioappcore.R;

public class DislikeSongAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private PlayerActivity context;
    private Song song;
    private String dislikeURL;
    private ProgressDialog dialog;
    private SongItemAdapter adapter;
    private Tracker tracker;
    private ImageButton button;
    private int songsCount;
    /**
     * Set in doInBackground from Utils.updateAllSongs. onPostExecute reads it to decide whether
     * the favorites fragment is repopulated.
     */
    private boolean updateAllSongs;

    public DislikeSongAsyncTask(PlayerActivity context, Song song, SongItemAdapter adapter,Tracker tracker, ImageButton dislikeButton) {
        this.context = context;
        this.song = song;
        this.adapter = adapter;
        this.tracker = tracker;
        this.button = dislikeButton;
        this.songsCount = 0;
        if (context.myFavorites != null){
            this.songsCount = context.myFavorites.size();
        }
        this.updateAllSongs = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The button stays unclickable after success and is re-enabled only on failure.
        button.setPressed(true);
        button.setClickable(false);
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.remove_of_favorites_dialog));
        dialog.show();

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        RadioConsts radioConsts = new RadioConsts(this.context);
        // The URL takes the form base&udid=<device id>&songid=<favorite id>, with the pieces
        // appended as they are.
        dislikeURL = radioConsts.getRemoveFavoriteUrl() +
                "&udid=" + Utils.getDeviceID(this.context) + "&songid=" + song.getFavoriteId();
        // Date fields in the reply must use this pattern for Gson to parse them.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

        kDataDownloader downloader = new kDataDownloader(null,null,dislikeURL);
        String buffer = downloader.download(true, context);
        if(Utils.isNotEmptyString(buffer)){

            // The data source is opened only after a non-empty reply and is closed on every exit
            // path below.
            RadioDataSource dataSource = new RadioDataSource(context);
            dataSource.open();
            try {

                UserUpdatedSongsResponse userUpdatedSongsResponse = gson.fromJson(buffer, UserUpdatedSongsResponse.class);
                // Local changes are made only when success equals 1. Song info and the last like
                // date are updated first, then this favorite is deleted, and then
                // Utils.updateAllSongs sets the flag used in onPostExecute.
                if(userUpdatedSongsResponse.getSuccess() == 1){
                    Utils.updateSongsInfo(context,dataSource,userUpdatedSongsResponse.getSongs(),userUpdatedSongsResponse.getLastLikeDate());
                    dataSource.deleteFavorite(song);
                    updateAllSongs = Utils.updateAllSongs(dataSource,userUpdatedSongsResponse.getSongs());
                } else {
                    dataSource.close();
                    return false;
                }
                dataSource.close();
            } catch (Exception e) {
                e.printStackTrace();
                dataSource.close();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // The dialog is dismissed on both outcomes, which relies on onPreExecute having created
        // it.
        dialog.dismiss();
        if(success.booleanValue()){
            adapter.remove(song);
            adapter.notifyDataSetChanged();
            Toast.makeText(context, song.toMessage() + " " + context.getString(R.string.remove_of_favorites), Toast.LENGTH_SHORT).show();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ClickButton")
                    .setAction("Dislike")
                    .build());
            TextView tv = (TextView) context.findViewById(R.id.songsCount);
            if (tv != null){
                // The count text is parsed as an integer and lowered by one, so 12 becomes 11.
                // Non-numeric text would throw NumberFormatException.
                int count = Integer.parseInt(tv.getText().toString());
                count--;
                tv.setText(String.valueOf(count));
            }
            if(updateAllSongs){
                FragmentManager fmgr = context.getFragmentManager();
                FavoritesFragment favorites = (FavoritesFragment) fmgr.findFragmentByTag(PlayerActivity.FAVORITES_FRAGMENT_TAG);
                if(favorites != null) {
                    favorites.populateFavorites();
                }
            }

        } else {
            // Failure re-enables the button for another try. The request URL is sent as the
            // analytics label.
            button.setClickable(true);
            Toast.makeText(context, context.getString(R.string.not_remove_of_favorites), Toast.LENGTH_SHORT).show();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ClickButton")
                    .setAction("Dislike Unsuccessfully")
                    .setLabel(dislikeURL)
                    .build());
        }
    }
}
