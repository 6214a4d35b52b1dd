// Stand-in (stubs/) for the IMA ads SDK, an ad service that is not served: the SDK's settings.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
}
