package de.galterix.contactsforwhatsapp.Helper.Push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not go
 * back to sleep in the transition. The {@code IntentService} calls
 * {@code FLPushBroadcastReceiver.completeWakefulIntent()} when it is ready to release
 * the wake lock.
 */
public class FLPushBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Redirects the received broadcast to the push service in this package, keeping its extras
        // intact.
        ComponentName comp = new ComponentName(context.getPackageName(), FLPushIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports the broadcast as handled to the sender.
        setResultCode(Activity.RESULT_OK);
    }
}
