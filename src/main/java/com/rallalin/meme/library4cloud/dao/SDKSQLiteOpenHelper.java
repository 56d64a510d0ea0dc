/*
 * Android calls onCreate when library4cloud.db does not exist yet and onUpgrade when its stored
 * version is below DaoMaster.SCHEMA_VERSION.
 */
package com.rallalin.meme.library4cloud.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the lib4cloud database and creates its tables.
 */
public class SDKSQLiteOpenHelper extends SQLiteOpenHelper {
    public SDKSQLiteOpenHelper(Context context) {
        super(context, "library4cloud.db", null, DaoMaster.SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AccessTokenDao.createTable(db, true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the token table and recreates it empty, so stored tokens are lost
        // rather than migrated.
        AccessTokenDao.dropTable(db, true);
        onCreate(db);
    }
}
