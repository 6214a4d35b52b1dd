// Stand-in (stubs/) for Google Cast, which is not served: the player of an in-memory receiver.
// Loading, play, pause, stop and seek change its MediaStatus, and its listeners hear of each change
// on the main thread, as from a real receiver.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaStatus mediaStatus;
    private long playingSince;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /** The receiver buffers, then plays when autoplay is asked for, else waits paused. */
    public void load(final MediaInfo mediaInfo, final MediaLoadOptions options) {
        // With no receiver, loading succeeds on the next main-loop turn without fetching any media
        // and returns nothing, whereas Cast's load gives a PendingResult.
        update(mediaInfo, MediaStatus.PLAYER_STATE_BUFFERING, options.getPlayPosition());
        handler.post(new Runnable() {
            @Override
            public void run() {
                update(mediaInfo, options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                        options.getPlayPosition());
            }
        });
    }

    public void play() {
        change(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition());
    }

    public void pause() {
        change(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
    }

    public void stop() {
        change(MediaStatus.PLAYER_STATE_IDLE, getApproximateStreamPosition());
    }

    public void seek(long position) {
        change(mediaStatus == null ? MediaStatus.PLAYER_STATE_UNKNOWN : mediaStatus.getPlayerState(), position);
    }

    public long getStreamDuration() {
        return mediaStatus == null ? 0 : mediaStatus.getMediaInfo().getStreamDuration();
    }

    public long getApproximateStreamPosition() {
        if (mediaStatus == null) {
            return 0;
        }
        long position = mediaStatus.getStreamPosition();
        // The position grows without limit while playing, since this receiver never reaches the
        // end of the media; a Cast receiver turns idle when the media ends.
        if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - playingSince;
        }
        return position;
    }

    private void change(int playerState, long position) {
        if (mediaStatus != null) {
            update(mediaStatus.getMediaInfo(), playerState, position);
        }
    }

    private void update(MediaInfo mediaInfo, int playerState, long position) {
        playingSince = SystemClock.elapsedRealtime();
        mediaStatus = new MediaStatus(mediaInfo, playerState, position);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onStatusUpdated();
                }
            }
        });
    }
}
