/*
 * Runs a hold-to-fire blood beam. While the key is held, onHeld chants for getCastingTime ticks.
 * On the first tick after the chant it consumes Convergence charges, spawns a PiercingBloodEntity,
 * and stores the beam's UUID and the consumed count in the skill instance's tag. Every later tick
 * finds the beam again through that UUID and keeps it alive. Every hitInterval ticks it charges
 * Magicules and HP, then calls pierce to damage what lies on the line. Releasing the key, running
 * out of energy or being too weak all end in stop, which clears the tag, ends the beam and starts
 * the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodMagicConfig;
import com.github.ixrotro.trnightmare.entity.blood.PiercingBloodEntity;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Piercing Blood: channels a blood beam that pierces everything along its line, damaging
 * and Bleeding every target it touches. Chanted for a cast time to manifest, then held to
 * keep the beam going; it drains Magicules and HP while firing and draws a cooldown when it
 * stops. The numbers — per-second damage, Magicule drain, HP cost, cast times, range,
 * radius, bleed — live in NightmareBloodMagicConfig.PiercingBlood.
 */
public class PiercingBloodMagic extends Magic {
    /**
     * Tag key for the live beam's UUID, which lets successive onHeld calls reuse one beam entity
     * instead of spawning a new one each tick.
     */
    private static final String TAG_BEAM = "PiercingBloodBeam";
    /**
     * Tag key for the Convergence count consumed when the beam spawned. Each hit tick reads it to
     * scale damage, and stop removes it.
     */
    private static final String TAG_CONVERGED = "PiercingBloodConverged";

    public PiercingBloodMagic() {
        super(MagicType.MISC);
    }

    /**
     * Reads the config on every call rather than caching the section.
     */
    private static NightmareBloodMagicConfig.PiercingBlood cfg() {
        return NightmareBloodMagicConfig.get().PiercingBlood;
    }

    @Nullable
    @Override
    public MutableComponent getColoredName() {
        // Uses the base name; a null name passes through as null instead of being styled.
        MutableComponent name = super.getName();
        return name == null ? null : name.withStyle(ChatFormatting.DARK_RED);
    }

    public boolean isInstantCast(ManasSkillInstance skill, LivingEntity caster) {
        return false; // it chants a moment before the beam forms.
    }

    /**
     * The config gives seconds and the result is ticks, so a castTime of 2 gives 40 ticks.
     */
    public int getDefaultCastTime() {
        return cfg().castTime * 20;
    }

    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity livingEntity) {
        // With mastery the chant is the shorter of the base time and castTimeMastered; for
        // example, a base of 40 ticks and a mastered time of 1 s gives 20 ticks, while a base
        // already under 20 stays as it is.
        int base = super.getCastingTime(instance, livingEntity);
        if (instance.isMastered(livingEntity)) {
            return Math.min(base, cfg().castTimeMastered * 20); // mastery shortens the chant.
        }
        return base;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int modeIndex) {
        return cfg().magiculePerSecond; // flat per-second upkeep, charged on each hit tick below.
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castTick, int modeIndex) {
        // The blocked check runs only on the first held tick, so it gates starting the cast, not
        // continuing it.
        if (instance.onCoolDown(modeIndex) && !instance.canIgnoreCoolDown(entity, modeIndex)) return false;
        if (castTick == 0 && isCastingBlocked(instance, entity)) return false;
        // On the client this returns true and does nothing else; chant effects, beam, costs and
        // damage all run on the server.
        if (!(entity.level() instanceof ServerLevel serverLevel)) return true;
        NightmareBloodMagicConfig.PiercingBlood c = cfg();

        int chantTicks = getCastingTime(instance, entity);
        // castTick values 0 to chantTicks-1 are the chant, with a sound every 10 ticks.
        if (castTick < chantTicks) {
            applyCastingVisual(instance, entity, castTick, modeIndex);
            if (castTick % 10 == 0) {
                serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.HONEY_BLOCK_STEP, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // find also returns null for a beam that was removed or is ending. While the key stays
        // held, that leads to a fresh spawn here, which consumes Convergence again.
        PiercingBloodEntity beamEntity = find(serverLevel, tag);
        if (beamEntity == null) {
            // manifest the beam on the first tick it's actually allowed to start firing.
            int converged = ConvergenceMagic.consumeForPiercing(entity);
            tag.putInt(TAG_CONVERGED, converged);
            // The beam's reach is the config range times the Convergence range factor for the
            // charges just consumed.
            beamEntity = PiercingBloodEntity.fire(serverLevel, entity, c.range * ConvergenceMagic.piercingRange(converged));
            tag.putUUID(TAG_BEAM, beamEntity.getUUID());
            serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.8f, 1.4f);
            serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.PLAYERS, 1.2f, 0.5f);
        }
        // This runs on every tick after the chant, not only on hit ticks.
        beamEntity.keepAlive();

        // The floor of 1 keeps the modulo below from dividing by zero. Firing tick 0 is a hit
        // tick, so with an interval of 5 the hits land at 0, 5, 10 and so on, starting the tick
        // the beam spawns.
        int hitInterval = Math.max(1, c.hitInterval);
        int firingTick = castTick - chantTicks;
        if (firingTick % hitInterval != 0) return true;

        // Turns per-second config values into per-hit amounts; an interval of 5 gives 0.25, so a
        // damagePerSecond of 20 deals 5 per hit, four times a second.
        float scale = hitInterval / 20.0F;
        // creative players skip every cost this magic charges — no magicule drain, no HP cost, and no "too weak to hold this" self-cancel either.
        boolean creative = entity instanceof Player player && player.isCreative();
        // 1) paying the magicule upkeep.
        if (!creative && EnergyHelper.isOutOfEnergy(entity, 0, c.magiculePerSecond * scale)) {
            stop(serverLevel, instance, entity, modeIndex);
            return false;
        }
        // 2) paying in health — cancel the beam rather than let the self-damage kill the caster, unless the config allows dying from it.
        float selfCost = c.selfDamagePerSecond * scale;
        if (!creative && selfCost > 0) {
            // The cast cancels when health would drop to 1 or below. For example, with selfCost 2,
            // health 3 cancels, while health 3.5 pays and falls to 1.5.
            if (!c.selfDamageCanKill && entity.getHealth() <= selfCost + 1f) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.magic.piercing_blood.too_weak").withStyle(ChatFormatting.DARK_RED), true);
                }
                stop(serverLevel, instance, entity, modeIndex);
                return false;
            }
            // Clears the invulnerability window so this self-damage is not absorbed after a recent
            // hit.
            entity.invulnerableTime = 0;
            entity.hurt(entity.damageSources().source(TensuraDamageTypes.BLOOD_DRAIN), selfCost);
        }
        // Convergence Magic scales the beam's damage as well as its range.
        pierce(serverLevel, instance, entity, modeIndex, (float) (c.damagePerSecond * scale * ConvergenceMagic.piercingDamage(tag.getInt(TAG_CONVERGED))), beamEntity.range());
        if (firingTick % 10 == 0) {
            serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.2f, 0.5f);
        }
        // Gives one mastery point per 20 firing ticks, the first on the tick the beam spawns.
        if (firingTick % 20 == 0) {
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    /**
     * Rebuilds the segment from the caster's current aim. The search box covers the segment's
     * bounds grown by radius+1, which is a cheap first pass. Each candidate then hits only if its
     * box, grown by radius, contains the start or is crossed by the segment. The radius is floored
     * at 0.1.
     */
    private void pierce(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int modeIndex, float damage, double range) {
        NightmareBloodMagicConfig.PiercingBlood c = cfg();
        Vec3 start = PiercingBloodEntity.origin(entity, 1f);
        Vec3 finish = PiercingBloodEntity.end(entity, 1f, range);
        double radius = Math.max(0.1, c.radius);
        AABB searchBox = new AABB(start, finish).inflate(radius + 1);
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.BLOOD_RAY, modeIndex);
        for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, searchBox,
                e -> e != entity && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(entity))) {
            AABB box = hit.getBoundingBox().inflate(radius);
            if (!box.contains(start) && box.clip(start, finish).isEmpty()) continue;
            // Bleeding is applied only when the damage call reports success and bleedSeconds is
            // positive, at amplifier 1 for bleedSeconds × 20 ticks.
            if (SplitMagicDamage.hurt(hit, source, damage, true) && c.bleedSeconds > 0) {
                hit.addEffect(new MobEffectInstance(NightmareMobEffects.BLEEDING, c.bleedSeconds * 20, 1, false, true, true), entity);
            }
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castedTick, int keyNumber, int modeIndex) {
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;
        // stop still runs after an unfinished chant. With no beam stored, it only clears the tag,
        // so no cooldown is drawn.
        if (castedTick >= getCastingTime(instance, entity)) {
            entity.swing(InteractionHand.MAIN_HAND, true); // only recoils if the chant completed.
        }
        stop(serverLevel, instance, entity, modeIndex);
    }

    private void stop(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int modeIndex) {
        CompoundTag tag = instance.getOrCreateTag();
        // The beam must be looked up before its key is removed. The cooldown and the sound depend
        // on a beam actually having existed.
        PiercingBloodEntity beamEntity = find(level, tag);
        tag.remove(TAG_BEAM);
        tag.remove(TAG_CONVERGED);
        if (beamEntity != null) {
            beamEntity.end();
            instance.setCoolDown(cfg().cooldown, modeIndex);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        }
        instance.markDirty();
    }

    @Nullable
    private static PiercingBloodEntity find(ServerLevel level, CompoundTag tag) {
        // A UUID that points at nothing, at a removed beam or at an ending beam is dropped from
        // the tag, so stale entries do not linger.
        if (!tag.hasUUID(TAG_BEAM)) return null;
        Entity entity = level.getEntity(tag.getUUID(TAG_BEAM));
        if (!(entity instanceof PiercingBloodEntity beamEntity) || beamEntity.isRemoved() || beamEntity.ending()) {
            tag.remove(TAG_BEAM);
            return null;
        }
        return beamEntity;
    }
}
