package com.moloco.sdk.internal.publisher.nativead.ui;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function5;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the default content for Native Ad composables.
 */
public final class NativeAdComposables {

    /**
     * Read once from NativeAdOverlaySingletons when the class loads, so the getter always returns
     * this same instance.
     */
    @NotNull
    public static final Function5<BoxScope, Boolean, Function0<Unit>, Composer, Integer, Unit> overlayContent = NativeAdOverlaySingletons.INSTANCE.getOverlay();

    /**
     * The default content that is displayed over the native ad.
     *
     * @return Default overlay content
     */
    @NotNull
    public static Function5<BoxScope, Boolean, Function0<Unit>, Composer, Integer, Unit> getOverlayContent() {
        return overlayContent;
    }

}
