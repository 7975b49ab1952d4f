package com.quarono.lib.queue;

import android.content.Context;
import android.util.Log;

import com.quarono.lib.network.ChottuApiClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Thread-safe, disk-persistent event queue with automatic flushing.
 *
 * Backed by a custom {@link QueueFile} — a circular buffer stored as a single file
 * on disk. Pending events survive app restarts.
 * If disk init fails, automatically falls back to an in-memory queue.
 */
public class EventQueue {
    private static final String TAG = "ChottuEventQueue";

    /**
     * When full, enqueue drops the oldest entry before adding, so the queue never grows past this
     * count.
     */
    private static final int MAX_QUEUE_SIZE = 1000;
    private static final int FLUSH_AT = 20;
    private static final long FLUSH_INTERVAL_MS = 30_000; // 30 seconds
    private static final int MAX_BATCH_UPLOAD = 100;

    /** Max size for a single queued event. */
    private static final int MAX_EVENT_SIZE_BYTES = 32768;

    private final PayloadQueue queue;
    private final Context context;
    private final ScheduledExecutorService flushScheduler;
    private final Gson gson;
    private volatile boolean started = false;
    /** Held through a whole flush, so a second flush waits and does not send the same batch. */
    private final Object flushLock = new Object();
    /**
     * Entries of the last batch read that are still at the queue front. Each flush sets it as it
     * reads, so a value left from an earlier flush is never used.
     */
    private int inFlight;

    public EventQueue(Context context) {
        // The queue outlives any single caller, so it keeps the application context rather than
        // the one passed in.
        this.context = context.getApplicationContext();
        this.gson = new Gson();

        PayloadQueue pq;
        try {
            // Any IOException while opening the file switches to the memory queue, whose events
            // are lost when the process ends.
            File queueDir = context.getDir("chottu-events", Context.MODE_PRIVATE);
            File queueFile = new File(queueDir, "events.queue");
            QueueFile qf = new QueueFile(queueFile);
            pq = new PayloadQueue.PersistentQueue(qf);
        } catch (IOException e) {
            Log.e(TAG, "Disk queue init failed, falling back to memory queue", e);
            pq = new PayloadQueue.MemoryQueue();
        }
        this.queue = pq;

        this.flushScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "chottu-flush");
            // As a daemon, the flush thread does not keep the process alive, and this single
            // thread runs scheduled and submitted flushes one at a time.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
    }

    /**
     * Read up to {@link #MAX_BATCH_UPLOAD} entries from the queue front
     * and convert them to a list of event maps for upload.
     */
    private List<Map<String, Object>> readBatch() throws IOException {
        List<Map<String, Object>> events = new ArrayList<>();
        // Caps the batch at 100 entries; the reader returns false once that many are collected,
        // which stops iteration.
        int count = Math.min(queue.size(), MAX_BATCH_UPLOAD);
        queue.forEach((in, len) -> {
            if (events.size() >= count) return false;
            byte[] data = new byte[len];
            //noinspection ResultOfMethodCallIgnored -- byte[] read always fills the buffer
            in.read(data);
            // Gson parses untyped JSON into maps, so numeric values come back as Double.
            Map<String, Object> item = gson.fromJson(
                    new String(data, StandardCharsets.UTF_8), Map.class);
            events.add(item);
            return true;
        });
        return events;
    }

    public void start() {
        if (started) return;
        started = true;

        // Periodic flush every FLUSH_INTERVAL_MS
        flushScheduler.scheduleWithFixedDelay(this::flush, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);

        // Flush any events left over from a previous run after a short delay.
        if (queue.size() > 0) {
            flushScheduler.schedule(this::flush, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Enqueue a new event. Auto-flushes if queue reaches {@link #FLUSH_AT} events.
     *
     * @param eventData Event data map
     */
    public synchronized void enqueue(Map<String, Object> eventData) {
        try {
            byte[] json = gson.toJson(eventData).getBytes(StandardCharsets.UTF_8);
            // Oversized events are dropped before the queue is touched, so they never take up a
            // slot.
            if (json.length > MAX_EVENT_SIZE_BYTES) {
                Log.w(TAG, "Event exceeds " + MAX_EVENT_SIZE_BYTES + " bytes (" + json.length + "), dropped");
                return;
            }

            if (queue.size() >= MAX_QUEUE_SIZE) {
                // Evicts the single oldest entry to stay within MAX_QUEUE_SIZE; when it is part of
                // the batch being sent, that batch's later removal takes one entry less.
                queue.remove(1);
                if (inFlight > 0) inFlight--;
            }

            queue.add(json);

            if (queue.size() >= FLUSH_AT) {
                // Runs the flush on the scheduler thread; the caller returns without waiting for
                // the upload.
                flushScheduler.submit(this::flush);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to enqueue event", e);
        }
    }

    /**
     * Send the next batch of up to {@link #MAX_BATCH_UPLOAD} pending events to the server.
     * No-op if the queue is empty.
     */
    public void flush() {
        synchronized (flushLock) {
            List<Map<String, Object>> events;
            // The queue's lock is held only while reading. The upload runs unlocked, so enqueue is
            // not blocked during network I/O.
            synchronized (this) {
                if (queue.size() == 0) return;
                try {
                    events = readBatch();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to read batch from queue", e);
                    return;
                }
                if (events.isEmpty()) return;
                inFlight = events.size();
            }

            try {
                ChottuApiClient.sendBatchEvents(context, events);
                synchronized (this) {
                    // The batch is removed only after a successful send. It is taken from the
                    // front, and entries added during the send sit behind it.
                    queue.remove(inFlight);
                }
            } catch (ChottuApiClient.HTTPException e) {
                // Drop non-retryable responses: 4xx except 429.
                if (e.is4xx() && e.responseCode != 429) {
                    synchronized (this) {
                        // A failure to remove is ignored; the batch then stays queued and is sent
                        // again.
                        try { queue.remove(inFlight); } catch (IOException ignored) {}
                    }
                    Log.e(TAG, "Events rejected by server (4xx), dropped", e);
                }
                // otherwise (5xx or 429): leave queue intact so events are retried next cycle
            } catch (IOException e) {
                // network error — leave queue intact so events are retried next cycle
            }
        }
    }

    /**
     * Returns the current number of pending events.
     */
    public int size() {
        return queue.size();
    }
}
