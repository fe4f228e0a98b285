/*
 * Builds a column of tappable contact rows (phone, email, Facebook, website, marketing email) from
 * a Contacts object. The Contacts comes from the fragment arguments, or ContactUsAsyncTask is
 * started when the arguments hold none. Each row carries an action code from 1 to 5, and lifting a
 * finger from a row runs clickContact, which turns the code into a dial, email-chooser or view
 * intent. The contacts and activity fields are shared by row building and clickContact, so both
 * must be set before rows exist.
 */
package org.symetor.radioapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.asynctask.ContactUsAsyncTask;
import org.symetor.radioapp.model.Contacts;
import org.communicorpbulgaria.radioappcore.R;

public class ContactUsFragment extends RadioFragment {
    /**
     * Key under which callers store the Contacts in the arguments Bundle.
     */
    public static String CONTACTS_EXTRA = "contacts";

    private PlayerActivity activity;
    private Contacts contacts;
    LinearLayout llCont;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contactus, container, false);

        llCont = (LinearLayout) rootView.findViewById(R.id.contacts_ll);
        Bundle b = this.getArguments();
        // May be null when the caller passed no Contacts; showContacts handles that case. A null
        // Bundle throws here instead.
        contacts = (Contacts) b.getSerializable(CONTACTS_EXTRA);

        Tracker tracker = PlayerActivity.tracker;
        tracker.setScreenName("Contacts");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must be set before showContacts, because row building uses activity for the inflater and
        // the site name. The cast fails if the host is not a PlayerActivity.
        activity = ((PlayerActivity) getActivity());

        showContacts();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflates one row showing con with the icon imgRes, and binds action to clickContact. The
     * code must match a case in clickContact, or a tap does nothing.
     */
    private View getSingleContact(String con, final int imgRes, final int action) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout inflatedLayout = (RelativeLayout) inflater.inflate(
                R.layout.single_contact, null);

        final TextView tv = (TextView) inflatedLayout.findViewById(R.id.tv_contact);
        tv.setText(con);

        final ImageView iv = (ImageView) inflatedLayout.findViewById(R.id.btn_contact);
        iv.setImageDrawable(ContextCompat.getDrawable(getActivity(), imgRes));

        // Returning true consumes every event, which is what makes the row receive the ACTION_UP
        // after its ACTION_DOWN. DOWN marks the icon and text as pressed, UP clears them and runs
        // the action, and any other event is ignored.
        inflatedLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    iv.setPressed(false);
                    tv.setPressed(false);
                    clickContact(action);
                }
                return true;
            }
        });

        return inflatedLayout;
    }


    /**
     * Codes follow the row order in setupLinearLayout: 1 phone, 2 email, 3 Facebook, 4 website, 5
     * marketing email. Any other code is a no-op.
     */
    private void clickContact(int action) {
        switch (action) {
            case 1:
                // ACTION_DIAL opens the dialer with the number filled in, for example "tel:"
                // followed by the phone string, without placing the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + contacts.getPhone()));
                startActivity(callIntent);
                break;
            case 2:
                // EXTRA_EMAIL takes an array, here holding one address. The chooser titled "Send
                // Email" lets the user pick which app sends it.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/html");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{contacts.getEmail()});
                startActivity(Intent.createChooser(i, "Send Email"));
                break;
            case 3:
                // Opens the stored Facebook string as a URI in whichever app handles it.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(contacts.getFacebook())));
                break;
            case 4:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(contacts.getSiteUrl(activity))));
                break;
            case 5:
                Intent iM = new Intent(Intent.ACTION_SEND);
                iM.setType("text/html");
                iM.putExtra(Intent.EXTRA_EMAIL, new String[]{contacts.getMarketingEmail()});
                startActivity(Intent.createChooser(iM, "Send Email"));
                break;
            default:

                break;
        }
    }


    /**
     * With no Contacts yet, the task gets this fragment. setupLinearLayout is public and stores
     * the Contacts it receives, so the rows can be built from a later result.
     */
    private void showContacts() {
        if (contacts != null) {
            setupLinearLayout(contacts);
        } else {
            ContactUsAsyncTask task = new ContactUsAsyncTask(activity, this);
            task.execute();
        }
    }

    /**
     * Appends five rows without clearing llCont first, so a second call shows every row twice. It
     * also replaces the stored contacts that clickContact reads.
     */
    public void setupLinearLayout(Contacts contacts) {
        this.contacts = contacts;
        // create item

        llCont.addView(getSingleContact(this.contacts.getPhone(), R.drawable.icon_contacts, 1));
        llCont.addView(getSingleContact(this.contacts.getEmail(), R.drawable.icon_mail, 2));
        llCont.addView(getSingleContact(this.contacts.getFacebookName(), R.drawable.icon_fb, 3));
        llCont.addView(getSingleContact(this.contacts.getSiteName(activity), R.drawable.icon_web, 4));
        llCont.addView(getSingleContact(this.contacts.getMarketingEmail(), R.drawable.ic_barcode, 5));
    }
}
