package com.galvivo.protocol

object SocialFriendWebHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
