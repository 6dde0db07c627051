package com.talralin.ads.common;

/**
 * Stand-in for the mediation SDK's paid-event callback (the SDK is served by no registry): told
 * the revenue of an ad.
 */
public interface OnPaidEventListener {
    void onPaidEvent(double revenue);
}
