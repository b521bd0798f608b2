package com.github.ixrotro.trnightmare.entity.basquias;

import com.github.ixrotro.trnightmare.ability.skill.unique.BasquiasSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.BasquiasConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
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
import net.minecraft.world.entity.player.Player;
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
 * One entity that takes every Basquias shape: the kept hover spear, the
 * striking spear and its beam, the guardian, Yggdra's armor, the moon rose,
 * the death thorn field and the emerald octo. The shape is switched through
 * {@link #entityData}, so one class carries all of them.
 *
 * <ul>
 *   <li><b>Spear (hover)</b> — a kept spear that drifts beside its owner.
 *       {@link #strike} removes it and launches a homing spear that flies to
 *       the aimed point, hits what it crosses, then returns to the owner.</li>
 *   <li><b>Other forms</b> — Guardian / Armor / Rose / Thorn / Octo are free
 *       shapes driven by their own tick; the guardian has {@link #durability}.</li>
 * </ul>
 *
 * All tuning lives in {@link BasquiasConfig}. Shapes are never saved: a
 * reloaded one discards itself.
 */
public class BasquiasEntity extends Entity {
    public static final int FADE_TICKS = 6;
    public static final int DISSOLVE_TICKS = 16;

    /** Fixed length of the spear. */
    public static final float SPEAR_LENGTH = 3.2F;

    /** Hover states. */
    public static final int AIM = 1;
    public static final int STRIKE = 0;
    /** A sustained beam fired from the spear. */
    public static final int BEAM = 2;

    // --- Guardian state machine (synced ARM) ---
    public static final int G_HOVER = 0;
    public static final int G_DASH = 1; // charging through the bound prey
    public static final int G_RECOVER = 2; // settling back near the master
    public static final int G_APPROACH = 3; // closing in on its prey
    public static final int G_STING = 4; // latched on, then retiring

    /** How long the stinger stays latched before it retires. */
    public static final int STING_TICKS = 12;
    /** The sting lands this many ticks in. */
    public static final int STING_HIT = 4;
    public static final int RECOVER_TICKS = 10;
    public static final int ARMOR_FORM_TICKS = 16;
    public static final int CLAW_TICKS = 8;
    public static final int ROSE_GROW_TICKS = 30;
    public static final int ROSE_BLOOM_TICKS = 20;
    public static final int DRIP_TICKS = 14;
    public static final int THORN_ERUPT = 12;
    public static final int THORN_HOLD = 30;
    public static final int THORN_WITHDRAW = 10;
    public static final int OCTO_WRAP_TICKS = 20;
    public static final int LASH_TICKS = 12;
    public static final int LASH_HIT = 4;

    /** Server: each owner's current shape and kept hover spear. */
    private static final Map<UUID, BasquiasEntity> ACTIVE = new HashMap<>();
    private static final Map<UUID, BasquiasEntity> HOVERING = new HashMap<>();
    /** Client: shapes by owner entity id. */
    private static final Map<Integer, BasquiasEntity> CLIENT_AIM = new HashMap<>();
    private static final Map<Integer, BasquiasEntity> CLIENT_ARMOR = new HashMap<>();
    private static final Map<Integer, BasquiasEntity> CLIENT_OCTO = new HashMap<>();

    /** Synced. */
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.INT);
    /** Game-time the shape began dissolving; {@code -1} while alive. */
    private static final EntityDataAccessor<Integer> END = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.INT);
    /** Tick the current action (strike/dash) began, for client-side wind-ups. */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.INT);
    /** Spear hover state ({@link #AIM}/{@link #STRIKE}) or guardian state. */
    private static final EntityDataAccessor<Integer> ARM = SynchedEntityData.defineId(BasquiasEntity.class,
            EntityDataSerializers.INT);
    /** Form config, captured at cast (thorn vines, tentacles, ...). */
    private static final EntityDataAccessor<Integer> COUNT = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.FLOAT);
    /** 0..1 channel / charge / health intensity for the body. */
    private static final EntityDataAccessor<Float> FLOW = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> DIR = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> POINT = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> HOVER = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.BOOLEAN);
    /** Thorn-field seal: per-vine target id (-1 = free), see {@link #assignThorns}. */
    private static final EntityDataAccessor<CompoundTag> THORNS = SynchedEntityData
            .defineId(BasquiasEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /** Server: owner by UUID, the key of the owner registries. */
    @Nullable
    private UUID ownerUuid;
    /**
     * power multiplies every damage this shape deals.
     */
    private float power = 1.0F;
    /** Guardian durability left (config at cast); it retires when this runs out. */
    private float durability;
    private float maxDurability = 1.0F;
    /**
     * Rest this form sets on retiring, -1 for the shape's own
     * fixed {@link BasquiasSkill#rest} (set by the beam).
     */
    private int restTicks = -1;

    // --- supervision state (server) ---
    private boolean returning;
    /**
     * flight counts ticks of the flight, starting after the wind-up, and passed is measured
     * against it.
     */
    private int flight;
    /** Flight tick the prey was passed — the recall waits a little after it. */
    private int passed = -1;
    /** Where a guardian dash is streaming. */
    private Vec3 dashGoal = Vec3.ZERO;
    /** Not before this tick may the Yggdra claw fire again. */
    private int clawReadyAt;
    /** When a rose's pending heal may land (-1 = none). */
    private int healAt = -1;
    /** When the octo may next lash. */
    private int nextLash;
    /** When a pending octo lash lands (-1 = none). */
    private int lashHitAt = -1;
    /** A re-loaded shape is an orphan — discard it. */
    private boolean orphaned;
    /** Per-target re-hit cooldown for the striking spear. */
    private final Map<UUID, Integer> hits = new HashMap<>();
    /** Who one guardian dash already struck — one hit per charge. */
    private final Set<UUID> struck = new HashSet<>();

    /**
     * Client-only tip trail, newest last: recent positions of the flying
     * spear, fed to the renderer via {@link #trailPoints}; never synced or saved.
     */
    private static final int TRAIL_LENGTH = 14;
    /**
     * The trail is client-only and capped at TRAIL_LENGTH, with the oldest point dropped first.
     */
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    /** Server: the caster. */
    @Nullable
    private LivingEntity owner;
    private static final double LEASH = 96.0;
    /**
     * This is the re-hit cooldown for the flying spear, in ticks.
     */
    private static final int HIT_COOLDOWN = 10;

    /** Wind-up ticks before a strike begins its flight. */
    private static final int LAUNCH_TICKS = 4;

    public BasquiasEntity(EntityType<? extends BasquiasEntity> type, Level level) {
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
        // Starting far in the past makes sinceAction() read over 1000 ticks on a fresh shape, so
        // no wind-up phase plays until a real action is stamped.
        builder.define(ACTION, -1000);
        // 0 is both STRIKE for the spear and G_HOVER for the guardian, so this one default serves
        // both.
        builder.define(ARM, STRIKE);
        builder.define(COUNT, 0);
        builder.define(SCALE, 1.0F);
        builder.define(FLOW, 0.0F);
        builder.define(DIR, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.define(POINT, new Vector3f());
        builder.define(HOVER, false);
        builder.define(THORNS, new CompoundTag());
    }

    // === spawn / despawn =====================================================

    @Nullable
    private static BasquiasEntity hoverOf(Entity owner) {
        BasquiasEntity e = HOVERING.get(owner.getUUID());
        if (e == null) {
            return null;
        }
        if (e.isRemoved() || e.dissolving()) { // defensive: a dead entry must not pin the slot
            // Two-argument remove deletes the entry only if it still maps to this entity, so a
            // newer spear registered for the same owner is never evicted.
            HOVERING.remove(owner.getUUID(), e);
            return null;
        }
        return e;
    }

    /** The owner's kept hover spear, if summoned. */
    @Nullable
    public static BasquiasEntity hovering(Entity owner) {
        return hoverOf(owner);
    }

    /** Summon the owner's kept spear into the idle hover, or return the one already there. */
    public static BasquiasEntity hover(LivingEntity owner) {
        BasquiasEntity hovering = hoverOf(owner);
        if (hovering != null) {
            return hovering;
        }
        ServerLevel level = (ServerLevel) owner.level();
        BasquiasEntity hover = new BasquiasEntity(NightmareEntityTypes.BASQUIAS.get(), level);
        int now = (int) level.getGameTime();
        hover.owner = owner;
        hover.ownerUuid = owner.getUUID();
        // The network id lets clients find the owner, whose UUID is not synced.
        hover.entityData.set(OWNER_ID, owner.getId());
        hover.entityData.set(HOVER, true);
        hover.entityData.set(FORM, BasquiasForm.SPEAR.ordinal());
        hover.entityData.set(SCALE, SPEAR_LENGTH);
        hover.entityData.set(BORN, now);
        Vec3 at = hover.hoverHome(owner, now);
        hover.setDir(owner.getLookAngle());
        hover.setPos(at.x, at.y, at.z);
        level.addFreshEntity(hover);
        // The spear is registered only after it is added, so hoverOf sees a live entity.
        HOVERING.put(owner.getUUID(), hover);
        hover.play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 0.9F);
        return hover;
    }

    /** Let the owner's kept spear dissolve where it hovers. */
    public static void settle(LivingEntity owner) {
        BasquiasEntity hover = hoverOf(owner);
        if (hover != null) {
            HOVERING.remove(owner.getUUID(), hover);
            // A kept spear dissolves without dismiss, so no rest is charged. ACTIVE is untouched,
            // since the spear never entered it.
            hover.entityData.set(END, (int) owner.level().getGameTime());
        }
    }

    /**
     * Remove the owner's kept spear at once, returning where it stood.
     * Called as any strike or other form takes its place.
     */
    @Nullable
    private static Vec3 retire(LivingEntity owner) {
        BasquiasEntity hover = hoverOf(owner);
        if (hover == null) {
            return null;
        }
        HOVERING.remove(owner.getUUID(), hover);
        Vec3 at = hover.position();
        // The spear is discarded at once instead of dissolving, so the new shape can appear where
        // it stood. remove() clears the registries.
        hover.discard();
        return at;
    }

    /** Hover poise (synced): {@code true} = aiming forward, {@code false} = strike guard. */
    public void aim(boolean aiming) {
        this.entityData.set(ARM, aiming ? AIM : STRIKE);
        // Switching poise drops any gathered charge.
        this.entityData.set(FLOW, 0.0F);
    }

    /** Charge level (0..1) gathering at the tip while aiming. */
    public void setCharge(float f) {
        this.entityData.set(FLOW, Mth.clamp(f, 0.0F, 1.0F));
    }

    private Vec3 hoverHome(LivingEntity o, int now) {
        Vec3 flat = flat(o.getLookAngle());
        Vec3 right = new Vec3(-flat.z, 0.0, flat.x);
        // While aiming, the spear holds the aim spot. Otherwise it hovers at the owner's right at
        // 72% of their height, bobbing ±0.1.
        if (entityData.get(ARM) == AIM) {
            return aimSpot(o);
        }
        return o.position()
                .add(right.scale(0.85))
                .add(0.0, o.getBbHeight() * 0.72 + 0.10 * Math.sin(now * 0.08), 0.0);

    }

    /** Where the spear is held while aiming: ahead of the eyes, slightly right and low. */
    private static Vec3 aimSpot(LivingEntity o) {
        Vec3 look = o.getLookAngle();
        Vec3 flat = flat(look);
        Vec3 right = new Vec3(-flat.z, 0.0, flat.x);
        return o.getEyePosition().add(look.scale(1.3)).add(right.scale(0.55)).add(0.0, -0.15, 0.0);
    }

    // === lookup ==============================================================

    /** The owner's current shape, unless it is dissolving. */
    @Nullable
    public static BasquiasEntity active(Entity owner) {
        BasquiasEntity e = ACTIVE.get(owner.getUUID());
        if (e == null) {
            return null;
        }
        if (e.isRemoved()) { // defensive: a dead entry must not block a recast
            ACTIVE.remove(owner.getUUID(), e);
            return null;
        }

        return e.dissolving() ? null : e;
    }

    @Nullable
    public static BasquiasEntity clientAim(int ownerId) {
        return clientLookup(CLIENT_AIM, ownerId);
    }

    @Nullable
    public static BasquiasEntity clientArmor(int ownerId) {
        return clientLookup(CLIENT_ARMOR, ownerId);
    }

    @Nullable
    public static BasquiasEntity clientOcto(int ownerId) {
        return clientLookup(CLIENT_OCTO, ownerId);
    }

    /** Whether the owner is wrapped by a live octo (client). */
    public static boolean wrapped(Entity owner) {
        BasquiasEntity o = clientOcto(owner.getId());
        return o != null && !o.dissolving();
    }

    @Nullable
    private static BasquiasEntity clientLookup(Map<Integer, BasquiasEntity> map, int ownerId) {
        BasquiasEntity e = map.get(ownerId);
        if (e != null && e.isRemoved()) {
            map.remove(ownerId, e);
            return null;
        }
        return e;
    }

    // === casting =============================================================

    private static BasquiasEntity spawn(LivingEntity owner, BasquiasForm form, float power) {
        // The older shape starts dissolving and loses its ACTIVE slot before the new one is built.
        BasquiasEntity old = active(owner); // recast supersedes: one shape per master
        if (old != null) {
            old.dismiss();
        }
        BasquiasEntity e = new BasquiasEntity(NightmareEntityTypes.BASQUIAS.get(), owner.level());
        e.owner = owner;
        e.ownerUuid = owner.getUUID();
        e.power = power;
        e.entityData.set(OWNER_ID, owner.getId());
        e.entityData.set(FORM, form.ordinal());
        e.entityData.set(BORN, (int) owner.level().getGameTime());
        return e;
    }

    private void enter(ServerLevel level, LivingEntity owner, Vec3 at) {
        // The box must match the synced form and scale before the entity is added to the level.
        this.refreshDimensions();
        this.setPos(at.x, at.y, at.z);
        level.addFreshEntity(this);
        ACTIVE.put(owner.getUUID(), this);
    }

    /**
     * Launch the spear as a homing projectile toward the bearer's aimed
     * target (or aimed point): it seeks the target, pierces what crosses its
     * path, and flies home. A kept hover spear is replaced, and the throw
     * starts where it stood.
     */
    public static BasquiasEntity strike(LivingEntity owner, float power) {
        ServerLevel level = (ServerLevel) owner.level();
        // The hover spear is removed before spawn so its last position can seed the throw.
        Vec3 from = retire(owner);
        BasquiasEntity s = spawn(owner, BasquiasForm.SPEAR, power);
        s.entityData.set(SCALE, SPEAR_LENGTH);
        s.entityData.set(ARM, STRIKE);
        LivingEntity prey = aimedEntity(owner, 48.0);
        if (prey != null) {
            s.entityData.set(TARGET, prey.getId());
        }
        // The point targets the prey's center when one is aimed at, otherwise the block or the
        // 48-block reach along the look.
        s.setPoint(prey != null ? prey.getBoundingBox().getCenter() : aimPoint(owner, 48.0));
        s.setDir(owner.getLookAngle());
        s.enter(level, owner, from != null ? from : aimSpot(owner));
        s.play(SoundEvents.TRIDENT_RETURN, 1.5F, 0.8F);
        s.play(SoundEvents.ARROW_SHOOT, 1.0F, 0.5F);
        return s;
    }

    /**
     * Fire the spear's charged beam: a sustained column from the tip along
     * the aim, scaled by {@code charge} (0..1, kept in FLOW), hitting what lies
     * on it and carving blocks where allowed. On retiring, the beam rests on
     * the config's beam cooldown.
     */
    public static BasquiasEntity beam(LivingEntity owner, float charge, float power) {
        ServerLevel level = (ServerLevel) owner.level();
        retire(owner);
        BasquiasEntity b = spawn(owner, BasquiasForm.SPEAR, power);
        b.entityData.set(SCALE, SPEAR_LENGTH);
        b.entityData.set(ARM, BEAM);
        b.entityData.set(FLOW, Mth.clamp(charge, 0.0F, 1.0F));
        // A non-negative restTicks makes dismiss use this cooldown instead of the form's default
        // rest.
        b.restTicks = BasquiasConfig.get().beamCooldown;
        b.setDir(owner.getLookAngle());
        b.setPoint(aimPoint(owner, BasquiasConfig.get().beamRange));
        b.enter(level, owner, aimSpot(owner));
        b.play(SoundEvents.BEACON_POWER_SELECT, 2.0F, 0.6F);
        b.play(SoundEvents.BLAZE_SHOOT, 1.6F, 0.5F);
        return b;
    }

    /**
     * Manifest a non-spear shape for the bearer. A kept hover spear is
     * replaced. {@code max} selects the mastered guardian health.
     */
    public static BasquiasEntity manifest(LivingEntity owner, BasquiasForm form, float power, boolean max) {
        ServerLevel level = (ServerLevel) owner.level();
        BasquiasConfig cfg = BasquiasConfig.get();
        retire(owner);
        BasquiasEntity e = spawn(owner, form, power);
        int now = (int) level.getGameTime();
        Vec3 look = owner.getLookAngle();
        Vec3 flat = flat(look);
        Vec3 right = new Vec3(-flat.z, 0.0, flat.x);
        Vec3 at;
        switch (form) {
            case GUARDIAN -> {
                e.entityData.set(SCALE, (float) cfg.guardianHeight);
                // Health is at least 1 so wear's ratio and the durability check are sound.
                e.maxDurability = (float) Math.max(1.0, max ? cfg.guardianHealthMastered : cfg.guardianHealth);
                e.durability = e.maxDurability;
                e.entityData.set(FLOW, 1.0F);
                e.entityData.set(ARM, G_HOVER);
                e.entityData.set(ACTION, now);
                at = e.guardHome(owner, now);
            }
            case YGGDRA_ARMOR -> {
                at = owner.position();
                // Stamping the action 100 ticks back lets the renderer skip any swing pose on
                // arrival.
                e.entityData.set(ACTION, now - 100); // arrive armored, not mid-swing
                applyArmor(owner, cfg);
            }
            case MOON_ROSE -> {
                Vec3 spot = owner.position().subtract(flat.scale(2.2)).subtract(right.scale(2.4));
                // The rose sits 2.2 behind and 2.4 left of the owner, dropped to the ground up to
                // 8 below.
                at = new Vec3(spot.x, groundAt(level, spot, 8.0), spot.z);
                e.entityData.set(SCALE, (float) cfg.roseHeight);
            }
            case DEATH_THORN -> {
                Vec3 aim = aimPoint(owner, cfg.thornRange);
                at = new Vec3(aim.x, groundAt(level, aim, 12.0), aim.z);
                // COUNT is kept at least 1 to match the vine count assignThorns uses.
                e.entityData.set(COUNT, Math.max(1, cfg.thornVines));
                e.entityData.set(SCALE, (float) cfg.thornRadius);
                e.assignThorns(level, owner, at, cfg);
            }
            case EMERALD_OCTO -> {
                at = owner.position();
                // Between 1 and 12 tentacles, which also bounds the ARM cycle in tickOcto.
                e.entityData.set(COUNT, Mth.clamp(cfg.octoTentacles, 1, 12));
                e.entityData.set(ACTION, now - 100);
            }
            default -> at = owner.getEyePosition();
        }
        e.setDir(flat);
        // Direction and thorn data are set before enter, so the first sync carries them.
        e.enter(level, owner, at);
        // The wake-up: a soft bloom plus the shape's own voice.
        e.play(SoundEvents.AZALEA_LEAVES_PLACE, 1.2F, 0.6F);
        e.play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.8F);
        switch (form) {
            case GUARDIAN ->
                e.play(SoundEvents.BEE_LOOP_AGGRESSIVE, 2.0F, 0.4F);
            case YGGDRA_ARMOR ->
                e.play(SoundEvents.MOSS_PLACE, 2.0F, 0.6F);
            case MOON_ROSE ->
                e.play(SoundEvents.BEACON_ACTIVATE, 1.5F, 1.4F);
            case DEATH_THORN ->
                e.play(SoundEvents.ROOTED_DIRT_PLACE, 2.5F, 0.4F);
            case EMERALD_OCTO ->
                e.play(SoundEvents.SLIME_SQUISH, 1.5F, 0.6F);
            default -> {
            }
        }
        return e;
    }

    /** Begin dissolving the shape. */
    public void dismiss() {
        if (this.dissolving()) {
            return;
        }
        // END is set before anything else so dissolving() is already true if the rest calls below
        // re-enter dismiss. The guard above then returns early.
        this.entityData.set(END, (int) this.level().getGameTime());
        if (ownerUuid != null) {
            ACTIVE.remove(ownerUuid, this); // free the slot at once: a recast must not wait for the dissolve
            HOVERING.remove(ownerUuid, this);
        }
        if (!this.level().isClientSide()) {
            // Only the server strips the attribute modifiers it granted.
            if (form() == BasquiasForm.YGGDRA_ARMOR && owner != null) {
                clearArmor(owner);
            }
            this.play(SoundEvents.AZALEA_LEAVES_BREAK, 1.0F, 0.9F);
            // A kept hover spear owes no rest; every other shape does.
            if (owner != null && !hovering()) {
                if (restTicks >= 0) {
                    // restTicks is -1 unless a form set it, as the beam does. A value of 0 still
                    // goes through the explicit-ticks overload.
                    BasquiasSkill.rest(owner, form(), restTicks);
                } else {
                    BasquiasSkill.rest(owner, form());
                }
            }
        }
    }

    // === synced + derived state ==============================================

    public BasquiasForm form() {
        return BasquiasForm.byMode(this.entityData.get(FORM));
    }

    public boolean hovering() {
        return this.entityData.get(HOVER);
    }

    public boolean dissolving() {
        return this.entityData.get(END) >= 0;
    }

    public float age(float partial) {
        // Measured from the game time of the cast. The partial tick adds smooth interpolation for
        // rendering.
        return (this.level().getGameTime() - this.entityData.get(BORN)) + partial;
    }

    public float dissolve(float partial) {
        int end = this.entityData.get(END);
        if (end < 0) {
            return 0.0F;
        }
        // Example: END at 100 and game time 108 with partial 0 give 8 / 16 = 0.5. While alive, END
        // is -1 and this returns 0.
        return Mth.clamp((this.level().getGameTime() - end + partial) / DISSOLVE_TICKS, 0.0F, 1.0F);
    }

    public float alpha(float partial) {
        // Fade-in times fade-out. At age 3 the shape is 0.5 opaque, and it reaches full opacity at
        // FADE_TICKS (6) unless it is already dissolving.
        return Mth.clamp(age(partial) / FADE_TICKS, 0.0F, 1.0F) * (1.0F - dissolve(partial));
    }

    public float scale() {
        return this.entityData.get(SCALE);
    }

    public int count() {
        return this.entityData.get(COUNT);
    }

    public float flow() {
        return this.entityData.get(FLOW);
    }

    /** Current hover state ({@link #AIM}/{@link #STRIKE}) or guardian state for the renderer. */
    public int state() {
        return this.entityData.get(ARM);
    }

    /** When the current action (strike/dash) began — a wind-up origin for the renderer. */
    public int actionTick() {
        return this.entityData.get(ACTION);
    }

    /** Ticks since the current action began, for the renderer's wind-up phases. */
    public float sinceAction(float partial) {
        // With the default ACTION of -1000, this reads over 1000 on a fresh shape.
        return (float) (this.level().getGameTime() - this.entityData.get(ACTION)) + partial;
    }

    public Vec3 dir() {
        Vector3f v = this.entityData.get(DIR);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Striking: the tip's destination. Beam: where the column ends. Thorns: the field center. */
    public Vec3 point() {
        Vector3f v = this.entityData.get(POINT);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** The shape's current target, if any. */
    @Nullable
    public Entity targetEntity() {
        int id = this.entityData.get(TARGET);
        return id < 0 ? null : this.level().getEntity(id);
    }

    /** The bearer, for client-side rendering; {@code null} if not loaded. */
    @Nullable
    public LivingEntity ownerClient() {
        return this.level().getEntity(this.entityData.get(OWNER_ID)) instanceof LivingEntity o ? o : null;
    }

    /** Shape health 0..1 for the renderer (only the guardian wears its wounds). */
    public float health() {
        return form() == BasquiasForm.GUARDIAN ? this.entityData.get(FLOW) : 1.0F;
    }

    /** Whether the spear is aiming (hovering) or firing its beam. */
    public boolean aiming() {
        // A hover spear aims while ARM is AIM. A cast spear counts as aiming only while it fires
        // its beam.
        return form() == BasquiasForm.SPEAR && !dissolving() && (hovering()
                ? this.entityData.get(ARM) == AIM
                : this.entityData.get(ARM) == BEAM);
    }

    /**
     * The thorn field's seal — per vine, the entity id it pierces, or
     * {@code -1} for a vine that found no prey.
     */
    public int[] thornTargets() {
        CompoundTag tag = this.entityData.get(THORNS);
        // Before assignThorns runs, the tag is empty and this yields an empty array.
        return tag.getIntArray("T");
    }

    /** How far the octo is closed into its cocoon (the renderer enfolds by it). */
    public float cocoon() {
        return form() == BasquiasForm.EMERALD_OCTO ? this.entityData.get(FLOW) : 0.0F;
    }

    private void setDir(Vec3 d) {
        // A near-zero vector cannot be normalized, so +Z is used instead.
        Vec3 n = d.lengthSqr() < 1e-8 ? new Vec3(0.0, 0.0, 1.0) : d.normalize();
        this.entityData.set(DIR, new Vector3f((float) n.x, (float) n.y, (float) n.z));
    }

    private void setPoint(Vec3 p) {
        this.entityData.set(POINT, new Vector3f((float) p.x, (float) p.y, (float) p.z));
    }

    /** Tip trail for the renderer: the stored earlier tips plus {@code current}. */
    public Vec3[] trailPoints(Vec3 current) {
        // The array has one more slot than the trail, with current placed last, so it is never
        // empty.
        Vec3[] pts = new Vec3[trail.size() + 1];
        int i = 0;
        for (Vec3 p : trail) {
            pts[i++] = p;
        }
        pts[i] = current;
        return pts;
    }

    // === public behavior =====================================================

    /** The owner's interpolated body-forward direction. */
    public static Vec3 bodyForward(LivingEntity o, float partial) {
        // yaw is negated in the sine to match the game's facing, where yaw 0 looks toward +Z.
        float yaw = Mth.rotLerp(partial, o.yBodyRotO, o.yBodyRot) * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    /**
     * Where thorn vine {@code i} roots, relative to the field center —
     * deterministic from {@code castSeed}, uniform over the disc of {@code radius}.
     */
    public static Vec3 thornRoot(long castSeed, int i, double radius) {
        // Root and loose placements use different seed mixes, so their random streams differ for
        // the same vine.
        RandomSource r = RandomSource.create(castSeed * 433L + i * 7919L);
        double a = r.nextDouble() * Mth.TWO_PI;
        double d = Math.sqrt(r.nextDouble()) * radius; // sqrt: uniform over the disc
        return new Vec3(Math.cos(a) * d, 0.0, Math.sin(a) * d);
    }

    /**
     * Where a vine without prey falls, relative to the field center —
     * deterministic from {@code castSeed}.
     */
    public static Vec3 thornLoose(long castSeed, int i, double radius) {
        // Loose vines land at 0.55 to 1.15 of the radius, so some fall just past the field's edge.
        RandomSource r = RandomSource.create(castSeed * 911L + i * 104729L);
        // 2.39996 is the golden angle in radians. Adding up to 0.4 of jitter spreads neighboring
        // vines apart.
        double a = i * 2.39996 + r.nextDouble() * 0.4;
        double d = radius * (0.55 + 0.6 * r.nextDouble());
        return new Vec3(Math.cos(a) * d, 0.0, Math.sin(a) * d);
    }

    /**
     * Direction vine {@code i} of {@code count} sprouts from its root: a
     * golden-angle spiral whose height runs from 0.9 down to -0.25,
     * {@code yaw} rotating the whole set.
     */
    public static Vec3 thornSprout(int i, int count, float yaw) {
        // A single vine takes k = 0.5 and sprouts at y = 0.325. With 5 vines, vine 0 rises at y
        // 0.9 and vine 4 dips to -0.25.
        double k = count <= 1 ? 0.5 : i / (count - 1.0);
        double y = 0.9 - 1.15 * k;
        // The radial part is chosen so the vector is unit length before normalize.
        double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double a = yaw + i * 2.39996;
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r).normalize();
    }

    // === ticking =============================================================

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel level) {
            // A reloaded shape has no caster: discard it.
            if (this.orphaned) {
                this.discard();
                return;
            }
            int now = (int) level.getGameTime();
            if (this.dissolving()) {
                // Discarded once DISSOLVE_TICKS (16) full ticks have passed since END. Until then
                // no shape logic runs.
                if (now - this.entityData.get(END) >= DISSOLVE_TICKS) {
                    this.discard();
                }
                return;
            }
            LivingEntity o = this.owner;
            // The shape ends once the owner is dead, removed, in another level, or more than LEASH
            // (96) blocks away, compared squared as 9216.
            if (o == null || !o.isAlive() || o.isRemoved() || o.level() != level
                    || o.distanceToSqr(this) > LEASH * LEASH) {
                // A kept hover spear is discarded outright, with no dissolve and no rest. Every
                // other shape goes through dismiss, which also frees the slot and applies rest.
                if (this.hovering()) {
                    if (ownerUuid != null) {
                        HOVERING.remove(ownerUuid, this);
                    }
                    this.discard();
                    return;
                }
                this.dismiss();
                return;
            }
            if (this.hovering()) {
                this.tickHover(o, now);
                return;
            }
            int age = now - this.entityData.get(BORN);
            BasquiasConfig cfg = BasquiasConfig.get();
            switch (form()) {
                case GUARDIAN -> this.tickGuardian(level, o, cfg, age, now);
                case YGGDRA_ARMOR -> this.tickArmor(o, cfg, age);
                case MOON_ROSE -> this.tickRose(level, o, cfg, age, now);
                case DEATH_THORN -> this.tickThorn(level, o, cfg, age);
                case EMERALD_OCTO -> this.tickOcto(level, o, cfg, age, now);
                case SPEAR -> {
                    if (this.entityData.get(ARM) == BEAM) {
                        this.tickBeam(level, o, cfg, age);
                    } else {
                        this.tickStrike(level, o, cfg, age, now);
                    }
                }
                default -> this.dismiss();
            }
            return;
        }
        // Client: feed the tip trail while the spear flies.
        BasquiasForm form = this.form();
        // The trail grows only on the client, and only while a cast spear is striking.
        if (form == BasquiasForm.SPEAR && !this.hovering() && this.entityData.get(ARM) == STRIKE) {
            trail.addLast(this.position());
            while (trail.size() > TRAIL_LENGTH) {
                trail.removeFirst();
            }
        }
        if (form == BasquiasForm.SPEAR && this.aiming()) {
            // A live aiming spear always claims the owner's aim entry.
            CLIENT_AIM.put(this.entityData.get(OWNER_ID), this);
        } else if (form == BasquiasForm.YGGDRA_ARMOR) {
            this.track(CLIENT_ARMOR);
        } else if (form == BasquiasForm.EMERALD_OCTO) {
            this.track(CLIENT_OCTO);
        }
        // The aim entry ends the instant the spear stops aiming.
        if (CLIENT_AIM.get(this.entityData.get(OWNER_ID)) == this && !this.aiming()) {
            // The entry is removed only if this entity still holds it, so a newer spear keeps its
            // slot.
            CLIENT_AIM.remove(this.entityData.get(OWNER_ID), this);
        }
    }

    /**
     * Register this shape in a client registry, never letting a dissolving
     * shape evict a live one.
     */
    private void track(Map<Integer, BasquiasEntity> map) {
        int id = this.entityData.get(OWNER_ID);
        BasquiasEntity current = map.get(id);
        // A dissolving shape may take the slot only if it is empty or holds a removed entity.
        if (!this.dissolving() || current == null || current.isRemoved()) {
            map.put(id, this);
        }
    }

    private void tickHover(LivingEntity o, int now) {
        Vec3 home = hoverHome(o, now);
        boolean aim = entityData.get(ARM) == AIM;
        // Too far from home (teleport, fast travel): jump there instead of gliding.
        if (this.position().distanceToSqr(home) > 24.0 * 24.0) {
            this.setPos(home.x, home.y, home.z);
        } else {
            // While aiming the spear follows faster and steps farther, so it keeps up with the
            // owner's head.
            glide(home, aim ? 2.0 : 1.4, aim ? 0.60 : 0.30);
        }
        setDir(dir().lerp(o.getLookAngle(), aim ? 0.60 : 0.45));
    }

    // --- striking ------------------------------------------------------------

    private void tickStrike(ServerLevel level, LivingEntity o, BasquiasConfig cfg, int age, int now) {
        Vec3 pos = this.position();
        // Wind-up: hold at the aim spot, turning toward the goal, before the flight.
        if (age < LAUNCH_TICKS) {
            // During the wind-up the spear glides back to the aim spot, at most 1 block per tick,
            // and turns halfway toward the goal each tick.
            glide(aimSpot(o), 1.0, 0.5);
            Vec3 aim = goal(level, o, false).subtract(this.position());
            if (aim.lengthSqr() > 1.0E-4) {
                setDir(dir().lerp(aim.normalize(), 0.5));
            }
            return;
        }
        Vec3 goal = goal(level, o, returning);
        Vec3 want = goal.subtract(pos);
        double dist = want.length();
        Vec3 d = dir();
        if (dist > 1.0E-3) {
            // The turn rate while outbound is cfg.spearHoming, and 0.35 on the way home. The
            // result is renormalized because a lerp between unit vectors is shorter than unit
            // length.
            d = d.lerp(want.scale(1.0 / dist), returning ? 0.35 : cfg.spearHoming).normalize();
        }
        // The return leg runs 15% faster than the outbound speed.
        Vec3 next = pos.add(d.scale(cfg.spearSpeed * (returning ? 1.15 : 1.0)));
        if (!returning) {
            // Walls are tested only outbound. A returning spear has noPhysics and flies through
            // blocks to reach its owner.
            BlockHitResult wall = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (wall.getType() != HitResult.Type.MISS) {
                next = wall.getLocation();
                returning = true; // rebound: it flies itself home
                this.play(SoundEvents.TRIDENT_HIT_GROUND, 1.2F, 0.7F);
            }
        }
        double reach = 0.8;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, next).inflate(reach),
                e -> strikeable(o, e))) {
            AABB box = e.getBoundingBox().inflate(reach * 0.75);
            // Order matters here. recentlyHit records a timestamp as a side effect, and the
            // short-circuit calls it only after the geometric test passes. An entity merely near
            // the path therefore does not start a cooldown.
            if ((!box.contains(next) && box.clip(pos, next).isEmpty()) || recentlyHit(e, now, HIT_COOLDOWN)) {
                continue;
            }
            this.hit(o, e, TensuraDamageTypes.SPEAR, (float) cfg.spearDamage * power);
            e.setDeltaMovement(e.getDeltaMovement().add(d.scale(0.6)).add(0.0, 0.15, 0.0));
            e.hurtMarked = true;
            this.play(SoundEvents.TRIDENT_HIT, 1.4F, 0.7F);
            // Struck the designated prey: the recall counts from here.
            if (e.getId() == this.entityData.get(TARGET) && passed < 0) {
                passed = flight;
            }
        }
        this.setPos(next.x, next.y, next.z);
        setDir(d);
        flight++;

        // passed stays -1 until the prey is hit or the spear comes within 1.6 of the goal, and it
        // is set only once.
        if (!returning) {
            if (passed < 0 && dist < 1.6) {
                passed = flight; // reached the point without a hit on the prey
            }
            // Return a few ticks after passing the prey, or when the flight runs out.
            if ((passed >= 0 && flight - passed > 6) || flight > cfg.spearFlight) {
                // Recall starts more than 6 flight ticks after passed, or once flight exceeds
                // cfg.spearFlight, whichever comes first.
                returning = true;
            }
        } else if (dist < 1.8 || flight > cfg.spearFlight * 3) {
            // The dismiss fires within 1.8 blocks of the owner's chest, or after three times the
            // flight budget, so a spear that cannot reach home still ends.
            dismiss(); // home again
        }
    }

    private Vec3 goal(ServerLevel level, LivingEntity o, boolean home) {
        if (home) {
            return o.getEyePosition().subtract(0.0, 0.3, 0.0);
        }
        if (level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity e && e.isAlive()) {
            // A dead or unloaded target falls back to the stored aim point, so the spear keeps
            // flying to where the target was aimed.
            return e.getBoundingBox().getCenter();
        }
        return point(); // the spot the bearer aimed at
    }

    // --- the beam ------------------------------------------------------------

    private void tickBeam(ServerLevel level, LivingEntity o, BasquiasConfig cfg, int age) {
        // The beam lives cfg.beamDuration + 1 ticks, counting age 0. Its rest comes from
        // restTicks, which beam() sets.
        if (age > cfg.beamDuration) {
            dismiss();
            return;
        }
        Vec3 look = o.getLookAngle();
        // Held at the aim spot while it fires.
        Vec3 at = aimSpot(o);
        this.setPos(at.x, at.y, at.z);
        setDir(look);
        // The column leaves the tip and ends at the first block along the aim.
        Vec3 from = at.add(look.scale(0.64F));
        // The column starts 0.64 ahead of the held position and is cut short at the first collider
        // block.
        Vec3 end = from.add(look.scale(cfg.beamRange));
        BlockHitResult wall = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        boolean blocked = wall.getType() != HitResult.Type.MISS;
        if (blocked) {
            end = wall.getLocation();
        }
        this.setPoint(end); // the renderer reads the column end from here
        float c = this.flow();
        // Width runs from half of cfg.beamWidth at charge 0 to the full width at charge 1. For
        // example, width 2 with charge 0.5 gives 1.5.
        double width = cfg.beamWidth * (0.5 + 0.5 * c);
        if (age % Math.max(1, cfg.beamInterval) == 0) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, end).inflate(width + 1.0),
                    e -> strikeable(o, e))) {
                AABB box = e.getBoundingBox().inflate(width);
                if (!box.contains(from) && box.clip(from, end).isEmpty()) {
                    continue;
                }
                // Damage runs from 35% at charge 0 to 100% at charge 1. For example, base 10 with
                // power 1 and charge 0.5 gives 6.75.
                this.hit(o, e, TensuraDamageTypes.LIGHT_ELEMENTAL,
                        (float) cfg.beamDamage * power * (0.35F + 0.65F * c));
                e.setDeltaMovement(e.getDeltaMovement().add(look.scale(0.12)));
                e.hurtMarked = true;
            }
            // Carves only when enabled in the config and mob griefing is on.
            if (blocked && cfg.beamBreaksBlocks && age % 10 == 0
                    && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
                // Reached only on ages that pass both the beamInterval gate and age % 10. For
                // example, interval 4 carves at ages 20, 40 and 60.
                carve(level, end, 1.2 + width);
            }
        }
        if (age % 10 == 0) {
            this.play(SoundEvents.BEACON_AMBIENT, 2.0F, 1.6F);
        }
    }

    // --- guardian (dash + settle) --------------------------------------------

    /** The guardian's station: behind the master and to the right, above head height. */
    private Vec3 guardHome(LivingEntity o, int now) {
        Vec3 flat = flat(o.getLookAngle());
        Vec3 right = new Vec3(-flat.z, 0.0, flat.x);
        return o.position().subtract(flat.scale(2.2)).add(right.scale(1.8))
                .add(0.0, o.getBbHeight() + 1.2 + 0.25 * Math.sin(now * 0.10), 0.0);
    }

    private void tickGuardian(ServerLevel level, LivingEntity o, BasquiasConfig cfg, int age, int now) {
        // Either limit ends the guardian. Durability can also hit zero between ticks through wear,
        // which dismisses immediately.
        if (age > cfg.guardianDuration || durability <= 0.0F) {
            dismiss();
            return;
        }
        int since = now - this.entityData.get(ACTION);
        Vec3 home = guardHome(o, now);
        switch (this.entityData.get(ARM)) {
            case G_DASH -> {
                Vec3 pos = this.position();
                Vec3 to = dashGoal.subtract(pos);
                double dist = to.length();
                Vec3 d = dist > 1.0E-3 ? to.scale(1.0 / dist) : dir();
                // The step is capped at the remaining distance, so the guardian lands exactly on
                // dashGoal instead of overshooting.
                Vec3 next = pos.add(d.scale(Math.min(dist, cfg.guardianDashSpeed)));
                // One hit per charge, swept along the dash.
                double reach = scale() * 0.30;
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos, next).inflate(reach),
                        e -> strikeable(o, e))) {
                    AABB box = e.getBoundingBox().inflate(reach);
                    if ((!box.contains(next) && box.clip(pos, next).isEmpty())
                            || !struck.add(e.getUUID())) {
                        continue;
                    }
                    this.hit(o, e, DamageTypes.MOB_ATTACK, (float) cfg.guardianDashDamage * power);
                    e.setDeltaMovement(e.getDeltaMovement().add(d.scale(1.2)).add(0.0, 0.4, 0.0));
                    e.hurtMarked = true;
                    this.play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.6F, 0.5F);
                }
                this.setPos(next.x, next.y, next.z);
                setDir(d);
                // The dash ends when the goal was within one step this tick, or after 40 ticks as
                // a fallback.
                if (dist <= cfg.guardianDashSpeed || since > 40) {
                    entityData.set(ARM, G_RECOVER);
                    entityData.set(ACTION, now);
                }
            }
            case G_RECOVER -> {
                glide(home, 1.8, 0.30);
                setDir(flat(dir().lerp(flat(o.getLookAngle()), 0.20)));
                // The guardian settles after at least 10 ticks within 3 blocks of home (9 is 3
                // squared), or after 60 ticks regardless.
                if ((since >= RECOVER_TICKS && position().distanceToSqr(home) < 9.0) || since > 60) {
                    entityData.set(ARM, G_HOVER);
                    entityData.set(ACTION, now);
                }
            }
            case G_APPROACH -> {
                LivingEntity e = level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity t && t.isAlive()
                        ? t
                        : null;
                // The approach gives up if the prey dies or is unloaded, or after 60 ticks.
                if (e == null || since > 60) {
                    entityData.set(ARM, G_RECOVER);
                    entityData.set(ACTION, now);
                    return;
                }
                Vec3 spot = stingSpot(e);
                Vec3 to = spot.subtract(this.position());
                double dist = to.length();
                if (dist < 1.2) {
                    this.setPos(spot.x, spot.y, spot.z);
                    entityData.set(ARM, G_STING);
                    entityData.set(ACTION, now);
                    this.play(SoundEvents.BEE_STING, 2.0F, 0.5F);
                    return;
                }
                // It moves guardianDashSpeed × 1.2 per tick. The factor is capped at 1 so it never
                // passes the sting spot.
                Vec3 next = this.position().add(to.scale(Math.min(1.0, cfg.guardianDashSpeed * 1.2 / dist)));
                this.setPos(next.x, next.y, next.z);
                setDir(flat(e.position().subtract(this.position())));
            }
            case G_STING -> {
                LivingEntity e = level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity t && t.isAlive()
                        ? t
                        : null;
                if (e != null) {
                    Vec3 spot = stingSpot(e);
                    setPos(spot.x, spot.y, spot.z); // stays latched on
                    // since is a difference of game times, so it equals STING_HIT (4) on exactly
                    // one tick of the latch.
                    if (since == STING_HIT && strikeable(o, e)) {
                        this.hit(o, e, DamageTypes.MOB_ATTACK, (float) cfg.necrosisDamage * power);
                        // Seconds are converted to ticks at 20 per second. A negative config value
                        // is treated as 0 and applies no effect.
                        int ticks = Math.max(0, cfg.necrosisParalysisSeconds) * 20;
                        if (ticks > 0) {
                            e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                                    ticks, 0, false, true, true), o);
                            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                                    ticks, 4, false, true, true), o);
                        }
                        this.play(SoundEvents.BEE_STING, 2.0F, 0.4F);
                        this.play(SoundEvents.PLAYER_ATTACK_CRIT, 1.6F, 0.6F);
                    }
                }
                // The guardian leaves the latch after STING_TICKS (12) or as soon as the prey is
                // gone.
                if (since >= STING_TICKS || e == null) {
                    entityData.set(ARM, G_RECOVER);
                    entityData.set(ACTION, now);
                }
            }
            default -> {
                glide(home, 1.2, 0.25);
                LivingEntity threat = provoked(o, cfg.guardianRange);
                if (threat == null) {
                    threat = acquire(level, o, o.position(), cfg.guardianRange);
                }
                Vec3 face = threat != null ? flat(threat.position().subtract(this.position())) : flat(o.getLookAngle());
                setDir(flat(dir().lerp(face, 0.25)));
                // Dashes are spaced by guardianDashInterval ticks since the last state change,
                // which G_RECOVER stamped on returning here.
                if (threat != null && since >= cfg.guardianDashInterval) {
                    dash(threat);
                }
            }
        }
    }

    /** The stinger hangs above the prey, offset toward the guardian's side. */
    private Vec3 stingSpot(LivingEntity e) {
        Vec3 away = flat(this.position().subtract(e.position()));
        return e.position()
                .add(0.0, e.getBbHeight() + this.scale() * 0.42, 0.0)
                .add(away.scale(this.scale() * 0.15 + e.getBbWidth() * 0.5));
    }

    /**
     * The state and its start tick are always stamped together, so sinceAction measures the
     * current state.
     */
    private void setState(int state, int now) {
        this.entityData.set(ARM, state);
        this.entityData.set(ACTION, now);
    }

    /**
     * Charge through {@code prey}: the guardian dashes past it, hitting what it
     * crosses. Only from the idle hover state; returns whether the dash began.
     */
    public boolean dash(LivingEntity prey) {
        // Dashing is refused on the client, while dissolving, without an owner, outside the idle
        // hover, or against an ally.
        LivingEntity o = this.owner;
        if (form() == BasquiasForm.GUARDIAN && !this.dissolving() && o != null
                && !this.level().isClientSide() && entityData.get(ARM) == G_HOVER
                && strikeable(o, prey)) {
            Vec3 center = prey.getBoundingBox().getCenter();
            Vec3 through = center.subtract(this.position());
            through = through.lengthSqr() < 1.0E-4 ? dir() : through.normalize();
            // The goal lies past the prey's center along the approach line. For example, a prey
            // 0.6 wide puts it 4.6 blocks beyond the center.
            dashGoal = center.add(through.scale(4.0 + prey.getBbWidth()));
            // Clearing struck restarts the one-hit-per-charge rule for the new dash.
            struck.clear();
            entityData.set(TARGET, prey.getId());
            setState(G_DASH, (int) this.level().getGameTime());
            this.play(SoundEvents.BEE_LOOP_AGGRESSIVE, 2.0F, 0.7F);
            this.play(SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.4F);
            return true;
        }
        return false;
    }

    /**
     * The stinger: the guardian closes on {@code prey} and latches on.
     * Refused while already approaching or stinging.
     */
    public boolean sting(LivingEntity prey) {
        // Unlike dash, a sting may interrupt a dash or recover in progress.
        LivingEntity o = this.owner;
        if (form() == BasquiasForm.GUARDIAN && !this.dissolving() && o != null
                && !this.level().isClientSide() && strikeable(o, prey)) {
            // An approach or sting in progress cannot be replaced. A dash or recover can be, since
            // ACTION is restamped.
            int state = entityData.get(ARM);
            if (state == G_APPROACH || state == G_STING) {
                return false;
            }
            entityData.set(TARGET, prey.getId());
            setState(G_APPROACH, (int) this.level().getGameTime());
            this.play(SoundEvents.BEE_LOOP_AGGRESSIVE, 2.0F, 1.0F);
            return true;
        }
        return false;
    }

    /**
     * What the bearer wants struck: the aimed entity first, then whoever
     * provoked the bearer, else the nearest hostile.
     */
    @Nullable
    public static LivingEntity preyFor(LivingEntity o, double range) {
        LivingEntity aimed = aimedEntity(o, range);
        if (aimed != null) {
            return aimed;
        }
        LivingEntity threat = provoked(o, range);
        // Off the server there is no level to scan, so only the aimed or provoking entity can be
        // returned.
        return threat != null
                || !(o.level() instanceof ServerLevel level)
                ?
                threat
                : acquire(level, o, o.position(), range);
    }

    /** Wear down the guardian's durability; it dismisses when broken. */
    private void wear(float amount) {
        if (amount <= 0.0F) {
            return;
        }
        durability -= amount;
        // Example: maxDurability 40 and durability 30 give FLOW 0.75, which health() hands to the
        // renderer.
        this.entityData.set(FLOW, Mth.clamp(durability / Math.max(1.0F, maxDurability), 0.0F, 1.0F));
        if (durability <= 0.0F) {
            this.play(SoundEvents.MOSS_BREAK, 2.0F, 0.6F);
            dismiss();
        }
    }

    // === hurt + interaction ==================================================

    /**
     * Only an active guardian can be hurt, and only by non-allies; damage
     * wears its durability.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (form() != BasquiasForm.GUARDIAN || hovering() || dissolving() || this.level().isClientSide() || amount <= 0.0F
                || this.isInvulnerableTo(source)) {
            return false;
        }
        Entity attacker = source.getEntity();
        // Damage from the owner, its allies or its pets is refused, and it does not wear
        // durability.
        if (owner != null && attacker != null && allied(owner, attacker)) {
            return false;
        }
        this.play(SoundEvents.BEE_HURT, 1.6F, 0.5F);
        this.wear(amount);
        return true;
    }

    // === Yggdra's armor ======================================================

    private static final ResourceLocation ARMOR_ARMOR = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "yggdra_armor_armor");
    private static final ResourceLocation ARMOR_TOUGHNESS = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "yggdra_armor_toughness");
    private static final ResourceLocation ARMOR_STRENGTH = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "yggdra_armor_strength");
    private static final ResourceLocation ARMOR_REACH = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "yggdra_armor_reach");

    private void tickArmor(LivingEntity o, BasquiasConfig cfg, int age) {
        // A duration of 0 or less leaves the armor on until dismissed or removed.
        if (cfg.armorDuration > 0 && age > cfg.armorDuration) {
            dismiss();
            return;
        }
        Vec3 at = o.position();
        this.setPos(at.x, at.y, at.z);
        setDir(bodyForward(o, 1.0F));
        if (age % 20 == 0) {
            applyArmor(o, cfg); // re-apply any modifier that went missing
        }
    }

    /**
     * The Yggdra claw: hits {@code target} with full damage and sweeps the
     * others in front of the bearer within the claw radius for 60%, knocking
     * them back. Gated by the claw cooldown; alternates the swinging arm.
     */
    public boolean claw(LivingEntity target) {
        LivingEntity o = this.owner;
        if (form() != BasquiasForm.YGGDRA_ARMOR || this.dissolving() || o == null
                || !(this.level() instanceof ServerLevel level)) {
            return false;
        }
        int now = (int) level.getGameTime();
        if (now < clawReadyAt) {
            return false;
        }
        BasquiasConfig cfg = BasquiasConfig.get();
        // The cooldown is consumed even if the main target proves unstrikeable. The sweep below
        // still runs.
        clawReadyAt = now + Math.max(1, cfg.armorClawCooldown);
        if (strikeable(o, target)) {
            this.hit(o, target, DamageTypes.MOB_ATTACK, (float) cfg.armorClawDamage * power);
        }
        Vec3 look = flat(o.getLookAngle());
        double r = cfg.armorClawRadius;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                o.getBoundingBox().inflate(r),
                e -> e != target && strikeable(o, e))) {
            // Distance is measured from feet to feet. A dot of 0.35 with the flat look admits
            // targets up to roughly 70° off forward.
            Vec3 to = e.position().subtract(o.position());
            if (to.lengthSqr() > r * r || flat(to).dot(look) < 0.35) {
                continue; // only within the radius and in front of the bearer
            }
            this.hit(o, e, DamageTypes.MOB_ATTACK, (float) cfg.armorClawDamage * power * 0.6F);
            e.setDeltaMovement(e.getDeltaMovement().add(flat(to).scale(0.5)).add(0.0, 0.2, 0.0));
            e.hurtMarked = true;
        }
        // Alternate the arm for the next swing, and time the strike pose from now.
        entityData.set(ARM, 1 - entityData.get(ARM));
        entityData.set(ACTION, now);
        setDir(look);
        this.play(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.7F);
        this.play(SoundEvents.PLAYER_ATTACK_STRONG, 1.2F, 0.8F);
        return true;
    }

    // === Moon Rose ===========================================================

    private void tickRose(ServerLevel level, LivingEntity o, BasquiasConfig cfg, int age, int now) {
        // A shape with a drop in flight (ARM == G_DASH) outlives roseDuration until the heal
        // lands.
        if (age > cfg.roseDuration && entityData.get(ARM) != G_DASH /* dropping */) {
            dismiss();
            return;
        }
        if (age == ROSE_GROW_TICKS) {
            // The rose opens.
            this.play(SoundEvents.BIG_DRIPLEAF_TILT_UP, 2.0F, 0.8F);
            this.play(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 1.2F);
        }
        double r = cfg.roseRadius;
        // The first pulse is at age 40, then every 40 ticks. Each lasts 60 ticks, so pulses
        // overlap, and the amplifier is the level minus one.
        if (cfg.roseRegenLevel > 0 && age % 40 == 0 && age >= ROSE_GROW_TICKS) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r))) {
                if (e.distanceToSqr(this) <= r * r && (e == o || allied(o, e))) {
                    e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60,
                            cfg.roseRegenLevel - 1, false, true, true));
                }
            }
        }
        setDir(flat(dir().lerp(flat(o.position().subtract(position())), 0.05)));
        if (entityData.get(ARM) == G_DASH && now >= healAt) {
            entityData.set(ARM, G_HOVER);
            // Checked against dropRange + 4, giving leeway for a target that moved during the
            // 14-tick fall.
            if (level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity e && e.isAlive()
                    && e.distanceToSqr(this) <= (cfg.dropRange + 4.0) * (cfg.dropRange + 4.0)) {
                // Example: dropHeal 4, power 1, max health 20 and fraction 0.1 give 4 + 2 = 6.
                e.heal((float) (cfg.dropHeal * power + e.getMaxHealth() * cfg.dropHealFraction));
                if (cfg.dropCleanses) {
                    // Collect first, remove after: removing while iterating the
                    // live effect map would break the iterator.
                    List<Holder<MobEffect>> harmful = new ArrayList<>();
                    for (MobEffectInstance m : e.getActiveEffects()) {
                        if (m.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                            harmful.add(m.getEffect());
                        }
                    }
                    harmful.forEach(e::removeEffect);
                }
                e.clearFire();
                level.playSound(null, e.getX(), e.getY(),
                        e.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 2.0F, 1.6F);
                level.playSound(null, e.getX(), e.getY(),
                        e.getZ(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.PLAYERS, 1.2F, 1.8F);
            }
        }
    }

    /**
     * Drop a heal on {@code target}: it must be within the drop range, and the
     * heal lands a few ticks later. One pending drop at a time, and not before
     * the rose has grown.
     */
    public boolean drip(LivingEntity target) {
        // Only one drop may be pending, and none before the shape is 40 ticks old.
        if (form() != BasquiasForm.MOON_ROSE || this.dissolving() || this.level().isClientSide()
                || entityData.get(ARM) == G_DASH || age(0.0F) < 40.0F) {
            return false;
        }
        double range = BasquiasConfig.get().dropRange;
        if (target.distanceToSqr(this) > range * range) {
            return false;
        }
        int now = (int) this.level().getGameTime();
        entityData.set(TARGET, target.getId());
        entityData.set(ARM, G_DASH); // reused as the "dropping" state
        entityData.set(ACTION, now);
        // This is the tick at which tickRose resolves the heal.
        healAt = now + DRIP_TICKS;
        this.play(SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 2.0F, 0.8F);
        return true;
    }

    /** Whom a heal falls on: the living entity the bearer looks at within range, else the bearer. */
    @Nullable
    public static LivingEntity patientFor(LivingEntity o, double range) {
        Vec3 eye = o.getEyePosition();
        Vec3 end = aimPoint(o, range);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(o, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity l && l.isAlive() && e != o && e.isPickable(), range * range);
        // Falls back to the owner when no other living, pickable entity lies on the ray.
        return hit != null && hit.getEntity() instanceof LivingEntity e ? e : o;
    }

    // === Death Thorn Vines ===================================================

    /**
     * Assign each vine of the field at {@code center} a prey: hostiles (and the
     * aimed entity) inside the radius, nearest first. At least 60% of the vines
     * pierce when any prey is found, cycling over the prey; the rest stay free.
     */
    private void assignThorns(ServerLevel level, LivingEntity o, Vec3 center, BasquiasConfig cfg) {
        double r = cfg.thornRadius + 1.0;
        // The aimed entity joins the prey even if it is not otherwise hostile.
        LivingEntity aimed = aimedEntity(o, cfg.thornRange);
        List<LivingEntity> prey = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(r, 6.0, r),
                e -> strikeable(o, e) && (hostile(o, e) || e == aimed)
                        && flat2(e.position().subtract(center)) <= r * r));
        // The aimed entity may stand just outside the radius.
        if (aimed != null && !prey.contains(aimed) && aimed.position().distanceToSqr(center) < (r + 2.0) * (r + 2.0)) {
            prey.add(aimed);
        }
        // Sorting nearest first means the closest prey get vines first when prey outnumber vines.
        prey.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(center)));
        // This must equal the COUNT set in manifest, since the renderer reads both.
        int vines = Math.max(1, cfg.thornVines);
        int[] targets = new int[vines];
        int bound = Math.min(prey.size(), vines);
        // Example: 5 vines and 2 prey give bound 2 and seeded max(2, round(3.0)) = 3, so the
        // targets are [p0, p1, p0, -1, -1]. With 7 prey, bound and seeded are both 5 and every
        // vine pierces. With no prey, seeded stays 0 and the modulo below is never reached.
        int seeded = bound == 0 ? 0 : Math.max(bound, Math.round(vines * 0.6F));
        for (int i = 0; i < vines; i++) {
            // The index wraps over the sorted prey, so the nearest prey take the extra vines.
            // bound is at least 1 whenever i < seeded.
            targets[i] = i < seeded ? prey.get(i % bound).getId() : -1;
        }
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("T", targets);
        entityData.set(THORNS, tag);
        entityData.set(ACTION, (int) level.getGameTime());
        this.setPoint(center);
    }

    private static double flat2(Vec3 v) {
        return v.x * v.x + v.z * v.z;
    }

    private void tickThorn(ServerLevel level, LivingEntity o, BasquiasConfig cfg, int age) {
        // 12 + 30 + 10 = 52 ticks in all: eruption at age 12, hold through age 41, then
        // withdrawal.
        if (age >= THORN_ERUPT + THORN_HOLD + THORN_WITHDRAW) {
            dismiss();
            return;
        }
        if (age == 1) {
            this.play(SoundEvents.ROOTED_DIRT_BREAK, 2.5F, 0.5F); // the ground breaks
        }
        int[] targets = thornTargets();
        if (age == THORN_ERUPT) {
            // Full eruption: only the entities assigned at cast are hit, with fatal poison.
            this.play(SoundEvents.TRIDENT_HIT_GROUND, 2.0F, 0.5F);
            // Several vines can share one target (see assignThorns), so each entity is struck only
            // once.
            Set<Integer> done = new HashSet<>();
            int poison = Math.max(0, cfg.thornPoisonSeconds) * 20;
            for (int id : targets) {
                if (id < 0 || !done.add(id)
                        || !(level.getEntity(id) instanceof LivingEntity e)
                        || !e.isAlive() || !strikeable(o, e)) {
                    continue;
                }
                this.hit(o, e, TensuraDamageTypes.SPEAR, (float) cfg.thornDamage * power);
                if (poison > 0 && e.isAlive()) {
                    e.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON),
                            poison, 1, false, true, true), o);
                    e.addEffect(new MobEffectInstance(MobEffects.WITHER, poison, 1, false, true, true), o);
                }
                // Execute prey left at or below the threshold fraction of max health; 0 disables.
                if (e.isAlive() && cfg.thornExecuteThreshold > 0.0
                        && e.getHealth() <= e.getMaxHealth() * cfg.thornExecuteThreshold) {
                    // Health plus max health is dealt as fatal-poison damage, so an executed
                    // target takes more than it has left.
                    this.hit(o, e, TensuraDamageTypes.FATAL_POISON, e.getHealth() + e.getMaxHealth());
                }
                level.playSound(null, e.getX(), e.getY(), e.getZ(),
                        SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.4F, 0.5F);
            }
        }
        // The hold runs from age 13 to 41 and damps horizontal motion to 10% each tick.
        if (age > THORN_ERUPT && age < THORN_ERUPT + THORN_HOLD) {
            // Hold: pin the pierced entities nearly still.
            for (int id : targets) {
                // The list was fixed at cast. New arrivals in the field are never pinned.
                if (id >= 0 && level.getEntity(id) instanceof LivingEntity e && e.isAlive()) {
                    e.setDeltaMovement(e.getDeltaMovement().multiply(0.1, 0.5, 0.1));
                    e.hurtMarked = true;
                    // Ten ticks of slowness refreshed every tick keep the pin continuous until the
                    // hold ends.
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, true));
                }
            }
        }
        if (age == THORN_ERUPT + THORN_HOLD) {
            this.play(SoundEvents.ROOTED_DIRT_BREAK, 2.0F, 0.7F); // the withdrawing rustle
        }
    }

    // === Emerald Octo ========================================================

    private void tickOcto(ServerLevel level, LivingEntity o, BasquiasConfig cfg, int age, int now) {
        if (cfg.octoDuration > 0 && age > cfg.octoDuration) {
            dismiss();
            return;
        }
        Vec3 at = o.position();
        this.setPos(at.x, at.y, at.z);
        setDir(bodyForward(o, 1.0F));
        // Crouching closes the cocoon and stops new lashes, though a pending lash still lands.
        boolean cocoon = o.isCrouching();
        // FLOW moves at most 0.15 per tick, so the cocoon fully opens or closes in 7 ticks.
        entityData.set(FLOW, Mth.approach(entityData.get(FLOW), cocoon ? 1.0F : 0.0F, 0.15F));
        if (age % Math.max(1, cfg.octoFeedInterval) == 0) {
            if (o instanceof Player p) {
                p.getFoodData().eat(2, 0.6F); // the symbiote feeds its host
            }
            // The regeneration lasts 20 ticks past the feed interval, so it is still active when
            // the next feed refreshes it.
            o.addEffect(new MobEffectInstance(MobEffects.REGENERATION, cfg.octoFeedInterval + 20,
                    cocoon ? 1 : 0, false, false, true));
        }
        // The target was captured when the lash began. Reach is octoRange + 2, measured from the
        // owner rather than this shape.
        if (now == lashHitAt) {
            // The pending lash lands on the snapshotted target if it is still in reach.
            double range = cfg.octoRange + 2.0;
            if (level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity e
                    && e.isAlive() && strikeable(o, e) && e.distanceToSqr(o) < range * range) {
                this.hit(o, e, DamageTypes.MOB_ATTACK, (float) cfg.octoDamage * power);
                Vec3 pull = o.position().subtract(e.position());
                e.setDeltaMovement(e.getDeltaMovement().add(flat(pull).scale(0.25)).add(0.0, 0.1, 0.0));
                e.hurtMarked = true;
                this.play(SoundEvents.SLIME_ATTACK, 1.4F, 0.6F);
            }
        }
        if (!cocoon && now >= nextLash) {
            // Lash the nearest hostile, unless cocooned.
            LivingEntity e = nearest(level, o, cfg.octoRange);
            if (e != null) {
                // ARM cycles the lashing tentacle, 0 to count - 1, so the renderer can animate a
                // different limb each time.
                entityData.set(ARM, (entityData.get(ARM) + 1) % Math.max(1, count())); // cycle tentacles
                entityData.set(ACTION, now);
                entityData.set(TARGET, e.getId());
                lashHitAt = now + LASH_HIT; // the limb takes a beat to extend
                // Lashes are at least 12 ticks apart whatever the config says.
                nextLash = now + Math.max(12, cfg.octoInterval);
                this.play(SoundEvents.SLIME_JUMP, 1.2F, 0.5F);
            }
        }
    }

    /** Nearest strikeable hostile within range. */
    @Nullable
    private static LivingEntity nearest(ServerLevel level, LivingEntity o, double range) {
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, o.getBoundingBox().inflate(range),
                e -> strikeable(o, e) && hostile(o, e))) {
            double d = e.distanceToSqr(o);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    // === Yggdra attribute modifiers ==========================================

    /**
     * Grant the armor's attributes idempotently: a transient modifier is
     * present at most once, so this may run repeatedly without stacking.
     */
    private static void applyArmor(LivingEntity o, BasquiasConfig cfg) {
        modify(o, Attributes.ARMOR, ARMOR_ARMOR, cfg.armorArmor, AttributeModifier.Operation.ADD_VALUE);
        modify(o, Attributes.ARMOR_TOUGHNESS, ARMOR_TOUGHNESS, cfg.armorToughness,
                AttributeModifier.Operation.ADD_VALUE);
        modify(o, Attributes.ATTACK_DAMAGE, ARMOR_STRENGTH, cfg.armorStrength,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modify(o, Attributes.ENTITY_INTERACTION_RANGE, ARMOR_REACH, cfg.armorReach,
                AttributeModifier.Operation.ADD_VALUE);
    }

    private static void modify(LivingEntity o, Holder<Attribute> attr, ResourceLocation id, double amount,
                               AttributeModifier.Operation op) {
        AttributeInstance inst = o.getAttribute(attr);
        // An attribute the owner lacks, a zero amount or an id already present is skipped, so
        // calling this every 20 ticks never stacks.
        if (inst == null || amount == 0.0 || inst.hasModifier(id)) {
            return;
        }
        // A transient modifier is not saved with the owner, and clearArmor strips it on dismissal
        // and removal.
        inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    /** Strip every armor modifier (on dismissal and removal). */
    private static void clearArmor(LivingEntity o) {
        // Every id is removed from every attribute, so each modifier is stripped whichever
        // attribute holds it.
        for (Holder<Attribute> attr : List.of(Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                Attributes.ATTACK_DAMAGE, Attributes.ENTITY_INTERACTION_RANGE)) {
            AttributeInstance inst = o.getAttribute(attr);
            if (inst != null) {
                inst.removeModifier(ARMOR_ARMOR);
                inst.removeModifier(ARMOR_TOUGHNESS);
                inst.removeModifier(ARMOR_STRENGTH);
                inst.removeModifier(ARMOR_REACH);
            }
        }
    }

    // === block carving =======================================================

    /** Destroy breakable blocks softer than hardness 50 inside a sphere, without drops. */
    private void carve(ServerLevel level, Vec3 at, double radius) {
        BlockPos center = BlockPos.containing(at);
        int r = Mth.ceil(radius);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
            // The distance is taken from each block's center, so the box of side 2r + 1 is trimmed
            // to a sphere.
            if (pos.distToCenterSqr(at) > radius * radius) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            // Air, unbreakable blocks (negative hardness) and blocks of hardness 50 or more are
            // left alone.
            if (state.isAir() || hardness < 0.0F || hardness >= 50.0F) {
                continue;
            }
            // The false argument means no drops.
            level.destroyBlock(pos, false, this);
        }
    }

    // === helpers =============================================================

    /** Steer toward {@code target}, capping the per-tick step at {@code maxStep}. */
    private void glide(Vec3 target, double maxStep, double rate) {
        Vec3 pos = this.position();
        // The step is a fraction of the remaining gap, capped at maxStep. For example, 10 blocks
        // away at rate 0.3 gives 3, capped to 1.4.
        Vec3 step = target.subtract(pos).scale(rate);
        double len = step.length();
        if (len > maxStep) {
            step = step.scale(maxStep / len);
        }
        this.setPos(pos.x + step.x, pos.y + step.y, pos.z + step.z);
    }

    private boolean recentlyHit(LivingEntity e, int now, int cd) {
        Integer last = hits.get(e.getUUID());
        if (last != null && now - last < cd) {
            return true;
        }
        // The hit is recorded whenever the cooldown has lapsed, so a true result from this method
        // blocks the next cd ticks. With cd 10, a hit at tick 100 blocks ticks 101 to 109.
        hits.put(e.getUUID(), now);
        return false;
    }

    /**
     * Deal typed damage from the bearer (or sourceless without one), resetting
     * the victim's invulnerability frames first.
     */
    private void hit(@Nullable LivingEntity o, LivingEntity e, ResourceKey<DamageType> type, float amount) {
        // The shape is the direct source and the owner the cause when an owner exists.
        DamageSource src = o != null
                ? TensuraDamageTypes.getIndirectEntityDamageSource(this.level(), type, o, this)
                : TensuraDamageTypes.getDamageSource(this.level(), type);
        // Resetting invulnerability lets beam, dash and thorn hits land on consecutive ticks
        // instead of being absorbed.
        e.invulnerableTime = 0;
        e.hurt(src, amount);
    }

    private void play(SoundEvent sound, float volume, float pitch) {
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.PLAYERS,
                volume, pitch);
    }

    private static boolean strikeable(@Nullable LivingEntity o, LivingEntity e) {
        // Dead entities, spectators and marker armor stands are never struck. With no owner, every
        // other living entity is.
        if (!e.isAlive() || e.isSpectator() || (e instanceof ArmorStand s && s.isMarker())) {
            return false;
        }
        return o == null || !allied(o, e);
    }

    private static boolean allied(LivingEntity o, Entity e) {
        // Alliance is checked both ways and covers tamed pets of the owner.
        return e == o || e.isAlliedTo(o) || o.isAlliedTo(e)
                || e instanceof OwnableEntity pet && pet.getOwner() == o;
    }

    /**
     * What the shape treats as hostile on its own: non-allied monsters, mobs
     * targeting the bearer, and whoever the bearer last hurt or was hurt by.
     */
    private static boolean hostile(LivingEntity o, LivingEntity e) {
        if (allied(o, e)) {
            return false;
        }
        if (e instanceof Enemy) {
            return true;
        }
        if (e instanceof Mob mob && mob.getTarget() == o) {
            return true;
        }
        // A passive mob becomes hostile only through this combat link with the owner.
        return o.getLastHurtMob() == e || o.getLastHurtByMob() == e;
    }

    /**
     * Whoever recently (within 100 ticks) hurt the bearer, else whoever the
     * bearer recently hurt, if alive, not allied and within range.
     */
    @Nullable
    private static LivingEntity provoked(LivingEntity o, double range) {
        // The attacker takes priority over the owner's own victim. Each counts only within 100
        // ticks of the hurt and inside range.
        LivingEntity attacker = o.getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && !allied(o, attacker)
                && o.tickCount - o.getLastHurtByMobTimestamp() < 100
                && attacker.distanceToSqr(o) < range * range) {
            return attacker;
        }
        // The owner's own victim is used only when no recent attacker qualifies.
        LivingEntity marked = o.getLastHurtMob();
        if (marked != null && marked.isAlive() && !allied(o, marked)
                && o.tickCount - o.getLastHurtMobTimestamp() < 100
                && marked.distanceToSqr(o) < range * range) {
            return marked;
        }
        return null;
    }

    /** The nearest strikeable hostile to {@code from} within {@code range}. */
    @Nullable
    private static LivingEntity acquire(ServerLevel level, LivingEntity o, Vec3 from, double range) {
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from).inflate(range),
                e -> strikeable(o, e) && hostile(o, e))) {
            double d = e.position().distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** The strikeable living entity the bearer is looking at within {@code range}. */
    @Nullable
    private static LivingEntity aimedEntity(LivingEntity o, double range) {
        Vec3 eye = o.getEyePosition();
        Vec3 end = aimPoint(o, range);
        // Other Basquias shapes are excluded so a pickable guardian never blocks the owner's aim
        // ray.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(o, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity l && strikeable(o, l) && e.isPickable()
                        && !(e instanceof BasquiasEntity),
                range * range);
        // Non-living hits are filtered out, so the result is null or a living entity.
        return hit != null && hit.getEntity() instanceof LivingEntity e ? e : null;
    }

    /** Where the eye-ray ends: the first solid block, else the full reach. */
    private static Vec3 aimPoint(LivingEntity o, double range) {
        Vec3 eye = o.getEyePosition();
        Vec3 end = eye.add(o.getLookAngle().scale(range));
        BlockHitResult hit = o.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, o));
        // With no block hit, the point lies the full range along the look.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /** Y of the ground below (x,z), searched from 3 above down to {@code depth} below; else {@code at.y}. */
    private static double groundAt(Level level, Vec3 at, double depth) {
        // The ray starts 3 above the point, so a spot buried a little in terrain still finds its
        // surface.
        Vec3 from = new Vec3(at.x, at.y + 3.0, at.z);
        Vec3 to = new Vec3(at.x, at.y - depth, at.z);
        // The empty collision context makes the ray stop on block colliders only, independent of
        // any entity.
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? at.y : hit.getLocation().y;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0.0, v.z);
        // A vertical or zero vector has no horizontal heading, so +Z stands in.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : f.normalize();
    }

    // === lifecycle ===========================================================

    @Override
    public void remove(RemovalReason reason) {
        // The server and client registries are cleaned separately, each on its own side.
        // Two-argument remove keeps newer entries intact.
        if (!this.level().isClientSide()) {
            if (ownerUuid != null) {
                ACTIVE.remove(ownerUuid, this);
                HOVERING.remove(ownerUuid, this);
            }
            // The armor's protection ends with the shape.
            if (form() == BasquiasForm.YGGDRA_ARMOR && this.owner != null) {
                clearArmor(this.owner);
            }
        } else {
            // OWNER_ID is the network entity id that the client maps are keyed by.
            int id = this.entityData.get(OWNER_ID);
            CLIENT_AIM.remove(id, this);
            CLIENT_ARMOR.remove(id, this);
            CLIENT_OCTO.remove(id, this);
        }
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        // Only an active guardian can be targeted.
        return form() == BasquiasForm.GUARDIAN && !hovering() && !dissolving();
    }

    /** Attacks pass through every shape but an active guardian, and the owner never hits it. */
    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // The owner is matched by entity id, since this check may run where only the synced id is
        // known.
        return form() != BasquiasForm.GUARDIAN || hovering()
                || attacker.getId() == this.entityData.get(OWNER_ID);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The guardian's box follows its synced scale. `entityData` is null
        // while the base class builds the initial box, hence the guard.
        if (this.entityData != null && !hovering() && form() == BasquiasForm.GUARDIAN) {
            // The height is floored at 0.5 so a tiny scale still leaves a hittable box.
            float h = Math.max(0.5F, scale());
            return EntityDimensions.scalable(h * 0.45F, h * 0.4F);
        }
        return super.getDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // These keys change the box through getDimensions, so the client must recompute it when
        // they arrive.
        if (FORM.equals(key) || SCALE.equals(key) || HOVER.equals(key)) {
            this.refreshDimensions();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        // Shapes render out to 160 blocks, compared squared.
        return distSqr < 160.0 * 160.0;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A loaded shape has no caster; it discards itself on its first tick.
        this.orphaned = true;
    }

    /**
     * Nothing is written. The shape is rebuilt only by a new cast, and a loaded copy discards
     * itself on its first tick.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

}
