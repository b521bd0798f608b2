/*
 * Runs one summoned weapon whose behaviour is picked each server tick by the synced FORM ordinal.
 * The static factories manifest, manifestTrue, hover and aura build the entity, place it from the
 * owner's gaze and record it in one of three per-owner registries; tick() then sends each form to
 * its own routine. Synced fields (SCALE, COUNT, FLOW, ARM, ACTION, DIR, POINT, PACKET) carry
 * per-form state to the client renderer, while plain fields hold server-side flight, hit and timer
 * bookkeeping. Setting END starts a dissolve that ends in discard after DISSOLVE_TICKS, and
 * dismiss and remove both unregister the entity and undo its light block and cloth modifiers. Only
 * the light block is saved, and a reloaded entity discards itself on its first tick.
 */
package com.github.ixrotro.trnightmare.entity.chastiefol;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ChastiefolTrueFormSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChastiefolSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.config.ability.skill.ChastiefolConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayDeque;
import java.util.ArrayList;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class ChastiefolEntity extends Entity {

    /**
     * Timing constants in ticks. FADE_TICKS sets the fade-in length in alpha(). DISSOLVE_TICKS
     * sets both the fade-out in dissolve() and the delay after which a dissolving entity is
     * discarded on the server.
     */
    public static final int MORPH_TICKS = 14;
    public static final int FADE_TICKS = 6;
    public static final int DISSOLVE_TICKS = 16;
    public static final int PUNCH_TICKS = 12;
    /**
     * ARM codes for the guardian: PARRY_ARM is the pose flinch() sets, and GRAB_ARM marks a hold.
     * holding() requires GRAB_ARM together with a non-negative TARGET.
     */
    public static final int PARRY_ARM = 4;
    public static final int GRAB_ARM = 5;
    /**
     * Ticks between a Fight Fire spear's release and its landing. A spear with delay 3 lands at
     * age 42 + 3 + 5 = 50 in tickFightFire.
     */
    public static final int SHOT_TRAVEL = 5;
    public static final int GROW_TICKS = 40;
    public static final int BLOOM_TICKS = 20;
    public static final int GATHER_TICKS = 30;
    public static final int FORM_TICKS = 12;
    /**
     * Age at which Fight Fire stops following its target and from which every barrage spear's
     * landing tick is counted.
     */
    public static final int BARRAGE_AT = 42;

    // ----- TRUE FORM tuning (phase-timing constants) -----------------------
    public static final int TRUE_LAUNCH = 10;        // tick at which a charged spear flies free
    public static final int CROSS_TICKS = 28;        // life of the cross burst after impact
    public static final int BEE_OPEN = 4;            // ticks before the first strike
    /**
     * Extra ticks the true bumblebee stays after its last strike slot before tickTrueBee dismisses
     * it.
     */
    public static final int BEE_STRIKE_TICKS = 6;
    public static final int JUDGEMENT_HOLD = 12;     // ticks the crystal holds after charging
    public static final int JUDGEMENT_FALL = 6;      // ticks the crystal falls before impact
    public static final int JUDGEMENT_LINGER = 36;   // ticks the crystal stands after impact
    public static final int SLAM_ARM = 6;            // arm() value of the slam
    public static final int SLAM_TICKS = 28;         // total slam animation length
    public static final int SLAM_HIT = 13;           // tick the slam lands
    public static final int SEED_FLIGHT = 30;        // seed travel time
    public static final int VOLLEY_RELOAD = 14;
    public static final int KUNAI_LIFE = 40;         // kunai travel life
    private static final int LAUNCH_TICKS = 6;   // windup before the spear flies
    /**
     * Per-victim cooldown for the thrown spear, checked through recentlyHit inside strikeAlong.
     * The bumblebee passes the shorter BEE_HIT_COOLDOWN, so each quick pass through the same prey
     * can land.
     */
    private static final int HIT_COOLDOWN = 10;
    private static final int BEE_HIT_COOLDOWN = 3;
    /**
     * Largest number of past positions the client keeps in trail. Older entries are dropped from
     * the front each tick.
     */
    private static final int TRAIL_LENGTH = 14;
    /**
     * Owner distance past which a live manifestation dismisses itself. tick() compares squared
     * distances, so the limit is 9216.
     */
    private static final double LEASH = 96.0;
    /**
     * Fixed hitbox for a pillow that is not hovering. It ignores SCALE, so riding and picking stay
     * the same size whatever the synced scale.
     */
    private static final EntityDimensions PILLOW_SIZE = EntityDimensions.scalable(1.4F, 0.6F);

    // ----- YGGDRA CLOTH modifier ids (re-added every tick while active) ----
    private static final ResourceLocation CLOTH_ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "yggdra_cloth_armor");
    private static final ResourceLocation CLOTH_TOUGHNESS = ResourceLocation.fromNamespaceAndPath("trnightmare", "yggdra_cloth_toughness");
    private static final ResourceLocation CLOTH_ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "yggdra_cloth_attack");
    private static final ResourceLocation CLOTH_REACH = ResourceLocation.fromNamespaceAndPath("trnightmare", "yggdra_cloth_reach");

    /**
     * Server-side map from owner UUID to that owner's live manifestation, at most one per owner.
     * The factories overwrite the entry. active(), dismiss and remove drop stale entries using
     * two-argument remove, which only removes the entry while it still maps to that instance.
     */
    private static final Map<UUID, ChastiefolEntity> ACTIVE = new HashMap<>();

    // ----- hover registry ---------------------------------------------------
    // One hover-hologram per owner: a small spear orbiting their shoulder, or
    // a pillow floating at their side. Keyed by owner, like ACTIVE.
    private static final Map<UUID, ChastiefolEntity> HOVERING = new HashMap<>();

    // ----- permanent aura registry ------------------------------------------
    // The aura rendered around its wielder, kept apart from ACTIVE so
    // manifesting a real weapon never disturbs it. Keyed by owner; the entity
    // follows the wielder each tick and discards when the wielder is gone.
    private static final Map<UUID, ChastiefolEntity> AURAS = new HashMap<>();
    private static final float HOVER_SPEAR = 1.6F;   // scale of the hovering spear
    private static final double HOVER_ORBIT = 1.35;  // shoulder-wisp radius around the wielder's eyes
    private static final double HOVER_SNAP = 24.0;   // distance at which the wisp teleports home

    /**
     * Network id of the owner, so a client can resolve it in ownerClient(). The server uses the
     * owner field instead. Stays -1 until a factory sets it.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.INT);
    /**
     * Ordinal of the ChastiefolForm. Changing it refreshes dimensions through onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick of creation, or of the last reshape for a hover. age() and every per-form age are
     * measured from it.
     */
    private static final EntityDataAccessor<Integer> BORN = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.INT);
    /**
     * Tick the dissolve began, or -1 while the entity is live. dissolving() tests for zero or
     * more, and tick() discards the entity DISSOLVE_TICKS later.
     */
    private static final EntityDataAccessor<Integer> END = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.INT);
    /**
     * Entity id of the prey, the lodged victim or the grabbed entity, or -1 for none. Several
     * forms read it through level().getEntity, so a stale id simply resolves to nothing.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.INT);
    /**
     * Tick of the form's last visible action (shot, punch, parry, burst). The default of -1000
     * makes sinceAction start far in the past, so nothing looks mid-action at spawn.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.INT);
    /**
     * Small per-form state code. It holds the guardian's punch arm, parry, grab or slam, the
     * fossil's lodged flag, the true spear's burst flag, or the true bee's current strike index.
     */
    private static final EntityDataAccessor<Integer> ARM = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.INT);

    // Per-form counts and magnitudes, synced so the renderer can read them.
    private static final EntityDataAccessor<Integer> COUNT = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.INT);
    /**
     * Per-form magnitude. It is the pillow's guard blend, a guardian's health fraction, Increase's
     * attack blend, the true bee's strike interval, the judgement radius, or the true sunflower's
     * area.
     */
    private static final EntityDataAccessor<Float> FLOW = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Size of the form, meaning a spear length, guardian height, garden radius or tempest radius
     * depending on the form. Changing it refreshes the hitbox.
     */
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Unit facing direction. setDir normalises every write and replaces a near-zero vector with
     * +Z.
     */
    private static final EntityDataAccessor<Vector3f> DIR = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * World point the form aims at or works around, such as the spear's fallback goal, the bee's
     * prey centre, the crystal's starting spot or the barrage focus.
     */
    private static final EntityDataAccessor<Vector3f> POINT = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.VECTOR3);
    // True while this entity is a hover-hologram rather than a live
    // manifestation; a hovering entity skips the form's behaviour.
    private static final EntityDataAccessor<Boolean> HOVER = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.BOOLEAN);
    // Form-specific data the client cannot derive on its own: the sunflower's
    // charge and barrage lengths, or the last queued kunai volley.
    private static final EntityDataAccessor<CompoundTag> PACKET = SynchedEntityData.defineId(ChastiefolEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * One queued kunai volley: where the owner was, which way they faced,
     * where they aimed, and each kunai's start, direction and stopping
     * distance. Both sides build it from the same packet.
     */
    public record Volley(int index, int tick, Vec3 origin, Vec3 facing, Vec3 target,
                         Vec3[] starts, Vec3[] dirs, double[] stops) {}

    /** Damage multiplier of this manifestation. */
    private float power = 1.0F;
    /** Durability remaining (guardians and the pollen garden). */
    private float durability;
    /**
     * Guardian durability ceiling, used only to normalise FLOW. The divisor is also clamped to at
     * least 1, so a zero ceiling cannot divide by zero.
     */
    private float maxDurability = 1.0F;
    private int holdUntil = -1;           // tick the guardian throws whatever it holds
    private double increaseRange = 12.0;  // owner-chosen spear-barrage range
    /**
     * Spear and bumblebee: once set, the goal becomes the owner's chest and the flight ends on
     * arrival. It is never cleared, so a weapon that turns back does not resume its attack.
     */
    private boolean returning;
    /**
     * Ticks flown since launch. Compared against cfg.spearFlight (or 400 for the bee) to force a
     * return or a dismiss.
     */
    private int flight;
    private int passed = -1;              // flight count at which the spear cleared its target
    /**
     * Tick a fossil lodge ends, or -1 when not lodged. While it is set, tickSpear only pins the
     * spear to its victim.
     */
    private int lodgeUntil = -1;
    /**
     * Tick a queued guardian punch lands, five ticks after the swing starts. Setting it to -1
     * cancels the punch, which flinch() and grab() both do.
     */
    private int punchAt = -1;
    /**
     * Entity id the queued punch was aimed at. It is checked again on landing, so a target that
     * left reach is not hit.
     */
    private int punchTarget = -1;
    private int impactAt = -1;            // sunflower shot landing tick
    private Vec3 impactPoint = Vec3.ZERO;
    /**
     * Light block Luminosity placed, so clearLight removes exactly that block. It is the only
     * value written to the save data.
     */
    @Nullable
    private BlockPos lightPos;
    /**
     * Set whenever the entity is read from a save. tick() then clears the light block and discards
     * the entity before any form logic runs.
     */
    private boolean orphaned;

    /**
     * Last hit tick per victim UUID, read and written by recentlyHit. Entries are never removed
     * during the entity's life.
     */
    private final Map<UUID, Integer> hits = new HashMap<>();
    /**
     * Bumblebee centre of attack, updated each tick to the live prey's bounding-box centre.
     */
    private Vec3 beeCenter = Vec3.ZERO;
    /**
     * Unit direction the bee leaves the prey along after a pass. veer() picks a new one on every
     * pass.
     */
    private Vec3 beeExit = new Vec3(0, 1, 0);
    /**
     * True while the bee flies toward beeCenter, false while it flies out to the exit point.
     */
    private boolean beeInbound = true;
    /**
     * Completed passes. The bee turns home once this reaches cfg.beeStrikes.
     */
    private int beePass;

    /**
     * Client-only ring of recent positions for the trail ribbon, capped at TRAIL_LENGTH.
     */
    private final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    @Nullable
    private ChastiefolBarrage.Spear[] spears;   // lazy; rebuilt whenever COUNT changes
    @Nullable
    private ChastiefolBarrage.Seed[] seeds;     // lazy; rebuilt whenever COUNT changes
    private final List<Volley> volleys = new ArrayList<>();   // live volleys
    private final Set<Long> kunaiHits = new HashSet<>();      // per-kunai strike dedupe
    private int shots;                       // server: volleys queued so far
    private int slamReady;                      // server: earliest tick the next slam may begin
    private int slamAt = -1;                    // server: tick the current slam lands

    /**
     * Server-side owner reference, set only by the factory methods. It is not restored from a
     * save.
     */
    @Nullable
    private LivingEntity owner;
    /**
     * Registry key for ACTIVE, HOVERING and AURAS. Kept separately so cleanup still works once the
     * owner reference is gone.
     */
    @Nullable
    private UUID ownerUuid;

    /**
     * Collision and gravity are off, so the entity moves only through setPos and glide. tick()
     * turns collision back on while the entity carries a rider.
     */
    public ChastiefolEntity(EntityType<? extends ChastiefolEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults for every synced key. OWNER_ID, TARGET and END at -1 mean none, ACTION far in
        // the past, and DIR pointing along +Z.
        builder.define(OWNER_ID, -1);
        builder.define(FORM, 0);
        builder.define(BORN, 0);
        builder.define(END, -1);
        builder.define(TARGET, -1);
        builder.define(ACTION, -1000);
        builder.define(ARM, 0);
        builder.define(COUNT, 0);
        builder.define(SCALE, 1.0F);
        builder.define(FLOW, 0.0F);
        builder.define(DIR, new Vector3f(0, 0, 1));
        builder.define(POINT, new Vector3f());
        builder.define(HOVER, false);
        builder.define(PACKET, new CompoundTag());
    }

    /**
     * Hover holograms skip all form behaviour in tick() and cannot be picked, ridden or attacked.
     */
    public boolean hovering() {
        return this.entityData.get(HOVER);
    }

    // ===================== HOVER HOLOGRAMS =======================

    /**
     * The player's standing hover-hologram, or {@code null} once it is gone.
     * Dead hovers are unregistered on the spot.
     */
    @Nullable
    private static ChastiefolEntity hoverOf(Entity owner) {
        ChastiefolEntity hologram = HOVERING.get(owner.getUUID());
        if (hologram == null) {
            return null;
        }
        // A dissolving hologram counts as gone, so hover() spawns a fresh one instead of reshaping
        // one that is fading out.
        if (hologram.isRemoved() || hologram.dissolving()) {
            HOVERING.remove(owner.getUUID(), hologram);
            return null;
        }
        return hologram;
    }

    /**
     * Keeps the hover-hologram in the given look - a small spear, or a pillow -
     * spawning it if there is none yet.
     */
    public static void hover(LivingEntity owner, ChastiefolForm look) {
        // A live hologram is reused. Only a change of look touches it, so calling this every tick
        // with the same look does nothing after the first spawn.
        ChastiefolEntity hologram = hoverOf(owner);
        int now = (int) owner.level().getGameTime();
        if (hologram != null) {
            if (hologram.form() != look) {
                // The look changed mid-hover - reshape without a respawn.
                hologram.entityData.set(FORM, look.ordinal());
                hologram.entityData.set(SCALE, look == ChastiefolForm.PILLOW ? 1.0F : HOVER_SPEAR);
                // Resetting BORN restarts the fade-in in alpha() for the new shape.
                hologram.entityData.set(BORN, now);
                hologram.play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.5F);
            }
            return;
        }
        // Spawning needs the server level. The cast would fail if this were called on a client.
        ServerLevel level = (ServerLevel) owner.level();
        hologram = new ChastiefolEntity(NightmareEntityTypes.CHASTIEFOL.get(), level);
        hologram.owner = owner;
        hologram.ownerUuid = owner.getUUID();
        hologram.entityData.set(OWNER_ID, owner.getId());
        hologram.entityData.set(HOVER, true);
        hologram.entityData.set(FORM, look.ordinal());
        hologram.entityData.set(SCALE, look == ChastiefolForm.PILLOW ? 1.0F : HOVER_SPEAR);
        hologram.entityData.set(BORN, now);
        // hoverHome reads form(), so FORM must be set before this call, or a pillow would be
        // placed on the spear orbit.
        Vec3 at = hologram.hoverHome(owner, now);
        // The pillow lies flat along the gaze; the spear starts upright.
        hologram.setDir(look == ChastiefolForm.PILLOW
                ? flat(owner.getLookAngle())
                : new Vec3(0, 1, 0));
        // Dimensions depend on HOVER and FORM, so they are refreshed after those are set and
        // before the entity is added.
        hologram.refreshDimensions();
        hologram.setPos(at.x, at.y, at.z);
        level.addFreshEntity(hologram);
        HOVERING.put(owner.getUUID(), hologram);
        hologram.play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.3F);
    }

    /** Lets the player's hover-hologram dissolve away. */
    public static void settle(LivingEntity owner) {
        ChastiefolEntity hologram = hoverOf(owner);
        if (hologram != null) {
            // Unregistered first, so the next hover() spawns a new hologram rather than returning
            // this one. The END tick makes tick() discard it after DISSOLVE_TICKS.
            HOVERING.remove(owner.getUUID(), hologram);
            hologram.entityData.set(END, (int) owner.level().getGameTime());
        }
    }

    /**
     * Hands the player's hover-hologram over to a real manifestation,
     * returning where it was floating so the new weapon can appear at that
     * spot. {@code null} when nothing was hovering.
     */
    @Nullable
    private static Vec3 retire(LivingEntity owner) {
        ChastiefolEntity hologram = hoverOf(owner);
        if (hologram == null) {
            return null;
        }
        // Unlike settle, the hologram is discarded at once, with no dissolve, because a real
        // weapon takes its place at the returned spot.
        HOVERING.remove(owner.getUUID(), hologram);
        Vec3 at = hologram.position();
        hologram.discard();
        return at;
    }

    /**
     * Where the hover-hologram floats. Spears orbit at the wielder's
     * shoulder; the pillow idles just off their flank.
     */
    private Vec3 hoverHome(LivingEntity o, int now) {
        // The pillow sits 1.0 to 1.15 blocks to the owner's right, 0.45 behind and 0.95 to 1.15
        // up, swaying slowly. For a gaze along +Z, right is (-1, 0, 0).
        Vec3 flat = flat(o.getLookAngle());
        if (form() == ChastiefolForm.PILLOW) {
            Vec3 right = new Vec3(-flat.z, 0, flat.x);
            double sway = Math.sin(now * 0.05);
            return o.position()
                    .add(right.scale(1.0 + 0.15 * sway))
                    .subtract(flat.scale(0.45))
                    .add(0, 1.05 + 0.10 * Math.sin(now * 0.10), 0);
        }
        // Per-wielder phase so nearby wielders' wisps do not line up.
        double ang = now * 0.04 + (o.getId() % 16) * 0.4;
        Vec3 around = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        return o.getEyePosition()
                .add(around.scale(HOVER_ORBIT))
                .add(0, -0.35 + 0.12 * Math.sin(now * 0.09), 0);
    }

    /** Server-side glide toward the hover home: soft follow, teleport catch-up. */
    private void tickHover(ServerLevel level, int now) {
        // Without a live owner in this level the hologram is unregistered and discarded at once,
        // with no dissolve.
        LivingEntity o = owner;
        if (o == null || !o.isAlive() || o.isRemoved() || o.level() != level) {
            if (ownerUuid != null) {
                HOVERING.remove(ownerUuid, this);
            }
            discard();
            return;
        }
        Vec3 home = hoverHome(o, now);
        // Beyond 24 blocks (576 squared) the hologram teleports instead of gliding, for example
        // after the owner teleports.
        if (position().distanceToSqr(home) > HOVER_SNAP * HOVER_SNAP) {
            setPos(home.x, home.y, home.z);
        } else {
            // Each tick covers 30% of the gap, capped at 1.6 blocks. A 10-block gap gives a
            // 3-block step, cut to 1.6.
            glide(home, 1.6, 0.30);
        }
        if (form() == ChastiefolForm.PILLOW) {
            setDir(flat(o.getLookAngle()));
        } else {
            // Uses the same angle as hoverHome, so the upright spear leans along its orbit tangent
            // and slightly outward.
            double ang = now * 0.04 + (o.getId() % 16) * 0.4;
            Vec3 tangent = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
            Vec3 outward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            setDir(new Vec3(0, 1, 0).add(tangent.scale(0.28)).add(outward.scale(0.12)));
        }
    }

    @Nullable
    public static ChastiefolEntity active(Entity owner) {
        // Returns null for a dissolving weapon as well as a removed one. Callers then treat the
        // owner as having nothing out, while only a removed entry is pruned from the map.
        ChastiefolEntity c = ACTIVE.get(owner.getUUID());
        if (c == null) {
            return null;
        }
        if (c.isRemoved()) {
            ACTIVE.remove(owner.getUUID(), c);
            return null;
        }
        return c.dissolving() ? null : c;
    }

    /** Pollen gardens the victim is standing inside. */
    public static List<ChastiefolEntity> gardensAround(LivingEntity victim) {
        // Scans every registered manifestation. A garden's radius is its SCALE, compared squared
        // against the distance from the victim's feet to the garden's centre, which sits one block
        // above where the owner stood.
        List<ChastiefolEntity> found = new ArrayList<>();
        for (ChastiefolEntity c : ACTIVE.values()) {
            if (c.form() != ChastiefolForm.POLLEN_GARDEN || c.isRemoved() || c.dissolving()
                    || c.level() != victim.level()) continue;
            if (victim.position().distanceToSqr(c.position()) <= c.scale() * c.scale()) {
                found.add(c);
            }
        }
        return found;
    }

    /**
     * Replaces the owner's weapon with a new form. It records the old weapon's spot, dissolves it,
     * takes over any hover spot, then places the new entity per form before registering it in
     * ACTIVE. The owner must be on a server level.
     */
    public static ChastiefolEntity manifest(LivingEntity owner, ChastiefolForm form, float power, boolean mastered) {
        ServerLevel level = (ServerLevel) owner.level();
        ChastiefolConfig cfg = ChastiefolConfig.get();
        // The previous weapon and hover-hologram this manifestation replaces;
        // their positions are where some forms take shape.
        ChastiefolEntity previous = active(owner);
        // Called before the new entity exists, so the hologram's position is captured and it is
        // discarded before the new weapon is placed there.
        Vec3 hoverAt = retire(owner);
        Vec3 from = previous != null ? previous.position() : null;
        ChastiefolForm was = previous != null ? previous.form() : null;
        if (previous != null) {
            // dismiss unregisters the previous weapon and reports its form to
            // ChastiefolSkill.rest, so the new entry in ACTIVE does not collide with it.
            previous.dismiss();
        }

        ChastiefolEntity c = new ChastiefolEntity(NightmareEntityTypes.CHASTIEFOL.get(), level);
        int now = (int) level.getGameTime();
        c.owner = owner;
        c.ownerUuid = owner.getUUID();
        c.power = power;
        c.entityData.set(OWNER_ID, owner.getId());
        c.entityData.set(FORM, form.ordinal());
        c.entityData.set(BORN, now);

        Vec3 look = owner.getLookAngle();
        Vec3 flat = flat(look);
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        Vec3 eye = owner.getEyePosition();
        // Both the aimed entity and the aim point use a 48-block reach. The aim point is where the
        // gaze first meets a block, or 48 blocks ahead.
        LivingEntity aimed = aimedEntity(owner, 48.0);
        Vec3 aim = aimPoint(owner, 48.0);
        // These four forms face the full 3D look direction at spawn. All other forms face its
        // level projection.
        boolean pointedSpawn = form == ChastiefolForm.CHASTIEFOL
                || form == ChastiefolForm.FOSSILIZATION
                || form == ChastiefolForm.BUMBLEBEE
                || form == ChastiefolForm.INCREASE;
        Vec3 at;
        switch (form) {
            case PILLOW -> at = hoverAt != null ? hoverAt : owner.position().add(right.scale(1.1)).add(0, 0.6, 0);
            case CHASTIEFOL, FOSSILIZATION -> {
                at = hoverAt != null ? hoverAt : eye.add(right.scale(0.8)).add(0, 0.5, 0);
                c.entityData.set(SCALE, form == ChastiefolForm.CHASTIEFOL ? 3.4F : 3.0F);
                if (aimed != null) {
                    c.entityData.set(TARGET, aimed.getId());
                }
                // The fallback goal is the aimed entity's centre, else the block or reach point of
                // the gaze. tickSpear flies to POINT once the target is lost.
                c.setPoint(aimed != null ? aimed.getBoundingBox().getCenter() : aim);
            }
            case BUMBLEBEE -> {
                // Chase the aimed entity, else the nearest foe, else the aim point.
                at = hoverAt != null ? hoverAt : eye.add(right.scale(0.8)).add(0, 0.5, 0);
                c.entityData.set(SCALE, 3.0F);
                // Without an aimed entity, the bee falls back to the best foe within 24 blocks of
                // the owner, using acquire's priorities.
                LivingEntity prey = aimed != null ? aimed : acquire(level, owner, owner.position(), 24.0);
                if (prey != null) {
                    c.entityData.set(TARGET, prey.getId());
                }
                c.beeCenter = prey != null ? prey.getBoundingBox().getCenter() : aim;
                c.setPoint(c.beeCenter);
            }
            case GUARDIAN -> {
                // A ground spawn, not a hover: the guardian stands at your side.
                Vec3 spot = guardianSpot(owner.position(), flat, cfg);
                at = new Vec3(spot.x, groundAt(level, spot, 6.0), spot.z);
                // Health is floored at 1 so wear() and FLOW normalisation keep working even with a
                // zero config value.
                c.maxDurability = (float) Math.max(1.0, mastered ? cfg.guardianHealthMastered : cfg.guardianHealth);
                c.durability = c.maxDurability;
                c.entityData.set(FLOW, 1.0F);
                c.entityData.set(SCALE, (float) cfg.guardianHeight);
                // With ACTION 24 ticks in the past, any guardianPunchInterval of 24 or less is
                // already met at spawn.
                c.entityData.set(ACTION, now - 24);   // no attack cooldown at spawn
            }
            case SUNFLOWER -> {
                at = sunflowerSpot(level, owner, flat);
                c.entityData.set(SCALE, (float) cfg.sunflowerHeight);
                c.entityData.set(ACTION, now - 100);  // plant idle from birth
            }
            case INCREASE -> {
                // Continue from where the previous weapon was, else above the
                // player's head.
                at = was != null && from != null ? from
                        : eye.add(0, 1.6, 0).subtract(flat.scale(1.2));
                c.entityData.set(COUNT, cfg.increaseCount);
                c.entityData.set(SCALE, 1.6F);
            }
            case FIGHT_FIRE -> {
                // Strike the aimed entity, or the aim point when there is none.
                if (aimed != null) {
                    c.entityData.set(TARGET, aimed.getId());
                }
                Vec3 strike = aimed != null ? aimed.position() : aim;
                // The entity sits on the ground below the strike point, searched 24 blocks down.
                // POINT becomes the gathering spot for the spears.
                at = new Vec3(strike.x, groundAt(level, strike, 24.0), strike.z);
                // The spears gather where the Increase swarm was, else overhead.
                c.setPoint(was == ChastiefolForm.INCREASE && from != null
                        ? from : eye.add(0, 2.0, 0));
                c.entityData.set(COUNT, cfg.increaseCount);
                c.entityData.set(SCALE, 1.0F);
            }
            case LUMINOSITY -> {
                at = eye.add(0, 1.1, 0);
                c.entityData.set(SCALE, 0.45F);
            }
            case POLLEN_GARDEN -> {
                at = owner.position().add(0, 1.0, 0);
                c.durability = (float) cfg.pollenDurability;
                c.entityData.set(SCALE, (float) cfg.pollenRadius);
            }
            default -> at = eye;
        }
        // Thrown forms face the look direction; the rest face it level.
        c.setDir(pointedSpawn ? look : flat);
        c.refreshDimensions();
        c.setPos(at.x, at.y, at.z);
        level.addFreshEntity(c);
        // Registered only after addFreshEntity, so active() cannot return an entity that is not
        // yet in the world.
        ACTIVE.put(owner.getUUID(), c);
        // Counts one use toward the owner's level-five progress, using the slot picked by this
        // form's mode.
        LevelFiveProgress.add(owner, LevelFiveProgress.CHASTIEFOL_FORM_USES[form.mode()], 1);
        c.play(SoundEvents.AZALEA_LEAVES_PLACE, 1.2F, 0.8F);
        c.play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.4F);
        switch (form) {
            case GUARDIAN -> c.play(SoundEvents.MOSS_PLACE, 2.0F, 0.5F);
            case SUNFLOWER -> c.play(SoundEvents.ROOTED_DIRT_PLACE, 2.5F, 0.5F);
            case FIGHT_FIRE -> c.play(SoundEvents.BEACON_POWER_SELECT, 2.0F, 0.7F);
            case LUMINOSITY -> c.play(SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.8F);
            case POLLEN_GARDEN -> c.play(SoundEvents.BEACON_ACTIVATE, 1.5F, 1.3F);
            default -> {}
        }
        return c;
    }

    /**
     * The entity a manifestation summoned now would go after: the aimed
     * entity, else the nearest foe in range.
     */
    @Nullable
    public static LivingEntity findPrey(LivingEntity owner, double range) {
        // On a client this can only return the aimed entity, because acquire needs a server level.
        LivingEntity aimed = aimedEntity(owner, range);
        return aimed != null
                ? aimed
                : owner.level() instanceof ServerLevel level
                        ? acquire(level, owner, owner.position(), range)
                        : null;
    }

    // ===================== THE CHASTIEFOL'S TRUE FORM =======================

    /**
     * Manifests the True Form of {@code form}. Dismisses the previous weapon,
     * takes over a hover-hologram's spot and re-points {@link #ACTIVE}.
     * {@code power} multiplies the damage.
     */
    public static ChastiefolEntity manifestTrue(LivingEntity owner, ChastiefolForm form, float power) {
        // Same replace-and-place sequence as manifest. It does not record the previous weapon's
        // spot, and some forms store extra timing in PACKET for the client.
        ServerLevel level = (ServerLevel) owner.level();
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = ChastiefolTrueFormSkill.cfg();
        ChastiefolEntity previous = active(owner);
        Vec3 hoverAt = retire(owner);
        if (previous != null) {
            previous.dismiss();
        }

        ChastiefolEntity c = new ChastiefolEntity(NightmareEntityTypes.CHASTIEFOL.get(), level);
        int now = (int) level.getGameTime();
        c.owner = owner;
        c.ownerUuid = owner.getUUID();
        c.power = power;
        c.entityData.set(OWNER_ID, owner.getId());
        c.entityData.set(FORM, form.ordinal());
        c.entityData.set(BORN, now);

        Vec3 look = owner.getLookAngle();
        Vec3 flat = flat(look);
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        Vec3 eye = owner.getEyePosition();

        Vec3 at;
        Vec3 dir = flat;
        CompoundTag packet = new CompoundTag();
        switch (form) {
            case TRUE_CHASTIEFOL -> {
                LivingEntity aimed = aimedEntity(owner, 64.0);
                // The spear charges where the hover-hologram was, else
                // above the offhand side.
                at = hoverAt != null ? hoverAt : eye.add(right.scale(1.4)).add(0, 1.6, 0);
                // The charge spot matches tickTrueSpear's charge target, so the spear does not
                // jump when ticking starts.
                c.entityData.set(SCALE, (float) cfg.spearLength);
                if (aimed != null) {
                    c.entityData.set(TARGET, aimed.getId());
                }
                c.setPoint(aimed != null ? aimed.getBoundingBox().getCenter() : aimPoint(owner, 64.0));
                dir = look;
            }
            case TRUE_BUMBLEBEE -> {
                LivingEntity prey = findPrey(owner, cfg.beeRange);
                // Appears right on the prey, or at the aim point.
                at = prey != null ? prey.getBoundingBox().getCenter() : aimPoint(owner, cfg.beeRange);
                if (prey != null) {
                    c.entityData.set(TARGET, prey.getId());
                }
                c.setPoint(at);
                // The true bee is at least 3 long, or 60% of the configured spear length when that
                // is larger.
                c.entityData.set(SCALE, (float) Math.max(3.0, cfg.spearLength * 0.6));
                c.entityData.set(COUNT, Math.max(1, cfg.beeStrikes));
                // The strike interval travels in the float FLOW, and tickTrueBee casts it back to
                // an int of at least 1.
                c.entityData.set(FLOW, (float) Math.max(1, cfg.beeInterval));
                dir = look;
            }
            case TYRANT_TEMPEST -> {
                at = owner.position().add(0, owner.getBbHeight() * 0.5, 0);
                c.entityData.set(SCALE, (float) cfg.tempestRadius);
                // For the tempest COUNT is its lifetime in ticks, at least 10. SCALE is the ring
                // radius.
                c.entityData.set(COUNT, Math.max(10, cfg.tempestTicks));
            }
            case SABAKI -> {
                LivingEntity aimed = aimedEntity(owner, cfg.judgementRange);
                Vec3 strike = aimed != null ? aimed.position() : aimPoint(owner, cfg.judgementRange);
                // The entity itself stands on the ground below the strike point and is the impact
                // spot. POINT is only where the crystal appears to come from.
                at = new Vec3(strike.x, groundAt(level, strike, 32.0), strike.z);
                if (aimed != null) {
                    c.entityData.set(TARGET, aimed.getId());
                }
                // POINT holds where the crystal comes from: the hover-hologram,
                // else beside the owner.
                c.setPoint(hoverAt != null ? hoverAt : eye.add(right.scale(1.2)).add(0, 1.2, 0));
                c.entityData.set(SCALE, (float) cfg.judgementHeight);
                // COUNT is the charge time (at least 10), feeding judgementImpact. FLOW is the
                // blast radius.
                c.entityData.set(COUNT, Math.max(10, cfg.judgementCharge));
                c.entityData.set(FLOW, (float) cfg.judgementRadius);
            }
            case TRUE_GUARDIAN -> {
                // Spawns 2.5 blocks ahead and to the right by 0.45 of its height, so larger
                // guardians stand further aside.
                Vec3 spot = owner.position().add(flat.scale(2.5)).add(right.scale(cfg.guardianHeight * 0.45));
                at = new Vec3(spot.x, groundAt(level, spot, 8.0), spot.z);
                c.maxDurability = (float) Math.max(1.0, cfg.guardianHealth);
                c.durability = c.maxDurability;
                c.entityData.set(FLOW, 1.0F);
                c.entityData.set(SCALE, (float) cfg.guardianHeight);
                // 56 ticks in the past, so the first punch is not delayed by the busy window or a
                // punch interval of up to 56.
                c.entityData.set(ACTION, now - 56); // no attack cooldown at spawn
                // The first slam cannot start until 30 ticks after spawn, even with a foe in
                // reach.
                c.slamReady = now + 30;             // held off the first slam
            }
            case TRUE_SUNFLOWER -> {
                at = sunflowerSpot(level, owner, flat);
                LivingEntity aimed = aimedEntity(owner, cfg.sunflowerRange);
                // The barrage focus; pushed out when it is too close to the plant.
                Vec3 focus = aimed != null ? aimed.position() : aimPoint(owner, cfg.sunflowerRange);
                // 36 is six blocks squared. A focus within six blocks of the plant is moved 14
                // blocks ahead along the gaze.
                if (focus.distanceToSqr(at) < 36.0) {
                    focus = at.add(flat.scale(14.0));
                }
                c.setPoint(new Vec3(focus.x, groundAt(level, focus, 24.0), focus.z));
                c.entityData.set(SCALE, (float) cfg.sunflowerHeight);
                c.entityData.set(COUNT, Math.max(1, cfg.sunflowerSeeds));
                c.entityData.set(FLOW, (float) cfg.sunflowerArea);
                c.entityData.set(ACTION, now - 100);
                // The client cannot derive these two lengths. seedStart() and seeds() read them
                // back from the packet on both sides, each floored at 10.
                packet.putInt("Charge", Math.max(10, cfg.sunflowerCharge));
                packet.putInt("Barrage", Math.max(10, cfg.sunflowerBarrage));
            }
            case TRUE_INCREASE -> {
                at = eye.add(0, 1.0, 0).subtract(flat.scale(1.2));
                c.entityData.set(SCALE, (float) cfg.increaseSize);
                c.entityData.set(COUNT, Math.max(1, cfg.increaseArmy));
                c.entityData.set(FLOW, (float) cfg.increaseSpeed);
            }
            case YGGDRA_CLOTH -> {
                at = owner.position();
                // COUNT is the cloth's lifetime in ticks, at least 20. SCALE is the owner's height
                // relative to 1.8.
                c.entityData.set(COUNT, Math.max(20, cfg.yggdraDuration));
                c.entityData.set(SCALE, owner.getBbHeight() / 1.8F);
            }
            default -> at = eye;
        }
        // Every true form gets a packet, empty except for the sunflower's, so clients read defined
        // keys for the sunflower and an empty tag for the rest.
        c.entityData.set(PACKET, packet);
        c.setDir(dir);
        c.refreshDimensions();
        c.setPos(at.x, at.y, at.z);
        level.addFreshEntity(c);
        ACTIVE.put(owner.getUUID(), c);
        c.play(SoundEvents.AZALEA_LEAVES_PLACE, 1.6F, 0.6F);
        c.play(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6F, 0.7F);
        switch (form) {
            case SABAKI -> c.play(SoundEvents.BEACON_POWER_SELECT, 2.0F, 0.5F);
            case TRUE_GUARDIAN -> {
                c.play(SoundEvents.MOSS_PLACE, 3.0F, 0.4F);
                c.play(SoundEvents.RAVAGER_ROAR, 1.6F, 1.3F);
            }
            case TRUE_SUNFLOWER -> c.play(SoundEvents.ROOTED_DIRT_PLACE, 3.0F, 0.4F);
            case YGGDRA_CLOTH -> {
                c.play(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.6F, 0.8F);
                c.play(SoundEvents.BEACON_POWER_SELECT, 1.4F, 1.2F);
            }
            default -> {}
        }
        return c;
    }

    // ===================== THE PERMANENT AURA =============

    /**
     * Keeps the aura entity clinging to its wearer, spawning it when there is
     * none. Does nothing while a live aura exists.
     */
    public static void aura(LivingEntity owner) {
        // Returns early while a live aura exists, so calling this each tick spawns at most one. A
        // dissolving or removed aura is replaced.
        ChastiefolEntity c = AURAS.get(owner.getUUID());
        if (c != null && !c.isRemoved() && !c.dissolving()) {
            return;
        }
        ServerLevel level = (ServerLevel) owner.level();
        c = new ChastiefolEntity(NightmareEntityTypes.CHASTIEFOL.get(), level);
        c.owner = owner;
        c.ownerUuid = owner.getUUID();
        c.entityData.set(OWNER_ID, owner.getId());
        c.entityData.set(FORM, ChastiefolForm.RELEASE.ordinal());
        c.entityData.set(BORN, (int) level.getGameTime());
        // The aura is sized to the wearer's height, and tickAura keeps it in step.
        c.entityData.set(SCALE, owner.getBbHeight());
        c.setPos(owner.getX(), owner.getY(), owner.getZ());
        level.addFreshEntity(c);
        // Kept in AURAS, not ACTIVE, so manifesting or dismissing a weapon does not touch it.
        AURAS.put(owner.getUUID(), c);
    }

    /** Lets the owner's aura dissolve away. */
    public static void endAura(LivingEntity owner) {
        // Removed from the map first, so a following aura() call spawns a new aura instead of
        // finding this dissolving one.
        ChastiefolEntity c = AURAS.remove(owner.getUUID());
        if (c != null && !c.isRemoved() && !c.dissolving()) {
            c.entityData.set(END, (int) owner.level().getGameTime());
        }
    }

    // ===================== YGGDRA CLOTH =============================

    /** Strips the cloth's attribute modifiers from {@code owner}. */
    public static void clearCloth(LivingEntity owner) {
        // Each removal is skipped when the attribute or modifier is absent, so this is harmless to
        // call when no cloth is worn.
        removeModifier(owner, Attributes.ARMOR, CLOTH_ARMOR);
        removeModifier(owner, Attributes.ARMOR_TOUGHNESS, CLOTH_TOUGHNESS);
        removeModifier(owner, Attributes.ATTACK_DAMAGE, CLOTH_ATTACK);
        removeModifier(owner, Attributes.ENTITY_INTERACTION_RANGE, CLOTH_REACH);
    }

    private static void removeModifier(LivingEntity owner, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance inst = owner.getAttribute(attribute);
        if (inst != null && inst.getModifier(id) != null) {
            inst.removeModifier(id);
        }
    }

    /** Add-or-update one flat transient bonus, skipping a no-op write. */
    private static void putModifier(LivingEntity owner, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        // A missing attribute, such as a mob without reach, is skipped rather than failing.
        AttributeInstance inst = owner.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        AttributeModifier current = inst.getModifier(id);
        // Rewrites only when the amount changed by more than 1e-6, so re-putting every tick does
        // not re-add identical modifiers. Transient modifiers are not saved with the owner.
        if (current == null || Math.abs(current.amount() - amount) > 1.0E-6) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * True only for the cloth form before its dissolve starts. cleave and shrug both require it.
     */
    public boolean clothed() {
        return form() == ChastiefolForm.YGGDRA_CLOTH && !dissolving();
    }

    /**
     * The cloth's cleave: every strikeable entity within
     * {@code yggdraCleaveRadius} of the victim takes a fraction of the hit.
     */
    public void cleave(LivingEntity victim, float amount) {
        // Works only on the server, and only while the cloth is worn and the owner is known.
        LivingEntity o = owner;
        if (o == null || !clothed() || !(level() instanceof ServerLevel level)) {
            return;
        }
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = ChastiefolTrueFormSkill.cfg();
        double r = cfg.yggdraCleaveRadius;
        Vec3 c = victim.getBoundingBox().getCenter();
        Vec3 face = flat(o.getLookAngle());
        // Area sweep that skips anything behind the wielder.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r), e -> e != victim && strikeable(o, e))) {
            Vec3 to = near.position().subtract(o.position());
            // Skips bodies outside the sphere and those more than about 101 degrees from the
            // wielder's facing, where the dot product drops below -0.2. With amount 10 and
            // yggdraCleave 0.5, each neighbour takes 5.
            if (near.getBoundingBox().getCenter().distanceToSqr(c) > r * r || flat(to).dot(face) < -0.2) {
                continue;
            }
            hit(o, near, TensuraDamageTypes.SPEAR, (float) (amount * cfg.yggdraCleave));
        }
        // ACTION marks the swing so the renderer can time the sweep.
        entityData.set(ACTION, (int) level.getGameTime());
        play(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.8F);
    }

    /** Reduces an incoming hit by the cloth's damage reduction. */
    public float shrug(DamageSource source, float amount) {
        if (!clothed() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        // The reduction is clamped to 0..1. At 0.3 a 10-damage hit becomes 7, and a config above 1
        // reduces the hit to 0. Damage that bypasses invulnerability is returned unchanged.
        return (float) (amount * (1.0 - Mth.clamp(ChastiefolTrueFormSkill.cfg().yggdraReduction, 0.0, 1.0)));
    }

    public CompoundTag packet() {
        return this.entityData.get(PACKET);
    }

    /** The live kunai volleys. */
    public List<Volley> volleys() {
        return volleys;
    }

    /** Starts dissolving the weapon so another form can take its place. */
    public void dismiss() {
        // Idempotent: a second call while dissolving does nothing, so the rest bookkeeping and the
        // sounds happen once.
        if (dissolving()) return;
        this.entityData.set(END, (int) level().getGameTime());
        clearLight();
        // The cloth modifiers are stripped as the dissolve starts, not when the entity is finally
        // removed.
        if (!level().isClientSide() && owner != null && form() == ChastiefolForm.YGGDRA_CLOTH) {
            clearCloth(owner);
        }
        // Two-argument removes only drop this instance, so a newer weapon already registered for
        // the owner keeps its entry.
        if (ownerUuid != null) {
            ACTIVE.remove(ownerUuid, this);
            HOVERING.remove(ownerUuid, this);
            AURAS.remove(ownerUuid, this);
        }
        if (!level().isClientSide()) {
            // A rider is thrown off as the dissolve starts, because canAddPassenger stops
            // accepting riders once dissolving.
            ejectPassengers();
            play(SoundEvents.AZALEA_LEAVES_BREAK, 1.0F, 1.2F);
            // A hover-hologram never counts as a used form.
            if (owner != null && !hovering()) {
                ChastiefolSkill.rest(owner, form());
            }
        }
    }

    public ChastiefolForm form() {
        // Read from synced data, so client and server agree on the form without extra messages.
        return ChastiefolForm.byId(this.entityData.get(FORM));
    }

    public boolean dissolving() {
        return this.entityData.get(END) >= 0;
    }

    /** Ticks since birth, plus the partial tick. */
    public float age(float partial) {
        // Counted from BORN in world ticks. For a reshaped hover it restarts at the reshape.
        return level().getGameTime() - this.entityData.get(BORN) + partial;
    }

    /** 0 = fully formed, rising to 1 over the dissolve. */
    public float dissolve(float partial) {
        int end = this.entityData.get(END);
        if (end < 0) return 0.0F;
        // Eight ticks after END this gives 8/16 = 0.5. It is 0 before any dissolve and clamps at 1
        // once finished.
        return Mth.clamp((level().getGameTime() - end + partial) / DISSOLVE_TICKS, 0.0F, 1.0F);
    }

    public float alpha(float partial) {
        // Multiplies fade-in by fade-out. At age 3 with no dissolve, 3/6 = 0.5. Halfway through
        // the dissolve, a fully faded-in entity shows at 0.5.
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

    public int arm() {
        return this.entityData.get(ARM);
    }

    /** Ticks since the last action, plus the partial tick. */
    public float sinceAction(float partial) {
        return level().getGameTime() - this.entityData.get(ACTION) + partial;
    }

    public Vec3 dir() {
        Vector3f d = this.entityData.get(DIR);
        return new Vec3(d.x(), d.y(), d.z());
    }

    public Vec3 point() {
        Vector3f p = this.entityData.get(POINT);
        return new Vec3(p.x(), p.y(), p.z());
    }

    @Nullable
    public Entity targetEntity() {
        int id = this.entityData.get(TARGET);
        // A negative id means no target. A positive id may still resolve to nothing when that
        // entity is gone.
        return id < 0 ? null : level().getEntity(id);
    }

    @Nullable
    public LivingEntity ownerClient() {
        // Resolves the synced owner id on whichever side calls it, returning null when that entity
        // is missing or not living.
        return level().getEntity(this.entityData.get(OWNER_ID)) instanceof LivingEntity o ? o : null;
    }

    /** Fossilization lodged the spear in its prey. */
    public boolean lodged() {
        // ARM 1 is set by strikeAlong when a fossil spear lodges.
        return form() == ChastiefolForm.FOSSILIZATION && this.entityData.get(ARM) == 1;
    }

    private void setDir(Vec3 dir) {
        // Any vector shorter than 1e-4 becomes +Z, so DIR always holds a unit vector.
        Vec3 d = dir.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : dir.normalize();
        this.entityData.set(DIR, new Vector3f((float) d.x, (float) d.y, (float) d.z));
    }

    private void setPoint(Vec3 point) {
        this.entityData.set(POINT, new Vector3f((float) point.x, (float) point.y, (float) point.z));
    }

    /** Recent travel path plus the current point, for the client trail ribbon. */
    public Vec3[] trailPoints(Vec3 current) {
        // Oldest position first and the given current position last, so the array always has at
        // least one point even with an empty trail.
        Vec3[] pts = new Vec3[trail.size() + 1];
        int i = 0;
        for (Vec3 v : trail) {
            pts[i++] = v;
        }
        pts[i] = current;
        return pts;
    }

    /**
     * FLOW climbs by 0.2 per sneaking tick from 0, so the guard engages on the third tick (0.2,
     * 0.4, 0.6) and drops out when riding.
     */
    public boolean cushioning() {
        return form() == ChastiefolForm.PILLOW
                && !dissolving() && !isVehicle()
                && this.entityData.get(FLOW) > 0.5F;
    }

    // ===================== SERVER TICK =====================

    @Override
    public void tick() {
        // The vanilla tick runs first on both sides. The server then handles the lifecycle checks
        // in order: orphaned, dissolving, hovering, aura, owner leash.
        super.tick();
        // Collision is only on while carrying a rider, so a ridden pillow's move() in steer stops
        // at blocks.
        this.noPhysics = !isVehicle();

        if (level() instanceof ServerLevel level) {
            if (orphaned) {
                // Loaded from a save with no owner link: vanish, taking its
                // light block with it.
                clearLight();
                discard();
                return;
            }
            int now = (int) level.getGameTime();
            // A dissolving entity does nothing but wait out DISSOLVE_TICKS, so no form keeps
            // attacking while it fades.
            if (dissolving()) {
                if (now - this.entityData.get(END) >= DISSOLVE_TICKS) {
                    discard();
                }
                return;
            }
            if (hovering()) {
                tickHover(level, now);
                return;
            }
            // The permanent aura only follows its wielder.
            if (form() == ChastiefolForm.RELEASE) {
                tickAura(level, now);
                return;
            }
            LivingEntity o = owner;
            // The owner must be alive, present, in this level and within LEASH. Any failure
            // dissolves the weapon with the usual rest bookkeeping.
            if (o == null || !o.isAlive() || o.isRemoved()
                    || o.level() != level || o.distanceToSqr(this) > LEASH * LEASH) {
                dismiss();
                return;
            }
            // age counts from BORN. Every form routine below schedules on it, and now is the
            // absolute tick for cooldowns.
            int age = now - this.entityData.get(BORN);
            ChastiefolConfig cfg = ChastiefolConfig.get();
            switch (form()) {
                case PILLOW -> tickPillow(level, o, cfg, age, now);
                case CHASTIEFOL -> tickSpear(level, o, cfg, age, now, false);
                case FOSSILIZATION -> tickSpear(level, o, cfg, age, now, true);
                case BUMBLEBEE -> tickBumblebee(level, o, cfg, age, now);
                case GUARDIAN -> tickGuardian(level, o, cfg, age, now);
                case SUNFLOWER -> tickSunflower(level, o, cfg, age, now);
                case INCREASE -> tickIncrease(level, o, cfg, age, now);
                case FIGHT_FIRE -> tickFightFire(level, cfg, age);
                case LUMINOSITY -> tickLuminosity(level, o, cfg, age);
                case POLLEN_GARDEN -> tickPollen(level, o, cfg, age, now);
                case TRUE_CHASTIEFOL -> tickTrueSpear(level, o, age, now);
                case TRUE_BUMBLEBEE -> tickTrueBee(level, o, age, now);
                case TYRANT_TEMPEST -> tickTempest(level, o, age, now);
                case SABAKI -> tickJudgement(level, o, age, now);
                case TRUE_GUARDIAN -> tickTrueGuardian(level, o, age, now);
                case TRUE_SUNFLOWER -> tickTrueSunflower(level, o, age, now);
                case TRUE_INCREASE -> tickTrueIncrease(level, o, age, now);
                case YGGDRA_CLOTH -> tickCloth(o, age);
                default -> {}
            }
            return;
        }

        // ----- client: keep a short travel trail, and steer a ridden pillow
        ChastiefolForm form = form();
        // Only the three flying spear forms record a trail. The list is trimmed from the oldest
        // end.
        if (!hovering()
                && (form == ChastiefolForm.CHASTIEFOL || form == ChastiefolForm.BUMBLEBEE
                 || form == ChastiefolForm.TRUE_CHASTIEFOL)) {
            trail.addLast(position());
            while (trail.size() > TRAIL_LENGTH) {
                trail.removeFirst();
            }
        }
        // Runs only on the side that controls the pillow, so the local rider's input moves it.
        if (form == ChastiefolForm.PILLOW && isControlledByLocalInstance() && getControllingPassenger() instanceof Player rider) {
            steer(rider);
        }
    }

    /** Server-side clamp for the permanent aura: stay on the wielder, or discard. */
    private void tickAura(ServerLevel level, int now) {
        // The aura has no leash and no lifetime. It only discards when its wearer is gone or
        // changes level.
        LivingEntity o = owner;
        if (o == null || !o.isAlive() || o.isRemoved() || o.level() != level) {
            if (ownerUuid != null) {
                AURAS.remove(ownerUuid, this);
            }
            discard();
            return;
        }
        setPos(o.getX(), o.getY(), o.getZ());
        // Track the body live so the aura grows with the wielder.
        entityData.set(SCALE, o.getBbHeight());
    }

    // ===================== TRUE FORM =======================

    private NightmareUltSkillConfig.ChastiefolTrueForm trueCfg() {
        return ChastiefolTrueFormSkill.cfg();
    }

    /** The True Form's block breaking only happens when the gamerule allows it. */
    private boolean grief(ServerLevel level, boolean allowed) {
        // Block breaking needs both the form's config flag and the skill-grief gamerule. Passing
        // true checks only the gamerule.
        return allowed && TensuraGameRules.canSkillGrief(level);
    }

    /** Charged spear: flies free after {@code TRUE_LAUNCH}, homing, and shatters into a cross. */
    private void tickTrueSpear(ServerLevel level, LivingEntity o, int age, int now) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        // ARM 1 means the cross burst already happened. The entity then holds still until
        // CROSS_TICKS after ACTION.
        if (this.entityData.get(ARM) == 1) {
            // Shattered into a burst: hold at the strike point, then fold away.
            if (now - this.entityData.get(ACTION) >= CROSS_TICKS) {
                dismiss();
            }
            return;
        }
        Vec3 pos = position();
        Entity marked = level.getEntity(this.entityData.get(TARGET));
        // Homes on the marked target while it lives, otherwise on POINT, so a dead target still
        // leaves a destination.
        Vec3 goal = marked instanceof LivingEntity le && le.isAlive()
                ? le.getBoundingBox().getCenter() : point();

        // During the first TRUE_LAUNCH ticks the spear holds 1.4 right and 1.6 above the owner's
        // eyes while its direction turns 40% per tick toward the goal.
        if (age < TRUE_LAUNCH) {
            // Charge: hold beside the owner and lock the aim.
            Vec3 flat = flat(o.getLookAngle());
            Vec3 right = new Vec3(-flat.z, 0, flat.x);
            glide(o.getEyePosition().add(right.scale(1.4)).add(0, 1.6, 0), 1.2, 0.4);
            Vec3 aim = goal.subtract(position());
            if (aim.lengthSqr() > 1.0E-4) {
                setDir(dir().lerp(aim.normalize(), 0.4));
            }
            // The launch sounds play on the last charge tick, one tick before flight.
            if (age == TRUE_LAUNCH - 1) {
                play(SoundEvents.TRIDENT_RETURN, 2.0F, 0.5F);
                play(SoundEvents.BEACON_POWER_SELECT, 1.6F, 1.4F);
            }
            return;
        }

        Vec3 want = goal.subtract(pos);
        double dist = want.length();
        Vec3 d = dir();
        if (dist > 0.001) {
            // cfg.spearHoming is the share of the turn toward the goal taken each tick. 0 flies
            // straight and 1 points straight at it.
            d = d.lerp(want.scale(1.0 / dist), cfg.spearHoming).normalize();
        }
        // The step never overshoots the goal and never drops below 0.2. With spearSpeed 3 and dist
        // 1.5 it moves 1.5; with dist 0.1 it moves 0.2.
        double step = Math.min(cfg.spearSpeed, Math.max(0.2, dist));
        Vec3 next = pos.add(d.scale(step));
        // Shatter on any wall in the flight line.
        var wall = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // A wall cuts the step short at the hit point, and the shatter check below then fires on
        // that point.
        if (wall.getType() != HitResult.Type.MISS) {
            next = wall.getLocation();
        }
        // Sweep for any body clipped on the way.
        AABB sweep = new AABB(pos, next).inflate(1.2);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> strikeable(o, e))) {
            AABB box = victim.getBoundingBox().inflate(0.9);
            // Victim boxes are grown by 0.9, so near misses along the segment still count. The
            // first victim found stops the flight and bursts at its centre.
            if (box.contains(next) || box.clip(pos, next).isPresent()) {
                hit(o, victim, TensuraDamageTypes.SPEAR, (float) cfg.spearDamage * power);
                setDir(d);
                crossBurst(level, o, victim.getBoundingBox().getCenter(), d, now);
                return;
            }
        }
        setPos(next.x, next.y, next.z);
        setDir(d);
        flight++;
        // Shatter when it lands or exhausts its flight.
        if (wall.getType() != HitResult.Type.MISS || dist <= cfg.spearSpeed || flight > cfg.spearFlight) {
            crossBurst(level, o, next, d, now);
        }
    }

    /** Spear shatters into a cross: damage, knockback and carved blocks at the impact. */
    private void crossBurst(ServerLevel level, LivingEntity o, Vec3 at, Vec3 d, int now) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        // ARM 1 switches tickTrueSpear to the hold phase, and ACTION starts the CROSS_TICKS
        // countdown.
        this.entityData.set(ARM, 1);
        this.entityData.set(ACTION, now);
        setPoint(at);
        setPos(at.x, at.y, at.z);
        double r = cfg.crossRadius;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r), e -> strikeable(o, e))) {
            double dist = victim.getBoundingBox().getCenter().distanceTo(at);
            // Bodies count up to radius plus their width, beyond the exact sphere.
            if (dist <= r + victim.getBbWidth()) {
                // Falloff runs from 1 at the centre to 0.5 at the radius and clamps there. With r
                // 4 and a victim 2 away, damage is 75%.
                float falloff = (float) (1.0 - 0.5 * Mth.clamp(dist / r, 0.0, 1.0));
                hit(o, victim, TensuraDamageTypes.LIGHT_ELEMENTAL,
                        (float) cfg.crossDamage * power * falloff);
                Vec3 away = victim.position().subtract(at);
                // A victim exactly at the impact point is pushed along the flight direction
                // instead of a zero vector.
                away = away.lengthSqr() < 1.0e-6 ? d : away.normalize();
                victim.setDeltaMovement(victim.getDeltaMovement().add(away.scale(1.2)).add(0, 0.4, 0));
                // hurtMarked makes the server resend the changed velocity to the victim's client.
                victim.hurtMarked = true;
            }
        }
        if (grief(level, cfg.crossBreaksBlocks)) {
            // Each arm reaches three quarters of the damage radius on either side of the impact.
            carveCross(level, at, d, r * 0.75);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0F, 0.7F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.6F, 1.4F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 2.0F, 0.5F);
    }

    /** Carves the two cross arms, perpendicular to the flight axis, into blocks. */
    private void carveCross(ServerLevel level, Vec3 at, Vec3 normal, double length) {
        // Builds an orthonormal frame around the flight axis. v is world up with its flight-axis
        // part removed, and u is perpendicular to both.
        Vec3 n = normal.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : normal.normalize();
        Vec3 v = new Vec3(0, 1, 0).subtract(n.scale(n.y));
        // For a near-vertical flight the up projection vanishes, so world X is projected instead.
        if (v.lengthSqr() < 1.0e-4) {
            v = new Vec3(1, 0, 0).subtract(n.scale(n.x));
        }
        v = v.normalize();
        Vec3 u = n.cross(v).normalize();
        // Sample points overlap at 0.5 steps, so each block is checked once.
        Set<BlockPos> done = new HashSet<>();
        for (Vec3 arm : new Vec3[]{u, v}) {
            for (double k = -length; k <= length; k += 0.5) {
                for (double w = -1.0; w <= 1.0; w += 0.5) {
                    // Each arm is two blocks wide and runs from 1 block behind to 2.5 blocks ahead
                    // along the flight axis, so the cross cuts into what the spear struck.
                    for (double depth = -1.0; depth <= 2.5; depth += 0.5) {
                        Vec3 p = at.add(arm.scale(k)).add(arm == u ? v.scale(w) : u.scale(w)).add(n.scale(depth));
                        BlockPos pos = BlockPos.containing(p);
                        if (done.add(pos)) {
                            BlockState state = level.getBlockState(pos);
                            float hardness = state.getDestroySpeed(level, pos);
                            // Air, unbreakable blocks (negative hardness) and blocks of hardness
                            // 50 or more are left. destroyBlock with false drops nothing.
                            if (!state.isAir() && hardness >= 0 && hardness < 50.0F) {
                                level.destroyBlock(pos, false, this);
                            }
                        }
                    }
                }
            }
        }
    }

    /** True bumblebee: rides the prey and strikes once per interval, {@code COUNT} times. */
    private void tickTrueBee(ServerLevel level, LivingEntity o, int age, int now) {
        // COUNT is the number of strikes and FLOW the ticks between them. Both were floored at 1
        // when manifested.
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        int strikes = count();
        int interval = Math.max(1, (int) flow());
        Entity marked = level.getEntity(this.entityData.get(TARGET));
        LivingEntity prey = marked instanceof LivingEntity le && le.isAlive() ? le : null;
        // It re-acquires only when a target had been set. A bee that spawned on a bare aim point
        // keeps TARGET -1 and never looks for prey.
        if (prey == null && this.entityData.get(TARGET) >= 0) {
            prey = acquire(level, o, position(), 12.0);
            this.entityData.set(TARGET, prey != null ? prey.getId() : -1);
        }
        if (prey != null) {
            Vec3 c = prey.getBoundingBox().getCenter();
            // Glides 70% of the gap per tick, capped at 2 blocks, so it rides a moving target.
            // POINT follows for the renderer.
            glide(c, 2.0, 0.7);
            setPoint(c);
        }
        int k = age - BEE_OPEN;
        // Strikes land when k is a multiple of the interval. With BEE_OPEN 4, interval 3 and 5
        // strikes, they fall at ages 4, 7, 10, 13 and 16.
        if (k >= 0 && k % interval == 0 && k / interval < strikes) {
            int strike = k / interval;
            // ARM carries the strike index so the client can pick the matching strike.
            this.entityData.set(ARM, strike);
            this.entityData.set(ACTION, now);
            Vec3 c = position();
            // Reach is the prey's width with a floor of 1.6, and each victim adds half its own
            // width.
            double reach = prey != null ? Math.max(1.6, prey.getBbWidth()) : 1.6;
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(reach + 1.0), e -> strikeable(o, e))) {
                if (victim.getBoundingBox().getCenter().distanceTo(c) > reach + victim.getBbWidth() * 0.5) {
                    continue;
                }
                hit(o, victim, TensuraDamageTypes.SPEAR, (float) cfg.beeDamage * power);
                // Each strike shoves from its own direction.
                Vec3 shove = ChastiefolBarrage.beeDirection(getId(), strike).scale(-0.12);
                // The victim's current velocity is damped to 40% before the shove, pinning it in
                // place.
                victim.setDeltaMovement(victim.getDeltaMovement().scale(0.4).add(shove));
                victim.hurtMarked = true;
            }
            play(SoundEvents.TRIDENT_HIT, 1.2F, 1.2F + random.nextFloat() * 0.5F);
            if (strike % 3 == 0) {
                play(SoundEvents.BEE_LOOP_AGGRESSIVE, 1.6F, 1.6F);
            }
        }
        // Continuing the example, it dismisses at k = 15 + 6 = 21, age 25. Without prey it leaves
        // once k passes one interval.
        if (k >= strikes * interval + BEE_STRIKE_TICKS || (prey == null && k > interval)) {
            dismiss();
        }
    }

    /** The Tempest: a spinning blade ring around the wielder. */
    private void tickTempest(ServerLevel level, LivingEntity o, int age, int now) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        Vec3 c = o.position().add(0, o.getBbHeight() * 0.5, 0);
        // The ring stays centred on the owner's chest every tick, and fall damage is held off
        // while it spins.
        setPos(c.x, c.y, c.z);
        o.fallDistance = 0.0F;
        // COUNT is the lifetime here. The tempest dismisses at that age before any damage that
        // tick.
        if (age >= count()) {
            dismiss();
            return;
        }
        double r = scale();
        // ramp reaches 0.5 at age 4, so the first four ticks only spin up and play sound.
        float ramp = Mth.clamp(age / 8.0F, 0.0F, 1.0F);
        if (age % 6 == 0) {
            play(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.5F + 0.3F * ramp);
            play(SoundEvents.ELYTRA_FLYING, 0.6F, 1.6F);
        }
        if (ramp < 0.5F) {
            return;
        }
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r + 2.0, 4.0, r + 2.0), e -> strikeable(o, e))) {
            Vec3 to = victim.position().subtract(o.position());
            double horiz = Math.sqrt(to.x * to.x + to.z * to.z);
            // A vertical cylinder of radius r plus half the victim's width, reaching 4 blocks
            // above and below the chest height. recentlyHit then spaces repeat hits by
            // tempestHitInterval.
            if (horiz > r + victim.getBbWidth() * 0.5
                    || Math.abs(victim.getY() + victim.getBbHeight() * 0.5 - c.y) > 4.0
                    || recentlyHit(victim, now, Math.max(1, cfg.tempestHitInterval))) {
                continue;
            }
            hit(o, victim, TensuraDamageTypes.SPEAR, (float) cfg.tempestDamage * power);
            // Victims are flung outward plus 60% sideways along the spin, replacing their
            // velocity. A victim at the centre is flung along the owner's gaze.
            Vec3 out = horiz < 1.0e-3 ? flat(o.getLookAngle()) : new Vec3(to.x / horiz, 0, to.z / horiz);
            Vec3 tangent = new Vec3(-out.z, 0, out.x);
            victim.setDeltaMovement(out.scale(cfg.tempestKnockback)
                    .add(tangent.scale(cfg.tempestKnockback * 0.6)).add(0, 0.35, 0));
            victim.hurtMarked = true;
        }
        // Hostile projectiles inside the ring are destroyed.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                new AABB(c, c).inflate(r + 1.0))) {
            Entity shooter = projectile.getOwner();
            // Projectiles with no shooter, or a non-allied one, are discarded inside r + 1. Allied
            // shots pass.
            if ((shooter == null || !allied(o, shooter))
                    && projectile.position().distanceToSqr(c) < (r + 1.0) * (r + 1.0)) {
                projectile.discard();
            }
        }
    }

    /** Age at which the judgement crystal lands. */
    public static int judgementImpact(int charge) {
        // With a charge of 40 the crystal lands at age 40 + 12 + 6 = 58.
        return charge + JUDGEMENT_HOLD + JUDGEMENT_FALL;
    }

    /**
     * Sabaki: the crystal charges, holds over the victim, then falls - one
     * detonation of light at the impact point.
     */
    private void tickJudgement(ServerLevel level, LivingEntity o, int age, int now) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        int charge = count();
        int impact = judgementImpact(charge);
        // The strike point follows the victim until the crystal falls.
        if (age < charge + JUDGEMENT_HOLD && level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity prey
                && prey.isAlive() && prey.level() == level) {
            Vec3 feet = prey.position();
            glide(new Vec3(feet.x, groundAt(level, feet, 12.0), feet.z), 0.5, 0.3);
        }
        if (age == 1) {
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, 3.0F, 0.5F);
        }
        if (age == charge) { // charge complete
            play(SoundEvents.BEACON_ACTIVATE, 3.0F, 0.6F);
            play(SoundEvents.TRIDENT_RETURN, 3.0F, 0.4F);
        }
        if (age == charge + JUDGEMENT_HOLD) { // the crystal falls
            play(SoundEvents.WARDEN_SONIC_BOOM, 2.0F, 0.6F);
        }
        if (age == impact) {
            Vec3 at = position();
            double r = flow();
            // Distances are measured from the victim's feet to the ground point, in a box r wide
            // and r * 0.6 + 2 tall.
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(r, r * 0.6 + 2.0, r), e -> strikeable(o, e))) {
                double dist = victim.position().distanceTo(at);     // ground-level, not chest-level
                if (dist > r + victim.getBbWidth() * 0.5) {
                    continue;
                }
                // Damage and knockback fall from 100% at the centre to 40% at the edge. At half
                // radius both are 70%.
                float falloff = (float) (1.0 - 0.6 * Mth.clamp(dist / r, 0.0, 1.0));
                hit(o, victim, TensuraDamageTypes.LIGHT_ELEMENTAL,
                        (float) cfg.judgementDamage * power * falloff);
                Vec3 away = flat(victim.position().subtract(at));
                victim.setDeltaMovement(victim.getDeltaMovement().add(away.scale(1.4 * falloff))
                        .add(0, 0.9 * falloff, 0));
                victim.hurtMarked = true;
            }
            // The crater needs only a positive judgementCrater and the skill-grief gamerule.
            if (cfg.judgementCrater > 0 && grief(level, true)) {
                carve(level, at, cfg.judgementCrater);
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.5F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS, 3.0F, 0.4F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2F, 0.6F);
        }
        // The crystal stands JUDGEMENT_LINGER ticks after impact before the dissolve.
        if (age >= impact + JUDGEMENT_LINGER) {
            dismiss();
        }
    }

    /**
     * True guardian: walks beside the wielder or toward the nearest threat,
     * punching in reach and slamming the ground when its slam cooldown is ready.
     */
    private void tickTrueGuardian(ServerLevel level, LivingEntity o, int age, int now) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        // Ends on lifetime or spent durability, which hurt() reduces.
        if (age > cfg.guardianDuration || durability <= 0) {
            dismiss();
            return;
        }
        double reach = cfg.guardianReach;
        LivingEntity threat = acquire(level, o, o.position(), cfg.guardianRange);
        Vec3 pos = position();
        Vec3 ownerFlat = flat(o.getLookAngle());
        // 1600 is 40 blocks squared. Past that it teleports to 2 blocks behind the owner, offset
        // right, and skips this tick's actions.
        if (pos.distanceToSqr(o.position()) > 1600.0) {
            // Too far behind: snap back beside the owner.
            Vec3 back = o.position().add(ownerFlat.scale(-2.0))
                    .add(new Vec3(-ownerFlat.z, 0, ownerFlat.x).scale(scale() * 0.45));
            setPos(back.x, groundAt(level, back, 8.0), back.z);
            return;
        }
        Vec3 want;
        if (threat != null) {
            Vec3 toward = flat(threat.position().subtract(pos));
            double dist = Math.sqrt(threat.position().subtract(pos).horizontalDistanceSqr());
            // Beyond 0.75 of reach it heads for a spot 0.65 reach short of the threat; inside it
            // stays put. With reach 6 it stops closing at 4.5 and aims for 3.9 away.
            want = dist > reach * 0.75 ? threat.position().subtract(toward.scale(reach * 0.65)) : pos;
            setDir(flat(dir().lerp(toward, 0.3)));
        } else {
            Vec3 right = new Vec3(-ownerFlat.z, 0, ownerFlat.x);
            want = o.position().add(ownerFlat.scale(1.5)).add(right.scale(scale() * 0.45 + 1.0));
            setDir(flat(dir().lerp(ownerFlat, 0.15)));
        }
        Vec3 move = new Vec3(want.x - pos.x, 0, want.z - pos.z);
        double len = move.length();
        double speed = 0.42;
        // Horizontal movement is capped at 0.42 blocks per tick. The height eases halfway to the
        // ground each tick.
        Vec3 step = len > speed ? move.scale(speed / len) : move;
        Vec3 next = pos.add(step);
        double ground = groundAt(level, next, 6.0);
        setPos(next.x, Mth.lerp(0.5, pos.y, ground), next.z);
        entityData.set(FLOW, Mth.clamp(durability / Math.max(1.0F, maxDurability), 0.0F, 1.0F));
        if (age % 14 == 0 && len > 0.3) {
            play(SoundEvents.RAVAGER_STEP, 1.6F, 0.6F);
        }

        // The slam lands SLAM_HIT ticks after it starts, 0.55 of reach in front, in a disc of
        // guardianSlamRadius that reaches 3 blocks up and down.
        if (slamAt == now) {
            Vec3 at = position().add(dir().scale(reach * 0.55));
            double r = cfg.guardianSlamRadius;
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(r, 3.0, r), e -> strikeable(o, e))) {
                if (victim.position().distanceTo(at) <= r + victim.getBbWidth() * 0.5) {
                    hit(o, victim, DamageTypes.MOB_ATTACK, (float) cfg.guardianSlamDamage * power);
                    victim.setDeltaMovement(victim.getDeltaMovement()
                            .add(flat(victim.position().subtract(at)).scale(0.8)).add(0, 1.0, 0));
                    victim.hurtMarked = true;
                }
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 2.4F, 0.5F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.6F, 0.4F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.MOSS_BREAK, SoundSource.PLAYERS, 2.0F, 0.5F);
        }
        // The punch queued five ticks earlier lands only if the target is still alive, strikeable
        // and within reach + 2 of the guardian's centre.
        if (punchAt == now && level.getEntity(punchTarget) instanceof LivingEntity victim && victim.isAlive()
                && strikeable(o, victim) && victim.distanceToSqr(guardianCenter()) < (reach + 2.0) * (reach + 2.0)) {
            hit(o, victim, DamageTypes.MOB_ATTACK, (float) cfg.guardianDamage * power);
            victim.setDeltaMovement(victim.getDeltaMovement().add(dir().scale(1.8)).add(0, 0.5, 0));
            victim.hurtMarked = true;
            play(SoundEvents.IRON_GOLEM_ATTACK, 2.0F, 0.5F);
            play(SoundEvents.MOSS_BREAK, 1.6F, 0.6F);
        }

        // After a slam the guardian is busy for SLAM_TICKS; after a punch or spawn, for 10 ticks.
        boolean busy = now - this.entityData.get(ACTION)
                < (this.entityData.get(ARM) == SLAM_ARM ? SLAM_TICKS : 10);
        if (threat != null && !busy) {
            double gap = threat.distanceTo(this) - threat.getBbWidth() * 0.5;
            // A ready slam wins over a punch. The return skips punching on the tick the slam
            // starts.
            if (now >= slamReady && gap < reach * 1.2) {
                entityData.set(ARM, SLAM_ARM);
                entityData.set(ACTION, now);
                slamAt = now + SLAM_HIT;
                // The next slam waits at least the full slam animation, or guardianSlamInterval
                // when that is longer.
                slamReady = now + Math.max(SLAM_TICKS, cfg.guardianSlamInterval);
                play(SoundEvents.RAVAGER_ROAR, 1.4F, 1.4F);
                return;
            }
            if (gap < reach && now - this.entityData.get(ACTION) >= cfg.guardianPunchInterval) {
                // ARM alternates 0 and 1 to swap punching arms. Coming out of the slam pose, (6 +
                // 1) % 2 gives 1.
                entityData.set(ARM, (this.entityData.get(ARM) + 1) % 2);
                entityData.set(ACTION, now);
                punchAt = now + 5;
                punchTarget = threat.getId();
            }
        }
    }

    // ---- true sunflower: charge, then a timed seed barrage ----

    /** The committed seed layout - lazily built once its count is known. */
    public ChastiefolBarrage.Seed[] seeds() {
        // The layout is built from the entity id, COUNT, FLOW and the packet's barrage length, so
        // both sides build the same seeds. It is rebuilt if COUNT changes.
        if (seeds == null || seeds.length != count()) {
            CompoundTag p = packet();
            seeds = ChastiefolBarrage.seeds(getId(), count(), flow(), Math.max(1, p.getInt("Barrage")));
        }
        return seeds;
    }

    /** Age at which the seed barrage begins: after the bloom and the charge. */
    public int seedStart() {
        // Seeds start after the 60-tick bloom plus the charge. A 40-tick charge starts the barrage
        // at age 100.
        return 60 + Math.max(1, packet().getInt("Charge"));
    }

    /**
     * True Sunflower: the plant takes root, charges, then launches its seeds
     * at the focus point; each seed bursts where it lands.
     */
    private void tickTrueSunflower(ServerLevel level, LivingEntity o, int age, int now) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        int start = seedStart();
        int barrage = Math.max(1, packet().getInt("Barrage"));
        // Lasts through the last launch, its SEED_FLIGHT and 14 more ticks. With start 100 and
        // barrage 40 it dismisses at age 184.
        if (age >= start + barrage + SEED_FLIGHT + 14) {
            dismiss();
            return;
        }
        if (age == 40) { // the bloom takes root
            play(SoundEvents.BIG_DRIPLEAF_TILT_UP, 3.0F, 0.4F);
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.5F, 0.6F);
        }
        if (age == 60) {
            play(SoundEvents.BEACON_POWER_SELECT, 3.0F, 0.6F);
        }
        // Just before the barrage, re-centre the focus on the nearest foe.
        if (age == start - 1) {
            LivingEntity focus = acquire(level, o, point(), cfg.sunflowerArea * 1.5);
            if (focus != null) {
                Vec3 feet = focus.position();
                setPoint(new Vec3(feet.x, groundAt(level, feet, 16.0), feet.z));
            }
        }
        // The crown turns to face the focal point.
        Vec3 face = point().subtract(position());
        // The crown turns 20% of the way toward the focus each tick, on the level plane only.
        setDir(flat(dir().lerp(flat(face), 0.2)));
        if (age < start) {
            return;
        }
        ChastiefolBarrage.Seed[] layout = seeds();
        Vec3 focus = point();
        boolean breaks = grief(level, cfg.sunflowerBreaksBlocks);
        double r = cfg.sunflowerSeedRadius;
        for (int i = 0; i < layout.length; i++) {
            int launch = start + layout[i].launch();
            // Launch sound on every seventh seed. Damage waits until the seed lands SEED_FLIGHT
            // ticks later.
            if (age == launch && i % 7 == 0) {
                play(SoundEvents.BLAZE_SHOOT, 1.4F, 1.6F + random.nextFloat() * 0.3F);
            }
            if (age == launch + SEED_FLIGHT) {
                Vec3 at = focus.add(layout[i].impact());
                for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(r, 3.0, r), e -> strikeable(o, e))) {
                    // Seed hits allow the victim's half width plus one extra block beyond the seed
                    // radius.
                    if (victim.getBoundingBox().getCenter().distanceTo(at) <= r + victim.getBbWidth() * 0.5 + 1.0) {
                        hit(o, victim, TensuraDamageTypes.LIGHT_ELEMENTAL,
                                (float) cfg.sunflowerSeedDamage * power);
                    }
                }
                if (breaks) {
                    carve(level, at, 1.3);
                }
                if (i % 9 == 0) {
                    level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.PLAYERS, 1.2F, 1.5F);
                }
            }
        }
    }

    // ---- true increase: kunai volleys ----

    /** Hovers behind the owner and fires kunai volleys at an interval. */
    private void tickTrueIncrease(ServerLevel level, LivingEntity o, int age, int now) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        Vec3 flat = flat(o.getLookAngle());
        // Hovers one block above and 1.2 behind the owner's eyes, gliding half the gap per tick
        // with a 2-block cap.
        glide(o.getEyePosition().add(0, 1.0, 0).subtract(flat.scale(1.2)), 2.0, 0.5);
        setDir(flat);
        int volleysWanted = Math.max(1, cfg.increaseVolleys);
        int interval = Math.max(2, cfg.increaseInterval);
        // Volleys fire at TRUE_LAUNCH and then every interval. With interval 14 and 3 volleys they
        // fire at ages 10, 24 and 38.
        if (age >= TRUE_LAUNCH && shots < volleysWanted && (age - TRUE_LAUNCH) % interval == 0) {
            fireVolley(level, o, cfg, now);
        }
        double speed = flow();
        for (Volley volley : volleys) {
            int t = now - volley.tick();
            if (t < 0 || t > KUNAI_LIFE) {
                continue;
            }
            for (int j = 0; j < volley.starts().length; j++) {
                // Each kunai covers speed blocks per tick along its direction, and this tick's
                // segment is clipped at its wall stop. A kunai already past its stop is skipped.
                double nearDist = speed * t;
                double farDist = Math.min(speed * (t + 1), volley.stops()[j]);
                if (nearDist >= volley.stops()[j]) {
                    continue;
                }
                // This tick's segment of the kunai's flight.
                Vec3 a = volley.starts()[j].add(volley.dirs()[j].scale(nearDist));
                Vec3 b = volley.starts()[j].add(volley.dirs()[j].scale(farDist));
                for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(a, b).inflate(1.0), e -> strikeable(o, e))) {
                    AABB box = victim.getBoundingBox().inflate(0.7);
                    if (!box.contains(b) && box.clip(a, b).isEmpty()) {
                        continue;
                    }
                    // Each kunai hits each victim once.
                    long key = ((long) (volley.index() * 64 + j) << 32) | (victim.getId() & 0xFFFFFFFFL);
                    if (!kunaiHits.add(key)) {
                        continue;
                    }
                    hit(o, victim, TensuraDamageTypes.SPEAR, (float) cfg.increaseDamage * power);
                    victim.setDeltaMovement(victim.getDeltaMovement().add(volley.dirs()[j].scale(0.3)));
                    victim.hurtMarked = true;
                }
                // A stop short of the full range means the kunai hit a wall. Every third such
                // kunai plays a ground-hit sound on its final segment.
                if (farDist >= volley.stops()[j] && volley.stops()[j] < cfg.increaseRange - 0.5 && j % 3 == 0) {
                    level.playSound(null, b.x, b.y, b.z, SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS,
                            1.0F, 1.2F);
                }
            }
        }
        // Dismisses once every volley has fired and the newest one is more than KUNAI_LIFE ticks
        // old.
        if (shots >= volleysWanted
                && now - (volleys.isEmpty() ? 0 : volleys.get(volleys.size() - 1).tick()) > KUNAI_LIFE) {
            dismiss();
        }
    }

    /** Queues one volley and syncs its snapshot to clients through the packet. */
    private void fireVolley(ServerLevel level, LivingEntity o, NightmareUltSkillConfig.ChastiefolTrueForm cfg, int now) {
        LivingEntity aimed = aimedEntity(o, cfg.increaseRange);
        Vec3 target = aimed != null ? aimed.getBoundingBox().getCenter() : aimPoint(o, cfg.increaseRange);
        CompoundTag tag = new CompoundTag();
        tag.putInt("I", shots);
        tag.putInt("T", now);
        Vec3 origin = position();
        Vec3 facing = dir();
        tag.putDouble("OX", origin.x);
        tag.putDouble("OY", origin.y);
        tag.putDouble("OZ", origin.z);
        tag.putDouble("FX", facing.x);
        tag.putDouble("FZ", facing.z);
        tag.putDouble("PX", target.x);
        tag.putDouble("PY", target.y);
        tag.putDouble("PZ", target.z);
        tag.putInt("N", Math.max(1, cfg.increasePerVolley));
        tag.putDouble("R", cfg.increaseRange);
        // Writing PACKET syncs the snapshot. onSyncedDataUpdated on each client rebuilds the same
        // volley from it.
        this.entityData.set(PACKET, tag);
        // The server builds its volley from the same tag it sends, so server hits match the
        // flights clients draw.
        volleys.add(buildVolley(tag));
        shots++;
        play(SoundEvents.TRIDENT_RETURN, 2.0F, 1.2F);
        play(SoundEvents.ARROW_SHOOT, 1.6F, 0.6F);
        play(SoundEvents.BEACON_POWER_SELECT, 1.0F, 1.8F);
    }

    /** Resolves a volley snapshot into per-kunai starts, directions and wall stops. */
    private Volley buildVolley(CompoundTag tag) {
        int index = tag.getInt("I");
        int n = Math.max(1, tag.getInt("N"));
        double range = tag.getDouble("R");
        Vec3 origin = new Vec3(tag.getDouble("OX"), tag.getDouble("OY"), tag.getDouble("OZ"));
        // Facing is rebuilt flat from its X and Z, since the tag carries no Y.
        Vec3 facing = flat(new Vec3(tag.getDouble("FX"), 0, tag.getDouble("FZ")));
        Vec3 target = new Vec3(tag.getDouble("PX"), tag.getDouble("PY"), tag.getDouble("PZ"));
        int army = Math.max(1, count());
        double size = scale();
        Vec3[] starts = new Vec3[n];
        Vec3[] dirs = new Vec3[n];
        double[] stops = new double[n];
        for (int j = 0; j < n; j++) {
            // Slots rotate through the army across volleys. With 5 kunai and an army of 12, volley
            // 1's first kunai takes slot 5.
            int slot = Math.floorMod(index * n + j, army);
            starts[j] = origin.add(ChastiefolBarrage.kunaiSlot(slot, army, facing, size));
            // Each kunai aims at the target plus a spread from ChastiefolBarrage.kunaiSpread,
            // keyed by entity id and kunai number, so both sides agree.
            Vec3 aim = target.add(ChastiefolBarrage.kunaiSpread(getId(), index * n + j, 1.6)).subtract(starts[j]);
            dirs[j] = aim.lengthSqr() < 1.0E-6 ? facing : aim.normalize();
            Vec3 end = starts[j].add(dirs[j].scale(range));
            BlockHitResult wall = level().clip(new ClipContext(starts[j], end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            // Stops are decided once when the volley is built, from a block ray-cast over the full
            // range.
            stops[j] = wall.getType() == HitResult.Type.MISS ? range : wall.getLocation().distanceTo(starts[j]);
        }
        return new Volley(index, tag.getInt("T"), origin, facing, target, starts, dirs, stops);
    }

    // ---- yggdra cloth ----

    /** Rides the owner and keeps the cloth's attribute bonuses applied. */
    private void tickCloth(LivingEntity o, int age) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = trueCfg();
        // Tracks the owner's position, gaze and height every tick, even on the tick it expires.
        setPos(o.getX(), o.getY(), o.getZ());
        setDir(flat(o.getLookAngle()));
        entityData.set(SCALE, o.getBbHeight() / 1.8F);
        if (age > count()) {
            dismiss();
            return;
        }
        // The modifiers are re-applied each tick, and putModifier skips values that have not
        // changed.
        putModifier(o, Attributes.ARMOR, CLOTH_ARMOR, cfg.yggdraArmor);
        putModifier(o, Attributes.ARMOR_TOUGHNESS, CLOTH_TOUGHNESS, cfg.yggdraToughness);
        putModifier(o, Attributes.ATTACK_DAMAGE, CLOTH_ATTACK, cfg.yggdraAttack);
        putModifier(o, Attributes.ENTITY_INTERACTION_RANGE, CLOTH_REACH, cfg.yggdraReach);
    }

    // ============================= I. PILLOW ================================

    /**
     * Pillow: regenerates a rider, guards the owner while sneaking, and
     * catches a falling owner.
     */
    private void tickPillow(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, int age, int now) {
        // A duration of 0 or less means no time limit.
        if (cfg.pillowDuration > 0 && age > cfg.pillowDuration) {
            dismiss();
            return;
        }
        // Any live pillow cancels the owner's fall damage, whether ridden, guarding or idle.
        o.fallDistance = 0.0F;
        Vec3 flat = flat(o.getLookAngle());
        if (isVehicle()) {
            this.entityData.set(FLOW, 0.0F);
            setDir(flat);
            // Regeneration lasts 60 ticks and is refreshed every 40, so it never lapses while
            // ridden. It goes to the owner, the only player interact() lets mount.
            if (age % 40 == 0) {
                o.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, false, false, true));
            }
            return;
        }
        boolean guard = o.isShiftKeyDown();
        // Guard blends toward 1 while sneaking and back toward 0 otherwise, moving 0.2 per tick.
        this.entityData.set(FLOW, Mth.approach(this.entityData.get(FLOW), guard ? 1.0F : 0.0F, 0.2F));
        if (guard) {
            // Stand between the owner and the nearest threat.
            LivingEntity threat = acquire(level, o, o.position(), 12.0);
            // Faces the nearest threat within 12 blocks, else the owner's gaze, and stands 1.3
            // blocks out that way.
            Vec3 face = flat(threat != null ? threat.position().subtract(o.position()) : o.getLookAngle());
            glide(o.position().add(face.scale(1.3)).add(0, 0.1, 0), 2.5, 0.6);
            setDir(face);
            cushionProjectiles(level, o, now);
            return;
        }
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        boolean flying = o instanceof Player player && player.getAbilities().flying;
        // Counts as falling only when off the ground, not creative-flying and not in water.
        boolean airborne = !o.onGround() && !flying && !o.isInWater();
        // Slip under a falling owner; otherwise float at their side.
        Vec3 home = airborne ? o.position().add(0, -0.55, 0)
                : o.position().add(right.scale(1.1)).add(0, 0.6 + 0.08 * Math.sin(age * 0.1), 0);
        glide(home, airborne ? 2.0 : 0.8, airborne ? 0.7 : 0.25);
        setDir(flat);
        // Slow falling lasts 12 ticks and is refreshed every 5 while the owner is airborne.
        if (airborne && age % 5 == 0) {
            o.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 12, 0, false, false, true));
        }
    }

    /** Client-side steering from the rider's movement input. */
    private void steer(Player rider) {
        Vec3 look = rider.getLookAngle();
        Vec3 flat = flat(look);
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        // zza is forward input and xxa sideways input with positive meaning left, so right is
        // scaled by its negative. Forward follows the full look, letting the rider climb or dive.
        Vec3 input = look.scale(rider.zza).add(right.scale(-rider.xxa));
        boolean moving = input.lengthSqr() > 1.0E-4;
        Vec3 want = moving ? input.normalize().scale(ChastiefolConfig.get().pillowSpeed) : Vec3.ZERO;
        // Velocity eases 18% toward the wanted speed while input is held and 12% toward zero when
        // released.
        Vec3 velocity = getDeltaMovement().lerp(want, moving ? 0.18 : 0.12);
        setDeltaMovement(velocity);
        move(MoverType.SELF, velocity);
        setYRot(rider.getYRot());
    }

    /** Destroys non-allied projectiles passing through the guarding pillow. */
    private void cushionProjectiles(ServerLevel level, LivingEntity o, int now) {
        Vec3 center = position().add(0, 1.0, 0);
        // The shield is a 2.6-block cube one block above the pillow's base. Projectiles are
        // searched three blocks further out.
        AABB shield = new AABB(center, center).inflate(1.3, 1.3, 1.3);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, shield.inflate(3.0))) {
            Entity shooter = projectile.getOwner();
            if (shooter != null && allied(o, shooter)) {
                continue;
            }
            Vec3 at = projectile.position();
            Vec3 next = at.add(projectile.getDeltaMovement());
            // A projectile is caught if it is inside now, will be inside next tick, or its path
            // crosses the box.
            if (!shield.contains(at) && !shield.contains(next) && shield.clip(at, next).isEmpty()) {
                continue;
            }
            projectile.discard();
            this.entityData.set(ACTION, now);
            play(SoundEvents.WOOL_HIT, 1.4F, 0.7F);
            play(SoundEvents.MOSS_HIT, 1.2F, 0.9F);
        }
    }

    /** Damage the guarding pillow absorbs from a hit coming from the front. */
    public float cushion(DamageSource source, float amount) {
        // Returns the amount to absorb, not the damage left over. 0 means no cushioning.
        LivingEntity o = owner;
        if (o == null || !cushioning() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return 0.0F;
        }
        Vec3 from = source.getSourcePosition();
        // Only hits from in front count: the source must lie within about 84 degrees of the
        // pillow's facing, where the dot product is at least 0.1. A source with no position is not
        // cushioned.
        if (from == null || flat(from.subtract(o.position())).dot(dir()) < 0.1) {
            return 0.0F;
        }
        this.entityData.set(ACTION, (int) level().getGameTime());
        play(SoundEvents.WOOL_HIT, 1.4F, 0.6F);
        // With pillowGuardReduction 0.6, a 10-damage hit absorbs 6. The value is clamped to 0..1.
        return (float) (amount * Mth.clamp(ChastiefolConfig.get().pillowGuardReduction, 0.0, 1.0));
    }

    // ======================== SPEAR & FOSSILIZATION =========================

    /**
     * Thrown spear: winds up beside the owner, homes on its target, then
     * returns. Fossilization lodges in the first victim instead.
     */
    private void tickSpear(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, int age, int now, boolean fossil) {
        if (lodgeUntil >= 0) {
            Entity stuck = level.getEntity(this.entityData.get(TARGET));
            if (stuck instanceof LivingEntity victim && victim.isAlive() && now < lodgeUntil) {
                // Pinned back along its direction by 0.42 of its length, so the shaft sticks out
                // of the victim rather than sitting at its centre.
                Vec3 at = victim.getBoundingBox().getCenter().subtract(dir().scale(scale() * 0.42));
                setPos(at.x, at.y, at.z);
                return;
            }
            // The lodge ends when the victim dies or leaves, or the timer runs out.
            dismiss();
            return;
        }
        Vec3 pos = position();
        // Winds up for LAUNCH_TICKS 0.8 right and 0.5 above the owner's eyes, turning halfway
        // toward the goal each tick.
        if (age < LAUNCH_TICKS) {
            Vec3 flat = flat(o.getLookAngle());
            Vec3 right = new Vec3(-flat.z, 0, flat.x);
            glide(o.getEyePosition().add(right.scale(0.8)).add(0, 0.5, 0), 1.0, 0.5);
            Vec3 aim = goal(level, o, false).subtract(position());
            if (aim.lengthSqr() > 1.0E-4) {
                setDir(dir().lerp(aim.normalize(), 0.5));
            }
            return;
        }
        if (age == LAUNCH_TICKS) {
            play(SoundEvents.TRIDENT_RETURN, 1.5F, fossil ? 0.6F : 0.9F);
            play(SoundEvents.ARROW_SHOOT, 1.0F, 0.5F);
        }
        Vec3 goal = goal(level, o, returning);
        Vec3 want = goal.subtract(pos);
        double dist = want.length();
        Vec3 d = dir();
        if (dist > 0.001) {
            // The return turns 35% per tick, independent of cfg.spearHoming.
            d = d.lerp(want.scale(1.0 / dist), returning ? 0.35 : cfg.spearHoming).normalize();
        }
        // The return flight is 15% faster than the outbound throw.
        Vec3 next = pos.add(d.scale(cfg.spearSpeed * (returning ? 1.15 : 1.0)));
        // Walls are tested only outbound. On the way back the spear moves by setPos with collision
        // off, so it passes through blocks to the owner.
        if (!returning) {
            // A wall turns the spear back.
            BlockHitResult wall = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (wall.getType() != HitResult.Type.MISS) {
                next = wall.getLocation();
                returning = true;
                play(SoundEvents.TRIDENT_HIT_GROUND, 1.2F, 0.8F);
            }
        }
        strikeAlong(level, o, cfg, pos, next, d, now, fossil, (float) cfg.spearDamage * power, HIT_COOLDOWN);
        // strikeAlong may have lodged a fossil spear. The lodge then owns its position and flight
        // stops here.
        if (lodgeUntil >= 0) {
            return;
        }
        setPos(next.x, next.y, next.z);
        setDir(d);
        flight++;
        if (!returning) {
            // Within 1.6 blocks of the goal counts as passing it, as does striking the marked
            // target in strikeAlong.
            if (passed < 0 && dist < 1.6) {
                passed = flight;
            }
            // && binds tighter than ||. The spear turns back six ticks after passing, or once
            // flight exceeds cfg.spearFlight.
            if (passed >= 0 && flight - passed > 6 || flight > cfg.spearFlight) {
                returning = true;
            }
        } else if (dist < 1.8 || flight > cfg.spearFlight * 3) {
            dismiss();
        }
    }

    /** Where the spear is heading: back to the owner, or the target, or the aim point. */
    private Vec3 goal(ServerLevel level, LivingEntity o, boolean home) {
        if (home) {
            // Home is 0.3 below the owner's eyes, about chest height.
            return o.getEyePosition().subtract(0, 0.3, 0);
        }
        if (level.getEntity(this.entityData.get(TARGET)) instanceof LivingEntity living
                && living.isAlive()) {
            return living.getBoundingBox().getCenter();
        }
        return point();
    }

    /** Damages everything along the segment {@code from}-{@code to}. */
    private void strikeAlong(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, Vec3 from, Vec3 to, Vec3 d,
                             int now, boolean fossil, float damage, int cooldown) {
        // Candidates come from the segment box grown by 0.8. Each victim's box is grown by 0.6 for
        // the hit test.
        double reach = 0.8;
        AABB sweep = new AABB(from, to).inflate(reach);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> strikeable(o, e))) {
            AABB box = victim.getBoundingBox().inflate(reach * 0.75);
            // The cooldown check runs only for bodies on the segment, since || stops early. A miss
            // therefore does not record a hit time.
            if (!box.contains(to) && box.clip(from, to).isEmpty() || recentlyHit(victim, now, cooldown)) {
                continue;
            }
            // Fossil damage uses fossilDamage instead of the passed damage. The return stops at
            // the first victim so only one is lodged in.
            if (fossil) {
                // Petrify and lodge in the first victim.
                hit(o, victim, TensuraDamageTypes.SPEAR, (float) cfg.fossilDamage * power);
                victim.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION),
                        cfg.fossilSeconds * 20, 0, false, true, true), o);
                this.entityData.set(TARGET, victim.getId());
                this.entityData.set(ACTION, now);
                this.entityData.set(ARM, 1);
                lodgeUntil = now + cfg.fossilLodgeTicks;
                setDir(d);
                play(SoundEvents.STONE_BREAK, 1.6F, 0.6F);
                play(SoundEvents.BASALT_PLACE, 1.6F, 0.5F);
                return;
            }
            hit(o, victim, TensuraDamageTypes.SPEAR, damage);
            victim.setDeltaMovement(victim.getDeltaMovement().add(d.scale(0.6)).add(0, 0.15, 0));
            victim.hurtMarked = true;
            // Higher pitch for the bee's short cooldown, lower for the spear.
            play(SoundEvents.TRIDENT_HIT, 1.4F, cooldown < 10 ? 1.3F : 0.8F);
            // Striking the marked target starts the six-tick countdown to the spear's return.
            if (victim.getId() == this.entityData.get(TARGET) && passed < 0) {
                passed = flight;
            }
        }
    }

    // ============================= BUMBLEBEE ================================

    /**
     * Bumblebee: passes through the prey again and again, veering out after
     * each pass, then returns to the owner.
     */
    private void tickBumblebee(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, int age, int now) {
        Vec3 pos = position();
        if (age < LAUNCH_TICKS) {
            Vec3 flat = flat(o.getLookAngle());
            Vec3 right = new Vec3(-flat.z, 0, flat.x);
            glide(o.getEyePosition().add(right.scale(0.8)).add(0, 0.5, 0), 1.0, 0.5);
            Vec3 aim = beeCenter.subtract(position());
            if (aim.lengthSqr() > 1.0E-4) {
                setDir(dir().lerp(aim.normalize(), 0.5));
            }
            return;
        }
        if (age == LAUNCH_TICKS) {
            play(SoundEvents.TRIDENT_RETURN, 1.5F, 1.4F);
            play(SoundEvents.BEE_LOOP_AGGRESSIVE, 1.5F, 1.6F);
        }
        double speed = cfg.beeSpeed;
        if (!returning) {
            int targetId = this.entityData.get(TARGET);
            LivingEntity prey = level.getEntity(targetId) instanceof LivingEntity living && living.isAlive()
                    ? living : null;
            // A lost prey is replaced by the best foe within 12 blocks of the last centre. With
            // none, the bee turns home.
            if (prey == null && targetId >= 0) {
                prey = acquire(level, o, beeCenter, 12.0);
                this.entityData.set(TARGET, prey != null ? prey.getId() : -1);
                if (prey == null) {
                    returning = true;
                }
            }
            if (prey != null) {
                beeCenter = prey.getBoundingBox().getCenter();
                setPoint(beeCenter);
            }
        }
        Vec3 goal;
        if (returning) {
            goal = o.getEyePosition().subtract(0, 0.3, 0);
        } else if (beeInbound) {
            goal = beeCenter;
            // Coming within 1.1 steps of the centre ends the inbound leg. The exit then veers 25
            // to 60 degrees from the current heading, out to beeRadius.
            if (pos.distanceTo(beeCenter) <= speed * 1.1) {
                beeInbound = false;
                this.entityData.set(ACTION, now);
                beeExit = veer(dir(), Math.toRadians(25.0 + random.nextDouble() * 35.0));
                goal = beeCenter.add(beeExit.scale(cfg.beeRadius));
            }
        } else {
            goal = beeCenter.add(beeExit.scale(cfg.beeRadius));
            if (pos.distanceTo(goal) <= speed * 1.1) {
                beePass++;
                play(SoundEvents.BEE_LOOP_AGGRESSIVE, 1.2F, 1.4F + random.nextFloat() * 0.4F);
                play(SoundEvents.ARROW_SHOOT, 0.8F, 1.7F);
                // Reaching the exit point counts a pass. After cfg.beeStrikes passes the bee heads
                // home; otherwise it dives back in.
                if (beePass >= cfg.beeStrikes) {
                    returning = true;
                    goal = o.getEyePosition().subtract(0, 0.3, 0);
                } else {
                    beeInbound = true;
                    goal = beeCenter;
                }
            }
        }
        Vec3 want = goal.subtract(pos);
        double dist = want.length();
        Vec3 d = dir();
        if (dist > 0.001) {
            // Turns 60% per tick toward the goal while attacking and 40% while returning.
            d = d.lerp(want.scale(1.0 / dist), returning ? 0.4 : 0.6).normalize();
        }
        Vec3 next = pos.add(d.scale(speed));
        if (!returning) {
            // Hits only on attacking legs, with a 3-tick per-victim cooldown so every pass can
            // land.
            strikeAlong(level, o, cfg, pos, next, d, now, false, (float) cfg.beeDamage * power, BEE_HIT_COOLDOWN);
        }
        setPos(next.x, next.y, next.z);
        setDir(d);
        flight++;
        // && binds first: it dismisses on arriving home within 2 blocks, or after 400 ticks of
        // flight in any state.
        if (returning && dist < 2.0 || flight > 400) {
            dismiss();
        }
    }

    /** Turns {@code travel} by {@code angle} around a random axis, avoiding steep dives. */
    private Vec3 veer(Vec3 travel, double angle) {
        // Crossing with a random vector gives an axis perpendicular to the travel direction. Two
        // fallbacks handle parallel picks.
        Vec3 axis = travel.cross(new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5,
                random.nextDouble() - 0.5));
        if (axis.lengthSqr() < 1.0E-6) {
            axis = travel.cross(new Vec3(0, 1, 0));
        }
        if (axis.lengthSqr() < 1.0E-6) {
            axis = new Vec3(1, 0, 0);
        }
        axis = axis.normalize();
        // Rotates the unit travel vector by the angle about the perpendicular axis: cos(angle)
        // times travel plus sin(angle) times the axis crossed with travel.
        Vec3 out = travel.scale(Math.cos(angle)).add(axis.cross(travel).scale(Math.sin(angle))).normalize();
        // An exit pointing down more than -0.35 in Y is mirrored upward at half strength, so the
        // bee does not dive into the ground.
        return out.y < -0.35 ? new Vec3(out.x, -out.y * 0.5, out.z).normalize() : out;
    }

    // ============================== GUARDIAN ================================

    /** Guardian: stands beside the owner, punches threats in reach, and holds grabbed foes. */
    private void tickGuardian(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, int age, int now) {
        if (age > cfg.guardianDuration || durability <= 0) {
            dismiss();
            return;
        }
        // While holding, the guardian keeps its spot, pins the victim at holdPoint and skips
        // punching. Holding ends when the victim dies, moves past 24 blocks (576 squared) or
        // holdUntil passes.
        if (holding()) {
            Entity grabbed = level.getEntity(this.entityData.get(TARGET));
            if (grabbed instanceof LivingEntity held
                    && held.isAlive() && now < holdUntil && held.distanceToSqr(this) <= 576.0) {
                Vec3 flat = flat(o.getLookAngle());
                Vec3 spot = guardianSpot(o.position(), flat, cfg);
                glide(new Vec3(spot.x, groundAt(level, spot, 6.0), spot.z), 0.5, 0.2);
                // The hold point is the victim's centre, so its feet go half its height lower.
                Vec3 dest = holdPoint().subtract(0, held.getBbHeight() * 0.5, 0);
                held.teleportTo(dest.x, dest.y, dest.z);
                held.setDeltaMovement(Vec3.ZERO);
                held.hurtMarked = true;
                held.fallDistance = 0.0F;
                // Slowness at amplifier 9 for 10 ticks, re-applied each tick.
                held.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 9, false, false, false));
                // Squeeze once a second.
                if ((now - this.entityData.get(ACTION)) % 20 == 19) {
                    hit(o, held, DamageTypes.MOB_ATTACK, (float) cfg.guardianHoldDamage * power);
                    play(SoundEvents.MOSS_HIT, 1.6F, 0.6F);
                }
                return;
            }
            // When the hold ends for any reason, the held entity is thrown forward and normal
            // guarding resumes this tick.
            release(true);
        }
        // Guards toward the best foe within 12 blocks of the owner, else along the owner's gaze.
        LivingEntity threat = acquire(level, o, o.position(), 12.0);
        Vec3 flat = flat(threat != null ? threat.position().subtract(o.position()) : o.getLookAngle());
        Vec3 spot = guardianSpot(o.position(), flat, cfg);
        glide(new Vec3(spot.x, groundAt(level, spot, 6.0), spot.z), 0.5, 0.2);
        Vec3 facing = threat != null ? flat(threat.position().subtract(position())) : flat;
        setDir(flat(dir().lerp(facing, 0.25)));
        if (punchAt == now) {
            // A queued punch lands up to 1.5 blocks beyond guardianReach, measured from the
            // guardian's centre.
            double reach = cfg.guardianReach + 1.5;
            if (level.getEntity(punchTarget) instanceof LivingEntity victim && victim.isAlive()
                    && strikeable(o, victim) && victim.distanceToSqr(guardianCenter()) < reach * reach) {
                hit(o, victim, DamageTypes.MOB_ATTACK, (float) cfg.guardianDamage * power);
                victim.setDeltaMovement(victim.getDeltaMovement().add(flat.scale(1.5)).add(0, 0.45, 0));
                victim.hurtMarked = true;
                play(SoundEvents.IRON_GOLEM_ATTACK, 1.6F, 0.6F);
                play(SoundEvents.MOSS_BREAK, 1.6F, 0.6F);
            }
        }
        if (threat != null && now - this.entityData.get(ACTION) >= cfg.guardianPunchInterval
                && threat.distanceToSqr(guardianCenter()) < cfg.guardianReach * cfg.guardianReach) {
            this.entityData.set(ACTION, now);
            // ARM cycles 0 to 3 to vary the punch. Coming out of a parry, (4 + 1) % 4 gives 1.
            this.entityData.set(ARM, (this.entityData.get(ARM) + 1) % 4);
            punchAt = now + 5;
            punchTarget = threat.getId();
        }
    }

    /**
     * Offset from the owner by guardianDistance along flat and guardianSide to its right.
     */
    private static Vec3 guardianSpot(Vec3 owner, Vec3 flat, ChastiefolConfig cfg) {
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        return owner.add(flat.scale(cfg.guardianDistance)).add(right.scale(cfg.guardianSide));
    }

    /**
     * Reach checks are measured from half the guardian's height above its base.
     */
    private Vec3 guardianCenter() {
        return position().add(0, scale() * 0.5, 0);
    }

    /** Where a grabbed entity is held, scaled with the guardian. */
    private Vec3 holdPoint() {
        // Scaled so a 4.65-tall guardian holds 2.25 up and 2.15 ahead. At height 9.3 the point is
        // 4.5 up and 4.3 ahead.
        double s = scale() / 4.65;
        return position().add(0, 2.25 * s, 0).add(dir().scale(2.15 * s));
    }

    public boolean holding() {
        return form() == ChastiefolForm.GUARDIAN && this.entityData.get(ARM) == GRAB_ARM
                && this.entityData.get(TARGET) >= 0;
    }

    /**
     * Only the GUARDIAN form reports FLOW as health. Every other form reports 1.
     */
    public float health() {
        return form() == ChastiefolForm.GUARDIAN ? this.entityData.get(FLOW) : 1.0F;
    }

    /**
     * Grabs {@code target}, or throws it when already held. Returns whether
     * the guardian acted.
     */
    public boolean grab(LivingEntity target) {
        LivingEntity o = owner;
        // Works only on the server, for a live, owned guardian.
        if (form() != ChastiefolForm.GUARDIAN || dissolving() || o == null || level().isClientSide()) {
            return false;
        }
        // Grabbing the held target again throws it.
        if (holding() && this.entityData.get(TARGET) == target.getId()) {
            release(true);
            return true;
        }
        ChastiefolConfig cfg = ChastiefolConfig.get();
        double range = cfg.guardianGrabRange;
        // The target must be strikeable, no wider than guardianGrabMaxSize, and within
        // guardianGrabRange of the guardian's centre.
        if (!strikeable(o, target) || target.getBbWidth() > cfg.guardianGrabMaxSize
                || target.distanceToSqr(guardianCenter()) > range * range) {
            return false;
        }
        if (holding()) {
            // Switching targets drops the current one without a throw.
            release(false);
        }
        int now = (int) level().getGameTime();
        this.entityData.set(TARGET, target.getId());
        this.entityData.set(ARM, GRAB_ARM);
        this.entityData.set(ACTION, now);
        // The hold lasts at least one tick.
        holdUntil = now + Math.max(1, cfg.guardianHoldTicks);
        punchAt = -1;
        play(SoundEvents.MOSS_PLACE, 2.0F, 0.6F);
        play(SoundEvents.WOOL_PLACE, 1.6F, 0.7F);
        return true;
    }

    /** Lets go of the held entity, tossing it forward when {@code toss}. */
    private void release(boolean toss) {
        // The held entity is looked up before TARGET is cleared, since the lookup needs the id.
        Entity held = level().getEntity(this.entityData.get(TARGET));
        this.entityData.set(TARGET, -1);
        this.entityData.set(ARM, 0);
        // ACTION is moved 24 ticks back so the guardian can punch right after letting go.
        this.entityData.set(ACTION, (int) level().getGameTime() - 24);
        holdUntil = -1;
        if (toss && held instanceof LivingEntity victim && victim.isAlive()) {
            victim.setDeltaMovement(victim.getDeltaMovement().add(dir().scale(1.6)).add(0, 0.5, 0));
            victim.hurtMarked = true;
        }
        play(SoundEvents.MOSS_BREAK, 1.2F, 1.0F);
    }

    /** Takes durability off the guardian, dismissing it when spent. */
    private void wear(float amount) {
        // Zero or negative wear is ignored, so a zero multiplier cannot heal or trigger anything.
        if (amount <= 0.0F) {
            return;
        }
        durability -= amount;
        this.entityData.set(FLOW, Mth.clamp(durability / Math.max(1.0F, maxDurability), 0.0F, 1.0F));
        if (durability <= 0.0F) {
            play(SoundEvents.MOSS_BREAK, 2.0F, 0.4F);
            dismiss();
        }
    }

    /** Plays the parry pose and cancels a pending punch, unless holding. */
    private void flinch() {
        // A holding guardian does not flinch, so parries and hits never drop the hold or cancel
        // its timing.
        if (holding()) {
            return;
        }
        this.entityData.set(ACTION, (int) level().getGameTime());
        this.entityData.set(ARM, PARRY_ARM);
        punchAt = -1;
    }

    /** Records the range the owner chose for the Increase swarm. */
    public void setIncreaseRange(double range) {
        // Stored as given. tickIncrease clamps it between the configured minimum and maximum each
        // tick.
        this.increaseRange = range;
    }

    /**
     * Guardian parry of a physical or fire hit. Physical hits wear its
     * durability (blunt hits scaled); cold wears it without a parry. Returns
     * {@code true} when the hit is parried.
     */
    public boolean parry(DamageSource source, float amount) {
        // Returns true only when the hit is parried. Other forms, dissolving guardians and damage
        // that bypasses invulnerability are not parried.
        if (form() != ChastiefolForm.GUARDIAN || dissolving()
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        ChastiefolConfig cfg = ChastiefolConfig.get();
        // Cold is worn at guardianColdMultiplier but still returns false, so the hit is not
        // parried.
        if (TensuraDamageHelper.isCold(source)) {
            // Cold is never parried; it only chips the guardian.
            flinch();
            play(SoundEvents.GLASS_BREAK, 1.0F, 1.4F);
            wear((float) (amount * cfg.guardianColdMultiplier));
            return false;
        }
        boolean fire = TensuraDamageHelper.isFireDamage(source);
        // Damage that is neither fire nor physical is not parried and does not wear the guardian.
        if (!fire && !TensuraDamageHelper.isPhysicalAttack(source)) {
            return false;
        }
        flinch();
        play(SoundEvents.SHIELD_BLOCK, 1.4F, 0.6F);
        play(SoundEvents.MOSS_HIT, 1.6F, 0.7F);
        // Shove a nearby attacker back.
        if (source.getEntity() instanceof LivingEntity attacker
                && attacker.distanceToSqr(this) < 64.0) {
            Vec3 away = flat(attacker.position().subtract(position()));
            attacker.setDeltaMovement(attacker.getDeltaMovement().add(away.scale(1.1)).add(0, 0.3, 0));
            attacker.hurtMarked = true;
        }
        // Fire is parried at no durability cost. Physical hits wear the full amount, or the blunt
        // multiple for bare hands and non-weapons.
        if (!fire) {
            wear((float) (amount * (blunt(source) ? cfg.guardianBluntMultiplier : 1.0)));
        }
        return true;
    }

    /** Guardians take hits as durability loss; allies cannot hurt them. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The true guardian takes every hit that is not from an ally or invulnerability-proof as
        // plain durability loss. Returning true reports the hit as taken.
        if (form() == ChastiefolForm.TRUE_GUARDIAN && !dissolving() && !level().isClientSide()
                && amount > 0 && !isInvulnerableTo(source)) {
            Entity attacker = source.getEntity();
            if (owner != null && attacker != null && allied(owner, attacker)) {
                return false;
            }
            play(SoundEvents.MOSS_HIT, 1.8F, 0.6F);
            durability -= amount;
            entityData.set(FLOW, Mth.clamp(durability / Math.max(1.0F, maxDurability), 0.0F, 1.0F));
            if (durability <= 0) {
                play(SoundEvents.MOSS_BREAK, 2.4F, 0.4F);
                dismiss();
            }
            return true;
        }
        // Only a live guardian on the server handles the rest. Other forms refuse damage by
        // returning false.
        if (form() != ChastiefolForm.GUARDIAN || dissolving() || level().isClientSide()
                || amount <= 0 || isInvulnerableTo(source)) {
            return false;
        }
        Entity attacker = source.getEntity();
        if (owner != null && attacker != null && allied(owner, attacker)) {
            return false;
        }
        ChastiefolConfig cfg = ChastiefolConfig.get();
        // Fire neither wears nor hurts the guardian.
        if (TensuraDamageHelper.isFireDamage(source)) {
            play(SoundEvents.MOSS_HIT, 1.2F, 1.2F); // fire does not wear the guardian
            return false;
        }
        // Cold uses the cold multiplier, blunt hits the blunt multiplier, and everything else
        // wears at full value.
        double scale = TensuraDamageHelper.isCold(source) ? cfg.guardianColdMultiplier
                : blunt(source) ? cfg.guardianBluntMultiplier : 1.0;
        flinch();
        play(SoundEvents.MOSS_HIT, 1.6F, 0.8F);
        wear((float) (amount * scale));
        return true;
    }

    /** Hits by a living attacker with an empty hand or an item that is neither a tool nor a trident. */
    private static boolean blunt(DamageSource source) {
        // Only a living direct attacker counts, so projectile hits are never blunt.
        if (source.getDirectEntity() instanceof LivingEntity attacker) {
            ItemStack weapon = attacker.getMainHandItem();
            // Blunt means an empty hand, or an item that is neither a tiered tool nor a trident.
            return weapon.isEmpty()
                    || !(weapon.getItem() instanceof TieredItem)
                    && !(weapon.getItem() instanceof TridentItem);
        }
        return false;
    }

    // ---- sunflower: stationary plant turret -------------------------------

    private void tickSunflower(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, int age, int now) {
        // The plant blooms for 60 ticks before shooting, then fires for cfg.sunflowerDuration
        // ticks.
        int fireStart = 60;
        if (age >= fireStart + cfg.sunflowerDuration) {
            dismiss();
            return;
        }
        if (age == 40) { // the bloom takes root and the crown charges
            play(SoundEvents.BIG_DRIPLEAF_TILT_UP, 3.0F, 0.5F);
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.8F);
        }
        // A shot lands five ticks after it is fired, at the point aimed then, so a moving target
        // can dodge.
        if (impactAt == now) {
            sunflowerImpact(level, o, cfg, impactPoint);
        }
        Vec3 head = position().add(0, scale(), 0);
        // Fires at age 60 and then every sunflowerInterval ticks. With interval 20 it fires at 60,
        // 80, 100, and so on.
        if (age >= fireStart && (age - fireStart) % Math.max(1, cfg.sunflowerInterval) == 0) {
            // Targets are searched from the crown, SCALE above the base.
            LivingEntity target = acquire(level, o, head, cfg.sunflowerRange);
            if (target != null) {
                Vec3 aim = target.getBoundingBox().getCenter();
                this.entityData.set(ACTION, now);       // crown opens
                this.entityData.set(TARGET, target.getId());
                setPoint(aim);
                impactAt = now + 5;
                impactPoint = aim;
                play(SoundEvents.BEACON_POWER_SELECT, 2.0F, 1.6F);
                play(SoundEvents.BLAZE_SHOOT, 1.6F, 1.5F);
            }
        }
        // Turns to face the fight.
        Entity focus = level.getEntity(this.entityData.get(TARGET));
        // Faces the last target while it lives, else the owner's gaze, turning 15% per tick.
        Vec3 want = focus != null && focus.isAlive()
                ? focus.position().subtract(position())
                : o.getLookAngle();
        setDir(flat(dir().lerp(flat(want), 0.15)));
    }

    private void sunflowerImpact(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, Vec3 at) {
        double r = cfg.sunflowerRadius;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r), e -> strikeable(o, e))) {
            // Counts bodies whose centre is within the radius plus their full width, compared
            // squared.
            if (victim.getBoundingBox().getCenter().distanceToSqr(at) <= (r + victim.getBbWidth()) * (r + victim.getBbWidth())) {
                hit(o, victim, TensuraDamageTypes.LIGHT_ELEMENTAL, (float) cfg.sunflowerDamage * power);
            }
        }
        // Block breaking needs the config flag and the mobGriefing gamerule, not the skill-grief
        // rule.
        if (cfg.sunflowerBreaksBlocks && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            carve(level, at, 1.6);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6F, 1.5F);
    }

    // ============================= II. INCREASE =============================

    private void tickIncrease(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, int age, int now) {
        // Crouching gathers the swarm 1.6 above and 1.2 behind the owner's eyes; otherwise it
        // flies to the gaze point.
        if (age > cfg.increaseDuration) {
            dismiss();
            return;
        }
        boolean gather = o.isCrouching();
        Vec3 flat = flat(o.getLookAngle());
        // The owner's chosen range is clamped to the configured band each tick.
        double reach = Mth.clamp(increaseRange, cfg.increaseMinRange, cfg.increaseRange);
        Vec3 aim = gather
                ? o.getEyePosition().add(0, 1.6, 0).subtract(flat.scale(1.2))
                : aimPoint(o, reach);
        setPoint(aim);
        // Travel toward the gathering spot or the aim point.
        Vec3 pos = position();
        Vec3 to = aim.subtract(pos);
        double dist = to.length();
        // Within 0.3 of the aim the heading falls back to the owner's gaze, so a short or zero
        // move never divides by zero.
        Vec3 heading = dist > 0.3 ? to.scale(1.0 / dist) : o.getLookAngle();
        // Moves at most increaseSpeed per tick and never past the aim point.
        Vec3 next = pos.add(heading.scale(Math.min(dist, cfg.increaseSpeed)));
        setPos(next.x, next.y, next.z);
        setDir(dir().lerp(heading, 0.4));
        // FLOW: 1 while attacking, easing back to 0 while gathered.
        float flow = this.entityData.get(FLOW);
        // FLOW eases 20% per tick toward 1 while attacking and 0 while gathered.
        this.entityData.set(FLOW, Mth.lerp(0.2F, flow, gather ? 0.0F : 1.0F));
        // Damage is checked every third tick along the move, with a 10-tick per-victim cooldown.
        if (!gather && age % 3 == 0) {
            double r = cfg.increaseRadius;
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, next).inflate(r), e -> strikeable(o, e))) {
                // Victim boxes are grown by the swarm radius, and a body is hit if the move
                // segment crosses or ends inside that box.
                if (victim.getBoundingBox().inflate(r).clip(pos, next).isEmpty()
                        && !victim.getBoundingBox().inflate(r).contains(next)) {
                    continue;
                }
                if (recentlyHit(victim, now, 10)) continue;
                hit(o, victim, TensuraDamageTypes.SPEAR, (float) cfg.increaseDamage * power);
                victim.setDeltaMovement(victim.getDeltaMovement().add(heading.scale(0.25)));
                victim.hurtMarked = true;
            }
        }
        if (!gather && dist > 2.0 && age % 6 == 0) {
            play(SoundEvents.ARROW_SHOOT, 0.9F, 1.6F);
        }
    }

    // ============================ III. FIGHT FIRE ===========================

    /**
     * The barrage layout - lazily built once the synced COUNT is known, from
     * the id, count, scale and configured radius, so client and server agree.
     */
    public ChastiefolBarrage.Spear[] barrage() {
        // The layout depends only on id, COUNT, SCALE and the configured radius, so it matches the
        // client's copy.
        if (spears == null || spears.length != count()) {
            spears = ChastiefolBarrage.layout(
                    getId(), count(), scale(), ChastiefolConfig.get().fightFireRadius);
        }
        return spears;
    }

    /**
     * Follows the pinned target until {@code BARRAGE_AT}, then rains spears
     * on their impact points one by one.
     */
    private void tickFightFire(ServerLevel level, ChastiefolConfig cfg, int age) {
        // Track the target's feet with a lag, capped in speed.
        if (age < BARRAGE_AT && targetEntity() instanceof LivingEntity prey
                && prey.isAlive() && prey.level() == level) {
            // Before BARRAGE_AT the entity glides on the ground under the target's feet at up to
            // 0.8 blocks per tick.
            Vec3 feet = prey.position();
            Vec3 want = new Vec3(feet.x, groundAt(level, feet, 6.0), feet.z);
            glide(want, 0.8, 0.35);
        }
        if (age == 30) {
            play(SoundEvents.AMETHYST_BLOCK_RESONATE, 3.0F, 0.6F);
        }
        if (age == BARRAGE_AT) {
            play(SoundEvents.TRIDENT_RETURN, 3.0F, 0.4F);
        }
        LivingEntity o = owner;
        ChastiefolBarrage.Spear[] spears = barrage();
        // Block breaking needs the config flag and the mobGriefing gamerule.
        boolean grief = cfg.fightFireBreaksBlocks && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        for (int i = 0; i < spears.length; i++) {
            // Each spear lands at BARRAGE_AT plus its delay plus SHOT_TRAVEL, so only matching
            // spears resolve on a given tick.
            int lands = BARRAGE_AT + spears[i].delay() + SHOT_TRAVEL;
            if (age != lands) {
                continue;
            }
            // Impacts are offsets from the entity's current position, which stops following the
            // target at BARRAGE_AT.
            Vec3 at = position().add(spears[i].impact());
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(1.2, 3, 1.2), e -> strikeable(o, e))) {
                double dx = victim.getX() - at.x, dz = victim.getZ() - at.z;
                // A spear hits within 0.9 plus the victim's half width horizontally, while the
                // victim's feet are at most 2.5 above the impact and its top no lower than 1
                // below.
                if (Math.sqrt(dx * dx + dz * dz) <= 0.9 + victim.getBbWidth() * 0.5
                        && victim.getY() <= at.y + 2.5
                        && victim.getBoundingBox().maxY >= at.y - 1.0) {
                    hit(o, victim, TensuraDamageTypes.SPEAR, (float) cfg.fightFireSpearDamage * power);
                    // Slow horizontally and push down.
                    victim.setDeltaMovement(victim.getDeltaMovement().multiply(0.6, 1.0, 0.6).add(0, -0.2, 0));
                    victim.hurtMarked = true;
                }
            }
            if (grief) {
                carve(level, at, 0.9);
            }
            if (i % 3 == 0) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_HIT_GROUND,
                        SoundSource.PLAYERS, 1.6F, 0.7F + 0.4F * random.nextFloat());
            }
            if (i % 9 == 0) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 0.9F, 1.4F);
            }
        }
        // Fixed end of the whole barrage at age 91, whatever the layout's delays.
        if (age >= 91) {
            dismiss();
        }
    }

    // ======================== VII. LUMINOSITY ==========================

    private void tickLuminosity(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, int age) {
        // Float above and slightly behind the wielder.
        Vec3 flat = flat(o.getLookAngle());
        // Floats 1.0 to 1.2 above and 0.4 behind the eyes, bobbing.
        glide(o.getEyePosition().add(0, 1.1 + 0.1 * Math.sin(age * 0.08), 0)
                .subtract(flat.scale(0.4)), 1.5, 0.35);
        // The light moves at most every other tick, following the entity's block.
        if (age % 2 == 0) {
            updateLight(level);
        }
        // Reveal hostile or invisible creatures in range.
        if (age % 20 == 0) {
            double r = cfg.luminosityRadius;
            for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(r))) {
                // Allies are skipped. Hostile or invisible creatures within the radius glow for 40
                // ticks, refreshed every 20.
                if (near.distanceToSqr(this) > r * r || allied(o, near)) continue;
                if (hostile(o, near) || near.isInvisible()) {
                    near.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false, false));
                }
            }
        }
        // A duration of 0 or less keeps the light until the weapon is replaced or leashed away.
        if (cfg.luminosityDuration > 0 && age > cfg.luminosityDuration) {
            dismiss();
        }
    }

    private void updateLight(ServerLevel level) {
        BlockPos at = blockPosition();
        // Unchanged while the entity stays in the same block, avoiding a rewrite every other tick.
        if (at.equals(lightPos)) {
            return;
        }
        clearLight();
        // The old light is removed first. The new one is placed only into air, so solid blocks are
        // never replaced and no light is tracked there.
        if (level.getBlockState(at).isAir()) {
            level.setBlock(at, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15), 3);
            lightPos = at;
        }
    }

    private void clearLight() {
        // Removed only if the chunk is loaded and the block is still a light block, so something
        // built there since is left alone. The field is cleared either way.
        if (lightPos != null && level() instanceof ServerLevel level
                && level.isLoaded(lightPos) && level.getBlockState(lightPos).is(Blocks.LIGHT)) {
            level.setBlock(lightPos, Blocks.AIR.defaultBlockState(), 3);
        }
        lightPos = null;
    }

    // ============================ VIII. POLLEN ==============================

    private void tickPollen(ServerLevel level, LivingEntity o, ChastiefolConfig cfg, int age, int now) {
        // Ends on lifetime or spent durability, which projectile catches and shelter() both
        // reduce.
        if (age > cfg.pollenDuration || durability <= 0) {
            dismiss();
            return;
        }
        double r = scale();
        Vec3 c = position();
        // Heal and cleanse everyone non-hostile inside, once a second.
        if (age % 20 == 0) {
            // Once a second, every non-hostile body inside the radius gets regeneration, four
            // debuffs removed and healing equal to power.
            for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(r))) {
                if (near.position().distanceToSqr(c) > r * r || hostile(o, near)) continue;
                near.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60,
                        Math.max(0, cfg.pollenRegenLevel - 1), false, true, true));
                near.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                near.removeEffect(MobEffects.WEAKNESS);
                near.removeEffect(MobEffects.DIG_SLOWDOWN);
                near.removeEffect(MobEffects.CONFUSION);
                near.heal(power);
            }
        }
        // Incoming projectiles crossing the edge are destroyed at a durability cost.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, getBoundingBox().inflate(r + 3))) {
            Entity shooter = projectile.getOwner();
            // Allied shots, and shots whose shooter stands inside the garden, pass through.
            if (shooter != null && (allied(o, shooter) || shooter.position().distanceToSqr(c) < r * r)) continue;
            double before = projectile.position().distanceTo(c);
            double after = projectile.position().add(projectile.getDeltaMovement()).distanceTo(c);
            // Caught while crossing the edge inward: outside r - 0.5 now, inside r + 0.6 next
            // tick, and getting closer. With r 6, a shot moving from 6.4 to 5.9 is caught.
            if (before > r - 0.5 && after < r + 0.6 && after < before) {
                durability -= (float) cfg.pollenProjectileCost;
                this.entityData.set(ACTION, now);
                projectile.discard();
                play(SoundEvents.AZALEA_LEAVES_HIT, 1.2F, 1.3F);
            }
        }
        // Checked again after catching, so a spent garden dissolves the same tick.
        if (durability <= 0) {
            play(SoundEvents.GLASS_BREAK, 2.0F, 0.8F);
            dismiss();
        }
    }

    /** Damage the garden absorbs from a hit on a non-hostile entity by an attacker outside it. */
    public float shelter(LivingEntity victim, DamageSource source, float amount) {
        // Returns the amount absorbed, 0 when the garden does not shelter. Hostile victims and
        // invulnerability-proof damage are not sheltered.
        LivingEntity o = owner;
        if (o == null || dissolving() || hostile(o, victim)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return 0.0F;
        }
        Entity attacker = source.getEntity();
        double r = scale();
        // The attacker must stand outside the garden and not be the victim, so fights inside it
        // are not softened.
        if (attacker == null || attacker == victim
                || attacker.position().distanceToSqr(position()) <= r * r) {
            return 0.0F;
        }
        // The absorbed amount is also taken from durability. With pollenReduction 0.5 a 10-damage
        // hit absorbs 5.
        float absorbed = (float) (amount * Mth.clamp(ChastiefolConfig.get().pollenReduction, 0, 1));
        durability -= absorbed;
        this.entityData.set(ACTION, (int) level().getGameTime());
        play(SoundEvents.AZALEA_LEAVES_HIT, 1.4F, 0.9F);
        if (durability <= 0) {
            play(SoundEvents.GLASS_BREAK, 2.0F, 0.8F);
            dismiss();
        }
        return absorbed;
    }

    // ============================== HELPERS =================================

    /** Breaks breakable blocks in a half-sphere (lower half) of {@code radius} around {@code at}. */
    private void carve(ServerLevel level, Vec3 at, double radius) {
        // Scans a cube from r below up to the centre's own level, then keeps blocks whose centre
        // lies within the radius, giving a bowl.
        BlockPos center = BlockPos.containing(at);
        int r = Mth.ceil(radius);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, 0, r))) {
            if (pos.distToCenterSqr(at) > radius * radius) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            // Same breakability rule as carveCross: no air, no unbreakable blocks, nothing of
            // hardness 50 or more, no drops.
            if (!state.isAir() && hardness >= 0 && hardness < 50.0F) {
                level.destroyBlock(pos, false, this);
            }
        }
    }

    @Nullable
    private static LivingEntity acquire(ServerLevel level, LivingEntity o, Vec3 from, double range) {
        // Priority: the mob the owner last hurt, then the mob that last hurt the owner, then the
        // nearest strikeable hostile. The first two only need to be non-allied, not hostile.
        LivingEntity marked = o.getLastHurtMob();
        if (marked != null && marked.isAlive() && !allied(o, marked)
                && marked.position().distanceToSqr(from) < range * range) {
            return marked;
        }
        LivingEntity attacker = o.getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && !allied(o, attacker)
                && attacker.position().distanceToSqr(from) < range * range) {
            return attacker;
        }
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, from).inflate(range), candidate -> strikeable(o, candidate) && hostile(o, candidate))) {
            double d = e.position().distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** The strikeable entity the owner is looking at within {@code range}. */
    @Nullable
    private static LivingEntity aimedEntity(LivingEntity o, double range) {
        Vec3 eye = o.getEyePosition();
        Vec3 end = aimPoint(o, range);
        // Tests the gaze segment up to the first block hit, so entities behind walls are not aimed
        // at.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(o, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e instanceof LivingEntity le && strikeable(o, le) && e.isPickable(),
                range * range);
        return hit != null && hit.getEntity() instanceof LivingEntity le ? le : null;
    }

    private static Vec3 aimPoint(LivingEntity o, double range) {
        Vec3 eye = o.getEyePosition();
        Vec3 end = eye.add(o.getLookAngle().scale(range));
        BlockHitResult hit = o.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, o));
        // Returns the first block hit along the gaze, else the full-reach point.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    private static Vec3 sunflowerSpot(ServerLevel level, LivingEntity o, Vec3 flat) {
        Vec3 eye = o.getEyePosition();
        Vec3 end = eye.add(o.getLookAngle().scale(24.0));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, o));
        // Plants half a block short of the block hit on the gaze within 24 blocks; with no hit,
        // six blocks ahead of the owner.
        Vec3 spot = hit.getType() == HitResult.Type.MISS
                ? o.position().add(flat.scale(6.0))
                : hit.getLocation().subtract(flat.scale(0.5));
        return new Vec3(spot.x, groundAt(level, spot, 16.0), spot.z);
    }

    /** Y of solid ground below {@code at} (falls back to {@code at.y}). */
    private static double groundAt(Level level, Vec3 at, double depth) {
        // Casts from 3 above down to depth below. For y 64 and depth 6 that is 67 down to 58. With
        // no ground found the input height is kept.
        Vec3 from = new Vec3(at.x, at.y + 3.0, at.z);
        Vec3 to = new Vec3(at.x, at.y - depth, at.z);
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS ? at.y : hit.getLocation().y;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // Drops Y and normalises. A vertical or zero input becomes +Z, so callers always get a
        // unit level vector.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /** Moves toward the target by {@code rate} of the remaining gap, capped at {@code maxStep}. */
    private void glide(Vec3 target, double maxStep, double rate) {
        Vec3 pos = position();
        // A 10-block gap at rate 0.3 gives a 3-block step, cut to maxStep. Small gaps shrink
        // geometrically without overshoot.
        Vec3 step = target.subtract(pos).scale(rate);
        double len = step.length();
        if (len > maxStep) {
            step = step.scale(maxStep / len);
        }
        setPos(pos.x + step.x, pos.y + step.y, pos.z + step.z);
    }

    private boolean recentlyHit(LivingEntity victim, int now, int cooldown) {
        // Records the tick only when the hit is allowed, so a blocked attempt does not extend the
        // cooldown.
        Integer last = hits.get(victim.getUUID());
        if (last != null && now - last < cooldown) {
            return true;
        }
        hits.put(victim.getUUID(), now);
        return false;
    }

    private void hit(@Nullable LivingEntity o, LivingEntity victim, ResourceKey<DamageType> type, float amount) {
        // With an owner, the owner is the attacker and this entity the direct source; without one
        // the source has no entity.
        DamageSource source = o != null
                ? TensuraDamageTypes.getIndirectEntityDamageSource(level(), type, o, this)
                : TensuraDamageTypes.getDamageSource(level(), type);
        // The victim's invulnerability ticks are cleared before each hit, so every scheduled hit
        // lands even during vanilla hurt cooldown.
        victim.invulnerableTime = 0;
        victim.hurt(source, amount);
    }

    private void play(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static boolean strikeable(@Nullable LivingEntity o, LivingEntity e) {
        // Excludes the dead, spectators, marker armour stands and, when an owner is given,
        // anything allied to it.
        return e.isAlive()
                && !e.isSpectator()
                && !(e instanceof ArmorStand stand && stand.isMarker())
                && (o == null || !allied(o, e));
    }

    private static boolean allied(LivingEntity o, Entity e) {
        // Allied means the owner itself, team alliance in either direction, or a pet whose owner
        // is the owner.
        return e == o
                || e.isAlliedTo(o)
                || o.isAlliedTo(e)
                || e instanceof OwnableEntity pet && pet.getOwner() == o;
    }

    /**
     * A non-allied enemy, a mob targeting the owner, or anything the owner is
     * currently fighting.
     */
    private static boolean hostile(LivingEntity o, LivingEntity e) {
        // Allies are never hostile, whatever their targeting.
        if (allied(o, e)) return false;
        return e instanceof Enemy
                || e instanceof Mob mob && mob.getTarget() == o
                || o.getLastHurtMob() == e
                || o.getLastHurtByMob() == e;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Cleanup runs on the server for every removal reason. The light block is only cleared
        // when the entity is destroyed rather than unloaded.
        if (!level().isClientSide()) {
            if (reason.shouldDestroy()) {
                clearLight();
            }
            if (ownerUuid != null) {
                ACTIVE.remove(ownerUuid, this);
                HOVERING.remove(ownerUuid, this);
                AURAS.remove(ownerUuid, this);
            }
            // Covers unloads too, not just a dismiss.
            if (owner != null && form() == ChastiefolForm.YGGDRA_CLOTH) {
                clearCloth(owner);
            }
        }
        super.remove(reason);
    }

    // ============================ RIDEABLE PILLOW ===========================

    /** Only the pillow and the guardians can be picked. */
    @Override
    public boolean isPickable() {
        ChastiefolForm form = form();
        // Holograms and dissolving entities cannot be picked. Only the pillow and both guardians
        // can.
        return !hovering()
                && (form == ChastiefolForm.PILLOW
                 || form == ChastiefolForm.GUARDIAN || form == ChastiefolForm.TRUE_GUARDIAN)
                && !dissolving();
    }

    /**
     * Only non-owners can attack a guardian; hover-holograms and every other
     * form ignore attacks.
     */
    public boolean skipAttackInteraction(Entity attacker) {
        ChastiefolForm form = form();
        // Attacks are ignored for holograms, every non-guardian form and the owner, who is matched
        // by synced id so this works on both sides.
        return hovering()
                || (form != ChastiefolForm.GUARDIAN && form != ChastiefolForm.TRUE_GUARDIAN)
                || attacker.getId() == this.entityData.get(OWNER_ID);
    }

    /** The wielder mounts their own pillow. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the owner, matched by synced id, can mount their own live, empty pillow.
        if (!hovering()
                && form() == ChastiefolForm.PILLOW && !dissolving() && !isVehicle()
                && player.getId() == this.entityData.get(OWNER_ID)) {
            // The client reports success at once; the server performs the actual mount.
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            if (player.startRiding(this)) {
                this.entityData.set(FLOW, 0.0F); // drop out of guard while ridden
                setDeltaMovement(Vec3.ZERO);
                play(SoundEvents.WOOL_PLACE, 1.0F, 0.8F);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    /** One rider at a time, on an active pillow. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Refuses a second rider, hover holograms, non-pillow forms and dissolving pillows.
        return !hovering() && form() == ChastiefolForm.PILLOW && !dissolving()
                && getPassengers().isEmpty();
    }

    /** The riding player steers the pillow (see {@link #steer}). */
    @Nullable
    public LivingEntity getControllingPassenger() {
        // A rider that is not a player gets no control.
        return !hovering() && form() == ChastiefolForm.PILLOW
                && getFirstPassenger() instanceof Player rider ? rider : null;
    }

    /** Just above the hitbox's midline, so the rider sits nestled into the pillow. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Fixed offset that ignores the pillow's scale.
        return new Vec3(0, 0.42, 0);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The null checks cover calls made before synched data exists, which fall back to the base
        // dimensions.
        if (entityData != null && hovering()) {
            return super.getDimensions(pose);
        }
        if (entityData != null && form() == ChastiefolForm.PILLOW) {
            return PILLOW_SIZE;
        }
        if (entityData != null && form() == ChastiefolForm.GUARDIAN) {
            // Box scaled with the guardian's height.
            float height = Math.max(0.5F, scale());
            // A guardian's box is 0.76 by 0.98 of its height, floored at 0.5. Height 4 gives 3.04
            // wide and 3.92 tall.
            return EntityDimensions.scalable(height * 0.76F, height * 0.98F);
        }
        if (entityData != null && form() == ChastiefolForm.TRUE_GUARDIAN) {
            float height = Math.max(0.5F, scale());
            // A true guardian is slimmer, at 0.62 by 0.95 of its height.
            return EntityDimensions.scalable(height * 0.62F, height * 0.95F);
        }
        return super.getDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Any of these keys can change the box, so dimensions are refreshed on both sides when one
        // arrives.
        if (FORM.equals(key) || SCALE.equals(key) || HOVER.equals(key)) {
            refreshDimensions();
        }
        // A queued volley arrives as a packet snapshot: resolve it into live
        // flights exactly once on the client.
        if (PACKET.equals(key) && level().isClientSide() && form() == ChastiefolForm.TRUE_INCREASE) {
            CompoundTag tag = this.entityData.get(PACKET);
            // Only packets carrying a volley index are resolved. The sunflower's Charge/Barrage
            // packet and empty packets are skipped.
            if (tag.contains("I")) {
                int index = tag.getInt("I");
                boolean known = false;
                for (Volley v : volleys) {
                    // Checks for the index already present, so a resent packet never adds the same
                    // volley twice.
                    known |= v.index() == index;
                }
                if (!known) {
                    volleys.add(buildVolley(tag));
                }
            }
        }
    }

    /** Renders from up to 160 blocks away. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compares against 160 squared, since the renderer passes a squared distance.
        double reach = 160.0;
        return distance < reach * reach;
    }

    // ============================= NBT ======================================

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A loaded entity has lost its owner link; mark it to vanish on its
        // first tick, remembering its light block so it can be cleared.
        this.orphaned = true;
        // The light position is stored as a packed long, so it can be cleared on the first tick
        // after loading.
        if (tag.contains("Light")) {
            this.lightPos = BlockPos.of(tag.getLong("Light"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Written only when a light block is tracked. Nothing else of the entity's state is saved.
        if (lightPos != null) {
            tag.putLong("Light", lightPos.asLong());
        }
    }
}
