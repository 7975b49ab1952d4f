/*
 * Builds a request to create a short link on the server and returns the result through a
 * QuaroNo.QuaroNoTask. The nested Builder collects the destination, domain, behaviors, UTM, path,
 * name and social fields. build() checks the required fields on the calling thread and fails the
 * task at once if any is missing. Otherwise it packs the set values into an options map and
 * submits a job to QuaroNo.executorService. That job waits up to 3000 ms for
 * QuaroNo.isInitialized(), calls ChottuApiClient.createLink, and completes the task with a
 * DynamicLink holding the returned short URI and the original destination.
 */
package com.quarono.lib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quarono.lib.network.ChottuApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Result value: the short URI comes from the server response and the long URI is the destination
 * passed to setLink; both are fixed at construction.
 */
public class DynamicLink {

    /**
     * These codes are sent as plain ints under android_behavior and ios_behavior; the behavior
     * setters accept any int and do not check it against these two.
     */
    public static final int BEHAVIOR_APP = 2;     // Open in app (default)
    public static final int BEHAVIOR_BROWSER = 1; // Open in browser

    private final Uri shortUri;
    private final Uri longUri;

    public DynamicLink(Uri shortUri, Uri longUri) {
        this.shortUri = shortUri;
        this.longUri = longUri;
    }

    /**
     * Returns the server's short URI, not the destination link.
     */
    public Uri getUri() {
        return shortUri;
    }

    public Uri getLongUri() {
        return longUri;
    }

    /**
     * Collects the link options. build() checks them on the calling thread and runs the request on
     * QuaroNo.executorService.
     */
    public static class Builder {

        private final Context context;
        private Uri link;
        private String domain;
        private int androidBehavior = BEHAVIOR_APP; // Default behavior
        private int iosBehavior = BEHAVIOR_APP;     // Default behavior
        private String utmSource, utmMedium, utmCampaign, utmContent, utmTerm;
        private String selectedPath;
        private String linkName;
        private String socialTitle, socialDescription, socialImageUrl;

        public Builder(Context context) {
            // Only the application context is kept, so the background job never holds an Activity;
            // a null context is stored as null and makes build() fail with IllegalStateException.
            this.context = context != null ? context.getApplicationContext() : null;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        // Use final constants for setting behavior
        public Builder androidBehavior(int behavior) {
            this.androidBehavior = behavior;
            return this;
        }

        // Use final constants for setting behavior
        public Builder iosBehavior(int behavior) {
            this.iosBehavior = behavior;
            return this;
        }

        public Builder setUtmSource(String source) {
            this.utmSource = source;
            return this;
        }

        public Builder setUtmMedium(String medium) {
            this.utmMedium = medium;
            return this;
        }

        public Builder setUtmCampaign(String campaign) {
            this.utmCampaign = campaign;
            return this;
        }

        public Builder setUtmContent(String content) {
            this.utmContent = content;
            return this;
        }

        public Builder setUtmTerm(String term) {
            this.utmTerm = term;
            return this;
        }

        public Builder setSelectedPath(String path) {
            this.selectedPath = path;
            return this;
        }

        public Builder setLinkName(String name) {
            this.linkName = name;
            return this;
        }

        public Builder setSocialTitle(String t) {
            this.socialTitle = t;
            return this;
        }

        public Builder setSocialDescription(String d) {
            this.socialDescription = d;
            return this;
        }

        public Builder setSocialImageUrl(String u) {
            this.socialImageUrl = u;
            return this;
        }

        /**
         * Returns the task at once; on success or failure it is completed either here on the
         * caller's thread or later on the executor thread.
         */
        public QuaroNo.QuaroNoTask<DynamicLink> build() {
            QuaroNo.QuaroNoTask<DynamicLink> task = new QuaroNo.QuaroNoTask<>();

            // Checks run in this order (context, link, domain); the first one that fails completes
            // the task and returns before any work is submitted, so only one error is reported.
            if (context == null) {
                Log.w("DynamicLink.Builder", "QuaroNo not initialized. Cannot create link.");
                task.triggerFailure(new IllegalStateException("QuaroNo not initialized."));
                return task;
            }
            if (this.link == null) {
                Log.w("DynamicLink.Builder", "Destination link (setLink) cannot be null. Cannot create link.");
                task.triggerFailure(new IllegalArgumentException("Destination link (setLink) cannot be null."));
                return task;
            }

            // Domain is required
            if (this.domain == null || this.domain.isEmpty()) {
                Log.w("DynamicLink.Builder", "Domain (setDomain) cannot be null or empty. Cannot create link.");
                task.triggerFailure(new IllegalArgumentException("Domain (setDomain) cannot be null or empty."));
                return task;
            }


            // Optional strings that are null or empty are left out of the map, so an empty value
            // is treated the same as unset; the two behavior ints are always sent.
            Map<String, Object> options = new HashMap<>();
            options.put("destination_url", this.link.toString());

            if (this.domain != null && !this.domain.isEmpty())
                options.put("domain", this.domain);
            options.put("android_behavior", this.androidBehavior);
            options.put("ios_behavior", this.iosBehavior);
            if (this.utmSource != null && !this.utmSource.isEmpty())
                options.put("utm_source", this.utmSource);
            if (this.utmMedium != null && !this.utmMedium.isEmpty())
                options.put("utm_medium", this.utmMedium);
            if (this.utmCampaign != null && !this.utmCampaign.isEmpty())
                options.put("utm_campaign", this.utmCampaign);
            if (this.utmContent != null && !this.utmContent.isEmpty())
                options.put("utm_content", this.utmContent);
            if (this.utmTerm != null && !this.utmTerm.isEmpty())
                options.put("utm_term", this.utmTerm);
            if (this.selectedPath != null && !this.selectedPath.isEmpty())
                options.put("selected_path", this.selectedPath);
            if (this.linkName != null && !this.linkName.isEmpty())
                options.put("link_name", this.linkName);
            if (this.socialTitle != null && !this.socialTitle.isEmpty())
                options.put("social_title", this.socialTitle);
            if (this.socialDescription != null && !this.socialDescription.isEmpty())
                options.put("social_description", this.socialDescription);
            if (this.socialImageUrl != null && !this.socialImageUrl.isEmpty())
                options.put("social_image_url", this.socialImageUrl);


            QuaroNo.executorService.submit(() -> {
                try {
                    long startTime = System.currentTimeMillis();
                    // Polls every 100 ms for at most 3000 ms, about 30 checks; if init completes
                    // at 450 ms, the fifth check sees it and the loop ends.
                    long timeout = 3000;
                    while (!QuaroNo.isInitialized() && (System.currentTimeMillis() - startTime) < timeout) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException interrupted) {
                            // Restores the interrupt flag so the executor can still see it, then
                            // fails the task instead of going on.
                            Thread.currentThread().interrupt();
                            task.triggerFailure(new Exception("Link creation interrupted while waiting for SDK init", interrupted));
                            return; // Exit task execution
                        }
                    }

                    // Checked again because the loop also ends when the 3000 ms run out; the
                    // timeout value is put into the error message.
                    if (!QuaroNo.isInitialized()) {
                        task.triggerFailure(new TimeoutException("QuaroNo SDK initialization timed out (" + timeout + "ms) before link creation."));
                        return; // Exit task execution
                    }

                    // Use the createLink method
                    ChottuApiClient.CreateLinkResponse response = ChottuApiClient.createLink(context, options);

                    // Success needs a non-empty short_url. The long URI is the builder's own link,
                    // not a value sent back by the server.
                    if (response.short_url != null && !response.short_url.isEmpty()) {
                        task.triggerSuccess(new DynamicLink(Uri.parse(response.short_url), link));
                    } else {
                        // The server message is added only when the response carries one.
                        String detailedError = "Failed to create short link. API response was invalid or did not contain a short_url.";
                        if (response.message != null) {
                            detailedError += " API Message: " + response.message;
                        }
                        task.triggerFailure(new Exception(detailedError));
                    }
                } catch (Exception e) {
                    // Any exception from the wait or the request becomes the task's failure, so
                    // the task is always completed.
                    task.triggerFailure(e);
                }
            });

            return task;
        }
    }
}
