package com.torrevo.dstmbbplus.helpers;

import com.torrevo.dstmbbplus.exceptions.AccountLockedException;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One account's session with the portal: signs in with the account's number and password and
 * keeps the session cookies for DSTMBBHelper's requests.
 */
public class DSTMBBLogin {
    private static final int TIMEOUT_MS = 30 * 1000;

    private DSTAccount _account;
    private Map<String, String> _cookies = new ConcurrentHashMap<>();

    public DSTMBBLogin(DSTAccount account) {
        _account = account;
    }

    public DSTAccount getAccount() {
        return _account;
    }

    /**
     * Signs in with the account's current number and password. False when the portal refuses
     * them or can't be reached; a locked account is flagged and reported by the exception.
     */
    public boolean isLoggedIn() throws AccountLockedException {
        Document page;
        try {
            page = fetch("User_login.do", "telNo", _account.getTelNo(), "password", _account.getPassword());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (!page.select("#accountLocked").isEmpty()) {
            _account.setIslocked(true);
            throw new AccountLockedException();
        }

        boolean loggedIn = !page.select("#welcome").isEmpty();
        if (loggedIn)
            _account.setIslocked(false);
        return loggedIn;
    }

    /**
     * Requests a portal page with this session's cookies: a GET, or a POST of the given name and
     * value pairs.
     */
    Document fetch(String page, String... data) throws IOException {
        Connection connection = Jsoup.connect(DSTMBBPlus.getSystemValue("PortalUrl") + "/" + page)
                .cookies(_cookies)
                .timeout(TIMEOUT_MS)
                .method(data.length > 0 ? Connection.Method.POST : Connection.Method.GET);
        for (int i = 0; i + 1 < data.length; i += 2) {
            connection.data(data[i], data[i + 1]);
        }

        Connection.Response response = connection.execute();
        _cookies.putAll(response.cookies());
        return response.parse();
    }
}
