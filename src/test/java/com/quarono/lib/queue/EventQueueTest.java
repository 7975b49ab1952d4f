/*
 * Tests EventQueue end to end: batch uploads to events/batch, events kept on disk across
 * instances, a flush while another upload waits, which status codes keep a batch, the size limits,
 * and the fallback to memory. Tests open or overwrite the queue file directly, at the path they
 * expect EventQueue to use.
 */
package com.quarono.lib.queue;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.quarono.lib.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    /**
     * Shared by all tests. MockResponse is mutable, so the delayed answer below is made on a
     * clone.
     */
    private static final MockResponse OK =
            new MockResponse().setBody("{\"status\":\"success\",\"processed\":1,\"errors\":[]}");

    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getDir("chottu-events", Context.MODE_PRIVATE), "events.queue");
    private MockWebServer server;

    @Before public void setUp() throws Exception {
        server = TestSdk.startServer();
    }

    @After public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The names of the events in a batch upload. */
    @SuppressWarnings("unchecked")
    private List<Object> flushed(EventQueue queue) throws Exception {
        // Queues the success answer before flushing so the upload gets it, then returns the event
        // names, in order, from that upload's batch.
        server.enqueue(OK);
        queue.flush();
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> event : (List<Map<String, Object>>) TestSdk.body(server.takeRequest()).get("batch")) {
            names.add(event.get("name"));
        }
        return names;
    }

    private static Map<String, Object> event(String name, int padding) {
        return Map.of("name", name, "pad", "x".repeat(padding));
    }

    @Test public void flushUploadsQueuedEvents() throws Exception {
        TestSdk.init(server, app, null, "uuid-q");
        EventQueue queue = new EventQueue(app);
        queue.start();
        queue.enqueue(Map.of("name", "open"));
        queue.enqueue(Map.of("name", "buy", "value", 3));
        server.enqueue(OK);

        queue.flush();

        RecordedRequest request = server.takeRequest();
        assertEquals("/app/api/v1/events/batch", request.getPath());
        Map<String, Object> body = TestSdk.body(request);
        assertEquals("uuid-q", body.get("device_id"));
        assertEquals("key-1", body.get("api_key"));
        // Gson reads JSON numbers into a Map as Double, so the value 3 that was sent comes back as
        // 3.0.
        assertEquals(List.of(Map.of("name", "open"), Map.of("name", "buy", "value", 3.0)), body.get("batch"));
        assertEquals(0, queue.size());
    }

    @Test public void eventsSurviveRestart() throws Exception {
        TestSdk.init(server, app, null, "uuid-r");
        EventQueue before = new EventQueue(app);
        before.enqueue(event("a", 10));
        before.enqueue(event("b", 10));

        // A second queue on the same file, never started, is expected to upload both events in the
        // order they were added.
        assertEquals(List.of("a", "b"), flushed(new EventQueue(app)));
    }

    @Test public void flushWaitsForTheUploadInFlight() throws Exception {
        TestSdk.init(server, app, null, "uuid-f");
        EventQueue queue = new EventQueue(app);
        queue.enqueue(event("a", 1));
        queue.enqueue(event("b", 1));
        // The delayed headers keep the first upload in flight for a second while c and d are
        // added.
        server.enqueue(OK.clone().setHeadersDelay(1, TimeUnit.SECONDS));
        Thread scheduled = new Thread(queue::flush);
        scheduled.start();
        server.takeRequest();
        queue.enqueue(event("c", 1));
        queue.enqueue(event("d", 1));

        // Only c and d are expected in the second upload, since a and b are already in the first.
        // A size of 0 after join shows that both batches were removed.
        assertEquals(List.of("c", "d"), flushed(queue));
        scheduled.join();
        assertEquals(0, queue.size());
    }

    @Test public void serverAnswersDecideWhetherBatchIsKept() throws Exception {
        TestSdk.init(server, app, null, "uuid-s");
        EventQueue queue = new EventQueue(app);
        queue.enqueue(Map.of("name", "open"));

        // 500 and 429 are expected to keep the event for a later try, while 400 drops it. The four
        // requests counted are init's and the three flushes.
        for (int code : new int[] {500, 429}) {
            server.enqueue(new MockResponse().setResponseCode(code));
            queue.flush();
            assertEquals(1, queue.size());
        }
        server.enqueue(new MockResponse().setResponseCode(400));
        queue.flush();
        assertEquals(0, queue.size());
        assertEquals(4, server.getRequestCount());
    }

    @Test public void oversizedEventsAndOverflowAreDropped() throws Exception {
        EventQueue queue = new EventQueue(app);
        // An event padded past 32 KB is expected to be dropped when added, not queued.
        queue.enqueue(event("big", 32768));
        assertEquals(0, queue.size());

        // No device id yet: the flushes that a full queue starts fail before sending.
        for (int n = 0; n <= 1000; n++) queue.enqueue(Map.of("n", n));
        // n = 0 to 1000 is 1001 events, one over the 1000 that stay, so the oldest, n = 0, is
        // expected to be gone.
        assertEquals(1000, queue.size());
        String[] oldest = new String[1];
        // The reader returns false after the first entry, so only the oldest is read.
        new QueueFile(file).forEach((in, length) -> {
            oldest[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return false;
        });
        assertEquals("{\"n\":1}", oldest[0]);
    }

    @Test public void unreadableFileFallsBackToMemory() throws Exception {
        // At 11 bytes the file is too short for QueueFile's 16-byte header, so its constructor
        // fails with an EOFException on the third int and closes the file. The queue is then
        // expected to keep events in memory.
        Files.write(file.toPath(), "not a queue".getBytes(StandardCharsets.UTF_8));
        TestSdk.init(server, app, null, "uuid-t");
        EventQueue queue = new EventQueue(app);
        queue.enqueue(event("kept", 1));

        assertEquals(List.of("kept"), flushed(queue));
        assertEquals(0, queue.size());
    }
}
