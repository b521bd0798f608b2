/*
 * Defines a holy-element beam that is otherwise plain BeamProjectile behaviour. The constructor
 * stacks three colour layers, and the damage override adds a solar flash on each confirmed hit.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.awt.Color;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/**
 * Melt Strike: the lasting beam of white-hot holy light released from a chanted blade (MeltStrikeMagic spawns two). Holy element; hits flash with solar light.
 */
public class MeltStrikeProjectile extends BeamProjectile {
    public MeltStrikeProjectile(EntityType<? extends MeltStrikeProjectile> entityType, Level level) {
        super(entityType, level);
        this.setElementalAttack(true);
        // Each entry maps a colour, with alpha last, to a layer size. Here the size grows 0.3,
        // 0.65, 1 while the alpha drops 255, 140, 40, so the near-white core is solid and the
        // orange shells fade outwards.
        this.beamColorAndSize.put(new Color(255, 244, 214, 255), 0.3f);
        this.beamColorAndSize.put(new Color(255, 196, 92, 140), 0.65f);
        this.beamColorAndSize.put(new Color(255, 150, 40, 40), 1f);
    }

    @Override
    public Element getElement() {
        return Element.HOLY;
    }

    @Override
    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.HOLY_DAMAGE;
    }

    @Override
    protected boolean dealDamage(Entity target) {
        // The checks short-circuit in order. Zero or negative damage and dropped items never reach
        // the base damage call, and a false result from that call also suppresses the flash.
        if (this.damage <= 0.0F || target instanceof ItemEntity || !super.dealDamage(target)) return false;
        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.SOLAR_FLASH.get());
        return true;
    }
}
