/*
 * Launches the app through AndroidHost, prints the launcher activity, every native module with its
 * constants, the view manager names and the change events seen so far, then replays a JSON script
 * item by item. Number items advance the looper and then reprint every view made so far. Arrays
 * that start with a view manager name create views, which are kept for those reprints. Any other
 * array becomes a module call whose promise value is printed when it resolves, followed by a pump.
 */
package harness;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README), not part of the test run: launches the app with the host, prints
 * what started, then plays the JavaScript side from the JSON file that -Djs.calls names. Each item
 * is a call [module, method, args...], a view [manager name, props] or a wait in milliseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        JavaScriptSide js = AndroidHost.launch();
        Activity activity = AndroidHost.startedActivities().get(0);
        CatalystInstance bridge = AndroidHost.reactContext().getCatalystInstance();
        System.out.println("activity: " + activity.getClass().getName() + ", requested orientation "
                + activity.getRequestedOrientation());
        for (NativeModule module : bridge.getNativeModules()) {
            System.out.println("module: " + module.getName() + " constants " + bridge.getConstants(module.getName()));
        }
        List<String> managers = new ArrayList<>();
        for (ViewManager manager : bridge.getViewManagers()) {
            managers.add(manager.getName());
        }
        System.out.println("view managers: " + managers);
        // Events that came before the listener below exist only in js.changes, so they are printed
        // here; from then on, every new event of any name is printed as it arrives.
        for (Object change : js.changes) {
            System.out.println("event: " + change);
        }
        bridge.addJSEventListener((eventName, data) -> System.out.println("event: " + data));

        // The js.calls property must name a readable JSON array file, read as UTF-8.
        JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("js.calls"))),
                StandardCharsets.UTF_8));
        List<View> views = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            Object item = items.get(i);
            // A wait of 200, for example, runs the looper for 200 ms in 10 ms steps and then
            // prints each view's state, so progress and text changes show after the wait.
            if (item instanceof Number) {
                AndroidHost.run(((Number) item).longValue());
                for (View view : views) {
                    System.out.println("view " + view.getClass().getSimpleName() + ": " + visibleState(view));
                }
                continue;
            }
            JSONArray call = (JSONArray) item;
            // The first entry decides the kind of item. A known manager name makes a view with the
            // optional props object at index 1; anything else is read as [module, method,
            // args...].
            if (managers.contains(call.getString(0))) {
                View view = bridge.createView(call.getString(0), call.optJSONObject(1), activity);
                views.add(view);
                System.out.println("view " + view.getClass().getSimpleName() + ": " + visibleState(view));
                continue;
            }
            // Arguments start at index 2, so ["OSDPlayerModule", "play", "x", 1] calls play with
            // ["x", 1].
            JSONArray args = new JSONArray();
            for (int a = 2; a < call.length(); a++) {
                args.put(call.get(a));
            }
            System.out.println("call: " + call);
            // The promise line is printed whenever the promise resolves, which can be during this
            // pump or during a later wait.
            js.call(call.getString(0), call.getString(1), args.toString(),
                    value -> System.out.println("promise " + call.optString(1) + ": " + value[0]));
            AndroidHost.pump();
        }
    }

    /**
     * Any view that is not a ProgressBar must be a TextView for the cast below.
     */
    private static String visibleState(View view) {
        if (view instanceof ProgressBar) {
            return "progress " + ((ProgressBar) view).getProgress();
        }
        return "text \"" + ((TextView) view).getText() + "\"";
    }
}
