package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.data.TensuraEntityTags;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A spell effect standing in the world: pulsing fields, sigils, domains, vortexes and walls.
 * It carries the planted context; the effects themselves come from SpellExecutor and SpellTechniques.
 */
public class SpellcraftField extends Entity {
    /**
     * These values are synced to clients for rendering; client copies never get a context.
     */
    private static final EntityDataAccessor<CompoundTag> LOOK =
            SynchedEntityData.defineId(SpellcraftField.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(SpellcraftField.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DURATION =
            SynchedEntityData.defineId(SpellcraftField.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SIGIL =
            SynchedEntityData.defineId(SpellcraftField.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(SpellcraftField.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(SpellcraftField.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> EXTENT =
            SynchedEntityData.defineId(SpellcraftField.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FACING =
            SynchedEntityData.defineId(SpellcraftField.class, EntityDataSerializers.FLOAT);

    public static final int MODE_PLAIN = 0;
    public static final int MODE_DOMAIN = 1;
    public static final int MODE_VORTEX = 2;
    public static final int MODE_WALL = 3;

    public static final int PULSE_TICKS = 10;
    public static final int ARM_TICKS = 12;
    public static final double WALL_THICKNESS = 0.35;
    /**
     * Growth caps at 3, so a sigil reaches at most 1.6 times the radius and 1.3 times the power.
     */
    private static final int MAX_GROWTH = 3;
    private static final float GROWTH_STEP = 0.2F;
    private static final float POWER_STEP = 0.1F;
    private static final double MERGE_REACH = 8.0;

    /** The context it carries; null on a client-side copy. */
    private @Nullable SpellContext ctx;
    /** A wall's contact context at reduced power; only walls have one. */
    private @Nullable SpellContext contact;
    /** Tick from which the sigil may detonate. */
    private int armedAt = ARM_TICKS;
    private int rearms;
    /** How often the caster has re-cast onto this sigil, up to {@link #MAX_GROWTH}. */
    private int growth;
    /** Which side of the face each body stood on last tick; kept in memory only. */
    private final Map<UUID, Integer> sides = new HashMap<>();
    /** Game time of the last contact hit per victim, for the contact cooldown. */
    private final Map<UUID, Long> contacts = new HashMap<>();

    public SpellcraftField(EntityType<? extends SpellcraftField> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public static void spawn(SpellContext ctx, Vec3 center) {
        create(ctx, center, ctx.spell.radius, false);
    }

    /** Plants a sigil, or empowers the caster's matching sigil already standing there. */
    public static void spawnSigil(SpellContext ctx, Vec3 center) {
        SpellcraftField own = ownSigil(ctx, center);
        if (own != null) {
            own.empower(ctx);
            return;
        }
        create(ctx, center, SpellExecutor.sigilTrigger(ctx.spell, ctx.design.level), true);
    }

    /** The caster's nearest live sigil of the same mechanics whose trigger area covers the point. */
    @Nullable
    private static SpellcraftField ownSigil(SpellContext ctx, Vec3 center) {
        SpellcraftField best = null;
        double bestDist = Double.MAX_VALUE;
        // The search box reaches 8 blocks sideways and 2 up or down; the horizontal trigger circle
        // below then decides.
        for (SpellcraftField field : ctx.level.getEntitiesOfClass(SpellcraftField.class,
                new AABB(center, center).inflate(MERGE_REACH, 2.0, MERGE_REACH),
                f -> f.isAlive() && f.sigil() && f.ctx != null
                        && f.ctx.caster == ctx.caster
                        && f.ctx.design.sameMechanics(ctx.design))) {
            double dx = field.getX() - center.x;
            double dz = field.getZ() - center.z;
            double dist = dx * dx + dz * dz;
            // A floor of 1.5 blocks lets a very small sigil still be re-cast onto. Distances are
            // compared squared.
            float r = Math.max(1.5F, field.radius());
            if (dist <= r * r && dist < bestDist) {
                best = field;
                bestDist = dist;
            }
        }
        return best;
    }

    /** Takes over the new cast, growing its radius and power, and re-arms the sigil. */
    private void empower(SpellContext next) {
        // The first empower gives scale 1.2 and power 1.1; from the third on, it is 1.6 and 1.3.
        growth = Math.min(MAX_GROWTH, growth + 1);
        float scale = 1.0F + GROWTH_STEP * growth;
        // The new cast's spell values are changed in place before this field takes the context
        // over.
        next.spell.radius *= scale;
        next.spell.power *= 1.0F + POWER_STEP * growth;
        ctx = next;
        rearms = 0;
        // Re-casting resets the rearm count and restarts arming from the current tick.
        armedAt = tickCount + ARM_TICKS;
        entityData.set(RADIUS, SpellExecutor.sigilTrigger(next.spell, next.design.level) * scale);
        // DURATION is compared with tickCount, so this extends the life from now, at least 10
        // ticks; a 3.5 second spell gives tickCount plus 70.
        entityData.set(DURATION, tickCount + Math.max(10, Math.round(next.spell.duration * 20)));
    }

    /**
     * Spawns a field in the given mode. A new DOMAIN replaces the caster's existing domains.
     */
    public static void spawnMode(SpellContext ctx, Vec3 center, int mode) {
        if (mode == MODE_DOMAIN) {
            // Only the caster's domains within 64 blocks of the caster are removed.
            for (var field : ctx.level.getEntitiesOfClass(SpellcraftField.class,
                    ctx.caster.getBoundingBox().inflate(64),
                    f -> f.isAlive() && f.mode() == MODE_DOMAIN && f.ctx != null
                            && f.ctx.caster == ctx.caster)) {
                field.discard();
            }
        }
        var field = create(ctx, center, ctx.spell.radius, false);
        field.entityData.set(MODE, mode);
        field.entityData.set(OWNER, ctx.caster.getId());
    }

    /**
     * A WALL standing on its foot, facing along the yaw. It blocks projectiles and holds hostile
     * bodies on their side; offensive walls hurt on contact at the configured contact power,
     * others pulse their effect.
     */
    public static void spawnWall(SpellContext ctx, Vec3 foot, float yaw, float halfWidth, float height) {
        var field = new SpellcraftField(NightmareEntityTypes.SPELLCRAFT_FIELD.get(), ctx.level);
        field.ctx = ctx;
        // Only offensive walls use this contact context.
        field.contact = ctx.withPower((float) VanityConfig.get().forms.wallContactPower);
        var look = ctx.design.lookTag();
        // Each field gets its own visual seed.
        look.putLong("seed", ctx.level.getRandom().nextLong());
        field.entityData.set(LOOK, look);
        field.entityData.set(RADIUS, halfWidth);
        field.entityData.set(EXTENT, height);
        field.entityData.set(FACING, yaw);
        // Seconds become ticks, with a floor of 10 ticks.
        field.entityData.set(DURATION, Math.max(10, Math.round(ctx.spell.duration * 20)));
        field.entityData.set(MODE, MODE_WALL);
        field.entityData.set(OWNER, ctx.caster.getId());
        field.setPos(foot);
        field.setYRot(yaw);
        ctx.level.addFreshEntity(field);
    }

    /** Wall height above its foot. */
    public float extent() {
        return entityData.get(EXTENT);
    }

    public float facing() {
        return entityData.get(FACING);
    }

    /** Unit horizontal direction the wall faces, from its yaw. */
    public Vec3 wallNormal() {
        float yaw = facing() * Mth.DEG_TO_RAD;
        // Yaw 0 faces +Z and yaw 90 faces -X.
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    private void wall(SpellContext c) {
        Vec3 normal = wallNormal();
        // The normal turned a quarter turn in the horizontal plane, running along the wall's
        // width.
        Vec3 along = new Vec3(-normal.z, 0, normal.x);
        double half = radius();
        double height = extent();
        Vec3 origin = position();
        // The box is square and padded 2 blocks wide, so it covers the wall at any yaw.
        AABB scan = new AABB(origin.x - half - 2, origin.y - 1, origin.z - half - 2,
                origin.x + half + 2, origin.y + height + 1, origin.z + half + 2);
        // Projectiles touching or crossing the wall ricochet off it.
        for (var projectile : level().getEntitiesOfClass(Projectile.class, scan, Entity::isAlive)) {
            // Projectiles from a friendly owner pass through.
            if (projectile.getOwner() instanceof LivingEntity owner && c.friendly(owner)) continue;
            Vec3 now = projectile.position().subtract(origin);
            Vec3 before = new Vec3(projectile.xo, projectile.yo, projectile.zo).subtract(origin);
            double depth = now.dot(normal);
            // The wall is widened by half the projectile's width.
            if ((Math.abs(depth) <= WALL_THICKNESS + projectile.getBbWidth() * 0.5
                    || (depth > 0) != (before.dot(normal) > 0))
                    && Math.abs(now.dot(along)) <= half + 0.3
                    && now.y >= -0.5 && now.y <= height + 0.5) {
                SpellExecutor.ricochet(c, projectile.position());
                projectile.discard();
            }
        }

        long gameTime = level().getGameTime();
        boolean offensive = c.design.type == SpellType.OFFENSIVE;
        // At least 1 tick, so a zero or negative setting still allows at most one contact hit per
        // tick.
        int contactGap = Math.max(1, VanityConfig.get().forms.wallContactCooldownTicks);
        Map<UUID, Integer> updated = new HashMap<>();
        // Hostile living bodies in the wall's face are held on the side they came from.
        for (var living : level().getEntitiesOfClass(LivingEntity.class, scan,
                entity -> entity.isAlive() && !entity.isSpectator() && !c.friendly(entity))) {
            AABB box = living.getBoundingBox();
            Vec3 local = box.getCenter().subtract(origin);
            double girth = living.getBbWidth() * 0.5;
            double depth = local.dot(normal);
            // A body exactly on the plane counts as the front side.
            int side = depth >= 0 ? 1 : -1;
            boolean inFace = Math.abs(local.dot(along)) <= half + girth
                    && box.maxY >= origin.y && box.minY <= origin.y + height;
            Integer keptSide = sides.get(living.getUUID());
            if (!inFace) {
                // Off the face: only record the current side.
                updated.put(living.getUUID(), side);
                continue;
            }
            // A body first seen inside the face is held on the side its centre is on now.
            int kept = keptSide != null ? keptSide : side;
            // A body that crossed since last tick is put back even if it is now far beyond the
            // thickness.
            boolean crossed = keptSide != null && keptSide != side;
            if (Math.abs(depth) < WALL_THICKNESS + girth || crossed) {
                // Bodies tagged NO_FORCED_MOVE are not moved but still take contact damage.
                if (!living.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
                    // Moves the body to kept × (thickness + girth + 0.08) from the plane: with
                    // girth 0.3, kept 1 and depth -0.2, the target is 0.73 and the push is 0.93
                    // along the normal.
                    Vec3 push = normal.scale(kept * (WALL_THICKNESS + girth + 0.08) - depth);
                    living.teleportTo(living.getX() + push.x, living.getY(), living.getZ() + push.z);
                    Vec3 motion = living.getDeltaMovement();
                    // Cancel motion pointing into the wall, keep the rest, and nudge outward.
                    double inward = motion.dot(normal) * -kept;
                    if (inward > 0) motion = motion.add(normal.scale(inward * kept));
                    living.setDeltaMovement(motion.add(normal.scale(0.1 * kept)));
                    // Marks the body so its changed motion is sent to clients.
                    living.hurtMarked = true;
                }
                if (offensive && contact != null) {
                    Long last = contacts.get(living.getUUID());
                    if (last == null || gameTime - last >= contactGap) {
                        contacts.put(living.getUUID(), gameTime);
                        SpellExecutor.affect(contact, living, 1.0F);
                    }
                }
            }
            // Bodies in the face keep their original side, even after crossing, which is what
            // holds them.
            updated.put(living.getUUID(), kept);
        }
        // Bodies no longer near the wall are forgotten.
        sides.clear();
        sides.putAll(updated);

        // Non-offensive walls pulse their effect instead of dealing contact damage.
        if (!offensive && tickCount % Math.max(2, c.spell.pulse) == 0) {
            SpellExecutor.pulse(c, origin.add(0, 0.5, 0), (float) half);
        }
    }

    private static SpellcraftField create(SpellContext ctx, Vec3 center, float radius, boolean sigil) {
        var field = new SpellcraftField(NightmareEntityTypes.SPELLCRAFT_FIELD.get(), ctx.level);
        field.ctx = ctx;
        var look = ctx.design.lookTag();
        look.putLong("seed", ctx.level.getRandom().nextLong());
        field.entityData.set(LOOK, look);
        field.entityData.set(RADIUS, radius);
        // DURATION is a tick count from spawn, compared with tickCount.
        field.entityData.set(DURATION, Math.max(10, Math.round(ctx.spell.duration * 20)));
        field.entityData.set(SIGIL, sigil);
        field.setPos(center);
        ctx.level.addFreshEntity(field);
        return field;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LOOK, new CompoundTag());
        builder.define(RADIUS, 3.0F);
        builder.define(DURATION, 120);
        builder.define(SIGIL, false);
        builder.define(MODE, MODE_PLAIN);
        builder.define(OWNER, -1);
        builder.define(EXTENT, 3.0F);
        builder.define(FACING, 0.0F);
    }

    public int mode() {
        return entityData.get(MODE);
    }

    public int ownerId() {
        return entityData.get(OWNER);
    }

    public CompoundTag look() {
        return entityData.get(LOOK);
    }

    public float radius() {
        return entityData.get(RADIUS);
    }

    public int duration() {
        return entityData.get(DURATION);
    }

    public boolean sigil() {
        return entityData.get(SIGIL);
    }

    /** Whether anything the spell affects stands within the trigger radius. */
    private boolean triggered(SpellContext c) {
        float radius = radius();
        var center = position();
        // The query box reaches 2 blocks up or down; the trigger area itself is a horizontal
        // circle.
        for (var found : level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius, 2, radius),
                entity -> SpellExecutor.affects(c, entity))) {
            double dx = found.getX() - center.x;
            double dz = found.getZ() - center.z;
            if (dx * dx + dz * dz <= radius * radius) return true;
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Effects run on the server only; client copies have no context.
        if (level().isClientSide()) return;
        var c = ctx;
        if (c != null && mode() == MODE_DOMAIN) {
            // A domain follows its caster and ends with it.
            if (!c.caster.isAlive() || c.caster.level() != level()) { discard(); return; }
            setPos(c.caster.position());
        }
        // A field loaded from disk has no context, since none is saved, so it is discarded here.
        if (c == null || tickCount > duration()) {
            // A vortex implodes only when its time runs out, never when dropped for lacking a
            // context.
            if (c != null && mode() == MODE_VORTEX) SpellTechniques.implode(c, position().add(0, 0.5, 0), radius());
            discard();
            return;
        }
        // Walls skip the vortex, sigil and pulse handling below.
        if (mode() == MODE_WALL) { wall(c); return; }
        // A vortex pulls on every pulse.
        if (mode() == MODE_VORTEX && tickCount % Math.max(2, c.spell.pulse) == 0) {
            SpellTechniques.vortexPull(c, position().add(0, 0.5, 0), radius());
        }
        if (sigil()) {
            // After arming, the trigger is checked every 2 ticks.
            if (tickCount >= armedAt && tickCount % 2 == 0 && triggered(c)) {
                SpellExecutor.detonate(c, position().add(0, 0.5, 0));
                // rearm is the number of extra detonations: with 2, a sigil fires up to 3 times,
                // waiting 36 ticks before each re-arm.
                if (rearms < c.spell.rearm) {
                    rearms++;
                    armedAt = tickCount + ARM_TICKS * 3;
                } else {
                    discard();
                }
            }
            return;
        }
        // Plain, domain and vortex fields all pulse; a vortex also pulls.
        if (tickCount % Math.max(2, c.spell.pulse) == 0) {
            SpellExecutor.pulse(c, position().add(0, 0.5, 0), radius());
        }
    }

    /**
     * Nothing is saved or loaded, so a field does not outlive an unload.
     */
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }
}
