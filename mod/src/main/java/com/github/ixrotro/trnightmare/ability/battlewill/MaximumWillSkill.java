/*
 * A held stance that records attackers and strikes back when released. While held on the server,
 * onHeld drains energy, sets TAG_ACTIVE, makes sure the holder has an entry in the static
 * PENDING_ATTACKERS map keyed by its UUID, and shows the stored dodge count. onRelease clears the
 * flag, takes the holder's attacker list out of the map, and hits each distinct living attacker
 * once with a mystic slash. It then sets the cooldown and resets the dodge count. The map and the
 * tag keys are public, so other code can fill the list and the count between holding and
 * releasing.
 */
package com.github.ixrotro.trnightmare.ability.battlewill;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.battlewill.UtilityArts;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Maximum Will: a held stance. While held, the dodge count is shown to the player and attackers
 * are collected; on release each collected attacker is struck once by a mystic slash scaled by
 * the holder's attack damage. Mastered holders also shed Anti-Skill and pay a magicule upkeep.
 */
public class MaximumWillSkill extends Battlewill {

    /**
     * Read once when the class loads; it supplies every cost, multiplier and cooldown used below.
     */
    private static final NightmareBattlewillConfig.MaximumWill CONFIG =
            ConfigRegistry.getConfig(NightmareBattlewillConfig.class).MaximumWill;

    /**
     * Keys in the instance tag. TAG_ACTIVE is true from the first held tick on the server until
     * release.
     */
    public static final String TAG_ACTIVE = "MaxWillActive";
    public static final String TAG_DODGE_COUNT = "MaxWillDodgeCount";

    /** attacker UUIDs collected for the holder during the current hold (removed on release). */
    public static final Map<UUID, List<UUID>> PENDING_ATTACKERS = new HashMap<>();

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Requires both the Violent Break and the Battlewill utility arts to be mastered.
        return SkillUtils.isSkillMastered(entity, UtilityArts.VIOLENT_BREAK.get())
                && SkillUtils.isSkillMastered(entity, UtilityArts.BATTLEWILL.get());
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return 0;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A negative mastery means the skill is still being learned, so the learning cost applies
        // instead of the per-second cost.
        return instance.getMastery() < 0 ? CONFIG.learningAuraCost : CONFIG.auraCostPerSecond;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        if (entity.level().isClientSide()) return true;

        // Out of aura: the hold ends.
        if (ticks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, CONFIG.auraCostPerSecond, 0)) {
            // The check runs on ticks 0, 20, 40 and so on, which is once per second; running out
            // of aura ends the hold.
            return false;
        }

        if (instance.isMastered(entity)) {
            // Mastered: strip Anti-Skill and drain magicules once per second.
            Holder<MobEffect> antiSkill = TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL);
            // Anti-Skill is removed on every held tick, while the magicule drain below runs only
            // once per second.
            if (entity.hasEffect(antiSkill)) entity.removeEffect(antiSkill);
            if (ticks % 20 == 0) {
                EnergyHelper.drainEnergy(entity, null, CONFIG.masteredMpCostPerSecond, false,
                        EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
            }
        }

        // Mark the hold active and make sure an attacker list exists.
        instance.getOrCreateTag().putBoolean(TAG_ACTIVE, true);
        // putIfAbsent keeps an existing list, so attackers gathered earlier in the same hold are
        // not wiped on each tick.
        PENDING_ATTACKERS.putIfAbsent(entity.getUUID(), new ArrayList<>());

        int dodgeCount = instance.getOrCreateTag().getInt(TAG_DODGE_COUNT);
        if (entity instanceof Player player) {
            // The true flag sends the message to the action bar rather than to chat; a missing
            // count reads as 0.
            player.displayClientMessage(Component.translatable("trnightmare.skill.maximum_will.dodging",
                            dodgeCount).setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)),
                    true);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        // Always end the hold first.
        instance.getOrCreateTag().putBoolean(TAG_ACTIVE, false);
        instance.markDirty();

        // remove both returns the list and deletes it, so the next hold starts empty. It is null
        // if no server-side held tick ran for this holder.
        List<UUID> attackers = PENDING_ATTACKERS.remove(entity.getUUID());
        if (attackers == null || attackers.isEmpty()) return;

        boolean mastered = instance.isMastered(entity);
        double multiplier = mastered
                ? CONFIG.masteredDamageMultiplier
                : CONFIG.damageMultiplier;

        // For example, an attack damage of 10 and a multiplier of 1.5 give a 15-point slash
        // against each attacker.
        float slashDamage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);
        if (!(entity.level() instanceof ServerLevel sl)) return;

        // Copying into a set means an attacker recorded several times is struck only once.
        Set<UUID> uniqueAttackers = new HashSet<>(attackers);
        for (UUID attackerUUID : uniqueAttackers) {
            Entity e = sl.getEntity(attackerUUID);
            // getEntity returns null for an unknown UUID, which fails the instanceof test, so dead
            // or unloaded attackers are skipped.
            if (e instanceof LivingEntity target && target.isAlive()) {
                // The slash ignores i-frames.
                target.invulnerableTime = 0;
                DamageSource slash = ((NightmareDamageSource) createSource(
                        instance, entity, DamageTypes.MOB_ATTACK, mode)).nightmare$setMystic();
                target.hurt(slash, slashDamage);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CRIT, 1);
                for (int i = 0; i < 8; i++) {
                    TensuraParticleHelper.spawnServerParticles(sl,
                            TensuraParticleUtils.getColorlessSonic(0.5f, 1f),
                            target.getX(), target.getY() + 0.5, target.getZ());
                }
            }
        }

        // The sound, the swing and everything after them run whenever the list was non-empty, even
        // if no attacker was still alive.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.2f);
        entity.swing(InteractionHand.MAIN_HAND, true);

        // Cooldown and the dodge reset are only reached when attackers were recorded; an empty
        // hold returns early and leaves both untouched.
        instance.setCoolDown(CONFIG.cooldownSeconds, mode);
        instance.getOrCreateTag().putInt(TAG_DODGE_COUNT, 0);
        instance.markDirty();
    }
}
