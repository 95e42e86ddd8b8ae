/*
 * Gives each session its own copy of the two DAO configs, so the identity scope chosen in
 * DaoMaster.newSession caches entities per session rather than across sessions. The DAOs are built
 * on those copies and registered by entity class, which lets the session's generic methods, such
 * as insert or update of an entity, find the right DAO. clear drops both caches together.
 */
package com.valnerix.miniapp.db.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.valnerix.miniapp.db.DBMiniApp;
import com.valnerix.miniapp.db.DBMiniAppPackage;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dBMiniAppDaoConfig;
    private final DaoConfig dBMiniAppPackageDaoConfig;

    private final DBMiniAppDao dBMiniAppDao;
    private final DBMiniAppPackageDao dBMiniAppPackageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the master's map untouched, so two sessions from one master never share
        // cached rows.
        dBMiniAppDaoConfig = daoConfigMap.get(DBMiniAppDao.class).clone();
        dBMiniAppDaoConfig.initIdentityScope(type);

        dBMiniAppPackageDaoConfig = daoConfigMap.get(DBMiniAppPackageDao.class).clone();
        dBMiniAppPackageDaoConfig.initIdentityScope(type);

        dBMiniAppDao = new DBMiniAppDao(dBMiniAppDaoConfig, this);
        dBMiniAppPackageDao = new DBMiniAppPackageDao(dBMiniAppPackageDaoConfig, this);

        registerDao(DBMiniApp.class, dBMiniAppDao);
        registerDao(DBMiniAppPackage.class, dBMiniAppPackageDao);
    }

    public void clear() {
        // Only the in-memory caches are emptied; the database rows stay.
        dBMiniAppDaoConfig.clearIdentityScope();
        dBMiniAppPackageDaoConfig.clearIdentityScope();
    }

    public DBMiniAppDao getDBMiniAppDao() {
        return dBMiniAppDao;
    }

    public DBMiniAppPackageDao getDBMiniAppPackageDao() {
        return dBMiniAppPackageDao;
    }

}
