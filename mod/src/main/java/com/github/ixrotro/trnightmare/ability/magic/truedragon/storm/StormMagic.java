package com.github.ixrotro.trnightmare.ability.magic.truedragon.storm;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.network.play2client.StormFxPacket;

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
 * Base for the storm spells: learnable by anyone holding the storm blessing.
 *
 * Also hosts the shared damage source, target rules, client-FX broadcaster and block grief
 * helpers every storm spell reuses.
 */
public class StormMagic extends Magic {

    /** Storm FX is sent to players within this range of the effect's midpoint. */
    private static final double FX_RANGE = 160.0;

    public StormMagic() {
        super(Magic.MagicType.MISC);
    }

    /** Learnable by anyone holding the storm blessing. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The only learn rule: the entity holds the blessing with the key "storm_blessing".
        return TrueDragonBlessingsTag.has(entity, "storm_blessing");
    }

    /** Tensura damage source carrying the casting ability instance and mode. */
    protected static DamageSource stormSource(
            LivingEntity owner, ResourceKey<DamageType> type,
            ManasSkillInstance instance, int mode) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(owner.level(), type, owner);
        // A source of any other type is returned without the ability instance and mode attached.
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
        }
        return source;
    }

    /** Who the storm may hit: never the caster, the dead, spectators, or allies. */
    protected static boolean valid(LivingEntity owner, LivingEntity target) {
        // Alliance is checked from the target's side, through target.isAlliedTo(owner).
        return target != owner && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(owner);
    }

    /** Client FX: broadcast to every player near the midpoint of the effect. */
    protected static void sendFx(ServerLevel level, int kind, Vec3 start, Vec3 end, long seed) {
        // The range is measured from the midpoint, e.g. a smite from y 96 down to y 64 centres at
        // y 80; players near only one end of a long beam may get no FX.
        Vec3 mid = start.add(end).scale(0.5);
        PacketDistributor.sendToPlayersNear(level, null, mid.x, mid.y, mid.z, FX_RANGE,
                new StormFxPacket(kind, start, end, seed));
    }

    /** Light storm grief: fragile blocks break, sand turns to tinted glass (red stained glass
     *  when crimson), stone turns to blackstone (cobblestone when crimson) half the time, soil
     *  coarsens — and the block above may catch fire. */
    protected static void scorch(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, boolean crimson) {
        // Air is never changed or ignited.
        if (state.isAir()) return;
        if (TrueDragonGrief.isFragile(state)) {
            ctx.destroy(pos);
            // Fire goes into the freed position itself, only when crimson, and then stops.
            if (crimson && ctx.chance(0.5)) TrueDragonGrief.ignite(ctx, pos);
            return;
        }
        // Sand and stone return early, so they never get the ignition roll below.
        if (state.is(BlockTags.SAND)) {
            ctx.set(pos, crimson ? Blocks.RED_STAINED_GLASS.defaultBlockState() : Blocks.TINTED_GLASS.defaultBlockState());
            return;
        }
        if (TrueDragonGrief.isStone(state)) {
            // Half of the stone blocks are left unchanged.
            if (ctx.chance(0.5)) {
                ctx.set(pos, crimson ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState());
            }
            return;
        }
        // Converted soil falls through to the ignition roll below.
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM) || state.is(Blocks.DIRT)) {
            ctx.set(pos, Blocks.COARSE_DIRT.defaultBlockState());
        }
        // Ignite above by chance: higher if the block burns, lower if it merely has a solid top.
        BlockState now = ctx.level.getBlockState(pos);
        // The state is re-read after conversion. Flammable blocks ignite above at 60% (crimson) or
        // 35%; a merely solid top ignites at 20% or 8%.
        if (now.isFlammable(ctx.level, pos, Direction.UP)
                ? ctx.chance(crimson ? 0.6 : 0.35)
                : TrueDragonGrief.solidTop(ctx.level, pos, now) && ctx.chance(crimson ? 0.2 : 0.08)) {
            TrueDragonGrief.ignite(ctx, pos.above());
        }
    }

    /** Heavy storm grief: within the core power, dry blocks that break easily are destroyed;
     *  everything else gets scorched. */
    protected static void blast(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state,
                                float power, float core, boolean crimson) {
        if (state.isAir()) return;
        // Inside the core, e.g. power ≥ 0.3 for the beam impact, blocks with no fluid and destroy
        // speed up to 4 break outright.
        if (power >= core && state.getFluidState().isEmpty() && state.getDestroySpeed(ctx.level, pos) <= 4.0F) {
            ctx.destroy(pos);
            return;
        }
        // Outside the core, and for wet or harder blocks, the light scorch rules apply.
        scorch(ctx, pos, state, crimson);
    }
}
