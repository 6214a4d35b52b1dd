// Stand-in (stubs/) for the IMA ads SDK, an ad service that is not served: requestAds with an ad tag URL loads one ad; without
// a URL the error listeners hear of it. Listeners are called on the main thread.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> adsLoadedListeners = new CopyOnWriteArrayList<>();

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        adsLoadedListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String adTagUrl = request.getAdTagUrl();
                if (adTagUrl == null || adTagUrl.isEmpty()) {
                    for (AdErrorEvent.AdErrorListener listener : adErrorListeners) {
                        listener.onAdError(new AdErrorEvent());
                    }
                    return;
                }
                AdsManager adsManager = new AdsManager(new Ad(adTagUrl));
                for (AdsLoadedListener listener : adsLoadedListeners) {
                    listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(adsManager));
                }
            }
        });
    }
}
