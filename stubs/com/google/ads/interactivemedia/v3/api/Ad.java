// Stand-in (stubs/) for the IMA ads SDK, an ad service that is not served: one ad. Its size is the one that the ad tag URL asks
// for with its sz parameter (sz=640x360), or 0 by 0 when unknown.
package com.google.ads.interactivemedia.v3.api;

import android.net.Uri;

public class Ad {
    private int width;
    private int height;

    Ad(String adTagUrl) {
        String size = Uri.parse(adTagUrl).getQueryParameter("sz");
        if (size != null && size.matches("\\d+x\\d+")) {
            width = Integer.parseInt(size.substring(0, size.indexOf('x')));
            height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
