package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Media configuration including chunk size and streaming options.
 *
 * @param chunkSize The size of chunks (in bytes) for media streaming or processing.
 * @param streamingEnabled Whether media should be downloaded (i.e. streamed) progressively.
 * @param minStreamingDurationSecs Minimum playable duration in seconds for streaming on timeout.
 * @param mediaCacheDiskCleanUpLimit The maximum disk space (in bytes) allocated for the media cache.
 */
public final class MediaConfig {

    public final int chunkSize;
    public final boolean streamingEnabled;
    public final double minStreamingDurationSecs;
    /**
     * An int, so the limit cannot exceed Integer.MAX_VALUE bytes, about 2 GiB.
     */
    public final int mediaCacheDiskCleanUpLimit;

    /**
     * No range checks are made: zero or negative sizes are stored as given.
     */
    public MediaConfig(int chunkSize, boolean streamingEnabled, double minStreamingDurationSecs, int mediaCacheDiskCleanUpLimit) {
        this.chunkSize = chunkSize;
        this.streamingEnabled = streamingEnabled;
        this.minStreamingDurationSecs = minStreamingDurationSecs;
        this.mediaCacheDiskCleanUpLimit = mediaCacheDiskCleanUpLimit;
    }

    public final int getChunkSize() {
        return this.chunkSize;
    }

    public final boolean isStreamingEnabled() {
        return this.streamingEnabled;
    }

    public final double getMinStreamingDurationSecs() {
        return this.minStreamingDurationSecs;
    }

    public final int getMediaCacheDiskCleanUpLimit() {
        return this.mediaCacheDiskCleanUpLimit;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaConfig)) return false;
        var that = (MediaConfig) other;
        if (this.chunkSize != that.chunkSize) return false;
        if (this.streamingEnabled != that.streamingEnabled) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(this.minStreamingDurationSecs, that.minStreamingDurationSecs) != 0) return false;
        return this.mediaCacheDiskCleanUpLimit == that.mediaCacheDiskCleanUpLimit;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.chunkSize);
        // Fields are folded with the 31 multiplier in the same order equals compares them.
        result = 31 * result + (this.streamingEnabled ? 1 : 0);
        // Double.hashCode agrees with Double.compare, so configs that are equal always hash alike.
        result = 31 * result + Double.hashCode(this.minStreamingDurationSecs);
        result = 31 * result + Integer.hashCode(this.mediaCacheDiskCleanUpLimit);
        return result;
    }

    @NotNull
    @Override
    public String toString() {
        // The printed labels isStreamingEnabled and minStreamingPlayableDurationOnTimeoutSecs
        // differ from the field names.
        return "MediaConfig("
            + "chunkSize=" + this.chunkSize + ", "
            + "isStreamingEnabled=" + this.streamingEnabled + ", "
            + "minStreamingPlayableDurationOnTimeoutSecs=" + this.minStreamingDurationSecs + ", "
            + "mediaCacheDiskCleanUpLimit=" + this.mediaCacheDiskCleanUpLimit + ')';
    }

}
