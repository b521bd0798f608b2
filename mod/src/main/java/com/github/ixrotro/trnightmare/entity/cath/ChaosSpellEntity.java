/*
 * Runs five Chaos spells (a visual burst, a flying star, a one-time area strike, a lasting zone
 * around the caster, and a timed rain of stars) as one entity type whose behaviour is picked by a
 * synced kind ordinal. The static factories call create to fill the synced fields (kind, birth
 * tick, seed, radius, life), attach owner, skill and power, and add the entity to the level. Each
 * server tick derives the age from game time minus the birth tick and dispatches on the kind. All
 * damage goes through blast or victims, then strike, with victim and friend deciding who is hit.
 * Nothing is written to saves, and a spell read back from one removes itself on its first server
 * tick.
 */
package com.github.ixrotro.trnightmare.entity.cath;

import com.github.ixrotro.trnightmare.config.ability.skill.ChaosConfig;
import com.github.ixrotro.trnightmare.registry.entity.CathPalugRegistration;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A single Chaos spell. One entity carries the whole spell; which spell it is
 * is chosen by its {@link Kind}.
 */
public class ChaosSpellEntity extends Entity {

    /**
     * Life of a BURST spell, and also how long a star stays in place after it bursts.
     */
    public static final int BURST_LIFE = 18;
    /**
     * A star that has hit nothing bursts on its own once its age reaches this.
     */
    public static final int STAR_LIFE = 60;
    public static final int REWRITE_LIFE = 34;
    /**
     * Age at which REWRITE deals its single hit, inside its REWRITE_LIFE of 34 ticks.
     */
    public static final int REWRITE_HIT = 14;
    public static final int DOMAIN_FADE = 12;
    /**
     * Star i of a starfall lands at age STARFALL_FIRST + i * STARFALL_GAP + STARFALL_FALL, so star
     * 0 lands at 20 and star 2 at 28.
     */
    public static final int STARFALL_FIRST = 8;
    public static final int STARFALL_GAP = 4;
    public static final int STARFALL_FALL = 12;
    public static final double STARFALL_SPREAD = 6.0;

    public enum Kind {
        /* A short visual burst that only waits out its life. */
        BURST,
        /* A projectile that flies along its direction and bursts on impact. */
        STAR,
        /* Strikes everything in range once, at REWRITE_HIT. */
        REWRITE,
        /* A zone around the owner that hurts foes and aids friends. */
        DOMAIN,
        /* A series of stars landing around the centre, one every STARFALL_GAP ticks. */
        STARFALL
    }

    /**
     * Cached so kind() can map the synced ordinal back without building a new array on each call.
     */
    private static final Kind[] KINDS = Kind.values();

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(ChaosSpellEntity.class,
            EntityDataSerializers.INT);
    /**
     * Game tick of creation; ages are computed from it rather than counted, so server and clients
     * reach the same age from synced data alone.
     */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(ChaosSpellEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(ChaosSpellEntity.class,
            EntityDataSerializers.INT);
    /* STARFALL: the number of stars. */
    private static final EntityDataAccessor<Integer> COUNT = SynchedEntityData.defineId(ChaosSpellEntity.class,
            EntityDataSerializers.INT);
    /* Seeds the star points, so server and clients place them alike. */
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(ChaosSpellEntity.class,
            EntityDataSerializers.INT);
    /**
     * At least 0.5, because create clamps it.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(ChaosSpellEntity.class,
            EntityDataSerializers.FLOAT);
    /**
     * Set only by star(), always from a normalized direction, so scaling it by starSpeed gives the
     * step length in blocks.
     */
    private static final EntityDataAccessor<Vector3f> DIR = SynchedEntityData.defineId(ChaosSpellEntity.class,
            EntityDataSerializers.VECTOR3);
    /* The tick the star burst on, or -1. */
    private static final EntityDataAccessor<Integer> BURST_AT = SynchedEntityData.defineId(ChaosSpellEntity.class,
            EntityDataSerializers.INT);

    /**
     * Set only by the factories, so it is null on client copies and after a reload; a null owner
     * means damage with no attacker and ends a DOMAIN.
     */
    private @Nullable LivingEntity owner;
    /**
     * Attached to every damage source strike builds, when present.
     */
    private @Nullable ManasSkillInstance skill;
    /* Damage multiplier given at cast. */
    private float power = 1.0f;
    /* Set when loaded from a save; such a spell removes itself on its next tick. */
    private boolean orphaned;

    /**
     * Without physics or gravity the entity moves only through the explicit setPos in tickStar;
     * every other kind stays where it was created.
     */
    public ChaosSpellEntity(EntityType<? extends ChaosSpellEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Builds but does not spawn the spell; a radius of 0.2 becomes 0.5 and a life of 0 becomes 1,
     * so later divisions and age checks never see zero.
     */
    private static ChaosSpellEntity create(Level level, @Nullable LivingEntity owner, Vec3 at, Kind kind, float radius,
            int life) {
        ChaosSpellEntity e = new ChaosSpellEntity(CathPalugRegistration.CHAOS_SPELL.get(), level);
        e.owner = owner;
        e.entityData.set(KIND, kind.ordinal());
        e.entityData.set(BORN, (int) level.getGameTime());
        e.entityData.set(SEED, level.getRandom().nextInt());
        e.entityData.set(RADIUS, Math.max(0.5f, radius));
        e.entityData.set(LIFE, Math.max(1, life));
        e.setPos(at.x, at.y, at.z);
        return e;
    }

    /**
     * Carries no skill and keeps power 1; it never deals damage, since its tick only waits out
     * BURST_LIFE.
     */
    public static void burst(ServerLevel level, @Nullable LivingEntity owner, Vec3 at, float radius) {
        level.addFreshEntity(create(level, owner, at, Kind.BURST, radius, BURST_LIFE));
    }

    /**
     * The direction is normalized first, so starSpeed from the config is the distance travelled
     * per tick.
     */
    public static void star(LivingEntity owner, Vec3 from, Vec3 dir, ManasSkillInstance skill, float power) {
        ChaosConfig cfg = ChaosConfig.get();
        ChaosSpellEntity e = create(owner.level(), owner, from, Kind.STAR, (float) cfg.starRadius, STAR_LIFE);
        Vec3 d = dir.normalize();
        e.entityData.set(DIR, new Vector3f((float) d.x, (float) d.y, (float) d.z));
        e.skill = skill;
        e.power = power;
        owner.level().addFreshEntity(e);
    }

    public static void rewrite(LivingEntity owner, Vec3 at, ManasSkillInstance skill, float power) {
        ChaosSpellEntity e = create(owner.level(), owner, at, Kind.REWRITE, (float) ChaosConfig.get().rewriteRadius,
                REWRITE_LIFE);
        e.skill = skill;
        e.power = power;
        owner.level().addFreshEntity(e);
    }

    /**
     * Centred on where the owner stands at cast time and never moved afterwards; duration is
     * kingdomDuration seconds times 20, at least 40, so 1 second gives 40 ticks and 10 seconds
     * gives 200.
     */
    public static void domain(LivingEntity owner, ManasSkillInstance skill, float power) {
        ChaosConfig cfg = ChaosConfig.get();
        ChaosSpellEntity e = create(owner.level(), owner, owner.position(), Kind.DOMAIN, (float) cfg.kingdomRadius,
                Math.max(40, cfg.kingdomDuration * 20));
        e.skill = skill;
        e.power = power;
        owner.level().addFreshEntity(e);
    }

    /**
     * Count is clamped to 1..24; life = 8 + count * 4 + 12 + 18, so 5 stars give 58 ticks, with
     * the last star landing at 36 and leaving 22 ticks for the landing to show.
     */
    public static void starfall(LivingEntity owner, Vec3 at, ManasSkillInstance skill, float power) {
        ChaosConfig cfg = ChaosConfig.get();
        int count = Mth.clamp(cfg.starfallStars, 1, 24);
        ChaosSpellEntity e = create(owner.level(), owner, at, Kind.STARFALL, (float) cfg.starRadius,
                STARFALL_FIRST + count * STARFALL_GAP + STARFALL_FALL + 18);
        e.entityData.set(COUNT, count);
        e.skill = skill;
        e.power = power;
        owner.level().addFreshEntity(e);
    }

    /* -- Data ----------------------------------------------------------- */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults only until a factory overwrites them; BURST_AT of -1 means the star has not
        // burst yet.
        builder.define(KIND, 0);
        builder.define(BORN, 0);
        builder.define(LIFE, 20);
        builder.define(COUNT, 0);
        builder.define(SEED, 0);
        builder.define(RADIUS, 1.0f);
        builder.define(DIR, new Vector3f(0, 0, 1));
        builder.define(BURST_AT, -1);
    }

    /**
     * An out-of-range ordinal falls back to BURST, which just expires and never deals damage.
     */
    public Kind kind() {
        int i = entityData.get(KIND);
        return i >= 0 && i < KINDS.length ? KINDS[i] : Kind.BURST;
    }

    /** Ticks lived. */
    public float age(float partial) {
        return level().getGameTime() - entityData.get(BORN) + partial;
    }

    public int life() {
        return entityData.get(LIFE);
    }

    public int count() {
        return entityData.get(COUNT);
    }

    public float radius() {
        return entityData.get(RADIUS);
    }

    /** The seed the star points are rolled from. */
    public long seed() {
        // The synced int widened to a long before starPoint mixes it with the index.
        return entityData.get(SEED);
    }

    public Vec3 dir() {
        Vector3f d = entityData.get(DIR);
        return new Vec3(d.x(), d.y(), d.z());
    }

    public int burstAt() {
        return entityData.get(BURST_AT);
    }

    /**
     * The landing point of star {@code index}, relative to the entity. Derived
     * from the seed only, so server and clients get the same point. The first
     * star lands at the centre.
     */
    public Vec3 starPoint(int index) {
        // Each index gets a fresh generator seeded from the spell seed and the index, so a point
        // does not depend on which other points were asked for first, or in what order.
        RandomSource r = RandomSource.create(seed() * 7919L + index * 104729L);
        double a = r.nextDouble() * Mth.TWO_PI;
        /* sqrt spreads the points evenly over the disc. */
        double d = index == 0 ? 0 : Math.sqrt(r.nextDouble()) * STARFALL_SPREAD;
        // Y is 0, so every star lands at the spell's own height.
        return new Vec3(Math.cos(a) * d, 0, Math.sin(a) * d);
    }

    /**
     * Index 3, for example, lands at 8 + 12 + 12 = 32 ticks of age.
     */
    public static int starLand(int index) {
        return STARFALL_FIRST + index * STARFALL_GAP + STARFALL_FALL;
    }

    /* -- Tick ----------------------------------------------------------- */

    @Override
    public void tick() {
        super.tick();
        // All spell logic runs on the server; clients only hold the synced data.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Discards before any damage, so a reloaded spell, which has lost owner, skill and power,
        // never acts.
        if (orphaned) {
            discard();
            return;
        }
        // Truncated to whole ticks, so the exact-equality checks below match exactly once per
        // scheduled moment.
        int age = (int) age(0);

        switch (kind()) {
            case BURST -> {
                if (age >= life()) {
                    discard();
                }
            }
            case STAR -> tickStar(level, age);
            case REWRITE -> {
                // Equality makes the hit fire once, on the tick the age reaches 14.
                if (age == REWRITE_HIT) {
                    rewriteHit(level);
                }
                if (age >= life()) {
                    discard();
                }
            }
            case DOMAIN -> tickDomain(level, age);
            case STARFALL -> {
                // Every star index is tested each tick; at most one star matches a given age,
                // since landings are STARFALL_GAP ticks apart.
                for (int i = 0; i < count(); i++) {
                    if (age == starLand(i)) {
                        Vec3 at = position().add(starPoint(i));
                        // Each landing is a full blast of its own, with the same damage per star
                        // as a single STAR cast.
                        blast(level, at, radius(), (float) (ChaosConfig.get().starDamage * power),
                                TensuraDamageTypes.SPACE_ELEMENTAL);
                        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                                SoundSource.PLAYERS, 1.6f, 0.7f);
                    }
                }
                if (age >= life()) {
                    discard();
                }
            }
        }
    }

    /**
     * Moves the star one step, stopping at the first block or victim in its
     * way, and bursts it on a hit or when its life runs out. After the burst it
     * stays in place for BURST_LIFE ticks.
     */
    private void tickStar(ServerLevel level, int age) {
        // Already burst: the star lingers in place until BURST_LIFE ticks after the burst tick,
        // then disappears.
        int at = burstAt();
        if (at >= 0) {
            if (age - at >= BURST_LIFE) {
                discard();
            }
            return;
        }
        ChaosConfig cfg = ChaosConfig.get();
        Vec3 from = position();
        Vec3 to = from.add(dir().scale(cfg.starSpeed));

        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // A block in the way cuts the step short, so the entity search only covers the reachable
        // part.
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();

        LivingEntity struck = null;
        double best = Double.MAX_VALUE;
        // The search box around the segment is padded by 0.6 so entities whose boxes only brush
        // the path are still considered.
        for (Entity e : level.getEntities(this, new AABB(from, end).inflate(0.6), this::victim)) {
            AABB box = e.getBoundingBox().inflate(0.35);
            // Boxes are widened by 0.35 for a forgiving hit; a star already inside a box counts as
            // hitting at its start point.
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, end);
            if (hit.isPresent()) {
                double d = from.distanceToSqr(hit.get());
                // The nearest hit wins, and end is pulled back to it, so the star stops at the
                // first victim rather than passing through.
                if (d < best) {
                    best = d;
                    struck = (LivingEntity) e;
                    end = hit.get();
                }
            }
        }
        setPos(end.x, end.y, end.z);

        // Bursts on a victim, a block, or old age; storing the age here starts the lingering
        // countdown checked at the top.
        if (struck != null || block.getType() != HitResult.Type.MISS || age >= life()) {
            entityData.set(BURST_AT, age);
            // The blast reaches every victim within the radius of the end point, not just the one
            // struck.
            blast(level, end, radius(), (float) (cfg.starDamage * power), TensuraDamageTypes.SPACE_ELEMENTAL);
            level.playSound(null, end.x, end.y, end.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS,
                    1.4f, 0.8f);
        }
    }

    private void rewriteHit(ServerLevel level) {
        ChaosConfig cfg = ChaosConfig.get();
        Holder<MobEffect> interference = TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE);
        Holder<MobEffect> antiSkill = TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL);
        // A negative config value clamps to 0, which skips both disrupting effects.
        int ticks = Math.max(0, cfg.rewriteDisruptSeconds) * 20;
        for (LivingEntity victim : victims(level, position(), radius())) {
            strike(level, victim, (float) (cfg.rewriteDamage * power), TensuraDamageTypes.DISINTEGRATION);
            CathPalugEntity.stripBlessings(victim);
            if (ticks > 0) {
                // Effects are credited to the owner, which stays null if there is none.
                victim.addEffect(new MobEffectInstance(interference, ticks, 0, false, true, true), owner);
                victim.addEffect(new MobEffectInstance(antiSkill, ticks, 0, false, true, true), owner);
            }
        }
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 2.0f,
                0.6f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.0f, 1.4f);
    }

    /**
     * The domain. Ends when its life runs out or its owner dies or leaves the
     * level. Once a second it hurts and weakens foes inside it and heals and
     * protects the owner and friends.
     */
    private void tickDomain(ServerLevel level, int age) {
        // Checked before the once-a-second gate, so the zone vanishes on the very tick its owner
        // dies or changes level.
        if (age >= life() || owner == null || !owner.isAlive() || owner.level() != level) {
            discard();
            return;
        }
        // Pulses at ages 10, 30, 50 and so on; effects last 40 ticks, so they stay active without
        // gaps while the entity remains inside.
        if (age % 20 != 10) { // once a second
            return;
        }
        ChaosConfig cfg = ChaosConfig.get();
        double r = radius();
        // The box is flattened to 0.6 of the radius vertically, then the distance check trims it
        // to a sphere around the feet positions.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(r, r * 0.6, r), LivingEntity::isAlive)) {
            if (e.position().distanceTo(position()) > r) {
                continue;
            }
            if (e == owner || friend(e)) {
                e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 1, false, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, false, false, true));
            } else if (victim(e)) {
                strike(level, e, (float) (cfg.kingdomDamage * power), TensuraDamageTypes.SPACE_ELEMENTAL);
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, true, true), owner);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, true, true), owner);
                e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                        40, 0, false, true, true), owner);
            }
        }
    }

    /* -- Substance ------------------------------------------------------ */

    private boolean friend(LivingEntity e) {
        // With no owner nothing counts as a friend, so all living entities become victims.
        if (owner == null) {
            return false;
        }
        if (owner.isAlliedTo(e)) {
            return true;
        }
        /* Entities owned by the owner count as friends too. */
        return e instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID());
    }

    private boolean victim(Entity entity) {
        // Dead entities, spectators and the owner are never hit.
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isSpectator()
                || living == owner) {
            return false;
        }
        // Players in creative mode are excluded as well.
        if (living instanceof Player p && p.getAbilities().instabuild) {
            return false;
        }
        return !friend(living);
    }

    private List<LivingEntity> victims(ServerLevel level, Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // The box is padded by 1, then the centre distance is allowed up to radius plus half the
        // width, so with radius 3 and width 0.6 the limit is 3.3.
        for (Entity e : level.getEntities(this, new AABB(center, center).inflate(radius + 1), this::victim)) {
            if (e.getBoundingBox().getCenter().distanceTo(center) <= radius + e.getBbWidth() * 0.5) {
                out.add((LivingEntity) e);
            }
        }
        return out;
    }

    /**
     * Damages every victim within the radius and pushes it away from the
     * centre and upwards.
     */
    private void blast(ServerLevel level, Vec3 at, double radius, float damage, ResourceKey<DamageType> type) {
        for (LivingEntity victim : victims(level, at, radius)) {
            strike(level, victim, damage, type);
            Vec3 away = victim.position().subtract(at);
            /* A victim at the centre has no direction to be pushed in. */
            Vec3 push = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : new Vec3(away.x, 0, away.z).normalize();
            // Adds 0.5 blocks per tick outward and 0.3 upward on top of whatever motion the victim
            // already has.
            victim.setDeltaMovement(victim.getDeltaMovement().add(push.scale(0.5)).add(0, 0.3, 0));
            // Marks the velocity change to be sent to the client, which otherwise keeps predicting
            // its old motion.
            victim.hurtMarked = true;
        }
    }

    private void strike(ServerLevel level, LivingEntity victim, float damage, ResourceKey<DamageType> type) {
        // With an owner the damage is indirect, with the owner as attacker and this spell as the
        // direct source; without one it has no attacker.
        DamageSource source = owner != null
                ? TensuraDamageTypes.getIndirectEntityDamageSource(level, type, owner, this)
                : TensuraDamageTypes.getDamageSource(level, type);
        if (skill != null && source instanceof TensuraDamageSource ds) {
            ds.tensura$setAbilityInstance(skill);
        }
        // Clears the hurt cooldown so back-to-back hits, such as neighbouring starfall landings or
        // domain pulses, are not swallowed.
        victim.invulnerableTime = 0;
        victim.hurt(source, damage);
    }

    /* -- Entity --------------------------------------------------------- */

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Whatever the tag holds, the spell is marked to discard itself on its next server tick.
        orphaned = true;
    }

    /**
     * Nothing is written; owner, skill and power cannot be rebuilt from a save.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Never targeted by the crosshair or block picking.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Attacks on the spell are skipped, so it cannot be punched or damaged by melee.
     */
    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true;
    }

    /**
     * Draws up to 160 blocks away, farther than entities usually render, so large spells stay
     * visible from a distance.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 160 * 160;
    }
}
