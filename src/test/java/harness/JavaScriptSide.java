package harness;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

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

    public void call(String module, String method, String jsonArgs, Callback onResolve) {
        try {
            bridge.callFunction(module, method, new JSONArray(jsonArgs.replace('\'', '"')), onResolve);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Calls OSDPlayerModule, runs what is then due, and gives the promise's value if it has resolved. */
    public Object call(String method, String jsonArgs) {
        final Object[] value = {null};
        call("OSDPlayerModule", method, jsonArgs, new Callback() {
            @Override
            public void invoke(Object... args) {
                value[0] = args[0];
            }
        });
        AndroidHost.pump();
        return value[0];
    }
}
