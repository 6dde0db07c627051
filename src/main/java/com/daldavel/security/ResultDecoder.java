/*
 * Contract that setAppGuardData uses to turn a code and payload into strings.
 */
package com.daldavel.security;

public interface ResultDecoder {
    public Object[] decode(int code, byte[] data);
}
