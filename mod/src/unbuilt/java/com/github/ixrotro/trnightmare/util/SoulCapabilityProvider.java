/*
 * Holds the ISoulData capability handle and adds the ISoulData type when register is given a
 * RegisterCapabilitiesEvent.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.capability.ISoulData;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;

public class SoulCapabilityProvider {

    /**
     * CapabilityManager.get resolves the handle from the token's type, so it refers to the
     * capability that register adds.
     */
    public static final Capability<ISoulData> SOUL_CAPABILITY = CapabilityManager.get(new CapabilityToken<ISoulData>() {});

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(ISoulData.class);
    }
}
