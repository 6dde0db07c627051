package com.galvivo.protocol

object TermsHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
