package com.github.ixrotro.trnightmare.emc.pe.gameObjs.container.inventory;

import com.github.ixrotro.trnightmare.emc.pe.api.capabilities.IKnowledgeProvider;
import com.github.ixrotro.trnightmare.emc.pe.api.capabilities.PECapabilities;

import net.minecraft.world.entity.player.Player;

/** One player's side of the transmutation menu: the player and their knowledge. */
public class TransmutationInventory {
    public final Player player;
    /** Null when the player carries no knowledge capability. */
    public final IKnowledgeProvider provider;

    public TransmutationInventory(Player player) {
        this.player = player;
        this.provider = player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY);
    }
}
