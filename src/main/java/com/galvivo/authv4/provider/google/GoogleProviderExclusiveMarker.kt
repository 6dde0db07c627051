/*
 * Marker class whose private constructor prevents instantiation.
 */
package com.galvivo.authv4.provider.google

public class GoogleProviderExclusiveMarker private constructor() {
}
