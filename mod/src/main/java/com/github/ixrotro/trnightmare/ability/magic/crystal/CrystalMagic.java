package com.github.ixrotro.trnightmare.ability.magic.crystal;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareCrystalMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.CrystalMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Nightmare crystal magic — the server-side state and logic behind the
 * crystal spells:
 *
 * <ul>
 *   <li>Crystal Pillar — crystal walls raised in front of the caster
 *       that block projectiles and reflect light/holy magic;</li>
 *   <li>Prism Beam — a beam that pierces the first enemy in its line
 *       and then splits into a fan of beams;</li>
 *   <li>Crystal Prison — seals a target in a crystal shell and
 *       detonates the stored damage when the shell breaks or the
 *       prison expires;</li>
 *   <li>Crystal Shard Storm — a storm of crystal shards that
 *       repeatedly cuts enemies in its area, then explodes.</li>
 * </ul>
 *
 * <p>Every structure is timed by {@link ServerLevel#getGameTime()}.</p>
 */
public final class CrystalMagic {

    /**
     * Attribute-modifier id used for every crystal-prison speed and jump
     * modifier, so re-imprisoning a target replaces the modifier instead
     * of stacking it.
     */
    public static final ResourceLocation PRISON_ROOT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "crystal_prison_root");

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** The crystal pillars currently standing. Server thread only. */
    private static final List<Wall> WALLS = new ArrayList<>();
    /** Active crystal prisons, keyed by target UUID. */
    private static final Map<UUID, Prison> PRISONS = new HashMap<>();
    /** Active crystal shard storms. */
    private static final List<Storm> STORMS = new ArrayList<>();

    private CrystalMagic() {}

    /**
     * The config is read on every use, so changes apply to the next cast or tick.
     */
    private static NightmareCrystalMagicConfig cfg() {
        return NightmareCrystalMagicConfig.get();
    }

    // ================= shared plumbing =================

    /** A raised crystal pillar wall in front of the caster. */
    private record Wall(ServerLevel level, LivingEntity caster, Vec3 base, Vec3 normal, Vec3 side,
                        double half, double height, double thick, long until, long seed) {}

    /** A live crystal prison. */
    private static final class Prison {
        final ServerLevel level;
        final LivingEntity target;
        final DamageSource source;
        final Vec3 anchor;
        final boolean pinned;
        final float maxShell;
        final float damage;
        final long until;
        final long seed;
        float shell;
        boolean broken;

        Prison(ServerLevel level, LivingEntity target, DamageSource source, boolean pinned,
               float shell, float damage, long until, long seed) {
            this.level = level;
            this.target = target;
            this.source = source;
            // The anchor is the target's position at the moment of imprisonment, and hold pins the
            // target to it.
            this.anchor = target.position();
            this.pinned = pinned;
            this.maxShell = shell;
            this.shell = shell;
            this.damage = damage;
            this.until = until;
            this.seed = seed;
        }
    }

    /** A live crystal shard storm. */
    private static final class Storm {
        final ServerLevel level;
        final LivingEntity caster;
        final DamageSource source;
        final Vec3 center;
        final float damage;
        final float burstDamage;
        final long until;
        final long seed;
        long nextWave;
        /**
         * Cut counts per target, keyed by entity id.
         */
        final Map<Integer, Integer> hits = new HashMap<>();

        Storm(ServerLevel level, LivingEntity caster, DamageSource source, Vec3 center,
              float damage, float burstDamage, long until, long nextWave, long seed) {
            this.level = level;
            this.caster = caster;
            this.source = source;
            this.center = center;
            this.damage = damage;
            this.burstDamage = burstDamage;
            this.until = until;
            this.nextWave = nextWave;
            this.seed = seed;
        }
    }

    /** Broadcast one effect event around a point. */
    public static void fx(ServerLevel level, Vec3 at, CrystalMagicFxPacket packet) {
        CrystalMagicFxPacket.send(level, at, packet);
    }

    /** The floor under {@code at}, searching from {@code up} above to {@code down} below. */
    public static Vec3 ground(ServerLevel level, Vec3 at, double up, double down) {
        Vec3 top = at.add(0.0D, up, 0.0D);
        BlockHitResult hit = level.clip(new ClipContext(top, at.add(0.0D, -down, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // If no floor is found in the searched range, the original point is returned unchanged.
        return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
    }

    /**
     * The world point a spell should be centered on: the targeted
     * entity's position when the caster is looking at (or targeting)
     * one, otherwise the point along the look ray — either way dropped
     * onto the ground.
     */
    public static Vec3 aimPoint(ServerLevel level, LivingEntity caster, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.5D, true, true, true);
        if (target == null && caster instanceof Mob mob
                && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        if (target != null) {
            return ground(level, target.position(), 1.0D, 32.0D);
        }

        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().scale(range));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 at = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        return ground(level, at, 1.0D, 32.0D);
    }

    /**
     * The enemy a spell should be cast at: the targeted entity when the
     * caster is looking at (or targeting) one — falling back to a mob's
     * attack target within range — or {@code null} when no enemy is
     * targeted.
     */
    @Nullable
    public static LivingEntity aimedEnemy(LivingEntity caster, double range) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, range, 1.0D, true, true, true);
        if (target == null && caster instanceof Mob mob
                && mob.getTarget() != null && mob.distanceTo(mob.getTarget()) <= range) {
            target = mob.getTarget();
        }
        // A targeted entity that is not an enemy yields null.
        return target != null && ExplosionBlasts.enemy(caster, target) ? target : null;
    }

    /** Rodrigues rotation of {@code v} around the (unit) {@code axis}. */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        // The axis is normalized here anyway, so a non-unit axis still gives a pure rotation.
        Vec3 k = axis.normalize();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return v.scale(cos)
                .add(k.cross(v).scale(sin))
                .add(k.scale(k.dot(v) * (1.0D - cos)));
    }

    // ================= crystal pillars =================

    /** The horizontal unit vector ahead of the caster. */
    private static Vec3 facing(LivingEntity caster) {
        double yaw = Math.toRadians(caster.getYRot());
        // Minecraft yaw 0 faces +Z and yaw 90 faces -X.
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    /** Raise a crystal pillar wall out of the ground in front of the caster. */
    public static void raiseWall(ServerLevel level, LivingEntity caster, long seed) {
        NightmareCrystalMagicConfig.CrystalPillar cfg = cfg().CrystalPillar;

        Vec3 normal = facing(caster);
        // side is the normal turned 90° in the horizontal plane. It is a unit vector because the
        // normal is.
        Vec3 side = new Vec3(-normal.z, 0.0D, normal.x);
        // The wall sits at least 0.5 blocks ahead. The ground search runs 2 blocks up and 6 down,
        // and a miss leaves the point floating.
        Vec3 base = ground(level, caster.position().add(normal.scale(
                Math.max(0.5D, cfg.distance))), 2.0D, 6.0D);

        int ticks = Math.max(1, cfg.durationTicks);
        // Width and thickness are stored as halves. The minimums of 0.5 and 0.1 give at least 0.25
        // and 0.05.
        double half = Math.max(0.5D, cfg.width) * 0.5D;
        double height = Math.max(1.0D, cfg.height);
        double thick = Math.max(0.1D, cfg.thickness) * 0.5D;
        WALLS.add(new Wall(level, caster, base, normal, side, half, height, thick,
                level.getGameTime() + ticks, seed));

        fx(level, base, new CrystalMagicFxPacket(0, caster.getId(),
                -1, base, normal, ticks, (float) (half * 2.0D), (float) height, seed));
        level.playSound(null, base.x, base.y, base.z, SoundEvents.AMETHYST_BLOCK_PLACE,
                SoundSource.PLAYERS, 1.6F, 0.6F);
        level.playSound(null, base.x, base.y, base.z, SoundEvents.AMETHYST_CLUSTER_PLACE,
                SoundSource.PLAYERS, 1.4F, 0.8F);
    }

    /** Broad AABB of a wall's solid volume (for query culling). */
    private static AABB wallBox(Wall wall) {
        Vec3 a = wall.base.subtract(wall.side.scale(wall.half)).subtract(wall.normal.scale(wall.thick));
        Vec3 b = wall.base.add(wall.side.scale(wall.half)).add(wall.normal.scale(wall.thick))
                .add(0.0D, wall.height, 0.0D);
        return new AABB(a, b);
    }

    /**
     * Whether a projectile carries radiant (light/holy) energy and is
     * therefore reflected by crystal walls rather than blocked: a
     * non-beam TensuraProjectile whose element is LIGHT/HOLY, whose
     * damage type is light or holy, or whose skill is Holy Magic or
     * spiritual/aspectual magic of the light or holy element.
     */
    public static boolean radiant(Projectile projectile) {
        if (!(projectile instanceof TensuraProjectile proj) || projectile instanceof BeamProjectile) {
            return false;
        }
        Element element = proj.getElement();
        if (element == Element.LIGHT
                || element == Element.HOLY) {
            return true;
        }
        ResourceKey<DamageType> type = proj.getDamageType();
        if (TensuraDamageTypes.LIGHT_ELEMENTAL.equals(type) || TensuraDamageTypes.HOLY_DAMAGE.equals(type)) {
            return true;
        }
        ManasSkillInstance instance = proj.getSkill();
        if (instance == null) {
            return false;
        }
        ManasSkill skill = instance.getSkill();
        if (skill instanceof HolyMagic) {
            return true;
        }
        if (skill instanceof SpiritualMagic spiritual) {
            Element e = spiritual.getElemental();
            return e == Element.LIGHT
                    || e == Element.HOLY;
        }
        if (skill instanceof AspectualMagic aspectual) {
            Element e = aspectual.getAspectualType().getElement();
            return e == Element.LIGHT
                    || e == Element.HOLY;
        }
        return false;
    }

    /** Whether a projectile is something the walls may interact with at all. */
    private static boolean interceptable(Wall wall, Projectile projectile,
                                         NightmareCrystalMagicConfig.CrystalPillar cfg) {
        if (!projectile.isAlive() || projectile instanceof ShieldEntity
                || projectile instanceof FishingHook || projectile instanceof BeamProjectile
                || projectile.isPassenger() || projectile.isVehicle()) {
            return false;
        }
        boolean magic = projectile instanceof TensuraProjectile;
        // Spells need the block or reflect switch; plain projectiles
        // need the projectile switch.
        if (magic ? !(cfg.blockSpells || cfg.reflectLightAndHoly) : !cfg.blockProjectiles) {
            return false;
        }
        // Projectiles moving slower than 0.01 blocks per tick are ignored.
        if (projectile.getDeltaMovement().lengthSqr() < 1.0E-4D) {
            return false;
        }
        // Never intercept the caster's own or allied projectiles.
        Entity owner = projectile.getOwner();
        if (owner == null) {
            return true;
        }
        // Only living owners are checked for alliance. Any other owner that is not the caster
        // counts as hostile.
        return owner != wall.caster
                && (!(owner instanceof LivingEntity living)
                || !ExplosionBlasts.ally(wall.caster, living));
    }

    /**
     * Where a projectile crosses the wall's slab this tick, or
     * {@code null} when it never passes through the wall's rectangle.
     * The return value is the hit projected back onto the wall's plane
     * (lateral offset along the wall's {@code side} axis intact).
     * {@code pad} widens the slab and the rectangle.
     */
    @Nullable
    private static Vec3 crossing(Wall wall, Vec3 from, Vec3 to, double pad) {
        double d0 = from.subtract(wall.base).dot(wall.normal);
        double d1 = to.subtract(wall.base).dot(wall.normal);
        double slab = wall.thick + pad;

        Vec3 hit;
        if ((d0 > 0.0D) != (d1 > 0.0D)) {
            // The sign test above guarantees d0 and d1 differ, so the divisor is never zero. For
            // example, d0 = 2 and d1 = -1 give t = 2/3, two thirds of the way from the start to
            // the end point.
            double t = d0 / (d0 - d1);
            hit = from.add(to.subtract(from).scale(t));
        } else if (Math.abs(d1) <= slab) {
            hit = to;
        } else if (Math.abs(d0) <= slab) {
            hit = from;
        } else {
            return null;
        }

        Vec3 off = hit.subtract(wall.base);
        if (Math.abs(off.dot(wall.side)) > wall.half + pad || off.y < -pad || off.y > wall.height + pad) {
            return null;
        }
        return hit.subtract(wall.normal.scale(off.dot(wall.normal)));
    }

    /** Send a radiant projectile back off the wall, owned by the caster. */
    private static void reflect(Wall wall, Projectile projectile, Vec3 hit,
                                NightmareCrystalMagicConfig.CrystalPillar cfg) {
        Vec3 vel = projectile.getDeltaMovement();
        Vec3 in = vel.normalize();
        double towards = in.dot(wall.normal);
        // A shot moving along the normal came from the negative side, so it is sent back to that
        // side, and the reverse for the other direction.
        double sgn = towards > 0.0D ? -1.0D : 1.0D;

        Entity shooter = projectile.getOwner();
        // The spawn point clears the half thickness, half the projectile's width and a 0.35
        // margin. The re-shot projectile therefore starts outside the padded slab.
        Vec3 spawn = hit.add(wall.normal.scale(sgn * (wall.thick + projectile.getBbWidth() * 0.5D + 0.35D)));

        Vec3 out;
        // The bounce aims at the shooter only if the shooter is alive, in this level, within 96
        // blocks and on the spawn side of the plane.
        if (shooter != null && shooter.isAlive() && shooter.level() == wall.level
                && shooter.distanceToSqr(hit) < 96.0D * 96.0D
                && shooter.getBoundingBox().getCenter().subtract(spawn).dot(wall.normal) * sgn > 0.0D) {
            // Aim the bounce straight back at the shooter.
            out = shooter.getBoundingBox().getCenter().subtract(spawn).normalize();
        } else {
            // Shooter missing, too far or behind the wall: pure specular
            // reflection off the wall plane.
            out = in.subtract(wall.normal.scale(2.0D * towards)).normalize();
        }

        // The new speed has a floor of 0.4, and the multiplier has a floor of 0.1. For example, a
        // speed of 1.5 with a multiplier of 0.8 gives 1.2, while a speed of 0.2 with the same
        // multiplier is raised to 0.4.
        float speed = (float) Math.max(0.4D, vel.length() * Math.max(0.1D, cfg.reflectSpeedMultiplier));
        // Handing ownership to the caster means interceptable rejects the projectile on every
        // later tick. A reflected shot therefore cannot be reflected again or blocked by the same
        // caster's walls.
        projectile.setOwner(wall.caster);
        projectile.setPos(spawn.x, spawn.y, spawn.z);
        projectile.shoot(out.x, out.y, out.z, speed, 0.0F);
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        if (projectile instanceof TensuraProjectile proj) {
            proj.setAge(0);
        }

        long now = wall.level.getGameTime();
        fx(wall.level, hit, new CrystalMagicFxPacket(3, wall.caster.getId(), -1,
                hit, wall.normal, 0, 1.0F, 0.0F, wall.seed * 7L + now + projectile.getId()));
        wall.level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.4F, 1.8F);
        wall.level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.6F, 2.0F);
    }

    /** Shatter a projectile on the wall. */
    private static void block(Wall wall, Projectile projectile, Vec3 hit) {
        projectile.discard();
        long now = wall.level.getGameTime();
        fx(wall.level, hit, new CrystalMagicFxPacket(2, wall.caster.getId(), -1,
                hit, wall.normal, 0, 0.0F, 0.0F, wall.seed * 7L + now + projectile.getId()));
        wall.level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.PLAYERS, 1.2F, 1.2F);
    }

    /** Shove a target out of a wall it overlaps or has just passed through. */
    private static void repel(Wall wall, LivingEntity target,
                              NightmareCrystalMagicConfig.CrystalPillar cfg) {
        Vec3 pos = target.position();
        double hw = target.getBbWidth() * 0.5D;
        Vec3 off = pos.subtract(wall.base);
        if (Math.abs(off.dot(wall.side)) > wall.half + hw
                || target.getY() > wall.base.y + wall.height
                || target.getY() + target.getBbHeight() < wall.base.y - 0.5D) {
            return;
        }

        double reach = wall.thick + hw;
        double d = off.dot(wall.normal);
        Vec3 prev = new Vec3(target.xo, target.yo, target.zo);
        double dp = prev.subtract(wall.base).dot(wall.normal);
        boolean inside = Math.abs(d) < reach;
        // A fast target can cross the wall plane in a single tick —
        // detect the crossing from last tick's position so it is pushed
        // back instead of tunneling.
        boolean crossed = dp * d < 0.0D && Math.abs(dp) < reach + 4.0D;
        if (!inside && !crossed) {
            return;
        }

        // If the last position was at least half the reach from the plane, the target is ejected
        // to the side it came from. Otherwise it goes to the side it is on now, so a target
        // standing in the slab is not flipped across.
        double sgn = Math.abs(dp) >= reach * 0.5D ? Math.signum(dp) : (d >= 0.0D ? 1.0D : -1.0D);
        if (sgn == 0.0D) {
            sgn = 1.0D;
        }

        Vec3 v = target.getDeltaMovement();
        double vn = v.dot(wall.normal);
        // Immovable targets stay put; only their motion into the wall
        // is cancelled.
        if (WoodMagic.immovable(target)) {
            // vn * sgn < 0 means the target is moving toward the wall from its ejection side.
            if (vn * sgn < 0.0D) {
                target.setDeltaMovement(v.subtract(wall.normal.scale(vn)));
                target.hurtMarked = true;
            }
            return;
        }

        // Eject onto the wall's side the target entered from.
        Vec3 to = pos.add(wall.normal.scale(sgn * (reach + 0.02D) - d));
        if (target instanceof ServerPlayer player) {
            player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
        } else {
            target.teleportTo(to.x, to.y, to.z);
        }

        // Knockback resistance of 1 or more removes the push. Motion into the wall is still
        // cancelled.
        double resist = Math.max(0.0D, 1.0D - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        Vec3 impulse = wall.normal.scale(sgn * Math.max(0.0D, cfg.pushBack) * resist);
        target.setDeltaMovement(v.subtract(wall.normal.scale(vn)).add(impulse));
        target.hurtMarked = true;
    }

    private static void tickWalls(MinecraftServer server) {
        if (WALLS.isEmpty()) {
            return;
        }
        NightmareCrystalMagicConfig.CrystalPillar cfg = cfg().CrystalPillar;

        Iterator<Wall> it = WALLS.iterator();
        while (it.hasNext()) {
            Wall wall = it.next();
            // Only structures whose level belongs to the ticking server are advanced. The others
            // stay untouched in the list.
            if (wall.level.getServer() != server) {
                continue;
            }
            long now = wall.level.getGameTime();
            // An expired wall is removed before interception, so it blocks nothing on its last
            // tick.
            if (now >= wall.until) {
                it.remove();
                Vec3 mid = wall.base.add(0.0D, wall.height * 0.5D, 0.0D);
                fx(wall.level, mid, new CrystalMagicFxPacket(1, wall.caster.getId(), -1,
                        mid, wall.normal, 0, (float) (wall.half * 2.0D), (float) wall.height, wall.seed));
                wall.level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.AMETHYST_BLOCK_BREAK,
                        SoundSource.PLAYERS, 1.4F, 0.7F);
                continue;
            }

            AABB box = wallBox(wall);

            // Projectile interception: discard blocked / re-shoot
            // reflected projectiles, at most one fate per projectile.
            List<Projectile> shots = wall.level.getEntitiesOfClass(Projectile.class,
                    box.inflate(6.0D), p -> interceptable(wall, p, cfg));
            for (Projectile projectile : shots) {
                // The tested segment runs from last tick's position to where the projectile will
                // be next tick. A shot about to pass through the slab is caught before it moves,
                // not after.
                Vec3 prev = new Vec3(projectile.xo, projectile.yo, projectile.zo);
                Vec3 ahead = projectile.position().add(projectile.getDeltaMovement());
                // Account for the projectile's own size.
                Vec3 hit = crossing(wall, prev, ahead, projectile.getBbWidth() * 0.5D);
                if (hit == null) {
                    continue;
                }
                boolean spell = projectile instanceof TensuraProjectile;
                // Radiant magic is reflected only while the reflect switch
                // is on; otherwise it falls through to the block switch.
                if (cfg.reflectLightAndHoly && radiant(projectile)) {
                    reflect(wall, projectile, hit, cfg);
                } else if (spell ? cfg.blockSpells : cfg.blockProjectiles) {
                    block(wall, projectile, hit);
                }
            }

            // Enemies shoved out of the way.
            for (LivingEntity target : wall.level.getEntitiesOfClass(LivingEntity.class,
                    box.inflate(3.0D, 1.0D, 3.0D), e -> ExplosionBlasts.enemy(wall.caster, e))) {
                repel(wall, target, cfg);
            }
        }
    }

    // ================= prism beam =================

    /**
     * Fire the prism beam from the caster along the look direction.
     * The beam stops at terrain and hits the first enemy in its line,
     * then splits into a fan of beams that each hit the enemies along
     * their own line.
     */
    public static void firePrism(ServerLevel level, LivingEntity caster,
                                 DamageSource source, float damage, float splitDamage, long seed) {
        NightmareCrystalMagicConfig.PrismBeam cfg = cfg().PrismBeam;

        Vec3 eye = caster.getEyePosition();
        Vec3 dir = caster.getLookAngle().normalize();
        double range = Math.max(1.0D, cfg.range);
        double radius = Math.max(0.0D, cfg.beamRadius);

        // The beam is blocked by terrain.
        Vec3 reach = eye.add(dir.scale(range));
        BlockHitResult wallHit = level.clip(new ClipContext(eye, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 stop = wallHit.getType() != HitResult.Type.MISS ? wallHit.getLocation() : reach;

        // The first entity in the line takes the main hit.
        List<LivingEntity> line = along(level, caster, eye, stop, radius, null);
        LivingEntity first = line.isEmpty() ? null : line.get(0);
        Vec3 split;
        if (first != null) {
            // The split point is the first enemy's center projected onto the beam. It is clamped
            // between 0.5 blocks from the eye and the terrain stop, so it never lies behind the
            // caster or inside a wall.
            double dist = first.getBoundingBox().getCenter().subtract(eye).dot(dir);
            split = eye.add(dir.scale(Math.max(0.5D, Math.min(dist, eye.distanceTo(stop)))));
            SplitMagicDamage.hurt(first, source, damage, true);
            Vec3 at = first.getBoundingBox().getCenter();
            fx(level, at, new CrystalMagicFxPacket(6, caster.getId(),
                    first.getId(), at, dir, 0, 0.0F, 0.0F, seed));
        } else {
            // With no enemy and a terrain hit, the split is pulled back 0.3 so the fan starts in
            // front of the surface, not on it.
            split = wallHit.getType() != HitResult.Type.MISS ? stop.subtract(dir.scale(0.3D)) : stop;
        }

        // The main beam itself.
        Vec3 muzzle = eye.add(dir.scale(0.6D)).add(0.0D, -0.15D, 0.0D);
        fx(level, muzzle, new CrystalMagicFxPacket(4, caster.getId(), 0,
                muzzle, split, 0, 0.32F, 0.0F, seed));
        fx(level, split, new CrystalMagicFxPacket(5, caster.getId(), -1,
                split, dir, 0, 1.0F, 0.0F, seed));

        // The split: a fan of beams spread evenly around the look direction.
        int count = Math.max(1, cfg.splitCount);
        double step = Math.toRadians(cfg.splitAngle);
        Vec3 side = dir.cross(UP);
        // In this case dir × UP is near zero, and +X serves as the side vector. Straight up then
        // gives fanAxis = +Z.
        if (side.lengthSqr() < 1.0E-6D) { // looking straight up or down
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // fanAxis is perpendicular to both dir and the horizontal side vector. Rotating around it
        // spreads the beams sideways, in the plane of dir and side.
        Vec3 fanAxis = side.normalize().cross(dir).normalize();
        double splitRange = Math.max(1.0D, cfg.splitRange);

        for (int i = 0; i < count; i++) {
            // The angles are symmetric around dir. For example, three beams at 15° give -15°, 0°
            // and 15°. Four beams give -22.5°, -7.5°, 7.5° and 22.5°, with no centre beam.
            double angle = (i - (count - 1) * 0.5D) * step;
            Vec3 d = rotate(dir, fanAxis, angle).normalize();
            Vec3 far = split.add(d.scale(splitRange));
            BlockHitResult bh = level.clip(new ClipContext(split, far,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            Vec3 end = bh.getType() == HitResult.Type.MISS ? far : bh.getLocation();
            // The first enemy is skipped on every split beam. Any other enemy lying on several
            // split lines is hit once per line.
            for (LivingEntity target : along(level, caster, split, end, radius, first)) {
                SplitMagicDamage.hurt(target, source, splitDamage, true);
                Vec3 at = target.getBoundingBox().getCenter();
                fx(level, at, new CrystalMagicFxPacket(6, caster.getId(),
                        target.getId(), at, d, 0, i + 1.0F, 0.0F, seed + i + 1));
            }
            fx(level, split, new CrystalMagicFxPacket(4, caster.getId(), i + 1,
                    split, end, 0, 0.2F, 0.0F, seed + i + 1));
        }

        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.2F, 1.9F);
        level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.7F, 2.0F);
        level.playSound(null, split.x, split.y, split.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.PLAYERS, 1.2F, 1.4F);
    }

    /**
     * Enemies whose body overlaps the segment {@code from -> to}
     * (inflated by {@code radius}), ordered nearest-first.
     */
    private static List<LivingEntity> along(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to,
                                            double radius, @Nullable LivingEntity skip) {
        List<LivingEntity> found = new ArrayList<>();
        AABB sweep = new AABB(from, to).inflate(radius + 1.0D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e != skip && ExplosionBlasts.enemy(caster, e))) {
            AABB body = target.getBoundingBox().inflate(radius);
            // An entity whose inflated box already holds the start point counts as hit, as well as
            // those the segment clips.
            if (body.contains(from) || body.clip(from, to).isPresent()) {
                found.add(target);
            }
        }
        Vec3 dir = to.subtract(from);
        // The sort key is each center's projection on the segment, not straight-line distance. The
        // unnormalized direction does not change the order.
        found.sort(Comparator.comparingDouble(
                e -> e.getBoundingBox().getCenter().subtract(from).dot(dir)));
        return found;
    }

    // ================= crystal prison =================

    /** Overwrite (or clear, on a zero amount) one crystal-prison attribute modifier. */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Removing first makes the new amount replace the old modifier under the same id instead
        // of joining it.
        instance.removeModifier(PRISON_ROOT);
        if (amount != 0.0D) {
            // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount). An amount of -1 brings
            // speed and jump to zero, and immovableSlow 0.4 leaves 60% speed.
            instance.addTransientModifier(new AttributeModifier(PRISON_ROOT, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Drop every crystal-prison attribute modifier a target carries. */
    private static void unmodify(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(PRISON_ROOT);
        }
        AttributeInstance jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            jump.removeModifier(PRISON_ROOT);
        }
    }

    /**
     * Seal a target in a crystal prison: the crystal holds it in place
     * and stores the cast damage; when the shell breaks or the prison
     * expires the stored damage is dealt to the target. Bosses get at
     * most the boss duration. Recasting on an already imprisoned target
     * replaces the prison.
     */
    public static boolean imprison(ServerLevel level, LivingEntity caster, LivingEntity target,
                                   DamageSource source, float damage, long seed) {
        NightmareCrystalMagicConfig.CrystalPrison cfg = cfg().CrystalPrison;
        boolean boss = WoodMagic.isBoss(target);
        // For example, a boss duration of 40 with a normal duration of 100 gives 40. A boss
        // duration of 200 is capped at 100.
        int ticks = boss ? Math.min(cfg.bossDurationTicks, cfg.durationTicks) : cfg.durationTicks;
        // A zero or negative duration fails before anything is touched, so an existing prison on
        // the target stays in place.
        if (ticks <= 0 || !target.isAlive()) {
            return false;
        }

        // Free the previous prison first, clearing its modifiers.
        Prison old = PRISONS.remove(target.getUUID());
        if (old != null) {
            unmodify(old.target);
        }

        // Immovable targets are not pinned, only slowed.
        boolean pinned = !WoodMagic.immovable(target);
        // The shell has at least the configured minimum, and never less than 1. For example, max
        // health 200, fraction 0.25 and minimum 20 give a shell of 50.
        float shell = Math.max(Math.max(1.0F, cfg.minShellHealth),
                target.getMaxHealth() * Math.max(0.0F, cfg.shellHealthFraction));
        Prison prison = new Prison(level, target, source, pinned, shell, damage,
                level.getGameTime() + ticks, seed);
        PRISONS.put(target.getUUID(), prison);

        if (pinned) {
            modifier(target, Attributes.MOVEMENT_SPEED, -1.0D);
            modifier(target, Attributes.JUMP_STRENGTH, -1.0D);
            // Downward motion is kept so a prisoner in the air still falls.
            target.setDeltaMovement(0.0D, Math.min(0.0D, target.getDeltaMovement().y), 0.0D);
            target.hurtMarked = true;
        } else {
            modifier(target, Attributes.MOVEMENT_SPEED,
                    -Math.min(1.0D, Math.max(0.0D, cfg.immovableSlow)));
        }
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }

        Vec3 at = target.position();
        fx(level, at, new CrystalMagicFxPacket(7, caster.getId(), target.getId(),
                at, new Vec3(target.getBbWidth(), target.getBbHeight(), 0.0D), ticks, 1.0F, 0.0F, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_PLACE,
                SoundSource.PLAYERS, 1.6F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_PLACE,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    /** Whether an entity is currently sealed in a crystal prison. */
    public static boolean imprisoned(LivingEntity entity) {
        if (PRISONS.isEmpty()) {
            return false;
        }
        Prison prison = PRISONS.get(entity.getUUID());
        // The identity check means a different entity object that shares the UUID is not treated
        // as imprisoned.
        return prison != null && prison.target == entity;
    }

    /**
     * Route an incoming hit into a prison's crystal shell. Returns
     * whether the prison absorbed the hit. Damage that bypasses
     * invulnerability is never absorbed.
     */
    public static boolean absorb(LivingEntity victim, DamageSource source, float amount) {
        if (PRISONS.isEmpty()) {
            return false;
        }
        Prison prison = PRISONS.get(victim.getUUID());
        if (prison == null || prison.target != victim || prison.broken) {
            return false;
        }
        // Returning false leaves such damage to be applied normally, and the shell is not reduced.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }

        // Negative amounts are treated as zero. The hit still counts as absorbed, but the shell is
        // unchanged.
        prison.shell -= Math.max(0.0F, amount);
        Vec3 at = victim.position();
        // A broken prison fails the check at the top of absorb, so hits between the break and the
        // next tick reach the target directly.
        if (prison.shell <= 0.0F) {
            // Break it here; tickPrisons shatters it and applies the
            // stored damage on the next server tick.
            prison.broken = true;
        } else {
            fx(prison.level, at, new CrystalMagicFxPacket(8, -1, victim.getId(),
                    at, at, 0, prison.shell / prison.maxShell, 0.0F, prison.seed));
            prison.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.PLAYERS, 1.2F, 0.9F);
        }
        return true;
    }

    /** Keep a pinned target rooted on its anchor. */
    private static void hold(Prison prison) {
        LivingEntity target = prison.target;
        double dx = target.getX() - prison.anchor.x;
        double dz = target.getZ() - prison.anchor.z;
        // Small horizontal drift (up to 0.1 blocks) is tolerated, and only rising above the anchor
        // is corrected. The teleport keeps the lower of the two heights, so falling is never
        // undone.
        if (dx * dx + dz * dz > 0.01D || target.getY() > prison.anchor.y + 0.1D) {
            double y = Math.min(target.getY(), prison.anchor.y);
            if (target instanceof ServerPlayer player) {
                player.connection.teleport(prison.anchor.x, y, prison.anchor.z,
                        player.getYRot(), player.getXRot());
            } else {
                target.teleportTo(prison.anchor.x, y, prison.anchor.z);
            }
        }

        Vec3 v = target.getDeltaMovement();
        // Motion is only rewritten, and marked for sync, when there is horizontal or upward
        // velocity to cancel.
        if (v.x * v.x + v.z * v.z > 1.0E-6D || v.y > 0.0D) {
            target.setDeltaMovement(0.0D, Math.min(0.0D, v.y), 0.0D);
            target.hurtMarked = true;
        }
        target.setJumping(false);
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    private static void tickPrisons(MinecraftServer server) {
        if (PRISONS.isEmpty()) {
            return;
        }

        // Shattered prisons are collected and damaged only after the loop. The damage call may run
        // code that touches PRISONS, and that must not happen while the iterator is open. Each
        // prison is also removed before its damage lands, so absorb cannot catch its own stored
        // damage.
        List<Prison> shattered = new ArrayList<>();
        Iterator<Prison> it = PRISONS.values().iterator();
        while (it.hasNext()) {
            Prison prison = it.next();
            if (prison.level.getServer() != server) {
                continue;
            }
            LivingEntity target = prison.target;

            // The target died, was removed or left the level: release
            // the modifiers without dealing the stored damage.
            if (!target.isAlive() || target.isRemoved() || target.level() != prison.level) {
                it.remove();
                unmodify(target);
                Vec3 at = target.position();
                fx(prison.level, at, new CrystalMagicFxPacket(9, -1,
                        target.getId(), at, new Vec3(target.getBbWidth(), target.getBbHeight(), 0.0D),
                        0, 0.0F, 0.0F, prison.seed));
                continue;
            }

            if (prison.broken || prison.level.getGameTime() >= prison.until) {
                it.remove();
                shattered.add(prison);
                continue;
            }
            if (prison.pinned) {
                hold(prison);
            }
        }

        for (Prison prison : shattered) {
            LivingEntity target = prison.target;
            unmodify(target);
            // Deal the stored damage as the shell shatters.
            SplitMagicDamage.hurt(target, prison.source, prison.damage, true);
            Vec3 at = target.position();
            fx(prison.level, at, new CrystalMagicFxPacket(9, -1, target.getId(),
                    at, new Vec3(target.getBbWidth(), target.getBbHeight(), 0.0D), 0, 1.0F, 0.0F, prison.seed));
            prison.level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
                    SoundSource.PLAYERS, 1.4F, 0.8F);
            prison.level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.PLAYERS, 1.6F, 0.7F);
        }
    }

    // ================= shard storm =================

    /**
     * Start a crystal shard storm centered on a point: every hit
     * interval it cuts the enemies inside the radius, up to a per-target
     * hit limit, and when it ends it explodes.
     */
    public static void startStorm(ServerLevel level, LivingEntity caster, DamageSource source,
                                  Vec3 center, float damage, float burstDamage, long seed) {
        NightmareCrystalMagicConfig.CrystalShardStorm cfg = cfg().CrystalShardStorm;
        long now = level.getGameTime();
        int ticks = Math.max(1, cfg.durationTicks);
        int interval = Math.max(1, cfg.hitInterval);
        STORMS.add(new Storm(level, caster, source, center, damage, burstDamage,
                now + ticks, now + interval, seed));

        fx(level, center, new CrystalMagicFxPacket(10, caster.getId(), -1,
                center, center, ticks, (float) Math.max(1.0D, cfg.radius),
                (float) Math.max(0.5D, cfg.burstRadius), seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 2.5F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.5F, 1.6F);
    }

    /** One cutting cycle: hit every enemy in the radius whose hit limit isn't reached. */
    private static void wave(Storm storm, NightmareCrystalMagicConfig.CrystalShardStorm cfg) {
        double radius = Math.max(1.0D, cfg.radius);
        int max = Math.max(0, cfg.maxHitsPerTarget);
        Vec3 c = storm.center;
        AABB box = new AABB(c.x - radius - 1.0D, c.y - 3.0D, c.z - radius - 1.0D,
                c.x + radius + 1.0D, c.y + 12.0D, c.z + radius + 1.0D);
        for (LivingEntity target : storm.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> ExplosionBlasts.enemy(storm.caster, e))) {
            double dx = target.getX() - c.x;
            double dz = target.getZ() - c.z;
            double reach = radius + target.getBbWidth() * 0.5D;
            // This is a horizontal circle test widened by half the target's width. The box above
            // limits height to 3 below and 12 above the center.
            if (dx * dx + dz * dz > reach * reach) {
                continue;
            }
            // Counts are kept per storm and keyed by entity id. A limit of 0 means no cuts ever
            // land.
            int count = storm.hits.getOrDefault(target.getId(), 0);
            if (count >= max) {
                continue;
            }
            storm.hits.put(target.getId(), count + 1);
            SplitMagicDamage.hurt(target, storm.source, storm.damage, true);
        }
    }

    private static void tickStorms(MinecraftServer server) {
        if (STORMS.isEmpty()) {
            return;
        }
        NightmareCrystalMagicConfig.CrystalShardStorm cfg = cfg().CrystalShardStorm;

        Iterator<Storm> it = STORMS.iterator();
        while (it.hasNext()) {
            Storm storm = it.next();
            ServerLevel level = storm.level;
            if (level.getServer() != server) {
                continue;
            }
            long now = level.getGameTime();

            // Waves fire at start + interval, + 2 × interval and so on, up to and including the
            // end tick. For example, a duration of 40 with an interval of 10 gives waves at 10,
            // 20, 30 and 40. At most one wave runs per tick.
            if (now >= storm.nextWave && storm.nextWave <= storm.until) {
                wave(storm, cfg);
                // The next wave time advances by the interval configured now, not the one in force
                // when the storm started.
                storm.nextWave += Math.max(1, cfg.hitInterval);
            }

            // Ambient shard crunch at a random spot in the storm every 4 ticks.
            Vec3 c = storm.center;
            if (now % 4L == 0L) {
                double ang = level.getRandom().nextDouble() * Math.PI * 2.0D;
                double dist = level.getRandom().nextDouble() * cfg.radius;
                level.playSound(null, c.x + Math.cos(ang) * dist, c.y, c.z + Math.sin(ang) * dist,
                        SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS,
                        1.0F, 0.8F + level.getRandom().nextFloat() * 0.6F);
            }

            // On the final tick the wave above may run first, and the burst then lands on top of
            // it.
            if (now >= storm.until) {
                it.remove();
                double burst = Math.max(0.5D, cfg.burstRadius);
                // Final explosion.
                Vec3 mid = c.add(0.0D, 1.0D, 0.0D);
                SplitMagicDamage.blast(level, storm.caster, mid, burst, storm.burstDamage,
                        storm.source, cfg.burstKnockback, e -> true);
                fx(level, c, new CrystalMagicFxPacket(11, storm.caster.getId(), -1,
                        c, c, 0, (float) burst, 0.0F, storm.seed));
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK,
                        SoundSource.PLAYERS, 3.0F, 0.5F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS, 3.0F, 0.6F);
                level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 1.5F, 1.4F);
            }
        }
    }

    // ================= server tick & lifecycle =================

    /** Advance every structure. Called once per server tick. */
    public static void tickAll(MinecraftServer server) {
        tickWalls(server);
        tickPrisons(server);
        tickStorms(server);
    }

    /** Drop all state, removing the prison modifiers from imprisoned targets. */
    public static void clear() {
        // Walls and storms vanish without their end effects. Imprisoned targets lose their
        // modifiers, but the stored damage is never dealt.
        WALLS.clear();
        for (Prison prison : PRISONS.values()) {
            unmodify(prison.target);
        }
        PRISONS.clear();
        STORMS.clear();
    }
}
