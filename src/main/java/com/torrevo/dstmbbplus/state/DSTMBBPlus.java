/*
 * Application subclass holding process-wide static state: the instance itself, a lazily created
 * database helper, the account map, the alarm manager and a cached refresh interval. onCreate
 * stores the instance and applies the stored language. getInstance, used by most lazy accessors,
 * throws IllegalStateException until onCreate has run. Settings are read through the database
 * helper's system values. Accounts are loaded from the account cursor into a map keyed by account
 * ID and loaded again whenever the map is empty.
 */
package com.torrevo.dstmbbplus.state;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.http.HttpResponseCache;
import android.os.Vibrator;
import android.util.Log;

import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DatabaseHelper;
import com.torrevo.dstmbbplus.services.DSTMBBMonitorService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DSTMBBPlus extends Application {

    private static DSTMBBPlus instance = null;
    private static final long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
    private static AlarmManager _alarmManager;

    /**
     * A ConcurrentHashMap lets the monitor thread iterate while other threads look up or add
     * accounts without a ConcurrentModificationException.
     */
    private static Map<Integer,DSTAccount> _dstAccountList;
    private static boolean _listLoaded = false;
    private static boolean _cacheInitialised = false;
    private static DatabaseHelper mDBAdapter = null;

    /**
     * -1 means the setting has not been read yet.
     */
    private static int _refreshIntervalMinutes = -1;

    public static DSTMBBPlus getInstance() {
        checkInstance();
        // Each call also installs the HTTP response cache under the cache directory's "http"
        // folder with a 10 MiB limit; an IOException is only logged.
        initResponseCache(instance);
        return instance;
    }

    private static void initResponseCache(Context ctx) {
        try {
            _cacheInitialised = true;
            HttpResponseCache.install(new File(ctx.getCacheDir(), "http"), httpCacheSize);
        } catch (IOException e) {
            Log.i("DSTMBBPlus", "HTTP response cache installation failed:" + e);
        }
    }

    public static void setLocale() {
        DatabaseHelper dbAdapter = getDBHelper();
        try {
            dbAdapter.open();
            // The stored "app_language" value becomes both the JVM default locale and the app's
            // resource configuration; any exception is printed and the previous locale stays.
            Locale locale = new Locale(dbAdapter.getSystemVal("app_language"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            checkInstance();
            instance.getResources().updateConfiguration(config, instance.getResources().getDisplayMetrics());

        } catch(Exception exp)
        {
            exp.printStackTrace();
        }
    }

    public static String getLocale() {
        DatabaseHelper dbAdapter = getDBHelper();
        String locale = "";
        try {
            dbAdapter.open();
            locale = dbAdapter.getSystemVal("app_language");

        } catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return locale;
    }

    public static String getSystemValue(String key) {
        DatabaseHelper dbAdapter = getDBHelper();
        // Returns "" when opening the database or the lookup throws.
        String sysVal = "";
        try {
            dbAdapter.open();
            sysVal = dbAdapter.getSystemVal(key);

        } catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return sysVal;
    }

    public static DatabaseHelper getDBHelper()
    {
        // The first call goes through getInstance, so it fails before onCreate has stored the
        // instance.
        if(mDBAdapter == null)
            mDBAdapter = new DatabaseHelper(DSTMBBPlus.getInstance());

        return mDBAdapter;
    }

    private static void checkInstance() {
        if (instance == null)
            throw new IllegalStateException("Application not created yet!");
    }

    public static void Vibrate(){
        try {
            // Gives two pulses, 10 ms and then 30 ms, with the caller's thread sleeping 50 ms
            // between them; any exception is swallowed.
            Vibrator vibe = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(10);
            Thread.sleep(50);
            vibe.vibrate(30);
        } catch (Exception e){}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before setLocale, which reaches getDBHelper and so getInstance.
        instance = this;
        setLocale();
    }

    public static DSTAccount getAccount(int id)
    {
        // Returns null when the ID is absent.
        return (getAccountList().containsKey(id) ? _dstAccountList.get(id) : null);
    }

    public static DSTAccount getAccountByTelNo(String telNo)
    {
        Iterator<Map.Entry<Integer, DSTAccount>> it = getAccountList().entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<Integer, DSTAccount> pairs = it.next();
            // A linear scan that returns the first match in the map's unspecified order, or null
            // when no account has that number.
            if(pairs.getValue().getTelNo().equals(telNo))
                return pairs.getValue();
        }
        return null;
    }

    public static Map<Integer,DSTAccount> getAccountList()
    {
        if(_dstAccountList == null)
            _dstAccountList = new ConcurrentHashMap<>();

        return _dstAccountList;
    }

    public static void addAccount(DSTAccount acct)
    {
        // Duplicate IDs are ignored, so the first account object added for an ID is kept.
        if(getAccount(acct.getID()) == null)
            getAccountList().put(acct.getID(),acct);
    }

    public static boolean checkAccount(int id)
    {
        return (getAccountList().containsKey(id));
    }

    public static void loadAccountsList()
    {
        if(!_listLoaded || getAccountList().isEmpty())
        {
            // Set before the query, so a failure part-way through still marks the list as loaded
            // and it is not loaded again while it holds accounts; a list emptied by the monitor
            // service's stopService is loaded again.
            _listLoaded = true;
            DatabaseHelper dbHelper = DSTMBBPlus.getDBHelper();
            Cursor cur = dbHelper.getAccountCursor();
            // Each row's "_id" becomes a new DSTAccount only if that ID is not already mapped, so
            // objects already in the map are kept.
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                if(!checkAccount(cur.getInt(cur.getColumnIndex("_id"))))
                    addAccount(new DSTAccount(cur.getInt(cur.getColumnIndex("_id"))));


                cur.moveToNext();
            }

            if(cur != null)
                cur.close();
        }
    }

    public static boolean isMonitorServiceRunning() {

        ActivityManager manager = (ActivityManager) getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE places no practical limit on the returned list, so every
        // running service is compared by class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DSTMBBMonitorService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int getRefreshIntervalMinutes() {
        // The value is read once and cached; a missing or non-numeric setting falls back to 5
        // minutes.
        if(_refreshIntervalMinutes == -1)
        {
           try
            {
                _refreshIntervalMinutes = Integer.parseInt(getSystemValue("RefreshInterval"));
            } catch(Exception e) { _refreshIntervalMinutes = 5; }

        }

        return _refreshIntervalMinutes;
    }

    /**
     * Updates the cache and stores the value as text, e.g. 15 is saved as "15".
     */
    public static void setRefreshIntervalMinutes( int _refreshIntervalMinutes) {
        DSTMBBPlus._refreshIntervalMinutes = _refreshIntervalMinutes;
        getDBHelper().setSystemVal("RefreshInterval", ""+_refreshIntervalMinutes);
    }

    public static AlarmManager getAlarmManager() {

        // Created on first use and reused after that.
        if(_alarmManager == null)
            _alarmManager = (AlarmManager)DSTMBBPlus.getInstance().getSystemService(ALARM_SERVICE);

        return _alarmManager;
    }

    public static void vibrate(){
        Vibrator v = (Vibrator) getInstance().getSystemService(VIBRATOR_SERVICE);
        v.vibrate(100);
        v.vibrate(50);
        v.vibrate(100);
    }

}
