/*
 * Runs a hold-to-charge area burst whose state lives in the skill instance tag as a charging flag
 * plus the entity tick count of the last refresh. chargeTick starts the charge at heldTicks 0
 * after cooldown and magicule checks, then refreshes it on every held tick. release either fizzles
 * or calls fire, and checkStaleCharge drops a charge that has not been refreshed for more than 20
 * ticks. fire applies interference, optional skill sealing, flight lock and armor corrosion, plus
 * a zap, to each non-friendly living entity in a sphere. It then uses disruptBlocks to crack
 * pylons and disable defense block entities, and sets the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.electromaster;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun.RailgunPassives;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun.RailgunUlt;
import com.github.ixrotro.trnightmare.ability.skill.unique.BreakerHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.feature.nation.DefenseBlockEntity;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.feature.nation.WardPylonBlockEntity;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Electromaster burst: an AoE that disrupts magic in the area, damages victims (friendly constructs spared),
 * cracks nearby ward pylons, disables defense block entities, and puts the skill on cooldown.
 * Hold the key to charge; release fires; releasing early fizzles.
 */
public final class ElectromasterBurst {

    /**
     * Tag keys shared by chargeTick, release, checkStaleCharge and endCharge: the charging flag
     * and the tickCount recorded at the last refresh.
     */
    private static final String TAG_CHARGING = "ElectromasterBurstCharging";
    private static final String TAG_CHARGE_TICK = "ElectromasterBurstTick";

    private ElectromasterBurst() {
    }

    /**
     * Converts seconds to ticks at 20 per second, rounding up with a floor of 1, so heldTicks can
     * always equal it; e.g. 1.5 s gives 30 and 0 s gives 1.
     */
    private static int chargeTicks(ElectromasterConfig cfg) {
        return Math.max(1, Mth.ceil(cfg.burstChargeSeconds * 20.0));
    }

    // ========================================================================== API ==========================================================================

    /**
     * {@code heldTicks == 0} begins charging (cost-check at start); after
     * {@link ElectromasterConfig#burstChargeSeconds} the charge reaches full and the burst stays ready for release —
     * it does <b>not</b> auto-fire. Returns {@code false} when charging can't start or no charge is running.
     */
    public static boolean chargeTick(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        ElectromasterConfig cfg = ElectromasterConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        int charge = chargeTicks(cfg);
        // Any call with heldTicks 0 restarts the charge even if the flag is already set; a
        // positive heldTicks with no flag is rejected just below.
        if (heldTicks == 0 || !tag.getBoolean(TAG_CHARGING)) {
            if (heldTicks > 0) return false; // held without a running charge: nothing to do
            // Cooldown blocks the start unless the entity may ignore it.
            if (instance.onCoolDown(ElectromasterSkill.MODE_BURST) && !instance.canIgnoreCoolDown(entity, ElectromasterSkill.MODE_BURST)) {
                return false;
            }
            boolean creative = entity instanceof Player pl && pl.getAbilities().instabuild;
            // The magicule cost is only compared here, and creative players skip it; the actual
            // energy check against the cost happens again in fire.
            if (!creative && TensuraStorages.getExistenceFrom(entity).getMagicule() < cfg.burstMagiculeCost) {
                ElectromasterSkill.message(entity, Component.translatable("trnightmare.electromaster.burst.no_mp").withStyle(ChatFormatting.RED));
                return false;
            }
            tag.putBoolean(TAG_CHARGING, true);
            // The start tick is stored so checkStaleCharge can tell when refreshes stop.
            tag.putInt(TAG_CHARGE_TICK, entity.tickCount);
            instance.markDirty();
            Vec3 at = entity.position();
            // charge-start FX
            ElectromasterFxPacket.send(entity, 6, at, at, charge, charge);
            entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS,
                    /*vol*/ 1.2F, /*pitch*/ 1.8F);
            return true;
        }
        // Already charging: advance the stale-charge timer, a charge-up tick, and reaching "ready".
        tag.putInt(TAG_CHARGE_TICK, entity.tickCount);
        // A chime plays every 8 ticks before full charge, with pitch rising from 1.0 toward 2.0;
        // e.g. charge 30 and heldTicks 16 give 1.0 + 16/30 ≈ 1.53.
        if (heldTicks % 8 == 0 && heldTicks < charge) {
            float pitch = 1.0F + 1.0F * heldTicks / charge;
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6F, pitch);
        }
        // The ready cue plays only on the exact tick the charge completes; later held ticks still
        // return true and nothing fires until release.
        if (heldTicks == charge) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.8F);
            ElectromasterSkill.message(entity, Component.translatable("trnightmare.electromaster.burst.ready").withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    /** Ends the charge: fires at full charge (burst was ready); releasing early fizzles. */
    public static void release(Skill skill, ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // A release with no running charge, such as after a stale cancel or a refused start, does
        // nothing.
        if (!instance.getOrCreateTag().getBoolean(TAG_CHARGING)) return;
        // The charge is cleared before the fizzle or fire branch, so both paths send the end FX
        // once.
        endCharge(instance, entity);
        // For example, with charge 30 a release at heldTicks 29 fizzles and one at 30 or later
        // fires.
        if (heldTicks < chargeTicks(ElectromasterConfig.get())) {
            ElectromasterSkill.message(entity, Component.translatable("trnightmare.electromaster.burst.fizzle").withStyle(ChatFormatting.GRAY));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7F, 1.6F);
            return;
        }
        fire(skill, instance, entity);
    }

    /** Safety cancel: ends a charge that hasn't been refreshed for more than 20 ticks. */
    public static void checkStaleCharge(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Math.abs also catches a tickCount that is now smaller than the stored value; any gap
        // above 20 ticks ends the charge.
        if (tag.getBoolean(TAG_CHARGING) && Math.abs(entity.tickCount - tag.getInt(TAG_CHARGE_TICK)) > 20) {
            endCharge(instance, entity);
        }
    }

    /**
     * This method does nothing when no charge is running, so the flag reset, markDirty and end FX
     * happen at most once per charge.
     */
    public static void endCharge(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_CHARGING)) {
            tag.putBoolean(TAG_CHARGING, false);
            instance.markDirty();
            Vec3 at = entity.position();
            // charge-end FX
            ElectromasterFxPacket.send(entity, 7, at, at, 0F, 0);
        }
    }

    /**
     * Disables non-friendly defense block entities within {@code radius} around {@code center} for {@code ticks}
     * (pylons are not cracked). Returns the number of defenses disabled.
     */
    public static int disableDefenses(ServerLevel level, LivingEntity entity, Vec3 center, double radius, int ticks) {
        // With pylon cracking off, only defense block entities are affected.
        return disruptBlocks(level, entity, center, radius, ticks, /*crackPylons*/ false);
    }

    // ========================================================================== Internals ==========================================================================

    private static void fire(Skill skill, ManasSkillInstance instance, LivingEntity entity) {
        ElectromasterConfig cfg = ElectromasterConfig.get();
        // When EnergyHelper reports the entity out of energy for the clamped cost, the burst has
        // no effect and sets no cooldown.
        if (EnergyHelper.isOutOfEnergy(entity, 0.0, Math.max(0.0, cfg.burstMagiculeCost))) return;

        ServerLevel level = (ServerLevel) entity.level();
        double radius = Math.max(1.0, cfg.burstRadius);
        Vec3 center = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        // The disrupt duration also drives construct stalls and defense disabling; at 0 no
        // interference is applied and no defense is disabled, but pylons can still crack.
        int disrupt = Math.max(0, Mth.ceil(cfg.burstDisruptSeconds * 20.0));

        // "Blackout" upgrade: the burst also seals skills (anti_skill, in addition to magic interference).
        boolean blackout = ElectromasterSkill.has(entity, instance, ElectromasterSkill.Upgrade.BLACKOUT);
        int silence = Math.max(0, Mth.ceil(cfg.blackoutSeconds * 20.0));
        // Railgun "Pulse Lock" node: the burst also locks flight and corrodes armor.
        boolean lock = RailgunUlt.has(entity, instance, RailgunUlt.Node.PULSE_LOCK);
        int lockTicks = Math.max(0, Mth.ceil(cfg.pulseLockSeconds * 20.0));
        // The query box inflated by radius is a coarse filter; the sphere test on each victim's
        // box center decides, e.g. radius 6 means a squared distance of at most 36.
        List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(radius),
                e -> ElectromasterWorld.valid(entity, e) && e.getBoundingBox().getCenter().distanceToSqr(center) <= radius * radius);
        int affected = 0;
        for (LivingEntity victim : victims) {
            // Constructs with a friendly owner are skipped entirely: no effects, no zap, and not
            // counted toward affected.
            if (victim instanceof AbstractConstructEntity construct && ElectromasterWorld.friendlyOwner(entity, construct.ownerId())) continue;
            BreakerHelper.stripMultilayerBarrier(victim, entity);   // burst cracks a stacked barrier so the zap lands
            if (disrupt > 0) {
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                        disrupt, Math.max(0, cfg.burstInterferenceAmplifier), false, true, true), entity);
            }
            // "Blackout": additionally seal their skills.
            if (blackout && silence > 0) {
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                        silence, 0, false, true, true), entity);
            }
            // Constructs are stalled for the disrupt duration in addition to receiving the effect.
            if (victim instanceof AbstractConstructEntity construct) construct.stall(disrupt);
            if (lock) {
                RailgunPassives.lockFlight(victim, lockTicks);               // Pulse Lock: lock flight...
                RailgunPassives.corrodeArmor(victim, cfg.pulseLockArmorDamage); // ...and corrode their armor
            }
            // Every victim that reaches this point counts as affected, whatever the zap does.
            ElectromasterCombat.zap(skill, instance, entity, victim, (float) cfg.burstDamage, 3);
            affected++;
        }
        // Crack nearby ward pylons and disable defenses (never own nation's).
        affected += disruptBlocks(level, entity, center, radius, disrupt, /*crackPylons*/ true);

        // Explosion + chime FX.
        ElectromasterFxPacket.send(entity, 8, center, center, (float) radius, 0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 2.0F, 0.7F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.5F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.4F);

        // The cooldown is set even when nothing was hit.
        instance.setCoolDown(Math.max(0, cfg.burstCooldownSeconds), 3);
        if (affected > 0) instance.addMasteryPoint(entity);
    }

    /** Disrupt pylons/defense BEs in range. Cracks distinct pylons (if asked) and disables defenses, skipping own nation's. */
    private static int disruptBlocks(ServerLevel level, LivingEntity entity, Vec3 center, double radius, int ticks,
                                     boolean crackPylons) {
        // Pylons returned by NationSiege.domesAt for the center are seeded first, and the
        // LinkedHashSet drops duplicates when the chunk scan finds the same pylon again.
        Set<WardPylonBlockEntity> pylons = crackPylons ? new LinkedHashSet<>(NationSiege.domesAt(level, center, null)) : new LinkedHashSet<>();
        List<DefenseBlockEntity> defenses = new ArrayList<>();
        double r2 = radius * radius;
        // The scan covers block coordinates center ± radius shifted right by 4 into chunk
        // coordinates; e.g. x 20 with radius 6 spans blocks 14..26, which are chunks 0..1.
        for (int cx = (Mth.floor(center.x - radius)) >> 4; cx <= ((Mth.floor(center.x + radius)) >> 4); cx++) {
            for (int cz = (Mth.floor(center.z - radius)) >> 4; cz <= ((Mth.floor(center.z + radius)) >> 4); cz++) {
                // getChunkNow gives null for chunks that are not loaded; those are skipped rather
                // than loaded.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // Block entities are kept only if their block center lies inside the sphere.
                    if (be.getBlockPos().distToCenterSqr(center) > r2) continue;
                    // With crackPylons false, a pylon is not collected unless it is also a
                    // DefenseBlockEntity.
                    if (be instanceof WardPylonBlockEntity wp && crackPylons) {
                        pylons.add(wp);
                    } else if (be instanceof DefenseBlockEntity db) {
                        defenses.add(db);
                    }
                }
            }
        }
        int affected = 0;
        for (WardPylonBlockEntity wp : pylons) {
            BlockPos pos = wp.getBlockPos();
            // Pylons and defenses in territory friendly to the caster are left alone.
            if (ElectromasterWorld.friendlyTerritory(level, pos, entity)) continue;
            // A pylon counts only when crack() reports success.
            if (wp.crack()) affected++;
        }
        for (DefenseBlockEntity db : defenses) {
            BlockPos pos = db.getBlockPos();
            if (ElectromasterWorld.friendlyTerritory(level, pos, entity)) continue;
            // A defense is disabled and counted only for a positive duration.
            if (ticks > 0) { db.disable(ticks); affected++; }
        }
        return affected;
    }
}
