/*
 * A toggled intrinsic transformation that only responds to users whose race is one of the giant
 * races listed in onPressed. A press while the GIANTDANCE effect is active removes the effect and
 * sets a short early-removal cooldown. A press while it is absent checks energy, adds mastery,
 * sets the activation cooldown and applies the effect, with its duration chosen by mastery.
 * canIgnoreCoolDown reports true while the effect is active, which lets the cancelling press
 * bypass the cooldown set at activation. Config values come from cfg(), which falls back to a
 * default section.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class GiantDanceSkill extends Skill implements ITransformation{
    /**
     * Default section used when no config, or no GiantDance section, is registered.
     */
    private static final NightmareIntrinsicSkillConfig.GiantDance FALLBACK_GIANT = new NightmareIntrinsicSkillConfig.GiantDance();

    /**
     * Resolved again on every call, so a replaced config takes effect at the next press.
     */
    private static NightmareIntrinsicSkillConfig.GiantDance cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.GiantDance == null) {
            return FALLBACK_GIANT;
        }
        return root.GiantDance;
    }

    public GiantDanceSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/giantdance.png");
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return cfg().magiculeCost;
    }

    /**
     * True exactly while the entity has the GIANTDANCE effect, so the cooldown only applies to
     * starting the transformation, not to ending it.
     */
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.GIANTDANCE);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // A null race means nothing happens. The race checks short-circuit, so failedToActivate is
        // only consulted once the race matches one of the twelve races looked up from the registry
        // on each press.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null && (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LESSER_GIANT_CLAN)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_DANCER)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_WARRIOR)) ||  playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MUTANT_GIANT)) ||playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.BIG_CUTIE)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.EARTHSHAKER_DANCER)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_QUEEN)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_ELDER)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_KING)) || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.FANG_OF_EARTH))) && !failedToActivate(entity, NightmareMobEffects.GIANTDANCE)) {
            // The early-removal path overwrites the activation cooldown with
            // removeEarlyCooldownTicks. No energy check or mastery gain applies here.
            if (entity.hasEffect(NightmareMobEffects.GIANTDANCE)) {
                entity.removeEffect(NightmareMobEffects.GIANTDANCE);
                entity.level().playSound(null,  entity.getX(), entity.getY(),  entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                SkillInstanceCompat.setCooldownForInstance(instance,  cfg().removeEarlyCooldownTicks);
            } else {
                // When energy is short, the press returns before any mastery, cooldown or effect
                // is applied.
                if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
                    return;
                }

                // Mastery is added before isMastered is read, so the press that reaches mastery
                // already uses the mastered cooldown and duration.
                addMasteryPoint(instance, entity);
                boolean mastered = isMastered(instance, entity);
                SkillInstanceCompat.setCooldownForInstance(instance,  mastered ? cfg().applyCooldownMasteredTicks : cfg().applyCooldownTicks);
                int duration = mastered ? cfg().effectDurationMasteredTicks : cfg().effectDurationTicks;
                // The three false flags are ambient, visible and showIcon, so the effect shows no
                // particles or icon of its own. cfg().effectLevel is passed as the amplifier.
                entity.addEffect(new MobEffectInstance((Holder) NightmareMobEffects.GIANTDANCE, duration,cfg().effectLevel, false, false, false));
                entity.level().playSound(null,  entity.getX(), entity.getY(), entity.getZ(), SoundEvents.MUSIC_BIOME_JAGGED_PEAKS, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 3.0);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 2.0);
                // Spawns 55 sonic-blast particles at the entity's feet with a 0.08 spread on each
                // axis and a speed of 0.5. The two FLASH calls above use radii of 3.0 and 2.0.
                TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions) NightmareParticles.SONIC_BLAST.get(), entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
            }
        }
    }
}
