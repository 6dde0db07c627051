package com.moloco.sdk.internal.ortb.model;

/**
 * Stand-in for the Moloco SDK's BidResponse, an OpenRTB bid response (the SDK is served by no
 * registry). The code only names this type; it calls no member of it.
 */
public final class BidResponse {
}
