/*
 * Defines a toggleable four-mode ultimate skill. Its press and hold actions follow the instance's
 * active mode, read through SkillInstanceCompat, not the mode argument passed to the input hooks.
 * A press in mode 0 marks the targeted entity within 15 with particles. A press in mode 1 spends
 * the VoidPower stored in the instance tag as dark and spiritual damage to nearby non-allied
 * entities. Holding in mode 3 applies movement interference to the user, and the tick and damage
 * hooks defer to Skill.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class Merp extends Skill {
    public Merp() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @NotNull
    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        // Names are passed as translation keys, so without a matching language entry the key text
        // itself is shown; any other mode gets an empty name.
        return switch (curMode) {
            case 0 -> Component.translatable("Devoour Existence");
            case 1 -> Component.translatable("Null Barrier");
            case 2 -> Component.translatable("Cosmic Annihilation");
            case 3 -> Component.translatable("Primordial Chaos");
            default -> {
                yield Component.empty();
            }
        };
    }


    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        super.onTick(instance, living);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return super.onDamageEntity(instance, owner, target, source, amount);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        Level level = entity.level();
        // The active mode is looked up with null as the first argument. Only modes 0 and 1 act, so
        // a press in modes 2 or 3 does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
                // Looks for the targeted living entity up to 15 away; if none is found the press
                // is ignored.
                LivingEntity lock = LegacySkillHelper.getTargetingEntity(entity, 15, false);
                if (lock == null) return;

                TensuraParticleHelper.addServerParticlesAroundSelf(lock, ParticleTypes.DRIPPING_OBSIDIAN_TEAR, 4, 20);

            }
            case 1 -> {
                int VoidPower = tag.getInt("VoidPower");
                // With no stored VoidPower the press does nothing and the tag is left as it is.
                if (VoidPower == 0) return;
                // Both amounts scale linearly with VoidPower: 3 stored gives each target 600
                // spiritual damage and 1200 dark damage.
                int totalSHP = VoidPower * 200;
                int totalDamage = VoidPower * 400;
                // The counter is cleared before the search, so the stored power is spent even when
                // nothing is in range and the method returns early.
                tag.putInt("VoidPower", 0);
                float radius = 30;
                // Targets are living entities in the user's bounding box grown by 30 on each side,
                // excluding the user, dead entities and allies.
                List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius), livingEntity -> !livingEntity.is(entity) && livingEntity.isAlive() && !entity.isAlliedTo(livingEntity));
                if (list.isEmpty()) return;
                for (LivingEntity target : list) {
                    target.hurt(LegacyTensuraDamageSources.elementalAttack("tensura.dark_damage", entity, true), totalDamage);
                    TensuraDamageHelper.directSpiritualHurt(target, entity, totalSHP);
                }

                tag.putInt("VoidPower", 0);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 3 -> {
                // Each held tick reapplies a 3-tick movement interference effect at amplifier 10
                // to the user, and returning true keeps the hold going; in any other mode the hold
                // ends.
                living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 3, 10));
                return true;
            }
        }
        return false;
    }
}
