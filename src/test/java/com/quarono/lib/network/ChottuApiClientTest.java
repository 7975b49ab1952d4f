/*
 * Checks each ChottuApiClient call against a MockWebServer: the endpoint and JSON it sends, and
 * how it reads the answer. setUp runs TestSdk.init, so every test starts with device id uuid-c and
 * key key-1 stored and with the init request already taken. That lets sent return the request the
 * test itself caused.
 */
package com.quarono.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.quarono.lib.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ChottuApiClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before public void setUp() throws Exception {
        server = TestSdk.startServer();
        TestSdk.init(server, app, null, "uuid-c");
    }

    @After public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * takeRequest blocks until the next request arrives, and the path check shows which endpoint
     * the call chose.
     */
    private Map<String, Object> sent(String endpoint) throws Exception {
        RecordedRequest request = server.takeRequest();
        assertEquals("/app/api/v1/" + endpoint, request.getPath());
        return TestSdk.body(request);
    }

    @Test public void resolveLinkAnswersKnownAndUnknownLinks() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"short_url\":\"https://go.example/sale\","
                + "\"destination_url\":\"https://shop.example/p/1\",\"clicked_short_url\":\"https://go.example/sale\"}"));
        ChottuApiClient.ResolveLinkResponse link = ChottuApiClient.resolveLink(app, Uri.parse("https://go.example/sale"));

        assertEquals("https://shop.example/p/1", link.destination_url);
        Map<String, Object> body = sent("resolve");
        assertEquals("https://go.example/sale", body.get("short_url"));
        // resolve and getAnyDeferredDeeplinks send the id as device_uuid, while attribution and
        // device_ping send it as device_id.
        assertEquals("uuid-c", body.get("device_uuid"));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"message\":\"unknown link\"}"));
        // A 404 with an error message is expected to give null rather than throw.
        assertNull(ChottuApiClient.resolveLink(app, Uri.parse("https://go.example/none")));
    }

    @Test public void deferredDeeplinkIsAskedForWithoutShortUrl() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"destination_url\":\"https://shop.example/p/1\","
                + "\"clicked_short_url\":\"https://go.example/sale\"}"));
        // A null link switches the call to getAnyDeferredDeeplinks, with no short_url key in the
        // body at all.
        ChottuApiClient.ResolveLinkResponse link = ChottuApiClient.resolveLink(app, null);

        assertEquals("https://go.example/sale", link.clicked_short_url);
        Map<String, Object> body = sent("getAnyDeferredDeeplinks");
        assertEquals("uuid-c", body.get("device_uuid"));
        assertFalse(body.containsKey("short_url"));
    }

    @Test public void fetchAttributionReturnsMatch() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"match_found\":true,\"match_type\":\"referrer\","
                + "\"destination_with_utm\":\"https://shop.example/p/1?utm_source=mail\",\"utm_source\":\"mail\"}"));
        // Each field is read from the JSON key of the same name, here match_found,
        // destination_with_utm and utm_source.
        ChottuApiClient.AttributionResponse attribution = ChottuApiClient.fetchAttribution(app);

        assertTrue(attribution.match_found);
        assertEquals("https://shop.example/p/1?utm_source=mail", attribution.destination_with_utm);
        assertEquals("mail", attribution.utm_source);
        Map<String, Object> body = sent("attribution");
        assertEquals("uuid-c", body.get("device_id"));
        assertEquals("key-1", body.get("api_key"));
    }

    @Test public void devicePingSendsDeviceAndKey() throws Exception {
        // Only the request is checked. The answer is still queued, because MockWebServer otherwise
        // holds the request open waiting for one.
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
        ChottuApiClient.sendDevicePing(app);

        Map<String, Object> body = sent("device_ping");
        assertEquals("uuid-c", body.get("device_id"));
        assertEquals("key-1", body.get("api_key"));
        assertEquals("android", body.get("platform"));
    }
}
