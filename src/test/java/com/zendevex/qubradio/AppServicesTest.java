/*
 * Checks three app-wide services under Robolectric. The Firebase messaging service must turn
 * notification messages into shown notifications and must post nothing for data-only messages.
 * Activity results must reach the single Facebook callback manager both from the activity and from
 * the navigation application's activity callbacks. CodePush's bundle path must be the one the
 * React instance manager loads. The messaging service comes from AndroidHost, so it is built only
 * once per process.
 */
package com.zendevex.qubradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.react.ReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import harness.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * The runner's application must be a MainApplication, or this cast fails while the test object
     * is being built.
     */
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

    /**
     * Callers pass alternating keys and values, which means an even count, since an odd count
     * makes keysAndValues[i + 1] run past the end; message("a", "1", "b", "2") puts a=1 and b=2
     * into the data bundle.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void aPushMessageWithANotificationIsShown() {
        QUBFirebaseMessagingService service = AndroidHost.service(QUBFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The gcm.n. keys give the message a notification part with a title and body. The shown
        // notification must carry both, sit on the app's main channel and open MainActivity.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Breaking", "gcm.n.body", "News"));
        // The service posts under id 0, so the next message replaces this one rather than adding a
        // second.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(application.getString(R.string.main_notification_channel_id), notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A body with no title falls back to the title "QUB radio", shown under the same id 0.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "Untitled"));
        assertEquals("QUB radio", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        // Emptying the manager first means the size check below counts only what the next two
        // calls post.
        manager.cancelAll();
        // A data-only message and a new token must both post nothing; the token is only logged
        // under the service's tag.
        service.onMessageReceived(message("key", "data only"));
        service.onNewToken("token");
        assertEquals(0, shadowOf(manager).size());
        assertEquals("Refreshed token", ShadowLog.getLogsForTag("QUBFirebaseMessagingService").get(0).msg);
    }

    @Test
    public void activityResultsReachTheSharedCallbackManager() {
        // Launching builds MainActivity, so there is an activity to hand a result to.
        AndroidHost.launch();
        List<Integer> results = new ArrayList<>();
        ((CallbackManagerImpl) MainApplication.getCallbackManager()).registerCallback(7, (resultCode, data) -> results.add(resultCode));
        ((MainActivity) AndroidHost.startedActivities().get(0)).onActivityResult(7, Activity.RESULT_OK, null);
        // Request code 7 arrives once through the activity and once through the application's
        // activity callbacks. Both must reach the one registered callback, in the order OK then
        // CANCELED.
        application.getActivityCallbacks().onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(Activity.RESULT_OK, Activity.RESULT_CANCELED), results);
        // Any FBSDKPackage among the packages must hold that same manager. If none is listed, the
        // loop asserts nothing.
        for (ReactPackage reactPackage : application.getPackages()) {
            if (reactPackage instanceof FBSDKPackage) {
                assertSame(MainApplication.getCallbackManager(), ((FBSDKPackage) reactPackage).getCallbackManager());
            }
        }
    }

    @Test
    public void codePushGetsTheBundledBundleAndTheNavigationHostsReactInstance() {
        assertEquals("assets://index.android.bundle", application.getJSBundleFile());
        // The application's own getReactInstanceManager must return the navigation host's
        // instance, and that instance must load the same bundle file that CodePush is given.
        assertSame(application.getReactNativeHost().getReactInstanceManager(), application.getReactInstanceManager());
        assertEquals(application.getJSBundleFile(), application.getReactInstanceManager().getJSBundleFile());
    }
}
