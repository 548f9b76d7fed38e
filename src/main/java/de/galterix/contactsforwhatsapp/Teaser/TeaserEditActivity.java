/*
 * Lets the user edit the status text and the interests, each with a live remaining-characters
 * counter based on a limit of 100, and send both to the server. Saving starts either from the
 * menu's OK item or from the keyboard's Done action on the interests field. The post uses the key
 * "updateTeaser", with empty values sent as "NULL". dataReceived stores both values locally and
 * closes the screen only on an "OK" reply; otherwise it shows an error and keeps the edits.
 */
package de.galterix.contactsforwhatsapp.Teaser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TeaserEditActivity extends Activity implements TextView.OnEditorActionListener, RESTInterface.RESTInterfaceDelegate {
    private EditText teaserText;
    private TextView teaserCount;
    private EditText interestText;
    private TextView interestCount;
    /**
     * The limits only feed the counters, which show limit minus current length; for example, 37
     * typed characters show 63.
     */
    private int teaserCharacterLimit;
    private int interestCharacterLimit;
    private ProgressDialog progressDialog;
    /**
     * Hold the values exactly as they will be stored locally: the typed status and the cleaned
     * interests, not the "NULL"-replaced, URL-encoded forms that are sent.
     */
    private String teaserToSave;
    private String interestToSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teaser_edit);

        teaserCharacterLimit = 100;
        interestCharacterLimit = 100;

        teaserText = (EditText)findViewById(R.id.teaserEditTeaserTextView);
        teaserCount = (TextView) findViewById(R.id.teaserEditTeaserCountTextView);
        interestText = (EditText)findViewById(R.id.teaserEditInterestTextView);
        interestCount = (TextView) findViewById(R.id.teaserEditInterestCountTextView);
        interestText.setOnEditorActionListener(this);

        teaserText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int textLength = editable.toString().length();
                teaserCount.setText(String.valueOf(teaserCharacterLimit-textLength));
            }
        });

        interestText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int textLength = editable.toString().length();
                interestCount.setText(String.valueOf(interestCharacterLimit-textLength));
            }
        });

        String currentTeaser = AppHelper.getTeaser(this);
        // A stored status equal to the placeholder string (case-insensitive) leaves the field
        // empty.
        if (!currentTeaser.equalsIgnoreCase(getString(R.string.teaser_null_teaser))){
            teaserText.setText(currentTeaser);
        }
        // The watchers already update the counter when setText runs, but a field left empty never
        // fires a change, so the counter is set explicitly here.
        teaserCount.setText(String.valueOf(teaserCharacterLimit - teaserText.getText().toString().length()));

        String currentInterest = AppHelper.getInterests(this);
        // Null interests are treated like the placeholder string, so the field stays empty.
        if (currentInterest==null) currentInterest = getString(R.string.teaser_null_interest);
        if (!currentInterest.equalsIgnoreCase(getString(R.string.teaser_null_interest))){
            interestText.setText(currentInterest);
        }
        interestCount.setText(String.valueOf(interestCharacterLimit - interestText.getText().toString().length()));

        // Asks for the keyboard to be shown on entry; onPause hides it again through
        // closeKeyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onPause(){
        super.onPause();
        closeKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.teaser_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        if (item.getItemId() == R.id.teaser_edit_ok) {
            saveNewTeaser();
            returnValue = true;
        }
        else{
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    private void closeKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields' window tokens are passed, so the keyboard is dismissed whichever field had
        // focus.
        inputManager.hideSoftInputFromWindow(teaserText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputManager.hideSoftInputFromWindow(interestText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean returnValue = false;
        // Only the Done action saves; other actions return false so the editor's default handling
        // still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE){
            saveNewTeaser();
            returnValue = true;
        }
        return returnValue;
    }

    private void saveNewTeaser(){
        String curUserID = AppHelper.getUserID(this);
        if (curUserID!=null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.teaser_dialog_title));
            progressDialog.setMessage(getString(R.string.teaser_dialog_message));
            progressDialog.setCancelable(false);
            progressDialog.show();

            String curTeaser = teaserText.getText().toString();
            teaserToSave = curTeaser;

            // Interests pass through AppHelper.cleanInterests before sending and storing, while
            // the status text is sent exactly as typed.
            String curInterest = AppHelper.cleanInterests(interestText.getText().toString());
            interestToSave = curInterest;

            if (curTeaser.length()==0) curTeaser="NULL";
            if (curInterest.length()==0) curInterest="NULL";

            try {
                curTeaser = URLEncoder.encode(curTeaser, "UTF-8");
                curInterest = URLEncoder.encode(curInterest, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String postBody = "userid=" + curUserID + ",teaser=" + curTeaser + ",interest=" + curInterest;
            RESTInterface restInterface = new RESTInterface(this, this, "updateTeaser");
            restInterface.execute("setTeaser.php",postBody);
        }
    }

    @Override
    public void dataReceived(String key, String result) {
        if (progressDialog!=null) progressDialog.dismiss();
        if (key.equalsIgnoreCase("updateTeaser")){
            // On "OK" both values are written locally and the screen finishes, so TeaserActivity's
            // onResume reads and shows them.
            if (result.equalsIgnoreCase("OK")){
                AppHelper.setTeaser(this, teaserToSave);
                AppHelper.setInterests(this, interestToSave);
                finish();
            }
            else{
                Toast.makeText(this,getString(R.string.teaser_error_connection),Toast.LENGTH_LONG).show();
            }
        }
    }
}
