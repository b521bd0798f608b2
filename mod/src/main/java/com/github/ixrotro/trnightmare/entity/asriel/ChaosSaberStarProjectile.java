/*
 * Spawns and configures a star projectile. `launch` creates one with an owner, position, velocity
 * and damage, then adds it to the owner's level. The overrides give the shared projectile base a
 * 40-tick lifetime, stopping at blocks, and gravity-elemental damage on hitting a living target.
 */
package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielDamage;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A Chaos Saber star. Stops at blocks and deals gravity-elemental damage to a living target
 * it hits.
 */
public class ChaosSaberStarProjectile extends AsrielProjectile {
    public static final int LIFETIME_TICKS = 40;

    /**
     * Held only in memory and set only by launch, so a star built through the constructor alone
     * keeps 0.
     */
    private float damage;

    public ChaosSaberStarProjectile(EntityType<? extends ChaosSaberStarProjectile> type, Level level) {
        super(type, level);
    }

    public static void launch(LivingEntity owner, Vec3 pos, Vec3 velocity, float damage) {
        ChaosSaberStarProjectile star =
            new ChaosSaberStarProjectile(NightmareEntityTypes.CHAOS_SABER_STAR.get(), owner.level());
        star.setOwner(owner);
        // Set before addFreshEntity so the damage is in place by the time the star joins the
        // level.
        star.damage = damage;
        star.setPos(pos.x, pos.y, pos.z);
        star.setDeltaMovement(velocity);
        owner.level().addFreshEntity(star);
    }

    @Override
    protected int lifetime() {
        return LIFETIME_TICKS;
    }

    @Override
    protected boolean passesThroughBlocks() {
        return false;
    }

    @Override
    protected void hitLiving(LivingEntity target, LivingEntity owner) {
        AsrielDamage.elemental(target, owner, TensuraDamageTypes.GRAVITY_ELEMENTAL, damage, 4);
    }
}
