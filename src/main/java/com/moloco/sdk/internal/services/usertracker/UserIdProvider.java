/*
 * Declares one suspending call that yields a user id String through a Kotlin coroutine
 * Continuation.
 */
package com.moloco.sdk.internal.services.usertracker;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserIdProvider {
    @Nullable
    Object getUserId(@NotNull Continuation<? super String> continuation);
}
