package com.talralin.ads.mediation;

/**
 * Stand-in for the mediation SDK's entry point (the SDK is served by no registry): the
 * process-wide instance and its configuration, of which the code reads only the SDK-log switch.
 */
public final class MediationSDK {

    private static final MediationSDK INSTANCE = new MediationSDK();

    private final Configuration configuration = new Configuration();

    public static MediationSDK getInstance() {
        return INSTANCE;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public static final class Configuration {
        private volatile boolean sdkLog;

        public boolean isSdkLog() {
            return sdkLog;
        }

        public void setSdkLog(boolean sdkLog) {
            this.sdkLog = sdkLog;
        }
    }
}
