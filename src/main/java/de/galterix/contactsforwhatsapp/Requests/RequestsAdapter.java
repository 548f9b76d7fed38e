/*
 * Feeds the two-group expandable list of RequestsActivity from the JSON arrays that InvitesHandler
 * returns: group 0 holds responses and group 1 holds requests. The arrays are loaded at
 * construction and reloaded only by refreshListView, which then notifies the list. Each child row
 * shows name, teaser and interest from its entry and starts a profile image load through the
 * shared ListImageHandler. It also wires an add button that hands the tagged entry to the
 * RequestAdapterDelegate. Headers and rows are inflated fresh on every call rather than reused.
 */
package de.galterix.contactsforwhatsapp.Requests;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.galterix.contactsforwhatsapp.Helper.Images.ListImageHandler;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestsAdapter extends BaseExpandableListAdapter {

    private Activity activity;

    private InvitesHandler invitesHandler;

    /**
     * Snapshots of the stored lists; counts and children come from these, so refreshListView must
     * run after the stores change.
     */
    private JSONArray requestsArray,responsesArray;

    private RequestAdapterDelegate requestAdapterDelegate;

    public RequestsAdapter(Activity curActivity, RequestAdapterDelegate delegate){
        this.activity = curActivity;
        this.invitesHandler = new InvitesHandler(curActivity);
        this.requestsArray = invitesHandler.getDBRequests();
        this.responsesArray = invitesHandler.getDBResponses();
        this.requestAdapterDelegate = delegate;
        //Preset placeholder
        Bitmap placeholder = BitmapFactory.decodeResource(curActivity.getResources(),R.drawable.empty_profile);
        ListImageHandler.INSTANCE.setPlaceholder(placeholder);
    }

    public void refreshListView(){
        this.requestsArray = invitesHandler.getDBRequests();
        this.responsesArray = invitesHandler.getDBResponses();
        notifyDataSetChanged();
    }


    @Override
    public int getGroupCount() {
        // Always two groups, even when one is empty; an empty group keeps its slot and its header
        // hides itself in getGroupView.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if(groupPosition==0){
            // Position 0 is responses; any other position is treated as requests.
            return this.responsesArray.length();
        }
        else{
            return this.requestsArray.length();
        }
    }

    @Override
    public String getGroup(int groupPosition) {
        // Group objects are not used; headers are built from the position alone.
        return null;
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        // Returns null when the index is out of range or the entry is not a JSON object, because
        // the JSONException is only logged; getChildView then returns an unfilled row.
        JSONObject responseObject = null;
        if(groupPosition==0){
            try {
                responseObject = this.responsesArray.getJSONObject(childPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            try {
                responseObject = this.requestsArray.getJSONObject(childPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return responseObject;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across the two groups and shift after reloads, which matches
        // hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new header view is inflated on each call.
        final View rowView = this.activity.getLayoutInflater().inflate(R.layout.header_requests,null);
        final TextView rowHeader = (TextView) rowView.findViewById(R.id.headerRowText);
        if(groupPosition==0){
            // A group with no entries gets a hidden header, so only non-empty sections show a
            // title.
            if(this.responsesArray.length()>0){
                rowHeader.setText(activity.getString(R.string.requests_header_responses));
                rowHeader.setVisibility(View.VISIBLE);
            }
            else{
                rowHeader.setVisibility(View.GONE);
            }
        }
        else{
            if(this.requestsArray.length()>0){
                rowHeader.setText(activity.getString(R.string.requests_header_requests));
                rowHeader.setVisibility(View.VISIBLE);
            }
            else{
                rowHeader.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final View rowView = this.activity.getLayoutInflater().inflate(R.layout.row_main_userlist,null);
        final JSONObject curObject = getChild(groupPosition,childPosition);

        if(curObject != null){
            final ImageView userImageView = (ImageView) rowView.findViewById(R.id.searchRowUserImageView);
            final TextView userNameText = (TextView)rowView.findViewById(R.id.searchRowUserNameTextView);
            final TextView userTeaserText = (TextView)rowView.findViewById(R.id.searchRowTeaserTextView);
            //Clear text
            userNameText.setText("");
            userTeaserText.setText("");

            final RelativeLayout favoriteLayout = (RelativeLayout) rowView.findViewById(R.id.searchRowFavoriteLayout);
            final TextView favoriteTextView = (TextView) rowView.findViewById(R.id.searchRowFavoriteTextView);
            favoriteLayout.setVisibility(View.GONE);

            String userID = null;
            String userName = null;
            String teaserText = null;
            String interestString = null;

            //Get user data
            try {
                userID = curObject.getString("uid");
                userName = curObject.getString("name");
                teaserText = curObject.getString("teaser");
                interestString = curObject.getString("interest");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The text "null" in any case is treated like a missing value, since org.json
            // getString turns a JSON null into that text.
            if (userName != null && !userName.equalsIgnoreCase("null")) {
                userNameText.setText(userName);
            }
            // An empty, missing or "null" teaser is replaced by the teaser_null_teaser string.
            if (teaserText != null && !teaserText.equalsIgnoreCase("null") && teaserText.length() > 0) {
                userTeaserText.setText(teaserText);
            } else {
                userTeaserText.setText(activity.getString(R.string.teaser_null_teaser));
            }
            if (interestString != null && !interestString.equalsIgnoreCase("null") && interestString.length() > 0) {
                favoriteTextView.setText(interestString);
                favoriteLayout.setVisibility(View.VISIBLE);
            }

            final Button addButton = (Button) rowView.findViewById(R.id.searchRowUserAddImageButton);
            try {
                // Marks the entry with its group: false for responses in group 0, true for
                // requests. The delegate uses this to pick the view state; the same object is then
                // set as the button tag.
                if(groupPosition==0)curObject.put("isRequest",false);
                else curObject.put("isRequest",true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            addButton.setTag(curObject);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickView) {
                    // Reads the entry back from the clicked view's tag, so the delegate receives
                    // the object tagged in this call.
                    requestAdapterDelegate.addButtonPressed((JSONObject) clickView.getTag());
                }
            });

            // The image load is skipped for rows without a usable "uid"; otherwise the URL is
            // built from the uid with a ".jpg" suffix.
            if (userID != null && !userID.equalsIgnoreCase("null")) {
                //Download userImage
                final String userImageURL = "http://profile-host.example/userimages/" + userID + ".jpg";
                userImageView.setTag(userImageURL);
                ListImageHandler.INSTANCE.loadBitmap(userImageURL, userImageView);
            }
        }
        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; the add button is the only interaction.
        return false;
    }

    /**
     * Implemented by RequestsActivity to receive the entry of the row whose add button was
     * pressed.
     */
    public interface RequestAdapterDelegate{
        public void addButtonPressed(JSONObject pressedObject);
    }

}
