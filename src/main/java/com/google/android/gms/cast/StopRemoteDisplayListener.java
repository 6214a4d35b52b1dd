package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion handler for stopping the remote display: logs the outcome, reports a failed stop to
 * the callbacks, and then clears the service's display in either case.
 */
final class StopRemoteDisplayListener implements OnCompleteListener<Void> {

    private final CastRemoteDisplayLocalService service;

    StopRemoteDisplayListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            CastRemoteDisplayLocalService.log(service, "remote display stopped");
        } else {
            CastRemoteDisplayLocalService.log(service, "Unable to stop the remote display, result unsuccessful");
            // The callbacks reference can be empty, so it is checked before use; only a failed
            // stop reports a session error.
            if (service.callbacks.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) service.callbacks.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // Runs after both success and failure, passing null to the service.
        CastRemoteDisplayLocalService.setDisplay(service, null);
    }
}
