/*
 * Launches the app through AppTestSupport and works through the settings screen, the action bar
 * menu, the navigation drawer, the back button and the stored language. Each settings switch and
 * the interval seek bar writes straight to the system values, which the tests read back through
 * DSTMBBPlus. Closing the settings screen reschedules the account alarm at the chosen interval.
 * The drawer and back tests follow the container fragment and the drawer state, using settleDrawer
 * and main-looper idling between steps.
 */
package com.torrevo.dstmbbplus;

import static com.torrevo.dstmbbplus.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.activities.SettingsActivity;
import com.torrevo.dstmbbplus.fragments.AccountsFragment;
import com.torrevo.dstmbbplus.fragments.AddOnsFragment;
import com.torrevo.dstmbbplus.fragments.HistoryListingFragment;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Locale;

/**
 * Settings, check balance, navigation, back and language from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsNavigationTest {
    @Rule
    public final TestRule app = AppTestSupport.running();

    /**
     * Opens settings the way a user would, from the menu item. The activity is built from the
     * intent MainActivity started, so that intent's target is checked too.
     */
    private static ActivityController<SettingsActivity> openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    @Test
    public void settingsStoreEachChoiceAndRestartMonitoring() throws Exception {
        storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        // The account's first refresh sets its alarm at the old interval
        waitFor(() -> !DSTMBBPlus.getSystemValue("LastUpdate").equals("Never"));
        ActivityController<SettingsActivity> controller = openSettings(activity);
        SettingsActivity settings = controller.get();
        SeekBar interval = (SeekBar) settings.findViewById(R.id.seek_refresh_interval);
        // Progress is an index into REFRESH_INTERVALS, so index 1 shows the default of 5 minutes.
        assertEquals(1, interval.getProgress());
        assertEquals("5", ((TextView) settings.findViewById(R.id.tv_refresh_interval)).getText().toString());

        // Progress 3 maps to 30 minutes, and the value is stored as soon as the bar moves, with no
        // separate save step.
        interval.setProgress(3);
        assertEquals("30", DSTMBBPlus.getSystemValue("RefreshInterval"));
        assertEquals("30", ((TextView) settings.findViewById(R.id.tv_refresh_interval)).getText().toString());
        ((Switch) settings.findViewById(R.id.swth_use_service)).setChecked(false);
        // Each switch stores its setting as "true" or "false" text when toggled.
        assertEquals("false", DSTMBBPlus.getSystemValue("AutoStart"));
        for (int id : new int[]{R.id.swth_use_90_noti, R.id.swth_use_75_noti, R.id.swth_use_50_noti})
            ((Switch) settings.findViewById(id)).setChecked(false);
        assertEquals("false", DSTMBBPlus.getSystemValue("noti_90"));
        assertEquals("false", DSTMBBPlus.getSystemValue("noti_75"));
        assertEquals("false", DSTMBBPlus.getSystemValue("noti_50"));

        ((Switch) settings.findViewById(R.id.swth_use_notifications)).setChecked(false);
        assertEquals("false", DSTMBBPlus.getSystemValue("display_notifications"));
        // The looper is advanced a second before the hidden state is checked; showing the details
        // is checked at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, settings.findViewById(R.id.lay_noti_detail).getVisibility());
        ((Switch) settings.findViewById(R.id.swth_use_notifications)).setChecked(true);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lay_noti_detail).getVisibility());

        // Closing the settings screen leaves the account's alarm 30 minutes ahead, within a
        // minute.
        controller.pause().stop().destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(System.currentTimeMillis() + 30 * 60 * 1000, alarm.getTriggerAtMs(), 60 * 1000);
    }

    @Test
    public void settingsFallBackToSecondIntervalAndShutDetailWhenOff() throws Exception {
        // 7 is not among the refresh intervals, so the seek bar falls back to index 1. With
        // notifications off, the detail section starts hidden.
        DSTMBBPlus.getDBHelper().setSystemVal("RefreshInterval", "7");
        DSTMBBPlus.getDBHelper().setSystemVal("display_notifications", "false");
        SettingsActivity settings = openSettings(launch()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((SeekBar) settings.findViewById(R.id.seek_refresh_interval)).getProgress());
        assertEquals(View.GONE, settings.findViewById(R.id.lay_noti_detail).getVisibility());
    }

    @Test
    public void checkBalanceCallsTheUssdCode() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_check_balance);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent's data holds the balance code as its scheme-specific part.
        assertEquals("*124#", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void drawerAndBackMoveBetweenScreens() {
        MainActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Drawer item 2 opens the history list and item 1 the add-ons; choosing an item closes the
        // drawer.
        selectDrawerItem(activity, 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryListingFragment);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        selectDrawerItem(activity, 1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddOnsFragment);

        // The home button opens the drawer, and the first back press closes the drawer rather than
        // leaving the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settleDrawer(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        activity.onBackPressed();
        settleDrawer(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // From the add-ons screen, back returns to the accounts fragment and its title without
        // finishing; back on the accounts screen then finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AccountsFragment);
        assertEquals(activity.getString(R.string.title_section1), activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheAppWithoutAutoStartStopsMonitoring() throws Exception {
        DSTMBBPlus.getDBHelper().setSystemVal("AutoStart", "false");
        storeAccount(TEL, PASSWORD).startMonitoring();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) DSTMBBPlus.getInstance().getSystemService(Context.ALARM_SERVICE));
        // Starting monitoring sets the alarm at once, before the first refresh completes.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The first refresh sets the alarm again once it has loaded
        waitFor(() -> !DSTMBBPlus.getSystemValue("LastUpdate").equals("Never"));
        // With AutoStart off, destroying the main activity cancels the alarm. The wait above keeps
        // the first refresh from setting it again after this check.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void storedLanguageIsApplied() {
        DSTMBBPlus.getDBHelper().setSystemVal("app_language", "fr");
        // setLocale reads app_language from storage and applies it to the default locale and to
        // the app's resource configuration.
        DSTMBBPlus.setLocale();
        assertEquals("fr", DSTMBBPlus.getLocale());
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", DSTMBBPlus.getInstance().getResources().getConfiguration().locale.getLanguage());
        // The default locale is process-wide, so it is reset to keep later tests from running in
        // French.
        Locale.setDefault(Locale.US);
    }
}
