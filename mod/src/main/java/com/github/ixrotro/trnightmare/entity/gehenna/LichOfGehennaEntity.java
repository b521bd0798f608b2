/*
 * Drives a hovering, three-phase boss mob whose attacks are scripted beats keyed to a synced
 * action id and start tick. Each server tick customServerAiStep updates the boss bar, lands due
 * volley skulls, counts down cooldowns, refreshes the phylactery ward and, while an action is set,
 * advances it through perform by its age in ticks. CombatGoal runs hoverTick every tick and, when
 * no action is set, think, which picks the next action and starts it with begin; perform later
 * closes it with end. Phases advance through the TRANSFORM beat or enterBossStage, and reaching
 * phase three places a phylactery that weakens incoming damage and heals the Lich. die intercepts
 * unforced killing blows before phase three and while that phylactery lives; otherwise it removes
 * the knights, the phylactery and the boss bar.
 */
package com.github.ixrotro.trnightmare.entity.gehenna;

import com.github.ixrotro.trnightmare.config.mob.LichOfGehennaConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.registry.entity.LichOfGehennaRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Lich of Gehenna: a hovering three-phase boss.
 *
 * <p>The server runs scripted actions on a per-action timer and syncs the
 * action id and its start tick, so clients can animate from {@link #action()}
 * and {@link #actionAge(float)}. The Lich raises tagged wither skeleton
 * knights, and in phase three splits its soul into a phylactery that wards
 * and heals it until destroyed. Values come from {@link LichOfGehennaConfig}.</p>
 */
public class LichOfGehennaEntity extends Monster implements StagedBoss {

    // ---- phases (also the StagedBoss stage order) ----
    public static final List<String> STAGES = List.of("phase_one", "phase_two", "phase_three");

    /** Tag marking the Gehenna Knights summoned by {@link #RAISE}. */
    public static final String KNIGHT_TAG = "trnightmare_gehenna_knight";

    // ---- action ids (synced to clients) ----
    public static final int EMERGE = 1, TRANSFORM = 2, SCYTHE = 3, VOLLEY = 4, CURSE = 5,
            RAISE = 6, DRAIN = 7, PILLARS = 8, KNELL = 9;

    // ---- beat lengths + effect frames, in ticks ----
    public static final int EMERGE_TICKS = 76, EMERGE_RISE = 52;
    /**
     * The phase itself switches at beat 30, halfway through the 60-tick transform, while hurt
     * rejects ordinary damage for the whole beat.
     */
    public static final int TRANSFORM_TICKS = 60, TRANSFORM_AT = 30;
    /**
     * The swing lands at beat 12 and the action closes at 24, so each scythe keeps think idle for
     * 24 ticks.
     */
    public static final int SCYTHE_TICKS = 24, SCYTHE_HIT = 12;
    /**
     * Skulls leave at beats 10, 18 and 26 (shot = t - 10 hitting 0, 8 and 16, with shot / 8 below
     * 3) and each lands VOLLEY_FLIGHT later, at 18, 26 and 34, well before the 46-tick beat ends.
     */
    public static final int VOLLEY_TICKS = 46, VOLLEY_FIRST = 10, VOLLEY_GAP = 8,
            VOLLEY_FLIGHT = 8, VOLLEY_SKULLS = 3;
    /**
     * The curse lands at beat 20, after 20 ticks of wind-up while the Lich turns toward its
     * target.
     */
    public static final int CURSE_TICKS = 40, CURSE_CAST = 20;
    /**
     * Knights appear at beat 28 on the sites stored in marks when RAISE started.
     */
    public static final int RAISE_TICKS = 52, RAISE_RISE = 28;
    /**
     * Drain pulses at beats 10, 20 and so on up to 70, so an unbroken channel strikes and heals
     * seven times before ending at 72.
     */
    public static final int DRAIN_TICKS = 72, DRAIN_START = 10, DRAIN_PULSE = 10;
    /**
     * Eruption spots are chosen at beat 12 and the pillars fire at 34, leaving 22 ticks between
     * marking and damage.
     */
    public static final int PILLARS_TICKS = 56, PILLARS_MARK = 12, PILLARS_ERUPT = 34;
    /**
     * Bells ring at beats 18 and 36, the knell strikes at 54 and the beat ends at 80.
     */
    public static final int KNELL_TICKS = 80, KNELL_TOLL = 54;
    /**
     * tickDeath keeps the dying body in the world for this many ticks before removing it.
     */
    public static final int DEATH_TICKS = 90;

    /** Hover height above the floor (blocks). */
    public static final double HOVER = 1.2;
    /** Drain reach and knight raise ring radius (blocks). */
    public static final double DRAIN_RANGE = 26.0;
    /**
     * raisePoint places knights on a circle of this radius around the Lich.
     */
    public static final double RAISE_RING = 3.6;

    /**
     * say compares against the squared distance, so the limit is 4096 squared blocks.
     */
    private static final double SPEAK_RADIUS = 64.0;
    /**
     * Taunt keys run from taunt.1 to taunt.5.
     */
    private static final int TAUNTS = 5;
    /**
     * Boolean kept in the slayer's PlayerPersisted compound by die; a true value marks a repeat
     * kill that loses the EP drop.
     */
    private static final String TAG_SLAIN = "trnightmare_lich_of_gehenna_slain";

    // ---- synched state ----
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(LichOfGehennaEntity.class, EntityDataSerializers.INT);
    /**
     * Game time truncated to int when begin runs; actionAge subtracts it from the current game
     * time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(LichOfGehennaEntity.class, EntityDataSerializers.INT);
    /**
     * One-based phase, 1 to 3; bossStage reports it minus one.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(LichOfGehennaEntity.class, EntityDataSerializers.INT);
    /** Current effect spot (volley/drain target), one at a time. */
    private static final EntityDataAccessor<Vector3f> MARK =
            SynchedEntityData.defineId(LichOfGehennaEntity.class, EntityDataSerializers.VECTOR3);
    /** Fan of spots — raised-knight sites, pillar spots. */
    private static final EntityDataAccessor<CompoundTag> MARKS =
            SynchedEntityData.defineId(LichOfGehennaEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** A live phylactery wards the Lich. */
    private static final EntityDataAccessor<Boolean> WARDED =
            SynchedEntityData.defineId(LichOfGehennaEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Progress is refreshed from health every server tick; players are added and removed as they
     * start and stop tracking the Lich.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(getDisplayName(),
            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);

    /** Pending VOLLEY skulls: landing tick + aimed target id (-1: fixed spot). */
    private final List<Impact> impacts = new ArrayList<>();
    /**
     * Local copy of MARKS decoded to vectors, set directly by setMarks and rebuilt from the synced
     * tag in onSyncedDataUpdated; RAISE and pillars read it on the server.
     */
    private Vec3[] marks = new Vec3[0];

    /**
     * Saved and loaded under "Phylactery"; phylactery() clears it once the entity is no longer
     * found alive.
     */
    @Nullable
    private UUID phylactery; // the live phylactery entity, if any

    // ---- server-only combat state ----
    private int scytheCooldown;
    /**
     * Cooldowns in ticks; the starting values delay each special after spawn, and tickCooldowns
     * lowers these only while no action is running.
     */
    private int volleyCooldown = 40, curseCooldown = 120, raiseCooldown = 60,
            drainCooldown = 80, pillarCooldown = 60, knellCooldown = 100;
    /**
     * Counts idle ticks spent with a target toward the next taunt.
     */
    private int tauntTimer;
    /**
     * orbit holds the last angle chosen around the target; orbitDir is +1 or -1 and picks which
     * way the Lich circles.
     */
    private double orbit;
    private int orbitDir = 1;

    /**
     * at is the aimed spot, when the game tick it lands on, and target an entity id or -1 when
     * there was no target.
     */
    private record Impact(Vec3 at, long when, int target) {
    }

    public LichOfGehennaEntity(EntityType<? extends LichOfGehennaEntity> type, Level level) {
        super(type, level);
        this.xpReward = 1200;
        // hoverTick and perform set velocity directly every tick, so gravity is turned off;
        // persistence keeps the boss from despawning.
        this.setNoGravity(true);
        this.setPersistenceRequired();
    }

    /**
     * Defaults for a freshly created Lich; finalizeSpawn replaces max health and max spiritual
     * health with config values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16000.0)
                .add(Attributes.ATTACK_DAMAGE, 180.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 90.0)
                .add(Attributes.ARMOR_TOUGHNESS, 20.0)
                .add(Attributes.STEP_HEIGHT, 2.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 40000.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 40.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 12.0)
                .add(TensuraAttributes.MAX_MAGICULE, 4_000_000.0)
                .add(TensuraAttributes.MAX_AURA, 1_500_000.0);
    }

    /** Spawns the Lich at {@code at}, already emerging. */
    public static LichOfGehennaEntity summon(ServerLevel level, Vec3 at, float yaw) {
        // Returns null when the entity type cannot create an instance, so callers must check the
        // result.
        LichOfGehennaEntity lich = LichOfGehennaRegistration.LICH_OF_GEHENNA.get().create(level);
        if (lich == null) return null;
        lich.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        lich.setYBodyRot(yaw);
        lich.setYHeadRot(yaw);
        // Finalization runs before the entity joins the level, through the NeoForge spawn hook
        // that leads to finalizeSpawn unless its event is cancelled, so config health is in place
        // when it appears.
        EventHooks.finalizeMobSpawn(lich, level, level.getCurrentDifficultyAt(lich.blockPosition()),
                MobSpawnType.EVENT, null);
        level.addFreshEntity(lich);
        // EMERGE starts only once the Lich is in the level, so its start tick is the live game
        // time; hurt ignores ordinary damage until the 76-tick rise ends.
        lich.begin(EMERGE);
        return lich;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(PHASE, 1);
        builder.define(MARK, new Vector3f());
        builder.define(MARKS, new CompoundTag());
        builder.define(WARDED, false);
    }

    @Override
    public void onSyncedDataUpdated(@NotNull EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // re-materialise the mark fan on the client once the ListTag update lands
        if (MARKS.equals(key)) {
            this.marks = readMarks(this.entityData.get(MARKS));
        }
    }

    /**
     * Decodes the "Marks" list written by setMarks; a tag without that list, such as the empty
     * default, yields a zero-length array.
     */
    private static Vec3[] readMarks(CompoundTag tag) {
        ListTag list = tag.getList("Marks", Tag.TAG_COMPOUND);
        Vec3[] out = new Vec3[list.size()];
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            out[i] = new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z"));
        }
        return out;
    }

    /**
     * Each call builds a fresh tag so the synced value changes and reaches clients; the array is
     * also set from points so server code reading marks sees the new spots at once.
     */
    private void setMarks(List<Vec3> points) {
        ListTag list = new ListTag();
        for (Vec3 p : points) {
            CompoundTag e = new CompoundTag();
            e.putDouble("X", p.x);
            e.putDouble("Y", p.y);
            e.putDouble("Z", p.z);
            list.add(e);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Marks", list);
        this.entityData.set(MARKS, tag);
        this.marks = points.toArray(new Vec3[0]);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new CombatGoal(this));
        // The look goal runs only while there is no target, since CombatGoal aims the head at the
        // target itself.
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 32.0f) {
            @Override
            public boolean canUse() {
                return getTarget() == null && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return getTarget() == null && super.canContinueToUse();
            }
        });
        // Retaliates against attackers, while damage from other Liches does not trigger
        // retaliation.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, LichOfGehennaEntity.class));
        // Otherwise targets the nearest player, without needing line of sight.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        // config overrides the attribute-supplier defaults
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.maxHealth));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        // Both bases are clamped to at least 1, and health is refilled to the new maximum so the
        // Lich starts at full config health.
        this.setHealth(this.getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Does nothing when the attribute is absent from this entity.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // ---------------------------------------------------------------------------------
    //  synced reads
    // ---------------------------------------------------------------------------------

    public int action() {
        // 0 means idle; any other value is one of the action ids above.
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != 0;
    }

    /** Beat clock in ticks: game time minus the action's start tick, plus the partial tick. */
    public float actionAge(float partial) {
        // Example: an action begun at tick 1000, read at tick 1012 with partial 0.5, gives 12.5;
        // the server passes 0 and truncates to the integer beat.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    public Vec3 mark() {
        Vector3f v = this.entityData.get(MARK);
        // The synced vector holds floats, so the returned position carries float precision.
        return new Vec3(v.x(), v.y(), v.z());
    }

    public Vec3[] marks() {
        // Returns the cached array itself, not a copy.
        return marks;
    }

    public boolean warded() {
        return this.entityData.get(WARDED);
    }

    private void setMark(Vec3 at) {
        this.entityData.set(MARK, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    // ---------------------------------------------------------------------------------
    //  StagedBoss hooks
    // ---------------------------------------------------------------------------------

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        // Phases 1 to 3 map to stages 0 to 2.
        return phase() - 1;
    }

    @Override
    public void statueStage(int stage) {
        // Sets the phase directly in either direction, without the health cap, speech or
        // phylactery that enterBossStage applies; out-of-range stages are clamped, so stage 7
        // becomes phase 3.
        this.entityData.set(PHASE, Mth.clamp(stage + 1, 1, 3));
    }

    /** Only ever advances the phase, never sets it back. */
    @Override
    public void enterBossStage(int stage) {
        // Example: in phase 1, enterBossStage(2) gives phase 3, picks phaseThreeHealth as the
        // share and lowers health to at most maxHealth times that share; health already below it
        // stays. Only the server applies the change.
        int phase = Mth.clamp(stage + 1, 1, 3);
        if (this.level().isClientSide() || phase <= phase()) return;
        this.entityData.set(PHASE, phase);
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        double share = phase == 2 ? cfg.phaseTwoHealth : cfg.phaseThreeHealth;
        this.setHealth((float) Math.min(this.getHealth(), this.getMaxHealth() * share));
        // phase III splits the soul into a phylactery
        if (phase == 3 && this.level() instanceof ServerLevel level) splitSoul(level);
    }

    // ---------------------------------------------------------------------------------
    //  geometry
    // ---------------------------------------------------------------------------------

    /** Horizontal facing, body axis. */
    public Vec3 forward() {
        // Yaw comes from yBodyRot with zero pitch, so the vector is horizontal and of unit length.
        return Vec3.directionFromRotation(0.0f, this.yBodyRot);
    }

    public Vec3 left() {
        Vec3 fwd = forward();
        // Rotates forward a quarter turn in the horizontal plane: forward (0, 0, 1) gives (1, 0,
        // 0).
        return new Vec3(fwd.z, 0.0, -fwd.x);
    }

    /** Position of orbiting familiar {@code i} of three around {@code center} at time {@code t}. */
    public static Vec3 familiar(Vec3 center, float t, int i, double height) {
        // Familiars sit 120 degrees apart, turn 0.045 radians per tick and ride 0.42 times height
        // out and 0.86 times height up, bobbing by 0.06 times height; height 3, t 0, i 0 gives
        // center plus (1.26, 2.58, 0).
        double a = t * 0.045 + i * Mth.TWO_PI / 3.0f;
        return center.add(Math.cos(a) * height * 0.42,
                height * (0.86 + 0.06 * Math.sin(t * 0.08 + i * 2.1)),
                Math.sin(a) * height * 0.42);
    }

    /** Where RAISE site {@code i} of {@code count} rises. */
    public Vec3 raisePoint(int i, int count) {
        // Sites are spread evenly and shifted half a step, and max(1, count) guards the division.
        // Example: yBodyRot 0 and count 2 give angles pi/2 and 3pi/2, so the sites land 3.6 blocks
        // either side along z, each dropped to the floor found from 2 blocks above the Lich.
        double a = Math.toRadians(this.yBodyRot) + Mth.TWO_PI * i / Math.max(1, count) + Math.PI / Math.max(1, count);
        double x = this.getX() + Math.cos(a) * RAISE_RING;
        double z = this.getZ() + Math.sin(a) * RAISE_RING;
        return new Vec3(x, floorBelow(x, this.getY() + 2.0, z), z);
    }

    /** Floor top at {@code (x, z)}, searching up to 24 blocks down from {@code y}; {@code y - 24} if none. */
    public double floorBelow(double x, double y, double z) {
        // Checks blocks from floor(y) down through 23 blocks lower and, for the first with any
        // collision shape, returns its Y plus one, the top of a full block. Example: from y 70.3
        // with the first solid block at 67, it returns 68.0.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        for (int i = 0; i < 24; i++) {
            if (!this.level().getBlockState(pos).getCollisionShape(this.level(), pos).isEmpty()) {
                return pos.getY() + 1.0;
            }
            pos.move(0, -1, 0);
        }
        return y - 24.0;
    }

    // ---------------------------------------------------------------------------------
    //  presentation: boss bar + speech
    // ---------------------------------------------------------------------------------

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players see the boss bar only while they track the Lich.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // Keeps the boss bar title in step with a renamed Lich.
        this.bossEvent.setName(this.getDisplayName());
    }

    /**
     * Sends a translated line, prefixed with the speaker name, as a system
     * message to every player within {@link #SPEAK_RADIUS}.
     */
    void say(String key) {
        // Only the server sends lines; a client-side call does nothing.
        if (this.level() instanceof ServerLevel level) {
            Component line = Component.translatable("trnightmare.lich_of_gehenna.speaker")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD)
                    .append(Component.translatable(key).withStyle(ChatFormatting.GREEN));
            for (ServerPlayer player : level.players()) {
                if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                    player.sendSystemMessage(line);
                }
            }
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // A null player in playSound means every nearby player hears it.
        this.level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ---------------------------------------------------------------------------------
    //  combat rules
    // ---------------------------------------------------------------------------------

    private static boolean knight(Entity entity) {
        // Knights are recognised only by this tag, so any entity carrying it counts as one.
        return entity.getTags().contains(KNIGHT_TAG);
    }

    /**
     * hostileTo consults this, so knights and the phylactery are never hit by the Lich's area
     * attacks.
     */
    @Override
    public boolean isAlliedTo(@NotNull Entity other) {
        // the Lich is allied with its knights and with its phylactery
        return knight(other) || other instanceof GehennaPhylacteryEntity || super.isAlliedTo(other);
    }

    /** Whether the Lich's attacks should hit {@code other}: a living, non-spectator
     * entity that is not a Lich, not a creative/spectator player, not an ally and
     * not owned by this Lich. */
    public boolean hostileTo(Entity other) {
        // around uses this predicate as its filter, so every area attack shares the same
        // exclusions.
        if (!(other instanceof LivingEntity living) || other == this || !living.isAlive()
                || living.isSpectator() || other instanceof LichOfGehennaEntity) {
            return false;
        }
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (this.isAlliedTo(living)) return false;
        // entities owned by the Lich itself are spared
        if (living instanceof OwnableEntity ownable && this.getUUID().equals(ownable.getOwnerUUID())) return false;
        return true;
    }

    /** Deals {@code amount} with i-frames bypassed (each strike lands fully). */
    private static void strike(LivingEntity target, DamageSource source, float amount) {
        // Zeroing invulnerableTime first lets strikes that follow closely, such as drain pulses
        // and overlapping blasts, each deal their full amount.
        target.invulnerableTime = 0;
        target.hurt(source, amount);
    }

    /** A Tensura damage source of {@code type}, attributed to the Lich. */
    private DamageSource tensura(ServerLevel level, ResourceKey<DamageType> type) {
        // The type comes from Tensura's damage types, with the Lich credited as attacker.
        return TensuraDamageTypes.getEntityDamageSource(level, type, this);
    }

    private List<LivingEntity> around(Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // The box query finds candidates in a cube around center; the distance test trims it to a
        // sphere widened by half each entity's width, so radius 5 accepts a 0.6-wide mob whose
        // centre is 5.3 away.
        for (Entity e : this.level().getEntities(this,
                new AABB(center, center).inflate(radius), this::hostileTo)) {
            if (e.position().distanceTo(center) <= radius + e.getBbWidth() * 0.5) {
                out.add((LivingEntity) e);
            }
        }
        return out;
    }

    /** Turns horizontally toward {@code target} by at most {@code maxTurn} degrees this tick. */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Skips a target within 0.01 blocks horizontally, where the angle is unstable.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // atan2 gives the angle from +X; subtracting 90 degrees converts it to Minecraft yaw, so a
        // target due +Z gives want 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        // Turn speed differs per caller, for example 8 degrees a tick while cursing and 25 while
        // swinging; body and head take the same yaw.
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /** Horizontal gap to the target's hitbox — a wide target isn't "close" from its centre. */
    private double gapTo(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Centre distance minus both half widths, floored at 0: centres 5 apart with widths 1.0
        // and 0.6 give 4.2.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (this.getBbWidth() + target.getBbWidth()) * 0.5);
    }

    private void begin(int action) {
        // The id and start tick are set together so clients compute actionAge from the same start;
        // navigation is stopped because hoverTick and perform steer by velocity.
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.getNavigation().stop();
    }

    private void end() {
        // Only the id is cleared; ACTION_START keeps its old value until the next begin, so
        // actionAge has meaning only while acting.
        this.entityData.set(ACTION, 0);
    }

    // ---------------------------------------------------------------------------------
    //  phylactery
    // ---------------------------------------------------------------------------------

    /** The live phylactery entity, self-clearing if it was discarded. */
    @Nullable
    public GehennaPhylacteryEntity phylactery() {
        // Returns null on clients and when no UUID is stored; any lookup that does not find a live
        // phylactery clears the stored UUID.
        if (this.phylactery == null || !(this.level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(this.phylactery);
        if (e instanceof GehennaPhylacteryEntity found && found.isAlive()) return found;
        this.phylactery = null;
        return null;
    }

    /** Called by the phylactery when it breaks: the ward lapses with it. */
    void phylacteryShattered(GehennaPhylacteryEntity shard) {
        // A shard other than the stored one leaves the UUID in place, but the ward flag drops
        // either way.
        if (shard.getUUID().equals(this.phylactery)) this.phylactery = null;
        this.entityData.set(WARDED, false);
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        // Removes phylacteryBreakPercent of max health, never below 1: with 16000 max and 10
        // percent, 1600 is lost.
        this.setHealth((float) Math.max(1.0, this.getHealth() - this.getMaxHealth()
                * cfg.phylacteryBreakPercent / 100.0));
        // The current action is cut short, except emerging and transforming, so a break
        // mid-transform does not skip the phase change at TRANSFORM_AT.
        if (this.action() != TRANSFORM && this.action() != EMERGE) end();
        say("trnightmare.lich_of_gehenna.phylactery_broken");
        sound(SoundEvents.WITHER_HURT, 4.0f, 0.5f);
        sound(SoundEvents.GLASS_BREAK, 4.0f, 0.5f);
    }

    // ---------------------------------------------------------------------------------
    //  damage rules
    // ---------------------------------------------------------------------------------

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // untouchable while emerging or transforming
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && (action() == EMERGE || action() == TRANSFORM)) {
            return false;
        }
        // no friendly fire from its knights
        if (source.getEntity() != null && knight(source.getEntity())) return false;
        // a live phylactery reduces damage that doesn't bypass invulnerability
        if (!this.level().isClientSide() && phylactery() != null
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // A ward of 0.75 leaves a quarter of the damage; the clamp keeps the multiplier within
            // 0 to 1, so a ward above 1 blocks all damage and a negative ward never increases it.
            amount *= (float) Mth.clamp(1.0 - LichOfGehennaConfig.get().phylacteryWard, 0.0, 1.0);
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Suffocation, falls, drowning, wither damage, fire and any damage credited to the Lich
        // itself are refused; everything else goes to the normal check.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.WITHER)
                || source.is(DamageTypeTags.IS_FIRE) || source.getEntity() == this) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        Holder<MobEffect> holder = effect.getEffect();
        // These five effects are refused outright; any other effect goes through the normal check.
        if (holder.is(MobEffects.WITHER) || holder.is(MobEffects.POISON)
                || holder.is(MobEffects.LEVITATION)
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.CURSE))) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        // Any fall damage is dropped here as well as in isInvulnerableTo.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance from players never despawns the Lich.
        return false;
    }

    // ---------------------------------------------------------------------------------
    //  server tick: boss bar, impact resolution, regen, the brain
    // ---------------------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        // The bar shows current over max health, clamped to 0 to 1.
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0f, 1.0f));
        // Impacts resolve before the action logic and regardless of what action runs, so skulls
        // already in flight land on their tick.
        tickImpacts(level);
        tickCooldowns();
        // a live phylactery wards the Lich and heals it once a second
        GehennaPhylacteryEntity shard = phylactery();
        // The ward flag is recomputed from phylactery() every tick, so it clears on the first tick
        // after the phylactery is gone.
        this.entityData.set(WARDED, shard != null);
        // Heals once per 20 ticks while below max: at 16000 max and 0.5 percent that is 80 health
        // per heal.
        if (shard != null && this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth()) {
            heal((float) (this.getMaxHealth() * LichOfGehennaConfig.get().phylacteryRegenPercent / 100.0));
        }
        if (acting()) {
            // The running action advances by its integer age; returning here skips the transform
            // check and taunts until it ends.
            perform(level, action(), (int) actionAge(0.0f), this.getTarget());
            return;
        }
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        float health = this.getHealth() / this.getMaxHealth();
        // Crossing a threshold while idle starts TRANSFORM at once; with phaseTwoHealth 0.66 and
        // 16000 max it triggers at 10560 health or less.
        if ((phase() == 1 && health <= cfg.phaseTwoHealth) || (phase() == 2 && health <= cfg.phaseThreeHealth)) {
            begin(TRANSFORM); // the phase advances at TRANSFORM_AT
            // Running beat 0 here plays the opening sound now; from the next tick the acting
            // branch continues from beat 1.
            perform(level, TRANSFORM, 0, this.getTarget());
            return;
        }
        // Taunts need a target and at least 100 ticks between them, even if the config asks for
        // less.
        if (this.getTarget() != null && ++tauntTimer >= Math.max(100, cfg.tauntInterval)) {
            tauntTimer = 0;
            say("trnightmare.lich_of_gehenna.taunt." + (1 + this.getRandom().nextInt(TAUNTS)));
        }
    }

    private void tickCooldowns() {
        // The scythe cooldown keeps ticking during actions while the rest pause, so a long cast
        // does not count toward their wait.
        if (scytheCooldown > 0) scytheCooldown--;
        if (acting()) return;
        if (volleyCooldown > 0) volleyCooldown--;
        if (curseCooldown > 0) curseCooldown--;
        if (raiseCooldown > 0) raiseCooldown--;
        if (drainCooldown > 0) drainCooldown--;
        if (pillarCooldown > 0) pillarCooldown--;
        if (knellCooldown > 0) knellCooldown--;
    }

    private int knightsAlive(ServerLevel level) {
        // Counts live tagged wither skeletons within 48 blocks of the Lich's box, whoever raised
        // them.
        return level.getEntitiesOfClass(WitherSkeleton.class, this.getBoundingBox().inflate(48.0),
                e -> e.isAlive() && knight(e)).size();
    }

    /** Pick, weight (config + RNG + phase) and launch the next action. */
    private boolean think(ServerLevel level, LivingEntity target, double gap, boolean sees) {
        // Tried in priority order: transform, knell, scythe, raise, volley, curse, then drain and
        // pillars from phase 2; the first that applies sets its cooldown, starts and returns true,
        // and false means nothing started this tick.
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        RandomSource random = this.getRandom();
        int phase = phase();

        // A passed phase threshold is checked here too, so the transform starts before another
        // action.
        float health = this.getHealth() / this.getMaxHealth();
        if ((phase == 1 && health <= cfg.phaseTwoHealth) || (phase == 2 && health <= cfg.phaseThreeHealth)) {
            begin(TRANSFORM); // the phase advances at TRANSFORM_AT
            return true;
        }
        // phase III: the knell takes priority
        if (phase >= 3 && knellCooldown <= 0 && gap < cfg.knellRadius * 0.85) {
            knellCooldown = Math.max(80, cfg.knellCooldown);
            begin(KNELL);
            sound(SoundEvents.BELL_RESONATE, 5.0f, 0.4f);
            say("trnightmare.lich_of_gehenna.knell");
            return true;
        }
        // The swing needs a hitbox gap under 4 blocks; its cooldown never drops below the 24-tick
        // swing.
        if (gap < 4.0 && scytheCooldown <= 0) {
            scytheCooldown = Math.max(SCYTHE_TICKS, cfg.scytheCooldown);
            begin(SCYTHE);
            sound(SoundEvents.WITHER_SKELETON_AMBIENT, 2.0f, 0.5f);
            return true;
        }
        // A one-in-eight roll per idle tick, allowed only under the knight cap.
        if (raiseCooldown <= 0 && knightsAlive(level) < cfg.maxKnights && random.nextInt(8) == 0) {
            raiseCooldown = cfg.raiseCooldown;
            // Raises up to knightsPerRaise, limited by the room left: cap 6 with 4 alive and 3 per
            // raise gives 2; at least one site is placed.
            int count = Math.max(1, Math.min(cfg.knightsPerRaise, cfg.maxKnights - knightsAlive(level)));
            List<Vec3> points = new ArrayList<>();
            for (int i = 0; i < count; i++) points.add(raisePoint(i, count));
            // The sites go into marks now and are read back at beat 28 when the knights are
            // created.
            setMarks(points);
            begin(RAISE);
            sound(SoundEvents.SOUL_ESCAPE.value(), 3.0f, 0.5f);
            say("trnightmare.lich_of_gehenna.raise");
            return true;
        }
        // Needs sight, a gap between 3 and 36 blocks and a one-in-five roll; the mark starts at
        // the target's box centre.
        if (sees && gap > 3.0 && gap < 36.0 && volleyCooldown <= 0 && random.nextInt(5) == 0) {
            volleyCooldown = cfg.volleyCooldown;
            setMark(target.getBoundingBox().getCenter());
            begin(VOLLEY);
            sound(SoundEvents.WITHER_AMBIENT, 2.5f, 1.4f);
            return true;
        }
        // Starts when the target is within 80 percent of the curse radius and a one-in-eight roll
        // passes.
        if (gap < cfg.curseRadius * 0.8 && curseCooldown <= 0 && random.nextInt(8) == 0) {
            curseCooldown = cfg.curseCooldown;
            begin(CURSE);
            sound(SoundEvents.EVOKER_PREPARE_SUMMON, 3.0f, 0.5f);
            return true;
        }
        if (phase >= 2) {
            // Needs sight and a gap under 85 percent of DRAIN_RANGE, about 22.1 blocks.
            if (sees && gap < DRAIN_RANGE * 0.85 && drainCooldown <= 0 && random.nextInt(8) == 0) {
                drainCooldown = cfg.drainCooldown;
                setMark(target.getBoundingBox().getCenter());
                begin(DRAIN);
                sound(SoundEvents.EVOKER_PREPARE_WOLOLO, 3.0f, 0.5f);
                return true;
            }
            // Pillars need only the cooldown and a one-in-eight roll, with no range or sight
            // check.
            if (pillarCooldown <= 0 && random.nextInt(8) == 0) {
                pillarCooldown = cfg.pillarCooldown;
                setMarks(List.of()); // populated once the eruption centers are chosen
                begin(PILLARS);
                sound(SoundEvents.EVOKER_PREPARE_ATTACK, 3.0f, 0.5f);
                return true;
            }
        }
        return false;
    }

    /** Server-side effects for {@code action} at beat tick {@code t}. */
    private void perform(ServerLevel level, int action, int t, @Nullable LivingEntity target) {
        // Each case tests exact beat numbers, so it relies on one call per tick with consecutive
        // t; every case ends itself with end at its length, and an unknown id is cleared at once.
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        switch (action) {
            case EMERGE -> {
                Player nearest = level.getNearestPlayer(this, 48.0);
                if (nearest != null) face(nearest, 5.0f);
                // Rises 0.035 blocks a tick for the first 52 beats, about 1.8 blocks, then holds
                // still.
                setDeltaMovement(0.0, t < EMERGE_RISE ? 0.035 : 0.0, 0.0);
                if (t % 10 == 0 && t < EMERGE_RISE) {
                    // The pitch rises from 0.5 at beat 0 to 0.8 at beat 50.
                    sound(SoundEvents.SOUL_ESCAPE.value(), 3.0f, 0.5f + t * 0.006f);
                }
                if (t == 18) say("trnightmare.lich_of_gehenna.spawn.1");
                if (t == 56) {
                    sound(SoundEvents.WITHER_SPAWN, 4.0f, 0.6f);
                    say("trnightmare.lich_of_gehenna.spawn.2");
                }
                if (t >= EMERGE_TICKS) end();
            }
            case TRANSFORM -> {
                // Velocity is cut to 60 percent each tick, so the Lich stalls in place while
                // transforming.
                setDeltaMovement(getDeltaMovement().scale(0.6));
                if (t == 0) sound(SoundEvents.WITHER_AMBIENT, 4.0f, 0.4f);
                if (t == TRANSFORM_AT) {
                    // Speech keys follow the new phase, so moving from 2 to 3 sends phase3.1 then
                    // phase3.2.
                    int next = Math.min(3, phase() + 1);
                    this.entityData.set(PHASE, next);
                    sound(SoundEvents.WITHER_SPAWN, 4.0f, 0.5f);
                    say("trnightmare.lich_of_gehenna.phase" + next + ".1");
                    say("trnightmare.lich_of_gehenna.phase" + next + ".2");
                    // Every hostile within 10 blocks takes half the curse damage and is shoved 1.4
                    // outward and 0.5 up.
                    for (LivingEntity victim : around(position(), 10.0)) {
                        strike(victim, tensura(level, TensuraDamageTypes.BLACK_FLAME),
                                (float) (cfg.curseDamage * 0.5));
                        Vec3 away = victim.position().subtract(position());
                        // A victim on the Lich's exact position gets no horizontal push, instead
                        // of normalising a zero vector.
                        Vec3 push = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO
                                : new Vec3(away.x, 0.0, away.z).normalize();
                        victim.setDeltaMovement(victim.getDeltaMovement().add(push.scale(1.4)).add(0.0, 0.5, 0.0));
                        // hurtMarked has the server send the changed velocity to the victim's
                        // client.
                        victim.hurtMarked = true;
                    }
                    // phase III splits the soul into a phylactery
                    if (next == 3) splitSoul(level);
                }
                if (t >= TRANSFORM_TICKS) end();
            }
            case SCYTHE -> {
                face(target, 25.0f);
                if (t == SCYTHE_HIT) scythe(level, cfg);
                if (t >= SCYTHE_TICKS) end();
            }
            case VOLLEY -> {
                face(target, 12.0f);
                int shot = t - VOLLEY_FIRST;
                if (shot >= 0 && shot % VOLLEY_GAP == 0 && shot / VOLLEY_GAP < VOLLEY_SKULLS) {
                    Vec3 aim = target != null && target.isAlive()
                            ? target.getBoundingBox().getCenter()
                            : position().add(forward().scale(10.0));
                    setMark(aim);
                    this.impacts.add(new Impact(aim, level.getGameTime() + VOLLEY_FLIGHT,
                            target == null ? -1 : target.getId()));
                    sound(SoundEvents.WITHER_SHOOT, 2.5f, 0.6f);
                }
                if (t >= VOLLEY_TICKS) end();
            }
            case CURSE -> {
                face(target, 8.0f);
                if (t == CURSE_CAST) curse(level, cfg);
                if (t >= CURSE_TICKS) end();
            }
            case RAISE -> {
                if (t == RAISE_RISE) {
                    // Uses the sites stored by think; each gets one knight sent at the current
                    // target.
                    for (Vec3 at : marks) raiseKnight(level, at, target);
                    sound(SoundEvents.WITHER_SKELETON_AMBIENT, 3.0f, 0.4f);
                }
                if (t >= RAISE_TICKS) end();
            }
            case DRAIN -> drain(level, cfg, t, target);
            case PILLARS -> {
                if (t == PILLARS_MARK) {
                    List<Vec3> points = new ArrayList<>();
                    for (LivingEntity victim : around(position(), 32.0)) {
                        // Up to eight hostiles within 32 blocks, each marked on the floor beneath
                        // it.
                        if (points.size() >= 8) break;
                        points.add(new Vec3(victim.getX(), floorBelow(victim.getX(), victim.getY() + 0.5, victim.getZ()),
                                victim.getZ()));
                    }
                    // Falls back to the target's feet when no hostile was in range; with no target
                    // either, the list stays empty and the eruption hits nothing.
                    if (points.isEmpty() && target != null) points.add(target.position());
                    // The spots are synced here, 22 beats before pillars reads them.
                    setMarks(points);
                    sound(SoundEvents.FIRECHARGE_USE, 3.0f, 0.5f);
                }
                if (t == PILLARS_ERUPT) pillars(level, cfg);
                if (t >= PILLARS_TICKS) end();
            }
            case KNELL -> {
                setDeltaMovement(getDeltaMovement().scale(0.5));
                // Bells ring at beats 18 and 36, at pitch 0.422 and 0.494.
                if (t > 0 && t < KNELL_TOLL && t % 18 == 0) {
                    sound(SoundEvents.BELL_BLOCK, 5.0f, 0.35f + t * 0.004f);
                }
                if (t == KNELL_TOLL) knell(level, cfg);
                if (t >= KNELL_TICKS) end();
            }
            default -> end();
        }
    }

    private void scythe(ServerLevel level, LichOfGehennaConfig cfg) {
        Vec3 fwd = forward();
        // Reach is half the Lich's width plus 4.2; the query adds one more block and each target's
        // half width.
        double reach = getBbWidth() * 0.5 + 4.2;
        boolean hit = false;
        for (LivingEntity target : around(position(), reach + 1.0)) {
            Vec3 flat = new Vec3(target.getX() - this.getX(), 0.0, target.getZ() - this.getZ());
            // Keeps targets whose direction has a dot product of at least -0.1 with forward, about
            // 96 degrees either side, so only those well behind are spared; one on the Lich's
            // exact centre is always hit.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < -0.1) continue; // behind the sweep
            strike(target, this.damageSources().mobAttack(this), (float) cfg.scytheDamage);
            // wither plus knockback along the swing
            target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 2, false, true, true), this);
            target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(1.2)).add(0.0, 0.3, 0.0));
            target.hurtMarked = true;
            hit = true;
        }
        // A crit sound when anything was hit, a sweep sound on a miss.
        sound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 2.5f, 0.5f);
    }

    /** Volley skulls due this tick: aimed ones re-read their mob's CURRENT position. */
    private void tickImpacts(ServerLevel level) {
        if (this.impacts.isEmpty()) return;
        long now = level.getGameTime();
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        Iterator<Impact> it = this.impacts.iterator();
        while (it.hasNext()) {
            Impact impact = it.next();
            // Skulls not yet due stay queued; due ones are removed before being resolved, so each
            // lands once.
            if (now < impact.when()) continue;
            it.remove();
            Entity aimed = impact.target() >= 0 ? level.getEntity(impact.target()) : null;
            // Re-aims only at a live target still within 6 blocks (36 squared) of the aimed spot;
            // one that moved farther is not followed and the blast lands on the old spot.
            Vec3 at = aimed instanceof LivingEntity living && living.isAlive()
                    && living.distanceToSqr(impact.at()) < 36.0
                    ? living.getBoundingBox().getCenter() : impact.at();
            DamageSource source = tensura(level, TensuraDamageTypes.CURSE);
            // Every hostile in skullRadius takes full skull damage and wither at amplifier 1 for
            // 80 ticks.
            for (LivingEntity victim : around(at, cfg.skullRadius)) {
                strike(victim, source, (float) cfg.skullDamage);
                victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1, false, true, true), this);
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WITHER_BREAK_BLOCK,
                    SoundSource.HOSTILE, 1.6f, 0.7f);
        }
    }

    private void curse(ServerLevel level, LichOfGehennaConfig cfg) {
        Holder<MobEffect> curse = TensuraMobEffects.getReference(TensuraMobEffects.CURSE);
        Holder<MobEffect> bind = TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE);
        DamageSource source = tensura(level, TensuraDamageTypes.CURSE);
        // Each hostile within curseRadius takes curse damage, Tensura's curse at amplifier 1 and
        // slowness III for curseDuration, and movement interference for half of it but at least 20
        // ticks: 200 gives 100, 30 gives 20.
        for (LivingEntity victim : around(position(), cfg.curseRadius)) {
            strike(victim, source, (float) cfg.curseDamage);
            victim.addEffect(new MobEffectInstance(curse, cfg.curseDuration, 1, false, true, true), this);
            victim.addEffect(new MobEffectInstance(bind, Math.max(20, cfg.curseDuration / 2), 0, false, true, true), this);
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, cfg.curseDuration, 2, false, true, true), this);
        }
        sound(SoundEvents.EVOKER_CAST_SPELL, 4.0f, 0.4f);
        sound(SoundEvents.CHAIN_PLACE, 4.0f, 0.5f);
    }

    /** Rises a tagged, config-powered Gehenna Knight at {@code at}. */
    private void raiseKnight(ServerLevel level, Vec3 at, @Nullable LivingEntity target) {
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        WitherSkeleton knight = EntityType.WITHER_SKELETON.create(level);
        if (knight == null) return;
        knight.moveTo(at.x, at.y, at.z, this.yBodyRot, 0.0f);
        // Spawn finalization runs before gear and stats are set, so the netherite items and config
        // attributes replace whatever it equipped.
        EventHooks.finalizeMobSpawn(knight, level,
                level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.MOB_SUMMONED, null);
        // The tag makes the knight an ally in isAlliedTo, stops its damage in hurt, and lets
        // knightsAlive and die find it.
        knight.addTag(KNIGHT_TAG);
        knight.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        knight.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        knight.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        // No slot drops its item.
        for (EquipmentSlot slot : EquipmentSlot.values()) knight.setDropChance(slot, 0.0f);
        AttributeInstance health = knight.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(Math.max(1.0, cfg.knightHealth));
        AttributeInstance damage = knight.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) damage.setBaseValue(Math.max(1.0, cfg.knightDamage));
        // Refilled after the base changes, so the knight starts at its new maximum.
        knight.setHealth(knight.getMaxHealth());
        knight.setPersistenceRequired();
        // The knight goes straight for the Lich's target when one is alive.
        if (target != null && target.isAlive()) knight.setTarget(target);
        level.addFreshEntity(knight);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    /** One more knight near {@code at}, unless the knight cap is reached. */
    void raiseKnightNear(ServerLevel level, Vec3 at) {
        // Stops at the config cap; otherwise picks a random angle and raises the knight 2.5 blocks
        // from at, on the floor found from one block above at.
        if (knightsAlive(level) >= LichOfGehennaConfig.get().maxKnights) return;
        double a = this.getRandom().nextDouble() * Mth.TWO_PI;
        double x = at.x + Math.cos(a) * 2.5, z = at.z + Math.sin(a) * 2.5;
        raiseKnight(level, new Vec3(x, floorBelow(x, at.y + 1.0, z), z), getTarget());
    }

    private void drain(ServerLevel level, LichOfGehennaConfig cfg, int t, @Nullable LivingEntity target) {
        setDeltaMovement(getDeltaMovement().scale(0.5)); // plants the feet while the channel holds
        // While the target is missing, dead, beyond 26 blocks or out of sight, the channel waits
        // through beat 10 and ends on any later beat.
        if (target == null || !target.isAlive() || target.distanceTo(this) > DRAIN_RANGE || !hasLineOfSight(target)) {
            if (t > DRAIN_START) { end(); return; }
        } else {
            face(target, 10.0f);
            setMark(target.getBoundingBox().getCenter());
            // Pulses at beats 10, 20 and so on; with drainHealPercent 1 and 16000 max, each heals
            // 160.
            if (t >= DRAIN_START && (t - DRAIN_START) % DRAIN_PULSE == 0) {
                // each pulse damages the target and heals the Lich
                strike(target, tensura(level, TensuraDamageTypes.ENERGY_DRAIN), (float) cfg.drainDamage);
                this.heal((float) (this.getMaxHealth() * cfg.drainHealPercent / 100.0));
                // Marks the target's Tensura existence data as changed after the strike.
                TensuraStorages.getExistenceFrom(target).markDirty();
                sound(SoundEvents.SOUL_ESCAPE.value(), 2.0f, 0.8f);
            }
        }
        if (t >= DRAIN_TICKS) end();
    }

    private void pillars(ServerLevel level, LichOfGehennaConfig cfg) {
        DamageSource source = tensura(level, TensuraDamageTypes.BLACK_FLAME);
        // Each mark erupts separately, so a victim near two spots is struck twice.
        for (Vec3 at : marks) {
            // The query is centred 1.5 above the mark with half a block added to the radius; the
            // height test then keeps victims within 6 blocks of the floor spot.
            for (LivingEntity victim : around(at.add(0.0, 1.5, 0.0), cfg.pillarRadius + 0.5)) {
                if (Math.abs(victim.getY() - at.y) > 6.0) continue; // only near the pillar's height
                strike(victim, source, (float) cfg.pillarDamage);
                victim.igniteForSeconds(6.0f);
                // Victims burn for 6 seconds and are thrown 1.1 upward.
                victim.setDeltaMovement(victim.getDeltaMovement().add(0.0, 1.1, 0.0));
                victim.hurtMarked = true;
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 2.5f, 0.4f);
        }
    }

    /**
     * The knell: soul-scatter damage falling off with distance, fear, darkness
     * and a shove away from the Lich.
     */
    private void knell(ServerLevel level, LichOfGehennaConfig cfg) {
        Holder<MobEffect> fear = TensuraMobEffects.getReference(TensuraMobEffects.FEAR);
        DamageSource source = tensura(level, TensuraDamageTypes.SOUL_SCATTER);
        for (LivingEntity victim : around(position(), cfg.knellRadius)) {
            double dist = victim.distanceTo(this);
            // Full damage at the centre and 65 percent at the radius: knellDamage 200, radius 16
            // and distance 8 give 165; victims admitted just past the radius by their width get
            // slightly less.
            strike(victim, source, (float) (cfg.knellDamage * (1.0 - 0.35 * dist / cfg.knellRadius)));
            // Fear at amplifier 2 for 160 ticks and darkness for 120, then a horizontal shove of
            // 1.6 plus 0.6 up.
            victim.addEffect(new MobEffectInstance(fear, 160, 2, false, true, true), this);
            victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, true, true), this);
            Vec3 away = victim.position().subtract(position());
            // A victim on the Lich's exact position gets no horizontal push.
            Vec3 push = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : new Vec3(away.x, 0.0, away.z).normalize();
            victim.setDeltaMovement(victim.getDeltaMovement().add(push.scale(1.6)).add(0.0, 0.6, 0.0));
            victim.hurtMarked = true;
        }
        sound(SoundEvents.BELL_BLOCK, 6.0f, 0.3f);
        sound(SoundEvents.WITHER_DEATH, 3.0f, 1.4f);
    }

    /**
     * Phase III's soul-split: places the phylactery and wards the Lich.
     * Does nothing while a phylactery is already alive.
     */
    private void splitSoul(ServerLevel level) {
        if (phylactery() != null) return;
        // When place returns null nothing is recorded and the ward stays off.
        GehennaPhylacteryEntity shard = GehennaPhylacteryEntity.place(level, this);
        if (shard != null) {
            phylactery = shard.getUUID();
            // The ward flag is set now rather than on the next refresh in customServerAiStep.
            this.entityData.set(WARDED, true);
            say("trnightmare.lich_of_gehenna.phylactery");
        }
    }

    // ---------------------------------------------------------------------------------
    //  hover movement: holds its line above the floor, turns to its foe and
    //  circles it between casts
    // ---------------------------------------------------------------------------------

    private void hoverTick() {
        LivingEntity target = getTarget();
        Vec3 vel = getDeltaMovement();
        // While casting anything but SCYTHE or VOLLEY the Lich keeps 70 percent of its velocity
        // and drifts toward HOVER above the floor by at most 0.06 a tick: 2 blocks off gives 0.1,
        // clamped to 0.06.
        if (acting() && action() != SCYTHE && action() != VOLLEY) {
            // casts hover in place, easing back to the hover line
            double floor = floorBelow(getX(), getY() + 0.5, getZ()) + HOVER;
            setDeltaMovement(vel.scale(0.7).add(0.0, Mth.clamp((floor - getY()) * 0.05, -0.06, 0.06), 0.0));
            return;
        }
        Vec3 want;
        if (target != null && target.isAlive()) {
            // Every 200 ticks there is a 40 percent chance to reverse the circling direction.
            if (tickCount % 200 == 0 && this.getRandom().nextFloat() < 0.4f) orbitDir = -orbitDir;
            // Orbit radius is 2.5 while swinging, 7 in phase 3, otherwise 10.
            double close = action() == SCYTHE ? 2.5 : (phase() >= 3 ? 7.0 : 10.0);
            Vec3 off = position().subtract(target.position());
            double now = Math.atan2(off.z, off.x);
            // The goal leads the current bearing by 0.18 radians, about 10 degrees, so chasing it
            // carries the Lich around the target.
            orbit = now + 0.18 * orbitDir;
            double x = target.getX() + Math.cos(orbit) * close;
            double z = target.getZ() + Math.sin(orbit) * close;
            // The height is the higher of HOVER above the floor at the goal and 0.6 above the
            // target's feet.
            double floor = Math.max(floorBelow(x, Math.max(getY(), target.getY()) + 2.0, z) + HOVER,
                    target.getY() + 0.6);
            // Bobs by 0.3 blocks with a period of about 126 ticks.
            want = new Vec3(x, floor + 0.3 * Math.sin(tickCount * 0.05), z);
            face(target, 14.0f);
        } else {
            // Without a target it holds position and only keeps to the hover line.
            double floor = floorBelow(getX(), getY() + 0.5, getZ()) + HOVER + 0.3 * Math.sin(tickCount * 0.05);
            want = new Vec3(getX(), floor, getZ());
        }
        Vec3 to = want.subtract(position());
        double len = to.length();
        // Keeps 82 percent of the old velocity and adds at most 0.07 toward the goal: 5 blocks
        // away adds 0.07 along the direction, 0.5 away adds 0.035.
        if (len > 1.0E-4) vel = vel.scale(0.82).add(to.scale(Math.min(1.0, len) / len * 0.07));
        if (this.horizontalCollision) vel = vel.add(0.0, 0.08, 0.0); // climbs over walls
        double speed = vel.length();
        // Speed is capped at 0.6 blocks a tick during the scythe, 0.42 otherwise.
        double cap = action() == SCYTHE ? 0.6 : 0.42;
        if (speed > cap) vel = vel.scale(cap / speed);
        setDeltaMovement(vel);
    }

    // ---------------------------------------------------------------------------------
    //  kills & death — a repeat slayer gets no EP drop
    // ---------------------------------------------------------------------------------

    @Override
    public boolean killedEntity(@NotNull ServerLevel level, @NotNull LivingEntity victim) {
        if (victim instanceof Player) {
            // Speaks only over slain players.
            say("trnightmare.lich_of_gehenna.kill");
        }
        return super.killedEntity(level, victim);
    }

    @Nullable
    private static ServerPlayer slayer(DamageSource source) {
        // Credits a player directly, or the player who owns a killer that is an OwnableEntity;
        // anything else yields null.
        Entity killer = source.getEntity();
        if (killer instanceof ServerPlayer player) return player;
        if (killer instanceof OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer owner) return owner;
        return null;
    }

    /** The player's PlayerPersisted data, created if missing. */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Creates and stores the sub-compound on first use, so later writes land in the player's
        // data.
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }

    @Override
    public void die(@NotNull DamageSource source) {
        if (this.level().isClientSide()) {
            // Clients run the normal death without the server rules.
            super.die(source);
            return;
        }
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        // Void damage and generic kills skip the survival rules below.
        boolean forced = source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL);
        // 1) before phase III a killing blow only drops it just below the next phase line
        if (!forced && phase() < 3) {
            // Health goes to 98 percent of the next threshold, for example 16000 * 0.66 * 0.98 =
            // 10348.8, and super.die is skipped, so TRANSFORM starts once no action is running.
            this.setHealth((float) (this.getMaxHealth()
                    * (phase() == 1 ? cfg.phaseTwoHealth : cfg.phaseThreeHealth) * 0.98));
            return;
        }
        // 2) a live phylactery keeps the Lich alive
        if (!forced && phylactery() != null) {
            // Left at 2 percent of max health, at least 1: 320 of 16000.
            this.setHealth(Math.max(1.0f, this.getMaxHealth() * 0.02f));
            say("trnightmare.lich_of_gehenna.undying");
            return;
        }
        // 3) real death: a player who already slew it gets no EP drop
        ServerPlayer slayer = slayer(source);
        // Read before this kill is recorded, so a first kill is never a repeat.
        boolean repeat = slayer != null && persisted(slayer).getBoolean(TAG_SLAIN);
        if (repeat) {
            TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
        }
        super.die(source);
        this.impacts.clear();
        this.bossEvent.removeAllPlayers();
        // its knights and phylactery go with it
        if (this.level() instanceof ServerLevel level) {
            // Tagged knights within 64 blocks are killed, a wider box than the 48 used to count
            // them.
            for (WitherSkeleton knight : level.getEntitiesOfClass(WitherSkeleton.class,
                    this.getBoundingBox().inflate(64.0), e -> e.isAlive() && knight(e))) {
                knight.kill();
            }
            GehennaPhylacteryEntity shard = phylactery();
            if (shard != null) shard.discard();
        }
        if (slayer != null) {
            // Every kill by a player records the flag, so only their first kill keeps the EP drop.
            persisted(slayer).putBoolean(TAG_SLAIN, true);
            if (repeat) {
                // The note goes only to a repeat slayer, in chat rather than above the hotbar.
                slayer.displayClientMessage(Component.translatable("trnightmare.lich_of_gehenna.no_ep")
                        .withStyle(ChatFormatting.GRAY), false);
            }
        }
        say("trnightmare.lich_of_gehenna.death.1");
        sound(SoundEvents.WITHER_DEATH, 4.0f, 0.6f);
    }

    @Override
    protected void tickDeath() {
        // Replaces the vanilla 20-tick death with a 90-tick one: the body sinks 0.01 a tick on
        // both sides while the server handles speech, sounds and removal.
        this.deathTime++;
        setDeltaMovement(0.0, -0.01, 0.0);
        if (this.level().isClientSide()) return;
        if (this.deathTime == 36) say("trnightmare.lich_of_gehenna.death.2");
        // Soul sounds every 15 ticks with rising pitch, from 0.49 at tick 15 to 0.94 at tick 90.
        if (this.deathTime % 15 == 0) {
            sound(SoundEvents.SOUL_ESCAPE.value(), 3.0f, 0.4f + this.deathTime * 0.006f);
        }
        // The removed check keeps removal from running twice.
        if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60); // death particles
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(@NotNull Entity.RemovalReason reason) {
        super.remove(reason);
        // Clears the boss bar on any removal, including unloading and discard.
        this.bossEvent.removeAllPlayers();
    }

    // ---------------------------------------------------------------------------------
    //  sound
    // ---------------------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WITHER_SKELETON_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.WITHER_SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_DEATH;
    }

    @Override
    protected float getSoundVolume() {
        return 2.5f;
    }

    public float getVoicePitch() {
        // Pitch falls between 0.5 and 0.58.
        return 0.5f + this.getRandom().nextFloat() * 0.08f;
    }

    // ---------------------------------------------------------------------------------
    //  persistence — the phase survives chunk reload; in-flight sub-state resets
    // ---------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the phase and the phylactery UUID are saved; cooldowns, impacts, marks and the
        // running action are not.
        tag.putInt("Phase", phase());
        if (phylactery != null) tag.putUUID("Phylactery", phylactery);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Phase reads as 0 and is clamped to 1.
        this.entityData.set(PHASE, Mth.clamp(tag.getInt("Phase"), 1, 3));
        this.phylactery = tag.hasUUID("Phylactery") ? tag.getUUID("Phylactery") : null;
        this.entityData.set(ACTION, 0); // a reload cancels any action in progress
        // Reapplied after super has read the saved state, which carries its own gravity flag.
        this.setNoGravity(true);
        if (this.hasCustomName()) this.bossEvent.setName(this.getDisplayName());
    }

    // ---------------------------------------------------------------------------------
    //  goals
    // ---------------------------------------------------------------------------------

    /** One combat goal driving the hover movement and the think loop each tick. */
    private static final class CombatGoal extends Goal {
        private final LichOfGehennaEntity lich;

        CombatGoal(LichOfGehennaEntity lich) {
            this.lich = lich;
            // Movement only: the look-at-player goal looks while there is no target.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Always usable and never stops, so it holds the MOVE flag for the Lich's whole life.
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return true;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticked every game tick rather than every other one, so hover steering and beats stay
            // smooth.
            return true;
        }

        @Override
        public void tick() {
            // Navigation is stopped each tick so only hoverTick's velocity moves the Lich.
            lich.getNavigation().stop();
            lich.hoverTick();
            // Movement runs every tick, but think only while idle on the server with a live
            // target.
            if (lich.acting() || !(lich.level() instanceof ServerLevel level)) return;
            LivingEntity target = lich.getTarget();
            if (target == null || !target.isAlive()) return;
            lich.getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Line of sight comes from the sensing cache, refreshed once per tick.
            lich.think(level, target, lich.gapTo(target), lich.getSensing().hasLineOfSight(target));
        }
    }
}
