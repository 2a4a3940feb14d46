/*
 * Gives the package installer read access to a verified APK in the app's cache. Only openFile does
 * real work: it maps the last path segment of the URI to a file in <cacheDir>/app-updates.
 */
package ru.valviza.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the installer content://ru.valviza.pellet.updates/&lt;name&gt;, the verified APK that
 * AppUpdater keeps in &lt;cacheDir&gt;/app-updates/, read-only.
 */
public final class UpdatesProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment is used, so the file name AppUpdater puts at the end of the URI
        // names the cached file.
        File file = new File(new File(getContext().getCacheDir(), "app-updates"), uri.getLastPathSegment());
        // The file is always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The provider only serves file contents, so the query and change operations return null or 0.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
