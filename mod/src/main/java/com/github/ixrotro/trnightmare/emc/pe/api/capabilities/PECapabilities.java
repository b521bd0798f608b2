package com.github.ixrotro.trnightmare.emc.pe.api.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.EntityCapability;

/** This mod's own knowledge capability, used when ProjectE's is not available. */
public final class PECapabilities {

    public static final EntityCapability<IKnowledgeProvider, Void> KNOWLEDGE_CAPABILITY =
            EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("trnightmare", "knowledge"), IKnowledgeProvider.class);

    private PECapabilities() {
    }
}
