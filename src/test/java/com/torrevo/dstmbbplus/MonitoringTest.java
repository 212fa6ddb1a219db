/*
 * Drives the monitor service, the alarm receiver and account refreshes the way Android would, then
 * reads the alarms and notifications that Robolectric's shadow managers recorded. Each test stores
 * an account through AppTestSupport and moves it through refreshes. The refresh helper clears the
 * record of the last refresh first, so consecutive refreshes within one test all reach the portal.
 * The portal data set between refreshes (usage bytes, the paid flag) decides which warning is due,
 * and the stored setting switches decide whether it is posted.
 */
package com.torrevo.dstmbbplus;

import static com.torrevo.dstmbbplus.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DSTMBBHelper;
import com.torrevo.dstmbbplus.helpers.DSTMBBLogin;
import com.torrevo.dstmbbplus.recievers.AccountUpdateReciever;
import com.torrevo.dstmbbplus.services.DSTMBBMonitorService;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Background monitoring, usage warnings and the system's receivers, as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private Context context;

    @Rule
    public final TestRule app = AppTestSupport.running();

    @Before
    public void setUp() {
        // The shadows are taken from the application instance, which is also the context the
        // service and receiver are given here.
        context = DSTMBBPlus.getInstance();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A refresh as the alarm runs it, once the 30 s in which a second refresh is skipped are over. */
    private static void refresh(DSTAccount account) throws Exception {
        finishTasks();
        forgetLastRefresh(account);
        account.updateAccountDetails();
        finishTasks();
    }

    private Notification warning(DSTAccount account) {
        // The 50 %, 90 % and new add-on notices are all read from this one id, NOTI_BANDWIDTH_ID
        // plus the account id, so each account's notice is looked up separately.
        return notifications.getNotification(ApplicationConstants.NOTI_BANDWIDTH_ID + account.getID());
    }

    @Test
    public void serviceMonitorsStoredAccountsWithAlarms() throws Exception {
        int id = storeAccount(TEL, PASSWORD).getID();
        // Clearing the cached list and its loaded flag makes the service load the account from the
        // database. LastUpdate is reset so the wait below can tell when the first refresh has
        // finished.
        setStatic("_dstAccountList", null);
        setStatic("_listLoaded", false);
        DSTMBBPlus.getDBHelper().setSystemVal("LastUpdate", "Never");
        ServiceController<DSTMBBMonitorService> service = Robolectric.buildService(DSTMBBMonitorService.class, new Intent().putExtra("ManualStart", true)).create();
        // With ManualStart set, the service asks to be restarted if it is killed.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(service.getIntent(), 0, 1));

        waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        DSTAccount account = DSTMBBPlus.getAccount(id);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The first alarm is due one refresh interval ahead, five minutes by default, with a
        // minute's tolerance for the time taken to get here.
        assertEquals(System.currentTimeMillis() + 5 * 60 * 1000, alarm.getTriggerAtMs(), 60 * 1000);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AccountUpdateReciever.class.getName(), broadcast.getComponent().getClassName());
        // The alarm broadcast carries the account id, which the receiver uses to pick the account
        // to refresh.
        assertEquals(id, broadcast.getIntExtra("ID", 0));
        // Both the usage list and LastUpdate change once the first refresh finishes, so waiting on
        // them keeps the service from being stopped mid-refresh.
        waitFor(() -> account.getUsageStatsList() != null && !DSTMBBPlus.getSystemValue("LastUpdate").equals("Never"));

        // Stopping cancels the accounts' alarms and empties the in-memory account list.
        service.get().stopService(new Intent(context, DSTMBBMonitorService.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(DSTMBBPlus.getAccountList().isEmpty());

        // Started again, it monitors the stored accounts again
        service.get().onStartCommand(service.getIntent(), 0, 2);
        waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        // After the reload, checkAccount finds the id in the list again.
        assertTrue(DSTMBBPlus.checkAccount(id));
    }

    @Test
    public void serviceWithoutAutoStartOnlyMonitorsWhenOpened() throws Exception {
        storeAccount(TEL, PASSWORD);
        DSTMBBPlus.getDBHelper().setSystemVal("AutoStart", "false");
        ServiceController<DSTMBBMonitorService> service = Robolectric.buildService(DSTMBBMonitorService.class).create();
        // Without ManualStart and with AutoStart off, the service returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(new Intent(), 0, 1));
        // There is no event to wait for when nothing should happen, so a fixed half second gives
        // any background load time to schedule an alarm.
        Thread.sleep(500);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmRefreshesItsAccountAndSetsTheNext() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        AccountUpdateReciever receiver = new AccountUpdateReciever();
        // Id 0 and an id one past the stored account match no account, so these broadcasts must
        // leave no alarm behind.
        receiver.onReceive(context, new Intent().putExtra("ID", 0));
        receiver.onReceive(context, new Intent().putExtra("ID", account.getID() + 1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        receiver.onReceive(context, new Intent().putExtra("ID", account.getID()));
        finishTasks();
        // The matching broadcast refreshes the account and sets one alarm for its next refresh.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(account.getUsageStatsList());
    }

    @Test
    public void usageWarningsFollowThresholdsOncePerPeriod() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        refresh(account);
        // At the portal's default usage, 4 GB of the 10 GB bundle or 40 %, no threshold is
        // crossed.
        assertNull(warning(account));

        // 6442450944 bytes of a 10737418240-byte bundle is 60 %, past the 50 % threshold but under
        // 75 %, so the 50 % warning is expected.
        setPortalData("account." + TEL + ".usage", "6442450944");
        refresh(account);
        assertEquals(context.getString(R.string.not_50_title), shadowOf(warning(account)).getContentTitle());
        assertTrue(shadowOf(warning(account)).getContentText().toString().startsWith("Data Bundle on 7001234 has used 50 %"));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the notification cancelled, a refresh at the same usage posts nothing, because the
        // 50 % warning already went out for this period.
        refresh(account);
        assertNull(warning(account));

        // 10200547328 bytes is 95 % of the bundle, so the next refresh raises the 90 % warning
        // even though 75 % was never reported.
        setPortalData("account." + TEL + ".usage", "10200547328");
        refresh(account);
        assertEquals(context.getString(R.string.not_90_title), shadowOf(warning(account)).getContentTitle());
    }

    @Test
    public void warningSwitchesAndNewAddOnNotice() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        refresh(account);
        // With the 50 % switch off, crossing 50 % posts no warning.
        DSTMBBPlus.getDBHelper().setSystemVal("noti_50", "false");
        setPortalData("account." + TEL + ".usage", "6442450944");
        refresh(account);
        assertNull(warning(account));

        portal.paid = true;
        // Once the portal is marked paid the purchase succeeds. The next refresh then posts the
        // new add-on notice, whose subtext ends with the period end 31/12/2026.
        assertTrue(DSTMBBHelper.purchaseAddon(new DSTMBBLogin(account), 1001));
        refresh(account);
        assertEquals(context.getString(R.string.not_new_title), shadowOf(warning(account)).getContentTitle());
        assertTrue(warning(account).extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().endsWith("31/12/2026"));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Turning display_notifications off suppresses the 90 % warning that 95 % usage would
        // otherwise raise.
        DSTMBBPlus.getDBHelper().setSystemVal("display_notifications", "false");
        setPortalData("account." + TEL + ".usage", "10200547328");
        refresh(account);
        assertNull(warning(account));
    }

    @Test
    public void refreshShowsOrCancelsThePersistentNotification() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        account.setShowPersistentNotification(true);
        refresh(account);
        assertEquals(1, notifications.size());
        // The text shows the bundle's 4294967296 of 10737418240 bytes as 4.00 GB of 10.00 GB, so a
        // GB here is 1024^3 bytes.
        assertTrue(shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString().startsWith("Used 4.00 GB of 10.00 GB"));

        account.setShowPersistentNotification(false);
        refresh(account);
        // Clearing the flag and refreshing removes the notification, leaving none.
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootAndServiceEndStartTheService() {
        // Idling the main looper lets the boot broadcast be delivered and the resulting service
        // start be recorded.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DSTMBBMonitorService.class.getName(), shadowOf(DSTMBBPlus.getInstance()).getNextStartedService().getComponent().getClassName());

        // Destroying the service also leads to a fresh start request, so monitoring resumes after
        // the service ends.
        Robolectric.buildService(DSTMBBMonitorService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DSTMBBMonitorService.class.getName(), shadowOf(DSTMBBPlus.getInstance()).getNextStartedService().getComponent().getClassName());
    }
}
