/*
 * Backs a two-group expandable list. Group 0 holds one card built from the signed-in user's own
 * stored profile, and group 1 holds one row per JSON user object in a growing array. Rows are
 * inflated anew on each call and filled from JSON. Each row's add button carries a JSONObject tag
 * that is passed to the delegate on click. The owner appends pages with addUserArray and empties
 * the list with clearUserArray, which also clears the shared image cache; both call
 * notifyDataSetChanged so the list redraws. Pictures load through the ListImageHandler singleton,
 * whose placeholder the constructor sets.
 */
package de.galterix.contactsforwhatsapp.Main;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.Images.ListImageHandler;
import de.galterix.contactsforwhatsapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainListAdapter extends BaseExpandableListAdapter {

    /**
     * Called when any row's add button is tapped; the argument is the JSON object stored as that
     * button's tag.
     */
    public interface MainListAdapterDelegate {
        void addButtonPressed(JSONObject pressedObject);
    }

    private Activity activity;
    /**
     * Holds the rows of group 1 only; addUserArray appends to it and clearUserArray replaces it
     * with a new empty array.
     */
    private JSONArray contentArray;
    private MainListAdapterDelegate mainListAdapterDelegate;

    public MainListAdapter(Activity activity, JSONArray contentArray, MainListAdapterDelegate mainListAdapterDelegate) {
        this.activity = activity;
        this.contentArray = contentArray;
        this.mainListAdapterDelegate = mainListAdapterDelegate;
        // The placeholder is set on the shared handler instance, so it applies to every list that
        // loads through that handler, not just this adapter.
        ListImageHandler.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty_profile));
    }

    /**
     * True only when group 1 has at least one row; a null array counts as empty, and group 0's own
     * card is never counted.
     */
    public Boolean hasUserInList() {
        if (contentArray != null && contentArray.length() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Appends the elements in order after the existing rows, so earlier pages stay in place. An
     * element that is not a JSON object makes getJSONObject throw, leaves newObject null, and is
     * skipped.
     */
    public void addUserArray(JSONArray newArray) {

        for (int i=0; i<newArray.length(); i++) {
            JSONObject newObject = null;
            try {
                newObject = newArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (newObject != null) {
                contentArray.put(newObject);
            }
        }

        // The list is redrawn once after the whole batch, not once per element.
        notifyDataSetChanged();
    }

    public void clearUserArray() {

        // A fresh array is assigned rather than emptying the old one, and the image cache is
        // dropped along with the rows it served.
        contentArray = new JSONArray();
        ListImageHandler.INSTANCE.clearCache();
        notifyDataSetChanged();

    }

    @Override
    public int getGroupCount() {
        // Fixed layout: group 0 is the user's own card and group 1 is the result list.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 always has exactly one child, even with no stored profile. Group 1 has one child
        // per array element, e.g. 0 right after clearUserArray.
        return groupPosition == 0 ? 1 : contentArray.length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Headers carry no data; getGroupView builds them from the layout alone.
        return null;
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {

        // Group 0's card is filled from stored settings, not from the array, so it has no child
        // object.
        if (groupPosition == 0) {
            return null;
        } else {
            JSONObject object = null;
            try {
                // If the element is not a JSON object, the trace is printed and null is returned;
                // getChildView then leaves that row empty.
                object = contentArray.getJSONObject(childPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions. hasStableIds returns false, so the list does not rely on them
        // to track rows across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Both groups share one header layout, and convertView is ignored, so a new header is
        // inflated on every call.
        return activity.getLayoutInflater().inflate(R.layout.header_main_list, null);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Null for group 0, and null in group 1 when the element could not be read.
        JSONObject curObject = getChild(groupPosition, childPosition);

        View rowView;

        if (groupPosition == 0) {

            rowView = activity.getLayoutInflater().inflate(R.layout.row_main_beam, null);

            ImageView userImageView = (ImageView) rowView.findViewById(R.id.beamUserImageView);
            TextView userNameTextView = (TextView) rowView.findViewById(R.id.beamUserNameTextView);
            TextView teaserTextView = (TextView) rowView.findViewById(R.id.beamTeaserTextView);
            RelativeLayout favoriteLayout = (RelativeLayout) rowView.findViewById(R.id.beamFavoriteLayout);
            TextView favoriteTextView = (TextView) rowView.findViewById(R.id.beamFavoriteTextView);

            // Hidden by default; it is shown below only when stored interests are non-empty.
            favoriteLayout.setVisibility(View.GONE);

            // Built from the stored user id, so the card always shows the signed-in user's own
            // picture.
            String userImageURL = "http://profile-host.example/userimages/" + AppHelper.getUserID(activity) + ".jpg";
            userImageView.setTag(userImageURL);
            ListImageHandler.INSTANCE.loadBitmap(userImageURL, userImageView);

            // Gathers the same keys a result row carries (name, uid, teaser, interest), plus city,
            // so the delegate receives a similar object from either group.
            JSONObject buttonObject = new JSONObject();
            String userName = "";

            JSONObject userObject = AppHelper.getUserObject(activity);
            if (userObject != null) {
                // The keys are read in order, and the first missing one throws. A missing "name"
                // leaves the name "" and the object empty; a missing "city" keeps the name but
                // adds neither city nor uid.
                try {
                    userName = userObject.getString("name");
                    buttonObject.put("name", userName);
                    String userCity = userObject.getString("city");
                    buttonObject.put("city", userCity);
                    buttonObject.put("uid", AppHelper.getUserID(activity));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            userNameTextView.setText(userName);

            String currentTeaser = AppHelper.getTeaser(activity);
            // A null teaser leaves the text as inflated and adds no "teaser" key.
            if (currentTeaser != null) {
                teaserTextView.setText(currentTeaser);
                try {
                    buttonObject.put("teaser", currentTeaser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String interestString = AppHelper.getInterests(activity);
            // Only a non-null, non-empty interest string shows the layout and adds the "interest"
            // key; otherwise the layout stays hidden.
            if (interestString != null && interestString.length() > 0) {
                favoriteTextView.setText(interestString);
                favoriteLayout.setVisibility(View.VISIBLE);
                try {
                    buttonObject.put("interest", interestString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                favoriteTextView.setText(interestString);
                favoriteLayout.setVisibility(View.GONE);
            }

            Button addButton = (Button) rowView.findViewById(R.id.beamUserAddImageButton);
            // The tag belongs to this inflated row, so the listener reads the right object at
            // click time even though every row shares the same listener code.
            addButton.setTag(buttonObject);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainListAdapterDelegate.addButtonPressed((JSONObject) v.getTag());
                }
            });
        }
        else {

            // When curObject is null, this row is returned exactly as inflated, with no text,
            // image or click handler.
            rowView = activity.getLayoutInflater().inflate(R.layout.row_main_userlist, null);

            if (curObject != null) {

                ImageView userImageView = (ImageView) rowView.findViewById(R.id.searchRowUserImageView);
                TextView userNameText = (TextView) rowView.findViewById(R.id.searchRowUserNameTextView);
                TextView userTeaserText = (TextView) rowView.findViewById(R.id.searchRowTeaserTextView);
                userNameText.setText("");
                userTeaserText.setText("");
                RelativeLayout favoriteLayout = (RelativeLayout) rowView.findViewById(R.id.searchRowFavoriteLayout);
                TextView favoriteTextView = (TextView) rowView.findViewById(R.id.searchRowFavoriteTextView);

                favoriteLayout.setVisibility(View.GONE);

                // A missing uid throws and leaves every field null; any other missing key leaves
                // only its own field null. The checks below treat null and the literal text "null"
                // the same way.
                String userID = null, userName = null, teaserText = null, interestString = null;

                try {
                    userID = curObject.getString("uid");
                    userName = curObject.optString("name", null);
                    teaserText = curObject.optString("teaser", null);
                    interestString = curObject.optString("interest", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (userName != null && !userName.equalsIgnoreCase("null")) {
                    userNameText.setText(userName);
                }
                // A null, empty or literal "null" teaser shows the localized placeholder string
                // instead, e.g. teaser "" gives teaser_null_teaser.
                if (teaserText != null && !teaserText.equalsIgnoreCase("null") && teaserText.length() > 0) {
                    userTeaserText.setText(teaserText);
                }
                else {
                    userTeaserText.setText(activity.getString(R.string.teaser_null_teaser));
                }

                if (interestString != null && !interestString.equalsIgnoreCase("null") && interestString.length() > 0) {
                    favoriteTextView.setText(interestString);
                    favoriteLayout.setVisibility(View.VISIBLE);
                }

                Button addButton = (Button) rowView.findViewById(R.id.searchRowUserAddImageButton);
                // The whole server object is tagged, so the delegate gets every key the server
                // sent, not only the ones displayed.
                addButton.setTag(curObject);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainListAdapterDelegate.addButtonPressed((JSONObject) v.getTag());
                    }
                });

                // Without a usable uid, no image load is started and the view keeps what the
                // layout gives it.
                if (userID != null && !userID.equalsIgnoreCase("null")) {

                    String userImageURL = "http://profile-host.example/userimages/" + userID + ".jpg";
                    userImageView.setTag(userImageURL);
                    ListImageHandler.INSTANCE.loadBitmap(userImageURL, userImageView);
                }
            }
        }


        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows cannot be selected; the only interaction is through each row's add button.
        return false;
    }
}
