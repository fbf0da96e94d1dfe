package com.dorvovan.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File helpers for Uris handed back by a file picker.
 */
public class FileUtils {

    /**
     * Local path of a picked file: the path of a file:// Uri, or the _data column of a
     * content:// Uri. Null when the Uri is null, of another scheme, or the provider has no path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // The scheme is compared without regard to case, so "FILE" and "file" both take this path.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path, including the return inside the
        // block.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider leaves the column out of the result.
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (RuntimeException e) {
            // providers that do not expose _data reject the projection
        }
        return null;
    }
}
