package com.quarono.lib.internal.obf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.quarono.lib.DeviceIdStarter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Minimal orchestrator for obtaining the referrer id from Play Install Referrer with
 * an internal timeout and safe cleanup.
 */
public final class ReferrerFetcher {
    public InstallReferrerClient client;
    public Handler handler;
    public Runnable timeoutTask;

    /**
     * Attempts to read the Install Referrer data, then delegates to the provided
     * starter with the referrer id, or without it if not available.
     */
    public final void startReferrerLookup(Context context, DeviceIdStarter starter) {
        // A new flag for each lookup, shared with the listener and the timeout. Only the first
        // path to set it calls the starter.
        final AtomicBoolean done = new AtomicBoolean(false);
        // Bound to the main looper, so the timeout runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutTask = () -> {
            if (done.compareAndSet(false, true)) {
                starter.startRetrieval(null);
                cancelReferrerLookup();
            }
        };
        // If no result arrives within 1000 ms, the starter gets a null id and the connection is
        // closed.
        this.handler.postDelayed(this.timeoutTask, 1000);
        try {
            this.client = InstallReferrerClient.newBuilder(context).build();
        } catch (Exception e) {
            // If the client cannot be built, the timeout is removed and the lookup goes on without
            // an id.
            if (done.compareAndSet(false, true)) {
                this.handler.removeCallbacks(this.timeoutTask);
                starter.startRetrievalWithoutId();
            }
            return;
        }
        this.client.startConnection(new InstallReferrerListener(this, done, starter));
    }

    // Removes the pending timeout and ends the client connection if it is ready
    public final void cancelReferrerLookup() {
        // Can be called more than once. A client that is not ready is left in place and keeps its
        // reference.
        if (this.handler != null && this.timeoutTask != null) {
            this.handler.removeCallbacks(this.timeoutTask);
        }
        if (this.client != null && this.client.isReady()) {
            try {
                this.client.endConnection();
            } catch (Exception ignored) {
            }
            this.client = null;
        }
    }
}
