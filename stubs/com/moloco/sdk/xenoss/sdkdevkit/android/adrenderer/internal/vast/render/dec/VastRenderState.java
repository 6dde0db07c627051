package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

/**
 * Stand-in for the Moloco SDK's VastRenderState, a VAST player render state (the SDK is served by
 * no registry). The code only names this type; it calls no member of it.
 */
public class VastRenderState {
}
