/*
 * Holds one installed mini app record: where its files sit on disk, its entry file, version data,
 * host rules and a link to a package row, and it can be passed between components through a
 * Parcel. The disk helpers getMainEntry, getEntryUrl and isMiniAppEnable resolve the entry file
 * under source_path, while fixUrl and isTrustHost apply the stored host settings to URLs and host
 * names. The DAO session set by __setDaoSession is what delete, refresh, update and
 * getMiniAppPackage rely on, and an instance built by a constructor or from a Parcel has none
 * until it is attached. The package link is loaded lazily and cached against the package_id it was
 * loaded for.
 */
package com.valnerix.miniapp.db;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valnerix.miniapp.db.dao.DBMiniAppDao;
import com.valnerix.miniapp.db.dao.DBMiniAppPackageDao;
import com.valnerix.miniapp.db.dao.DaoSession;

import java.io.File;
import java.util.Objects;

import org.greenrobot.greendao.DaoException;

public class DBMiniApp implements Parcelable {
    /**
     * Boxed primary key; null is a legal value, and the Parcel code writes it with writeValue so
     * null survives the round trip.
     */
    private Long id;

    private long open_id;
    private String app_name;
    private String source_path;
    private String check_sum;
    private String entry;
    private String config;
    private String version_name;
    private Integer version_code;
    private String place_local_host;
    /**
     * Comma-separated host list whose entries are exact names or *.suffix wildcards, or the single
     * value * for any host; read by isTrustHost.
     */
    private String trust_host;
    private Long update_time;
    private Long publish_time;
    private Boolean pending_update;
    /**
     * Foreign key behind getMiniAppPackage; once it differs from the key last resolved, the next
     * getMiniAppPackage loads again.
     */
    private Long package_id;
    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;
    /**
     * Used for active entity operations.
     */
    private transient DBMiniAppDao myDao;
    private DBMiniAppPackage miniAppPackage;
    /**
     * Key that miniAppPackage was last loaded or set for; getMiniAppPackage compares it with
     * package_id to decide whether the cached object is stale.
     */
    private transient Long miniAppPackage__resolvedKey;


    public DBMiniApp() {
    }

    public DBMiniApp(Long id) {
        this.id = id;
    }

    public DBMiniApp(Long id, long open_id, String app_name, String source_path, String check_sum, String entry, String config, String version_name, Integer version_code, String place_local_host, String trust_host, Long update_time, Long publish_time, Boolean pending_update, Long package_id) {
        this.id = id;
        this.open_id = open_id;
        this.app_name = app_name;
        this.source_path = source_path;
        this.check_sum = check_sum;
        this.entry = entry;
        this.config = config;
        this.version_name = version_name;
        this.version_code = version_code;
        this.place_local_host = place_local_host;
        this.trust_host = trust_host;
        this.update_time = update_time;
        this.publish_time = publish_time;
        this.pending_update = pending_update;
        this.package_id = package_id;
    }

    /**
     * Guard for every DAO-backed method: myDao is non-null only after __setDaoSession got a
     * session, so a fresh or unparcelled instance fails here with DaoException.
     */
    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    /**
     * Attaches this entity, or detaches it when given null; it must run before delete, refresh,
     * update or getMiniAppPackage.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDBMiniAppDao() : null;
    }

    /**
     * convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}
     */
    public void delete() {
        __throwIfDetached();
        myDao.delete(this);
    }

    public String fixUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if ("file".equals(uri.getScheme())) {
                if (url.startsWith("file://" + place_local_host)) {
                    // String.replace swaps every occurrence of the prefix, not only the leading
                    // one.
                    return url.replace("file://" + place_local_host, getSourceUri().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getCheck_sum() {
        return check_sum;
    }

    public String getConfig() {
        return config;
    }

    public String getEntry() {
        return entry;
    }

    /**
     * Returns null rather than a URL when the entry file is not on disk, so callers must check the
     * result before loading it.
     */
    public String getEntryUrl() {
        File entryPath = new File(this.source_path, getMainEntry());
        if (!entryPath.exists()) return null;
        return Uri.fromFile(entryPath).toString();
    }

    public Long getId() {
        return id;
    }

    public String getMainEntry() {
        // 如果没有指定入口文件，则默认加载 index.html。
        return !TextUtils.isEmpty(entry) ? entry : "index.html";
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public DBMiniAppPackage getMiniAppPackage() {
        // A cached package is reused only when it was resolved for the current package_id; a null
        // package_id leaves the resolved key null, so each call goes back to the DAO and needs an
        // attached session.
        Long __key = this.package_id;
        if (miniAppPackage__resolvedKey == null || !miniAppPackage__resolvedKey.equals(__key)) {
            __throwIfDetached();
            DBMiniAppPackageDao targetDao = daoSession.getDBMiniAppPackageDao();
            DBMiniAppPackage miniAppPackageNew = targetDao.load(__key);
            // Only the assignment is locked; the load above runs outside the lock, so two threads
            // may both load and the last one to enter wins.
            synchronized (this) {
                miniAppPackage = miniAppPackageNew;
                miniAppPackage__resolvedKey = __key;
            }
        }
        return miniAppPackage;
    }

    public long getOpen_id() {
        return open_id;
    }

    public Long getPackage_id() {
        return package_id;
    }

    public Boolean getPending_update() {
        return pending_update;
    }

    public String getPlace_local_host() {
        return place_local_host;
    }

    public Long getPublish_time() {
        return publish_time;
    }

    /**
     * fixUrl uses the string form of this URI as the replacement prefix.
     */
    public Uri getSourceUri() {
        return Uri.fromFile(new File(source_path));
    }

    public String getSource_path() {
        return source_path;
    }

    public String getTrust_host() {
        return trust_host;
    }

    public Long getUpdate_time() {
        return update_time;
    }

    public Integer getVersion_code() {
        return version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    /**
     * True only when source_path is set and the entry file, index.html by default, exists under
     * it; unlike isValid it needs neither entry nor check_sum.
     */
    public boolean isMiniAppEnable() {
        if (!TextUtils.isEmpty(source_path)) {
            try {
                File entryPath = new File(source_path, getMainEntry());
                return entryPath.exists();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * The whole value * allows any host; otherwise each trimmed comma entry matches exactly, and
     * an entry *.suffix matches suffix itself or any name ending in .suffix. Example: with a.com,
     * *.b.org the hosts x.b.org and b.org pass but xb.org does not, since the dot is required.
     */
    public boolean isTrustHost(String host) {
        if (Objects.equals(trust_host, "*")) return true;
        for (String trustHost : trust_host.split(",")) {
            trustHost = trustHost.trim();
            if (trustHost.equals(host)) return true;
            if (trustHost.startsWith("*.") && trustHost.length() > 2) {
                // 传进来的域名必须是通配符后面的域名本身或其子域名。
                String suffix = trustHost.substring(2);
                if (host.equals(suffix) || host.endsWith("." + suffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stricter than isMiniAppEnable: it needs a non-empty entry and check_sum as well as
     * source_path, and it never touches the disk.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(source_path) && !TextUtils.isEmpty(entry) && !TextUtils.isEmpty(check_sum);
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; a change to one must be
     * mirrored here and in the Parcel constructor.
     */
    public void readFromParcel(Parcel src) {
        id = (Long) src.readValue(Long.class.getClassLoader());
        open_id = src.readLong();
        app_name = src.readString();
        source_path = src.readString();
        check_sum = src.readString();
        entry = src.readString();
        config = src.readString();
        version_name = src.readString();
        version_code = (Integer) src.readValue(Integer.class.getClassLoader());
        place_local_host = src.readString();
        trust_host = src.readString();
        update_time = (Long) src.readValue(Long.class.getClassLoader());
        publish_time = (Long) src.readValue(Long.class.getClassLoader());
        pending_update = (Boolean) src.readValue(Boolean.class.getClassLoader());
        package_id = (Long) src.readValue(Long.class.getClassLoader());
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setCheck_sum(String check_sum) {
        this.check_sum = check_sum;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public void setMiniAppPackage(DBMiniAppPackage miniAppPackage) {
        // Also sets package_id from the package's id and marks it resolved, so the next
        // getMiniAppPackage returns this object without a DAO call; a null package clears the key.
        synchronized (this) {
            this.miniAppPackage = miniAppPackage;
            package_id = miniAppPackage == null ? null : miniAppPackage.getId();
            miniAppPackage__resolvedKey = package_id;
        }
    }

    public void setOpen_id(long open_id) {
        this.open_id = open_id;
    }

    /**
     * Changes the key without touching the cached package; getMiniAppPackage notices the mismatch
     * and reloads.
     */
    public void setPackage_id(Long package_id) {
        this.package_id = package_id;
    }

    public void setPending_update(Boolean pending_update) {
        this.pending_update = pending_update;
    }

    public void setPlace_local_host(String place_local_host) {
        this.place_local_host = place_local_host;
    }

    public void setPublish_time(Long publish_time) {
        this.publish_time = publish_time;
    }

    public void setSource_path(String source_path) {
        this.source_path = source_path;
    }

    public void setTrust_host(String trust_host) {
        this.trust_host = trust_host;
    }

    public void setUpdate_time(Long update_time) {
        this.update_time = update_time;
    }

    public void setVersion_code(Integer version_code) {
        this.version_code = version_code;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nullable boxed fields go through writeValue, which records a type tag so null reads back
        // as null, while the primitive open_id uses writeLong. The package object and DAO fields
        // are not written, so the receiver gets a detached entity holding only package_id.
        dest.writeValue(id);
        dest.writeLong(open_id);
        dest.writeString(app_name);
        dest.writeString(source_path);
        dest.writeString(check_sum);
        dest.writeString(entry);
        dest.writeString(config);
        dest.writeString(version_name);
        dest.writeValue(version_code);
        dest.writeString(place_local_host);
        dest.writeString(trust_host);
        dest.writeValue(update_time);
        dest.writeValue(publish_time);
        dest.writeValue(pending_update);
        dest.writeValue(package_id);
    }

    /**
     * Rebuilds instances through the Parcel constructor, which must read in the same order
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<DBMiniApp> CREATOR = new Parcelable.Creator<DBMiniApp>() {
        @Override
        public DBMiniApp createFromParcel(Parcel source) {
            return new DBMiniApp(source);
        }

        @Override
        public DBMiniApp[] newArray(int size) {
            return new DBMiniApp[size];
        }
    };

    /**
     * Same read sequence as readFromParcel; the new instance has no DAO session attached.
     */
    public DBMiniApp(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.open_id = in.readLong();
        this.app_name = in.readString();
        this.source_path = in.readString();
        this.check_sum = in.readString();
        this.entry = in.readString();
        this.config = in.readString();
        this.version_name = in.readString();
        this.version_code = (Integer) in.readValue(Integer.class.getClassLoader());
        this.place_local_host = in.readString();
        this.trust_host = in.readString();
        this.update_time = (Long) in.readValue(Long.class.getClassLoader());
        this.publish_time = (Long) in.readValue(Long.class.getClassLoader());
        this.pending_update = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.package_id = (Long) in.readValue(Long.class.getClassLoader());
    }
}
