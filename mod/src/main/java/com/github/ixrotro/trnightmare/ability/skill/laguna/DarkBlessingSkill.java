/*
 * Dark-themed Laguna extra skill with a fixed magicule cost of 20. While its toggle is active,
 * each server tick marks the owner's existence storage as blessed and dirty. While Laguna is in
 * its slot, incoming dark damage is halved for owners with at least 2,000,000 EP, and outgoing
 * dark damage gains a flat bonus. Learning it also teaches Magic Darkness Transform.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class DarkBlessingSkill extends LagunaSkill{
    public DarkBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/dark.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity livingEntity, ManasSkillInstance instance, int mode) {
        // The same 20 is returned for every mode and entity.
        return 20d;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return this.isLagunaToggleActive(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on the server side. markDirty follows setBlessed so the storage is flagged as
        // changed after it is set.
        if (!entity.level().isClientSide()) {
            TensuraStorages.getExistenceFrom(entity).setBlessed(true);
            TensuraStorages.getExistenceFrom(entity).markDirty();
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Every path returns true; only the damage amount may change. Example: 10 dark damage at
        // 2,500,000 EP becomes 5, while at 1,999,999 EP it stays 10. Damage that is not dark is
        // never altered.
        if (!this.isLagunaInSlot(instance, entity)) {
            return true;
        } else if (TensuraDamageHelper.isDarkDamage(source)) {
            double current = TensuraEPCapability.getEP(entity);
            if (current >= 2000000D) {
                amount.set(amount.get() * 0.5F);
            }
        }

        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // super runs first. The extra skill is granted only for a non-temporary instance with
        // mastery of at least 0.
        if (instance.getMastery() >= 0.0F && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, (ManasSkill) ExtraSkills.MAGIC_DARKNESS_TRANSFORM.get());
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The bonus is added flat, not multiplied. For example, 8 dark damage becomes 8 plus
        // whatever getLagunaBlessingDamageBonus returns for the owner.
        if (this.isLagunaInSlot(instance, owner) && TensuraDamageHelper.isDarkDamage(source)) {
            amount.set(amount.get() + this.getLagunaBlessingDamageBonus(owner));
        }

        return true;
    }
}
