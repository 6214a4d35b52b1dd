// Stand-in (stubs/) for the IMA ads SDK, an ad service that is not served: gives the content's progress between ads.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
