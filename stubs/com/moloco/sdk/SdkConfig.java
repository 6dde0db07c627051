package com.moloco.sdk;

/**
 * Stand-in for the Moloco SDK's SdkConfig, the configuration the SDK receives at initialization
 * (the SDK is served by no registry). The code only names this type; it calls no member of it.
 */
public final class SdkConfig {
}
