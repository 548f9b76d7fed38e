/*
 * Exercises ChatActivity against the test server with Robolectric's clock. pollUntil steps time 10
 * ms at a time until the adapter holds the wanted count and its last item has a userid.
 * ChatHandler's unsent entries carry only a message key, so a userid marks the server's copy. The
 * first test covers listing, sending, no duplicates, offline queueing with later sending, and
 * opening the sender; the others cover the age filter and the share invite.
 */
package de.galterix.contactsforwhatsapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.galterix.contactsforwhatsapp.Chat.ChatActivity;
import de.galterix.contactsforwhatsapp.Chat.ChatAdapter;
import de.galterix.contactsforwhatsapp.Filter.FilterActivity;
import de.galterix.contactsforwhatsapp.User.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the chat polled, messages sent (also after the network returns), a sender opened, the chat filter. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so chatFilterNarrowsTheMessages can pause and resume the same activity after setting
     * the filter.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity chat;
    private ChatAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private void openChat() {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        chat = controller.get();
        // The adapter is taken from the list view, so assertions see exactly what the list shows.
        adapter = (ChatAdapter) ((ListView) chat.findViewById(R.id.chatListView)).getAdapter();
    }

    /** Lets the chat's 10 ms poll run until the list holds that many messages from the server. */
    private void pollUntil(int count) throws Exception {
        TestSupport.waitFor(() -> {
            TestSupport.advance(10);
            // Example: right after typing, the count is already 2, but item 1 has no userid until
            // a poll brings the server's copy. The count is always at least 1 here, so getItem is
            // never asked for -1.
            return adapter.getCount() == count && adapter.getItem(count - 1).has("userid");
        });
    }

    private void type(String message) {
        ((EditText) chat.findViewById(R.id.chatBarEditText)).setText(message);
        chat.findViewById(R.id.chatSendImageButton).performClick();
    }

    private int messagesOnServer(String viewerUid, String country) throws Exception {
        // All filters nil and lastid 0 ask for every message of that country, so the length counts
        // all of them.
        return new JSONObject(TestSupport.post("getMessages", "userid", viewerUid, "country", country, "city", "nil", "sex", "nil",
                "agefrom", "nil", "ageto", "nil", "interest", "nil", "lastid", "0")).getJSONArray("messageArray").length();
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ChatHandler.sendMessageQueue asks RESTInterface.isNetworkOnline before posting, and this
        // mobile network state is what that check sees.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, online));
    }

    @Test
    public void messagesAreListedSentOnceResentOnlineAndOpenTheirSender() throws Exception {
        TestSupport.loginAs(context, "32475550000", "be", "Me", "30", "male", "Gent");
        String otherUid = TestSupport.serverUser("32475550001", "be", "Lotte", "25", "female", "Gent");
        TestSupport.post("setMessage", "userid", otherUid, "message", "Hallo");
        openChat();
        pollUntil(1);
        assertEquals("Lotte", adapter.getItem(0).getString("username"));

        // The commas and the equals sign check the URL encoding, because the post body itself
        // joins its fields with "=" and ",".
        type("Hi Lotte, a, b=c");
        // The queued copy is listed before the server answers.
        assertEquals(2, adapter.getCount());
        pollUntil(2);
        assertEquals("Hi Lotte, a, b=c", adapter.getItem(1).getString("message"));
        // Five more polls keep the count at 2, so the message is never listed both as the queued
        // copy and as the server's copy.
        for (int i = 0; i < 5; i++) {
            TestSupport.advance(10);
            TestSupport.idle();
        }
        assertEquals(2, adapter.getCount());

        // While offline, sendMessageQueue returns before posting, so the list shows 3 messages
        // while the server still holds 2.
        setOnline(false);
        TestSupport.advance(10);
        type("Sent later");
        assertEquals(3, adapter.getCount());
        assertEquals(2, messagesOnServer(otherUid, "be"));
        // Once back online, the queued message reaches the server, and pollUntil(3) waits until
        // its server copy is listed.
        setOnline(true);
        pollUntil(3);
        assertEquals(3, messagesOnServer(otherUid, "be"));

        ListView list = chat.findViewById(R.id.chatListView);
        // Item 0 is Lotte's message, and the click is expected to open her UserActivity. That
        // start comes later, hence the wait.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        TestSupport.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertEquals("Lotte", TestSupport.launchStarted(chat, UserActivity.class).getTitle().toString());
    }

    @Test
    public void chatFilterNarrowsTheMessages() throws Exception {
        // The own ID is kept so a message from Me (age 30) can be posted, and the test expects it
        // to stay listed under the age-from 40 filter.
        String selfUid = TestSupport.loginAs(context, "3535550000", "ie", "Me", "30", "male", "Cork");
        String young = TestSupport.serverUser("3535550001", "ie", "Young", "22", "female", "Cork");
        String older = TestSupport.serverUser("3535550002", "ie", "Older", "45", "female", "Cork");
        TestSupport.post("setMessage", "userid", young, "message", "from young");
        TestSupport.post("setMessage", "userid", older, "message", "from older");
        TestSupport.post("setMessage", "userid", selfUid, "message", "mine");
        openChat();
        pollUntil(3);

        shadowOf(chat).clickMenuItem(R.id.chat_filter);
        FilterActivity filter = TestSupport.launchStarted(chat, FilterActivity.class);
        assertEquals(context.getString(R.string.title_activity_filter_chat), filter.getTitle().toString());
        ((EditText) filter.findViewById(R.id.filterAgeFromTextView)).setText("40");
        shadowOf(filter).clickMenuItem(R.id.filter_ok);

        // Pausing and resuming lets the activity pick up the new filter. pollUntil(2) then waits
        // for the narrowed list: Older's message and the own one.
        controller.pause().resume();
        pollUntil(2);
        assertEquals("from older", adapter.getItem(0).getString("message"));
        assertEquals("mine", adapter.getItem(1).getString("message"));
    }

    @Test
    public void shareInvitesFriendsThroughWhatsApp() throws Exception {
        TestSupport.loginAs(context, "3525550000", "lu", "Me", "30", "male", "Esch");
        // Makes com.whatsapp look installed, so the share helper's package check passes.
        TestSupport.installWhatsApp();
        openChat();
        shadowOf(chat).clickMenuItem(R.id.chat_share);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent share = shadowOf(chat).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        // Only the end of the text is checked: the link the invite closes with.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://share.example/download/"));
    }
}
