/*
 * Defines a thin holy-element beam on top of BeamProjectile. The constructor sets three layered
 * colours, and dealDamage wraps the base hit so that only confirmed hits spawn a solar flash
 * around the target.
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
 * Melting Solar Beam: Raguel's cardinal beam, a thin lasting ray of concentrated sunlight. Holy element; hits flash with solar light.
 */
public class MeltingSolarBeamProjectile extends BeamProjectile {
    public MeltingSolarBeamProjectile(EntityType<? extends MeltingSolarBeamProjectile> entityType, Level level) {
        super(entityType, level);
        this.setElementalAttack(true);
        // Sizes go 0.25, 0.6, 1 with alpha 255, 150, 45. The pale core is therefore the narrowest
        // and most opaque layer, and each warmer outer layer is wider and fainter.
        this.beamColorAndSize.put(new Color(255, 255, 230, 255), 0.25f);
        this.beamColorAndSize.put(new Color(255, 221, 120, 150), 0.6f);
        this.beamColorAndSize.put(new Color(255, 170, 60, 45), 1f);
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
        // Returns false without calling the base damage when damage is zero or below, or when the
        // target is an item entity. If the base call reports no hit, no particles are spawned
        // either.
        if (this.damage <= 0.0F || target instanceof ItemEntity || !super.dealDamage(target)) return false;
        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.SOLAR_FLASH.get());
        return true;
    }
}
