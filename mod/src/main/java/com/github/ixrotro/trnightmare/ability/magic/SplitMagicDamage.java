package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hurts a target with an explicit two-way element/magic damage split: a
 * {@code SPIRITUAL}-typed {@code TensuraDamageSource} tagged with the element
 * damage-type and an {@code ASPECTUAL}-typed one tagged with
 * {@code MAGIC_GENERIC}, dispatched in one {@link TensuraDamageHelper#hurtDouble} call.
 */
public final class SplitMagicDamage {
    private SplitMagicDamage() {
    }

    /** 30% of the total goes to the element, 70% to generic magic damage. */
    public static final float DEFAULT_ELEMENT_SHARE = 0.3F;

    /**
     * The element half of a split - a {@code SPIRITUAL} {@link TensuraDamageSource}.
     */
    public static DamageSource elementSource(Magic magic, ManasSkillInstance instance, LivingEntity owner,
            int chargeStage, ResourceKey<DamageType> element) {
        // The magic type is set after creation, so this half is SPIRITUAL whatever createSource
        // chose. The cast fails if the returned source isn't a TensuraDamageSource.
        TensuraDamageSource source = (TensuraDamageSource) magic.createSource(instance, owner, element, chargeStage);
        source.tensura$setMagicType(Magic.MagicType.SPIRITUAL);
        return (DamageSource) source;
    }

    /** The generic magic half of a split - an {@code ASPECTUAL} source. */
    public static DamageSource magicSource(Magic magic, ManasSkillInstance instance, LivingEntity owner,
            int chargeStage) {
        TensuraDamageSource source = (TensuraDamageSource) magic.createSource(instance, owner,
                TensuraDamageTypes.MAGIC_GENERIC, chargeStage);
        source.tensura$setMagicType(Magic.MagicType.ASPECTUAL);
        return (DamageSource) source;
    }

    /** {@link #DEFAULT_ELEMENT_SHARE} applied. */
    public static boolean hurt(Magic magic, ManasSkillInstance instance, LivingEntity attacker, int chargeStage,
            Entity victim, ResourceKey<DamageType> element, float total) {
        return hurt(magic, instance, attacker, chargeStage, victim, element, total, DEFAULT_ELEMENT_SHARE);
    }

    /**
     * Applies {@code total} split between the element half and the generic magic half.
     *
     * <p>Falls back to a plain single-source hurt when either half is zero.
     *
     * @return whether the target took damage.
     */
    public static boolean hurt(Magic magic, ManasSkillInstance instance, LivingEntity attacker, int chargeStage,
            Entity victim, ResourceKey<DamageType> element, float total, float elementShare) {
        // Non-positive totals deal nothing and build no sources.
        if (total <= 0.0F) {
            return false;
        }
        // The share is clamped to [0, 1]. With total 10 and share 0.3, elemental is 3.0 and arcane
        // 7.0; a share of 1.5 acts as 1, giving 10 and 0.
        float elemental = total * Math.max(0.0F, Math.min(1.0F, elementShare));
        float arcane = total - elemental;
        DamageSource elementSource = elementSource(magic, instance, attacker, chargeStage, element);
        // A zero half would be a wasted hit, so a fully elemental split goes out as one plain
        // hurt.
        if (arcane <= 0.0F) {
            return victim.hurt(elementSource, elemental);
        }
        DamageSource magicSource = magicSource(magic, instance, attacker, chargeStage);
        if (elemental <= 0.0F) {
            return victim.hurt(magicSource, arcane);
        }
        // Both halves go through one call instead of two victim.hurt calls, where the first hit's
        // invulnerability window would cut down or block the second.
        return TensuraDamageHelper.hurtDouble(victim, elementSource, elemental, magicSource, arcane);
    }

    /**
     * Builds a copy of {@code from} with the given DamageType and magic type,
     * carrying over the ability data and flags {@code from} already holds.
     */
    public static DamageSource copyAs(Entity target, DamageSource from, ResourceKey<DamageType> type,
            Magic.MagicType magicType) {
        // The type is resolved through the victim level's registry; an unregistered type throws
        // here.
        DamageSource copy = new DamageSource(
                target.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(type),
                from.getDirectEntity(), from.getEntity(), from.sourcePositionRaw());
        TensuraDamageSource src = (TensuraDamageSource) from;
        TensuraDamageSource dst = (TensuraDamageSource) copy;
        dst.tensura$setAbilityInstance(src.tensura$getAbilityInstance());
        dst.tensura$setAbilityMode(src.tensura$getAbilityMode());
        dst.tensura$setSkillType(src.tensura$getSkillType());
        dst.tensura$setElement(src.tensura$getElement());
        dst.tensura$setBarrierBypassLevel(src.tensura$getBarrierBypassLevel());
        dst.tensura$setResistanceBypassLevel(src.tensura$getResistanceBypassLevel());
        dst.tensura$setAuraCost(src.tensura$getAuraCost());
        dst.tensura$setMagiculeCost(src.tensura$getMagiculeCost());
        dst.tensura$setCustomMessage(src.tensura$getCustomMessage());
        dst.tensura$setNotActualDeath(src.tensura$isNotActualDeath());
        // These flags have only argument-less setters, so each is set only when the source has it
        // and otherwise stays at the new source's default.
        if (src.tensura$isSlotting()) dst.tensura$setSlotting();
        if (src.tensura$isSpiritual()) dst.tensura$setSpiritual();
        if (src.tensura$isPhysicalConverted()) dst.tensura$setPhysicalConverted();
        if (src.tensura$isDodgeBypass()) dst.tensura$setDodgeBypass();
        // The magic type is not copied; the caller's value always replaces it.
        dst.tensura$setMagicType(magicType);
        return copy;
    }

    /**
     * Hurts {@code victim} with a split of {@code total} derived from {@code element},
     * using {@link #DEFAULT_ELEMENT_SHARE}.
     *
     * @return whether the target took damage.
     */
    public static boolean hurt(LivingEntity victim, DamageSource element, float total,
            boolean ignoreInvulnerability) {
        return hurt(victim, element, total, DEFAULT_ELEMENT_SHARE, ignoreInvulnerability);
    }

    /**
     * Hurts every enemy of {@code attacker} inside {@code radius} of {@code center}
     * that passes {@code kept} with one split hit, and pushes it away from the center.
     *
     * @return everyone struck.
     */
    public static List<LivingEntity> blast(ServerLevel level,
            LivingEntity attacker, Vec3 center, double radius, float total, DamageSource element, double knockback,
            Predicate<LivingEntity> kept) {
        List<LivingEntity> struck = new ArrayList<>();
        // The inflated box is only a coarse query; inside() decides who is actually in range.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 2.0),
                e -> ExplosionBlasts.enemy(attacker, e) && kept.test(e))) {
            if (!ExplosionBlasts.inside(target, center, radius)) {
                continue;
            }
            // Each target's invulnerability is reset so every victim takes the blast. The hurt
            // result is ignored, so a target is pushed and listed in struck even if the hit was
            // blocked.
            hurt(target, element, total, true);
            ExplosionBlasts.push(target, center, knockback);
            struck.add(target);
        }
        return struck;
    }

    /**
     * {@link #hurt(LivingEntity, DamageSource, float, boolean)} with a custom element share.
     * Sources without a DamageType key or ability instance are applied unsplit.
     */
    public static boolean hurt(LivingEntity victim, DamageSource element, float total, float elementShare,
            boolean ignoreInvulnerability) {
        if (total <= 0.0F || !victim.isAlive()) {
            return false;
        }
        if (ignoreInvulnerability) {
            // Cleared before the source checks, so even the unsplit fallback below lands
            // regardless of a recent hit.
            victim.invulnerableTime = 0;
        }
        float elemental = total * Math.max(0.0F, Math.min(1.0F, elementShare));
        float arcane = total - elemental;
        // A type held without a registry key, or a source with no ability instance, can't be
        // copied as a split, so the full total goes through the original source and elementShare
        // is ignored.
        ResourceKey<DamageType> elementType = element.typeHolder().unwrapKey().orElse(null);
        if (elementType == null || ((TensuraDamageSource) element).tensura$getAbilityInstance() == null) {
            return victim.hurt(element, total);
        }
        DamageSource elementSource = copyAs(victim, element, elementType, Magic.MagicType.SPIRITUAL);
        if (arcane <= 0.0F) {
            return victim.hurt(elementSource, elemental);
        }
        // Both copies carry the same ability instance, costs and flags from element; only the
        // damage type and magic type differ.
        DamageSource magicSource = copyAs(victim, element, TensuraDamageTypes.MAGIC_GENERIC,
                Magic.MagicType.ASPECTUAL);
        if (elemental <= 0.0F) {
            return victim.hurt(magicSource, arcane);
        }
        return TensuraDamageHelper.hurtDouble(victim, elementSource, elemental, magicSource, arcane);
    }
}
