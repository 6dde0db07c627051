package com.galvivo.protocol

object TimeZoneHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
