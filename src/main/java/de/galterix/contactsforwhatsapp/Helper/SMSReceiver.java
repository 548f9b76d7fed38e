package de.galterix.contactsforwhatsapp.Helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();
        String senderMessage = "";

        if (bundle != null) {
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            SmsMessage[] messages = new SmsMessage[pdusObj.length];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                // write the current message to the sender message
                senderMessage += messages[i].getMessageBody();
                senderMessage += "\n";
            }
            // get the sender number of the first message
            String senderPhoneNumber = messages[0].getOriginatingAddress();

            // check if we were waiting for an incoming verification message
            JSONObject awaitingObject = AppHelper.getAwaitingSMS(context);
            if(awaitingObject != null){
                // Awaiting Object is available, parse the object and check if this is the awaited code
                String sentPhoneNumber = null;
                String sentMessage = null;
                try {
                    sentPhoneNumber = awaitingObject.getString("phoneNumber");
                    sentMessage = awaitingObject.getString("accessCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // check if we got the sentPhoneNumber and sentMessage
                // furthermore ensure, the senderPhoneNumber was retreived, too
                if(sentPhoneNumber != null && sentMessage != null && senderPhoneNumber != null){

                    // remove all non digits to get a digit string to compare using a regular expression
                    sentPhoneNumber = sentPhoneNumber.replaceAll("\\D+","");
                    // remove all non digits to get a digit string to compare using a regular expression
                    senderPhoneNumber = senderPhoneNumber.replaceAll("\\D+","");

                    // perform two checks
                    // 1. the phone numbers are equal
                    // 2. the message contains the awaited access code
                    if(sentPhoneNumber.equalsIgnoreCase(senderPhoneNumber) && senderMessage.contains(sentMessage)){
                        // create an intent with action SMS_RECEIVED_WITH_STATE to start our code
                        Intent callbackIntent = new Intent("de.galterix.contactsforwhatsapp.SMS_RECEIVED_WITH_STATE");
                        // send the intent
                        context.sendBroadcast(callbackIntent,"de.galterix.contactsforwhatsapp.permission.SMS_PERMISSION_RECEIVE_BROADCAST");
                    }
                }
            }
        }
    }
}
