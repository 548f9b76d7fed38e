/*
 * Registers the device's phone number: the user picks a country and types a number, a six-digit
 * access code is stored on the server and then texted to that number, and once the code is
 * confirmed the account is created or restored. verifyUser starts the flow, and server replies
 * arrive in dataReceived, routed by the type string given to each RESTInterface. Confirmation
 * comes either as a broadcast or from a server poll every 100 ms, both active only between
 * onResume and onPause, and both end in registerUser. Number and code are persisted through
 * AppHelper so a resumed screen continues the attempt.
 */
package de.galterix.contactsforwhatsapp.Register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.Profile.ProfileActivity;
import de.galterix.contactsforwhatsapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements RESTInterface.RESTInterfaceDelegate, View.OnClickListener, TextView.OnEditorActionListener {

    private Spinner countrySpinner;
    private EditText countryNumberText;
    private EditText phoneNumberText;
    /**
     * The country record loaded in onResume. Its dial code fills the country number field.
     */
    private JSONObject countryObject;

    /**
     * Created anew and registered in each onResume, and unregistered in onPause, so it fires only
     * while the activity is in front.
     */
    private BroadcastReceiver SMSReceiverCallback;

    private Button countryButton;
    private Button spinnerButton;

    /**
     * Matches the request code checked in onActivityResult.
     */
    private static final Integer COUNTRY_SELECT_REQUEST_CODE = 1;

    private ProgressDialog progressDialogNumber;
    private ProgressDialog progressDialogWeb;

    /**
     * The normalised number, dial code plus national digits with no "+". It is sent to the server
     * and, with a "+" added, used as the SMS recipient.
     */
    private String numberForSave;
    private String accessCode;

    /**
     * True while a codeCheck request is outstanding. The poll runnable sends no new request until
     * dataReceived or checkVerify resets it.
     */
    private Boolean isCheckingVerify;

    private Handler curTimer;
    private Runnable curRunnable;

    private Handler curTimerVerify;
    private Runnable curRunnableVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        countrySpinner = (Spinner) findViewById(R.id.registerCountrySpinner);
        countryNumberText = (EditText) findViewById(R.id.registerCountryNumberEditText);
        phoneNumberText = (EditText) findViewById(R.id.registerPhoneNumberEditText);
        phoneNumberText.setOnEditorActionListener(this);

        countryButton = (Button) findViewById(R.id.registerCountrySelectButton);
        countryButton.setOnClickListener(this);

        spinnerButton = (Button) findViewById(R.id.registerCountrySelectButtonTwo);
        spinnerButton.setOnClickListener(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        // One-shot timeout posted by verifyUser. It dismisses the number-check dialog after 60
        // seconds if nothing else has done so.
        curRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressDialogNumber != null) {
                    progressDialogNumber.dismiss();
                }
                curTimer.removeCallbacks(curRunnable);
            }
        };

        // polls the server until the access code has been verified
        curRunnableVerify = new Runnable() {
            @Override
            public void run() {
                // A request is sent only when none is pending. The runnable always reposts itself,
                // so the check repeats every 100 ms until its callbacks are removed.
                if (!isCheckingVerify) {
                    isCheckingVerify = true;
                    checkVerify();
                }
                curTimerVerify.postDelayed(this, 100);
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();

        List<String> countryList = new ArrayList<>();

        // onActivityResult runs before onResume, so a country just picked in CountrySelectActivity
        // is loaded here.
        countryObject = AppHelper.getCountryJSON(this);
        if (countryObject != null) {
            try {
                countryNumberText.setText(countryObject.getString("dial_code"));
                countryList.add(countryObject.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String errorString = getString(R.string.register_spinner_hint);
            countryList.add(errorString);
        }

        // The list is empty only when reading a field of the country object threw. In that case
        // the spinner keeps its previous adapter.
        if (countryList.size() > 0) {
            countrySpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, countryList));
        }

        SMSReceiverCallback = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (progressDialogNumber != null) {
                    progressDialogNumber.dismiss();
                }
                // the code came as an SMS, so the server need not be polled for it any more
                if (curTimerVerify != null) {
                    curTimerVerify.removeCallbacks(curRunnableVerify);
                }
                // Clears the pending-SMS record stored by verifyUser, then signs up with the
                // number saved for this attempt.
                AppHelper.unsetAwaitingSMS(getApplicationContext());
                registerUser(numberForSave);
            }
        };

        // Only broadcasts from senders holding this permission reach the receiver.
        registerReceiver(SMSReceiverCallback, new IntentFilter("de.galterix.contactsforwhatsapp.SMS_RECEIVED_WITH_STATE"),
                "de.galterix.contactsforwhatsapp.permission.SMS_PERMISSION_RECEIVE_BROADCAST", null);

        // Restores an attempt started earlier. The raw text goes back into the field and is
        // normalised again with the current dial code.
        String unsafeNumberForSave = AppHelper.getNumberForSave(this);
        if (unsafeNumberForSave != null) {
            phoneNumberText.setText(unsafeNumberForSave);
            numberForSave = correctPhoneNumber(unsafeNumberForSave);
        }

        String unsafeAccessCode = AppHelper.getAccessCode(this);
        if (unsafeAccessCode != null) {
            accessCode = unsafeAccessCode;
        }

        // Polling restarts on every resume. checkVerify sends nothing until both the number and
        // the access code are known.
        isCheckingVerify = false;
        curTimerVerify = new Handler();
        curTimerVerify.postDelayed(curRunnableVerify, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeKeyboard();


        // Stops polling and SMS handling while the activity is not in front. onResume starts both
        // again.
        if (curTimerVerify != null) {
            curTimerVerify.removeCallbacks(curRunnableVerify);
        }

        AppHelper.unsetAwaitingSMS(this);

        // Balances the registerReceiver call in onResume.
        unregisterReceiver(SMSReceiverCallback);
    }

    /*************************************************************************************************/
    /**********************************************Overrides******************************************/
    /*************************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        // Handle item selection
        switch (item.getItemId()) {
            // The menu's confirm item starts verification, the same as the keyboard's done action.
            case R.id.register_ok:
                verifyUser();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Left empty so the back key does not leave the registration screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        if ((view == countryButton) || (view == spinnerButton)) {
            // Both buttons open the country picker. Its result arrives in onActivityResult.
            startActivityForResult(new Intent(this, CountrySelectActivity.class), COUNTRY_SELECT_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == COUNTRY_SELECT_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {

            if (data != null) {
                String selectedCountryCode = data.getStringExtra("countryCode");
                if ((selectedCountryCode != null) && (selectedCountryCode.length() > 0)) {
                    // Stored in lowercase. onResume reloads the country from this setting, and
                    // CountrySelectActivity compares against it ignoring case.
                    AppHelper.setCountryCode(this, selectedCountryCode.toLowerCase());
                }
            }
        }
    }

    /*************************************************************************************************/
    /**********************************************Helper*********************************************/
    /*************************************************************************************************/

    private String correctPhoneNumber(String phoneNumber) {
        // Normalises to dial code plus national number. For a dial code of 49, "+49 0151 234"
        // becomes the digits "490151234". The leading 49 is cut to give "0151234", its zero is
        // dropped to give "151234", and the result is "49151234".
        String curDialCode = AppHelper.getCountryDialCode(this);
        // Removes every non-digit, including "+" and spaces.
        phoneNumber = phoneNumber.replaceAll("\\D+", "");
        phoneNumber = deleteStartingZeros(phoneNumber);

        // strip a dial code the user already typed, then prepend the current one

        if ((phoneNumber.length() >= curDialCode.length()) && (phoneNumber.substring(0, curDialCode.length()).equalsIgnoreCase(curDialCode))) {
            phoneNumber = phoneNumber.substring(curDialCode.length());
        }

        phoneNumber = deleteStartingZeros(phoneNumber);
        phoneNumber = curDialCode + phoneNumber;

        return phoneNumber;
    }

    private String deleteStartingZeros(String phoneNumber) {
        // Finds the index of the first non-zero digit. For example, "00151" gives 2 and returns
        // "151".
        int cutIndex = 0;

        for (int i=0; i<phoneNumber.length(); i++) {
            if (phoneNumber.charAt(i) != '0') {
                cutIndex = i;
                break;
            }
        }

        return phoneNumber.substring(cutIndex);
    }

    private void verifyUser() {

        // Requires a chosen country and more than five characters of typed text, counting spaces
        // and symbols. Otherwise only a toast is shown.
        if ((AppHelper.getCountryCode(this) != null) && (AppHelper.getCountryCode(this).length() > 0)) {
            if (phoneNumberText.getText().toString().length() > 5) {

                progressDialogNumber = new ProgressDialog(this);
                progressDialogNumber.setTitle(getString(R.string.register_dialog_title_numberCheck));
                progressDialogNumber.setMessage(getString(R.string.register_dialog_message_numberCheck));
                progressDialogNumber.setCancelable(false);
                progressDialogNumber.show();

                curTimer = new Handler();
                // After 60 seconds curRunnable dismisses the dialog, even if no SMS or
                // verification has arrived.
                curTimer.postDelayed(curRunnable, 60000);

                numberForSave = correctPhoneNumber(phoneNumberText.getText().toString());

                // The raw text is saved, not the normalised number, so onResume can put it back
                // into the field.
                AppHelper.setNumberForSave(this, phoneNumberText.getText().toString());
                // Each attempt gets a new code that replaces any earlier one, so later polls send
                // this attempt's code.
                accessCode = generateAccessCode();
                AppHelper.setAccessCode(this, accessCode);

                JSONObject awaitingObject = new JSONObject();
                try {
                    awaitingObject.put("phoneNumber", numberForSave);
                    awaitingObject.put("accessCode", accessCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared again in onPause and when the SMS broadcast arrives.
                AppHelper.setAwaitingSMS(this, awaitingObject);


                String sendingNumber = numberForSave;
                String sendingCode = accessCode;
                try {
                    // If encoding throws, the unencoded values are sent.
                    sendingNumber = URLEncoder.encode(sendingNumber, "UTF-8");
                    sendingCode = URLEncoder.encode(sendingCode,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                // Fields are joined by a comma. The reply comes back to dataReceived with type
                // "codeSend".
                String postBody = "phone=" + sendingNumber + "," + "code=" + sendingCode;

                RESTInterface restInterface = new RESTInterface(this, this, "codeSend");
                restInterface.execute("setVerifyCode.php", postBody);

            } else {
                Toast.makeText(this, getString(R.string.register_error_missing_number),Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.register_error_missing_country),Toast.LENGTH_LONG).show();
        }
    }

    private void registerUser(String phoneNumber) {

        // Dismissed at the start of dataReceived, whatever the reply type.
        progressDialogWeb = new ProgressDialog(this);
        progressDialogWeb.setTitle(getString(R.string.register_dialog_title_signup));
        progressDialogWeb.setMessage(getString(R.string.register_dialog_message_signup));
        progressDialogWeb.setCancelable(false);
        progressDialogWeb.show();

        // The lowercased ISO code stored by onActivityResult is sent along with the number.
        String sendingCountry = AppHelper.getCountryCode(this);

        try {
            phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
            sendingCountry = URLEncoder.encode(sendingCountry,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String postBody = "phone=" + phoneNumber + "," + "country=" + sendingCountry;

        RESTInterface restInterface = new RESTInterface(this, this, "loadData");
        restInterface.execute("registerUser.php", postBody);
    }

    private String generateAccessCode() {
        SecureRandom random = new SecureRandom();
        // nextInt(900000) gives 0 to 899999, so the code is always six digits, from 100000 to
        // 999999.
        return String.valueOf(random.nextInt(900000) + 100000);
    }

    private void checkVerify() {
        // With no attempt under way the flag is released at once, so the poll loop keeps ticking
        // without sending requests.
        if (numberForSave != null && numberForSave.length() >= 3 && accessCode != null && accessCode.length() >= 3) {
            String sendingNumber = numberForSave;
            String sendingCode = accessCode;

            try {
                sendingNumber = URLEncoder.encode(sendingNumber, "UTF-8");
                sendingCode = URLEncoder.encode(sendingCode,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String postBody = "phone=" + sendingNumber + "," + "code=" + sendingCode;
            RESTInterface restInterface = new RESTInterface(this, this, "codeCheck");
            // The reply arrives as "codeCheck", which resets isCheckingVerify for the next poll.
            restInterface.execute("checkVerifyCode.php", postBody);
        } else {
            isCheckingVerify = false;
        }
    }

    @Override
    public void dataReceived(String type, String data) {

        // Dismissed for every reply type, not only "loadData".
        if (progressDialogWeb != null) {
            progressDialogWeb.dismiss();
        }

        if (type.equalsIgnoreCase("loadData")) {

            JSONObject loadObject = null;
            try {
                loadObject = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (loadObject != null) {

                String curState = null;
                String curUID = null;
                String curName = null;
                String curAge = null;
                String curSex = null;
                String curCity = null;
                String curTeaser = null;
                String curInterest = null;
                String curQuiet = null;

                try {
                    curState = loadObject.getString("state");
                    // A NEW user brings only a uid. An OLD user brings a "data" object with the
                    // stored profile. Any missing key stops the reading there and leaves the later
                    // values null.
                    if ((curState != null) && (curState.equalsIgnoreCase("NEW"))) {
                        curUID = loadObject.getString("uid");
                    } else if ((curState != null) && (curState.equalsIgnoreCase("OLD"))) {
                        JSONObject oldDataObject = loadObject.getJSONObject("data");
                        curUID = oldDataObject.getString("uid");
                        curName = oldDataObject.getString("name");
                        curAge = oldDataObject.getString("age");
                        curSex = oldDataObject.getString("sex");
                        curCity = oldDataObject.getString("city");
                        curTeaser = oldDataObject.getString("teaser");
                        curInterest = oldDataObject.getString("interest");
                        curQuiet = oldDataObject.getString("quiet");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // curUID is set only inside the NEW or OLD branches, so a non-null uid means the
                // state passed on is non-null.
                loginUserWithCredentials(curState, curUID, curName, curAge, curSex, curCity, curTeaser, curInterest, curQuiet);

            } else {
                Toast.makeText(this, getString(R.string.register_error),Toast.LENGTH_LONG).show();
            }

        } else if (type.equalsIgnoreCase("codeSend")) {

            if (data.equalsIgnoreCase("OK")) {

                String accessMessage = getString(R.string.register_verification_message) + ": " + accessCode + "\n\n" + getString(R.string.register_verification_message_link) + " " + RESTInterface.currentWebAdress(this).replace("http://","") + "verify/?code=" + accessCode + " " + getString(R.string.register_verification_message_link_end);

                SmsManager smsManager = SmsManager.getDefault();
                // numberForSave holds no "+", so it is added here for the international format.
                String number = "+" + numberForSave;
                smsManager.sendTextMessage(number, null, accessMessage, null, null);

            } else {
                if (progressDialogNumber != null) {
                    progressDialogNumber.dismiss();
                }
                Toast.makeText(this, getString(R.string.register_error),Toast.LENGTH_LONG).show();
            }


        } else if (type.equalsIgnoreCase("codeCheck")) {

            String curCheckValue = null;
            try {
                JSONObject curCheck = new JSONObject(data);
                if (curCheck != null) {
                    curCheckValue = curCheck.getString("verified");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the string "1" in "verified" counts. A parse failure leaves the value null, and
            // polling continues.
            if ((curCheckValue != null) && (curCheckValue.equalsIgnoreCase("1"))) {

                if (curTimerVerify != null) {
                    curTimerVerify.removeCallbacks(curRunnableVerify);
                }

                // Polling has already stopped at this point, so a number of three characters or
                // fewer ends the flow without signing up.
                if ((numberForSave != null) && (numberForSave.length() > 3)) {
                    if (progressDialogNumber != null) {
                        progressDialogNumber.dismiss();
                    }
                    registerUser(numberForSave);
                }
            }

            // Reset for every codeCheck reply so the next poll tick can send again.
            isCheckingVerify = false;
        }
    }

    private void loginUserWithCredentials(String state, String uid, String name, String age, String sex, String city, String teaser, String interest, String quiet) {
        // uid is null when the state was unknown or missing, or when the uid key itself was
        // absent.
        if (uid != null) {
            AppHelper.setUserID(this, uid);

            // A returning user must have name, age, sex and city. If any of them is null, the
            // state is OLD rather than NEW, so the error toast below is shown.
            if (((state.equalsIgnoreCase("OLD")) && (name != null) && (age != null) && (sex != null) && (city != null))) {

                JSONObject curUserObject = new JSONObject();

                try {
                    curUserObject.put("age", age);
                    curUserObject.put("name", name);
                    curUserObject.put("sex", sex);
                    curUserObject.put("city", city);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Empty strings and the literal text "null" are not stored.
                if ((teaser != null) && (teaser.length() > 0) && (!teaser.equalsIgnoreCase("null"))) {
                    AppHelper.setTeaser(this, teaser);
                }

                if ((interest != null) && (interest.length() > 0) && (!interest.equalsIgnoreCase("null"))) {
                    AppHelper.setInterests(this, interest);
                }

                // Any value other than "1" turns quiet mode off. A missing value leaves the
                // setting unchanged.
                if (quiet != null) {
                    if (quiet.equalsIgnoreCase("1")) {
                        AppHelper.setQuietMode(this, true);
                    } else {
                        AppHelper.setQuietMode(this, false);
                    }
                }

                AppHelper.setPhoneNumber(this, numberForSave);
                AppHelper.setUserObject(this, curUserObject);
                // The profile data and phone number are stored before the login flag is set, and
                // then the activity closes.
                AppHelper.setLoggedIn(this);


                finish();

            } else if (state.equalsIgnoreCase("NEW")) {
                AppHelper.setPhoneNumber(this, numberForSave);
                // A new user has only a uid so far and goes on to ProfileActivity.
                startActivity(new Intent(this, ProfileActivity.class));
                finish();
            } else {
                Toast.makeText(this, getString(R.string.register_error),Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.register_error),Toast.LENGTH_LONG).show();
        }
    }

    /*************************************************************************************************/
    /***********************************************Done Button***************************************/
    /*************************************************************************************************/

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        boolean retValue = false;

        // Done on the phone field's keyboard starts verification. Other actions return false and
        // are left to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            verifyUser();
            retValue = true;
        }

        return retValue;
    }

    /*************************************************************************************************/
    /**********************************************Keyboard*******************************************/
    /*************************************************************************************************/


    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the phone field's window token. It is called from onPause.
        inputManager.hideSoftInputFromWindow(phoneNumberText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
