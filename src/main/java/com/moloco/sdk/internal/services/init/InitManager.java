package com.moloco.sdk.internal.services.init;

import androidx.annotation.VisibleForTesting;

import com.moloco.sdk.SdkConfig;
import com.moloco.sdk.internal.SdkResult;
import com.moloco.sdk.publisher.MediationInfo;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the InitManager interface which is responsible
 * for managing the initialization process and providing the SDK configuration.
 */
public interface InitManager {

    /**
     * Initializes the SDK for the given [appId].
     *
     * @param appId The application identifier for initialization.
     * @return A Result containing the SdkConfig if initialization is successful or a InitError if failed.
     */
    @Nullable
    Object initialize(@NotNull String appId, @NotNull MediationInfo mediationInfo, @NotNull Continuation<? super SdkResult<SdkConfig, InitError>> continuation);

    /**
     * Returns the current SDK configuration, or null if none is available.
     *
     * @return The current SDK configuration.
     */

    @Nullable
    SdkConfig getConfig();

    /**
     * Resets the SDK state for testing purposes.
     *
     * <p>This method is intended solely for testing and should not be used in production code.</p>
    */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    @Nullable
    Object resetForTesting(@NotNull Continuation<? super Unit> continuation);
}
