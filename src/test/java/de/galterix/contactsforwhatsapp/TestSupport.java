package de.galterix.contactsforwhatsapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.AppServer;
import de.galterix.contactsforwhatsapp.Helper.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the server stand-in, a second user made through the app's own posts, and waiting for AsyncTask answers. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startServer() throws Exception {
        AppServer.start();
    }

    /** Posts to the server stand-in as the app does: every value but the image URL-encoded, then form-encoded. */
    public static String post(String call, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String value = keysAndValues[i].equals("image") ? keysAndValues[i + 1] : URLEncoder.encode(keysAndValues[i + 1], "UTF-8");
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://backend.example/" + call + ".php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        return read(connection.getInputStream());
    }

    public static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        in.close();
        return buffer.toString("UTF-8");
    }

    /** Registers a user with a profile on the server and returns its uid. */
    public static String serverUser(String phone, String country, String name, String age, String sex, String city) throws Exception {
        JSONObject registered = new JSONObject(post("registerUser", "phone", phone, "country", country));
        String uid = registered.has("uid") ? registered.getString("uid") : registered.getJSONObject("data").getString("uid");
        assertEquals("OK", post("updateProfile", "userid", uid, "name", name, "age", age, "city", city, "sex", sex));
        return uid;
    }

    /** Uploads a picture for a server user, as the profile does. */
    public static Bitmap serverPicture(String uid, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertEquals("OK", post("updateProfile", "userid", uid, "image", Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT)));
        return picture;
    }

    /** WhatsApp, another program, installed on the phone. */
    public static void installWhatsApp() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
    }

    /** The gallery app, another program, installed on the phone: it answers ACTION_PICK. */
    public static void installGallery() {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "gallery";
        galleryApp.activityInfo.name = "gallery.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, galleryApp);
    }

    /** Makes the app's user a logged-in one, as registration and the profile leave it. */
    public static String loginAs(android.content.Context context, String phone, String country, String name, String age, String sex, String city) throws Exception {
        String uid = serverUser(phone, country, name, age, sex, city);
        AppHelper.setTermsAccepted(context);
        AppHelper.setCountryCode(context, country);
        AppHelper.setPhoneNumber(context, phone);
        AppHelper.setUserID(context, uid);
        AppHelper.setUserObject(context, new JSONObject().put("name", name).put("age", age).put("sex", sex).put("city", city));
        AppHelper.setLoggedIn(context);
        return uid;
    }

    /** Runs the main looper until the condition holds: AsyncTasks answer from real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs what waits on the main looper now, such as a dialog button's listener. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, so postDelayed timers fire. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches the activity that the given one started, as Android would. */
    public static <T extends Activity> T launchStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
