/*
 * Opens the SQLite database that stores mini program records and creates its single PROGRAM table.
 * getHelper builds a helper on the application context with the fixed name and schema version 1.
 * onCreate runs only when the database does not exist yet, and the column name constants are used
 * only to build that table's SQL.
 */
package com.valnerix.miniapp.manager

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.valnerix.miniapp.MiniApp

/**
 * 数据库帮助工具，本数据库用于小程序管理
 */
class ProgramDatabaseHelper : SQLiteOpenHelper {

    /**
     * The constructors only forward to SQLiteOpenHelper; the OpenParams form needs API 28 or
     * later.
     */
    constructor(
            context: Context?,
            name: String?,
            factory: SQLiteDatabase.CursorFactory?,
            version: Int
    ) : super(context, name, factory, version)

    constructor(
            context: Context?,
            name: String?,
            factory: SQLiteDatabase.CursorFactory?,
            version: Int,
            errorHandler: DatabaseErrorHandler?
    ) : super(context, name, factory, version, errorHandler)

    constructor(
            context: Context?,
            name: String?,
            version: Int,
            openParams: SQLiteDatabase.OpenParams
    ) : super(context, name, version, openParams)

    companion object {
        /**
         * 数据库名称
         */
        const val DB_NAME = "mini_program"

        /**
         * 小程序表名称
         */
        const val TABLE_MINI_PROGRAM = "PROGRAM"

        private const val ID = "id"//主键

        private const val OPEN_ID = "open_id"//小程序ID

        private const val APP_NAME = "app_name"//程序名称

        private const val SOURCE_PATH = "source_path"//本地源文件路径

        private const val PACKAGE_FILE = "package_file"//程序包

        private const val CHECK_SUM = "check_sum"//校验串

        private const val ENTRY = "entry"//入口

        private const val CONFIG = "config"//配置

        private const val REMOTE_URL = "remote_url"//远程下载地址

        private const val APP_VERSION = "app_version"//版本信息

        private const val BUILD_CODE = "build_code"//版本建立号

        private const val UPDATE_TIME = "update_time"//更新时间

        // Raising this number makes existing databases go through onUpgrade instead of onCreate,
        // so the table is not created again.
        private const val VERSION = 1

        // Each call makes a new helper instance. The database itself is opened only when a
        // readable or writable database is first requested.
        fun getHelper(): ProgramDatabaseHelper {
            return ProgramDatabaseHelper(MiniApp.getApp(), DB_NAME, null, VERSION)
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // id INTEGER PRIMARY KEY becomes the rowid alias, so inserts without an id get one
        // assigned. SQLite does not enforce the VARCHAR lengths.
        db?.execSQL("CREATE TABLE $TABLE_MINI_PROGRAM(" +
                "$ID INTEGER NOT NULL PRIMARY KEY, $OPEN_ID INTEGER NOT NULL, $APP_NAME VARCHAR(256), $SOURCE_PATH VARCHAR(256), $PACKAGE_FILE VARCHAR(256), " +
                "$CHECK_SUM VARCHAR(32), $ENTRY VARCHAR(256), $CONFIG TEXT, $REMOTE_URL TEXT, $APP_VERSION VARCHAR(20), $BUILD_CODE INTEGER, " +
                "$UPDATE_TIME INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        //数据库升级
    }

}
