package com.galvivo.protocol

object PushV4HexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
