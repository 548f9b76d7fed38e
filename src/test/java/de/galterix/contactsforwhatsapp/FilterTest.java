/*
 * Drives the filter screen under Robolectric against the test server, then checks both the filter
 * object AppHelper stores and what a fresh MainActivity search returns. Each test fills
 * FilterActivity's fields or picks a country through CountrySelectActivity, confirms with the OK
 * menu item or the field's done action, and then reads AppHelper.getFilterObject through the
 * application context. searchResults opens the main screen and returns its adapter once loading
 * ends, so it has to run after the filter is stored. The last test drives a location lookup
 * through the shadowed LocationManager and checks that the screen returns to its resting state.
 */
package de.galterix.contactsforwhatsapp;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.galterix.contactsforwhatsapp.Filter.FilterActivity;
import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Main.MainActivity;
import de.galterix.contactsforwhatsapp.Main.MainListAdapter;
import de.galterix.contactsforwhatsapp.Register.CountrySelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the search filter set in FilterActivity is what the search then sends. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * The application context that AppHelper is read through here, so filter values stored by the
     * screen can be read back by the assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, because the logins, seeded users and searches below post to this
        // server.
        TestSupport.startServer();
    }

    /**
     * Builds MainActivity through its whole lifecycle, so its search runs with whatever filter is
     * stored at that moment. It returns the expandable adapter only after firstActivityIndicator
     * is no longer VISIBLE, because reading it earlier could see a list that is not yet filled.
     */
    private MainListAdapter searchResults() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = main.findViewById(R.id.mainSearchUserListView);
        TestSupport.waitFor(() -> main.findViewById(R.id.firstActivityIndicator).getVisibility() != android.view.View.VISIBLE);
        return (MainListAdapter) list.getExpandableListAdapter();
    }

    @Test
    public void storedFilterNarrowsTheSearch() throws Exception {
        // The viewer is a man, and five women or men are seeded. Each one misses exactly one
        // criterion, except the user given "Jazz, Chess": one is male, one is 40, one lives in
        // Utrecht and one has only Golf. Only that first user fits female, 20 to 30, amsterdam and
        // jazz.
        TestSupport.loginAs(context, "31655500000", "nl", "Me", "30", "male", "Delft");
        String match = TestSupport.serverUser("31655500001", "nl", "Match", "25", "female", "Amsterdam");
        TestSupport.post("setTeaser", "userid", match, "teaser", "Hi", "interest", "Jazz, Chess");
        TestSupport.serverUser("31655500002", "nl", "Male", "25", "male", "Amsterdam");
        TestSupport.serverUser("31655500003", "nl", "Older", "40", "female", "Amsterdam");
        TestSupport.serverUser("31655500004", "nl", "Elsewhere", "26", "female", "Utrecht");
        String noJazz = TestSupport.serverUser("31655500005", "nl", "NoJazz", "27", "female", "Amsterdam");
        TestSupport.post("setTeaser", "userid", noJazz, "teaser", "Hi", "interest", "Golf");

        // Spinner position 1 has to be the female choice, as the "sex" assertion below shows. City
        // and interest are typed in lower case while the seeded values are capitalised, so the
        // match is expected to ignore case.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ((Spinner) filter.findViewById(R.id.filterSexSpinner)).setSelection(1);
        ((EditText) filter.findViewById(R.id.filterAgeFromTextView)).setText("20");
        ((EditText) filter.findViewById(R.id.filterAgeToTextView)).setText("30");
        ((EditText) filter.findViewById(R.id.filterCityTextView)).setText("amsterdam");
        ((EditText) filter.findViewById(R.id.filterInterestTextView)).setText("jazz");
        // clickMenuItem calls the options handler as if the OK item were tapped. The screen must
        // finish and must already have stored the filter before the search is opened.
        shadowOf(filter).clickMenuItem(R.id.filter_ok);
        assertTrue(filter.isFinishing());
        assertEquals("female", AppHelper.getFilterObject(context).getString("sex"));

        MainListAdapter results = searchResults();
        // The test expects the hits in group 1 of the adapter. Of the five seeded users, only the
        // 25-year-old woman in Amsterdam with Jazz among her interests should be there.
        assertEquals(1, results.getChildrenCount(1));
        assertEquals("Match", results.getChild(1, 0).getString("name"));
    }

    @Test
    public void countryPickedInTheFilterIsSearched() throws Exception {
        // A viewer in dk and a single user in is, so the user in is can only be found if the
        // picked country reaches the search.
        TestSupport.loginAs(context, "4565550000", "dk", "Me", "30", "male", "Aarhus");
        TestSupport.serverUser("3546550001", "is", "Islander", "33", "male", "Reykjavik");

        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ((Button) filter.findViewById(R.id.filterCountrySelectButton)).performClick();
        // The country button starts CountrySelectActivity for a result. The test builds that
        // activity from the same intent, types a search and taps the first row, then hands its
        // result code and intent back through receiveResult, as the platform would.
        ShadowActivity.IntentForResult pick = shadowOf(filter).getNextStartedActivityForResult();
        CountrySelectActivity select = Robolectric.buildActivity(CountrySelectActivity.class, pick.intent).setup().get();
        ((EditText) select.findViewById(R.id.countrySearchEditText)).setText("iceland");
        // The clock is moved on before the click, so the list has taken in the typed text when row
        // 0 is chosen.
        TestSupport.advance(20);
        shadowOf((ListView) select.findViewById(R.id.countrListView)).performItemClick(0);
        shadowOf(filter).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ((EditText) filter.findViewById(R.id.filterCountryTextView)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The pick is expected to be stored under "country" as the two-letter code, not as the
        // name that was typed.
        JSONObject stored = AppHelper.getFilterObject(context);
        assertEquals("is", stored.getString("country"));
        assertEquals("Islander", searchResults().getChild(1, 0).getString("name"));
    }

    @Test
    public void okWithoutAnyCountryStillSavesTheFilter() throws Exception {
        // Runs with no login and no country chosen. OK must still finish the screen and keep the
        // age that was typed, so a missing country does not block saving.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ((EditText) filter.findViewById(R.id.filterAgeFromTextView)).setText("20");
        shadowOf(filter).clickMenuItem(R.id.filter_ok);
        assertTrue(filter.isFinishing());
        assertEquals("20", AppHelper.getFilterObject(context).getString("agefrom"));
    }

    @Test
    public void failedLocationLookupGivesTheLocationButtonBack() throws Exception {
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Enabling GPS on the shadow LocationManager lets the locate button start a lookup. The
        // simulated fix below is a Location whose latitude and longitude are left at zero.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((EditText) filter.findViewById(R.id.filterCityTextView)).setText("Leiden");
        ImageButton locate = filter.findViewById(R.id.filterFindLocationButton);
        locate.performClick();
        // Robolectric's geocoder knows no address, so the lookup fails.
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // Once the lookup has ended, filterParseCancelButton is GONE. At that point the typed city
        // must be unchanged, the locate button shown again, and the activity indicator INVISIBLE
        // rather than GONE.
        TestSupport.waitFor(() -> filter.findViewById(R.id.filterParseCancelButton).getVisibility() == View.GONE);
        assertEquals("Leiden", ((EditText) filter.findViewById(R.id.filterCityTextView)).getText().toString());
        assertEquals(View.VISIBLE, locate.getVisibility());
        assertEquals(View.INVISIBLE, filter.findViewById(R.id.filterActivityIndicator).getVisibility());
    }
}
