/*
 * Handles an intrinsic black-flame skill with four modes. Mode 0 is a breath, mode 1 an exploding
 * ball, mode 2 a plasma stream fired while the key is held, and mode 3 a limited hell flare that
 * puts the skill on cooldown. onPressed and onHeld branch on the active mode read through
 * SkillInstanceCompat rather than on their mode argument; onHeld acts only in mode 2 and onPressed
 * ignores it. While toggled on, the holder's physical and arrow hits apply black burn, and their
 * spiritual, fire or heat damage is multiplied by five. Tuning comes from cfg(), which falls back
 * to defaults when the config is missing.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareSkillModeTune;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import io.github.manasmods.tensura.entity.projectile.magic.BlackFlameBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.HellFlareProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.PlasmaBallProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class HellblazeSkill extends Skill {

    /** Used when the config isn't available. */
    private static final NightmareIntrinsicSkillConfig.Hellblaze FALLBACK_CFG = new NightmareIntrinsicSkillConfig.Hellblaze();
    private static NightmareIntrinsicSkillConfig.Hellblaze cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.Hellblaze != null) ? root.Hellblaze : FALLBACK_CFG;
    }

    /** Mastery-aware resolver for the per-mode/ability damage pair. */
    private static float tuneDamage(NightmareSkillModeTune tune, boolean mastered) {
        // A mastered value of zero or less means "not set" and falls back to the base damage. For
        // example, damage 10 with damageMastered 0 gives 10 even when mastered, while
        // damageMastered 15 gives 15.
        return (mastered && tune.damageMastered > 0) ? tune.damageMastered : tune.damage;
    }

    public HellblazeSkill() { super(Skill.SkillType.INTRINSIC); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/hellblaze.png");
    }

    public double learningCost() { return cfg().epAcquirement; }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling requires only that the capability reports some race. The value of the race is
        // not checked.
        ManasRace playerRace = TensuraPlayerCapability.getRace(living);
        if (playerRace == null) return false;
        return true;
    }

    public int getModes(ManasSkillInstance instance) { return 4; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result in 0..3 in both directions. Going back from mode 0 gives -1,
        // which wraps to 3; going forward from mode 3 gives 4, which wraps to 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent name;
        switch (mode) {
            case 0 -> name = Component.translatable("trnightmare.skill.mode.hellblaze.breath");
            case 1 -> name = Component.translatable("trnightmare.skill.mode.hellblaze.ball");
            case 2 -> name = Component.translatable("trnightmare.skill.mode.hellblaze.hell_flare");
            case 3 -> name = Component.translatable("trnightmare.skill.mode.hellblaze.limited_hell_flare");
            // Any mode outside 0..3 gets an empty name instead of a translation key.
            default -> name = Component.empty();
        }
        return name;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only the breath and ball modes report a magicule cost here. Modes 2 and 3 return 0, and
        // their projectiles carry a cost of 100 set directly on the entity instead.
        return switch (mode) {
            case 0 -> cfg().breath.magiculeCost;
            case 1 -> cfg().ball.magiculeCost;
            default -> 0;
        };
    }

    /**
     * Mode 3 maps to the "HellFlare" key, the same tag key that canIgnoreCoolDown compares against
     * the learn threshold.
     */
    public String modeLearningId(int mode) { return mode == 3 ? "HellFlare" : "None"; }

    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Returns true only when mastery is non-negative, the active mode is not 3, and the
        // HellFlare count is at or below hellFlareLearnThreshold. For example, threshold 5, count
        // 3 and active mode 1 gives true. The mode parameter itself is not consulted.
        if (instance.getMastery() < 0) return false;
        CompoundTag tag = instance.getOrCreateTag();
        return SkillInstanceCompat.getActiveMode(null, instance) != 3 && tag.getInt("HellFlare") <= cfg().hellFlareLearnThreshold;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The effect fires only while toggled, with energy left, and for a physical attack or a
        // hit whose direct entity is an arrow.
        if (instance.isToggled() && !EnergyHelper.isOutOfEnergy(attacker, instance, 0)
                && (TensuraDamageHelper.isPhysicalAttack(source) || source.getDirectEntity() instanceof AbstractArrow)) {
            boolean mastered = this.isMastered(instance, attacker);
            int level = mastered ? cfg().blackBurnLevelMastered : cfg().blackBurnLevel;
            int duration = cfg().blackBurnDurationTicks;

            // Black burn is applied only when the attacker is a Player, but the sound and
            // particles below play for any attacker that passes the outer check. The method
            // returns true in every case.
            if (attacker instanceof Player) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), duration, level, false, false, false));
            }
            attacker.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                    SoundEvents.BLAZE_BURN, SoundSource.PLAYERS, 1f, 1f);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.BLACK_FIRE.get(), 1.0D);
        }
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int livingTick, int mode) {
        // Held input does nothing unless mode 2 is active. Returning false there and on the
        // failure paths below ends the hold.
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) return false;
        // Energy is checked only on every 20th tick, so at most 19 further shots can fire between
        // checks. Mastery is added on ticks 100, 200 and so on; tick 0 is excluded by the
        // livingTick > 0 test.
        if (livingTick % 20 == 0 && EnergyHelper.isOutOfEnergy(living, instance, 0)) return false;
        if (livingTick % 100 == 0 && livingTick > 0) {
            addMasteryPoint(instance, living);
        }

        float damage = tuneDamage(cfg().hellFlarePlasma, instance.isMastered(living));
        double cost = 100.0;  // fixed cost

        // One plasma ball is spawned per held tick, and only on the server side. If construction
        // or spawning throws, the error is printed and the hold ends.
        if (!living.level().isClientSide && living.isAlive()) {
            try {
                PlasmaBallProjectile ball = new PlasmaBallProjectile(living.level(), living);
                ball.setDamage(damage);
                ball.setMpCost(cost);
                ball.setSkill(instance);
                ball.setPosAndShoot(living);
                living.level().addFreshEntity(ball);
            } catch (Exception ex) {
                System.err.println("[HellblazeSkill] Failed to spawn plasma ball:");
                ex.printStackTrace();
                return false;
            }

            living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                    SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1f, 1f);
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity living, int slot, int mode) {
        Level level = living.level();
        // Creates the instance tag if it is missing, before any branch runs.
        instance.getOrCreateTag();
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
                float damage = tuneDamage(cfg().breath, instance.isMastered(living));
                // Inside this branch the active mode is always 0, so breathMode is 0. This case
                // checks no energy and adds no mastery itself.
                int breathMode = SkillInstanceCompat.getActiveMode(null, instance);
                BreathEntity.spawnBreathEntity(MiscEntityTypes.BLACK_FLAME_BREATH.get(), living, instance, damage, this, breathMode);
                level.playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.DRAGON_FIREBALL_EXPLODE, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 1 -> {
                if (EnergyHelper.isOutOfEnergy(living, instance, 0)) {
                    return;
                }
                this.addMasteryPoint(instance, living);
                // Unlike the breath and plasma modes, the ball uses the base ball damage
                // regardless of mastery. The config scalar becomes the explosion radius.
                BlackFlameBallProjectile blackFlameBallProjectile = new BlackFlameBallProjectile(level, living);
                blackFlameBallProjectile.setDamage(cfg().ball.damage);
                blackFlameBallProjectile.setExplosionRadius(cfg().ball.scalar);
                blackFlameBallProjectile.setSkill(instance);
                blackFlameBallProjectile.setPosAndShoot(living);
                level.addFreshEntity(blackFlameBallProjectile);
                level.playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 3 -> {
                double cost = 100.0;  // fixed cost
                if (EnergyHelper.isOutOfEnergy(living, instance, 0)) {
                    return;
                }
                // The cooldown is set after the energy check but before the projectile is built,
                // so any shot that passes the energy check starts the cooldown. The limited
                // flare's scalar sets the area radius and its durationTicks sets how long the area
                // lasts.
                SkillInstanceCompat.setCooldownForInstance(instance, cfg().limitedHellFlareCooldownTicks);
                HellFlareProjectile projectile = new HellFlareProjectile(level, living);
                projectile.setDamage(cfg().limitedHellFlare.damage);
                projectile.setAreaLife(cfg().limitedHellFlare.durationTicks);
                projectile.setAreaRadius(cfg().limitedHellFlare.scalar);
                projectile.setSkill(instance);
                projectile.setMpCost(cost);
                projectile.setPosAndShoot(living);
                level.addFreshEntity(projectile);
                level.playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            // Mode 2 falls through to here, because it fires from onHeld instead of on press.
            default -> {
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && (TensuraDamageHelper.isSpiritual(source) || TensuraDamageHelper.isFireDamage(source) || TensuraDamageHelper.isHeat(source))) {
            // Applies whenever the skill is toggled, with no mastery or energy condition. For
            // example, 8 fire damage becomes 40.
            amount.set( amount.get() * 5.0F);
        }
        return true;
    }
}
