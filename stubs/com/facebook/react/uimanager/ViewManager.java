// Stand-in for React Native (stubs/): makes the views of one kind and applies their props through
// its @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    public void updateProperties(T view, JavaOnlyMap props) {
        for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
            for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    ReactProp annotation = method.getAnnotation(ReactProp.class);
                    if (annotation != null && annotation.name().equals(prop.getKey())) {
                        // A null prop reaches the setter as null here; React Native passes the
                        // @ReactProp default, such as defaultInt, for a primitive parameter
                        // instead.
                        Object value = Arguments.toParameter(method.getParameterTypes()[1], Arguments.fromJava(prop.getValue()));
                        CatalystInstance.invoke(method, this, view, value);
                    }
                }
            }
        }
    }
}
