// Stand-in (stubs/) for Triton Digital's player, which is not served: a player's states and the
// listener that hears them.
package com.tritondigital.player;

public abstract class MediaPlayer {
    public static final int STATE_COMPLETED = 200;
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    /** The stream is loaded and plays. */
    public static final int STATE_PLAYING = 203;
    public static final int STATE_RELEASED = 204;
    public static final int STATE_STOPPED = 205;
    public static final int STATE_PAUSED = 206;

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public abstract int getDuration();
}
