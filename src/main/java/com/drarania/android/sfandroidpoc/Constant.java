/*
 * Holds app-wide compile-time values: server endpoints and the VPN port, timeouts in milliseconds
 * and retry limits, log file settings, broadcast action names and intent extra keys, JSON field
 * names in a nested class, and an enum of analytics event types with their labels.
 * ConnectionManager reads the VPN port, the connection timeout and the retry limit from here. All
 * fields are static final, so nothing here changes at run time.
 */
package com.drarania.android.sfandroidpoc;

public class Constant {
    public static final String SF_PLATFORM = "androidv2";

    /**
     * A compile-time constant, so any code that branches on it is fixed when compiled.
     */
    public static final boolean ISDEVELOPERMODE = false;

    /**
     * ==================OpenVPN==================================================
     **/
    public static final String OPENVPN_DEFAULT_URL = "vpn.example";
    /**
     * Port that ConnectionManager's UDP probe targets on the chosen server.
     */
    public static final int OPENVPN_PORT = 443;

    /**
     * ==================Account API================================================
     **/

    public static final String REGISTER_URL = "https://backend.example/";
    /**
     * Except IP_CHECK_URL, every endpoint in this block uses https.
     */
    public static final String RETRIVE_CERTIFICATE_URL = "https://backend.example/v2/device/authconfig.php";
    public static final String STATUS_URL = "https://backend.example/v2/account/state.php";
    public static final String DEVICE_LOCATION_URL = "https://backend.example/v2/device/location/";
    public static final String DEVICE_LOCATIONSET_URL = "https://backend.example/v2/device/location/setlocation.php";
    public static final String DEVICE_IP_URL = "https://backend.example/v2/device/ip.php";
    public static final String EVENT_URL = "https://backend.example/v2/analytics/raise.php";
    public static final String MANAGEMENT_URL = "https://portal.example";
    public static final String WV_STARTPAIRING_BASE_URL = "https://portal.example/pair?pt=";
    public static final String REGISTER_UUID_URL = "https://backend.example/v2/device/register.php";
    public static final String RECIEPT_URL = "https://backend.example/v2/subscription/subscribe-play.php";
    public static final String STARTPAIR_URL = "https://backend.example/v2/device/startpairing.php";
    public static final String REGISTER_ACCOUNT_URL = "https://backend.example/v2/account/register.php";
    public static final String STATISTIC_URL = "https://backend.example/v2/device/statistics.php";
    public static final String CHECK_ALREADY_TRIAL_URL = "https://backend.example/v2/device/update.php";
    public static final String LOGIN_DEVICE_URL = "https://backend.example/v2/account/logindevice.php";
    public static final String IP_CHECK_URL = "http://ipcheck.example/ip.php";

    public static final String PROFILE_NAME = "Drarania";
    public static final String SF_LOG_FILE_NAME = "drarania_logs.txt";
    public static final String SF_BEGIN_SESSION_KEY = "===>>> SESSION <<<==";

    /**
     * Durations in this block are milliseconds written as products; for example 2 * 60 * 1000 is
     * 120000 ms.
     */
    public static final int HTTP_TIMEOUT = 10 * 1000;                        // 10 seconds.
    public static final int CONTENT_LENGTH = 0;
    public static final int GET_STATUS_TIMEOUT = 2 * 60 * 1000;            // 2 mins.
    public static final int SF_LOGS_SESSION_NUM = 3;
    public static final int SF_LOG_WRITE_TO_FILE_SIZE = 100;
    public static final int GET_STATISTIC_TIMEOUT = 2 * 60 * 1000;        // 2 mins.
    /**
     * ConnectionManager allows this many startOpenVpnThread attempts before its timeout task turns
     * auto-connect off: the fifth attempt's timeout sees a count of 5, which is not below 5, and
     * gives up.
     */
    public static final int CONNECTION_ESTABLISH_RETRY_COUNT = 5;        // retry 5 times
    /**
     * Delay before ConnectionManager's timeout task tears down an attempt whose timer was not
     * cancelled: 60 * 1000 = 60000 ms.
     */
    public static final int CONNECTION_ESTABLISH_TIMEOUT = 60 * 1000;        // 1 minute
    public static final int REGISTER_RETRY_TIMEOUT = 10 * 1000;

    // notification
    public static final int NOTIFICATION_ID = 1;


    public static final String CONNECTED = "CONNECTED";
    public static final String NOPROCESS = "NOPROCESS";

    public static final String AUTH = "AUTH";
    public static final String RESOLVE = "RESOLVE";
    public static final String FATAL = "FATAL";

    public static final Integer SUPPORT_DESCRIPTION_MINIMUM = 50;
    public static final String SUPPORT_URL = "https://backend.example/v2/support/client/report.php";
    public static final String SUPPORT_TOPICS_URL = "https://backend.example/v2/support/client/topics.php";

    /**
     * Custom broadcast action names use the app package as a prefix, the usual Android convention
     * for keeping them distinct from other apps' actions.
     */
    public static final String ACTION_SHOW_MSG = "com.drarania.android.intent.action.SHOW_MSG";
    public static final String ACTION_HIDE_MSG = "com.drarania.android.intent.action.HIDE_MSG";
    public static final String ACTION_NETWORK_CHANGE = "com.drarania.android.intent.action.NETWORK_CHANGE";
    public static final String ACTION_RELOAD_STATISTIC = "com.drarania.android.intent.action.RELOAD_STATISTIC";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_ENABLE = "isEnable";

    /**
     * A non-static inner class, but its members are compile-time constants, so
     * Constant.JSONConstants.X is read without any instance.
     */
    public class JSONConstants {
        public static final String USER_NAME = "user";
        public static final String PASSWORD = "password";
        public static final String USER_PASSWORD = "user_password";
        public static final String DEV = "dev";
        public static final String ERROR = "error";
        public static final String ERROR_TEXT = "errortext";
        public static final String RECIEPT = "receipt";
        public static final String KEY = "key";
        public static final String SUBSCRIPTION_TYPE = "subscription_type";
        public static final String CONNECTIONTYPE = "connection_type";
        public static final String PRODUCT_ID = "product_id";
        public static final String PROMOTION_ID = "promotion_id";
        public static final String PLATFORM = "platform";
        public static final String DEVICE_PASSWORD = "device_password";
        public static final String EMAIL = "email";
        public static final String VPNONLY = "vpn_only";
        public static final String SUCCESS = "success";
        public static final String ID = "id";
        public static final String DAYS = "days";
        public static final String EXPIRATION_OFFSET = "expiration_offset";
        public static final String DATE = "date";
        public static final String TIMEZONE_TYPE = "timezone_type";
        public static final String TIMEZONE = "timezone";
        public static final String MSG = "msg";
        public static final String BANDWIDTH = "bandwidth";
        public static final String TLS = "tls";
        public static final String CERTIFICATE = "certificate";
        public static final String IP = "ip";
        public static final String CREATED = "created";
        public static final String GENDATE = "gendate";
        public static final String CNAME = "cname";
        public static final String SHORTNAME = "shortname";
        public static final String DESCRIPTION = "description";
        public static final String COUNTRYCODE = "country_code";
        public static final String VERSION = "version";
        public static final String DAYS_REMANING = "days_remaining";
        public static final String AUTH = "auth";
        public static final String REDIRECTHTTPS = "redirect_https";
        public static final String CITY = "city";
        public static final String LOCATION = "location";
        public static final String NAME = "name";
        public static final String CRUNCHED = "crunched";
        public static final String SUBJECT = "subject";
        public static final String EVENT = "event";
        public static final String TOKEN = "token";
        public static final String OPTIONS = "options";
        public static final String EXPIRATION = "expiration";
        public static final String IS_PAIRED = "is_paired";
        public static final String IS_TRIAL_EXPIRED = "is_trial_expired";
        public static final String SELECTABLE = "selectable";
        /**
         * Unlike the others, this is an HTTP header name rather than a JSON key.
         */
        public static final String HTTP_USER_AGENT = "User-Agent";
    }

    /**
     * Each constant carries a lowercase, hyphenated label; toString returns that label, while the
     * inherited name() still returns the identifier, so ENABLED.name() is "ENABLED" and
     * ENABLED.toString() is "enabled".
     */
    public enum EventType {
        APP_LAUNCH("app-launch"),
        APP_EXIT("app-exit"),
        CONNECTION_START("start-connect"),
        CONNECTION_ERROR("connection-error"),
        ENABLED("enabled"),
        DISABLED("disabled");

        private final String name;

        EventType(String s) {
            name = s;
        }

        /**
         * Compares against the label, not the identifier, and returns false for null:
         * CONNECTION_START.equalsName("start-connect") is true, while
         * equalsName("CONNECTION_START") is false.
         */
        public boolean equalsName(String otherName) {
            return otherName == null ? false
                    : name.equals(otherName);
        }

        public String toString() {
            return name;
        }
    }
}
