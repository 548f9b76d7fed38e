/*
 * Shows the country list from AppHelper.getCountrysArray and narrows it as the user types, then
 * returns the tapped country's ISO code to the caller. On every edit the text watcher builds a new
 * filtered JSONArray from the full countrysArray and hands it to the adapter, which holds only the
 * subset on screen. getView stores each row's JSONObject as the row view's tag, and onItemClick
 * reads that tag back, so selection works on whatever subset is shown. The adapter highlights the
 * row whose code matches the stored country code.
 */
package de.galterix.contactsforwhatsapp.Register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launched for a result: it finishes with RESULT_OK and a "countryCode" extra, or with
 * RESULT_CANCELED when the tapped row's object has no "code".
 */
public class CountrySelectActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * The full, unfiltered list. Every search filters from it, so deleting characters widens the
     * result again.
     */
    private JSONArray countrysArray;

    private ListView countryListView;

    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_select);

        searchText = (EditText) findViewById(R.id.countrySearchEditText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The result is rebuilt from scratch on each change. An empty query matches every
                // entry, because every string contains the empty string.
                JSONArray newFilteredArray = new JSONArray();
                for (int i=0; i<countrysArray.length(); i++) {


                    JSONObject curJson = null;
                    String jsonCountryName = null;
                    String jsonCountryCode = null;
                    try {
                        curJson = countrysArray.getJSONObject(i);
                        if (curJson != null) {
                            jsonCountryName = curJson.getString("name");
                            jsonCountryCode = curJson.getString("dial_code");
                            if (jsonCountryCode != null) {
                                // Dial codes are reduced to bare digits, e.g. "+1 684" becomes
                                // "1684", so a query of "168" matches that entry.
                                jsonCountryCode = jsonCountryCode.replace("+", "");
                                jsonCountryCode = jsonCountryCode.replace(" ", "");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Name matching ignores case. Code matching compares the query as typed
                    // against the digit-only code.
                    if ((jsonCountryName.toLowerCase().contains(editable.toString().toLowerCase())) || (jsonCountryCode.contains(editable.toString()))) {
                        newFilteredArray.put(curJson);
                    }
                }


                // The list keeps its one adapter and only its data array is swapped;
                // notifyDataSetChanged inside changeFilteredArray redraws the rows.
                CountryListAdapter curListAdapter = (CountryListAdapter) countryListView.getAdapter();
                curListAdapter.changeFilteredArray(newFilteredArray);
            }
        });


        countryListView = (ListView) findViewById(R.id.countrListView);
        countryListView.setOnItemClickListener(this);

        // The adapter starts with the whole array as its visible subset.
        this.countrysArray = AppHelper.getCountrysArray(this);
        countryListView.setAdapter(new CountryListAdapter(this, this.countrysArray));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard opened for the search field before the activity leaves the
        // screen.
        closeKeyboard();
    }

    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS does not hide a keyboard that was forced open.
        inputManager.hideSoftInputFromWindow(searchText.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // getView set this tag to the row's country object. A row built from a null item carries
        // no tag, and a tap on it is ignored.
        JSONObject curItemObject = (JSONObject) view.getTag();
        if (curItemObject != null) {

            String curCountryIso = null;
            try {
                curCountryIso = curItemObject.getString("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent resultIntent = new Intent();
            // Without an ISO code the caller is told the selection was cancelled. Either way the
            // activity closes.
            if (curCountryIso != null) {
                resultIntent.putExtra("countryCode", curCountryIso);
                setResult(Activity.RESULT_OK, resultIntent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }

            finish();
        }
    }

    /*************************************************************************************************/
    /*******************************************List Adapter******************************************/
    /*************************************************************************************************/

    class CountryListAdapter extends BaseAdapter implements ListAdapter {

        private Activity activity;

        /**
         * The subset currently shown. getCount, getItem and getView all index into it, so
         * positions refer to the filtered list, not the full one.
         */
        private JSONArray filteredArray;

        private String currentISO;

        private CountryListAdapter(Activity activity, JSONArray filteredArray ) {
            this.activity = activity;
            this.filteredArray = filteredArray;
            // Read once at construction. The row whose "code" equals it, ignoring case, is drawn
            // highlighted.
            this.currentISO = AppHelper.getCountryCode(activity);
        }

        public void changeFilteredArray(JSONArray newFilteredArray) {
            this.filteredArray = newFilteredArray;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filteredArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            JSONObject jsonObject = null;
            try {
                // A position outside the array or a non-object entry throws here and yields null,
                // which getView renders as a blank row without a tag.
                jsonObject = filteredArray.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the current subset, so the same country gets a different id
            // after filtering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            View view = activity.getLayoutInflater().inflate(R.layout.row_country_select, null);

            JSONObject curObject = getItem(position);

            ImageView countrySelectIndicator = (ImageView) view.findViewById(R.id.countrySelectSelectedRowIndicator);
            // Rows start unhighlighted. Only the matching country below switches on the indicator,
            // bold weight and colours.
            countrySelectIndicator.setVisibility(View.INVISIBLE);

            if (curObject != null) {

                TextView countryNameText = (TextView) view.findViewById(R.id.countrySelectRowCountryTextView);
                countryNameText.setTypeface(null, Typeface.NORMAL);

                TextView countryCodeText = (TextView) view.findViewById(R.id.countrySelectRowNumberTextView);

                String countryNameString = null;
                String countryCodeString = null;
                String countryIsoString = null;

                // If one key is missing, the later getString calls are skipped. Those values stay
                // null and their TextViews keep the layout's text.
                try {
                    countryNameString = curObject.getString("name");
                    countryCodeString = curObject.getString("dial_code");
                    countryIsoString = curObject.getString("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (countryNameString != null) {
                    countryNameText.setText(countryNameString);
                }

                if (countryCodeString != null) {
                    countryCodeText.setText(countryCodeString);
                }


                if ((countryIsoString != null) && (countryIsoString.equalsIgnoreCase(this.currentISO))) {
                    countryNameText.setTypeface(null, Typeface.BOLD);
                    countryNameText.setTextColor(getResources().getColor(R.color.flLightBlue));
                    countryCodeText.setTextColor(getResources().getColor(R.color.flLightBlue));
                    countrySelectIndicator.setVisibility(View.VISIBLE);
                }

                // onItemClick reads this tag to learn which country was tapped.
                view.setTag(curObject);
            }

            return view;
        }
    }
}
