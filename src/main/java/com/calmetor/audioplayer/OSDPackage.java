/*
 * Gives React Native this package's native parts: createViewManagers returns four new view
 * managers and createNativeModules returns one new OSDPlayerModule bound to the given context.
 * Each call builds fresh instances, so nothing is shared between calls.
 */
package com.calmetor.audioplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class OSDPackage implements ReactPackage {

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		List<ViewManager> modules = new ArrayList<>();
		modules.add(new OSDCurrentPlaybackTimeViewManager());
		modules.add(new OSDCurrentPlaybackProgressViewManager());
        modules.add(new OSDCurrentPlaybackSeekbarViewManager());
        modules.add(new GoogleCastButtonManager());
		return modules;
	}

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		List<NativeModule> modules = new ArrayList<>();
		modules.add(new OSDPlayerModule(reactContext));
		return modules;
	}

}
