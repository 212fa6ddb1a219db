/*
 * Checks the encryption behind stored phone numbers and the database's account, setting and
 * usage-stats rows. Accounts are looked up by their encrypted number, so the crypto test pins that
 * encryption is deterministic for a key and reversible. The usage-stats test builds DSTUsageStats
 * from small HTML boxes, and building one stores the row it parses.
 */
package com.torrevo.dstmbbplus;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.torrevo.dstmbbplus.crypto.XPlatCrypto;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DatabaseHelper;
import com.torrevo.dstmbbplus.objects.DSTUsageStats;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import org.jsoup.Jsoup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The encryption the account lookups rest on, and the database's accounts, settings and
 * usage-stats rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * The key the lookup test encrypts with to find a stored number.
     */
    private static final String KEY = "VyGAweyN14RxjViT";

    @Rule
    public final TestRule app = AppTestSupport.running();

    @Test
    public void encryptionIsReversibleAndDeterministic() {
        // Equal key and text give equal cipher text, which lets a number be found by its encrypted
        // form; changing the number or the key changes the result.
        String cipherText = XPlatCrypto.EncryptString(KEY, "7001234");
        assertEquals(cipherText, XPlatCrypto.EncryptString(KEY, "7001234"));
        assertNotEquals(cipherText, XPlatCrypto.EncryptString(KEY, "7001235"));
        assertNotEquals(cipherText, XPlatCrypto.EncryptString("0123456789abcdef", "7001234"));
        assertEquals("7001234", XPlatCrypto.DecryptString(KEY, cipherText));
    }

    @Test
    public void accountIsSavedFoundUpdatedAndDeleted() {
        DatabaseHelper db = DSTMBBPlus.getDBHelper();
        DSTAccount account = AppTestSupport.storeAccount("7001234", "secret1");
        assertTrue(db.checkAccountExisitsByPhoneNumber(XPlatCrypto.EncryptString(KEY, "7001234")));
        // Loading by id reads the password back from the database.
        assertEquals("secret1", new DSTAccount(account.getID()).getPassword());

        account.setPassword("secret9");
        account.setShowPersistentNotification(true);
        // persist writes the changed password and notification flag, and a fresh load sees both.
        account.persist();
        DSTAccount stored = new DSTAccount(account.getID());
        assertEquals("secret9", stored.getPassword());
        assertTrue(stored.getShowPersistentNotification());

        // Deleting removes the account row, leaving the account table empty.
        db.deleteAccount(account);
        assertFalse(db.checkAccountExisitsByPhoneNumber(account.getEncryptedTelNo()));
        Cursor accounts = db.getAccountCursor();
        assertEquals(0, accounts.getCount());
        accounts.close();
    }

    @Test
    public void everySettingHasAStoredValue() {
        for (String key : new String[]{"RefreshInterval", "AutoStart", "display_notifications", "noti_90", "noti_75", "noti_50", "app_language", "LastUpdate", "PortalUrl"})
            assertFalse(key, DSTMBBPlus.getSystemValue(key).isEmpty());
        // The default interval is 5 minutes, the entry at index 1 of REFRESH_INTERVALS, which the
        // settings seek bar starts on.
        assertEquals(5, DSTMBBPlus.getRefreshIntervalMinutes());
        assertEquals(5, (int) ApplicationConstants.REFRESH_INTERVALS.get(1));
    }

    @Test
    public void usageStatsKeepOneRowPerAccountAndPeriod() {
        DatabaseHelper db = DSTMBBPlus.getDBHelper();
        DSTAccount account = AppTestSupport.storeAccount("7001234", "secret1");
        // A minimal usage box: the plan type, a chart image whose MAX and USAGE query values give
        // the usage in bytes, and the period start in the footer.
        String box = "<div><span id=spanPlanType>Data Bundle</span><p class=boxText><span class=eInline>now</span></p>"
                + "<img src='c?MAX=100&USAGE=%s&USAGEUNIT=B'><p class=boxFooter><span id=spanUsagePeriod>%s</span></p></div>";
        new DSTUsageStats(account.getID(), Jsoup.parse(String.format(box, "10", "01/12/2026")).body());
        // A second box for the same period replaces the first row. At 80 of 100 the recorded
        // warning level is 75, the highest threshold reached.
        DSTUsageStats stats = new DSTUsageStats(account.getID(), Jsoup.parse(String.format(box, "80", "01/12/2026")).body());
        // A box for a new period adds a row of its own.
        new DSTUsageStats(account.getID(), Jsoup.parse(String.format(box, "10", "01/01/2027")).body());

        Cursor december = db.getUsageStatsCursor(account.getID(), "01/12/2026");
        assertEquals(1, december.getCount());
        december.moveToFirst();
        assertEquals(75, december.getInt(december.getColumnIndex(ApplicationConstants.UsageStatsTable.last_bandwidth_noti_sent.toString())));
        december.close();
        assertEquals(75, stats.getWarningPercentage());

        // Deleting the account also removes its usage-stats rows, as the empty January cursor
        // shows.
        db.deleteAccount(account);
        Cursor january = db.getUsageStatsCursor(account.getID(), "01/01/2027");
        assertEquals(0, january.getCount());
        january.close();
    }
}
