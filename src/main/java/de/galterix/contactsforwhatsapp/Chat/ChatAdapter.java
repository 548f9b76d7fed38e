/*
 * Shows chat messages in a list from two JSON arrays: remote messages, which are added to across
 * calls, and local messages, which are replaced as a whole. List positions cover all remote
 * messages first and then all local ones. `getItem` and `isLocalMessage` both split a position at
 * the remote array's length. `getView` fills a row from that split: local rows show the user's own
 * id and name, and remote rows take `userid` and `username` from the message object. Each row with
 * a user id gets a profile image loaded through `ListImageHandler`.
 */
package de.galterix.contactsforwhatsapp.Chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.Images.ListImageHandler;
import de.galterix.contactsforwhatsapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {   
    private Activity activity;
    private JSONArray remoteArray; // remote chat messages
    private JSONArray localArray; // local chat messages 
    /**
     * Used as the image id for every local message, because local message objects are read only
     * for their `message` field.
     */
    private String selfID;
    private String selfName;

    // starts with empty message arrays and falls back to a default user id and name
    public ChatAdapter(Activity activity) {
        this.activity = activity; 
        remoteArray = new JSONArray();
        localArray = new JSONArray();
        selfID = AppHelper.getUserID(activity);
        JSONObject userObject = AppHelper.getUserObject(activity);
        try {
            // If the user object has no `name`, the `JSONException` is caught and `selfName` stays
            // null, so the check below turns it into "ME".
            selfName = userObject.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (selfID == null) {
            selfID = "0";
        }
        if (selfName == null) {
            selfName = "ME";
        }
    }

    // appends remote data, replaces local data and updates view
    public void updateChatData(JSONArray remoteArrayIn, JSONArray localArrayIn) {
        if (remoteArray == null) {
            remoteArray = new JSONArray();
        }
        if (localArray == null) {
            localArray = new JSONArray();
        }

        if (remoteArrayIn != null) {
            for (int i = 0; i < remoteArrayIn.length(); i++) {
                JSONObject putObject = null;
                try {
                    // An entry that is not a JSON object throws here, leaves `putObject` null and
                    // is skipped.
                    putObject = remoteArrayIn.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (putObject != null) {
                    remoteArray.put(putObject);
                }
            }
        }

        if (localArrayIn != null) {
            localArray = localArrayIn;
        }

        notifyDataSetChanged(); 
    }

    /**
     * Drops every remote message and adopts the given local array as is. A null argument leaves
     * `localArray` null, which `getCount` counts as zero.
     */
    public void cleanChatHistory(JSONArray localArrayIn) {
        remoteArray = new JSONArray();
        localArray = localArrayIn;

        notifyDataSetChanged();
    }

    // length of both JSONArrays concatenated
    @Override
    public int getCount() {
        int chatCount = 0;
        if (remoteArray != null) {
            chatCount += remoteArray.length();
        }
        if (localArray != null) {
            chatCount += localArray.length();
        }
        return chatCount; 
    }

    // get object from current array
    @Override
    public JSONObject getItem(int position) {
        JSONObject curObj = null;
        try {
            int lastRemoteIndex = remoteArray.length() - 1; // is indicator if current position is local chat message
            if (position > lastRemoteIndex) { // get local messages and correct position
                // Example: with 3 remote messages `lastRemoteIndex` is 2, so position 4 maps to
                // local index 4-2-1=1. With no remote messages `lastRemoteIndex` is -1 and
                // position 0 maps to local index 0.
                int correctPosition = position - lastRemoteIndex - 1;
                curObj = localArray.getJSONObject(correctPosition);
            } else {
                curObj = remoteArray.getJSONObject(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return curObj;
    }

    private Boolean isLocalMessage(int position) {
        int lastRemoteIndex = remoteArray.length() - 1; // is indicator if current position is local chat message
        // Uses the same boundary as `getItem`, so both agree on which array a position belongs to.
        if (position > lastRemoteIndex) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot and not a particular
        // message.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {    
        // A new row is inflated on every call and `convertView` is not used, so no content carries
        // over between rows.
        View rowView = activity.getLayoutInflater().inflate(R.layout.row_chat_message, null);

        JSONObject curObj = getItem(position);
        if (curObj != null) {
            RelativeLayout rowBackground = (RelativeLayout) rowView.findViewById(R.id.chatRowBackground);
            ImageView leftImageView = (ImageView) rowView.findViewById(R.id.chatRowLeftImageView);
            TextView nameTextView = (TextView) rowView.findViewById(R.id.chatRowNameTextView);
            TextView messageTextView = (TextView) rowView.findViewById(R.id.chatRowMessageTextView);

            // Only odd positions get the odd-row color; even rows keep the layout's own
            // background.
            if (position % 2 != 0) { // change background related to position (even or odd row)
                rowBackground.setBackgroundColor(activity.getResources().getColor(R.color.flChatOddRowBackgroundColor));
            }

            leftImageView.setImageBitmap(null);
            nameTextView.setText(null);
            messageTextView.setText(null);

            String curUserID = null;
            String curUserName = null;
            String curMessage = null;

            if (isLocalMessage(position)) {
                try {
                    curUserID = selfID;
                    curUserName = selfName;
                    // The id and name are set before `message` is read, so a local entry without
                    // text still shows the user's image and name.
                    curMessage = curObj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // `optString` with a null fallback returns null for a missing key, so the
                    // image or name step below is skipped for that row.
                    curUserID = curObj.optString("userid", null);
                    curUserName = curObj.optString("username", null);
                    curMessage = curObj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (curUserID != null) {
                String userImageURL = "http://profile-host.example/userimages/" + curUserID + ".jpg";
                // The view is tagged with the URL it asked for before the load starts.
                leftImageView.setTag(userImageURL);
                ListImageHandler.INSTANCE.loadBitmap(userImageURL, leftImageView);
            }
            if (curUserName != null) {
                nameTextView.setText(curUserName);
            }
            if (curMessage != null) {
                messageTextView.setText(curMessage);
            }
        }

        // Tags the row with its message object, or with null if `getItem` failed, so the message
        // can be read back from the view.
        rowView.setTag(curObj);

        return rowView;
    }
}
