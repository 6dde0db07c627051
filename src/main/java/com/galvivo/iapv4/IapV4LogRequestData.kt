package com.galvivo.iapv4

import com.galvivo.Analytics

/**
 * A purchase log request the server did not take: its url and body, and the revenue to report once
 * it is taken.
 */
class IapV4LogRequestData(
    val url: String,
    val originalJson: String,
    val analyticsRevenue: Analytics.AnalyticsRevenue?
)
