// Stand-in for React Native Navigation (stubs/): the app's hook into the results of the activities
// that the navigation host runs.
package com.reactnativenavigation.controllers;

import android.content.Intent;

public class ActivityCallbacks {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
