/*
 * Runs a tameable dragon mob whose looks are a set of synced integer indices, whose size and
 * strength grow over four stages, and whose body is a computed spine of points that places the
 * part hitboxes, rider seats, mouth and chest. Each server tick either runs the perch logic or the
 * CreatureMind, then side jobs such as shaking dry, carrying prey, frost walking, codex discovery
 * and natural evolution. customServerAiStep hands fighting to CombatPlanner and falls back to the
 * SmartBrainLib brain only when the dragon is not fighting, resting or acting. Public attack
 * helpers (strike, area, breathCone, roarAt, grab, the blinks) all skip targets that isFriend
 * accepts. Breeding either lays an egg carrying a mixed trait tag or, through the inherited path,
 * builds a baby whose traits are picked from both parents.
 */
package com.github.ixrotro.trnightmare.entity.dragon;

import com.github.ixrotro.trnightmare.config.world.SpawnConfig;
import com.github.ixrotro.trnightmare.entity.ai.combat.CombatMove;
import com.github.ixrotro.trnightmare.entity.ai.combat.CombatPlanner;
import com.github.ixrotro.trnightmare.entity.ai.combat.CombatState;
import com.github.ixrotro.trnightmare.entity.ai.combat.CombatUser;
import com.github.ixrotro.trnightmare.entity.ai.mind.CreatureMind;
import com.github.ixrotro.trnightmare.entity.ai.mind.Mindful;
import com.github.ixrotro.trnightmare.entity.ai.mind.Personality;
import com.github.ixrotro.trnightmare.entity.dragon.egg.DragonEggs;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;
import com.github.ixrotro.trnightmare.feature.codex.MonsterCodex;
import com.github.ixrotro.trnightmare.feature.dragon.DragonAllies;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonActions;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormStats;
import com.github.ixrotro.trnightmare.feature.dragon.form.PlayerDragonParts;
import com.github.ixrotro.trnightmare.mixin.EntityCounterAccessor;
import com.github.ixrotro.trnightmare.mixin.LivingEntityJumpingAccessor;
import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.entity.ai.behaviour.TensuraBehaviourHelper;
import io.github.manasmods.tensura.entity.ai.behaviour.attack.InvalidateNeutralAttackTarget;
import io.github.manasmods.tensura.entity.ai.behaviour.path.SetRandomFlyAndWalkTarget;
import io.github.manasmods.tensura.entity.ai.behaviour.path.SubordinateFollowOwner;
import io.github.manasmods.tensura.entity.template.TensuraMountEntity;
import io.github.manasmods.tensura.entity.template.TensuraTamableEntity;
import io.github.manasmods.tensura.entity.template.subclass.IFlying;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.entity.template.subclass.ITensuraMount;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.SubordinateHelper;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FrostedIceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.entity.PartEntity;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.api.core.BrainActivityGroup;
import net.tslat.smartbrainlib.api.core.SmartBrainProvider;
import net.tslat.smartbrainlib.api.core.behaviour.FirstApplicableBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.OneRandomBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.custom.attack.AnimatableMeleeAttack;
import net.tslat.smartbrainlib.api.core.behaviour.custom.look.LookAtTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.misc.Idle;
import net.tslat.smartbrainlib.api.core.behaviour.custom.path.SetWalkTargetToAttackTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetPlayerLookTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetRandomLookTarget;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.HurtBySensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyLivingEntitySensor;
import net.tslat.smartbrainlib.util.BrainUtils;

import org.jetbrains.annotations.Nullable;

/** Tameable wild dragon: a multipart mount that walks and flies, fights through the
 *  {@link CombatPlanner} and runs a {@link CreatureMind} for its idle life. */
public class WildDragonEntity extends TensuraMountEntity implements SmartBrainOwner<WildDragonEntity>,
        IFlying, ITensuraMount, INameEvolution, ISubordinate, Mindful, CombatUser {

    /**
     * Synced so client and server agree on flight; setFlying also clears sleeping whenever it
     * turns flight on.
     */
    private static final EntityDataAccessor<Boolean> FLYING = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.BOOLEAN);
    /* Appearance: one index per axis, synced to the client. */
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BODY = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HORNS = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WINGS = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SCALES = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    /**
     * Stage 0..MAX_STAGE; any change reaches onSyncedDataUpdated, which refreshes the hitbox for
     * the new size.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CREST = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> EXTRAS = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MARKINGS = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BUILD = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WING_PATTERN = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SCALE_PATTERN = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CLAWS = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> UNDERBELLY = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    /**
     * -1 means the right eye has no index of its own; breeding keeps a parent's value only one
     * time in four and otherwise resets to -1.
     */
    private static final EntityDataAccessor<Integer> EYE_RIGHT = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    /**
     * 1 is male and 2 is female; female() tests for 2.
     */
    private static final EntityDataAccessor<Integer> SEX = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TAIL = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    /**
     * Index passed to AbstractTrWingedDragonBossEntity.tailLength; missing save and trait data
     * fall back to 1.
     */
    private static final EntityDataAccessor<Integer> TAIL_LENGTH = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    /** Rest level 0..3, mirrored to the client for the pose. */
    private static final EntityDataAccessor<Integer> REST = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    /** One-shot display (see {@link DragonActions}): id + start tick streamed to the client. */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which the current action began; actionActive measures elapsed ticks against it.
     */
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.LONG);
    /** The combat move currently playing (see {@link WildDragonMoves}): id, phase, start tick. */
    private static final EntityDataAccessor<Integer> MOVE = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    /**
     * Phase and start tick are written together with MOVE and MOVE_CHARGE by combatSync only.
     */
    private static final EntityDataAccessor<Integer> MOVE_PHASE = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> MOVE_START = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.LONG);
    /** Charge level of the current move. */
    private static final EntityDataAccessor<Integer> MOVE_CHARGE = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.INT);

    /** Enrage flag: boosts damage and aggression. */
    private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData.defineId(WildDragonEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Items in this tag count as food both for feeding in mobInteract and for the inherited
     * breeding checks through isFood.
     */
    public static final TagKey<Item> DRAGON_FOOD = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_food"));

    /**
     * Prey held in the claws. It rides this dragon as a passenger but is told apart from riders by
     * identity in positionRider and canAddPassenger.
     */
    @Nullable private Entity carried;
    /**
     * Ticks left before tickCarry drops the prey; set to 60..119 by grab.
     */
    private int carryTicks;

    /**
     * One part per entry of PlayerDragonParts.AT; their ids follow this entity's own id and their
     * boxes are moved each tick by placeParts.
     */
    private final WildDragonPart[] parts;

    /**
     * Flight bookkeeping exposed through the getFlyingTick/wasFlying accessors; nothing else in
     * this class reads them.
     */
    private int flyingTick;
    private boolean wasFlying;

    /**
     * Per-dragon combat state shared with CombatPlanner through combat(); its busy() flag also
     * holds back shaking and the brain's melee attack.
     */
    private final CombatState combat = new CombatState();

    /* Client-side animation state. */
    public final AnimState anim = new AnimState();

    /**
     * Holder with no behaviour of its own; every dragon owns one through the public anim field,
     * and its tail array has 20 slots that start null.
     */
    public static final class AnimState {
        public float lastT = Float.NaN;
        public double travel;
        public float flap, speed, stride, glide, bank, run, swim, turn, pitch, climb, open;
        public double ground;
        public float headYaw = Float.NaN, headPitch;
        public Object flight;
        public float sit, lie, sleep;
        public final Vec3[] tail = new Vec3[20];
    }

    /**
     * Order matters: the parts array must exist before setId hands out part ids, so the id block
     * is reserved last.
     */
    public WildDragonEntity(EntityType<? extends WildDragonEntity> type, Level level) {
        super(type, level);
        initFlying(this);
        // PART_SIZE is indexed by part, so it must have at least as many entries as
        // PlayerDragonParts.AT.
        this.parts = new WildDragonPart[PlayerDragonParts.AT.length];
        for (int i = 0; i < this.parts.length; ++i) this.parts[i] = new WildDragonPart(this);
        // Reserve a block of ids: this entity's own, followed by one per part.
        int baseId = EntityCounterAccessor.trnightmare$counter().getAndAdd(this.parts.length + 1) + 1;
        // getAndAdd returns the counter before the add. With the counter at 100 and six parts it
        // returns 100, leaves the counter at 107, and gives this entity 101 and the parts
        // 102..107.
        this.setId(baseId);
    }

    /**
     * Base values for a fresh dragon; evolve raises health, damage, armor and flying speed on top
     * of these at each stage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return TensuraTamableEntity.setAttributes()
                .add(Attributes.MAX_HEALTH, 150.0)
                .add(Attributes.ATTACK_DAMAGE, 16.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.24)
                .add(Attributes.FLYING_SPEED, 0.9)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.STEP_HEIGHT, 1.5)
                .add(Attributes.JUMP_STRENGTH, 1.0);
    }

    /**
     * Defaults: storm look, male, right eye -1, tail length index 1, every other index 0, not
     * flying, not enraged, no action or move.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FLYING, false);
        builder.define(LOOK, LOOK_STORM);
        builder.define(BODY, 0);
        builder.define(HORNS, 0);
        builder.define(WINGS, 0);
        builder.define(SCALES, 0);
        builder.define(VARIANT, 0);
        builder.define(STAGE, 0);
        builder.define(CREST, 0);
        builder.define(EXTRAS, 0);
        builder.define(MARKINGS, 0);
        builder.define(BUILD, 0);
        builder.define(FORM, 0);
        builder.define(WING_PATTERN, 0);
        builder.define(SCALE_PATTERN, 0);
        builder.define(CLAWS, 0);
        builder.define(UNDERBELLY, 0);
        builder.define(EYE_RIGHT, -1);
        builder.define(SEX, 1);
        builder.define(TAIL, 0);
        builder.define(TAIL_LENGTH, 1);
        builder.define(REST, 0);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0L);
        builder.define(MOVE, 0);
        builder.define(MOVE_PHASE, 0);
        builder.define(MOVE_START, 0L);
        builder.define(MOVE_CHARGE, 0);
        builder.define(ENRAGED, false);
    }

    /**
     * Thin getters over the synced fields so client code can read rest, action and move state
     * without touching the accessors.
     */
    public int rest() { return this.entityData.get(REST); }
    public int action() { return this.entityData.get(ACTION); }
    public long actionStart() { return this.entityData.get(ACTION_START); }
    public int moveId() { return this.entityData.get(MOVE); }
    public int movePhase() { return this.entityData.get(MOVE_PHASE); }
    public long moveStart() { return this.entityData.get(MOVE_START); }
    public int moveCharge() { return this.entityData.get(MOVE_CHARGE); }
    public boolean enraged() { return this.entityData.get(ENRAGED); }
    public void setEnraged(boolean on) { this.entityData.set(ENRAGED, on); }

    /** Moves 8 and 11 breathe during phase 2. */
    public boolean breathing() {
        int move = moveId();
        return (move == 8 || move == 11) && movePhase() == 2;
    }

    /**
     * Writes only on change to avoid resending unchanged data; the stored value is always clamped
     * to 0..3.
     */
    public void setRest(int rest) {
        if (rest() != rest) this.entityData.set(REST, Mth.clamp(rest, 0, 3));
    }

    /** Starts a one-shot display action and plays its sound. */
    public void startAction(int id) {
        // The action is keyed by id and start tick; stopping navigation keeps the dragon in place
        // while it plays.
        this.entityData.set(ACTION, id);
        this.entityData.set(ACTION_START, this.level().getGameTime());
        this.getNavigation().stop();
        SoundEvent sound = switch (id) {
            case 1 -> SoundEvents.FOX_SNIFF;
            case 2 -> SoundEvents.GENERIC_DRINK;
            case 3 -> SoundEvents.GENERIC_EAT;
            case 4 -> SoundEvents.RAVAGER_AMBIENT;
            case 5, 7 -> SoundEvents.ENDER_DRAGON_GROWL;
            default -> null;
        };
        // Flex and roar (5, 7) play at volume 1.4, the rest at 0.9; sniff (1) is pitched down to
        // 0.6 of the voice pitch. Ids 6 and 8..12 have no sound here.
        if (sound != null) this.playSound(sound, id == 5 || id == 7 ? 1.4f : 0.9f,
                this.getVoicePitch() * (id == 1 ? 0.6f : 1.0f));
    }

    /**
     * Id 0 means none. For an action whose DragonActions.ticks is 40 started at tick 1000, it is
     * active through tick 1039 and inactive from 1040.
     */
    public boolean actionActive() {
        int id = action();
        return id != 0 && this.level().getGameTime() - actionStart() < DragonActions.ticks(id);
    }

    /**
     * Stage is written before the parent data and read back before it in readAdditionalSaveData,
     * so the two stay paired.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("DragonStage", getStage());
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Flying", isFlying());
        tag.putInt("DragonLook", look());
        tag.putInt("DragonBody", body());
        tag.putInt("DragonHorns", horns());
        tag.putInt("DragonWings", wings());
        tag.putInt("DragonScales", scales());
        tag.putInt("DragonVariant", variant());
        tag.putInt("DragonCrest", crest());
        tag.putInt("DragonExtras", extras());
        tag.putInt("DragonMarkings", markings());
        tag.putInt("DragonBuild", build());
        tag.putInt("DragonForm", form());
        tag.putInt("DragonWingPattern", wingPattern());
        tag.putInt("DragonScalePattern", scalePattern());
        tag.putInt("DragonClaws", claws());
        tag.putInt("DragonUnderbelly", underbelly());
        tag.putInt("DragonEyeRight", eyeRight());
        tag.putInt("DragonTail", tail());
        tag.putInt("DragonSex", sex());
        tag.putInt("DragonTailLength", tailLengthIndex());
        tag.put("DragonMind", mind.save());
        tag.putBoolean("DragonEnraged", enraged());
        tag.putBoolean("DragonKeepSmall", keepSmall);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // setStage fires onSyncedDataUpdated, so the hitbox is already sized for the saved stage
        // before the parent state loads.
        setStage(tag.getInt("DragonStage"));
        super.readAdditionalSaveData(tag);
        setFlying(tag.getBoolean("Flying"));
        this.entityData.set(LOOK, tag.getInt("DragonLook"));
        this.entityData.set(BODY, tag.getInt("DragonBody"));
        this.entityData.set(HORNS, tag.getInt("DragonHorns"));
        this.entityData.set(WINGS, tag.getInt("DragonWings"));
        this.entityData.set(SCALES, tag.getInt("DragonScales"));
        this.entityData.set(VARIANT, tag.getInt("DragonVariant"));
        this.entityData.set(CREST, tag.getInt("DragonCrest"));
        this.entityData.set(EXTRAS, tag.getInt("DragonExtras"));
        this.entityData.set(MARKINGS, tag.getInt("DragonMarkings"));
        this.entityData.set(BUILD, tag.getInt("DragonBuild"));
        this.entityData.set(FORM, tag.getInt("DragonForm"));
        this.entityData.set(WING_PATTERN, tag.getInt("DragonWingPattern"));
        this.entityData.set(SCALE_PATTERN, tag.getInt("DragonScalePattern"));
        this.entityData.set(CLAWS, tag.getInt("DragonClaws"));
        this.entityData.set(UNDERBELLY, tag.getInt("DragonUnderbelly"));
        // Saves without the key get -1, the same as a fresh dragon, rather than the 0 getInt would
        // give.
        this.entityData.set(EYE_RIGHT, tag.contains("DragonEyeRight") ? tag.getInt("DragonEyeRight") : -1);
        this.entityData.set(TAIL, tag.getInt("DragonTail"));
        // Older saves without a sex get one derived from the UUID.
        this.entityData.set(SEX, tag.contains("DragonSex") ? tag.getInt("DragonSex") : 1 + (getUUID().hashCode() & 1));
        this.entityData.set(TAIL_LENGTH, tag.contains("DragonTailLength") ? tag.getInt("DragonTailLength") : 1);
        // getCompound yields an empty tag when the key is missing, so the mind always receives a
        // tag to load from.
        mind.load(tag.getCompound("DragonMind"));
        setEnraged(tag.getBoolean("DragonEnraged"));
        keepSmall = tag.getBoolean("DragonKeepSmall");
    }

    /**
     * Translation key suffix per stage, indexed by the clamped stage in getTypeName.
     */
    private static final String[] STAGE_KEYS = {"lesser", "adult", "arch", "lord"};
    /** EP needed to reach each stage by natural evolution. */
    private static final double[] EVOLVE_EP = {0.0, 0.0, 2.0e5, 1.0e6};
    /**
     * Size factor per stage, used for both the render scale and the hitbox.
     */
    private static final double[] STAGE_SCALE = {0.55, 1.0, 1.7, 2.8};
    /** Upper bound of the hitbox scale factor. */
    private static final double MAX_BOX_SCALE = 2.2;
    /** Extra scale shared by every stage. */
    private static final double MOB_SCALE = 1.15;
    /** Rider seats, placed on the spine points in {@link #SEAT_AT}. */
    private static final int SEATS = 4;
    /**
     * Passenger index 0..3 maps to spine points 5..8, from chest toward hips.
     */
    private static final int[] SEAT_AT = {5, 6, 7, 8};
    /**
     * Base part hitbox sizes, multiplied by renderScale in placeParts.
     */
    private static final double[] PART_SIZE = {2.6, 1.9, 3.0, 2.4, 1.8, 1.3};
    /** Cooldown of the rider's roar, server ticks. */
    private static final int ROAR_COOLDOWN = 100;
    /**
     * Counts down once per server tick in tick; mountAbility refuses while above 0.
     */
    private int roarCooldown;

    /** Most baby dragons a player can carry perched at once. */
    private static final int MAX_PERCHED = 3;

    /**
     * Soak counter clamped to 0..80; tickShake raises it in deep water and spends it on a shake
     * once back on land.
     */
    private int soakedTicks;
    /**
     * Last tick's sit order, so the home is set only on the tick the dragon is first ordered to
     * sit.
     */
    private boolean wasSitting;
    /**
     * Built once and shared by every dragon, so the list must not hold per-dragon state.
     */
    private static final List<CombatMove> MOVES = WildDragonMoves.create();
    /**
     * Per-dragon mind, saved and loaded under the DragonMind key.
     */
    private final CreatureMind mind = CreatureMind.standard();

    public boolean holding;

    @Nullable public net.minecraft.world.phys.Vec3 strafeTo;

    /** Items that toggle the keep-small order. */
    public static final net.minecraft.tags.TagKey<Item> KEEP_SMALL = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_keep_small"));
    /**
     * Toggled in mobInteract; while set, evolve and tryNaturalEvolution do nothing and tick keeps
     * pushing a baby's age back.
     */
    private boolean keepSmall;

    /** Ticks the perch owner has been sneaking; long enough makes the dragon hop off. */
    private int perchSneak;

    /** Set by the mind: keeps the dragon in place in the air. */
    private boolean hovering;

    public boolean keepSmall() { return keepSmall; }

    /** EP for the next stage, or −1 at the last stage. */
    public double nextEvolutionEP() {
        // Stage 0 gives EVOLVE_EP[1] = 0, stage 1 gives 2.0e5, stage 2 gives 1.0e6, stage 3 gives
        // -1.
        int s = getStage();
        return s >= MAX_STAGE ? -1.0 : EVOLVE_EP[Math.min(MAX_STAGE, s + 1)];
    }

    /** Copies every appearance axis, the stage and the baby flag from another dragon. */
    public void copyAppearance(WildDragonEntity parent) {
        // STAGE is written directly, without setStage's clamp; owner, mind, sex-independent state
        // such as rest and keep-small are not copied.
        entityData.set(LOOK, parent.look());
        entityData.set(BODY, parent.body());
        entityData.set(HORNS, parent.horns());
        entityData.set(WINGS, parent.wings());
        entityData.set(SCALES, parent.scales());
        entityData.set(VARIANT, parent.variant());
        entityData.set(CREST, parent.crest());
        entityData.set(EXTRAS, parent.extras());
        entityData.set(MARKINGS, parent.markings());
        entityData.set(BUILD, parent.build());
        entityData.set(FORM, parent.form());
        entityData.set(WING_PATTERN, parent.wingPattern());
        entityData.set(SCALE_PATTERN, parent.scalePattern());
        entityData.set(CLAWS, parent.claws());
        entityData.set(UNDERBELLY, parent.underbelly());
        entityData.set(EYE_RIGHT, parent.eyeRight());
        entityData.set(TAIL, parent.tail());
        entityData.set(SEX, parent.sex());
        entityData.set(TAIL_LENGTH, parent.tailLengthIndex());
        entityData.set(STAGE, parent.getStage());
        this.setBaby(parent.isBaby());
    }

    /** Sets look, form and stage, and derives body, horns, crest and scales from the look. */
    public void setDisplay(int look, int form, int stage) {
        // Derived axes for example: look 6 gives horns 6 % 4 = 2 and scales 6 % 11 = 6; frost
        // forces horns 1; sea (12) forces scales 5 instead of 12 % 11 = 1; death sets body 4.
        entityData.set(LOOK, look);
        entityData.set(FORM, form);
        entityData.set(STAGE, Mth.clamp(stage, 0, WildDragonEntity.MAX_STAGE));
        entityData.set(BODY, look == WildDragonEntity.LOOK_DEATH ? 4 : 0);
        entityData.set(HORNS, look == WildDragonEntity.LOOK_FROST ? 1 : look % 4);
        entityData.set(CREST, 0);
        entityData.set(SCALES, look == WildDragonEntity.LOOK_SEA ? 5 : look % 11);
    }

    public int look() { return this.entityData.get(LOOK); }
    public int body() { return this.entityData.get(BODY); }
    public int horns() { return this.entityData.get(HORNS); }
    public int wings() { return this.entityData.get(WINGS); }
    public int scales() { return this.entityData.get(SCALES); }
    public int variant() { return this.entityData.get(VARIANT); }
    public int crest() { return this.entityData.get(CREST); }
    public int extras() { return this.entityData.get(EXTRAS); }
    public int markings() { return this.entityData.get(MARKINGS); }
    public int build() { return this.entityData.get(BUILD); }
    public int form() { return this.entityData.get(FORM); }
    public int wingPattern() { return this.entityData.get(WING_PATTERN); }
    public int scalePattern() { return this.entityData.get(SCALE_PATTERN); }
    public int claws() { return this.entityData.get(CLAWS); }
    public int underbelly() { return this.entityData.get(UNDERBELLY); }
    public int eyeRight() { return this.entityData.get(EYE_RIGHT); }
    public int tail() { return this.entityData.get(TAIL); }
    public int sex() { return this.entityData.get(SEX); }
    public boolean female() { return sex() == 2; }
    /** 2 is female; anything else is stored as male (1). */
    public void setSex(int sex) { this.entityData.set(SEX, sex == 2 ? 2 : 1); }

    /**
     * Writes only appearance axes; sex and stage are set separately, as finalizeSpawn does right
     * after calling this.
     */
    public void applyTraits(WildDragonSpawns.Traits t) {
        this.entityData.set(LOOK, t.look());
        this.entityData.set(BODY, t.body());
        this.entityData.set(HORNS, t.horns());
        this.entityData.set(WINGS, t.wings());
        this.entityData.set(SCALES, t.scales());
        this.entityData.set(VARIANT, t.variant());
        this.entityData.set(CREST, t.crest());
        this.entityData.set(EXTRAS, t.extras());
        this.entityData.set(MARKINGS, t.markings());
        this.entityData.set(BUILD, t.build());
        this.entityData.set(FORM, t.form());
        this.entityData.set(WING_PATTERN, t.wingPattern());
        this.entityData.set(SCALE_PATTERN, t.scalePattern());
        this.entityData.set(CLAWS, t.claws());
        this.entityData.set(UNDERBELLY, t.underbelly());
        this.entityData.set(EYE_RIGHT, t.eyeRight());
        this.entityData.set(TAIL, t.tail());
        this.entityData.set(TAIL_LENGTH, t.tailLength());
    }

    /** Trait bag for item transport (egg item + hatch). */
    public CompoundTag traitsTag() {
        // Holds the 18 appearance keys only; sex, stage and owner are not included, and
        // childTraits may add an Owner key afterwards.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Look", look());
        tag.putInt("Body", body());
        tag.putInt("Horns", horns());
        tag.putInt("Wings", wings());
        tag.putInt("Scales", scales());
        tag.putInt("Variant", variant());
        tag.putInt("Crest", crest());
        tag.putInt("Extras", extras());
        tag.putInt("Markings", markings());
        tag.putInt("Build", build());
        tag.putInt("Form", form());
        tag.putInt("WingPattern", wingPattern());
        tag.putInt("ScalePattern", scalePattern());
        tag.putInt("Claws", claws());
        tag.putInt("Underbelly", underbelly());
        tag.putInt("EyeRight", eyeRight());
        tag.putInt("Tail", tail());
        tag.putInt("TailLength", tailLengthIndex());
        return tag;
    }

    /**
     * Missing keys read as 0 except EyeRight (-1) and TailLength (1), which match the synced
     * defaults.
     */
    public void applyTraitsTag(CompoundTag tag) {
        this.entityData.set(LOOK, tag.getInt("Look"));
        this.entityData.set(BODY, tag.getInt("Body"));
        this.entityData.set(HORNS, tag.getInt("Horns"));
        this.entityData.set(WINGS, tag.getInt("Wings"));
        this.entityData.set(SCALES, tag.getInt("Scales"));
        this.entityData.set(VARIANT, tag.getInt("Variant"));
        this.entityData.set(CREST, tag.getInt("Crest"));
        this.entityData.set(EXTRAS, tag.getInt("Extras"));
        this.entityData.set(MARKINGS, tag.getInt("Markings"));
        this.entityData.set(BUILD, tag.getInt("Build"));
        this.entityData.set(FORM, tag.getInt("Form"));
        this.entityData.set(WING_PATTERN, tag.getInt("WingPattern"));
        this.entityData.set(SCALE_PATTERN, tag.getInt("ScalePattern"));
        this.entityData.set(CLAWS, tag.getInt("Claws"));
        this.entityData.set(UNDERBELLY, tag.getInt("Underbelly"));
        this.entityData.set(EYE_RIGHT, tag.contains("EyeRight") ? tag.getInt("EyeRight") : -1);
        this.entityData.set(TAIL, tag.getInt("Tail"));
        this.entityData.set(TAIL_LENGTH, tag.contains("TailLength") ? tag.getInt("TailLength") : 1);
    }

    /** Breeding inheritance: each trait picked from either parent at random. */
    private CompoundTag childTraits(WildDragonEntity other, RandomSource random) {
        // Every key of this dragon's trait tag is drawn by its own coin flip, so one child can mix
        // traits from both parents freely.
        CompoundTag a = traitsTag();
        CompoundTag b = other.traitsTag();
        CompoundTag out = new CompoundTag();
        for (String key : a.getAllKeys()) {
            out.putInt(key, (random.nextBoolean() ? a : b).getInt(key));
        }
        // Variant and odd right eye are only inherited 1 time in 4; otherwise they reset
        out.putInt("Variant", random.nextInt(4) == 0 ? out.getInt("Variant") : 0);
        out.putInt("EyeRight", random.nextInt(4) == 0 ? out.getInt("EyeRight") : -1);
        // This dragon's owner wins; the partner's owner is used only when this one has none, and
        // no Owner key is written if neither has one.
        UUID owner = getOwnerUUID() != null ? getOwnerUUID() : other.getOwnerUUID();
        if (owner != null) out.putUUID("Owner", owner);
        return out;
    }

    /** Two wild dragons lay an egg instead of spawning a baby. */
    @Override
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        // Only a dragon partner leads to an egg; any other partner goes through the inherited
        // path, which calls getBreedOffspring.
        if (partner instanceof WildDragonEntity other) {
            /* The egg drops at the female; otherwise at the partner. */
            WildDragonEntity mother = this.female() ? this : other;
            CompoundTag traits = childTraits(other, level.getRandom());
            mother.spawnAtLocation(DragonEggs.stack(traits.getInt("Look"), traits));
            mother.playSound(SoundEvents.TURTLE_LAY_EGG, 1.0f, 0.6f);
            // Both parents get the 6000-tick breeding cooldown and lose love mode, mirroring what
            // the inherited breeding path does.
            this.setAge(6000);
            other.setAge(6000);
            this.resetLove();
            other.resetLove();
            level.broadcastEntityEvent(this, (byte) 18);
            level.broadcastEntityEvent(partner, (byte) 18);
        } else super.spawnChildFromBreeding(level, partner);
    }

    /** Wild grown dragons may drop an egg of their look; the chance rises with stage. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
        // Babies and tamed dragons never drop an egg, regardless of stage.
        super.dropCustomDeathLoot(level, source, hitByPlayer);
        if (this.isBaby() || this.isTame()) return;
        float chance = switch (getStage()) {
            case 1 -> 0.08f;
            case 2 -> 0.20f;
            case 3 -> 0.50f;
            default -> 0.0f;
        };
        // A stage 2 dragon rolls nextFloat below 0.20, roughly one death in five; stage 0 has
        // chance 0 and never drops one.
        if (this.getRandom().nextFloat() < chance) {
            this.spawnAtLocation(DragonEggs.stack(this.look(), null));
        }
    }

    public int tailLengthIndex() { return this.entityData.get(TAIL_LENGTH); }
    /**
     * Converts the synced index into a length through the shared dragon helper.
     */
    public double tailLength() { return AbstractTrWingedDragonBossEntity.tailLength(tailLengthIndex()); }

    /**
     * Length depends on both build and form indices.
     */
    public double bodyLength() { return DragonFormState.length(build(), form()); }

    public int getStage() { return this.entityData.get(STAGE); }

    /**
     * Out-of-range stages are clamped, so setStage(7) stores 3 and setStage(-1) stores 0.
     */
    public void setStage(int stage) {
        this.entityData.set(STAGE, Mth.clamp(stage, 0, MAX_STAGE));
    }

    /** Guarded: can be called before the entity data exists. */
    private double stageScale() {
        if (this.entityData == null) return 1.0;
        // Clamping keeps the array index in range even for unclamped stage writes such as
        // copyAppearance.
        return STAGE_SCALE[Mth.clamp(getStage(), 0, MAX_STAGE)];
    }

    /**
     * Stage 1 at entity scale 1 gives 0.24 × 1.0 × 1.15 = 0.276; stage 3 gives 0.24 × 2.8 × 1.15 ≈
     * 0.773.
     */
    public double renderScale() {
        return 0.24 * stageScale() * MOB_SCALE * this.getScale();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The hitbox depends on the stage, so it must be recomputed whenever the stage changes on
        // either side.
        if (STAGE.equals(key)) this.refreshDimensions();
    }

    /** Hitbox grows with the stage, capped at {@link #MAX_BOX_SCALE}. */
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Stage 0: k = 0.55 × 1.15 ≈ 0.63, a box about 0.85 wide and 0.95 high. Stage 3: 2.8 ×
        // 1.15 = 3.22 is capped to 2.2, giving 2.97 × 3.3 with eyes at 2.86.
        float k = (float) Math.min(stageScale() * MOB_SCALE, MAX_BOX_SCALE);
        return EntityDimensions.scalable(1.35f * k, 1.5f * k).withEyeHeight(1.3f * k);
    }

    @Override
    public net.minecraft.network.chat.Component getTypeName() {
        // Stage 2 yields the key entity.trnightmare.wild_dragon.arch.
        return net.minecraft.network.chat.Component.translatable(
                "entity.trnightmare.wild_dragon." + STAGE_KEYS[Mth.clamp(getStage(), 0, MAX_STAGE)]);
    }

    /**
     * The parent constructor can call setId before the parts array exists, hence the null check;
     * afterwards every part gets id + 1 + its index.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        if (this.parts != null) for (int i = 0; i < this.parts.length; ++i) this.parts[i].setId(id + i + 1);
    }
    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return this.parts; }

    /** The body's spine points at the current stage scale (see
     *  {@link AbstractTrWingedDragonBossEntity#skeleton}). */
    public Vec3[] skeleton(float pt) {
        // Builds the spine at partial tick pt; mouth, chest, hips, seats and part hitboxes all
        // read fixed indices of this array.
        double s = renderScale();
        float yr = Mth.rotLerp(pt, this.yBodyRotO, this.yBodyRot);
        // Body pitch follows the view only in flight: looking 40° down (xRot 40) tilts the body by
        // -18°, and the tilt is capped at ±35°.
        float pitch = this.isFlying() ? Mth.clamp(-this.getViewXRot(pt) * 0.45f, -35f, 35f) : 0f;
        Vec3[] basis = AbstractTrWingedDragonBossEntity.basis(yr, pitch, 0.0f);
        // Head direction uses the view pitch clamped to -50..60 degrees and the interpolated head
        // yaw.
        Vec3 lookDir = Vec3.directionFromRotation(Mth.clamp(this.getViewXRot(pt), -50f, 60f),
                Mth.rotLerp(pt, this.yHeadRotO, this.yHeadRot));
        Vec3 pos = this.getPosition(pt);
        // The body origin sits 2.2 render-scale units above the feet.
        Vec3 bodyPos = pos.add(0, 2.2 * s, 0);
        Vec3[] pts = AbstractTrWingedDragonBossEntity.skeleton(bodyPos, basis, lookDir,
                s * bodyLength(),
                this.tickCount + pt, this.walkDist,
                0.0, 0.0, (x, z) -> pos.y, 0.0);
        // Females carry a slightly longer tail.
        AbstractTrWingedDragonBossEntity.scaleTail(pts, tailLength() * (this.female() ? 1.08 : 1.0));
        return pts;
    }

    /** Places the part hitboxes along the spine. */
    private void placeParts() {
        // Uses the end-of-tick pose (pt = 1) so the server hitboxes match the entity's current
        // position.
        Vec3[] pts = skeleton(1.0f);
        double s = renderScale();
        for (int i = 0; i < this.parts.length; ++i) {
            float size = (float) (PART_SIZE[i] * s);
            Vec3 p = pts[PlayerDragonParts.AT[i]];
            // The y argument is the bottom of the part box, so subtracting half its size centres
            // the box on the spine point.
            this.parts[i].place(p.x, p.y - size * 0.5, p.z, size);
        }
    }

    /**
     * Replaces the active move control or navigation outright; nothing of the old controller is
     * carried over.
     */
    public void switchMoveControl(MoveControl control) { this.moveControl = control; }

    public void switchNavigation(PathNavigation navigation) { this.navigation = navigation; }

    @Override
    public boolean isFlying() { return this.entityData.get(FLYING); }

    @Override
    public void setFlying(boolean flying) {
        this.entityData.set(FLYING, flying);
        // A dragon that takes off can no longer be asleep.
        if (flying) this.setSleeping(false);
    }

    public boolean wasFlying() { return this.wasFlying; }
    public void setWasFlying(boolean v) { this.wasFlying = v; }
    public void setFlyingTick(int tick) { this.flyingTick = tick; }
    public int getFlyingTick() { return this.flyingTick; }
    @Override
    public boolean shouldStopFlying(Mob mob) {
        // Adds two landing reasons to the shared rule: being ordered to sit and being in love.
        return IFlying.super.shouldStopFlying(mob) || isOrderedToSit() || isInLove();
    }

    @Override
    public void tick() {
        // Flight handling and part placement run on both sides; everything after the client check
        // is server-only.
        super.tick();
        this.handleFlying(this);
        placeParts();
        if (!level().isClientSide()) {
            if (roarCooldown > 0) roarCooldown--;
            if (this.tickCount % 200 == 0) tryNaturalEvolution();
            // Fires only on the first tick of a sit order, making the sitting spot the mind's
            // home.
            if (isOrderedToSit() && !wasSitting) mind.setHome(GlobalPos.of(
                    this.level().dimension(), this.blockPosition()));
            wasSitting = isOrderedToSit();
            // A dragon perched on a player skips its mind entirely until it hops off.
            if (this.getVehicle() instanceof net.minecraft.world.entity.player.Player perch) {
                this.tickPerch(perch);
            } else {
                this.mind.tick(this);
            }
            this.tickShake();
            this.tickCarry();
            // Every 40 ticks, each live non-spectator player within 24 blocks who can see the
            // dragon is told about it.
            if (this.tickCount % 40 == 0) {
                for (var p : this.level().getEntitiesOfClass(net.minecraft.world.entity.player.Player.class,
                        this.getBoundingBox().inflate(24), p -> p.isAlive() && !p.isSpectator()
                                && p.hasLineOfSight(this))) {
                    MonsterCodex.notifyDiscovery(p, this);
                }
            }
            tickRiddenFall();
            // Form stats are reapplied every 40 ticks rather than only on change.
            if (this.tickCount % 40 == 0) DragonFormStats.apply(this, this.form(), true);
            // Frost looks freeze water every other tick while walking.
            if (look() == LOOK_FROST && this.tickCount % 2 == 0) frostWalk();
            // Keep small: push a baby's age back before it grows up.
            if (keepSmall && this.isBaby() && this.tickCount % 100 == 0 && this.getAge() > -2400) {
                // A baby's age counts up toward 0; once it passes -2400 the next 100-tick check
                // resets it to -24000, so it never reaches adulthood.
                this.setAge(-24000);
            }
        }
    }

    /** The owning player, when in this level. */
    @Nullable
    private net.minecraft.world.entity.player.Player owningPlayer() {
        // An owner in another dimension, or an owner that is not a player, yields null.
        return this.getOwner() instanceof net.minecraft.world.entity.player.Player p && p.level() == this.level()
                ? p : null;
    }

    /** The owner is mounted on this dragon. */
    private boolean ownerRiding() {
        net.minecraft.world.entity.player.Player owner = this.owningPlayer();
        // True only when that owner's vehicle is this dragon itself.
        return owner != null && owner.getVehicle() == this;
    }

    /** Entities this dragon never attacks: itself, its riders, spectators, creative players,
     *  its owner and the owner's pets, and allies. */
    public boolean isFriend(LivingEntity entity) {
        // Sharing a root vehicle covers the dragon's riders, its carried prey and a player it is
        // perched on.
        if (entity == this || entity.getRootVehicle() == this.getRootVehicle() || entity.isSpectator()) {
            return true;
        }
        if (entity instanceof Player player && player.isCreative()) return true;
        UUID tamer = this.getOwnerUUID();
        // With no tamer the owner checks are skipped, so a wild dragon treats other owned pets
        // like strangers.
        if (tamer != null && (tamer.equals(entity.getUUID())
                || (entity instanceof OwnableEntity pet && tamer.equals(pet.getOwnerUUID())))) return true;
        if (DragonAllies.allied(this.getOwner(), entity)) return true;
        return SubordinateHelper.isAlly(this, entity) || this.isAlliedTo(entity)
                || entity.isAlliedTo(this);
    }

    /** Looks whose breath sets targets on fire. */
    public boolean flameLine() {
        int look = look();
        return look == LOOK_FLAME || look == LOOK_NETHER || look == LOOK_DAEMONIC;
    }

    /**
     * Look ids; these select breath effects, fire immunity, frost walking, projectile blinking and
     * the display derivation in setDisplay.
     */
    public static final int LOOK_STORM = 0, LOOK_FROST = 1, LOOK_FLAME = 2, LOOK_EARTH = 3, LOOK_HOLY = 4,
            LOOK_DAEMONIC = 5, LOOK_NETHER = 6, LOOK_ENDER = 7, LOOK_VOID = 8, LOOK_DEATH = 9,
            LOOK_VAMPIRIC = 10, LOOK_WATER = 11, LOOK_SEA = 12;

    public static final int MAX_STAGE = 3;

    /** Visual lightning bolt plus a small area hit around it. */
    public void lightningAt(Vec3 at, float mult) {
        // The bolt is visual only and may be absent if creation fails; the damage comes from the
        // area hit either way.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(this.level());
        if (bolt != null) {
            bolt.moveTo(at);
            bolt.setVisualOnly(true);
            this.level().addFreshEntity(bolt);
        }
        // Centred one block above the strike point with radius 2.5, knockback and lift 0.2, and no
        // cone.
        area(at.add(0, 1, 0), 2.5, mult, 0.2, 0.2, null, -1.0);
    }

    public void dustBurst(Vec3 at, int count) {
        if (this.level() instanceof ServerLevel server) {
            // Uses the block under the point for the particle texture; nothing is sent over air.
            BlockState below = this.level().getBlockState(BlockPos.containing(at).below());
            if (!below.isAir()) {
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, below), at.x, at.y + 0.2, at.z,
                        count, 0.6, 0.2, 0.6, 0.15);
            }
        }
    }

    public void splash(Vec3 at, int count) {
        if (this.level() instanceof ServerLevel server) {
            // The horizontal spread is half the dragon's hitbox width, so larger stages splash
            // wider.
            server.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.5, at.z, count,
                    this.getBbWidth() * 0.5, 0.3, this.getBbWidth() * 0.5, 0.2);
        }
    }

    /** Teleports behind the target; falls back to a random blink. */
    public void blinkBehind(LivingEntity target) {
        // Only the horizontal part of the target's look counts; a target looking straight up or
        // down gives a near-zero vector, replaced by +x.
        Vec3 look = target.getLookAngle().multiply(1, 0, 1);
        look = look.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : look.normalize();
        // The landing point is 2.5 plus the dragon's own width behind the target, e.g. 2.5 + 1.55
        // ≈ 4.05 blocks for a stage 1 dragon.
        Vec3 behind = target.position().subtract(look.scale(2.5 + this.getBbWidth()));
        portal(this.position());
        if (this.randomTeleport(behind.x, behind.y, behind.z, false)) {
            portal(this.position());
            this.playSound(SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.7f);
        } else {
            blinkRandom();
        }
    }

    /** Up to eight tries to teleport somewhere nearby. */
    public void blinkRandom() {
        // Each try picks a point up to 8 blocks away on both horizontal axes and -2..+2 blocks
        // vertically; if all eight fail the dragon stays put silently.
        for (int i = 0; i < 8; i++) {
            double x = this.getX() + (this.getRandom().nextDouble() - 0.5) * 16.0;
            double z = this.getZ() + (this.getRandom().nextDouble() - 0.5) * 16.0;
            portal(this.position());
            if (this.randomTeleport(x, this.getY() + this.getRandom().nextInt(5) - 2.0, z, false)) {
                portal(this.position());
                this.playSound(SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.7f);
                return;
            }
        }
    }

    /**
     * Server-only particles at mid-height; called before and after a teleport to mark both ends.
     */
    private void portal(Vec3 at) {
        if (this.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.PORTAL, at.x, at.y + this.getBbHeight() * 0.5, at.z, 40,
                    this.getBbWidth() * 0.5, this.getBbHeight() * 0.5, this.getBbWidth() * 0.5, 0.4);
        }
    }

    /** Frost dragons freeze water under them like Frost Walker. */
    private void frostWalk() {
        // Only on the ground and not in flight; checks the layer one block below the feet.
        if (this.isFlying() || !this.onGround()) return;
        BlockState ice = Blocks.FROSTED_ICE.defaultBlockState();
        // Radius grows with stage: 2 at stage 0, 5 at stage 3.
        int r = 2 + getStage();
        BlockPos base = this.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-r, -1, -r), base.offset(r, -1, r))) {
            // Trims the square scan to a circle of radius r around the dragon.
            if (!pos.closerToCenterThan(this.position(), r)) continue;
            if (!this.level().getBlockState(pos.above()).isAir()) continue;
            // Only the block frosted ice melts into, with air above and room for ice, is replaced.
            if (this.level().getBlockState(pos) != FrostedIceBlock.meltsInto() || !ice.canSurvive(this.level(), pos)
                    || !this.level().isUnobstructed(ice, pos, CollisionContext.empty())) continue;
            this.level().setBlockAndUpdate(pos, ice);
            // Each new ice block gets a melt check 60..120 ticks later, so the trail thaws behind
            // the dragon.
            this.level().scheduleTick(pos, Blocks.FROSTED_ICE, Mth.nextInt(this.getRandom(), 60, 120));
        }
    }

    /** A ridden dragon that falls far enough opens its wings. */
    private void tickRiddenFall() {
        // Only a player-controlled dragon that can fly (not a baby, not form 2) and has fallen
        // more than 2 blocks outside water opens its wings.
        if (this.getControllingPassenger() instanceof Player && !this.isFlying() && !this.onGround()
                && !this.isInWater() && this.fallDistance > 2.0f && combatCanFly()) {
            setFlying(true);
            this.fallDistance = 0.0f;
            // Keeps 10% of the vertical speed so the take-off stops the fall sharply without
            // reversing it.
            this.setDeltaMovement(this.getDeltaMovement().multiply(1, 0.1, 1));
            this.playSound(SoundEvents.ENDER_DRAGON_FLAP, 2.0f, 1.0f);
        }
    }

    @Override
    public CreatureMind mind() { return mind; }

    @Override
    @Nullable
    public LivingEntity mindOwner() {
        // Non-living owners are reported as no owner to the mind.
        return this.getOwner() instanceof LivingEntity owner ? owner : null;
    }

    @Override
    public boolean mindIsFriend(LivingEntity entity) { return isFriend(entity); }

    @Override
    public boolean mindBusy() {
        // Any rider, a running combat move, a current target or riding something itself keeps the
        // mind from taking over.
        return this.getControllingPassenger() != null || combat.busy() || mindTarget() != null || this.isPassenger();
    }

    @Override
    public boolean mindSitting() { return isOrderedToSit(); }

    @Override
    public void mindAction(String action) {
        // Unknown action names map to 0 and nothing plays; grumble picks one of 11, 12 or 4 with
        // equal chance.
        int id = switch (action) {
            case "sniff" -> 1;
            case "drink" -> 2;
            case "eat" -> 3;
            case "grumble" -> switch (this.getRandom().nextInt(3)) {
                case 0 -> 11;
                case 1 -> 12;
                default -> 4;
            };
            case "flex" -> 5;
            case "shake" -> 6;
            case "roar" -> 7;
            case "dance" -> 8;
            case "preen" -> 9;
            case "threaten" -> 10;
            default -> 0;
        };
        // Babies dance instead of flexing.
        if (id == 5 && this.isBaby()) id = 8;
        if (id != 0) startAction(id);
    }

    @Override
    public boolean mindActing() { return actionActive(); }

    @Override
    public void mindRest(int level) { setRest(level); }

    @Override
    public int mindRestLevel() { return rest(); }

    @Override
    @Nullable
    public LivingEntity mindTarget() { return BrainUtils.getTargetOfEntity(this); }

    @Override
    public void mindAttack(@Nullable LivingEntity target) {
        // Null clears the attack target; a friend is silently ignored; any other target also wakes
        // the dragon by setting rest to 0.
        if (target == null) {
            BrainUtils.clearMemory(this, MemoryModuleType.ATTACK_TARGET);
        } else if (!isFriend(target)) {
            BrainUtils.setTargetOfEntity(this, target);
            setRest(0);
        }
    }

    /** Form 2 cannot fly. */
    @Override
    public boolean mindCanFly() { return form() != 2; }

    @Override
    public void mindSetFlying(boolean flying) {
        // Landing is always allowed, but taking off is ignored when the dragon cannot fly.
        if (mindCanFly() || !flying) setFlying(flying);
    }

    @Override
    public void mindHover(boolean hover) { this.hovering = hover; }

    @Override
    public boolean mindCanCarry(Entity passenger) { return canAddPassenger(passenger); }

    @Override
    public boolean mindCatch(Player owner) { return owner.startRiding(this, true); }

    @Override
    public CombatState combat() { return combat; }

    @Override
    public List<CombatMove> combatMoves() { return MOVES; }

    /**
     * Babies never take to the air for combat even when their form could fly.
     */
    @Override
    public boolean combatCanFly() { return mindCanFly() && !this.isBaby(); }

    @Override
    public boolean combatAirborne() { return this.isFlying() && !this.onGround(); }

    @Override
    public void combatSetFlying(boolean flying) { mindSetFlying(flying); }

    @Override
    public double combatRange() { return breathRange(); }

    @Override
    public double combatReach() { return meleeReach(); }

    @Override
    public boolean combatIsFriend(LivingEntity entity) { return isFriend(entity); }

    @Override
    public float combatAggression() {
        // Enrage adds 0.3 before clamping, so a trait of 0.8 becomes 1.0 and 0.5 becomes 0.8.
        float aggression = mind.personality().trait(Personality.Trait.AGGRESSION);
        return Mth.clamp(enraged() ? aggression + 0.3f : aggression, 0.0f, 1.0f);
    }

    @Override
    public void combatSync(int move, int phase, long start, int charge) {
        this.entityData.set(MOVE, move);
        this.entityData.set(MOVE_PHASE, phase);
        this.entityData.set(MOVE_START, start);
        this.entityData.set(MOVE_CHARGE, charge);
    }

    @Override
    public void combatGiveUp() { mindAttack(null); }

    /** Melee hit from the mouth; returns whether the target was hurt. */
    public boolean strike(LivingEntity target, float dmgMult, double kb) {
        // A hit lands if the mouth is inside the target's box grown by reach, or the target is
        // within melee reach of the dragon's position.
        Vec3 mouth = this.mouth();
        // For a 0.6-wide target and a stage 1 dragon: 1.6 + 0.3 + 0.276 × 2 ≈ 2.45 blocks around
        // the target box.
        double reach = 1.6 + target.getBbWidth() * 0.5 + renderScale() * 2.0;
        if (!target.getBoundingBox().inflate(reach).contains(mouth)
                && !(target.position().distanceTo(this.position()) <= this.meleeReach()
                        + target.getBbWidth() * 0.5)) return false;
        // Damage is attackDamage, so enrage applies, times the move's multiplier; knockback is
        // applied only when the hit landed.
        boolean hit = target.hurt(this.damageSources().mobAttack(this), this.attackDamage() * dmgMult);
        if (hit && kb > 0) {
            // Horizontal push away from the dragon plus a lift of 0.15 × kb; a target right on top
            // of the dragon gets no push.
            Vec3 push = target.position().subtract(this.position());
            push = push.multiply(1, 0, 1);
            if (push.lengthSqr() > 1.0E-4) {
                push = push.normalize();
                target.push(push.x * kb, 0.15 * kb, push.z * kb);
                target.hurtMarked = true;
            }
        }
        return hit;
    }

    /** AoE strike: everything within {@code radius} of {@code center} takes the hit and a
     *  radial push (plus {@code lift} up), optionally only inside the front cone. Returns
     *  how many were hurt. */
    public int area(Vec3 center, double radius, float dmgMult, double kb, double lift, @Nullable Vec3 coneDir, double coneCos) {
        // Targets are found in a cube around the centre and then filtered by true distance to
        // their body centre.
        int struck = 0;
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> e.isAlive() && !isFriend(e))) {
            Vec3 rel = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(center);
            double d = rel.length();
            // Half the target's width is added to the radius, so wide targets are caught at their
            // edge.
            if (d > radius + target.getBbWidth() * 0.5) continue;
            // coneCos is the minimum cosine to the cone axis; -1.0 lets every direction through,
            // and a target almost at the centre skips the test.
            if (coneDir != null && d > 1.0E-3 && rel.scale(1.0 / d).dot(coneDir) < coneCos) continue;
            // Only hits the target accepted are counted; dmgMult 0 gives a push without damage.
            if (dmgMult > 0 && target.hurt(this.damageSources().mobAttack(this), this.attackDamage() * dmgMult)) struck++;
            // The push is applied even when the damage was refused.
            Vec3 push = rel.multiply(1, 0, 1);
            if (push.lengthSqr() > 1.0E-4 && (kb > 0 || lift > 0)) {
                push = push.normalize();
                target.push(push.x * kb, lift, push.z * kb);
                target.hurtMarked = true;
            }
        }
        return struck;
    }

    /** Breath cone from the mouth along {@code dir}, stopped by blocks. Water looks also put
     *  out fire along the way. */
    public void breathCone(Vec3 dir, float mult) {
        // Breath runs from the mouth up to breathRange, shortened by the first solid block.
        Vec3 from = this.mouth();
        double range = breathRange();
        // A zero direction cannot be normalised, so nothing happens.
        if (dir.lengthSqr() < 1.0E-4) return;
        Vec3 axis = dir.normalize();
        // Fluids are ignored by the ray, so breath passes through water.
        Vec3 to = this.level().clip(new ClipContext(from, from.add(axis.scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getLocation();
        double length = to.distanceTo(from);
        boolean water = look() == LOOK_WATER || look() == LOOK_SEA;
        if (water) {
            // Water looks walk the ray one block at a time and clear fire blocks in the 3×3×3
            // around each step, up to one block past the end.
            for (double d = 0.0; d <= length + 1.0; d += 1.0) {
                BlockPos at = BlockPos.containing(from.add(axis.scale(d)));
                for (BlockPos near : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
                    if (this.level().getBlockState(near).is(BlockTags.FIRE)) this.level().removeBlock(near, false);
                }
            }
        }
        // The search box grows with length to cover the widening cone.
        AABB box = new AABB(from, to).inflate(1.0 + 0.15 * length);
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !isFriend(e))) {
            Vec3 rel = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(from);
            // Projection onto the axis; targets behind the mouth or past the block hit are
            // skipped.
            double along = rel.dot(axis);
            if (along < 0.0 || along > length) continue;
            // The cone widens with distance from the mouth.
            double radius = 0.8 + 0.15 * along + target.getBbWidth() * 0.5;
            // At 10 blocks along, a 0.6-wide target is hit within 0.8 + 1.5 + 0.3 = 2.6 blocks of
            // the axis.
            if (rel.subtract(axis.scale(along)).lengthSqr() > radius * radius) continue;
            if (water) target.clearFire();
            // The look effect applies only when the damage was accepted.
            if (target.hurt(this.damageSources().mobAttack(this), this.attackDamage() * mult)) applyTypeEffect(target);
        }
    }

    /** Extra effect of a breath hit, by look. */
    public void applyTypeEffect(LivingEntity target) {
        // Storm, earth and any look without its own case fall to the default weakness.
        switch (look()) {
            case LOOK_FROST -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), this);
                // Each hit adds 40 frozen ticks, capped at 60 past the freezing threshold.
                target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 60, target.getTicksFrozen() + 40));
            }
            case LOOK_FLAME, LOOK_DAEMONIC, LOOK_NETHER -> target.igniteForSeconds(4.0f);
            case LOOK_HOLY -> target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0), this);
            case LOOK_ENDER -> target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 20, 0), this);
            case LOOK_VOID, LOOK_DEATH -> target.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), this);
            // Vampiric hits heal the dragon rather than affecting the target.
            case LOOK_VAMPIRIC -> this.heal(1.5f);
            case LOOK_WATER, LOOK_SEA -> {
                Vec3 push = target.position().subtract(this.position()).multiply(1, 0, 1);
                if (push.lengthSqr() > 1.0E-4) {
                    push = push.normalize();
                    target.push(push.x * 0.5, 0.1, push.z * 0.5);
                    target.hurtMarked = true;
                }
            }
            default -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), this);
        }
    }

    /** Roar that frightens and slows everything hostile in {@code radius}. */
    public void roarAt(double radius, int duration) {
        // Fear amplifier equals the stage, so stronger dragons frighten harder; both effects last
        // the given duration.
        this.playSound(SoundEvents.ENDER_DRAGON_GROWL, 2.0f, this.getVoicePitch());
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(radius), e -> e.isAlive() && !isFriend(e))) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), duration,
                    getStage(), false, true, true), this);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 1, false, true, true), this);
        }
    }

    /** Picks up a small non-player mob and carries it for a few seconds. */
    public boolean grab(LivingEntity target) {
        // Players, passengers, entities with riders, and anything wider than 0.8 of the dragon's
        // width cannot be grabbed.
        if (target instanceof Player || target.getBbWidth() > this.getBbWidth() * 0.8 || target.isPassenger()
                || target.isVehicle()) return false;
        // carried is set before riding starts so canAddPassenger and positionRider already treat
        // the target as prey, and cleared again if riding fails.
        this.carried = target;
        if (!target.startRiding(this, true)) {
            this.carried = null;
            return false;
        }
        // Holds for 60..119 ticks.
        this.carryTicks = 60 + this.getRandom().nextInt(60);
        return true;
    }

    @Nullable
    public Entity carried() { return carried; }

    private void tickCarry() {
        // Forgets prey that died or left by any other means.
        if (carried == null) return;
        if (!carried.isAlive() || carried.getVehicle() != this) {
            carried = null;
            return;
        }
        // Drop the prey when time is up or a rider takes control.
        if (--carryTicks <= 0 || this.isVehicle() && this.getControllingPassenger() != null) {
            Entity drop = carried;
            // Cleared before dismounting so that nothing during stopRiding still sees the entity
            // as carried prey.
            carried = null;
            drop.stopRiding();
        }
    }

    /** After a swim the dragon shakes itself dry once back on land. */
    private void tickShake() {
        // Riding something pauses the soak counter entirely.
        if (this.isPassenger()) return;
        if (this.isInWater() && this.getFluidHeight(FluidTags.WATER) > 0.4) {
            // Only water deeper than 0.4 blocks soaks the dragon.
            soakedTicks = Math.min(80, soakedTicks + 1);
        } else if (soakedTicks > 20 && this.onGround() && !this.isInWater()) {
            soakedTicks = 0;
            if (!actionActive() && !combat.busy()) startAction(6);
        } else if (!this.isInWater()) {
            soakedTicks = Math.max(0, soakedTicks - 1);
        }
    }

    /** Perched on a player: hops off when the player flies, swims, sleeps, dies or sneaks long enough. */
    private void tickPerch(Player owner) {
        // A perched dragon holds rest level 2 every tick and is reset to 0 when it leaves.
        setRest(2);
        boolean leave = owner.getAbilities().flying || owner.isFallFlying() || owner.isInWater() || owner.isSleeping()
                || !owner.isAlive();
        // Sneaking must be continuous; more than 30 ticks in a row (31 ticks) makes it hop off.
        perchSneak = owner.isShiftKeyDown() ? perchSneak + 1 : 0;
        if (leave || perchSneak > 30) {
            perchSneak = 0;
            this.stopRiding();
            setRest(0);
        }
    }

    /**
     * Counts dragon passengers of any age on the player.
     */
    public static int perched(Player player) {
        int count = 0;
        for (Entity passenger : player.getPassengers()) {
            if (passenger instanceof WildDragonEntity) count++;
        }
        return count;
    }

    public static boolean canPerchOn(Player player, Entity passenger) {
        // With MAX_PERCHED 3, a fourth baby is refused.
        return passenger instanceof WildDragonEntity dragon && dragon.isBaby() && perched(player) < MAX_PERCHED;
    }

    /** Tamed dragons past the first stage evolve once their EP reaches the next threshold. */
    private void tryNaturalEvolution() {
        // Runs every 200 ticks from tick; stage 0 and the last stage never evolve here, and only
        // tamed dragons do.
        if (keepSmall) return;
        int stage = getStage();
        if (stage < 1 || stage >= MAX_STAGE || !this.isTame()) return;
        // A tamed adult (stage 1) with 250000 EP meets EVOLVE_EP[2] = 2.0e5 and moves to stage 2.
        if (TensuraEPCapability.getEP(this) >= EVOLVE_EP[stage + 1]) evolve();
    }

    @Override
    public boolean fireImmune() {
        int look = look();
        return look == LOOK_FLAME || look == LOOK_NETHER || look == LOOK_DAEMONIC || super.fireImmune();
    }

    public int getRiderSeats() { return SEATS; }

    public boolean isSaddleRequired() { return false; }

    public int getChestsAllowed() { return 2; }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Riders take seats by their order in the passenger list; riders past the fourth seat use
        // the parent placement.
        if (passenger != carried) {
            int index = this.getPassengers().indexOf(passenger);
            if (index >= 0 && index < SEATS) {
                // The seat is raised by 0.8 of the spine radius at that point, scaled to the
                // stage, so riders sit on the back rather than inside it.
                Vec3 seat = skeleton(1.0f)[SEAT_AT[index]]
                        .add(0, AbstractTrWingedDragonBossEntity.radius(SEAT_AT[index]) * renderScale() * 0.8, 0);
                // Subtracting the passenger's own attachment offset puts its attachment point, not
                // its feet, on the seat.
                Vec3 attach = passenger.getVehicleAttachmentPoint(this);
                callback.accept(passenger, seat.x - attach.x, seat.y - attach.y, seat.z - attach.z);
                if (passenger instanceof LivingEntity rider) rider.yBodyRot = this.yBodyRot;
                return;
            }
            super.positionRider(passenger, callback);
            return;
        }
        // Carried prey hangs below the chest.
        Vec3 claw = chest().subtract(0,
                AbstractTrWingedDragonBossEntity.radius(5) * renderScale() + passenger.getBbHeight(), 0);
        // For a stage 1 dragon and a 0.9-tall sheep, the sheep's position is the chest point
        // lowered by radius(5) × 0.276 + 0.9.
        callback.accept(passenger, claw.x, claw.y, claw.z);
    }

    @Override
    public boolean isNoGravity() {
        // Gravity is off while a rider steers in flight or the mind has ordered a hover.
        return super.isNoGravity() || this.getControllingPassenger() != null && this.isFlying() || hovering;
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        // Flying uses half the flying speed attribute, 0.45 at the base 0.9; walking is 1.3 times
        // the parent's ridden speed.
        if (this.isFlying()) return (float) this.getAttributeValue(Attributes.FLYING_SPEED) * 0.5f;
        return super.getRiddenSpeed(player) * 1.3f;
    }

    /** Jump climbs (and takes off); looking down while moving forward dives. */
    protected void applyExtraRidingMovement(Player controller, Vec3 input) {
        // Holding jump takes off if grounded and adds 0.12 upward speed each tick.
        if (((LivingEntityJumpingAccessor) controller).trnightmare$jumping()) {
            if (!this.isFlying()) setFlying(true);
            this.setDeltaMovement(this.getDeltaMovement().add(0, 0.12, 0));
        } else if (this.isFlying() && input.z > 0 && controller.getXRot() > 25.0f) {
            // Dive speed scales with pitch: looking 45° down adds -0.1 per tick, straight down
            // adds -0.2.
            this.setDeltaMovement(this.getDeltaMovement().add(0, -0.1 * (controller.getXRot() / 90.0f) * 2.0, 0));
        }
    }

    /** Rider's roar: frightens, slows and pushes back everything nearby that isn't an ally. */
    public void mountAbility(Player rider) {
        // Server-only and gated by the 100-tick cooldown, which is set before any effect runs.
        if (roarCooldown > 0 || !(this.level() instanceof ServerLevel server)) return;
        roarCooldown = ROAR_COOLDOWN;
        server.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.NEUTRAL, 1.6f, 1.25f - 0.1f * getStage());
        this.swing(InteractionHand.MAIN_HAND, true);
        // Radius 6 at stage 0, 12 at stage 3.
        double radius = 6.0 + 2.0 * getStage();
        // This filter is separate from isFriend: it skips the dragon, everything on its root
        // vehicle, its subordinate allies and entities allied to the rider.
        for (LivingEntity target : server.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(radius),
                e -> e.isAlive() && e != this && e.getRootVehicle() != this.getRootVehicle()
                        && !SubordinateHelper.isAlly(this, e) && !e.isAlliedTo(rider))) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 100,
                    getStage(), false, true, true), this);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1, false, true, true), this);
            Vec3 push = target.position().subtract(this.position()).multiply(1, 0, 1);
            if (push.lengthSqr() > 1.0E-4) {
                push = push.normalize();
                target.push(push.x * 0.8, 0.25, push.z * 0.8);
                target.hurtMarked = true;
            }
        }
    }

    @Override
    public boolean canBeNamed(Player player) { return !this.isTamedByNonPlayer(); }

    public int getMaxEvolutionState() { return MAX_STAGE; }

    public int getCurrentEvolutionState() { return getStage(); }

    public void setCurrentEvolutionState(int state) { setStage(state); }

    /** Moves up one stage and raises health, damage, armor and flying speed. */
    public void evolve() {
        // Keep-small blocks every evolution, including ones ordered from outside.
        if (keepSmall) return;
        int current = getStage();
        if (current >= MAX_STAGE) return;
        int next = current + 1;
        setStage(next);
        // Gains grow with the new stage: reaching stage 2 adds 160 health and 12 damage; armor
        // (+3) and flying speed (+0.08) rise by a fixed step.
        gainMaxHealth(this, 80.0 * next);
        gainAttackDamage(this, 6.0 * next);
        AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.setBaseValue(armor.getBaseValue() + 3.0);
        AttributeInstance flying = this.getAttribute(Attributes.FLYING_SPEED);
        if (flying != null) flying.setBaseValue(flying.getBaseValue() + 0.08);
        if (this.level() instanceof ServerLevel server) {
            server.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.NEUTRAL, 2.0f, 0.9f);
        }
    }

    /**
     * Feeding and the inherited love-mode checks both use the DRAGON_FOOD tag.
     */
    public boolean isFood(ItemStack stack) { return stack.is(DRAGON_FOOD); }

    /**
     * No item tames a dragon by feeding.
     */
    public boolean isTamingFood(ItemStack stack) { return false; }

    /** Only tamed, standing allies of opposite sex can mate. */
    public boolean canMate(Animal animal) {
        // Both dragons must be tamed, standing, able to breed, of opposite sex and allied; this
        // also guarantees spawnChildFromBreeding finds a female.
        if (animal == this || !(animal instanceof WildDragonEntity partner)) return false;
        if (!this.isTame() || !partner.isTame() || this.isInSittingPose() || partner.isInSittingPose()) return false;
        return this.canBreed() && partner.canBreed() && female() != partner.female()
                && SubordinateHelper.isAlly(this, partner);
    }

    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // Creation can fail, in which case no baby is made; the baby inherits this dragon's owner
        // and tamed state.
        WildDragonEntity baby = WildDragonRegistration.WILD_DRAGON.get().create(level);
        if (baby == null) return null;
        UUID owner = this.getOwnerUUID();
        if (owner != null) {
            baby.setOwnerUUID(owner);
            baby.setTame(true, true);
        }
        // A non-dragon partner leaves this dragon as both parents.
        WildDragonEntity mate = other instanceof WildDragonEntity d ? d : this;
        RandomSource random = level.getRandom();
        WildDragonEntity pick = random.nextBoolean() ? this : mate;
        baby.entityData.set(LOOK, pick.look());
        baby.entityData.set(BODY, (random.nextBoolean() ? this : mate).body());
        baby.entityData.set(HORNS, (random.nextBoolean() ? this : mate).horns());
        baby.entityData.set(WINGS, (random.nextBoolean() ? this : mate).wings());
        baby.entityData.set(SCALES, (random.nextBoolean() ? this : mate).scales());
        // Variant and right eye are inherited one time in four; otherwise variant is 0 and the eye
        // is -1, the same rule childTraits uses.
        baby.entityData.set(VARIANT, random.nextInt(4) == 0 ? (random.nextBoolean() ? this : mate).variant() : 0);
        baby.entityData.set(CREST, (random.nextBoolean() ? this : mate).crest());
        baby.entityData.set(EXTRAS, (random.nextBoolean() ? this : mate).extras());
        baby.entityData.set(MARKINGS, (random.nextBoolean() ? this : mate).markings());
        baby.entityData.set(BUILD, (random.nextBoolean() ? this : mate).build());
        baby.entityData.set(FORM, (random.nextBoolean() ? this : mate).form());
        baby.entityData.set(WING_PATTERN, (random.nextBoolean() ? this : mate).wingPattern());
        baby.entityData.set(SCALE_PATTERN, (random.nextBoolean() ? this : mate).scalePattern());
        baby.entityData.set(CLAWS, (random.nextBoolean() ? this : mate).claws());
        baby.entityData.set(UNDERBELLY, (random.nextBoolean() ? this : mate).underbelly());
        baby.entityData.set(EYE_RIGHT, random.nextInt(4) == 0 ? (random.nextBoolean() ? this : mate).eyeRight() : -1);
        baby.entityData.set(TAIL, (random.nextBoolean() ? this : mate).tail());
        baby.entityData.set(SEX, 1 + random.nextInt(2));
        baby.entityData.set(TAIL_LENGTH, (random.nextBoolean() ? this : mate).tailLengthIndex());
        // Babies always start at stage 0, whatever the parents' stages.
        baby.setStage(0);
        return baby;
    }

    /** Natural spawns are thinned by the configured rarity; in water they need an ocean or river biome. */
    public static boolean checkWildDragonSpawnRules(EntityType<? extends Mob> type, LevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Spawners, spawn eggs and commands bypass every rule below.
        if (reason == MobSpawnType.SPAWNER || reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND) {
            return true;
        }
        // A rarity of N lets one natural attempt in N through; values below 1 are treated as 1 so
        // the bound stays valid.
        if (random.nextInt(Math.max(1, SpawnConfig.get().wildDragonRarity)) != 0) return false;
        // Water spawns need an ocean or river biome and skip the air and vanilla mob checks.
        if (level.getFluidState(pos).is(FluidTags.WATER)) {
            Holder<Biome> biome = level.getBiome(pos);
            return biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER);
        }
        return level.getBlockState(pos).isAir() && Mob.checkMobSpawnRules(type, level, reason, pos, random);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData data) {
        // Only spawn reasons that allow randomised data roll traits; other spawns keep what they
        // already have.
        if (this.canRandomizeSpawnData(reason)) {
            WildDragonSpawns.Traits t = WildDragonSpawns.roll(level.getBiome(this.blockPosition()), level.getRandom());
            applyTraits(t);
            this.entityData.set(SEX, 1 + level.getRandom().nextInt(2));
            // One in ten spawns as an adult.
            setStage(level.getRandom().nextInt(10) == 0 ? 1 : 0);
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    protected SoundEvent getAmbientSound() { return SoundEvents.RAVAGER_AMBIENT; }

    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.ENDER_DRAGON_HURT; }

    protected SoundEvent getDeathSound() { return SoundEvents.RAVAGER_DEATH; }

    /** Larger stages sound deeper. */
    @Override
    public float getVoicePitch() {
        // Stage 0 speaks at 1.25 times the base pitch, stage 3 at 0.89.
        return super.getVoicePitch() * (1.25f - 0.12f * getStage());
    }

    @Override
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    /**
     * Builds the brain from the sensors and activity groups this class supplies.
     */
    protected Brain.Provider<?> brainProvider() {
        return new SmartBrainProvider<>(this);
    }

    @Override
    protected void customServerAiStep() {
        // A dragon riding something (such as a perched baby) does no AI here at all.
        super.customServerAiStep();
        if (this.isPassenger()) return;
        // Under its owner the dragon drops its target and leaves fighting to the rider.
        if (ownerRiding()) {
            if (mindTarget() != null) mindAttack(null);
            // The planner is reset with the current time so no move carries on under the owner.
            CombatPlanner.reset(this, this.level().getGameTime());
            return;
        }
        // The planner runs first; the brain only moves the dragon when no fight is on, the mind
        // has not claimed it, it rests below level 2 and no action plays.
        boolean fighting = CombatPlanner.tick(this, this, mindTarget());
        if (!fighting && !mind.claimed() && rest() < 2 && !actionActive()) tickBrain(this);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Ender and void dragons sometimes blink away from projectiles.
        if ((look() == LOOK_ENDER || look() == LOOK_VOID) && !this.level().isClientSide()
                && source.getDirectEntity() instanceof Projectile && this.getRandom().nextFloat() < 0.35f
                && !this.isVehicle()) {
            // Returning false cancels the hit completely; the blink only happens server-side, for
            // projectile damage, and when nobody rides the dragon.
            blinkRandom();
            return false;
        }
        // Move 12's active phase blocks most damage and throws melee attackers back.
        if (moveId() == 12 && movePhase() == 2) {
            // The active phase keeps 40% of the damage, so a 20-point hit deals 8.
            amount *= 0.4f;
            if (source.getDirectEntity() instanceof LivingEntity attacker && attacker != this) {
                Vec3 push = attacker.position().subtract(this.position()).multiply(1, 0, 1);
                if (push.lengthSqr() > 1.0E-4) {
                    push = push.normalize();
                    attacker.push(push.x * 1.2, 0.3, push.z * 1.2);
                    attacker.hurtMarked = true;
                }
            }
        }
        boolean hurt = super.hurt(source, amount);
        // Only damage that landed disturbs the mind and wakes the dragon: a sitting dragon drops
        // to rest 1, others to 0.
        if (hurt) {
            mind.disturb(120.0f);
            setRest(isOrderedToSit() ? 1 : 0);
        }
        return hurt;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Checks run in a fixed order: keep-small toggle, ally riding, feeding, perching, then the
        // parent handling.
        if (this.isTame() && this.isOwnedBy(player) && player.isShiftKeyDown() && stack.is(KEEP_SMALL)) {
            if (!this.level().isClientSide()) {
                keepSmall = !keepSmall;
                if (!player.getAbilities().instabuild) stack.shrink(1);
                player.displayClientMessage(Component.translatable(keepSmall ? "trnightmare.dragon.keep_small_on"
                        : "trnightmare.dragon.keep_small_off", this.getDisplayName()), true);
            }
            // Success is reported on both sides so the client swings without waiting, while state
            // changes happen only on the server.
            return InteractionResult.sidedSuccess(this.level().isClientSide());
        }
        // Allies of the owner may ride with an empty hand.
        if (this.isTame() && !this.isOwnedBy(player) && DragonAllies.allied(this.getOwner(), player) && stack.isEmpty()
                && !player.isShiftKeyDown()) {
            // Riding still needs a free passenger slot; a refused ally gets the success result
            // anyway.
            if (!this.level().isClientSide() && canAddPassenger(player)) player.startRiding(this);
            return InteractionResult.sidedSuccess(this.level().isClientSide());
        }
        if (this.isTame() && this.isOwnedBy(player)) {
            // Food is taken only while hunger is below 90 and the owner is not sneaking; each item
            // adds 30 to hunger, heals 10% of max health and plays the eat action.
            if (isFood(stack) && mind.hunger() < 90.0f && !player.isShiftKeyDown()) {
                if (!this.level().isClientSide()) {
                    if (!player.getAbilities().instabuild) stack.shrink(1);
                    mind.feed(30.0f);
                    this.heal(this.getMaxHealth() * 0.1f);
                    startAction(3);
                }
                return InteractionResult.sidedSuccess(this.level().isClientSide());
            }
            // Sneaking with an empty hand perches a baby on the owner; the dragon stops moving and
            // drops its target first.
            if (player.isShiftKeyDown() && stack.isEmpty() && canPerchOn(player, this)) {
                if (!this.level().isClientSide()) {
                    this.getNavigation().stop();
                    mindAttack(null);
                    this.startRiding(player, true);
                }
                return InteractionResult.sidedSuccess(this.level().isClientSide());
            }
        }
        // Everything not handled above goes to the parent, which covers sitting, riding and
        // breeding.
        return super.mobInteract(player, hand);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Prey may board while at most SEATS passengers are aboard; a player may also board when
        // there is no prey and exactly SEATS passengers are aboard.
        if (passenger == carried) return this.getPassengers().size() <= SEATS;
        if (passenger instanceof Player && carried == null && this.getPassengers().size() == SEATS) return true;
        return super.canAddPassenger(passenger);
    }

    public List<? extends ExtendedSensor<? extends WildDragonEntity>> getSensors() {
        // Only nearby entities and the last attacker are sensed.
        return ObjectArrayList.of(new NearbyLivingEntitySensor<>(), new HurtBySensor<>());
    }

    public BrainActivityGroup<? extends WildDragonEntity> getCoreTasks() {
        // Core tasks always run: looking at the look target and walking or flying toward the walk
        // target.
        return BrainActivityGroup.coreTasks(new LookAtTarget<>(), TensuraTamableEntity.getMoveOrFlyToWalkTarget());
    }

    public BrainActivityGroup<? extends WildDragonEntity> getIdleTasks() {
        // The first branch runs the first applicable of wandering home, hunting animal prey,
        // following the owner and choosing look targets; the second picks randomly between a new
        // walk/fly target and idling 30..59 ticks, but never while ordered to sit.
        return BrainActivityGroup.idleTasks(
                new FirstApplicableBehaviour<WildDragonEntity>(
                        TensuraBehaviourHelper.getMoveToWanderPos(),
                        TensuraBehaviourHelper.getPreyTargeting(this, TensuraBehaviourHelper.getAnimalPreyPredicate(this)),
                        new SubordinateFollowOwner<WildDragonEntity>().speedMod(1.2f).canTeleportOffGroundWhen(entity -> {
                            // Following an owner who is off the ground switches the dragon to
                            // flight and allows the teleport.
                            entity.setFlying(true);
                            return true;
                        }),
                        new SetPlayerLookTarget<>(),
                        new SetRandomLookTarget<>()),
                new OneRandomBehaviour<WildDragonEntity>(
                        new SetRandomFlyAndWalkTarget<>(),
                        new Idle<WildDragonEntity>().runFor(entity -> entity.getRandom().nextInt(30, 60)))
                        .startCondition(entity -> !entity.isOrderedToSit()));
    }

    public BrainActivityGroup<? extends WildDragonEntity> getFightTasks() {
        // Melee from the brain is held back while the dragon carries riders or a combat move is
        // running, leaving those cases to the rider or the planner.
        return BrainActivityGroup.fightTasks(
                new InvalidateNeutralAttackTarget<WildDragonEntity>().invalidateIf(this::shouldStopTarget),
                new SetWalkTargetToAttackTarget<WildDragonEntity>().speedMod((owner, target) -> 1.3f),
                new AnimatableMeleeAttack<WildDragonEntity>(0)
                        .startCondition(entity -> !entity.isVehicle() && !entity.combat().busy()));
    }

    /** Breath reach grows with stage, and doubles in the air at the first stage. */
    public double breathRange() {
        // Stage 2 in flight reaches 10 + 6 + 10 = 26 blocks; at stage 0 the flight bonus doubles
        // 10 to 20.
        return 10.0 + 3.0 * getStage() + (this.isFlying() ? 10.0 : 0.0);
    }

    public double meleeReach() {
        // A stage 1 dragon: 0.78 (half of its 1.55 width) + 6 × 0.276 + 1.2 ≈ 3.63 blocks.
        return this.getBbWidth() * 0.5 + 6.0 * renderScale() + 1.2;
    }

    public float attackDamage() {
        // Enrage multiplies the attribute by 1.3, so the base 16 becomes 20.8.
        float dmg = (float) this.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        return dmg * (enraged() ? 1.3f : 1.0f);
    }

    /** Tip of the mouth, the origin of breath and bites. */
    public Vec3 mouth() {
        // Uses the current head rotation with pitch clamped to -50..60 degrees, the same clamp as
        // the spine's look direction.
        Vec3[] pts = skeleton(1.0f);
        Vec3 lookDir = Vec3.directionFromRotation(Mth.clamp(this.getXRot(), -50f, 60f), this.getYHeadRot());
        return AbstractTrWingedDragonBossEntity.mouthOf(pts[0], lookDir, renderScale());
    }

    /**
     * Chest and hips are spine points 5 and 7, the same points the first and third seats use.
     */
    public Vec3 chest() { return skeleton(1.0f)[5]; }

    public Vec3 hips() { return skeleton(1.0f)[7]; }

}
