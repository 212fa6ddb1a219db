package com.torrevo.dstmbbplus.general;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * App-wide constants and the enums shared by the screens, the objects and the database.
 */
public class ApplicationConstants {

    public enum AddAccountModes { Add, Update }

    public enum AccountUsageType { Bundle, AddOn }

    public enum AddOnClassType { Addon, Loading, NoData }

    public enum HistoryHeaderClassType { HistoryHeader, Loading, NoData }

    /**
     * Column names of the usage-stats table; last_bandwidth_noti_sent holds the highest of 50/75/90
     * already notified in that usage period.
     */
    public enum UsageStatsTable { _id, account_id, usage_period_start, last_bandwidth_noti_sent }

    /**
     * Base id of the bandwidth warnings; each account posts under this id plus its own id.
     */
    public static final int NOTI_BANDWIDTH_ID = 1000;

    /**
     * Balance USSD code, with '#' written as %23 so that "tel:" + code parses as a URI.
     */
    public static final String BONUS_USSD_CODE = "*124%23";

    /**
     * Refresh intervals offered in the settings, in minutes, ascending; index 1 is the default.
     */
    public static final List<Integer> REFRESH_INTERVALS = Collections.unmodifiableList(Arrays.asList(1, 5, 15, 30, 60, 120, 240));
}
