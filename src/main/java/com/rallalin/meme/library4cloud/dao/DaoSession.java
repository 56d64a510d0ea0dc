/*
 * Holds one session's DAOs. The constructor copies the master's AccessTokenDao config, gives the
 * copy the requested identity scope and registers the resulting DAO for AccessToken entities.
 */
package com.rallalin.meme.library4cloud.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {
    private final AccessTokenDao accessTokenDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning keeps the identity scope per session, since calling initIdentityScope on the
        // shared config would change it for every session built from the same map; get returns
        // null unless DaoMaster registered AccessTokenDao.
        DaoConfig accessTokenDaoConfig = daoConfigMap.get(AccessTokenDao.class).clone();
        accessTokenDaoConfig.initIdentityScope(type);
        accessTokenDao = new AccessTokenDao(accessTokenDaoConfig, this);
        registerDao(AccessToken.class, accessTokenDao);
    }

    public AccessTokenDao getAccessTokenDao() {
        return accessTokenDao;
    }
}
