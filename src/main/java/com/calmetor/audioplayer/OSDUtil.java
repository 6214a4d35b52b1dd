/*
 * validateMap returns true only when both arguments are non-null and every listed key maps to a
 * non-null value, so an empty key list passes; debugLog does nothing.
 */
package com.calmetor.audioplayer;

import java.util.HashMap;

public class OSDUtil {
    public static boolean validateMap(HashMap<String, Object> map, String[] args) {
        if(map == null || args == null) {
            return false;
        }

        for (int i = 0; i < args.length; i++) {
            if(!map.containsKey(args[i]) || map.get(args[i]) == null) {
                return false;
            }
        }

        return true;
    }

    public static void debugLog(String message) {}
}
