package com.quarono.lib.config;

/**
 * Holds configuration constants for the QuaroNo SDK.
 */
public class ChottuConfig {

    // Base URL for the API
    // The system property quarono.base_url points it elsewhere; it is read once per JVM.
    public static final String BASE_URL = System.getProperty("quarono.base_url", "https://api.shortlinks.example");

    // API Endpoints
    public static final String ANALYTICS_ENDPOINT = "/app/api/v1/device_ping";
    /**
     * Endpoint paths are relative to BASE_URL.
     */
    public static final String RESOLVE_LINK_ENDPOINT = "/app/api/v1/resolve";
    public static final String DEFERRED_DEEPLINK_ENDPOINT = "/app/api/v1/getAnyDeferredDeeplinks";
    public static final String CREATE_LINK_ENDPOINT = "/app/api/v1/create_link";
    public static final String RETRIEVE_DEVICE_ID_ENDPOINT = "/app/api/v1/retrieveDeviceId";

    /**
     * SharedPreferences name
     */
    public static final String PREF_NAME = "chottu_prefs";

    /**
     * SharedPreferences keys
     */
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_API_KEY = "api_key";
    /**
     * SdkStorage only ever sets this flag to true and has no method that resets it.
     */
    public static final String KEY_DEFERRED_CHECK_DONE = "deferred_check_done";

    /**
     * Endpoint for attribution
     */
    public static final String ATTRIBUTION_ENDPOINT = "/app/api/v1/attribution";

    /**
     * Endpoint for customer identification
     */
    public static final String IDENTIFY_ENDPOINT = "/app/api/v1/identify";

    /**
     * Endpoint for signup tracking
     */
    public static final String TRACK_SIGNUP_ENDPOINT = "/app/api/v1/track_signup";

    /**
     * Endpoint for conversion tracking
     */
    public static final String TRACK_CONVERSION_ENDPOINT = "/app/api/v1/track_conversion";

    /**
     * Endpoint for custom event tracking
     */
    public static final String TRACK_EVENT_ENDPOINT = "/app/api/v1/track_event";

    /**
     * Endpoint for batch event submission
     */
    public static final String BATCH_EVENTS_ENDPOINT = "/app/api/v1/events/batch";

    /**
     * Customer ID SharedPreferences key
     */
    public static final String KEY_CUSTOMER_ID = "customer_id";

    /**
     * Opt-out SharedPreferences key
     */
    public static final String KEY_OPT_OUT = "opt_out";

    /**
     * Attribution tracking SharedPreferences keys
     */
    public static final String KEY_ATTRIBUTION_DONE = "attribution_done";
    public static final String KEY_ATTRIBUTION_DATA = "attribution_data";
    /**
     * Counter read against MAX_ATTRIBUTION_ATTEMPTS. SdkStorage only increments it, starting from
     * 0.
     */
    public static final String KEY_ATTRIBUTION_ATTEMPT_COUNT = "attribution_attempt_count";

    /**
     * Maximum number of attribution retry attempts
     */
    public static final int MAX_ATTRIBUTION_ATTEMPTS = 3;

    /**
     * Debug flag.
     */
    public static final boolean DEBUG = false;
}
