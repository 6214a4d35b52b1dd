/*
 * Opens OSDVideoAdActivity at most once per time limit and turns its outcome into a single
 * callback. showAdIfAvailable checks its inputs and the last impression time stored in
 * SharedPreferences, then registers a one-time receiver on a random action name and starts the
 * activity with that name and the ad URL. The activity calls recordAdImpressionTimestamp when an
 * ad starts, and resetAdImpressionTimestamp clears the record by writing -1.
 */
package com.calmetor.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.UUID;

public class OSDVideoAdManager {
    private static final String SHARED_PREFERENCES_NAME = "OSDCustomVideoAdsManager-sharedPreferences";
    private static final String SHARED_PREFERENCES_KEY = "OSDCustomVideoAdsManager-lastShownTimestamp";
    private static final String TAG = "OSDVideoAdManager";

    // Ads will only be shown once in this interval.
    private static final long AD_TIME_LIMIT = 30 * 60 * 1000;

    private final Context context;
    private final String adUrl;
    private final OSDCallback<Boolean> callback;

    /**
     * Once true, every later invokeCallback on this instance does nothing, including on a second
     * showAdIfAvailable.
     */
    private boolean hasCalledBack = false;

    public OSDVideoAdManager(Context context, String adUrl, OSDCallback<Boolean> callback) {
        this.context = context;
        this.adUrl = adUrl;
        this.callback = callback;
    }

    public static void recordAdImpressionTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(SHARED_PREFERENCES_KEY, System.currentTimeMillis());

        editor.apply();

    }

    public static void resetAdImpressionTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        // -1 is the value hasAlreadyShownAd treats as no ad ever shown.
        editor.putLong(SHARED_PREFERENCES_KEY, -1);

        editor.apply();
    }

    public void showAdIfAvailable() {
        if (adUrl == null || context == null || callback == null) {
            OSDUtil.debugLog("adUrl, context, or callback is null");

            invokeCallback(false);

            return;
        }

        if (hasAlreadyShownAd(AD_TIME_LIMIT)) {
            OSDUtil.debugLog("already showed ad within " + AD_TIME_LIMIT + "ms");

            invokeCallback(false);

            return;
        } else {
            // A random action name means only the activity started here sends to this receiver.
            String eventCallbackName = UUID.randomUUID().toString();

            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters first, so a second broadcast from done() is never delivered to
                    // it.
                    context.unregisterReceiver(this);

                    invokeCallback(intent.getBooleanExtra(OSDVideoAdActivity.EXTRA_DID_PLAY_VIDEO_AD, false));
                }
            }, new IntentFilter(eventCallbackName));

            Intent intent = new Intent(context, OSDVideoAdActivity.class);

            // Needed because the context may not be an Activity, and starting an activity outside
            // one requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra(OSDVideoAdActivity.EXTRA_EVENT_CALLBACK_NAME, eventCallbackName);
            intent.putExtra(OSDVideoAdActivity.EXTRA_AD_TAG_URL, adUrl);

            context.startActivity(intent);
        }
    }

    private boolean hasAlreadyShownAd(long limit) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        long lastShownTimestamp = preferences.getLong(SHARED_PREFERENCES_KEY, -1);

        if (lastShownTimestamp == -1) {
            return false;
        }

        // Example: stored 1,000,000 and now 2,000,000 gives 1,000,000 < 1,800,000, so true. If the
        // clock is set earlier than the stored time, the difference is negative and this is also
        // true.
        return (System.currentTimeMillis() - lastShownTimestamp) < limit;
    }

    private void invokeCallback(boolean didPlayVideoAd) {
        if (callback != null && !hasCalledBack) {
            hasCalledBack = true;

            callback.invoke(didPlayVideoAd);
        }
    }
}
