package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.network.play2client.MakerMagicFxPacket;

import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared rules for Ice Molding: who the constructs fight for, what they fight,
 * and how they shatter. The three forms are separate entity classes but share
 * these so the targeting and fx stay identical.
 */
public final class IceMolding {

    /**
     * The form index goes into the fx packet and picks the shatter pitch. Any value other than
     * eagle or tiger gets the dragon sound.
     */
    public static final int FORM_EAGLE = 0;
    public static final int FORM_TIGER = 1;
    public static final int FORM_DRAGON = 2;

    /** Ticks back a hurt the constructs count as the caster fighting. */
    private static final int RECENT_TICKS = 200;

    private IceMolding() {}

    // ---- loyalty ------------------------------------------------------------

    /** Friend of the construct, reckoned from its caster. */
    public static boolean friend(@Nullable LivingEntity owner, Entity summon, Entity other) {
        // A construct counts itself as a friend, so foe() never picks it.
        if (other == summon) return true;
        // With no owner, everything else counts as a potential foe.
        if (owner == null) return false;
        if (other == owner) return true;
        UUID id = owner.getUUID();
        // anything the caster owns
        if (other instanceof OwnableEntity pet && id.equals(pet.getOwnerUUID())) return true;
        // allies and subordinates of the caster
        if (other instanceof LivingEntity living) {
            // For living entities only ally and subordinate status decide. Team alliance is
            // checked only for non-living entities.
            return ExplosionBlasts.ally(owner, living) || SubordinateHelper.isSubordinate(owner, living);
        }
        return owner.isAlliedTo(other) || other.isAlliedTo(owner);
    }

    /** Hostile to the caster — the only test worth fighting on. */
    public static boolean foe(@Nullable LivingEntity owner, Entity summon, LivingEntity other) {
        // The cheap state checks run before the friend lookup.
        return other.isAlive() && !other.isSpectator() && other.isAttackable()
                && !friend(owner, summon, other);
    }

    /**
     * The caster's current quarrel: its mob target, else whoever it hurt or was
     * hurt by recently, as long as that one is a foe within range of the construct.
     */
    @Nullable
    public static LivingEntity ownerFocus(LivingEntity owner, Entity summon, double range) {
        LivingEntity pick = null;
        // A mob owner's own target comes first; non-mob owners have none.
        if (owner instanceof Mob mob) pick = mob.getTarget();
        // Each fallback is tried only if the previous pick failed. 200 ticks is 10 seconds at 20
        // ticks per second.
        if (!valid(owner, summon, pick, range) && owner.getLastHurtMob() != null
                && owner.tickCount - owner.getLastHurtMobTimestamp() < RECENT_TICKS) {
            pick = owner.getLastHurtMob();
        }
        if (!valid(owner, summon, pick, range) && owner.getLastHurtByMob() != null
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < RECENT_TICKS) {
            pick = owner.getLastHurtByMob();
        }
        // Checked again, since the last fallback may still be invalid or null.
        return valid(owner, summon, pick, range) ? pick : null;
    }

    private static boolean valid(LivingEntity owner, Entity summon, @Nullable LivingEntity pick, double range) {
        // The same-level check comes first, because distance across dimensions means nothing.
        return pick != null && pick.level() == summon.level() && foe(owner, summon, pick)
                && pick.distanceToSqr(summon) <= range * range;
    }

    /**
     * Closest threat around a point: hostile mobs, plus any mob currently
     * targeting the owner.
     */
    @Nullable
    public static LivingEntity nearestFoe(ServerLevel level, @Nullable LivingEntity owner,
                                          Entity summon, Vec3 around, double range) {
        LivingEntity best = null;
        // The search box is a cube. Starting from range² trims its corners, so the match lies
        // within a sphere of that radius, measured from the box centre.
        double bestD = range * range;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(around, around).inflate(range),
                candidate -> foe(owner, summon, candidate))) {
            // Non-Enemy mobs count only while targeting the owner. With no owner, only Enemy
            // instances qualify.
            if (!(e instanceof Enemy) && !(e instanceof Mob mob && owner != null && mob.getTarget() == owner)) continue;
            double d = e.getBoundingBox().getCenter().distanceToSqr(around);
            // Strict less-than means ties keep the first entity found.
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    // ---- fx -----------------------------------------------------------------

    /** The shared death: the construct glass-shatters in place. */
    public static void shatter(ServerLevel level, Vec3 at, int form, float size,
                               float yaw, float pitch, long seed) {
        // Yaw and pitch travel in the x and y of a Vec3.
        MakerMagic.fx(level, at, new MakerMagicFxPacket(7,
                MakeElement.ICE.ordinal(), -1, form, at, new Vec3(yaw, pitch, 0), 0, size, seed));
        // Bigger forms shatter lower: eagle 1.4, tiger 0.9, dragon 0.6.
        float pitchShift = form == FORM_EAGLE ? 1.4f : form == FORM_TIGER ? 0.9f : 0.6f;
        // Volume grows with size: size 2 gives 0.8 + 0.8 = 1.6.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS,
                0.8f + size * 0.4f, pitchShift);
        // Tiger and dragon get a second, heavier break sound.
        if (form != FORM_EAGLE) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.PLAYERS, 1.2f + size * 0.3f, pitchShift * 0.8f);
        }
    }
}
