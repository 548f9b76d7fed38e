/*
 * Shows the stored invitation responses and requests in a two-group expandable list, lets the user
 * open any row in UserActivity, and can clear both stores at once. onCreate builds the list with a
 * RequestsAdapter, which reports row button presses back through addButtonPressed. Each resume
 * cancels notifications, resets two AppHelper flags and reloads the adapter from its
 * InvitesHandler. It also shows an info image and text only when both stores are empty. The clear
 * button gathers the "uid" of every stored response and request, deletes them by id, then closes
 * the screen.
 */
package de.galterix.contactsforwhatsapp.Requests;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.InvitesHandler;
import de.galterix.contactsforwhatsapp.R;
import de.galterix.contactsforwhatsapp.User.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestsActivity extends Activity implements View.OnClickListener, RequestsAdapter.RequestAdapterDelegate {

    private ExpandableListView requestListView;
    private Button clearButton;

    private TextView infoTextView;
    private ImageView infoImageView;

    /**
     * A separate InvitesHandler from the adapter's own; both call getDBRequests and
     * getDBResponses, and this one is also used for the deletes in onClick.
     */
    private InvitesHandler invitesHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests);

        requestListView = (ExpandableListView) findViewById(R.id.requestListView);
        RequestsAdapter adapter = new RequestsAdapter(this,this);
        requestListView.setAdapter(adapter);
        // Expands both groups, with responses at 0 and requests at 1 as the adapter numbers them,
        // so rows show without tapping a header.
        requestListView.expandGroup(0);
        requestListView.expandGroup(1);

        clearButton = (Button) findViewById(R.id.requestClearButton);
        clearButton.setOnClickListener(this);

        infoTextView =(TextView)findViewById(R.id.requestInfoTextView);
        infoImageView = (ImageView)findViewById(R.id.requestInfoImageView);

        invitesHandler = new InvitesHandler(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        //Clear new notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the invitation ones.
        notificationManager.cancelAll();

        AppHelper.setRequestsNew(this,false);

        AppHelper.setOverrideFilter(this,false);

        //Refresh list
        final RequestsAdapter adapter = (RequestsAdapter) requestListView.getExpandableListAdapter();
        // Reloads both arrays from the handler so changes made while this screen was paused appear
        // on return.
        if(adapter!=null)adapter.refreshListView();

        //Check if info should be displayed
        if(invitesHandler.getDBRequests().length()==0 && invitesHandler.getDBResponses().length()==0){
            infoImageView.setVisibility(View.VISIBLE);
            infoTextView.setVisibility(View.VISIBLE);
        }else{
            infoImageView.setVisibility(View.GONE);
            infoTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == this.clearButton){
            //Collect response IDs
            final JSONArray curResponses = invitesHandler.getDBResponses();
            // Sized to the stored count before parsing, so an entry without a readable "uid"
            // leaves its slot null rather than shrinking the array.
            final String[] responsesToDelete = new String[curResponses.length()];
            for(int i=0;i<curResponses.length();i++){
                String curID = null;
                try {
                    JSONObject curObj = curResponses.getJSONObject(i);
                    if(curObj!=null)curID = curObj.getString("uid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(curID!=null){
                    responsesToDelete[i] = curID;
                }
            }
            // Skips the delete call entirely when no responses are stored.
            if(responsesToDelete.length>0){
                invitesHandler.deleteFromResponses(responsesToDelete);
            }

            //Collect request IDs
            final JSONArray curRequests = invitesHandler.getDBRequests();
            final String[] requestsToDelete = new String[curRequests.length()];
            for(int i=0;i<curRequests.length();i++){
                String curID = null;
                try {
                    JSONObject curObj = curRequests.getJSONObject(i);
                    if(curObj!=null)curID = curObj.getString("uid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(curID!=null){
                    requestsToDelete[i] = curID;
                }
            }
            if(requestsToDelete.length>0){
                invitesHandler.deleteFromRequests(requestsToDelete);
            }

            // Closes the screen after clearing instead of redrawing the now-empty list.
            finish();
        }
    }

    @Override
    public void addButtonPressed(JSONObject pressedObject) {
        // Called by the adapter's row button with the row object, which the adapter has tagged
        // with "isRequest": true for group 1, false for group 0.
        if(pressedObject != null) {
            try {
                Boolean isRequest = pressedObject.getBoolean("isRequest");
                // Both branches pass the whole row as a JSON string under "userObject"; only
                // "viewState" differs ("request" or "response"). If "isRequest" is missing, a
                // JSONException is logged and nothing opens.
                if(isRequest) {
                    final Intent intent = new Intent(RequestsActivity.this, UserActivity.class);
                    intent.putExtra("userObject",pressedObject.toString());
                    intent.putExtra("viewState","request");
                    RequestsActivity.this.startActivity(intent);
                }
                else{
                    final Intent intent = new Intent(RequestsActivity.this, UserActivity.class);
                    intent.putExtra("userObject",pressedObject.toString());
                    intent.putExtra("viewState","response");
                    RequestsActivity.this.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
