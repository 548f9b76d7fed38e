package de.galterix.contactsforwhatsapp.Helper.Push;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;

import java.io.IOException;

/**
 * Registers the device for push messages when Play Services is available, then reports the push id
 * to the server.
 */
public class FLPushHandler {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private Context context;
    private GoogleCloudMessaging googleCloudMessaging;

    public FLPushHandler(Context curContext) {
        context = curContext;
    }

    /**
     * This method registers the push for the user
     */
    public void registerPushID() {
        // Check if the device has Google Play Services, then register
        if (checkPlayServices()) {
            // Registration only proceeds if a messaging instance exists, because the background
            // task uses this field.
            googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
            if (googleCloudMessaging != null) {
                FLPushRegister flPushRegister = new FLPushRegister(context);
                // The argument is ignored, since the task reads the sender id from the constant.
                flPushRegister.execute("");
            }
        }
    }

    /**
     * This method checks, if the device has already the Google Play Services installed.
     * If not, it returns {@code false}, otherwise {@code true}
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // Any result other than SUCCESS, including a state the user could resolve, counts as
        // unavailable.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This class runs the asynctask in the background, which registers the push-id for the user
     */
    private class FLPushRegister extends AsyncTask<String, Void, String> implements RESTInterface.RESTInterfaceDelegate {

        Context registerContext;
        String pushIDToSave;

        private FLPushRegister(Context curContext) {
            registerContext = curContext;
        }

        @Override
        protected String doInBackground(String... strings) {
            String pushID = null;

            try {
                // A failed registration leaves the result null, and then nothing is posted.
                pushID = googleCloudMessaging.register(SENDER_ID);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return pushID;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String curUserID = AppHelper.getUserID(registerContext);
            // Without a stored user id or a push id nothing is sent, so registration is retried on
            // a later resume.
            if (curUserID != null && result != null) {
                pushIDToSave = result;
                String postData = "userid=" + curUserID + ",pushid=" + result + ",devicetype=android";
                RESTInterface restInterface = new RESTInterface(registerContext, this, "updatedPushID");
                restInterface.execute("setPushID.php", postData);
            }
        }

        @Override
        public void dataReceived(String type, String data) {
            if (type.equalsIgnoreCase("updatedPushID")) {
                if (data.equalsIgnoreCase("OK")) {
                    // Save current app version and push-id
                    AppHelper.setLastAppVersion(registerContext, AppHelper.getCurrentAppVersion(registerContext));
                    // The version and push id are only stored after the server confirms with OK.
                    // That keeps MainActivity re-registering until the update succeeds.
                    AppHelper.setPushID(registerContext, pushIDToSave);
                }
            }
        }
    }
}
