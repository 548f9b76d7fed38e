/*
 * Shows another user's profile, passed as JSON through the launching intent. Depending on a
 * view-state extra, it lets the viewer send a contact request, accept or deny an incoming request,
 * or act on a mutual response. onCreate parses the extras and fills the views, and the options
 * menu routes taps to confirmation dialogs. Server calls go through RESTInterface with this
 * activity as delegate, and dataReceived matches each reply by the tag passed at construction,
 * dismissing the shared progressDialog. The response path instead saves the contact locally, then
 * posts curRunnable, which later dismisses the dialog and opens a chat with the stored number.
 */
package de.galterix.contactsforwhatsapp.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.FLContactHandler;
import de.galterix.contactsforwhatsapp.Helper.Images.ListImageHandler;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity implements RESTInterface.RESTInterfaceDelegate {

    private ImageView                       userImageView;
    private TextView                        teaserTextView;
    private RelativeLayout                  favoriteLayout;
    private TextView                        favoriteTextView;
    private RelativeLayout                  cityLayout;
    private TextView                        cityTextView;

    /**
     * Parsed from the "userObject" intent extra; stays null when the extra is absent or
     * unparsable, which leaves the profile empty and makes the add and share menu items do
     * nothing.
     */
    private JSONObject                      userObject;
    /**
     * Shared by the invite, confirm and contact-add flows; only the most recently created dialog
     * is referenced, and dataReceived or curRunnable dismisses it.
     */
    private ProgressDialog                  progressDialog;
    /**
     * Holds one of the three VIEWSTATE constants and decides both which menu item is visible and
     * what the accept item does; stays null only when there is no launching intent.
     */
    private String                          viewState;

    /**
     * Lets anonymous listeners and the Runnable reach the activity, because inside them `this`
     * refers to the inner class.
     */
    private UserActivity                    thisContext;

    /**
     * Set, with a leading "+", by addUserAndOpenWhatsApp just before curRunnable is posted, and
     * read by curRunnable when it runs.
     */
    private String                          phoneNumberToAdd;
    /**
     * Created per contact add in addUserAndOpenWhatsApp and null before that.
     */
    private Handler                         curTimer;
    private Runnable                        curRunnable;

    /**
     * Removes user ids from locally stored request and response lists when a request is confirmed
     * or denied or a response is denied.
     */
    private InvitesHandler                  invitesHandler;

    /**
     * Expected values of the "viewState" intent extra, compared case-insensitively; the default
     * state offers add, while request and response offer accept.
     */
    public static final String VIEWSTATEDEFAULT = "default";
    public static final String VIEWSTATEREQUEST = "request";
    public static final String VIEWSTATERESPONSE = "response";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        thisContext = this;

        setTitle("");

        userImageView = (ImageView) findViewById(R.id.userImageView);

        teaserTextView = (TextView) findViewById(R.id.userTeaserTextView);
        teaserTextView.setText("");

        favoriteLayout = (RelativeLayout) findViewById(R.id.userFavoriteLayout);
        favoriteTextView = (TextView) findViewById(R.id.userFavoriteTextView);
        cityLayout = (RelativeLayout) findViewById(R.id.userCityLayout);
        cityTextView = (TextView) findViewById(R.id.userCityTextView);

        invitesHandler = new InvitesHandler(this);

        // create Runnable to evaluate timeout for dialog
        curRunnable = new Runnable(){
            // Runs 6000 ms after addUserAndOpenWhatsApp posts it. It dismisses the progress
            // dialog, then opens a chat with phoneNumberToAdd and shows a toast when the helper
            // returns false.
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (phoneNumberToAdd != null && phoneNumberToAdd.length() > 0) {
                    if (!FLContactHandler.sendWAMessage(thisContext, phoneNumberToAdd)) {
                        Toast.makeText(thisContext, getString(R.string.search_no_whatsapp), Toast.LENGTH_LONG).show();
                    }
                }
                // Clears any other pending posts of this same Runnable from the handler.
                curTimer.removeCallbacks(curRunnable);
            }
        };

        // handle incoming intent
        final Intent openIntent = getIntent();
        if (openIntent != null) {
            String userJSON = openIntent.getStringExtra("userObject");
            if (userJSON != null) {
                try {
                    // A parse failure is only logged, so userObject stays null and
                    // setUserObjectInView leaves the blank title and teaser set above.
                    userObject = new JSONObject(userJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            viewState = openIntent.getStringExtra("viewState");
            // A missing extra falls back to the default state, which shows the add item.
            if (viewState == null) { // set default if not set
                viewState = VIEWSTATEDEFAULT;
            }
        }

        setUserObjectInView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user, menu);

        // set menu items
        MenuItem acceptItem = menu.findItem(R.id.user_accept);
        MenuItem addItem = menu.findItem(R.id.user_add);

        // Both items must exist in the inflated menu; otherwise neither is hidden and both stay
        // visible.
        if (acceptItem != null && addItem != null) {
            // A null or default state hides accept; request and response hide add, so exactly one
            // of the two remains.
            if (viewState == null || viewState.equalsIgnoreCase(VIEWSTATEDEFAULT)) {
                acceptItem.setVisible(false);
            } else {
                addItem.setVisible(false);
            }
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.user_accept) {

            // Accept is visible only in the request and response states, so one of these branches
            // normally runs; any other value consumes the tap without doing anything.
            if (viewState.equalsIgnoreCase(VIEWSTATEREQUEST)) {
                // user got request, accept it
                acceptUserRequest();
            } else if (viewState.equalsIgnoreCase((VIEWSTATERESPONSE))) {
                // user gave mutual response, add him to contacts
                handleResponseClick(userObject);
            }

        } else if (id == R.id.user_add) {
            if (userObject == null) {
                // Returning false reports the item as not consumed when there is no user to add.
                handled = false;
            } else {

                // send user request
                handleUserAddClick();
            }
        } else if (id == R.id.user_share) {

            // share this user via whatsapp; as with add, there is nothing to share without a user
            if (userObject == null) {
                handled = false;
            } else {
                sendUserShare();
            }

        } else if (id == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void handleUserAddClick() {
        // ask for confirmation before sending the user request
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means only a button closes this dialog; the negative button has no
        // listener and just dismisses it.
        builder.setMessage(getString(R.string.search_add_dialog_select_add_whatsapp) + "?")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.search_dialog_proceed), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // send user request
                        sendUserRequest();
                    }
                })
                .setNegativeButton(getString(R.string.search_dialog_abort), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Posts an empty body under the tag "countAdd"; dataReceived has no branch for that tag, so
     * its reply only dismisses whatever progress dialog is open.
     */
    private void countAddClickOnServer() {
        // send request to the server to countAdd the current click (whatsapp button pressed)

        // build post body
        String postBody = "";
        RESTInterface userRequest = new RESTInterface(this, this, "countAdd");
        userRequest.execute(new String[]{"countAdd.php", postBody});
    }

    /**
     * With a null userObject nothing changes, keeping the blank title and teaser from onCreate.
     */
    private void setUserObjectInView() {
        if (userObject != null) {
            // set view elements for user
            String userID = null;
            String userName = null;
            String userTeaser = null;
            String userInterests = null;
            String userCity = null;

            try {
                // A missing uid or name throws, and every later field keeps its null value. A
                // missing teaser, interest or city leaves only its own field null, so only its
                // row is hidden.
                userID = userObject.getString("uid");
                userName = userObject.getString("name");
                userTeaser = userObject.optString("teaser", null);
                userInterests = userObject.optString("interest", null);
                userCity = userObject.optString("city", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (userID != null) {
                // set profile image
                String userImageURL = "http://profile-host.example/userimages/" + userID + ".jpg";
                Bitmap curUserImage = ListImageHandler.INSTANCE.getBitmapFromCache(userImageURL);
                if (curUserImage != null) {
                    userImageView.setImageBitmap(curUserImage);
                } else {
                    userImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_profile));
                }
            }

            // set header (username), teaser, favorite, city
            if (userName != null) {
                setTitle(userName);
            }

            String teaserToShow = getString(R.string.teaser_null_teaser);
            // The text "null" in any letter case counts as missing, so a teaser of "NULL" shows
            // the placeholder teaser string.
            if (userTeaser != null && !userTeaser.equalsIgnoreCase("null")) {
                teaserToShow = userTeaser;
            }

            teaserTextView.setText(teaserToShow);


            String interestToShow = "";
            // Unlike the teaser, a missing interest hides its whole row; the text is still set, to
            // "" in that case.
            if (userInterests != null && !userInterests.equalsIgnoreCase("null")) {
                interestToShow = userInterests;
            } else {
                favoriteLayout.setVisibility(View.GONE);
            }

            favoriteTextView.setText(interestToShow);

            String cityToShow = "";
            if (userCity != null && !userCity.equalsIgnoreCase("null")) {
                cityToShow = userCity;
            } else {
                cityLayout.setVisibility(View.GONE);
            }
            cityTextView.setText(cityToShow);

        }
    }

    /**
     * Called only from the add confirmation dialog, which is reachable only with a non-null
     * userObject. Posts the viewer's id and the shown user's uid to setInviteRequest.php under the
     * tag "setUserInvite", and the progress dialog stays up until dataReceived.
     */
    private void sendUserRequest() {
        // send a mutual contact request to the server

        // get current user id
        String curUserID = AppHelper.getUserID(this);

        // get recipient user id
        String curRecipientID = null;
        try {
            curRecipientID = userObject.getString("uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without both ids no request is sent and only an error toast appears.
        if (curUserID != null && curRecipientID != null) {

            // show progressdialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.search_contact_requested));
            progressDialog.setCancelable(false);
            progressDialog.show();

            try {
                // UTF-8 is a charset every Java platform must support, so the catch is not
                // expected to run; only the recipient id is encoded.
                curRecipientID = URLEncoder.encode(curRecipientID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // build post body
            String postBody = "userid=" + curUserID + ",recipient=" + curRecipientID;
            RESTInterface userRequest = new RESTInterface(this, this, "setUserInvite");
            userRequest.execute(new String[]{"setInviteRequest.php", postBody});

        } else {
            Toast.makeText(this, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a share text of a description line, a blank line and a link carrying the URL-encoded
     * name and city, then hands it to FLContactHandler.shareWAContact.
     */
    private void sendUserShare() {
        // share this user via whatsapp
        String curUserID = null;
        String curUserName = null;
        String curUserCity = null;

        // get current country code
        String curCountry = AppHelper.getCountryCode(this);

        // get current user fields
        try {
            // userObject is not null-checked here: onOptionsItemSelected only calls this when the
            // intent supplied a parsable user.
            curUserID = userObject.getString("uid");
            curUserName = userObject.getString("name");
            curUserCity = userObject.getString("city");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All four values are required. City is read with getString here, so a user without a city
        // silently shares nothing, whereas the profile view treats city as optional.
        if (curUserID != null && curUserName != null && curUserCity != null && curCountry != null) {

            // generate share link
            String sharelink = "http://sharehost.example/";
            // The country code is compared case-insensitively; "de" or "DE" switches to the
            // alternative base link.
            if (curCountry.equalsIgnoreCase("de")) { // check if we have LP for this country
                sharelink = "http://sharehost-de.example/";
            }

            // Unencoded copies are kept for the readable description, e.g. "Anna Maria" stays as
            // is in the text but becomes "Anna+Maria" in the link.
            String contactName = curUserName;
            String contactCity = curUserCity;

            // encode parameters
            try {
                curUserID = URLEncoder.encode(curUserID, "UTF-8");
                curUserName = URLEncoder.encode(curUserName, "UTF-8");
                curUserCity = URLEncoder.encode(curUserCity, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // add query data

            sharelink = sharelink + "contacts/?name=" + curUserName + "&city=" + curUserCity;

            // add user description preceding URL
            String userDescription = getString(R.string.share_user_prefix) + " " + contactName + " " + getString(R.string.share_user_middle) + " " + contactCity + "?";
            sharelink = userDescription + "\n\n" + sharelink;

            // share contact
            if (!FLContactHandler.shareWAContact(this, sharelink)) {
                Toast.makeText(this, getString(R.string.search_no_whatsapp), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Callback from RESTInterface with the tag given at its construction. Tags and replies are
     * compared case-insensitively, and only the reply "OK" counts as success; any other tag just
     * dismisses the dialog.
     */
    @Override
    public void dataReceived(String serviceCall, String receivedData) {
        // dismiss progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // check service call
        if (serviceCall.equalsIgnoreCase("setUserInvite")) {
            // On success the activity closes after the toast; on failure it stays open so the user
            // can retry.
            if (receivedData.equalsIgnoreCase("OK")) {
                Toast.makeText(this, getString(R.string.search_contact_added), Toast.LENGTH_LONG).show();
                // finish activity
                finish();
            } else {
                Toast.makeText(this, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
            }
        } else if (serviceCall.equalsIgnoreCase("setUserConfirm")) {
            if (receivedData.equalsIgnoreCase("OK")) {

                // After a confirmed request, the uid is removed from stored requests before
                // closing; if userObject or its uid is missing, the activity stays open with no
                // toast.
                if (userObject != null) {
                    String curUID = null;

                    try {
                        curUID = userObject.getString("uid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (curUID != null) {
                        // delete content from requests
                        invitesHandler.deleteFromRequests(new String[]{curUID});


                        Toast.makeText(thisContext, getString(R.string.requests_message_success), Toast.LENGTH_LONG).show();
                        // finish activity
                        finish();

                    }
                }


            } else {
                Toast.makeText(thisContext, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reached in the response state with userObject as the argument. Accept saves the contact and
     * opens a chat, and deny removes the uid from stored responses and closes. Because the dialog
     * is cancelable, back dismisses it with no change.
     */
    private void handleResponseClick(final JSONObject pressedObject) {

        // add this user to contacts or delete the response
        if (pressedObject != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.requests_message_adding)).setCancelable(true).setPositiveButton(getString(R.string.requests_accept_adding), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    // activate "add user to contacts"
                    addUserAndOpenWhatsApp(pressedObject);

                }
            });
            builder.setNegativeButton(getString(R.string.requests_deny_adding), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                    String curUID = null;
                    // Deny reads the uid from userObject rather than pressedObject and closes the
                    // activity only when userObject exists.
                    if (userObject != null) {
                        try {
                            curUID = userObject.getString("uid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (curUID != null) {
                            invitesHandler.deleteFromResponses(new String[]{curUID});
                        }

                        finish();
                    }
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    }


    /**
     * Reads uid, name and phone from the given object; a missing field is logged and left null,
     * which leads to the error toast below.
     */
    private void addUserAndOpenWhatsApp(final JSONObject pressedObject) {

        String userID = null;
        String userName = null;
        String userPhone = null;
        Bitmap userImage = null;

        try {
            userID = pressedObject.getString("uid");
            userName = pressedObject.getString("name");
            userPhone = pressedObject.getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // get user image
        if (userID != null && userID.length() > 0) {
            // The cached bitmap may be null and is passed on as is to addContact.
            userImage = ListImageHandler.INSTANCE.getBitmapFromCache("http://profile-host.example/userimages/" + userID + ".jpg");
        }

        // The phone needs more than five characters and gets a "+" prefix, e.g. "4915112345678"
        // becomes "+4915112345678"; a six-digit "123456" passes, while "12345" is rejected.
        if (userName != null && userPhone != null && userPhone.length() > 5) {
            userPhone = "+" + userPhone;
            // add contact to local contacts
            if (FLContactHandler.addContact(this, userImage, userName, userPhone)) {
                // show progressdialog

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.search_dialog_message));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // start contact add procedure
                phoneNumberToAdd = userPhone;
                curTimer = new Handler();
                // The Handler is created on the calling thread, so curRunnable runs there 6000 ms
                // later.
                curTimer.postDelayed(curRunnable, 6000);

            } else {
                Toast.makeText(this, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accept posts the viewer's id and the shown uid to setConfirmRequest.php under the tag
     * "setUserConfirm"; deny only removes the uid from stored requests and closes, without any
     * server call.
     */
    private void acceptUserRequest() {
        // ask whether to accept or deny the mutual request

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.requests_message)).setCancelable(true).setPositiveButton(getString(R.string.requests_accept_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {

                // get current user id
                String curUserID = AppHelper.getUserID(thisContext);

                // get recipient user id
                String curRecipientID = null;
                // With a null userObject, neither a request nor a toast follows and the dialog
                // just closes.
                if (userObject != null) {
                    try {
                        curRecipientID = userObject.getString("uid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (curUserID != null && curRecipientID != null) {

                        // show progressdialog
                        progressDialog = new ProgressDialog(thisContext);
                        progressDialog.setMessage(getString(R.string.requests_message_sending));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        try {
                            curRecipientID = URLEncoder.encode(curRecipientID, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // build post body
                        String postBody = "userid=" + curUserID + ",recipient=" + curRecipientID;
                        RESTInterface userRequest = new RESTInterface(thisContext, thisContext, "setUserConfirm");
                        userRequest.execute(new String[]{"setConfirmRequest.php", postBody});

                    } else {
                        Toast.makeText(thisContext, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        builder.setNegativeButton(getString(R.string.requests_deny_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                String curUID = null;
                if (userObject != null) {
                    try {
                        curUID = userObject.getString("uid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If the uid cannot be read, nothing is removed, but the activity still
                    // closes.
                    if (curUID != null) {
                        // delete content from requests
                        invitesHandler.deleteFromRequests(new String[]{curUID});
                    }

                    // finish activity
                    finish();
                }

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
