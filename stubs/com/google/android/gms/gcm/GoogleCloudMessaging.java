// Stand-in for Google Cloud Messaging (not served by any registry, and its push service can't be
// had here): a registration id per sender id, kept for the process, and the type of a push intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final Map<String, String> registrationIds = new HashMap<String, String>();

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        synchronized (registrationIds) {
            String key = String.join(",", senderIds);
            if (!registrationIds.containsKey(key)) {
                registrationIds.put(key, UUID.randomUUID().toString().replace("-", ""));
            }
            return registrationIds.get(key);
        }
    }

    /** A push without a message_type extra is a plain message, as GCM delivers it. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
