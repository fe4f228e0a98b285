/*
 * Loads channel and branding data at startup, then replaces the calling activity with
 * PlayerActivity. The database is opened in the constructor, stays open for the whole task, and is
 * closed in onPostExecute. doInBackground first fetches the last-updates record, which supplies
 * the channel version, the favourites version and the channel icon URL. getStream uses that
 * version to decide whether to download streams, and getBranding refreshes the background image. A
 * push registration that earlier failed is retried, and the result is always true, so the switch
 * to PlayerActivity happens even when every download fails.
 */
package org.symetor.radioapp.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.FileHelper;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.database.Version;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.LastUpdates;
import org.symetor.radioapp.model.StreamsResponse;
import org.symetor.radioapp.service.FirebasePushNotificationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainLoadingAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * An Activity is needed here for the window manager in the constructor and for finish in
     * onPostExecute.
     */
    private Activity context;
    private RadioDataSource datasource;
    private String redirectUrl;
    private DisplayMetrics metrics;
    private FileHelper fileHelper;
    private String channelsIconUrl;
    private String favoritesVersion;
    private Bitmap backgroundBitmap;
    private StreamsResponse streamsResponse;

    public MainLoadingAsyncTask(Activity context,
                                String redirectUrl) {
        this.context = context;
        this.redirectUrl = redirectUrl;
        this.metrics = new DisplayMetrics();
        // Screen metrics are read once; getImageUrlByPixels uses the width to pick a normal or
        // high-density branding image.
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.fileHelper = new FileHelper(context);
        this.backgroundBitmap = null;
        RadioConsts radioConsts = new RadioConsts(context);

        this.streamsResponse = new StreamsResponse(radioConsts);

        datasource = new RadioDataSource(context);
        // Kept open across doInBackground and closed only in onPostExecute.
        datasource.open();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // getLastUpdate runs first because its result decides whether streams are downloaded, and
        // it fills the fields that are passed on to PlayerActivity.
        getStream(getLastUpdate());
        getBranding();
        PrefUtil prefUtil = new PrefUtil(context);
        if(prefUtil.getBooleanPreference("FailedFirebaseRequest")){
            FirebasePushNotificationService.sendRegistrationToServer(context);
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        datasource.close();
        // The loading activity is finished and replaced by PlayerActivity.
        context.finish();
        Intent mainActivity = new Intent();
        mainActivity.setClass(context, PlayerActivity.class);
        PrefUtil prefUtil = new PrefUtil(context);
        if (channelsIconUrl != null) {
            prefUtil.saveStringPreference("ChannelIconUrl", channelsIconUrl);
        }

        if (favoritesVersion != null) {
            mainActivity.putExtra("FavoritesVersion", favoritesVersion);
        }

        // An empty redirect URL adds no Link extra.
        if (redirectUrl.length() > 0) {
            mainActivity.putExtra("Link", redirectUrl);
        }

        context.startActivity(mainActivity);
    }

    /**
     * Returns null when the response is empty or any exception occurs; both fields then stay null
     * and getStream skips the download.
     */
    private LastUpdates getLastUpdate() {
        LastUpdates lastUpdates = null;
        Gson lastUpdatesGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        try {
            String url = new RadioConsts(context).getLastUpdates();
            String response = new kDataDownloader(null, null, url).download(true, context);

            if (Utils.isNotEmptyString(response)) {
                lastUpdates = lastUpdatesGson.fromJson(response, LastUpdates.class);
                favoritesVersion = lastUpdates.getFavoritesVersion();
                channelsIconUrl = lastUpdates.getChannelsIconUrl();
            }
        } catch (Exception ignored) {
        }

        return lastUpdates;
    }

    private void getStream(LastUpdates lastUpdates) {
        Version channelsVersion = datasource.getVersion(VersionType.ChannelsLastUpdate);
        // Downloads only when the last-updates record arrived and the stored channel version is
        // missing or differs from it. An unchanged version keeps the streams already stored.
        if (lastUpdates != null && (channelsVersion == null || !channelsVersion.getValue().equals(lastUpdates.getChannelsLastUpdate()))) {
            String url = new RadioConsts(context).getStreamsUrl();
            String response = new kDataDownloader(null, null, url).download(true, context);

            if (Utils.isNotEmptyString(response)) {
                try {
                    Gson gsonStream = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    streamsResponse = gsonStream.fromJson(response, StreamsResponse.class);
                    datasource.insertStreamResponse(streamsResponse);
                    streamsResponse.setMainStream(context);
                    // The outer condition guarantees that one of these two branches runs. The
                    // version is written only after the streams are stored, so a parse failure
                    // leaves the stored version as it was.
                    if(channelsVersion == null){
                        datasource.insertVersion(VersionType.ChannelsLastUpdate, lastUpdates.getChannelsLastUpdate());
                    } else if(!channelsVersion.getValue().equals(lastUpdates.getChannelsLastUpdate())){
                        datasource.updateVersion(VersionType.ChannelsLastUpdate, lastUpdates.getChannelsLastUpdate());
                    }
                } catch (IllegalStateException | JsonSyntaxException exception) {
                }
            }
        }

        // With no channel version stored, no streams were ever downloaded, so a default
        // StreamsResponse built from RadioConsts is stored instead.
        if(datasource.getVersion(VersionType.ChannelsLastUpdate) == null){
            RadioConsts radioConsts = new RadioConsts(context);
            this.streamsResponse = new StreamsResponse(radioConsts);
            datasource.insertStreamResponse(streamsResponse);
        }
    }

    private String getImageUrlByPixels(JSONObject jsonObject) {
        int width = metrics.widthPixels;
        String imageUrl = "";
            // Widths above 540 pixels get the retina image: 720 picks imageRetina and 480 picks
            // image.
            if (width > 540) {
                imageUrl = jsonObject.optString("imageRetina");
            } else {
                imageUrl = jsonObject.optString("image");
            }
        return imageUrl;
    }

    private void getBranding() {
        try {
            String url = new RadioConsts(context).getBrandingUrl();
            String response = new kDataDownloader(null, null, url).download(true, context);
            if (Utils.isNotEmptyString(response)) {
                JSONArray array = new JSONArray(response);
                // Only the first element of the branding array is used.
                JSONObject jBranding = (JSONObject) array.get(0);

                String imageUrl = getImageUrlByPixels(jBranding);

                Version brandingVersion = datasource.getVersion(VersionType.Branding);

                // Downloads again when no branding version exists, the chosen image URL changed,
                // or the saved background file is missing.
                if (brandingVersion == null || !brandingVersion.getValue().equals(imageUrl) ||
                        !fileHelper.getInternalBackgroundFile().exists()) {
                    String idleUrl = jBranding.optString("impression");

                    backgroundBitmap = FileHelper.getImageBitmap(imageUrl, null);
                    FileHelper.getImageBitmap(idleUrl, null);
                    fileHelper.saveBackgroundToInternalStorage(backgroundBitmap);

                    // Stores the image URL as the branding version, so a later run with the same
                    // URL and an existing file skips the download.
                    if(brandingVersion == null){
                        datasource.insertVersion(VersionType.Branding, imageUrl);
                    } else if(!brandingVersion.getValue().equals(imageUrl)){
                        datasource.updateVersion(VersionType.Branding, imageUrl);
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }
}
