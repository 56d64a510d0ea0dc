/*
 * Part of the Puree replacement (see com.cookpad.puree.Puree): the logs in SQLite, oldest first.
 * Each stored log gets created_at, the epoch millis of its insert.
 */
package com.cookpad.puree.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Puree declares PureeStorage as an interface with a separate SQLite implementation; here the one
 * class is the SQLite storage itself.
 */
public class PureeStorage extends SQLiteOpenHelper {
    private boolean locked;

    public PureeStorage(Context context) {
        super(context, "puree.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, log TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insert(String type, JsonObject json) {
        json.addProperty("created_at", System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("log", json.toString());
        getWritableDatabase().insert("logs", null, values);
    }

    public synchronized Records select(String type, int logsPerRequest) {
        List<Long> ids = new ArrayList<>();
        JsonArray logs = new JsonArray();
        try (Cursor cursor = getReadableDatabase().query("logs", new String[] {"id", "log"}, "type = ?",
                new String[] {type}, null, null, "id", String.valueOf(logsPerRequest))) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                logs.add(JsonParser.parseString(cursor.getString(1)));
            }
        }
        return new Records(ids, logs);
    }

    public synchronized void delete(Records records) {
        for (Long id : records.ids) {
            getWritableDatabase().delete("logs", "id = ?", new String[] {String.valueOf(id)});
        }
    }

    /**
     * @return false when another flush holds the lock
     */
    public synchronized boolean lock() {
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    public synchronized void unlock() {
        locked = false;
    }
}
