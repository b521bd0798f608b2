/*
 * An earth spell that, after a 12-second charge and an energy check, hits each living, non-allied
 * entity in a box around the caster with earth-element magic damage. Mastery raises damage from
 * 150 to 300 and reach from 12 to 24. Every qualifying release plays a low-pitched earth sound,
 * adds a mastery point and sets a cooldown of 10, whether or not anything was hit.
 */
package com.github.ixrotro.trnightmare.main.magic.earth;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Self-centered earth AOE damage burst. Damage doubles + range doubles when mastered.
 */
public class EarthTremourMagic extends AspectualMagic {

    /**
     * 240 ticks is 12 seconds at 20 ticks per second.
     */
    private static final int CAST_TIME     = 240;
    private static final double MAGICULE_COST = 23_000D;
    private static final float DAMAGE          = 150.0F;
    private static final float DAMAGE_MASTERED = 300.0F;
    private static final double RANGE          = 12.0D;
    private static final double RANGE_MASTERED = 24.0D;

    public EarthTremourMagic() {
        super(AspectualType.EARTH);
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeInt) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity,
                          int ticksHeld, int castingSlot, int modeInt) {
        if (ticksHeld < getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, modeInt)) return;

        boolean mastered = instance.isMastered(entity);
        float damage = mastered ? DAMAGE_MASTERED : DAMAGE;
        double range = mastered ? RANGE_MASTERED : RANGE;
        // inflate grows the caster's bounding box by range on every side, so the area is a box,
        // not a sphere. Corners reach further than 12 (or 24) blocks horizontally.
        AABB area = entity.getBoundingBox().inflate(range);

        // The cast to TensuraDamageSource lets the spell tag the damage as earth-element. One
        // source object is reused for every target.
        DamageSource source = ((TensuraDamageSource) this.createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, modeInt))
                .tensura$setElement(Element.EARTH);
        // The filter excludes the caster, dead entities and anything allied to the caster.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area, le ->
                le != entity && le.isAlive() && !le.isAlliedTo(entity))) {
            target.hurt(source, damage);
        }

        entity.level().playSound(null,
                entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_EARTH.get(), SoundSource.PLAYERS, 1.0F, 0.75f);
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance,10);
    }
}
