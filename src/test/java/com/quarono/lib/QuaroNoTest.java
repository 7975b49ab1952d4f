/*
 * Tests init and DynamicLink.Builder.build against a MockWebServer bound to the SDK's base
 * address, checking both the JSON the SDK sends and what it stores. TestSdk.init answers and takes
 * the device id request itself, so a test queues its own answers after it, and takeRequest then
 * returns the test's request. The install.referrer property picks the referrer the device reports.
 */
package com.quarono.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.quarono.lib.internal.obf.SdkStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class QuaroNoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before public void setUp() throws Exception {
        server = TestSdk.startServer();
    }

    @After public void tearDown() throws Exception {
        // startServer binds the same fixed port every time, so this server must be shut down
        // before the next test's setUp can bind it.
        server.shutdown();
        System.clearProperty("install.referrer");
    }

    @Test public void initSendsReferrerCidAndStoresDeviceId() throws Exception {
        // The referrer's cid, abc, is what init is expected to send as ref_id, and key-1 is the
        // key that TestSdk.init passes.
        RecordedRequest request = TestSdk.init(server, app, "utm_source=x&cid=abc", "uuid-1");

        assertEquals("/app/api/v1/retrieveDeviceId", request.getPath());
        Map<String, Object> body = TestSdk.body(request);
        assertEquals("abc", body.get("ref_id"));
        assertEquals("key-1", body.get("api_key"));
        assertEquals("uuid-1", SdkStorage.getDeviceId(app));
        assertTrue(QuaroNo.isInitialized());
    }

    @Test public void referrerWithoutCidOrMalformedOrAbsent() throws Exception {
        // No store on the device first: once installed, it stays for the rest of the test.
        assertFalse(TestSdk.body(TestSdk.init(server, app, null, "uuid-2")).containsKey("ref_id"));
        // A referrer without cid still sends ref_id, as an empty string rather than leaving it
        // out.
        assertEquals("", TestSdk.body(TestSdk.init(server, app, "utm_source=x", "uuid-3")).get("ref_id"));
        // The pair without = is expected to spoil the whole referrer, so the cid before it is not
        // sent either.
        assertEquals("", TestSdk.body(TestSdk.init(server, app, "cid=abc&broken", "uuid-4")).get("ref_id"));
    }

    /**
     * Both listeners complete the same future, so it holds either the link or the exception, and
     * the caller tells them apart by type. A task that has already ended calls the listener at
     * once.
     */
    private static <T> CompletableFuture<Object> outcome(QuaroNo.QuaroNoTask<T> task) {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        task.addOnSuccessListener(outcome::complete).addOnFailureListener(outcome::complete);
        return outcome;
    }

    @Test public void buildCreatesShortLink() throws Exception {
        TestSdk.init(server, app, null, "uuid-5");
        // This is queued after TestSdk.init has used up its own answer, so it answers the
        // create_link call.
        server.enqueue(new MockResponse().setBody("{\"short_url\":\"https://go.example/sale\"}"));

        Object link = outcome(new DynamicLink.Builder(app)
                .setLink(Uri.parse("https://shop.example/p/1"))
                .setDomain("go.example")
                .setUtmSource("mail")
                .build()).get(5, TimeUnit.SECONDS);

        assertEquals(Uri.parse("https://go.example/sale"), ((DynamicLink) link).getUri());
        assertEquals(Uri.parse("https://shop.example/p/1"), ((DynamicLink) link).getLongUri());
        RecordedRequest request = server.takeRequest();
        assertEquals("/app/api/v1/create_link", request.getPath());
        Map<String, Object> body = TestSdk.body(request);
        assertEquals("https://shop.example/p/1", body.get("destination_url"));
        assertEquals("go.example", body.get("domain"));
        assertEquals("mail", body.get("utm_source"));
        assertEquals("uuid-5", body.get("device_id"));
    }

    @Test public void buildFailsOnEmptyDomainAndOnServerError() throws Exception {
        TestSdk.init(server, app, null, "uuid-6");
        DynamicLink.Builder builder = new DynamicLink.Builder(app).setLink(Uri.parse("https://shop.example/p/1"));

        // getNow works here only because the empty domain fails the task before build returns. Had
        // the call gone to the server, the future would still be empty and give null.
        Object error = outcome(builder.setDomain("").build()).getNow(null);
        assertTrue(error instanceof IllegalArgumentException);
        // The one request counted is init's, so the rejected build sent nothing.
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(409).setBody("{\"message\":\"path taken\"}"));
        error = outcome(builder.setDomain("go.example").build()).get(5, TimeUnit.SECONDS);
        assertTrue(((Exception) error).getMessage().contains("path taken"));
    }
}
