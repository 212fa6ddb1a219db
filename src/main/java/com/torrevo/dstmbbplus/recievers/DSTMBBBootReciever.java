/*
 * Starts the monitor service when its broadcast arrives; with no ManualStart extra, the service
 * begins monitoring only if the AutoStart setting is "true".
 */
package com.torrevo.dstmbbplus.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrevo.dstmbbplus.services.DSTMBBMonitorService;

public class DSTMBBBootReciever extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // Start Service
        Intent startIntent = new Intent(context, DSTMBBMonitorService.class );
        context.startService(startIntent);

    }
}
