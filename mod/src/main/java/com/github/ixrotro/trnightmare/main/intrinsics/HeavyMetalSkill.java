/*
 * Implements an intrinsic toggle skill for a fixed set of races that grants the HEAVYMETAL effect
 * together with Resistance, with durations, levels and cooldowns read from the HeavyMetal config
 * section. A press checks the race and activation, then either removes both effects and sets the
 * early-removal cooldown, or spends energy, adds mastery and applies both effects using mastered
 * or normal values. The config is fetched on every use and falls back to default values when the
 * root config or the section is missing.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class HeavyMetalSkill extends Skill implements ITransformation {

    /**
     * Default-constructed section returned by cfg() whenever no config or HeavyMetal section is
     * registered.
     */
    private static final NightmareIntrinsicSkillConfig.HeavyMetal FALLBACK_HM = new NightmareIntrinsicSkillConfig.HeavyMetal();
    private static NightmareIntrinsicSkillConfig.HeavyMetal cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.HeavyMetal != null ? root.HeavyMetal : FALLBACK_HM;
    }


    public HeavyMetalSkill() {
        super(SkillType.INTRINSIC);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/heavymetal.png");
    }

    /**
     * Flat magicule cost from config, independent of the entity and the instance.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return cfg().magiculeCost;
    }

    /**
     * Reports true while the effect is active, so a second press can end it during the cooldown.
     */
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.HEAVYMETAL);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Entities with no race, or with any race outside the twelve listed, cannot use the skill.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace == null) return;
        if (!playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LESSER_GIANT_CLAN)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_DANCER)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_WARRIOR)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MUTANT_GIANT)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.BIG_CUTIE)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.EARTHSHAKER_DANCER)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_QUEEN)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_ELDER)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GIANT_KING)) &&
                !playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.FANG_OF_EARTH)))
            return;
        // failedToActivate runs before the toggle, so a refused activation also blocks switching
        // the effect off.
        if (failedToActivate(entity, NightmareMobEffects.HEAVYMETAL)) return;

        // Switching off also removes Resistance, even if it came from another source, and sets the
        // shorter early-removal cooldown.
        if (entity.hasEffect(NightmareMobEffects.HEAVYMETAL)) {
            entity.removeEffect(NightmareMobEffects.HEAVYMETAL);
            entity.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1F, 1.0F);
            SkillInstanceCompat.setCooldownForInstance(instance, cfg().removeEarlyCooldownTicks);
        } else {
            // Energy is checked before mastery and cooldown are touched, so an empty pool changes
            // nothing.
            if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;
            addMasteryPoint(instance, entity);
            // Mastery is read after the point is added, so the press that completes mastery
            // already gets the mastered cooldown, duration and resistance level.
            boolean mastered = isMastered(instance, entity);
            SkillInstanceCompat.setCooldownForInstance(instance, mastered ? cfg().applyCooldownMasteredTicks : cfg().applyCooldownTicks);

            int duration = mastered ? cfg().effectDurationMasteredTicks : cfg().effectDurationTicks;
            // HEAVYMETAL is applied with no particles and no icon, while Resistance shows its
            // icon; both share one duration so they expire together.
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.HEAVYMETAL, duration, cfg().effectLevel, false, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration,
                    mastered ? cfg().resistanceLevelMastered : cfg().resistanceLevelNormal, false, false, true));

            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Flash bursts at radii 3 and 2 plus 55 grey lightning particles mark activation;
            // deactivation plays only a sound.
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 3.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 2.0);
            TensuraParticleHelper.spawnServerParticles(entity.level(), NightmareParticles.GREY_LIGHTNING.get(),
                    entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
        }
    }
}
