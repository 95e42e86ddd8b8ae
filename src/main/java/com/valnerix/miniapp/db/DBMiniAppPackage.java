/*
 * Stores one downloadable mini app package release: its archive URL and size, checksum, version,
 * release note and the id of the app row it belongs to. It follows the same DAO pattern as
 * DBMiniApp: __setDaoSession attaches a session, delete, refresh and update forward to the DAO,
 * and getMiniApp loads the linked DBMiniApp lazily by app_id. Unlike DBMiniApp it has no Parcel
 * support and no disk helpers.
 */
package com.valnerix.miniapp.db;

import com.valnerix.miniapp.db.dao.DBMiniAppDao;
import com.valnerix.miniapp.db.dao.DBMiniAppPackageDao;
import com.valnerix.miniapp.db.dao.DaoSession;

import org.greenrobot.greendao.DaoException;

public class DBMiniAppPackage {

    private Long id;
    private long open_id;
    private String app_name;
    private String check_sum;
    private String zip_file_url;
    private Long zip_file_size;
    private String version_name;
    private Integer version_code;
    private String release_note;
    private Long publish_time;
    /**
     * Foreign key to a DBMiniApp row; getMiniApp reloads whenever it differs from the key last
     * resolved.
     */
    private Long app_id;
    /** Used to resolve relations */
    private transient DaoSession daoSession;
    /** Used for active entity operations. */
    private transient DBMiniAppPackageDao myDao;
    private DBMiniApp miniApp;
    /**
     * Key that miniApp was resolved for; null means nothing is cached yet, or that app_id was
     * null.
     */
    private transient Long miniApp__resolvedKey;


    public DBMiniAppPackage() {
    }

    public DBMiniAppPackage(Long id) {
        this.id = id;
    }

    public DBMiniAppPackage(Long id, long open_id, String app_name, String check_sum, String zip_file_url, Long zip_file_size, String version_name, Integer version_code, String release_note, Long publish_time, Long app_id) {
        this.id = id;
        this.open_id = open_id;
        this.app_name = app_name;
        this.check_sum = check_sum;
        this.zip_file_url = zip_file_url;
        this.zip_file_size = zip_file_size;
        this.version_name = version_name;
        this.version_code = version_code;
        this.release_note = release_note;
        this.publish_time = publish_time;
        this.app_id = app_id;
    }

    /**
     * Throws DaoException unless __setDaoSession supplied a non-null session; every DAO-backed
     * method calls this first.
     */
    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    /**
     * Passing null detaches, so later delete, refresh, update or getMiniApp calls that need the
     * DAO throw.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDBMiniAppPackageDao() : null;
    }

    /** convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)} */
    public void delete() {
        __throwIfDetached();
        myDao.delete(this);
    }

    public Long getApp_id() {
        return app_id;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getCheck_sum() {
        return check_sum;
    }

    public Long getId() {
        return id;
    }

    /** To-one relationship, resolved on first access. */
    public DBMiniApp getMiniApp() {
        // Loads only when the cached key is missing or differs from app_id; with a null app_id the
        // cache key stays null, so every call needs an attached session and goes to the DAO.
        Long __key = this.app_id;
        if (miniApp__resolvedKey == null || !miniApp__resolvedKey.equals(__key)) {
            __throwIfDetached();
            DBMiniAppDao targetDao = daoSession.getDBMiniAppDao();
            DBMiniApp miniAppNew = targetDao.load(__key);
            // Only the assignment is locked; the load above is not, so concurrent callers may both
            // load.
            synchronized (this) {
                miniApp = miniAppNew;
                miniApp__resolvedKey = __key;
            }
        }
        return miniApp;
    }

    public long getOpen_id() {
        return open_id;
    }

    public Long getPublish_time() {
        return publish_time;
    }

    public String getRelease_note() {
        return release_note;
    }

    public Integer getVersion_code() {
        return version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public Long getZip_file_size() {
        return zip_file_size;
    }

    public String getZip_file_url() {
        return zip_file_url;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    /**
     * Changing the key leaves miniApp stale until getMiniApp sees the mismatch and reloads.
     */
    public void setApp_id(Long app_id) {
        this.app_id = app_id;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setCheck_sum(String check_sum) {
        this.check_sum = check_sum;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** To-one relationship, resolved on first access. */
    public void setMiniApp(DBMiniApp miniApp) {
        // Also copies the app's id into app_id and records it as resolved, so getMiniApp returns
        // this object without loading; an app whose id is still null leaves app_id null and forces
        // a load next time.
        synchronized (this) {
            this.miniApp = miniApp;
            app_id = miniApp == null ? null : miniApp.getId();
            miniApp__resolvedKey = app_id;
        }
    }

    public void setOpen_id(long open_id) {
        this.open_id = open_id;
    }

    public void setPublish_time(Long publish_time) {
        this.publish_time = publish_time;
    }

    public void setRelease_note(String release_note) {
        this.release_note = release_note;
    }

    public void setVersion_code(Integer version_code) {
        this.version_code = version_code;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public void setZip_file_size(Long zip_file_size) {
        this.zip_file_size = zip_file_size;
    }

    public void setZip_file_url(String zip_file_url) {
        this.zip_file_url = zip_file_url;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }
}
