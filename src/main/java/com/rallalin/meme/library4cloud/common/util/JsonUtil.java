/*
 * Reads an optional string or nested object, returning null when the object is null, the key is
 * absent or its value is JSON null, so lookups can chain through missing levels.
 */
package com.rallalin.meme.library4cloud.common.util;

import org.json.JSONObject;

public class JsonUtil {
    public static String optString(final JSONObject obj, final String key) {
        if (obj == null || obj.isNull(key)) {
            return null;
        }

        return obj.getString(key);
    }

    public static JSONObject optJsonObject(final JSONObject obj, final String key) {
        if (obj == null || obj.isNull(key)) {
            return null;
        }

        return obj.getJSONObject(key);
    }
}
