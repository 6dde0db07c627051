package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.stream;

/**
 * Stand-in for the Moloco SDK's MediaStreamCallback, the callback of a progressive media download
 * (the SDK is served by no registry). The code only names this type; it calls no member of it.
 */
public interface MediaStreamCallback {
}
