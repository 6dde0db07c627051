// Stand-in for the Facebook SDK's FacebookSdk settings (com.facebook.android:facebook-core), which need
// Facebook's service and cannot run here. It reports the SDK and Graph API versions it stands in for and
// keeps the app-event and advertiser-id collection switches it is given. Initializing reads the app id from
// the manifest's "com.facebook.sdk.ApplicationId" meta-data, as the SDK does.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static final String SDK_VERSION = "16.0.0";
    private static final String GRAPH_API_VERSION = "v16.0";

    /**
     * All three switches start false here, whereas the SDK turns auto-logging, advertiser-id
     * collection and auto-init on unless the manifest turns them off.
     */
    private static boolean autoLogAppEventsEnabled;
    private static boolean advertiserIDCollectionEnabled;
    private static boolean autoInitEnabled;
    private static volatile boolean initialized;
    private static String applicationId;

    public interface InitializeCallback {
        void onInitialized();
    }

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getGraphApiVersion() {
        return GRAPH_API_VERSION;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }

    public static boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    /** The SDK starts its app-event logging here; the stand-in sends no app events. */
    public static void fullyInitialize() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        if (!initialized) {
            try {
                android.os.Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                Object id = metaData == null ? null : metaData.get("com.facebook.sdk.ApplicationId");
                applicationId = id == null ? null : String.valueOf(id);
            } catch (PackageManager.NameNotFoundException e) {
                applicationId = null;
            }
            initialized = true;
        }
        if (callback != null) callback.onInitialized();
    }

    /**
     * Returns null before sdkInitialize has run; the SDK throws FacebookSdkNotInitializedException
     * when called before initialization.
     */
    public static String getApplicationId() {
        return applicationId;
    }
}
