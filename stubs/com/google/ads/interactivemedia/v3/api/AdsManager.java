// Stand-in (stubs/) for the IMA ads SDK, an ad service that is not served: plays the loaded ad. init sends LOADED; start sends
// STARTED and, once the ad has played (AD_DURATION_MS, less while paused), ALL_ADS_COMPLETED; destroy ends it.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {
    public static final long AD_DURATION_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new CopyOnWriteArrayList<>();
    private final List<AdEvent.AdEventListener> adEventListeners = new CopyOnWriteArrayList<>();
    private final Ad ad;
    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    };

    AdsManager(Ad ad) {
        this.ad = ad;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        adEventListeners.add(listener);
    }

    public void init() {
        post(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        post(AdEvent.AdEventType.STARTED);
        handler.postDelayed(complete, AD_DURATION_MS);
    }

    public void pause() {
        handler.removeCallbacks(complete);
    }

    /**
     * Resume waits a whole AD_DURATION_MS again, not the time left, and this stub plays no ad
     * media, whereas the IMA SDK sends ALL_ADS_COMPLETED only when the real ad has ended.
     */
    public void resume() {
        handler.postDelayed(complete, AD_DURATION_MS);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adEventListeners.clear();
        adErrorListeners.clear();
    }

    private void post(final AdEvent.AdEventType type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(type);
            }
        });
    }

    private void send(AdEvent.AdEventType type) {
        for (AdEvent.AdEventListener listener : adEventListeners) {
            listener.onAdEvent(new AdEvent(type, ad));
        }
    }
}
