/*
 * Like SocialFacebook, passes callEngine to Route with no synchronous names and declares no route
 * methods of its own.
 */
package com.galvivo.plugin;

/**
 * The engine's SocialGoogle class. com.galvivo has no SocialGoogle API object (Google's social
 * calls go through SocialHive.socialRequestGoogle and SocialV4), so no method is routed here and a
 * request gets no reply.
 */
public class SocialGoogle extends Route {

    public SocialGoogle(ICallEngine callEngine) {
        super(callEngine);
    }
}
