/*
 * An ultimate skill with three modes, cycled through the ability bar, built from attribute
 * modifiers and flags kept in the skill instance's tag. Toggling it on adds thought-acceleration
 * modifiers. Each server tick removes black burn and applies or removes the sonic-wind boosts,
 * depending on whether the skill is in the active preset and whether native wind or sound
 * domination is toggled. Mode 1 puts a barrier modifier on MULTILAYER_BARRIER, which onTakenDamage
 * drains before a hit lands. Mode 2 sets the hastur_apocalypse_held flag while held;
 * handleServerPlayerTick and onTakenDamage read that flag, and release clears it and strikes
 * nearby targets. Sprint and movement handling is passed to HasturBlackWindHelper along with the
 * same tag.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Hastur — Lord of Star Wind: black wind, barrier, and cataclysm.
 *
 * Modes:
 *   0 — Turbulence: sprint stacks while the skill sits in the active preset.
 *   1 — Multilayer Barrier (press): MULTILAYER_BARRIER shield on self, or on a targeted ally while sneaking.
 *   2 — Apocalypse (hold): turbulence while held, Black Lightning on every valid target nearby on release.
 */
public class HasturSkill extends UltimateSkill {

    @Override
    public int getAcquirementMastery(LivingEntity livingEntity) {
        return 0;
    }

    /**
     * Returns the same Hastur config section that cfg() reads, here typed as the Default config.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Hastur;
    }

    /**
     * hasOtherUltimate compares learned skills against this id so that this skill does not block
     * its own learning.
     */
    public static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath("trnightmare","hastur");
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/hastur_lord_of_star_wind.png");

    /**
     * One id is shared by the chant, movement and attack speed modifiers. Because addOrReplace
     * keys on the id, toggling on again replaces each bonus instead of stacking it.
     */
    private static final ResourceLocation THOUGHT_ACCEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "hastur_thought_accel");
    /**
     * Id of the flat RESISTANCE_DEGRADATION modifier added by applySonicWind and removed by
     * removeSonicWind.
     */
    private static final ResourceLocation SONIC_WIND = ResourceLocation.fromNamespaceAndPath("trnightmare", "hastur_sonic_wind");

    /**
     * onTakenDamage drains only the BARRIER_SELF modifier on the owner; BARRIER_ALLY marks a
     * shield cast on another entity.
     */
    private static final ResourceLocation BARRIER_SELF = ResourceLocation.fromNamespaceAndPath("trnightmare", "hastur_multilayer_self");
    private static final ResourceLocation BARRIER_ALLY = ResourceLocation.fromNamespaceAndPath("trnightmare", "hastur_multilayer_ally");
    /**
     * hasExistingBarrier also checks these ids, so a barrier from the base mod blocks a new cast.
     * clearBarrierModifiers does not remove them.
     */
    private static final ResourceLocation TENSURA_SELF_BARRIER = ResourceLocation.fromNamespaceAndPath("tensura", "multilayer_barrier");
    private static final ResourceLocation TENSURA_ALLY_BARRIER = ResourceLocation.fromNamespaceAndPath("tensura", "ally_multilayer_barrier");

    /**
     * Gives the magicule-per-damage rate used by tryFaultField.
     */
    private static final ExtraSkillConfig.SpatialManipulation SPATIAL = SpatialDominationSkill.CONFIG;

    /**
     * This mode has no press or hold action; handleServerPlayerTick checks whether the skill sits
     * in the active preset under this mode.
     */
    public static final int MODE_TURBULENCE = 0;
    /** Pressed — casts the barrier, then the configured cooldown. */
    public static final int MODE_BARRIER = 1;
    /**
     * Hold this mode to charge turbulence; releasing it fires the lightning. onHeld and onRelease
     * act only when this mode is the active one.
     */
    public static final int MODE_APOCALYPSE = 2;

    /**
     * Reads the config from the registry on every call instead of caching it, so every use sees
     * the current values.
     */
    private NightmareUltSkillConfig.Hastur cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Hastur;
    }

    public HasturSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // The cap comes from the shared ultimate mastery config, not from the Hastur section.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryGenericUlt;
    }

    /**
     * The checks run in order: config flag, super, then the gamerule. After those, a negative
     * mastery returns true before the other-ultimate and required-mastery checks. For example,
     * mastery -1 passes even when another ultimate is already learned.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!cfg().enableUltimateEvolution) {
            return false;
        } else if (!super.canLearnSkill(instance, entity)) {
            return false;
        } else if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (instance.getMastery() < 0) {
            return true;
        } else if (hasOtherUltimate(entity)) {
            return false;
        } else {
            return hasRequiredMasteries(entity);
        }
    }

    /**
     * Used for automatic evolution. It refuses when the skill is already learned, and otherwise
     * repeats canLearnSkill's checks without the negative-mastery shortcut.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        } else if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        } else if (!cfg().enableUltimateEvolution) {
            return false;
        } else if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (hasOtherUltimate(entity)) {
            return false;
        } else {
            return hasRequiredMasteries(entity);
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * Cycles forward 0→1→2→0. In reverse it wraps 0 to 2 and otherwise steps down, so 2→1→0→2.
     */
    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int currentMode, boolean inReverse) {
        if (inReverse) {
            return currentMode == 0 ? 2 : currentMode - 1;
        }
        return currentMode == 2 ? 0 : currentMode + 1;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        // The translation key is built from the mode number, e.g. mode 2 gives
        // trnightmare.skill.hastur.mode.2.
        return Component.translatable("trnightmare.skill.hastur.mode." + mode);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // A negative mastery value blocks toggling, and canTick applies the same rule to ticking.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        this.applyThoughtAcceleration(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.applyThoughtAcceleration(instance, entity, false);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs server-side only. Black burn is stripped on every tick, then the sonic-wind
        // modifiers are refreshed.
        if (!entity.level().isClientSide()) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
            this.updateSonicWindInSlot(instance, entity);
        }
    }

    /**
     * Does turbulence only while the skill is in the active preset under mode 0 or the apocalypse
     * hold flag is set. Otherwise it resets the sprint state and clears movement, then returns.
     * onHeld calls it on every held server tick after setting the flag.
     */
    public static void handleServerPlayerTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag data = instance.getOrCreateTag();
        boolean inTurbulenceSlot = inSlot(entity, instance, MODE_TURBULENCE);
        boolean heldApocalypse = data.getBoolean("hastur_apocalypse_held");
        if (!inTurbulenceSlot && !heldApocalypse) {
            HasturBlackWindHelper.resetSprintState(entity, data);
            HasturBlackWindHelper.clearMovement(entity);
            return;
        }
        // Stacks are updated first so that turbulence effects and the death-storm check below use
        // this tick's count.
        int sprintStacks = HasturBlackWindHelper.updateSprintStacks(entity, data);
        HasturBlackWindHelper.tickTurbulenceEffects(entity, sprintStacks, data, heldApocalypse, instance);
        if (heldApocalypse) {
            HasturBlackWindHelper.tickApocalypseHeld(entity, data);
        }

        // The death-storm flag is set once, while held and at the stack cap from the tag.
        // onRelease clears it.
        if (heldApocalypse && sprintStacks >= HasturBlackWindHelper.sprintStackCap(data) && !data.getBoolean("hastur_death_storm")) {
            data.putBoolean("hastur_death_storm", true);
        }
    }

    /**
     * Removes the owner's thought-acceleration, sonic-wind, movement and Hastur barrier modifiers,
     * and clears the hold flag so that a later release does nothing.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        this.applyThoughtAcceleration(instance, entity, false);
        this.removeSonicWind(entity);
        HasturBlackWindHelper.clearMovement(entity);
        this.clearBarrierModifiers(entity);
        instance.getOrCreateTag().putBoolean("hastur_apocalypse_held", false);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The mode comes from SkillInstanceCompat rather than the mode parameter. Presses in other
        // modes do nothing.
        if (SkillInstanceCompat.getActiveMode(entity, instance) == MODE_BARRIER) {
            this.castMultilayerBarrier(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client side returns true without touching the tag, since the flag and ticking happen
        // only on the server.
        if (entity.level().isClientSide()) {
            return true;
        }
        // Holding in any other mode returns false and leaves the flag unset.
        if (SkillInstanceCompat.getActiveMode(entity, instance) != MODE_APOCALYPSE) {
            return false;
        }
        instance.getOrCreateTag().putBoolean("hastur_apocalypse_held", true);
        handleServerPlayerTick(instance, entity);
        return true;
    }

    /**
     * Acts only if onHeld set the flag, so a release after a hold in another mode does nothing.
     * Both flags are cleared before the bolts are spawned.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag data = instance.getOrCreateTag();
        if (!data.getBoolean("hastur_apocalypse_held")) {
            return;
        }
        data.putBoolean("hastur_apocalypse_held", false);
        data.putBoolean("hastur_death_storm", false);
        if (entity.level() instanceof ServerLevel serverLevel) {
            this.releaseApocalypse(instance, entity, serverLevel);
        }
    }

    /**
     * The checks run in order. Fire and black flame are zeroed outright. While the hold flag is
     * set and the owner is sprinting, the fault field may cancel the hit. Otherwise, or with
     * damage left over from a partial cancel, the self barrier absorbs it. Returning false means
     * the hit was fully handled.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> damage) {
        if (isBlackFlameOrFireDamage(source)) {
            damage.set(0.0F);
            return false;
        }
        CompoundTag data = instance.getOrCreateTag();
        if (data.getBoolean("hastur_apocalypse_held") && owner.isSprinting() && this.tryFaultField(owner, source, damage)) {
            return false;
        }
        return this.absorbBarrierDamage(owner, BARRIER_SELF, damage);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Does nothing unless the skill is in the active preset and native wind or sound
        // domination is off. Wind damage is divided by one minus the target's wind resistance; for
        // example, 10 damage against 0.5 resistance becomes 20.
        if (!hasturInAbilityBar(owner, instance) || nativeSonicWindDominationActive(owner)) {
            return true;
        }
        float amount = damage.get();
        if (amount <= 0.0F) {
            return true;
        }
        if (TensuraDamageHelper.isWindDamage(source)) {
            double resist = target.getAttributeValue(TensuraAttributes.WIND_RESISTANCE);
            // Resistance of 0 or less, or of 1 or more, leaves the damage unchanged, which also
            // avoids dividing by zero at exactly 1.
            if (resist > 0.0D && resist < 1.0D) {
                damage.set(amount / (float)(1.0D - resist));
            }
        }
        return true;
    }

    /** Vanilla fire damage and Tensura black flame, matched by type, tag or message id. */
    private static boolean isBlackFlameOrFireDamage(DamageSource source) {
        if (source.is(TensuraDamageTypes.BLACK_FLAME)) {
            return true;
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            return true;
        }
        // The message-id substrings catch sources that match neither the black-flame type nor the
        // fire tag.
        String id = source.getMsgId();
        return id.contains("black_flame") || id.contains("black_fire")
                || id.contains("in_fire") || id.contains("on_fire");
    }

    // --- Mechanics ---

    /** Spatial fault field: cancelled damage is paid for in magicule at the Spatial Domination config rate. */
    private boolean tryFaultField(LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        // Three kinds of damage pass through the field untouched: damage that bypasses
        // invulnerability, damage tagged to bypass the dimension fault, and severance damage.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        } else if (source.is(TensuraTags.DamageTypes.BYPASS_DIMENSION_FAULT)) {
            return false;
        } else if (TensuraDamageHelper.isSeveranceDamage(source, entity, true)) {
            return false;
        } else {
            float damageCanceled = damage.get();
            // The cast binds before the multiplication, so the fractional part is dropped; for
            // example, 7.9 damage at rate 5 costs 35.
            double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(entity, (int)damageCanceled * SPATIAL.magiculeCostFieldDamage);
            // When magicule runs short, the cancelled part shrinks by the shortfall divided by the
            // rate. For example, 10 damage at rate 5 with 20 lacked cancels 10 - 4 = 6, and the 4
            // left go on to the barrier check. When nothing is lacked this returns true and the
            // whole hit is cancelled.
            if (lackedMagicule > 0.0D) {
                damageCanceled = (float)((double)damageCanceled - lackedMagicule / SPATIAL.magiculeCostFieldDamage);
                damage.set(damage.get() - damageCanceled);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns true when some damage should still apply: no attribute, no modifier, zero points or
     * zero damage, or damage left over. It returns false when the barrier absorbs the whole hit.
     * For example, 30 points against 12 damage leaves 18 points and returns false. 5 points
     * against 12 damage removes the barrier, sets the damage to 7 and returns true.
     */
    private boolean absorbBarrierDamage(LivingEntity owner, ResourceLocation barrierId, Changeable<Float> damage) {
        AttributeInstance barrier = owner.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) {
            return true;
        }
        AttributeModifier modifier = barrier.getModifier(barrierId);
        if (modifier == null) {
            return true;
        }
        float incoming = damage.get();
        double points = modifier.amount();
        if (points <= 0.0D || incoming <= 0.0F) {
            return true;
        }

        float absorbed = (float)Math.min(points, (double)incoming);
        // Magicule is drained in proportion to the points absorbed, at the configured rate per
        // damage.
        EnergyHelper.drainEnergy(owner, null,
                (double)absorbed * cfg().barrierMpPerDamage,
                false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);

        double left = Math.max(0.0D, points - (double)absorbed);
        // The amount is changed by removing the modifier and adding a new one. When nothing is
        // left, the new one is not added, so the barrier is gone.
        barrier.removeModifier(barrierId);
        if (left > 0.0D) {
            barrier.addOrReplacePermanentModifier(new AttributeModifier(barrierId, left, AttributeModifier.Operation.ADD_VALUE));
        }

        if (incoming > absorbed) {
            damage.set(incoming - absorbed);
            return true;
        }
        return false;
    }

    /** Shields the caster, or while sneaking the targeted ally, scaled by the target's max health. */
    private void castMultilayerBarrier(ManasSkillInstance instance, LivingEntity caster) {
        // Sneaking picks the targeted entity within range 8. Otherwise the caster is the target. A
        // null pick cancels the cast silently.
        LivingEntity target = caster.isShiftKeyDown()
                ? ObjectSelectionHelper.getTargetingEntity(caster, 8.0D, false)
                : caster;
        if (target == null) {
            return;
        }
        if (target != caster && !SubordinateHelper.isAlly(caster, target)) {
            caster.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) {
            return;
        }
        // A barrier under any of the four ids fails the cast with a message, unless the caster is
        // sneaking and the target resolved to the caster. In that case every modifier on the
        // attribute is cleared first.
        if (hasExistingBarrier(barrier)) {
            if (!caster.isShiftKeyDown() || target != caster) {
                caster.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
                return;
            }
            barrier.removeModifiers();
        }

        boolean self = target == caster;
        // Points scale with the target's max health; for example, 40 max health with a multiplier
        // of 0.5 gives 20 points.
        double points = target.getMaxHealth()
                * (self
                ? cfg().barrierSelfMultiplier
                : cfg().barrierAllyMultiplier);
        ResourceLocation id = self ? BARRIER_SELF : BARRIER_ALLY;
        barrier.addOrReplacePermanentModifier(new AttributeModifier(id, points, AttributeModifier.Operation.ADD_VALUE));
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.DEFENCE_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // The cooldown is set only on success. Every failure path above returns earlier with no
        // cooldown.
        instance.setCoolDown(cfg().barrierCooldown, MODE_BARRIER);
    }

    /**
     * Every living entity in the caster's box, grown by the configured radius, that passes the
     * wind-target check gets a black lightning bolt at its position. The bolt carries the
     * configured damage and is linked to this instance. The thunder sound plays once even when
     * nothing is hit.
     */
    private void releaseApocalypse(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        List<LivingEntity> targets = level.getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(cfg().apocalypseReleaseRadius),
                candidate -> HasturBlackWindHelper.isValidWindTarget(entity, candidate));
        for (LivingEntity target : targets) {
            BlackLightningBolt bolt = new BlackLightningBolt(level, entity);
            bolt.setTensuraDamage(cfg().apocalypseReleaseDamage);
            bolt.setSkill(instance);
            bolt.setPos(target.getX(), target.getY(), target.getZ());
            level.addFreshEntity(bolt);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SOUL_FIRE_FLAME, 1.0D);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 1.5F, 0.6F);
    }

    // --- Buffs ---

    private void applyThoughtAcceleration(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        AttributeInstance chant = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        AttributeInstance move = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (!on) {
            // A missing attribute on the entity is skipped on its own, without affecting the other
            // two.
            if (chant != null) {
                chant.removeModifier(THOUGHT_ACCEL);
            }
            if (move != null) {
                move.removeModifier(THOUGHT_ACCEL);
            }
            if (attack != null) {
                attack.removeModifier(THOUGHT_ACCEL);
            }
            return;
        }
        if (chant != null) {
            chant.addOrReplacePermanentModifier(new AttributeModifier(THOUGHT_ACCEL,
                    cfg().chantSpeedBonus, AttributeModifier.Operation.ADD_VALUE));
        }
        double moveBonus = instance.isMastered(entity)
                ? cfg().movementSpeedMastered
                : cfg().movementSpeed;
        double attackBonus = instance.isMastered(entity)
                ? cfg().attackSpeedMastered
                : cfg().attackSpeed;
        if (move != null) {
            move.addOrReplacePermanentModifier(new AttributeModifier(THOUGHT_ACCEL, moveBonus, AttributeModifier.Operation.ADD_VALUE));
        }
        if (attack != null) {
            attack.addOrReplacePermanentModifier(new AttributeModifier(THOUGHT_ACCEL, attackBonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Runs every server tick, so the boosts follow changes to the active preset and the toggling
     * of native wind or sound domination.
     */
    private void updateSonicWindInSlot(ManasSkillInstance instance, LivingEntity entity) {
        boolean active = hasturInAbilityBar(entity, instance) && !nativeSonicWindDominationActive(entity);
        if (active) {
            this.applySonicWind(entity);
        } else {
            this.removeSonicWind(entity);
        }
    }

    /**
     * Wind and sound boosts are multiplied by the same config value. Wind-resist degradation goes
     * through the domination helper, and a flat resistance degradation goes under the SONIC_WIND
     * id.
     */
    private void applySonicWind(LivingEntity entity) {
        AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.WIND_BOOST, cfg().sonicWindDominationBoost);
        AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.SOUND_BOOST, cfg().sonicWindDominationBoost);
        AttributeHelper.applyDominationDegradation(entity, TensuraAttributes.WIND_RESIST_DEGRADATION, cfg().windResistDegradationEp);
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade != null) {
            degrade.addOrReplacePermanentModifier(new AttributeModifier(SONIC_WIND,
                    cfg().resistanceDegradation, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * The elemental multipliers are removed using the same config value that applySonicWind
     * passes.
     */
    private void removeSonicWind(LivingEntity entity) {
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.WIND_BOOST, cfg().sonicWindDominationBoost);
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.SOUND_BOOST, cfg().sonicWindDominationBoost);
        AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.WIND_RESIST_DEGRADATION);
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade != null) {
            degrade.removeModifier(SONIC_WIND);
        }
    }

    // --- Helpers ---

    private static boolean inSlot(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Asks whether this skill is in the active preset under the given mode.
        return TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(instance.getSkill(), mode);
    }

    /**
     * True if the skill is in the active preset under any of its modes.
     */
    private static boolean hasturInAbilityBar(LivingEntity entity, ManasSkillInstance instance) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        for (int m = 0; m < instance.getModes(); m++) {
            if (ability.isAbilityInActivePreset(instance.getSkill(), m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When either native domination is toggled, this skill's sonic-wind boosts and wind-damage
     * amplification stand down.
     */
    private static boolean nativeSonicWindDominationActive(LivingEntity entity) {
        return SkillUtils.isSkillToggled(entity, (ManasSkill) ExtraSkills.WIND_DOMINATION.get())
                || SkillUtils.isSkillToggled(entity, (ManasSkill) ExtraSkills.SOUND_DOMINATION.get());
    }

    /**
     * Checks both this skill's and the base mod's self and ally barrier ids.
     */
    private static boolean hasExistingBarrier(AttributeInstance barrier) {
        return barrier.getModifier(BARRIER_SELF) != null
                || barrier.getModifier(BARRIER_ALLY) != null
                || barrier.getModifier(TENSURA_SELF_BARRIER) != null
                || barrier.getModifier(TENSURA_ALLY_BARRIER) != null;
    }

    /**
     * Removes only this skill's two ids from the given entity.
     */
    private void clearBarrierModifiers(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) {
            return;
        }
        barrier.removeModifier(BARRIER_SELF);
        barrier.removeModifier(BARRIER_ALLY);
    }

    /**
     * Any learned ultimate-type skill whose registry name differs from SKILL_ID counts.
     */
    private static boolean hasOtherUltimate(LivingEntity entity) {
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            ManasSkill skill = si.getSkill();
            if (skill instanceof Skill typed
                    && typed.getType() == Skill.SkillType.ULTIMATE
                    && !SKILL_ID.equals(skill.getRegistryName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * All nine skills must be mastered; the check stops at the first one that is not.
     */
    private static boolean hasRequiredMasteries(LivingEntity entity) {
        return SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.THOUGHT_ACCELERATION.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.UNIVERSAL_PERCEPTION.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.DEMON_LORD_HAKI.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.WEATHER_DOMINATION.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.SOUND_DOMINATION.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.WIND_DOMINATION.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.SPATIAL_DOMINATION.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) CommonSkills.VOICE_CANNON.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) ExtraSkills.MULTILAYER_BARRIER.get());
    }
}
