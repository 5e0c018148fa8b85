/*
 * Turns a file or content URI into a filesystem path string, reading a content URI's path from the
 * DATA column its provider returns.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class UriUtils {
    /**
     * A file URI gives its own path, a content URI the DATA column its provider holds; any other
     * URI, or a provider without that row, gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        String path = null;
        // ContentResolver.query can return null when no provider answers; a cursor that was
        // returned is always closed.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // getColumnIndex gives -1 when the column is absent, and only the first row is read.
            if (index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }
}
