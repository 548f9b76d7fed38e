/*
 * Three static helpers for the com.whatsapp app and the device's contacts. The two intent helpers
 * first test that the package is installed, then start an intent aimed at that package. addContact
 * collects one raw-contact insert and its data rows into a single batch and applies them together.
 * No state is kept between calls.
 */
package de.galterix.contactsforwhatsapp.Helper;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Hands texts and chats to WhatsApp and adds people to the phone's contacts. Each call returns
 * false where it can't do its work.
 */
public class FLContactHandler {

    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and flag 0 asks for
     * no extra details, so the call only tests that the package is present.
     */
    private static boolean isWhatsAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WHATSAPP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean shareWAContact(Context context, String text) {
        if (!isWhatsAppInstalled(context)) {
            return false;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The package restricts the share to that app, so other apps that accept text/plain are
        // not offered.
        sendIntent.setPackage(WHATSAPP_PACKAGE);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(sendIntent);
        return true;
    }

    public static boolean sendWAMessage(Context context, String phoneNumber) {
        if (!isWhatsAppInstalled(context)) {
            return false;
        }
        // The number is appended as given, for example smsto:+4930123, and the app reads it from
        // the URI to open that chat.
        Intent chatIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        chatIntent.setPackage(WHATSAPP_PACKAGE);
        context.startActivity(chatIntent);
        return true;
    }

    public static boolean addContact(Context context, Bitmap picture, String name, String phoneNumber) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Operation 0 must stay first, because the data rows below refer back to it. Null account
        // type and name leave the contact outside any account.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        if (picture != null) {
            ByteArrayOutputStream pictureStream = new ByteArrayOutputStream();
            // Quality 90 JPEG, and the resulting bytes become the contact's photo blob.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, pictureStream);
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, pictureStream.toByteArray())
                    .build());
        }
        try {
            // The batch runs in order. Any thrown exception, including a SecurityException without
            // contact-write permission, is logged and returned as false.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
