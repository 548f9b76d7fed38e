/*
 * Checks the push path for a freshly logged-in user on the test server. The first test builds
 * MainActivity and waits for a push id to be stored and for the last app version to equal the
 * current one. The second seeds an invite request from another user, broadcasts a receive intent,
 * and then runs by hand the FLPushIntentService that the receiver started, since Robolectric only
 * records started services. It expects one notification with the new-requests text that opens
 * RequestsActivity, and the sender stored in the local invites database.
 */
package de.galterix.contactsforwhatsapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.Helper.Push.FLPushIntentService;
import de.galterix.contactsforwhatsapp.Main.MainActivity;
import de.galterix.contactsforwhatsapp.Requests.RequestsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: the push id registered on resume; a push storing new invites and notifying. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String selfUid;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // selfUid is the logged-in user's server id and the recipient of the invite below.
        // nanoTime keeps the phone number unique on each run.
        selfUid = TestSupport.loginAs(context, "3461555" + System.nanoTime(), "es", "Me", "30", "male", "Sevilla");
    }

    @Test
    public void resumeRegistersThePushIdAndStoresItOnOk() throws Exception {
        // There is no push id before the activity exists, so the id must come from setting up
        // MainActivity.
        assertNull(AppHelper.getPushID(context));
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> AppHelper.getPushID(context) != null);
        assertEquals(AppHelper.getCurrentAppVersion(context), AppHelper.getLastAppVersion(context));
    }

    @Test
    public void pushStoresNewInvitesAndNotifies() throws Exception {
        String otherUid = TestSupport.serverUser("3462555" + System.nanoTime(), "es", "Lucía", "26", "female", "Sevilla");
        TestSupport.post("setInviteRequest", "userid", otherUid, "recipient", selfUid);

        // The broadcast is addressed by category to the app's package, and its "type" extra of
        // "request" is what the notification below is expected to answer.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()).putExtra("type", "request");
        context.sendBroadcast(push);
        // Idling lets the receiver run. The service it started is then checked by class and run on
        // this thread through handleIntent.
        TestSupport.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FLPushIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(FLPushIntentService.class, started).create().handleIntent();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected. Its text must be the new-requests string and its
        // content intent must be aimed at RequestsActivity.
        TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.push_message_new_requests), shadowOf(shown).getContentText());
        assertEquals(RequestsActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The invite fetched while the push was handled must be in InvitesHandler's database, with
        // the sender's name in row 0.
        assertEquals("Lucía", new InvitesHandler(context).getDBRequests().getJSONObject(0).getString("name"));
    }
}
