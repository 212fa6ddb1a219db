/*
 * Parses one usage box from the account page into usage figures for an account, formats them for
 * display, and raises Android notifications as usage crosses 50, 75 and 90 percent of the
 * allowance. The constructor reads every field first and then calls checkNotifications. That
 * method compares the current percentage with the level last stored in the local database for the
 * same account and period start, and either records a new period or updates the stored level.
 * buildNotification gates sending on stored system settings and posts one notification per
 * account. Any parsing exception is printed and swallowed, which skips the notification check.
 */
package com.torrevo.dstmbbplus.objects;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.text.DecimalFormat;

import org.jsoup.nodes.Element;

public class DSTUsageStats {

    private String _title;
    private String _usageAsAt;
    private String _planName;
    /**
     * Amount used, taken from the chart image URL; the display methods treat it as bytes.
     */
    private double _currentUsage;
    private Double _maxAllowedUsage;
    private String _usagePeriodStart;
    private String _usagePeriodEnd;
    private String _imgUrl;
    private int _accountID;
    /**
     * Stays 0 when no stored row exists; checkNotifications sets it to -1 when no new threshold
     * was crossed, otherwise to 50, 75 or 90 for the threshold just crossed.
     */
    private int _warningPercentage;

    /**
     * Order matters: the image URL must be set before the two usage parses read it, and
     * checkNotifications needs the account ID, title and period start and end, so it runs last.
     */
    public DSTUsageStats(int accountID, Element outerElement) {
        this.setAccountID(accountID);
        try {
            setTitle(outerElement.select("span#spanPlanType").text());
            setUsageAsAt(outerElement.select("p.boxText").select("span.eInline").first().text());
            setPlanName(outerElement.select("span#spanPlan").text());
            setImgUrl(outerElement.select("img[src]").first().attr("src"));
            // Current usage is the text between "&USAGE=" and "&USAGEUNIT"; for a src ending
            // "?a=200&USAGE=50&USAGEUNIT=x" this is 50.
            setCurrentUsage(Double.parseDouble(getImgUrl().substring(getImgUrl().indexOf("&USAGE=") + 7, getImgUrl().indexOf("&USAGEUNIT"))));
            // The maximum is the text between the first "=" and the first "&", so the same example
            // yields 200; this needs the maximum to be the first query value.
            setMaxAllowedUsage(Double.parseDouble(getImgUrl().substring(getImgUrl().indexOf("=") + 1, getImgUrl().indexOf("&"))));
            setUsagePeriodStart(outerElement.select("p.boxFooter").select("span#spanUsagePeriod").first().text());
            // eq(1) takes the second matching span as the end date, while first() above took the
            // start.
            setUsagePeriodEnd(outerElement.select("p.boxFooter").select("span#spanUsagePeriod").eq(1).text());

            checkNotifications();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Classifies by title text alone: any title containing "Bundle" is a bundle, and everything
     * else is an add-on.
     */
    public ApplicationConstants.AccountUsageType getAccountUsageType() {
        return this.getTitle().contains("Bundle") ? ApplicationConstants.AccountUsageType.Bundle : ApplicationConstants.AccountUsageType.AddOn;
    }

    private void setTitle(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    private void setUsageAsAt(String usageAsAt) {
        _usageAsAt = usageAsAt;
    }

    public String getUsageAsAt() {
        return _usageAsAt;
    }

    private void setPlanName(String planName) {
        this._planName = planName;
    }

    public String getPlanName() {
        return _planName;
    }

    private void setCurrentUsage(double currentUsage) {
        this._currentUsage = currentUsage;
    }

    public Double getCurrentUsage() {
        return _currentUsage;
    }

    private void setMaxAllowedUsage(Double maxAllowedUsage) {
        this._maxAllowedUsage = maxAllowedUsage;
    }

    public Double getMaxAllowedUsage() {
        return _maxAllowedUsage;
    }

    private void setUsagePeriodStart(String usagePeriodStart) {
        this._usagePeriodStart = usagePeriodStart;
    }

    public String getUsagePeriodStart() {
        return _usagePeriodStart;
    }

    private void setUsagePeriodEnd(String usagePeriodEnd) {
        this._usagePeriodEnd = usagePeriodEnd;
    }

    public String getUsagePeriodEnd() {
        return _usagePeriodEnd;
    }

    private void setImgUrl(String imgUrl) {
        this._imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return _imgUrl;
    }

    public int getAccountID() {
        return _accountID;
    }

    private void setAccountID(int accountID) {
        this._accountID = accountID;
    }

    private void setWarningPercentage(int warningPercentage) {
        this._warningPercentage = warningPercentage;
    }

    public int getWarningPercentage() {
        return _warningPercentage;
    }

    /**
     * Dividing bytes by 1024 twice gives MB, so 536870912 shows as "512.00 MB"; at 1024 MB or more
     * it switches to GB, so 2147483648 becomes "2.00 GB". The "#.00" pattern drops a leading zero,
     * so 0.5 shows as ".50".
     */
    public String getDisplayCurrentUsage() {
        DecimalFormat df = new DecimalFormat("#.00");
        Double amountUsed = getCurrentUsage() / 1024 / 1024;
        String amtUsedStr;
        if (amountUsed < 1024) {
            amtUsedStr = df.format(amountUsed) + " MB";
        } else {
            amtUsedStr = df.format(getCurrentUsage() / 1024 / 1024 / 1024) + " GB";
        }
        return amtUsedStr;
    }

    /**
     * Always in GB with no MB fallback, so a 524288000-byte allowance shows as ".49 GB".
     */
    public String getDisplayMaxAllowedUsage() {
        DecimalFormat df = new DecimalFormat("#.00");
        return df.format(getMaxAllowedUsage() / 1024 / 1024 / 1024) + " GB";
    }

    /**
     * Applies the same MB/GB switch as current usage to the maximum minus the current amount;
     * usage above the maximum gives a negative figure, which is under 1024 and so is shown in MB.
     */
    public String getDisplayAmountLeft() {
        DecimalFormat df = new DecimalFormat("#.00");
        Double amountLeft = ((getMaxAllowedUsage() - getCurrentUsage()) / 1024 / 1024);
        String amtLeftStr;
        if (amountLeft < 1024) {
            amtLeftStr = df.format(amountLeft) + " MB";
        } else {
            amtLeftStr = df.format((getMaxAllowedUsage() - getCurrentUsage()) / 1024 / 1024 / 1024) + " GB";
        }
        return amtLeftStr;
    }

    /**
     * With no stored row for this account and period start, a new row is added and, for non-bundle
     * titles, a new-package notice is raised. Otherwise a threshold notification is raised only
     * when the usage percentage passes a level not yet recorded.
     */
    private void checkNotifications() {
        Cursor cursor = DSTMBBPlus.getDBHelper().getUsageStatsCursor(getAccountID(), getUsagePeriodStart());
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int lastNotiSentPercentage = cursor.getInt(cursor.getColumnIndex(ApplicationConstants.UsageStatsTable.last_bandwidth_noti_sent.toString()));
                // Percentage of the allowance used: a maximum of 200 and a current value of 160
                // give 80.
                double currentPercentage = (100 / getMaxAllowedUsage()) * getCurrentUsage();
                String notificationTitle = "";
                String notificationMessage = "";
                // Once 90 has been recorded, no further warnings are raised for the period. A
                // value above the stored level that crosses no new threshold, such as 75.4 after
                // 75, leaves the warning at -1 and sends nothing.
                if (currentPercentage > lastNotiSentPercentage && lastNotiSentPercentage < 90) {
                    setWarningPercentage(-1);
                    // Checks run from highest to lowest, so only the highest newly crossed level
                    // fires; from a stored 50, 80 percent picks 75. The cast truncates, so 89.9
                    // counts as 89 and does not reach 90.
                    if ((int) currentPercentage >= 90 && lastNotiSentPercentage < 90) {
                        setWarningPercentage(90);
                        notificationTitle = DSTMBBPlus.getInstance().getResources().getString(R.string.not_90_title);
                        // Fills the |PACAKGE| and |TEL| tokens of the string resource with the
                        // title and the account's telephone number.
                        notificationMessage = DSTMBBPlus.getInstance().getResources().getString(R.string.not_90_message)
                                .replace("|PACAKGE|",
                                        getTitle())
                                .replace("|TEL|",
                                        DSTMBBPlus.getAccount(getAccountID()).getTelNo());
                    } else if ((int) currentPercentage >= 75 && lastNotiSentPercentage < 75) {
                        setWarningPercentage(75);
                        notificationTitle = DSTMBBPlus.getInstance().getResources().getString(R.string.not_75_title);
                        notificationMessage = DSTMBBPlus.getInstance().getResources().getString(R.string.not_75_message)
                                .replace("|PACAKGE|",
                                        getTitle())
                                .replace("|TEL|",
                                        DSTMBBPlus.getAccount(getAccountID()).getTelNo());
                    } else if ((int) currentPercentage >= 50 && lastNotiSentPercentage < 50) {
                        setWarningPercentage(50);
                        notificationTitle = DSTMBBPlus.getInstance().getResources().getString(R.string.not_50_title);
                        notificationMessage = DSTMBBPlus.getInstance().getResources().getString(R.string.not_50_message)
                                .replace("|PACAKGE|",
                                        getTitle())
                                .replace("|TEL|",
                                        DSTMBBPlus.getAccount(getAccountID()).getTelNo());
                    }

                    // The stored row is updated only when a threshold was chosen, even if
                    // buildNotification then holds the notice back because of settings.
                    if (getWarningPercentage() > 0) {
                        buildNotification(notificationTitle, notificationMessage);
                        DSTMBBPlus.getDBHelper().updateUsageStats(this);
                    }
                }
            } else {
                // The warning percentage is still 0 here, so buildNotification applies only the
                // global display setting to this notice.
                DSTMBBPlus.getDBHelper().addUsageStat(this);

                // Uses the same Bundle test as getAccountUsageType; this message also fills
                // |EXPIRE| with the period end.
                if (!getTitle().contains("Bundle")) {
                    buildNotification(
                            DSTMBBPlus.getInstance().getResources().getString(R.string.not_new_title),
                            DSTMBBPlus.getInstance().getResources().getString(R.string.not_new_message)
                                    .replace("|PACAKGE|",
                                            getTitle())
                                    .replace("|TEL|",
                                            DSTMBBPlus.getAccount(getAccountID()).getTelNo())
                                    .replace("|EXPIRE|",
                                            getUsagePeriodEnd())
                    );
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if a lookup or notification call
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void buildNotification(String notificationTitle, String notificationMessage) {
        // The global switch is checked first; a threshold-specific setting then overrides it for
        // 50, 75 and 90, while other warning values keep the global result. Anything other than
        // "true", ignoring case, disables sending.
        boolean sendNoti = Boolean.parseBoolean(DSTMBBPlus.getSystemValue("display_notifications"));
        if (sendNoti) {
            switch (getWarningPercentage()) {
                case 50:
                    sendNoti = Boolean.parseBoolean(DSTMBBPlus.getSystemValue("noti_50"));
                    break;
                case 75:
                    sendNoti = Boolean.parseBoolean(DSTMBBPlus.getSystemValue("noti_75"));
                    break;
                case 90:
                    sendNoti = Boolean.parseBoolean(DSTMBBPlus.getSystemValue("noti_90"));
                    break;
            }
        }

        if (sendNoti) {
            String notificationAddtlMessage = "";
            // Messages over 45 characters are split, with the first 45 in the content text and the
            // rest in the sub text, so a 60-character message becomes 45 plus 15.
            if (notificationMessage.length() > 45) {
                notificationAddtlMessage = notificationMessage.substring(45);
                notificationMessage = notificationMessage.substring(0, 45);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DSTMBBPlus.getInstance());
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setContentTitle(notificationTitle);
            mBuilder.setContentText(notificationMessage);
            mBuilder.setSubText(notificationAddtlMessage);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setLights(Color.RED, 500, 500);

            // Tapping opens MainActivity with its declared parent stack behind it;
            // FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and replaces its
            // extras.
            Intent resultIntent = new Intent(DSTMBBPlus.getInstance(), MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(DSTMBBPlus.getInstance());
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) DSTMBBPlus.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder.setAutoCancel(true);
            // The ID is offset by the account, so each account keeps one notification slot and a
            // newer warning for the same account replaces the earlier one.
            mNotificationManager.notify(ApplicationConstants.NOTI_BANDWIDTH_ID + getAccountID(), mBuilder.build());
        }
    }
}
