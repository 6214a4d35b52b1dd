// Stand-in (stubs/) for Triton Digital's player, which is not served. It plays a station's live
// stream through android.media.MediaPlayer. Triton's server, which turns a station mount into a
// stream URL, can't be had: the URL is the mount under the base URL that the system property
// triton.stream.baseUrl gives. A live stream can't pause or seek; its pause stops it.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Every state change goes through setState, which stores the state and then tells the listener.
 * Each play builds a new android player and reports Connecting, then Playing once prepared,
 * Completed at the stream's end, or Error carrying the platform's code. A released player stays
 * released, because play refuses that state and stop reports nothing for it.
 */
public class TritonPlayer extends MediaPlayer {
    public static final String BASE_URL_PROPERTY = "triton.stream.baseUrl";

    private final String streamUrl;
    private android.media.MediaPlayer mediaPlayer;
    private OnStateChangedListener onStateChangedListener;
    private int state = STATE_STOPPED;
    private int errorCode;
    private boolean prepared;
    private float volume = 1.0f;

    public TritonPlayer(Context context, Bundle settings) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, "http://localhost:8000/");
        streamUrl = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + settings.getString("station_mount");
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        onStateChangedListener = listener;
    }

    public String getCastStreamingUrl() {
        return streamUrl;
    }

    public void play() {
        if (!isPlayValidInState(state)) {
            return;
        }
        releaseMediaPlayer();
        errorCode = 0;
        mediaPlayer = new android.media.MediaPlayer();
        mediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                prepared = true;
                mp.setVolume(volume, volume);
                mp.start();
                setState(STATE_PLAYING);
            }
        });
        mediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                fail(what);
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                setState(STATE_COMPLETED);
            }
        });
        try {
            mediaPlayer.setDataSource(streamUrl);
        } catch (IOException e) {
            fail(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN);
            return;
        }
        setState(STATE_CONNECTING);
        mediaPlayer.prepareAsync();
    }

    public void pause() {
        stop();
    }

    public void stop() {
        releaseMediaPlayer();
        if (state != STATE_STOPPED && state != STATE_RELEASED) {
            setState(STATE_STOPPED);
        }
    }

    public void release() {
        releaseMediaPlayer();
        onStateChangedListener = null;
        state = STATE_RELEASED;
    }

    public void seekTo(int position) {
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isPausable() {
        return false;
    }

    public boolean isSeekable() {
        return false;
    }

    public int getState() {
        return state;
    }

    /** 0 while there is no error. */
    public int getErrorCode() {
        return errorCode;
    }

    public static boolean isPlayValidInState(int state) {
        return state != STATE_CONNECTING && state != STATE_PLAYING && state != STATE_RELEASED;
    }

    public static String debugStateToStr(int state) {
        switch (state) {
            case STATE_COMPLETED: return "Completed";
            case STATE_CONNECTING: return "Connecting";
            case STATE_ERROR: return "Error";
            case STATE_PLAYING: return "Playing";
            case STATE_RELEASED: return "Released";
            case STATE_STOPPED: return "Stopped";
            case STATE_PAUSED: return "Paused";
            default: return "Unknown";
        }
    }

    public static String debugErrorToStr(int errorCode) {
        return "Media error " + errorCode;
    }

    private void fail(int what) {
        releaseMediaPlayer();
        errorCode = what;
        setState(STATE_ERROR);
    }

    private void releaseMediaPlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(int newState) {
        state = newState;
        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged(this, newState);
        }
    }
}
