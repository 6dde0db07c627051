package com.tellalin.adpie.sdk;

/**
 * Stand-in for the AdPie SDK's entry point (the SDK is served by no registry): the process-wide
 * instance and its configuration, of which the code reads only the SDK-log switch.
 */
public final class AdPieSDK {

    private static final AdPieSDK INSTANCE = new AdPieSDK();

    private final Configuration configuration = new Configuration();

    public static AdPieSDK getInstance() {
        return INSTANCE;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public static final class Configuration {
        private volatile boolean adpieSdkLog;

        public boolean isAdpieSdkLog() {
            return adpieSdkLog;
        }

        public void setAdpieSdkLog(boolean adpieSdkLog) {
            this.adpieSdkLog = adpieSdkLog;
        }
    }
}
