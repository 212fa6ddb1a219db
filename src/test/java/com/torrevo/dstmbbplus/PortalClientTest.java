/*
 * Exercises sign-in and the page readers against the portal that AppTestSupport runs, which knows
 * TEL with PASSWORD, a locked number and a number without a usage box. Each test builds a
 * DSTMBBLogin from a stored account and passes it to DSTMBBHelper's readers for usage, add-ons,
 * purchases and history. It then checks the parsed objects, or the NoData placeholders returned
 * when a page is not available.
 */
package com.torrevo.dstmbbplus;

import static com.torrevo.dstmbbplus.AppTestSupport.*;
import static org.junit.Assert.*;

import com.torrevo.dstmbbplus.exceptions.AccountLockedException;
import com.torrevo.dstmbbplus.exceptions.NoUsageDataException;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DSTMBBHelper;
import com.torrevo.dstmbbplus.helpers.DSTMBBLogin;
import com.torrevo.dstmbbplus.objects.DSTAddon;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;
import com.torrevo.dstmbbplus.objects.DSTUsageStats;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * DSTMBBLogin and DSTMBBHelper against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalClientTest {
    @Rule
    public final TestRule app = AppTestSupport.running();

    @Test
    public void signInAcceptsRefusesAndReportsLocked() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        account.setIslocked(true);
        // A successful sign-in clears a locked flag left on the account.
        assertTrue(new DSTMBBLogin(account).isLoggedIn());
        assertFalse(account.getIsLocked());

        account.setPassword("wrong");
        // A refused password gives false rather than an exception.
        assertFalse(new DSTMBBLogin(account).isLoggedIn());

        DSTAccount locked = storeAccount(LOCKED_TEL, "secret2");
        try {
            // A locked number throws AccountLockedException instead of returning false, and the
            // account is marked locked.
            new DSTMBBLogin(locked).isLoggedIn();
            fail("locked account signed in");
        } catch (AccountLockedException expected) {
            assertTrue(locked.getIsLocked());
        }
    }

    @Test
    public void usageBoxesAreReadBundleFirst() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        // Before any purchase only the bundle box exists, so one entry comes back; the purchase
        // test shows add-on boxes following it.
        List<DSTUsageStats> stats = DSTMBBHelper.getUsageStats(new DSTMBBLogin(account));
        assertEquals(1, stats.size());
        DSTUsageStats bundle = stats.get(0);
        assertEquals(ApplicationConstants.AccountUsageType.Bundle, bundle.getAccountUsageType());
        assertEquals("Mobile Broadband 10GB", bundle.getPlanName());
        // Sizes are in bytes: 10737418240 is 10 GB and 4294967296 is 4 GB in 1024-based units.
        assertEquals(10737418240.0, bundle.getMaxAllowedUsage(), 0);
        assertEquals(4294967296.0, bundle.getCurrentUsage(), 0);
        assertEquals("01/12/2026", bundle.getUsagePeriodStart());
        assertEquals("31/12/2026", bundle.getUsagePeriodEnd());
        // Each parsed entry carries the id of the account it was read for.
        assertEquals(account.getID(), bundle.getAccountID());
    }

    @Test(expected = NoUsageDataException.class)
    public void accountWithoutUsageBoxGivesNoUsageData() throws Exception {
        // A number with no usage box raises NoUsageDataException rather than returning an empty
        // list.
        DSTMBBHelper.getUsageStats(new DSTMBBLogin(storeAccount(NO_USAGE_TEL, "secret3")));
    }

    @Test
    public void addOnsAreListedAndNoPageGivesNoData() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        List<DSTAddon> addOns = DSTMBBHelper.getAddOns(new DSTMBBLogin(account), account);
        assertEquals(2, addOns.size());
        assertEquals("Weekend 1GB", addOns.get(0).getPackageName());
        assertEquals(5.0, addOns.get(0).getPackagePrice(), 0);
        assertEquals(1001, addOns.get(0).getAddOnCode());
        assertEquals(account.getID(), addOns.get(1).getAccountID());

        account.setPassword("wrong");
        List<DSTAddon> none = DSTMBBHelper.getAddOns(new DSTMBBLogin(account), account);
        // When sign-in fails, the reader returns one NoData placeholder tied to the account
        // instead of an empty list.
        assertEquals(1, none.size());
        assertEquals(ApplicationConstants.AddOnClassType.NoData, none.get(0).getClassType());
        assertEquals(account.getID(), none.get(0).getAccountID());
    }

    @Test
    public void purchaseIsRefusedUnpaidAndListedOncePaid() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        DSTMBBLogin login = new DSTMBBLogin(account);
        // While the portal is unpaid the purchase is refused, and no add-on box appears in the
        // usage list.
        assertFalse(DSTMBBHelper.purchaseAddon(login, 1001));
        assertEquals(1, DSTMBBHelper.getUsageStats(login).size());

        portal.paid = true;
        // After paying, the add-on shows up as a second, AddOn-typed usage entry and as the
        // add-ons purchased in the first history month.
        assertTrue(DSTMBBHelper.purchaseAddon(login, 1001));
        List<DSTUsageStats> stats = DSTMBBHelper.getUsageStats(login);
        assertEquals(2, stats.size());
        assertEquals(ApplicationConstants.AccountUsageType.AddOn, stats.get(1).getAccountUsageType());
        assertEquals("Weekend 1GB", stats.get(1).getPlanName());
        assertEquals("Weekend 1GB", DSTMBBHelper.getHistory(login, account).get(0).getAddOnsPurchased());
    }

    @Test
    public void historyMonthsHaveTheirTotalRow() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        List<DSTHistoryHeader> history = DSTMBBHelper.getHistory(new DSTMBBLogin(account), account);
        // Three months come back. November, the second, shows its usage as the Total row's bundled
        // data with an MB unit.
        assertEquals(3, history.size());
        DSTHistoryHeader november = history.get(1);
        assertEquals("November 2026", november.getHistoryDate());
        assertEquals("6264.50 MB", november.getHistoryUsage());
        List<DSTHistoryHeader.HistoryDetail> rows = november.getHistoryDetailList();
        assertEquals("Total", rows.get(rows.size() - 1).getServiceType());
        assertEquals("6264.50", rows.get(rows.size() - 1).getBundledData());
        assertEquals(account.getID(), november.getAccountID());

        // For the number without usage, the first header is a NoData one.
        List<DSTHistoryHeader> none = DSTMBBHelper.getHistory(new DSTMBBLogin(storeAccount(NO_USAGE_TEL, "secret3")), account);
        assertEquals(ApplicationConstants.HistoryHeaderClassType.NoData, none.get(0).getClassType());
    }
}
