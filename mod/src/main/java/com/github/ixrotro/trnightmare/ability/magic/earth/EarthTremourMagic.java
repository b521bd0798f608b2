package com.github.ixrotro.trnightmare.ability.magic.earth;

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
 * Earth magic. Hold to cast, release to shatter the ground around you: 150 earth damage to every
 * non-allied living entity within 12 blocks of the caster — centered on you, not the aim (24 blocks
 * and 300 damage when mastered).
 */
public class EarthTremourMagic extends AspectualMagic {

    private static final int CAST_TIME = 240; // 12s — held to charge
    private static final double MAGICULE_COST = 23000.0;
    private static final float DAMAGE = 150.0F;
    private static final float DAMAGE_MASTERED = 300.0F;

    public EarthTremourMagic() {
        super(AspectualMagic.AspectualType.EARTH);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A flat cost, the same before and after mastery.
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castingTick, int duration, int mode) {
        // Releasing before the full 240-tick charge does nothing and costs nothing.
        if (castingTick < this.getCastingTime(instance, entity)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // 150 before mastery, 300 once mastered.
        float damage = instance.isMastered(entity) ? DAMAGE_MASTERED : DAMAGE;
        // Blast is centered on the caster, not the aim: 12-block radius before mastery, 24 once mastered.
        AABB area = entity.getBoundingBox().inflate(instance.isMastered(entity) ? 24.0 : 12.0);
        // Tag the hit with the earth element.
        DamageSource source = ((TensuraDamageSource) this.createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode))
                .tensura$setElement(Element.EARTH);

        // The area is a box grown from the caster's hitbox, so the corners reach farther than the
        // stated radius. The caster, dead entities and allies are excluded.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area,
                living -> living != entity && living.isAlive() && !living.isAlliedTo(entity))) {
            // One damage source is shared by every target.
            target.hurt(source, damage);
        }

        // The lower pitch sets this apart from Earth Dig's cast sound.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_EARTH.get(), SoundSource.PLAYERS, 1.0F, 0.75F);
        // Mastery and cooldown apply even when nothing was in range.
        instance.addMasteryPoint(entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }
}
