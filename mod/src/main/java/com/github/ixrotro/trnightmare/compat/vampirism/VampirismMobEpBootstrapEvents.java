/*
 * Gives Vampirism players and mobs a starting EP value when they join a server level and have EP
 * of at most 1. The first instanceof branch that matches sets the value, so the order matters:
 * vampire-faction players first, then a return for all other players, then barons, advanced and
 * basic mobs, and the generic vampire base type last. Minions and entities that match no branch
 * are left unchanged.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import de.teamlapen.vampirism.entity.hunter.AdvancedHunterEntity;
import de.teamlapen.vampirism.entity.hunter.BasicHunterEntity;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import de.teamlapen.vampirism.entity.vampire.AdvancedVampireEntity;
import de.teamlapen.vampirism.entity.vampire.BasicVampireEntity;
import de.teamlapen.vampirism.entity.vampire.VampireBaronEntity;
import de.teamlapen.vampirism.entity.vampire.VampireBaseEntity;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Ensures Vampirism player-vampires, barons, hunters, and generic vampire/hunter mobs have non‑zero EP
 * via {@link TensuraEPCapability}. Ranges are rough tiers; Vampire Barons use level-based scaling.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VampirismMobEpBootstrapEvents {
    private VampirismMobEpBootstrapEvents() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity living) || living instanceof MinionEntity) {
            return;
        }
        // Join events also fire when a loaded entity re-enters a level, so an existing EP above 1
        // is kept and never rolled again.
        if (TensuraEPCapability.getEP(living) > 1) {
            return;
        }
        RandomSource rand = living.getRandom();
        double ep = 0.0D;

        if (living instanceof ServerPlayer sp && VReference.VAMPIRE_FACTION.equals(FactionPlayerHandler.get(sp).getCurrentFaction())) {
            ep = 10_000.0D + rand.nextDouble() * 20_000.0D;
        } else if (living instanceof Player) {
            return;
        } else if (living instanceof VampireBaronEntity baron) {
            // EP grows with entity level.
            ep = 150_000.0D + 50_000.0D * Math.max(0, baron.getEntityLevel());
        } else if (living instanceof AdvancedVampireEntity || living instanceof AdvancedHunterEntity) {
            ep = 50_000.0D + rand.nextDouble() * 100_000.0D;
        } else if (living instanceof BasicVampireEntity || living instanceof BasicHunterEntity) {
            ep = 10_000.0D + rand.nextDouble() * 20_000.0D;
        } else if (living instanceof VampireBaseEntity) {
            ep = 20_000.0D + rand.nextDouble() * 45_000.0D;
        }

        // Setting EP is followed by updateEP so that values derived from it are recalculated.
        if (ep > 0.0D) {
            TensuraEPCapability.setLivingEP(living, ep);
            TensuraEPCapability.updateEP(living);
        }
    }
}
