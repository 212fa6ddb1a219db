/*
 * Logs the received action and starts the monitor service again. Without a ManualStart extra, the
 * service resumes monitoring only when the AutoStart setting is "true".
 */
package com.torrevo.dstmbbplus.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrevo.dstmbbplus.services.DSTMBBMonitorService;

public class ServiceDestroyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DSTMBBPlus", "ServeiceDestroy onReceive...");
        Log.d("DSTMBBPlus", "action:" + intent.getAction());

        Log.d("DSTMBBPlus", "ServeiceDestroy auto start service...");
        Intent myIntent = new Intent(context, DSTMBBMonitorService.class);
        context.startService(myIntent);
    }
}
