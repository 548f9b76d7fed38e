/*
 * Tests how contact requests and answers arrive, are stored and are handled, from the poll through
 * the requests screen to the user screen, against the local server. setUp logs the app in as one
 * server user and registers a second one, which then posts setInviteRequest or setConfirmRequest
 * to the first. The helper receive stores what getMainData returns through
 * InvitesHandler.saveInvites and opens RequestsActivity. openRow then launches UserActivity from a
 * row, and answer taps the accept menu item and one dialog button. Each test checks the local
 * store, what the server hands the other user, the recorded contacts operations or the started
 * intents.
 */
package de.galterix.contactsforwhatsapp;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.Main.MainActivity;
import de.galterix.contactsforwhatsapp.Requests.RequestsActivity;
import de.galterix.contactsforwhatsapp.User.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: requests and answers polled and stored, then accepted, denied, added or cleared. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private InvitesHandler invites;
    private String selfUid;
    private String otherUid;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // A fresh suffix gives both users new phone numbers in every test. startServer keeps one
        // server, with its users and pending lists, for the whole JVM, and registerUser hands back
        // the old uid for a phone it already knows.
        long unique = System.nanoTime();
        selfUid = TestSupport.loginAs(context, "3361" + unique, "fr", "Me", "30", "male", "Lyon");
        otherUid = TestSupport.serverUser("3362" + unique, "fr", "Chloé", "27", "female", "Paris");
        invites = new InvitesHandler(context);
    }

    @Test
    public void pollStoresNewRequestsVibratesAndTurnsTheEnvelopeGreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The other user posts the request as sender, so the server queues it under selfUid until
        // that user next calls getMainData.
        assertEquals("OK", TestSupport.post("setInviteRequest", "userid", otherUid, "recipient", selfUid));
        // Moving the main looper clock on by 5000 ms lets the delayed poll fire. waitFor then
        // keeps idling the looper until the AsyncTask's answer has been stored.
        TestSupport.advance(5000);
        TestSupport.waitFor(() -> invites.getDBRequests().length() == 1);
        assertEquals("Chloé", invites.getDBRequests().getJSONObject(0).getString("name"));
        // A new request must also trigger a 200 ms vibration, read back through the Vibrator
        // shadow.
        assertEquals(200, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(AppHelper.isRequestsNew(context));
        TextView envelope = main.getWindow().getDecorView().findViewById(R.id.main_requests);
        // The green envelope is checked only as a colour filter on the left compound drawable; its
        // actual colour is not asserted.
        assertNotNull(envelope.getCompoundDrawables()[0].getColorFilter());
    }

    /** Stores what getMainData hands out, as the poll does, and opens the requests screen. */
    private RequestsActivity receive(String call) throws Exception {
        assertEquals("OK", TestSupport.post(call, "userid", otherUid, "recipient", selfUid));
        // The server removes each pending entry as it hands it out, so this call consumes the
        // request; saveInvites keeps the local copy the screen reads.
        JSONObject mainData = new JSONObject(TestSupport.post("getMainData", "userid", selfUid));
        invites.saveInvites(mainData.getJSONArray("requests"), mainData.getJSONArray("responses"));
        return Robolectric.buildActivity(RequestsActivity.class).setup().get();
    }

    /**
     * Builds the child view of the first row in the given group straight from the adapter and
     * clicks its add button. The tests open invite requests in group 1 and confirm responses in
     * group 0. launchStarted then builds the UserActivity that was started.
     */
    private UserActivity openRow(RequestsActivity requests, int group) {
        ExpandableListView list = requests.findViewById(R.id.requestListView);
        View row = list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
        row.findViewById(R.id.searchRowUserAddImageButton).performClick();
        return TestSupport.launchStarted(requests, UserActivity.class);
    }

    /**
     * The same user_accept item serves both requests and responses. The button argument picks
     * accept or deny in the dialog it opens, and idle runs that button's listener on the main
     * looper.
     */
    private void answer(UserActivity user, int button) throws Exception {
        shadowOf(user).clickMenuItem(R.id.user_accept);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void acceptedRequestIsConfirmedAndRemoved() throws Exception {
        UserActivity user = openRow(receive("setInviteRequest"), 1);
        answer(user, AlertDialog.BUTTON_POSITIVE);
        // Accepting has to reach the server before the screen closes, so the test waits for
        // isFinishing. The deny case below asserts it at once.
        TestSupport.waitFor(user::isFinishing);
        assertEquals(0, invites.getDBRequests().length());
        // Accepting queues a response for the sender, so the other user's first response carries
        // selfUid.
        JSONArray otherSees = new JSONObject(TestSupport.post("getMainData", "userid", otherUid)).getJSONArray("responses");
        assertEquals(selfUid, otherSees.getJSONObject(0).getString("uid"));
    }

    @Test
    public void deniedRequestOrResponseIsRemoved() throws Exception {
        UserActivity user = openRow(receive("setInviteRequest"), 1);
        answer(user, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(user.isFinishing());
        assertEquals(0, invites.getDBRequests().length());

        // The same sender now posts setConfirmRequest, so its row sits in group 0 and the denied
        // entry is checked among the stored responses.
        user = openRow(receive("setConfirmRequest"), 0);
        answer(user, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(user.isFinishing());
        assertEquals(0, invites.getDBResponses().length());
    }

    @Test
    public void responseAddsTheContactWithPictureThenOpensWhatsApp() throws Exception {
        // The other user gets a server picture so that the row loads a real image instead of
        // empty_profile.
        TestSupport.serverPicture(otherUid, 0xFF33AA33);
        // The chat intent at the end targets com.whatsapp, so that package is installed first.
        TestSupport.installWhatsApp();
        RequestsActivity requests = receive("setConfirmRequest");
        ExpandableListView list = requests.findViewById(R.id.requestListView);
        ImageView rowPicture = list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.searchRowUserImageView);
        Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_profile);
        // The row picture loads in the background; the wait ends once its bitmap no longer equals
        // the decoded placeholder.
        TestSupport.waitFor(() -> !SearchTest.pictureOf(rowPicture).sameAs(placeholder));

        UserActivity user = openRow(requests, 0);
        // UserActivity must show exactly the row's bitmap, compared pixel by pixel with sameAs.
        assertTrue(SearchTest.pictureOf(user.findViewById(R.id.userImageView)).sameAs(SearchTest.pictureOf(rowPicture)));
        answer(user, AlertDialog.BUTTON_POSITIVE);

        // The contact insert is recorded as one batch on the contacts authority, and the test
        // reads entries 1, 2 and 3 as the name, phone and photo rows.
        List<ContentProviderOperation> contact = shadowOf(context.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // Each data row points back to the raw contact made earlier in the batch, so a
        // ContentProviderResult with id 1 is supplied before its values can be read.
        assertEquals("Chloé", contact.get(1).resolveValueBackReferences(new android.content.ContentProviderResult[]{new android.content.ContentProviderResult(1)}, 1)
                .getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        String number = contact.get(2).resolveValueBackReferences(new android.content.ContentProviderResult[]{new android.content.ContentProviderResult(1)}, 2)
                .getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
        // The stored number is the other user's phone "3362" plus the suffix, with "+" put in
        // front.
        assertTrue(number.startsWith("+3362"));
        assertNotNull(contact.get(3).resolveValueBackReferences(new android.content.ContentProviderResult[]{new android.content.ContentProviderResult(1)}, 3)
                .getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));

        // WhatsApp opens only after a delay, so the clock is moved on by 6000 ms. The chat intent
        // then carries smsto: with the same number that went into the contact.
        TestSupport.advance(6000);
        Intent chat = shadowOf(user).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("smsto:" + number, chat.getDataString());
    }

    @Test
    public void clearRemovesAllAndEmptyListShowsTheInfo() throws Exception {
        RequestsActivity requests = receive("setInviteRequest");
        // With one stored request, the info text stays hidden. Clear must empty the store and
        // close the screen, and a RequestsActivity built afterwards shows the info text.
        assertEquals(View.GONE, requests.findViewById(R.id.requestInfoTextView).getVisibility());
        requests.findViewById(R.id.requestClearButton).performClick();
        assertTrue(requests.isFinishing());
        assertEquals(0, invites.getDBRequests().length());

        requests = Robolectric.buildActivity(RequestsActivity.class).setup().get();
        assertEquals(View.VISIBLE, requests.findViewById(R.id.requestInfoTextView).getVisibility());
    }
}
