package jp.eltabex.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import jp.eltabex.android.wataamecamera.R;

/** Saved photos go into a folder of the shared pictures folder. */
public final class SaveDirs {
    /** The app's save folder, named by app_save_dir_name; it is not created here. */
    public static File getSaveDir(Context context) {
        return getDir(context.getString(R.string.app_save_dir_name));
    }

    /** Creates the named folder when it is missing and returns its path. */
    public static String ensureDir(String name) throws IOException {
        File dir = getDir(name);
        // An existing folder skips mkdirs, which also creates missing parents. A failed create
        // throws rather than returning a path that does not exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir.getPath();
    }

    private static File getDir(String name) {
        // This sits under the shared Pictures folder of external storage, not the app's private
        // storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }
}
