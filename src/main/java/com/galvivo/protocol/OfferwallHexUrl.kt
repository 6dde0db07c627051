/*
 * Keeps four hex-digit strings in one shared object, one each for real, sandbox, test and dev;
 * because they are vars, callers may replace any of them.
 */
package com.galvivo.protocol

@Suppress("PropertyName", "Unused")
object OfferwallHexUrl {
    var real: String = "68747470733a2f2f6d2d77616c6c2e7170796f752e636e"
    var sandbox: String = "68747470733a2f2f73616e64626f782d6d2d77616c6c2e7170796f752e636e"
    var test: String = "68747470733a2f2f746573742d77616c6c2e7170796f752e636e"
    var dev: String = "68747470733a2f2f6465762d6d2d77616c6c2e7170796f752e636e"
}
