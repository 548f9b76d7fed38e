/*
 * Holds two custom permission names as string constants in the nested permission class.
 */
package de.galterix.contactsforwhatsapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.galterix.contactsforwhatsapp.gcm.permission.C2D_MESSAGE";
        public static final String SMS_PERMISSION_RECEIVE_BROADCAST = "de.galterix.contactsforwhatsapp.permission.SMS_PERMISSION_RECEIVE_BROADCAST";
    }
}
