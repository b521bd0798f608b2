package com.github.ixrotro.trnightmare.ability.magic.misc;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.EarthGolemEntity;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCoreTier;
import com.github.ixrotro.trnightmare.registry.GolemancyRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Animate Earth — cast while looking at the ground: an Earth Golem stands
 * up from the solid ground under the cursor, facing the caster. Raising
 * more golems than the configured cap crumbles existing ones.
 */
public class AnimateEarthMagic extends AbstractGolemancyMagic {

    /** Search radius around the caster for their existing golems. */
    private static final double SEARCH_RADIUS = 128D;

    public AnimateEarthMagic() {
        super("animate_earth");
    }

    private static GolemancyConfig cfg() {
        return GolemancyConfig.get();
    }

    @Override
    protected int castSeconds() {
        return cfg().animateEarthCastSeconds;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().animateEarthCooldownSeconds;
    }

    @Override
    protected double cost(final LivingEntity entity) {
        return cfg().animateEarthCost;
    }

    /** Ground spot around the cursor, or null — shared by problem/perform re-checks. */
    @Nullable
    private BlockPos spot(final ServerLevel level, final LivingEntity entity) {
        // Sink down to the first sturdy block (up to 3 steps), then
        // verify the golem's bounding box fits there.
        BlockPos feet = GolemCommands.lookedAtGround(entity, Math.max(2D, cfg().animateEarthRange));
        // Sinks at most 3 blocks. For example, a cursor spot 2 blocks above a floor drops 2 and
        // stops on the floor.
        for (int i = 0; i < 3; i++) {
            final BlockPos below = feet.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) break;
            feet = below;
        }
        // After 3 steps with still no sturdy top face underneath, there is no valid spot.
        if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) {
            return null;
        }
        // The golem's box is centred on the block and checked for collisions at its standing
        // height.
        final AABB box = GolemancyRegistry.EARTH_GOLEM.get().getDimensions()
                .makeBoundingBox(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
        return level.noCollision(box) ? feet : null;
    }

    @Override
    @Nullable
    protected String problem(final ServerLevel level, final LivingEntity entity, final ManasSkillInstance instance) {
        // The spot is recomputed on every check. perform looks it up again too, because the cursor
        // may have moved.
        return this.spot(level, entity) == null ? "no_ground" : null;
    }

    @Override
    @Nullable
    protected Component perform(final ServerLevel level, final LivingEntity entity, final ManasSkillInstance instance) {
        final BlockPos feet = this.spot(level, entity);
        if (feet == null) return null;

        // Make room under the cap: keep the `max - 1` golems with the most lifeLeft()
        final List<EarthGolemEntity> mine = level.getEntitiesOfClass(EarthGolemEntity.class,
                entity.getBoundingBox().inflate(SEARCH_RADIUS),
                g -> g.isAlive() && g.isOwnedBy(entity));
        // Sorted by lifeLeft(), highest first, so the golems with the least life left are the ones
        // crumbled.
        mine.sort(Comparator.comparingInt(EarthGolemEntity::lifeLeft).reversed());
        final int max = Math.max(1, cfg().animateEarthMax);
        // Crumbles every golem from index max - 1 onward, so the count stays at max once the new
        // golem is added. For example, max 3 with 5 golems crumbles indices 2 to 4. This runs
        // before the new golem is created or added.
        for (int i = max - 1; i < mine.size(); i++) {
            mine.get(i).crumble(level);
        }

        final EarthGolemEntity golem = GolemancyRegistry.EARTH_GOLEM.get().create(level);
        if (golem == null) return null;
        final BlockState ground = level.getBlockState(feet.below());
        final double gx = feet.getX() + 0.5D;
        final double gz = feet.getZ() + 0.5D;
        // Turns the angle toward the caster into degrees (57.29... is 180/π). Subtracting 90
        // converts it to Minecraft yaw, so the golem faces the caster.
        final float yaw = (float) (Mth.atan2(entity.getZ() - gz, entity.getX() - gx) * 57.2957763671875) - 90F;
        golem.moveTo(gx, feet.getY(), gz, yaw, 0F);
        golem.setYHeadRot(yaw);
        golem.setYBodyRot(yaw);
        golem.assemble(entity, GolemCoreTier.byTier(1), EarthGolemEntity.variantFor(ground));
        if (!level.addFreshEntity(golem)) return null;

        // Level event 2001 is the vanilla block-break effect, shown here with the ground block's
        // state id.
        level.levelEvent(2001, feet.below(), Block.getId(ground));
        level.playSound(null, feet, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.NEUTRAL, 1.3F, 0.6F);
        // The message shows the life time in seconds, with a minimum of 1.
        return Component.translatable("trnightmare.magic.animate_earth.done",
                Math.max(1, cfg().animateEarthLifeSeconds));
    }
}
