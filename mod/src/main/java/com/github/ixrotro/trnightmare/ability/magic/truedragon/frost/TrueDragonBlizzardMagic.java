package com.github.ixrotro.trnightmare.ability.magic.truedragon.frost;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * True Dragon Blizzard.
 *
 * A held zone: hold to keep it active, release to end it. The radius grows from
 * {@code minRadius} to {@code maxRadius} over {@code rampTicks}. Every second, entities
 * inside are damaged with ice damage and chilled, and the terrain is frozen and covered
 * in snow more heavily as the ramp grows.
 *
 * The cost starts at
 * {@link NightmareTrueDragonMagicConfig.TrueDragonBlizzard#baseCost} and doubles every
 * {@link NightmareTrueDragonMagicConfig.TrueDragonBlizzard#doublingTicks} ticks held.
 * When the caster runs out of magicule the technique is cancelled; creative players
 * are exempt.
 */
public class TrueDragonBlizzardMagic extends FrostMagic {
    public static NightmareTrueDragonMagicConfig.TrueDragonBlizzard cfg() { return NightmareTrueDragonMagicConfig.get().Frost.TrueDragonBlizzard; }

    /**
     * No cast time, so the zone works from the first held tick.
     */
    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) { return cfg().baseCost; }

    /** Cost at the given hold time, doubling every {@code doublingTicks}; exponent capped at 40. */
    public static double costAt(int castingTick) {
        NightmareTrueDragonMagicConfig.TrueDragonBlizzard c = cfg();
        // Integer division makes the cost rise in steps. Example: base 100, doublingTicks 40, tick
        // 120 gives 100 * 2^3 = 800.
        return c.baseCost * Math.pow(2.0, Math.min(40, castingTick / c.doublingTicks));
    }

    /** Radius for the hold time, linear from the minimum to the maximum radius. */
    public static float radiusAt(int castingTick) {
        return net.minecraft.util.Mth.lerp(ramp(castingTick), cfg().minRadius, cfg().maxRadius);
    }

    /** 0 at the start of the hold, reaching 1 after {@code rampTicks}. */
    private static float ramp(int castingTick) {
        // Math.max keeps a rampTicks of 0 from dividing by zero. The result stays within 0 to 1.
        return net.minecraft.util.Mth.clamp((float) castingTick / Math.max(1, cfg().rampTicks), 0.0F, 1.0F);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castingTick, int mode) {
        if (entity.level().isClientSide()) return true;
        // Blocking is checked on every held tick, so the zone ends as soon as casting is blocked.
        if (isCastingBlocked(instance, entity)) return false;
        NightmareTrueDragonMagicConfig.TrueDragonBlizzard c = cfg();

        // Drain grows with the duration; end the technique when magicule runs out
        if (castingTick % c.doublingTicks == 0) {
            boolean infinite = entity instanceof Player p && p.isCreative();
            if (!infinite && EnergyHelper.isOutOfEnergy(entity, costAt(castingTick), 0.0)) {
                // Out of magicule: tell the caster and end the zone
                if (entity instanceof Player p)
                    p.displayClientMessage(Component.translatable("trnightmare.skill.true_dragon_blizzard.exhausted")
                            .withStyle(ChatFormatting.AQUA), true);
                entity.removeEffect(NightmareMobEffects.TRUE_DRAGON_BLIZZARD);
                return false;
            }
        }
        // Tick 0 is skipped, so mastery comes only from sustained holding.
        if (castingTick > 0 && castingTick % c.masteryIntervalTicks == 0) instance.addMasteryPoint(entity);

        // The zone lives as a short mob effect refreshed while held. The radius is the
        // effect's amplifier so the client can render its size.
        float radius = radiusAt(castingTick);
        // The amplifier carries the radius rounded up. Example: a radius of 7.2 is shown as 8.
        int shown = net.minecraft.util.Mth.ceil(radius);
        MobEffectInstance current = entity.getEffect(NightmareMobEffects.TRUE_DRAGON_BLIZZARD);
        // The effect is refreshed when it is missing, nearly expired or the wrong size. With a
        // 6-tick duration, it lapses shortly after holding stops.
        if (current == null || current.getDuration() < 3 || current.getAmplifier() != shown) {
            // Radius changed: drop the stale zone so the new size replaces it cleanly
            if (current != null && current.getAmplifier() != shown) entity.removeEffect(NightmareMobEffects.TRUE_DRAGON_BLIZZARD);
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.TRUE_DRAGON_BLIZZARD, 6, shown, true, false, false));
        }

        // Damage, freezing and sounds run once per second.
        if (castingTick % 20 == 0) {
            float damage = net.minecraft.util.Mth.lerp(ramp(castingTick), c.minDamage, c.maxDamage);
            // Damage everything caught in the zone, sparing the caster and allies
            AABB box = entity.getBoundingBox().inflate(radius, Math.min(radius, 12.0F), radius);
            double maxDistance = radius * radius;
            for (LivingEntity nearby : entity.level().getEntitiesOfClass(LivingEntity.class, box, target -> valid(entity, target))) {
                double dx = nearby.getX() - entity.getX(), dz = nearby.getZ() - entity.getZ();
                // Distance is compared squared and horizontally only, so height inside the box
                // doesn't matter.
                if (dx * dx + dz * dz > maxDistance) continue;
                nearby.invulnerableTime = 0;
                // Chill is applied only when the hurt call returns true.
                if (nearby.hurt(frostSource(entity, TensuraDamageTypes.ICE_ELEMENTAL, instance, mode), damage))
                    nearby.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CHILL), c.chillTicks, c.chillAmplifier), entity);
            }
            // Freeze the terrain across the zone, scattered down from the sky
            if (entity.level() instanceof ServerLevel level) {
                float ramp = ramp(castingTick);
                TrueDragonGrief.job(level, entity, instance,
                                (ctx, pos, state, v) -> permafrost(ctx, pos, state, v, ramp))
                        .skyScatter(entity.position(), radius, 20 + (int)(radius * 3.0F)).submit();
            }
            // Wind sounds rise in pitch and volume with the ramp
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.POWDER_SNOW_BREAK, SoundSource.PLAYERS, 1.5F, 0.5F + 0.3F * ramp(castingTick));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.4F + 0.6F * ramp(castingTick), 0.6F);
        }
        return true;
    }

    // Staged cold: fluids freeze first, existing ice hardens as the ramp grows, and
    // everything else gets snow whose depth grows with ramp and power.
    private static void permafrost(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, float v, float ramp) {
        // Deep freezing needs both a late ramp and a strong sample.
        boolean deep = ramp > 0.7F && v > 0.5F;
        // Water is read before freezing, because the freeze replaces the block.
        boolean water = state.is(Blocks.WATER);
        if (freezeFluid(ctx, pos, state, deep)) {
                // Spread the freeze to surface water within 2 blocks
                if (water) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    BlockPos n = pos.offset(x, 0, z);
                    BlockState near = ctx.level.getBlockState(n);
                    // Skips the center block and any water with water above it, so only surface
                    // water spreads the freeze.
                    if ((x != 0 || z != 0) && near.is(Blocks.WATER) && !ctx.level.getFluidState(n.above()).is(FluidTags.WATER))
                        freezeFluid(ctx, n, near, deep);
                }
                return;
        }
        // Ice hardens into packed ice, then blue ice
        if (state.is(Blocks.ICE)) {
            if (ramp > 0.6F && ctx.chance(0.25)) ctx.set(pos, Blocks.PACKED_ICE.defaultBlockState());
            return;
        }
        if (state.is(Blocks.PACKED_ICE)) {
            if (ramp >= 1.0F && v > 0.6F && ctx.chance(0.1)) ctx.set(pos, Blocks.BLUE_ICE.defaultBlockState());
            return;
        }
        // Snow stacks in place on snow and plants, otherwise on top of the block
        int maxLayers = 1 + (int)(ramp * (0.4F + 0.6F * v) * 6);
        if (state.is(Blocks.SNOW) || TrueDragonGrief.isPlant(state)) snowOn(ctx, pos, maxLayers);
        else snowOn(ctx, pos.above(), maxLayers);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castingTick, int keyNumber, int mode) {
        // Cancelling the hold ends the zone
        if (!entity.level().isClientSide()) entity.removeEffect(NightmareMobEffects.TRUE_DRAGON_BLIZZARD);
    }
}
