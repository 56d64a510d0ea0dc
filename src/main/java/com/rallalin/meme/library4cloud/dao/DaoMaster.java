/*
 * Binds the greenDAO schema to one SQLite database. The constructor registers AccessTokenDao under
 * SCHEMA_VERSION, and each newSession passes the shared db and DAO config map to a new DaoSession.
 */
package com.rallalin.meme.library4cloud.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the lib4cloud schema: the DAO classes on one database.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SDKSQLiteOpenHelper opens the file with this version, so raising it runs that helper's
     * onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AccessTokenDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
