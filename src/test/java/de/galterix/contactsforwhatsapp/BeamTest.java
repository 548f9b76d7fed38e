/*
 * Drives a beam purchase through the test server and a bound BillingServiceStandIn. setUp
 * registers a viewer and one more user on the server and logs in the buyer. payNow opens
 * BeamMeUpActivity, plays PurchaseScreen and feeds that screen's result back through
 * onActivityResult, as the system returns from an intent sender. The three tests differ only in
 * the billing service: one whose isPaid is true, the default one, and none at all.
 */
package de.galterix.contactsforwhatsapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.PurchaseScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import de.galterix.contactsforwhatsapp.BeamMeUp.BeamMeUpActivity;
import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: "beam me up" bought through Play billing, consumed, and the beam set on the server. */
@RunWith(RobolectricTestRunner.class)
public class BeamTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The viewer's ID, used after the purchase to search the server for the beamed buyer.
     */
    private String viewerUid;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The phone's media player, played by the test: it knows the rocket sound, half a second long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The nanoTime suffix gives every run fresh phone numbers, so users left on the server by
        // earlier runs don't clash.
        long unique = System.nanoTime();
        viewerUid = TestSupport.serverUser("3931" + unique, "it", "Viewer", "30", "male", "Roma");
        TestSupport.serverUser("3932" + unique, "it", "Other", "30", "female", "Roma");
        TestSupport.loginAs(app, "3933" + unique, "it", "Beamer", "30", "female", "Roma");
    }

    /** Binds a billing service the way Play would. */
    private void playBinds(BillingServiceStandIn service) {
        // This matches BillingHandler's bind intent, so the activity's handler is connected to
        // this service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), service);
    }

    /** Taps pay now once billing is up, and plays Play's purchase screen; returns the activity. */
    private BeamMeUpActivity payNow() throws Exception {
        BeamMeUpActivity beam = Robolectric.buildActivity(BeamMeUpActivity.class).setup().get();
        // Billing connects asynchronously, so the click is repeated with idling until an
        // intent-sender request has been recorded.
        TestSupport.waitFor(() -> {
            beam.findViewById(R.id.beamPayNowButton).performClick();
            TestSupport.idle();
            return shadowOf(beam).getLastIntentSenderRequest() != null;
        });
        ShadowActivity.IntentSenderRequest request = shadowOf(beam).getLastIntentSenderRequest();
        // The buy intent's PendingIntent starts PurchaseScreen, which appears in the application's
        // queue of started activities.
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseScreen.class.getName(), purchase.getComponent().getClassName());
        PurchaseScreen screen = Robolectric.buildActivity(PurchaseScreen.class, purchase).setup().get();
        // The screen's result code and intent go back under the request code the activity asked
        // with.
        shadowOf(beam).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return beam;
    }

    @Test
    public void paidOrderIsConsumedAndBeamsTheUserUp() throws Exception {
        playBinds(new BillingServiceStandIn(app) {
            @Override
            protected boolean isPaid() {
                return true;
            }
        });
        BeamMeUpActivity beam = payNow();
        // Finishing is the sign that the purchase has been handled, and only then are the toast
        // and the stored beam flag checked.
        TestSupport.waitFor(beam::isFinishing);
        assertEquals(app.getString(R.string.beam_success), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHelper.isUserBeamed(app));

        // The viewer searches Italy with every other filter nil, and the test expects the beamed
        // buyer at index 0, ahead of Other.
        JSONObject found = new JSONObject(TestSupport.post("queryUsers", "userid", viewerUid, "country", "it", "city", "nil", "sex", "nil",
                "agefrom", "nil", "ageto", "nil", "interest", "nil", "expected", "nil"));
        assertEquals("Beamer", found.getJSONArray("payload").getJSONObject(0).getString("name"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((ExpandableListView) main.findViewById(R.id.mainSearchUserListView)).isGroupExpanded(0));
    }

    @Test
    public void unpaidPurchaseBeamsNothing() throws Exception {
        playBinds(new BillingServiceStandIn(app));
        BeamMeUpActivity beam = payNow();
        // There is no event to wait for here, so ten rounds of idling and 20 ms sleeps give
        // background work about 200 ms to show anything.
        for (int i = 0; i < 10; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        assertFalse(beam.isFinishing());
        assertFalse(AppHelper.isUserBeamed(app));
    }

    @Test
    public void withoutBillingServicePayNowSaysSo() {
        // No service is mapped for the bind intent in this test.
        BeamMeUpActivity beam = Robolectric.buildActivity(BeamMeUpActivity.class).setup().get();
        TestSupport.idle();
        beam.findViewById(R.id.beamPayNowButton).performClick();
        assertEquals(app.getString(R.string.beam_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
