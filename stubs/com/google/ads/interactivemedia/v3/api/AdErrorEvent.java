// Stand-in (stubs/) for the IMA ads SDK, an ad service that is not served: an error in loading or playing the ad.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
