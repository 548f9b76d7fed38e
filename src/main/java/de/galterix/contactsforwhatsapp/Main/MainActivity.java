/*
 * Runs the main screen. The stored quiet-mode flag decides whether the search or the quiet
 * fragment fills the container, and whether the action bar shows the menu items or a quiet switch.
 * While the activity is resumed, a Handler reruns a runnable every 5 seconds that fetches requests
 * and responses through RESTInterface and recolors the requests icon; onPostResume starts it and
 * onPause stops it. Every server reply comes back through dataReceived, told apart by the type tag
 * given to each RESTInterface, and a quiet-mode change is stored only after an OK reply.
 */
package de.galterix.contactsforwhatsapp.Main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.BeamMeUp.BeamMeUpActivity;
import de.galterix.contactsforwhatsapp.Chat.ChatActivity;
import de.galterix.contactsforwhatsapp.Filter.FilterActivity;
import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.FLContactHandler;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.Helper.Push.FLPushHandler;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.Profile.ProfileActivity;
import de.galterix.contactsforwhatsapp.R;
import de.galterix.contactsforwhatsapp.Register.RegisterActivity;
import de.galterix.contactsforwhatsapp.Requests.RequestsActivity;
import de.galterix.contactsforwhatsapp.SignUp.SignUp;
import de.galterix.contactsforwhatsapp.Teaser.TeaserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the quiet switch's listener and the delegate for every RESTInterface it
 * starts, so both callbacks share the fields below.
 */
public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
        RESTInterface.RESTInterfaceDelegate {

    private ProgressDialog progressDialog;
    /**
     * Mode sent in the last quiet request, stored only when that request's reply is OK.
     */
    private Boolean quietModeToSave;
    private Boolean isQuietModeActive;
    private InvitesHandler invitesHandler;

    private ActionBar actionBar;
    private Switch quietSwitch;
    /**
     * These stay null until onCreateOptionsMenu runs, and the action bar helpers and
     * colorizeEnvelope do nothing to them while null.
     */
    private MenuItem inviteItem;
    private MenuItem chatItem;
    private MenuItem modeItem;

    // Timer to reload requests and responses
    private Handler curTimer;
    private Runnable curRunnable;
    /**
     * True from sending a main-data request until its reply reaches dataReceived, so a timer tick
     * does not start a second request meanwhile; only dataReceived clears it.
     */
    private Boolean isLoadingMainData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        actionBar = getActionBar();

        // Check, if the user is logged in
        checkLoginState();

        // Show fragment
        isQuietModeActive = AppHelper.isQuietModeActive(this);
        // Here only the fragment changes, because the action bar swap needs the menu items, which
        // do not exist yet; onCreateOptionsMenu applies that part later.
        toggleQuietMode();

        invitesHandler = new InvitesHandler(this);

        // Prepare main data timer
        isLoadingMainData = false;
        // Each run reposts itself 5000 ms later, so a single post keeps the loop going until
        // onPause removes it.
        curRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isLoadingMainData) {
                    fetchMainData();
                }
                // Recoloring happens on every tick, even while a fetch is pending, so the icon
                // also follows flags set elsewhere, such as by the push service.
                colorizeEnvelope();
                curTimer.postDelayed(this, 5000);
            }
        };
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // A fresh Handler per resume, whose pending runnable onPause removes, so the loop stops
        // while paused.
        curTimer = new Handler();
        curTimer.postDelayed(curRunnable, 5000);

        if (AppHelper.getUserID(this) != null && AppHelper.getUserID(this).length() > 0) {
            // Registers again when no push id is stored or the stored app version differs from the
            // current one; FLPushHandler stores both only after the server answers OK.
            if (AppHelper.getPushID(this) == null || AppHelper.getLastAppVersion(this) != AppHelper.getCurrentAppVersion(this)) {
                // Register push id
                FLPushHandler flPushHandler = new FLPushHandler(this);
                flPushHandler.registerPushID();
            }
        }

        isQuietModeActive = AppHelper.isQuietModeActive(this);
        // Only the quiet case is reapplied on resume, replacing the fragment and rebuilding the
        // switch view; the search layout is left as it was.
        if (isQuietModeActive) {
            toggleQuietMode();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (curTimer != null) {
            curTimer.removeCallbacks(curRunnable);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        inviteItem = menu.findItem(R.id.main_requests);
        chatItem = menu.findItem(R.id.main_chat);
        modeItem = menu.findItem(R.id.main_three_dots);
        // The custom view needs all three menu items, so quiet mode's action bar is first applied
        // here once they exist.
        if (isQuietModeActive) {
            setCustomActionBarView();
        }
        colorizeEnvelope();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; unknown items go to the super class.
        boolean returnSuper = false;

        int id = item.getItemId();
        if (id == R.id.main_beam) {
            startActivity(new Intent(this, BeamMeUpActivity.class));
        } else if (id == R.id.main_requests) {
            // Opening the requests screen first clears the new-requests flag and the icon tint.
            AppHelper.setRequestsNew(this, false);
            colorizeEnvelope();
            startActivity(new Intent(this, RequestsActivity.class));
        } else if (id == R.id.main_filter) {
            // Open filter activity
            startActivity(new Intent(this, FilterActivity.class));
        } else if (id == R.id.main_teaser) {
            // Open teaser activity
            startActivity(new Intent(this, TeaserActivity.class));
        } else if (id == R.id.main_profile) {
            // Open profile activity
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.main_share) {
            // Open intent to share the app
            String curCountry = AppHelper.getCountryCode(this);
            // A null country code shares nothing; "de" selects the second link and any other code
            // the first.
            if (curCountry != null) {
                String curLink = "http://app-download.example/";
                if (curCountry.equalsIgnoreCase("de")) {
                    curLink = "http://app-download-de.example/";
                }
                String curText = getString(R.string.share_app_prefix);
                curText += "\n\n" + curLink + "download/";
                // Send message
                if (!FLContactHandler.shareWAContact(this, curText)) {
                    Toast.makeText(this, getString(R.string.search_no_whatsapp), Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.main_quiet_mode) {
            // The menu entry only ever turns quiet mode on; turning it off goes through the
            // switch.
            sendQuietMode(true);
        } else if (id == R.id.main_chat) {
            startActivity(new Intent(this, ChatActivity.class));
        } else {
            returnSuper = true;
        }
        // Unmatched ids go to the Activity default, while matched ones report the event as
        // handled.
        if (returnSuper) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    // Login

    private void checkLoginState() {
        // Checks run in the order terms, phone number, user object, and at most one screen is
        // started; a logged-in user sees none.
        if (!AppHelper.isLoggedIn(this)) {
            if (!AppHelper.isTermsAccepted(this)) {
                // Open signup activity
                startActivity(new Intent(this, SignUp.class));
            } else if (AppHelper.getPhoneNumber(this) == null) {
                // Start register activity
                startActivity(new Intent(this, RegisterActivity.class));
            } else if (AppHelper.getUserObject(this) == null) {
                // Open profile activity
                startActivity(new Intent(this, ProfileActivity.class));
            }
        }
    }

    // Quiet mode

    private void toggleQuietMode() {
        // Rereads the stored flag instead of trusting the field, so it reflects what dataReceived
        // has just saved.
        isQuietModeActive = AppHelper.isQuietModeActive(this);
        if (!isQuietModeActive) {
            getFragmentManager().beginTransaction().replace(R.id.mainActivityFragmentContainer, new MainSearchFragment()).commit();
            removeCustomActionBarView();
        } else {
            getFragmentManager().beginTransaction().replace(R.id.mainActivityFragmentContainer, new MainQuietFragment()).commit();
            setCustomActionBarView();
        }
    }

    private void setCustomActionBarView() {
        // The swap is skipped unless all four references exist, which is not the case before the
        // menu is built.
        if (actionBar != null && modeItem != null && inviteItem != null && chatItem != null) {
            View curView = getLayoutInflater().inflate(R.layout.actionbar_quiet, null);
            quietSwitch = (Switch) curView.findViewById(R.id.quietSwitch);
            quietSwitch.setOnCheckedChangeListener(this);

            actionBar.setCustomView(curView);
            actionBar.setDisplayShowCustomEnabled(true);

            // In quiet mode the normal actions are hidden, leaving only the switch.
            modeItem.setVisible(false);
            inviteItem.setVisible(false);
            chatItem.setVisible(false);
        }
    }

    private void removeCustomActionBarView() {
        if (actionBar != null && modeItem != null && inviteItem != null && chatItem != null) {
            actionBar.setCustomView(null);
            actionBar.setDisplayShowCustomEnabled(false);

            modeItem.setVisible(true);
            inviteItem.setVisible(true);
            chatItem.setVisible(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
        // The listener is removed so that the programmatic setChecked(true) in dataReceived does
        // not trigger another request; dataReceived puts it back after that.
        compoundButton.setOnCheckedChangeListener(null);
        // Only switching off sends a request, posted on the UI thread after a 200 ms delay.
        if (!isChecked) {
            // Go to search mode
            Handler curHandler = new Handler();
            curHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendQuietMode(isChecked);
                }
            }, 200);
        }
    }

    /**
     * Without a stored user id neither a dialog nor a request is made. The mode travels as quiet=1
     * or quiet=0, for example userid=42,quiet=0 when turning it off.
     */
    private void sendQuietMode(Boolean isChecked) {
        String curUserID = AppHelper.getUserID(this);
        if (curUserID != null) {
            // Show wait dialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.quiet_dialog_title));
            progressDialog.setMessage(getString(R.string.quiet_dialog_message));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // False maps to 0 and true to 1.
            int curQuietMode = 0;
            if (isChecked) {
                curQuietMode = 1;
            }
            quietModeToSave = isChecked;
            String postData = "userid=" + curUserID + ",quiet=" + String.valueOf(curQuietMode);
            RESTInterface restInterface = new RESTInterface(this, this, "updateQuiet");
            restInterface.execute("setQuiet.php", postData);
        }
    }

    @Override
    public void dataReceived(String type, String data) {
        // Close wait dialog
        if (progressDialog != null) {
            // Dismissed for every reply type, main-data replies included.
            progressDialog.dismiss();
        }

        if (type.equalsIgnoreCase("updateQuiet")) {
            // Check result and save the quiet mode
            if (data.equalsIgnoreCase("OK")) {
                // Save Mode
                AppHelper.setQuietMode(this, quietModeToSave);
                // Applies the saved mode: the fragment is replaced and the action bar goes back to
                // the menu items or to a new switch.
                toggleQuietMode();
            }
            if (quietSwitch != null) {
                // The switch is always reset to on. On success the action bar view is replaced
                // anyway, and on failure quiet mode stays active and the switch can be tried again.
                quietSwitch.setChecked(true);
                quietSwitch.setOnCheckedChangeListener(this);
            }
        } else if (type.equalsIgnoreCase("updateMainData")) {
            // Received the main data
            JSONObject mainData = null;
            try {
                // A reply that is not valid JSON is only logged, and the loading flag is still
                // cleared below, so the next tick fetches again.
                mainData = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mainData != null) {
                handleMainDataReceived(mainData);
            }

            isLoadingMainData = false;
        }
    }

    private void fetchMainData() {
        String curUserID = AppHelper.getUserID(this);
        if (curUserID != null && curUserID.length() > 0) {
            isLoadingMainData = true;
            String postData = "userid=" + curUserID;
            RESTInterface restInterface = new RESTInterface(this, this, "updateMainData");
            restInterface.execute("getMainData.php", postData);
        }
    }

    private void handleMainDataReceived(JSONObject mainData) {
        JSONArray curRequests = null;
        JSONArray curResponses = null;
        if (mainData != null) {
            try {
                // A missing array is logged and passed on to saveInvites as null.
                curRequests = mainData.getJSONArray("requests");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                curResponses = mainData.getJSONArray("responses");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A true result from saveInvites counts as new data: the device vibrates for 200 ms,
            // the stored flag is set and the icon is tinted.
            if (invitesHandler.saveInvites(curRequests, curResponses)) {
                // Vibrate
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200);

                // Colorize envelope
                AppHelper.setRequestsNew(this, true);
                colorizeEnvelope();
            }
        }
    }

    private void colorizeEnvelope() {
        // The tint multiplies the icon with the light green color, and clearing the filter
        // restores the plain icon.
        if (AppHelper.isRequestsNew(this)) {
            if (inviteItem != null) {
                inviteItem.getIcon().setColorFilter(getResources().getColor(R.color.flLightGreen), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            if (inviteItem != null) {
                inviteItem.getIcon().setColorFilter(null);
            }
        }
    }
}
