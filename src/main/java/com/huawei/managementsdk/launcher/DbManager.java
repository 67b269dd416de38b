/*
 * Stores, reads, updates and deletes app entries per device in the appinfo table, encrypting
 * names, package names and icons before they are written. init must supply a Context so the helper
 * exists, and initSessionKey must set the key from the device id before any read or write, because
 * every encrypt and decrypt call builds its AES key from that one field. AES/ECB with a fixed key
 * always turns the same package name into the same ciphertext, so rows can be found by comparing
 * the encrypted package column directly. Each operation opens the database, works inside a
 * transaction and closes the connection before it returns.
 */
package com.huawei.managementsdk.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.managementsdk.common.CommonUtils;
import com.huawei.managementsdk.common.LogUtils;
import com.huawei.managementsdk.common.constant.ManagementConstant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数据库工具类
 *
 */
class DbManager {
    private static final String TAG = "DbManager: ";

    private static final String SQL_CONDITION = " =?";

    // sql 条件语句 deviceId =? and appPackage =?
    private static final String WHERE_CLAUSE = DatabaseHelper.COLUMNS_DEVICE_ID + SQL_CONDITION + " and "
            + DatabaseHelper.COLUMNS_APP_PKG + SQL_CONDITION;

    /**
     * Selects every column of one device's rows; only getAllAppInfo uses it, with deviceId as the
     * single argument.
     */
    private static final String SELECT_QUERY = "SELECT  * FROM " + DatabaseHelper.TABLE_NAME + " WHERE "
            + DatabaseHelper.COLUMNS_DEVICE_ID + " =?";

    /**
     * Used only by the existence check, which reads just the row count, so appType is not needed
     * here.
     */
    private static final String[] QUERY_COLUMNS = { DatabaseHelper.KEY_ID, DatabaseHelper.COLUMNS_DEVICE_ID,
            DatabaseHelper.COLUMNS_APP_NAME, DatabaseHelper.COLUMNS_APP_PKG, DatabaseHelper.COLUMNS_APP_ICON };

    // 加密算法
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    private static final String EMPTY_STRING = "";

    /**
     * SQLiteDatabase.insert returns -1 when a row could not be inserted.
     */
    private static final int ERROR_OCCURRED = -1;

    private static DbManager sInstance;

    private Context mContext;

    // 数据库管理类
    private DatabaseHelper mDatabaseHelper;

    /**
     * AES key bytes taken from the device id; null until initSessionKey succeeds, and shared by
     * every encrypt and decrypt call.
     */
    private byte[] mSessionKey;

    private DbManager() {

    }

    public static synchronized DbManager getInstance() {
        if (sInstance == null) {
            sInstance = new DbManager();
        }
        return sInstance;
    }

    /**
     * 数据库初始化
     *
     * @param context Context
     */
    protected void init(Context context) {
        if (context == null) {
            LogUtils.w(TAG, "context is null");
            return;
        }
        LogUtils.i(TAG, "init");
        mContext = context;
        // The helper is kept across repeated init calls; a new Context only replaces mContext.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(mContext);
        }
    }

    /**
     * 释放资源
     */
    protected static void release() {
        LogUtils.i(TAG, "release resources");
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
    }

    private void destroy() {
        if (mDatabaseHelper != null) {
            // This closes the helper, and release also drops sInstance, so the next getInstance
            // result needs init again.
            mDatabaseHelper.close();
        }
        mContext = null;
    }

    /**
     * 设备密钥初始化
     *
     * @param deviceId String
     */
    protected void initSessionKey(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtils.w(TAG, "initSessionKey deviceId is empty");
            return;
        }

        try {
            // Takes the first 16 characters, which give 16 bytes when they are ASCII, the length
            // of an AES-128 key. An id shorter than 16 characters throws, is logged, and leaves
            // any earlier key in place.
            String subDeviceId = deviceId.substring(0, 16);
            mSessionKey = subDeviceId.getBytes(UTF_8);
        } catch (StringIndexOutOfBoundsException exception) {
            LogUtils.w(TAG, "initSessionKey failed");
        }
    }

    /**
     * 加密密钥是否无效
     *
     * @return boolean
     */
    protected boolean isSessionKeyInvalid() {
        // Tests only for null; a key of the wrong byte length still passes here and fails later in
        // Cipher.init.
        return mSessionKey == null;
    }

    /**
     * 向appinfo表插入包含图标的app信息
     *
     * @param deviceId String
     * @param list List<AppInfoBean>
     * @return boolean
     */
    protected synchronized boolean insertAppInfoData(String deviceId, List<AppInfoBean> list) {
        if (mDatabaseHelper == null) {
            LogUtils.w(TAG, "mDatabaseHelper or mMsgCryptTool is null");
            return false;
        }

        if (TextUtils.isEmpty(deviceId) || CommonUtils.isListEmpty(list)) {
            LogUtils.w(TAG, "insert data list or deviceId is null");
            return false;
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        if (db == null) {
            LogUtils.w(TAG, "get writableDatabase is null");
            return false;
        }

        int insertCount = 0;
        // Example: five beans of which two already exist give expectCount 3, so the call returns
        // true when all three new inserts succeed.
        int expectCount = list.size();
        db.beginTransaction();
        try {
            for (AppInfoBean appInfo : list) {
                // Encrypted before the existence check because the stored column holds ciphertext,
                // not the plain package name.
                String appPkgName = encryptToString(appInfo.getPkgName());

                // 校验数据是否存在
                if (checkDataIsExist(deviceId, appPkgName)) {
                    // Rows that are already present are skipped and do not count against success.
                    expectCount--;
                    continue;
                }

                // 准备数据对象
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.COLUMNS_DEVICE_ID, deviceId);
                values.put(DatabaseHelper.COLUMNS_APP_NAME, encryptToString(appInfo.getName()));
                values.put(DatabaseHelper.COLUMNS_APP_PKG, appPkgName);
                values.put(DatabaseHelper.COLUMNS_APP_ICON, encrypt(appInfo.getIcon()));
                values.put(DatabaseHelper.COLUMNS_APP_TYPE, appInfo.getType());

                // 插入数据库
                long returnValue = db.insert(DatabaseHelper.TABLE_NAME, null, values);
                if (returnValue != ERROR_OCCURRED) {
                    insertCount++;
                }
            }
            // Marked successful only if the loop finishes; an exception skips this line, so
            // endTransaction rolls back every insert in the batch.
            db.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "insert data appInfoBean failed");
        } finally {
            db.endTransaction();
            db.close();
            // After the writable handle is closed, the readable handle is fetched and closed as
            // well, leaving the helper with no open connection.
            SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }

        // 插入条数等于待插入条数说明数据全部插入
        return insertCount == expectCount;
    }

    /**
     * 获取appinfo表中所有的app信息
     *
     * @param deviceId String
     * @return List<AppInfoBean>
     */
    protected synchronized List<AppInfoBean> getAllAppInfo(String deviceId) {
        // Returned as it is on every failure, so callers get an empty list and never null.
        List<AppInfoBean> appInfoBeans = new ArrayList<>(ManagementConstant.INIT_SIZE);

        if (mDatabaseHelper == null || TextUtils.isEmpty(deviceId)) {
            LogUtils.w(TAG, "getAllAppInfo mDatabaseHelper or deviceId is null");
            return appInfoBeans;
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        if (db == null) {
            LogUtils.w(TAG, "get writableDatabase is null");
            return appInfoBeans;
        }

        db.beginTransaction();

        // try-with-resources closes the cursor before the finally block ends the transaction and
        // closes the database.
        try (Cursor cursor = db.rawQuery(SELECT_QUERY, new String[] { deviceId })) {
            // 遍历查询结果，并将查询结果装载到返回对象中
            if (cursor.moveToFirst()) {
                do {
                    AppInfoBean appInfoBean = new AppInfoBean();

                    // AppName
                    String name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMNS_APP_NAME));
                    // Each text column holds the Base64 of the ciphertext, so it is decoded and
                    // decrypted back to UTF-8 text; a value that is not valid Base64 becomes an
                    // empty string.
                    appInfoBean.setName(decryptToString(name));

                    // AppPkg
                    String pkg = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMNS_APP_PKG));
                    appInfoBean.setPkgName(decryptToString(pkg));

                    // AppIcon
                    byte[] iconByte = cursor.getBlob(cursor.getColumnIndex(DatabaseHelper.COLUMNS_APP_ICON));
                    // The icon blob holds raw ciphertext with no Base64 layer, matching how insert
                    // and update store it.
                    appInfoBean.setIcon(decrypt(iconByte));

                    // AppIconType
                    int appType = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMNS_APP_TYPE));
                    appInfoBean.setType(appType);
                    appInfoBeans.add(appInfoBean);
                } while (cursor.moveToNext());
            }

            // If the query fails partway through, the rows already collected are still returned.
            db.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "getAllAppInfoBeans failed");
        } finally {
            db.endTransaction();
            db.close();
        }
        return appInfoBeans;
    }

    /**
     * 更新appinfo表中的app信息
     *
     * @param deviceId String
     * @param list List<AppInfoBean>
     * @return boolean
     */
    protected boolean updateAppInfo(String deviceId, List<AppInfoBean> list) {
        if (mDatabaseHelper == null) {
            LogUtils.w(TAG, "databaseHelper or msgCryptTool is null");
            return false;
        }

        if (TextUtils.isEmpty(deviceId) || CommonUtils.isListEmpty(list)) {
            LogUtils.w(TAG, "updateAppInfo data list or deviceId is null");
            return false;
        }

        SQLiteDatabase writableDatabase = mDatabaseHelper.getWritableDatabase();
        if (writableDatabase == null) {
            LogUtils.w(TAG, "writableDatabase is null");
            return false;
        }

        int updateCount = 0;
        writableDatabase.beginTransaction();
        try {
            for (AppInfoBean appInfo : list) {
                String appPkgName = encryptToString(appInfo.getPkgName());
                // An empty result means encryptToString failed; such beans are skipped but still
                // count in list.size(), so the call then returns false.
                if (TextUtils.isEmpty(appPkgName)) {
                    continue;
                }

                // 准备数据对象
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.COLUMNS_DEVICE_ID, deviceId);
                values.put(DatabaseHelper.COLUMNS_APP_NAME, encryptToString(appInfo.getName()));
                values.put(DatabaseHelper.COLUMNS_APP_PKG, appPkgName);
                values.put(DatabaseHelper.COLUMNS_APP_ICON, encrypt(appInfo.getIcon()));
                values.put(DatabaseHelper.COLUMNS_APP_TYPE, appInfo.getType());

                // 更新系统数据
                int returnValue = writableDatabase.update(DatabaseHelper.TABLE_NAME, values, WHERE_CLAUSE,
                        new String[] { deviceId, appPkgName });
                // Counts beans, not rows: a bean that matches several rows counts once, and a bean
                // that matches none leaves the total short.
                if (returnValue > 0) {
                    updateCount++;
                }
            }

            writableDatabase.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "updateAppInfo failed");
        } finally {
            writableDatabase.endTransaction();
            writableDatabase.close();
            SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        // Example: three beans, one of whose packages is not stored, give updateCount 2 and a
        // false result, although the other two rows were updated and committed.
        return updateCount == list.size();
    }

    /**
     * 删除appinfo表中的app信息
     *
     * @param deviceId String
     * @param list List<AppInfoBean>
     * @return boolean
     */
    protected boolean deleteAppInfo(String deviceId, List<AppInfoBean> list) {
        if (mDatabaseHelper == null) {
            LogUtils.w(TAG, "mDatabaseHelper or mMsgCryptTool is null");
            return false;
        }

        if (TextUtils.isEmpty(deviceId) || CommonUtils.isListEmpty(list)) {
            LogUtils.w(TAG, "updateAppInfo data list or deviceId is null");
            return false;
        }

        SQLiteDatabase writableDatabase = mDatabaseHelper.getWritableDatabase();
        if (writableDatabase == null) {
            LogUtils.w(TAG, "writableDatabase is null");
            return false;
        }

        int deleteCount = 0;
        writableDatabase.beginTransaction();
        try {
            for (AppInfoBean appInfo : list) {
                // Encrypted with the same key used at insert time so the WHERE comparison matches
                // the stored ciphertext; a different key would match nothing.
                String appPkgName = encryptToString(appInfo.getPkgName());

                // 删除数据
                int returnValue = writableDatabase.delete(DatabaseHelper.TABLE_NAME, WHERE_CLAUSE,
                        new String[] { deviceId, appPkgName });
                // Example: deleting two beans when only one exists gives deleteCount 1 and returns
                // false, with that one deletion still committed.
                if (returnValue > 0) {
                    deleteCount++;
                }
            }
            writableDatabase.setTransactionSuccessful();
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "deleteAppInfo failed");
        } finally {
            writableDatabase.endTransaction();
            writableDatabase.close();
        }

        // 删除成功条数等于列表长度说明全部删除
        return deleteCount == list.size();
    }

    /**
     * 查看appinfo表中是否有当前app包名对应的数据
     *
     * @param deviceId String
     * @param pkgName String
     * @return boolean
     */
    private boolean checkDataIsExist(String deviceId, String pkgName) {
        // Any error here returns false, so insertAppInfoData goes on to insert the bean.
        if (mDatabaseHelper == null || TextUtils.isEmpty(pkgName)) {
            LogUtils.w(TAG, "checkDataIsExist mDatabaseHelper or appPkgName is null");
            return false;
        }

        // When called from insertAppInfoData, SQLiteOpenHelper hands back the connection that is
        // already open, and this transaction nests inside the caller's.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        if (db == null) {
            LogUtils.w(TAG, "readableDatabase is null");
            return false;
        }

        db.beginTransaction();
        try (Cursor cursor = db.query(DatabaseHelper.TABLE_NAME, QUERY_COLUMNS, WHERE_CLAUSE,
                new String[] { deviceId, pkgName }, null, null, null, null)) {
            db.setTransactionSuccessful();
            // Only the count is read; any matching row for this device and package means the entry
            // exists.
            return cursor.getCount() > 0;
        } catch (SQLException | IllegalArgumentException exception) {
            LogUtils.e(TAG, "checkDataIsExist failed");
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * Byte数组加密
     *
     * @param src byte[]
     * @return byte[]
     */
    private byte[] encrypt(byte[] src) {
        try {
            // 对数据进行加密
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // An AES key must be 16, 24 or 32 bytes; any other length raises InvalidKeyException
            // here, which is caught. A null key makes SecretKeySpec throw
            // IllegalArgumentException, which is not caught here and reaches the caller's handler.
            SecretKeySpec spec = new SecretKeySpec(mSessionKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, spec);
            return cipher.doFinal(src);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException exception) {
            LogUtils.e(TAG, "encrypt failed");
        }

        // When a caught failure happens, a 16-byte array filled with zeros is returned instead of
        // throwing, so callers always receive a non-null array.
        return new byte[16];
    }

    /**
     * 加密后转String
     *
     * @param encryptSrc String
     * @return String
     */
    private String encryptToString(String encryptSrc) {
        try {
            // Example: "com.x" becomes five UTF-8 bytes, which PKCS5 padding turns into one
            // 16-byte encrypted block; Base64 without line breaks then gives a 24-character
            // string.
            byte[] srcByte = encrypt(encryptSrc.getBytes(UTF_8));

            // Base64转码
            return Base64.encodeToString(srcByte, Base64.NO_WRAP);
        } catch (IllegalArgumentException exception) {
            // This also catches the IllegalArgumentException from a null session key in
            // SecretKeySpec, so that case returns an empty string.
            LogUtils.e(TAG, "encryptToString failed");
        }

        return EMPTY_STRING;
    }

    /**
     * Byte数组解密
     *
     * @param src byte[]
     * @return byte[]
     */
    private byte[] decrypt(byte[] src) {
        // 对数据进行解密
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec spec = new SecretKeySpec(mSessionKey, "AES");
            cipher.init(Cipher.DECRYPT_MODE, spec);
            // Input whose length is not a multiple of 16, or whose padding does not check out, is
            // caught below.
            return cipher.doFinal(src);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException exception) {
            LogUtils.e(TAG, "decrypt failed");
        }

        return new byte[16];
    }

    /**
     * 解密后转String
     *
     * @param decryptSrc String
     * @return String
     */
    private String decryptToString(String decryptSrc) {
        try {
            // Base64解码
            byte[] srcByte = decrypt(Base64.decode(decryptSrc, Base64.NO_WRAP));
            // The bytes are read back as UTF-8, the same charset used when the text was encrypted.
            return new String(srcByte, UTF_8);
        } catch (IllegalArgumentException exception) {
            LogUtils.e(TAG, "decryptToString failed");
        }

        return EMPTY_STRING;
    }
}
