/*
 * Robolectric tests of the Accounts screen: each stores accounts and portal data through
 * AppTestSupport helpers, launches MainActivity and polls with waitFor until background refreshes
 * show in the rows. holdTasks hands back a latch that keeps background work from ending until it
 * is counted down, and finishTasks then waits for that work, so a test can fix whether a row is
 * drawn before or after its refresh ends. The checks cover row panels, dialogs, toasts, database
 * rows, notifications and scheduled alarms.
 */
package com.torrevo.dstmbbplus;

import static com.torrevo.dstmbbplus.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.fragments.AccountsFragment;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DSTMBBHelper;
import com.torrevo.dstmbbplus.helpers.DSTMBBLogin;
import com.torrevo.dstmbbplus.services.DSTMBBMonitorService;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/**
 * The Accounts screen's jobs from the app's start: add, usage panels, locked account, details.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {
    /**
     * Applied around every test in this class.
     */
    @Rule
    public final TestRule app = AppTestSupport.running();

    /**
     * Fills the dialog's two fields and presses Add, the same path a user takes.
     */
    private static void type(View dialogView, String telNo, String password) {
        ((EditText) dialogView.findViewById(R.id.et_tel_no)).setText(telNo);
        ((EditText) dialogView.findViewById(R.id.et_password)).setText(password);
        dialogView.findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void addAccountFromMenuShowsItsRow() throws Exception {
        MainActivity activity = launch();
        // Opens the add dialog through the options menu rather than calling addAccount directly.
        shadowOf(activity).clickMenuItem(R.id.action_add_account);
        DialogFragment dialog = dialog(activity);
        type(dialog.getView(), TEL, PASSWORD);
        // The dialog removes itself after a successful add, so its removal marks the end of the
        // sign-in.
        waitFor(() -> !dialog.isAdded());

        assertEquals(1, DSTMBBPlus.getAccountList().size());
        DSTAccount account = DSTMBBPlus.getAccountList().values().iterator().next();
        // tel_no is stored encrypted, so the lookup uses the account's encrypted number.
        assertTrue(DSTMBBPlus.getDBHelper().checkAccountExisitsByPhoneNumber(account.getEncryptedTelNo()));
        View row = accountRow(activity, account);
        assertEquals(TEL, ((TextView) row.findViewById(R.id.tv_tel_no)).getText().toString());
    }

    @Test
    public void addDialogRefusesBadInput() throws Exception {
        // A stored account with TEL makes the duplicate check below refuse that number.
        storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        activity.addAccount();
        DialogFragment dialog = dialog(activity);
        View view = dialog.getView();

        // This number with an empty password is refused on the spot: both fields get a
        // ColorDrawable background and no toast appears.
        type(view, "70012", "");
        assertTrue(view.findViewById(R.id.et_tel_no).getBackground() instanceof ColorDrawable);
        assertTrue(view.findViewById(R.id.et_password).getBackground() instanceof ColorDrawable);
        assertNull(ShadowToast.getLatestToast());

        // The stored account's number is refused as a duplicate, whatever the password.
        type(view, TEL, "x");
        assertEquals(activity.getString(R.string.duplicate_account), ShadowToast.getTextOfLatestToast());

        // The stored account's refresh ends first: offline, it would wait a minute
        finishTasks();
        setOnline(false);
        type(view, "7009999", "secret3");
        // Offline, the dialog stops before any sign-in with the no_network toast.
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        setOnline(true);
        // Online with a wrong password the sign-in fails; the dialog stays open and no account is
        // added.
        type(view, "7009999", "wrong");
        waitFor(() -> activity.getString(R.string.invalid_user).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isAdded());
        // Still only the account stored at the start.
        assertEquals(1, DSTMBBPlus.getAccountList().size());
    }

    @Test
    public void usagePanelShowsBundleAddOnAndDetails() throws Exception {
        // With portal.paid set the purchase of add-on 1002 must succeed, so the account has an
        // add-on box to show.
        portal.paid = true;
        DSTAccount account = storeAccount(TEL, PASSWORD);
        // Bought before launch, so the first refresh already returns the bundle and the add-on.
        assertTrue(DSTMBBHelper.purchaseAddon(new DSTMBBLogin(account), 1002));
        MainActivity activity = launch();
        View row = accountRow(activity, account);
        // lay_main_plan turns visible once the refresh has filled the row.
        waitFor(() -> row.findViewById(R.id.lay_main_plan).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, row.findViewById(R.id.lay_loading_usage).getVisibility());
        assertEquals("Mobile Broadband 10GB", ((TextView) row.findViewById(R.id.tv_plan_name)).getText().toString());
        // 4 GB used of 10 GB leaves 6 GB, and the bar shows 4 / 10 = 40.
        assertEquals("4.00 GB", ((TextView) row.findViewById(R.id.tv_used)).getText().toString());
        assertEquals("10.00 GB", ((TextView) row.findViewById(R.id.tv_total)).getText().toString());
        assertEquals("6.00 GB", ((TextView) row.findViewById(R.id.tv_left)).getText().toString());
        assertEquals(40, ((ProgressBar) row.findViewById(R.id.prg_usage)).getProgress());
        // The add-on's panel shows under the bundle's.
        assertEquals(View.VISIBLE, row.findViewById(R.id.lay_additional_plan).getVisibility());
        assertEquals("Booster 5GB", ((TextView) row.findViewById(R.id.tv_plan_name_addtl)).getText().toString());

        // A tap expands the detail panel and flips the chevron to arrow_up_float.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.lay_main_plan_detail).getVisibility());
        assertEquals(android.R.drawable.arrow_up_float, shadowOf(row.findViewById(R.id.tv_expand_chevron).getBackground()).getCreatedFromResId());
        assertEquals("01/12/2026", ((TextView) row.findViewById(R.id.tv_start_date)).getText().toString());
        // A second tap collapses it; Expander sets GONE only when its animation ends, hence the
        // waitFor.
        row.performClick();
        waitFor(() -> row.findViewById(R.id.lay_main_plan_detail).getVisibility() == View.GONE);
    }

    /** Starts the app with the account's first refresh held back until its row is drawn. */
    private static MainActivity launchWithRowDrawnFirst(DSTAccount account) throws Exception {
        // Background tasks wait on this latch until the countDown below.
        CountDownLatch hold = holdTasks();
        MainActivity activity = launch();
        // accountRow draws the row first, so the refresh result arrives at a row already shown.
        accountRow(activity, account);
        hold.countDown();
        // Waits for the released refresh to end.
        finishTasks();
        return activity;
    }

    @Test
    public void usageDrawnAfterLeavingTheScreen() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        MainActivity activity = launchWithRowDrawnFirst(account);
        // Position 1 switches to the second screen; the check then reads the account's own row
        // view, which must still hold its usage.
        activity.onNavigationDrawerItemSelected(1);
        // Commits the fragment switch now instead of on a later loop pass.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Runs main-thread work still queued, such as posted view updates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, ((ProgressBar) account.getParentView().findViewById(R.id.prg_usage)).getProgress());
    }

    @Test
    public void usageBarColourFollowsUsage() throws Exception {
        // Two more accounts with allowance 100 and usage 60 and 85, beside the first account's 4
        // of 10 GB, that is 40%.
        setPortalData("account.7000002.password", "p");
        setPortalData("account.7000002.bundle", "Amber");
        setPortalData("account.7000002.allowance", "100");
        setPortalData("account.7000002.usage", "60");
        setPortalData("account.7000003.password", "p");
        setPortalData("account.7000003.bundle", "Red");
        setPortalData("account.7000003.allowance", "100");
        setPortalData("account.7000003.usage", "85");
        setPortalData("account.7000002.period.start", "01/12/2026");
        setPortalData("account.7000003.period.start", "01/12/2026");
        // Same order as drawables: 40% green, 60% amber, 85% red.
        DSTAccount[] accounts = {storeAccount(TEL, PASSWORD), storeAccount("7000002", "p"), storeAccount("7000003", "p")};
        int[] drawables = {R.drawable.progress_green, R.drawable.progress_amber, R.drawable.progress_red};
        MainActivity activity = launch();
        for (int i = 0; i < accounts.length; i++) {
            View row = accountRow(activity, accounts[i]);
            // Each row is waited for on its own, as the refreshes may end in any order.
            waitFor(() -> row.findViewById(R.id.lay_main_plan).getVisibility() == View.VISIBLE);
            ProgressBar bar = row.findViewById(R.id.prg_usage);
            assertEquals(drawables[i], shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void usagePanelShowsNoDataLockedAndOffline() throws Exception {
        // One account without usage data and one locked account, each expected in its own panel.
        DSTAccount noData = storeAccount(NO_USAGE_TEL, "secret3");
        DSTAccount locked = storeAccount(LOCKED_TEL, "secret2");
        MainActivity activity = launch();
        View noDataRow = accountRow(activity, noData);
        waitFor(() -> noDataRow.findViewById(R.id.lay_account_no_data).getVisibility() == View.VISIBLE);
        View lockedRow = accountRow(activity, locked);
        waitFor(() -> lockedRow.findViewById(R.id.lay_account_locked).getVisibility() == View.VISIBLE);

        // Offline, a reload of the list must put the no-network panel in place of the no-data one.
        setOnline(false);
        ((AccountsFragment) activity.getSupportFragmentManager().findFragmentByTag("AccountsFragment")).loadList();
        // loadList builds new row views, so the test waits until the account points to a new,
        // non-null row.
        waitFor(() -> noData.getParentView() != noDataRow && noData.getParentView() != null);
        assertEquals(View.VISIBLE, noData.getParentView().findViewById(R.id.lay_account_no_network).getVisibility());
        assertEquals(View.GONE, noData.getParentView().findViewById(R.id.lay_account_no_data).getVisibility());
    }

    @Test
    public void lockedAccountIsUnlockedWithNewPassword() throws Exception {
        DSTAccount account = storeAccount(LOCKED_TEL, "secret2");
        // Runs one monitor service start by hand; its sign-in finds the account locked.
        Robolectric.buildService(DSTMBBMonitorService.class, new Intent().putExtra("ManualStart", true)).create().startCommand(0, 1);
        // isLoggedIn sets the lock flag before throwing AccountLockedException.
        waitFor(account::getIsLocked);
        finishTasks();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) DSTMBBPlus.getInstance().getSystemService(Context.ALARM_SERVICE));
        // With its only account locked, no refresh alarm is left scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        MainActivity activity = launch();
        View row = accountRow(activity, account);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lay_account_locked).getVisibility());

        // Tapping the locked message opens the dialog for this account.
        row.findViewById(R.id.tv_account_locked).performClick();
        DialogFragment dialog = dialog(activity);
        View view = dialog.getView();
        // The number is fixed here; only the password can change.
        assertFalse(view.findViewById(R.id.et_tel_no).isEnabled());
        assertEquals(LOCKED_TEL, ((EditText) view.findViewById(R.id.et_tel_no)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.lay_unlock_account_instructions).getVisibility());

        // The portal now accepts the account with the new password.
        setPortalData("account." + LOCKED_TEL + ".locked", "false");
        setPortalData("account." + LOCKED_TEL + ".password", "newpass");
        // A person takes longer than the 30 s in which a second refresh is skipped
        forgetLastRefresh(account);
        // Submitting signs in, clears the lock, saves the password and closes the dialog.
        type(view, LOCKED_TEL, "newpass");
        waitFor(() -> !dialog.isAdded());

        assertFalse(account.getIsLocked());
        // A DSTAccount read afresh from the database proves the new password was saved, not only
        // held in memory.
        assertEquals("newpass", new DSTAccount(account.getID()).getPassword());
        waitFor(() -> account.getParentView().findViewById(R.id.lay_main_plan).getVisibility() == View.VISIBLE);
        // Once unlocked, refreshes are scheduled again.
        assertFalse(alarms.getScheduledAlarms().isEmpty());
    }

    /** Long press on the account's row once it has loaded. */
    private static DialogFragment openDetails(MainActivity activity, DSTAccount account) throws InterruptedException {
        View row = accountRow(activity, account);
        // A long press during loading only asks to wait, as longPressWhileLoadingAsksToWait shows.
        waitFor(() -> row.findViewById(R.id.lay_loading_usage).getVisibility() == View.GONE);
        row.performLongClick();
        return dialog(activity);
    }

    @Test
    public void detailsShowUsageAndSwitchNotification() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        DialogFragment dialog = openDetails(activity, account);
        View view = dialog.getView();
        assertEquals(TEL, ((TextView) view.findViewById(R.id.tv_tel_no)).getText().toString());
        // 10 GB shown as 10240, at 1024 MB per GB.
        assertEquals("10240", ((TextView) view.findViewById(R.id.tv_bundled_data)).getText().toString());
        // (4096.00 + 6264.50 + 9216.00 + 1024.00) / 3 months
        waitFor(() -> ((TextView) view.findViewById(R.id.tv_avg_data_usage)).getText().toString().equals("6866"));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        ((Switch) view.findViewById(R.id.sw_show_persistent_noti)).setChecked(true);
        // Turning the switch on saves the flag and posts the ongoing notification at once.
        assertTrue(new DSTAccount(account.getID()).getShowPersistentNotification());
        Notification shown = notifications.getAllNotifications().get(0);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Without the icon flag PersistentNotificationHelper uses PRIORITY_MIN.
        assertEquals(Notification.PRIORITY_MIN, shown.priority);
        ((Switch) view.findViewById(R.id.sw_show_persistent_noti_icon)).setChecked(true);
        assertTrue(new DSTAccount(account.getID()).getShowPersistentNotificationIcon());
        // With it the same notification is replaced at PRIORITY_DEFAULT rather than a second one
        // added.
        assertEquals(Notification.PRIORITY_DEFAULT, notifications.getAllNotifications().get(0).priority);
        ((Switch) view.findViewById(R.id.sw_show_persistent_noti)).setChecked(false);
        // Switching off cancels it.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void deleteNeedsConfirmationAndRemovesTheAccount() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        DialogFragment dialog = openDetails(activity, account);
        View view = dialog.getView();

        view.findViewById(R.id.tv_del_header).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.lay_remove_account).getVisibility());
        // Delete stays disabled until the confirmation switch is on.
        assertFalse(view.findViewById(R.id.btnDelete).isEnabled());
        ((Switch) view.findViewById(R.id.sw_confirm_delete)).setChecked(true);
        view.findViewById(R.id.btnDelete).performClick();
        waitFor(() -> !dialog.isAdded());

        // The account row is gone, so its encrypted number is no longer found.
        assertFalse(DSTMBBPlus.getDBHelper().checkAccountExisitsByPhoneNumber(account.getEncryptedTelNo()));
        assertTrue(DSTMBBPlus.getAccountList().isEmpty());
        ListView list = ((AccountsFragment) activity.getSupportFragmentManager().findFragmentByTag("AccountsFragment")).getListView();
        // The list adapter drops the account too.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void detailsClosedBeforeTheAverageLoads() throws Exception {
        DSTAccount account = storeAccount(NO_USAGE_TEL, "secret3");
        MainActivity activity = launch();
        View row = accountRow(activity, account);
        waitFor(() -> row.findViewById(R.id.lay_loading_usage).getVisibility() == View.GONE);
        // Held only after the row has loaded, so the first refresh is not held, only the work
        // started by the long press.
        CountDownLatch hold = holdTasks();
        row.performLongClick();
        View view = dialog(activity).getView();
        // The dialog is closed while the average is still held.
        view.findViewById(R.id.btnCancel).performClick();
        hold.countDown();
        finishTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // The held result still reaches the closed dialog's view, with the no-history text.
        assertEquals(activity.getString(R.string.msg_no_history), ((TextView) view.findViewById(R.id.tv_avg_data_usage)).getText().toString());
    }

    @Test
    public void longPressWhileLoadingAsksToWait() throws Exception {
        // Held before launch, so the first refresh never ends and the row stays loading.
        holdTasks();
        DSTAccount account = storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        accountRow(activity, account).performLongClick();
        assertEquals(activity.getString(R.string.wait_account_loading), ShadowToast.getTextOfLatestToast());
        // No dialog under this tag was opened.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_add_account"));
    }

    @Test
    public void failedRefreshShowsErrorAndKeepsTheNextRefresh() throws Exception {
        // A base address with no server behind it makes every portal fetch fail.
        DSTMBBPlus.getDBHelper().setSystemVal("PortalUrl", "http://127.0.0.1:1/portal/main");
        DSTAccount account = storeAccount(TEL, PASSWORD);
        MainActivity activity = launchWithRowDrawnFirst(account);
        waitFor(() -> account.getParentView().findViewById(R.id.lay_account_no_network).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, account.getParentView().findViewById(R.id.lay_loading_usage).getVisibility());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The failed refresh still leaves an alarm whose ID extra is this account's id.
        assertEquals(account.getID(), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("ID", 0));
    }

    @Test
    public void rowViewOfOneAccountIsNotReusedForAnother() throws Exception {
        DSTAccount first = storeAccount(TEL, PASSWORD);
        DSTAccount second = storeAccount(NO_USAGE_TEL, "secret3");
        MainActivity activity = launch();
        waitFor(() -> accountRowLoaded(first) && accountRowLoaded(second));
        ListView list = ((AccountsFragment) activity.getSupportFragmentManager().findFragmentByTag("AccountsFragment")).getListView();
        // Holds the refresh that getView starts for the first account.
        CountDownLatch hold = holdTasks();
        // Clears the 30 s guard so getView starts a refresh for the first account.
        forgetLastRefresh(first);
        View firstRow = list.getAdapter().getView(0, null, list);
        // The first row is passed as convertView for the second account, as a ListView does when
        // it recycles rows.
        View secondRow = list.getAdapter().getView(1, firstRow, list);
        hold.countDown();
        finishTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // The reused row now carries the second account's id.
        assertEquals("" + second.getID(), ((TextView) secondRow.findViewById(R.id.tv_id)).getText().toString());
        // The first account's late result must not fill this row's plan panel.
        assertEquals(View.GONE, secondRow.findViewById(R.id.lay_main_plan).getVisibility());
    }

    private static boolean accountRowLoaded(DSTAccount account) {
        // Loaded means the row exists and its loading panel is hidden.
        return account.getParentView() != null && account.getParentView().findViewById(R.id.lay_loading_usage).getVisibility() == View.GONE;
    }
}
