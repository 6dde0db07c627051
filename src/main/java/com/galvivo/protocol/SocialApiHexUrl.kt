package com.galvivo.protocol

object SocialApiHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
