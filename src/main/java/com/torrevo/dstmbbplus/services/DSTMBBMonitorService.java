/*
 * Runs account monitoring as a started service. onStartCommand loads the accounts if needed and,
 * on a separate thread, calls startMonitoring on each one. stopService stops every account and
 * removes it from the shared map held by the application class, so every other user of that map
 * sees it empty. onDestroy broadcasts a restart action after the service is torn down.
 */
package com.torrevo.dstmbbplus.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.Iterator;
import java.util.Map;

public class DSTMBBMonitorService extends Service  {

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.d("DSTMBBPlus", "DSTMBB Starting Service");

        boolean bManualAutoStart = false;

        // A true "ManualStart" extra starts monitoring even when AutoStart is off; a null intent,
        // as on a sticky restart, relies on AutoStart alone.
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("ManualStart"))
            bManualAutoStart = intent.getExtras().getBoolean("ManualStart");

        if(bManualAutoStart || DSTMBBPlus.getSystemValue("AutoStart").equals("true")) {
            try {
                // The account load queries the database, so it and the start calls run on a
                // separate thread rather than on the thread that called onStartCommand.
                Thread tmpThread = new Thread() {
                    public void run() {
                        Log.d("DSTMBBPlus", "DSTMBB Starting Service Monitor Thread");
                        // A list emptied by stopService is loaded again here.
                        if (DSTMBBPlus.getAccountList() == null || DSTMBBPlus.getAccountList().size() < 1)
                            DSTMBBPlus.loadAccountsList();

                        Iterator<Map.Entry<Integer, DSTAccount>> it = DSTMBBPlus.getAccountList().entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Integer, DSTAccount> pairs = it.next();

                            pairs.getValue().startMonitoring();

                        }
                    }
                };
                tmpThread.start();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Asks the system to restart the service after its process is killed only when AutoStart
        // is "true"; a manual start with AutoStart off returns not sticky.
        return DSTMBBPlus.getSystemValue("AutoStart").equals("true") ? START_STICKY : Service.START_NOT_STICKY;
    }

    @Override
    public boolean stopService(Intent mservice) {



        if(DSTMBBPlus.getAccountList() !=  null) {
            Iterator<Map.Entry<Integer, DSTAccount>> it = DSTMBBPlus.getAccountList().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, DSTAccount> pairs = it.next();
                pairs.getValue().stopMonitoring();
                // Removing through the iterator empties the shared map, which makes the next
                // onStartCommand or loadAccountsList call read the accounts from the database
                // again.
                it.remove();
            }
        }
        return super.stopService(mservice);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent broadcastIntent = new Intent();

        // Any receiver registered for this action is told the service has gone, e.g. to start it
        // again.
        broadcastIntent.setAction("DSTMBBServiceKillerRestart");
        this.sendBroadcast(broadcastIntent);
        Log.d("DSTMBBPlus", "DSTMBB Service killed - Broadcasting");
    }

}
