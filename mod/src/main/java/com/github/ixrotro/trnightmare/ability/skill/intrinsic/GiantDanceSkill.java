/*
 * Toggles the GIANTDANCE effect on key press for entities whose race is one of twelve giant-line
 * races. Presses are handled only on the server, and a game-time stamp in persistent data drops
 * presses that come within two ticks of the last accepted one. A press while the effect is active
 * removes it and sets a short cooldown. Otherwise, after an energy check, the press adds mastery,
 * sets a cooldown and applies the effect for a duration that depends on mastery, with sound and
 * particles. Every value comes from cfg(), which falls back to defaults.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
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
import net.minecraft.world.entity.LivingEntity;

public class GiantDanceSkill extends Skill implements ITransformation {
    /**
     * Persistent-data key holding the game time of the last accepted press.
     */
    private static final String TAG_LAST_PRESS_TICK = "trnightmare.giantdance.last_press_tick";
    /**
     * Default settings, used when the registry returns no config or the GiantDance section is
     * null.
     */
    private static final NightmareIntrinsicSkillConfig.GiantDance FALLBACK_GIANT =
            new NightmareIntrinsicSkillConfig.GiantDance();

    private static NightmareIntrinsicSkillConfig.GiantDance cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.GiantDance != null ? root.GiantDance : FALLBACK_GIANT;
    }

    public GiantDanceSkill() {
        super(SkillType.INTRINSIC);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/giantdance.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost is the same for every mode.
        return cfg().magiculeCost;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Returns true exactly while the effect is active, which is the state in which onPressed
        // takes the removal branch.
        return entity.hasEffect(NightmareMobEffects.GIANTDANCE);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Ignore repeated presses within a couple of ticks.
        long now = entity.level().getGameTime();
        long last = entity.getPersistentData().getLong(TAG_LAST_PRESS_TICK);
        // A missing tag reads as 0, so the first press passes. Presses at 100 and then 102 (a gap
        // of 2) keep only the first, while one at 103 is accepted. Only accepted presses move the
        // stamp, and the stamp is written before the race check.
        if (now - last <= 2) return;
        entity.getPersistentData().putLong(TAG_LAST_PRESS_TICK, now);

        // An entity with no race, or with a race not among the twelve listed, returns here with no
        // other effect.
        if (!(RaceAPI.getRaceFrom(entity).getRace().isPresent() && (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.LESSER_GIANT.get()) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_DANCER.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_WARRIOR.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.MUTANT_GIANT.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.ONE_EYED_GOD.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GOD_OF_EARTH.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.BIG_CUTIE.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.EARTHSHAKER_DANCER.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_QUEEN.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_ELDER.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_KING.get())) ||
                (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.FANG_OF_EARTH.get())))))
            return;
        // If failedToActivate reports true for this effect, nothing is toggled.
        if (failedToActivate(entity, NightmareMobEffects.GIANTDANCE)) return;

        // The removal branch skips the energy check and mastery and uses its own cooldown,
        // removeEarlyCooldownTicks.
        if (entity.hasEffect(NightmareMobEffects.GIANTDANCE)) {
            entity.removeEffect(NightmareMobEffects.GIANTDANCE);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0F, 1.0F);
            SkillInstanceCompat.setCooldownForInstance(instance, cfg().removeEarlyCooldownTicks);
            return;
        }

        // Checked before mastery and cooldown, so a press with no energy leaves the skill state
        // unchanged.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;
        // Mastery is added before isMastered is read, so the press that completes mastery already
        // gets the mastered cooldown and duration.
        addMasteryPoint(instance, entity);
        boolean mastered = isMastered(instance, entity);
        SkillInstanceCompat.setCooldownForInstance(instance,
                mastered ? cfg().applyCooldownMasteredTicks : cfg().applyCooldownTicks);
        int duration = mastered ? cfg().effectDurationMasteredTicks : cfg().effectDurationTicks;
        // The last three flags are ambient, visible and showIcon, all false, so the effect shows
        // neither particles nor an icon.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.GIANTDANCE, duration, cfg().effectLevel, false, false, false));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.MUSIC_BIOME_JAGGED_PEAKS, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 3.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 2.0);
        // A burst of 55 custom particles at the entity's feet, on top of the two flash rings.
        TensuraParticleHelper.spawnServerParticles(entity.level(), NightmareParticles.SONIC_BLAST.get(),
                entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
    }
}
