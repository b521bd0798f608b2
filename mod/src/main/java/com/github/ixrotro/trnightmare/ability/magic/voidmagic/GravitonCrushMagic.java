/*
 * Gravity Crush: a one-shot area slam at an aimed floor point. VoidMagic.onRelease calls cast once
 * the hold reaches the cast time. cast picks a point with aimPoint, drops it to the floor with
 * ground, builds a GRAVITY_PRESS source and hands everything to crush. crush damages each target,
 * applies heavy_gravity, kills its vertical motion and pulls airborne targets down. It then plays
 * the effect and sounds. crush is public and static and uses only its arguments, so it needs no
 * instance of this class.
 */
package com.github.ixrotro.trnightmare.ability.magic.voidmagic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareVoidMagicConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidTargets;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** An instant local surge of gravity — slam every enemy near an aimed
 *  point into the ground (damage + {@code heavy_gravity}). */
public class GravitonCrushMagic extends VoidMagic {

    public GravitonCrushMagic() {
        super(AspectualMagic.AspectualType.GRAVITY);
    }

    /**
     * Settings come through cfg() on every call and are never cached in a field.
     */
    private static NightmareVoidMagicConfig.GravitonCrush c() {
        return cfg().GravitonCrush;
    }

    /**
     * The value is in seconds; getDefaultCastTime turns it into ticks as max(0, s) × 20.
     */
    @Override protected int castSeconds() { return c().castTime; }
    @Override protected int cooldownSeconds() { return c().cooldown; }
    @Override protected double cost() { return c().magiculeCost; }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                           int mode, boolean mastered) {
        var cfg = c();
        // Range is clamped to 2..128 before aiming, so a configured 200 acts as 128.
        Vec3 center = aimPoint(caster, clampRange(cfg.range));
        // aimPoint can return an entity's position in mid-air; ground drops it onto the first
        // collidable block up to 24 blocks below.
        center = ground(level, center);
        DamageSource source = createSource(instance, caster, TensuraDamageTypes.GRAVITY_PRESS, mode);
        // Pin duration is seconds × 20, and mastery adds one amplifier level. For example, 3 s at
        // level 1 becomes 60 ticks at amplifier 2 when mastered.
        crush(level, caster, source, center, cfg.radius,
                scaled(cfg.damage, cfg.damageMastered, mastered),
                cfg.pinDuration * 20, cfg.pinLevel + (mastered ? 1 : 0));
        // Always true, so every completed cast sets the cooldown and awards a mastery point.
        return true;
    }

    /** The crush pulse. */
    public static void crush(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center,
                             float radius, float damage, int pinTicks, int pinLevel) {
        // The search sphere is raised by 0.3 × radius so it covers bodies standing on the floor.
        // With radius 6 its centre sits 1.8 above the ground point.
        for (LivingEntity target : VoidTargets.around(level, caster, caster,
                center.add(0, radius * 0.3, 0), radius)) {
            // The height check uses the unraised floor point, which skips anyone more than one
            // radius above or below it.
            if (Math.abs(target.getY() - center.y) > radius) continue; // not on this floor
            // Clearing the hurt cooldown lets this hit land even if the target was damaged moments
            // ago.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
            // Duration is at least 10 ticks and the amplifier is never negative. The flags make it
            // non-ambient, with visible particles and an icon.
            target.addEffect(new MobEffectInstance(NightmareMobEffects.HEAVY_GRAVITY,
                    Math.max(10, pinTicks), Math.max(0, pinLevel), false, true, true), caster);
            Vec3 vel = target.getDeltaMovement();
            // Keeps 20% of horizontal speed and drops vertical speed. Airborne targets get −2.0
            // down, so (1, 0.5, −0.5) becomes (0.2, −2.0, −0.1).
            target.setDeltaMovement(vel.multiply(0.2, 0, 0.2).add(0, target.onGround() ? 0 : -2.0, 0));
            // Marks the velocity change so it is pushed to the client.
            target.hurtMarked = true;
        }
        // The effect and sounds run once per cast, even when no target was hit.
        VoidFxEntity.spawn(level, 3, center, center, radius, 26);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_LAND,
                SoundSource.HOSTILE, 2.0f, 0.4f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.HOSTILE, 1.5f, 0.4f);
    }
}
