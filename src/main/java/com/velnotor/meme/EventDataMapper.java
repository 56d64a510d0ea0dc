package com.velnotor.meme;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Turns a standard record into the JSON log that is uploaded.
 */
final class EventDataMapper {
    static String toJsonLog(MemeStandardData data) {
        JsonObject json = new Gson().toJsonTree(data).getAsJsonObject();
        json.addProperty("capturedAt", BleUtils.formatTimestamp(data.getCapturedAt()));
        return json.toString();
    }
}
