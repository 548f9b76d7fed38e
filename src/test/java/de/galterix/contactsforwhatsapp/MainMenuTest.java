/*
 * Checks two main-menu actions on a logged-in MainActivity. Quiet mode is switched on through the
 * menu item and off through the Switch in the action bar's custom view. After each change the test
 * waits for AppHelper's flag, idles so the fragment swap lands, checks the fragment shown, and
 * asks the server how many women in se a second user can find. Sharing is tried first with no
 * messenger package installed, which must only show a toast, and then with it installed, which
 * must start a send intent aimed at that package.
 */
package de.galterix.contactsforwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Main.MainActivity;
import de.galterix.contactsforwhatsapp.Main.MainQuietFragment;
import de.galterix.contactsforwhatsapp.Main.MainSearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 14: quiet mode on from the menu and off from the action bar switch; the app shared. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String viewerUid;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // nanoTime makes both phone numbers unique on each run, so they do not clash with users
        // left on the server by other tests. The viewer is a man and the logged-in user a woman,
        // which matches the "female" search in visibleToOthers.
        long unique = System.nanoTime();
        viewerUid = TestSupport.serverUser("4671" + unique, "se", "Viewer", "30", "male", "Malmö");
        TestSupport.loginAs(context, "4672" + unique, "se", "Quiet", "30", "female", "Malmö");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Counts the users returned by the viewer's search, with only country and sex set and every
     * other field sent as "nil". While the user is visible, the quiet user is among them.
     */
    private int visibleToOthers() throws Exception {
        return new JSONObject(TestSupport.post("queryUsers", "userid", viewerUid, "country", "se", "city", "nil", "sex", "female",
                "agefrom", "nil", "ageto", "nil", "interest", "nil", "expected", "nil")).getJSONArray("payload").length();
    }

    private Object shownFragment() {
        return main.getFragmentManager().findFragmentById(R.id.mainActivityFragmentContainer);
    }

    @Test
    public void quietModeHidesTheUserUntilTheSwitchTurnsItOff() throws Exception {
        // before is taken while the user is still visible, so turning quiet mode on must lower the
        // count by exactly one, and turning it off must bring it back.
        int before = visibleToOthers();
        shadowOf(main).clickMenuItem(R.id.main_quiet_mode);
        TestSupport.waitFor(() -> AppHelper.isQuietModeActive(context));
        TestSupport.idle();
        assertTrue(shownFragment() instanceof MainQuietFragment);
        assertEquals(before - 1, visibleToOthers());

        Switch quietSwitch = main.getActionBar().getCustomView().findViewById(R.id.quietSwitch);
        // Unchecking the switch is the only way out of quiet mode that is tested here. After it,
        // MainSearchFragment must replace the quiet fragment and the count must equal before
        // again.
        quietSwitch.setChecked(false);
        TestSupport.advance(200);
        TestSupport.waitFor(() -> !AppHelper.isQuietModeActive(context));
        TestSupport.idle();
        assertTrue(shownFragment() instanceof MainSearchFragment);
        assertEquals(before, visibleToOthers());
    }

    @Test
    public void shareSendsTheDownloadLinkThroughWhatsApp() {
        shadowOf(main).clickMenuItem(R.id.main_share);
        // With the package missing, no activity may be started and only the no-messenger toast is
        // shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(context.getString(R.string.search_no_whatsapp), ShadowToast.getTextOfLatestToast());

        TestSupport.installWhatsApp();
        shadowOf(main).clickMenuItem(R.id.main_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        // The share intent is bound to that one package, and its text has to end with the download
        // address.
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app-download.example/download/"));
    }
}
