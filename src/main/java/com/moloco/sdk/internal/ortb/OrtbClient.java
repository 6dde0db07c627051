/*
 * Declares one suspending call that sends an OpenRTB request string and yields either a
 * BidResponse or an Exception, wrapped in SdkResult.
 */
package com.moloco.sdk.internal.ortb;

import com.moloco.sdk.internal.SdkResult;
import com.moloco.sdk.internal.ortb.model.BidResponse;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OrtbClient {

    /**
     * Send an OpenRTB request.
     */
    @Nullable
    Object sendRequest(@NotNull String request, @NotNull Continuation<? super SdkResult<BidResponse, Exception>> continuation);
}
