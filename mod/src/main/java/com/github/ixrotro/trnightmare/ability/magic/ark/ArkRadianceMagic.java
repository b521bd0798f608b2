/*
 * Charges while the key is held and fires a beam on release. onHeld keeps a charge effect alive
 * and plays rising chimes. onRelease checks cast time, cooldown and payment, traces a line from
 * the caster's hand to the first solid block, and smites each hostile whose padded bounding box
 * that line touches. Both range and beam width scale by ArkHelper.scale, and the beam is sent to
 * clients as an ArkFxPacket carrying BEAM_LIFE and a random seed.
 */
package com.github.ixrotro.trnightmare.ability.magic.ark;

import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.ArkConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArkFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Radiance: charge golden force, then loose it as a beam of light that smites every
 *  hostile along its path. */
public class ArkRadianceMagic extends AbstractArkMagic {

    public static final int BEAM_LIFE = 16;

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getDefaultCastTime() {
        return ArkConfig.get().radianceChargeTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return ArkConfig.get().radianceMagiculeCost;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return ArkConfig.get().radianceSpiritronCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!entity.level().isClientSide()) applyCastingVisual(instance, entity, heldTicks, mode);
        if (!(entity.level() instanceof ServerLevel level)) return true;
        // The cooldown, casting-block and goddess checks run only on the first held tick;
        // returning false there stops the hold.
        if (heldTicks == 0 && (instance.onCoolDown(mode) || isCastingBlocked(instance, entity) || ArkHelper.denyNonGoddess(entity)))
            return false;
        // Lasts 6 ticks and is re-added on every held tick, so it runs out soon after the hold
        // ends even if onRelease does not remove it.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.ARK_RADIANCE_CHARGE, 6, 0, true, false, false));

        int need = getCastingTime(instance, entity);
        // Chimes every 8 ticks until the charge completes, with pitch rising from 0.9 to 1.9. For
        // need = 40, tick 0 gives 0.9, tick 24 gives 1.5 and tick 40 gives 1.9. Math.max keeps a
        // zero cast time from dividing by zero.
        if (heldTicks % 8 == 0 && heldTicks <= need)
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F,
                    0.9F + (float) heldTicks / Math.max(1, need));
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Removed before any early return, so an aborted release still clears the charge effect.
        entity.removeEffect(NightmareMobEffects.ARK_RADIANCE_CHARGE);
        if (heldTicks < getCastingTime(instance, entity) || instance.onCoolDown(mode)) return;
        if (ArkHelper.denyNonGoddess(entity)) return;
        ArkConfig cfg = ArkConfig.get();
        if (!ArkHelper.pay(entity, getMagiculeCost(entity, instance, mode), getSpiritronCost(instance, entity, mode))) return;
        float scale = ArkHelper.scale(entity);

        Vec3 from = NapalmBurstMagic.hand(entity, 1.0F);
        Vec3 look = entity.getLookAngle();
        Vec3 targetAt = from.add(look.scale(cfg.radianceRange * scale));
        // The beam stops at the first block it hits.
        BlockHitResult block = level.clip(new ClipContext(from, targetAt, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        // When no block is hit, the beam runs its full length of radianceRange times scale.
        Vec3 beamEnd = block.getType() == HitResult.Type.MISS ? targetAt : block.getLocation();
        double half = cfg.radianceRadius * scale;
        // The broad query box spans the whole segment, padded by half plus 1. The exact test then
        // inflates each foe's box by half, so radianceRadius 1.0 at scale 2 hits anything within 2
        // blocks of the line.
        for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, beamEnd).inflate(half + 1.0), e -> ArkHelper.hostile(entity, e))) {
            AABB box = foe.getBoundingBox().inflate(half);
            // The containment check catches a foe whose padded box already encloses the hand
            // position.
            if (box.contains(from) || box.clip(from, beamEnd).isPresent()) {
                ArkHelper.smite(this, instance, entity, foe, cfg.radianceDamage, mode);
            }
        }
        entity.swing(InteractionHand.MAIN_HAND, true);
        ArkHelper.fx(level, from, new ArkFxPacket(1, entity.getId(), from, beamEnd, BEAM_LIFE, scale,
                level.getRandom().nextLong()));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 1.8F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.6F, 1.9F);
        // The cooldown is set after every paid release, even when no foe was hit.
        instance.setCoolDown(cfg.radianceCooldown, mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }
}
