/*
 * Defines a four-mode ultimate skill whose key press branches on the instance's active mode. Mode
 * 0 sends particles around an entity targeted within 15 blocks. Mode 1 spends the "VoidPower"
 * count stored in the instance tag as dark elemental damage and spiritual damage to every living,
 * non-allied entity nearby, then resets the count to 0. Holding in mode 3 puts a short movement
 * interference effect on the user. Other modes do nothing when pressed.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class Merp extends Skill {
    public Merp() {
        super(SkillType.ULTIMATE);
    }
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
        MutableComponent name;

        //get the correct name
        switch (curMode) {
            // The English text is used as the translation key, so it shows as written unless a
            // language entry matches it.
            case 0 -> name = Component.translatable("Devoour Existence");
            case 1 -> name = Component.translatable("Null Barrier");
            case 2 -> name = Component.translatable("Cosmic Annihilation");
            case 3 -> name = Component.translatable("Primordial Chaos");
            default -> name = Component.empty();
        }

        return name;
    }
    /**
     * Adds nothing to the parent's tick.
     */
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
        // Branches on the active mode stored on the instance, not on the mode argument.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
                //Devoour Existence - particles around the targeted entity
                LivingEntity lock = LegacySkillHelper.getTargetingEntity(entity, 15, false);
                // With no target there are no particles and no other effect.
                if (lock == null) return;
                TensuraParticleHelper.addServerParticlesAroundSelf(lock, ParticleTypes.DRIPPING_OBSIDIAN_TEAR ,4.0, 20);
            }
            case 1 -> {
                //Null Barrier - turn stored void power into damage and spiritual damage to nearby targets
                int VoidPower = tag.getInt("VoidPower");
                if (VoidPower == 0) return;
                // Scales linearly; for example, a VoidPower of 3 deals 1200 damage and 600
                // spiritual damage to each target.
                int totalSHP = VoidPower * 200;
                int totalDamage = VoidPower * 400;
                // The count is reset before targets are gathered, so the stored power is spent
                // even when no entity is in range.
                tag.putInt("VoidPower", 0);
                float radius = 30F;
                // inflate grows the box by 30 in every direction, so the area is a box, not a
                // sphere. The user, dead entities and allies are left out.
                List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius), (livingEntity) -> {
                    return !livingEntity.is(entity) && livingEntity.isAlive() && !entity.isAlliedTo(livingEntity);
                });
                if (list.isEmpty()) return;
                for(LivingEntity target : list) {
                    //add damage
                    target.hurt(LegacyTensuraDamageSources.elementalAttack("tensura.dark_damage", entity, true), totalDamage);
                    TensuraDamageHelper.directSpiritualHurt(target, entity, totalSHP);
                }
                tag.putInt("VoidPower", 0);
            }
            default -> {
            }
        }

    }
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        // Returns true only in mode 3. The 3-tick effect at amplifier 10 is on the user itself and
        // must be renewed by continued holding.
        if(SkillInstanceCompat.getActiveMode(null, instance) == 3) {
            living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 3, 10));
            return true;
        }
        return false;
    }
}
