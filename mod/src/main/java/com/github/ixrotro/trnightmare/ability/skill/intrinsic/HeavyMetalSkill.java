/*
 * Gives members of twelve listed giant races a server-side key press that switches the HEAVYMETAL
 * effect, together with Damage Resistance, on or off. Settings come from cfg() on each use. A
 * press on an active effect removes both effects and sets a short cooldown. A press without the
 * effect applies both, and mastery picks the cooldown, the shared duration and the resistance
 * level. The game tick of the last accepted press is stored in the entity's persistent data so
 * that rapid repeats are dropped. canIgnoreCoolDown returns true while the effect is active, which
 * is the state in which the next press removes it.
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class HeavyMetalSkill extends Skill implements ITransformation {

    /**
     * Persistent-data key holding the game time of the last press that got past the repeat check.
     * It is stored on the entity, not in the skill instance.
     */
    private static final String TAG_LAST_PRESS_TICK = "trnightmare.heavymetal.last_press_tick";

    /**
     * Default settings built once and returned when the config registry has no root or no
     * HeavyMetal section.
     */
    private static final NightmareIntrinsicSkillConfig.HeavyMetal FALLBACK_HM = new NightmareIntrinsicSkillConfig.HeavyMetal();

    /**
     * Looked up on every call, so a reloaded config applies from the next read.
     */
    private static NightmareIntrinsicSkillConfig.HeavyMetal cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.HeavyMetal == null) {
            return FALLBACK_HM;
        }
        return root.HeavyMetal;
    }

    public HeavyMetalSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/heavymetal.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // True exactly while HEAVYMETAL is active, the state in which onPressed takes the removal
        // branch.
        return entity.hasEffect(NightmareMobEffects.HEAVYMETAL);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if(entity.level().isClientSide()){
            return;
        }
        // Ignore repeated presses within two ticks of the last one
        long now = entity.level().getGameTime();
        // A missing key reads as 0, so the first press always passes. With last = 100, a press at
        // 102 gives 2 and is dropped, and a press at 103 is accepted.
        long last = entity.getPersistentData().getLong(TAG_LAST_PRESS_TICK);
        if (now - last <= 2L) {
            return;
        }
        // Recorded before the race and activation checks, so even a rejected press restarts the
        // two-tick window.
        entity.getPersistentData().putLong(TAG_LAST_PRESS_TICK, now);
        // Checks race presence first, so an entity without a race short-circuits to false before
        // get() is reached. Otherwise the race must equal one of the twelve listed registry
        // entries.
        final boolean correctRace =
                RaceAPI.getRaceFrom(entity).getRace().isPresent()
                        && (RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.LESSER_GIANT.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_DANCER.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_WARRIOR.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.MUTANT_GIANT.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.ONE_EYED_GOD.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GOD_OF_EARTH.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.BIG_CUTIE.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.EARTHSHAKER_DANCER.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_QUEEN.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_ELDER.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.GIANT_KING.get())
                        || RaceAPI.getRaceFrom(entity).getRace().get().getRace().equals(NeoNightmareRaces.FANG_OF_EARTH.get()));
        if (!correctRace) {
            return;
        }
        if (failedToActivate(entity, NightmareMobEffects.HEAVYMETAL)) {
            return;
        }

        // The removal branch comes before the energy check, so switching off does not depend on
        // available energy.
        if (entity.hasEffect(NightmareMobEffects.HEAVYMETAL)) {
            entity.removeEffect(NightmareMobEffects.HEAVYMETAL);
            entity.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Switching off uses its own cooldown, separate from the one set on activation.
            SkillInstanceCompat.setCooldownForInstance(instance, cfg().removeEarlyCooldownTicks);
            return;
        }

        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
            return;
        }
        // The mastery point is added before isMastered is read, so the press that completes
        // mastery may already get the mastered cooldown, duration and resistance level.
        addMasteryPoint(instance, entity);
        boolean mastered = isMastered(instance, entity);
        SkillInstanceCompat.setCooldownForInstance(instance,
                mastered ? cfg().applyCooldownMasteredTicks : cfg().applyCooldownTicks);
        int duration = mastered ? cfg().effectDurationMasteredTicks : cfg().effectDurationTicks;
        // Both effects share the same duration, so they run out together. HEAVYMETAL is hidden,
        // with visible and icon both false, while the resistance effect shows its icon.
        entity.addEffect(new MobEffectInstance(
                NightmareMobEffects.HEAVYMETAL, duration,
                cfg().effectLevel, false, false, false));
        entity.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE, duration,
                mastered ? cfg().resistanceLevelMastered : cfg().resistanceLevelNormal,
                false, false, true));


        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        // Two flash rings, at radius 3 and radius 2, followed by 55 grey lightning particles at
        // the entity's position.
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 3.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLASH, 2.0);
        TensuraParticleHelper.spawnServerParticles(entity.level(), NightmareParticles.GREY_LIGHTNING.get(), entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
    }
}
