package com.github.ixrotro.trnightmare.main.magic.nuclear;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Shared helper for Death Streak strikes that may end in a Majin rebirth.
 *
 * <p>While a strike marked as fatal is being delivered, the target's UUID is stored with a survival
 * chance. If the target dies during that hit, the survival chance is rolled: on success the death is
 * cancelled and the target is reborn as a Majin, otherwise the death is forced to complete.</p>
 *
 * <p>Spiritual entities and holders of the Tuner unique skill are never marked.</p>
 */
public final class DeathStreakFate {

    /** Entities currently marked for a fatal strike -> survival chance in [0,1]. */
    private static final Map<UUID, Double> DOOMED = new HashMap<>();

    /**
     * Only static helpers; instances are never created.
     */
    private DeathStreakFate() {}

    /** True if this target must NOT be marked for a fatal strike. */
    public static boolean endures(LivingEntity target) {
        if (RaceUtils.isSpiritual(target)) return true;
        return SkillAPI.getSkillsFrom(target).getSkill(UniqueSkills.TUNER.get()).isPresent();
    }

    /** True if the target is a Creative/Spectator Player. */
    public static boolean isUntouchable(LivingEntity target) {
        return target instanceof Player player && (player.isCreative() || player.isSpectator());
    }

    /**
     * Delivers a Death Streak strike.
     *
     * <p>If {@code bypassDeathPrevention} is {@code true} and the target does not endure, the target is
     * marked for the duration of the hit and {@code deathSurvivalChance} is rolled on death. Otherwise
     * the hit is delivered normally.</p>
     */
    public static void strike(LivingEntity target, DamageSource source, float damage, boolean bypassDeathPrevention, double deathSurvivalChance) {
        // Clears the hit timer so the strike is not absorbed by invulnerability from a recent hit.
        target.invulnerableTime = 0;
        if (bypassDeathPrevention && !endures(target)) {
            UUID id = target.getUUID();
            // The mark must be in place before hurt(), because onDeath runs during that call. The
            // finally block removes the mark even when the target survives or hurt() throws, so a
            // mark never outlives its hit.
            DOOMED.put(id, deathSurvivalChance);
            try {
                target.hurt(source, damage);
            } finally {
                DOOMED.remove(id);
            }
        } else {
            target.hurt(source, damage);
        }
    }

    /**
     * Strike that always marks the target with zero survival chance, regardless of
     * {@link #endures(LivingEntity)}, and ignores the invulnerability window.
     */
    public static void strikeUnpreventable(LivingEntity target, DamageSource source, float damage) {
        target.invulnerableTime = 0;
        UUID id = target.getUUID();
        // A chance of 0.0 never beats nextDouble(), so any death during this hit is always forced
        // to complete.
        DOOMED.put(id, 0.0);
        try {
            target.hurt(source, damage);
        } finally {
            DOOMED.remove(id);
        }
    }

    /**
     * Brings a target back at 1 health as a Majin: Majin + original-Majin
     * alignment, and the EP "Majin" toggle.
     */
    public static void rebornAsMajin(LivingEntity target) {
        // Health is set to 1 first, so the entity is alive again before its alignment and EP flag
        // change.
        target.setHealth(1.0f);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence != null) {
            existence.setAlignment(Alignment.MAJIN);
            existence.setOriginalAlignment(Alignment.MAJIN);
            existence.markDirty();
        }
        TensuraEPCapability.getFrom(target).ifPresent(cap -> cap.setMajin(true));
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 1.5f, 0.5f);
        if (target instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.death_streak.reborn")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
        }
    }

    // Runs last and also receives cancelled events, so the outcome here decides the marked entity's fate.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Removing the mark here means each mark decides at most one death event.
        Double chance = DOOMED.remove(entity.getUUID());
        if (chance == null) return;
        // nextDouble() is in [0, 1). A chance of 1.0 always survives, 0.0 never does, and 0.25
        // survives about one time in four.
        if (entity.getRandom().nextDouble() < chance) {
            // Survived: spare the entity and transform it.
            event.setCanceled(true);
            rebornAsMajin(entity);
        } else {
            // Transformation failed — guarantee death by un-cancelling the event.
            event.setCanceled(false);
            // Forcing health to 0 completes the death even if an earlier listener tried to save
            // the entity.
            entity.setHealth(0.0f);
        }
    }
}
