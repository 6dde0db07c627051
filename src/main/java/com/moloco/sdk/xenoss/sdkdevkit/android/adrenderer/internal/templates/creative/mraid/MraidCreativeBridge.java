/*
 * Declares the entry points for a JavaScript creative: ready, raw messages, visibility changes
 * with a position, close and resize, plus a SharedFlow of MraidEvents.Event for subscribers.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.creative.mraid;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidEvents;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.MraidPosition;

import kotlinx.coroutines.flow.SharedFlow;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

/**
 * Bridge interface exposed to JS creatives.
 */
public interface MraidCreativeBridge {
    void onReady();

    /**
     * Declared to throw the checked JSONException, which every caller must catch or rethrow.
     */
    void onJsMessage(@NotNull String message) throws JSONException;

    void onVisibilityChanged(boolean visible, @NotNull MraidPosition position);

    void onClose();

    void onResize();

    @NotNull
    SharedFlow<MraidEvents.Event> getEvents();
}
