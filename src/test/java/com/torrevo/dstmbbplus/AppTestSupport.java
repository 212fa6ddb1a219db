package com.torrevo.dstmbbplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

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
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
        for (String name : new String[]{"_dstAccountList", "mDBAdapter", "_alarmManager"})
            setStatic(name, null);
        setStatic("_listLoaded", false);
        setStatic("_refreshIntervalMinutes", -1);

        executor = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        dataFile = File.createTempFile("portal-data", ".properties");
        Files.copy(new File("stubs/portal/portal-data.properties").toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        portal = new TestPortal(dataFile);
        portal.start(0);
        DSTMBBPlus.getDBHelper().setSystemVal("PortalUrl", "http://127.0.0.1:" + portal.getPort() + PortalStandIn.BASE);
        return portal;
    }

    public static void stop() {
        for (DSTAccount account : DSTMBBPlus.getAccountList().values())
            account.stopMonitoring();
        executor.shutdownNow();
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

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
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

    private static void setStatic(String name, Object value) throws Exception {
        Field field = DSTMBBPlus.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
