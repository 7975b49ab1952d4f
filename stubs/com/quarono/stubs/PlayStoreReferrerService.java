package com.quarono.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install referrer service on the Robolectric device; the real
 * install referrer client library talks to it. With the system property install.referrer set,
 * install() puts a store on the device whose service hands out that referrer. Unset, the device
 * has no store, and the client reports FEATURE_NOT_SUPPORTED.
 */
public final class PlayStoreReferrerService {
    private static final String STORE = "com.android.vending";

    private PlayStoreReferrerService() {}

    public static void install(Application app) {
        String referrer = System.getProperty("install.referrer");
        if (referrer == null) return;
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.versionCode = 80837300; // the oldest store version that the client accepts
        ComponentName service = new ComponentName(STORE,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    // The service's one call, as the library names it: takes the caller's
                    // package and answers the referrer.
                    @Override public Bundle c(Bundle request) {
                        // The request is ignored: every caller gets this one referrer and no
                        // timestamps, unlike the Play Store, which answers per package.
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        return answer;
                    }
                });
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }
}
