package com.galvivo.protocol

object SocialFriendApiHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}
