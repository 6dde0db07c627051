/*
 * A singleton holding four mutable strings of hex digits, keyed real, sandbox, test and dev; every
 * reader sees a change made at runtime.
 */
package com.galvivo.protocol

@Suppress("PropertyName", "Unused")
object MercuryHexUrl {
    var real: String = "68747470733a2f2f6d2d6d6572637572792e7170796f752e636e"
    var sandbox: String = "68747470733a2f2f73616e64626f782d6d2d6d6572637572792e7170796f752e636e"
    var test: String = "68747470733a2f2f746573742d6d6572637572792e7170796f752e636e"
    var dev: String = "68747470733a2f2f6465762d6d2d6d6572637572792e7170796f752e636e"
}
