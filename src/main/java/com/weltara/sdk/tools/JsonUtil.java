/*
 * Converts a map to JSON text with org.json's JSONObject, which escapes quotes inside values.
 */
package com.weltara.sdk.tools;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {

    /**
     * The map as a JSON object string; null for a null map.
     */
    public static String MapToJson(Map<String, ?> map) {
        if (map == null) {
            return null;
        }
        return new JSONObject(map).toString();
    }
}
