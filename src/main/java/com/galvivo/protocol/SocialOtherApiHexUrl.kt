package com.galvivo.protocol

object SocialOtherApiHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
