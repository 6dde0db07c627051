/*
 * Adds only the constructor and passes no synchronous names, so executeNative always takes the
 * UI-thread path for this route.
 */
package com.galvivo.plugin;

/**
 * Bridges engine requests to com.galvivo.SocialFacebook, which holds only the data and listener
 * types of the Facebook social calls and no method to route, so a request gets no reply.
 */
public class SocialFacebook extends Route {

    public SocialFacebook(ICallEngine callEngine) {
        super(callEngine);
    }
}
