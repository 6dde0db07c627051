/*
 * Declares two lookups, a primary and a fallback cache directory, each returning either a File or
 * an SdkError inside SdkResult.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

import com.moloco.sdk.internal.SdkResult;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the cache directories.
 */
public interface CacheDirectories {

    @NotNull
    SdkResult<File, com.moloco.sdk.internal.SdkError> getPrimaryDir();

    @NotNull
    SdkResult<File, com.moloco.sdk.internal.SdkError> getFallbackDir();
}
