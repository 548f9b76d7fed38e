/*
 * Tests the user screen for a second server user. Asking for the contact must confirm first, then
 * send a request the other user receives. Sharing must go to WhatsApp, or show a toast when
 * WhatsApp is missing. setUp opens UserActivity with a hand-built userObject extra in the
 * "default" view state, as the search list would pass it.
 */
package de.galterix.contactsforwhatsapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.galterix.contactsforwhatsapp.User.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a user asked for the contact after confirming, and shared through WhatsApp. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String selfUid;
    private UserActivity user;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        selfUid = TestSupport.loginAs(context, "48605550000", "pl", "Me", "30", "male", "Gdansk");
        String otherUid = TestSupport.serverUser("48605550001", "pl", "Ola", "29", "female", "Kraków");
        // Only the fields the screen and the share text use are set. The uid ties the request to
        // the real server user.
        JSONObject other = new JSONObject().put("uid", otherUid).put("name", "Ola").put("teaser", "Hi").put("interest", "Art").put("city", "Kraków");
        Intent open = new Intent(context, UserActivity.class).putExtra("userObject", other.toString()).putExtra("viewState", "default");
        user = Robolectric.buildActivity(UserActivity.class, open).setup().get();
    }

    @Test
    public void addAsksFirstThenSendsTheRequest() throws Exception {
        shadowOf(user).clickMenuItem(R.id.user_add);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Add asks in a dialog first, and only the positive button sends the request.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending runs in the background, so the test waits for the screen to close before
        // checking the success toast.
        TestSupport.waitFor(user::isFinishing);
        assertEquals(context.getString(R.string.search_contact_added), ShadowToast.getTextOfLatestToast());

        // The uid is read back from the intent. The other user's getMainData must list selfUid as
        // the first request.
        JSONObject otherSees = new JSONObject(TestSupport.post("getMainData", "userid", new JSONObject(user.getIntent().getStringExtra("userObject")).getString("uid")));
        assertEquals(selfUid, otherSees.getJSONArray("requests").getJSONObject(0).getString("uid"));
    }

    @Test
    public void shareGoesToWhatsAppOrSaysItIsMissing() {
        shadowOf(user).clickMenuItem(R.id.user_share);
        // Before WhatsApp is installed, sharing starts nothing and only shows the
        // search_no_whatsapp toast.
        assertNull(shadowOf(user).getNextStartedActivity());
        assertEquals(context.getString(R.string.search_no_whatsapp), ShadowToast.getTextOfLatestToast());

        TestSupport.installWhatsApp();
        shadowOf(user).clickMenuItem(R.id.user_share);
        Intent share = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text begins with the share prefix followed by the user's name.
        assertTrue(text, text.startsWith(context.getString(R.string.share_user_prefix) + " Ola "));
        // The link ends with the name and the city, with "Kraków" percent-encoded as UTF-8, where
        // ó becomes %C3%B3.
        assertTrue(text, text.endsWith("http://sharehost.example/contacts/?name=Ola&city=Krak%C3%B3w"));

        // Without a userObject extra there is nobody to share, so nothing is started.
        UserActivity nobody = Robolectric.buildActivity(UserActivity.class).setup().get();
        shadowOf(nobody).clickMenuItem(R.id.user_share);
        assertNull(shadowOf(nobody).getNextStartedActivity());
    }
}
