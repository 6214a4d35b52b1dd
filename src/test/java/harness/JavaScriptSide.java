package harness;

import android.view.View;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JavaScript side's part: it calls the module's methods by name with JSON arguments (single
 * quotes stand for double ones) and keeps the "change" events that the module emits.
 */
public class JavaScriptSide implements CatalystInstance.JSEventListener {
    public final List<JavaOnlyMap> changes = new ArrayList<>();
    private final CatalystInstance bridge;

    public JavaScriptSide(ReactContext reactContext) {
        bridge = reactContext.getCatalystInstance();
        bridge.addJSEventListener(this);
    }

    @Override
    public void onEvent(String eventName, Object data) {
        if ("change".equals(eventName)) {
            changes.add((JavaOnlyMap) data);
        }
    }

    /** The data of the change events of that type so far. */
    public List<Object> changes(String type) {
        List<Object> data = new ArrayList<>();
        for (JavaOnlyMap change : changes) {
            if (type.equals(change.getString("type"))) {
                data.add(change.toHashMap().get("data"));
            }
        }
        return data;
    }

    /** The states that the stateChange events carried, in order. */
    public List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (Object data : changes("stateChange")) {
            states.add(((Map<?, ?>) data).get("state"));
        }
        return states;
    }

    /** The player state that getState resolves. */
    public HashMap<String, Object> state() {
        return ((ReadableMap) call("getState", "[]")).toHashMap();
    }

    /**
     * Runs the main looper until a player made after the first `seen` change events plays
     * (Connecting, then Playing); false if none does within 3 s.
     */
    public boolean runUntilNewPlayerPlays(int seen) {
        return AndroidHost.runUntil(() -> {
            List<Object> states = new ArrayList<>();
            for (JavaOnlyMap change : changes.subList(seen, changes.size())) {
                states.add(((Map<?, ?>) change.toHashMap().get("data")).get("state"));
            }
            return states.indexOf("Connecting") >= 0 && states.lastIndexOf("Playing") > states.indexOf("Connecting");
        }, 3000);
    }

    /** Runs the main looper until the player is in that state; false if it isn't within 3 s. */
    public boolean runUntilState(String state) {
        return AndroidHost.runUntil(() -> state.equals(state().get("state")), 3000);
    }

    /** Creates a view on the launcher activity by its manager's name, with props in JSON. */
    public View view(String managerName, String jsonProps) {
        try {
            return bridge.createView(managerName, new JSONObject(jsonProps.replace('\'', '"')), AndroidHost.startedActivities().get(0));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void call(String module, String method, String jsonArgs, Callback onResolve) {
        try {
            bridge.callFunction(module, method, new JSONArray(jsonArgs.replace('\'', '"')), onResolve);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Calls OSDPlayerModule, runs what is then due, and gives the promise's value if it has resolved. */
    public Object call(String method, String jsonArgs) {
        Object[] value = {null};
        call("OSDPlayerModule", method, jsonArgs, args -> value[0] = args[0]);
        AndroidHost.pump();
        return value[0];
    }
}
