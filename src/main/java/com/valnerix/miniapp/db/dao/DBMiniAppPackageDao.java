/*
 * Maps DBMiniAppPackage entities to rows of DBMINI_APP_PACKAGE through greenDAO's AbstractDao,
 * over eleven columns. Properties, createTable, both bindValues overloads and both readEntity
 * methods share one order, so property ordinal n is statement index n+1 and cursor column
 * offset+n. For example, zip_file_url, at ordinal 4, binds at index 5 and reads at offset+4. An
 * insert stores the new row id in the entity through updateKeyAfterInsert, and entities loaded
 * with a session receive it through attachEntity.
 */
package com.valnerix.miniapp.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.valnerix.miniapp.db.DBMiniAppPackage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBMINI_APP_PACKAGE".
 */
public class DBMiniAppPackageDao extends AbstractDao<DBMiniAppPackage, Long> {

    /**
     * Repeated literally in createTable and dropTable.
     */
    public static final String TABLENAME = "DBMINI_APP_PACKAGE";

    /**
     * Properties of entity DBMiniAppPackage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key property, whose _id column is an auto-incremented row id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The only primitive property: it is never null, always bound, and its column is the only
         * one declared NOT NULL.
         */
        public final static Property Open_id = new Property(1, long.class, "open_id", false, "OPEN_ID");
        public final static Property App_name = new Property(2, String.class, "app_name", false, "APP_NAME");
        public final static Property Check_sum = new Property(3, String.class, "check_sum", false, "CHECK_SUM");
        public final static Property Zip_file_url = new Property(4, String.class, "zip_file_url", false, "ZIP_FILE_URL");
        /**
         * A Long, bound with bindLong and read with getLong, unlike the Integer version_code.
         */
        public final static Property Zip_file_size = new Property(5, Long.class, "zip_file_size", false, "ZIP_FILE_SIZE");
        public final static Property Version_name = new Property(6, String.class, "version_name", false, "VERSION_NAME");
        public final static Property Version_code = new Property(7, Integer.class, "version_code", false, "VERSION_CODE");
        public final static Property Release_note = new Property(8, String.class, "release_note", false, "RELEASE_NOTE");
        public final static Property Publish_time = new Property(9, Long.class, "publish_time", false, "PUBLISH_TIME");
        public final static Property App_id = new Property(10, Long.class, "app_id", false, "APP_ID");
    }

    /**
     * Set only by the two-argument constructor; otherwise attachEntity hands the entity null.
     */
    private DaoSession daoSession;


    public DBMiniAppPackageDao(DaoConfig config) {
        super(config);
    }

    public DBMiniAppPackageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // An empty constraint makes a plain CREATE TABLE, which fails when the table is already
        // present.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // A new column needs a Property with the next ordinal and matching bind and read code at
        // ordinal+1 and offset+ordinal.
        db.execSQL("CREATE TABLE " + constraint + "\"DBMINI_APP_PACKAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OPEN_ID\" INTEGER NOT NULL ," + // 1: open_id
                "\"APP_NAME\" TEXT," + // 2: app_name
                "\"CHECK_SUM\" TEXT," + // 3: check_sum
                "\"ZIP_FILE_URL\" TEXT," + // 4: zip_file_url
                "\"ZIP_FILE_SIZE\" INTEGER," + // 5: zip_file_size
                "\"VERSION_NAME\" TEXT," + // 6: version_name
                "\"VERSION_CODE\" INTEGER," + // 7: version_code
                "\"RELEASE_NOTE\" TEXT," + // 8: release_note
                "\"PUBLISH_TIME\" INTEGER," + // 9: publish_time
                "\"APP_ID\" INTEGER);"); // 10: app_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, the drop fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBMINI_APP_PACKAGE\"";
        db.execSQL(sql);
    }

    /**
     * For greenDAO's Database statement wrapper. Keep it identical to the SQLiteStatement overload
     * that follows.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBMiniAppPackage entity) {
        // A reused statement could still hold the previous entity's values. After clearing, each
        // skipped null field is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // With id null, index 1 stays unbound and the insert gets a fresh row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // open_id is bound with no null check, since as a primitive it always has a value.
        stmt.bindLong(2, entity.getOpen_id());

        String app_name = entity.getApp_name();
        if (app_name != null) {
            stmt.bindString(3, app_name);
        }

        String check_sum = entity.getCheck_sum();
        if (check_sum != null) {
            stmt.bindString(4, check_sum);
        }

        String zip_file_url = entity.getZip_file_url();
        if (zip_file_url != null) {
            stmt.bindString(5, zip_file_url);
        }

        Long zip_file_size = entity.getZip_file_size();
        if (zip_file_size != null) {
            // zip_file_size goes in at index 6, one past its ordinal 5.
            stmt.bindLong(6, zip_file_size);
        }

        String version_name = entity.getVersion_name();
        if (version_name != null) {
            stmt.bindString(7, version_name);
        }

        Integer version_code = entity.getVersion_code();
        if (version_code != null) {
            stmt.bindLong(8, version_code);
        }

        String release_note = entity.getRelease_note();
        if (release_note != null) {
            stmt.bindString(9, release_note);
        }

        Long publish_time = entity.getPublish_time();
        if (publish_time != null) {
            stmt.bindLong(10, publish_time);
        }

        Long app_id = entity.getApp_id();
        if (app_id != null) {
            // Index 11 is the last of the 11 columns, and a missing app_id leaves that column
            // NULL.
            stmt.bindLong(11, app_id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBMiniAppPackage entity) {
        // Mirrors the Database overload, binding on a raw SQLiteStatement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getOpen_id());

        String app_name = entity.getApp_name();
        if (app_name != null) {
            stmt.bindString(3, app_name);
        }

        String check_sum = entity.getCheck_sum();
        if (check_sum != null) {
            stmt.bindString(4, check_sum);
        }

        String zip_file_url = entity.getZip_file_url();
        if (zip_file_url != null) {
            stmt.bindString(5, zip_file_url);
        }

        Long zip_file_size = entity.getZip_file_size();
        if (zip_file_size != null) {
            stmt.bindLong(6, zip_file_size);
        }

        String version_name = entity.getVersion_name();
        if (version_name != null) {
            stmt.bindString(7, version_name);
        }

        Integer version_code = entity.getVersion_code();
        if (version_code != null) {
            stmt.bindLong(8, version_code);
        }

        String release_note = entity.getRelease_note();
        if (release_note != null) {
            stmt.bindString(9, release_note);
        }

        Long publish_time = entity.getPublish_time();
        if (publish_time != null) {
            stmt.bindLong(10, publish_time);
        }

        Long app_id = entity.getApp_id();
        if (app_id != null) {
            stmt.bindLong(11, app_id);
        }
    }

    @Override
    protected final void attachEntity(DBMiniAppPackage entity) {
        super.attachEntity(entity);
        // Hands the entity the session it was loaded through, or null when none was given.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at column offset, the start of this entity's block.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBMiniAppPackage readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward: with offset 0, app_id is column 10, and with offset
        // 11 it is column 21. NULL columns become null, except open_id, which is read as a plain
        // long.
        DBMiniAppPackage entity = new DBMiniAppPackage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // open_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // app_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // check_sum
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // zip_file_url
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // zip_file_size
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // version_name
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // version_code
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // release_note
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // publish_time
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // app_id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBMiniAppPackage entity, int offset) {
        // Overwrites every field of an existing entity from the row, keeping nothing from its
        // previous state.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOpen_id(cursor.getLong(offset + 1));
        entity.setApp_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCheck_sum(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setZip_file_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setZip_file_size(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setVersion_name(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // version_code comes back through getInt into an Integer, and is null when the column is
        // NULL.
        entity.setVersion_code(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setRelease_note(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPublish_time(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setApp_id(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }

    @Override
    protected final Long updateKeyAfterInsert(DBMiniAppPackage entity, long rowId) {
        // Writes the inserted row id into the entity so that later updates and deletes find the
        // row by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBMiniAppPackage entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBMiniAppPackage entity) {
        // Needs a non-null entity, and is true once an id is set, as after an insert or a load.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows entities of this table to be updated in place by key.
        return true;
    }

}
