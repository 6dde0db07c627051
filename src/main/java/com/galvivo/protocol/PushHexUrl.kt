package com.galvivo.protocol

object PushHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
