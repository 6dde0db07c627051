/*
 * A singleton exposing four mutable hex-digit strings under the keys real, sandbox, test and dev;
 * any reassignment is visible to all code reading them.
 */
package com.galvivo.protocol

@Suppress("PropertyName", "Unused")
object PromotionV2HexUrl {
    var real: String = "68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e"
    var sandbox: String = "68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e"
    var test: String = "68747470733a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e"
    var dev: String = "68747470733a2f2f6465762d70726f6d6f74696f6e2e7170796f752e636e"
}
