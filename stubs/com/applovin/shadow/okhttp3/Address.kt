// Stand-in for AppLovin's shaded copy of OkHttp's Address (the shaded copy ships only inside the
// AppLovin SDK): hands on to real OkHttp's Address.
package com.applovin.shadow.okhttp3

typealias Address = okhttp3.Address
