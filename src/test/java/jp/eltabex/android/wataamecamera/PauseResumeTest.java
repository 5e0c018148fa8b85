package jp.eltabex.android.wataamecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;

import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.ui.board.PieceBoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
    /**
     * A pause deletes the working image but keeps the full-size one. A stop deletes the data
     * files. A restart rebuilds the working image and reopens the editor in filter mode.
     */
    @Test
    public void pauseDeletesTheWorkingFilesStopTheDataFilesAndResumeRebuildsThemAndTheMode() throws Exception {
        MainActivity activity = Screens.startWithImage(Screens.testBitmap(800, 600));
        File scaled = new File(activity.getFilesDir(), EffectTables.getSaveDirName(1));
        File data = new File(activity.getFilesDir(), "scratch.dat");
        // createNewFile is true only when scratch.dat did not exist yet, so a false here also
        // catches a leftover file from earlier.
        assertTrue(scaled.exists() && data.createNewFile());

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        assertFalse(scaled.exists());
        // The full-size cache (index 0) must survive the pause, because the rebuild after restart
        // reads it.
        assertTrue(new File(activity.getFilesDir(), EffectTables.getSaveDirName(0)).exists());
        instrumentation.callActivityOnStop(activity);
        assertFalse(data.exists());

        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        // Bit 0 of busyFlags stays set until the first render after resume, so the mode and board
        // checks run only after that.
        Screens.waitFor(() -> scaled.exists() && ((Integer) Screens.field(activity, "busyFlags") & 1) == 0);
        assertEquals(800, Screens.editorImage(activity).width);
        // 4 is the filter mode the editor opens first, as after a normal load.
        assertEquals(4, Screens.field(activity, "activeMode"));
        assertTrue(Screens.find(activity.findViewById(R.id.mainView), PieceBoardView.class) != null);
    }
}
