/*
 * Holds one mutable string for each environment: real, sandbox, test and dev.
 */
package com.galvivo.protocol

object DataStoreHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
