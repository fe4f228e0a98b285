/*
 * Downloads the banner description as a JSON array, picks an image address by screen width, and
 * fetches the impression images in the background. On the UI thread it then loads the banner image
 * into the given view with Glide and sets a click handler that opens the click link and sends an
 * analytics event. The chosen image address is kept in the activity's bannerUrl, which
 * doInBackground writes and onPostExecute reads. On failure the task clears it and sets the
 * activity's updateCurrentShow flag. The constructor reads the window metrics through
 * fragment.getActivity(), so the fragment must already have an activity when the task is built.
 */
package org.symetor.radioapp.asynctask;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.PlayerFragment;
import org.symetor.radioapp.components.FileHelper;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.Banner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAsyncTask extends AsyncTask<Void,Void,Boolean> {

    private PlayerFragment fragment;
    PlayerActivity activity;
    private ImageView bannerView;
    /**
     * Filled once in the constructor. getImageUrlByPixels compares its widthPixels against 540 to
     * choose the image key.
     */
    private DisplayMetrics metrics;
    /**
     * Set only when doInBackground succeeds. The click listener reads it, and that listener is
     * installed only on the success path, where the field is non-null.
     */
    private Banner banner;
    private Tracker tracker;
    private WebView webView;


    public BannerAsyncTask(PlayerFragment fragment, ImageView bannerView, Tracker tracker) {

        super();

        this.fragment = fragment;
        this.activity = (PlayerActivity) fragment.getActivity();
        this.bannerView = bannerView;
        this.metrics = new DisplayMetrics ();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.tracker = tracker;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            RadioConsts radioConsts = new RadioConsts(activity);
            String bannerUrl = radioConsts.getBannerUrl();
            kDataDownloader downloader = new kDataDownloader(null,null,bannerUrl);
            String rawData = downloader.download(true, activity);
            if(Utils.isNotEmptyString(rawData)){
                //process JSON data
                JSONArray ja = new JSONArray(rawData);
                // Only the first element is used. An empty array makes get(0) throw JSONException,
                // which ends in the false return.
                JSONObject jo = (JSONObject) ja.get(0);

                activity.bannerUrl = getImageUrlByPixels(jo);

                String clickURL = jo.optString("clickTag");
                String impURL = jo.optString("impression");
                String imgImpressionHtml = jo.optString("htmlCode");

                banner = new Banner(activity.bannerUrl,clickURL,impURL,imgImpressionHtml);


                // fetch the impression images so the views are counted
                if(banner.getImgImpressionHtml() != null && ! banner.getImgImpressionHtml().equals("")){
                    FileHelper.getImageBitmap(banner.getImgImpressionHtml(),activity.appBitmaps);
                    Log.v("Tag","mStatusCheckerBannerBitmap");

                }

                // Fetched with no emptiness check, unlike the HTML impression above. Both fetches
                // receive the activity's appBitmaps.
                FileHelper.getImageBitmap(banner.getImpURL(),activity.appBitmaps);
                Log.v("Tag","mStatusCheckerBannerBitmap");


                return true;
            }

        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * Widths above 540 pixels use the imageRetina entry, otherwise the image entry. For example, a
     * 720-pixel-wide display uses imageRetina, while a 480-pixel one uses image. Exactly 540 also
     * uses image.
     */
    private String getImageUrlByPixels(JSONObject jo ) {

        String bannerUrl = "";
        if(metrics.widthPixels > 540){

//            for Retina
            bannerUrl = jo.optString("imageRetina");
        } else {
            bannerUrl = jo.optString("image");
        }
        return bannerUrl;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(success){

            // The image goes into the bannerView passed to the constructor. The listener below is
            // set on fragment.bannerView, read at this moment.
            Glide
                    .with(activity)
                    .load(activity.bannerUrl)
                    .into(bannerView);

            fragment.bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A banner without a click link opens nothing.
                    if (Utils.isNotEmptyString(banner.getClickURL())) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getClickURL())) );
                        // The analytics event is sent only after an activity has been started for
                        // a non-empty link.
                        tracker.send( new HitBuilders.EventBuilder()
                                .setCategory("Click Link")
                                .setAction("Banner")
                                .build());
                    }
                }
            });
        } else {
            // On failure the stored banner address is cleared and updateCurrentShow is set on the
            // activity. No view is changed.
            activity.bannerUrl = null;
            activity.updateCurrentShow = true;

        }

    }
}
