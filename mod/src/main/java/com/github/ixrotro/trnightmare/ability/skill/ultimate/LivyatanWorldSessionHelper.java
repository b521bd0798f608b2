package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared helpers for the Livyatan world session.
 *
 * <p>The world effect itself lives in the unified {@link UltimateWorlds} system. This class keeps
 * thin {@code isActive}/{@code begin}/{@code end} wrappers bound to the "livyatan" world.
 */
public final class LivyatanWorldSessionHelper {
    private LivyatanWorldSessionHelper() {}

    public static boolean isActive(UUID ownerId) {
        return UltimateWorlds.active(ownerId, "livyatan");
    }

    public static boolean begin(LivingEntity owner, ManasSkillInstance instance, double radius, int durationTicks) {
        return UltimateWorlds.begin(owner, instance, radius, durationTicks, "livyatan");
    }

    public static void end(LivingEntity owner, ManasSkillInstance instance) {
        // No-op without an owner or a server, as on the client. The end call carries only the
        // owner id, so it does not name the "livyatan" world.
        if (owner == null) return;
        MinecraftServer server = owner.getServer();
        if (server == null) return;
        UltimateWorlds.end(owner.getUUID(), server);
    }
}
