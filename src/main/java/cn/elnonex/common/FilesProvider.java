/*
 * Exposes files in the cache's downloads folder to other apps through content URIs. getType picks
 * a MIME type from the name's extension. openFile opens the named file read-only, but only after
 * checking that the URI is a single bare segment. The query, insert, delete and update calls do
 * nothing and return null or zero.
 */
package cn.elnonex.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the cache's downloads folder, read-only, as content://&lt;package&gt;.files/&lt;name&gt;,
 * so that an installer or viewer can open them through a granted URI permission.
 */
public final class FilesProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        // A URI with no path segments is treated as an empty name, which falls through to the
        // octet-stream default.
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        return name.endsWith(".apk") ? "application/vnd.android.package-archive"
            : name.endsWith(".pdf") ? "application/pdf"
            : name.endsWith(".mp3") ? "audio/mpeg"
            : name.endsWith(".png") ? "image/png"
            : name.endsWith(".jpg") ? "image/jpeg"
            : name.endsWith(".txt") ? "text/plain"
            : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only a bare name in the downloads folder, opened for reading.
        String name = uri.getLastPathSegment();
        // Each refusal is reported as if the file were absent. That covers any mode but r, more
        // than one path segment, or a decoded name holding .. or a slash. So a/b.apk or an encoded
        // slash never reaches the File constructor.
        if (!"r".equals(mode) || name == null || uri.getPathSegments().size() != 1 || name.contains("..") || name.contains("/"))
            throw new FileNotFoundException();
        return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "downloads"), name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
