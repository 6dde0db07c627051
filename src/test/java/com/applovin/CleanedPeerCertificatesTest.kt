package com.applovin

import com.applovin.shadow.okhttp3.CertificatePinner
import com.applovin.shadow.okhttp3.internal.connection.CleanedPeerCertificates
import java.io.ByteArrayInputStream
import java.net.ProxySelector
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.SocketFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Address
import okhttp3.Authenticator
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.TlsVersion
import okhttp3.internal.tls.CertificateChainCleaner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The peer certificates of a TLS handshake, cleaned by the pinner's chain cleaner (real OkHttp): the chain
 * the server sent, completed up to the trusted root, or refused when it leads to no trusted root.
 */
@RunWith(RobolectricTestRunner::class)
class CleanedPeerCertificatesTest {

    private fun cert(pem: String) = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(pem.trimIndent().toByteArray())) as X509Certificate

    private val root = cert("""
        -----BEGIN CERTIFICATE-----
        MIIBfzCCASWgAwIBAgIUUlp4C/57TY1aV1qYjxGvsvFkcSUwCgYIKoZIzj0EAwIw
        FDESMBAGA1UEAwwJVGVzdCBSb290MCAXDTI2MTIxNDIyMjY1MVoYDzIxMjYxMTIw
        MjIyNjUxWjAUMRIwEAYDVQQDDAlUZXN0IFJvb3QwWTATBgcqhkjOPQIBBggqhkjO
        PQMBBwNCAARUrPG58fuSJ1yixbwfmHXPqTR0ugCg/OIGcFAIJOX797GofHTGNFe/
        ttLp8Bz1aT03DAog2Ryzizxtm/SQBnIfo1MwUTAdBgNVHQ4EFgQUCACZFFPllNKg
        xK1S80cSpuz+LRswHwYDVR0jBBgwFoAUCACZFFPllNKgxK1S80cSpuz+LRswDwYD
        VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiA+u9mX5WuOg4mjYdyv2Wlw
        p+oiUR1iAYD5shN7855m9QIhAId020K0F/UMhek2pYijLjMP8pBywYas83isMchu
        Y2S9
        -----END CERTIFICATE-----
    """)

    /** ads.example, issued by [root]. */
    private val leaf = cert("""
        -----BEGIN CERTIFICATE-----
        MIIBhzCCAS6gAwIBAgIURAJvO/gtCaoYibbrc7AQWNDlmpowCgYIKoZIzj0EAwIw
        FDESMBAGA1UEAwwJVGVzdCBSb290MCAXDTI2MTIxNDIyMjY1MVoYDzIxMjYxMTIw
        MjIyNjUxWjAWMRQwEgYDVQQDDAthZHMuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqG
        SM49AwEHA0IABCfJK0gK3nMQO6u0IoUYlXe5sW7w/X7KpUJjFwQU2IDiabQC38A+
        /2F6jwDzDFnRIPZ/vpwibWrL9HwBtt/R9l6jWjBYMBYGA1UdEQQPMA2CC2Fkcy5l
        eGFtcGxlMB0GA1UdDgQWBBTw8LhAnckvXj7Bkh/RV+9ZCVW+bjAfBgNVHSMEGDAW
        gBQIAJkUU+WU0qDErVLzRxKm7P4tGzAKBggqhkjOPQQDAgNHADBEAiAH9KmiVpYg
        V+2Ra5H33Qpd4p1TipLqPTF0/lJbgZKsGgIgSAkiNjhkcnWckjDUvV2u6SffXMht
        yE7RDZs0U4aVmag=
        -----END CERTIFICATE-----
    """)

    private fun trustManager(vararg roots: X509Certificate): X509TrustManager {
        val store = if (roots.isEmpty()) null else KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            roots.forEachIndexed { i, it -> setCertificateEntry("root$i", it) }
        }
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            .trustManagers.filterIsInstance<X509TrustManager>().single()
    }

    private fun cleaned(trustManager: X509TrustManager): List<Any> {
        val handshake = Handshake.get(TlsVersion.TLS_1_2, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, listOf(leaf), emptyList())
        val address = Address("ads.example", 443, Dns.SYSTEM, SocketFactory.getDefault(), SSLSocketFactory.getDefault() as SSLSocketFactory,
            HttpsURLConnection.getDefaultHostnameVerifier(), okhttp3.CertificatePinner.DEFAULT, Authenticator.NONE, null,
            listOf(Protocol.HTTP_1_1), listOf(ConnectionSpec.MODERN_TLS), ProxySelector.getDefault())
        return CleanedPeerCertificates(CertificatePinner(CertificateChainCleaner.get(trustManager)), handshake, address).invoke()
    }

    @Test
    fun theChainIsCompletedToTheTrustedRootOrRefused() {
        assertEquals(listOf(leaf, root), cleaned(trustManager(root)))
        try {
            cleaned(trustManager())
            throw AssertionError("a chain to an untrusted root was accepted")
        } catch (expected: SSLPeerUnverifiedException) {
        }
    }
}
