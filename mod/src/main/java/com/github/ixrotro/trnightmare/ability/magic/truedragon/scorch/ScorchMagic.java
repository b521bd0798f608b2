/*
 * Shared base for the Scorch magics. It grants learning by the scorch blessing tag, builds
 * caster-attributed damage sources that carry the casting ability instance and mode, filters
 * targets, and sends effect packets. sear is the shared block conversion for scorched surfaces,
 * used inside TrueDragonGrief job callbacks such as CardinalCageMagic's pit fallback.
 */
package com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.network.play2client.ScorchFxPacket;
import com.github.ixrotro.trnightmare.util.SkillMagmaMeltHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Common base for the Scorch magics.
 */
public class ScorchMagic extends Magic {
    /**
     * Effect packet range for sendFx, separate from the cage's own range.
     */
    private static final double FX_RANGE = 128.0;

    public ScorchMagic() {
        super(MagicType.MISC);
    }

    /**
     * Only the blessing tag decides here; subclasses such as CardinalCageMagic add their own
     * conditions on top with &&.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Requires the Scorch blessing.
        return TrueDragonBlessingsTag.has(entity, "scorch_blessing");
    }

    /** Damage attributed to the caster and tagged with the casting ability instance and mode. */
    protected static DamageSource scorchSource(LivingEntity owner, ResourceKey<DamageType> type,
            ManasSkillInstance instance, int mode) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(owner.level(), type, owner);
        // A source of any other class is returned without the ability instance and mode.
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
        }
        return source;
    }

    protected static boolean valid(LivingEntity owner, LivingEntity target) {
        // Excludes the caster, dead entities, spectators and anything allied to the caster.
        return target != owner && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(owner);
    }

    /** Sends an effect packet to players near the position. */
    protected static void sendFx(ServerLevel level, int kind, Vec3 pos, float size, long seed) {
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, FX_RANGE,
                new ScorchFxPacket(kind, pos, size, seed));
    }

    /**
     * Shared block conversion for scorched surfaces.
     *
     * {@code meltChance} is the chance that a meltable block turns to magma; with
     * {@code toLava}, existing magma turns to lava instead.
     */
    protected static void sear(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state,
            float power, double meltChance, boolean toLava) {
        // Branches are checked in order and the first match wins, so snow, ice, water, fragile
        // blocks and sand never reach the melt check.
        if (state.isAir()) return;
        if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) ctx.destroy(pos);
        else if (state.is(Blocks.ICE)) ctx.set(pos, Blocks.WATER.defaultBlockState());
        else if (state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)) ctx.set(pos, Blocks.ICE.defaultBlockState());
        else if (state.is(Blocks.WATER)) {
            // Water is removed with chance 0.25 + 0.5 * power; power 1 gives 0.75.
            if (ctx.chance(0.25 + 0.5 * power)) ctx.destroy(pos);
        } else if (TrueDragonGrief.isFragile(state)) {
            ctx.destroy(pos);
            if (ctx.chance(0.5)) TrueDragonGrief.ignite(ctx, pos);
        } else if (state.is(BlockTags.SAND)) {
            // Sand turns to glass with chance 0.15 + 0.25 * power; power 0.4 gives 0.25.
            if (ctx.chance(0.15 + 0.25 * power)) ctx.set(pos, Blocks.GLASS.defaultBlockState());
        } else if (SkillMagmaMeltHelper.canMelt(ctx.level, pos, state) && ctx.chance(meltChance)) {
            if (state.is(Blocks.MAGMA_BLOCK)) {
                // Existing magma turns to lava only when toLava is set; otherwise it stays magma.
                if (toLava) ctx.set(pos, Blocks.LAVA.defaultBlockState());
            } else {
                ctx.set(pos, Blocks.MAGMA_BLOCK.defaultBlockState());
            }
        } else {
            // Blocks that reach no branch above lose any plant on top, and flammable ones get fire
            // above them with chance 0.3.
            BlockState above = ctx.level.getBlockState(pos.above());
            if (TrueDragonGrief.isPlant(above)) ctx.destroy(pos.above());
            if (state.isFlammable(ctx.level, pos, Direction.UP) && ctx.chance(0.3)) TrueDragonGrief.ignite(ctx, pos.above());
        }
    }
}
