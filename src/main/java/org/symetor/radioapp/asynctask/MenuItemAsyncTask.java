/*
 * Base task for menu actions: shows a progress dialog while it works, then either checks the menu
 * item or shows a connection-error toast. doInBackground here always returns false, so subclasses
 * override it to do the real work.
 */
package org.symetor.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;

import org.symetor.radioapp.PlayerActivity;
import org.communicorpbulgaria.radioappcore.R;

class MenuItemAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog dialog;
    private NavigationView navigationView;
    private int menuItemID;
    /**
     * Package-private so subclasses in this package can use the activity.
     */
    PlayerActivity activity;

    /**
     * With this constructor navigationView stays null, so success checks no menu item.
     */
    MenuItemAsyncTask(PlayerActivity activity) {
        this.activity = activity;
    }

    MenuItemAsyncTask(PlayerActivity activity, NavigationView navigationView, int menuItemID) {
        this.activity = activity;
        this.navigationView = navigationView;
        this.menuItemID = menuItemID;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.loading_message));
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Dismissed before the result is handled, so the dialog closes on both success and
        // failure.
        dialog.dismiss();
        if (success) {
            if (navigationView != null) {
                navigationView.getMenu().findItem(menuItemID).setChecked(true);
            }
        } else {
            Toast.makeText(activity, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT).show();
        }
    }
}
