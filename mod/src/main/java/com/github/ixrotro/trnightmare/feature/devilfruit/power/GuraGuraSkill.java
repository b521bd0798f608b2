/*
 * Implements a quake power with four modes on top of DevilFruitSkill: three one-shot moves whose
 * cost, cooldown, radius and damage come from per-move config, and a toggled aura whose settings
 * come from a separate toggle config. Each attack goes through FruitArts, which picks targets,
 * scales damage by mastery and bonus, and sends knockback, sounds and client effect packets. The
 * delayed quake is queued with FruitArts.later, so it strikes on a later server tick. The static
 * methods bubble and quakeHit let other code check whether the aura is on and set off its burst.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Gura Gura no Mi — quake shockwaves and the Quake Bubble. Kaishin = a forward cone blast;
 * Shima Yurashi = a delayed quake around the user; Gekishin = a shock on the looked-at target;
 * Quake Bubble = a toggled aura.
 */
public class GuraGuraSkill extends DevilFruitSkill {

    /**
     * Mode indices match the positions in moves() and are the values passed to move, cost,
     * cooldown and hit.
     */
    public static final int KAISHIN = 0, SHIMA_YURASHI = 1, GEKISHIN = 2, QUAKE_BUBBLE = 3;

    public GuraGuraSkill() {
        super(DevilFruit.GURA_GURA);
    }

    @Override
    protected String[] moves() {
        return new String[]{"kaishin", "shima_yurashi", "gekishin", "quake_bubble"};
    }

    @Override
    protected boolean toggle(int mode) {
        return mode == QUAKE_BUBBLE;
    }

    /**
     * Only the three one-shot moves have Move config; QUAKE_BUBBLE would fall to the default and
     * get Kaishin's config, so cost and cooldown check for it before calling this.
     */
    private static DevilFruitPowerConfig.Move move(int mode) {
        DevilFruitPowerConfig p = cfg();
        return switch (mode) {
            case SHIMA_YURASHI -> p.GuraShimaYurashi;
            case GEKISHIN -> p.GuraGekishin;
            default -> p.GuraKaishin;
        };
    }

    @Override
    protected long stateBit(int mode) {
        // Only the aura mode gets a nonzero state bit; every other mode returns 0.
        return mode == QUAKE_BUBBLE ? 0x10L : 0L;
    }

    @Override
    protected DevilFruitPowerConfig.Toggle toggleCfg(int mode) {
        // Returns null for every mode except the aura.
        return mode == QUAKE_BUBBLE ? cfg().GuraQuakeBubble : null;
    }

    @Override
    protected double cost(int mode) {
        // The aura charges its activation cost; the other modes charge their move's magicule cost.
        return mode == QUAKE_BUBBLE ? cfg().GuraQuakeBubble.activationCost : move(mode).magiculeCost;
    }

    @Override
    protected int cooldown(int mode) {
        return mode == QUAKE_BUBBLE ? cfg().GuraQuakeBubble.cooldown : move(mode).cooldown;
    }

    /** {@code true} iff {@code user}'s Quake Bubble aura is active. */
    public static boolean bubble(LivingEntity user) {
        // Finds the base or awakened Gura instance; the instanceof check returns false if that
        // instance's skill is another class.
        ManasSkillInstance inst = FruitArts.instance(user, DevilFruit.GURA_GURA);
        return inst != null && inst.getSkill() instanceof GuraGuraSkill gura && gura.active(inst, QUAKE_BUBBLE);
    }

    /** A quake burst around {@code target}: hits and pushes away enemies close to it. */
    public static void quakeHit(LivingEntity user, LivingEntity target) {
        ManasSkillInstance inst = FruitArts.instance(user, DevilFruit.GURA_GURA);
        // Does nothing if the user lacks the skill or the level is not a server level.
        if (inst == null || !(inst.getSkill() instanceof GuraGuraSkill gura) || !(user.level() instanceof ServerLevel level)) {
            return;
        }
        // The center is taken now, so the burst lands where the target stood when this was called,
        // even if it moves before the task runs.
        Vec3 c = target.getBoundingBox().getCenter();
        // Even with delay 0 the hits run from onServerTick's task pass, not inside this call.
        FruitArts.later(level, 0, () -> {
            // Enemies within 2.5 blocks of the target are pushed away from the user's position,
            // not from the burst center.
            for (LivingEntity e : FruitArts.around(user, c, 2.5)) {
                FruitArts.hit(gura, inst, user, e, TensuraDamageTypes.SOUND_BLAST, cfg().GuraQuakeBubble.bonus, QUAKE_BUBBLE);
                FruitArts.pushFrom(e, user.position(), 1.2);
            }
        });
        FruitArts.fx(level, c, new FruitFxPacket(73, user.getId(), target.getId(), c, user.getLookAngle(),
                0, 1.6f, 0f, user.getRandom().nextLong()));
        FruitArts.sound(level, c, SoundEvents.GLASS_BREAK, 1.2f, 0.5f);
    }

    @Override
    protected boolean ready(ServerLevel level, ManasSkillInstance inst, LivingEntity user, int mode) {
        // Only Gekishin needs a target, so only it is refused here, with a message, when nothing
        // is in reach.
        if (mode == GEKISHIN) {
            DevilFruitPowerConfig.Move m = move(mode);
            if (FruitArts.look(user, m.radius) == null) {
                tell(user, "trnightmare.devil_fruit.no_target");
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean use(ServerLevel level, ManasSkillInstance inst, LivingEntity user, int mode) {
        if (mode == QUAKE_BUBBLE) {
            // Toggle cast cue only.
            FruitArts.sound(level, user.position(), SoundEvents.GLASS_BREAK, 1.4f, 0.4f);
            FruitArts.sound(level, user.position(), SoundEvents.WARDEN_SONIC_CHARGE, 1.0f, 1.4f);
            // The aura activation only plays sounds; no damage is dealt here.
            return true;
        }
        DevilFruitPowerConfig.Move m = move(mode);
        // The unit vector serves as the cone axis, where cone compares its dot product against a
        // cosine, and as the push direction.
        Vec3 look = user.getLookAngle().normalize();

        switch (mode) {
            case KAISHIN -> {
                // Forward quake wave — a cone in front, shoving everything caught in it.
                Vec3 eye = user.getEyePosition();
                // An enemy counts when the direction to its center is within 35° of the look,
                // meaning a dot of about 0.819 or more; enemies closer than 1 block always count.
                for (LivingEntity e : FruitArts.cone(user, eye, look, m.radius, 35)) {
                    FruitArts.hit(this, inst, user, e, TensuraDamageTypes.SOUND_BLAST, m.damage, mode);
                    FruitArts.push(e, look, 2.5);
                }
                // The effect and sounds sit 1.6 blocks ahead of the eye.
                Vec3 at = eye.add(look.scale(1.6));
                FruitArts.fx(level, at, new FruitFxPacket(70, user.getId(), -1, at, look,
                        0, 3.0f, (float) m.radius, user.getRandom().nextLong()));
                FruitArts.sound(level, at, SoundEvents.GLASS_BREAK, 2.4f, 0.4f);
                FruitArts.sound(level, at, SoundEvents.WARDEN_SONIC_BOOM, 1.8f, 0.6f);
            }
            case SHIMA_YURASHI -> {
                // A quake around the user's feet: 15 ticks later, enemies in range are hit,
                // slowed and lifted slightly.
                Vec3 feet = user.position();
                FruitArts.fx(level, feet, new FruitFxPacket(71, user.getId(), -1, feet, look,
                        15, (float) m.radius, 0f, user.getRandom().nextLong()));
                FruitArts.sound(level, feet, SoundEvents.WARDEN_SONIC_CHARGE, 2.0f, 0.5f);
                // The 15-tick delay matches the 15 in the packet above; feet was captured at cast
                // time, so the quake strikes the original spot and is skipped if the user has
                // died.
                FruitArts.later(level, 15, () -> {
                    if (!user.isAlive()) {
                        return;
                    }
                    for (LivingEntity e : FruitArts.around(user, feet, m.radius)) {
                        FruitArts.hit(this, inst, user, e, TensuraDamageTypes.SOUND_BLAST, m.damage, mode);
                        // 60 ticks is 3 seconds at 20 ticks per second, at amplifier 3.
                        FruitArts.effect(e, TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 60, 3, user);
                        FruitArts.push(e, new Vec3(0, 1, 0), 0.8);
                    }
                    FruitArts.sound(level, feet, SoundEvents.GENERIC_EXPLODE.value(), 4.0f, 0.4f);
                    FruitArts.sound(level, feet, SoundEvents.GLASS_BREAK, 3.0f, 0.3f);
                });
            }
            default -> { // GEKISHIN — a shock straight to the looked-at target.
                // The target is looked up again rather than reused from ready, so it can be null
                // if it left reach; the cast then fails.
                LivingEntity target = FruitArts.look(user, m.radius);
                if (target == null) {
                    return false;
                }
                FruitArts.hit(this, inst, user, target, TensuraDamageTypes.SOUND_BLAST, m.damage, mode);
                FruitArts.push(target, look, 4.0);
                Vec3 at = target.getBoundingBox().getCenter();
                FruitArts.fx(level, at, new FruitFxPacket(72, user.getId(), target.getId(), at, look,
                        0, 2.4f, 0f, user.getRandom().nextLong()));
                FruitArts.sound(level, at, SoundEvents.GLASS_BREAK, 2.4f, 0.3f);
                FruitArts.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.6f);
            }
        }
        return true;
    }
}
