package com.tnkfactory.ad.pub;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Tnk ad SDK's click-tracking thread (the SDK is served by no registry): calls
 * the ad's click-tracking URL once, off the main thread.
 */
public class ClickHandlerThread extends Thread {

    private final String clickTracking;

    public ClickHandlerThread(String clickTracking) {
        this.clickTracking = clickTracking;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(clickTracking).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            Log.d("ClickHandlerThread", "click tracking " + connection.getResponseCode());
        } catch (Exception e) {
            Log.w("ClickHandlerThread", "click tracking failed", e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
