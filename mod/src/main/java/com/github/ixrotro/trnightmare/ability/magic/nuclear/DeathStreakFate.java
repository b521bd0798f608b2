package com.github.ixrotro.trnightmare.ability.magic.nuclear;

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
 * Death handling for Death Streak hits that bypass death prevention.
 *
 * <p>While such a hit is dealt, the target is tracked in {@link #DOOMED} with its survival chance.
 * If it dies from the hit, {@link #onDeath} rolls that chance: on success the death is cancelled and
 * the target is reborn as a majin ({@link #rebornAsMajin}); otherwise the death is forced through.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DeathStreakFate {
    /** target UUID -> survival probability (0..1), for targets currently being struck with the bypass. */
    private static final Map<UUID, Double> DOOMED = new HashMap<>();

    private DeathStreakFate() {
    }

    /**
     * Spiritual beings and holders of Tuner are never tracked for the fate roll.
     */
    public static boolean endures(LivingEntity target) {
        // strike deals hits to these targets untracked, so their death is never rolled;
        // strikeUnpreventable does not check this.
        return RaceUtils.isSpiritual(target)
                || SkillAPI.getSkillsFrom(target).getSkill(UniqueSkills.TUNER.get()).isPresent();
    }

    /**
     * Creative and spectator players.
     */
    public static boolean isUntouchable(LivingEntity target) {
        return target instanceof Player player && (player.isCreative() || player.isSpectator());
    }

    /**
     * Deals {@code damage} of {@code source} to the target.
     *
     * <p>When {@code bypassDeathPrevention} is set and the target does not {@link #endures endure},
     * the hit is tracked in {@link #DOOMED} so that a resulting death is rolled against
     * {@code survivalChance} in {@link #onDeath}. Otherwise the damage is dealt untracked.</p>
     */
    public static void strike(LivingEntity target, DamageSource source, float damage, boolean bypassDeathPrevention, double survivalChance) {
        // Resets hit immunity so consecutive strikes each land.
        target.invulnerableTime = 0;
        if (bypassDeathPrevention && !endures(target)) {
            UUID uuid = target.getUUID();
            DOOMED.put(uuid, survivalChance);
            // finally drops the entry even if hurt throws or the target survives, so a later
            // unrelated death is never rolled.
            try {
                target.hurt(source, damage);
            } finally {
                DOOMED.remove(uuid);
            }
        } else {
            target.hurt(source, damage);
        }
    }

    /**
     * Deals {@code damage} with a survival chance of zero: if the hit kills, the death always goes through.
     */
    public static void strikeUnpreventable(LivingEntity target, DamageSource source, float damage) {
        // There is no endures check here: spiritual beings and Tuner holders also get a roll, and
        // a chance of 0 always forces the death.
        target.invulnerableTime = 0;
        UUID uuid = target.getUUID();
        DOOMED.put(uuid, 0.0D);
        try {
            target.hurt(source, damage);
        } finally {
            DOOMED.remove(uuid);
        }
    }

    /**
     * Turns a target that survived the fate into a majin: health set to 1, alignment and original
     * alignment set to {@link Alignment#MAJIN}, majin flag set, plus a zombie-cure sound and a message
     * for players.
     */
    public static void rebornAsMajin(LivingEntity target) {
        // Health 1 so the target is alive once its death is cancelled.
        target.setHealth(1.0F);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (existence != null) {
            existence.setAlignment(Alignment.MAJIN);
            existence.setOriginalAlignment(Alignment.MAJIN);
            existence.markDirty();
        }

        // Targets without the capability skip the majin flag.
        TensuraEPCapability.getFrom(target).ifPresent(cap -> cap.setMajin(true));

        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 1.5F, 0.5F);

        if (target instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.death_streak.reborn")
                            .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC), false);
        }
    }

    /** Rolls the fate for a doomed target on its death event, after other handlers have run. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // The entry is removed on read, so a target is rolled at most once per strike.
        Double survivalChance = DOOMED.remove(entity.getUUID());
        if (survivalChance == null) {
            return;
        }

        // nextDouble is in [0, 1): chance 0 never survives and chance 1 always does.
        if (entity.getRandom().nextDouble() < survivalChance) {
            event.setCanceled(true);
            rebornAsMajin(entity);
        } else {
            // This handler runs last and also receives cancelled events, so it overrides an
            // earlier handler's cancel and forces the death through.
            event.setCanceled(false);
            entity.setHealth(0.0F);
        }
    }
}
