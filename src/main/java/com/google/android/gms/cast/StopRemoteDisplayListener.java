package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion handler for stopping the remote display: logs the outcome, reports a failed stop to
 * the callbacks, and then calls access$5500 in either case.
 */
final class StopRemoteDisplayListener implements OnCompleteListener<Void> {

    private final CastRemoteDisplayLocalService service;

    StopRemoteDisplayListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$5200(service, "remote display stopped");
        } else {
            CastRemoteDisplayLocalService.access$5200(service, "Unable to stop the remote display, result unsuccessful");
            // The callbacks reference can be empty, so it is checked before use; only a failed
            // stop reports a session error.
            if (service.zzbq.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) service.zzbq.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // Runs after both success and failure, passing null to the service.
        CastRemoteDisplayLocalService.access$5500(service, null);
    }
}
