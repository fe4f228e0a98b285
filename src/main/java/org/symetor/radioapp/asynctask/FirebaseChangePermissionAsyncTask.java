/*
 * Turns push notifications on or off in the background through the Firebase instance ID. Enabling
 * requests a token. Disabling deletes the instance ID and then calls
 * FirebasePushNotificationService.sendRegistrationToServer with the stored context.
 */
package org.symetor.radioapp.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import org.symetor.radioapp.service.FirebasePushNotificationService;

public class FirebaseChangePermissionAsyncTask extends AsyncTask<Void, Void, Void> {

    private boolean permissionEnabled;
    private Context context;

    public FirebaseChangePermissionAsyncTask(Context context, boolean switchChecked){

        this.permissionEnabled = switchChecked;
        this.context = context;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Void doInBackground(Void... params) {

        if (permissionEnabled){
            // The returned token is not used here.
            FirebaseInstanceId.getInstance().getToken();
        } else {
            try {
                // An IOException from the delete is swallowed, so the method still returns
                // normally.
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {

            }
            // The server is told even when the instance id could not be deleted.
            FirebasePushNotificationService.sendRegistrationToServer(context);
        }
        return null;
    }
}
