/*
 * Handles the result of the Install Referrer connection and starts device id retrieval exactly
 * once. It takes the "cid" parameter from the referrer string as the ref id. The done flag is
 * shared with ReferrerFetcher's timeout task, and compareAndSet lets only the first of the
 * timeout, setup result or disconnect call the starter. Each setup path calls
 * owner.cancelReferrerLookup to remove the timeout and end the connection.
 */
package com.quarono.lib.internal.obf;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.quarono.lib.DeviceIdStarter;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listener handling the result of the Install Referrer service connection.
 */
public final class InstallReferrerListener implements InstallReferrerStateListener {
    public final ReferrerFetcher owner;
    public final AtomicBoolean done;
    public final DeviceIdStarter starter;

    public InstallReferrerListener(ReferrerFetcher owner, AtomicBoolean done, DeviceIdStarter starter) {
        this.owner = owner;
        this.done = done;
        this.starter = starter;
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode) {
        // The timeout or an earlier callback already started retrieval, so this only tears down
        // the connection.
        if (done.get()) {
            this.owner.cancelReferrerLookup();
            return;
        }
        // Removes the pending timeout before the referrer is parsed; done still guards against a
        // race that has already begun.
        this.owner.handler.removeCallbacks(this.owner.timeoutTask);
        String refId = "";
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = this.owner.client.getInstallReferrer();
                    String referrerUrl = response.getInstallReferrer();
                    try {
                        Map<String, String> referrerUrlParams = new HashMap<>();
                        for (String pair : referrerUrl.split("&")) {
                            // Example: "utm_source=x&cid=ab%20c" gives {utm_source: x, cid: "ab
                            // c"}. A later duplicate key overwrites an earlier one. A pair without
                            // '=' makes indexOf return -1, so substring throws and the whole
                            // referrer falls back to an empty id.
                            referrerUrlParams.put(URLDecoder.decode(pair.substring(0, pair.indexOf("=")), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf("=") + 1), "UTF-8"));
                        }
                        if (referrerUrlParams.containsKey("cid")) {
                            refId = referrerUrlParams.get("cid");
                        }
                    } catch (Exception e) {
                        // Malformed referrer: continue with an empty id
                        refId = "";
                    }
                    // With no cid, this passes an empty string, while the other failure paths pass
                    // null.
                    if (done.compareAndSet(false, true)) {
                        this.starter.startRetrieval(refId);
                    }
                } catch (RemoteException e) {
                    // The service call failed, so retrieval starts without a ref id.
                    if (done.compareAndSet(false, true)) {
                        this.starter.startRetrievalWithoutId();
                    }
                } finally {
                    // Runs on every outcome of the OK branch, so the timeout is removed and the
                    // connection is closed.
                    this.owner.cancelReferrerLookup();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                if (done.compareAndSet(false, true)) {
                    this.starter.startRetrievalWithoutId();
                }
                this.owner.cancelReferrerLookup();
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                if (done.compareAndSet(false, true)) {
                    this.starter.startRetrieval(null);
                }
                this.owner.cancelReferrerLookup();
                break;
            default:
                if (done.compareAndSet(false, true)) {
                    this.starter.startRetrievalWithoutId();
                }
                this.owner.cancelReferrerLookup();
                break;
        }
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
        if (done.compareAndSet(false, true)) {
            this.owner.handler.removeCallbacks(this.owner.timeoutTask);
            this.starter.startRetrievalWithoutId();
        }
        // Cleared on every disconnect, so a later cancelReferrerLookup skips endConnection.
        this.owner.client = null;
    }
}
