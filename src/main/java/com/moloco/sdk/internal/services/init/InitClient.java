package com.moloco.sdk.internal.services.init;

import com.moloco.sdk.SdkConfig;
import com.moloco.sdk.internal.SdkResult;
import com.moloco.sdk.publisher.MediationInfo;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the InitClient interface which is responsible
 * for requesting the SDK initialization.
 */
public interface InitClient {

    /**
     * Requests initialization for the given appId.
     *
     * @param appId The application identifier.
     * @return A result holding the {@link SdkConfig} or an {@link InitError}.
     */
    @Nullable
    Object requestInit(@NotNull String appId, @Nullable MediationInfo mediationInfo, @NotNull Continuation<? super SdkResult<SdkConfig, InitError>> continuation);
}
