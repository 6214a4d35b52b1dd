/*
 * A Robolectric shadow of MediaController whose constructor records every controller in
 * AndroidHost.controllers, where HostMediaSession matches them by session token to hand them new
 * extras.
 */
package harness;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

/** Keeps each media controller that is built, so that HostMediaSession can reach it. */
@Implements(MediaController.class)
public class HostMediaController extends ShadowMediaController {
    @RealObject
    private MediaController controller;

    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        // The shadow is set up first, so a controller is recorded only once it is fully built.
        super.__constructor__(context, token);
        AndroidHost.controllers.add(controller);
    }
}
