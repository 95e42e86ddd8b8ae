/*
 * Maps DBMiniApp entities to rows of the DBMINI_APP table through greenDAO's AbstractDao.
 * Properties, createTable, both bindValues methods and both readEntity methods must follow one
 * column order: property ordinal n is statement index n+1 and cursor column offset+n. Inserts and
 * updates go through bindValues, queries through readEntity and readKey. After an insert,
 * updateKeyAfterInsert writes the new row id back into the entity, and attachEntity gives each
 * loaded entity the DAO session when the constructor received one.
 */
package com.valnerix.miniapp.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.valnerix.miniapp.db.DBMiniApp;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBMINI_APP".
 */
public class DBMiniAppDao extends AbstractDao<DBMiniApp, Long> {

    /**
     * The table name is also written literally in createTable and dropTable, so a rename must
     * change all three.
     */
    public static final String TABLENAME = "DBMINI_APP";

    /**
     * Properties of entity DBMiniApp.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key, and its column is named _id, unlike the upper-case names of the
         * other columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A primitive long, so it can never be null: it is always bound and read without a null
         * check, matching the NOT NULL column.
         */
        public final static Property Open_id = new Property(1, long.class, "open_id", false, "OPEN_ID");
        public final static Property App_name = new Property(2, String.class, "app_name", false, "APP_NAME");
        public final static Property Source_path = new Property(3, String.class, "source_path", false, "SOURCE_PATH");
        public final static Property Check_sum = new Property(4, String.class, "check_sum", false, "CHECK_SUM");
        public final static Property Entry = new Property(5, String.class, "entry", false, "ENTRY");
        public final static Property Config = new Property(6, String.class, "config", false, "CONFIG");
        public final static Property Version_name = new Property(7, String.class, "version_name", false, "VERSION_NAME");
        public final static Property Version_code = new Property(8, Integer.class, "version_code", false, "VERSION_CODE");
        public final static Property Place_local_host = new Property(9, String.class, "place_local_host", false, "PLACE_LOCAL_HOST");
        public final static Property Trust_host = new Property(10, String.class, "trust_host", false, "TRUST_HOST");
        public final static Property Update_time = new Property(11, Long.class, "update_time", false, "UPDATE_TIME");
        public final static Property Publish_time = new Property(12, Long.class, "publish_time", false, "PUBLISH_TIME");
        /**
         * A Boolean stored as INTEGER 1 or 0, and a null stays NULL.
         */
        public final static Property Pending_update = new Property(13, Boolean.class, "pending_update", false, "PENDING_UPDATE");
        public final static Property Package_id = new Property(14, Long.class, "package_id", false, "PACKAGE_ID");
    }

    /**
     * Null when the one-argument constructor was used, and attachEntity passes it on as it is.
     */
    private DaoSession daoSession;


    public DBMiniAppDao(DaoConfig config) {
        super(config);
    }

    /**
     * The session given here is kept for attachEntity.
     */
    public DBMiniAppDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is false, the statement fails if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT on _id gives an insert with an unbound id a new row id that is never
        // reused from deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"DBMINI_APP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OPEN_ID\" INTEGER NOT NULL ," + // 1: open_id
                "\"APP_NAME\" TEXT," + // 2: app_name
                "\"SOURCE_PATH\" TEXT," + // 3: source_path
                "\"CHECK_SUM\" TEXT," + // 4: check_sum
                "\"ENTRY\" TEXT," + // 5: entry
                "\"CONFIG\" TEXT," + // 6: config
                "\"VERSION_NAME\" TEXT," + // 7: version_name
                "\"VERSION_CODE\" INTEGER," + // 8: version_code
                "\"PLACE_LOCAL_HOST\" TEXT," + // 9: place_local_host
                "\"TRUST_HOST\" TEXT," + // 10: trust_host
                "\"UPDATE_TIME\" INTEGER," + // 11: update_time
                "\"PUBLISH_TIME\" INTEGER," + // 12: publish_time
                "\"PENDING_UPDATE\" INTEGER," + // 13: pending_update
                "\"PACKAGE_ID\" INTEGER);"); // 14: package_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, dropping a missing table fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBMINI_APP\"";
        db.execSQL(sql);
    }

    /**
     * Used with greenDAO's Database statement wrapper. The SQLiteStatement overload below binds
     * the same values, and the two must change together.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBMiniApp entity) {
        // Statements are reused, so clearing first keeps a previous entity's value from staying
        // bound where this entity has null. An unbound parameter is written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves index 1 unbound, so SQLite assigns the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The index is the ordinal plus one because SQLite parameters start at 1.
        stmt.bindLong(2, entity.getOpen_id());

        String app_name = entity.getApp_name();
        if (app_name != null) {
            stmt.bindString(3, app_name);
        }

        String source_path = entity.getSource_path();
        if (source_path != null) {
            stmt.bindString(4, source_path);
        }

        String check_sum = entity.getCheck_sum();
        if (check_sum != null) {
            stmt.bindString(5, check_sum);
        }

        String entry = entity.getEntry();
        if (entry != null) {
            stmt.bindString(6, entry);
        }

        String config = entity.getConfig();
        if (config != null) {
            stmt.bindString(7, config);
        }

        String version_name = entity.getVersion_name();
        if (version_name != null) {
            stmt.bindString(8, version_name);
        }

        Integer version_code = entity.getVersion_code();
        if (version_code != null) {
            // The Integer widens to long here and is read back with getInt.
            stmt.bindLong(9, version_code);
        }

        String place_local_host = entity.getPlace_local_host();
        if (place_local_host != null) {
            stmt.bindString(10, place_local_host);
        }

        String trust_host = entity.getTrust_host();
        if (trust_host != null) {
            stmt.bindString(11, trust_host);
        }

        Long update_time = entity.getUpdate_time();
        if (update_time != null) {
            stmt.bindLong(12, update_time);
        }

        Long publish_time = entity.getPublish_time();
        if (publish_time != null) {
            stmt.bindLong(13, publish_time);
        }

        Boolean pending_update = entity.getPending_update();
        if (pending_update != null) {
            // True binds 1 and false binds 0, and readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(14, pending_update ? 1L : 0L);
        }

        Long package_id = entity.getPackage_id();
        if (package_id != null) {
            // Index 15, the last one, matches the 15 columns of createTable.
            stmt.bindLong(15, package_id);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBMiniApp entity) {
        // Same bindings as the Database overload, for a raw SQLiteStatement.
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

        String source_path = entity.getSource_path();
        if (source_path != null) {
            stmt.bindString(4, source_path);
        }

        String check_sum = entity.getCheck_sum();
        if (check_sum != null) {
            stmt.bindString(5, check_sum);
        }

        String entry = entity.getEntry();
        if (entry != null) {
            stmt.bindString(6, entry);
        }

        String config = entity.getConfig();
        if (config != null) {
            stmt.bindString(7, config);
        }

        String version_name = entity.getVersion_name();
        if (version_name != null) {
            stmt.bindString(8, version_name);
        }

        Integer version_code = entity.getVersion_code();
        if (version_code != null) {
            stmt.bindLong(9, version_code);
        }

        String place_local_host = entity.getPlace_local_host();
        if (place_local_host != null) {
            stmt.bindString(10, place_local_host);
        }

        String trust_host = entity.getTrust_host();
        if (trust_host != null) {
            stmt.bindString(11, trust_host);
        }

        Long update_time = entity.getUpdate_time();
        if (update_time != null) {
            stmt.bindLong(12, update_time);
        }

        Long publish_time = entity.getPublish_time();
        if (publish_time != null) {
            stmt.bindLong(13, publish_time);
        }

        Boolean pending_update = entity.getPending_update();
        if (pending_update != null) {
            stmt.bindLong(14, pending_update ? 1L : 0L);
        }

        Long package_id = entity.getPackage_id();
        if (package_id != null) {
            stmt.bindLong(15, package_id);
        }
    }

    @Override
    protected final void attachEntity(DBMiniApp entity) {
        super.attachEntity(entity);
        // Lets the entity reach the session that loaded it, which is null here when no session was
        // given.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, at offset itself.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBMiniApp readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor. With offset 0, id is column 0
        // and package_id is column 14. With offset 15, as when another 15-column block comes
        // first, they are columns 15 and 29.
        DBMiniApp entity = new DBMiniApp( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // open_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // app_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // source_path
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // check_sum
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // entry
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // config
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // version_name
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // version_code
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // place_local_host
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // trust_host
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // update_time
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // publish_time
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // pending_update
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // package_id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBMiniApp entity, int offset) {
        // Refills an existing entity in place, using the same offsets as the constructor form
        // above. Every field is overwritten, with null for NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOpen_id(cursor.getLong(offset + 1));
        entity.setApp_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSource_path(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCheck_sum(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEntry(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setConfig(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setVersion_name(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setVersion_code(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setPlace_local_host(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTrust_host(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setUpdate_time(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setPublish_time(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        // getShort reads the stored 1 or 0, and comparing with 0 rebuilds the Boolean.
        entity.setPending_update(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setPackage_id(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
     }

    @Override
    protected final Long updateKeyAfterInsert(DBMiniApp entity, long rowId) {
        // The id bound as NULL on insert is filled in from the new row id, so the entity can be
        // updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBMiniApp entity) {
        // Tolerates a null entity, unlike hasKey, which dereferences entity directly and so needs
        // a non-null argument.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBMiniApp entity) {
        // False while id is null, as for an entity not yet inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets update calls write entities of this table back by key.
        return true;
    }

}
