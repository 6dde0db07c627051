/*
 * Declares suspending calls to set, clear and read back a user id, each taking a Kotlin
 * Continuation as compiled suspend functions do.
 */
package com.moloco.sdk.internal.services.usertracker;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserTracker {
    @Nullable
    Object setUserId(@NotNull String userId, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object clearUser(@NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object getUserId(@NotNull Continuation<? super String> continuation);
}
