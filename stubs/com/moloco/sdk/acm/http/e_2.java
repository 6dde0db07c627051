package com.moloco.sdk.acm.http;

/**
 * Stand-in for the Moloco SDK's ACM HTTP service interface (the SDK is served by no registry),
 * which the code names only in the SDK's minified form. The code calls no member of it.
 */
public interface e_2 {
}
