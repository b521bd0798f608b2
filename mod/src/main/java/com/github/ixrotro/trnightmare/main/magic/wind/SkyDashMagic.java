/*
 * Wind-aspect spell that, once its 40-tick cast is held through and the caster has enough energy,
 * launches the caster forward and upward and reverses the motion of every living projectile near
 * it. Everything happens in onRelease, in this order: guard, compute the launch, overwrite
 * velocity, flip nearby projectiles, play the sound, then award mastery and set a cooldown.
 * Releasing early or while out of energy returns before any of these steps, so neither mastery nor
 * cooldown is applied.
 */
package com.github.ixrotro.trnightmare.main.magic.wind;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 天駆け。40 チック詠唱。解除された瞬間に視線方向の上空へ飛び、
 * 周囲の投射物の向きを反転させる。マスタリーの増加は完了時のみ（中断では得られない）。
 */
public class SkyDashMagic extends AspectualMagic {
    private static final int CAST_TIME = 40;
    private static final double MAGICULE_COST = 1500;

    public SkyDashMagic() {
        super(AspectualMagic.AspectualType.WIND);
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost is the same 1500 for every entity, instance and mode.
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber,
            int mode) {
        // getCastingTime, not CAST_TIME, is compared, so any per-instance change to the casting
        // time also changes the threshold.
        if (heldTicks < this.getCastingTime(instance, entity) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        Vec3 look = entity.getLookAngle().normalize();
        // 上空へ向けて飛ぶ: 水平成分を残しつつ上向き成分を強める
        Vec3 launchDir = new Vec3(look.x, Math.max(0.2, look.y), look.z).normalize();
        Vec3 motion = entity.getDeltaMovement();
        // 地に足が着いていれば上へのブーストを強めに（=「飛ぶ」実感を出す）。空中なら控えめ。
        double horizontalBoost = entity.onGround() ? 1.35 : 1.1;
        double verticalBoost = entity.onGround() ? 0.75 : 0.45;
        // Existing horizontal speed keeps a quarter of its value, and falling speed is discarded
        // by max(motion.y, 0). From the ground, a level look gives about 1.32 horizontal and 0.147
        // vertical, plus 35% of any upward speed.
        entity.setDeltaMovement(
                motion.x * 0.25 + launchDir.x * horizontalBoost,
                Math.max(motion.y, 0) * 0.35 + launchDir.y * verticalBoost,
                motion.z * 0.25 + launchDir.z * horizontalBoost);
        entity.hasImpulse = true;
        // Resetting fall distance keeps a fall that was already in progress from being counted
        // when the caster lands after the dash.
        entity.fallDistance = 0.0F;

        // 周囲の投射物（矢・火球など）の向きを反転させる
        AABB range = entity.getBoundingBox().inflate(6.0);
        Level level = entity.level();
        // The 6-block inflation is applied on every side of the caster's box. Dead projectiles are
        // filtered out.
        List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class, range, Entity::isAlive);
        for (Projectile projectile : projectiles) {
            Vec3 v = projectile.getDeltaMovement();
            // Negating the vector sends each projectile back the way it came at the same speed:
            // (0.5,-0.1,2) becomes (-0.5,0.1,-2).
            projectile.setDeltaMovement(v.scale(-1.0));
        }

        // A null player means the sound is sent to everyone nearby, the caster included.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.CAST_WIND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // 使うほど天駆けの習熟が上がる
        instance.addMasteryPoint(entity);
        // 使用後にクールダウンを設定
        com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat.setCooldownForInstance(instance, 2);
    }
}
