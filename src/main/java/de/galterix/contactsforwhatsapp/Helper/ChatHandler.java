package de.galterix.contactsforwhatsapp.Helper;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues the user's chat messages and posts them to setMessage.php. A message leaves the queue
 * once the server answers OK; until then it is shown as unsent and sent again on the next
 * sendMessageQueue, but never while its post is still under way. Entries are JSONObjects, which
 * compare by identity, so the same text typed twice stays two messages.
 */
public class ChatHandler {

    private Context context;
    private final List<JSONObject> messageQueue = new ArrayList<JSONObject>();
    private final List<JSONObject> sendingMessages = new ArrayList<JSONObject>();

    public ChatHandler(Context curContext) {
        context = curContext;
    }

    /**
     * recipientID and chatType are not used: the only caller passes null for both.
     */
    public void addMessageAndSend(String message, String recipientID, String chatType) {
        JSONObject messageObject = new JSONObject();
        try {
            messageObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        messageQueue.add(messageObject);
        sendMessageQueue();
    }

    public void sendMessageQueue() {
        String curUserID = AppHelper.getUserID(context);
        if (curUserID == null || !RESTInterface.isNetworkOnline(context)) {
            return;
        }
        for (final JSONObject messageObject : messageQueue) {
            if (sendingMessages.contains(messageObject)) {
                continue;
            }
            String postUserID = curUserID;
            String postMessage = messageObject.optString("message");
            try {
                postUserID = URLEncoder.encode(postUserID, "UTF-8");
                postMessage = URLEncoder.encode(postMessage, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sendingMessages.add(messageObject);
            String postBody = "userid=" + postUserID + ",message=" + postMessage;
            RESTInterface restInterface = new RESTInterface(context, new RESTInterface.RESTInterfaceDelegate() {
                @Override
                public void dataReceived(String type, String data) {
                    sendingMessages.remove(messageObject);
                    if (data.equalsIgnoreCase("OK")) {
                        messageQueue.remove(messageObject);
                    }
                }
            }, "setMessage");
            restInterface.execute("setMessage.php", postBody);
        }
    }

    public JSONArray unsentArray() {
        return new JSONArray(messageQueue);
    }

    public void cleanQueue() {
        messageQueue.clear();
    }
}
