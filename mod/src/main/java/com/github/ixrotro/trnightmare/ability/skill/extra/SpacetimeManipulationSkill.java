/*
 * Implements an extra skill with five modes: a held beam, a storm of rays converging on a point, a
 * held damage-cancelling field, a cleanse that reduces Severance, and a short blink or
 * spatial-movement menu. Most numbers come from Spatial Domination's shared config, and the rest
 * from this mod's own config through cfg(). onTick runs while the skill is slotted to keep the
 * Warp Shot modifier present and strip two confinement effects. Fault Field and Cleanse must be
 * learnt from stored learning points before they work, and nextMode skips Cleanse until it is
 * learnt. Learning this skill toggles off and forgets Spatial Domination.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.SpatialDominationSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.beam.SpatialRayProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Implements ISpatialMovement so the transfer mode can open the shared movement menu and warp
 * through ISpatialMovement.warp.
 */
public class SpacetimeManipulationSkill extends Skill implements ISpatialMovement {

    /**
     * The id is taken from the compat class, so both places share one value.
     */
    public static final ResourceLocation SKILL_ID = SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID;

    /** Config shared with Spatial Domination. */
    private static final ExtraSkillConfig.SpatialManipulation SPATIAL = SpatialDominationSkill.CONFIG;

    // ---------- Attribute modifier ids ----------
    private static final ResourceLocation WARP_SHOT = ResourceLocation.fromNamespaceAndPath("trnightmare", "spacetime_warp_shot");
    /**
     * The ray applies its movement-speed modifier under this id rather than FAULT, so onRelease
     * and onHeld can remove the ray's slowdown without touching Fault Field.
     */
    private static final ResourceLocation RAY = ResourceLocation.fromNamespaceAndPath("trnightmare", "spacetime_dimension_ray");
    /**
     * FAULT and TENSURA_FAULT are both checked in hasFaultField and both removed in onForgetSkill,
     * so a field applied under either id counts as active.
     */
    private static final ResourceLocation FAULT = ResourceLocation.fromNamespaceAndPath("trnightmare", "spacetime_fault_field");
    private static final ResourceLocation TENSURA_FAULT = ResourceLocation.fromNamespaceAndPath("tensura", "fault_field");

    // ---------- Modes ----------
    private static final int MODE_RAY = 0;
    /**
     * Mode indexes run 0 to 4 and match getModes, nextMode, getModeId and the switch statements
     * below.
     */
    private static final int MODE_STORM = 1;
    private static final int MODE_FAULT = 2;
    private static final int MODE_CLEANSE = 3;
    private static final int MODE_TRANSFER = 4;

    /**
     * Registers one held speed template. ADD_MULTIPLIED_TOTAL scales speed by (1 + amount), so
     * faultFieldSpeed acts as the final multiplier: 0.5 gives an amount of -0.5, which halves
     * speed. addHeldAttributeModifiers reuses this same template for the ray under the RAY id.
     */
    public SpacetimeManipulationSkill() {
        super(SkillType.EXTRA);
        addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, FAULT, SPATIAL.faultFieldSpeed - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Read from the config registry on every call instead of being stored in a field.
     */
    private static NightmareExtraSkillConfig.SpacetimeManipulation cfg() {
        return ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).SpacetimeManipulation;
    }

    // ===================================================================
    // Configurability + acquisition
    // ===================================================================

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/spacetime_manipulation.png");
    }

    /** Requires a mastered Spatial Domination and a qualifying ultimate skill. */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Compares skill objects from the learned list, so a player who already has this skill
        // cannot acquire it again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        if (!SkillUtils.isSkillMastered(entity, ExtraSkills.SPATIAL_DOMINATION.get()))
            return false;
        return hasRequiredUltimate(entity);
    }

    /** True if the compat check passes or the entity has any of the configured ultimate skills. */
    private static boolean hasRequiredUltimate(LivingEntity entity) {
        // The compat check is tried first. Config entries that fail to parse, or that name no
        // registered skill, are skipped rather than failing the whole check.
        if (SpacetimeManipulationCompat.hasRequiredUltimate(entity))
            return true;
        for (String raw : cfg().requiredUltimateSkillIds) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id == null) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null && SkillUtils.hasSkill(entity, skill))
                return true;
        }
        return false;
    }

    /** Replaces Spatial Domination: toggles it off and forgets it once this skill is learned. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary instances leave Spatial Domination in place; only a lasting copy replaces it.
        if (instance.isTemporarySkill()) return;
        // Toggling Spatial Domination off before forgetting it runs its own onToggleOff cleanup,
        // so its attribute changes are not left behind.
        SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.SPATIAL_DOMINATION.get()).ifPresent(dom -> {
            if (dom.isToggled()) {
                dom.setToggled(false);
                dom.onToggleOff(entity);
            }
        });
        SkillAPI.getSkillsFrom(entity).forgetSkill(ExtraSkills.SPATIAL_DOMINATION.get());
    }

    // ===================================================================
    // Toggle + ticking
    // ===================================================================

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling and ticking are allowed for any non-negative mastery.
        return instance.getMastery() >= 0d;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0d;
    }

    /** While slotted: maintain Warp Shot and cleanse confinement effects; otherwise drop Warp Shot. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Outside the slot, Warp Shot is removed on every tick, so the bonus lasts only while the
        // skill is equipped.
        if (isInSlot(entity, instance)) {
            maintainWarpShotInSlot(entity);
            autoCleanseSlotDebuffs(entity);
        } else {
            removeWarpShot(entity);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The resist-degradation effect is added only when mastered, but onToggleOff removes it
        // either way, which is harmless if it was never added.
        AttributeHelper.multiplyElementalBoost(entity, TensuraAttributes.SPACE_BOOST, cfg().spacetimeInflictionBoost);
        if (instance.isMastered(entity)) {
            AttributeHelper.applyDominationDegradation(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION, SPATIAL.resistDegradationAcquirement);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.SPACE_BOOST, cfg().spacetimeInflictionBoost);
        AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION);
    }

    /** Only Fault Field, the sustained mode, triggers a release when the hold is interrupted. */
    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The ray's cleanup is done directly in onRelease and onHeld, so only Fault Field needs a
        // forced release.
        return mode == MODE_FAULT;
    }

    // ===================================================================
    // Modes
    // ===================================================================

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    /**
     * Forward cycle: 0→1→2→3→4→0, except that 2 jumps straight to 4 while Cleanse is unlearnt.
     * Reverse mirrors this: 4→3 (or 2), 3→2, 2→1, 1→0, and 0 or any unknown index goes to 4. Fault
     * Field stays reachable while unlearnt because pressing it is how it gets learnt.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return switch (mode) {
                case MODE_TRANSFER -> isModeLearnt(instance, MODE_CLEANSE) ? MODE_CLEANSE : MODE_FAULT;
                case MODE_CLEANSE, MODE_FAULT, MODE_STORM -> mode - 1;
                default -> MODE_TRANSFER;
            };
        } else {
            return switch (mode) {
                case MODE_FAULT -> isModeLearnt(instance, MODE_CLEANSE) ? MODE_CLEANSE : MODE_TRANSFER;
                case MODE_CLEANSE -> MODE_TRANSFER;
                case MODE_TRANSFER -> MODE_RAY;
                default -> mode + 1;
            };
        }
    }

    /**
     * Fault Field and Cleanse are the modes that need learning points, matching the exclusions in
     * isModeLearnt.
     */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(MODE_FAULT, MODE_CLEANSE);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any index outside 0 to 4 falls back to the parent's id.
        return switch (mode) {
            case MODE_RAY -> "trnightmare.skill.spacetime_manipulation.mode.dimension_ray";
            case MODE_STORM -> "trnightmare.skill.spacetime_manipulation.mode.dimension_storm";
            case MODE_FAULT -> "trnightmare.skill.spacetime_manipulation.mode.fault_field";
            case MODE_CLEANSE -> "trnightmare.skill.spacetime_manipulation.mode.spacetime_cleanse";
            case MODE_TRANSFER -> "trnightmare.skill.spacetime_manipulation.mode.spatial_transfer";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(getModeId(instance, mode));
    }

    /** Per-mode magicule cost, taken from the Spatial Domination config. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Cleanse and Transfer cost nothing here because they charge magicules themselves, per
        // Severance point and per block.
        return switch (mode) {
            case MODE_RAY -> SPATIAL.magiculeCostRay;
            case MODE_STORM -> SPATIAL.magiculeCostStorm;
            case MODE_FAULT -> SPATIAL.magiculeCostField;
            default -> 0.0;
        };
    }

    // ===================================================================
    // ISpatialMovement
    // ===================================================================

    public int getSpatialMovementModeIndex() {
        return MODE_TRANSFER;
    }

    /** Magicule cost of warping the given distance. */
    public double getWarpCost(double distance) {
        // Linear in distance: at 2 per block, a 15-block warp costs 30.
        return cfg().warpMpPerBlock * distance;
    }

    // ===================================================================
    // Defense-side overrides
    // ===================================================================

    /** Recognize an applied Fault Field by its speed modifier, whichever id delivered it. */
    private static boolean hasFaultField(LivingEntity entity) {
        // An active field is detected by its speed modifier, not by the held mode, so an entity
        // without a movement-speed attribute never gets the damage cancellation.
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return false;
        return speed.getModifier(FAULT) != null || speed.getModifier(TENSURA_FAULT) != null;
    }

    /**
     * While Fault Field is active, pays magicule per point of damage to cancel it.
     * Returns false when all damage was cancelled; otherwise lets the remainder through.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Damage that bypasses invulnerability, carries the dimension-fault bypass tag, or counts
        // as severance passes through unchanged.
        if (!hasFaultField(entity)) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        if (source.is(TensuraTags.DamageTypes.BYPASS_DIMENSION_FAULT)) return true;
        if (TensuraDamageHelper.isSeveranceDamage(source, entity, true)) return true;

        // The magicule charge truncates the damage before multiplying, because the (int) cast
        // applies to damageCanceled alone. 7.8 damage at 5 per point is charged as 35.
        float damageCanceled = amount.get();
        double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(entity, (int) damageCanceled * SPATIAL.magiculeCostFieldDamage);
        // On a shortfall, only the affordable share is cancelled. Example: 10 damage at 5 per
        // point needs 50; if 20 is lacking, 10 − 20/5 = 6 is cancelled and 4 goes through.
        // Returning false means the whole hit was paid for and cancelled.
        if (lackedMagicule > 0) {
            damageCanceled = (float) (damageCanceled - lackedMagicule / SPATIAL.magiculeCostFieldDamage);
            amount.set(amount.get() - damageCanceled);
            return true;
        }
        return false;
    }

    // ===================================================================
    // Input
    // ===================================================================

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Ray has no press action because it works entirely through onHeld. Fault's press only
        // checks energy and advances learning; the field itself runs in onHeld.
        Level level = entity.level();
        switch (mode) {
            case MODE_STORM -> castDimensionStorm(instance, entity, level);
            case MODE_FAULT -> {
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
                learnMode(instance, entity, mode);
            }
            case MODE_CLEANSE -> castSpacetimeCleanse(instance, entity);
            case MODE_TRANSFER -> castSpatialTransfer(instance, entity, level);
            default -> {}
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing Fault Field removes its held modifiers, which also switches off the damage
        // cancellation in onTakenDamage.
        if (mode == MODE_FAULT) {
            removeAttributeModifiers(instance, entity, mode);
            return;
        }

        // The cooldown is set here only if the ray's speed modifier was still present. When onHeld
        // ends the ray at its time limit, it has already set the cooldown and removed the
        // modifier, so this avoids setting it twice.
        if (mode == MODE_RAY) {
            boolean hadRaySpeedModifier = hasAttributeApplied(entity, Attributes.MOVEMENT_SPEED, RAY);
            removeRaySpeedModifier(entity);
            if (!instance.onCoolDown(mode) && heldTicks > 0 && hadRaySpeedModifier) {
                instance.setCoolDown(getRayCooldown(instance, entity), mode);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Runs every held tick: a mastery point every masteryHoldTick ticks, one beam spawn with
        // the same aura/magicule pair for both cost arguments, and the cast sound.
        if (mode == MODE_RAY) {
            if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > 0) instance.addMasteryPoint(entity);
            Pair<Double, Double> cost = Pair.of(getAuraCost(entity, instance, mode), getMagiculeCost(entity, instance, mode));
            BeamProjectile.spawnLastingBeam(MiscEntityTypes.SPATIAL_RAY.get(),
                    instance.isMastered(entity) ? SPATIAL.rayDamageMastered : SPATIAL.rayDamage, 0.5F,
                    SPATIAL.rayRange, entity, instance, mode, cost, cost, heldTicks);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 0.8F, 0.5F);
            // Past rayDuration ticks, the cooldown starts, the slowdown is removed, and returning
            // false ends the hold.
            if (heldTicks > SPATIAL.rayDuration) {
                instance.setCoolDown(getRayCooldown(instance, entity), mode);
                removeRaySpeedModifier(entity);
                return false;
            }
            return true;
        } else if (mode == MODE_FAULT && isModeLearnt(instance, mode)) {
            // Energy for the field is checked once every 20 ticks, not every tick. Particles are
            // spawned every 4 ticks. An unlearnt Fault Field returns false straight away.
            if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
            if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > 0) instance.addMasteryPoint(entity);
            if (heldTicks % 4 == 0) {
                ParticleOptions wave = TensuraParticleUtils.getPurpleWave(0.9F, entity.getBbWidth() * 3, -0.5F, true);
                TensuraParticleHelper.spawnServerParticles(entity.level(), wave, entity.getX(), entity.getY() + entity.getBbHeight() * 0.33, entity.getZ());
                TensuraParticleHelper.spawnServerParticles(entity.level(), wave, entity.getX(), entity.getY() + entity.getBbHeight() * 0.66, entity.getZ());
            }
            return true;
        } else return false;
    }

    @Override
    public void addHeldAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only Fault Field and Ray get held modifiers. Fault uses the parent logic and only once
        // learnt.
        if (mode != MODE_FAULT && mode != MODE_RAY) return;
        if (mode == MODE_FAULT) {
            if (!isModeLearnt(instance, mode)) return;
            super.addHeldAttributeModifiers(instance, entity, mode);
            return;
        }

        AttributeMap attributeMap = entity.getAttributes();
        // For the ray, each registered template is rebuilt under the RAY id with an amplifier
        // worked out for this mode, so a later removal of RAY clears exactly this slowdown.
        for (Map.Entry<Holder<Attribute>, ManasSkill.AttributeTemplate> entry : this.attributeModifiers.entrySet()) {
            AttributeInstance attributeInstance = attributeMap.getInstance(entry.getKey());
            if (attributeInstance == null) continue;

            // Always refresh the modifier, applied under the ray's own id.
            attributeInstance.removeModifier(RAY);
            attributeInstance.addOrUpdateTransientModifier(entry.getValue().create(RAY,
                    instance.getAttributeModifierAmplifier(entity, entry.getKey(), entry.getValue(), mode)));
        }
    }

    // ===================================================================
    // Forgetting: strip every modifier this skill placed on its bearer
    // ===================================================================

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Clears every modifier this skill may have added, including both fault-field ids,
        // whichever mode or toggle state was active.
        super.onForgetSkill(instance, entity);
        removeWarpShot(entity);
        AttributeHelper.removeElementalMultiplier(entity, TensuraAttributes.SPACE_BOOST, cfg().spacetimeInflictionBoost);
        AttributeHelper.removeDominationDegradation(entity, TensuraAttributes.SPACE_RESIST_DEGRADATION);
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(FAULT);
            speed.removeModifier(RAY);
            speed.removeModifier(TENSURA_FAULT);
        }
    }

    // ===================================================================
    // Shared helpers
    // ===================================================================

    private static int getRayCooldown(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity) ? SPATIAL.rayCooldownMastered : SPATIAL.rayCooldown;
    }

    private static void removeRaySpeedModifier(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(RAY);
    }

    /** Ray and Storm are always usable; other modes need enough learning points. */
    private boolean isModeLearnt(ManasSkillInstance instance, int mode) {
        // Learning progress is stored in the instance tag, keyed by the mode's translation id, and
        // compared against the shared learning-point requirement.
        if (mode == MODE_RAY || mode == MODE_STORM) return true;
        return instance.getOrCreateTag().getDouble(getModeId(instance, mode)) >= BASE_CONFIG.Learning.learningPointRequirement;
    }

    // ===================================================================
    // Warp Shot maintenance
    // ===================================================================

    /** Adds the flat Warp Shot modifier while slotted if it is missing. */
    private void maintainWarpShotInSlot(LivingEntity entity) {
        // The add is skipped when a modifier with this id already exists, so repeated ticks do not
        // stack or re-apply it.
        AttributeInstance warpShot = entity.getAttribute(TensuraAttributes.WARP_SHOT);
        if (warpShot == null) return;
        if (warpShot.getModifier(WARP_SHOT) == null) {
            AttributeHelper.addPermanentAttributeIfHigher(entity, TensuraAttributes.WARP_SHOT, WARP_SHOT,
                    SPATIAL.warpShotDomination, AttributeModifier.Operation.ADD_VALUE);
        }
    }

    /**
     * Removal is conditional on the stored amount matching warpShotDomination, through
     * removeAttributeIfCorrect.
     */
    private void removeWarpShot(LivingEntity entity) {
        AttributeHelper.removeAttributeIfCorrect(entity, TensuraAttributes.WARP_SHOT, WARP_SHOT,
                SPATIAL.warpShotDomination);
    }

    // ===================================================================
    // Spacetime Cleanse (auto-purification + cast)
    // ===================================================================

    /** While slotted, removes Infinite Imprisonment and Spatial Blockade. */
    private void autoCleanseSlotDebuffs(LivingEntity entity) {
        // Runs on every slotted tick, so these effects are removed as soon as they are applied.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
    }

    /** Purify Severance accumulation, on self or on the entity under the crosshair. */
    private void castSpacetimeCleanse(ManasSkillInstance instance, LivingEntity entity) {
        // When learnMode returns true, the press is spent on learning and nothing is cast.
        if (learnMode(instance, entity, MODE_CLEANSE)) return;
        boolean success = false;
        double cost = cfg().magiculeCostCleansePerSeverance;
        // Sneaking targets the entity under the crosshair within 5 blocks. With no such entity, or
        // when not sneaking, the caster cleanses itself.
        LivingEntity target = entity.isShiftKeyDown()
                ? ObjectSelectionHelper.getTargetingEntity(entity, 5d, false) : entity;
        if (target == null) target = entity;
        IEffect effect = TensuraStorages.getEffectFrom(target);
        if (effect.getSeveranceAmount() > 0) {
            float severance = effect.getSeveranceAmount();
            // Only the affordable Severance is removed. Example: 8 Severance at 10 per point needs
            // 80; if 30 is lacking, 8 − 3 = 5 is removed and 3 remains. The cast counts as a
            // success only if some Severance was removed, and mastery, cooldown, sound and
            // particles happen only then.
            double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(entity, (int) (severance * cost));
            if (lackedMagicule > 0) severance = (float) (severance - lackedMagicule / cost);
            if (severance > 0) {
                effect.setSeveranceAmount(Math.max(effect.getSeveranceAmount() - severance, 0));
                effect.markDirty();
                success = true;
            }
        }
        if (!success) return;
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg().cleanseCooldown, MODE_CLEANSE);
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1, 1);
        TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getPurpleWave(0.9F, entity.getBbWidth() * 3, -0.5F, true),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.33, entity.getZ());
        TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleUtils.getPurpleWave(0.9F, entity.getBbWidth() * 3, -0.5F, true),
                entity.getX(), entity.getY() + entity.getBbHeight() * 0.66, entity.getZ());
    }

    // ===================================================================
    // Dimension Storm
    // ===================================================================

    private void castDimensionStorm(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_STORM)) return;
        // Aims at the targeted entity's eyes within stormRange. Otherwise it aims at the block
        // under the crosshair, up to 30 blocks away.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, SPATIAL.stormRange, false, false);
        Vec3 pos;
        if (target != null) {
            pos = target.getEyePosition();
        } else {
            BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, 30D);
            pos = result.getLocation();
        }
        // The cooldown and mastery point are applied even when rayAmount is 0 and no rays spawn.
        instance.setCoolDown(instance.isMastered(entity) ? SPATIAL.stormCooldownMastered : SPATIAL.stormCooldown, MODE_STORM);
        level.playSound(null, pos.x(), pos.y(), pos.z(), TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 5, 0.5F);
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.FLASH, pos.x(), pos.y(), pos.z(), 1, 0, 0, 0, 0);
        }
        int rayAmount = instance.isMastered(entity) ? SPATIAL.stormAmountMastered : SPATIAL.stormAmount;
        RandomSource stormRand = entity.getRandom();
        for (int i = 0; i < rayAmount; i++) {
            // Each ray direction has a random vertical part in (−1, 1] and a fixed 0.6 forward
            // part, is normalized and scaled to 20, then turned about the Y axis by i/rayAmount of
            // a full circle (the constant converts degrees to radians). With 4 rays, the turns are
            // 0, 90, 180 and 270 degrees.
            Vec3 startOffset = new Vec3(0, 1 - stormRand.nextDouble() * 2, 0.6).normalize().scale(20).yRot(360.0F * i * 0.017453292F / rayAmount);
            SpatialRayProjectile ray = new SpatialRayProjectile(entity.level(), entity);
            ray.setFollowingOwner(false);
            ray.setLife(20);
            ray.setSize(0.75f);
            ray.setRange(10f);
            Vec3 rayPos = pos.add(startOffset);
            // The ray starts 10 blocks from the aim point along its offset direction, and
            // setTargetPos points it back at the aim point, so all rays converge there.
            ray.setPos(rayPos.add(pos.subtract(rayPos).normalize().scale(10)));
            ray.setTargetPos(pos.x(), pos.y(), pos.z());
            ray.setDamage((float) (instance.isMastered(entity) ? SPATIAL.stormDamageMastered : SPATIAL.stormDamage));
            ray.setSkill(entity, instance, this, MODE_STORM);
            entity.level().addFreshEntity(ray);
            TensuraParticleHelper.addServerParticlesAroundSelf(ray, ParticleTypes.FLASH);
        }
        instance.addMasteryPoint(entity);
    }

    // ===================================================================
    // Spatial Transfer
    // ===================================================================

    /** Blinks to the targeted block; while sneaking, opens the spatial movement menu instead. */
    private void castSpatialTransfer(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // The blockade check comes before everything else, so a blocked entity can neither blink
        // nor open the menu. Only players receive the red message.
        if (SkillUtils.shouldCancelTeleportation(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.spatial_blockade").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Sneaking opens the movement menu instead of blinking. Non-server-player entities do
        // nothing in this case.
        if (entity.isShiftKeyDown()) {
            if (entity instanceof ServerPlayer player) this.openSpatialMovementMenu(player, this);
            return;
        }
        BlockHitResult result = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, cfg().shortTeleportRange);
        // The destination is the block next to the hit face, so the caster lands in front of the
        // surface rather than inside it.
        BlockPos blockPos = result.getBlockPos().relative(result.getDirection());
        if (level.getBlockState(blockPos).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1, 1);
            return;
        }
        double distance = Math.sqrt(entity.distanceToSqr(blockPos.getCenter()));
        if (distance > cfg().shortTeleportRange) return;
        // The cost is the larger of the flat Warp Shot cost and the per-block cost. At 2 per block
        // over 10 blocks, 20 is charged only if the flat cost is lower; otherwise the flat cost
        // applies.
        double blinkCost = Math.max(SPATIAL.magiculeCostWarpShot, distance * cfg().warpMpPerBlock);
        if (EnergyHelper.isOutOfMagiculeConsuming(entity, blinkCost) > 0) return;
        // Warps to the block's horizontal centre at its bottom Y, so the caster stands on the
        // block below. The 2-tick cooldown only stops repeat triggers within a couple of ticks.
        ISpatialMovement.warp(entity, blockPos.getCenter().x(), blockPos.getY(), blockPos.getCenter().z());
        instance.addMasteryPoint(entity);
        instance.setCoolDown(2, MODE_TRANSFER);
    }
}
