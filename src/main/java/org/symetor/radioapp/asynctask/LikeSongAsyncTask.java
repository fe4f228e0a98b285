/*
 * Adds a song to the user's favorites. The UI thread first marks every given like button selected,
 * pressed and unclickable. The worker thread builds an add-favorite URL from the song ID, or from
 * the URL-encoded artist and title, then downloads the reply, parses it into LikeSongResponse with
 * Gson, and updates the local database. The UI thread then shows a toast and sends an analytics
 * event, and on failure it restores all the buttons. Songs for which Utils.checkSong returns true
 * skip the server call and count as success.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.model.LikeSongResponse;
import org.symetor.radioapp.model.Song;
import org.communicorpbulgaria.radioappcore.R;

public class LikeSongAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private PlayerActivity context;
    private Song song;
    private String likeURL;
    private Tracker tracker;
    private int songsCount;
    private boolean updateAllSongs;
    /**
     * All views that show the like action for this song. They are toggled together in onPreExecute
     * and restored together on failure.
     */
    private ArrayList<ImageView> likeButtons;

    public LikeSongAsyncTask(PlayerActivity context, Song song, Tracker tracker, ArrayList<ImageView> likeButtons) {
        this.likeButtons = likeButtons;
        // setupLike fills every field except likeButtons, which is assigned first.
        setupLike(context,song,tracker);
    }

    private void setupLike(PlayerActivity context, Song song, Tracker tracker) {
        this.context = context;
        this.song = song;
        this.tracker = tracker;
        this.songsCount = 0;
        this.updateAllSongs = false;
        if (context.myFavorites != null){
            this.songsCount = context.myFavorites.size();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        for (ImageView button:likeButtons) {
            button.setClickable(false);
            button.setPressed(true);
            button.setSelected(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // When checkSong is true the task reports success without a request. The success toast and
        // Like event are still sent, and updateAllSongs stays false.
        if(Utils.checkSong(song)){
            return true;
        }

        try {

            RadioConsts radioConsts = new RadioConsts(context);
            // With an ID the URL ends in &songId=<id>&udid=<device id>. Without one it ends in
            // &artist=<encoded>&song=<encoded>&udid=<device id>, where URLEncoder turns a space
            // into a plus sign.
            if(song.hasSongId()){
                likeURL = radioConsts.getAddFavoriteByIdUrl()+
                        "&songId=" + song.getSongId() +
                        "&udid=" + Utils.getDeviceID(context);
            } else {
                String artistEncoded = URLEncoder.encode(song.getArtist(), "UTF-8");
                String titleEncoded = URLEncoder.encode(song.getTitle(), "UTF-8");
                likeURL = radioConsts.getAddFavoriteUrl() + "&artist="+
                        artistEncoded+"&song=" + titleEncoded +
                        "&udid=" + Utils.getDeviceID(context);
            }
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            kDataDownloader downloader = new kDataDownloader(null,null,likeURL);
            String buffer = downloader.download(true, context);
            // The data source is constructed before the reply check but opened only inside the
            // parse block.
            RadioDataSource dataSource = new RadioDataSource(context);
            if(Utils.isNotEmptyString(buffer)){
                LikeSongResponse likeSongResponse;
                String status;
                try{
                    dataSource.open();
                    likeSongResponse = gson.fromJson(buffer, LikeSongResponse.class);
                    status = likeSongResponse.getStatus();
                    Utils.updateSongsInfo(context,dataSource,likeSongResponse.getSongs(),likeSongResponse.getLastLikeDate());
                } catch (Exception e){
                    e.printStackTrace();
                    dataSource.close();
                    return false;
                }
                // Success needs the exact status text, compared ignoring case, and a successful
                // local insert. Utils.addToFavorites is not called when the status differs or, as in
                // an error reply, is missing.
                boolean saved = "Item saved.".equalsIgnoreCase(status) && Utils.addToFavorites(dataSource,song, likeSongResponse);
                // This runs after both outcomes of the status check, and the data source is closed
                // after it.
                updateAllSongs = Utils.updateAllSongs(dataSource,likeSongResponse.getSongs());
                dataSource.close();
                return saved;
            } else {
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(success){
            Toast.makeText(context, song.toMessage()+ " " + context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ClickButton")
                    .setAction("Like")
                    .build());
            // updateCurrentSongUI runs only when updateAllSongs was set during the request.
            if(updateAllSongs) {
                context.updateCurrentSongUI();
            }

        } else {

            // After success the buttons stay selected and unclickable. Only failure resets them.
            for(ImageView likeButton:likeButtons){
                likeButton.setSelected(false);
                likeButton.setPressed(false);
                likeButton.setClickable(true);
            }

            Toast.makeText(context, context.getString(R.string.not_added_to_favorites), Toast.LENGTH_SHORT).show();
            // The label is the request URL, which is null if encoding failed before the URL was
            // built.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ClickButton")
                    .setAction("Like Unsuccessfully")
                    .setLabel(likeURL)
                    .build());
        }
    }
}
