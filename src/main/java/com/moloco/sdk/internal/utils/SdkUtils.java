/*
 * A final class that declares no fields, constructors or methods.
 */
package com.moloco.sdk.internal.utils;

public final class SdkUtils {
}
