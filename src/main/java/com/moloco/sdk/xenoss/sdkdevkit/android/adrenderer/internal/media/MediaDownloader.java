/*
 * Declares a suspending download of a URL into a given file, with an optional MediaStreamCallback,
 * that yields MediaDownloadOutcome.Success, plus two boolean checks on an existing file.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.stream.MediaStreamCallback;

import java.io.File;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Media downloader interface
 */
public interface MediaDownloader {

    @Nullable
    Object download(@NotNull String rawUrl, @NotNull File destFile, @NotNull String mediaType, @Nullable MediaStreamCallback streamCallback, @NotNull Continuation<? super MediaDownloadOutcome.Success> continuation);

    boolean needsRedownload(@NotNull File file);

    boolean isCached(@NotNull File file);
}
