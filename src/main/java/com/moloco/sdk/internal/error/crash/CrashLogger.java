package com.moloco.sdk.internal.error.crash;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for flushing the crash reports.
 */
public interface CrashLogger {

    /**
     * Flush the crash reports.
     */
    @Nullable
    Object flushReports(@NotNull Continuation<? super Unit> continuation);
}
