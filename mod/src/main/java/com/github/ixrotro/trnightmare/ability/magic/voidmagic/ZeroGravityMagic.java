/*
 * Zero Gravity: centred on the caster's own floor point, it gives every nearby target the
 * weightless effect and an upward kick. On mastered casts it also writes a pending slam damage and
 * the caster's UUID into each target's persistent data. Non-mastered casts erase any earlier
 * stamp. lift is public and static and uses only its arguments, then places an effect that lasts
 * as long as the drift.
 */
package com.github.ixrotro.trnightmare.ability.magic.voidmagic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareVoidMagicConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidTargets;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Lifts everything around the caster into a weightless drift; the mastered
 *  form stamps a slam damage onto each target. */
public class ZeroGravityMagic extends VoidMagic {

    /** Persistent-data keys for the pending slam damage and who caused it. */
    public static final String TAG_SLAM = "trnightmareZeroGravitySlam";
    /**
     * The two keys are always written or removed together.
     */
    public static final String TAG_SLAM_BY = "trnightmareZeroGravityBy";

    public ZeroGravityMagic() {
        super(AspectualMagic.AspectualType.GRAVITY);
    }

    private static NightmareVoidMagicConfig.ZeroGravity c() {
        return cfg().ZeroGravity;
    }

    @Override protected int castSeconds() { return c().castTime; }
    @Override protected int cooldownSeconds() { return c().cooldown; }
    @Override protected double cost() { return c().magiculeCost; }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                           int mode, boolean mastered) {
        var cfg = c();
        // Raising the caster's position by 0.5 makes ground find the block they stand on.
        Vec3 center = ground(level, caster.position().add(0, 0.5, 0));
        // Mastered casts pass a slam damage; other casts pass 0.
        lift(level, caster, center, cfg.radius, cfg.duration * 20,
                mastered ? cfg.slamDamageMastered : 0);
        return true;
    }

    /** The lift pulse. */
    public static void lift(ServerLevel level, LivingEntity caster, Vec3 center,
                            float radius, int durationTicks, float slamDamage) {
        // The search centre is one block above the floor so it sits around targets' bodies.
        for (LivingEntity target : VoidTargets.around(level, caster, caster,
                center.add(0, 1.0, 0), radius)) {
            // The amplifier is 1 when a slam is pending and 0 otherwise. Duration is at least 10
            // ticks.
            target.addEffect(new MobEffectInstance(NightmareMobEffects.WEIGHTLESS,
                    Math.max(10, durationTicks), slamDamage > 0 ? 1 : 0, false, true, true), caster);
            Vec3 vel = target.getDeltaMovement();
            target.setDeltaMovement(vel.add(0, 0.5, 0)); // quick kick up so the drift reads at once
            target.hurtMarked = true;
            // The slam stamp is stored in the target's persistent data.
            CompoundTag tag = target.getPersistentData();
            // A new stamp overwrites an older one, so the latest mastered caster is recorded.
            if (slamDamage > 0) {
                tag.putFloat(TAG_SLAM, slamDamage);
                tag.putUUID(TAG_SLAM_BY, caster.getUUID());
            } else { // no slam: drop any stale slam stamp
                tag.remove(TAG_SLAM);
                tag.remove(TAG_SLAM_BY);
            }
        }
        // The effect lasts as long as the drift, with the same 10-tick minimum.
        VoidFxEntity.spawn(level, 5, center, center, radius, Math.max(10, durationTicks));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 2.0f, 0.5f);
    }
}
