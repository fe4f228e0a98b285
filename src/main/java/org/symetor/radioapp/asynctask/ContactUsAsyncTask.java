/*
 * Downloads the contact details as a JSON object, builds a Contacts value from five fields, and
 * shows it on the UI thread. Built from the navigation drawer, the task puts a new
 * ContactUsFragment into the container, with the contacts passed as an argument. Built with an
 * existing fragment, it fills that fragment's layout instead, and on failure it swaps the
 * container back to a new PlayerFragment. The activity field comes from MenuItemAsyncTask, whose
 * two constructors are used by these two paths.
 */
package org.symetor.radioapp.asynctask;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.google.android.material.navigation.NavigationView;

import org.symetor.radioapp.ContactUsFragment;
import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.PlayerFragment;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.components.kDataDownloader;
import org.symetor.radioapp.model.Contacts;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsAsyncTask extends MenuItemAsyncTask {

    private Contacts contacts;
    /**
     * Null selects the drawer path in onPostExecute. Non-null selects the in-place refresh path.
     */
    private ContactUsFragment contactFragment;


    public ContactUsAsyncTask(PlayerActivity activity, NavigationView leftDrawer, int position) {
        super(activity,leftDrawer,position);
        this.contactFragment = null;
    }

    public ContactUsAsyncTask(PlayerActivity activity, ContactUsFragment contactFragment){
        super(activity);
        this.contactFragment = contactFragment;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            RadioConsts radioConsts = new RadioConsts(this.activity);
            String contactsUrl = radioConsts.getContactsUrl();
            kDataDownloader downloader = new kDataDownloader(null,null,contactsUrl);
            String rawData = downloader.download(true, activity);
            // Any non-empty reply is parsed as a single object. Fields are read with optString, so
            // missing keys do not fail the parse.
            if(Utils.isNotEmptyString(rawData)){
                //process JSON data
                JSONObject jo = new JSONObject(rawData);

                String name = jo.optString("name");
                String phone = jo.optString("phone");
                String email = jo.optString("email");
                String marketingEmail = jo.optString("marketing_email");
                String facebook = jo.optString("facebook");

                // Kept in a field because onPostExecute, running on the UI thread, needs it.
                contacts = new Contacts(name,phone,email,marketingEmail,facebook);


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
            if(this.contactFragment != null) {
                contactFragment.setupLinearLayout(contacts);
            } else {
                ContactUsFragment cuFragment = new ContactUsFragment();
                Bundle b = new Bundle();
                // putSerializable requires Contacts to be Serializable. The value is stored under
                // the key CONTACTS_EXTRA.
                b.putSerializable(ContactUsFragment.CONTACTS_EXTRA, contacts);
                cuFragment.setArguments(b);

                activity.getFragmentManager().beginTransaction()
                        .replace(R.id.container, cuFragment)
                        .commit();
            }
        } else {
            // Only the existing-fragment path recovers from failure, by putting a fresh
            // PlayerFragment into the container under PLAYER_FRAGMENT_TAG. The drawer path leaves
            // the screen as it was.
            if(this.contactFragment != null) {
                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.container, new PlayerFragment(), PlayerActivity.PLAYER_FRAGMENT_TAG);
                ft.commit();
            }
        }
    }
}
