/*
 * Loads today's schedule into the shared todaySchedule list behind the progress dialog from
 * MenuItemAsyncTask, and shows ScheduleFragment on success. Each array entry becomes a Show built
 * from its time_start, show and on_air fields. The updateSchedule flag records whether the
 * schedule still needs loading.
 */
package org.symetor.radioapp.asynctask;

import com.google.android.material.navigation.NavigationView;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.ScheduleFragment;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.Show;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAsyncTask extends MenuItemAsyncTask {

    public ScheduleAsyncTask(PlayerActivity activity, NavigationView navigationView, int menuItemID) {
        super(activity, navigationView, menuItemID);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Cleared before downloading, so a failed download leaves the list empty rather than
        // holding old entries.
        PlayerActivity.todaySchedule.clear();
        try {
            String url = new RadioConsts(activity).getScheduleUrl();
            String response = new kDataDownloader(null, null, url).download(true, activity);

            if (Utils.isNotEmptyString(response)) {
                JSONArray array = new JSONArray(response);

                for(int i=0; i<array.length(); i++){
                    JSONObject jContent = array.optJSONObject(i);

                    String time = jContent.optString("time_start");
                    String show = jContent.optString("show");
                    // optBoolean yields false when on_air is absent, so such shows are not marked
                    // on air.
                    boolean onAir = jContent.optBoolean("on_air");
                    Show todayShow = new Show(show, time, onAir);
                    PlayerActivity.todaySchedule.add(todayShow);
                }
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The base call dismisses the dialog and either checks the menu item or shows the
        // connection toast, before the fragment swap.
        super.onPostExecute(success);

        if (success) {
            PlayerActivity.updateSchedule = false;
            activity.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new ScheduleFragment())
                    .commit();
        } else {
            // Set true after a failure and false after success, recording that the schedule still
            // needs loading.
            PlayerActivity.updateSchedule = true;
        }
    }


}
