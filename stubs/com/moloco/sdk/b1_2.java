package com.moloco.sdk;

/**
 * Stand-in for the Moloco SDK's metrics message (the SDK is served by no registry), which the code
 * names only in the SDK's minified form: b_2 is its count entry and c_2 its timer entry. The code
 * only names these types; it calls no member of them.
 */
public final class b1_2 {

    public static final class b_2 {
    }

    public static final class c_2 {
    }
}
