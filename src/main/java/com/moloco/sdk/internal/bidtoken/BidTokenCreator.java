package com.moloco.sdk.internal.bidtoken;

import com.moloco.sdk.internal.SdkError;
import com.moloco.sdk.internal.SdkResult;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object responsible for creating Native Bid Tokens.
 */
public interface BidTokenCreator {

    /**
     * Create a Native Bid Token with the given config.
     * @param  config String dump of the received config.
     */
    @Nullable
    Object createBidToken(@NotNull String config, @NotNull Continuation<? super SdkResult<BidToken, SdkError>> continuation);
}
