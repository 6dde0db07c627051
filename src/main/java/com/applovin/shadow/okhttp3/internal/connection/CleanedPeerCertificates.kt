/*
 * Defers chain cleaning: invoking this function passes the unverified handshake's peer
 * certificates and the address host to the pinner's certificate chain cleaner and returns its
 * result.
 */
package com.applovin.shadow.okhttp3.internal.connection

import com.applovin.shadow.okhttp3.Address
import com.applovin.shadow.okhttp3.CertificatePinner
import com.applovin.shadow.okhttp3.Handshake

import java.security.cert.Certificate

internal class CleanedPeerCertificates(
        private val certificatePinner: CertificatePinner,
        private val unverifiedHandshake: Handshake,
        private val address: Address
) : () -> List<Certificate> {

    override fun invoke(): List<Certificate> {
        // Throws if the pinner has no chain cleaner.
        certificatePinner.certificateChainCleaner!!.run {
            return clean(unverifiedHandshake.peerCertificates, address.url.host)
        }
    }

}
