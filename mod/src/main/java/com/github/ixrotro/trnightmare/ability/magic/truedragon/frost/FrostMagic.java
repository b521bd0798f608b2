package com.github.ixrotro.trnightmare.ability.magic.truedragon.frost;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;

/**
 * Base of the frost branch of True Dragon magic, holding shared logic: damage source
 * building, target rules and block freezing.
 */
public class FrostMagic extends Magic {

    public FrostMagic() { super(MagicType.MISC); }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only entities with the frost blessing tag can learn these spells.
        return TrueDragonBlessingsTag.has(entity, "frost_blessing");
    }

    protected static DamageSource frostSource(LivingEntity owner, ResourceKey<DamageType> type, ManasSkillInstance instance, int mode) {
        DamageSource raw = TensuraDamageTypes.getEntityDamageSource(owner.level(), type, owner);
        // The ability instance and mode are attached only when the source is a Tensura source. Any
        // other source is returned unchanged.
        if (raw instanceof TensuraDamageSource source) {
            source.tensura$setAbilityInstance(instance);
            source.tensura$setAbilityMode(mode);
        }
        return raw;
    }

    protected static boolean valid(LivingEntity owner, LivingEntity target) {
        // Excludes the caster, dead entities, spectators and the caster's allies.
        return target != owner && target.isAlive() && !target.isSpectator() && !target.isAlliedTo(owner);
    }

    /**
     * Freezes a single fluid block.
     * Water: source -> ice, or packed ice when {@code hard}; flowing -> ice.
     * Lava: source -> obsidian, flow -> cobblestone. Fire is put out. Returns whether the
     * block changed.
     */
    protected static boolean freezeFluid(TrueDragonGrief.Ctx ctx, BlockPos pos, BlockState state, boolean hard) {
        // Source water is checked first. Flowing water always becomes plain ice, whatever the
        // value of hard.
        if (state.getFluidState().is(Fluids.WATER) && state.is(Blocks.WATER))
            return ctx.set(pos, hard ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.ICE.defaultBlockState());
        if (state.getFluidState().is(Fluids.FLOWING_WATER) && state.is(Blocks.WATER))
            return ctx.set(pos, Blocks.ICE.defaultBlockState());
        if (state.is(Blocks.LAVA))
            return ctx.set(pos, state.getFluidState().isSource() ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState());
        // Fire is removed rather than replaced. The result of the destroy call is returned.
        if (state.is(BlockTags.FIRE)) return ctx.destroy(pos);
        return false;
    }

    /**
     * Adds one snow layer (up to {@code maxLayers}) at {@code pos}, turning a full stack into
     * a snow block, or places a first layer on air or plants where snow can survive.
     */
    protected static void snowOn(TrueDragonGrief.Ctx ctx, BlockPos pos, int maxLayers) {
        BlockState state = ctx.level.getBlockState(pos);
        if (state.is(Blocks.SNOW)) {
            int layers = (Integer) state.getValue((Property) SnowLayerBlock.LAYERS);
            // A stack never grows past maxLayers or 8. Reaching 8 gives a full snow block.
            // Example: 7 layers with maxLayers 8 becomes a snow block.
            if (layers < Math.min(8, maxLayers))
                ctx.set(pos, layers + 1 >= 8 ? Blocks.SNOW_BLOCK.defaultBlockState() : state.setValue((Property) SnowLayerBlock.LAYERS, Integer.valueOf(layers + 1)));
        } else if (state.isAir() || TrueDragonGrief.isPlant(state)) {
            BlockState snow = Blocks.SNOW.defaultBlockState();
            // Snow is placed only where the block below can hold it.
            if (snow.canSurvive(ctx.level, pos)) ctx.set(pos, snow);
        }
    }
}
