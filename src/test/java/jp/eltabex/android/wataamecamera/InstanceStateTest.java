/*
 * Checks that the capture state set by the camera choice survives a recreation: the output URI
 * handed to the camera and the capture flag are read back from a fresh saveInstanceState bundle
 * under ss01 and ss02. It then gives the recreated activity the camera's answer with no data and
 * checks that the kept file path reaches the media scanner.
 */
package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class InstanceStateTest {
    @Test
    public void aRecreationWhileTheCameraRunsKeepsTheCaptureUriAndFlags() {
        // Granted first so the camera choice sends its capture intent straight away rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = AppStart.launch();
        // The camera choice (3) sends the capture intent and marks the capture in flag bit 8.
        controller.get().onToolSelected(3);
        Uri output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra("output");

        // Pause and stop come before recreate, the order the controller needs for a stopped
        // activity being rebuilt.
        controller.pause().stop();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(output, state.getParcelable("ss01"));
        // The mask keeps only the capture bit, so other bits in ss02 do not affect the check.
        assertEquals(8, state.getInt("ss02") & 8);

        // The camera answers without data: the kept URI is what gets scanned and loaded.
        controller.get().onActivityResult(1001, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getPath()));
    }
}
