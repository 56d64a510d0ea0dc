package com.velnotor.meme;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Keeps, per client, the averages and the token type of the last successful sign-in in the
 * "MEMELib" preferences.
 */
final class DataRepository {
    private static DataRepository instance;
    private final Context context;
    private String deviceName = "";
    private MemeStdDataAverage stdDataAverage;

    private DataRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    static synchronized void init(Context context) {
        instance = new DataRepository(context);
    }

    static DataRepository getInstance() {
        return instance;
    }

    /**
     * Picks the client whose records load and setStdDataAverage read and write.
     */
    void selectDevice(String name) {
        deviceName = name;
    }

    /**
     * Reads the selected client's stored averages, or null when none are stored.
     */
    void load() {
        stdDataAverage = new Gson().fromJson(PreferenceStore.getPreferences(context).getString("StdDataAverage:" + deviceName, ""), MemeStdDataAverage.class);
    }

    MemeStdDataAverage getStdDataAverage() {
        return stdDataAverage;
    }

    void setStdDataAverage(MemeStdDataAverage average) {
        stdDataAverage = average;
        PreferenceStore.getEditor(context).putString("StdDataAverage:" + deviceName, new Gson().toJson(average)).commit();
    }

    /**
     * Keeps the current token type for the client when its status is ok, and forgets it when not.
     */
    void updateDeviceStatus(String name, boolean ok) {
        if (ok) {
            PreferenceStore.getEditor(context).putString("SubCategoryName:" + name, MemeState.getSubCategoryName()).commit();
        } else {
            PreferenceStore.getEditor(context).remove("SubCategoryName:" + name).commit();
        }
    }

    String getSubCategoryName(String name) {
        return PreferenceStore.getPreferences(context).getString("SubCategoryName:" + name, "");
    }
}
