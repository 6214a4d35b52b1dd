// Stand-in (stubs/) for Fabric, a crash-reporting service that can't be had: it starts the kits
// that the app hands it, which send nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
