/*
 * Tests where MainActivity sends the user at launch and what the SignUp screen's buttons do.
 * routesEachKindOfUser adds one piece of stored state per step: accepted terms, then a phone
 * number, then a full login, then quiet mode. After each step it launches a new MainActivity and
 * checks which activity it started or which fragment it shows. The second test starts SignUp from
 * a fresh launch and clicks both of its buttons.
 */
package de.galterix.contactsforwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Main.MainActivity;
import de.galterix.contactsforwhatsapp.Main.MainQuietFragment;
import de.galterix.contactsforwhatsapp.Main.MainSearchFragment;
import de.galterix.contactsforwhatsapp.Profile.ProfileActivity;
import de.galterix.contactsforwhatsapp.Register.RegisterActivity;
import de.galterix.contactsforwhatsapp.SignUp.SignUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: where the launcher sends each kind of user, and SignUp's two buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private MainActivity launchMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void routesEachKindOfUser() throws Exception {
        // With nothing stored yet, launch goes to SignUp.
        assertEquals(SignUp.class.getName(), shadowOf(launchMain()).getNextStartedActivity().getComponent().getClassName());

        AppHelper.setTermsAccepted(context);
        // Accepted terms without a phone number lead to RegisterActivity.
        assertEquals(RegisterActivity.class.getName(), shadowOf(launchMain()).getNextStartedActivity().getComponent().getClassName());

        AppHelper.setPhoneNumber(context, "491700000001");
        // A phone number without a profile leads to ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), shadowOf(launchMain()).getNextStartedActivity().getComponent().getClassName());

        // loginAs stores the uid, the user object and the logged-in flag. With all of these,
        // MainActivity starts nothing and shows the search fragment.
        TestSupport.loginAs(context, "491700000001", "de", "Anna", "30", "female", "Berlin");
        MainActivity main = launchMain();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.mainActivityFragmentContainer) instanceof MainSearchFragment);

        // Only the quiet flag changes, and it swaps the fragment for MainQuietFragment.
        AppHelper.setQuietMode(context, true);
        main = launchMain();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.mainActivityFragmentContainer) instanceof MainQuietFragment);
    }

    @Test
    public void signUpNextAcceptsTermsAndTermsButtonOpensThePage() {
        // The state is fresh here, so the launch starts SignUp, which launchStarted then builds.
        SignUp signUp = TestSupport.launchStarted(launchMain(), SignUp.class);

        ((Button) signUp.findViewById(R.id.signupTermsButton)).performClick();
        // The terms button opens the terms page with ACTION_VIEW.
        Intent browser = shadowOf(signUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.legal-site.example/legal/", browser.getDataString());

        ((Button) signUp.findViewById(R.id.signupNextButton)).performClick();
        // Next stores the accepted terms, starts RegisterActivity and closes SignUp.
        assertTrue(AppHelper.isTermsAccepted(context));
        assertEquals(RegisterActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signUp.isFinishing());
    }
}
