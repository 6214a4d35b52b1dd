/*
 * Shows one IMA video ad in a sized overlay, then closes itself and reports the result through a
 * broadcast. onCreate reads the ad tag URL and an optional broadcast action from the intent, sizes
 * the views and builds an AdsLoader. The loader's loaded listener keeps the AdsManager and listens
 * for its events: LOADED resizes the views to the ad and starts it, STARTED records the impression
 * and marks the ad as played, and completion, skip, content-resume or any error all lead to
 * done(). Pause and resume only reach the ad once a manager exists.
 */
package com.calmetor.audioplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

public class OSDVideoAdActivity extends Activity {
    /**
     * Intent extra keys shared with OSDVideoAdManager, which fills the first two and reads the
     * third from the result broadcast.
     */
    public final static String EXTRA_AD_TAG_URL = "adTagUrl";
    public final static String EXTRA_EVENT_CALLBACK_NAME = "eventCallbackName";
    public final static String EXTRA_DID_PLAY_VIDEO_AD = "didPlayVideoAd";

    private ImaSdkFactory imaSdkFactory;
    private AdsLoader adsLoader;
    /**
     * Null until the loader's loaded listener runs, so done(), pauseAd() and resumeAd() all check
     * it first.
     */
    private AdsManager adsManager;

    private RelativeLayout videoAdActivityContainer;
    /**
     * Sized to the full fitted box, while videoAdContainer gets the same width but only 1/1.2 of
     * the height.
     */
    private RelativeLayout videoAdBlackBackground;
    private RelativeLayout videoAdContainer;
    
    private String adTagUrl;
    private String eventCallbackName;

    /**
     * Both stay 0 until the LOADED event, and applyLayoutParams falls back to its default ratio
     * while either is 0.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Set only when a pause actually reached a manager, so onResume never resumes an ad that was
     * never paused.
     */
    private boolean wasPaused = false;
    private boolean didPlayVideoAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_ad);

        Intent intent = getIntent();

        // Without an ad tag URL, done() reports didPlayVideoAd as false and finishes.
        if (intent.hasExtra(EXTRA_AD_TAG_URL)) {
            adTagUrl = intent.getStringExtra(EXTRA_AD_TAG_URL);
        } else {
            done();
        }

        if (intent.hasExtra(EXTRA_EVENT_CALLBACK_NAME)) {
            eventCallbackName = intent.getStringExtra(EXTRA_EVENT_CALLBACK_NAME);
        }

        videoAdActivityContainer = findViewById(R.id.video_ad_activity_container);
        videoAdBlackBackground = findViewById(R.id.video_ad_black_background);
        videoAdContainer = findViewById(R.id.video_ad_container);

        // First sizing, before any ad is known, so the default ratio applies.
        applyLayoutParams();

        imaSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings sdkSettings = imaSdkFactory.createImaSdkSettings();

        // IMA requires you to specify the ViewGroup that will
        // contain the UI for your player. The ViewGroup can have
        // other UI elements on top or below it.
        AdDisplayContainer adDisplayContainer = imaSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(videoAdContainer);

        // Use the ImaSdkFactory to create a new AdsLoader.  The AdsLoader
        // requests the ad using the AdsRequest object, and fires an event
        // when the ad is ready to be played.
        adsLoader = imaSdkFactory.createAdsLoader(this, sdkSettings, adDisplayContainer);

        // Any error while loading the ad closes the activity.
        adsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent) {
                done();
            }
        });

        // Once the ads manager is loaded, listen to its events and initialize it.
        adsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // From here on, lifecycle pauses and done() act on this manager.
                adsManager = adsManagerLoadedEvent.getAdsManager();

                adsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                    @Override
                    public void onAdError(AdErrorEvent adErrorEvent) {
                        done();
                    }
                });

                adsManager.addAdEventListener(new AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(AdEvent adEvent) {
                        switch (adEvent.getType()) {
                            case STARTED:
                                // The timestamp is written when playback starts, not when the
                                // activity opens, so a failed load does not use up the manager's
                                // interval.
                                OSDVideoAdManager.recordAdImpressionTimestamp(OSDVideoAdActivity.this);
                                didPlayVideoAd = true;

                                break;

                            case LOADED:
                                // The backgrounds are styled only once an ad exists, so an
                                // activity that closes on an error never shows them.
                                videoAdActivityContainer.setBackgroundResource(R.color.ad_activity_background);
                                videoAdBlackBackground.setBackgroundResource(R.drawable.rounded_corner_background);

                                videoAdContainer.setVisibility(View.VISIBLE);

                                // The layout is recomputed with the ad's real size before start(),
                                // so playback begins in a box that already matches the ad's ratio.
                                videoWidth = adEvent.getAd().getWidth();
                                videoHeight = adEvent.getAd().getHeight();

                                applyLayoutParams();

                                adsManager.start();

                                break;

                            case CONTENT_RESUME_REQUESTED:
                            case ALL_ADS_COMPLETED:
                            case SKIPPED:
                                done();

                                break;

                            default:
                                break;
                        }
                    }
                });

                // init() begins loading the ad; the LOADED case above then lays out the views and
                // starts playback.
                adsManager.init();
            }
        });

        // Create an AdsRequest object to request ads.
        AdsRequest adsRequest = imaSdkFactory.createAdsRequest();

        // Ad tag URL passed in through the intent.
        adsRequest.setAdTagUrl(adTagUrl);

        // There is no content video, so content progress is never ready.
        adsRequest.setContentProgressProvider(
            new ContentProgressProvider() {
                @Override
                public VideoProgressUpdate getContentProgress() {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
            }
        );

        adsLoader.requestAds(adsRequest);
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeAd();
    }

    @Override
    public void onPause() {
        // Pauses the ad before the platform pause runs, and records wasPaused for the next
        // onResume.
        pauseAd();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back moves the task behind other apps instead of finishing, so done() is not called and
        // no broadcast is sent; onPause then pauses the ad.
        moveTaskToBack(true);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Refits the box to the new screen size, keeping the ratio already in use.
        applyLayoutParams();
    }

    /**
     * Can run more than once, for example after an error and a completion; each call sends the
     * broadcast again. The broadcast tells whether the ad started playing.
     */
    private void done() {
        if (eventCallbackName != null) {
            sendBroadcast(new Intent(eventCallbackName).putExtra(EXTRA_DID_PLAY_VIDEO_AD, didPlayVideoAd));
        }

        if (adsManager != null) {
            adsManager.destroy();
        }

        finish();
    }

    private void pauseAd() {
        if (adsManager != null) {
            wasPaused = true;

            adsManager.pause();
        }
    }

    private void resumeAd() {
        if (adsManager != null && wasPaused) {
            wasPaused = false;

            adsManager.resume();
        }
    }

    /**
     * 30 dp converted to pixels, taken off both screen sides; at density 3 that is 90 px.
     */
    private double getExtraPadding() {
        return dpToPixels(30.0f);
    }

    private int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    private int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    // Maximum size that fits in the screen for the given aspect ratio.
    private void applyLayoutParams() {
        // Example: a 1080x1920 px screen at density 3 gives a 990x1830 area with ratio 0.541; the
        // default ratio 1.4815 is larger, so width limits: 990 wide and 990 / 1.4815 = 668.25
        // high.
        double screenWidth = getScreenWidth() - getExtraPadding();
        double screenHeight = getScreenHeight() - getExtraPadding();
        double screenRatio = screenWidth / screenHeight;

        // Without a known video size, a 16:9 video scaled by 1.2 is assumed.
        double videoRatio = (videoWidth > 0 && videoHeight > 0) ? (videoWidth / (videoHeight * 1.2)) : 1.4814814814814816;

        double newWidth;
        double newHeight;

        // A ratio wider than the area fills the width, otherwise the height; either way the box
        // fits inside both limits.
        if (videoRatio > screenRatio) {
            newWidth = screenWidth;
            newHeight = (newWidth / videoRatio);
        } else {
            newHeight = screenHeight;
            newWidth = newHeight * videoRatio;
        }

        RelativeLayout.LayoutParams videoAdBlackBackgroundLayoutParams =
            (RelativeLayout.LayoutParams) videoAdBlackBackground.getLayoutParams();

        // The int casts truncate, so 668.25 becomes 668.
        videoAdBlackBackgroundLayoutParams.width = (int) newWidth;
        videoAdBlackBackgroundLayoutParams.height = (int) newHeight;

        videoAdBlackBackground.setLayoutParams(videoAdBlackBackgroundLayoutParams);

        RelativeLayout.LayoutParams videoAdContainerLayoutParams =
            (RelativeLayout.LayoutParams) videoAdContainer.getLayoutParams();

        videoAdContainerLayoutParams.width = (int) newWidth;
        // Dividing by 1.2 cancels the 1.2 in videoRatio, so the container keeps the ad's own
        // width-to-height ratio; in the example, 668.25 / 1.2 = 556.875, which truncates to 556.
        videoAdContainerLayoutParams.height = (int) (newHeight / 1.2);

        videoAdContainer.setLayoutParams(videoAdContainerLayoutParams);
    }

    private float dpToPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
