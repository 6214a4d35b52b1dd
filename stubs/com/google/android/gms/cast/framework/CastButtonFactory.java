// Stand-in (stubs/) for Google Cast, which is not served: a pressed route button starts a session
// on the receiver, or ends the one that runs.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

public class CastButtonFactory {
    public static void setUpMediaRouteButton(final Context context, MediaRouteButton mediaRouteButton) {
        mediaRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
                if (sessionManager.getCurrentCastSession() == null) {
                    sessionManager.startSession();
                } else {
                    sessionManager.endCurrentSession(true);
                }
            }
        });
    }
}
