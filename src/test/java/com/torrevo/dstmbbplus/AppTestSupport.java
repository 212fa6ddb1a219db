package com.torrevo.dstmbbplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import portal.PortalStandIn;

/**
 * Test set-up: fresh app state, the portal stand-in on 127.0.0.1 with the app's PortalUrl at it,
 * and a background executor of the test's own for the app's AsyncTasks.
 */
public class AppTestSupport {
    public static final String TEL = "7001234";
    public static final String PASSWORD = "secret1";
    public static final String LOCKED_TEL = "7005678";
    public static final String NO_USAGE_TEL = "7009999";

    /** Billing may be set to paid here, by test code alone. */
    public static class TestPortal extends PortalStandIn {
        public volatile boolean paid = false;

        TestPortal(File dataFile) {
            super(dataFile);
        }

        @Override
        protected boolean isPaid(String telNo, String addOnCode) {
            return paid;
        }
    }

    public static TestPortal portal;
    private static File dataFile;
    private static ExecutorService executor;

    public static TestPortal start() throws Exception {
        for (String name : new String[]{"_dstAccountList", "_alarmManager"})
            setStatic(name, null);
        setStatic("_listLoaded", false);
        setStatic("_refreshIntervalMinutes", -1);

        executor = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        dataFile = File.createTempFile("portal-data", ".properties");
        Files.copy(new File("stubs/portal/portal-data.properties").toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        portal = new TestPortal(dataFile);
        portal.start(0);
        DSTMBBPlus.getDBHelper().setSystemVal("PortalUrl", "http://127.0.0.1:" + portal.getPort() + PortalStandIn.BASE);
        return portal;
    }

    /** start() before each test and stop() after it. */
    public static TestRule running() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                start();
            }

            @Override
            protected void after() {
                try {
                    stop();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    public static void stop() throws Exception {
        for (DSTAccount account : DSTMBBPlus.getAccountList().values())
            account.stopMonitoring();
        executor.shutdownNow();
        DSTMBBPlus.getDBHelper().close();
        setStatic("mDBAdapter", null);
        portal.stop();
        dataFile.delete();
    }

    /** Changes the stand-in's data file, as a run would between two refreshes. */
    public static void setPortalData(String key, String value) throws Exception {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(in);
        }
        data.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(dataFile)) {
            data.store(out, null);
        }
    }

    /** Stores an account as the add dialog does and puts it in the app's list. */
    public static DSTAccount storeAccount(String telNo, String password) {
        DSTAccount account = new DSTAccount();
        account.setTelNo(telNo);
        account.setPassword(password);
        account.setID((int) DSTMBBPlus.getDBHelper().addAccount(account));
        DSTAccount stored = new DSTAccount(account.getID());
        DSTMBBPlus.addAccount(stored);
        return stored;
    }

    /** As if the 30 s in which a second refresh of the account is skipped were over. */
    public static void forgetLastRefresh(DSTAccount account) throws Exception {
        Field lastRun = DSTAccount.class.getDeclaredField("_lastRun");
        lastRun.setAccessible(true);
        lastRun.set(account, null);
    }

    /** Waits for the app's queued background tasks, and for those they queue in turn. */
    public static void finishTasks() throws Exception {
        for (int i = 0; i < 2; i++)
            executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    /** Holds the app's background tasks back until the latch is counted down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        executor.submit(() -> { hold.await(); return null; });
        return hold;
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts MainActivity as the launcher does. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The Accounts screen's row of the account, once drawn. */
    public static View accountRow(MainActivity activity, DSTAccount account) throws InterruptedException {
        waitFor(() -> account.getParentView() != null);
        return account.getParentView();
    }

    /** Opens the drawer with the home button and taps one of its items. */
    public static void selectDrawerItem(MainActivity activity, int position) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settleDrawer(activity);
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        settleDrawer(activity);
    }

    /** Lets the drawer's slide finish: Robolectric draws nothing, so its scroll is stepped here. */
    public static void settleDrawer(MainActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog the screens show under the tag "fragment_add_account". */
    public static DialogFragment dialog(MainActivity activity) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_add_account") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_add_account");
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("Timed out waiting");
    }

    public static void setStatic(String name, Object value) throws Exception {
        Field field = DSTMBBPlus.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
