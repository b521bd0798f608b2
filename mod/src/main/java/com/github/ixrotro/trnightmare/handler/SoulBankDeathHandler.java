package com.github.ixrotro.trnightmare.handler;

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
 * Grants kill souls (see {@link SoulBankHelper}) when a living entity dies.
 *
 * <p>A victim inside a virtual-world zone ({@link VirtualWorldHelper#zoneFor}) credits the zone's
 * owner, if that owner can be found, is alive and is not the victim. Otherwise the killer is credited
 * when {@link SoulBankHelper#canHarvestKillSouls} allows it.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SoulBankDeathHandler {

    private SoulBankDeathHandler() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();

        VirtualWorldHelper.Zone zone = VirtualWorldHelper.zoneFor(victim);
        if (zone != null) {
            // The owner is searched for in every server level, because it may be in a different
            // dimension from the victim.
            LivingEntity trueOwner = resolveLivingByUuid(
                    victim.level().getServer(), zone.ownerId());
            // An owner dying in their own zone is not credited for their own death; that case
            // falls through to the killer path.
            if (trueOwner != null && trueOwner.isAlive() && trueOwner != victim) {
                SoulBankHelper.grantKillSouls(trueOwner, victim);
                // Returning here means the zone owner and the killer are never both credited for
                // one death.
                return;
            }
            // Owner missing, dead or the victim itself: fall back to the killer.
        }

        DamageSource src = event.getSource();
        // Only a living killer is credited; deaths with no source entity, or a non-living one,
        // grant nothing.
        if (src.getEntity() instanceof LivingEntity killer) {
            if (SoulBankHelper.canHarvestKillSouls(killer, victim)) {
                SoulBankHelper.grantKillSouls(killer, victim);
            }
        }
    }

    private static LivingEntity resolveLivingByUuid(MinecraftServer server, java.util.UUID uuid) {
        // A missing server or owner id resolves to null, which sends the death down the killer
        // path.
        if (server == null || uuid == null) return null;
        // The first level holding the UUID wins.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(uuid) instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }
}
