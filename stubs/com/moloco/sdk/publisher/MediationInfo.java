package com.moloco.sdk.publisher;

/**
 * Stand-in for the Moloco SDK's MediationInfo, the mediation details a publisher passes at
 * initialization (the SDK is served by no registry). The code only names this type; it calls no
 * member of it.
 */
public final class MediationInfo {
}
