// Stand-in (stubs/) for Google Cast, which is not served: how a receiver loads media.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaLoadOptions {
    private boolean autoplay = true;
    private long playPosition;
    /**
     * This stub's RemoteMediaClient.load reads only autoplay and play position; a Cast receiver
     * also applies this playback rate.
     */
    private double playbackRate = 1.0;
    private JSONObject customData;

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public static class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) {
            options.autoplay = autoplay;
            return this;
        }

        public Builder setPlaybackRate(double playbackRate) {
            options.playbackRate = playbackRate;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            options.customData = customData;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            options.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return options;
        }
    }
}
