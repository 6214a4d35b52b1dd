// Stand-in (stubs/) for Google Cast, which is not served: the service that shows the app on a
// remote display. Its stop completes a Task that StopRemoteDisplayListener handles; the stop fails
// when no remote display runs.
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.ref.WeakReference;

public class CastRemoteDisplayLocalService extends Service {
    private static final String TAG = "CastRemoteDisplayLocalService";

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    WeakReference<Callbacks> callbacks = new WeakReference<>(null);
    private Display display;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startRemoteDisplay(Display display, Callbacks callbacks) {
        this.display = display;
        this.callbacks = new WeakReference<>(callbacks);
    }

    public void stopRemoteDisplay() {
        TaskCompletionSource<Void> stop = new TaskCompletionSource<>();
        stop.getTask().addOnCompleteListener(new StopRemoteDisplayListener(this));
        if (display != null) {
            stop.setResult(null);
        } else {
            stop.setException(new IllegalStateException("No remote display runs"));
        }
    }

    public Display getDisplay() {
        return display;
    }

    /** Logs a message of the service. */
    static void log(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    /** Sets the remote display; without one the service stops. */
    static void setDisplay(CastRemoteDisplayLocalService service, Display display) {
        service.display = display;
        if (display == null) {
            service.stopSelf();
        }
    }
}
