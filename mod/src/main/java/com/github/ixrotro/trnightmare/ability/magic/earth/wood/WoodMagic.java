package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/** Shared helpers for all wood magic: hostility, damage, placement, energy and push helpers every
 *  wood spell calls into. */
public final class WoodMagic {

    /**
     * Static helpers only; never instantiated.
     */
    private WoodMagic() {}

    public static boolean ally(LivingEntity caster, LivingEntity other) {
        return ExplosionBlasts.ally(caster, other);
    }

    public static boolean enemy(LivingEntity caster, LivingEntity other) {
        return ExplosionBlasts.enemy(caster, other);
    }

    public static boolean hurt(LivingEntity target, DamageSource source, float damage) {
        return SplitMagicDamage.hurt(target, source, damage, true);
    }

    public static boolean isBoss(LivingEntity entity) {
        return entity.getType().is(Tags.EntityTypes.BOSSES) || entity instanceof EnderDragon
                || entity instanceof WitherBoss;
    }

    public static boolean immovable(LivingEntity entity) {
        return entity.getType().is(TensuraEntityTags.NO_FORCED_MOVE);
    }

    public static void fx(ServerLevel level, Vec3 at, WoodMagicFxPacket packet) {
        WoodMagicFxPacket.send(level, at, packet);
    }

    public static void end(ServerLevel level, Vec3 at, long seed) {
        fx(level, at, new WoodMagicFxPacket(14, -1, -1, at, at, 0, 0.0F, seed));
    }

    /** Launches the target upward, scaled by its knockback resistance. */
    public static void knockUp(LivingEntity target, double strength) {
        // No-op for non-positive strength, dead targets and entities tagged as immune to forced
        // movement.
        if (strength <= 0.0 || !target.isAlive() || immovable(target)) return;
        // Upward strength scales by one minus knockback resistance, floored at 0: resistance 0.4
        // with strength 1.0 gives 0.6 upward. Full resistance makes the factor 0, so the next line
        // returns.
        double resist = Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (resist <= 0.0) return;
        Vec3 v = target.getDeltaMovement();
        // Horizontal speed is cut to 30%. Max keeps any stronger upward motion the target already
        // has.
        target.setDeltaMovement(v.x * 0.3, Math.max(v.y, strength * resist), v.z * 0.3);
        // Flags the new velocity to be synced to the client; without it, players would not see the
        // launch.
        target.hurtMarked = true;
    }

    public static void push(LivingEntity target, Vec3 from, double strength) {
        ExplosionBlasts.push(target, from, strength);
    }

    /** The caster's look-at entity within {@code range}, else a mob caster's current target that sits
     *  within {@code range}. Filtered to enemies. */
    @Nullable
    public static LivingEntity aimTarget(LivingEntity caster, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster, range,
                1.5, true, true, true);
        // The mob's own target is used only when nothing is under the caster's look, and only
        // within range.
        if (target == null && caster instanceof Mob mob && mob.getTarget() != null
                && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        // A non-enemy under the look gives null; the mob target is not tried in that case.
        return (target == null || enemy(caster, target)) ? target : null;
    }

    /** Aimed point for a ground-AoE: the targeted enemy, else where the caster is looking, in both
     *  cases dropped onto the terrain. */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
        LivingEntity target = aimTarget(caster, range);
        Vec3 point;
        if (target != null) {
            point = target.position();
        } else {
            Vec3 eye = caster.getEyePosition();
            Vec3 reach = eye.add(caster.getLookAngle().scale(range));
            BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(eye, reach,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
            // On a miss the full-range endpoint is used, possibly in mid-air; groundY below drops
            // it to terrain.
            point = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
        }
        // The +0.5 moves a point resting on a block top into the cell above it. The search reaches
        // 12 blocks below.
        return new Vec3(point.x, groundY(level, point.x, point.y + 0.5, point.z, 12), point.z);
    }

    /** Top of the first solid collider with free space above it at a column, searching downward from
     *  {@code nearY + 4}; {@code depth} bounds the search below {@code nearY}. Falls back to
     *  {@code nearY - 0.5} only when nothing solid is in range. */
    public static double groundY(Level level, double x, double nearY, double z, int depth) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int base = Mth.floor(nearY);
        // Scans from base+4 down to base-depth inclusive. With nearY 64.5 and depth 12, cells y=68
        // down to y=52 are checked.
        for (int dy = 4; dy >= -depth; dy--) {
            pos.set(bx, base + dy, bz);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            above.set(bx, base + dy + 1, bz);
            // A solid cell with a collider directly above it is skipped, so the point never lands
            // inside a wall or under a ceiling.
            if (level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                // Adds the collider's top, not a full block: a bottom slab at y=63 gives 63.5.
                return pos.getY() + shape.max(Direction.Axis.Y);
            }
        }
        return nearY - 0.5;
    }

    public static double magicules(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Entities without existence storage count as having 0, so drain takes nothing from them.
        return existence == null ? 0.0 : existence.getMagicule();
    }

    /** Drains a fraction of the target's magicules and returns how much was actually taken. Honors the
     *  target's drain immunity; returns 0 when the drain did not go through. */
    public static double drain(LivingEntity target, LivingEntity drainer, double fraction) {
        if (fraction <= 0.0 || !target.isAlive()) return 0.0;
        double amount = magicules(target) * fraction;
        // Amounts of 0.001 or less are skipped without calling the energy helper.
        if (amount <= 0.001) return 0.0;
        // Returns the requested amount when drainEnergy reports success, otherwise 0.
        return EnergyHelper.hasEnergyDrainImmunity(target, drainer)
                ? 0.0
                : EnergyHelper.drainEnergy(target, drainer, amount, false,
                        EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE) ? amount : 0.0;
    }

    /** Grants magicules to an entity as a normal gain. */
    public static void give(LivingEntity entity, double amount) {
        if (amount > 0.0) {
            EnergyHelper.gainMagicule(entity, amount, EnergyHelper.GainType.NORMAL);
        }
    }

    /** Earth elemental damage source; the owner defaults to the direct entity. */
    public static DamageSource earthSource(Level level, Entity direct, @Nullable Entity owner) {
        // With no owner, the direct entity is also the owner.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(TensuraDamageTypes.EARTH_ELEMENTAL), direct, owner == null ? direct : owner);
    }
}
