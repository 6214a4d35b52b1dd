/*
 * Asks for the player state: whoever handles the event calls reply, which passes the state map to
 * the supplied callback.
 */
package com.calmetor.audioplayer;

import java.util.HashMap;

class OSDStateRequestEvent {
    private Callback callback;

    private OSDStateRequestEvent() {}

    public OSDStateRequestEvent(Callback callback) {
        this.callback = callback;
    }

    public void reply(HashMap<String, Object> state) {
        callback.onReceivedPlayerState(state);
    }

    public static class Callback {
        public void onReceivedPlayerState(HashMap<String, Object> state) {}
    }
}
