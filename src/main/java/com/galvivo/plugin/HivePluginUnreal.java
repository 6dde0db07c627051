/*
 * Singleton subclass, created when the class initializes, whose static callNativeApi passes a
 * request string to executeNative and whose callEngine sends replies out through a native method.
 */
package com.galvivo.plugin;

import android.util.Log;

public class HivePluginUnreal extends HivePlugin {
    private static HivePluginUnreal HivePluginUnrealImpl = new HivePluginUnreal();

    private HivePluginUnreal () {
        Log.d("UE", "HIVE SDK UE Constructor");
    }

    public static String callNativeApi(String params) {
        Log.d("UE", "HIVE SDK callNativeApi Success");
        return HivePluginUnreal.getInstance().executeNative(params);
    }

    public static HivePluginUnreal getInstance() {
        Log.d("UE", "HIVE SDK UE get instance");
        return HivePluginUnrealImpl;
    }

    @Override
    public void callEngine(String targetObject, String response) {
        // Only the response is sent; it already carries the class, method and handler fields for
        // routing.
        jniCallEngine(response);
    }

    private native void jniCallEngine(String response);
}
