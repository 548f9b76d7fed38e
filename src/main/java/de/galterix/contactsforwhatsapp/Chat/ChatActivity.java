/*
 * Shows a chat room that polls the server for new messages and merges them with messages that have
 * not been sent yet. A Handler runnable started in onResume and removed in onPause runs every 10
 * ms. Each run requests messages after curLastID when no request is in flight and the device is
 * online, and it flushes ChatHandler's send queue when the device comes back online. Requests
 * carry the user's id and country, narrowed by any stored chat filter, and dataReceived advances
 * the cursor and feeds new messages to ChatAdapter. Tapping a row loads that user's profile and
 * opens UserActivity; the menu offers a WhatsApp invite and the chat filter screen.
 */
package de.galterix.contactsforwhatsapp.Chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import de.galterix.contactsforwhatsapp.Filter.FilterActivity;
import de.galterix.contactsforwhatsapp.Helper.AppHelper;
import de.galterix.contactsforwhatsapp.Helper.ChatHandler;
import de.galterix.contactsforwhatsapp.Helper.FLContactHandler;
import de.galterix.contactsforwhatsapp.Helper.RESTInterface;
import de.galterix.contactsforwhatsapp.R;
import de.galterix.contactsforwhatsapp.User.UserActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, RESTInterface.RESTInterfaceDelegate {
    /**
     * Kept for the dialog's click listener, where "this" is the listener rather than the activity.
     */
    private ChatActivity thisContext;
    private ChatHandler chatHandler;
    /**
     * When false, onResume clears the cursor and rebuilds the list from unsent local messages
     * only.
     */
    private Boolean shouldNotUpdateChats;
    /**
     * True while a getMessages request is in flight, so the 10 ms ticks never start a second one.
     */
    private Boolean isLoadingMainData;
    /**
     * Online state from the previous tick; a change from false to true triggers a queue flush.
     */
    private Boolean lastOnlineState;

    /**
     * Id of the last message received, sent as "lastid" so the server returns only newer messages;
     * null or empty means start from "0".
     */
    private String curLastID;
    private Handler curTimer;
    private Runnable curRunnable;

    private ListView chatListView;
    private EditText messageTextView;
    private ImageButton sendButton;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        this.thisContext = this;
        this.isLoadingMainData = false;
        this.shouldNotUpdateChats = false;
        this.lastOnlineState = RESTInterface.isNetworkOnline(this);

        this.chatListView = (ListView)this.findViewById(R.id.chatListView);
        this.chatListView.setAdapter(new ChatAdapter(this));
        this.chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any move out of the idle state, such as touch scrolling or a fling, hides the
                // keyboard.
                if (scrollState != SCROLL_STATE_IDLE) {
                    ChatActivity.this.closeKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        this.chatListView.setOnItemClickListener(this);

        this.messageTextView = (EditText)this.findViewById(R.id.chatBarEditText);
        this.sendButton = (ImageButton)this.findViewById(R.id.chatSendImageButton);
        this.sendButton.setOnClickListener(this);

        this.chatHandler = new ChatHandler(this);


        this.curRunnable = new Runnable() {
            @Override
            public void run() {
                Boolean isAppOnline = RESTInterface.isNetworkOnline(getApplicationContext());

                if (!ChatActivity.this.isLoadingMainData && isAppOnline) {
                    ChatActivity.this.isLoadingMainData = true;
                    ChatActivity.this.getMessagesFromDB();
                }

                // Example: the previous tick was offline and this one is online, so messages
                // queued while offline are sent now.
                if (!ChatActivity.this.lastOnlineState && isAppOnline) {
                    ChatActivity.this.chatHandler.sendMessageQueue();
                }

                ChatActivity.this.lastOnlineState = isAppOnline;
                // Re-posts itself every 10 ms until onPause removes the callbacks.
                ChatActivity.this.curTimer.postDelayed(this,10);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends anything still queued from earlier sessions before polling starts.
        this.chatHandler.sendMessageQueue();

        if (!this.shouldNotUpdateChats) {
            // Clearing the cursor makes the next poll request from "0", which reloads the full
            // history into the cleaned list.
            this.curLastID = null;
            this.cleanChatListAdapter();
        }

        this.curTimer = new Handler();
        this.curTimer.postDelayed(this.curRunnable,10);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.curTimer != null) {
            // Stops polling while the activity is not in the foreground.
            this.curTimer.removeCallbacks(this.curRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discards the ChatHandler queue when the activity is gone.
        this.chatHandler.cleanQueue();
    }

    @Override
    public void onClick(View view) {
        if (view == this.sendButton) {
            String sendText = this.messageTextView.getText().toString();
            // Empty input is ignored; otherwise the message is queued and sent, the box is cleared
            // and the list is redrawn.
            if (sendText != null && sendText.length() > 0) {
               this.chatHandler.addMessageAndSend(sendText, null, null);
               this.messageTextView.setText("");
               // Passes no remote messages, so the adapter receives only the current unsent local
               // messages, including the one just added.
               this.updateChatListAdapter(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.chat_share) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.chat_invite_message))
                    .setCancelable(true)
                    .setPositiveButton(this.getString(R.string.user_invite_count_message_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String curCountry = AppHelper.getCountryCode(thisContext);
                            // Without a country code the accept button does nothing.
                            if (curCountry != null) {
                                String shareLink = "http://share.example/";
                                if (curCountry.equalsIgnoreCase("de")) {
                                    shareLink = "http://share-de.example/";
                                }
                                String messagePrefix = ChatActivity.this.getString(R.string.chat_invite_message_wa);
                                // The shared text is the prefix, a blank line and the chosen base
                                // link followed by "download/".
                                shareLink = messagePrefix + "\n\n" + shareLink + "download/";
                                Boolean isShareSuccess = FLContactHandler.shareWAContact(thisContext, shareLink);
                                if (!isShareSuccess) {
                                    Toast.makeText(thisContext,ChatActivity.this.getString(R.string.search_no_whatsapp),Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    })
                    .setNegativeButton(this.getString(R.string.user_invite_count_message_abort), null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            result = true;
        } else if (item.getItemId() == R.id.chat_filter) {
            Intent filterIntent = new Intent(this, FilterActivity.class);
            // Tells FilterActivity to edit the chat filter, which getMessagesFromDB reads back
            // through AppHelper.
            filterIntent.putExtra("filterState", FilterActivity.FILTERSTATECHAT);
            startActivity(filterIntent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void getMessagesFromDB() {
        String unsafeUserID = AppHelper.getUserID(this);
        String unsafeCountry = AppHelper.getCountryCode(this);

        // No request is made without a non-empty user id and country code; the caller's
        // isLoadingMainData then stays true.
        if (unsafeUserID != null && unsafeUserID.length() >= 1 && unsafeCountry != null && unsafeCountry.length() >= 1) {
            //reset curLastID, if no information about last message from previous
            if (this.curLastID == null || this.curLastID.length() < 1) {
                this.curLastID = "0";
            }

            // "nil" is the value sent for any criterion the filter does not set.
            String searchUserID = unsafeUserID;
            String searchCountry = unsafeCountry;
            String searchCity = "nil";
            String searchSex = "nil";
            String searchAgeFrom = "nil";
            String searchAgeTo = "nil";
            String searchInterests = "nil";
            String searchLastID = "0";

            //check if chatfilter is set
            JSONObject filterObject = AppHelper.getChatFilterObject(this);
            if (filterObject != null) {
                String unsafeCity = null;
                String unsafeSex = null;
                String unsafeAgeFrom = null;
                String unsafeAgeTo = null;
                String unsafeInterests = null;

                // getString throws on the first missing key, so only earlier keys are read. If
                // "city" is missing, agefrom, ageto and country are taken, while city, sex and
                // interest stay null and are sent as "nil".
                try {
                    unsafeAgeFrom = filterObject.getString("agefrom");
                    unsafeAgeTo = filterObject.getString("ageto");
                    // Overwrites the user's own country only when the filter has a "country" key.
                    unsafeCountry = filterObject.getString("country");
                    unsafeCity = filterObject.getString("city");
                    unsafeSex = filterObject.getString("sex");
                    unsafeInterests = filterObject.getString("interest");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //set realValues
                if (unsafeSex != null && unsafeSex.length() > 0) {
                    searchSex = unsafeSex;
                }
                if (unsafeAgeFrom != null && unsafeAgeFrom.length() > 0) {
                    searchAgeFrom = unsafeAgeFrom;
                }
                if (unsafeAgeTo != null && unsafeAgeTo.length() > 0) {
                    searchAgeTo = unsafeAgeTo;
                }
                if (unsafeCity != null && unsafeCity.length() > 0) {
                    searchCity = unsafeCity;
                }
                if (unsafeInterests != null && unsafeInterests.length() > 0) {
                    searchInterests = unsafeInterests;
                }
                // An empty filter country keeps the user's own country.
                if (unsafeCountry != null && unsafeCountry.length() > 0) {
                    searchCountry = unsafeCountry;
                }
            }

            //encode all values for the url
            try {
                searchUserID = URLEncoder.encode(searchUserID,"UTF-8");
                searchCountry = URLEncoder.encode(searchCountry,"UTF-8");
                searchCity = URLEncoder.encode(searchCity,"UTF-8");
                searchSex = URLEncoder.encode(searchSex,"UTF-8");
                searchAgeFrom = URLEncoder.encode(searchAgeFrom,"UTF-8");
                searchAgeTo = URLEncoder.encode(searchAgeTo,"UTF-8");
                searchInterests = URLEncoder.encode(searchInterests,"UTF-8");
                searchLastID = URLEncoder.encode(this.curLastID,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Fields are comma-separated; URLEncoder turns commas inside values into %2C, so they
            // cannot break the separators. Example:
            // "userid=42,city=nil,sex=nil,agefrom=nil,ageto=nil,lastid=0,country=de,interest=nil".
            String postBody = "userid="+searchUserID+",city="+searchCity+",sex="+searchSex+",agefrom="+searchAgeFrom+",ageto="+searchAgeTo+",lastid="+searchLastID+",country="+searchCountry+",interest="+searchInterests;

            RESTInterface restInterface = new RESTInterface(this,this,"getMessages");
            restInterface.execute("getMessages.php",postBody);
        }
    }

    @Override
    public void dataReceived(String type, String data) {
        // Dismisses the profile-loading dialog from onItemClick; message polls do not show one.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (type.equalsIgnoreCase("getMessages")) {
            String nextLastID = null;
            JSONArray newMessages = null;

            try {
                JSONObject curResponse = new JSONObject(data);

                if (curResponse != null) {
                    // The reply must be an object with "lastID" and "messageArray"; the cursor
                    // moves only when both are present.
                    nextLastID = curResponse.getString("lastID");
                    newMessages = curResponse.getJSONArray("messageArray");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (nextLastID != null && newMessages != null) {
                this.curLastID = nextLastID;

                if (newMessages.length() > 0) {
                    this.updateChatListAdapter(newMessages);
                }
            }
            // Cleared even when parsing fails, so the next tick polls again with the unchanged
            // cursor.
            this.isLoadingMainData = false;
        } else if (type.equalsIgnoreCase("getProfile")) {
            JSONObject userObject = null;

            try {
                // A profile reply is a JSON array whose first element is the user; an empty array
                // opens nothing.
                JSONArray responseArray = new JSONArray(data);
                if (responseArray != null && responseArray.length() > 0) {
                    userObject = responseArray.getJSONObject(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (userObject != null) {
                Intent intent = new Intent(this, UserActivity.class);
                // The profile travels as a JSON string extra, with viewState "default".
                intent.putExtra("userObject",userObject.toString());
                intent.putExtra("viewState", "default");
                startActivity(intent);
            }
        }
    }

    /**
     * Hands the adapter the new remote messages together with ChatHandler's current unsent
     * messages.
     */
    private void updateChatListAdapter(JSONArray newRemoteMessage) {
        ChatAdapter curChatAdapter = (ChatAdapter)this.chatListView.getAdapter();
        if (curChatAdapter != null) {
            JSONArray curLocalMessages = this.chatHandler.unsentArray();
            curChatAdapter.updateChatData(newRemoteMessage,curLocalMessages);
        }
    }

    /**
     * Clears the adapter's history, keeping only ChatHandler's current unsent messages.
     */
    private void cleanChatListAdapter() {
        ChatAdapter curChatAdapter = (ChatAdapter)this.chatListView.getAdapter();
        if (curChatAdapter != null) {
            JSONArray curLocalMessages = this.chatHandler.unsentArray();
            curChatAdapter.cleanChatHistory(curLocalMessages);
        }
    }

    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        inputManager.hideSoftInputFromWindow(this.messageTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Each row's tag holds its message JSON; rows without a tag or a "userid" are ignored.
        JSONObject curUser = (JSONObject)view.getTag();
        String curUserID = null;

        if (curUser != null) {
            try {
                curUserID = curUser.getString("userid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (curUserID != null) {
            // The dialog cannot be cancelled; dataReceived dismisses it when the profile reply
            // arrives.
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(ChatActivity.this.getString(R.string.chat_loading_user));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();

            String postBody = "userid=" + curUserID;
            RESTInterface restInterface = new RESTInterface(this, this, "getProfile");
            restInterface.execute("getProfile.php", postBody);
        }
    }
}
