/*
 * Digs a 3 by 3 tunnel ahead of the caster when a held cast is released, destroying each breakable
 * block on the way with drops. onRelease checks hold time, the server side and energy, then walks
 * the path one block step at a time and counts the blocks it removed. That count sets the extra
 * magicule taken afterwards, and mastery rises once per completed cast.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth;


import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Earth Tunnel: opens a 3x3 tunnel straight ahead through breakable blocks (32 blocks, 48 when mastered). Costs magicule per block removed.
 */
public class EarthTunnelMagic extends AspectualMagic {

    private static final int CAST_TIME = 20;
    private static final double BASE_COST = 500.0;
    private static final double COST_PER_BLOCK = 50.0;

    public EarthTunnelMagic() {
        super(AspectualMagic.AspectualType.EARTH);
    }

    public int getDefaultCastTime() {
        return CAST_TIME;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The reported cost is fixed; the per-block part is taken separately at the end of
        // onRelease.
        return BASE_COST;
    }

    /** Whether the block may be broken by this spell (not unbreakable, not a block entity). */
    protected static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        // A destroy speed below zero marks an unbreakable block such as bedrock, and any block
        // holding a block entity is skipped as well.
        return !state.isAir() && state.getDestroySpeed(level, pos) >= 0 && level.getBlockEntity(pos) == null;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < this.getCastingTime(instance, entity)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        Vec3 start = entity.getEyePosition();
        Vec3 dir = entity.getLookAngle().normalize();
        int length = instance.isMastered(entity) ? 48 : 32;
        // The vertical part of the look is kept only when steep (|y| above 0.7), so a shallow
        // glance digs level and a steep one digs up or down; for example look (0.6, 0.5, 0.62)
        // becomes about (0.70, 0, 0.72).
        Vec3 flat = new Vec3(dir.x, Math.abs(dir.y) > 0.7 ? dir.y : 0, dir.z).normalize();
        // Horizontal unit vector a quarter turn from the body yaw, giving the left and right
        // columns; it ignores pitch, so a steep shaft is still three wide across the caster's
        // sides.
        Vec3 side = Vec3.directionFromRotation(0.0F, entity.getYRot() + 90.0F);
        // One block above the feet, so the y offsets -1, 0 and 1 clear from feet level up to two
        // blocks above it.
        Vec3 origin = entity.position().add(0, 1, 0);
        int removed = 0;
        // Each step clears a 9-position cross-section, so 32 steps remove at most 288 blocks and
        // 48 at most 432; a position that rounds to an already cleared block reads as air and is
        // not counted again.
        for (int d = 1; d <= length; d++) {
            Vec3 p = origin.add(flat.scale(d));
            for (int s = -1; s <= 1; s++) {
                for (int y = -1; y <= 1; y++) {
                    BlockPos pos = BlockPos.containing(p.add(side.scale(s)).add(0, y, 0));
                    BlockState state = level.getBlockState(pos);
                    if (!breakable(level, pos, state)) continue;
                    level.destroyBlock(pos, true, entity);
                    removed++;
                }
            }
        }
        // The extra cost for the removed blocks is taken after digging.
        io.github.manasmods.tensura.storage.ep.IExistence ex = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
        // Taken straight from the stored magicule and floored at zero: 27 removed blocks cost 27 ×
        // 50 = 1350 more, and a caster with 1000 left ends at 0.
        if (ex != null) ex.setMagicule(Math.max(0, ex.getMagicule() - removed * COST_PER_BLOCK));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 1.5F, 0.8F);
        instance.addMasteryPoint(entity);
    }
}
