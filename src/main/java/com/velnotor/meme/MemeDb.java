/*
 * Stores sensor readings in a local SQLite database through one process-wide helper that
 * initialize creates and getInstance returns. Eye records go in the eog table and a single
 * authentication flag goes in authentication_status. Each device has one normalized status in
 * focus_status. Focus records go in four tables with identical columns, chosen by putting focus_
 * in front of a lowercased FocusNormalizedStatus name. For a device, getOrCreateFocusStatus must
 * run before updateFocusStatus, because the update reads the id of the existing row.
 */
package com.velnotor.meme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnotor.meme.DbModel.AuthenticationStatus;
import com.velnotor.meme.DbModel.Eog;
import com.velnotor.meme.DbModel.Focus;
import com.velnotor.meme.DbModel.FocusNormalizedStatus;
import com.velnotor.meme.DbModel.FocusStatus;

import java.util.ArrayList;
import java.util.List;

class MemeDb extends SQLiteOpenHelper {

    /**
     * Shared helper, which stays null until initialize runs, so getInstance returns null before
     * then.
     */
    private static MemeDb instance;

    /**
     * Synchronized so that callers racing here create only one helper; later calls keep the first
     * instance and ignore their context.
     */
    static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new MemeDb(context);
        }
    }

    static MemeDb getInstance() {
        return instance;
    }

    /**
     * Uses the database file meme.db at schema version 1 with no cursor factory; SQLiteOpenHelper
     * runs onCreate the first time the file is opened.
     */
    MemeDb(Context context) {
        super(context, "meme.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every eye record column is an integer except device, which is text; time_captured
        // receives the long that insertEog writes.
        db.execSQL("create table eog ("
            + "id integer primary key autoincrement not null, "
            + "device text, "
            + "num_blinks integer, "
            + "num_blink_burst integer, "
            + "blink_speed integer, "
            + "blink_strength integer, "
            + "blink_strength_max integer, "
            + "blink_strength_min integer, "
            + "blink_interval_avg integer, "
            + "blink_interval_max integer, "
            + "blink_speed_std integer, "
            + "eye_move_lr integer, "
            + "eye_move_tb integer, "
            + "time_captured integer"
            + ") ");

        db.execSQL("create table authentication_status ( "
            + "id integer primary key autoincrement not null, "
            + "status integer default 1"
            + ") ");

        // Seeds one row with status 1, so getAuthenticationStatus always finds a row and a new
        // database starts out authenticated.
        db.execSQL("insert into authentication_status (status) values (1)");

        // The four focus tables share these definitions so their columns stay identical; the
        // measures are REAL, unlike the integer columns of eog.
        String colDefs = "" +
            "id integer primary key autoincrement not null, " +
            "device text, " +
            "num_blinks REAL, " +
            "num_blink_burst REAL, " +
            "blink_interval_avg REAL, " +
            "blink_interval_max REAL, " +
            "blink_strength REAL, " +
            "blink_strength_max REAL, " +
            "blink_strength_min REAL, " +
            "time_captured integer ";
        // Table names match lowercased FocusNormalizedStatus names, so a status named LT_10 maps
        // to focus_lt_10, and each status that is used must match one of these four tables.
        db.execSQL("create table focus_lt_10 ( " + colDefs + ")");
        db.execSQL("create table focus_lt_60 ( " + colDefs + ")");
        db.execSQL("create table focus_lt_600 ( " + colDefs + ")");
        db.execSQL("create table focus_gte_600 ( " + colDefs + ")");

        // normalized_status keeps the name of a FocusNormalizedStatus constant as text, which
        // getFocusStatus reads back with valueOf.
        db.execSQL("create table focus_status (" +
            "id integer primary key autoincrement not null, " +
            "device text, " +
            "normalized_status text" +
            ") ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Appends one row per call with no deduplication; id comes from autoincrement and is never
     * taken from e.
     */
    void insertEog(String device, Eog e) {
        ContentValues values = new ContentValues();
        values.put("device", device);
        values.put("num_blinks", e.numBlinks);
        values.put("num_blink_burst", e.numBlinkBurst);
        values.put("blink_speed", e.blinkSpeed);
        values.put("blink_strength", e.blinkStrength);
        values.put("blink_strength_max", e.blinkStrengthMax);
        values.put("blink_strength_min", e.blinkStrengthMin);
        values.put("blink_interval_avg", e.blinkIntervalAvg);
        values.put("blink_interval_max", e.blinkIntervalMax);
        values.put("blink_speed_std", e.blinkSpeedStd);
        values.put("eye_move_lr", e.eyeMoveLr);
        values.put("eye_move_tb", e.eyeMoveTb);
        values.put("time_captured", Long.valueOf(e.timeCaptured));
        getWritableDatabase().insert("eog", null, values);
    }

    /**
     * order is pasted verbatim after ORDER BY and limit after LIMIT, so order must be valid SQL
     * such as id desc; only device is bound as a parameter. Rows become Eog objects in cursor
     * order, and the list is empty when the device has no rows.
     */
    List queryEogs(String device, String order, int limit) {
        List<Eog> eogs  = new ArrayList<Eog>();
        Cursor c = null;
        try {
            String sql = ""
                + "select "
                + "id,  "
                + "device,  "
                + "num_blinks,  "
                + "num_blink_burst,  "
                + "blink_speed,  "
                + "blink_strength,  "
                + "blink_strength_max,  "
                + "blink_strength_min,  "
                + "blink_interval_avg,  "
                + "blink_interval_max,  "
                + "blink_speed_std,  "
                + "eye_move_lr,  "
                + "eye_move_tb,  "
                + "time_captured "
                + " from eog "
                + "where device = ? "
                + " order by "
                + order
                + " limit "
                + limit;
            c = getReadableDatabase().rawQuery(sql, new String[] {device});
            if (c != null) {
                while (c.moveToNext()) {
                    Eog e = new Eog();
                    e.id = c.getInt(c.getColumnIndex("id"));
                    e.device = c.getString(c.getColumnIndex("device"));
                    e.numBlinks = c.getInt(c.getColumnIndex("num_blinks"));
                    e.numBlinkBurst = c.getInt(c.getColumnIndex("num_blink_burst"));
                    e.blinkSpeed = c.getInt(c.getColumnIndex("blink_speed"));
                    e.blinkStrength = c.getInt(c.getColumnIndex("blink_strength"));
                    e.blinkStrengthMax = c.getInt(c.getColumnIndex("blink_strength_max"));
                    e.blinkStrengthMin = c.getInt(c.getColumnIndex("blink_strength_min"));
                    e.blinkIntervalAvg = c.getInt(c.getColumnIndex("blink_interval_avg"));
                    e.blinkIntervalMax = c.getInt(c.getColumnIndex("blink_interval_max"));
                    e.blinkSpeedStd = c.getInt(c.getColumnIndex("blink_speed_std"));
                    e.eyeMoveLr = c.getInt(c.getColumnIndex("eye_move_lr"));
                    e.eyeMoveTb = c.getInt(c.getColumnIndex("eye_move_tb"));
                    e.timeCaptured = c.getInt(c.getColumnIndex("time_captured"));
                   eogs.add(e);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a column read throws.
            if (c != null) { c.close(); }
        }
        return eogs;
    }

    // Keeps only the eleven newest rows of the device
    void deleteOldEogs(String device) {
        // The subquery finds the id of the device's row at offset 10 counting down from the
        // newest, and every older id of that device is deleted. With ten rows or fewer the
        // subquery yields NULL, so the comparison is never true and nothing is deleted.
        String sql = "delete from eog where id < ( select id from eog where device = ? order by id desc limit 1 offset 10 ) and device = ?";
        Cursor c = getWritableDatabase().rawQuery(sql, new String[] {device, device});
        // rawQuery only prepares the statement; moving the cursor steps it, and that is what
        // actually runs the delete.
        c.moveToFirst();
        c.close();
    }

    /**
     * Reads the row with the highest id; because onCreate seeds a row, a fresh database reports
     * authenticated.
     */
    private AuthenticationStatus getAuthenticationStatus() {
        String sql = "select id, status from authentication_status order by id desc limit 1";
        AuthenticationStatus s = null;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, null);
            c.moveToNext();
            s = new AuthenticationStatus();
            s.id = c.getInt(c.getColumnIndex("id"));
            // Only a status of 1 counts as authenticated; any other value reads as false.
            s.authenticated = c.getInt(c.getColumnIndex("status")) == 1;
            return s;
        } finally {
            if (c != null) { c.close(); }
        }
    }

    boolean isAuthenticated() {
        AuthenticationStatus s = getAuthenticationStatus();
        return s.authenticated;
    }

    /**
     * Rewrites the status of the newest row in place instead of adding a row, storing 1 or 0.
     */
    void setAuthenticated(boolean authenticated) {
        AuthenticationStatus s = getAuthenticationStatus();
        ContentValues values = new ContentValues();
        values.put("status", authenticated ? 1 : 0);
        getWritableDatabase().update("authentication_status", values, "id = ?", new String[] {s.id + ""});
    }

    /**
     * Returns null when the device has no row; if several rows exist, the first one the cursor
     * returns is used. The stored text must be a FocusNormalizedStatus constant name, or valueOf
     * throws IllegalArgumentException.
     */
    FocusStatus getFocusStatus(String device) {
        String sql = "select id, device, normalized_status from focus_status where device = ?";
        FocusStatus s = null;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, new String[] {device});
            if (c.moveToNext()) {
                s = new FocusStatus();
                s.id = c.getInt(c.getColumnIndex("id"));
                s.device = c.getString(c.getColumnIndex("device"));
                s.normalizedStatus = FocusNormalizedStatus.valueOf(c.getString(c.getColumnIndex("normalized_status")));
            }
            return s;
        } finally {
            if (c != null) { c.close(); }
        }
    }

    /**
     * Counts the device's rows, inserts one with status LT_10 when there are none, then reads the
     * row back through getFocusStatus. It is synchronized like the other focus methods, so two
     * calls on this helper cannot both see a count of zero and insert twice.
     */
    synchronized FocusStatus getOrCreateFocusStatus(String device) {
        FocusStatus s;
        String sql = "select count(id) from focus_status where device = ?;";
        Cursor c = getReadableDatabase().rawQuery(sql, new String []{device});
        // A count query returns exactly one row, so moving to the last row lands on it.
        c.moveToLast();

        long count = c.getLong(0);
        c.close();
        if (count == 0) {
            ContentValues values = new ContentValues();
            values.put("device", device);
            values.put("normalized_status", "LT_10");
            getWritableDatabase().insert("focus_status", null, values);
        }
        s = getFocusStatus(device);
        return s;
    }

    /**
     * Looks up the device's row to get its id; the row must already exist, because otherwise s is
     * null.
     */
    synchronized void updateFocusStatus(String device, FocusNormalizedStatus status) {
        FocusStatus s = getFocusStatus(device);
        ContentValues v = new ContentValues();
        v.put("normalized_status", status.name());
        getWritableDatabase().update("focus_status", v, "id = ?", new String[]{s.id + ""});
    }

    synchronized List getFocuses(String device, FocusNormalizedStatus status) {
        List<Focus> list = new ArrayList<Focus>();
        Cursor c = null;
        // For example, a status named LT_600 reads from focus_lt_600.
        String tbl = "focus_" + status.name().toLowerCase();
        // Returns every row for the device, newest first by id, with no limit.
        String sql = "select *" +
            "  from " + tbl +
            " where device = ?" +
            " order by id desc";
        try {
            c = getReadableDatabase().rawQuery(sql, new String[]{device });
            if (c != null) {
                while (c.moveToNext()) {
                    Focus f = new Focus();
                    f.id =  c.getInt(c.getColumnIndex("id"));
                    f.device = c.getString(c.getColumnIndex("device"));
                    f.numBlinks = c.getFloat(c.getColumnIndex("num_blinks"));
                    f.numBlinkBurst = c.getFloat(c.getColumnIndex("num_blink_burst"));
                    f.blinkIntervalAvg = c.getFloat(c.getColumnIndex("blink_interval_avg"));
                    f.blinkIntervalMax = c.getInt(c.getColumnIndex("blink_interval_max"));
                    f.blinkStrength = c.getInt(c.getColumnIndex("blink_strength"));
                    f.blinkStrengthMax = c.getInt(c.getColumnIndex("blink_strength_max"));
                    f.blinkStrengthMin = c.getInt(c.getColumnIndex("blink_strength_min"));
                    f.timeCaptured = c.getInt(c.getColumnIndex("time_captured"));
                    list.add(f);
                }
            }
        } finally {
            if (c != null) { c.close(); }
        }
        return list;
    }

    /**
     * The target table comes from status, not from f, and f.device is the device that gets stored.
     */
    synchronized void insertFocus(Focus f, FocusNormalizedStatus status) {
        String tbl = "focus_" + status.name().toLowerCase();
        ContentValues v = new ContentValues();
        v.put("device", f.device);
        v.put("num_blinks", f.numBlinks);
        v.put("num_blink_burst", f.numBlinkBurst);
        v.put("blink_interval_avg", f.blinkIntervalAvg);
        // Wrapped as Float so that ContentValues stores these fields as floating-point values in
        // the REAL columns.
        v.put("blink_interval_max", Float.valueOf(f.blinkIntervalMax));
        v.put("blink_strength", Float.valueOf(f.blinkStrength));
        v.put("blink_strength_max", Float.valueOf(f.blinkStrengthMax));
        v.put("blink_strength_min", Float.valueOf(f.blinkStrengthMin));
        v.put("time_captured", Long.valueOf(f.timeCaptured));
        getWritableDatabase().insert(tbl, null, v);
    }

    /**
     * Removes every row of the device from the single table chosen by status; the other focus
     * tables and focus_status stay as they are.
     */
    synchronized void deleteFocuses(String device, FocusNormalizedStatus status) {
        String tbl = "focus_" + status.name().toLowerCase();
        getWritableDatabase().delete(tbl, "device = ?", new String[]{device });
    }
}
