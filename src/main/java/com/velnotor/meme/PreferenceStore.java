/*
 * Converts objects to JSON with one shared Gson instance and keeps them as strings in the
 * "MEMELib" preferences file, one entry per class, so saving a second object of the same class
 * replaces the first. Saves and removals each open a fresh editor and call commit, while loads
 * read the string and parse it back into the requested class.
 */
package com.velnotor.meme;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

/**
 * Stores objects as Gson JSON in the private "MEMELib" preferences. The key is Class.toString(),
 * e.g. "class com.velnotor.meme.FirmwareInfo".
 */
class PreferenceStore {
    /**
     * A BluetoothDevice is stored by its address: since Android 12 it also holds an attribution
     * source with a binder, which Gson can neither write nor rebuild.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(BluetoothDevice.class, (JsonSerializer<BluetoothDevice>) (device, type, context) -> new JsonPrimitive(device.getAddress()))
            .registerTypeAdapter(BluetoothDevice.class, (JsonDeserializer<BluetoothDevice>) (json, type, context) -> BluetoothAdapter.getDefaultAdapter().getRemoteDevice(json.getAsString()))
            .create();

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MEMELib", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    /**
     * The key comes from the object's runtime class, so a subclass instance is stored under its
     * own key and loadObject or removeObject must be given that exact class to find it.
     */
    public static void saveObject(Context context, Object obj) {
        putObject(context, obj.getClass().toString(), obj);
    }

    public static <T> T loadObject(Context context, Class<T> clazz) {
        // Reads under the same Class.toString() key that saveObject writes;
        // MemeState.loadFirmwareInfo checks the result for null.
        String value = loadJson(context, clazz.toString());
        return GSON.fromJson(value, clazz);
    }

    public static void removeObject(Context context, Class clazz) {
        removeKey(context, clazz.toString());
    }

    private static void putObject(Context context, String key, Object obj) {
        SharedPreferences.Editor editor = getEditor(context);
        putJson(editor, key, obj);
        // commit writes synchronously and returns only when the write has finished.
        editor.commit();
    }

    private static void putJson(SharedPreferences.Editor editor, String key, Object obj) {
        editor.putString(key, toJson(obj));
    }

    private static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    private static String loadJson(Context context, String objectClassName) {
        return getPreferences(context).getString(objectClassName, "");
    }

    private static void removeKey(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key);
        editor.commit();
    }
}
