package com.github.ixrotro.trnightmare.entity.darrenheart;

import com.github.ixrotro.trnightmare.ability.skill.unique.DarrenheartSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.DarrenheartConfig;
import com.github.ixrotro.trnightmare.gear.DarrenheartItem;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Darrenheart body. One entity covers every aspect; the behaviour switches on a synced
 * {@linkplain DarrenheartForm form}, and each wielder has at most one active body plus one held
 * spear.
 *
 * <p>The aspects:
 * <ul>
 *   <li><b>Spear</b> — held in the hand, or thrown: it flies straight, pierces, lodges where it
 *       strikes and then flies back to the wielder.</li>
 *   <li><b>Yggdra Guardian</b> — a small monkey at the wielder's shoulder that pounces on whoever
 *       the wielder is fighting and swats projectiles out of the air.</li>
 *   <li><b>Shinigami Sunflower</b> — a sunflower planted ahead of the wielder, raining seeds down
 *       on its targets.</li>
 *   <li><b>Yggdra Increase</b> — a vine following the aim and striking what it passes through;
 *       crouch to gather it back.</li>
 *   <li><b>Yggdra Plate</b> — armour bonuses on the wielder, and the Killer Fairy kick.</li>
 * </ul>
 */
public class DarrenheartEntity extends Entity {
    // -- timing -----------------------------------------------------------------------------------

    /** how long the body takes to become visible, and how long it takes to dissolve */
    public static final int FADE_TICKS = 6;
    public static final int DISSOLVE_TICKS = 16;
    /** the spear's length */
    public static final float SPEAR_LENGTH = 2.6f;

    /** the Sunflower's growing and blooming time before it starts firing */
    public static final int GROW_TICKS = 40;
    public static final int BLOOM_TICKS = 20;

    /**
     * Ticks from a Sunflower volley until its first seed lands.
     */
    public static final int SHOT_TRAVEL = 14;
    /**
     * Ticks between successive seeds of one volley landing.
     */
    public static final int SEED_STAGGER = 3;

    public static final int PLATE_FORM_TICKS = 16;

    /** the Guardian's states */
    public static final int PERCH = 0;  // sitting on the wielder's shoulder
    public static final int LEAP = 1;   // leaping at its prey
    public static final int CLING = 2;  // clinging to the prey's head, striking it
    public static final int HOP = 3;    // hopping back to the shoulder

    public static final int LEAP_TICKS = 8;
    public static final int HOP_TICKS = 9;

    /**
     * The Plate's kick-attack phases: wind up, dive at the target, and impact.
     */
    public static final int KICK_NONE = 0;
    public static final int KICK_LEAP = 1;
    public static final int KICK_DIVE = 2;
    public static final int KICK_IMPACT = 3;
    public static final int KICK_LEAP_TICKS = 6;
    public static final int KICK_IMPACT_TICKS = 24;
    /** longest the wielder dives through the air before exploding anyway */
    private static final int KICK_DIVE_MAX = 30;
    /** ticks to hold on after impact before the kick guard falls */
    private static final int KICK_GRACE = 40;

    /** client positions kept for the spear's projectile-trail ribbon */
    private static final int TRAIL_LENGTH = 12;
    /** how far from its wielder the Darrenheart may wander before it is sealed away on its own */
    private static final double LEASH = 96.0;

    /** the Guardian monkey's hitbox */
    private static final EntityDimensions MONKEY_SIZE = EntityDimensions.scalable(0.6f, 0.75f);

    // -- plate armour -----------------------------------------------------------------------------

    private static final ResourceLocation PLATE_ARMOR =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "yggdra_plate_armor");
    /**
     * Each plate modifier has its own id, so hasModifier() and removeModifier() touch only the
     * plate's own bonuses.
     */
    private static final ResourceLocation PLATE_TOUGHNESS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "yggdra_plate_toughness");
    private static final ResourceLocation PLATE_STRENGTH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "yggdra_plate_strength");
    private static final ResourceLocation PLATE_KNOCKBACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "yggdra_plate_knockback");

    // -- bookkeeping (server side) ----------------------------------------------------------------

    /**
     * At most one body exists per wielder, so summoning a new aspect dissolves the old one.
     */
    private static final Map<UUID, DarrenheartEntity> ACTIVE = new HashMap<>();
    /**
     * The spear held in the wielder's hand, kept apart from {@link #ACTIVE}.
     */
    private static final Map<UUID, DarrenheartEntity> HOLDING = new HashMap<>();

    /** client mirrors of the server's bookkeeping, for rendering */
    private static final Map<Integer, DarrenheartEntity> CLIENT_HELD = new HashMap<>();
    /**
     * Keyed by the wielder's entity id, which the client learns through OWNER_ID.
     */
    private static final Map<Integer, DarrenheartEntity> CLIENT_PLATE = new HashMap<>();

    /**
     * The wielder's entity id, -1 until set; the client resolves the wielder through it, since
     * ownerUuid is never synced.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.INT);
    /** tick the aspect became visible, and tick it began dissolving (-1 until then) */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.INT);
    /**
     * dissolving() tests END against 0, so any game time marks the start of dissolving.
     */
    private static final EntityDataAccessor<Integer> END = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.INT);
    /** the current target's entity id (-1 when none) */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.INT);
    /** tick the current action or phase started */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.INT);
    /** the Guardian's phase, the Plate's kick phase, or 1 while the spear is lodged */
    private static final EntityDataAccessor<Integer> ARM = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.INT);
    /** the Guardian's last projectile swat tick, or the number of seeds / vines by form */
    private static final EntityDataAccessor<Integer> COUNT = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.INT);
    /**
     * Spear length, Sunflower head height (the head sits scale() above the base), and the size of
     * the other forms.
     */
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.FLOAT);
    /** Guardian durability, the spear's charge, or the Increase's extension depending on form */
    private static final EntityDataAccessor<Float> FLOW = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Always written through setDir(), so it is unit length.
     */
    private static final EntityDataAccessor<Vector3f> DIR = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.VECTOR3);
    /** the current aim point, or where the spear came to rest */
    private static final EntityDataAccessor<Vector3f> POINT = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.VECTOR3);
    /** true while {@link #HOLDING} has this entity, so it is drawn in the wielder's hand */
    private static final EntityDataAccessor<Boolean> HOVER = SynchedEntityData.defineId(DarrenheartEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Neither is saved, so both are null after a load.
     */
    @Nullable private LivingEntity owner;
    @Nullable private UUID ownerUuid;

    /**
     * Start of the current Guardian leap or hop, set when either begins.
     */
    private Vec3 leapFrom = Vec3.ZERO;
    private boolean orphaned;

    // -- server-side state ------------------------------------------------------------------------

    private float power = 1.0f;
    private float durability;
    /** the Guardian's full durability */
    private float maxDurability = 1.0f;
    private double speed = 1.0;
    private double knock = 1.0;
    /**
     * Outward distance only; once it passes spearRange the spear turns back.
     */
    private double traveled;
    private int pierced;
    private boolean returning;
    /**
     * Ticks in the air, counted across the outward and return legs.
     */
    private int flight;
    /** game time the lodged spear pulls free; -1 while it is not lodged */
    private int lodgeUntil = -1;
    /** how far the Increase follows the aim */
    private double increaseRange = 12.0;
    private boolean returnsItem;

    private final Set<UUID> pierce = new HashSet<>();
    /**
     * Last tick each target was struck by the Increase, kept for as long as this body lives.
     */
    private final Map<UUID, Integer> hits = new HashMap<>();
    /** Sunflower seeds in flight, waiting to land */
    private final List<Impact> impacts = new ArrayList<>();
    /** recent client positions of the flying spear, for the trail */
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    /** one Sunflower seed in flight toward the ground */
    private record Impact(int tick, Vec3 at) {}

    // -- construction and lookup ------------------------------------------------------------------

    public DarrenheartEntity(EntityType<? extends DarrenheartEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
        builder.define(FORM, 0);
        builder.define(BORN, 0);
        builder.define(END, -1);
        builder.define(TARGET, -1);
        // ACTION and COUNT start far in the past, so sinceAction() and sinceSwat() read as long
        // ago on a fresh body and the renderer draws no volley or swat flash before the first real
        // one.
        builder.define(ACTION, -1_000);
        builder.define(ARM, 0);
        builder.define(COUNT, -1_000);
        builder.define(SCALE, 1.0f);
        builder.define(FLOW, 0.0f);
        builder.define(DIR, new Vector3f(0.0f, 0.0f, 1.0f));
        builder.define(POINT, new Vector3f());
        builder.define(HOVER, false);
    }

    /** A live held spear this wielder already has in hand, if any. */
    @Nullable
    private static DarrenheartEntity heldOf(Entity owner) {
        DarrenheartEntity held = HOLDING.get(owner.getUUID());
        if (held == null) return null;
        // Stale entries are dropped on lookup, so a removed or fading spear never counts as held.
        if (held.isRemoved() || held.dissolving()) {
            HOLDING.remove(owner.getUUID(), held);
            return null;
        }
        return held;
    }

    /** The spear this wielder has in hand, if any. */
    @Nullable
    public static DarrenheartEntity held(Entity owner) {
        return heldOf(owner);
    }

    /**
     * Bring the spear into the wielder's hand, summoning one if needed. Idempotent: calling while
     * one is already held returns that one, so a held spear is never duplicated. The active body is
     * not touched.
     */
    public static DarrenheartEntity hold(LivingEntity owner) {
        // Returns the existing spear, so repeated calls never stack spears in the hand.
        DarrenheartEntity held = heldOf(owner);
        if (held != null) return held;

        // Server only: the cast fails on a client level.
        ServerLevel level = (ServerLevel) owner.level();
        DarrenheartEntity spear = new DarrenheartEntity(NightmareEntityTypes.DARRENHEART.get(), level);
        spear.owner = owner;
        spear.ownerUuid = owner.getUUID();
        spear.entityData.set(OWNER_ID, owner.getId());
        spear.entityData.set(HOVER, true);
        spear.entityData.set(FORM, DarrenheartForm.SPEAR.ordinal());
        spear.entityData.set(SCALE, SPEAR_LENGTH);
        spear.entityData.set(BORN, (int) level.getGameTime());
        spear.setDir(flat(owner.getLookAngle()));
        Vec3 at = owner.position();
        spear.setPos(at.x, at.y, at.z);
        level.addFreshEntity(spear);
        // Registered only after the entity is in the world, so heldOf() never finds one that was
        // not added.
        HOLDING.put(owner.getUUID(), spear);

        spear.play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.1F);
        return spear;
    }

    /**
     * Let the held spear dissolve, leaving the hand empty.
     */
    public static void settle(LivingEntity owner) {
        DarrenheartEntity held = heldOf(owner);
        if (held == null) return;
        HOLDING.remove(owner.getUUID(), held);
        // Sets END directly instead of calling dismiss(), so the skill is not told to rest and no
        // item is returned. The dissolving branch of tick() keeps the spear on the wielder until
        // it is discarded.
        held.entityData.set(END, (int) owner.level().getGameTime());
    }

    /**
     * Take the spear out of the wielder's hand so it can be spent elsewhere — a fresh throw, or a
     * body manifesting. Returns where it was held, so a new manifestation can begin from it.
     */
    @Nullable
    private static Vec3 retire(LivingEntity owner) {
        DarrenheartEntity held = heldOf(owner);
        if (held == null) return null;
        HOLDING.remove(owner.getUUID(), held);
        Vec3 at = held.position();
        // Discarded at once, with no fade, so the hand is empty on the same tick the new throw or
        // body appears.
        held.discard();
        return at;
    }

    /**
     * Mark this body to give the Darrenheart item back to its wielder when it is dismissed.
     */
    public void returnsItem() {
        this.returnsItem = true;
    }

    /** Tint the spear by how far back it was drawn, so the held spear visibly charges. */
    public void setCharge(float charge) {
        this.entityData.set(FLOW, Mth.clamp(charge, 0.0f, 1.0f));
    }

    public float charge() {
        return this.entityData.get(FLOW);
    }

    /** the body this wielder currently has out (server side), unless it is dissolving */
    @Nullable
    public static DarrenheartEntity active(Entity owner) {
        // active() prunes removed bodies, and treats a dissolving one as absent without dropping
        // it from the map.
        DarrenheartEntity active = ACTIVE.get(owner.getUUID());
        if (active == null) return null;
        if (active.isRemoved()) {
            ACTIVE.remove(owner.getUUID(), active);
            return null;
        }
        return active.dissolving() ? null : active;
    }

    @Nullable
    public static DarrenheartEntity clientHeld(int ownerId) {
        return clientLookup(CLIENT_HELD, ownerId);
    }

    @Nullable
    public static DarrenheartEntity clientPlate(int ownerId) {
        return clientLookup(CLIENT_PLATE, ownerId);
    }

    @Nullable
    private static DarrenheartEntity clientLookup(Map<Integer, DarrenheartEntity> map, int ownerId) {
        DarrenheartEntity entity = map.get(ownerId);
        // Removed bodies are pruned here, so the renderer never draws one that has gone.
        if (entity != null && entity.isRemoved()) {
            map.remove(ownerId, entity);
            return null;
        }
        return entity;
    }

    // -- summoning --------------------------------------------------------------------------------

    /**
     * Throw the spear along the aim. The active body, if any, is dismissed first and the held spear
     * is taken out of the hand.
     *
     * <p>{@code charge} is the draw (0..1) and {@code power} the damage multiplier.
     */
    public static DarrenheartEntity hurl(LivingEntity owner, float charge, float power) {
        ServerLevel level = (ServerLevel) owner.level();
        DarrenheartConfig cfg = DarrenheartConfig.get();

        // The old body is dismissed and the held spear retired before the new spear is registered,
        // so ACTIVE and HOLDING never point at two bodies for one wielder.
        DarrenheartEntity active = active(owner);
        if (active != null) active.dismiss();
        retire(owner);
        charge = Mth.clamp(charge, 0.0f, 1.0f);
        DarrenheartEntity spear = new DarrenheartEntity(NightmareEntityTypes.DARRENHEART.get(), level);
        int now = (int) level.getGameTime();
        spear.owner = owner;
        spear.ownerUuid = owner.getUUID();
        // Damage scales from 0.45× at no draw to 1.0× at full draw; a half draw gives 0.725×.
        spear.power = power * (0.45f + 0.55f * charge);
        spear.speed = Mth.lerp(charge, cfg.spearMinSpeed, cfg.spearMaxSpeed);
        // Knockback scales from 30% of spearKnockback at no draw to 100% at full draw.
        spear.knock = cfg.spearKnockback * (0.30 + 0.70 * charge);
        spear.entityData.set(OWNER_ID, owner.getId());
        spear.entityData.set(FORM, DarrenheartForm.SPEAR.ordinal());
        spear.entityData.set(SCALE, SPEAR_LENGTH);
        spear.entityData.set(BORN, now);
        spear.entityData.set(FLOW, charge);
        // The aim: the first living thing under the crosshair, or where the crosshair meets the
        // world. Spawned at the hand and flown straight at it.
        Vec3 look = owner.getLookAngle();
        Vec3 lat = flat(look);
        Vec3 side = new Vec3(-lat.z, 0.0, lat.x);
        // Starts 0.35 to the right of the eye (side is the flat look turned a quarter to the
        // right), 0.15 below it and 0.6 ahead, roughly at the throwing hand.
        Vec3 at = owner.getEyePosition().add(side.scale(0.35)).add(0.0, -0.15, 0.0).add(look.scale(0.6));
        LivingEntity aimed = aimedEntity(owner, cfg.spearRange);
        Vec3 aim = aimed != null ? aimed.getBoundingBox().getCenter() : aimPoint(owner, cfg.spearRange);
        Vec3 toward = aim.subtract(at);
        // If the aim is practically at the spawn point, the plain look direction is used instead
        // of a near-zero vector.
        spear.setDir(toward.lengthSqr() > 1.0e-4 ? toward : look);
        spear.setPos(at.x, at.y, at.z);
        level.addFreshEntity(spear);

        // A thrown spear counts as the wielder's active body; throwing again or manifesting an
        // aspect dismisses it.
        ACTIVE.put(owner.getUUID(), spear);
        owner.swing(InteractionHand.MAIN_HAND, true);
        spear.play(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.6F);
        spear.play(SoundEvents.TRIDENT_RETURN, 1.2F, 0.6F + 0.3F * charge);
        spear.play(SoundEvents.ARROW_SHOOT, 1.0F, 0.4F);
        return spear;
    }

    // -- manifesting the other aspects ------------------------------------------------------------

    /**
     * Call an aspect into being around the wielder. This takes the spear out of the hand and
     * dismisses the previous body; the Increase begins from wherever that previous body or the
     * held spear was.
     *
     * @param mastered whether the Guardian gets its mastered durability
     */
    public static DarrenheartEntity manifest(LivingEntity owner, DarrenheartForm form, float power, boolean mastered) {
        ServerLevel level = (ServerLevel) owner.level();
        DarrenheartConfig cfg = DarrenheartConfig.get();

        DarrenheartEntity old = active(owner);
        // The held spear is retired before its place is needed. The previous body's position is
        // preferred over it as the Increase's starting point.
        Vec3 heldAt = retire(owner);
        Vec3 from = old != null ? old.position() : heldAt;
        if (old != null) {
            old.dismiss();
        }

        DarrenheartEntity entity = new DarrenheartEntity(NightmareEntityTypes.DARRENHEART.get(), level);
        int now = (int) level.getGameTime();
        entity.owner = owner;
        entity.ownerUuid = owner.getUUID();
        entity.power = power;
        entity.entityData.set(OWNER_ID, owner.getId());
        entity.entityData.set(FORM, form.ordinal());
        entity.entityData.set(BORN, now);

        Vec3 look = owner.getLookAngle();
        Vec3 flat = flat(look);
        Vec3 eye = owner.getEyePosition();
        Vec3 spawn;
        switch (form) {
            case GUARDIAN -> {
                spawn = shoulder(owner, 1.0F);
                // At least 1 durability, whatever the config says.
                entity.maxDurability = (float) Math.max(1.0, mastered ? cfg.guardianHealthMastered : cfg.guardianHealth);
                entity.durability = entity.maxDurability;
                entity.entityData.set(FLOW, 1.0f);
                entity.entityData.set(SCALE, 0.75f);
                entity.entityData.set(ARM, 0);
                // Backdating ACTION by 100 ticks lets the Guardian pounce on its first perched
                // tick whenever guardianPounceInterval is 100 or less.
                entity.entityData.set(ACTION, now - 100);
            }
            case SUNFLOWER -> {
                spawn = sunflowerSpot(level, owner, flat);  // planted ahead, not in the face
                entity.entityData.set(SCALE, (float) cfg.sunflowerHeight);
                // At least one seed per volley.
                entity.entityData.set(COUNT, Math.max(1, cfg.sunflowerSeeds));
                entity.entityData.set(ACTION, now - 100);
            }
            case INCREASE -> {
                // Rises where the previous body or the held spear was; otherwise it starts above
                // and behind the wielder's head.
                spawn = from != null ? from : eye.add(0.0, 1.6, 0.0).subtract(flat.scale(1.2));
                entity.entityData.set(COUNT, cfg.increaseCount);
                entity.entityData.set(SCALE, 1.4f);
            }
            case YGGDRA_PLATE -> {
                spawn = owner.position();
                entity.entityData.set(ARM, 0);
                entity.entityData.set(ACTION, now - 100);
                // the plate's bonuses go onto the wearer's own attributes
                applyPlate(owner, cfg);
            }
            default -> {
                // SPEAR is taken through hurl()/hold(), not through manifesting.
                spawn = eye;
            }
        }
        // Only the Increase keeps the look's pitch; the other forms face level.
        entity.setDir(form == DarrenheartForm.INCREASE ? look : flat);
        // Updates the hitbox for the form before setPos() places it.
        entity.refreshDimensions();
        entity.setPos(spawn.x, spawn.y, spawn.z);
        level.addFreshEntity(entity);

        ACTIVE.put(owner.getUUID(), entity);

        entity.play(SoundEvents.AZALEA_LEAVES_PLACE, 1.2F, 0.7F);
        entity.play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.1F);
        switch (form) {
            case GUARDIAN -> entity.play(SoundEvents.FOX_SCREECH, 0.8F, 1.6F);
            case SUNFLOWER -> entity.play(SoundEvents.ROOTED_DIRT_PLACE, 2.5F, 0.5F);
            case YGGDRA_PLATE -> {
                entity.play(SoundEvents.MOSS_PLACE, 2.0F, 0.5F);
                entity.play(SoundEvents.BEACON_POWER_SELECT, 1.5F, 0.6F);
            }
            default -> {
            }
        }
        return entity;
    }

    /** Start dissolving the body and free its slot. */
    public void dismiss() {
        // Repeat calls do nothing: wear(), tick() and the lifetime checks can all reach dismiss()
        // in the same tick.
        if (dissolving()) {
            return;
        }
        this.entityData.set(END, (int) level().getGameTime());
        if (ownerUuid != null) {
            // Two-argument remove only clears the slot if it still maps to this body, so a newer
            // body for the same wielder is left in place.
            ACTIVE.remove(ownerUuid, this);
            HOLDING.remove(ownerUuid, this);
        }
        if (!level().isClientSide()) {
            // the plate's attribute bonuses live on the wearer, so they are lifted here
            if (form() == DarrenheartForm.YGGDRA_PLATE && owner != null) {
                clearPlate(owner);
            }
            play(SoundEvents.AZALEA_LEAVES_BREAK, 1.0F, 1.0F);
            if (owner != null) {
                // A held spear going away is not a spent aspect, so only bodies out in the world
                // report back to the skill.
                if (!hovering()) {
                    DarrenheartSkill.rest(owner, form());
                }
            }
            if (returnsItem && owner != null && owner.isAlive() && !owner.isRemoved()) {
                // Cleared before giving, so the item is handed back at most once even if dismiss()
                // is reached again.
                returnsItem = false;
                DarrenheartItem.give(owner);
            }
        }
    }

    public DarrenheartForm form() {
        return DarrenheartForm.byMode(this.entityData.get(FORM));
    }

    public boolean hovering() {
        return this.entityData.get(HOVER);
    }

    public boolean dissolving() {
        return this.entityData.get(END) >= 0;
    }

    /** ticks since the body became visible */
    public float age(float partialTick) {
        // BORN is a game time, so age counts real ticks; partialTick smooths it between them.
        return this.level().getGameTime() - this.entityData.get(BORN) + partialTick;
    }

    /** 0 while alive, rising to 1 as it dissolves */
    public float dissolve(float partialTick) {
        int end = this.entityData.get(END);
        if (end < 0) {
            return 0.0f;
        }
        // Example: 8 ticks after END, with DISSOLVE_TICKS 16, this reads 0.5.
        return Mth.clamp((this.level().getGameTime() - end + partialTick) / (float) DISSOLVE_TICKS, 0.0f, 1.0f);
    }

    /** visibility over the body's whole life: fade in from nothing, fade back out to it */
    public float alpha(float partialTick) {
        // Example: 3 ticks after birth alpha is 0.5; it then falls with dissolve() to 0.
        float in = Mth.clamp(age(partialTick) / (float) FADE_TICKS, 0.0f, 1.0f);
        return in * (1.0f - dissolve(partialTick));
    }

    public float scale() {
        return this.entityData.get(SCALE);
    }

    public int count() {
        return this.entityData.get(COUNT);
    }

    /** Guardian integrity, the spear's charge, or the Increase's extension, by form */
    public float flow() {
        return this.entityData.get(FLOW);
    }

    /** the synced phase: the Guardian's {@link #PERCH}/{@link #LEAP}/{@link #CLING}/{@link #HOP}, or the kick phase */
    public int state() {
        return this.entityData.get(ARM);
    }

    /** ticks since the current action began */
    public float sinceAction(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(ACTION) + partialTick;
    }

    /** ticks since the Guardian last swatted a projectile */
    public float sinceSwat(float partialTick) {
        // Only meaningful for the Guardian; in other forms COUNT holds a seed or vine count.
        return this.level().getGameTime() - this.entityData.get(COUNT) + partialTick;
    }

    public int actionTick() {
        return this.entityData.get(ACTION);
    }

    public Vec3 dir() {
        Vector3f d = this.entityData.get(DIR);
        return new Vec3(d.x(), d.y(), d.z());
    }

    /** the current aim point / the spear's resting point */
    public Vec3 point() {
        Vector3f p = this.entityData.get(POINT);
        return new Vec3(p.x(), p.y(), p.z());
    }

    /** the current target, if any */
    @Nullable
    public Entity targetEntity() {
        int id = this.entityData.get(TARGET);
        return id < 0 ? null : this.level().getEntity(id);
    }

    /** the wielder as seen from this level */
    @Nullable
    public LivingEntity ownerClient() {
        return this.level().getEntity(this.entityData.get(OWNER_ID)) instanceof LivingEntity living ? living : null;
    }

    /** true while the thrown spear is lodged where it struck */
    public boolean lodged() {
        // ARM is also set on the held spear's form, so hovering is ruled out first.
        return form() == DarrenheartForm.SPEAR && !hovering() && this.entityData.get(ARM) == 1;
    }

    /** the Guardian's remaining integrity, 0..1; other forms don't take damage at all */
    public float health() {
        return form() == DarrenheartForm.GUARDIAN ? this.entityData.get(FLOW) : 1.0f;
    }

    /** true while the Plate is in any kick phase */
    public boolean kicking() {
        return form() == DarrenheartForm.YGGDRA_PLATE && this.entityData.get(ARM) != KICK_NONE;
    }

    /**
     * True while the kick should still protect the wearer: any kick phase, and until
     * {@link #kickGuardUntil} runs out.
     */
    public boolean kickGuard() {
        return form() == DarrenheartForm.YGGDRA_PLATE
                && (this.entityData.get(ARM) != KICK_NONE || this.level().getGameTime() < this.kickGuardUntil);
    }

    /** game time the kick guard ends */
    private int kickGuardUntil = -1;

    private void setDir(Vec3 dir) {
        // DIR is always stored normalised; a near-zero input becomes +Z.
        Vec3 d = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : dir.normalize();
        this.entityData.set(DIR, new Vector3f((float) d.x, (float) d.y, (float) d.z));
    }

    private void setPoint(Vec3 point) {
        this.entityData.set(POINT, new Vector3f((float) point.x, (float) point.y, (float) point.z));
    }

    /** How far the Increase will follow the aim. */
    public void setIncreaseRange(double range) {
        this.increaseRange = range;
    }

    /**
     * Points for the renderer's projectile-trail ribbon, oldest first, ending at the given live
     * position.
     */
    public Vec3[] trailPoints(Vec3 live) {
        // One slot more than the trail, for the live position at the end.
        Vec3[] out = new Vec3[trail.size() + 1];
        int i = 0;
        for (Vec3 p : trail) out[i++] = p;
        out[i] = live;
        return out;
    }

    /** a point at the wielder's left shoulder, turned with the body */
    public static Vec3 shoulder(LivingEntity owner, float partialTick) {
        // Body yaw, not head yaw, so the Guardian stays on the shoulder while the wielder looks
        // about.
        float bodyRot = Mth.rotLerp(partialTick, owner.yBodyRotO, owner.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 left = new Vec3(Mth.cos(bodyRot), 0.0, Mth.sin(bodyRot));
        // 0.83 of the height and 0.30 to the left, scaled by width over 0.6 so larger wielders
        // carry it further out.
        return owner.getPosition(partialTick).add(0.0, owner.getBbHeight() * 0.83, 0.0)
                .add(left.scale(0.30 * owner.getBbWidth() / 0.6));
    }

    /** the way the wielder's body is facing, flat */
    public static Vec3 bodyForward(LivingEntity owner, float partialTick) {
        float bodyRot = Mth.rotLerp(partialTick, owner.yBodyRotO, owner.yBodyRot) * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(bodyRot), 0.0, Mth.cos(bodyRot));
    }

    /**
     * The lateral offset of shot {@code k} in a volley, derived from the volley {@code seed} so
     * server and client agree. Shot 0 goes straight to the aim; the rest scatter around it at a
     * distance between 0.45 and 1 times {@code spread}.
     */
    public static Vec3 volleyOffset(long seed, int k, double spread) {
        // The volley seed and the shot index are mixed into one RNG seed, so each shot's offset
        // depends only on (seed, k) and never on call order. Shot 0 always lands on the aim
        // itself.
        if (k == 0) return Vec3.ZERO;
        RandomSource rng = RandomSource.create(seed * 131L + k * 7919L);
        double angle = rng.nextDouble() * (float) (Math.PI * 2.0);
        // Example: with a spread of 2.0, every shot but the first lands between 0.9 and 2.0 blocks
        // from the aim.
        double r = (0.45 + 0.55 * rng.nextDouble()) * spread;
        return new Vec3(Math.cos(angle) * r, 0.0, Math.sin(angle) * r);
    }

    /** the volley id the renderer and server both derive the spray from: the entity plus its aim tick */
    public long volleySeed() {
        // ACTION changes with every volley, so each volley scatters differently; the client sees
        // the same id and ACTION and rebuilds the same offsets.
        return this.getId() * 31L + this.entityData.get(ACTION);
    }

    // -- ticking ------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();

        if (this.level() instanceof ServerLevel server) {
            // ownerUuid and owner are never restored from a save, so a loaded body could never be
            // reclaimed or leashed.
            if (this.orphaned) {
                // loaded from a save without its wielder: nothing can reclaim it
                this.discard();
                return;
            }
            int now = (int) server.getGameTime();

            // A dissolving body runs no behaviour; it only waits out DISSOLVE_TICKS.
            if (dissolving()) {
                // fading away; a held spear keeps following its wielder while it does
                if (hovering() && owner != null) {
                    Vec3 at = owner.position();
                    this.setPos(at.x, at.y, at.z);
                }
                if (now - this.entityData.get(END) >= DISSOLVE_TICKS) {
                    this.discard();
                }
                return;
            }

            LivingEntity wielder = owner;
            // Leaving the leash (96 blocks, compared as 9216 squared) counts the same as losing
            // the wielder.
            if (wielder == null || !wielder.isAlive() || wielder.isRemoved() || wielder.level() != server
                    || wielder.distanceToSqr(this) > LEASH * LEASH) {
                // A held spear vanishes on the spot; any other body fades out through dismiss().
                if (hovering()) {
                    if (ownerUuid != null) {
                        HOLDING.remove(ownerUuid, this);
                    }
                    this.discard();
                } else {
                    dismiss();
                }
                return;
            }

            // A held spear only follows the hand; none of the per-form behaviour runs while it
            // hovers.
            if (hovering()) {
                // held in hand: follow the wielder
                Vec3 at = wielder.position();
                this.setPos(at.x, at.y, at.z);
                this.setDir(flat(wielder.getLookAngle()));
                return;
            }

            int age = now - this.entityData.get(BORN);
            DarrenheartConfig cfg = DarrenheartConfig.get();
            switch (form()) {
                case GUARDIAN -> tickGuardian(server, wielder, cfg, age, now);
                case SUNFLOWER -> tickSunflower(server, wielder, cfg, age, now);
                case INCREASE -> tickIncrease(server, wielder, cfg, age, now);
                case YGGDRA_PLATE -> tickPlate(server, wielder, cfg, age, now);
                case SPEAR -> tickSpear(server, wielder, cfg, now);
                default -> dismiss();
            }
            return;
        }

        // -- client --
        DarrenheartForm form = form();
        // The trail is only recorded while the spear flies, and it is kept to the last 12
        // positions.
        if (form == DarrenheartForm.SPEAR && !hovering()) {
            trail.addLast(position());
            while (trail.size() > TRAIL_LENGTH) {
                trail.removeFirst();
            }
        }
        // build the client's mirrors of the server's bookkeeping, so the renderer can find its body
        if (form == DarrenheartForm.SPEAR && hovering()) {
            track(CLIENT_HELD);
        } else if (form == DarrenheartForm.YGGDRA_PLATE) {
            track(CLIENT_PLATE);
        }
    }

    private void track(Map<Integer, DarrenheartEntity> map) {
        int id = this.entityData.get(OWNER_ID);
        DarrenheartEntity current = map.get(id);
        // A dissolving body takes the slot only when no live one holds it, so a fading old spear
        // or plate never hides a newly summoned one.
        if (!dissolving() || current == null || current.isRemoved()) {
            map.put(id, this);
        }
    }

    // -- tick: the spear ------------------------------------------------------------------------

    private void tickSpear(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, int now) {
        if (lodgeUntil >= 0) {
            // Lodged in the world: hold where it struck until the timer runs out, then pull free
            // and fly back to the wielder.
            if (now < lodgeUntil) {
                return;
            }
            // Pulling free goes straight into the return; ARM 0 clears lodged() for the renderer.
            lodgeUntil = -1;
            returning = true;
            entityData.set(ARM, 0);
            play(SoundEvents.TRIDENT_RETURN, 1.4F, 0.7F);
        }

        Vec3 pos = position();
        Vec3 d = dir();

        if (returning) {
            Vec3 home = wielder.position().add(0.0, wielder.getBbHeight() * 0.6, 0.0);
            Vec3 want = home.subtract(pos);
            double dist = want.length();
            // The way home is at least 1.76 blocks per tick (1.6 × 1.1), or 1.1 × the throw speed
            // if faster; a speed of 3.0 returns at 3.3.
            double pace = Math.max(speed, 1.6) * 1.1;
            // Arrives once it is close enough to cover the gap in one step, and never closer than
            // 1.5 blocks.
            if (dist < Math.max(1.5, pace)) {
                dismiss();
                return;
            }
            // Turns 45% of the way toward the wielder each tick, so the return curves round
            // instead of snapping about.
            d = d.lerp(want.scale(1.0 / dist), 0.45).normalize();
            Vec3 next = pos.add(d.scale(Math.min(pace, dist)));
            this.setPos(next.x, next.y, next.z);
            this.setDir(d);
            // The return leg gives up after 400 ticks in the air, counted together with the
            // outward flight.
            if (++flight > 400) {
                dismiss();
            }
            return;
        }

        Vec3 next = pos.add(d.scale(speed));
        BlockHitResult wall = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        boolean struck = wall.getType() != HitResult.Type.MISS;
        if (struck) {
            // The step is cut short at the block it hit, so the spear never passes through
            // terrain.
            next = wall.getLocation();
        }
        // Piercing is tested along the segment actually flown, after it was cut short at any wall,
        // so nothing behind the wall is struck.
        pierceAlong(level, wielder, cfg, pos, next, d);
        this.setPos(next.x, next.y, next.z);
        traveled += pos.distanceTo(next);
        flight++;

        // pierceAlong() may have set returning during this same step, so a spear that used up its
        // pierces never lodges, even when it also hit a wall this tick.
        if (struck && !returning) {
            // lodge where it struck the terrain until the timer runs out
            lodgeUntil = now + Math.max(1, cfg.spearLodgeTicks);
            entityData.set(ARM, 1);
            entityData.set(ACTION, now);
            setPoint(next);
            play(SoundEvents.TRIDENT_HIT_GROUND, 1.6F, 0.6F);
            play(SoundEvents.STONE_BREAK, 1.2F, 0.7F);
        } else if (traveled > cfg.spearRange) {
            // out of range: turn around and fly back to the wielder
            returning = true;
        }
    }

    /**
     * Run the step's segment against nearby living targets, so the spear pierces several enemies
     * before turning back.
     */
    private void pierceAlong(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, Vec3 from, Vec3 to, Vec3 d) {
        // The search box is widened by 0.7 and each target's own box by 0.525, so grazing a target
        // near the line still counts.
        double radius = 0.7;
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius), e -> strikeable(wielder, e));
        for (LivingEntity target : targets) {
            AABB box = target.getBoundingBox().inflate(radius * 0.75);
            if (!(box.contains(to) || !box.clip(from, to).isEmpty())) {
                continue;
            }
            // Each target is struck at most once per throw; the set lives as long as this body.
            if (!pierce.add(target.getUUID())) {
                continue;
            }

            hit(wielder, target, TensuraDamageTypes.SPEAR, (float) cfg.spearDamage * power);
            // Pushed along the flight line and lifted by a fifth of the same strength.
            target.setDeltaMovement(target.getDeltaMovement().add(d.scale(knock)).add(0.0, 0.2 * knock, 0.0));
            target.hurtMarked = true;
            play(SoundEvents.TRIDENT_HIT, 1.5F, 0.6F);
            // At least one target is always allowed; after that many the spear turns for home
            // mid-step and skips the rest of the candidates.
            if (++pierced >= Math.max(1, cfg.spearPierce)) {
                returning = true;
                return;
            }
        }
    }

    // -- tick: Yggdra Guardian ----------------------------------------------------------------

    private void tickGuardian(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, int age, int now) {
        if (age > cfg.guardianDuration || durability <= 0.0f) {
            dismiss();
            return;
        }
        int since = now - this.entityData.get(ACTION);
        switch (this.entityData.get(ARM)) {
            case LEAP -> {
                // an arc from where it sat to the perch on the prey's head
                LivingEntity prey = level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity living
                        && living.isAlive() ? living : null;
                if (prey == null) {
                    hopHome(now);
                    return;
                }

                float t = Mth.clamp(since / (float) LEAP_TICKS, 0.0f, 1.0f);
                Vec3 perch = perchOn(prey);
                // The leap arcs up to 1.2 plus a tenth of the distance at its midpoint; a 6-block
                // leap peaks 1.8 above the straight line.
                Vec3 at = leapFrom.lerp(perch, t)
                        .add(0.0, Math.sin(Math.PI * t) * (1.2 + 0.1 * leapFrom.distanceTo(perch)), 0.0);
                this.setPos(at.x, at.y, at.z);
                this.setDir(flat(perch.subtract(leapFrom)));
                if (t >= 1.0f) {
                    this.entityData.set(ARM, CLING);
                    this.entityData.set(ACTION, now);
                    play(SoundEvents.WOOL_PLACE, 1.4F, 1.4F);
                }
            }
            case CLING -> {
                LivingEntity prey = level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity living
                        && living.isAlive() ? living : null;
                if (prey == null || !strikeable(wielder, prey) || since > cfg.guardianClingTicks) {
                    // the prey is gone, no longer a valid target, or the cling time is up
                    hopHome(now);
                    return;
                }
                // stuck to the prey's head: it moves when its prey moves
                Vec3 perch = perchOn(prey);
                this.setPos(perch.x, perch.y, perch.z);
                this.setDir(flat(prey.getLookAngle()));
                int interval = Math.max(1, cfg.guardianStrikeInterval);
                // Strikes fall on the last tick of each interval: with an interval of 10, since =
                // 9, 19, 29 and so on. Only the first of them (since < interval) blinds.
                if (since % interval == interval - 1) {
                    hit(wielder, prey, DamageTypes.MOB_ATTACK, (float) cfg.guardianDamage * power);
                    if (since < interval && cfg.guardianBlindTicks > 0) {
                        // only the opening strike blinds
                        prey.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, cfg.guardianBlindTicks, 0, false, true, true), wielder);
                    }
                    play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 1.6F + random.nextFloat() * 0.3F);
                }
            }
            case HOP -> {
                float t = Mth.clamp(since / (float) HOP_TICKS, 0.0f, 1.0f);
                Vec3 home = shoulder(wielder, 1.0F);
                // The hop back always peaks 1.4 above the line, whatever the distance.
                Vec3 at = leapFrom.lerp(home, t).add(0.0, Math.sin(Math.PI * t) * 1.4, 0.0);
                this.setPos(at.x, at.y, at.z);
                this.setDir(flat(home.subtract(leapFrom)));
                if (t >= 1.0f) {
                    this.entityData.set(ARM, PERCH);
                    this.entityData.set(ACTION, now);
                    // The target is kept through HOP and cleared only on landing.
                    this.entityData.set(TARGET, -1);
                }
            }
            default -> {
                // perching on the shoulder, watching
                Vec3 home = shoulder(wielder, 1.0F);
                this.setPos(home.x, home.y, home.z);
                this.setDir(flat(wielder.getLookAngle()));

                // Projectiles are only swatted while the Guardian sits on the shoulder.
                swatProjectiles(level, wielder, cfg, now);
                // only spring if the wielder is actually fighting something
                if (since >= cfg.guardianPounceInterval) {
                    LivingEntity prey = provoked(wielder, cfg);
                    if (prey != null) {
                        pounce(prey);
                    }
                }
            }
        }
    }

    /** the spot on top of the prey's head, nudged the way it is facing */
    private static Vec3 perchOn(LivingEntity prey) {
        return prey.position().add(0.0, prey.getBbHeight(), 0.0).add(flat(prey.getLookAngle()).scale(prey.getBbWidth() * 0.15));
    }

    /** let go of the prey and hop back to the shoulder */
    private void hopHome(int now) {
        this.leapFrom = position();
        this.entityData.set(ARM, HOP);
        this.entityData.set(ACTION, now);
        play(SoundEvents.WOOL_PLACE, 1.0F, 1.6F);
    }

    /**
     * The one the wielder is fighting, if any: whoever hurt them in the last 60 ticks, or whoever
     * they hurt in the last 60 ticks, within leap range.
     */
    @Nullable
    private static LivingEntity provoked(LivingEntity wielder, DarrenheartConfig cfg) {
        double range = cfg.guardianLeapRange * cfg.guardianLeapRange;
        LivingEntity attacker = wielder.getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && !allied(wielder, attacker)
                && wielder.tickCount - wielder.getLastHurtByMobTimestamp() < 60
                && attacker.distanceToSqr(wielder) < range) {
            return attacker;
        }
        LivingEntity marked = wielder.getLastHurtMob();
        if (marked != null && marked.isAlive() && !allied(wielder, marked)
                && wielder.tickCount - wielder.getLastHurtMobTimestamp() < 60
                && marked.distanceToSqr(wielder) < range) {
            return marked;
        }
        return null;
    }

    /**
     * Spring at a target within leap range while perched. Returns whether the leap began.
     */
    public boolean pounce(LivingEntity prey) {
        LivingEntity wielder = owner;
        // Leaps only start on the server, and only from the perch, so a leap or cling in progress
        // is never restarted.
        if (form() != DarrenheartForm.GUARDIAN || dissolving() || wielder == null || level().isClientSide()
                || this.entityData.get(ARM) != PERCH) {
            return false;
        }
        DarrenheartConfig cfg = DarrenheartConfig.get();
        if (!strikeable(wielder, prey) || prey.distanceToSqr(wielder) > cfg.guardianLeapRange * cfg.guardianLeapRange) {
            return false;
        }
        this.leapFrom = position();
        this.entityData.set(TARGET, prey.getId());
        this.entityData.set(ARM, LEAP);
        this.entityData.set(ACTION, (int) level().getGameTime());
        play(SoundEvents.FOX_SCREECH, 1.0F, 1.7F);
        return true;
    }

    /** Swat non-allied projectiles out of the air near its wielder, wearing its integrity as it does. */
    private void swatProjectiles(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, int now) {
        // The guard zone is 1.2 beyond the wielder's box; the search reaches 3 further so
        // projectiles about to cross into the zone this tick are found too.
        AABB guard = wielder.getBoundingBox().inflate(1.2);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, guard.inflate(3.0))) {
            Entity shooter = projectile.getOwner();
            if (shooter != null && allied(wielder, shooter)) {
                continue;
            }
            Vec3 at = projectile.position();
            Vec3 next = at.add(projectile.getDeltaMovement());
            // A projectile is swatted if it is inside the zone now, will be after this tick's
            // motion, or crosses it in between.
            if (!guard.contains(at) && !guard.contains(next) && !guard.clip(at, next).isPresent()) {
                continue;
            }
            projectile.discard();
            // The swat tick goes into COUNT, which sinceSwat() reads for the Guardian.
            this.entityData.set(COUNT, now);
            play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 1.5F);
            wear((float) cfg.guardianSwatCost);
            // Stops once the Guardian breaks; wear() has already dismissed it.
            if (durability <= 0.0f) {
                return;
            }
        }
    }

    /** the Guardian takes wear from blocking as surely as from being struck */
    private void wear(float damage) {
        if (damage <= 0.0f) {
            return;
        }
        durability -= damage;
        // FLOW holds the remaining share for rendering. Dividing by at least 1 keeps a zero
        // maximum from dividing by zero.
        entityData.set(FLOW, Mth.clamp(durability / Math.max(1.0f, maxDurability), 0.0f, 1.0f));
        if (durability <= 0.0f) {
            play(SoundEvents.MOSS_BREAK, 2.0F, 1.2F);
            dismiss();
        }
    }

    /** The Guardian can be attacked: hits wear its integrity, and running out dismisses it. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (form() != DarrenheartForm.GUARDIAN || hovering() || dissolving() || level().isClientSide()
                || amount <= 0.0f || isInvulnerableTo(source)) {
            return false;
        }
        Entity attacker = source.getEntity();
        // never hurt by the wielder or their allies
        if (owner != null && attacker != null && allied(owner, attacker)) {
            return false;
        }
        play(SoundEvents.FOX_HURT, 1.0F, 1.6F);
        wear(amount);
        return true;
    }

    // -- tick: Shinigami Sunflower ----------------------------------------------------------------

    private void tickSunflower(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, int age, int now) {
        // Firing starts 60 ticks after the flower appears: 40 to grow and 20 to bloom.
        int fireStart = GROW_TICKS + BLOOM_TICKS;

        // Seeds whose landing tick has come are resolved before the expiry check below, so the
        // last ones land before the flower starts dissolving.
        Iterator<Impact> it = impacts.iterator();
        while (it.hasNext()) {
            Impact impact = it.next();
            if (now >= impact.tick) {
                seedImpact(level, wielder, cfg, impact.at);
                it.remove();
            }
        }

        // Dismissal waits until every seed already in flight has landed, so a volley fired on the
        // last firing tick still does its damage.
        if (age >= fireStart + cfg.sunflowerDuration && impacts.isEmpty()) {
            dismiss();
            return;
        }
        if (age == GROW_TICKS) {
            // it has grown and starts to bloom
            play(SoundEvents.BIG_DRIPLEAF_TILT_UP, 3.0F, 0.4F);
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.7F);
        }

        Vec3 head = position().add(0.0, scale(), 0.0);
        // Fires on the first firing tick and then every sunflowerInterval ticks (at least 1) until
        // sunflowerDuration runs out; a tick with no target is simply skipped.
        if (age >= fireStart && age < fireStart + cfg.sunflowerDuration
                && (age - fireStart) % Math.max(1, cfg.sunflowerInterval) == 0) {
            LivingEntity target = acquire(level, wielder, head, cfg.sunflowerRange);
            if (target != null) {
                Vec3 aim = target.getBoundingBox().getCenter();
                // store the aim and the time of the volley, so the renderer can draw the shots
                this.entityData.set(ACTION, now);
                this.entityData.set(TARGET, target.getId());
                setPoint(aim);
                // each seed lands a little later than the last, scattered around the aim
                long seed = volleySeed();
                for (int q = 0; q < count(); q++) {
                    // Seed q lands SHOT_TRAVEL + q × SEED_STAGGER ticks after the volley: with
                    // these values 14, 17, 20 and so on.
                    impacts.add(new Impact(now + SHOT_TRAVEL + q * SEED_STAGGER,
                            aim.add(volleyOffset(seed, q, cfg.sunflowerSpread))));
                }
                play(SoundEvents.BEACON_POWER_SELECT, 2.0F, 1.3F);
                play(SoundEvents.BLAZE_SHOOT, 1.4F, 1.2F);
            }
        }

        // face whatever it is tracking, or the way the wielder is looking
        Entity focus = level.getEntity(this.entityData.get(TARGET));
        Vec3 want = focus != null && focus.isAlive() ? focus.position().subtract(position()) : wielder.getLookAngle();
        // Turns 15% of the way toward its focus each tick, and stays upright.
        this.setDir(flat(dir().lerp(flat(want), 0.15)));
    }

    /** A seed landed: damage everything near it, and break blocks if allowed. */
    private void seedImpact(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, Vec3 at) {
        double r = cfg.sunflowerRadius;
        for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r), e -> strikeable(wielder, e))) {
            // The reach grows with the target's width, so large mobs are caught when only their
            // edge is near.
            double reach = r + mob.getBbWidth();
            if (mob.getBoundingBox().getCenter().distanceToSqr(at) > reach * reach) {
                continue;
            }
            hit(wielder, mob, TensuraDamageTypes.LIGHT_ELEMENTAL, (float) cfg.sunflowerDamage * power);
        }
        // Blocks are only broken when both the config and the mobGriefing rule allow it.
        if (cfg.sunflowerBreaksBlocks && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            carve(level, at, 1.4);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.3F, 1.6F);
    }

    // -- tick: Yggdra Increase -----------------------------------------------------------------

    private void tickIncrease(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, int age, int now) {
        if (age > cfg.increaseDuration) {
            dismiss();
            return;
        }
        // crouching gathers it in, standing lets it lash out again
        boolean gather = wielder.isCrouching();
        Vec3 flat = flat(wielder.getLookAngle());

        // The requested range is held within the configured minimum and maximum.
        double reach = Mth.clamp(this.increaseRange, cfg.increaseMinRange, cfg.increaseRange);
        Vec3 aim = gather
                ? wielder.getEyePosition().add(0.0, 1.6, 0.0).subtract(flat.scale(1.2))  // folded up above the wielder
                : aimPoint(wielder, reach);
        setPoint(aim);

        Vec3 pos = position();
        Vec3 to = aim.subtract(pos);
        double dist = to.length();
        // Within 0.3 of the aim the heading falls back to the look direction, so it does not
        // wobble round the aim point.
        Vec3 heading = dist > 0.3 ? to.scale(1.0 / dist) : wielder.getLookAngle();
        Vec3 next = pos.add(heading.scale(Math.min(dist, cfg.increaseSpeed)));
        this.setPos(next.x, next.y, next.z);
        this.setDir(dir().lerp(heading, 0.4));
        // extends while lashing out, draws in while gathered
        this.entityData.set(FLOW, Mth.lerp(0.2f, this.entityData.get(FLOW), gather ? 0.0f : 1.0f));

        // Strikes are tested every other tick, along the segment moved this tick.
        if (!gather && age % 2 == 0) {
            double r = cfg.increaseRadius;
            for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, next).inflate(r), e -> strikeable(wielder, e))) {
                AABB box = mob.getBoundingBox().inflate(r);
                // recentlyHit() is only reached for mobs on the path; it records the hit tick as
                // it answers, so each mob is struck at most once per increaseHitInterval.
                if ((box.clip(pos, next).isEmpty() && !box.contains(next)) || recentlyHit(mob, now, Math.max(1, cfg.increaseHitInterval))) {
                    continue;
                }
                hit(wielder, mob, TensuraDamageTypes.SPEAR, (float) cfg.increaseDamage * power);
                mob.setDeltaMovement(mob.getDeltaMovement().add(heading.scale(0.15)));
                mob.hurtMarked = true;
            }
        }
        if (!gather && age % 5 == 0) {
            play(SoundEvents.BEE_LOOP_AGGRESSIVE, 0.9F, 0.6F);
        }
    }

    // -- tick: Yggdra Plate -----------------------------------------------------------------------

    private void tickPlate(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, int age, int now) {
        // A plateDuration of 0 or less never runs out. A kick in progress is allowed to finish
        // before the plate is dismissed.
        if (cfg.plateDuration > 0 && age > cfg.plateDuration && !kicking()) {
            dismiss();
            return;
        }
        Vec3 at = wielder.position();
        this.setPos(at.x, at.y, at.z);
        // re-applied every second in case a modifier went missing
        if (age % 20 == 0) {
            applyPlate(wielder, cfg);
        }
        tickKick(level, wielder, cfg, now);
    }

    // -- the plate's kick attack ----------------------------------------------------------------

    /**
     * The Killer Fairy: launch the wielder at the entity under the crosshair, else the nearest
     * hostile ahead, else the aim point. Returns whether the kick started.
     */
    public boolean killerFairy() {
        LivingEntity wielder = owner;
        if (form() != DarrenheartForm.YGGDRA_PLATE || dissolving() || wielder == null || kicking()
                || !(level() instanceof ServerLevel level)) {
            return false;
        }
        DarrenheartConfig cfg = DarrenheartConfig.get();
        int now = (int) level.getGameTime();
        // The dive homes on the target's live centre every tick, so it tracks a moving target.
        LivingEntity prey = aimedEntity(wielder, cfg.killerFairyRange);
        if (prey == null) {
            prey = frontTarget(level, wielder, cfg.killerFairyRange);
        }
        Vec3 goal = prey != null ? prey.getBoundingBox().getCenter() : aimPoint(wielder, cfg.killerFairyRange);
        this.entityData.set(TARGET, prey != null ? prey.getId() : -1);
        setPoint(goal);

        // the leap: a jump up and toward the goal before the dive
        this.entityData.set(ARM, KICK_LEAP);
        this.entityData.set(ACTION, now);
        Vec3 flat = flat(goal.subtract(wielder.position()));
        // An upward launch of 0.95 with 0.45 of forward drift; fall distance is reset so the jump
        // itself cannot hurt.
        wielder.setDeltaMovement(flat.scale(0.45).add(0.0, 0.95, 0.0));
        wielder.hurtMarked = true;
        wielder.fallDistance = 0.0f;
        setDir(flat.add(0.0, 1.0, 0.0));

        // Guard for the whole sequence (leap + dive + impact + grace).
        this.kickGuardUntil = now + KICK_LEAP_TICKS + KICK_DIVE_MAX + KICK_IMPACT_TICKS + KICK_GRACE;
        play(SoundEvents.FIRECHARGE_USE, 1.6F, 0.6F);
        play(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.5F);
        return true;
    }

    /** The kick: leap, dive at the target, impact. */
    private void tickKick(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, int now) {
        int phase = this.entityData.get(ARM);
        if (phase == KICK_NONE) {
            return;
        }
        int p = now - this.entityData.get(ACTION);

        // no fall damage for the whole kick
        wielder.fallDistance = 0.0f;

        switch (phase) {
            case KICK_LEAP -> {
                // the launch velocity was set when the kick started; wait out the leap
                if (p >= KICK_LEAP_TICKS) {
                    this.entityData.set(ARM, KICK_DIVE);
                    this.entityData.set(ACTION, now);
                    play(SoundEvents.BLAZE_SHOOT, 1.8F, 0.5F);
                }
            }
            case KICK_DIVE -> {
                LivingEntity prey = level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity living && living.isAlive()
                        ? living : null;
                // home on the live target, or the stored point when there is none
                Vec3 goal = prey != null ? prey.getBoundingBox().getCenter() : point();
                setPoint(goal);
                Vec3 center = wielder.position().add(0.0, wielder.getBbHeight() * 0.5, 0.0);
                Vec3 to = goal.subtract(center);
                double dist = to.length();
                Vec3 dir = dist > 1.0e-3 ? to.scale(1.0 / dist) : dir();
                setDir(dir);

                double contact = 1.6 + (prey != null ? prey.getBbWidth() * 0.5 : 0.0);
                // Walls and the ground only end the dive after its first two ticks, so starting
                // near the ground does not end it at once.
                boolean walled = wielder.horizontalCollision || (wielder.onGround() && dir.y < 0.3);
                // Contact distance is 1.6 plus half the target's width; without a target only the
                // wall test or the 30-tick cap ends the dive.
                if (dist <= contact || p > KICK_DIVE_MAX || (p > 2 && walled)) {
                    kickImpact(level, wielder, cfg, now, prey, center, dir);
                    return;
                }
                // set the velocity straight along the homing line each tick so it bends into the target
                Vec3 vel = dir.scale(Math.min(cfg.killerFairySpeed, dist));
                wielder.setDeltaMovement(vel);
                wielder.hurtMarked = true;
                if (p % 4 == 0) {
                    play(SoundEvents.BLAZE_SHOOT, 0.8F, 0.7F + this.random.nextFloat() * 0.3F);
                }
            }
            case KICK_IMPACT -> {
                if (p >= KICK_IMPACT_TICKS) {
                    this.entityData.set(ARM, KICK_NONE);
                    this.entityData.set(ACTION, now);
                }
            }
            // Any unknown phase value drops the kick.
            default -> this.entityData.set(ARM, KICK_NONE);
        }
    }

    /**
     * Impact: damage, ignite and fling the target, splash fire damage with falloff onto everyone
     * nearby, break blocks if allowed, bounce the wielder back and enter the impact phase.
     */
    private void kickImpact(ServerLevel level, LivingEntity wielder, DarrenheartConfig cfg, int now,
            @Nullable LivingEntity prey, Vec3 center, Vec3 dir) {
        // The blast centre sits 0.8 ahead of the wielder's middle along the dive.
        Vec3 at = center.add(dir.scale(0.8));
        double r = cfg.killerFairyRadius;
        // The config gives seconds; fire takes ticks, 20 per second.
        int burn = Math.max(0, cfg.killerFairyBurnSeconds) * 20;

        if (prey != null && strikeable(wielder, prey)) {
            hit(wielder, prey, DamageTypes.MOB_ATTACK, (float) cfg.killerFairyDamage * power);
            if (burn > 0) {
                prey.igniteForTicks(burn);
            }
            // fling it onward along the kick, and up
            prey.setDeltaMovement(prey.getDeltaMovement().add(flat(dir).scale(2.0)).add(0.0, 0.6, 0.0));
            prey.hurtMarked = true;
        }
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r),
                e -> strikeable(wielder, e))) {
            // The primary target was already struck above and takes no splash.
            if (other == prey) {
                continue;
            }
            double dist = other.getBoundingBox().getCenter().distanceTo(at);
            if (dist > r + other.getBbWidth() * 0.5) {
                continue;
            }
            // Splash falls off linearly from full at the centre to half at the edge of the radius.
            float falloff = (float) (1.0 - 0.5 * Mth.clamp(dist / r, 0.0, 1.0));
            hit(wielder, other, TensuraDamageTypes.FIRE_ELEMENTAL, (float) cfg.killerFairySplashDamage * power * falloff);
            if (burn > 0) {
                other.igniteForTicks(burn);
            }
            Vec3 away = flat(other.position().subtract(at));
            other.setDeltaMovement(other.getDeltaMovement().add(away.scale(1.2 * falloff)).add(0.0, 0.5 * falloff, 0.0));
            other.hurtMarked = true;
        }

        if (cfg.killerFairyBreaksBlocks && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            // The crater radius is 60% of the blast radius, never more than 4.
            carve(level, at, Math.min(4.0, r * 0.6));
        }

        // the wielder rebounds off the impact
        wielder.setDeltaMovement(dir.scale(-0.35).add(0.0, 0.55, 0.0));
        wielder.hurtMarked = true;
        wielder.fallDistance = 0.0f;
        this.entityData.set(ARM, KICK_IMPACT);
        this.entityData.set(ACTION, now);
        setPoint(at);

        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.4F, 0.7F);
        play(SoundEvents.BLAZE_SHOOT, 2.0F, 0.4F);
        play(SoundEvents.IRON_GOLEM_ATTACK, 2.0F, 0.5F);
    }

    /**
     * The nearest hostile within {@code range} that lies roughly ahead of the wielder's look.
     */
    @Nullable
    private static LivingEntity frontTarget(ServerLevel level, LivingEntity wielder, double range) {
        Vec3 eye = wielder.getEyePosition();
        Vec3 look = wielder.getLookAngle();
        LivingEntity best = null;
        // Starting at range squared keeps anything beyond range from being picked.
        double bestDist = range * range;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                wielder.getBoundingBox().inflate(range), e -> strikeable(wielder, e) && hostile(wielder, e))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dsq = to.lengthSqr();
            // dot > 0.6 keeps targets within about 53 degrees of the look; dsq > 1.0e-4 skips
            // anything on the eye itself.
            if (dsq < bestDist && dsq > 1.0e-4 && to.normalize().dot(look) > 0.6) {
                bestDist = dsq;
                best = e;
            }
        }
        return best;
    }

    /** Add the plate's attribute modifiers to the wearer, where not already present. */
    private static void applyPlate(LivingEntity wielder, DarrenheartConfig cfg) {
        DarrenheartEntity.modify(wielder, Attributes.ARMOR, DarrenheartEntity.PLATE_ARMOR, cfg.plateArmor, AttributeModifier.Operation.ADD_VALUE);
        DarrenheartEntity.modify(wielder, Attributes.ARMOR_TOUGHNESS, DarrenheartEntity.PLATE_TOUGHNESS, cfg.plateToughness, AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL: a plateStrength of 0.25 raises final attack damage by 25%.
        DarrenheartEntity.modify(wielder, Attributes.ATTACK_DAMAGE, DarrenheartEntity.PLATE_STRENGTH, cfg.plateStrength, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Knockback resistance is held to 0..1 before it is added.
        DarrenheartEntity.modify(wielder, Attributes.KNOCKBACK_RESISTANCE, DarrenheartEntity.PLATE_KNOCKBACK,
                Mth.clamp(cfg.plateKnockbackResistance, 0.0, 1.0), AttributeModifier.Operation.ADD_VALUE);
    }

    private static void modify(LivingEntity wielder, Holder<Attribute> attribute,
                               ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = wielder.getAttribute(attribute);
        // A modifier already present keeps its old amount; a changed config only takes hold after
        // clearPlate() runs. An amount of 0 adds nothing.
        if (instance == null || amount == 0.0 || instance.hasModifier(id)) {
            return;
        }
        // Transient modifiers are not written with the wearer's save.
        instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void clearPlate(LivingEntity wielder) {
        // All four plate ids are removed from each attribute, so the ids need not be paired with
        // the right attribute to be cleared.
        for (var attribute : List.of(Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.ATTACK_DAMAGE, Attributes.KNOCKBACK_RESISTANCE)) {
            AttributeInstance instance = wielder.getAttribute(attribute);
            if (instance != null) {
                instance.removeModifier(PLATE_ARMOR);
                instance.removeModifier(PLATE_TOUGHNESS);
                instance.removeModifier(PLATE_STRENGTH);
                instance.removeModifier(PLATE_KNOCKBACK);
            }
        }
    }

    // -- helpers ------------------------------------------------------------------------------------

    private void carve(ServerLevel level, Vec3 at, double radius) {
        BlockPos center = BlockPos.containing(at);
        int r = Mth.ceil(radius);
        // The box reaches down r blocks but not above the centre, so the crater is a bowl and
        // nothing over the blast is broken.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, 0, r))) {
            if (pos.distToCenterSqr(at) > radius * radius) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            // Air, unbreakable blocks (negative hardness) and blocks of hardness 50 or more are
            // left standing.
            if (state.isAir() || hardness < 0.0f || hardness >= 50.0f) {
                continue;
            }
            // Destroyed without drops, with this body as the breaker.
            level.destroyBlock(pos, false, this);
        }
    }

    private boolean recentlyHit(LivingEntity target, int now, int cooldown) {
        // Doubles as the recorder: a hit that is allowed stores now as its last hit tick.
        Integer last = hits.get(target.getUUID());
        if (last != null && now - last < cooldown) {
            return true;
        }
        hits.put(target.getUUID(), now);
        return false;
    }

    private void hit(@Nullable LivingEntity wielder, LivingEntity target, ResourceKey<DamageType> type, float amount) {
        // With a wielder the damage is credited to them, with this body as the direct source.
        DamageSource source = wielder != null
                ? TensuraDamageTypes.getIndirectEntityDamageSource(level(), type, wielder, this)
                : TensuraDamageTypes.getDamageSource(level(), type);
        // Cleared first, so hits arriving faster than the usual invulnerability window all land.
        target.invulnerableTime = 0;  // so hits in quick succession all land
        target.hurt(source, amount);
    }

    private void play(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    // -- targeting ------------------------------------------------------------------------------------

    private static boolean strikeable(@Nullable LivingEntity wielder, LivingEntity e) {
        // Dead entities, spectators and marker armour stands are never struck.
        if (!e.isAlive() || e.isSpectator() || (e instanceof ArmorStand stand && stand.isMarker())) {
            return false;
        }
        // Without a wielder everything that passes the checks above is strikeable.
        return wielder == null || !allied(wielder, e);
    }

    private static boolean allied(LivingEntity wielder, Entity e) {
        // Alliance is tested both ways, and a tamed pet of the wielder counts as allied.
        return e == wielder || e.isAlliedTo(wielder) || wielder.isAlliedTo(e)
                || (e instanceof OwnableEntity pet && pet.getOwner() == wielder);
    }

    private static boolean hostile(LivingEntity wielder, LivingEntity e) {
        if (allied(wielder, e)) {
            return false;
        }
        // Hostile means a natural enemy, a mob targeting the wielder, or either side of the
        // wielder's last exchange of blows.
        return e instanceof Enemy
                || (e instanceof Mob mob && mob.getTarget() == wielder)
                || wielder.getLastHurtMob() == e
                || wielder.getLastHurtByMob() == e;
    }

    /**
     * What the Sunflower shoots at: whatever the wielder last struck or was last struck by, if in
     * range, otherwise the nearest hostile.
     */
    @Nullable
    private static LivingEntity acquire(ServerLevel level, LivingEntity wielder, Vec3 from, double range) {
        // Unlike provoked(), there is no time limit: the last thing struck stays first choice
        // while it lives and is in range, and it is checked before the last attacker.
        LivingEntity marked = wielder.getLastHurtMob();
        if (marked != null && marked.isAlive() && !allied(wielder, marked)
                && marked.position().distanceToSqr(from) < range * range) {
            return marked;
        }
        LivingEntity attacker = wielder.getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && !allied(wielder, attacker)
                && attacker.position().distanceToSqr(from) < range * range) {
            return attacker;
        }
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from).inflate(range), e -> strikeable(wielder, e) && hostile(wielder, e))) {
            double d = e.position().distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    @Nullable
    private static LivingEntity aimedEntity(LivingEntity wielder, double range) {
        Vec3 eye = wielder.getEyePosition();
        Vec3 end = aimPoint(wielder, range);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(wielder, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity target && strikeable(wielder, target) && e.isPickable(),
                range * range);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    private static Vec3 aimPoint(LivingEntity wielder, double range) {
        Vec3 eye = wielder.getEyePosition();
        Vec3 end = eye.add(wielder.getLookAngle().scale(range));
        BlockHitResult hit = wielder.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, wielder));
        // A miss returns the full-range end point, so callers always get a point.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /** where to plant the flower: where the crosshair meets a block, pulled back a little, on the ground */
    private static Vec3 sunflowerSpot(ServerLevel level, LivingEntity wielder, Vec3 flat) {
        Vec3 eye = wielder.getEyePosition();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(wielder.getLookAngle().scale(24.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, wielder));
        Vec3 spot = hit.getType() == HitResult.Type.MISS
                ? wielder.position().add(flat.scale(6.0))
                : hit.getLocation().subtract(flat.scale(0.5));  // not inside the block it hit
        // Dropped onto the ground by a ray from 3 above to 16 below the spot; if that misses, the
        // spot's own height is kept.
        return new Vec3(spot.x, groundAt(level, spot, 16.0), spot.z);
    }

    private static double groundAt(Level level, Vec3 at, double depth) {
        // Starting 3 above lets a spot just inside a slope or step still find its top surface.
        Vec3 from = new Vec3(at.x, at.y + 3.0, at.z);
        Vec3 to = new Vec3(at.x, at.y - depth, at.z);
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? at.y : hit.getLocation().y;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0.0, v.z);
        // Straight up or down has no flat direction; +Z is used so callers never get a zero
        // vector.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    // -- lifecycle ---------------------------------------------------------------------------------------

    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide()) {
            if (ownerUuid != null) {
                ACTIVE.remove(ownerUuid, this);
                HOLDING.remove(ownerUuid, this);
            }
            // remove() may run without dismiss(), so the plate's attribute grants are lifted here
            // too — they must never outlive the body, unless a newer plate now owns them.
            if (form() == DarrenheartForm.YGGDRA_PLATE && owner != null) {
                DarrenheartEntity current = active(owner);
                if (current == null || current.form() != DarrenheartForm.YGGDRA_PLATE) {
                    clearPlate(owner);
                }
            }
        } else {
            // Client side: drop this body from the render mirrors, but only where it is still the
            // one mapped.
            int id = this.entityData.get(OWNER_ID);
            CLIENT_HELD.remove(id, this);
            CLIENT_PLATE.remove(id, this);
        }
        super.remove(reason);
    }

    /** only the Guardian can be targeted, and only while it is off its perch */
    @Override
    public boolean isPickable() {
        // Only a Guardian off its perch can be picked, so the perched one never blocks the
        // wielder's own crosshair.
        return form() == DarrenheartForm.GUARDIAN && !hovering() && !dissolving() && entityData.get(ARM) != PERCH;
    }

    /** attacks pass through everything but the Guardian, and never come from its own wielder */
    public boolean skipAttackInteraction(Entity attacker) {
        // Attacks from the wielder always pass through, even against the Guardian.
        return form() != DarrenheartForm.GUARDIAN || hovering() || attacker.getId() == entityData.get(OWNER_ID);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The null check covers a call made before the synced data exists; a held spear never
        // takes the monkey hitbox.
        if (this.entityData != null && !hovering() && form() == DarrenheartForm.GUARDIAN) {
            return MONKEY_SIZE;
        }
        return super.getDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // FORM and HOVER decide the hitbox, so both sides recompute it when either changes.
        if (FORM.equals(key) || HOVER.equals(key)) {
            this.refreshDimensions();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn out to 160 blocks.
        return distance < 160.0 * 160.0;
    }

    /**
     * Nothing is saved, so a body loaded from disk has no wielder; it is marked orphaned and
     * discards itself on its next tick.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Marked here and discarded by the next server tick.
        orphaned = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
