/*
 * Supplies one shared default MediaConfig through a static field and getter.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

import org.jetbrains.annotations.NotNull;

public final class MediaConfigDefaults {
    /**
     * The cache limit is 200 * 1024 * 1024 = 209,715,200 bytes, which fits in an int.
     */
    @NotNull
    public static final MediaConfig defaultConfig = new MediaConfig(512_000, false, 1.0, 200 * 1024 * 1024);

    @NotNull
    public static MediaConfig getDefaultConfig() {
        return defaultConfig;
    }
}
