package com.moloco.sdk.internal;

/**
 * Stand-in for the Moloco SDK's SdkError, its error type (the SDK is served by no registry). The
 * code only names this type; it calls no member of it.
 */
public class SdkError {
}
