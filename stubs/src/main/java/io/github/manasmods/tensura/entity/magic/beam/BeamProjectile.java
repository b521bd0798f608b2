// Stand-in for Tensura's BeamProjectile: a lasting beam from its owner towards a target point.
package io.github.manasmods.tensura.entity.magic.beam;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class BeamProjectile extends TensuraProjectile {
    /** Colour layers of the beam and their widths, innermost first. */
    protected final java.util.Map<java.awt.Color, Float> beamColorAndSize = new java.util.LinkedHashMap<>();

    public BeamProjectile(EntityType<? extends BeamProjectile> type, Level level) { super(type, level); }

    /** Spawns a beam of {@code type} at {@code pos} owned by {@code owner}; the pairs are (aura, magicule) costs. */
    public static <T extends BeamProjectile> @Nullable T spawnLastingBeam(EntityType<T> type, double damage, double secondaryDamage, double explosionRadius, int life, double range, double size,
                                                                          Vec3 pos, LivingEntity owner, ManasSkillInstance instance, int mode,
                                                                          Pair<Double, Double> cost, Pair<Double, Double> heldCost, int castTime) {
        T beam = type.create(owner.level());
        if (beam == null) return null;
        beam.setOwner(owner);
        beam.setSkill(instance);
        beam.setMode(mode);
        beam.setDamage((float) damage);
        beam.setSecondaryDamage((float) secondaryDamage);
        beam.setExplosionRadius((float) explosionRadius);
        beam.setLife(life);
        beam.setRange((float) range);
        beam.setSize((float) size);
        beam.setApCost(cost.getFirst());
        beam.setMpCost(cost.getSecond());
        beam.setFollowingOwner(true);
        beam.setPos(pos.x, pos.y, pos.z);
        Vec3 end = owner.getEyePosition().add(owner.getLookAngle().scale(range));
        beam.setTargetPos(end.x, end.y, end.z);
        owner.level().addFreshEntity(beam);
        return beam;
    }

    public static <T extends BeamProjectile> @Nullable T spawnLastingBeam(EntityType<T> type, double damage, double secondaryDamage, int life, double range, double size, Vec3 pos,
                                                                          LivingEntity owner, ManasSkillInstance instance, int mode, Pair<Double, Double> cost, Pair<Double, Double> heldCost, int castTime) {
        return spawnLastingBeam(type, damage, secondaryDamage, 0.0, life, range, size, pos, owner, instance, mode, cost, heldCost, castTime);
    }

    public static <T extends BeamProjectile> @Nullable T spawnLastingBeam(EntityType<T> type, double damage, double size, double range, LivingEntity owner, ManasSkillInstance instance,
                                                                          int mode, Pair<Double, Double> cost, Pair<Double, Double> heldCost, int castTime) {
        return spawnLastingBeam(type, damage, 0.0, 0.0, 20, range, size, owner.getEyePosition(), owner, instance, mode, cost, heldCost, castTime);
    }

    /** Moves the beam to its owner's eyes, facing where the owner looks. */
    public void updateAngle(Entity owner) {
        setPos(owner.getX(), owner.getEyeY() - 0.2, owner.getZ());
        setYRot(owner.getYRot());
        setXRot(owner.getXRot());
    }

    public @Nullable Vec3 getFollowPos() { return getOwner() == null ? null : getOwner().getEyePosition(); }
    protected void handleBlockInteraction() {}

    /** Each tick a following beam moves with its owner's look, and where it meets a block it works on the blocks there. */
    @Override public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (followingOwner && getOwner() != null) updateAngle(getOwner());
        if (clipBlock().getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) handleBlockInteraction();
    }

    /** Where the beam meets the first block along its look (towards its target point when it follows no owner), within its range. */
    protected Vec3 collidePoint() { return clipBlock().getLocation(); }
    private net.minecraft.world.phys.BlockHitResult clipBlock() {
        Vec3 from = position(), look = followingOwner || targetPos == null ? getLookAngle() : targetPos.subtract(from).normalize(), to = from.add(look.scale(range));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
    public double getCollideX() { return collidePoint().x; }
    public double getCollideY() { return collidePoint().y; }
    public double getCollideZ() { return collidePoint().z; }
    /** An explosion of the beam's explosion radius at the point, breaking blocks when griefing is allowed. */
    protected void explosion(double x, double y, double z) {
        level().explode(this, x, y, z, explosionRadius, shouldGrief() ? net.minecraft.world.level.Level.ExplosionInteraction.MOB : net.minecraft.world.level.Level.ExplosionInteraction.NONE);
    }
    /** Sets fire to the air blocks around {@code pos}. */
    protected void placeFires(BlockPos pos) {
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos side = pos.relative(d);
            if (level().getBlockState(side).isAir()) level().setBlockAndUpdate(side, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState());
        }
    }
    protected void interactBlocks(BlockPos pos) {}
    public void startParticles(Vec3 pos) {}
    public void rayParticles(Vec3 pos, int count) {}
}
