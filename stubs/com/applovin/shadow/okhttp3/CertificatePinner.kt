// Stand-in for AppLovin's shaded copy of OkHttp's CertificatePinner (the shaded copy ships only
// inside the AppLovin SDK). Real OkHttp keeps its pinner's chain cleaner internal, so this one
// holds the cleaner itself: real OkHttp's CertificateChainCleaner, or null when none is set.
package com.applovin.shadow.okhttp3

import okhttp3.internal.tls.CertificateChainCleaner

class CertificatePinner(val certificateChainCleaner: CertificateChainCleaner?)
