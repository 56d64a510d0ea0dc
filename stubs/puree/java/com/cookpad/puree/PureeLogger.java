/*
 * Part of the Puree replacement (see Puree): holds the storage, the executor and the outputs.
 */
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.cookpad.puree.storage.PureeStorage;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PureeLogger {
    private final PureeStorage storage;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<Class<?>, PureeBufferedOutput> outputs = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            return field.getAnnotation(SerializedName.class) == null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    PureeLogger(Context context) {
        storage = new PureeStorage(context);
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public PureeStorage getStorage() {
        return storage;
    }

    void register(Class<?> logClass, PureeBufferedOutput output) {
        // Registering a second output for the same class replaces the first here, whereas Puree
        // keeps a list of outputs per log class and sends each log to all of them.
        outputs.put(logClass, output);
        output.initialize(this);
    }

    void send(PureeLog log) {
        PureeBufferedOutput output = outputs.get(log.getClass());
        if (output != null) {
            output.receive(gson.toJsonTree(log).getAsJsonObject());
        }
    }
}
