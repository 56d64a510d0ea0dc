/*
 * Part of the Puree replacement (see com.cookpad.puree.Puree): logs selected from the storage.
 */
package com.cookpad.puree.storage;

import com.google.gson.JsonArray;

import java.util.List;

public class Records {
    final List<Long> ids;
    private final JsonArray jsonLogs;

    Records(List<Long> ids, JsonArray jsonLogs) {
        this.ids = ids;
        this.jsonLogs = jsonLogs;
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public JsonArray getJsonLogs() {
        return jsonLogs;
    }
}
