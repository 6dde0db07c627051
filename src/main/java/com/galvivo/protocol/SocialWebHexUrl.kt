package com.galvivo.protocol

object SocialWebHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
