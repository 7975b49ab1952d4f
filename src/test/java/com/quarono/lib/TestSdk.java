package com.quarono.lib;

import android.app.Application;

import com.google.gson.Gson;
import com.quarono.lib.config.ChottuConfig;
import com.quarono.lib.internal.obf.SdkStorage;
import com.quarono.stubs.PlayStoreReferrerService;

import java.net.InetAddress;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A server at the SDK's address, and the SDK started on it as an app starts it. */
public final class TestSdk {
    private TestSdk() {}

    public static MockWebServer startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // Binds to the port in BASE_URL, on loopback, so the SDK's fixed address reaches this
        // server. Only one server can hold that port at a time.
        server.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(ChottuConfig.BASE_URL).port());
        return server;
    }

    /** The JSON body of a request the SDK sent. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> body(RecordedRequest request) {
        // Gson parses JSON numbers in a raw Map as Double, so 3 comes back as 3.0.
        return new Gson().fromJson(request.getBody().readUtf8(), Map.class);
    }

    /**
     * Calls init with the install referrer given (null: no store on the device), answers the
     * device id request with uuid, and waits until the SDK has stored it. Returns that request.
     */
    public static RecordedRequest init(MockWebServer server, Application app, String referrer, String uuid)
            throws Exception {
        if (referrer == null) System.clearProperty("install.referrer");
        else System.setProperty("install.referrer", referrer);
        PlayStoreReferrerService.install(app);
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\",\"uuid\":\"" + uuid + "\"}"));
        QuaroNo.init(app, "key-1");
        // Blocks until the SDK sends its device id request.
        RecordedRequest request = server.takeRequest();
        // Polls for up to 2 s (100 × 20 ms) and returns even if the id never arrives, leaving the
        // caller's asserts to fail.
        for (int i = 0; i < 100 && !uuid.equals(SdkStorage.getDeviceId(app)); i++) Thread.sleep(20);
        return request;
    }
}
