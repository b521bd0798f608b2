/*
 * Lets damage from a predator mist projectile teach its owning server player, through
 * ImitatorLearningHelper, when the player holds Mimicry, Universal Shapeshift, or both. The shared
 * static LAST_PULSE map limits these learning attempts per player–target pair, so one burst of
 * mist hits counts as a single pulse. Each skill applies its own EP ceiling, measured against the
 * player's EP, and one hit can feed both skills.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorLearningHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class PredationMimicryLearningHandler {
    /**
     * Minimum number of game ticks between two learning pulses for the same player and target.
     */
    private static final long PULSE_COOLDOWN_TICKS = 20L;
    /**
     * Universal Shapeshift accepts targets with up to 30% more EP than the owner; this margin is
     * fixed, while Mimicry's margin comes from config.
     */
    private static final double SHAPESHIFT_EP_MARGIN = 0.3D;
    /**
     * Maps a "playerUUID|targetUUID" key to the game time of its last pulse. It is a concurrent
     * map because it is a static shared across all calls.
     */
    private static final Map<String, Long> LAST_PULSE = new ConcurrentHashMap<>();

    private PredationMimicryLearningHandler() {
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Players are never learned from, and a hit whose final damage is zero, for example one
        // that was fully blocked, gives no pulse.
        if (target.level().isClientSide() || target instanceof net.minecraft.world.entity.player.Player || event.getNewDamage() <= 0.0F) {
            return;
        }

        if (!(event.getSource().getDirectEntity() instanceof PredatorMistProjectile mist)) {
            return;
        }

        LivingEntity owner = NightmarePredationHelper.resolvePlunderOwner(mist);
        // The owner resolved from the mist must be a server player and must not be the target
        // itself.
        if (!(owner instanceof ServerPlayer player) || owner == target) {
            return;
        }

        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance mimicry = skills.getSkill((ManasSkill) ExtraSkills.MIMICRY.get()).orElse(null);
        ManasSkillInstance shapeshift = skills.getSkill((ManasSkill) ExtraSkills.UNIVERSAL_SHAPESHIFT.get()).orElse(null);
        if (mimicry == null && shapeshift == null) {
            return;
        }

        long now = target.level().getGameTime();
        String key = player.getUUID() + "|" + target.getUUID();
        Long last = LAST_PULSE.get(key);
        // Example: a last pulse at tick 100 blocks a hit at tick 115 (15 < 20), while a hit at
        // tick 120 proceeds.
        if (last != null && now - last < PULSE_COOLDOWN_TICKS) {
            return;
        }
        LAST_PULSE.put(key, now);
        // Prune stale entries once the map grows large.
        if (LAST_PULSE.size() > 4096) {
            // Pruning runs only after an insert pushes the map past 4096 entries. It removes pairs
            // idle for more than 200 ticks, which are long past the cooldown.
            LAST_PULSE.entrySet().removeIf(e -> now - e.getValue() > PULSE_COOLDOWN_TICKS * 10);
        }

        double ownerEp = TensuraStorages.getExistenceFrom(player).getEP();
        double targetEp = TensuraStorages.getExistenceFrom(target).getEP();
        NightmareExtraSkillConfig config = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);

        // Example: with an owner EP of 1000 and a configured difference of 0.5, targets up to 1500
        // EP qualify.
        if (mimicry != null && targetEp <= ownerEp * (1.0D + config.Mimicry.mimicryEpMaxDifference)) {
            ImitatorLearningHelper.learnFromTarget(
                    player,
                    mimicry,
                    target,
                    config.Mimicry.learnRequired,
                    config.Mimicry.mimicryAllowUniqueAndUltimate
            );
        }

        // With an owner EP of 1000, Shapeshift accepts targets up to 1300 EP.
        if (shapeshift != null && targetEp <= ownerEp * (1.0D + SHAPESHIFT_EP_MARGIN)) {
            ImitatorLearningHelper.learnFromTarget(
                    player,
                    shapeshift,
                    target,
                    config.UniversalShapeshift.learnRequired,
                    config.UniversalShapeshift.allowUniqueAndUltimate
            );
        }
    }
}
