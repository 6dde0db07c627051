package com.moloco.sdk.internal;

/**
 * Stand-in for the Moloco SDK's SdkResult, the result type (a value or an error) of its
 * suspending calls (the SDK is served by no registry). The code only names this type; it calls no
 * member of it.
 */
public interface SdkResult<R, E> {
}
