/*
 * Downloads the on-air JSON object, stores its show field on the activity as currentShow, and on
 * success runs the activity's updateCurrentShowUI on the UI thread. The activity's
 * updateCurrentShow flag records the outcome: it is cleared after a successful refresh and set
 * after a failure.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentShowAsyncTask extends AsyncTask<Void,Void,Boolean> {

    PlayerActivity activity;


    public CurrentShowAsyncTask(PlayerActivity activity){

        this.activity = activity;

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            RadioConsts radioConsts = new RadioConsts(this.activity);
            String showUrl = radioConsts.getOnAirUrl();
            kDataDownloader downloader = new kDataDownloader(null,null,showUrl);
            String rawData = downloader.download(true, activity);
            if(Utils.isNotEmptyString(rawData)){
                //process JSON data
                JSONObject jo = new JSONObject(rawData);

                // Written from the worker thread. It is read later, after onPostExecute starts the
                // UI update.
                activity.currentShow = jo.optString("show");

                return true;
            }

        } catch (JSONException ignored) {
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(success){
            // The UI runnable runs before the flag is cleared, and it follows the currentShow
            // write made in doInBackground.
            activity.updateCurrentShowUI.run();
            activity.updateCurrentShow = false;

        } else {
            activity.updateCurrentShow = true;
        }
    }
}
