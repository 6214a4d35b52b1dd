// Stand-in for React Native (stubs/): the bridge between the native modules and the JavaScript side,
// which can't run on a JVM. The JavaScript side calls a module's @ReactMethod by module and method
// name with JSON arguments, creates views by their manager's name, and hears the device events that
// modules emit.
package com.facebook.react.bridge;

import android.content.Context;
import android.view.View;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalystInstance implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    /** The JavaScript side's listener for device events. */
    public interface JSEventListener {
        void onEvent(String eventName, Object data);
    }

    private final ReactApplicationContext reactContext;
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> constants = new LinkedHashMap<>();
    private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    private final List<JSEventListener> jsEventListeners = new CopyOnWriteArrayList<>();

    public CatalystInstance(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /** Registers the module and reads its constants, once. */
    public void registerModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
        if (module instanceof ReactContextBaseJavaModule) {
            constants.put(module.getName(), ((ReactContextBaseJavaModule) module).getConstants());
        }
    }

    public void registerViewManager(ViewManager viewManager) {
        viewManagers.put(viewManager.getName(), viewManager);
    }

    public Collection<NativeModule> getNativeModules() {
        return nativeModules.values();
    }

    public Collection<ViewManager> getViewManagers() {
        return viewManagers.values();
    }

    public Map<String, Object> getConstants(String moduleName) {
        return constants.get(moduleName);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : nativeModules.values()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    public void addJSEventListener(JSEventListener listener) {
        jsEventListeners.add(listener);
    }

    @Override
    public void emit(String eventName, Object data) {
        for (JSEventListener listener : jsEventListeners) {
            listener.onEvent(eventName, data);
        }
    }

    /**
     * Calls a module's @ReactMethod as the bridge does. A Promise parameter gets a promise whose
     * value goes to onResolve; the others take the JSON arguments in turn.
     */
    public void callFunction(String moduleName, String methodName, JSONArray args, Callback onResolve) {
        NativeModule module = nativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        Method method = findReactMethod(module.getClass(), methodName);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            values[i] = types[i] == Promise.class ? new PromiseImpl(onResolve)
                    : Arguments.toParameter(types[i], Arguments.fromJava(args.opt(next++)));
        }
        invoke(method, module, values);
    }

    /** Creates a view by its manager's name, in a context on the given activity, and applies its props. */
    public View createView(String managerName, JSONObject props, Context activity) {
        ViewManager manager = viewManagers.get(managerName);
        if (manager == null) {
            throw new IllegalArgumentException("No view manager " + managerName);
        }
        View view = manager.createView(new ThemedReactContext(reactContext, activity));
        manager.updateProperties(view, (JavaOnlyMap) Arguments.fromJava(props));
        return view;
    }

    private static Method findReactMethod(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + name + " in " + type.getName());
    }

    public static void invoke(Method method, Object target, Object... values) {
        try {
            method.setAccessible(true);
            method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
