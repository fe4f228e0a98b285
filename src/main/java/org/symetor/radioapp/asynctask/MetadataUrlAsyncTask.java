/*
 * Downloads now-playing metadata for a channel, updates the shared songsPlaylist, then refreshes
 * the player screen and, if asked, the music service. For a channel with a playlist, the whole
 * response fills the playlist and the current song is taken from it. Otherwise the response
 * becomes a single song and the playlist is disabled. An empty response or malformed JSON counts
 * as failure, which also disables the playlist.
 */
package org.symetor.radioapp.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.service.MusicService;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataUrlAsyncTask  extends AsyncTask<Void, Void, Boolean> {

    private StreamChannel currentChannel;
    private boolean updateNotification;
    private Song currentSong;
    private Context context;

    public MetadataUrlAsyncTask(Context context, StreamChannel currentChannel, boolean updateNotification){
        this.currentChannel = currentChannel;
        this.context = context;
        this.updateNotification = updateNotification;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String metaUrl = currentChannel.getMetaUrl();
            String response = new kDataDownloader(null, null, metaUrl).download(true, context);

            if (Utils.isNotEmptyString(response)) {
                if(currentChannel.hasPlaylist()){
                    JSONObject jSong = new JSONObject(response);
                    PlayerActivity.songsPlaylist.setAllSongs(jSong);
                    // currentSong is kept for startMusicService; it stays null when the task
                    // fails.
                    currentSong = PlayerActivity.songsPlaylist.getCurrentSong();
                } else {
                    JSONObject jSong = new JSONObject(response);
                    this.currentSong = new Song(jSong, true);
                    PlayerActivity.songsPlaylist.setCurrentSong(currentSong);
                    PlayerActivity.songsPlaylist.setPlaylistDisabled();
                }

                return true;
            } else {
                return false;
            }
        } catch (JSONException exception) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // The activity may be gone by now, so the UI is refreshed only when an instance exists.
        PlayerActivity playerActivity = PlayerActivity.getInstance();

        if (success) {
            if(playerActivity != null) {
                playerActivity.updateCurrentSongUI();
            }
        } else {
            PlayerActivity.songsPlaylist.setPlaylistDisabled();
        }

        // Runs after success and failure alike; after a failure the intent carries a null song.
        if(updateNotification){
            startMusicService(context);
        }
    }

    private void startMusicService(Context context){
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.putExtra(MusicService.CURRENT_SONG, currentSong);
        serviceIntent.putExtra(MusicService.CURRENT_CHANNEL, currentChannel);
        serviceIntent.putExtra("onlyUpdate", true);
        context.startService(serviceIntent);
    }
}
