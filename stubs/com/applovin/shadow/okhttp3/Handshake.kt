// Stand-in for AppLovin's shaded copy of OkHttp's Handshake (the shaded copy ships only inside
// the AppLovin SDK): hands on to real OkHttp's Handshake.
package com.applovin.shadow.okhttp3

typealias Handshake = okhttp3.Handshake
