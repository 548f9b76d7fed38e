/*
 * Edits a search filter (sex, age range, country, city, interest) in one of two modes, picked by
 * the `filterState` intent extra: the default filter or the chat filter, each read and written
 * through `AppHelper`. `onCreate` loads the stored filter for the mode into the fields.
 * `changeFilter` builds a new JSON object from the fields, saves it to the matching store and
 * closes the screen; the OK menu item or the done action on the country field triggers it. The
 * location button starts a `LocationInterface` lookup whose result arrives in `locationParsed`.
 * `onClick` and that callback share `beforeParseCity` and `isCanceled` to restore or keep the city
 * text. A country picked in `CountrySelectActivity` comes back through `onActivityResult` into
 * `curCountryCode` and is shown by `onResume`.
 */
package de.galterix.contactsforwhatsapp.Filter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.LocationInterface;
import de.galterix.contactsforwhatsapp.R;
import de.galterix.contactsforwhatsapp.Register.CountrySelectActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends Activity implements TextView.OnEditorActionListener, View.OnClickListener, LocationInterface.LocationInterfaceDelegate, View.OnTouchListener {
    /**
     * Both states are compared to the intent extra ignoring case; any value other than "Chat" is
     * handled as the default filter.
     */
    public final static String FILTERSTATEDEFAULT = "Default";
    public final static String FILTERSTATECHAT = "Chat";
    
    private Spinner sexSpinner;
    private EditText fromText;
    private EditText toText;
    private EditText cityText;
    private EditText interestText;
    private EditText countryText;

    private ImageButton parseLocationButton;
    private Button parseCancelButton;
    private Button countrySelectButton;
    private ProgressBar progressBar;

    /**
     * Starts from `AppHelper`'s code, is replaced by the stored filter's country, then by a picker
     * result; it is lowercased when saved.
     */
    private String curCountryCode;

    private LocationInterface locationInterface;
    /**
     * Set by the cancel button so that a lookup still running when its result arrives does not
     * overwrite the city field.
     */
    private boolean isCanceled;
    private static final Integer COUNTRY_SELECT_REQUEST_CODE = 1;
    /**
     * City text saved when a lookup starts; it is put back on cancel or failure and updated after
     * a successful lookup.
     */
    private String beforeParseCity;
    private String curFilterState;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // possible states:
        // 1. default: change filter state
        // 2. chat: change chatfilter state
        curFilterState= FILTERSTATEDEFAULT;
        Intent openIntent = getIntent();
        if (openIntent != null) {
            String filterString = openIntent.getStringExtra("filterState");
            // Extras of two characters or fewer are ignored and the default state is kept; "Chat"
            // (4 characters) is accepted.
            if (filterString != null && filterString.length() > 2) {
                curFilterState= filterString;
            }
        }
        
        progressBar = (ProgressBar) findViewById(R.id.filterActivityIndicator);

        sexSpinner = (Spinner) findViewById(R.id.filterSexSpinner);
        fromText = (EditText) findViewById(R.id.filterAgeFromTextView);
        // Touching an age or city field clears it, as handled in `onTouch`.
        fromText.setOnTouchListener(this);

        toText = (EditText) findViewById(R.id.filterAgeToTextView);
        toText.setOnTouchListener(this);
        cityText = (EditText) findViewById(R.id.filterCityTextView);
        cityText.setOnTouchListener(this);

        interestText = (EditText) findViewById(R.id.filterInterestTextView);

        countryText = (EditText) findViewById(R.id.filterCountryTextView);
        // Only the country field saves on the keyboard's done action.
        countryText.setOnEditorActionListener(this);
        parseLocationButton = (ImageButton) findViewById(R.id.filterFindLocationButton);
        parseCancelButton = (Button) findViewById(R.id.filterParseCancelButton);
        parseCancelButton.setOnClickListener(this);
        parseLocationButton.setOnClickListener(this);
        countrySelectButton = (Button) findViewById(R.id.filterCountrySelectButton);
        countrySelectButton.setOnClickListener(this);

        // Cancel and progress stay hidden until a location lookup starts.
        parseCancelButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);

        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.flLightGreen), PorterDuff.Mode.MULTIPLY);

        locationInterface = new LocationInterface(this, this);
        isCanceled = false;

        List<String> sexList = new ArrayList<String>();
        sexList.add(getString(R.string.profile_male));
        sexList.add(getString(R.string.profile_female));
        // The order male, female, both must match the index mapping in the loading code below and
        // in `changeFilter` (0, 1, 2).
        sexList.add(getString(R.string.profile_both));

        sexSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sexList));

        String helperCountryCode = AppHelper.getCountryCode(this);
        if (helperCountryCode != null) {
            curCountryCode = helperCountryCode;
        }
        
        // Check which filter state we are working with
        JSONObject curFilterObj = AppHelper.getFilterObject(this);
        // In chat mode the chat filter is loaded and the sex, city, interest and location controls
        // are hidden, leaving the ages and country visible. The hidden fields are still filled
        // from the stored object and saved again in `changeFilter`.
        if (curFilterState.equalsIgnoreCase(FILTERSTATECHAT)) {
            setTitle(getString(R.string.title_activity_filter_chat));
            curFilterObj = AppHelper.getChatFilterObject(this);
            
            sexSpinner.setVisibility(View.GONE);
            cityText.setVisibility(View.GONE);
            interestText.setVisibility(View.GONE);
            parseCancelButton.setVisibility(View.GONE);
            parseLocationButton.setVisibility(View.GONE);

            progressBar.setVisibility(View.GONE);
        }
        
        if (curFilterObj != null) {
            try {
                // `getString` throws for any missing key and ends the loading there. Example: a
                // stored filter without `city` sets sex and ages, but leaves city, interest and
                // country as they were.
                if (curFilterObj.getString("sex").equalsIgnoreCase("male"))
                    sexSpinner.setSelection(0);
                else if (curFilterObj.getString("sex").equalsIgnoreCase("female"))
                    sexSpinner.setSelection(1);
                else
                    sexSpinner.setSelection(2);

                fromText.setText(curFilterObj.getString("agefrom"));
                toText.setText(curFilterObj.getString("ageto"));
                cityText.setText(curFilterObj.getString("city"));
                interestText.setText(curFilterObj.getString("interest"));

                String filterCountry = curFilterObj.getString("country");
                if (filterCountry != null) {
                    curCountryCode = filterCountry;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no stored filter the spinner shows "both".
            sexSpinner.setSelection(2);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // `onActivityResult` runs before `onResume`, so a country picked a moment ago is already
        // in `curCountryCode` when its name is shown here.
        if (curCountryCode != null && curCountryCode.length() > 0) {
            String countryName = AppHelper.getCountryNameFromCode(this, curCountryCode);
            if (countryName != null) {
                countryText.setText(countryName);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets `AppHelper`'s override-filter flag on every pause, including when the country
        // picker or location settings open on top of this screen.
        AppHelper.setOverrideFilter(this, false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnBool = true;

        if (item.getItemId() == R.id.filter_ok) {
            changeFilter();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            returnBool = super.onOptionsItemSelected(item);
        }

        return returnBool;
    }
    
    private void changeFilter() {
        String curSexString;
        if (sexSpinner.getSelectedItemPosition() == 0) {
            curSexString = "male";
        } else if (sexSpinner.getSelectedItemPosition() == 1) {
            curSexString = "female";
        } else {
            // "both" is stored as "nil". The age fields are stored exactly as typed, without any
            // check.
            curSexString = "nil";
        }

        JSONObject curUserObject = new JSONObject();

        try {
            curUserObject.put("agefrom", fromText.getText().toString());
            curUserObject.put("ageto", toText.getText().toString());
            // curCountryCode is null when neither AppHelper nor the stored filter supplied one;
            // the country is then saved empty, which the searches treat as not set.
            curUserObject.put("country", curCountryCode != null ? curCountryCode.toLowerCase() : "");
            curUserObject.put("city", cityText.getText().toString());
            curUserObject.put("sex", curSexString);
            curUserObject.put("interest", AppHelper.cleanInterests(interestText.getText().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Writes to the chat or the default store, matching the mode that chose which filter was
        // loaded in `onCreate`.
        if(curFilterState.equalsIgnoreCase(FILTERSTATECHAT)) {
            AppHelper.setChatFilterObject(this, curUserObject);
        } else {
            AppHelper.setFilterObject(this, curUserObject);
        }
        
        finish();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean returnBool = false;

        // Other editor actions return false, so the keyboard handles them normally.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            changeFilter();
            returnBool = true;
        }

        return returnBool;
    }

    @Override
    public void onClick(View view) {
        if (view == parseLocationButton) {
            // When GPS is off, only the location settings open; the user has to tap again after
            // coming back to start the lookup.
            if (!locationInterface.isGPSEnabled()) {
                Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(callGPSSettingIntent);
            } else {
                parseCancelButton.setVisibility(View.VISIBLE);
                // The current city is saved before the field is cleared, so cancel or failure can
                // restore it.
                beforeParseCity = cityText.getText().toString();
                cityText.setHint(getString(R.string.profile_city_hint_parsing));
                cityText.setText(null);
                progressBar.setVisibility(View.VISIBLE);
                parseLocationButton.setVisibility(View.INVISIBLE);
                // Cleared for each new lookup so that its result is applied.
                isCanceled = false;
                locationInterface.parseLocation();
            }
        } else if (view == parseCancelButton) {
            // Only the interface is reset; the running lookup is left to finish, and `isCanceled`
            // makes `locationParsed` leave the city alone.
            parseCancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            parseLocationButton.setVisibility(View.VISIBLE);
            cityText.setHint(getString(R.string.filter_city_hint));
            cityText.setText(beforeParseCity);
            isCanceled = true;
        } else if (view == countrySelectButton) {
            Intent countrySelectIntent = new Intent(this, CountrySelectActivity.class);
            startActivityForResult(countrySelectIntent, COUNTRY_SELECT_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result with a non-empty code changes the country; backing out of the picker
        // keeps the previous one.
        if (requestCode == COUNTRY_SELECT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String selectedCountryCode = data.getStringExtra("countryCode");
            if (selectedCountryCode != null && selectedCountryCode.length() > 0) {
                curCountryCode = selectedCountryCode;
            }
        }
    }

    @Override
    public void locationParsed(JSONObject parsedLocation) {
        // Hidden on every result, since the lookup is over either way.
        parseCancelButton.setVisibility(View.GONE);
        cityText.setHint(getString(R.string.filter_city_hint));

        // On failure the progress bar is hidden, the location button comes back with the
        // location-off icon, and the city typed before is put back.
        if (parsedLocation == null) {
            progressBar.setVisibility(View.INVISIBLE);
            parseLocationButton.setVisibility(View.VISIBLE);
            cityText.setText(beforeParseCity);
            parseLocationButton.setImageResource(R.drawable.ic_action_location_off);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            parseLocationButton.setVisibility(View.VISIBLE);

            String curCity = null;

            try {
                curCity = parsedLocation.getString("locality");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // After a cancel the city keeps the value the cancel restored.
            if (!isCanceled) {
                if (curCity != null) {
                    cityText.setText(curCity);
                    // Updates the saved city so that a later failed lookup restores the found city
                    // and not the older text.
                    beforeParseCity = cityText.getText().toString();
                } else {
                    // A result without `locality` is treated like a failure: the old city comes
                    // back and the location-off icon is shown.
                    cityText.setText(beforeParseCity);
                    parseLocationButton.setImageResource(R.drawable.ic_action_location_off);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Each touch event on these fields clears the text, including text the user has just
        // typed.
        if (view == fromText || view == toText || view == cityText) {
            if (view instanceof EditText) {
                ((EditText) view).setText("");
            }
        }
        // Returning false lets the field still handle the touch itself, for focus and the cursor.
        return false;
    }
}
