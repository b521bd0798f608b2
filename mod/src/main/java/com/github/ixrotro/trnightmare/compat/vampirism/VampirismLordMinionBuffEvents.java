/*
 * Buffs a lord player's minions on the server, checking after that player's tick at a fixed
 * interval. Players below lord level 1, or without their current faction's Minion Stats Increase
 * skill enabled, are skipped. Every living MinionEntity inside a box around the player that passes
 * VampirismMinionTensuraEvents.minionLordIs then gets Ally Boost and Inspiration. Each effect
 * lasts longer than the interval, so it is refreshed before it expires while the conditions hold
 * and wears off shortly after they stop.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import de.teamlapen.vampirism.entity.player.hunter.skills.HunterSkills;
import de.teamlapen.vampirism.entity.player.vampire.skills.VampireSkills;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Every {@link #INTERVAL} ticks, while a lord player has Minion Stats Increase
 * enabled for their faction, gives the Tensura <b>Ally Boost</b> and
 * <b>Inspiration</b> effects to all living nearby {@link MinionEntity}s
 * belonging to that lord.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VampirismLordMinionBuffEvents {
    private VampirismLordMinionBuffEvents() {}

    private static final int INTERVAL = 40;
    private static final double RADIUS = 48.0D;
    /**
     * 45 ticks against a 40-tick interval leaves a 5-tick overlap, so the effects do not lapse
     * between refreshes.
     */
    private static final int EFFECT_DURATION = INTERVAL + 5;
    private static final int INSPIRATION_AMP = 1;
    private static final int ALLY_BOOST_AMP = 8;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!(player instanceof ServerPlayer sp)) return;
        // Uses the player's own tickCount, so each player is checked on every 40th tick of their
        // own count.
        if (sp.tickCount % INTERVAL != 0) return;

        FactionPlayerHandler h = FactionPlayerHandler.get(sp);
        if (h.getLordLevel() < 1) return;

        // Gives false when there is no current faction player or when the faction is neither
        // vampire nor hunter.
        boolean buffMinions = h.getCurrentFactionPlayer().map(fp -> {
            if (VReference.VAMPIRE_FACTION.equals(h.getCurrentFaction())) {
                return fp.getSkillHandler().isSkillEnabled(VampireSkills.MINION_STATS_INCREASE.get());
            }
            if (VReference.HUNTER_FACTION.equals(h.getCurrentFaction())) {
                return fp.getSkillHandler().isSkillEnabled(HunterSkills.MINION_STATS_INCREASE.get());
            }
            return false;
        }).orElse(false);
        if (!buffMinions) return;

        Holder<MobEffect> allyBoost = TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST);
        Holder<MobEffect> inspiration = TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION);

        // Grows the player's box by 48 blocks horizontally and 24 blocks vertically on each side.
        AABB box = sp.getBoundingBox().inflate(RADIUS, 24.0D, RADIUS);
        for (LivingEntity e : sp.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (!(e instanceof MinionEntity<?> minion)) continue;
            if (!minion.isAlive() || !VampirismMinionTensuraEvents.minionLordIs(minion, sp)) continue;
            // Amplifiers are zero-based, so 8 gives level 9 and 1 gives level 2; the flags make
            // the effect ambient, hide its particles and show its icon.
            minion.addEffect(new MobEffectInstance(
                    allyBoost, EFFECT_DURATION, ALLY_BOOST_AMP, true, false, true));
            minion.addEffect(new MobEffectInstance(
                    inspiration, EFFECT_DURATION, INSPIRATION_AMP, true, false, true));
        }
    }
}
