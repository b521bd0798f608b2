/*
 * Runs the six Ope Ope moves, selected by an int mode. The ROOM toggle saves the user's position
 * as RoomX/RoomY/RoomZ in the skill instance tag. inRoom uses that saved centre and the room
 * radius to gate every other move except Counter Shock, first in ready() and then in use().
 * ready() checks the preconditions and tells the user why a cast fails. use() then applies the
 * effect: it teleports, schedules ticks, or deals damage through FruitArts. stop() plays the
 * closing effect at the same saved centre, so ROOM's use() must have written it first.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ope Ope no Mi. ROOM (toggle) opens a sphere centred where the user stood when it was cast; most
 * other moves only work inside it.
 * <p>
 *  - ROOM (toggle): has an activation cost and a per-second upkeep while open.
 *  - Shambles: swap places with the sighted target in the room.
 *  - Takt: lift everyone in the room, hold them in the air, then fling them along your gaze for damage.
 *  - Mes: damage scaled by the target's max health, plus paralysis.
 *  - Gamma Knife: a beam on the sighted target that hits a moment later.
 *  - Counter Shock: lightning damage, paralysis and knockback on a sighted target; needs no room.
 */
public class OpeOpeSkill extends DevilFruitSkill {
    public static final int ROOM         = 0;
    public static final int SHAMBLES     = 1;
    public static final int TAKT         = 2;
    public static final int MES          = 3;
    public static final int GAMMA_KNIFE  = 4;
    public static final int COUNTER_SHOCK = 5;

    public OpeOpeSkill() {
        super(DevilFruit.OPE_OPE);
    }

    @Override
    protected String[] moves() {
        return new String[] {"room", "shambles", "takt", "mes", "gamma_knife", "counter_shock"};
    }

    /**
     * Maps a mode to its config block; ROOM and any unknown mode fall through to OpeRoom.
     */
    private static DevilFruitPowerConfig.Move move(int mode) {
        DevilFruitPowerConfig c = cfg();
        return switch (mode) {
            case SHAMBLES      -> c.OpeShambles;
            case TAKT          -> c.OpeTakt;
            case MES           -> c.OpeMes;
            case GAMMA_KNIFE   -> c.OpeGammaKnife;
            case COUNTER_SHOCK -> c.OpeCounterShock;
            default            -> c.OpeRoom;
        };
    }

    @Override
    protected boolean toggle(int mode) {
        return mode == ROOM;
    }

    @Override
    protected DevilFruitPowerConfig.Toggle toggleCfg(int mode) {
        if (mode != ROOM) return null;
        DevilFruitPowerConfig.General g = cfg().General;
        return DevilFruitPowerConfig.Toggle.of(cfg().OpeRoom.magiculeCost, g.opeRoomPerSecond, g.opeRoomSeconds, cfg().OpeRoom.cooldown, 0.0D);
    }

    @Override
    protected double cost(int mode) {
        return move(mode).magiculeCost;
    }

    @Override
    protected int cooldown(int mode) {
        return move(mode).cooldown;
    }

    /**
     * CompoundTag.getDouble returns 0.0 for absent keys, so before ROOM is ever cast this yields
     * the world origin.
     */
    private static Vec3 center(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        return new Vec3(tag.getDouble("RoomX"), tag.getDouble("RoomY"), tag.getDouble("RoomZ"));
    }

    /**
     * The active check runs first, so a stale centre from a closed room never counts. The range
     * test is a sphere, because distanceTo includes height.
     */
    private boolean inRoom(ManasSkillInstance instance, Vec3 pos) {
        return active(instance, ROOM) && pos.distanceTo(center(instance)) <= cfg().OpeRoom.radius;
    }

    @Override
    protected void stop(ManasSkillInstance instance, LivingEntity user, int mode) {
        super.stop(instance, user, mode);
        if (mode == ROOM && user.level() instanceof ServerLevel level) {
            Vec3 c = center(instance);
            FruitArts.fx(level, c, new FruitFxPacket(30, user.getId(), -1, c, c, 0, 0.0F, 0.0F, 0L));
            FruitArts.sound(level, c, SoundEvents.BEACON_DEACTIVATE, 1.4F, 1.4F);
        }
    }

    @Override
    protected boolean ready(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        if (mode == ROOM) return true;
        if (mode == COUNTER_SHOCK) {
            if (FruitArts.look(user, move(mode).radius) == null) {
                tell(user, "trnightmare.devil_fruit.no_target");
                return false;
            }
            return true;
        }
        if (!inRoom(instance, user.position())) {
            tell(user, "trnightmare.devil_fruit.ope.no_room");
            return false;
        }
        if (mode == TAKT) return true;
        LivingEntity target = FruitArts.look(user, move(mode).radius);
        if (target == null || !inRoom(instance, target.position())) {
            tell(user, "trnightmare.devil_fruit.ope.no_patient");
            return false;
        }
        return true;
    }

    @Override
    protected boolean use(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        DevilFruitPowerConfig.Move m = move(mode);
        switch (mode) {
            case ROOM -> {
                // The room stays centred where the user stood when it was opened.
                Vec3 c = user.position();
                // The centre is written before the effect, and markDirty is called on the
                // instance, so later casts and stop() read this new position.
                CompoundTag tag = instance.getOrCreateTag();
                tag.putDouble("RoomX", c.x);
                tag.putDouble("RoomY", c.y);
                tag.putDouble("RoomZ", c.z);
                instance.markDirty();
                FruitArts.fx(level, c, new FruitFxPacket(30, user.getId(), -1, c, c,
                        Math.max(1, cfg().General.opeRoomSeconds) * 20, (float) m.radius, 0.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, c, SoundEvents.BEACON_ACTIVATE, 1.6F, 1.2F);
                FruitArts.sound(level, c, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6F, 0.8F);
            }
            case SHAMBLES -> {
                LivingEntity target = FruitArts.look(user, m.radius);
                if (target == null) return false;
                // Both positions are captured before either teleport, so each entity lands exactly
                // on the other's old spot. Only the user's fall distance is cleared.
                Vec3 a = user.position();
                Vec3 b = target.position();
                user.teleportTo(b.x, b.y, b.z);
                target.teleportTo(a.x, a.y, a.z);
                user.fallDistance = 0.0F;
                FruitArts.fx(level, a, new FruitFxPacket(31, user.getId(), target.getId(), a, b, 0,
                        user.getBbHeight(), target.getBbHeight(), user.getRandom().nextLong()));
                FruitArts.sound(level, a, SoundEvents.ENDERMAN_TELEPORT, 1.2F, 1.8F);
                FruitArts.sound(level, b, SoundEvents.ENDERMAN_TELEPORT, 1.2F, 1.8F);
            }
            case TAKT -> {
                Vec3 c = center(instance);
                // The targets are fixed once, at cast time. They are everyone around the stored
                // centre within the room radius, not around the user's current position.
                List<LivingEntity> lifted = FruitArts.around(user, c, cfg().OpeRoom.radius);
                if (lifted.isEmpty()) return false;

                for (LivingEntity e : lifted) {
                    FruitArts.fx(level, e.position(), new FruitFxPacket(32, user.getId(), e.getId(), e.position(),
                            e.position(), 44, e.getBbHeight(), e.getBbWidth(), e.getId()));
                }
                FruitArts.sound(level, user.position(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.4F, 1.2F);
                // Each scheduled step rewrites velocity. Before step 20 the rise slows: step 0
                // gives 0.40 upward, step 10 gives 0.24 and step 19 gives 0.096, and horizontal
                // drift is halved each step. From step 20 to 39 the targets hover at 0.08 upward.
                // Step 40 throws and damages them.
                FruitArts.repeat(level, 1, 42, step -> {
                    for (LivingEntity e : lifted) {
                        // Entities that died mid-sequence are skipped, but the list itself is
                        // never pruned.
                        if (!e.isAlive()) continue;
                        if (step < 20) {
                            e.setDeltaMovement(e.getDeltaMovement().x * 0.5, 0.32 * (1.0 - step / 20.0) + 0.08, e.getDeltaMovement().z * 0.5);
                        } else if (step < 40) {
                            e.setDeltaMovement(0.0, 0.08, 0.0);
                        } else if (step == 40) {
                            // The throw direction is read at step 40, so it follows where the user
                            // looks at release, not at cast.
                            Vec3 fling = user.getLookAngle().normalize();
                            e.setDeltaMovement(fling.x * 1.8, fling.y * 1.8 + 0.3, fling.z * 1.8);
                            FruitArts.hit(this, instance, user, e, TensuraDamageTypes.MAGIC_GENERIC, m.damage, mode);
                        }
                        e.fallDistance = 0.0F;
                        // Setting hurtMarked makes the server send the overwritten velocity to
                        // clients.
                        e.hurtMarked = true;
                    }
                    if (step == 40) {
                        FruitArts.sound(level, user.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.6F);
                    }
                });
            }
            case MES -> {
                LivingEntity target = FruitArts.look(user, m.radius);
                if (target == null) return false;
                // The damage is the target's max health times the configured damage, kept between
                // 60 and 600. With a factor of 0.5, a 100-health target takes 60 (raised from 50),
                // and a 2000-health target takes 600 (capped from 1000).
                double amount = Mth.clamp(target.getMaxHealth() * m.damage, 60.0, 600.0);
                FruitArts.hit(this, instance, user, target, TensuraDamageTypes.HEART_EAT, amount, mode);
                FruitArts.effect(target, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 60, 0, user);
                Vec3 at = target.getBoundingBox().getCenter();
                FruitArts.fx(level, at, new FruitFxPacket(33, user.getId(), target.getId(), at, FruitArts.hand(user), 30, 0.0F, 0.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, at, SoundEvents.AMETHYST_BLOCK_HIT, 1.6F, 0.6F);
                FruitArts.sound(level, at, SoundEvents.WARDEN_HEARTBEAT, 1.6F, 1.0F);
            }
            case GAMMA_KNIFE -> {
                LivingEntity target = FruitArts.look(user, m.radius);
                if (target == null) return false;
                Vec3 at = target.getBoundingBox().getCenter();
                // The beam is shown now; the hit lands six ticks later if the target still lives.
                FruitArts.fx(level, at, new FruitFxPacket(34, user.getId(), target.getId(), FruitArts.hand(user), at, 16, 1.0F, 0.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, at, SoundEvents.BEACON_POWER_SELECT, 1.8F, 1.6F);
                // The lambda captures this target. If it has died during the six-tick delay, no
                // damage or sound happens.
                FruitArts.later(level, 6, () -> {
                    if (!target.isAlive()) return;
                    FruitArts.hit(this, instance, user, target, TensuraDamageTypes.MAGIC_GENERIC, m.damage, mode);
                    FruitArts.sound(level, target.position(), SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.6F, 1.6F);
                });
            }
            // Counter Shock deals lightning damage, applies a paralysis duration argument of 40,
            // and pushes the target along the user's look direction.
            default -> { // COUNTER_SHOCK
                LivingEntity target = FruitArts.look(user, m.radius);
                if (target == null) {
                    tell(user, "trnightmare.devil_fruit.no_target");
                    return false;
                }
                FruitArts.hit(this, instance, user, target, TensuraDamageTypes.LIGHTNING_ELEMENTAL, m.damage, mode);
                FruitArts.effect(target, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 40, 0, user);
                FruitArts.push(target, user.getLookAngle(), 1.2);
                Vec3 at = target.getBoundingBox().getCenter();
                FruitArts.fx(level, at, new FruitFxPacket(35, user.getId(), target.getId(), FruitArts.hand(user), at, 0, 1.4F, 0.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.6F, 1.2F);
            }
        }
        return true;
    }
}
