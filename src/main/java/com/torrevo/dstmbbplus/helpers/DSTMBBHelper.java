package com.torrevo.dstmbbplus.helpers;

import com.torrevo.dstmbbplus.exceptions.AccountLockedException;
import com.torrevo.dstmbbplus.exceptions.NoUsageDataException;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.objects.DSTAddon;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;
import com.torrevo.dstmbbplus.objects.DSTUsageStats;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the portal's usage, add-on and history pages and buys add-ons, signing in when the
 * session has ended.
 */
public class DSTMBBHelper {

    /**
     * One entry per usage box, the bundle first.
     */
    public static List<DSTUsageStats> getUsageStats(DSTMBBLogin login) throws AccountLockedException, NoUsageDataException, IOException {
        List<DSTUsageStats> usageStats = new ArrayList<>();
        for (Element box : getSignedInPage(login, "Usage_view.do").select("div.usageBox")) {
            usageStats.add(new DSTUsageStats(login.getAccount().getID(), box));
        }

        if (usageStats.isEmpty())
            throw new NoUsageDataException();
        return usageStats;
    }

    /**
     * The add-ons on sale; a single NoData add-on when there is none or the page can't be read.
     */
    public static List<DSTAddon> getAddOns(DSTMBBLogin login, DSTAccount account) {
        List<DSTAddon> addOns = new ArrayList<>();
        try {
            for (Element row : getSignedInPage(getLogin(login, account), "AddOn_list.do").select("tr.addOnRow")) {
                DSTAddon addOn = new DSTAddon(row);
                addOn.setAccountID(account.getID());
                addOns.add(addOn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (addOns.isEmpty()) {
            DSTAddon noData = new DSTAddon();
            noData.setClassType(ApplicationConstants.AddOnClassType.NoData);
            noData.setAccountID(account.getID());
            addOns.add(noData);
        }
        return addOns;
    }

    /**
     * One header per month; a single NoData header when there is none or the page can't be read.
     */
    public static List<DSTHistoryHeader> getHistory(DSTMBBLogin login, DSTAccount account) {
        List<DSTHistoryHeader> history = new ArrayList<>();
        try {
            for (Element block : getSignedInPage(getLogin(login, account), "History_view.do").select("div.historyBlock")) {
                DSTHistoryHeader header = new DSTHistoryHeader(block);
                header.setAccountID(account.getID());
                history.add(header);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (history.isEmpty()) {
            DSTHistoryHeader noData = new DSTHistoryHeader();
            noData.setClassType(ApplicationConstants.HistoryHeaderClassType.NoData);
            noData.setAccountID(account.getID());
            history.add(noData);
        }
        return history;
    }

    /**
     * True only when the portal confirms the purchase.
     */
    public static boolean purchaseAddon(DSTMBBLogin login, int addOnCode) throws AccountLockedException, IOException {
        return !getSignedInPage(login, "AddOn_purchase.do", "addOnCode", "" + addOnCode).select("#purchaseResult.success").isEmpty();
    }

    /**
     * An account added in this run has no login helper until its first refresh.
     */
    private static DSTMBBLogin getLogin(DSTMBBLogin login, DSTAccount account) {
        return login != null ? login : new DSTMBBLogin(account);
    }

    /**
     * The portal answers with its sign-in form when the session has ended: sign in and ask again.
     */
    private static Document getSignedInPage(DSTMBBLogin login, String page, String... data) throws AccountLockedException, IOException {
        Document document = login.fetch(page, data);
        if (!document.select("form#loginForm").isEmpty()) {
            if (!login.isLoggedIn())
                throw new IOException("The portal refused the account's sign-in");
            document = login.fetch(page, data);
        }
        return document;
    }
}
