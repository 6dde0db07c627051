package com.moloco.sdk.internal.bidtoken;

/**
 * Stand-in for the Moloco SDK's BidToken, a native bid token (the SDK is served by no registry).
 * The code only names this type; it calls no member of it.
 */
public final class BidToken {
}
