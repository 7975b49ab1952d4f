/*
 * Drives the SDK once from init to an event flush and prints each result instead of asserting it.
 * Init comes first and is polled for, because the later calls send the device id it stores; the
 * link lookups then use the short link that the build returned.
 */
package com.quarono.lib;

import android.app.Application;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarono.lib.internal.obf.SdkStorage;
import com.quarono.lib.network.ChottuApiClient;
import com.quarono.lib.queue.EventQueue;
import com.quarono.stubs.PlayStoreReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK, run under Robolectric against the API stand-in (see README).
 * The install referrer's cid names the path of the link made here, so the deferred link and the
 * attribution find it. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        PlayStoreReferrerService.install(app);

        QuaroNo.init(app, "example-key");
        // Polls at most 50 times, 100 ms apart, so it gives up after about five seconds, and the
        // run goes on even if no id came.
        for (int i = 0; i < 50 && !QuaroNo.isInitialized(); i++) Thread.sleep(100);
        System.out.println("initialized: " + QuaroNo.isInitialized() + ", device id " + SdkStorage.getDeviceId(app));

        // The task's listeners may run on another thread, so a future carries the link or the
        // error back to this one.
        CompletableFuture<DynamicLink> made = new CompletableFuture<>();
        new DynamicLink.Builder(app)
                .setLink(Uri.parse("https://shop.example/spring"))
                .setDomain("go.example")
                .setSelectedPath("spring-sale")
                .setLinkName("Spring sale")
                .setUtmSource("newsletter")
                .setUtmCampaign("spring")
                .build()
                .addOnSuccessListener(made::complete)
                .addOnFailureListener(made::completeExceptionally);
        // A failed build makes this throw an ExecutionException, and no answer within ten seconds
        // throws a TimeoutException.
        DynamicLink link = made.get(10, TimeUnit.SECONDS);
        System.out.println("short link: " + link.getUri() + " -> " + link.getLongUri());

        System.out.println("resolved: " + gson.toJson(ChottuApiClient.resolveLink(app, link.getUri())));
        // A null link asks for this device's deferred link instead of resolving a given one.
        System.out.println("deferred link: " + gson.toJson(ChottuApiClient.resolveLink(app, null)));
        System.out.println("attribution: " + gson.toJson(ChottuApiClient.fetchAttribution(app)));
        ChottuApiClient.sendDevicePing(app);
        System.out.println("ping sent");

        EventQueue events = new EventQueue(app);
        events.start();
        events.enqueue(Map.of("name", "app_open"));
        events.enqueue(Map.of("name", "purchase", "value", 19.99));
        System.out.println("events queued: " + events.size());
        events.flush();
        System.out.println("events left after flush: " + events.size());
    }
}
