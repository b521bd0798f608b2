package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared helpers for the Lilith world session.
 *
 * <p>The world effect itself lives in the unified {@link UltimateWorlds} system. This class keeps
 * thin {@code isActive}/{@code isGuest}/{@code begin}/{@code end} wrappers bound to the "lilith" world.
 */
public final class LilithWorldSessionHelper {
    private LilithWorldSessionHelper() {}

    public static boolean isActive(UUID ownerId) {
        return UltimateWorlds.active(ownerId, "lilith");
    }

    public static boolean isGuest(LivingEntity entity) {
        // A guest is any entity whose return tag names an owner with an active "lilith" world. A
        // missing tag or a missing owner UUID means not a guest.
        if (!entity.getPersistentData().contains("tk_ultimate_world_return")) return false;
        CompoundTag ret = entity.getPersistentData().getCompound("tk_ultimate_world_return");
        return ret.hasUUID("owner") && UltimateWorlds.active(ret.getUUID("owner"), "lilith");
    }

    public static boolean begin(LivingEntity owner, ManasSkillInstance instance, double radius, int durationTicks) {
        return UltimateWorlds.begin(owner, instance, radius, durationTicks, "lilith");
    }

    public static void end(LivingEntity owner, ManasSkillInstance instance) {
        // No-op without an owner or a server, as on the client. The session is ended by owner id
        // alone, not by world name.
        if (owner == null) return;
        MinecraftServer server = owner.getServer();
        if (server == null) return;
        UltimateWorlds.end(owner.getUUID(), server);
    }
}
