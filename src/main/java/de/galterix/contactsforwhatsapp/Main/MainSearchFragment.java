/*
 * Runs the paged user search. On resume it clears the adapter and posts a query to queryUsers.php
 * through RESTInterface, built from the stored user id, country and saved filter. dataReceived
 * parses the reply, appends its payload to the MainListAdapter, and keeps the server's nextExpect
 * token for the next page. Scrolling near the end sends another request with that token, and
 * isReloadTriggered blocks repeats until a page with rows arrives. Tapping a row's add button
 * opens UserActivity with the row's JSON and sets a flag so the return does not reload the list.
 * The type string "loadMainData" routes search replies, and "setUserInvite" routes invite replies.
 */
package de.galterix.contactsforwhatsapp.Main;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;
import de.galterix.contactsforwhatsapp.User.UserActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSearchFragment extends Fragment implements RESTInterface.RESTInterfaceDelegate, MainListAdapter.MainListAdapterDelegate, AbsListView.OnScrollListener {

    private Context parentContext;
    private Activity parentActivity;

    private ProgressBar firstActivityIndicator, searchActivityIndicator;
    private ExpandableListView userListView;

    /**
     * Paging token sent as "expected". Null or empty means the first page and is sent as "nil";
     * after a reply it holds the JSON text of the nextExpect array.
     */
    private String searchExpected;
    private ProgressDialog progressDialog;

    /**
     * Last state reported by onScrollStateChanged; onScroll uses it so paging starts only while
     * the list is moving.
     */
    private int currentScrollState;
    /**
     * Set when a scroll-driven request goes out and cleared only when a reply brings at least one
     * row, so once a page comes back empty, scrolling sends no further requests.
     */
    private boolean isReloadTriggered;
    /**
     * Becomes true at the first scroll-driven load and is not reset afterwards; toggleIndicator
     * then makes the bottom indicator visible.
     */
    private boolean isComingFromBottom;

    private ImageView infoImageView;
    private TextView infoTextView;

    /**
     * One-shot flag: when set, the next onResume skips the reload and clears it.
     */
    private boolean shouldNotReloadDataOnResume, isLoadingMainData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_main_search, container, false);

        // Needs a non-null container; this context is used for every AppHelper call and toast
        // below.
        parentContext = container.getContext();
        isComingFromBottom = false;
        shouldNotReloadDataOnResume = false;

        userListView = (ExpandableListView) fragmentView.findViewById(R.id.mainSearchUserListView);

        // The adapter and scroll listener are attached only when an activity is present, and
        // curMainListAdapter relies on that adapter later.
        if (getActivity() != null) {
            userListView.setAdapter(new MainListAdapter(getActivity(), new JSONArray(), this));
            userListView.setOnScrollListener(this);
            parentActivity = getActivity();
        }

        firstActivityIndicator = (ProgressBar) fragmentView.findViewById(R.id.firstActivityIndicator);
        searchActivityIndicator = (ProgressBar) fragmentView.findViewById(R.id.searchActivityIndicator);
        searchActivityIndicator.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.flLightGreen), PorterDuff.Mode.MULTIPLY);
        firstActivityIndicator.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.flLightGreen), PorterDuff.Mode.MULTIPLY);
        // INVISIBLE, not GONE, so the indicator keeps its measured height, which toggleIndicator
        // subtracts when raising it.
        searchActivityIndicator.setVisibility(View.INVISIBLE);

        infoImageView = (ImageView) fragmentView.findViewById(R.id.mainSearchInfoImageView);
        infoImageView.setVisibility(View.GONE);
        infoTextView = (TextView) fragmentView.findViewById(R.id.mainSearchInfoTextView);
        infoTextView.setVisibility(View.GONE);

        isLoadingMainData = false;
        isReloadTriggered = false;

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, except the first one after opening UserActivity.
        if (!shouldNotReloadDataOnResume) {
            toggleCityHint();
            renewUserList();
        }
        else {
            shouldNotReloadDataOnResume = false;
        }

        // Runs on every resume. Group 0 (the own card) is expanded only when the user is beamed;
        // group 1 is always expanded.
        for (int i=0; i<curMainListAdapter().getGroupCount(); i++) {

            if (i == 0) {
                boolean isBeamed = AppHelper.isUserBeamed(parentContext);
                if (isBeamed) {
                    userListView.expandGroup(i);
                }
                else {
                    userListView.collapseGroup(i);
                }
            }
            else {
                userListView.expandGroup(i);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The quiet fragment clears this flag on its own pause, so it records which screen was
        // left last.
        AppHelper.setOverrideFilter(parentContext, true);
    }

    /**
     * Clears the paging token so the request asks for the first page, and clears the adapter,
     * which also drops its image cache.
     */
    private void renewUserList() {

        searchExpected = null;
        firstActivityIndicator.setVisibility(View.VISIBLE);
        curMainListAdapter().clearUserArray();
        makeSearchRequest();
    }

    private void toggleCityHint() {

    }

    private void makeSearchRequest() {

        String userID, returnExpect, sex, ageFrom, ageTo, city, country, interests;
        userID = AppHelper.getUserID(parentContext);
        country = AppHelper.getCountryCode(parentContext);

        // Without both a stored user id and a country, nothing is sent and no reply arrives, so
        // the indicators keep their current state.
        if (userID != null && userID.length() >= 1 && country != null && country.length() >= 1) {

            if (searchExpected == null || searchExpected.length() < 1) {
                // "nil" stands for any parameter that has no value.
                searchExpected = "nil";
            }
            returnExpect = searchExpected;

            infoTextView.setVisibility(View.GONE);
            infoImageView.setVisibility(View.GONE);

            isLoadingMainData = true;

            sex = "nil";
            ageFrom = "nil";
            ageTo = "nil";
            city = "nil";
            interests = "nil";

            // Each filter value replaces its default only when non-empty; the filter's country
            // replaces the stored country code.
            JSONObject filterObject = AppHelper.getFilterObject(parentContext);

            if (filterObject != null) {

                String filterCity = null, filterSex = null, filterAgeFrom = null, filterAgeTo = null, filterInterests = null, filterCountry = null;

                // Keys are read in the order shown, and getString throws at the first missing one,
                // leaving the later values null. For example, with no "sex" key only the filter's
                // city is used; age, interest and country keep their defaults.
                try {
                    filterCity = filterObject.getString("city");
                    filterSex = filterObject.getString("sex");
                    filterAgeFrom = filterObject.getString("agefrom");
                    filterAgeTo = filterObject.getString("ageto");
                    filterInterests = filterObject.getString("interest");
                    filterCountry = filterObject.getString("country");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (filterSex != null && filterSex.length() > 0) {
                    sex = filterSex;
                }
                if (filterAgeFrom != null && filterAgeFrom.length() > 0) {
                    ageFrom = filterAgeFrom;
                }
                if (filterAgeTo != null && filterAgeTo.length() > 0) {
                    ageTo = filterAgeTo;
                }
                if (filterCity != null && filterCity.length() > 0) {
                    city = filterCity;
                }
                if (filterInterests != null && filterInterests.length() > 0) {
                    interests = filterInterests;
                }
                if (filterCountry != null && filterCountry.length() > 0) {
                    country = filterCountry;
                }
            }

            try {
                // Encoding also escapes commas, so a value cannot break the comma-separated body;
                // e.g. city "A, B" is sent as "A%2C+B".
                userID = URLEncoder.encode(userID, "UTF-8");
                country = URLEncoder.encode(country, "UTF-8");
                city = URLEncoder.encode(city, "UTF-8");
                sex = URLEncoder.encode(sex, "UTF-8");
                ageFrom = URLEncoder.encode(ageFrom, "UTF-8");
                ageTo = URLEncoder.encode(ageTo, "UTF-8");
                interests = URLEncoder.encode(interests, "UTF-8");
                returnExpect = URLEncoder.encode(returnExpect, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Pairs are joined by commas, not ampersands, in the order shown.
            String postBody = "userid=" + userID + ",city=" + city + ",sex=" + sex + ",agefrom=" + ageFrom + ",ageto=" + ageTo + ",expected=" + returnExpect + ",country=" + country + ",interest=" + interests;

            // The "loadMainData" tag comes back as the type argument of dataReceived.
            RESTInterface restInterface = new RESTInterface(parentContext, this, "loadMainData");
            restInterface.execute("queryUsers.php", postBody);
        }
    }


    @Override
    public void dataReceived(String type, String data) {

        // The dialog, when present, is dismissed for every reply type.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (type.equalsIgnoreCase("loadMainData")) {

            firstActivityIndicator.setVisibility(View.GONE);

            JSONObject currentData;
            JSONArray currentPayload = null;
            String nextExpect = null;

            try {
                currentData = new JSONObject(data);
                if (currentData != null) {
                    // getJSONArray throws if nextExpect is missing or not an array, which also
                    // skips reading payload, so such a reply adds no rows.
                    JSONArray tmpNextExpect = currentData.getJSONArray("nextExpect");
                    if (tmpNextExpect != null) {
                        // The token is kept as the array's JSON text, e.g. [1,2] becomes "[1,2]",
                        // and is sent back URL-encoded as "expected".
                        nextExpect = tmpNextExpect.toString();
                    }

                    currentPayload = currentData.getJSONArray("payload");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A reply without a token keeps the previous one.
            if (nextExpect != null && nextExpect.length() > 0) {
                searchExpected = nextExpect;
            }

            if (currentPayload != null && currentPayload.length() > 0) {
                curMainListAdapter().addUserArray(currentPayload);
                isReloadTriggered = false;
            }
            else {

                // The info message appears only when the whole list is empty; an empty later page
                // leaves the existing rows shown.
                if (!curMainListAdapter().hasUserInList()) {
                    infoTextView.setVisibility(View.VISIBLE);
                    infoImageView.setVisibility(View.VISIBLE);
                }
            }

            // Moves the bottom indicator down to the list's bottom edge once the reply is handled.
            toggleIndicator(true);

            isLoadingMainData = false;
        }
        else if (type.equalsIgnoreCase("setUserInvite")) {
            // An invite reply counts as success only when its body is "OK", ignoring case.
            if (data.equalsIgnoreCase("OK")) {
                Toast.makeText(parentContext, getString(R.string.search_contact_added), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(parentContext, getString(R.string.search_error_adding_contact), Toast.LENGTH_LONG).show();
            }
        }
    }

    private MainListAdapter curMainListAdapter() {
        // Returns null when onCreateView had no activity to build the adapter.
        return (MainListAdapter) userListView.getExpandableListAdapter();
    }

    @Override
    public void addButtonPressed(JSONObject pressedObject) {

        if (pressedObject != null) {
            // Set before leaving, so the resume after UserActivity closes keeps the current rows
            // and paging token.
            shouldNotReloadDataOnResume = true;
            Intent intent = new Intent(parentActivity, UserActivity.class);
            intent.putExtra("userObject", pressedObject.toString());
            intent.putExtra("viewState", "default");
            startActivity(intent);
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        currentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        int lastVisibleItem = firstVisibleItem + visibleItemCount;

        // Fires when the last visible item is two short of the total or nearer the end while the
        // user is scrolling, e.g. items 10 to 17 visible of 20 gives 18 = 20 - 2; a fling may jump
        // past that row. The flag stops repeat requests until rows arrive.
        if (currentScrollState > SCROLL_STATE_IDLE && lastVisibleItem >= totalItemCount - 2 && !isReloadTriggered) {
            isReloadTriggered = true;
            // Raises the bottom indicator before the request goes out; dataReceived lowers it
            // again.
            toggleIndicator(false);
            makeSearchRequest();
        }
    }

    /**
     * toBottom true moves the indicator to the list's bottom edge, and false raises it by its own
     * height. E.g. list y 100 and height 800 give screenBottom 900; with a 40-pixel indicator,
     * translationY animates to 860 while loading and to 900 when done.
     */
    private void toggleIndicator(boolean toBottom) {

        // Shown only after the first scroll-driven load has set isComingFromBottom, so the first
        // page uses the first indicator alone.
        if (isComingFromBottom && searchActivityIndicator.getVisibility() == View.INVISIBLE) {
            searchActivityIndicator.setVisibility(View.VISIBLE);
        }

        if (!toBottom) {
            isComingFromBottom = true;
        }

        int screenBottom = Math.round(userListView.getY()) + userListView.getHeight();
        int newYValue = screenBottom - searchActivityIndicator.getHeight();
        if (toBottom) {
            newYValue = screenBottom;
        }

        ObjectAnimator move = ObjectAnimator.ofFloat(searchActivityIndicator, "translationY", newYValue);
        // The 100 ms move keeps the indicator in step with fast scrolling.
        move.setDuration(100);
        move.start();

    }

}
