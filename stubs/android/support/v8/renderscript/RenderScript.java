// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves: only the members the app calls. The intrinsics run in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
