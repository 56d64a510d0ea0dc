/*
 * Stores AccessToken entities in a SQLite table keyed by app id, on top of greenDAO's AbstractDao.
 * The Properties ordinals, the column order in createTable, the one-based bind indexes in
 * bindValues and the cursor offsets in readKey and readEntity all follow the same sequence: app
 * id, token, type, expiry, created date, updated date. bindValues turns an entity into statement
 * parameters. The two readEntity methods reverse that, either building a new entity or filling an
 * existing one. Both dates are kept as INTEGER milliseconds since the epoch and rebuilt with new
 * Date(long).
 */
package com.rallalin.meme.library4cloud.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * アクセストークン保存DAOクラス。
 */
public class AccessTokenDao extends AbstractDao<AccessToken, String> {

    /**
     * Both createTable and dropTable quote this name into their SQL.
     */
    public static final String TABLENAME = "ACCESS_TOKEN";

    /**
     * Properties of entity AccessToken.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal 0 must match column 0 in createTable and offset + 0 in the readers. This is
         * the only property whose primary-key flag is true.
         */
        public final static Property AppId = new Property(0, String.class, "appId", true, "APP_ID");
        public final static Property AccessToken = new Property(1, String.class, "accessToken", false, "ACCESS_TOKEN");
        public final static Property TokenType = new Property(2, String.class, "tokenType", false, "TOKEN_TYPE");
        /**
         * The expiry is held as a Java int but stored in an INTEGER column.
         */
        public final static Property Expires = new Property(3, int.class, "expires", false, "EXPIRES");
        /**
         * The Date properties map to INTEGER columns holding getTime() milliseconds.
         */
        public final static Property CreateDate = new Property(4, Date.class, "createDate", false, "CREATE_DATE");
        public final static Property UpdateDate = new Property(5, Date.class, "updateDate", false, "UPDATE_DATE");
    }


    public AccessTokenDao(DaoConfig config) {
        super(config);
    }

    public AccessTokenDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     * @param db
     * @param ifNotExists
     *     If TRUE, uses IF NOT EXISTS to prevent an error in case the table
     *     already exists.
     */
    public static void createTable(final SQLiteDatabase db, final boolean ifNotExists) {
        // For example, ifNotExists = true produces "CREATE TABLE IF NOT EXISTS 'ACCESS_TOKEN'
        // (...".
        final String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(constraint).append("'").append(TABLENAME).append("' (");
        // Every column is NOT NULL, and APP_ID is the primary key. Reordering these lines shifts
        // the cursor positions that readKey and readEntity depend on.
        sb.append("'").append("APP_ID").append("' ").append("TEXT").append(" PRIMARY KEY NOT NULL ,");
        sb.append("'").append("ACCESS_TOKEN").append("' ").append("TEXT").append(" NOT NULL ,");
        sb.append("'").append("TOKEN_TYPE").append("' ").append("TEXT").append(" NOT NULL ,");
        sb.append("'").append("EXPIRES").append("' ").append("INTEGER").append(" NOT NULL ,");
        sb.append("'").append("CREATE_DATE").append("' ").append("INTEGER").append(" NOT NULL ,");
        sb.append("'").append("UPDATE_DATE").append("' ").append("INTEGER").append(" NOT NULL );");
        db.execSQL(sb.toString());
    }

    /**
     * Drops the underlying database table.
     * @param db
     * @param ifExists
     *     If TRUE, uses IF EXISTS to prevent an error in case the table does
     *     not exists.
     */
    public static void dropTable(final SQLiteDatabase db, final boolean ifExists) {
        final StringBuilder sb = new StringBuilder();
        // For example, ifExists = true produces "DROP TABLE IF EXISTS 'ACCESS_TOKEN'".
        sb.append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("'").append(TABLENAME).append("'");
        db.execSQL(sb.toString());
    }

    /**
     * @see de.greenrobot.dao.AbstractDao#bindValues(SQLiteStatement, Object)
     */
    @Override
    protected void bindValues(final SQLiteStatement stmt, final AccessToken entity) {
        // The statement is reused between rows. Clearing it means a null app id, which is left
        // unbound below, becomes NULL instead of the previous row's value.
        stmt.clearBindings();

        final String appId = entity.getAppId();
        // Only the key is null-checked. The other fields are bound unconditionally, so they must
        // be set, and the two dates are dereferenced by getTime().
        if (appId != null) {
            stmt.bindString(1, appId);
        }
        stmt.bindString(2, entity.getAccessToken());
        stmt.bindString(3, entity.getTokenType());
        // Bind indexes are one-based, so each one is the Property ordinal plus one.
        stmt.bindLong(4, entity.getExpires());
        // The date is written as epoch milliseconds; readEntity turns the long back into a Date.
        stmt.bindLong(5, entity.getCreateDate().getTime());
        stmt.bindLong(6, entity.getUpdateDate().getTime());
    }

    /**
     * @see de.greenrobot.dao.AbstractDao#readKey(Cursor, int)
     */
    @Override
    public String readKey(final Cursor cursor, final int offset) {
        // offset is where this entity's columns start in the cursor row; the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * @see de.greenrobot.dao.AbstractDao#readEntity(Cursor, int)
     */
    @Override
    public AccessToken readEntity(Cursor cursor, int offset) {
        // Only the app id gets a NULL check, because the other columns are declared NOT NULL.
        final AccessToken entity = new AccessToken( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // appId
            cursor.getString(offset + 1), // accessToken
            cursor.getString(offset + 2), // tokenType
            cursor.getInt(offset + 3), // expires
            new Date(cursor.getLong(offset + 4)), // createDate
            new Date(cursor.getLong(offset + 5)) // updateDate
        );
        return entity;
    }

    /**
     * @see de.greenrobot.dao.AbstractDao#readEntity(Cursor, Object, int)
     */
    @Override
    public void readEntity(Cursor cursor, AccessToken entity, int offset) {
        // Fills the caller's instance in place with the same column mapping instead of allocating
        // a new entity.
        entity.setAppId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAccessToken(cursor.getString(offset + 1));
        entity.setTokenType(cursor.getString(offset + 2));
        entity.setExpires(cursor.getInt(offset + 3));
        entity.setCreateDate(new Date(cursor.getLong(offset + 4)));
        entity.setUpdateDate(new Date(cursor.getLong(offset + 5)));
    }

    /**
     * @see de.greenrobot.dao.AbstractDao#updateKeyAfterInsert(Object, long)
     */
    @Override
    protected String updateKeyAfterInsert(final AccessToken entity, final long rowId) {
        // The key is the entity's own app id, not the SQLite rowId, so rowId is ignored.
        return entity.getAppId();
    }

    /**
     * @see de.greenrobot.dao.AbstractDao#getKey(Object)
     */
    @Override
    public String getKey(final AccessToken entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getAppId();
        }
        else {
            return null;
        }
    }

    /**
     * @see de.greenrobot.dao.AbstractDao#isEntityUpdateable()
     */
    @Override
    protected boolean isEntityUpdateable() {
        // AccessToken has setters, so the in-place readEntity overload can refresh an existing
        // instance.
        return true;
    }

}
