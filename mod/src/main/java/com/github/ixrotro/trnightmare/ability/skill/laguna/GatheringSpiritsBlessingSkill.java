/*
 * Keeps the owner's existence data flagged as blessed and cuts elemental, spatial, light and dark
 * damage taken by a quarter. The flag is set when the skill is learned, on ticks that pass the
 * Laguna toggle check while it is unset, and when damage is taken under the passive check. Each of
 * these runs only on the server and goes through applyBlessedStateImmediately, which also marks
 * the existence data as changed.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class GatheringSpiritsBlessingSkill extends LagunaSkill {
    public GatheringSpiritsBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/dark.png");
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
        // Runs only on the server and only while the flag is unset, so the pool nudge does not
        // repeat on every tick once the flag holds.
        if (!entity.level().isClientSide()) {
            if (!TensuraStorages.getExistenceFrom(entity).isBlessed()) {
                applyBlessedStateImmediately(entity);
            }
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Sets the flag right away instead of waiting for the first tick that passes the toggle
        // check.
        if (!entity.level().isClientSide()) {
            applyBlessedStateImmediately(entity);
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // When the passive check is false, neither the reduction nor the blessed re-check happens.
        if (!this.isLagunaPassiveActive(instance, entity)) {
            return true;
        }

        // Any one of these eight damage kinds scales the hit to three quarters; for example, 20
        // becomes 15.
        if (TensuraDamageHelper.isFireDamage(source)
                || TensuraDamageHelper.isWaterDamage(source)
                || TensuraDamageHelper.isLightningDamage(source)
                || TensuraDamageHelper.isWindDamage(source)
                || TensuraDamageHelper.isEarthDamage(source)
                || TensuraDamageHelper.isSpatialDamage(source)
                || TensuraDamageHelper.isLightDamage(source)
                || TensuraDamageHelper.isDarkDamage(source)) {
            Float currentDamage = amount.get();
            // Guards against an unset amount before the Float is unboxed for the multiplication.
            if (currentDamage != null) {
                amount.set(currentDamage * 0.75f);
            }
        }

        if (!TensuraStorages.getExistenceFrom(entity).isBlessed() && !entity.level().isClientSide()) {
            applyBlessedStateImmediately(entity);
        }

        return true;
    }

    private void applyBlessedStateImmediately(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setBlessed(true);
        // Briefly change and restore a pool value so the existence data registers a change
        double magicule = existence.getMagicule();
        // Uses magicule when at least 1 is available and aura otherwise; when both are below 1,
        // only markDirty runs. The stored value ends unchanged either way; for example, 50 goes to
        // 49 and back to 50.
        if (magicule >= 1.0D) {
            existence.setMagicule(magicule - 1.0D);
            existence.setMagicule(magicule);
        } else {
            double aura = existence.getAura();
            if (aura >= 1.0D) {
                existence.setAura(aura - 1.0D);
                existence.setAura(aura);
            }
        }
        existence.markDirty();
    }
}
