/*
 * Receives push messages, turns their title, body and optional link into a broadcast with action
 * INTENT_FILTER, and logs a delivery event. The static sendRegistrationToServer keeps the
 * registered messaging token in line with the "pref_notification_allowed" preference. onNewToken
 * calls it, and other code can call it with any Context when that preference changes.
 */
package org.symetor.radioapp.service;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.symetor.radioapp.RadioApp;
import org.symetor.radioapp.components.PrefUtil;
import org.symetor.radioapp.components.Utils;

public class FirebasePushNotificationService extends FirebaseMessagingService
{
    public final static String MESSAGE_EXTRA = "Message";
    public final static String TITLE_EXTRA = "Title";
    public final static String LINK_EXTRA = "Link";

    public final static String INTENT_FILTER = "INTENT_FILTER";


    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // Stays empty when the data payload has no link, so the analytics event below then has an
        // empty action.
        String link = "";

        Intent intent = new Intent(INTENT_FILTER);
        // Title and body come from the notification payload, which a data-only message lacks; only
        // the optional link comes from the data payload.
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null)
        {
            intent.putExtra(TITLE_EXTRA, notification.getTitle());
            intent.putExtra(MESSAGE_EXTRA, notification.getBody());
        }

        if (message.getData().containsKey(LINK_EXTRA))
        {
            link = message.getData().get(LINK_EXTRA);
            intent.putExtra(LINK_EXTRA, link);
        }

        // Uses the application's tracker, so getApplication() must return a RadioApp.
        Tracker tracker = ((RadioApp)getApplication()).getTracker(RadioApp.TrackerName.APP_TRACKER);
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("PushNotification")
                        .setAction(link)
                        .setLabel("DeliveredOnForeground")
                        .build());


        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token)
    {
        sendRegistrationToServer(this);
    }

    /**
     * Cases: notifications off gives a null token, so a stored token is removed and nothing is
     * saved. An unchanged token does nothing. A new token first removes the stored one, and is
     * saved only if that removal returns true.
     */
    public static void sendRegistrationToServer(Context context)
    {
        String updatedToken = null;

        PrefUtil prefUtil = new PrefUtil(context);
        if (prefUtil.getBooleanPreference("pref_notification_allowed"))
        {
            updatedToken = FirebaseInstanceId.getInstance().getToken();
        }

        String currentToken = prefUtil.getStringPreference("FirebaseToken");

        // A null new token counts as changed. With no stored token either, tokenRemoved stays true
        // but nothing is saved, so the call has no effect.
        if (updatedToken == null || !updatedToken.equals(currentToken))
        {
            boolean tokenRemoved = true;
            if (currentToken != null)
            {
                tokenRemoved = Utils.removeFirebaseToken(context, currentToken);
            }
            if (tokenRemoved)
            {
                if (updatedToken != null)
                {
                    Utils.saveFirebaseToken(context, updatedToken);
                }
            }
        }
    }
}
