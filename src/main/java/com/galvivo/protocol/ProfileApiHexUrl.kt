/*
 * A process-wide object with four reassignable hex-digit strings named real, sandbox, test and
 * dev; since the object is a singleton, a value set here is shared by all readers.
 */
package com.galvivo.protocol

@Suppress("PropertyName", "Unused")
object ProfileApiHexUrl {
    var real: String = "68747470733a2f2f6170692d70726f66696c652e7170796f752e636e"
    var sandbox: String = "68747470733a2f2f73616e64626f782d6170692d70726f66696c652e7170796f752e636e"
    var test: String = "68747470733a2f2f746573742d6170692d70726f66696c652e7170796f752e636e"
    var dev: String = "68747470733a2f2f6465762d6170692d70726f66696c652e7170796f752e636e"
}
