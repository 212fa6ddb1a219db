/*
 * Runs updateAccountDetails for one account on a background thread; calls with zero or several
 * accounts do nothing, and completion triggers no follow-up.
 */
package com.torrevo.dstmbbplus.objects;

import android.os.AsyncTask;

import com.torrevo.dstmbbplus.helpers.DSTAccount;

public class LoadUsageTask extends AsyncTask<DSTAccount, Void, String> {
    @Override
    protected String doInBackground(DSTAccount... dstAcct) {
        if (dstAcct != null && dstAcct.length == 1) {
            dstAcct[0].updateAccountDetails();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {

    }
}
