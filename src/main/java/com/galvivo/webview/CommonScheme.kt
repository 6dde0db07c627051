package com.galvivo.webview

/**
 * The hosts of the common "hiveclient" scheme that a web page can call; each host is one handler.
 */
interface CommonScheme {
    fun inappbrowser()
    fun gobrowser()
    fun sharesns()
    fun sendsms()
    fun getpicture()
}
