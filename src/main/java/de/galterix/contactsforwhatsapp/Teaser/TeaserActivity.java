/*
 * Shows the signed-in user's picture, name, current status text and interests, and lets the user
 * replace the picture or pick a preset status. A new picture comes from the camera (request code
 * 1) or the gallery (request code 2). It is scaled to 400 pixels wide, turned by its EXIF
 * orientation, JPEG-compressed, Base64-encoded and posted with the key "updateImage". Tapping a
 * preset row posts that status together with the stored interests under "updateTeaser". Both
 * uploads park the pending value in a field and show a non-cancelable progress dialog;
 * dataReceived dismisses it and stores and shows the value only when the server answers "OK".
 */
package de.galterix.contactsforwhatsapp.Teaser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.Images.AsyncImage;
import de.galterix.contactsforwhatsapp.Helper.Images.BigImageProvider;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeaserActivity extends Activity implements View.OnClickListener, RESTInterface.RESTInterfaceDelegate, AdapterView.OnItemClickListener{
    private ImageView userImageView;
    private TextView userNameTextView;
    private TextView teaserTextView;
    private ListView teaserListView;
    private Button editButton;

    private Button userImageButton;
    private RelativeLayout favoriteLayout;
    private TextView favoriteTextView;

    /**
     * The scaled picture waiting for the server's answer, kept so dataReceived can save and
     * display it only after an "OK"; it is not cleared afterwards.
     */
    private Bitmap imageToSave;
    /**
     * Shared by both uploads: each upload replaces this field with a new dialog, and dataReceived
     * dismisses whichever one was created last.
     */
    private ProgressDialog progressDialog;
    /**
     * The unencoded status text sent last, written to storage and shown by dataReceived on
     * success; an empty choice stays empty here even though "NULL" is sent.
     */
    private String teaserToSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teaser);

        userImageView = (ImageView)findViewById(R.id.teaserUserImageView);
        userNameTextView = (TextView)findViewById(R.id.teaserUserNameTextView);
        teaserTextView = (TextView)findViewById(R.id.teaserTeaserTextView);
        teaserListView = (ListView)findViewById(R.id.teaserListView);

        // The preset list is read once, when the adapter is built, so later changes to the stored
        // presets appear only after the activity is recreated.
        TeaserListAdapter teasersListAdapter = new TeaserListAdapter(this);
        teaserListView.setAdapter(teasersListAdapter);
        teaserListView.setOnItemClickListener(this);

        editButton = (Button)findViewById(R.id.teaserEditButton);
        editButton.setOnClickListener(this);

        userImageButton = (Button)findViewById(R.id.teaserUserImageButton);
        userImageButton.setOnClickListener(this);
        // Registering the button is what lets openContextMenu in onClick show the camera/gallery
        // choice on a plain tap as well as on a long press.
        registerForContextMenu(userImageButton);

        favoriteLayout = (RelativeLayout)findViewById(R.id.teaserFavoriteLayout);
        favoriteTextView = (TextView)findViewById(R.id.teaserFavoriteTextView);
        favoriteLayout.setVisibility(View.GONE);

        // The locally saved picture is shown at once, then AsyncImage is started for the same view
        // and image key with a server location built from the user ID.
        userImageView.setImageBitmap(AppHelper.loadImageFromFile(this, AppHelper.IMAGE_PROFILE));
        new AsyncImage(this, userImageView, AppHelper.IMAGE_PROFILE).execute("http://profiles.example/userimages/" + AppHelper.getUserID(this) + ".jpg");

        // The name stays empty when no user object is stored or it lacks a "name" entry; getString
        // throws JSONException in that case, and the exception is only logged.
        String userName = "";
        JSONObject userObject = AppHelper.getUserObject(this);
        if (userObject!=null){
            try {
                userName = userObject.getString("name");
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }

        userNameTextView.setText(userName);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reread on every resume, so a status or interests saved in TeaserEditActivity show up as
        // soon as the user returns here.
        String currentTeaser = AppHelper.getTeaser(this);
        teaserTextView.setText(currentTeaser);

        String interestString = AppHelper.getInterests(this);
        // Null or empty interests hide the favourite row; both branches set the text, so an
        // emptied value never leaves old text behind in the hidden view.
        if (interestString!=null && interestString.length()>0){
            favoriteTextView.setText(interestString);
            favoriteLayout.setVisibility(View.VISIBLE);
        }
        else{
            favoriteTextView.setText(interestString);
            favoriteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Sets AppHelper's override-filter flag to false each time this screen leaves the
        // foreground.
        AppHelper.setOverrideFilter(this,false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.teaser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        if (item.getItemId() == R.id.teaser_edit) {
            Intent editIntent = new Intent(this, TeaserEditActivity.class);
            startActivity(editIntent);
            returnValue = true;
        }
        else{
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onClick(View view) {
        if (view == editButton){
            Intent editIntent = new Intent(this, TeaserEditActivity.class);
            startActivity(editIntent);
        }
        else if (view == userImageButton){
            openContextMenu(userImageButton);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.profile_select_source));
        // Both entries carry the button's ID as their item ID, so onContextItemSelected tells them
        // apart only by comparing titles with the same string resources.
        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.profile_select_cam));
        menu.add(Menu.NONE, v.getId(), 0, getString(R.string.profile_select_gallery));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        boolean returnValue = true;

        // Titles are matched case-insensitively against the two resource strings; an item matching
        // neither returns false so the framework can pass it on.
        String curTitle = item.getTitle().toString();
        if (curTitle.equalsIgnoreCase(getString(R.string.profile_select_cam))){
            boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (hasCamera){
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its full-size picture to BigImageProvider's URI, while
                // onActivityResult reads bigImage.jpg from the app files directory, so both must
                // refer to the same file.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, BigImageProvider.CONTENT_URI);
                startActivityForResult(cameraIntent, 1);
            }
            else{
                Toast.makeText(getBaseContext(),getString(R.string.profile_error_missing_cam),Toast.LENGTH_LONG).show();
            }
        }
        else if (curTitle.equalsIgnoreCase(getString(R.string.profile_select_gallery))){
            Intent takePictureIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            takePictureIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            takePictureIntent.setType("image/*");
            // Starting an intent that no app can handle would throw ActivityNotFoundException, so
            // the picker is resolved first and a toast is shown instead.
            if (takePictureIntent.resolveActivity(getPackageManager())!=null){
                startActivityForResult(takePictureIntent, 2);
            }
            else{
                Toast.makeText(getBaseContext(),getString(R.string.profile_error_missing_gallery),Toast.LENGTH_LONG).show();
            }
        }
        else{
            returnValue = false;
        }

        return returnValue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Handle big image
        if (requestCode==1 && resultCode==RESULT_OK){
            // With EXTRA_OUTPUT set, the camera delivers the picture in the output file and not in
            // data, so the result is read back from disk.
            File out = new File(getFilesDir(), "bigImage.jpg");
            if (out.exists()) {
                Bitmap bigBitmap = BitmapFactory.decodeFile(out.getAbsolutePath());
                // The file path is passed so EXIF orientation comes from the original file. The
                // big bitmap is recycled only after the scaled copy exists, which is why
                // createBitmapForUpload never hands back the source object.
                Bitmap smallBitmap = createBitmapForUpload(bigBitmap, out.getPath());
                this.proceedUploadWithImage(smallBitmap);
                bigBitmap.recycle();
            }
            else{
                Toast.makeText(getApplicationContext(), getString(R.string.profile_error_missing_cam_fail), Toast.LENGTH_LONG).show();
            }
        }

        //Handle gallery file
        if (requestCode==2 && resultCode==RESULT_OK){
            // A null path from getPath for this URI means no EXIF is read, so the picture is
            // scaled but never turned.
            Uri imageUri = data.getData();
            Bitmap imageBitmap = null;
            try {
                imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A getBitmap failure is logged, leaves imageBitmap null and ends in the error toast.
            if (imageBitmap!=null){
                Bitmap smallBitmap = createBitmapForUpload(imageBitmap, getPath(imageUri));
                this.proceedUploadWithImage(smallBitmap);
                imageBitmap.recycle();
            }
            else{
                Toast.makeText(getApplicationContext(), getString(R.string.profile_error_missing_gallery_fail), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Compresses at JPEG quality 60 and Base64-encodes with DEFAULT flags, which wrap the text
     * into lines. Nothing is sent, and only a toast appears, when no user ID is stored.
     */
    private void proceedUploadWithImage(Bitmap curImage){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        curImage.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        String imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);

        String curUserID = AppHelper.getUserID(this);
        if (imageString!=null && curUserID!=null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.profile_dialog_title_image));
            progressDialog.setMessage(getString(R.string.profile_dialog_message_image));
            progressDialog.setCancelable(false);
            progressDialog.show();
            imageToSave = curImage;

            try {
                // UTF-8 is always supported in Java, so this catch is not expected to run; if it
                // did, the raw ID would be sent.
                curUserID = URLEncoder.encode(curUserID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String postBody = "userid=" + curUserID + ",image=" + imageString;
            // The third argument is the key RESTInterface passes back to dataReceived, which is
            // how this answer is told apart from a status upload.
            RESTInterface restInterface = new RESTInterface(this, this, "updateImage");
            restInterface.execute("updateProfile.php",postBody);
        }
        else {
            Toast.makeText(this, getString(R.string.profile_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scales to a width of exactly 400 and a proportional height, then turns the result by the
     * EXIF angle. For a 1200x1600 source, widthRatio = 400/1200*100 = 33.33 and newHeight =
     * 1600/100*33.33 = 533.3, so the result is 400x533. With ORIENTATION_ROTATE_90 it becomes
     * 533x400. A null path or an unreadable EXIF skips the rotation.
     */
    private Bitmap createBitmapForUpload(Bitmap sourceBitmap, String sourcePath){
        ExifInterface exifInterface= null;
        if (sourcePath!=null){
            try {
                exifInterface = new ExifInterface(sourcePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Bitmap returnBitmap = null;
        double wantedWidth = 400;
        double widthRatio = wantedWidth/sourceBitmap.getWidth()*100;
        double newHeight = ((double)sourceBitmap.getHeight()/100*widthRatio);
        // Scale to a width of 400 pixels, keeping the aspect ratio
        returnBitmap = Bitmap.createScaledBitmap(sourceBitmap,(int)Math.round(wantedWidth),(int)Math.round(newHeight),true);

        if (exifInterface!=null){
            // A missing orientation tag defaults to ORIENTATION_NORMAL, which maps to 0 degrees;
            // createBitmap with that identity matrix over the full size can hand back its input
            // unchanged.
            int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = exifToDegrees(rotation );
            Matrix matrix = new Matrix();
            matrix.preRotate(rotationInDegrees);
            returnBitmap = Bitmap.createBitmap(returnBitmap,0,0,returnBitmap.getWidth(),returnBitmap.getHeight(),matrix,true);
        }

        // A source already 400 pixels wide and not turned comes back as the source itself, which
        // the caller recycles.
        if (returnBitmap == sourceBitmap){
            returnBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
        }
        return returnBitmap;
    }

    /**
     * Only the three plain rotations map to an angle; every other orientation value, including the
     * mirrored ones, gives 0, so no turn is applied.
     */
    private int exifToDegrees(int exifOrientation){
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        return 0;
    }

    /**
     * Returns the file path column of the first row for a content Uri, so EXIF orientation can be
     * read from the file on disk; null when the provider gives no such row or column.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(this, uri, projection, null, null, null);
        // loadInBackground is called directly, so the query runs on the calling thread, here the
        // UI thread, before the path is read.
        Cursor cursor = loader.loadInBackground();
        String path = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path;
    }

    @Override
    public void dataReceived(String key, String result) {
        // The dialog is dismissed before the key is checked, so it closes whatever the answer is.
        if (progressDialog!=null) progressDialog.dismiss();
        if (key.equalsIgnoreCase("updateImage")){
            // The picture is saved under IMAGE_PROFILE and shown only when the server replies "OK"
            // (case-insensitive) and a pending picture exists; any other reply shows the generic
            // error toast.
            if (result.equalsIgnoreCase("OK") && imageToSave!=null){
                AppHelper.saveImageToFile(this, imageToSave,AppHelper.IMAGE_PROFILE);
                userImageView.setImageBitmap(imageToSave);
                Toast.makeText(this, getString(R.string.profile_image_upload_success), Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(this, getString(R.string.profile_error), Toast.LENGTH_LONG).show();
            }
        }
        else if(key.equalsIgnoreCase("updateTeaser")){
            // On success the chosen preset becomes the stored and displayed status; on failure the
            // previous status stays on screen.
            if (result.equalsIgnoreCase("OK")){
                AppHelper.setTeaser(this, teaserToSave);
                teaserTextView.setText(teaserToSave);
            }
            else{
                Toast.makeText(this,getString(R.string.teaser_error_connection),Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rows whose preset could not be read get no tag in getView, so tapping them shows the
        // connection error toast instead of sending anything.
        if (view.getTag()!=null && view.getTag() instanceof String){
            String newStatusString = (String)view.getTag();
            saveNewTeaser(newStatusString);
        }
        else{
            Toast.makeText(this,getString(R.string.teaser_error_connection),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the chosen preset with the currently stored interests unchanged, so picking a preset
     * never alters the interests. Nothing happens, not even a dialog, when no user ID is stored.
     */
    private void saveNewTeaser(String newTeaser){
        String curUserID = AppHelper.getUserID(this);
        if (curUserID!=null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.teaser_dialog_title));
            progressDialog.setMessage(getString(R.string.teaser_dialog_message));
            progressDialog.setCancelable(false);
            progressDialog.show();

            String curTeaser = newTeaser;
            teaserToSave = curTeaser;

            String curInterest = AppHelper.getInterests(this);
            if (curInterest==null) curInterest="";

            // Empty values are replaced by the literal word "NULL" before encoding, so the server
            // never receives an empty field; teaserToSave keeps the empty string.
            if (curTeaser.length()==0) curTeaser="NULL";
            if (curInterest.length()==0) curInterest="NULL";

            try {
                curTeaser = URLEncoder.encode(curTeaser, "UTF-8");
                curInterest = URLEncoder.encode(curInterest, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Fields are joined with commas after URL-encoding; the user ID is inserted as stored.
            String postBody = "userid=" + curUserID + ",teaser=" + curTeaser + ",interest=" + curInterest;
            RESTInterface restInterface = new RESTInterface(this, this, "updateTeaser");
            restInterface.execute("setTeaser.php",postBody);
        }
    }

    /*
    Teaser List Adapter
     */

    class TeaserListAdapter extends BaseAdapter implements ListAdapter {
        /**
         * Used only to reach the layout inflater for rows.
         */
        private Activity activity;
        private JSONArray teaserArray;

        private TeaserListAdapter(Activity curActivity) {
            activity=curActivity;
            teaserArray = AppHelper.getTeasers(TeaserActivity.this.getApplicationContext());
        }

        @Override
        public int getCount() {
            // One row per entry of the JSON array loaded in the constructor.
            return teaserArray.length();
        }

        public String getItem(int position)
        {
            // Returns null when the entry cannot be read as a string, for example when the
            // position is out of range; the JSONException is only logged.
            String returnString = null;
            try {
                returnString = teaserArray.getString(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnString;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused; the text is
            // stored as the row's tag so onItemClick can read the chosen preset from the clicked
            // view.
            View rootView = activity.getLayoutInflater().inflate(R.layout.row_teaser_select, null);
            String curString = getItem(position);
            if (curString!=null){
                TextView teaserText = (TextView)rootView.findViewById(R.id.teaserRowTextView);
                teaserText.setText(curString);
                rootView.setTag(curString);
            }

            return rootView;
        }
    }
}
