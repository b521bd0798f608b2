package com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.network.play2client.EarthstarFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Earthstar Blessing magic: a non-instant Misc magic learnable only with the Earthstar blessing.
 * Hosts the shared helpers for the Earthstar skills: damage sources, target checks, ground lookup,
 * the Chant effect, FX broadcasting and block compression / shattering (see {@link TrueDragonGrief}).
 */
public class EarthstarMagic extends Magic {

    /**
     * Added to the Chant effect's amplifier when chanting in meteor mode; the rest of the amplifier
     * is the elapsed cast time in seconds.
     */
    public static final int CHANT_METEOR_FLAG = 100;

    /** Broadcast range for the server-authored Earthstar VFX/SFX (see {@code EarthstarFxPacket}). */
    private static final double FX_RANGE = 192.0;

    public EarthstarMagic() {
        super(MagicType.MISC);
    }


    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return TrueDragonBlessingsTag.has(entity, "earthstar_blessing");
    }

    @Override
    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    // ---- Shared helpers

    /**
     * A damage source of type {@code key} from {@code source}; if it is a {@link TensuraDamageSource},
     * {@code instance} and {@code mode} are assigned to it as the ability.
     */
    public static DamageSource earthSource(LivingEntity source, ResourceKey<DamageType> key,
                                           ManasSkillInstance instance, int mode) {
        DamageSource raw = TensuraDamageTypes.getEntityDamageSource(source.level(), key, source);
        if (raw instanceof TensuraDamageSource tensuraSource) {
            // The ability instance and mode are only attached to a TensuraDamageSource; any other
            // source is returned unchanged.
            tensuraSource.tensura$setAbilityInstance(instance);
            tensuraSource.tensura$setAbilityMode(mode);
        }
        return raw;
    }

    /** A not-self, not-ally living entity an area effect may hurt. */
    protected static boolean valid(LivingEntity source, LivingEntity target) {
        // Excludes the caster, dead entities, spectators and anything allied to the caster.
        return target != source && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(source);
    }

    /** The surface up to 24 blocks under {@code point}, or {@code point} itself if none is hit. */
    public static Vec3 ground(ServerLevel level, Vec3 point) {
        // The ray starts half a block above the point, so a point lying on or just inside a
        // surface still hits it. Fluids are ignored, so water and lava are passed through.
        BlockHitResult hit = level.clip(new ClipContext(
                point.add(0, 0.5, 0), point.add(0, -24, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // On a miss the point comes back unchanged and may be in mid-air.
        return hit.getType() == HitResult.Type.MISS ? point : hit.getLocation();
    }

    /**
     * Keeps the Chant effect on {@code entity}, its amplifier encoding the meteor mode and the
     * elapsed cast seconds; a changed amplifier replaces the effect.
     */
    protected static void chant(LivingEntity entity, boolean isInverse, int duration) {
        // The duration is in ticks and integer division drops the remainder. For example, meteor
        // mode at 65 ticks gives 100 + 3 = 103.
        int ampl = (isInverse ? CHANT_METEOR_FLAG : 0) + (duration / 20);
        MobEffectInstance existing = entity.getEffect(NightmareMobEffects.EARTHSTAR_CHANT);
        // The effect lasts 6 ticks and is only re-added once 2 or fewer remain, or when the
        // amplifier differs.
        if (existing != null && existing.getDuration() >= 3 && existing.getAmplifier() == ampl) return;
        // Removing first lets a lower amplifier take effect. Adding it over a higher existing one
        // would not replace that one.
        if (existing != null && existing.getAmplifier() != ampl) entity.removeEffect(NightmareMobEffects.EARTHSTAR_CHANT);
        // Ambient, with no particles and no icon.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.EARTHSTAR_CHANT, 6, ampl, true, false, false));
    }

    /** Broadcast an Earthstar VFX/SFX to every player within {@link #FX_RANGE} of its end point. */
    protected static void send(ServerLevel level, EarthstarFxPacket packet) {
        Vec3 end = packet.end();
        // A null player means no one near the end point is excluded, the caster included.
        PacketDistributor.sendToPlayersNear(level, null, end.x, end.y, end.z, FX_RANGE, packet);
    }

    /**
     * Compress blocks: fragile blocks above and at {@code pos} are destroyed; otherwise, with odds
     * rising with {@code hardness}, stone becomes deepslate, soil packed mud, sand sandstone, snow ice
     * and so on.
     */
    protected static void compress(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState mouth, float hardness) {
        BlockPos above = pos.above();
        BlockState overhead = ctx.level.getBlockState(above);
        // The block overhead is checked before the odds roll, so fragile blocks above are always
        // destroyed.
        if (TrueDragonGrief.isFragile(overhead)) ctx.destroy(above);
        // A fragile block at pos is destroyed and never converted.
        if (TrueDragonGrief.isFragile(mouth)) {
            ctx.destroy(pos);
            return;
        }
        // Odds grow with hardness: 0 gives 25%, 0.5 gives 50% and 1 gives 75%. Any hardness of 1.5
        // or more always succeeds.
        if (!ctx.chance(0.25 + 0.5 * hardness)) return;
        BlockState out = null;
        if (mouth.is(Blocks.STONE) || mouth.is(Blocks.ANDESITE) || mouth.is(Blocks.DIORITE) || mouth.is(Blocks.GRANITE)) {
            out = Blocks.DEEPSLATE.defaultBlockState();
        } else if (mouth.is(Blocks.COBBLESTONE) || mouth.is(Blocks.MOSSY_COBBLESTONE)) {
            out = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        } else if (mouth.is(Blocks.GRASS_BLOCK) || mouth.is(Blocks.DIRT) || mouth.is(Blocks.COARSE_DIRT)
                || mouth.is(Blocks.PODZOL) || mouth.is(Blocks.MYCELIUM) || mouth.is(Blocks.ROOTED_DIRT)
                || mouth.is(Blocks.MUD) || mouth.is(Blocks.DIRT_PATH) || mouth.is(Blocks.FARMLAND)) {
            out = Blocks.PACKED_MUD.defaultBlockState();
        } else if (mouth.is(Blocks.SAND)) {
            out = Blocks.SANDSTONE.defaultBlockState();
        } else if (mouth.is(Blocks.RED_SAND)) {
            out = Blocks.RED_SANDSTONE.defaultBlockState();
        } else if (mouth.is(Blocks.GRAVEL)) {
            out = Blocks.TUFF.defaultBlockState();
        } else if (mouth.is(Blocks.CLAY)) {
            out = Blocks.TERRACOTTA.defaultBlockState();
        } else if (mouth.is(Blocks.SNOW_BLOCK) || mouth.is(Blocks.POWDER_SNOW)) {
            out = Blocks.ICE.defaultBlockState();
        } else if (mouth.is(Blocks.ICE)) {
            out = Blocks.PACKED_ICE.defaultBlockState();
        } else if (mouth.is(Blocks.PACKED_ICE) && hardness > 0.6f) {
            out = Blocks.BLUE_ICE.defaultBlockState();
        } else if (mouth.is(Blocks.NETHERRACK)) {
            out = Blocks.BASALT.defaultBlockState();
        }
        // Blocks not listed above are left untouched even when the roll succeeds.
        if (out != null) ctx.set(pos, out);
    }

    /**
     * Shatter blocks: plants above may be destroyed; cobblestone becomes gravel, stone cobblestone,
     * soil coarse dirt and sandstone sand. When nothing changes, an earth block may be copied onto
     * the air above it.
     */
    protected static void shatter(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState mouth, float hardness) {
        BlockState above = ctx.level.getBlockState(pos.above());
        // The plant roll is separate from the 35% roll below, so plants may be cleared even when
        // the block itself stays.
        if (TrueDragonGrief.isPlant(above) && ctx.chance(0.4)) ctx.destroy(pos.above());
        if (!ctx.chance(0.35)) return;
        BlockState out = null;
        if (mouth.is(Blocks.COBBLESTONE) || mouth.is(Blocks.MOSSY_COBBLESTONE)) {
            out = Blocks.GRAVEL.defaultBlockState();
        } else if (mouth.is(Blocks.DEEPSLATE)) {
            out = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        } else if (TrueDragonGrief.isStone(mouth) && !mouth.is(BlockTags.BASE_STONE_NETHER)) {
            out = Blocks.COBBLESTONE.defaultBlockState();
        } else if (mouth.is(Blocks.GRASS_BLOCK) || mouth.is(Blocks.DIRT) || mouth.is(Blocks.PODZOL) || mouth.is(Blocks.MYCELIUM)) {
            out = Blocks.COARSE_DIRT.defaultBlockState();
        } else if (mouth.is(Blocks.SANDSTONE)) {
            out = Blocks.SAND.defaultBlockState();
        } else if (mouth.is(Blocks.RED_SANDSTONE)) {
            out = Blocks.RED_SAND.defaultBlockState();
        }
        // The copy upward only happens when no conversion applied. For an earth block under air
        // the overall chance is 0.35 × 0.15 ≈ 5%.
        if (out != null) ctx.set(pos, out);
        else if (TrueDragonGrief.isEarth(mouth) && above.isAir() && ctx.chance(0.15)) ctx.set(pos.above(), mouth);
    }
}
