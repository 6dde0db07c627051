package com.moloco.sdk.internal.services.init;

/**
 * Stand-in for the Moloco SDK's InitError, the error of a failed initialization (the SDK is
 * served by no registry). The code only names this type; it calls no member of it.
 */
public class InitError {
}
