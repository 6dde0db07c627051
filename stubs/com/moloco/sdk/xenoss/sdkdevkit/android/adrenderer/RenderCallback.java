package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer;

/**
 * Stand-in for the Moloco SDK's RenderCallback, the callback of an ad renderer (the SDK is served
 * by no registry). The code only names this type; it calls no member of it.
 */
public interface RenderCallback {
}
