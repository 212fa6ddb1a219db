/*
 * Represents one broadband account: it holds the phone number and password only in encrypted form,
 * the latest usage, add-on and history lists, and the view and fragment that display them.
 * Attaching a view through setParents renders it, and that render can lead to startMonitoring,
 * which cancels and then re-arms a per-account wake-up alarm RefreshInterval minutes ahead that
 * broadcasts to AccountUpdateReciever. stopMonitoring cancels that alarm. updateAccountDetails
 * blocks its caller while it fetches usage through DSTMBBHelper under a wake lock, then passes
 * each outcome to updateScreen, which picks the panels to change and posts the view work to the UI
 * thread. A successful load renders and re-arms the alarm, so refreshes follow one another an
 * interval apart. Add-ons and history are fetched on their own threads and handed to a caller's
 * map and to the fragment recorded by the matching getter.
 */
package com.torrevo.dstmbbplus.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.crypto.XPlatCrypto;
import com.torrevo.dstmbbplus.exceptions.AccountLockedException;
import com.torrevo.dstmbbplus.exceptions.NoUsageDataException;
import com.torrevo.dstmbbplus.fragments.AddOnsFragment;
import com.torrevo.dstmbbplus.fragments.HistoryListingFragment;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.general.GenUtils;
import com.torrevo.dstmbbplus.interfaces.IDSTMBBFragmentBase;
import com.torrevo.dstmbbplus.objects.DSTAddon;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;
import com.torrevo.dstmbbplus.objects.DSTUsageStats;
import com.torrevo.dstmbbplus.objects.LoadUsageTask;
import com.torrevo.dstmbbplus.recievers.AccountUpdateReciever;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;
import com.torrevo.dstmbbplus.utils.Expander;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DSTAccount {
    private static final String TAG = "DSTMBBPlus";
    /**
     * Shared by the credential accessors below: the setters encrypt with it and the getters
     * decrypt with it, so both directions must use the same value.
     */
    private static final String ENC_KEY = "VyGAweyN14RxjViT";

    /**
     * Fragment that hosts _parentView; updateScreen casts it to ListFragment to reach its activity
     * and post UI work, and each case checks it against null first.
     */
    private IDSTMBBFragmentBase _parentFragment;

    /**
     * Set by getAddonList(AddOnsFragment) and notified from the loadAddons worker thread, so that
     * getter must be called before loadAddons.
     */
    AddOnsFragment _addOnFragment;

    private HistoryListingFragment _historyListFragment;
    private View _parentView = null;
    /**
     * Loop flag for updateAccountDetails. It is set true on entry and cleared by a successful
     * fetch, by no data, by a general failure, by the locked check, or by stopMonitoring from
     * another thread.
     */
    boolean _continueMonitoring = true;
    /**
     * Cached by getAlarmIntent so that the cancel and set calls in startMonitoring and
     * stopMonitoring act on the same PendingIntent.
     */
    private PendingIntent _alarmIntent;
    /**
     * Read by the no-usage-data branch of updateScreen to choose between the no-data panel and the
     * no-network panel; cleared at the start of each fetch pass.
     */
    private boolean _networkError =false;
    /**
     * Only the first startMonitoring call on this instance launches a LoadUsageTask; later calls
     * just re-arm the alarm.
     */
    private boolean _firstRun = true;
    private int _id;
    private int _order;
    private boolean _isLocked = false;
    private boolean _isValid = false;
    /**
     * Starts true, so a LOAD render before any fetch skips the no-data panel and goes on to
     * startMonitoring.
     */
    private boolean _hasUsageData =true;
    /**
     * Guards the usage render in updateScreen. A posted update that finds it set does nothing, and
     * a finally block clears it.
     */
    private boolean _screenIsUpdating = false;

    private boolean _showPersistentNoti;
    private boolean _showPersistentNotiIcon;

    /**
     * Only the encrypted forms are held. getTelNo and getPassword decrypt on each call, and
     * persist matches rows on the encrypted phone number.
     */
    private String _encryptedTelNo;
    private String _encryptedPassword;

    DSTMBBLogin _loginHelper;

    /**
     * Filled by updateAccountDetails from DSTMBBHelper.getUsageStats. Entry 0 feeds the main panel
     * when its title contains Bundle, and the last entry feeds the additional panel.
     */
    private List<DSTUsageStats> _usageStatList;
    private List<DSTAddon> _addonList;
    private List<DSTHistoryHeader> _historyList;

    /**
     * Start of the latest fetch pass; updateAccountDetails returns at once when it is called again
     * within 30 seconds of it.
     */
    private Calendar _lastRun;

    /**
     * Loads the stored fields by handing this instance to DatabaseHelper.getAccount. It then
     * builds the login helper that the usage, add-on and history fetches share.
     */
    public DSTAccount(int id) {
        this.setID(id);
        DatabaseHelper db = DSTMBBPlus.getDBHelper();
        db.getAccount(id, this);
        _loginHelper = new DSTMBBLogin(this);
    }

    /**
     * Leaves every field at its default, including a null login helper. updateAccountDetails
     * creates a helper on demand, but the add-on and history loaders pass the field as it is.
     */
    public DSTAccount() {

    }

    /**
     * Decrypts on each call; no plain-text copy is kept on the instance.
     */
    public String getTelNo()
    {
        return XPlatCrypto.DecryptString(ENC_KEY, this.getEncryptedTelNo());
    }

    /**
     * Encrypts before storing, so getEncryptedTelNo returns the form that persist matches against
     * the database.
     */
    public void setTelNo(String value)
    {
        this.setEncryptedTelNo(XPlatCrypto.EncryptString(ENC_KEY, value));
    }

    /**
     * Same decrypt-on-read scheme as getTelNo, applied to the password.
     */
    public String getPassword()
    {
        return XPlatCrypto.DecryptString(ENC_KEY, this.getEncryptedPassword());
    }

    public void setPassword(String value)
    {
        this.setEncryptedPassword(XPlatCrypto.EncryptString(ENC_KEY, value));
    }

    public int getOrder() {
        return _order;
    }

    public void setOrder(int order) {
        this._order = order;
    }

    public int getID() {
        return _id;
    }

    public void setID(int id) {
        this._id = id;
    }

    /**
     * Opens the database and writes this instance through updateAccount only when a row with the
     * same encrypted phone number already exists; no new row is inserted here.
     */
    public boolean persist()
    {
        DatabaseHelper db = DSTMBBPlus.getDBHelper();
        db.open();

        if(db.checkAccountExisitsByPhoneNumber(this.getEncryptedTelNo()))
        {
            db.updateAccount(this);
        }
        return false;
    }

    public void setShowPersistentNotification(Boolean value) {
        _showPersistentNoti = value;
    }

    public boolean getShowPersistentNotification()
    {
        return _showPersistentNoti;
    }

    public void setShowPersistentNotificationIcon(Boolean value) {
        _showPersistentNotiIcon = value;
    }

    public boolean getShowPersistentNotificationIcon()
    {
        return _showPersistentNotiIcon;
    }

    public String getEncryptedPassword() {
        return _encryptedPassword;
    }

    public void setEncryptedPassword(String _encryptedPassword) {
        this._encryptedPassword = _encryptedPassword;
    }

    public String getEncryptedTelNo() {
        return _encryptedTelNo;
    }

    public void setEncryptedTelNo(String _encryptedTelNo) {
        this._encryptedTelNo = _encryptedTelNo;
    }

    /**
     * Read by updateAccountDetails after each online pass and by startMonitoring, which schedules
     * no alarm while it is true.
     */
    public void setIslocked(boolean value)
    {
        this._isLocked = value;
    }

    public boolean getIsLocked()
    {
        return this._isLocked;
    }

    public void setIsValid(boolean value)
    {
        this._isValid = value;
    }

    public boolean getIsValid()
    {
        return this._isValid;
    }

    /**
     * Returns the list field itself. It stays null until updateAccountDetails assigns a fetch
     * result to it.
     */
    public List<DSTUsageStats>  getUsageStatsList()
    {
        return this._usageStatList;
    }

    /**
     * With no fetched data yet and _hasUsageData still true, the LOAD render finds no stats to
     * draw and ends in startMonitoring. Attaching a view therefore also arms the refresh alarm
     * and, the first time, starts a LoadUsageTask.
     */
    public void setParents(View parentView, IDSTMBBFragmentBase parentFragment)
    {
        this._parentView = parentView;
        this._parentFragment = parentFragment;
        this.updateScreen(UPDATE_TYPE_LOAD);
    }

    private void setHasUsageData(boolean value) {
        _hasUsageData =value;
    }

    public boolean getHasUsageData()
    {
        return _hasUsageData;
    }

    public View getParentView()
    {
        return this._parentView;
    }

    /**
     * Blocks the calling thread with network calls and one-minute sleeps, so it cannot run on the
     * UI thread. Each pass records _lastRun, fetches usage and routes the result to updateScreen.
     * The loop ends on success, on no data, on a general failure, or when the account is flagged
     * locked.
     */
    public void updateAccountDetails()
    {
        this._continueMonitoring = true;

        int tries = 0;


        // Calls closer than 30 seconds apart are dropped. A call 20 seconds after the last pass
        // gives diff 20 and returns at once, while a call 45 seconds after goes ahead.
        if(_lastRun != null)
        {
            long diff = (Calendar.getInstance().getTimeInMillis() - _lastRun.getTimeInMillis()) / (1000);

            if(diff <= 30)
            {
                Log.d(TAG, "Skipped update, as interval since last update is too small");
                return;
            }
        }

        // stopMonitoring on another thread clears the flag, so the loop exits after its current
        // pass.
        while(this._continueMonitoring)
        {
            this.setNetworkError(false);
            Log.d(TAG, "Updating Accounts, Acct ID=" + this.getID());

            if(_lastRun != null) {
                long minutes = (Calendar.getInstance().getTimeInMillis() - _lastRun.getTimeInMillis()) / (60 * 1000);
                Log.d(TAG, "Minutes since last run: " + minutes);
            }

            // Recorded before the fetch, so a failing pass still counts toward the 30-second
            // guard.
            _lastRun = Calendar.getInstance();

            if (GenUtils.isOnline(DSTMBBPlus.getInstance())) {
                try {
                    // A partial wake lock keeps the CPU running through the network fetch even if
                    // the screen turns off; the finally block releases it on every outcome.
                    PowerManager pm = (PowerManager) DSTMBBPlus.getInstance().getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DSTMBBPlusWakeLock");
                    wl.acquire();

                    try {
                        Log.d(TAG, "DSTMBB DSTAccount - Getting usage stats, Acct ID= " + this.getID());
                        // Accounts built with the no-argument constructor have no helper yet.
                        if(_loginHelper == null)
                            _loginHelper = new DSTMBBLogin(this);

                        // A successful fetch renders the stats and, through the LOAD path, re-arms
                        // the refresh alarm one full interval from now.
                        this._usageStatList = DSTMBBHelper.getUsageStats(_loginHelper);
                        setHasUsageData(true);
                        updateScreen(UPDATE_TYPE_LOAD);

                        // The persistent notification is shown or removed after every successful
                        // fetch, so it follows the current setting.
                        if(this.getShowPersistentNotification())
                        {
                            PersistentNotificationHelper.show(this);
                        }
                        else
                        {
                            PersistentNotificationHelper.dismiss(this);
                        }

                        this._continueMonitoring = false;

                    } catch (AccountLockedException ex) {
                        // A lock leaves _continueMonitoring set. The loop stops only through the
                        // getIsLocked check below; otherwise another pass starts straight away.
                        updateScreen(UPDATE_TYPE_HANDLE_LOCKED);
                    }
                    catch (NoUsageDataException ex) {
                        // With the flag false and a fragment with an activity attached, the LOAD
                        // render shows the no-data panel instead of re-arming the alarm.
                        this._continueMonitoring = false;
                        setHasUsageData(false);
                        updateScreen(UPDATE_TYPE_LOAD);
                    }
                    catch (Exception ex) {
                        this._continueMonitoring = false;
                        ex.printStackTrace();
                        // A failed fetch shows the no-network panel and keeps the next refresh.
                        updateScreen(UPDATE_TYPE_NETWORK_ERROR);
                        startMonitoring();
                    }finally {
                        if(wl != null && wl.isHeld())
                            wl.release();
                    }

                    // The last-update time is written whenever the device was online, whether or
                    // not the fetch succeeded. The hour is on a 24-hour clock.
                    DatabaseHelper db = DSTMBBPlus.getDBHelper();
                    // Fields are day, month and year, then hours, minutes and seconds, each padded
                    // with leading zeros.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    String currentDateandTime = sdf.format(new Date());
                    db.setSystemVal("LastUpdate", currentDateandTime);
                } catch (Exception ex1) {
                    Log.d(TAG, ex1.getMessage());
                }

                // Checked after the write, so a locked account cancels its alarm and ends the
                // loop.
                if(this.getIsLocked())
                {
                    this.stopMonitoring();
                    this._continueMonitoring = false;
                }
            }
            else
            {
                try
                {
                    // Offline passes show the no-network panel every time, whether or not a wait
                    // follows.
                    updateScreen(UPDATE_TYPE_NETWORK_ERROR);

                    // A wait happens only while tries is 0 to 3, so at most four one-minute waits
                    // occur.
                    if(tries <= 3) {
                        Thread.sleep(1000 * 60);
                        tries++;
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * Built once and cached. The data Uri id=<ID> makes each account's Intent differ under
     * Intent.filterEquals, so accounts get separate PendingIntents even though all use request
     * code 0. FLAG_CANCEL_CURRENT replaces any existing match, and the receiver finds the account
     * id in the ID extra.
     */
    public PendingIntent getAlarmIntent()
    {
        if(this._alarmIntent == null)
        {
            Intent intent = new Intent(DSTMBBPlus.getInstance(), AccountUpdateReciever.class);

            Bundle b = new Bundle();
            b.putInt("ID", this.getID());
            intent.putExtras(b);

            Uri data = Uri.parse("id="+this.getID());
            intent.setData(data);
            this._alarmIntent = PendingIntent.getBroadcast(DSTMBBPlus.getInstance(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | 2);
        }

        return this._alarmIntent;
    }

    /**
     * Reached from every LOAD render that does not post the no-data panel. As a result, each
     * successful fetch pushes the next refresh out by a full interval.
     */
    public void startMonitoring()
    {
        try
        {
            // Cancelling first leaves at most one pending refresh for this intent. A failure here
            // is only logged, so scheduling still runs.
            DSTMBBPlus.getAlarmManager().cancel(this.getAlarmIntent());

        }
        catch (Exception ex)
        {
            Log.d(TAG, ex.getMessage());
        }

        if(!getIsLocked()) {

            // The first call starts an immediate background load through LoadUsageTask, passing
            // the account object that DSTMBBPlus returns for this id.
            if (_firstRun) {
                _firstRun = false;
                LoadUsageTask task = new LoadUsageTask();
                task.execute(DSTMBBPlus.getAccount(this.getID()));
            }

            // From KitKat on, plain set may be deferred and batched by the system, so setExact is
            // used there; both forms wake the device. RefreshInterval is in minutes: 15 gives 15 *
            // 60 * 1000 = 900000 ms from now. A value that is not a whole number makes
            // Long.parseLong throw out of this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                DSTMBBPlus.getAlarmManager().setExact(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + (Long.parseLong(DSTMBBPlus.getSystemValue("RefreshInterval")) * 60 * 1000), this.getAlarmIntent());
            } else {
                DSTMBBPlus.getAlarmManager().set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + (Long.parseLong(DSTMBBPlus.getSystemValue("RefreshInterval")) * 60 * 1000), this.getAlarmIntent());
            }
        }

    }

    private void setScreenIsUpdating(boolean value) {
        _screenIsUpdating = value;
    }

    private boolean getScreenIsUpdating() {
        return _screenIsUpdating;
    }

    /**
     * Selectors for updateScreen; only the fact that their values differ matters.
     */
    private static final int UPDATE_TYPE_LOAD=2;
    private static final int UPDATE_TYPE_HANDLE_LOCKED=0;
    private static final int UPDATE_TYPE_NETWORK_ERROR=3;

    /**
     * Decides on the calling thread which views to change, then posts the view work with
     * runOnUiThread. Exceptions raised while deciding and posting, such as a host that is not a
     * ListFragment, are printed here. Exceptions inside the posted runnables are not caught by
     * this try.
     */
    private void updateScreen(int updateType)
    {
        try {
            switch (updateType) {
                // Shows the locked panel and hides the loading and no-network panels; the usage
                // panels keep whatever they showed before.
                case UPDATE_TYPE_HANDLE_LOCKED:
                    if (this.getParentView() != null && _parentFragment != null) {
                         ((ListFragment)_parentFragment).getActivity().runOnUiThread(new Runnable() {
                            public void run() {


                                    //Locked

                                    if (getParentView().findViewById(R.id.lay_loading_usage) != null && getParentView().findViewById(R.id.lay_loading_usage).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_loading_usage).setVisibility(View.GONE);

                                    if (getParentView().findViewById(R.id.lay_account_locked) != null && getParentView().findViewById(R.id.lay_account_locked).getVisibility() != View.VISIBLE) {
                                        getParentView().findViewById(R.id.lay_account_locked).setVisibility(View.VISIBLE);
                                    }

                                    if (getParentView().findViewById(R.id.lay_account_no_network) != null && getParentView().findViewById(R.id.lay_account_no_network).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_account_no_network).setVisibility(View.GONE);
                            }
                        });
                    }
                break;

                case UPDATE_TYPE_LOAD:

                    // Usage is drawn only when the first entry exists and the host fragment is
                    // attached and visible; otherwise the views are left as they are.
                    if (this.getUsageStatsList() != null && this.getUsageStatsList().size() > 0 && this.getUsageStatsList().get(0) != null) {

                        if (this.getParentView() != null && _parentFragment != null && ((ListFragment)_parentFragment).getActivity() != null) {
                            if (((ListFragment)_parentFragment).isVisible()) {
                                ((ListFragment) _parentFragment).getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Skips when the flag is set. The finally below clears the
                                        // flag even if a view lookup throws.
                                        if (getScreenIsUpdating() == false) {
                                            setScreenIsUpdating(true);
                                            try {
                                                Log.d(TAG, "Updating screen");

                                                // The main panel is used only when the first entry's
                                                // title contains Bundle. Otherwise it is hidden,
                                                // though the first entry can still appear in the
                                                // additional panel when it is also the last entry.
                                                if (getUsageStatsList().size() > 0 && getUsageStatsList().get(0).getTitle().contains("Bundle")) {
                                                    if (getParentView().findViewById(R.id.lay_main_plan) != null)
                                                        getParentView().findViewById(R.id.lay_main_plan).setVisibility(View.VISIBLE);
                                                    if (getParentView().findViewById(R.id.tv_plan_name) != null)
                                                        ((TextView) getParentView().findViewById(R.id.tv_plan_name)).setText(getUsageStatsList().get(0).getPlanName());
                                                    if (getParentView().findViewById(R.id.tv_used) != null)
                                                        ((TextView) getParentView().findViewById(R.id.tv_used)).setText(getUsageStatsList().get(0).getDisplayCurrentUsage());
                                                    if (getParentView().findViewById(R.id.tv_total) != null)
                                                        ((TextView) getParentView().findViewById(R.id.tv_total)).setText(getUsageStatsList().get(0).getDisplayMaxAllowedUsage());
                                                    if (getParentView().findViewById(R.id.tv_left) != null)
                                                        ((TextView) getParentView().findViewById(R.id.tv_left)).setText(getUsageStatsList().get(0).getDisplayAmountLeft());

                                                    if (getParentView().findViewById(R.id.tv_start_date) != null)
                                                        ((TextView) getParentView().findViewById(R.id.tv_start_date)).setText(getUsageStatsList().get(0).getUsagePeriodStart());

                                                    if (getParentView().findViewById(R.id.tv_next_reset) != null)
                                                        ((TextView) getParentView().findViewById(R.id.tv_next_reset)).setText(getUsageStatsList().get(0).getUsagePeriodEnd());

                                                    if (getParentView().findViewById(R.id.prg_usage) != null) {
                                                        ProgressBar prgBar = ((ProgressBar) getParentView().findViewById(R.id.prg_usage));

                                                        prgBar.setMax(100);

                                                        int startProgress = prgBar.getProgress();
                                                        // Percentage of the allowance used, computed as 100
                                                        // / maximum * current and cast to int. With a
                                                        // maximum of 20 and current usage of 5, this gives 5
                                                        // * 5 = 25.
                                                        int newVal = (int) ((100 / getUsageStatsList().get(0).getMaxAllowedUsage()) * getUsageStatsList().get(0).getCurrentUsage());

                                                        // The bar is set to its final value first so
                                                        // setProgressBarColour picks the colour from that
                                                        // value; the animation then replays the move from
                                                        // the old value.
                                                        prgBar.setProgress(newVal);
                                                        setProgressBarColour(prgBar);

                                                        ProgressBarAnimation anim = new ProgressBarAnimation(prgBar, startProgress, prgBar.getProgress());
                                                        anim.setDuration(1000);
                                                        prgBar.startAnimation(anim);
                                                    }

                                                    if (getParentView().findViewById(R.id.tv_usage_as_at) != null)
                                                        ((TextView) getParentView().findViewById(R.id.tv_usage_as_at)).setText(getUsageStatsList().get(0).getUsageAsAt());


                                                    if (getParentView().findViewById(R.id.lay_main_plan) != null) {
                                                        getParentView().findViewById(R.id.lay_main_plan).setVisibility(View.VISIBLE);
                                                    }
                                                } else {
                                                    if (getParentView().findViewById(R.id.lay_main_plan) != null) {
                                                        getParentView().findViewById(R.id.lay_main_plan).setVisibility(View.GONE);
                                                    }
                                                }

                                                // The additional panel shows the last entry. Three
                                                // entries give index 2, one non-Bundle entry gives
                                                // index 0, and one Bundle entry gives -1, which
                                                // leaves the additional panel's visibility
                                                // unchanged.
                                                if (getUsageStatsList().size() > 0) {
                                                    int index = getUsageStatsList().size() - 1;

                                                    // A single "Bundle" entry is already shown as the main plan
                                                    if(index < 1)
                                                    {
                                                        if(index ==0)
                                                        {
                                                            if(getUsageStatsList().get(0).getTitle().contains("Bundle"))
                                                            {
                                                                index =-1;
                                                            }
                                                        }
                                                    }

                                                    if(index >=0) {
                                                        if (getParentView().findViewById(R.id.lay_additional_plan) != null)
                                                            getParentView().findViewById(R.id.lay_additional_plan).setVisibility(View.VISIBLE);
                                                        if (getParentView().findViewById(R.id.tv_plan_name_addtl) != null)
                                                            ((TextView) getParentView().findViewById(R.id.tv_plan_name_addtl)).setText(getUsageStatsList().get(index).getPlanName());
                                                        if (getParentView().findViewById(R.id.tv_used_addtl) != null)
                                                            ((TextView) getParentView().findViewById(R.id.tv_used_addtl)).setText(getUsageStatsList().get(index).getDisplayCurrentUsage());
                                                        if (getParentView().findViewById(R.id.tv_total_addtl) != null)
                                                            ((TextView) getParentView().findViewById(R.id.tv_total_addtl)).setText(getUsageStatsList().get(index).getDisplayMaxAllowedUsage());
                                                        if (getParentView().findViewById(R.id.tv_left_addtl) != null)
                                                            ((TextView) getParentView().findViewById(R.id.tv_left_addtl)).setText(getUsageStatsList().get(index).getDisplayAmountLeft());

                                                        if (getParentView().findViewById(R.id.tv_start_date_addtl) != null)
                                                            ((TextView) getParentView().findViewById(R.id.tv_start_date_addtl)).setText(getUsageStatsList().get(index).getUsagePeriodStart());

                                                        if (getParentView().findViewById(R.id.tv_next_reset_addtl) != null)
                                                            ((TextView) getParentView().findViewById(R.id.tv_next_reset_addtl)).setText(getUsageStatsList().get(index).getUsagePeriodEnd());

                                                        if (getParentView().findViewById(R.id.prg_usage_addtl) != null) {
                                                            ProgressBar prgBarAddtl = ((ProgressBar) getParentView().findViewById(R.id.prg_usage_addtl));

                                                            prgBarAddtl.setMax(100);

                                                            int startProgress = prgBarAddtl.getProgress();

                                                            int newVal = (int) ((100 / getUsageStatsList().get(index).getMaxAllowedUsage()) * getUsageStatsList().get(index).getCurrentUsage());

                                                            prgBarAddtl.setProgress(newVal);
                                                            setProgressBarColour(prgBarAddtl);

                                                            ProgressBarAnimation anim = new ProgressBarAnimation(prgBarAddtl, startProgress, prgBarAddtl.getProgress());
                                                            anim.setDuration(1000);
                                                            prgBarAddtl.startAnimation(anim);
                                                        }

                                                        if (getParentView().findViewById(R.id.tv_usage_as_at_addtl) != null)
                                                            ((TextView) getParentView().findViewById(R.id.tv_usage_as_at_addtl)).setText(getUsageStatsList().get(index).getUsageAsAt());
                                                    }
                                                } else {
                                                    if (getParentView().findViewById(R.id.lay_additional_plan) != null)
                                                        getParentView().findViewById(R.id.lay_additional_plan).setVisibility(View.GONE);
                                                }


                                                // After a render, the loading, locked, no-network
                                                // and no-data panels are all hidden, so only usage
                                                // shows.
                                                if (getParentView().findViewById(R.id.lay_loading_usage) != null && getParentView().findViewById(R.id.lay_loading_usage).getVisibility() == View.VISIBLE)
                                                    getParentView().findViewById(R.id.lay_loading_usage).setVisibility(View.GONE);
                                                if (getParentView().findViewById(R.id.lay_account_locked) != null && getParentView().findViewById(R.id.lay_account_locked).getVisibility() == View.VISIBLE) {
                                                    getParentView().findViewById(R.id.lay_account_locked).setVisibility(View.GONE);
                                                }
                                                if (getParentView().findViewById(R.id.lay_account_no_network) != null && getParentView().findViewById(R.id.lay_account_no_network).getVisibility() == View.VISIBLE)
                                                    getParentView().findViewById(R.id.lay_account_no_network).setVisibility(View.GONE);

                                                if (getParentView().findViewById(R.id.lay_account_no_data) != null && getParentView().findViewById(R.id.lay_account_no_data).getVisibility() == View.VISIBLE)
                                                    getParentView().findViewById(R.id.lay_account_no_data).setVisibility(View.GONE);
                                            } finally {
                                                setScreenIsUpdating(false);
                                            }
                                            Log.d(TAG, "Screen Update finished");


                                            // Registered after each render, replacing the previous
                                            // listener. Tapping toggles both detail panels, and
                                            // isUp ends true when either panel is being expanded,
                                            // which turns the chevron up. These lookups are not
                                            // null-checked, so the layout must contain both detail
                                            // panels and the chevron.
                                            getParentView().setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    boolean isUp = false;
                                                    if (getParentView().findViewById(R.id.lay_main_plan_detail).getVisibility() == View.GONE) {
                                                        Expander.expand(getParentView().findViewById(R.id.lay_main_plan_detail));
                                                        isUp = true;
                                                    } else {
                                                        Expander.collapse(getParentView().findViewById(R.id.lay_main_plan_detail));
                                                    }
                                                    if (getParentView().findViewById(R.id.lay_main_plan_detail_addtl).getVisibility() == View.GONE) {
                                                        Expander.expand(getParentView().findViewById(R.id.lay_main_plan_detail_addtl));
                                                        isUp = true;
                                                    } else {
                                                        Expander.collapse(getParentView().findViewById(R.id.lay_main_plan_detail_addtl));
                                                    }

                                                    if (isUp) {
                                                        getParentView().findViewById(R.id.tv_expand_chevron).setBackgroundResource(android.R.drawable.arrow_up_float);
                                                    } else {
                                                        getParentView().findViewById(R.id.tv_expand_chevron).setBackgroundResource(android.R.drawable.arrow_down_float);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }

                    // When usage data is missing and a fragment with an activity is attached, a
                    // panel change is posted and the alarm is left alone. In every other case,
                    // including a normal successful load, startMonitoring re-arms the refresh.
                    if (getHasUsageData() == false && _parentFragment != null && ((ListFragment)_parentFragment).getActivity() != null) {
                        ((ListFragment)_parentFragment).getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The network-error flag chooses between the no-data panel and the
                                // no-network panel. Both branches clear the card's click listener,
                                // so the detail toggle does nothing while there is no usage to
                                // show.
                                if(getNetworkError() == false) {
                                    //No usage data
                                    getParentView().setOnClickListener(null);
                                    if (getParentView().findViewById(R.id.lay_loading_usage) != null && getParentView().findViewById(R.id.lay_loading_usage).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_loading_usage).setVisibility(View.GONE);
                                    if (getParentView().findViewById(R.id.lay_account_locked) != null && getParentView().findViewById(R.id.lay_account_locked).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_account_locked).setVisibility(View.GONE);
                                    if (getParentView().findViewById(R.id.lay_account_no_network) != null && getParentView().findViewById(R.id.lay_account_no_network).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_account_no_network).setVisibility(View.GONE);

                                    if (getParentView().findViewById(R.id.lay_account_no_data) != null && getParentView().findViewById(R.id.lay_account_no_data).getVisibility() != View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_account_no_data).setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    //No network access
                                    getParentView().setOnClickListener(null);
                                    // All four status panels are hidden first and then no-network
                                    // is shown, leaving it as the only visible panel.
                                    if (getParentView().findViewById(R.id.lay_loading_usage) != null && getParentView().findViewById(R.id.lay_loading_usage).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_loading_usage).setVisibility(View.GONE);
                                    if (getParentView().findViewById(R.id.lay_account_locked) != null && getParentView().findViewById(R.id.lay_account_locked).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_account_locked).setVisibility(View.GONE);
                                    if (getParentView().findViewById(R.id.lay_account_no_network) != null && getParentView().findViewById(R.id.lay_account_no_network).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_account_no_network).setVisibility(View.GONE);
                                    if (getParentView().findViewById(R.id.lay_account_no_data) != null && getParentView().findViewById(R.id.lay_account_no_data).getVisibility() == View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_account_no_data).setVisibility(View.GONE);


                                    if(getParentView().findViewById(R.id.lay_account_no_network) != null && getParentView().findViewById(R.id.lay_account_no_network).getVisibility() != View.VISIBLE)
                                        getParentView().findViewById(R.id.lay_account_no_network).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    else
                    {
                        this.startMonitoring();
                    }
                    break;

                // Shows no-network over the loading and locked panels; unlike the no-data branch,
                // the no-data panel and the click listener are left as they are.
                case UPDATE_TYPE_NETWORK_ERROR:

                    if(this.getParentView() != null && _parentFragment != null) {
                        (( ListFragment)_parentFragment).getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                //No Network connection
                                if (getParentView().findViewById(R.id.lay_loading_usage) != null && getParentView().findViewById(R.id.lay_loading_usage).getVisibility() == View.VISIBLE)
                                    getParentView().findViewById(R.id.lay_loading_usage).setVisibility(View.GONE);
                                if (getParentView().findViewById(R.id.lay_account_locked) != null && getParentView().findViewById(R.id.lay_account_locked).getVisibility() == View.VISIBLE)
                                    getParentView().findViewById(R.id.lay_account_locked).setVisibility(View.GONE);
                                if(getParentView().findViewById(R.id.lay_account_no_network) != null && getParentView().findViewById(R.id.lay_account_no_network).getVisibility() != View.VISIBLE)
                                    getParentView().findViewById(R.id.lay_account_no_network).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Thresholds on the 0 to 100 scale: 80 and above is red, 50 to 79 is amber, below 50 is green.
     * Nothing changes when the fragment or the bar is missing. The bar's own resources are used, as
     * the fragment may have left its activity once the drawing runs.
     */
    private void setProgressBarColour(ProgressBar prgBar) {
        if (_parentFragment != null && prgBar != null) {
            if (prgBar.getProgress() >= 80) {
                prgBar.setProgressDrawable(prgBar.getResources().getDrawable(R.drawable.progress_red));
            } else if (prgBar.getProgress() >= 50) {
                prgBar.setProgressDrawable(prgBar.getResources().getDrawable(R.drawable.progress_amber));
            } else {
                prgBar.setProgressDrawable(prgBar.getResources().getDrawable(R.drawable.progress_green));
            }
        }
    }

    /**
     * Clearing the flag ends a running updateAccountDetails after its current pass, and the
     * pending refresh alarm is cancelled; a later startMonitoring re-arms it.
     */
    public void stopMonitoring()
    {
        Log.d(TAG, "Stopping monitoring");
        this._continueMonitoring = false;

        try
        {
            DSTMBBPlus.getAlarmManager().cancel(this.getAlarmIntent());
        }
        catch (Exception ex)
        {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Discards cached add-ons, so the next getAddonList call inserts a fresh default entry.
     */
    public void resetAddons()
    {
        _addonList = new ArrayList<DSTAddon>();
    }

    public void resetHistoryList() {
        _historyList = new ArrayList<DSTHistoryHeader>();
    }

    /**
     * Records the fragment that loadAddons will notify, and never returns an empty list: an empty
     * cache gets one default DSTAddon carrying this account's id.
     */
    public List<DSTAddon> getAddonList(AddOnsFragment addOnFragment)
    {
        _addOnFragment = addOnFragment;

        if(_addonList == null)
            _addonList = new ArrayList<DSTAddon>();

        if(_addonList.size() ==0)
        {
            DSTAddon item = new DSTAddon();
            item.setAccountID(this.getID());

            _addonList.add(item);
        }

        return this._addonList;
    }

    /**
     * Records the fragment that loadHistoryDetail will notify; an empty cache gets one default
     * DSTHistoryHeader carrying this account's id.
     */
    public List<DSTHistoryHeader> getHistoryList(HistoryListingFragment historyListFragment)
    {
        _historyListFragment = historyListFragment;

        if(_historyList == null)
            _historyList = new ArrayList<DSTHistoryHeader>();

        if(_historyList.size() ==0)
        {
            DSTHistoryHeader item = new DSTHistoryHeader();
            item.setAccountID(this.getID());
            _historyList.add(item);
        }

        return this._historyList;
    }

    /**
     * Fetches through DSTMBBHelper on the calling thread when the cache is missing, empty, or
     * starts with a NoData or Loading header; a cache starting with any other type is returned as
     * it is.
     */
    public List<DSTHistoryHeader> getHistoryList()
    {
        if(_historyList == null || _historyList.size() < 1 || (_historyList.get(0).getClassType().equals(ApplicationConstants.HistoryHeaderClassType.NoData) || _historyList.get(0).getClassType().equals(ApplicationConstants.HistoryHeaderClassType.Loading)))
        {
            this._historyList = DSTMBBHelper.getHistory(_loginHelper, this);
        }

        return this._historyList;
    }

    /**
     * Linear search by code that returns the first match, or null when nothing matches or no
     * add-ons are cached.
     */
    public DSTAddon getAddon(int addOnCode)
    {
        DSTAddon dstAddon = null;

        if(this._addonList != null) {
            for (DSTAddon addon : this._addonList) {
                if (addon.getAddOnCode() == addOnCode) {
                    dstAddon = addon;
                    break;
                }
            }
        }

        return dstAddon;
    }

    /**
     * Fetches history on a new thread, stores it as the cache and puts it in the caller's map
     * under the decrypted phone number, replacing any earlier entry.
     * getHistoryList(HistoryListingFragment) must be called first, because the fragment it records
     * is notified from this worker thread.
     */
    public void loadHistoryDetail(final HashMap<String, List<DSTHistoryHeader>> _listDataChild)
    {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "Loading add-ons");

                _historyList = DSTMBBHelper.getHistory(_loginHelper, DSTAccount.this);

                if(_listDataChild.containsKey(DSTAccount.this.getTelNo()))
                    _listDataChild.remove(DSTAccount.this.getTelNo());

                _listDataChild.put(DSTAccount.this.getTelNo(), _historyList);
                getHistoryListFragment().notifyDatasetChange();
            }
        };

        thread.start();
    }

    /**
     * Same flow as loadHistoryDetail for add-ons: the fetch runs on a new thread, replaces the
     * cache and the map entry keyed by phone number, then notifies the fragment recorded by
     * getAddonList(AddOnsFragment).
     */
    public void loadAddons(final HashMap<String, List<DSTAddon>> _listDataChild)
    {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "Loading add-ons");

                _addonList = DSTMBBHelper.getAddOns(_loginHelper, DSTAccount.this);

                if(_listDataChild.containsKey(DSTAccount.this.getTelNo()))
                    _listDataChild.remove(DSTAccount.this.getTelNo());

                _listDataChild.put(DSTAccount.this.getTelNo(), _addonList);
                getAddOnsFragment().notifyDatasetChange();
            }
        };

        thread.start();
    }

    private AddOnsFragment getAddOnsFragment()
    {
        return _addOnFragment;
    }

    private HistoryListingFragment getHistoryListFragment() {
        return _historyListFragment;
    }

    public void setNetworkError(boolean networkError) {
        this._networkError = networkError;
    }

    public boolean getNetworkError()
    {
        return this._networkError;
    }


    /**
     * Steps a progress bar linearly from one value to another, truncating each frame's value to
     * int before setProgress.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float  to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        /**
         * With from 20, to 60 and interpolatedTime 0.5, the bar is set to 20 + 40 * 0.5 = 40.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }
}
