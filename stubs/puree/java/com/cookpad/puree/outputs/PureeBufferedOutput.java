/*
 * Part of the Puree replacement (see com.cookpad.puree.Puree): an output that buffers its logs in
 * the storage; the subclass stores, selects and sends them.
 */
package com.cookpad.puree.outputs;

import com.cookpad.puree.PureeLogger;
import com.cookpad.puree.storage.PureeStorage;
import com.google.gson.JsonObject;

public abstract class PureeBufferedOutput {
    protected OutputConfiguration conf;
    protected PureeStorage storage;

    /**
     * The log type, under which the logs of this output are stored.
     */
    public abstract String type();

    public OutputConfiguration configure(OutputConfiguration conf) {
        return conf;
    }

    public void initialize(PureeLogger logger) {
        conf = configure(new OutputConfiguration());
        storage = logger.getStorage();
    }

    /**
     * No filters are registered, so every log passes unchanged.
     */
    public JsonObject applyFilters(JsonObject json) {
        return json;
    }

    public abstract void receive(JsonObject json);
}
