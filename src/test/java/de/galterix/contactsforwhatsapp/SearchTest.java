/*
 * Tests the search list on the main screen against the local server. One test fills the server
 * with eleven profiles, scrolls to load a second page, checks that pictures load and that the
 * placeholder stays where a user has none, and opens a user from a row. The other test checks that
 * the info text appears when nobody is found. Both tests read results from child group 1 of the
 * list's adapter.
 */
package de.galterix.contactsforwhatsapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.galterix.contactsforwhatsapp.Main.MainActivity;
import de.galterix.contactsforwhatsapp.Main.MainListAdapter;
import de.galterix.contactsforwhatsapp.Main.MainSearchFragment;
import de.galterix.contactsforwhatsapp.User.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: users found page by page, their pictures, the empty hint, and a row opening the user. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Assumes the view holds a BitmapDrawable; any other drawable fails with a ClassCastException.
     * RequestsTest uses this helper too.
     */
    static Bitmap pictureOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void listsUsersInPagesWithTheirPicturesAndOpensOne() throws Exception {
        TestSupport.loginAs(context, "41795550000", "ch", "Me", "30", "male", "Bern");
        String firstUid = null;
        // Eleven users are one more than the server's page size of 10, so the first page is full
        // and the second page holds only "User 10".
        for (int i = 0; i < 11; i++) {
            String uid = TestSupport.serverUser("4179555001" + i, "ch", "User " + i, "25", "female", "Zürich");
            firstUid = firstUid == null ? uid : firstUid;
        }
        // Only the first user gets a picture, so row 0 should load it and row 1 should keep the
        // placeholder.
        Bitmap served = TestSupport.serverPicture(firstUid, 0xFFCC3333);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainSearchFragment search = (MainSearchFragment) main.getFragmentManager().findFragmentById(R.id.mainActivityFragmentContainer);
        ExpandableListView list = main.findViewById(R.id.mainSearchUserListView);
        MainListAdapter adapter = (MainListAdapter) list.getExpandableListAdapter();
        TestSupport.waitFor(() -> adapter.getChildrenCount(1) == 10);
        assertEquals("User 0", adapter.getChild(1, 0).getString("name"));

        search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // A fling jumps past the second-last row straight to the end.
        search.onScroll(list, 4, 10, 14);
        TestSupport.waitFor(() -> adapter.getChildrenCount(1) == 11);

        View withPicture = adapter.getChildView(1, 0, false, null, list);
        View withoutPicture = adapter.getChildView(1, 1, false, null, list);
        ImageView picture = withPicture.findViewById(R.id.searchRowUserImageView);
        Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_profile);
        // The picture arrives from the server in the background, so the test waits until it is no
        // longer the placeholder.
        TestSupport.waitFor(() -> !pictureOf(picture).sameAs(placeholder));
        assertEquals(served.getWidth(), pictureOf(picture).getWidth());
        // JPEG compression shifts the pixels slightly, so the colour is checked with margins: red
        // above 180 and blue below 90.
        assertTrue(Color.red(pictureOf(picture).getPixel(20, 20)) > 180 && Color.blue(pictureOf(picture).getPixel(20, 20)) < 90);
        assertTrue(pictureOf(withoutPicture.findViewById(R.id.searchRowUserImageView)).sameAs(placeholder));

        withPicture.findViewById(R.id.searchRowUserAddImageButton).performClick();
        UserActivity user = TestSupport.launchStarted(main, UserActivity.class);
        // The row's add button opens UserActivity titled with that user's name and showing the
        // same bitmap as the row.
        assertEquals("User 0", user.getTitle().toString());
        assertTrue(pictureOf(user.findViewById(R.id.userImageView)).sameAs(pictureOf(picture)));
    }

    @Test
    public void nobodyFoundShowsTheHint() throws Exception {
        // No other test logs in or registers a user with this country code, while the server keeps
        // users from earlier tests for the whole JVM.
        TestSupport.loginAs(context, "4237555000", "li", "Alone", "30", "male", "Vaduz");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView hint = main.findViewById(R.id.mainSearchInfoTextView);
        TestSupport.waitFor(() -> hint.getVisibility() == View.VISIBLE);
        ExpandableListView list = main.findViewById(R.id.mainSearchUserListView);
        // Besides the visible hint, the results group must also be empty.
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
    }
}
