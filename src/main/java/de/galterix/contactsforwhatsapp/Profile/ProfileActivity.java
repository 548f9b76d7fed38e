/*
 * Lets the user create or edit a profile (name, age, city, sex) and a profile picture, and sends
 * both to a server. onCreate fills the form from the user object stored by AppHelper, or treats
 * the screen as a registration when none is stored. Submitting through the menu check item or the
 * keyboard Done action runs changeProfile, which validates the fields and posts them with
 * RESTInterface. Choosing the camera or gallery picks an image, createBitmapForUpload scales and
 * rotates it, and proceedUploadWithImage posts it. Both requests answer in dataReceived, which
 * keeps the pending userToSave or imageToSave locally only when the server replies OK. The
 * location button asks LocationInterface for the current city, which arrives in locationParsed; a
 * cancel button restores the earlier text.
 */
package de.galterix.contactsforwhatsapp.Profile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.Images.AsyncImage;
import de.galterix.contactsforwhatsapp.Helper.Images.BigImageProvider;
import de.galterix.contactsforwhatsapp.Helper.LocationInterface;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, editor, REST and location delegate, so every callback lands in this one
 * object and shares its fields.
 */
public class ProfileActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, RESTInterface.RESTInterfaceDelegate, LocationInterface.LocationInterfaceDelegate {

    private ImageView userImage;
    private EditText userAge, userName, userCity;
    private RadioGroup userSex;
    private RadioButton sexMale, sexFemale;
    private Button addImageButton;
    private ProgressDialog progressDialog;
    /**
     * Profile built by the last changeProfile call; it is written to local storage in dataReceived
     * only after the server accepts it.
     */
    private JSONObject userToSave;
    /**
     * Scaled bitmap of the last image upload; it is saved and shown only after an OK reply.
     */
    private Bitmap imageToSave;
    private ProgressBar progressBar;
    private ImageButton parseLocationButton;
    private LocationInterface locationInterface;
    /**
     * City text from before a location lookup started. It is restored on cancel or failure, and
     * replaced when a lookup yields a city.
     */
    private String beforeParseCity;
    private Button parseCancelButton;
    /**
     * Set by the cancel button so that a lookup which still finishes later leaves the restored
     * city text untouched.
     */
    private boolean isCanceled;
    /**
     * True when no user object was stored at start. In that case back is blocked, the up arrow is
     * hidden, and a successful save also marks the user as logged in.
     */
    private Boolean isRegisterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare views
        setContentView(R.layout.activity_profile);
        progressBar = (ProgressBar) findViewById(R.id.profileActivityIndicator);
        userImage = (ImageView) findViewById(R.id.profileImageView);
        userSex = (RadioGroup) findViewById(R.id.profileRadioButtonGroupSex);
        sexMale = (RadioButton) findViewById(R.id.profileRadioButtonMale);
        sexFemale = (RadioButton) findViewById(R.id.profileRadioButtonFemale);
        userAge = (EditText) findViewById(R.id.profileAgeEditText);
        userName = (EditText) findViewById(R.id.profileNameEditText);
        userCity = (EditText) findViewById(R.id.profileCityEditText);
        userCity.setOnEditorActionListener(this);
        addImageButton = (Button) findViewById(R.id.profileAddImageButton);
        addImageButton.setOnClickListener(this);
        parseLocationButton = (ImageButton) findViewById(R.id.profileFindLocationButton);
        parseCancelButton = (Button) findViewById(R.id.profileParseCancelButton);
        parseCancelButton.setOnClickListener(this);
        parseLocationButton.setOnClickListener(this);
        // The add-image button opens this menu from onClick, so it must be registered for context
        // menus here.
        this.registerForContextMenu(addImageButton);
        parseCancelButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.flLightGreen), PorterDuff.Mode.MULTIPLY);
        // Given this activity as both context and delegate, so lookup results arrive in
        // locationParsed.
        locationInterface = new LocationInterface(this, this);
        isCanceled = false;

        // Paint Views
        isRegisterView = true;
        // A stored user object means an existing profile is being edited; its absence means a
        // first registration.
        if (AppHelper.getUserObject(this) != null) {
            isRegisterView = false;

            try {
                JSONObject curUserObj = AppHelper.getUserObject(this);
                userName.setText(curUserObj.getString("name"));

                // Only the words male or female, in any case, check a button; any other stored
                // value leaves sex unselected, and changeProfile will then ask for it.
                if (curUserObj.getString("sex").equalsIgnoreCase("male")) {
                    sexMale.setChecked(true);
                } else if (curUserObj.getString("sex").equalsIgnoreCase("female")) {
                    sexFemale.setChecked(true);
                }

                userAge.setText(curUserObj.getString("age"));
                userCity.setText(curUserObj.getString("city"));

            } catch (JSONException e) {
                // getString throws on a missing key, so filling stops there and the later fields
                // stay empty.
                e.printStackTrace();
            }

        } else {

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        // Show the keyboard on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Load profile image
        userImage.setImageBitmap(AppHelper.loadImageFromFile(this, AppHelper.IMAGE_PROFILE));
        // The cached file is shown first; AsyncImage is then given the same view and the
        // IMAGE_PROFILE key to fetch the server copy for this user ID.
        new AsyncImage(this, userImage, AppHelper.IMAGE_PROFILE).execute("http://profile-server.example/userimages/" + AppHelper.getUserID(this) + ".jpg");
    }


    // Menu inflate
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The check item submits the form; every other item, including the up arrow, goes to the
        // default handling.
        if (item.getItemId() == R.id.profile_ok) {
            changeProfile();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // LifeCycle methods
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard before the screen is left and clears the override filter flag in
        // AppHelper.
        this.closeKeyboard();
        AppHelper.setOverrideFilter(this, false);
    }

    @Override
    public void onBackPressed() {
        // During registration back does nothing, so the user cannot leave without saving a
        // profile.
        if (!isRegisterView) {
            super.onBackPressed();
        }
    }

    /* update the profile */
    private void changeProfile() {

        // If age or name or city is to short
        if (userAge.getText().toString().length() < 1) {
            // Checks run in the order age, name, city, sex, and only the first failure is
            // reported. Age needs one character, name and city need three, counted on the raw text
            // without trimming.
            Toast.makeText(this, getString(R.string.profile_error_missing_age), Toast.LENGTH_LONG).show();
        } else if (userName.getText().toString().length() < 3) {
            Toast.makeText(this, getString(R.string.profile_error_missing_name), Toast.LENGTH_LONG).show();
        } else if (userCity.getText().toString().length() < 3) {
            Toast.makeText(this, getString(R.string.profile_error_missing_city), Toast.LENGTH_LONG).show();
        } else {
            // Get Sex
            int selectedSexID = userSex.getCheckedRadioButtonId();

            // getCheckedRadioButtonId returns -1 when no button is checked.
            if (selectedSexID < 0) {
                Toast.makeText(this, getString(R.string.profile_error_missing_sex), Toast.LENGTH_LONG).show();
            } else {
                RadioButton curSexButton = (RadioButton) findViewById(selectedSexID);
                String curSexString = "male";

                // The sex is read from the button tag, not its label: tag 1 means female and any
                // other tag means male.
                if (curSexButton.getTag().equals("1")) {
                    curSexString = "female";
                }

                // Create JSONDict
                JSONObject curUserObject = new JSONObject();
                try {
                    curUserObject.put("age", userAge.getText().toString());
                    curUserObject.put("name", userName.getText().toString());
                    curUserObject.put("city", userCity.getText().toString());
                    curUserObject.put("sex", curSexString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without a stored user ID nothing is sent and a generic error is shown.
                String curUserID = AppHelper.getUserID(this);

                if (curUserID != null) {
                    // Create dialog
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(getString(R.string.profile_dialog_title));
                    progressDialog.setMessage(getString(R.string.profile_dialog_message));
                    // The user cannot dismiss the dialog; dataReceived closes it when the request
                    // answers.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Held until the reply, so only a confirmed profile is stored locally.
                    userToSave = curUserObject;

                    // Create PostBody
                    String curUserName = userName.getText().toString();
                    String curUserAge = userAge.getText().toString();
                    String curUserCity = userCity.getText().toString();

                    // Each value is URL-encoded, which also turns commas into %2C so they cannot
                    // be mistaken for the field separators below.
                    try {
                        curUserID = URLEncoder.encode(curUserID, "UTF-8");
                        curUserName = URLEncoder.encode(curUserName, "UTF-8");
                        curUserAge = URLEncoder.encode(curUserAge, "UTF-8");
                        curUserCity = URLEncoder.encode(curUserCity, "UTF-8");
                        curSexString = URLEncoder.encode(curSexString, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Fields are joined as key=value pairs separated by commas. Example: user 42,
                    // name A B, age 30, city Bonn, female gives
                    // userid=42,name=A+B,age=30,city=Bonn,sex=female.
                    String postBody = "userid=" + curUserID + ",name=" + curUserName + ",age=" + curUserAge + ",city=" + curUserCity + ",sex=" + curSexString;

                    // Start REST Interface
                    RESTInterface restInterface = new RESTInterface(this, this, "updateProfile");
                    // dataReceived matches on the type string updateProfile to handle this reply
                    // apart from an image upload.
                    restInterface.execute("updateProfile.php", postBody);
                } else {
                    Toast.makeText(this, getString(R.string.profile_error), Toast.LENGTH_LONG).show();
                }
            }

        }

    }

    @Override
    public void onClick(View view) {

        if (view == addImageButton) {
            // A tap opens the same source menu that a long press would.
            openContextMenu(addImageButton);
        } else if (view == parseLocationButton) {

            // With location services off, the user is sent to the system settings instead and no
            // lookup starts.
            if (!locationInterface.isGPSEnabled()) {
                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            } else {
                parseCancelButton.setVisibility(View.VISIBLE);
                // Saves the current city and clears the field so the parsing hint shows while the
                // lookup runs.
                beforeParseCity = userCity.getText().toString();
                userCity.setHint(getString(R.string.profile_city_hint_parsing));
                userCity.setText(null);
                progressBar.setVisibility(View.VISIBLE);
                parseLocationButton.setVisibility(View.INVISIBLE);
                // Reset so that a result from this new lookup is applied.
                isCanceled = false;

                locationInterface.parseLocation();
            }

        } else if (view == parseCancelButton) {
            parseCancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            parseLocationButton.setVisibility(View.VISIBLE);
            userCity.setHint(getString(R.string.profile_city_hint));
            userCity.setText(beforeParseCity);

            // The lookup itself keeps running; this flag makes locationParsed keep the restored
            // text.
            isCanceled = true;
        }

    }

    // Context menu methods
    // Create the basics
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.profile_select_source));
        // Both items use the button's ID as their item ID, so onContextItemSelected tells them
        // apart by title.
        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.profile_select_cam));
        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.profile_select_gallery));
    }

    // Switch btw cam and gallery
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        super.onContextItemSelected(item);
        String curTitle = item.getTitle().toString();

        // Titles are compared with the same localized strings that were used to build the menu.
        if (curTitle.equalsIgnoreCase(getString(R.string.profile_select_cam))) {

            // Start cam
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full-size photo to the BigImageProvider URI; request code
                // 1 marks this result.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, BigImageProvider.CONTENT_URI);
                startActivityForResult(cameraIntent, 1);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.profile_error_missing_cam), Toast.LENGTH_LONG).show();
            }

        } else if (curTitle.equalsIgnoreCase(getString(R.string.profile_select_gallery))) {

            // Start gallery
            Intent takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            takePictureIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            takePictureIntent.setType("image/*");

            // Request code 2 marks a gallery pick; resolveActivity checks that some app can handle
            // it.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, 2);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.profile_error_missing_gallery), Toast.LENGTH_LONG).show();
            }
        } else {
            handled = false;
        }

        return handled;
    }

    // Handle Activity Results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Upload camera image (only if it was taken successfully)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The photo is read back from bigImage.jpg in the app files directory, and that path
            // also serves as the EXIF source for rotation.
            File out = new File(getFilesDir(), "bigImage.jpg");

            if (out.exists()) {
                Bitmap bigBitmap = BitmapFactory.decodeFile(out.getAbsolutePath());
                proceedUploadWithImage(createBitmapForUpload(bigBitmap, out.getPath()));
                // The full-size bitmap is released right away. This is possible because
                // createBitmapForUpload always returns a separate bitmap, which stays usable as
                // imageToSave.
                bigBitmap.recycle();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.profile_error_missing_cam_fail), Toast.LENGTH_LONG).show();
            }

        }

        // get image if available
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            Bitmap imageBitmap = null;

            try {
                imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (imageBitmap != null) {
                // getPath gives null when the image has no MediaStore DATA column; the image is
                // then uploaded without the orientation correction.
                proceedUploadWithImage(createBitmapForUpload(imageBitmap, getPath(imageUri)));
                imageBitmap.recycle();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.profile_error_missing_gallery_fail), Toast.LENGTH_LONG).show();
            }
        }

    }

    // Upload images
    private void proceedUploadWithImage(Bitmap curImage) {

        // Compress Image for upload
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG at quality 60 keeps the upload small. The Base64 text contains no commas, so it
        // cannot break the comma-separated body.
        curImage.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        String imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);

        // Start Progress Dialog
        String curUserID = AppHelper.getUserID(this);

        // Without a user ID no upload starts and the image is dropped with a generic error.
        if (imageString != null && curUserID != null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.profile_dialog_title_image));
            progressDialog.setMessage(getString(R.string.profile_dialog_message_image));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Prepare for storage on success
            imageToSave = curImage;

            // Concat Post String
            try {
                curUserID = URLEncoder.encode(curUserID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The image follows the user ID as a second comma-separated field. It goes to the same
            // script as profile updates, tagged updateImage for dataReceived.
            String postBody = "userid=" + curUserID + ",image=" + imageString;

            // Send to Server
            RESTInterface restInterface = new RESTInterface(this, this, "updateImage");
            restInterface.execute("updateProfile.php", postBody);
        } else {
            Toast.makeText(this, getString(R.string.profile_error), Toast.LENGTH_LONG).show();
        }

    }

    private Bitmap createBitmapForUpload(Bitmap sourceBitmap, String sourcePath) {
        // EXIF data is read only when a file path is known; without one, or when the file cannot
        // be read, no rotation is applied.
        ExifInterface exifInterface = null;
        if (sourcePath != null) {
            try {
                exifInterface = new ExifInterface(sourcePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Scale to a fixed width, keeping the aspect ratio
        double wantedWidth = 400.0;
        // widthRatio is the target width as a percentage of the source width, and the height is
        // scaled by it. Example: 1600 by 1200 gives 400/1600*100 = 25, then 1200/100*25 = 300, so
        // a 400 by 300 bitmap; a 200 by 100 source is enlarged to 400 by 200.
        double widthRatio = wantedWidth / sourceBitmap.getWidth() * 100.0;
        double newHeight = sourceBitmap.getHeight() / 100.0 * widthRatio;

        // Scale Image
        Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap,
                (int) Math.round(wantedWidth),
                (int) Math.round(newHeight), true);

        if (exifInterface != null) {
            // Get Orientation
            int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // A missing orientation tag counts as normal, which gives zero degrees.
            int rotationInDegrees = exifToDegrees(rotation);

            // Proceed
            Matrix matrix = new Matrix();

            matrix.preRotate(rotationInDegrees);
            // Rotating by 90 or 270 degrees swaps the sides, so a 400 by 300 image becomes 300 by
            // 400 and its width is no longer 400.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // A source already 400 pixels wide and not turned comes back as the source itself.
        if (bitmap == sourceBitmap) {
            // Copying makes the result a distinct object. Callers recycle the source right after
            // the upload starts, while imageToSave keeps the result.
            bitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
        }

        return bitmap;
    }

    /**
     * Maps the three plain rotation values of the EXIF orientation tag to degrees; every other
     * value, including the mirrored ones, gives 0.
     */
    private int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }

    // Get Path from URI
    private String getPath(Uri uri) {
        // Asks the content provider only for the file path column of this image.
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, uri, projection, null, null, null);
        // loadInBackground is called directly, so the query runs on the current thread without
        // starting the loader.
        Cursor cursor = loader.loadInBackground();
        String path = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // The path stays null when the column is absent or the cursor has no rows.
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path;
    }

    /* Close Keyboard */
    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for each field's window token in turn, whichever field has focus.
        inputManager.hideSoftInputFromWindow(userAge.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputManager.hideSoftInputFromWindow(userName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputManager.hideSoftInputFromWindow(userCity.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void dataReceived(String type, String data) {

        // Both request types share one progress dialog, which is closed first whatever the reply.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }


        if (type.equalsIgnoreCase("updateProfile")) {

            // Only a reply equal to OK, in any case, counts as success; anything else shows the
            // generic error and keeps the activity open for another try.
            if (data.equalsIgnoreCase("OK") && userToSave != null) {

                // Store the user object locally
                AppHelper.setUserObject(this, userToSave);

                // Mark the registration as done
                if (isRegisterView) {
                    // Only a first registration marks the user as logged in; an edit just stores
                    // the object.
                    AppHelper.setLoggedIn(this);
                }

                // Close activity
                finish();
            } else {
                Toast.makeText(this, getString(R.string.profile_error), Toast.LENGTH_LONG).show();
            }

        } else if (type.equalsIgnoreCase("updateImage")) {

            // On success the uploaded bitmap becomes the cached profile image and replaces the
            // picture on screen.
            if (data.equalsIgnoreCase("OK") && imageToSave != null) {

                // Save
                AppHelper.saveImageToFile(this, imageToSave, AppHelper.IMAGE_PROFILE);
                userImage.setImageBitmap(imageToSave);
                Toast.makeText(this, getString(R.string.profile_image_upload_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.profile_error), Toast.LENGTH_LONG).show();
            }

        }

    }

    @Override
    public void locationParsed(JSONObject parsedLocation) {
        // The cancel button and the parsing hint go away whatever the outcome.
        parseCancelButton.setVisibility(View.GONE);
        userCity.setHint(getString(R.string.profile_city_hint));

        // A null result restores the earlier text and switches the button to the location-off
        // icon.
        if (parsedLocation == null) {
            progressBar.setVisibility(View.INVISIBLE);
            parseLocationButton.setVisibility(View.VISIBLE);
            userCity.setText(beforeParseCity);
            parseLocationButton.setImageResource(R.drawable.ic_action_location_off);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            parseLocationButton.setVisibility(View.VISIBLE);

            String curCity = null;

            try {
                // getString throws when locality is missing, which leaves curCity null.
                curCity = parsedLocation.getString("locality");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // After a cancel the restored text is kept and the looked-up city is ignored.
            if (!isCanceled) {

                if (curCity != null) {
                    userCity.setText(curCity);
                    // The new city becomes the text to restore on a later cancel.
                    beforeParseCity = userCity.getText().toString();
                } else {
                    userCity.setText(beforeParseCity);
                    parseLocationButton.setImageResource(R.drawable.ic_action_location_off);
                }

            }

        }

    }

    // Override keyboard done
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        // Only the city field has this listener, so Done there submits the whole form, like the
        // menu check item.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            changeProfile();
            handled = true;
        }
        return handled;
    }
}
