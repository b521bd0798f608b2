package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.flame.SoulBankHelper;
import com.github.ixrotro.trnightmare.ability.flame.VirtualWorldHelper;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * {@link LivingDeathEvent} side of Soul Bank. Grants kill souls to the killer
 * (see {@link SoulBankHelper#grantKillSouls}).
 *
 * <h3>Virtual-World kills</h3>
 * When a mob dies inside a virtual world zone whose owner is alive, the souls go to
 * the zone's owner; otherwise the normal killer rule applies.
 */
public final class SoulBankDeathHandler {
    private SoulBankDeathHandler() { }

    /**
     * The virtual-zone owner is checked first and takes precedence over the killer. At most one
     * entity receives souls per death.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();

        // ── In a virtual zone: reward the zone's owner ──
        VirtualWorldHelper.Zone zone = VirtualWorldHelper.zoneFor(victim);
        if (zone != null) {
            // The owner is searched across all levels, so an owner in another dimension still
            // collects.
            LivingEntity owner = resolveLivingByUuid(victim.level().getServer(), zone.ownerId());
            // An owner dying inside its own zone earns nothing from itself and falls through to
            // the killer rule.
            if (owner != null && owner.isAlive() && owner != victim) {
                SoulBankHelper.grantKillSouls(owner, victim);
                return;
            }
            // owner missing or dead → fall through to the normal reward
        }

        // ── Living killer: grant if it may harvest souls from the victim. ──
        DamageSource src = event.getSource();
        // Only a living causing entity counts. Deaths with no living attacker grant nothing.
        if (src.getEntity() instanceof LivingEntity direct) {
            if (SoulBankHelper.canHarvestKillSouls(direct, victim))
                SoulBankHelper.grantKillSouls(direct, victim);
            return;
        }
    }

    /** Resolve a living entity by UUID across the server's levels (null when not found). */
    private static LivingEntity resolveLivingByUuid(MinecraftServer server, UUID uuid) {
        // A missing server or id means no owner, which sends the death on to the killer rule.
        if (server == null || uuid == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(uuid) instanceof LivingEntity living) return living;
        }
        return null;
    }
}
