package com.galvivo.protocol

object StandByCcuHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
