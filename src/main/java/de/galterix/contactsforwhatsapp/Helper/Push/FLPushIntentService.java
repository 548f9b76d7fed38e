package de.galterix.contactsforwhatsapp.Helper.Push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;
import de.galterix.contactsforwhatsapp.Requests.RequestsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code FLPushBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial
 * wake lock for this service while the service does its work. When the service is
 * finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class FLPushIntentService extends IntentService implements RESTInterface.RESTInterfaceDelegate {

    /**
     * Held so that the asynchronous REST callback can release the wake lock for the same intent.
     */
    private Intent intentToSave;

    private InvitesHandler invitesHandler;

    public FLPushIntentService() {
        super("FLPushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        invitesHandler = new InvitesHandler(this);

        intentToSave = intent;

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // Only data messages keep the wake lock. It is released later in dataReceived, once the
        // server reply arrives.
        Boolean closeWakeLockImediate = true;

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
            */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted messages are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Download invites
                closeWakeLockImediate = false;
                fetchMainData();
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        if(closeWakeLockImediate) {
            // Empty extras, errors, deleted messages and unknown types release the lock right
            // away.
            FLPushBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * This method displays the push-notification to the user
     */
    private void sendNotification(Bundle extras) {
        String pushType = extras.getString("type");
        String pushContent = getString(R.string.push_message_new_requests);
        // Throws if the push lacks a "type" extra. Any value other than "confirm" shows the
        // new-requests text.
        if (pushType.equalsIgnoreCase("confirm")) {
            pushContent = getString(R.string.push_message_new_confirms);
        }
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);


        Intent curIntent = new Intent(this, RequestsActivity.class);
        curIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and notification id 1 are fixed, so each new push replaces the previous
        // notification and its pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, curIntent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo_small)
                        .setAutoCancel(true)
                        .setDefaults(defaults)
                        .setSound(sound)
                        .setContentIntent(contentIntent);
        mBuilder.setContentTitle(getString(R.string.push_title))
                .setContentText(pushContent);

        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * If no user id is stored, no request is sent and dataReceived never runs, so the wake lock
     * taken in onHandleIntent is released here.
     */
    private void fetchMainData() {
        String curUserID = AppHelper.getUserID(this);
        if (curUserID != null && curUserID.length() > 0) {
            String postData = "userid=" + curUserID;
            RESTInterface restInterface = new RESTInterface(this, this, "updateMainData");
            restInterface.execute("getMainData.php", postData);
        } else {
            FLPushBroadcastReceiver.completeWakefulIntent(intentToSave);
        }
    }

    @Override
    public void dataReceived(String type, String data) {
        if (type.equalsIgnoreCase("updateMainData")) {
            JSONObject mainData = null;
            try {
                mainData = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mainData != null) {
                handleMainDataReceived(mainData, intentToSave);
            }
        }
        // Releases the wake lock for every reply type, including replies that fail to parse.
        FLPushBroadcastReceiver.completeWakefulIntent(intentToSave);
    }

    private void handleMainDataReceived(JSONObject mainData, Intent intent) {
        JSONArray curRequests = null;
        JSONArray curResponses = null;
        if (mainData != null) {
            try {
                curRequests = mainData.getJSONArray("requests");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                curResponses = mainData.getJSONArray("responses");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A notification is only shown when saveInvites reports a change. A missing array is
            // passed on as null.
            if (invitesHandler.saveInvites(curRequests, curResponses)) {
                AppHelper.setRequestsNew(this, true);
                Bundle curBundle = intent.getExtras();
                sendNotification(curBundle);
            }
        }
    }
}
