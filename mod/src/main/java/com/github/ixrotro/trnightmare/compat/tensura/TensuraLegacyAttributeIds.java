/*
 * Holds the fixed resource location tensura:susanoo as a shared constant, and the private
 * constructor blocks instances.
 */
package com.github.ixrotro.trnightmare.compat.tensura;

import net.minecraft.resources.ResourceLocation;

public final class TensuraLegacyAttributeIds {
    public static final ResourceLocation SUSANOO = ResourceLocation.fromNamespaceAndPath("tensura", "susanoo");

    private TensuraLegacyAttributeIds() {}
}
