/*
 * Builds the SDK's JSON POST requests to the backend API and turns the replies into small response
 * objects. Every call reads the API key from the shared preferences file named by ChottuConfig,
 * and most also read a device ID; each then fills a HashMap payload, serializes it with the shared
 * Gson instance and posts it to a path under BASE_URL through the shared OkHttpClient. That
 * client's interceptor stamps the current userAgent on each request. All calls use execute(), so
 * they block the calling thread until the server answers, and Android forbids that on the main
 * thread. Failures surface differently per method: silence, null, a plain IOException or an
 * HTTPException carrying the status code.
 */
package com.quarono.lib.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quarono.lib.config.ChottuConfig;
import com.quarono.lib.internal.obf.SdkStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ChottuApiClient { // Abstract class with static methods

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * BASE_URL ends with a slash, so each method appends a bare endpoint path such as
     * "device_ping" or "events/batch".
     */
    private static final String BASE_URL = ChottuConfig.BASE_URL + "/app/api/v1/";
    /**
     * One client is shared by every request so OkHttp can reuse its connection pool and threads;
     * the interceptor is the single place the User-Agent header is set.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
                                                .addInterceptor(new Interceptor() {
                                                    @Override
                                                    public Response intercept(Chain chain) throws IOException {
                                                        Request originalRequest = chain.request();
                                                        // header() replaces any User-Agent already on the
                                                        // request rather than adding a second one, and
                                                        // userAgent is read at send time, so a later
                                                        // assignment applies to later requests.
                                                        Request requestWithUserAgent = originalRequest.newBuilder()
                                                            .header("User-Agent", userAgent)
                                                            .build();
                                                        return chain.proceed(requestWithUserAgent);
                                                    }
                                                })
                                                .build();
    /**
     * Sent as lib_version, as sdk_version and inside the default User-Agent string.
     */
    private static final String sdkVersion = "1.2.0";
    public static final Gson gson = new Gson();

    /**
     * Default value until other code assigns the field; volatile makes an assignment on one thread
     * visible to requests sent from another.
     */
    public static volatile String userAgent = "unknown/unknown (Android " + sanitizeHeaderValue(Build.VERSION.RELEASE) + "; QuaroNo/" + sdkVersion + ")";

    /**
     * Trims to 64 characters and replaces each character outside printable ASCII (0x20 to 0x7E)
     * with an underscore, so the result is always usable as a header value; for example "Ünï 12\n"
     * becomes "_n_ 12_", and null or empty input gives "unknown".
     */
    public static String sanitizeHeaderValue(String value) {
        try {
            if (value == null || value.isEmpty()) return "unknown";
            int len = Math.min(value.length(), 64);
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                char c = value.charAt(i);
                if (c < 0x20 || c > 0x7E) {
                    c = '_';
                }
                sb.append(c);
            }
            return sb.length() == 0 ? "unknown" : sb.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Reports the device and app to the server as a fire-and-forget call: it returns silently when
     * the device ID or API key is missing and swallows network errors and HTTP failures, so
     * callers learn nothing of the outcome.
     */
    public static void sendDevicePing(Context context) {
        String deviceId = SdkStorage.getDeviceId(context);
        String apiKey = context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE).getString(ChottuConfig.KEY_API_KEY, null);

        if (deviceId == null) {
            return; // No device ID available, skip ping
        }

        if (apiKey == null) {
            return; // No API key available, skip ping
        }

        // Object values let the nested device_info map serialize as a JSON object inside the
        // payload.
        Map<String, Object> payload = new HashMap<>();
        payload.put("api_key", apiKey);
        payload.put("device_id", deviceId);

        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("brand", Build.BRAND);
        deviceInfo.put("product", Build.PRODUCT);
        deviceInfo.put("device", Build.DEVICE);
        payload.put("device_info", deviceInfo);

        payload.put("platform", "android");
        payload.put("lib", "android-sdk");
        payload.put("lib_version", sdkVersion);
        payload.put("sig", SdkStorage.getAppSignatureHash(context));

        String jsonData = gson.toJson(payload);
        RequestBody body = RequestBody.create(jsonData, JSON);

        Request request = new Request.Builder()
                .url(BASE_URL + "device_ping")
                .post(body)
                .build();

        // try-with-resources closes the response on every path; on failure the error body is read
        // and discarded.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                try { 
                    response.body().string();
                } catch (Exception e_body) { 
                    // Ignore body read error
                }
            } else {
                response.body().close(); // Ensure body is closed even for successful empty responses if any.
            }
        } catch (IOException e) {
            // Ping failures are ignored
        }
    }

    /**
     * Returns the parsed reply only when it carries a non-empty short_url; every other outcome,
     * including a missing API key, ends in an IOException.
     */
    public static CreateLinkResponse createLink(Context context, Map<String, Object> linkParameters) throws IOException {
        String apiKey = context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE).getString(ChottuConfig.KEY_API_KEY, null);
        // The device ID here comes straight from preferences under KEY_DEVICE_ID rather than from
        // SdkStorage; when it is absent or empty the request is simply sent without device_id.
        String deviceId = context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE).getString(ChottuConfig.KEY_DEVICE_ID, null);

        if (apiKey == null || apiKey.isEmpty()) {
            throw new IOException("API Key not available. Ensure QuaroNo is initialized and API key is set.");
        }

        // Copying leaves the caller's map untouched, and api_key, sig and device_id are put
        // afterwards, so they overwrite any caller entries with the same keys.
        Map<String, Object> payload = new HashMap<>(linkParameters); // Start with link-specific parameters
        payload.put("api_key", apiKey);
        payload.put("sig", SdkStorage.getAppSignatureHash(context));
        if (deviceId != null && !deviceId.isEmpty()) {
            payload.put("device_id", deviceId);
        }

        String jsonData = gson.toJson(payload);
        RequestBody body = RequestBody.create(jsonData, JSON);

        Request request = new Request.Builder()
                .url(BASE_URL + "create_link")
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            String responseBodyStr = "";
            // string() consumes the body, so it is read once here and the saved text serves both
            // parsing and error messages.
            if (response.body() != null) {
                responseBodyStr = response.body().string();
            }
            if (response.isSuccessful()) {
                if (!responseBodyStr.isEmpty()) {
                    CreateLinkResponse successResponse = gson.fromJson(responseBodyStr, CreateLinkResponse.class);
                    if (successResponse != null && successResponse.short_url != null && !successResponse.short_url.isEmpty()) {
                        return successResponse;
                    } else {
                        throw new IOException("API call to create link succeeded but short_url was missing in response: " + responseBodyStr);
                    }
                } else {
                    throw new IOException("API call to create link succeeded but response body was empty.");
                }
            } else {
                // The IOException thrown inside this try is not a JsonParseException, so it
                // escapes with the server's message; a body that fails to parse, lacks message, or
                // is empty (Gson returns null) falls through to the raw-body message. Example: a
                // 400 with {"message":"bad"} gives "API call to create link failed: 400 - bad".
                try {
                    CreateLinkResponse errorResponse = gson.fromJson(responseBodyStr, CreateLinkResponse.class);
                    if (errorResponse != null && errorResponse.message != null) {
                        throw new IOException("API call to create link failed: " + response.code() + " - " + errorResponse.message);
                    }
                } catch (JsonParseException e_json) { /* Ignore parse errors; fall back to the raw body */ }
                throw new IOException("API call to create link failed: " + response.code() + " - " + responseBodyStr);
            }
        }
    }

    /**
     * Resolves a QuaroNo URL or retrieves a deferred deeplink.
     *
     * @param context  The application context.
     * @param shortUri The universal link URI to resolve. Can be null if attempting to retrieve a deferred deeplink.
     * @return A {@link ResolveLinkResponse} parsed from the server response,
     *         or {@code null} if the API call fails or returns no body.
     * @throws IOException if the device ID or API key is not available.
     */
    public static ResolveLinkResponse resolveLink(Context context, Uri shortUri) throws IOException {
        String deviceId = SdkStorage.getDeviceId(context);
        String apiKey = context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE).getString(ChottuConfig.KEY_API_KEY, null);

        if (deviceId == null || apiKey == null) {
             throw new IOException("Device ID or API Key not available. Ensure QuaroNo is initialized.");
        }

        String endpoint;
        // A null shortUri switches to the deferred-deeplink endpoint; the payload is the same
        // except that short_url is left out.
        if (shortUri != null) {
            endpoint = BASE_URL + "resolve";
        } else {
            endpoint = BASE_URL + "getAnyDeferredDeeplinks";
        }

        Map<String, String> payload = new HashMap<>();
        payload.put("api_key", apiKey);
        // The user agent is sent as a header, not in the body
        payload.put("sig", SdkStorage.getAppSignatureHash(context));
        // This endpoint takes the device ID under device_uuid, where the other endpoints use
        // device_id.
        payload.put("device_uuid", deviceId);

        if (shortUri != null) {
            payload.put("short_url", shortUri.toString());
        }

        String jsonData = gson.toJson(payload);
        RequestBody body = RequestBody.create(jsonData, JSON);

        Request request = new Request.Builder()
                .url(endpoint)
                .post(body)
                .build();

        // Starting from an empty string means that when the call fails nothing is read, and Gson
        // parses the empty string to null, which becomes the return value.
        String responseBodyStr = "";
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                responseBodyStr = response.body().string();
            } else {
                String errorBody = "";
                try {
                    errorBody = response.body().string();
                } catch (Exception e_body) {
                    // Ignore body read error
                }
                // The catch below catches this exception too and only prints it, so a non-success
                // status also ends in a null return; the only IOException that leaves this method
                // is the missing ID or key one.
                throw new IOException("API call failed for endpoint " + endpoint + ": " + response + " - Body: " + errorBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parsing runs outside the try, so a body that is not valid JSON throws Gson's unchecked
        // JsonSyntaxException to the caller.
        return gson.fromJson(responseBodyStr, ResolveLinkResponse.class);

    }

    /**
     * Sends the device ID and device signals to the server to match a deferred install attribution.
     */
    public static AttributionResponse fetchAttribution(Context context) throws IOException {
        String deviceId = SdkStorage.getDeviceId(context);
        String apiKey = context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE).getString(ChottuConfig.KEY_API_KEY, null);

        if (deviceId == null || apiKey == null) {
            throw new IOException("Device ID or API Key not available.");
        }

        Map<String, String> payload = new HashMap<>();
        payload.put("device_id", deviceId);
        payload.put("api_key", apiKey);
        payload.put("platform", "android");
        payload.put("device_model", Build.MODEL);
        payload.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        try {
            // versionName may be null; Gson leaves null map values out of the JSON by default, so
            // app_version would then be absent.
            payload.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            payload.put("app_version", "unknown");
        }

        String jsonData = gson.toJson(payload);
        RequestBody body = RequestBody.create(jsonData, JSON);

        Request request = new Request.Builder()
                .url(BASE_URL + "attribution")
                .post(body)
                .build();

        // A non-success status throws with its code and body; on success an empty body parses to
        // null, so callers must handle a null AttributionResponse.
        try (Response response = client.newCall(request).execute()) {
            String responseBodyStr = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("Attribution API failed: " + response.code() + " - " + responseBodyStr);
            }
            return gson.fromJson(responseBodyStr, AttributionResponse.class);
        }
    }

    /**
     * Sends a list of event objects to the server in a single batch.
     */
    public static void sendBatchEvents(Context context, List<Map<String, Object>> batch) throws IOException {
        String deviceId = SdkStorage.getDeviceId(context);
        String apiKey = context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE).getString(ChottuConfig.KEY_API_KEY, null);

        if (deviceId == null || apiKey == null) {
            throw new IOException("Device ID or API Key not available.");
        }

        Map<String, Object> payload = new HashMap<>();
        payload.put("device_id", deviceId);
        payload.put("api_key", apiKey);
        // The caller's list is serialized as a JSON array of event objects under batch.
        payload.put("batch", batch);

        String jsonData = gson.toJson(payload);
        RequestBody body = RequestBody.create(jsonData, JSON);

        Request request = new Request.Builder()
                .url(BASE_URL + "events/batch")
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            String responseBodyStr = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                // HTTPException keeps the status code, so callers can branch on is4xx() or
                // is5xx().
                throw new HTTPException(response.code(), responseBodyStr);
            }
            // A body that is not valid JSON for BatchResponse throws Gson's unchecked
            // JsonSyntaxException, which propagates to the caller.
            gson.fromJson(responseBodyStr, BatchResponse.class);
        }
    }

    /**
     * Sends device, screen, locale and app signals together with refId and returns the uuid the
     * server assigns; it needs no stored device ID, and every failure, whether missing key, HTTP
     * error, network error or bad body, returns null.
     */
    public static String retrieveDeviceId(Context context, String refId) {
        String apiKey = context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE).getString(ChottuConfig.KEY_API_KEY, null);

        if (apiKey == null || apiKey.isEmpty()) {
            return null;
        }

        Map<String, Object> dataPayload = new HashMap<>();
        dataPayload.put("os", "Android");
        dataPayload.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        dataPayload.put("device_manufacturer", Build.MANUFACTURER);
        dataPayload.put("device_model", Build.MODEL);
        dataPayload.put("device_brand", Build.BRAND);
        dataPayload.put("platform", "android");
        dataPayload.put("sig", SdkStorage.getAppSignatureHash(context));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            try {
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                dataPayload.put("screen_w_raw", displayMetrics.widthPixels);
                dataPayload.put("screen_h_raw", displayMetrics.heightPixels);
                // Dividing by density converts pixels to dp and the cast truncates: 1080 px at
                // density 2.75 gives 392.
                dataPayload.put("screen_w", (int)(displayMetrics.widthPixels / displayMetrics.density));
                dataPayload.put("screen_h", (int)(displayMetrics.heightPixels / displayMetrics.density));
                dataPayload.put("screen_den", displayMetrics.density);
            } catch (Exception e) { 
                // Only the dp sizes get fallbacks; raw sizes and density put before the failure
                // stay in the payload, and those not yet put are left out.
                dataPayload.put("screen_w", 0); // default value
                dataPayload.put("screen_h", 0); // default value
            }
        } else {
             dataPayload.put("screen_w", 0); // default value
             dataPayload.put("screen_h", 0); // default value
        }

        // Values look like "en-US" and "Europe/Berlin"; both reflect the device defaults at call
        // time.
        dataPayload.put("locale_lang", Locale.getDefault().toLanguageTag());
        dataPayload.put("locale_timezone", TimeZone.getDefault().getID());

        try {
            dataPayload.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            dataPayload.put("app_version", "unknown");
        }
        dataPayload.put("app_id", context.getPackageName());
        dataPayload.put("sdk_version", sdkVersion); 

        Map<String, Object> finalPayload = new HashMap<>();
        finalPayload.put("api_key", apiKey);
        // A null refId is left out of the JSON by Gson's default null handling.
        finalPayload.put("ref_id", refId);
        finalPayload.put("data", dataPayload);

        String jsonData = gson.toJson(finalPayload);
        RequestBody body = RequestBody.create(jsonData, JSON);

        Request request = new Request.Builder()
                .url(BASE_URL + "retrieveDeviceId")
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            String responseBodyStr = "";
            if (response.body() != null) {
                responseBodyStr = response.body().string();
            }
            if (response.isSuccessful()) {
                if (!responseBodyStr.isEmpty()) {
                    RetrieveDeviceIdResponse responseDto = gson.fromJson(responseBodyStr, RetrieveDeviceIdResponse.class);
                    if (responseDto != null && responseDto.uuid != null && !responseDto.uuid.isEmpty()) {
                        return responseDto.uuid;
                    } else {
                        return null; 
                    }
                } else {
                    return null; 
                }
            } else {
                return null; 
            }
        } catch (IOException e) {
            return null; 
        } catch (Exception e) { 
            return null; 
        }
    }

    /**
     * Gson fills these fields by matching JSON keys to the field names as written; keys the server
     * omits leave false or null.
     */
    public static class AttributionResponse {
        public boolean match_found;
        public String match_type;
        public String install_id;
        public String clicked_short_url;
        public String short_url;
        public String destination_url;
        public String destination_with_utm;
        public String utm_source;
        public String utm_medium;
        public String utm_campaign;
        public String utm_term;
        public String utm_content;
        public String attribution_type;
    }

    public static class BatchResponse {
        public String status;
        public int processed;
        public List<Map<String, Object>> errors;
    }

    /**
     * message is read on the error path of createLink to build the exception text.
     */
    public static class CreateLinkResponse {
        public String short_url;
        public String link_name;
        public String destination_url;
        public String message; // For success or error message from server
    }

    public static class GenericResponse {
        public String status;
        public String message;
    }

    /**
     * The message combines code and body, for example "HTTP 503: busy", while the fields keep both
     * parts for callers.
     */
    public static class HTTPException extends IOException {
        public final int responseCode;
        public final String responseBody;

        public HTTPException(int responseCode, String responseBody) {
            super("HTTP " + responseCode + ": " + responseBody);
            this.responseCode = responseCode;
            this.responseBody = responseBody;
        }

        /**
         * A 404 makes is4xx() true; a status outside 400 to 599 makes both methods false.
         */
        public boolean is4xx() { return responseCode >= 400 && responseCode < 500; }
        public boolean is5xx() { return responseCode >= 500 && responseCode < 600; }
    }

    public static class ResolveLinkResponse {
        public String short_url;
        public String destination_url;
        public String clicked_short_url;
    }

    /**
     * retrieveDeviceId accepts the reply only when uuid is non-null and non-empty; status is
     * parsed but not checked there.
     */
    public static class RetrieveDeviceIdResponse {
        public String status;
        public String uuid;

    }
}
