/*
 * A narrow light bolt with a 0.3 hit radius. It deals its stored damage once to the first enemy
 * struck, with a hit effect and a high-pitched sound. On a block it plays only a smaller effect,
 * and at the end of its range it does nothing.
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

public class PhotonBoltEntity extends LuminProjectile {

    public PhotonBoltEntity(EntityType<? extends PhotonBoltEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Builds and arms a bolt, then adds it to the level; arm has to run first so the first tick
     * has an owner and velocity.
     */
    public static PhotonBoltEntity fire(
            ServerLevel level,
            LivingEntity caster,
            ManasSkillInstance instance,
            AbstractLuminMagic magic,
            int castMode,
            float damage,
            Vec3 origin,
            Vec3 direction,
            double speed,
            double range) {
        PhotonBoltEntity bolt = new PhotonBoltEntity(LuminMagics.PHOTON_BOLT.get(), level);
        bolt.arm(caster, instance, magic, castMode, damage, origin, direction, speed, range);
        level.addFreshEntity(bolt);
        return bolt;
    }

    @Override
    protected double hitRadius() { return 0.3; }

    @Override
    protected void strike(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 hit, Vec3 direction) {
        // The true flag and the split handling belong to SplitMagicDamage; the bolt passes its
        // damage through unchanged.
        SplitMagicDamage.hurt(target, this.lightSource(caster), this.getDamage(), true);
        // The last argument mixes the entity id with the game time, so different bolts or ticks
        // pass different values.
        LuminMagic.hit(level, hit, direction, 0.6F, this.getId() * 31L + level.getGameTime());
        level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.6F, 1.9F);
    }

    @Override
    protected void impact(ServerLevel level, LivingEntity caster, Vec3 hit, Vec3 direction) {
        // Passes the reversed flight direction, pointing back out of the struck surface, at a
        // smaller scale than an enemy hit.
        LuminMagic.hit(level, hit, direction.scale(-1.0), 0.45F, this.getId() * 31L + level.getGameTime());
    }

    /**
     * A bolt that runs out of range just disappears.
     */
    @Override
    protected void expire(ServerLevel level, LivingEntity caster, Vec3 position, Vec3 direction) {}
}
