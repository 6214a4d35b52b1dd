package com.calmetor.audioplayer;

/**
 * Asks the running download with this id, or every running download for "OSD_MATCH_ALL_ID", to end
 * in the given state.
 */
public class OSDDownloadEvent {
    private final String id;
    private final String state;

    public OSDDownloadEvent(String id, String state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }
}
