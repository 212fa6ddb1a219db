/*
 * Handles a per-account alarm broadcast. It reads the account ID from the "ID" extra and starts a
 * background usage load for that account. It then schedules the next alarm one refresh interval
 * from now, so each delivery re-arms the chain for that account.
 */
package com.torrevo.dstmbbplus.recievers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrevo.dstmbbplus.objects.LoadUsageTask;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.Calendar;

public class AccountUpdateReciever extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bExtras = intent.getExtras();
        if(bExtras != null && bExtras.containsKey("ID"))
        {
            int iAcctID = bExtras.getInt("ID");
            // IDs of zero or below, and IDs missing from the account list, are ignored and no new
            // alarm is set, so that account's chain stops here.
            if(iAcctID > 0 && DSTMBBPlus.getAccount(iAcctID) != null)
            {
                LoadUsageTask usageTask = new LoadUsageTask();
                usageTask.execute(DSTMBBPlus.getAccount(iAcctID));


                // Set Next Alarm
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // RefreshInterval is stored in minutes and multiplied by 60000 to get
                    // milliseconds, e.g. 5 gives 300000 ms from now; from KitKat on, setExact is
                    // used because plain set may be deferred by the system.
                    DSTMBBPlus.getAlarmManager().setExact(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + (Long.parseLong(DSTMBBPlus.getSystemValue("RefreshInterval")) * 60000), DSTMBBPlus.getAccount(iAcctID).getAlarmIntent());
                }
                else
                    DSTMBBPlus.getAlarmManager().set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + (Long.parseLong(DSTMBBPlus.getSystemValue("RefreshInterval")) * 60000), DSTMBBPlus.getAccount(iAcctID).getAlarmIntent());

            }
        }
    }
}
