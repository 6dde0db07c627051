package com.galvivo.protocol

object ProvisionHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
