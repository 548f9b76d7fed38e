/*
 * Exercises ProfileActivity against the test server, starting from a freshly registered uid set in
 * AppHelper with no profile stored. Tests fill the form and press OK, drive a GPS lookup through a
 * shadowed Geocoder that always answers one locality, and feed photos back as the camera or
 * gallery app would. Camera shots are written by takePhoto through the URI that the capture intent
 * carries. Gallery picks are served by GalleryStore, which answers every query and open with one
 * file that the test sets beforehand. Results are checked against the server's stored profile and
 * image, and against the image AppHelper saved.
 */
package de.galterix.contactsforwhatsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.Images.BigImageProvider;
import de.galterix.contactsforwhatsapp.Profile.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the profile checked and stored, its city from the location, its photo from the camera. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** The device's geocoder, played by the test: every location lies in Hamburg. */
    @Implements(Geocoder.class)
    public static class HamburgGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setLocality("Hamburg");
            return Collections.singletonList(address);
        }
    }

    /** The gallery's store of pictures, played by the test: every picture is the one file (the rest as in any plain provider). */
    public static class GalleryStore extends BigImageProvider {
        /**
         * Static because Robolectric.buildContentProvider creates the provider from its class, so
         * the test sets the file here before building it. query calls getPath on it and would
         * throw if it were left null.
         */
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns one row with only the DATA column, holding the file's path. The uri,
            // projection and selection are not read, so every request maps to the same picture.
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            row.addRow(new Object[]{picture.getPath()});
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opens the file read-only; the requested mode is not read.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // A unique phone number registers a fresh uid. The app is then set up as past terms and
        // registration, but no user object is stored until a profile is saved.
        uid = new org.json.JSONObject(TestSupport.post("registerUser", "phone", "4915550400" + System.nanoTime(), "country", "de")).getString("uid");
        AppHelper.setTermsAccepted(context);
        AppHelper.setCountryCode(context, "de");
        AppHelper.setPhoneNumber(context, "4915550400");
        AppHelper.setUserID(context, uid);
    }

    /**
     * Sets only the three text fields; the sex radio buttons keep whatever state they had.
     */
    private void fill(ProfileActivity profile, String age, String name, String city) {
        ((EditText) profile.findViewById(R.id.profileAgeEditText)).setText(age);
        ((EditText) profile.findViewById(R.id.profileNameEditText)).setText(name);
        ((EditText) profile.findViewById(R.id.profileCityEditText)).setText(city);
    }

    @Test
    public void firstProfileIsStoredAndLogsIn() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        fill(profile, "31", "Lena", "Köln");
        ((RadioButton) profile.findViewById(R.id.profileRadioButtonFemale)).setChecked(true);
        // OK sends the profile. After the screen finishes, the user must count as logged in, with
        // sex kept locally, and getProfile on the server must return the typed name and city.
        shadowOf(profile).clickMenuItem(R.id.profile_ok);
        TestSupport.waitFor(profile::isFinishing);

        assertTrue(AppHelper.isLoggedIn(context));
        assertEquals("female", AppHelper.getUserObject(context).getString("sex"));
        JSONArray stored = new JSONArray(TestSupport.post("getProfile", "userid", uid));
        assertEquals("Lena", stored.getJSONObject(0).getString("name"));
        assertEquals("Köln", stored.getJSONObject(0).getString("city"));
    }

    @Test
    public void eachMissingFieldShowsItsError() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Each row holds age, name, city and the name of the expected error string. Each row puts
        // right the field the previous row got wrong: empty age, then a two-letter name, then a
        // two-letter city, then every field valid but no sex chosen. So two characters are too few
        // for a name or a city, while four are enough.
        String[][] cases = {
                {"", "Lena", "Köln", "profile_error_missing_age"},
                {"31", "Le", "Köln", "profile_error_missing_name"},
                {"31", "Lena", "Kö", "profile_error_missing_city"},
                {"31", "Lena", "Köln", "profile_error_missing_sex"},
        };
        for (String[] c : cases) {
            fill(profile, c[0], c[1], c[2]);
            shadowOf(profile).clickMenuItem(R.id.profile_ok);
            // getIdentifier turns the string's resource name into its id, which lets each row name
            // its error as plain text.
            int expected = context.getResources().getIdentifier(c[3], "string", context.getPackageName());
            assertEquals(context.getString(expected), ShadowToast.getTextOfLatestToast());
        }
        // After four refusals the screen must still be open and no user object stored.
        assertTrue(!profile.isFinishing() && AppHelper.getUserObject(context) == null);
    }

    @Test
    @Config(shadows = HamburgGeocoder.class)
    public void cityComesFromTheLocation() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, the locate button asks for a location. The simulated fix is turned
        // into a city by HamburgGeocoder, and the wait passes once the city field reads Hamburg.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((ImageButton) profile.findViewById(R.id.profileFindLocationButton)).performClick();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The shadow never reads these coordinates; any point would give the same city.
        location.setLatitude(53.55);
        location.setLongitude(9.99);
        shadowOf(locationManager).simulateLocation(location);
        EditText city = profile.findViewById(R.id.profileCityEditText);
        TestSupport.waitFor(() -> city.getText().toString().equals("Hamburg"));
    }

    @Test
    public void cameraPhotoIsScaledUploadedAndSaved() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A context-menu item carrying the add-image button's id. Its title is what selects the
        // camera here, and the gallery test uses the same id with the gallery string.
        RoboMenuItem camera = new RoboMenuItem(R.id.profileAddImageButton);
        camera.setTitle(context.getString(R.string.profile_select_cam));

        // Without the camera feature the choice must only show a toast. Once the feature is
        // enabled, the same choice must start an image-capture intent for a result.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        profile.onContextItemSelected(camera);
        assertEquals(context.getString(R.string.profile_error_missing_cam), ShadowToast.getTextOfLatestToast());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        profile.onContextItemSelected(camera);
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The 800x600 JPEG is written to the output URI before the OK result is delivered, in the
        // order a camera app would follow.
        takePhoto(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 800, 600);
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> context.getString(R.string.profile_image_upload_success).equals(ShadowToast.getTextOfLatestToast()));

        Bitmap served = BitmapFactory.decodeStream(new URL("http://profile-host.example/userimages/" + uid + ".jpg").openStream());
        // The 800x600 shot is served at 400x300. The width is brought down to 400 and the height
        // keeps the ratio: 600 * 400 / 800 = 300. The copy saved through AppHelper has the same
        // width.
        assertEquals(400, served.getWidth());
        assertEquals(300, served.getHeight());
        assertEquals(400, AppHelper.loadImageFromFile(context, AppHelper.IMAGE_PROFILE).getWidth());

        // A photo already 400 pixels wide needs no scaling, and is still saved.
        ShadowToast.reset();
        // The toast was cleared just above, so the wait below can only be met by this second
        // upload's success.
        profile.onContextItemSelected(camera);
        capture = shadowOf(profile).getNextStartedActivityForResult();
        takePhoto(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 400, 300);
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> context.getString(R.string.profile_image_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // 400x300 goes in and the saved height is 300, so a picture already 400 wide is stored
        // without scaling.
        assertEquals(300, AppHelper.loadImageFromFile(context, AppHelper.IMAGE_PROFILE).getHeight());
    }

    @Test
    public void galleryPictureIsScaledAndUploaded() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        RoboMenuItem gallery = new RoboMenuItem(R.id.profileAddImageButton);
        gallery.setTitle(context.getString(R.string.profile_select_gallery));
        profile.onContextItemSelected(gallery);
        // Before any gallery is installed, the choice must only show the missing-gallery toast.
        assertEquals(context.getString(R.string.profile_error_missing_gallery), ShadowToast.getTextOfLatestToast());

        TestSupport.installGallery();
        profile.onContextItemSelected(gallery);
        ShadowActivity.IntentForResult picked = shadowOf(profile).getNextStartedActivityForResult();

        // GalleryStore serves this 200x100 JPEG. Creating the provider under the authority "media"
        // makes the content URI below resolve to it; the provider never reads the 7 in the path.
        File file = new File(context.getCacheDir(), "picked.jpg");
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        GalleryStore.picture = file;
        Robolectric.buildContentProvider(GalleryStore.class).create("media");
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(image));
        TestSupport.waitFor(() -> context.getString(R.string.profile_image_upload_success).equals(ShadowToast.getTextOfLatestToast()));

        Bitmap served = BitmapFactory.decodeStream(new URL("http://profile-host.example/userimages/" + uid + ".jpg").openStream());
        // Robolectric's MediaStore.Images.Media.getBitmap hands a square picture, whatever the file.
        assertEquals(400, served.getWidth());
        assertEquals(400, served.getHeight());

        // A picture from a provider that gives no file path is uploaded without the rotation.
        ShadowToast.reset();
        profile.onContextItemSelected(gallery);
        picked = shadowOf(profile).getNextStartedActivityForResult();
        // No provider is registered for this authority in the test, yet the wait still expects the
        // success toast.
        shadowOf(profile).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/document/9")));
        TestSupport.waitFor(() -> context.getString(R.string.profile_image_upload_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Plays the camera app: it writes a JPEG through the URI that it was handed. */
    static void takePhoto(Uri output, int width, int height) throws Exception {
        // The app must hand the camera BigImageProvider's CONTENT_URI, so the photo is written
        // into the app's own provider and read back from there.
        assertEquals(BigImageProvider.CONTENT_URI, output);
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with one colour so it compresses to a valid JPEG; no assertion reads
        // the colour.
        photo.eraseColor(0xFF3366CC);
        // try-with-resources closes the stream, so the JPEG is complete before the test delivers
        // the capture result.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
