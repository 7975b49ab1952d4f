package com.quarono.lib;

import android.content.Context;

import com.quarono.lib.config.ChottuConfig;
import com.quarono.lib.internal.obf.ReferrerFetcher;
import com.quarono.lib.internal.obf.SdkStorage;
import com.quarono.lib.network.ChottuApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The SDK's entry point. An app calls init once at start; the device id lookup then runs in the
 * background, and isInitialized() turns true once the server has issued the id.
 */
public final class QuaroNo {

    /**
     * Shared by the device id lookup and DynamicLink.Builder.build. Cached threads, so a build that
     * waits for init does not hold up the lookup it waits for.
     */
    public static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Written by the executor thread and read from any thread. Volatile makes the write visible
     * without a lock. Once true, it is never reset.
     */
    private static volatile boolean initialized = false;

    private QuaroNo() {}

    /**
     * Stores the API key where ChottuApiClient reads it, then reads the install referrer and
     * retrieves the device id with the referrer's cid.
     */
    public static void init(Context context, String apiKey) {
        // Only the application context is kept, both for the prefs write and for the background
        // lookup that outlives this call.
        Context app = context.getApplicationContext();
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // ChottuApiClient sees the key before the disk write ends.
        app.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(ChottuConfig.KEY_API_KEY, apiKey)
                .apply();
        new ReferrerFetcher().startReferrerLookup(app, new DeviceIdStarter(app));
    }

    /**
     * Asks the server for a device id, sending refId as ref_id. A null result leaves the
     * SDK uninitialized.
     */
    public static void startDeviceIdRetrievalProcess(Context context, String refId) {
        executorService.submit(() -> {
            String uuid = ChottuApiClient.retrieveDeviceId(context, refId);
            // A null id saves nothing and is not retried; isInitialized() stays false unless a
            // later init succeeds.
            if (uuid != null) {
                SdkStorage.saveDeviceId(context, uuid);
                initialized = true;
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The outcome of a background call. Listeners added after the outcome are called at once, on
     * the caller's thread; the others are called on the thread that completes the task.
     */
    public static final class QuaroNoTask<T> {
        private final List<Consumer<T>> successListeners = new ArrayList<>();
        private final List<Consumer<Exception>> failureListeners = new ArrayList<>();
        private boolean complete;
        private T result;
        private Exception error;

        public QuaroNoTask<T> addOnSuccessListener(Consumer<T> listener) {
            synchronized (this) {
                if (!complete) {
                    successListeners.add(listener);
                    return this;
                }
            }
            // result and error were set under the lock before complete, so they are visible here.
            // A success listener added after a failure is never called.
            if (error == null) listener.accept(result);
            return this;
        }

        public QuaroNoTask<T> addOnFailureListener(Consumer<Exception> listener) {
            synchronized (this) {
                if (!complete) {
                    failureListeners.add(listener);
                    return this;
                }
            }
            if (error != null) listener.accept(error);
            return this;
        }

        public void triggerSuccess(T value) {
            synchronized (this) {
                // Only the first trigger counts; any later success or failure call is ignored.
                if (complete) return;
                result = value;
                complete = true;
            }
            // Iterated outside the lock: once complete is set, nothing is added to the list, so it
            // no longer changes.
            for (Consumer<T> listener : successListeners) listener.accept(value);
        }

        public void triggerFailure(Exception e) {
            synchronized (this) {
                if (complete) return;
                error = e;
                complete = true;
            }
            for (Consumer<Exception> listener : failureListeners) listener.accept(e);
        }
    }
}
