/*
 * Exposes one fixed file, bigImage.jpg in the app's private files directory, under a content URI
 * that another app can open. openFile ignores the URI path, so every URI of this authority opens
 * that same file. Only openFile and getType do work; the other overrides return null or 0.
 */
package de.galterix.contactsforwhatsapp.Helper.Images;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the camera app bigImage.jpg in this app's files directory, so a full-size photo lands
 * where ProfileActivity and TeaserActivity read it.
 */
public class BigImageProvider extends ContentProvider {

    public static final String AUTHORITY = "de.galterix.contactsforwhatsapp.bigimage";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bigImage.jpg");

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File bigImage = new File(getContext().getFilesDir(), "bigImage.jpg");
        // parseMode turns "w" into write, create and truncate, so a writer creates or replaces the
        // file, while "r" on a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(bigImage, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        // There is nothing to prepare, and true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
