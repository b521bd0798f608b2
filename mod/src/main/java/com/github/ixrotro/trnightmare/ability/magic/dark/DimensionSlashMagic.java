/*
 * Resolves a straight slash in one cast: a segment from just below the caster's eyes along the
 * look direction, with configured length and hit radius. Candidates come from a box around the
 * segment padded three blocks beyond the radius, then are filtered exactly with
 * DarknessMagic.onLine, so the box only needs to over-cover. Each enemy on the line takes the
 * configured damage once through one shared dark source. If cutting is enabled, shields not owned
 * by the caster or its allies are discarded. A single random seed drives every effect of the cast,
 * and the cooldown is set directly at the end.
 */
package com.github.ixrotro.trnightmare.ability.magic.dark;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarknessMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.DarknessMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Slashes along the look direction: every enemy on the line takes damage, and hostile magic
 * shields on the line are cut if the config allows it.
 */
public class DimensionSlashMagic extends AbstractDarknessMagic {
    public DimensionSlashMagic() { super("dark_cloaked_dimension_slash"); }

    private static NightmareDarknessMagicConfig.DimensionSlash cfg() { return config().DimensionSlash; }

    public int getDefaultCastTime() { return cfg().castTicks; }
    @Override public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) { return cfg().magiculeCost; }
    @Override protected float circleSize() { return 2.4f; }

    @Override protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareDarknessMagicConfig.DimensionSlash c = cfg();
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 start = caster.getEyePosition().add(0, -0.2, 0); // chest-ish corridor origin
        // Length is clamped to at least 1 block; with length 12, end lies 12 blocks ahead of start
        // along the look vector.
        Vec3 end = start.add(look.scale(Math.max(1, c.length)));
        // A negative radius becomes 0, leaving a bare segment test against the bounding box.
        double radius = Math.max(0, c.hitRadius);
        DamageSource source = darkSource(instance, caster, mode, c.barrierBypass, true);
        AABB sweep = new AABB(start, end).inflate(radius + 3.0D);
        long seed = caster.getRandom().nextLong();
        // enemy() already excludes the caster, allies, spectators and dead entities, so the only
        // per-target test left is whether the box touches the line.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> DarknessMagic.enemy(caster, e))) {
            if (!DarknessMagic.onLine(target.getBoundingBox(), start, end, radius)) continue;
            DarknessMagic.hurt(target, source, c.damage);
            // Mixing id times 977 into the cast seed makes each target's burst differ while
            // staying tied to this cast.
            DarknessMagic.cut(level, target.getBoundingBox().getCenter(), Math.max(1.4f, target.getBbHeight()),
                    seed ^ (target.getId() * 977L));
        }
        if (c.cutsShields) {
            for (ShieldEntity shield : level.getEntitiesOfClass(ShieldEntity.class, sweep,
                    s -> s.isAlive() && !DarknessMagic.friendlyOwner(caster, s))) {
                if (!DarknessMagic.onLine(shield.getBoundingBox(), start, end, radius)) continue;
                DarknessMagic.cutShield(level, shield);
            }
        }
        // The crescent starts 1.2 blocks ahead of the origin. Both packets carry the same start,
        // end and seed but are sent from the two ends, so players near either end receive them.
        Vec3 crescentStart = start.add(look.scale(1.2D));
        DarknessMagic.fx(level, crescentStart, new DarknessMagicFxPacket(8, caster.getId(),
                -1, crescentStart, end, 0, Math.max(1f, c.crescentWidth), seed));
        // the far end bursts too
        DarknessMagic.fx(level, end, new DarknessMagicFxPacket(8, caster.getId(),
                -1, crescentStart, end, 0, Math.max(1f, c.crescentWidth), seed));
        caster.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.6f, 0.45f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2f, 1.6f);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.5f);
        instance.setCoolDown(c.cooldown, mode);
    }
}
