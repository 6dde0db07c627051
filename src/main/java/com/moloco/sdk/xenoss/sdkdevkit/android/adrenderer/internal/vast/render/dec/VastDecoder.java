package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.RenderCallback;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;

/**
 * [VastDecoder] exposes a [Flow] of render states that
 * the UI/player can read from.
 */
public interface VastDecoder extends VastDecodeCallback, RenderCallback {
    /**
     * Read-only stream of render states; this interface also receives decode and render callbacks.
     */
    @NotNull
    Flow<VastRenderState> getRenderStates();

    void release();
}
