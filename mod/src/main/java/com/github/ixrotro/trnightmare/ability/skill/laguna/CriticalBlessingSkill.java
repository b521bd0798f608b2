/*
 * Grants the owner a critical-hit bonus while the Laguna toggle is active: each tick re-applies
 * +50 flat critical chance and +2 flat critical-damage multiplier as transient attribute modifiers
 * under two fixed ids. Once the toggle is no longer active, toggle-off or the next tick removes
 * them again. Ticking stays enabled while either modifier is still on the entity, so a leftover
 * bonus is cleaned up even after the toggle ends. Being transient, the modifiers are not written
 * to the entity's saved data.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Critical Blessing — Laguna toggle. While active the owner gains +50 flat critical-hit chance
 * and +2 flat critical-damage multiplier, both via transient modifiers removed when the skill
 * turns off.
 */
public class CriticalBlessingSkill extends LagunaSkill {
    /**
     * Fixed ids let sync, removal and the presence check all find the same modifiers.
     */
    private static final ResourceLocation CRIT_CHANCE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "critical_blessing/chance");
    private static final ResourceLocation CRIT_MULT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "critical_blessing/multiplier");

    public CriticalBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/light.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Keeps ticking after the toggle ends while a modifier lingers, so onTick's else branch
        // can strip it; after that, this returns false.
        return isLagunaToggleActive(instance, entity) || hasCriticalModifiers(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        syncAttributes(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeAttributes(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle state is read again on every tick. While active, the bonuses are kept in
        // place. Once inactive, they are removed.
        if (isLagunaToggleActive(instance, entity)) {
            syncAttributes(entity);
        } else {
            removeAttributes(entity);
        }
    }

    /**
     * A modifier is replaced only when it is missing or holds a different amount. Removing before
     * adding means the same id is never added twice. Entities without one of these attributes are
     * skipped for that attribute.
     */
    private void syncAttributes(LivingEntity entity) {
        AttributeInstance critChance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critChance != null) {
            AttributeModifier existing = critChance.getModifier(CRIT_CHANCE);
            // Example: an existing amount of 50.0 leaves the modifier untouched; a stray amount of
            // 30.0 under this id is removed and re-added as 50.0.
            if (existing == null || existing.amount() != 50.0) {
                critChance.removeModifier(CRIT_CHANCE);
                critChance.addTransientModifier(new AttributeModifier(
                        CRIT_CHANCE, 50.0, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        AttributeInstance critMult = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
        if (critMult != null) {
            AttributeModifier existing = critMult.getModifier(CRIT_MULT);
            if (existing == null || existing.amount() != 2.0) {
                critMult.removeModifier(CRIT_MULT);
                critMult.addTransientModifier(new AttributeModifier(
                        CRIT_MULT, 2.0, AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /**
     * Removing an id that is not present changes nothing, so this is safe to call on every
     * inactive tick.
     */
    private void removeAttributes(LivingEntity entity) {
        AttributeInstance critChance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critChance != null) critChance.removeModifier(CRIT_CHANCE);

        AttributeInstance critMult = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
        if (critMult != null) critMult.removeModifier(CRIT_MULT);
    }

    /** True if our stat modifiers are present (e.g. the skill was just turned off). */
    private boolean hasCriticalModifiers(LivingEntity entity) {
        // Either modifier alone counts as present.
        AttributeInstance critChance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (critChance != null && critChance.getModifier(CRIT_CHANCE) != null) return true;
        AttributeInstance critMult = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER);
        return critMult != null && critMult.getModifier(CRIT_MULT) != null;
    }
}
