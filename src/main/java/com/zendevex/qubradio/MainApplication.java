/*
 * Application entry point for the React Native Navigation app. It sets up the audio database,
 * Crashlytics, native library loading and Facebook app events, then supplies the React packages,
 * the CodePush bundle path and the audio notification intent. One static Facebook CallbackManager
 * is given to FBSDKPackage and receives activity results through both this class's activity
 * callbacks and MainActivity.
 */
package com.zendevex.qubradio;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import cl.json.RNSharePackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.facebook.soloader.SoLoader;
import com.github.xinthink.rnmk.ReactMaterialKitPackage;
import com.i18n.reactnativei18n.ReactNativeI18n;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;
import com.microsoft.codepush.react.CodePush;
import com.microsoft.codepush.react.ReactInstanceHolder;
import com.calmetor.audioplayer.OSDAudioApplication;
import com.calmetor.audioplayer.OSDDatabaseManager;
import com.calmetor.audioplayer.OSDPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.controllers.ActivityCallbacks;
import com.smixx.fabric.FabricPackage;

import io.fabric.sdk.android.Fabric;
import io.invertase.firebase.RNFirebasePackage;
import io.invertase.firebase.analytics.RNFirebaseAnalyticsPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends NavigationApplication implements OSDAudioApplication, ReactInstanceHolder {
    /**
     * Created when the class loads, so it exists before any package or activity asks for it.
     */
    private static CallbackManager mCallbackManager = CallbackManager.Factory.create();

    @Override
    public boolean isDebug() {
        return false;
    }

    protected static CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        OSDDatabaseManager.getInstance().init(this);
        // Crashlytics core is disabled when BuildConfig.DEBUG is true, which is false in this
        // build.
        configureCrashReporting();
        SoLoader.init(this, false);
        AppEventsLogger.activateApp(this);

        setActivityCallbacks(new ActivityCallbacks(){
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // Passes every activity result seen by the navigation library on to the Facebook
                // SDK.
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
            }            
        });
    }

    private void configureCrashReporting() {
      CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(BuildConfig.DEBUG).build();

      Fabric.with(this, new Crashlytics.Builder().core(core).build());
    }

    @Override
    public String getJSBundleFile() {
        // CodePush chooses which JS bundle file to load.
        return CodePush.getJSBundleFile();
    }

    @Override
    public String getJSMainModuleName() {
      return "index";
    }

    /**
     * Arrays.asList gives a fixed-size list; the navigation library receives it through
     * createAdditionalReactPackages.
     */
    protected List<ReactPackage> getPackages() {
        return Arrays.asList(
            new RNSharePackage(),
            new RNFirebasePackage(),
            new RNFirebaseAnalyticsPackage(),
            new ReactMaterialKitPackage(),
            new RNDeviceInfo(),
            new LinearGradientPackage(),
            new ReactNativeI18n(),
            new FabricPackage(),
            new CodePush(BuildConfig.CODEPUSH_KEY, getApplicationContext(), BuildConfig.DEBUG),
            new ReactNativeExceptionHandlerPackage(),
            new OSDPackage(),
            new QUBPackage(),
            new FBSDKPackage(mCallbackManager),
            new RNFetchBlobPackage()
        );
    }

    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
      return getPackages();
    }

    @Override
    public PendingIntent getAudioNotificationPendingIntent() {
        // Deep link to the fullscreen player controls; setPackage restricts it to this app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qubradio://controls/fullscreen"));
        intent.setPackage(getPackageName());

        // Request code 4 keeps this PendingIntent apart from others this app creates for the same
        // component.
        return PendingIntent.getActivity(this, 4, intent, 0);
    }

    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }
}
