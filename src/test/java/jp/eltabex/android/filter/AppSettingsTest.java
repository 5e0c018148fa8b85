/*
 * Checks AppSettings persistence: with no file, load fails, and a settings object saved with
 * old-version values loads back field by field from the same file.
 */
package jp.eltabex.android.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void savesAndLoadsThroughTheSettingsFile() {
        Context context = RuntimeEnvironment.getApplication();
        EffectTables.initResources(context);
        // The file name comes from EffectTables, which must be initialised first.
        String file = EffectTables.getFileDirName(0);

        // First start: no file, so onCreate's "load && version < 12" upgrade must not run.
        AppSettings fresh = new AppSettings();
        // load returns false when the file does not exist yet.
        assertFalse(fresh.load(context, file));

        // A file written by an old version (11) with the low resolution.
        AppSettings old = new AppSettings();
        old.versionCode = 11;
        old.imageResolution = 0;
        old.hintShown = true;
        old.sessionDateTime = "20240102030405";
        old.reviewAfterCount = 5;
        old.toolColorItem = 7;
        assertTrue(old.save(context, file));

        AppSettings loaded = new AppSettings();
        assertTrue(loaded.load(context, file));
        assertEquals(11, loaded.versionCode);
        assertEquals(0, loaded.imageResolution);
        assertTrue(loaded.hintShown);
        // Never set before saving, so the test expects its default, false, to come back.
        assertFalse(loaded.undoRecordBlur);
        // Stored and read back as the same string, with no parsing.
        assertEquals("20240102030405", loaded.sessionDateTime);
        assertEquals(5, loaded.reviewAfterCount);
        assertEquals(7, loaded.toolColorItem);
    }
}
