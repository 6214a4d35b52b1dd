// Stand-in for React Native (stubs/): turns native values into the bridge's maps and arrays, as the
// bridge does: maps and JSON objects become maps, lists, arrays and JSON arrays become arrays, and
// every number becomes a Double.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        // React Native returns a WritableNativeMap backed by native code; this stub returns a
        // JavaOnlyMap.
        return new JavaOnlyMap();
    }

    public static WritableMap makeNativeMap(Map<String, Object> map) {
        JavaOnlyMap nativeMap = new JavaOnlyMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            nativeMap.values.put(entry.getKey(), fromJava(entry.getValue()));
        }
        return nativeMap;
    }

    /** Converts a native or JSON value to the bridge's form. */
    @SuppressWarnings("unchecked")
    public static Object fromJava(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean || value instanceof String || value instanceof ReadableMap
                || value instanceof ReadableArray) {
            return value;
        } else if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        } else if (value instanceof JSONObject) {
            JavaOnlyMap map = new JavaOnlyMap();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.values.put(key, fromJava(object.opt(key)));
            }
            return map;
        }
        JavaOnlyArray array = new JavaOnlyArray();
        if (value instanceof Collection) {
            for (Object item : (Collection<Object>) value) {
                array.values.add(fromJava(item));
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                array.values.add(fromJava(((JSONArray) value).opt(i)));
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                array.values.add(fromJava(Array.get(value, i)));
            }
        } else {
            return value.toString();
        }
        return array;
    }

    /** Gives a bridge value the type of the native parameter that takes it. */
    public static Object toParameter(Class<?> type, Object value) {
        if (value instanceof Double) {
            Double number = (Double) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        return value;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }
}
