/*
 * Fetches the annual awards address from RadioConsts and downloads it on a background thread
 * through kDataDownloader. The PlayerActivity given at construction is the context for both calls.
 */
package org.symetor.radioapp.asynctask;

import android.os.AsyncTask;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;

public class AnnualAwardsUrlAsyncTask extends AsyncTask<Void,Void,Boolean> {

    private PlayerActivity activity;


    public AnnualAwardsUrlAsyncTask(PlayerActivity activity){

        this.activity = activity;

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        RadioConsts radioConsts = new RadioConsts(activity);
        String awardsUrl = radioConsts.getAnnualAwardsUrl();
        kDataDownloader downloader =  new kDataDownloader(null,null,awardsUrl);
        // The downloaded text is used only for the emptiness check below. Nothing is stored, and
        // onPostExecute adds nothing beyond the base call.
        String output = downloader.download(true, activity);

        if(Utils.isNotEmptyString(output)){

            return true;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
    }
}
