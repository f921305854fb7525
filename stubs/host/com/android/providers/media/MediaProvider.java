// Stand-in for the device's media provider (authority "media"): the file scan and file opening that a
// camera Intent with a file:// output reaches.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's media provider ({@code media}) as far as an app that targets below Android 11
 * reaches it when it starts another app with a {@code file://} address: the framework's
 * {@code MediaStore.scanFile} (the {@code scan_file} call) gives the file a content address,
 * {@code content://media/external/file/<n>}, under {@link Intent#EXTRA_STREAM}, and {@link #openFile} opens that
 * address onto the file, so the camera app writes its photo there. {@link #install()} registers a fresh one.
 */
public class MediaProvider extends ContentProvider {
    private final List<File> mFiles = new ArrayList<>();

    /** Registers a fresh provider with Robolectric under {@code media}. */
    public static MediaProvider install() {
        return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The scan of a file (arg: its path): its content address. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) throw new UnsupportedOperationException(method);
        mFiles.add(new File(arg));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL, mFiles.size()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int n = (int) ContentUris.parseId(uri);
        if (n < 1 || n > mFiles.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(mFiles.get(n - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
