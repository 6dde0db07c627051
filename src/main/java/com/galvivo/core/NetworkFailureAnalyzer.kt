/*
 * Classifies a network Throwable into one of the NetworkFailureCase string codes. It tests the
 * exception type and, for some cases, its lowercased message or its cause chain. Branches are
 * tried in order and the first match wins.
 */
package com.galvivo.core

import java.net.ConnectException
import java.net.MalformedURLException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException

internal object NetworkFailureAnalyzer {
    enum class NetworkFailureCase(val value: String) {
        INVALID_URL("INVALID_URL"),
        DNS_FAILED("DNS_FAILED"),
        TIMEOUT("TIMEOUT"),
        CONNECTION_REJECTED("CONNECTION_REJECTED"),
        CERTIFICATE_INVALID("CERTIFICATE_INVALID"),
        SSL_HANDSHAKE_FAILED("SSL_HANDSHAKE_FAILED"),
        UNKNOWN("UNKNOWN"),
    }

    fun detectNetworkFailure(t: Throwable): String {
        // Holds the throwable followed by its causes. Only the certificate branch searches this
        // chain; the others test t alone.
        val exceptionSequence = generateSequence(t) { it.cause }.toList()
        // A null message becomes empty, so every contains check on it is false.
        val errorMessage = t.message?.lowercase() ?: ""

        return when {
            t is MalformedURLException -> {
                NetworkFailureCase.INVALID_URL.value
            }

            t is UnknownHostException  -> {
                NetworkFailureCase.DNS_FAILED.value
            }

            t is SocketTimeoutException -> {
                NetworkFailureCase.TIMEOUT.value
            }

            // ConnectException is itself a SocketException. An SSLHandshakeException whose message
            // contains "software caused connection abort" lands here as CONNECTION_REJECTED,
            // because this branch precedes the handshake one.
            t is ConnectException ||
                    t is SocketException ||
                    (t is SSLException && errorMessage.contains("software caused connection abort")) -> {
                NetworkFailureCase.CONNECTION_REJECTED.value
            }

            // An SSLHandshakeException caused by a CertificateException is classed here as
            // CERTIFICATE_INVALID, because this check comes before the handshake branch.
            t is SSLPeerUnverifiedException ||
                    exceptionSequence.any { it is CertificateException || it is CertPathValidatorException } -> {
                NetworkFailureCase.CERTIFICATE_INVALID.value
            }

            // An IllegalArgumentException counts as a handshake failure only when its message
            // mentions tls or protocol.
            t is SSLProtocolException || t is SSLHandshakeException ||
                    (t is IllegalArgumentException && (errorMessage.contains("tls") || errorMessage.contains("protocol"))) -> {
                NetworkFailureCase.SSL_HANDSHAKE_FAILED.value
            }

            else -> {
                NetworkFailureCase.UNKNOWN.value
            }
        }
    }
}
