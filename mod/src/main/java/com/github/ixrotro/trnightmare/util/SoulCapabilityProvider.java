/*
 * Holds no members and cannot be instantiated.
 */
package com.github.ixrotro.trnightmare.util;

public final class SoulCapabilityProvider {
    private SoulCapabilityProvider() {}
}
