package com.github.ixrotro.trnightmare.emc.pe.api.capabilities;

import com.github.ixrotro.trnightmare.emc.pe.api.ItemInfo;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import java.math.BigInteger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * A player's knowledge kept in their "projecte:knowledge" attachment: the learned item ids under
 * "knowledge" and the stored EMC under "emc".
 */
public record KnowledgeAttachmentProvider(CompoundTag data) implements IKnowledgeProvider {

    /** Registers the knowledge capability for players while this mod holds the attachment. */
    @EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterCapabilitiesEvent event) {
            if (!NightmareAttachments.legacyProjectEReaderActive()) return;
            event.registerEntity(PECapabilities.KNOWLEDGE_CAPABILITY, EntityType.PLAYER, (player, ctx) ->
                    player instanceof Player p ? new KnowledgeAttachmentProvider(p.getData(NightmareAttachments.LEGACY_PROJECTE_KNOWLEDGE)) : null);
        }
    }

    private ListTag known() {
        if (!data.contains("knowledge", Tag.TAG_LIST)) data.put("knowledge", new ListTag());
        return data.getList("knowledge", Tag.TAG_STRING);
    }

    private static StringTag id(ItemInfo info) {
        return StringTag.valueOf(BuiltInRegistries.ITEM.getKey(info.item()).toString());
    }

    @Override
    public boolean hasKnowledge(ItemInfo info) {
        return known().contains(id(info));
    }

    @Override
    public boolean addKnowledge(ItemInfo info) {
        if (hasKnowledge(info)) return false;
        known().add(id(info));
        return true;
    }

    @Override
    public BigInteger getEmc() {
        return data.contains("emc", Tag.TAG_STRING) ? new BigInteger(data.getString("emc")) : BigInteger.ZERO;
    }

    /** The attachment lives on the server and is saved with the player; no client reads it. */
    @Override
    public void sync(ServerPlayer player) {
    }
}
