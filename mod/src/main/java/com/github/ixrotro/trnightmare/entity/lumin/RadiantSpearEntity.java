/*
 * A spear projectile that deals pierce damage to the first enemy it meets. It also triggers a
 * radial burst in every case that ends its flight: an enemy hit, a block hit and reaching the end
 * of its range. The burst values are stored on the entity by fire and read again when the spear
 * ends.
 */
package com.github.ixrotro.trnightmare.entity.lumin;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.light.AbstractLuminMagic;
import com.github.ixrotro.trnightmare.ability.magic.light.LuminMagic;
import com.github.ixrotro.trnightmare.registry.magic.LuminMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class RadiantSpearEntity extends LuminProjectile {

    /**
     * These defaults apply only to spears created without fire; fire overwrites all three.
     */
    private float burstDamage;
    private double burstRadius = 3.5;
    private double burstKnockback;

    public RadiantSpearEntity(EntityType<? extends RadiantSpearEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Pierce damage goes through arm as the projectile damage, while the burst values are kept
     * separately.
     */
    public static RadiantSpearEntity fire(
            ServerLevel level,
            LivingEntity caster,
            ManasSkillInstance instance,
            AbstractLuminMagic magic,
            int castMode,
            float pierceDamage,
            float burstDamage,
            double burstRadius,
            double knockback,
            Vec3 origin,
            Vec3 direction,
            double speed,
            double range) {
        RadiantSpearEntity spear = new RadiantSpearEntity(
                LuminMagics.RADIANT_SPEAR_PROJECTILE.get(), level);
        spear.arm(caster, instance, magic, castMode, pierceDamage, origin, direction, speed, range);
        // Set before addFreshEntity, so the burst values are in place before the spear's first
        // tick.
        spear.burstDamage = burstDamage;
        spear.burstRadius = burstRadius;
        spear.burstKnockback = knockback;
        level.addFreshEntity(spear);
        return spear;
    }

    @Override
    protected double hitRadius() { return 0.45; }

    /**
     * Uses multiplier 53 rather than the hit effect's 31, so burst and hit get different values in
     * the same tick.
     */
    private void burst(ServerLevel level, LivingEntity caster, Vec3 center, @Nullable LivingEntity exclude) {
        LuminMagic.spearBurst(level, caster, this.lightSource(caster), center, exclude,
                this.burstDamage, this.burstRadius, this.burstKnockback,
                this.getId() * 53L + level.getGameTime());
    }

    @Override
    protected void strike(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 hit, Vec3 direction) {
        SplitMagicDamage.hurt(target, this.lightSource(caster), this.getDamage(), true);
        LuminMagic.hit(level, hit, direction, 1.6F, this.getId() * 31L + level.getGameTime());
        level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.2F, 1.4F);
        // On a direct hit the struck target is passed as the exclude argument; block and range
        // bursts pass null.
        this.burst(level, caster, hit, target);
    }

    @Override
    protected void impact(ServerLevel level, LivingEntity caster, Vec3 hit, Vec3 direction) {
        // A block hit still bursts, at the point already backed off from the surface.
        this.burst(level, caster, hit, null);
    }

    @Override
    protected void expire(ServerLevel level, LivingEntity caster, Vec3 position, Vec3 direction) {
        // Bursts at the spear's last position, so a miss still affects the area where it stops.
        this.burst(level, caster, position, null);
    }
}
