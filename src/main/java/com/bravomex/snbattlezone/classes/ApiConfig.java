/*
 * Holds the server endpoint addresses and a few app-wide constants as public static finals that
 * other classes read directly. Most endpoints are joined at class initialisation from BASE_DOMAIN
 * plus the "api/" path, and the static pages from BASE_DOMAIN alone. resolveImageUrl turns
 * relative upload paths into full addresses on that same domain.
 */
package com.bravomex.snbattlezone.classes;

/**
 * Every API endpoint is built from BASE_DOMAIN, so changing that one value moves all API calls.
 * BASE_DOMAIN is read from the JVM system property "snbattlezone.base_domain" when it is set.
 */
public class ApiConfig {
    /**
     * System.getProperty runs at class initialisation, so these fields are set in declaration
     * order. BASE_URL and everything built from it must stay below this line, or they would read
     * null and begin with "null". The value must end with "/", because paths are appended without
     * a separator.
     */
    public static final String BASE_DOMAIN   = System.getProperty("snbattlezone.base_domain", "https://arena-host.example/");
    /**
     * This is a fixed literal and does not follow the system property.
     */
    public static final String APP_URL   = "https://arena-host.example/";
    public static final String BASE_URL       = BASE_DOMAIN + "api/";
    public static final String LOGIN_URL      = BASE_URL + "login.php";
    public static final String REGISTER_URL   = BASE_URL + "register.php";
    public static final String GOOGLE_LOGIN_URL = BASE_URL + "google_login.php";
    public static final String GET_SLIDERS_URL    = BASE_URL + "get_sliders.php";
    public static final String GET_APP_DETAILS_URL = BASE_URL + "get_app_details.php";
    public static final String GET_CATEGORIES_URL = BASE_URL + "get_categories.php";
    public static final String GET_WALLET_DATA_URL = BASE_URL + "get_wallet_data.php";
    public static final String GET_WITHDRAWAL_HISTORY_URL = BASE_URL + "get_withdrawal_history.php";
    public static final String REQUEST_WITHDRAWAL_URL = BASE_URL + "request_withdrawal.php";
    public static final String VERIFY_SESSION_URL = BASE_URL + "verify_session.php";
    public static final String GET_TOURNAMENTS_URL      = BASE_URL + "get_tournaments.php";
    public static final String GET_TOURNAMENT_DETAILS_URL = BASE_URL + "get_tournament_details.php";
    public static final String JOIN_TOURNAMENT_URL    = BASE_URL + "join_tournament.php";
    public static final String GET_MATCH_ROOM_URL          = BASE_URL + "get_match_room.php";
    public static final String GET_MATCH_RESULTS_URL       = BASE_URL + "get_match_results.php";
    public static final String GET_MATCH_SLOTS_URL         = BASE_URL + "get_match_slots.php";
    public static final String GET_LEADERBOARD_URL         = BASE_URL + "get_leaderboard.php";
    public static final String GET_PROMO_HISTORY_URL       = BASE_URL + "get_promo_history.php";
    public static final String GET_PROFILE_URL             = BASE_URL + "get_profile.php";
    public static final String GET_PROFILE_FULL_URL         = BASE_URL + "get_profile_full.php";
    public static final String UPDATE_PROFILE_URL          = BASE_URL + "update_profile.php";
    public static final String GET_CHECKIN_STATUS_URL      = BASE_URL + "get_checkin_status.php";
    public static final String CLAIM_CHECKIN_REWARD_URL= BASE_URL + "claim_checkin_reward.php";
    public static final String SUBMIT_SUPPORT_TICKET_URL= BASE_URL + "submit_support_ticket.php";
    public static final String GET_MATCH_HISTORY_URL      = BASE_URL + "get_match_history.php";
    public static final String GET_TRANSACTIONS_URL         = BASE_URL + "get_transactions.php";
    public static final String GET_AD_STATUS_URL           = BASE_URL + "get_ad_status.php";
    public static final String WATCH_AD_REWARD_URL     = BASE_URL + "watch_ad_reward.php";
    public static final String REDEEM_PROMO_CODE_URL   = BASE_URL + "redeem_promo_code.php";

    // Currency
    public static final String CURRENCY_SYMBOL = "₹";

    // OneSignal
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    // Deposit APIs
    public static final String CREATE_DEPOSIT_ORDER_URL = BASE_URL + "create_deposit_order.php";
    public static final String CONFIRM_DEPOSIT_URL      = BASE_URL + "confirm_deposit.php";

    // App identity
    public static final String APP_NAME              = "SN BATTLE ZONE";

    // Offerwalls
    public static final String OFFERWALLS_URL = "https://timewall.io/users/login?oid=YOUR_OFFERWALL_ID&uid=" ;

    // Static pages
    public static final String PRIVACY_POLICY_URL = BASE_DOMAIN + "page.php?page=privacy-policy";
    public static final String TERMS_CONDITIONS_URL    = BASE_DOMAIN + "page.php?page=terms";

    // Social links, support settings and other app data
    public static final String GET_SOCIAL_LINKS_URL        = BASE_URL + "get_social_links.php";
    public static final String GET_SUPPORT_SETTINGS_URL    = BASE_URL + "get_support_settings.php";
    public static final String GET_STATIC_PAGE_URL         = BASE_URL + "get_static_page.php";
    public static final String GET_ANNOUNCEMENTS_URL       = BASE_URL + "get_announcements.php";
    public static final String GET_SETTINGS_URL            = BASE_URL + "get_settings.php";
    public static final String CHECK_UPDATE_URL        = BASE_URL + "check_update.php";

    /**
     * Resolves an uploaded image path (e.g. "../../uploads/sliders/img.jpg")
     * to a full URL: https://arena-host.example/uploads/sliders/img.jpg
     */
    public static String resolveImageUrl(String path) {
        // A null or empty path gives an empty string rather than the bare domain.
        if (path == null || path.isEmpty()) return "";
        // startsWith("http") passes both http and https addresses through unchanged.
        if (path.startsWith("http")) return path;
        // strip leading ../ and ./ segments
        String cleaned = path.replaceAll("^(\\.\\./|\\./)+", "");
        return BASE_DOMAIN + cleaned;
    }
}
