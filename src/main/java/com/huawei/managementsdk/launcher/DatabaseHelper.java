/*
 * Defines the single SQLite table that stores app entries per device and creates it the first time
 * the database opens. The table is appinfo, with an auto-increment _id, deviceId, appName and
 * appPackage as text, appIcon as a blob and appType as a non-null integer. DbManager builds its
 * queries from the column-name constants declared here. Any change of version drops the table and
 * creates it again empty.
 */
package com.huawei.managementsdk.launcher;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.managementsdk.common.LogUtils;

/**
 * 数据库帮助处理类
 *
 */
class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "appinfo";

    public static final String KEY_ID = "_id";

    public static final String COLUMNS_DEVICE_ID = "deviceId";

    public static final String COLUMNS_APP_NAME = "appName";

    public static final String COLUMNS_APP_PKG = "appPackage";

    public static final String COLUMNS_APP_ICON = "appIcon";

    public static final String COLUMNS_APP_TYPE = "appType";

    private static final String TAG = "DatabaseHelper: ";

    /**
     * Raising this value triggers onUpgrade on existing installs, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "HiCarSDK.db";

    private static final String CREATE = " CREATE TABLE IF NOT EXISTS ";

    private static final String DROP = " DROP TABLE IF EXISTS ";

    private static final String PRIMARY_KEY_STRING = " INTEGER PRIMARY KEY AUTOINCREMENT, ";

    private static final String TEXT = " TEXT,";

    private static final String BLOB = " BLOB,";

    private static final String INTEGER_NOT_NULL = " INTEGER NOT NULL";

    private static final String LEFT_PARENTHESES = " (";

    private static final String RIGHT_PARENTHESES = ");";

    /**
     * Nothing makes the pair of deviceId and appPackage unique, so duplicate rows are kept out
     * only by DbManager checking before each insert.
     */
    private static final String CREATE_APP_INFO_TABLE = CREATE
            + TABLE_NAME
            + LEFT_PARENTHESES
            + KEY_ID
            + PRIMARY_KEY_STRING
            + COLUMNS_DEVICE_ID
            + TEXT
            + COLUMNS_APP_NAME
            + TEXT
            + COLUMNS_APP_PKG
            + TEXT
            + COLUMNS_APP_ICON
            + BLOB
            + COLUMNS_APP_TYPE
            + INTEGER_NOT_NULL
            + RIGHT_PARENTHESES;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        LogUtils.i(TAG, "DatabaseHelper");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db == null) {
            LogUtils.w(TAG, "onCreate input db is null");
            return;
        }

        // 创建App信息表
        createTable(db, CREATE_APP_INFO_TABLE);
    }

    /**
     * Errors are only logged, so a failed creation leaves the database without the table and later
     * queries against it fail.
     */
    private void createTable(SQLiteDatabase db, String sql) {
        try {
            LogUtils.i(TAG, "DatabaseHelper createTable");
            db.execSQL(sql);
        } catch (IllegalArgumentException | SQLException e) {
            LogUtils.e(TAG, "onCreate failed.");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.w(TAG, "onUpgrade");
        if (db == null) {
            LogUtils.w(TAG, "onUpgrade input db is null");
            return;
        }

        // The drop runs before onCreate, so the table is rebuilt with the current schema whatever
        // oldVersion was.
        db.execSQL(DROP + TABLE_NAME);
        onCreate(db);
    }
}
