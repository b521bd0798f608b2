/*
 * Holy Ray's chant-and-release spell keeps a short chant effect on the caster while the key is
 * held, then on release strikes up to five of the nearest non-allied living targets with beams
 * from a five-point halo. A power percentage stored in the skill instance's tag is clamped to
 * 1..100 and scales the magicule cost, Spiritron cost, beam damage and beam effect together;
 * setPower writes it for a server player and power reads it back. On release the chant effect is
 * removed first, then cast time, targets and energy are checked in turn, and only a cast that
 * passes all three deals damage, sends beam effects and adds mastery.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.feature.cosmetic.SpellCosmetics;
import com.github.ixrotro.trnightmare.network.play2client.SpellBeamFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.magic.HolyMagics;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holy Magic that fires five beams from a halo at the nearest non-allied targets in range
 * after a 100-tick chant. Each beam deals 300 Holy damage; damage and costs scale with the
 * chosen power.
 */
public class HolyRayMagic extends HolyMagic {

    /**
     * Also the length of the halo point array, so every beam index has a start point.
     */
    public static final int BEAMS = 5;
    public static final int CAST_TICKS = 100;

    public int getDefaultCastTime() {
        return CAST_TICKS;
    }

    /** Tag key of the chosen power percentage. */
    private static final String TAG_POWER = "trnightmareHolyRayPower";
    /** Magicule cost at full power. */
    private static final double MAGICULE_COST = 300000.0D;
    private static final int SPIRITRON_COST = 50;
    private static final float DAMAGE = 300.0F;
    private static final double RANGE = 24.0D;
    /** Distance within which players receive the beam effect. */
    private static final double FX_RANGE = 128.0D;

    @Override
    public boolean isInstantCast(ManasSkillInstance castingSkill, LivingEntity entity) {
        return false;
    }

    /** Chosen output percentage, defaulting to full until the panel writes it. */
    public static int power(ManasSkillInstance instance) {
        // A missing tag means full power; a stored 150 reads as 100 and a stored 0 reads as 1.
        return instance.getOrCreateTag().contains(TAG_POWER)
                ? Mth.clamp(instance.getOrCreateTag().getInt(TAG_POWER), 1, 100) : 100;
    }

    /**
     * Does nothing if the player has not learned Holy Ray; markDirty flags the changed tag on the
     * instance.
     */
    public static void setPower(ServerPlayer player, int percent) {
        SkillAPI.getSkillsFrom(player).getSkill(HolyMagics.HOLY_RAY.get()).ifPresent(instance -> {
            instance.getOrCreateTag().putInt(TAG_POWER, Mth.clamp(percent, 1, 100));
            instance.markDirty();
        });
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // For example, power 50 gives 300000 * 50 / 100 = 150000 magicules.
        return MAGICULE_COST * power(instance) / 100.0D;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Rounded to the nearest whole Spiritron and never below one: power 25 gives 12.5, which
        // rounds to 13.
        return Math.max(1, Math.round(SPIRITRON_COST * power(instance) / 100.0F));
    }

    /** The five halo points just in front of the caster's hand. */
    public static Vec3[] halo(LivingEntity entity, float partial) {
        Vec3 look = entity.getViewVector(partial);
        return halo(NapalmBurstMagic.hand(entity, partial).add(look.scale(0.30D)), look);
    }

    /** Five points on a small circle around {@code center}, facing along {@code look}. */
    public static Vec3[] halo(Vec3 center, Vec3 look) {
        // side is perpendicular to the look direction and world up; looking straight up or down
        // makes it nearly zero, so the x axis is used instead.
        Vec3 side = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-4D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize();
        // up is perpendicular to both side and look, so side and up span the plane facing along
        // look.
        Vec3 up = side.cross(look).normalize();
        Vec3[] points = new Vec3[BEAMS];
        for (int i = 0; i < BEAMS; i++) {
            // Starting at a quarter turn puts the first point directly on the up axis, and the
            // rest follow 72 degrees apart on a radius of 0.28.
            double angle = Math.PI / 2.0D + i * Math.PI * 2.0D / BEAMS;
            points[i] = center.add(side.scale(Math.cos(angle) * 0.28D))
                    .add(up.scale(Math.sin(angle) * 0.28D));
        }
        return points;
    }

    /** Keeps the chant effect on the caster while the cast is held. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The client takes no part in the chant; effects and sounds are applied on the server.
        if (entity.level().isClientSide()) {
            return true;
        }
        // Blocking is checked only on the first held tick, so a cast that has started is not cut
        // off later by this check.
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) {
            return false;
        }

        int amp = power(instance);
        MobEffectInstance chant = entity.getEffect(NightmareMobEffects.HOLY_RAY_CHANT);
        // The six-tick effect is renewed once it falls under three ticks, and replaced when the
        // power changed, with the old one removed first so the new amplifier takes its place.
        if (chant == null || chant.getDuration() < 3 || chant.getAmplifier() != amp) {
            if (chant != null && chant.getAmplifier() != amp) {
                entity.removeEffect(NightmareMobEffects.HOLY_RAY_CHANT);
            }
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.HOLY_RAY_CHANT,
                    6, amp, true, false, false));
        }
        if (heldTicks % 20 == 0) {
            // Chimes once per second with rising pitch: 0.8 at tick 0, 1.2 at tick 100.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                    1.0F, 0.8F + heldTicks / 250.0F);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Removed before the cast-time check so releasing early also ends the chant.
        entity.removeEffect(NightmareMobEffects.HOLY_RAY_CHANT);
        if (heldTicks < getCastingTime(instance, entity)) {
            return;
        }

        // The inflated box is a cube, so distanceTo trims it to RANGE; the nearest BEAMS targets
        // are kept.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(entity.position(), entity.position()).inflate(RANGE),
                        target -> target != entity && target.isAlive() && !target.isSpectator()
                                && !target.isAlliedTo(entity) && target.distanceTo(entity) <= RANGE)
                .stream()
                .sorted(Comparator.comparingDouble(target -> target.distanceToSqr(entity)))
                .limit(BEAMS).toList();
        // Returning here, before the energy check, leaves a cast with no target unpaid.
        if (targets.isEmpty()) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.holy_ray.no_target").withStyle(ChatFormatting.YELLOW), true);
            }
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)
                || SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
            return;
        }

        float scale = power(instance) / 100.0F;
        Vec3[] halo = halo(entity, 1.0F);
        for (int i = 0; i < BEAMS; i++) {
            // With two targets, beams 0..4 aim at targets 0, 1, 0, 1, 0, but only beams 0 and 1
            // deal damage, so each target is hit at most once.
            LivingEntity target = targets.get(i % targets.size());
            if (i < targets.size() && target.isAlive()) {
                DamageSource source = TensuraDamageTypes.getEntityDamageSource(
                        level, TensuraDamageTypes.HOLY_DAMAGE, entity);
                if (source instanceof TensuraDamageSource tensura) {
                    tensura.tensura$setAbilityInstance(instance);
                    tensura.tensura$setAbilityMode(mode);
                }
                // Clearing invulnerability lets the beam land even if the target was hurt a moment
                // ago.
                target.invulnerableTime = 0;
                // At power 40 each beam deals 300 * 0.4 = 120 Holy damage.
                target.hurt(source, DAMAGE * scale);
            }

            // Every beam is drawn; with fewer than five targets the extra beams cycle
            // through the targets again without dealing damage.
            Vec3 end = target.getBoundingBox().getCenter();
            // Sent to players within FX_RANGE of the beam's end point, not of the caster.
            PacketDistributor.sendToPlayersNear(level, null, end.x, end.y, end.z, FX_RANGE,
                    new SpellBeamFxPacket(1, halo[i], end, scale,
                            SpellCosmetics.get(entity, SpellCosmetics.Spell.HOLY_RAY),
                            entity.getRandom().nextLong()));
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 1.6F);
        // One mastery point per completed cast, however many targets were hit.
        instance.addMasteryPoint(entity);
    }
}
