/*
 * Runs the server-side state for three Chiron abilities: a lunge that turns into a claw barrage, a
 * held poison breath, and a fire flight that rises while held and dives at a looked-at point. The
 * start methods (lunge, holdSun, dive) store per-entity state in static maps keyed by UUID. tick
 * must run every server tick for the entity to move it, strike and end each action. Guard and
 * soft-landing windows are kept as game-time deadlines that other code reads through guarded and
 * softLanding. Flame and dive cooldowns are kept as absolute game times in the skill instance's
 * tag, so they survive clearing the maps.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.ChironFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ChironArts {
    private ChironArts() {}

    /**
     * Static maps shared by every entity in every level; an entry lives from its start method
     * until tick ends the action or forget is called.
     */
    private static final Map<UUID, Lunge> LUNGES = new HashMap<>();
    private static final Map<UUID, Barrage> BARRAGES = new HashMap<>();
    private static final Map<UUID, Sun> SUNS = new HashMap<>();

    /**
     * In-flight lunge: a unit direction, the start position used to measure distance travelled,
     * the maximum distance, a tick countdown used as a hard stop, and whether the stronger visage
     * values were chosen.
     */
    private static final class Lunge {
        Vec3 direction = Vec3.ZERO;
        Vec3 start = Vec3.ZERO;
        double distance;
        int ticks;
        boolean visage;
    }

    /**
     * Running barrage: strikes centre on the fixed anchor, strikes counts down from total, wait
     * counts ticks until the next strike, and damage is the per-strike share.
     */
    private static final class Barrage {
        Vec3 anchor = Vec3.ZERO;
        int total;
        int strikes;
        int wait;
        float damage;
    }

    /**
     * Flight state: lastHeld is the game time of the latest holdSun call, and a gap of more than 3
     * ticks counts as a release; window is the deadline after which an idle flight ends; dives
     * counts dives used so far.
     */
    private static final class Sun {
        long lastHeld;
        long window;
        long riseStart;
        int dives;
        boolean diving;
        Vec3 goal = Vec3.ZERO;
        int diveTicks;
    }

    /**
     * Each value is the last game tick, inclusive, on which the window is still open.
     */
    private static final Map<UUID, Long> GUARDED = new HashMap<>();
    private static final Map<UUID, Long> SOFT_LANDING = new HashMap<>();
    private static final String TAG_FLAMES_UNTIL = "BennuFlamesUntil";
    private static final String TAG_FLAMES_READY = "BennuFlamesReady";
    private static final String TAG_DIVE_READY = "BennuDiveReady";
    /**
     * Top lunge speed in blocks per tick; it also sets how many ticks a lunge may last.
     */
    private static final double LUNGE_SPEED = 3.0;

    /**
     * Clears only the in-memory state; the cooldown times stored in the skill tag stay as they
     * are.
     */
    public static void forget(UUID id) {
        LUNGES.remove(id);
        BARRAGES.remove(id);
        SUNS.remove(id);
        GUARDED.remove(id);
        SOFT_LANDING.remove(id);
    }

    /** Whether the guard window is still open. */
    public static boolean guarded(LivingEntity entity) {
        Long until = GUARDED.get(entity.getUUID());
        return until != null && until >= entity.level().getGameTime();
    }

    /** Whether the soft-landing window is still open. */
    public static boolean softLanding(LivingEntity entity) {
        Long until = SOFT_LANDING.get(entity.getUUID());
        return until != null && until >= entity.level().getGameTime();
    }

    private static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) {
            player.displayClientMessage(text, true);
        }
    }

    private static void push(LivingEntity entity, Vec3 velocity) {
        entity.setDeltaMovement(velocity);
        entity.hurtMarked = true;
        entity.fallDistance = 0;
    }

    public static void holdNemean(ManasSkillInstance instance, LivingEntity entity) {
        // The deadline is moved two ticks ahead on every call, so the guard closes on its own soon
        // after calls stop. The 14-tick effect is resent every 10 ticks so that each copy overlaps
        // the next.
        GUARDED.put(entity.getUUID(), entity.level().getGameTime() + 2);
        if (entity.level() instanceof ServerLevel level && entity.tickCount % 10 == 0) {
            ChironFxPacket.send(level, entity.getId(), 4, 14,
                    entity.position(), entity.position(), entity.getBbHeight(), 1f);
        }
    }

    public static void releaseGuard(LivingEntity entity) {
        GUARDED.remove(entity.getUUID());
    }

    /** Starts the Nemean lunge along the look direction, with its vertical part clamped. */
    public static boolean lunge(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        // Refuses while a lunge is already running, while cooldown slot 1 is active, or when the
        // entity is out of energy.
        if (LUNGES.containsKey(entity.getUUID())
                || instance.onCoolDown(1)
                || EnergyHelper.isOutOfEnergy(entity, instance, 1)) return false;
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        boolean visage = ChironCore.visage(entity);
        Lunge lunge = new Lunge();
        Vec3 look = entity.getLookAngle();
        // Vertical look is clamped to ±0.75 before normalizing; e.g. (0.6, -0.8, 0) becomes (0.6,
        // -0.75, 0) and then about (0.62, -0.78, 0). A look straight up or down stays vertical.
        lunge.direction = new Vec3(look.x, Math.max(-0.75, Math.min(0.75, look.y)), look.z).normalize();
        lunge.start = entity.position();
        lunge.distance = visage ? c.nemeanLungeVisage : c.nemeanLunge;
        // Tick limit is the time at full speed plus two ticks of slack; e.g. distance 10 gives
        // ceil(3.33) + 2 = 6 ticks.
        lunge.ticks = (int) Math.ceil(lunge.distance / LUNGE_SPEED) + 2;
        lunge.visage = visage;
        LUNGES.put(entity.getUUID(), lunge);
        // Cooldown and mastery are granted when the lunge starts, whether or not it reaches a
        // target.
        instance.setCoolDown(c.nemeanCooldownSeconds, 1);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.4f, visage ? 0.75f : 1f);
        Vec3 from = entity.position().add(0, entity.getBbHeight() * 0.55, 0);
        ChironFxPacket.send(level, entity.getId(), 2,
                lunge.ticks + 4, from, from.add(lunge.direction.scale(LUNGE_SPEED)),
                entity.getBbHeight(), visage ? 2f : 1f);
        return true;
    }

    /** Starts the claw barrage at the anchor and stops the caster. */
    private static void barrage(LivingEntity entity, Lunge lunge, Vec3 anchor) {
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        Barrage barrage = new Barrage();
        barrage.anchor = anchor;
        // At least one strike, so the per-strike division below never divides by zero.
        barrage.total = Math.max(1, lunge.visage ? c.nemeanStrikesVisage : c.nemeanStrikes);
        barrage.strikes = barrage.total;
        // The total damage is spread evenly across the strikes.
        float damage = (lunge.visage ? c.nemeanDamageVisage : c.nemeanDamage)
                + (float) entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // E.g. 20 configured damage plus 6 attack damage over 4 strikes gives 6.5 per strike.
        barrage.damage = damage / barrage.total;
        BARRAGES.put(entity.getUUID(), barrage);
        // Zero velocity stops the caster where the lunge ended.
        push(entity, Vec3.ZERO);
    }

    /** Serpent, held: a poison pulse every second and a venom breath at the configured interval. */
    public static void breathe(ManasSkillInstance instance, LivingEntity entity,
                               ServerLevel level, int heldTicks) {
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        boolean visage = ChironCore.visage(entity);
        // The config level counts from 1 and the effect amplifier counts from 0, so 1 is
        // subtracted, with a floor of 0.
        int poisonLevel = Math.max(0, (visage ? c.serpentPoisonLevelVisage : c.serpentPoisonLevel) - 1);
        // Pulse fires every 20 held ticks and hits every enemy within serpentRadius.
        if (heldTicks % 20 == 0) {
            for (LivingEntity target : ChironCore.around(entity, entity.position(), c.serpentRadius)) {
                ChironCore.strike(instance, entity, target, TensuraDamageTypes.POISONOUS_BREATH,
                        c.serpentPulseDamage, 2);
                poison(entity, target, poisonLevel, 80);
            }
            ChironFxPacket.send(level, entity.getId(), 5,
                    30, entity.position(), entity.position(), (float) c.serpentRadius, visage ? 2f : 1f);
        }
        // Breath interval is at least 20 ticks; with serpentBreathSeconds 3 it fires on held ticks
        // that are multiples of 60, which are also pulse ticks.
        if (heldTicks % Math.max(20, c.serpentBreathSeconds * 20) != 0) return;
        Vec3 mouth = entity.getEyePosition().subtract(0, 0.18, 0);
        Vec3 look = entity.getLookAngle();
        for (LivingEntity target : ChironCore.around(entity, mouth, c.serpentBreathRange)) {
            // Vector from the mouth to the target's centre. It is compared with the unit look
            // vector, and a dot product of 0.8 is a cone of about 37 degrees.
            Vec3 to = target.getBoundingBox().getCenter().subtract(mouth);
            // Targets within 2.5 blocks are always hit; farther ones must be inside the look cone.
            if (to.lengthSqr() > 2.5 * 2.5 && to.normalize().dot(look) < 0.8) continue;
            if (!entity.hasLineOfSight(target)) continue;
            // Visage raises the venom amplifier from 0 to 1.
            target.addEffect(new MobEffectInstance(
                    NightmareMobEffects.SERPENT_VENOM, c.serpentVenomSeconds * 20,
                    visage ? 1 : 0, false, false, true), entity);
            ChironCore.strike(instance, entity, target, TensuraDamageTypes.POISONOUS_BREATH,
                    visage ? c.serpentBreathDamageVisage : c.serpentBreathDamage, 2);
            // Breath poison lasts 200 ticks, against 80 ticks for the pulse.
            poison(entity, target, poisonLevel, 200);
        }
        level.playSound(null, mouth.x, mouth.y, mouth.z,
                SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.PLAYERS, 1.8f, 0.5f);
        level.playSound(null, mouth.x, mouth.y, mouth.z,
                SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1f, 1.5f);
        ChironFxPacket.send(level, entity.getId(), 6,
                28, mouth, mouth.add(look.scale(c.serpentBreathRange)),
                (float) c.serpentBreathRange, visage ? 2f : 1f);
        // Mastery is granted on every breath tick, even when no target was in the cone.
        instance.addMasteryPoint(entity);
    }

    /** Applies Fatal Poison at the given amplifier. */
    public static void poison(LivingEntity source, LivingEntity target, int amplifier, int ticks) {
        // Effect is created not ambient, without particles, but with its icon shown.
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), ticks, amplifier, false, false, true), source);
    }

    /**
     * A missing tag reads as 0, so flames count as off. The test is strict, so flames end on the
     * tick equal to the stored time.
     */
    public static boolean flaming(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getLong(TAG_FLAMES_UNTIL)
                > entity.level().getGameTime();
    }

    /** Bennu: lights the flames for the configured duration. */
    public static void flames(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        long now = level.getGameTime();
        long ready = instance.getOrCreateTag().getLong(TAG_FLAMES_READY);
        // Remaining ticks are rounded up to whole seconds; e.g. 21 ticks left gives (21 + 19) / 20
        // = 2.
        if (ready > now) {
            message(entity, Component.translatable(
                    "trnightmare.skill.chiron.bennu.cooldown",
                    (ready - now + 19) / 20));
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, 3)) return;
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        // Duration and cooldown are both measured from now, so the burn time counts toward the
        // cooldown.
        instance.getOrCreateTag().putLong(TAG_FLAMES_UNTIL,
                now + c.bennuSeconds * 20L);
        instance.getOrCreateTag().putLong(TAG_FLAMES_READY,
                now + c.bennuCooldownSeconds * 20L);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.4f, 0.8f);
        // The effect is sent for the whole burn here, and tick resends shorter copies once a
        // second.
        ChironFxPacket.send(level, entity.getId(), 7,
                c.bennuSeconds * 20, entity.position(), entity.position(), entity.getBbHeight(), 1f);
    }

    /** Splashes fire damage around a struck target. */
    public static void scorch(ManasSkillInstance instance, LivingEntity entity, LivingEntity struck) {
        // Does nothing on the client side.
        if (!(struck.level() instanceof ServerLevel level)) return;
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        Vec3 at = struck.getBoundingBox().getCenter();
        for (LivingEntity target : ChironCore.around(entity, at, c.bennuSplashRadius)) {
            ChironCore.strike(instance, entity, target, TensuraDamageTypes.FIRE_ELEMENTAL,
                    c.bennuFireDamage, 3);
        }
        ChironFxPacket.send(level, -1, 8, 14, at, at,
                (float) c.bennuSplashRadius, 1f);
    }

    // -- Solar lift -----------------------------------------------------------

    /** Bennu, held: rise, then hover. */
    public static boolean holdSun(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        long now = level.getGameTime();
        Sun sun = SUNS.get(entity.getUUID());
        // A new flight needs the dive cooldown to have passed and energy to be available. Its
        // recast window starts now.
        if (sun == null) {
            long ready = instance.getOrCreateTag().getLong(TAG_DIVE_READY);
            if (ready > now) {
                message(entity, Component.translatable(
                        "trnightmare.skill.chiron.bennu.dive_cooldown",
                        (ready - now + 19) / 20));
                return false;
            }
            if (EnergyHelper.isOutOfEnergy(entity, instance, 3)) return false;
            sun = new Sun();
            sun.window = now + ChironCore.cfg().bennuRecastSeconds * 20L;
            SUNS.put(entity.getUUID(), sun);
        }
        // A new Sun has lastHeld 0, so the first call also sets riseStart.
        if (now - sun.lastHeld > 3) {
            // Pressing again after letting go starts a fresh rise.
            sun.riseStart = now;
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 1.8f, 0.6f);
        }
        sun.lastHeld = now;
        if (!sun.diving) {
            long rising = now - sun.riseStart;
            // Horizontal speed is cut to 40% on each held tick. The caster climbs at 0.62 for the
            // first 18 ticks of a rise, then hovers at 0.04.
            push(entity, new Vec3(entity.getDeltaMovement().x * 0.4,
                    rising < 18 ? 0.62 : 0.04, entity.getDeltaMovement().z * 0.4));
            // Soft landing lasts 120 ticks after the latest hold tick.
            SOFT_LANDING.put(entity.getUUID(), now + 120);
            // The last packet value is the number of dives still left.
            if (rising % 10 == 0) {
                ChironFxPacket.send(level, entity.getId(), 9, 14,
                        entity.position(), entity.position(), entity.getBbHeight(),
                        ChironCore.cfg().bennuDives - sun.dives);
            }
        }
        return true;
    }

    /** Dives toward the looked-at point if the sun was held within the last few ticks. */
    public static void dive(LivingEntity entity) {
        Sun sun = SUNS.get(entity.getUUID());
        if (sun == null || sun.diving || !(entity.level() instanceof ServerLevel level)) return;
        // A dive only starts within 3 ticks of the last holdSun call, so the ability must be held,
        // or only just released.
        if (level.getGameTime() - sun.lastHeld > 3) return;
        Vec3 from = entity.getEyePosition();
        Vec3 look = entity.getLookAngle();
        // Forces at least a slight downward slope, so a level or upward look still dives down.
        if (look.y > -0.2) look = new Vec3(look.x, -0.2, look.z).normalize();
        Vec3 to = from.add(look.scale(64));
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, entity));
        // The goal is the first block the 64-block ray hits, or the ray's end if it hits nothing.
        sun.goal = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        sun.diving = true;
        sun.diveTicks = 0;
        sun.dives++;
        // Each dive gives a fresh recast window for the next one.
        sun.window = level.getGameTime() + ChironCore.cfg().bennuRecastSeconds * 20L;
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2f, 0.5f);
        ChironFxPacket.send(level, entity.getId(), 10, 30,
                entity.position(), sun.goal, entity.getBbHeight(), 1f);
    }

    /**
     * Deals fire damage to every enemy within bennuDiveRadius of where the dive ended.
     */
    private static void impact(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        Vec3 at = entity.position();
        for (LivingEntity target : ChironCore.around(entity, at, c.bennuDiveRadius)) {
            ChironCore.strike(instance, entity, target, TensuraDamageTypes.FIRE_ELEMENTAL,
                    c.bennuDiveDamage, 3);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2.4f, 0.7f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_DEATH,
                SoundSource.PLAYERS, 1.6f, 0.6f);
        ChironFxPacket.send(level, -1, 11, 100, at, at,
                (float) c.bennuDiveRadius, 1f);
        instance.addMasteryPoint(entity);
    }

    /**
     * Ends the flight, starts the dive cooldown and stops the flight effect.
     */
    private static void endSun(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        SUNS.remove(entity.getUUID());
        instance.getOrCreateTag().putLong(TAG_DIVE_READY,
                level.getGameTime() + ChironCore.cfg().bennuDiveCooldownSeconds * 20L);
        instance.markDirty();
        ChironFxPacket.stop(level, entity, 9);
        message(entity, Component.translatable(
                "trnightmare.skill.chiron.bennu.spent"));
    }

    // -- The tick -------------------------------------------------------------

    public static void tick(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        UUID id = entity.getUUID();
        long now = level.getGameTime();

        Lunge lunge = LUNGES.get(id);
        if (lunge != null) {
            Vec3 centre = entity.getBoundingBox().getCenter();
            // Contact is the first enemy found within 2.2 blocks of a point 1.6 blocks ahead of
            // the caster's centre.
            LivingEntity contact = ChironCore.around(entity,
                    centre.add(lunge.direction.scale(1.6)), 2.2).stream().findFirst().orElse(null);
            double travelled = entity.position().distanceTo(lunge.start);
            // Soft landing is refreshed for 60 ticks on each lunge tick.
            SOFT_LANDING.put(id, now + 60);
            if (contact != null) {
                LUNGES.remove(id);
                barrage(entity, lunge, contact.getBoundingBox().getCenter());
            } else if (--lunge.ticks <= 0 || travelled >= lunge.distance) {
                LUNGES.remove(id);
                barrage(entity, lunge, centre.add(lunge.direction.scale(2.5)));
            } else {
                // Slow down as the remaining distance runs out.
                push(entity, lunge.direction.scale(
                        Math.min(LUNGE_SPEED, Math.max(0.5, lunge.distance - travelled))));
            }
        }

        Barrage barrage = BARRAGES.get(id);
        // wait starts at 0, so the first strike lands on the same tick the barrage starts.
        // Resetting wait to 1 then spaces the strikes two ticks apart.
        if (barrage != null && barrage.wait-- <= 0) {
            barrage.wait = 1;
            for (LivingEntity target : ChironCore.around(entity, barrage.anchor, 3.5)) {
                ChironCore.strike(instance, entity, target, NightmareDamageTypes.NEMEAN_CLAW,
                        barrage.damage, 1);
                // The first strike also scorches while the flames burn.
                if (barrage.strikes == barrage.total && flaming(instance, entity)) {
                    scorch(instance, entity, target);
                }
            }
            entity.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, barrage.anchor.x, barrage.anchor.y, barrage.anchor.z,
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1f,
                    0.7f + level.getRandom().nextFloat() * 0.4f);
            // The last value is the 0-based index of this strike.
            ChironFxPacket.send(level, entity.getId(), 3, 9,
                    barrage.anchor, entity.getEyePosition(), 2.6f, barrage.total - barrage.strikes);
            if (--barrage.strikes <= 0) BARRAGES.remove(id);
        }

        // Refresh the flame effect once a second.
        if (flaming(instance, entity) && entity.tickCount % 20 == 0) {
            // Effect length is capped at 30 ticks, so it overlaps the next refresh 20 ticks later.
            long left = instance.getOrCreateTag().getLong(TAG_FLAMES_UNTIL) - now;
            ChironFxPacket.send(level, entity.getId(), 7,
                    (int) Math.min(30, left), entity.position(), entity.position(),
                    entity.getBbHeight(), 1f);
        }

        Sun sun = SUNS.get(id);
        if (sun != null) {
            if (sun.diving) {
                Vec3 way = sun.goal.subtract(entity.position());
                // During a dive the caster is guarded and gets soft landing.
                SOFT_LANDING.put(id, now + 80);
                GUARDED.put(id, now + 2);
                // Stops within 3.2 blocks of the goal, on landing after more than 3 dive ticks, or
                // after 40 ticks. diveTicks only advances when the first two tests fail.
                if (way.length() < 3.2 || (entity.onGround() && sun.diveTicks > 3)
                        || ++sun.diveTicks > 40) {
                    sun.diving = false;
                    push(entity, new Vec3(0, 0.15, 0));
                    impact(instance, entity, level);
                    // riseStart lies 8 ticks ahead, so rising is negative. If the hold continues,
                    // the caster climbs at 0.62 for 26 ticks (8 + 18) before hovering.
                    sun.riseStart = now + 8;
                    sun.lastHeld = now;
                    // A bennuDives value below 1 still allows one dive.
                    if (sun.dives >= Math.max(1, ChironCore.cfg().bennuDives)) {
                        endSun(instance, entity, level);
                    }
                } else {
                    // Dive speed is capped at 3.2 blocks per tick, which matches the arrival
                    // distance.
                    push(entity, way.normalize().scale(Math.min(3.2, way.length())));
                }
            } else if (now > sun.window) {
                endSun(instance, entity, level);
            }
        }
    }

    /**
     * True from dive until the impact in tick.
     */
    public static boolean diving(LivingEntity entity) {
        Sun sun = SUNS.get(entity.getUUID());
        return sun != null && sun.diving;
    }
}
