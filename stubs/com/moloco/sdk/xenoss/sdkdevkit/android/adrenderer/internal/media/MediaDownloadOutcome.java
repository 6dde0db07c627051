package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

/**
 * Stand-in for the Moloco SDK's MediaDownloadOutcome, the outcome of a media download (the SDK is
 * served by no registry). The code only names this type; it calls no member of it.
 */
public abstract class MediaDownloadOutcome {

    public static final class Success extends MediaDownloadOutcome {
    }
}
