package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid;

/**
 * Stand-in for the Moloco SDK's MraidPosition, the position of an MRAID creative (the SDK is
 * served by no registry). The code only names this type; it calls no member of it.
 */
public final class MraidPosition {
}
