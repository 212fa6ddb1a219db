/*
 * Posts one ongoing notification per account, under 5000 plus the account id, and cancels it under
 * that same id. show takes its text from the first entry of the account's usage list, the bundle
 * by DSTMBBHelper's order, or a loading text while there is none. Tapping it opens MainActivity,
 * and the account's icon setting chooses between default and minimum priority.
 */
package com.torrevo.dstmbbplus.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.objects.DSTUsageStats;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

/**
 * The ongoing notification that shows an account's number and usage, one per account.
 */
public class PersistentNotificationHelper {
    // Apart from the bandwidth warnings' ids (ApplicationConstants.NOTI_BANDWIDTH_ID + account id)
    private static final int NOTI_PERSISTENT_ID = 5000;

    /**
     * A second call for the same account replaces the earlier notification, since the id is the
     * same.
     */
    public static void show(DSTAccount account) {
        Context context = DSTMBBPlus.getInstance();
        String usage = context.getString(R.string.persistent_noti_loading);
        // With no list yet, or an empty one, the loading text stays.
        if (account.getUsageStatsList() != null && account.getUsageStatsList().size() > 0) {
            DSTUsageStats stats = account.getUsageStatsList().get(0);
            usage = context.getString(R.string.persistent_noti_usage, stats.getDisplayCurrentUsage(), stats.getDisplayMaxAllowedUsage(), stats.getDisplayAmountLeft());
        }

        // The account id as request code keeps each account's PendingIntent apart from the
        // others'.
        PendingIntent contentIntent = PendingIntent.getActivity(context, account.getID(), new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Minimum priority keeps the icon out of the status bar
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(account.getTelNo())
                .setContentText(usage)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setPriority(account.getShowPersistentNotificationIcon() ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MIN);

        // Account 3 posts under 5003, while its bandwidth warnings use 1003.
        getNotificationManager().notify(NOTI_PERSISTENT_ID + account.getID(), builder.build());
    }

    public static void dismiss(DSTAccount account) {
        // Same id as in show, so only this account's notification is removed.
        getNotificationManager().cancel(NOTI_PERSISTENT_ID + account.getID());
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) DSTMBBPlus.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
