/*
 * SQLiteOpenHelper creates the three tables and seeds the system key-value rows the first time the
 * file is created; later runs reuse the file. Every read and write goes through db(), which opens
 * the writable database on first use or after it was closed, so callers need not call open first.
 * Accounts come back ordered by acct_order, then _id; usage-stats rows are addressed by account id
 * plus usage period start text, and deleteAccount removes those before the account row. Booleans
 * are stored as 1 or 0.
 */
package com.torrevo.dstmbbplus.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrevo.dstmbbplus.general.ApplicationConstants.UsageStatsTable;
import com.torrevo.dstmbbplus.objects.DSTUsageStats;

/**
 * The app's SQLite store: system settings, accounts (number and password encrypted) and the
 * last usage warning sent per account and usage period. Each method opens the database itself.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * File name of the store; a different name would start from an empty database.
     */
    private static final String DATABASE_NAME = "dstmbbplus.db";
    /**
     * Compared with the version stored in the file; a higher number makes SQLiteOpenHelper call
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SYSTEM = "system";
    private static final String TABLE_ACCOUNTS = "accounts";
    private static final String TABLE_USAGE_STATS = "usage_stats";

    /**
     * Seeded once in onCreate. RefreshInterval "5" is index 1 of REFRESH_INTERVALS (1, 5, 15,
     * ...); PortalUrl is the base to which DSTMBBLogin.fetch appends "/" and the page name.
     */
    private static final String[][] DEFAULT_SYSTEM_VALUES = {
            {"RefreshInterval", "5"},
            {"AutoStart", "true"},
            {"display_notifications", "true"},
            {"noti_90", "true"},
            {"noti_75", "true"},
            {"noti_50", "true"},
            {"app_language", "en"},
            {"LastUpdate", "Never"},
            {"PortalUrl", "https://dstmbb.dst-group.com/portal/main"}
    };

    /**
     * Cached handle; null until first use.
     */
    private SQLiteDatabase _db;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so setSystemVal's CONFLICT_REPLACE overwrites a key's row
        // instead of adding a second.
        db.execSQL("CREATE TABLE " + TABLE_SYSTEM + " (key TEXT PRIMARY KEY, value TEXT)");
        // acct_order and _id give the list order; the two show_persistent_noti columns hold 1 or
        // 0.
        db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, tel_no TEXT, password TEXT, "
                + "acct_order INTEGER, show_persistent_noti INTEGER, show_persistent_noti_icon INTEGER)");
        // Column names come from the UsageStatsTable enum, so the schema and the queries below
        // share one spelling.
        db.execSQL("CREATE TABLE " + TABLE_USAGE_STATS + " (" + UsageStatsTable._id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UsageStatsTable.account_id + " INTEGER, " + UsageStatsTable.usage_period_start + " TEXT, "
                + UsageStatsTable.last_bandwidth_noti_sent + " INTEGER)");

        // Each pair becomes one row, key first, then value.
        for (String[] keyValue : DEFAULT_SYSTEM_VALUES) {
            ContentValues values = new ContentValues();
            values.put("key", keyValue[0]);
            values.put("value", keyValue[1]);
            db.insert(TABLE_SYSTEM, null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns this so a caller can chain a call after opening.
     */
    public DatabaseHelper open() {
        _db = getWritableDatabase();
        return this;
    }

    private SQLiteDatabase db() {
        // Reopens after the handle was closed, so each method below can be called at any time.
        if (_db == null || !_db.isOpen())
            open();
        return _db;
    }

    /**
     * Returns "" for a key that has no row.
     */
    public String getSystemVal(String key) {
        Cursor cur = db().query(TABLE_SYSTEM, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
        try {
            // On a new database getSystemVal("LastUpdate") gives "Never"; a key with no row gives
            // "".
            return cur.moveToFirst() ? cur.getString(0) : "";
        } finally {
            // Closed in finally so the cursor is released even when reading throws.
            cur.close();
        }
    }

    public void setSystemVal(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Replacing on the primary key makes this an insert-or-update.
        db().insertWithOnConflict(TABLE_SYSTEM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor getAccountCursor() {
        // The caller gets an open cursor and closes it; equal acct_order values fall back to
        // insertion order through _id.
        return db().query(TABLE_ACCOUNTS, null, null, null, null, null, "acct_order, _id");
    }

    /**
     * Fills the stored fields of account id into the given account; an unknown id leaves it as is.
     */
    public void getAccount(int id, DSTAccount into) {
        Cursor cur = db().query(TABLE_ACCOUNTS, null, "_id = ?", new String[]{"" + id}, null, null, null);
        try {
            if (cur.moveToFirst()) {
                // The stored strings are copied as they are; nothing is decrypted here.
                into.setEncryptedTelNo(cur.getString(cur.getColumnIndex("tel_no")));
                into.setEncryptedPassword(cur.getString(cur.getColumnIndex("password")));
                into.setOrder(cur.getInt(cur.getColumnIndex("acct_order")));
                // Stored 1 reads as true; any other number, 0 included, reads as false.
                into.setShowPersistentNotification(cur.getInt(cur.getColumnIndex("show_persistent_noti")) == 1);
                into.setShowPersistentNotificationIcon(cur.getInt(cur.getColumnIndex("show_persistent_noti_icon")) == 1);
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Shared by addAccount and updateAccount, so both write the same five columns; _id is left to
     * the table.
     */
    private ContentValues accountValues(DSTAccount account) {
        ContentValues values = new ContentValues();
        values.put("tel_no", account.getEncryptedTelNo());
        values.put("password", account.getEncryptedPassword());
        values.put("acct_order", account.getOrder());
        values.put("show_persistent_noti", account.getShowPersistentNotification() ? 1 : 0);
        values.put("show_persistent_noti_icon", account.getShowPersistentNotificationIcon() ? 1 : 0);
        return values;
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long addAccount(DSTAccount account) {
        // AUTOINCREMENT keeps ids of deleted accounts from being handed out again.
        return db().insert(TABLE_ACCOUNTS, null, accountValues(account));
    }

    public void updateAccount(DSTAccount account) {
        // Matches on the account's id; with no such row nothing changes.
        db().update(TABLE_ACCOUNTS, accountValues(account), "_id = ?", new String[]{"" + account.getID()});
    }

    /**
     * Deletes the account's row and its usage-stats rows.
     */
    public void deleteAccount(DSTAccount account) {
        // Usage rows go first, by account_id, so none are left behind for an id that no longer
        // exists.
        db().delete(TABLE_USAGE_STATS, UsageStatsTable.account_id + " = ?", new String[]{"" + account.getID()});
        db().delete(TABLE_ACCOUNTS, "_id = ?", new String[]{"" + account.getID()});
    }

    public boolean checkAccountExisitsByPhoneNumber(String encryptedTelNo) {
        // Works on the encrypted text because XPlatCrypto's AES/ECB gives the same text for the
        // same key and number.
        return DatabaseUtils.queryNumEntries(db(), TABLE_ACCOUNTS, "tel_no = ?", new String[]{encryptedTelNo}) > 0;
    }

    public Cursor getUsageStatsCursor(int accountId, String periodStart) {
        // The caller closes the cursor; the account id is bound as text like the period start.
        return db().query(TABLE_USAGE_STATS, null, UsageStatsTable.account_id + " = ? AND " + UsageStatsTable.usage_period_start + " = ?",
                new String[]{"" + accountId, periodStart}, null, null, null);
    }

    public void addUsageStat(DSTUsageStats stats) {
        ContentValues values = new ContentValues();
        values.put(UsageStatsTable.account_id.toString(), stats.getAccountID());
        values.put(UsageStatsTable.usage_period_start.toString(), stats.getUsagePeriodStart());
        // The warning level goes into last_bandwidth_noti_sent, for example 75 after the 75%
        // warning.
        values.put(UsageStatsTable.last_bandwidth_noti_sent.toString(), stats.getWarningPercentage());
        db().insert(TABLE_USAGE_STATS, null, values);
    }

    public void updateUsageStats(DSTUsageStats stats) {
        ContentValues values = new ContentValues();
        values.put(UsageStatsTable.last_bandwidth_noti_sent.toString(), stats.getWarningPercentage());
        // Changes every row of that account and period; with none present nothing is written, so
        // the row must first come from addUsageStat.
        db().update(TABLE_USAGE_STATS, values, UsageStatsTable.account_id + " = ? AND " + UsageStatsTable.usage_period_start + " = ?",
                new String[]{"" + stats.getAccountID(), stats.getUsagePeriodStart()});
    }
}
