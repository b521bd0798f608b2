/*
 * Server-side handlers for a group of skill powers that share one ManasSkillInstance. Most casting
 * methods check a gate, pay magicule through pay, then hurt and push entities or hand a plasma
 * sphere, tornado, black hole or crater to AcceleratorWorld. They send an AcceleratorFxPacket for
 * the client visuals and usually finish with spend, cool and addMasteryPoint. The instance's tag
 * is the shared state: a loaded-plasma flag with its last-held tick, the last wing-sweep time, and
 * the mind-hack target id with its end time. The cannon expects plasmaHeld on each tick of a hold
 * starting at heldTicks 0, plasmaRelease on release, and checkStalePlasma to unload a hold that
 * stopped being refreshed; Mind Hacking started by mindHack only resolves when tickChannel is
 * called each tick afterwards.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.accelerator;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.network.play2client.AcceleratorFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Accelerator powers: Plasma Cannon (charged while held, fired on release), Vector Gale
 * (a forward cone shove), Tornado, Razor Beam, Black Hole, Black/White Wings,
 * Planetary Vector and Mind Hacking.
 */
public final class AcceleratorPowers {

    /**
     * Keys in the skill instance's tag: a loaded flag and the tickCount of the last held tick,
     * which together let checkStalePlasma spot a hold that stopped without a release.
     */
    private static final String TAG_PLASMA = "AcceleratorPlasma";
    private static final String TAG_PLASMA_TICK = "AcceleratorPlasmaTick";
    /**
     * Game time of the last wing sweep, used as a rate limit in wingSweep; an absent key reads as
     * 0.
     */
    private static final String TAG_SWEEP = "AcceleratorSweep";
    /**
     * Entity id of the channel target, with 0 meaning no channel, and the absolute game time at
     * which the channel completes.
     */
    private static final String TAG_MIND_TARGET = "AcceleratorMindTarget";
    private static final String TAG_MIND_UNTIL = "AcceleratorMindUntil";

    private AcceleratorPowers() {}

    /** Pays the magicule cost; false if the user is out of energy. */
    private static boolean pay(LivingEntity user, double mp) {
        // Negative costs are clamped to zero before the check, and the result is inverted so true
        // means the power may go ahead.
        return !EnergyHelper.isOutOfEnergy(user, 0.0, Math.max(0.0, mp));
    }

    /**
     * The cannon's charge loop while the key is held: the first press loads the plasma,
     * every further held tick keeps it charging and refreshes its timestamp. Returns
     * {@code true} while the cannon stays loaded; if the skill is switched off or the
     * magicule runs out, the loaded plasma is released.
     */
    public static boolean plasmaHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks, int slot) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        int maxT = chargeTicks(user, instance, cfg);
        // Entering here means either a fresh press (heldTicks 0) or a hold with no plasma loaded;
        // only a fresh press can load, so a hold whose press failed keeps returning false until
        // released.
        if (heldTicks == 0 || !tag.getBoolean(TAG_PLASMA)) {
            // Press: load.
            if (heldTicks > 0 || !AcceleratorState.canAct(user, instance, slot)) return false;
            if (user instanceof Player p && p.getAbilities().instabuild) {
                // Creative bypasses the MP gate.
            } else if (TensuraStorages.getExistenceFrom(user).getMagicule() < cfg.plasmaMagiculePerSecond) {
                AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.plasma.no_mp")
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            tag.putBoolean(TAG_PLASMA, true);
            // Stamping the tick count here and on every held tick keeps checkStalePlasma from
            // ending a live charge.
            tag.putInt(TAG_PLASMA_TICK, user.tickCount);
            instance.markDirty();
            // Effect packet 5 carries the full-charge size and charge time so the client can grow
            // the visual.
            AcceleratorFxPacket.send(user, 5, user.position(), user.position(), (float) maxSize(user, instance, cfg), maxT, 0);
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 0.6F);
            return true;
        }
        tag.putInt(TAG_PLASMA_TICK, user.tickCount);
        // Switching the skill off mid-charge releases, and plasmaRelease then fizzles because it
        // checks on() again.
        if (!AcceleratorState.on(instance)) { plasmaRelease(instance, user, heldTicks, slot); return false; }
        // The plasma burns magicule once per second while charging.
        if (heldTicks % 20 == 0 && !pay(user, cfg.plasmaMagiculePerSecond)) {
            plasmaRelease(instance, user, heldTicks, slot);
            return false;
        }
        AcceleratorState.spend(user, instance, 0.05);
        // A crackle every 6 ticks up to full charge; with maxT 60, heldTicks 30 gives pitch 1.0
        // and heldTicks 60 gives 1.5.
        if (heldTicks % 6 == 0 && heldTicks <= maxT) {
            float pitch = 0.5F + (float) heldTicks / maxT; // pitch rises with the charge
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 1.2F, pitch);
        }
        // Equality makes the ready cue play once per hold, on the exact tick the charge completes.
        if (heldTicks == maxT) {
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2F, 0.5F);
            AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.plasma.ready")
                    .withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    /** Fires the loaded plasma if it was charged long enough; otherwise it fizzles. */
    public static void plasmaRelease(ManasSkillInstance instance, LivingEntity user, int heldTicks, int slot) {
        // With no loaded plasma nothing happens, so calls after endPlasma or a stale timeout do
        // nothing.
        if (!instance.getOrCreateTag().getBoolean(TAG_PLASMA)) return;
        // Clearing the loaded flag before any other check means a fizzle still unloads the cannon.
        endPlasma(instance, user);
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // The minimum charge is floored at 1 tick, so a release at heldTicks 0 always fizzles;
        // fizzles set no cooldown and give no mastery.
        if (heldTicks < Math.max(1, cfg.plasmaMinChargeTicks) || !AcceleratorState.on(instance)) {
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8F, 1.4F);
            return;
        }
        int maxT = chargeTicks(user, instance, cfg);
        // ratio is clamped so holding past full charge adds nothing. Example: maxT 60 and
        // heldTicks 30 give ratio 0.5, a size halfway between plasmaMinSize and the max, and dmg
        // of 0.625 times plasmaDamage; a ratio of 0 still deals a quarter.
        float ratio = Mth.clamp((float) heldTicks / maxT, 0.0F, 1.0F);
        double size = Mth.lerp(ratio, cfg.plasmaMinSize, maxSize(user, instance, cfg));
        double radius = Math.max(0.25, size * 0.5);
        double dmg = cfg.plasmaDamage * (0.25 + 0.75 * ratio);
        // The core multiplier is floored at 1, so the upgrade can never lower the damage.
        if (AcceleratorState.has(user, instance, AcceleratorUpgrade.PLASMA_CORE)) dmg *= Math.max(1.0, cfg.plasmaCoreMultiplier);
        Vec3 look = user.getViewVector(1.0F).normalize();
        Vec3 eye = user.getEyePosition();
        // The sphere starts one block ahead of the eye and above it by 0.6 plus its radius, so
        // larger shots spawn higher.
        Vec3 start = eye.add(0.0, 0.6 + radius, 0.0).add(look.scale(1.0));
        // Lifetime in ticks is rounded up and at least 1; a speed below 0.1 is raised to 0.1.
        int lifeT = Math.max(1, Mth.ceil(cfg.plasmaLifeSeconds * 20.0));
        AcceleratorWorld.plasma(user, slot, start, look.scale(Math.max(0.1, cfg.plasmaSpeed)), radius, (float) dmg, lifeT);
        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, start.x, start.y, start.z,
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 2.0F, 0.4F);
        AcceleratorState.cool(instance, slot, cfg.plasmaCooldownSeconds);
        instance.addMasteryPoint(user);
    }

    /** Charge time in ticks: PLASMA_COMPRESSION uses its own charge duration and maximum size. */
    private static int chargeTicks(LivingEntity user, ManasSkillInstance instance, AcceleratorConfig cfg) {
        double seconds = AcceleratorState.has(user, instance, AcceleratorUpgrade.PLASMA_COMPRESSION)
                ? cfg.plasmaCompressedChargeSeconds : cfg.plasmaChargeSeconds;
        // Rounded up and floored at 1 tick, which keeps the divisions by maxT in plasmaHeld and
        // plasmaRelease from dividing by zero; 2.5 seconds gives 50 ticks.
        return Math.max(1, Mth.ceil(seconds * 20.0));
    }

    /**
     * Full-charge diameter; plasmaRelease interpolates toward it and halves the result for the
     * radius.
     */
    private static double maxSize(LivingEntity user, ManasSkillInstance instance, AcceleratorConfig cfg) {
        return AcceleratorState.has(user, instance, AcceleratorUpgrade.PLASMA_COMPRESSION)
                ? cfg.plasmaCompressedMaxSize : cfg.plasmaMaxSize;
    }

    /** Ends a loaded plasma whose hold has not been refreshed for over a second. */
    public static void checkStalePlasma(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        // More than 20 ticks since the last held tick ends the charge; the absolute value also
        // catches a stored tick ahead of the current tickCount.
        if (tag.getBoolean(TAG_PLASMA) && Math.abs(user.tickCount - tag.getInt(TAG_PLASMA_TICK)) > 20) {
            endPlasma(instance, user);
        }
    }

    /**
     * Unloads without firing; the flag check means effect packet 6 goes out once per loaded
     * charge, not on repeated calls.
     */
    public static void endPlasma(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_PLASMA)) {
            tag.putBoolean(TAG_PLASMA, false);
            instance.markDirty();
            AcceleratorFxPacket.send(user, 6, user.position(), user.position(), 0, 0, 0);
        }
    }

    // --- Vector Gale (press) ---------------------------------------------

    private static boolean windOk(LivingEntity user, ManasSkillInstance instance) {
        // Gate shared by gale and tornado; razor and the other powers do not use it.
        if (AcceleratorState.scrambled(user, instance)) {
            AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.wind.scrambled")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        return true;
    }

    public static boolean gale(ManasSkillInstance instance, LivingEntity user, int slot) {
        if (!windOk(user, instance)) return false;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // Payment comes before the scan, so the cost is spent even when nothing is in the cone.
        if (!pay(user, cfg.galeMagiculeCost)) return false;
        double range = cfg.galeRange * (AcceleratorState.has(user, instance, AcceleratorUpgrade.STORM_VECTORS)
                ? cfg.galeRangeMultiplier : 1.0);
        range = Math.max(1.0, range);
        // The half-angle is clamped to 1–89 degrees; 45 gives a cosLimit of about 0.707, so a
        // target 60 degrees off the look axis (dot 0.5) is skipped.
        double cosLimit = Math.cos(Math.toRadians(Mth.clamp(cfg.galeConeDegrees, 1.0, 89.0)));
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getViewVector(1.0F).normalize();
        DamageSource source = AcceleratorState.skill(instance)
                .createSource(instance, user, TensuraDamageTypes.WIND_ELEMENTAL, slot);
        // The inflated bounding box is only a coarse search; the distance and cone tests below are
        // measured from the eye to each target's center.
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(range), e -> ElectromasterWorld.valid(user, e))) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            if (dist > range) continue;
            if (to.normalize().dot(look) < cosLimit) continue;
            // Clearing the hurt cooldown lets the hit land even if the target was just damaged.
            target.invulnerableTime = 0;
            target.hurt(source, (float) cfg.galeDamage);
            // Shove along the look direction scaled by the knockback, with a fixed 0.4 lift; a
            // negative knockback is treated as zero.
            AcceleratorWorld.push(target, user, look.scale(Math.max(0.0, cfg.galeKnockback)).add(0.0, 0.4, 0.0));
        }
        AcceleratorFxPacket.send(user, 26, eye.add(look.scale(0.8)), look, (float) range, 0, 0);
        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 2.0F, 0.6F);
        AcceleratorState.spend(user, instance, 2.0);
        instance.addMasteryPoint(user);
        return true;
    }

    // --- Tornado (Storm Vectors widens it and makes it last longer) ------

    public static boolean tornado(ManasSkillInstance instance, LivingEntity user, int slot, boolean second) {
        if (!windOk(user, instance)) return false;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        if (!pay(user, cfg.tornadoMagiculeCost)) return false;
        boolean storm = AcceleratorState.has(user, instance, AcceleratorUpgrade.STORM_VECTORS);
        Vec3 eye = user.getEyePosition();
        // The cast point is at least 4 blocks out; clipping with Fluid.ANY stops at water
        // surfaces, so the tornado lands on them.
        Vec3 end = eye.add(user.getViewVector(1.0F).scale(Math.max(4.0, cfg.tornadoRange)));
        BlockHitResult clip = user.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, user));
        Vec3 at = clip.getType() == HitResult.Type.MISS ? end : clip.getLocation();
        double radius = storm ? cfg.tornadoRadiusUpgraded : cfg.tornadoRadius;
        double seconds = storm ? cfg.tornadoSecondsUpgraded : cfg.tornadoSeconds;
        // Duration is floored at 20 ticks and the radius at 1 block before hand-off; second is
        // passed through unchanged.
        int plantTicks = Math.max(20, Mth.ceil(seconds * 20.0));
        AcceleratorWorld.tornado(user, slot, at, Math.max(1.0, radius), second, plantTicks);
        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, at.x, at.y, at.z,
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 2.0F, 0.5F);
        AcceleratorState.spend(user, instance, 3.0);
        instance.addMasteryPoint(user);
        return true;
    }

    /** Razor Beam: a cutting line up to the first block in the way. */
    public static boolean razor(ManasSkillInstance instance, LivingEntity user, int slot) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // Razor skips the scrambled-wind gate that gale and tornado use.
        if (!pay(user, cfg.razorMagiculeCost)) return false;
        double range = Math.max(2.0, cfg.razorRange);
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getViewVector(1.0F).normalize();
        Vec3 end = eye.add(look.scale(range));
        // Fluid.NONE lets the beam pass through fluids, stopping only at solid colliders.
        BlockHitResult clip = user.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        Vec3 stop = clip.getType() == HitResult.Type.MISS ? end : clip.getLocation();
        double width = Math.max(0.1, cfg.razorWidth);
        DamageSource source = AcceleratorState.skill(instance)
                .createSource(instance, user, TensuraDamageTypes.SEVERANCE, slot);
        // The box around the eye-to-stop segment, padded by width plus 0.5, is the coarse search;
        // each candidate's box grown by width must then intersect the segment itself, so only
        // entities along the beam are cut.
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, stop).inflate(width + 0.5),
                e -> ElectromasterWorld.valid(user, e) && e.getBoundingBox().inflate(width).clip(eye, stop).isPresent())) {
            target.invulnerableTime = 0;
            target.hurt(source, (float) cfg.razorDamage);
        }
        AcceleratorFxPacket.send(user, 19, eye.add(look.scale(0.8)).subtract(0.0, 0.2, 0.0), stop, 1.0F, 0, 0);
        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.3F, 2.0F);
        // Unlike gale and tornado, the amount passed to spend here comes from config.
        AcceleratorState.spend(user, instance, cfg.razorLimitSeconds);
        instance.addMasteryPoint(user);
        return true;
    }

    // =====================================================================
    // Black Hole: spawned at the aimed point for a configured time.
    // =====================================================================

    public static boolean blackHole(ManasSkillInstance instance, LivingEntity user, int slot) {
        AcceleratorConfig cfg = AcceleratorConfig.get();
        if (!pay(user, cfg.holeMagiculeCost)) return false;
        // The hole is centered on the first entity or block in the line of sight, or at the
        // range's end, with the range at least 2.
        Vec3 center = aimPoint(user, Math.max(2.0, cfg.holeRange));
        // The radius is floored at 1 block and the duration at 20 ticks.
        AcceleratorWorld.blackHole(user, slot, center, Math.max(1.0, cfg.holeRadius),
                Math.max(20, Mth.ceil(cfg.holeSeconds * 20.0)));
        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.8F, 1.6F);
        AcceleratorState.spend(user, instance, cfg.holeLimitSeconds);
        instance.addMasteryPoint(user);
        return true;
    }

    // =====================================================================
    // Black/White Wings: a toggle. White wings when mastered with the
    // White Wings upgrade, black wings otherwise.
    // =====================================================================

    public static void wings(ManasSkillInstance instance, LivingEntity user, int slot) {
        // The lock check comes first, so without BLACK_WINGS the wings can be neither turned on
        // nor turned off.
        if (!AcceleratorState.has(user, instance, AcceleratorUpgrade.BLACK_WINGS)) {
            AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.locked",
                    Component.translatable("trnightmare.racial.accelerator_level_5.black_wings"))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Turning off skips canAct and payment, so it is free and needs no ready slot.
        if (AcceleratorState.wingsActive(user, instance)) {
            AcceleratorState.endWings(user, instance);
            return;
        }
        if (!AcceleratorState.canAct(user, instance, slot)) return;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        if (!pay(user, cfg.wingsMagiculeCost)) return;
        // White wings need both mastery and WHITE_WINGS; if either is missing the wings are black.
        boolean white = instance.isMastered(user) && AcceleratorState.has(user, instance, AcceleratorUpgrade.WHITE_WINGS);
        int ticks = Math.max(20, Mth.ceil(cfg.wingsSeconds * 20.0));
        AcceleratorState.startWings(user, instance, ticks, white);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                white ? SoundEvents.BEACON_ACTIVATE : SoundEvents.WITHER_SPAWN,
                SoundSource.PLAYERS, white ? 1.5F : 0.7F, white ? 1.4F : 1.6F);
        AcceleratorState.message(user, Component.translatable(white ? "trnightmare.accelerator.wings.white"
                : "trnightmare.accelerator.wings.black").withStyle(white ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY));
        instance.addMasteryPoint(user);
    }

    /** Direct hits with the wings active sweep the entities around the attacker. */
    static void wingSweep(LivingEntity attacker, LivingEntity direct, DamageSource source) {
        // Only hits where the attacker is the direct entity count, so projectiles never sweep, and
        // reflected damage is excluded as well.
        if (source.getDirectEntity() != attacker) return;
        if (source.is(TensuraDamageTypes.REFLECTED)) return;
        ManasSkillInstance instance = AcceleratorState.instance(attacker);
        if (instance == null || !AcceleratorState.isUlt(instance) || !AcceleratorState.wingsActive(attacker, instance)) return;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        long now = attacker.level().getGameTime();
        // Rate limit in game ticks, floored at 1. Example: interval 10 and last sweep at 100: a
        // hit at 105 returns here, while a hit at 110 sweeps.
        if (now - tag.getLong(TAG_SWEEP) < Math.max(1, cfg.wingSweepIntervalTicks)) return;
        tag.putLong(TAG_SWEEP, now);
        boolean white = AcceleratorState.wingsWhite(instance);
        double radius = Math.max(1.0, cfg.wingSweepRadius);
        Vec3 center = attacker.getBoundingBox().getCenter();
        DamageSource sweep = AcceleratorState.skill(instance).createSource(instance, attacker,
                white ? TensuraDamageTypes.LIGHT_ELEMENTAL : TensuraDamageTypes.DARKNESS_ELEMENTAL, 4);
        float dmg = (float) (white ? cfg.whiteWingSweepDamage : cfg.wingSweepDamage);
        // Entities in the box are kept only if their center lies within radius of the attacker's
        // center, giving a sphere; the directly hit entity is left out so it is not damaged twice.
        for (LivingEntity e : attacker.level().getEntitiesOfClass(LivingEntity.class,
                attacker.getBoundingBox().inflate(radius),
                e -> e != direct && ElectromasterWorld.valid(attacker, e)
                        && e.getBoundingBox().getCenter().distanceTo(center) <= radius)) {
            e.invulnerableTime = 0;
            e.hurt(sweep, dmg);
            // Each one is pushed radially away from the attacker at 1.2, with a 0.3 lift.
            AcceleratorWorld.push(e, attacker,
                    e.getBoundingBox().getCenter().subtract(center).normalize().scale(1.2).add(0.0, 0.3, 0.0));
        }
        // The last argument tells the client which wing color to draw.
        AcceleratorFxPacket.send(attacker, 12, center, attacker.getViewVector(1.0F), (float) radius, 0, white ? 1 : 0);
        attacker.level().playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.4F, white ? 1.2F : 0.6F);
    }

    // =====================================================================
    // Planetary Vector: a blast at the aimed point that throws everything
    // outwards, may leave a crater and turns back the overworld's time.
    // =====================================================================

    /** Where the user is actually looking: the entity, the block, or the range's end. */
    private static Vec3 aimPoint(LivingEntity user, double range) {
        Vec3 eye = user.getEyePosition();
        Vec3 end = eye.add(user.getViewVector(1.0F).scale(range));
        BlockHitResult clip = user.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, user));
        // Both an entity pick and a block clip are done over the same range; the entity wins if no
        // block was hit or if it is closer than the block hit, comparing squared distances from
        // the eye.
        Entity hit = GolemCommands.lookedAt(user, range, e -> ElectromasterWorld.valid(user, e));
        if (hit != null && (clip.getType() == HitResult.Type.MISS
                || hit.distanceToSqr(eye) < clip.getLocation().distanceToSqr(eye))) {
            // The entity's box center is returned so the effect lands on its body rather than at
            // its feet.
            return hit.getBoundingBox().getCenter();
        }
        return clip.getType() == HitResult.Type.MISS ? end : clip.getLocation();
    }

    public static void planetary(ManasSkillInstance instance, LivingEntity user, int slot) {
        if (!AcceleratorState.has(user, instance, AcceleratorUpgrade.PLANETARY_VECTOR)) {
            AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.locked",
                    Component.translatable("trnightmare.racial.accelerator_level_5.planetary_vector"))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Requires a server level, since the overworld and the nearby players are reached through
        // it.
        if (!AcceleratorState.canAct(user, instance, slot) || !(user.level() instanceof ServerLevel level)) return;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        if (!pay(user, cfg.planetaryMagiculeCost)) return;
        Vec3 point = aimPoint(user, Math.max(4.0, cfg.planetaryRange));
        double radius = Math.max(2.0, cfg.planetaryRadius);
        DamageSource source = AcceleratorState.skill(instance)
                .createSource(instance, user, TensuraDamageTypes.GRAVITY_ELEMENTAL, slot);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(point, point).inflate(radius), e -> ElectromasterWorld.valid(user, e))) {
            double dist = target.getBoundingBox().getCenter().distanceTo(point);
            if (dist > radius) continue;
            target.invulnerableTime = 0;
            // Damage falls off towards the edge of the blast.
            target.hurt(source, (float) (cfg.planetaryDamage * (1.0 - 0.6 * dist / radius)));
            Vec3 out = target.getBoundingBox().getCenter().subtract(point);
            AcceleratorWorld.push(target, user,
                    (out.lengthSqr() < 0.0001 ? new Vec3(0.0, 1.0, 0.0) : out.normalize()).scale(2.0).add(0.0, 1.2, 0.0));
        }
        if (cfg.planetaryCrater) {
            // The crater radius is 40% of the blast radius, and the block count is bounded by
            // planetaryMaxBlocks.
            AcceleratorWorld.melt(level, user, point, radius * 0.4, 50.0, cfg.planetaryMaxBlocks);
        }
        ServerLevel overworld = level.getServer().overworld();
        // The overworld's clock is wound back whichever level the blast is in; the result is
        // floored at 0 and a negative config value counts as 0, so time never moves forward here.
        overworld.setDayTime(Math.max(0L, overworld.getDayTime() - Math.max(0, cfg.planetaryTimeTicks)));
        for (ServerPlayer player : level.players()) {
            // 65536 is 256 squared, so players in the blast's level within 256 blocks of the point
            // get the sky message.
            if (player.distanceToSqr(point) < 65536.0) {
                player.sendSystemMessage(Component.translatable("trnightmare.accelerator.planetary.sky")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        AcceleratorFxPacket.send(user, 22, point, point, (float) radius, 0, 0);
        level.playSound(null, point.x, point.y, point.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.4F);
        level.playSound(null, point.x, point.y, point.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0F, 0.5F);
        user.swing(InteractionHand.MAIN_HAND, true);
        AcceleratorState.spend(user, instance, cfg.planetaryLimitSeconds);
        AcceleratorState.cool(instance, slot, cfg.planetaryCooldownSeconds);
        instance.addMasteryPoint(user);
    }

    // =====================================================================
    // Mind Hacking: a channel on the looked-at target. Players get nausea,
    // slowness and scrambled skill cooldowns; non-boss mobs are pacified.
    // =====================================================================

    public static boolean channeling(ManasSkillInstance instance) {
        // Entity id 0 is the no-channel marker, so this is true exactly while a target id is
        // stored.
        return instance.getOrCreateTag().getInt(TAG_MIND_TARGET) != 0;
    }

    public static void mindHack(ManasSkillInstance instance, LivingEntity user, int slot) {
        if (!AcceleratorState.has(user, instance, AcceleratorUpgrade.MIND_HACKING)) {
            AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.locked",
                    Component.translatable("trnightmare.racial.accelerator_level_5.mind_hacking"))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Pressing again during a channel cancels it instead of starting a new one.
        if (channeling(instance)) {
            cancelChannel(instance, user);
            return;
        }
        if (!AcceleratorState.canAct(user, instance, slot)) return;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        // The target is picked before payment, so looking at nothing costs no magicule; the reach
        // is floored at 1.
        Entity picked = GolemCommands.lookedAt(user, Math.max(1.0, cfg.mindReach),
                e -> ElectromasterWorld.valid(user, e));
        if (!(picked instanceof LivingEntity target)) {
            AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!pay(user, cfg.mindMagiculeCost)) return;
        int ticks = Math.max(1, Mth.ceil(cfg.mindChannelSeconds * 20.0));
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_MIND_TARGET, target.getId());
        // The completion time is absolute game time, which tickChannel compares against.
        tag.putLong(TAG_MIND_UNTIL, user.level().getGameTime() + ticks);
        instance.markDirty();
        // Effect packet 23 carries the duration and target id so the client can draw the link.
        AcceleratorFxPacket.send(user, 23, user.position(), target.position(), 1.0F, ticks, target.getId());
        AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.mind.start")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.0F, 2.0F);
    }

    public static void cancelChannel(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        // Only the target id is cleared; the old end time stays, and every reader checks the id
        // first.
        if (tag.getInt(TAG_MIND_TARGET) == 0) return;
        tag.putInt(TAG_MIND_TARGET, 0);
        instance.markDirty();
        AcceleratorFxPacket.send(user, 24, user.position(), user.position(), 0.0F, 0, 0);
    }

    /** Runs the channel each tick: breaks it if the target is gone, out of reach or the skill is off. */
    public static void tickChannel(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        int id = tag.getInt(TAG_MIND_TARGET);
        if (id == 0) return;
        AcceleratorConfig cfg = AcceleratorConfig.get();
        Entity found = user.level().getEntity(id);
        // Reach gets 1.5 blocks of slack over the starting reach, so small movements do not break
        // the channel.
        if (!(found instanceof LivingEntity target) || !target.isAlive()
                || target.distanceTo(user) > cfg.mindReach + 1.5 || !AcceleratorState.on(instance)) {
            cancelChannel(instance, user);
            AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.mind.broken")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Until the end time the channel just keeps running; the break checks above still run on
        // every tick.
        if (user.level().getGameTime() < tag.getLong(TAG_MIND_UNTIL)) return;
        // The channel is cleared before the effects are applied, so it resolves only once.
        cancelChannel(instance, user);
        // Mind Hacking's cooldown always goes to slot 6, whatever slot started the channel.
        int slot = 6;
        if (target instanceof Player player) {
            int ticks = Math.max(1, Mth.ceil(cfg.mindPlayerSeconds * 20.0));
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, ticks, 0, false, true, true), user);
            // Nausea at amplifier 0 and slowness at amplifier 2, both lasting mindPlayerSeconds.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 2, false, true, true), user);
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            int lo = Math.max(0, cfg.mindScrambleMinSeconds);
            // hi is raised to lo if configured lower, keeping the nextInt range valid.
            int hi = Math.max(lo, cfg.mindScrambleMaxSeconds);
            for (ManasSkillInstance skill : storage.getLearnedSkills()) {
                int modes = Math.max(1, skill.getSkill().getModes(skill));
                for (int m = 0; m < modes; m++) {
                    // Each mode's cooldown becomes the larger of its current value and a random
                    // lo..hi, so scrambling never shortens a cooldown. Example: with lo 5 and hi
                    // 15, a mode at 20 stays 20, while a mode at 3 becomes 5 to 15.
                    skill.setCoolDown(Math.max(skill.getCoolDown(m), Mth.nextInt(player.getRandom(), lo, hi)), m);
                }
                skill.markDirty();
            }
            storage.markDirty();
        } else if (target instanceof Mob mob && !mob.getType().is(Tags.EntityTypes.BOSSES)) {
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
            if (mob instanceof NeutralMob neutral) {
                neutral.stopBeingAngry();
            }
            // The pacifying user's UUID and an absolute end game time are stored in the mob's
            // persistent data under these two keys.
            mob.getPersistentData().putUUID("trnightmare_accelerator_pacified", user.getUUID());
            mob.getPersistentData().putLong("trnightmare_accelerator_pacified_until",
                    user.level().getGameTime() + Math.round(cfg.mindPacifySeconds * 20.0));
        }
        AcceleratorFxPacket.send(user, 18, target.getEyePosition(), target.getEyePosition(), 0.6F, 0, 0);
        AcceleratorState.message(user, Component.translatable("trnightmare.accelerator.mind.done")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.2F);
        AcceleratorState.cool(instance, slot, cfg.mindCooldownSeconds);
        instance.addMasteryPoint(user);
    }

}
