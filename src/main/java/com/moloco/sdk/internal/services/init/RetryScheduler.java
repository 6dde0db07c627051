package com.moloco.sdk.internal.services.init;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the RetryScheduler interface which is responsible
 * for the retry logic of the SDK initialization process.
 */
public interface RetryScheduler {
    /**
     * Schedule an initialization retry.
     *
     * @param error Error from initialization.
     * @param retryCount Current retry counter.
     */
    @Nullable
    Object scheduleRetry(@NotNull InitError error, long retryCount, @NotNull Continuation<? super Unit> continuation);

    /**
     * Delays the execution by the specified number of milliseconds.
     *
     * @param millis The number of milliseconds to delay the execution.
     */
    @Nullable
    Object delay(long millis, @NotNull Continuation<? super Unit> continuation);
}
