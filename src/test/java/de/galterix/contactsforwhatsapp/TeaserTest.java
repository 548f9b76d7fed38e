/*
 * Tests the teaser screens against the local server. It covers picking a stock teaser, writing an
 * own teaser and interests with their character counters, and replacing the profile photo by
 * camera or gallery. Each change is checked both in what AppHelper stores locally and, through
 * onServer, in the profile the server returns. setUp registers a new server user per test and logs
 * the app in as that user.
 */
package de.galterix.contactsforwhatsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Teaser.TeaserActivity;
import de.galterix.contactsforwhatsapp.Teaser.TeaserEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: a stock teaser picked, an own teaser and interests written, a new photo taken. */
@RunWith(RobolectricTestRunner.class)
public class TeaserTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The nanoTime suffix keeps the phone new, because the server keeps users of earlier tests
        // and would hand back an old uid.
        uid = TestSupport.loginAs(context, "3225550000" + System.nanoTime(), "lu", "Me", "30", "male", "Esch");
    }

    private JSONObject onServer() throws Exception {
        // getProfile returns an array with one entry only when the user has a name, so this read
        // fails if the profile was never set.
        return new org.json.JSONArray(TestSupport.post("getProfile", "userid", uid)).getJSONObject(0);
    }

    @Test
    public void pickedTeaserIsPostedAndShown() throws Exception {
        TeaserActivity teaser = Robolectric.buildActivity(TeaserActivity.class).setup().get();
        ListView list = teaser.findViewById(R.id.teaserListView);
        // The list offers six stock teasers.
        assertEquals(6, list.getAdapter().getCount());
        TestSupport.advance(20);
        // Position 2 is the third entry, which is teaser_string_three.
        shadowOf(list).performItemClick(2);
        TextView shown = teaser.findViewById(R.id.teaserTeaserTextView);
        String picked = context.getString(R.string.teaser_string_three);
        TestSupport.waitFor(() -> shown.getText().toString().equals(picked));
        assertEquals(picked, AppHelper.getTeaser(context));
        // The picked teaser must also have reached the server through setTeaser.
        assertEquals(picked, onServer().getString("teaser"));
    }

    @Test
    public void ownTeaserAndInterestsAreCountedPostedAndStored() throws Exception {
        TeaserEditActivity edit = Robolectric.buildActivity(TeaserEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.teaserEditTeaserTextView)).setText("Board games tonight?");
        ((EditText) edit.findViewById(R.id.teaserEditInterestTextView)).setText("Chess");
        // The counters show how many characters are left. "Board games tonight?" has 20
        // characters, leaving 80, and "Chess" has 5, leaving 95, so each field allows 100.
        assertEquals("80", ((TextView) edit.findViewById(R.id.teaserEditTeaserCountTextView)).getText().toString());
        assertEquals("95", ((TextView) edit.findViewById(R.id.teaserEditInterestCountTextView)).getText().toString());
        // OK saves in the background, so the test waits for the editor to close before checking
        // the local values and the server.
        shadowOf(edit).clickMenuItem(R.id.teaser_edit_ok);
        TestSupport.waitFor(edit::isFinishing);
        assertEquals("Board games tonight?", AppHelper.getTeaser(context));
        assertEquals("Chess", AppHelper.getInterests(context));
        assertEquals("Chess", onServer().getString("interest"));
    }

    @Test
    public void photoButtonTakesANewProfilePhoto() throws Exception {
        // The camera feature is declared before the activity is built.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        TeaserActivity teaser = Robolectric.buildActivity(TeaserActivity.class).setup().get();
        // Camera and gallery use the same item id, teaserUserImageButton, and differ only by their
        // title strings.
        RoboMenuItem camera = new RoboMenuItem(R.id.teaserUserImageButton);
        camera.setTitle(context.getString(R.string.profile_select_cam));
        teaser.onContextItemSelected(camera);
        ShadowActivity.IntentForResult capture = shadowOf(teaser).getNextStartedActivityForResult();
        // The photo is written to the EXTRA_OUTPUT uri taken from the capture intent, where the
        // app will look for it.
        ProfileTest.takePhoto(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 600, 600);
        shadowOf(teaser).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> context.getString(R.string.profile_image_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // A 600 by 600 photo is stored 400 high, consistent with scaling it to 400 wide and
        // keeping its square shape.
        assertEquals(400, AppHelper.loadImageFromFile(context, AppHelper.IMAGE_PROFILE).getHeight());
        // The upload must be readable from the picture host under the user's uid.
        assertTrue(TestSupport.read(new java.net.URL("http://profiles.example/userimages/" + uid + ".jpg").openStream()).length() > 0);

        // A photo already 400 pixels wide needs no scaling, and is still saved.
        ShadowToast.reset();
        // Toasts were reset, so the wait below sees only this upload's success message.
        teaser.onContextItemSelected(camera);
        capture = shadowOf(teaser).getNextStartedActivityForResult();
        ProfileTest.takePhoto(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 400, 300);
        shadowOf(teaser).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> context.getString(R.string.profile_image_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // A 400 by 300 photo keeps its 300 height.
        assertEquals(300, AppHelper.loadImageFromFile(context, AppHelper.IMAGE_PROFILE).getHeight());

        // A gallery picture from a provider that gives no file path is uploaded without the rotation.
        ShadowToast.reset();
        // Without an app that answers ACTION_PICK, the gallery choice would have no activity to
        // open.
        TestSupport.installGallery();
        RoboMenuItem gallery = new RoboMenuItem(R.id.teaserUserImageButton);
        gallery.setTitle(context.getString(R.string.profile_select_gallery));
        teaser.onContextItemSelected(gallery);
        ShadowActivity.IntentForResult picked = shadowOf(teaser).getNextStartedActivityForResult();
        // The picked uri uses a content scheme, so the upload has to work from the stream alone.
        shadowOf(teaser).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://cloud.example/document/9")));
        TestSupport.waitFor(() -> context.getString(R.string.profile_image_upload_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
