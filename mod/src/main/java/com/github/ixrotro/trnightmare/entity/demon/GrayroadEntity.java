/*
 * Runs a flying boss monster whose behaviour is a chain of timed actions, stepped each server
 * tick. CombatGoal.tick calls think only while no action runs, and think picks one action and
 * starts it with begin. customServerAiStep then hands perform the action's age in ticks; perform
 * fires each effect at a fixed age and calls end when the action is done. Action, nest, disguise,
 * target marks and punishment are kept in synced entity data so clients can read them through the
 * public getters. Static onKill lets the nearest living instance punish a killer with stacking
 * Stolen Time effects.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.GrayroadConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.entity.GrayroadRegistration;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GrayroadEntity extends Monster implements StagedBoss {

        /**
         * Index into this list matches bossStage: 0 until nestUnlocked is set, then 1.
         */
        public static final List<String> STAGES = List.of("normal", "nest");


    /**
     * Action ids stored in ACTION; 0 means idle, which is what acting() tests, and perform's
     * default branch ends any other unknown id.
     */
    public static final int LASH = 1;
        public static final int CURSE = 2;
        public static final int BROOD = 3;
        public static final int NEST = 4;
        public static final int UNNEST = 5;
        public static final int MIMIC = 6;
        public static final int MIMIC_STRIKE = 7;
        public static final int REVEAL = 8;


    /**
     * Ages in ticks since begin. Each *_TICKS value is the age at which perform ends that action;
     * the others are the age at which its effect fires. For LASH: marks at 0, sound at 2, hit at
     * LASH_HIT 9, end at 20.
     */
    public static final int LASH_TICKS = 20;
        public static final int LASH_HIT = 9;
        public static final int CURSE_TICKS = 40;
        public static final int CURSE_MARK = 6;
        public static final int CURSE_LAND = 28;
        public static final int BROOD_TICKS = 36;
        public static final int BROOD_AT = 18;
        public static final int NEST_TICKS = 50;
        public static final int NEST_SPREAD = 16;
        public static final int NEST_HANG = 40;
        public static final int UNNEST_TICKS = 30;
        public static final int UNNEST_AT = 20;
        public static final int MIMIC_TICKS = 24;
        public static final int MIMIC_AT = 12;
        public static final int STRIKE_TICKS = 10;
        public static final int STRIKE_HIT = 5;
        public static final int REVEAL_TICKS = 26;
        public static final int REVEAL_AT = 6;
        public static final int PACIFISM_FX_TICKS = 40;


    /**
     * Size of the MARKS array, so it caps how many targets lash and curse can mark at once.
     */
    public static final int MAX_MARKS = 4;


    /**
     * Height of the body centre above the feet in the flying form; bodyCenter uses it, and so does
     * the root of every nest branch curve.
     */
    public static final double BODY_Y = 3.4;

        /**
         * Gap above the ground surface that drift aims for before its bobbing is added.
         */
        public static final double HOVER = 0.35;

    /**
     * broadcast compares squared distances, so 64 becomes 4096.
     */
    private static final double SPEAK_RADIUS = 64.0;
        private static final int CHATTER_TICKS = 260;
        private static final int VOICE_TICKS = 110;

        /**
         * Player-sized box used by getDefaultDimensions while a disguise is active.
         */
        private static final EntityDimensions MIMIC_SIZE = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);


    /**
     * Game time at which the current action began, truncated to int; actionAge subtracts it from
     * the current time.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.INT);

        private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.INT);

        /**
         * Set at the NEST spread and cleared at UNNEST; it scales incoming damage, slows drift and
         * limits think to lash and curse.
         */
        private static final EntityDataAccessor<Boolean> NESTED = SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.BOOLEAN);

        /**
         * Body yaw captured when the nest spreads, so branch and egg positions stay fixed while
         * the body keeps turning.
         */
        private static final EntityDataAccessor<Float> NEST_YAW = SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.FLOAT);

        /**
         * The presence of a UUID is the disguise flag; onSyncedDataUpdated refreshes dimensions
         * whenever it changes.
         */
        private static final EntityDataAccessor<Optional<UUID>> MIMICKED = SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.OPTIONAL_UUID);

        private static final EntityDataAccessor<String> MIMIC_NAME = SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.STRING);

        /**
         * Entity id of the last punished killer; PUNISH_AT defaults to -1000 so punishAge is
         * already large before any punishment happens.
         */
        private static final EntityDataAccessor<Integer> PUNISHED = SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.INT);

        private static final EntityDataAccessor<Integer> PUNISH_AT = SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.INT);

        /**
         * Four entity-id slots filled by markLash and markCurse; 0 means an empty slot, and lash
         * and landCurse skip it.
         */
        @SuppressWarnings("unchecked")
        private static final EntityDataAccessor<Integer>[] MARKS = new EntityDataAccessor[]{SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.INT), SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.INT), SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.INT), SynchedEntityData.defineId(GrayroadEntity.class, EntityDataSerializers.INT)};


    /**
     * Players are added and removed as they start and stop tracking the entity; the bar is hidden
     * while disguised.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

        /**
         * lashCooldown and strikeCooldown tick down every server step, but curse, brood and mimic
         * tick only while idle, and nest only while idle and not nested.
         */
        private int lashCooldown;
        /**
         * These starting values delay the first curse by 60 idle ticks, the first brood by 160 and
         * the first mimic by 400.
         */
        private int curseCooldown = 60;

        private int broodCooldown = 160;
        private int nestCooldown;
        private int mimicCooldown = 400;
        private int strikeCooldown;


    /**
     * Ticks since the last damage that landed; above 100 it doubles regeneration.
     */
    private int calm;
    /**
     * Countdown to the next random chatter line; voiceIn is the same for disguised voice lines.
     * nestAge and mimicAge count ticks since the nest spread or disguise began, and mimicHits
     * counts hits taken while disguised.
     */
    private int chatterIn = CHATTER_TICKS;
        private int voiceIn = VOICE_TICKS;
        private int nestAge;
        private int mimicAge;
        private int mimicHits;

    /**
     * Saved, so the greeting is sent at most once per entity, even across reloads.
     */
    private boolean greeted;

    /**
     * Set once, by health dropping below nestHealth or by enterBossStage, and saved; think only
     * chooses NEST after it is set.
     */
    private boolean nestUnlocked;


    /**
     * UUIDs of eggs hung by the current nest. tendNest prunes them and UNNEST clears them; the
     * list is not saved.
     */
    private final List<UUID> eggs = new ArrayList<>();


    /**
     * Gravity is off because drift steers height directly; tendDisguise switches it back on while
     * disguised.
     */
    public GrayroadEntity(EntityType<? extends GrayroadEntity> type, Level level) {
        super(type, level);
        this.xpReward = 800;
        this.setNoGravity(true);
    }


    /**
     * Default attributes; finalizeSpawn overwrites max health, attack damage and spiritual health
     * with config values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 12000.0)
                .add(Attributes.ATTACK_DAMAGE, 240.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FLYING_SPEED, 0.40)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 18000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 600000.0)
                .add(TensuraAttributes.MAX_AURA, 320000.0);
    }


    /**
     * Only NATURAL and CHUNK_GENERATION spawns are checked against the config. Every other reason
     * goes straight to demonBaseRules, and each rejection logs its reason first.
     */
    public static boolean checkGrayroadSpawnRules(EntityType<GrayroadEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            GrayroadConfig cfg = GrayroadConfig.get();
            boolean hell = RedDemonEntity.inHell(level);
            boolean nether = level.getLevel().dimension().equals(Level.NETHER);
            // The dimension picks the flag: hell checks hellSpawn, else the Nether checks
            // naturalSpawn, else darkSpawn.
            if (hell ? !cfg.hellSpawn : nether ? !cfg.naturalSpawn : !cfg.darkSpawn) {
                SpawnLogHandler.reason(type, level, (hell ? "Hell" : nether ? "Nether" : "Overworld") + " spawning is off in the config");
                return false;
            }
            // Outside hell and the Nether, a spot that sees the sky is rejected while it is not
            // night.
            if (!hell && !nether && level.canSeeSky(pos) && !level.getLevel().isNight()) {
                SpawnLogHandler.reason(type, level, "it is daytime under open sky");
                return false;
            }
            double chance = hell ? cfg.hellSpawnChance : nether ? cfg.spawnChance : cfg.darkSpawnChance;
            // For example, a chance of 0.05 rejects every roll from 0.05 upward, so about 5% of
            // attempts pass.
            if (random.nextDouble() >= chance) {
                SpawnLogHandler.reason(type, level, "lost the " + RedDemonEntity.percent(chance) + " spawn chance roll");
                return false;
            }
            // A spacing of 0 or less disables the check for nearby Grayroads.
            if (cfg.spawnSpacing > 0 && !level.getEntitiesOfClass(GrayroadEntity.class, new AABB(pos).inflate(cfg.spawnSpacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Grayroad within " + cfg.spawnSpacing + " blocks");
                return false;
            }
        }
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    /**
     * Always true; placement is decided by the static checkGrayroadSpawnRules instead.
     */
    public boolean checkSpawnRules(@NotNull LevelAccessor level, @NotNull MobSpawnType reason) {
        return true;
    }


    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(NESTED, false);
        builder.define(NEST_YAW, 0.0F);
        builder.define(MIMICKED, Optional.empty());
        builder.define(MIMIC_NAME, "");
        builder.define(PUNISHED, 0);
        // The -1000 default keeps punishAge large until the first real punishment.
        builder.define(PUNISH_AT, -1000);
        for (EntityDataAccessor<Integer> mark : MARKS) builder.define(mark, 0);
    }


    /**
     * CombatGoal chooses actions; targets come from retaliation first, then from the nearest
     * player.
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }


    /**
     * Config values are clamped: health and spiritual health to at least 1, damage to at least 0.
     * setHealth runs after max health is raised so the boss spawns at full health.
     */
    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty, @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        GrayroadConfig cfg = GrayroadConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.lashDamage));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        this.setHealth(this.getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Does nothing when the attribute is absent from this entity.
     */
    private void setBase(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }


    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return this.action() != 0;
    }

    /**
     * Adds the partial-tick fraction for smooth client animation; the server passes 0 and
     * truncates to an int age.
     */
    public float actionAge(float partial) {
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }

    public boolean nested() {
        return this.entityData.get(NESTED);
    }

    public float nestYaw() {
        return this.entityData.get(NEST_YAW);
    }

    public boolean mimicking() {
        return this.entityData.get(MIMICKED).isPresent();
    }

    public Optional<UUID> mimicked() {
        return this.entityData.get(MIMICKED);
    }

    public String mimicName() {
        return this.entityData.get(MIMIC_NAME);
    }

    public int punished() {
        return this.entityData.get(PUNISHED);
    }

    public float punishAge(float partial) {
        return this.level().getGameTime() - this.entityData.get(PUNISH_AT) + partial;
    }

    /**
     * i must lie in 0..MAX_MARKS-1, or the array index throws.
     */
    public int mark(int i) {
        return this.entityData.get(MARKS[i]);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        return nestUnlocked ? 1 : 0;
    }

    /**
     * Works only for stage 1 or higher, on the server, and before the nest is unlocked. Health is
     * capped at the nestHealth fraction of max and never raised: max 12000 with nestHealth 0.5
     * caps it at 6000. Any disguise is dropped and the current action aborted before NEST starts.
     */
    @Override
    public void enterBossStage(int stage) {
        if (stage < 1 || nestUnlocked || !(level() instanceof ServerLevel)) return;
        nestUnlocked = true;
        setHealth((float) Math.min(getHealth(), getMaxHealth() * GrayroadConfig.get().nestHealth));
        if (mimicking()) unmask();
        end();
        begin(NEST);
    }


    /**
     * Spreads count branches evenly around yaw with a 30 degree offset, with count floored at 1 to
     * avoid dividing by zero. Count 4 and yaw 0 give 30, 120, 210 and 300 degrees.
     */
    public static Vec3 branchDir(int i, int count, float yaw) {
        return Vec3.directionFromRotation(0.0f, yaw + (360.0f * i / Math.max(1, count)) + 30.0f);
    }

    /**
     * Quadratic Bezier relative to the entity's feet. It starts at the body root, bends through a
     * control point 1.8 above 55% of reach, and ends at reach 0.35 below the feet; k runs from 0
     * at the root to 1 at the tip.
     */
    public static Vec3 branchPoint(int i, int count, float yaw, double reach, double k) {
        Vec3 dir = branchDir(i, count, yaw);
        Vec3 root = new Vec3(0.0, BODY_Y, 0.0);
        Vec3 ctrl = root.add(dir.scale(reach * 0.55)).add(0.0, 1.8, 0.0);
        Vec3 end = dir.scale(reach).add(0.0, -0.35, 0.0);
        double u = 1.0 - k;
        return root.scale(u * u).add(ctrl.scale(2.0 * u * k)).add(end.scale(k * k));
    }

    /**
     * At k 0.5 the point is a quarter root, half control and a quarter end. Its height is 0.85 +
     * 2.6 - 0.0875 = 3.3625, and its horizontal distance is 0.525 times reach.
     */
    public static Vec3 eggAnchor(int i, int count, float yaw, double reach) {
        return branchPoint(i, count, yaw, reach, 0.5);
    }


    @Override
    public @NotNull EntityDimensions getDefaultDimensions(@NotNull Pose pose) {
        return this.mimicking() ? MIMIC_SIZE : super.getDefaultDimensions(pose);
    }

    /**
     * Runs on both sides, so the client hitbox switches to or from MIMIC_SIZE when the disguise
     * flag arrives.
     */
    @Override
    public void onSyncedDataUpdated(@NotNull EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (MIMICKED.equals(key)) this.refreshDimensions();
    }

    /**
     * A custom name always wins; otherwise a disguise shows the copied player name, and a nest
     * uses its own translation key.
     */
    @Override
    public @NotNull Component getName() {
        if (!this.hasCustomName()) {
            if (this.mimicking()) return Component.literal(this.mimicName());
            if (this.nested()) return Component.translatable("entity.trnightmare.grayroad.nest");
        }
        return super.getName();
    }

    /**
     * The nameplate is forced on while disguised so the copied name shows like a player's.
     */
    @Override
    public boolean shouldShowName() {
        return this.mimicking() || super.shouldShowName();
    }


    /**
     * Starting an action resets its age to 0 and stops pathing. It does not touch cooldowns; the
     * callers set those.
     */
    private void begin(int action) {
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        this.getNavigation().stop();
    }

    /**
     * Clears only ACTION; lash and curse clear their marks separately, and ACTION_START stays
     * until the next begin.
     */
    private void end() {
        this.entityData.set(ACTION, 0);
    }

    private void clearMarks() {
        for (EntityDataAccessor<Integer> mark : MARKS) this.entityData.set(mark, 0);
    }


    public Vec3 forward() {
        return Vec3.directionFromRotation(0.0f, this.yBodyRot);
    }

    /**
     * One block up while disguised, to match the player-sized box; BODY_Y otherwise. Reach checks
     * and brood spawn points measure from here.
     */
    public Vec3 bodyCenter() {
        return this.mimicking() ? this.position().add(0.0, 1.0, 0.0) : this.position().add(0.0, BODY_Y, 0.0);
    }


    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    /**
     * Keeps the boss bar title in step with name changes.
     */
    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        this.bossEvent.setName(this.getDisplayName());
    }


    /**
     * Prefixes the line with the boss's own name and sends it to players within SPEAK_RADIUS; does
     * nothing on the client.
     */
    private void say(Component body) {
        if (!(this.level() instanceof ServerLevel level)) return;
        Component line = Component.literal("<").append(Component.translatable("entity.trnightmare.grayroad")).append("> ").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD).append(body.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        this.broadcast(level, line);
    }

    private void say(String key) {
        this.say(Component.translatable(key));
    }

    /**
     * Formats the line with the vanilla chat.type.text key and the copied name, so it reads like
     * that player chatting. The key suffix is drawn from 1 to 6.
     */
    private void voice() {
        if (!(this.level() instanceof ServerLevel level)) return;
                Component line = Component.translatable("chat.type.text", Component.literal(this.mimicName()), Component.translatable("trnightmare.grayroad.mimic.voice." + (1 + this.getRandom().nextInt(6))));
        this.broadcast(level, line);
    }

    /**
     * Sends only to players in this level within 64 blocks of the entity's feet.
     */
    private void broadcast(ServerLevel level, Component line) {
        for (ServerPlayer player : level.players())
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) player.sendSystemMessage(line);
    }

    /**
     * A null player argument means no listener is left out.
     */
    private void sound(SoundEvent sound, float volume, float pitch) {
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Other Grayroads and their spawn count as allies, so hostileTo leaves them out of every
     * attack.
     */
    public boolean isAlliedTo(@NotNull Entity other) {
        return other instanceof GrayroadEntity || other instanceof GrayroadSpawnEntity || super.isAlliedTo(other);
    }

    /**
     * Common filter for lash, curse, reveal and strike: a living, alive, non-spectator, non-allied
     * entity other than itself, and not a creative player.
     */
    private boolean hostileTo(Entity other) {
        if (!(other instanceof LivingEntity living)) return false;
        if (other == this || !living.isAlive() || living.isSpectator() || this.isAlliedTo(living)) return false;
        if (living instanceof Player player && (player.getAbilities().instabuild || player.isSpectator())) return false;
        return true;
    }


    /**
     * Turns at most maxTurn degrees per call toward the target on the horizontal plane, setting
     * yaw, body and head together.
     */
    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Skips targets almost straight above or below (horizontal distance under 0.01), where
        // atan2 gives no stable angle.
        if (dx * dx + dz * dz < 1.0e-4) return;
        // atan2 gives degrees from the +X axis; subtracting 90 converts that to Minecraft yaw,
        // where 0 faces +Z.
        float want = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    /**
     * Horizontal distance between box edges, found by subtracting both half-widths and flooring at
     * 0. Centres 5 apart with widths 2 and 0.6 give 5 - 1.3 = 3.7.
     */
    private double gapTo(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (this.getBbWidth() + target.getBbWidth()) * 0.5);
    }

    /**
     * Box prefilter with vertical reach cut to 0.6 times, then a sphere test from bodyCenter to
     * each box centre with both half-widths added. The result is sorted nearest first, so marking
     * takes the closest targets.
     */
    private List<LivingEntity> hostilesWithin(double reach) {
        Vec3 c = this.bodyCenter();
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : this.level().getEntities(this, this.getBoundingBox().inflate(reach, reach * 0.6, reach), this::hostileTo)) {
            LivingEntity living = (LivingEntity) e;
            if (living.getBoundingBox().getCenter().distanceTo(c) <= reach + this.getBbWidth() * 0.5 + living.getBbWidth() * 0.5) out.add(living);
        }
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(this)));
        return out;
    }


    /**
     * The nest multiplier is applied before super.hurt. Only damage that lands resets calm and
     * counts toward breaking a disguise.
     */
    public boolean hurt(@NotNull DamageSource source, float amount) {
        GrayroadConfig cfg = GrayroadConfig.get();
        if (this.nested()) amount *= (float) cfg.nestDamageTaken;
        boolean hurt = super.hurt(source, amount);
        if (hurt) {
            this.calm = 0;
            // Hits during MIMIC or REVEAL are not counted. With mimicBreakHits 3, the third
            // counted hit ends any running action, such as MIMIC_STRIKE, and starts REVEAL; a
            // setting of 0 acts as 1.
            if (this.mimicking() && this.action() != REVEAL && this.action() != MIMIC && ++this.mimicHits >= Math.max(1, cfg.mimicBreakHits)) {
                this.end();
                this.begin(REVEAL);
            }
        }
        return hurt;
    }

    /**
     * Immune to suffocation and fall damage, and to any damage whose source entity is itself, such
     * as its own curse or reveal.
     */
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.getEntity() == this || super.isInvulnerableTo(source);
    }

    /**
     * Refuses fear, insanity, curse, wither, blindness, darkness and Stolen Time; every other
     * effect goes to the default check.
     */
    public boolean canBeAffected(@NotNull net.minecraft.world.effect.MobEffectInstance effect) {
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> holder = effect.getEffect();
        if (holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)) || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY)) || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.CURSE)) || holder.equals(MobEffects.WITHER) || holder.equals(MobEffects.BLINDNESS) || holder.equals(MobEffects.DARKNESS) || holder.is(NightmareMobEffects.STOLEN_TIME.getKey()))
            return false;
        return super.canBeAffected(effect);
    }

    /**
     * Fall damage is ignored both when landing and when fall distance is tracked.
     */
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        return false;
    }

    protected void checkFallDamage(double y, boolean onGround, @NotNull BlockState state, @NotNull BlockPos pos) {
    }

    public boolean isPushable() {
        return false;
    }


    /**
     * Order each server tick: boss bar, regeneration, cooldowns, greeting, chatter, nest and
     * disguise upkeep, the action step or nest trigger, then movement.
     */
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        GrayroadConfig cfg = GrayroadConfig.get();
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0f, 1.0f));

        this.calm++;
        // Heals once every 20 ticks; after 100 calm ticks it doubles, so regenPerSecond 10 becomes
        // 20.
        if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth())
            this.heal((float) (cfg.regenPerSecond * (this.calm > 100 ? 2.0 : 1.0)));

        if (this.lashCooldown > 0) this.lashCooldown--;

        if (this.strikeCooldown > 0) this.strikeCooldown--;
        if (!this.acting()) {
            if (this.curseCooldown > 0) this.curseCooldown--;
            if (this.broodCooldown > 0) this.broodCooldown--;
            if (this.mimicCooldown > 0) this.mimicCooldown--;
            if (this.nestCooldown > 0 && !this.nested()) this.nestCooldown--;
        }

        LivingEntity target = this.getTarget();
        // Greets only the first time the target is a player.
        if (!this.greeted && target instanceof Player) {
            this.greeted = true;
                        this.say("trnightmare.grayroad.greet");
        }
        // The countdown only decrements while there is a target and no disguise, and the next gap
        // is 260 to 419 ticks; chatter waits while an action runs.
        if (target != null && !this.mimicking() && --this.chatterIn <= 0 && !this.acting()) {
            this.chatterIn = CHATTER_TICKS + this.getRandom().nextInt(160);
                        this.say("trnightmare.grayroad.chatter." + (1 + this.getRandom().nextInt(6)));
            this.sound(SoundEvents.VEX_AMBIENT, 1.5f, 0.55f);
        }

        // Upkeep runs before perform, so an action started here, such as UNNEST or REVEAL, is
        // stepped at age 0 in the same tick.
        if (this.nested()) this.tendNest(level, cfg);
        if (this.mimicking()) this.tendDisguise(cfg, target);

        // The nest trigger fires only while idle, undisguised and not yet unlocked; it is a
        // one-time health threshold, after which think chooses NEST at random.
        if (this.acting()) {
            this.perform(level, cfg, this.action(), (int) this.actionAge(0.0f), target);
        } else if (!this.nestUnlocked && !this.mimicking() && this.getHealth() <= this.getMaxHealth() * cfg.nestHealth) {
            this.nestUnlocked = true;
            this.begin(NEST);
        }

        // While disguised the entity walks with navigation and gravity instead of flying.
        if (!this.mimicking()) this.drift(cfg, target);
    }

    /**
     * Picks a goal point and blends velocity toward it. While nested the goal is the current spot
     * at 20% speed. Otherwise it is a point on a circle around the target, at hoverDistance (or
     * 0.6 times lashReach while lashing) plus both half-widths.
     */
    private void drift(GrayroadConfig cfg, @Nullable LivingEntity target) {
        this.setNoGravity(true);
        double speed = cfg.flySpeed;
        Vec3 want = this.position();
        if (this.nested()) {
            speed *= 0.2;
        } else if (target != null) {
            Vec3 flat = new Vec3(this.getX() - target.getX(), 0.0, this.getZ() - target.getZ());
            // Directly above the target the flat vector is near zero, so the backward facing is
            // used instead.
            Vec3 dir = flat.lengthSqr() < 1.0e-4 ? this.forward().scale(-1.0) : flat.normalize();
            // Sways the orbit angle up to 0.6 rad either way; the full cycle takes about 483
            // ticks.
            double orbit = Math.sin(this.tickCount * 0.013) * 0.6;
            // Standard 2D rotation of dir by the orbit angle in the X/Z plane.
            dir = new Vec3(dir.x * Math.cos(orbit) - dir.z * Math.sin(orbit), 0.0, dir.x * Math.sin(orbit) + dir.z * Math.cos(orbit));
            // Lashing pulls in closer than the normal hover distance.
            double keep = this.action() == LASH ? cfg.lashReach * 0.6 : cfg.hoverDistance;
            want = target.position().add(dir.scale(keep + (this.getBbWidth() + target.getBbWidth()) * 0.5));
            if (this.acting()) speed *= 0.45;
            // Faces the target only while idle, lashing or cursing; other actions keep their
            // heading.
            if (!this.acting() || this.action() == LASH || this.action() == CURSE) this.face(target, 14.0f);
        }
        double ground = this.groundBelow(want);
        // Hovers HOVER above the ground below the goal, bobbing 0.15 up and down.
        double y = ground + HOVER + Math.sin(this.tickCount * 0.07) * 0.15;
        // Never aims lower than half a block below the target's feet.
        if (target != null && !this.nested()) y = Math.max(y, target.getY() - 0.5);
        want = new Vec3(want.x, y, want.z);
        Vec3 to = want.subtract(this.position());
        double len = to.length();
        // Stops within 0.15 blocks. Otherwise the speed is the lower of the config speed and 12%
        // of the remaining distance: 2 blocks away with speed 0.4 gives min(0.4, 0.24) = 0.24 per
        // tick.
        Vec3 vel = len < 0.15 ? Vec3.ZERO : to.scale(Math.min(speed, len * 0.12) / len);
        // Adds lift when blocked sideways so it can rise over walls.
        if (this.horizontalCollision) vel = vel.add(0.0, speed * 0.6, 0.0);
        // Moves 25% of the way from the old velocity to the new one each tick, for smooth turns.
        this.setDeltaMovement(this.getDeltaMovement().lerp(vel, 0.25));
    }

    /**
     * Scans 12 blocks down the goal column and returns the top of the first collision shape. If
     * none is found it returns 4 below the lower of the goal and current heights, so the entity
     * descends.
     */
    private double groundBelow(Vec3 at) {
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Starts one block above the higher of the goal and current heights, so a ceiling just
        // above is not taken for ground.
        int top = Mth.floor(Math.max(at.y, this.getY()) + 1.0);
        for (int dy = 0; dy < 12; dy++) {
            pos.set(Mth.floor(at.x), top - dy, Mth.floor(at.z));
            BlockState state = this.level().getBlockState(pos);
            if (!state.getCollisionShape(this.level(), pos).isEmpty())
                return pos.getY() + state.getCollisionShape(this.level(), pos).max(net.minecraft.core.Direction.Axis.Y);
        }
        return Math.min(at.y, this.getY()) - 4.0;
    }


    /**
     * Skipped during the NEST action itself, since nestAge is only reset at the spread.
     */
    private void tendNest(ServerLevel level, GrayroadConfig cfg) {
        if (this.acting() && this.action() == NEST) return;
        this.nestAge++;
        // Drops eggs that are unloaded, dead or no longer eggs.
        this.eggs.removeIf(id -> {
            Entity entity = level.getEntity(id);
            return !(entity instanceof GrayroadSpawnEntity egg) || !egg.isAlive() || !egg.egg();
        });
        // Unnests once nestAge reaches nestTicks (floored at 40), or after 60 ticks when no eggs
        // are left.
        if (!this.acting() && (this.nestAge >= Math.max(40, cfg.nestTicks) || (this.nestAge > 60 && this.eggs.isEmpty()))) this.begin(UNNEST);
    }

    /**
     * Runs only while disguised; during MIMIC and REVEAL it changes nothing but gravity.
     */
    private void tendDisguise(GrayroadConfig cfg, @Nullable LivingEntity target) {
        this.setNoGravity(false);
        if (this.action() == MIMIC || this.action() == REVEAL) return;
        this.mimicAge++;
        if (--this.voiceIn <= 0) {
            this.voiceIn = VOICE_TICKS + this.getRandom().nextInt(80);
            this.voice();
        }
        // mimicTicks is floored at 40; when it runs out, any action is replaced by REVEAL.
        if (this.mimicAge >= Math.max(40, cfg.mimicTicks)) {
            this.end();
            this.begin(REVEAL);
            return;
        }
        if (this.acting() || target == null) return;
        this.getLookControl().setLookAt(target, 30.0f, 30.0f);
        // Strikes when edges are within 1.8 blocks, at most once per 16 ticks; otherwise it
        // re-paths every 5 ticks at speed factor 1.35.
        if (this.gapTo(target) < 1.8 && this.strikeCooldown <= 0) {
            this.strikeCooldown = 16;
            this.begin(MIMIC_STRIKE);
        } else if (this.tickCount % 5 == 0) {
            this.getNavigation().moveTo(target, 1.35);
        }
    }

    /**
     * Living spawn within 64 blocks whose owner is this entity; brood and hangEggs use it to
     * respect broodMax.
     */
    private int broodAlive() {
        return this.level().getEntitiesOfClass(GrayroadSpawnEntity.class, this.getBoundingBox().inflate(64.0), s -> s.isAlive() && this.getUUID().equals(s.owner())).size();
    }


    /**
     * Called only when idle. It tries actions in priority order and returns true once one has
     * started. Each random gate is rolled every tick once its cooldown is 0: nested curse 1 in 5,
     * nest 1 in 20, curse 1 in 6, brood 1 in 10, mimic 1 in 16.
     */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        GrayroadConfig cfg = GrayroadConfig.get();
        RandomSource random = this.getRandom();
        if (this.mimicking()) return false;
        if (this.nested()) {
            if (this.lashCooldown <= 0 && !this.hostilesWithin(cfg.nestLashReach).isEmpty()) {
                this.lashCooldown = Math.max(20, cfg.lashCooldown);
                this.begin(LASH);
                return true;
            }
            if (sees && this.curseCooldown <= 0 && gap < cfg.curseRange && random.nextInt(5) == 0) {
                this.curseCooldown = cfg.curseCooldown;
                this.begin(CURSE);
                return true;
            }
            return false;
        }
        // No cooldown is set here; UNNEST starts nestCooldown when the nest folds.
        if (this.nestUnlocked && this.nestCooldown <= 0 && random.nextInt(20) == 0) {
            this.begin(NEST);
            return true;
        }
        if (this.lashCooldown <= 0 && !this.hostilesWithin(cfg.lashReach).isEmpty()) {
            this.lashCooldown = Math.max(20, cfg.lashCooldown);
            this.begin(LASH);
            return true;
        }
        if (sees && this.curseCooldown <= 0 && gap < cfg.curseRange && random.nextInt(6) == 0) {
            this.curseCooldown = cfg.curseCooldown;
            this.begin(CURSE);
            return true;
        }
        // Also requires fewer living spawn than broodMax.
        if (this.broodCooldown <= 0 && random.nextInt(10) == 0 && this.broodAlive() < cfg.broodMax) {
            this.broodCooldown = cfg.broodCooldown;
            this.begin(BROOD);
            return true;
        }
        // Requires the config switch, a player target, and an edge gap under 20 blocks.
        if (cfg.mimicEnabled && target instanceof Player && this.mimicCooldown <= 0 && gap < 20.0 && random.nextInt(16) == 0) {
            this.mimicCooldown = cfg.mimicCooldown;
            this.begin(MIMIC);
            return true;
        }
        return false;
    }

    /**
     * t is the whole number of ticks since begin. Effects test t with ==, so each fires once, on
     * the tick that reaches that age.
     */
    private void perform(ServerLevel level, GrayroadConfig cfg, int action, int t, @Nullable LivingEntity target) {
        switch (action) {
            // Marks at age 0 so clients can show targets before the hit lands at LASH_HIT.
            case LASH -> {
                if (t == 0) this.markLash(cfg);
                if (t == 2) this.sound(SoundEvents.SCULK_BLOCK_SPREAD, 2.0f, 0.5f);
                if (t == LASH_HIT) this.lash(cfg);
                if (t >= LASH_TICKS) {
                    this.clearMarks();
                    this.end();
                }
            }
            case CURSE -> {
                if (t == CURSE_MARK) this.markCurse(level, cfg);
                if (t == CURSE_LAND) this.landCurse(cfg);
                if (t >= CURSE_TICKS) {
                    this.clearMarks();
                    this.end();
                }
            }
            case BROOD -> {
                if (t == 4) {
                    this.sound(SoundEvents.SNIFFER_EGG_CRACK, 2.0f, 0.6f);
                                        this.say("trnightmare.grayroad.brood");
                }
                if (t == BROOD_AT) this.brood(level, cfg, target);
                if (t >= BROOD_TICKS) this.end();
            }
            // Announces at 1, spreads the nest at NEST_SPREAD while recording yaw for the
            // branches, and hangs eggs at NEST_HANG.
            case NEST -> {
                if (t == 1) {
                    this.say("trnightmare.grayroad.nest");
                    this.sound(SoundEvents.WARDEN_EMERGE, 2.5f, 0.7f);
                }
                if (t == NEST_SPREAD) {
                    this.entityData.set(NEST_YAW, this.yBodyRot);
                    this.entityData.set(NESTED, true);
                    this.bossEvent.setName(this.getDisplayName());
                    this.nestAge = 0;
                    this.sound(SoundEvents.SCULK_CATALYST_BLOOM, 3.0f, 0.5f);
                }
                if (t == NEST_HANG) this.hangEggs(level, cfg, target);
                if (t >= NEST_TICKS) this.end();
            }
            // The egg list is cleared here, but the egg entities are left in place.
            case UNNEST -> {
                if (t == UNNEST_AT) {
                    this.entityData.set(NESTED, false);
                    this.bossEvent.setName(this.getDisplayName());
                    this.nestCooldown = cfg.nestCooldown;
                    this.eggs.clear();
                    this.sound(SoundEvents.SCULK_BLOCK_CHARGE, 2.5f, 0.6f);
                }
                if (t >= UNNEST_TICKS) this.end();
            }
            // If no player can be copied at MIMIC_AT, the action ends early with no disguise.
            case MIMIC -> {
                if (t == 0) this.sound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, 2.5f, 0.7f);
                if (t == MIMIC_AT && !this.disguise(level, target)) {
                    this.end();
                    return;
                }
                if (t >= MIMIC_TICKS) this.end();
            }
            case MIMIC_STRIKE -> {
                if (target != null) this.face(target, 30.0f);
                if (t == STRIKE_HIT) {
                    this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                    this.mimicStrike(cfg, target);
                }
                if (t >= STRIKE_TICKS) this.end();
            }
            // Unmasks before reveal runs, so size, gravity and the boss bar are restored as the
            // blast fires.
            case REVEAL -> {
                if (t == REVEAL_AT) {
                    this.unmask();
                    this.reveal(cfg);
                }
                if (t >= REVEAL_TICKS) this.end();
            }
            default -> this.end();
        }
    }


    /**
     * Mark count is lashTargets, plus one while nested, floored at 1, capped at 4 and limited by
     * the targets found. lashTargets 2, nested, with 5 found gives 3 marks on the 3 nearest.
     */
    private void markLash(GrayroadConfig cfg) {
        this.clearMarks();
        List<LivingEntity> found = this.hostilesWithin(this.nested() ? cfg.nestLashReach : cfg.lashReach);
        int n = Math.min(Math.min(MAX_MARKS, Math.max(1, cfg.lashTargets + (this.nested() ? 1 : 0))), found.size());
        for (int i = 0; i < n; i++) this.entityData.set(MARKS[i], found.get(i).getId());
    }

    /**
     * Checks the marks again at hit time. Reach is 1.3 times the mark reach plus the full body
     * width, as leeway for targets that moved after marking.
     */
    private void lash(GrayroadConfig cfg) {
        double reach = (this.nested() ? cfg.nestLashReach : cfg.lashReach) * 1.3;
        boolean hit = false;
        for (int i = 0; i < MAX_MARKS; i++) {
            int id = this.mark(i);
            if (id == 0 || !(this.level().getEntity(id) instanceof LivingEntity target)) continue;
            if (!this.hostileTo(target)) continue;
            if (target.getBoundingBox().getCenter().distanceTo(this.bodyCenter()) > reach + this.getBbWidth()) continue;
            // Zeroing the hurt cooldown lets this hit land even right after other damage.
            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), (float) cfg.lashDamage)) {
                hit = true;
                // Pushes horizontally away, falling back to forward when on top of the target;
                // hurtMarked sends the new velocity to the client.
                Vec3 push = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
                push = push.lengthSqr() < 1.0e-4 ? this.forward() : push.normalize();
                target.setDeltaMovement(target.getDeltaMovement().add(push.scale(0.9)).add(0.0, 0.3, 0.0));
                target.hurtMarked = true;
            }
        }
        this.sound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.8f, 0.55f);
    }

    /**
     * Marks only targets in line of sight, nearest first, up to curseTargets (floored at 1, capped
     * at 4); the lines and sounds play only if something was marked.
     */
    private void markCurse(ServerLevel level, GrayroadConfig cfg) {
        this.clearMarks();
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity e : this.hostilesWithin(cfg.curseRange))
            if (this.hasLineOfSight(e)) found.add(e);
        int n = Math.min(Math.min(MAX_MARKS, Math.max(1, cfg.curseTargets)), found.size());
        for (int i = 0; i < n; i++) this.entityData.set(MARKS[i], found.get(i).getId());
        if (n > 0) {
                        this.say("trnightmare.grayroad.curse." + (1 + this.getRandom().nextInt(3)));
            this.sound(SoundEvents.SCULK_SHRIEKER_SHRIEK, 2.5f, 0.6f);
            this.sound(SoundEvents.EVOKER_PREPARE_WOLOLO, 2.0f, 0.5f);
        }
    }

    /**
     * Landing does not re-check range or sight; each marked target that is still hostile and
     * living is hit.
     */
    private void landCurse(GrayroadConfig cfg) {
        for (int i = 0; i < MAX_MARKS; i++) {
            int id = this.mark(i);
            if (id == 0 || !(this.level().getEntity(id) instanceof LivingEntity target)) continue;
            if (!this.hostileTo(target)) continue;
            target.invulnerableTime = 0;
            // The curse damage is indirect magic with this entity as both direct and causing
            // source.
            target.hurt(this.damageSources().indirectMagic(this, this), (float) cfg.curseDamage);
            inflict(target, cfg.curseAilments, cfg.curseTicks, this.getRandom(), this);
                        this.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 1.2f, 0.6f);
        }
    }

    /**
     * Draws count distinct effects at random from a pool of 13, without replacement, stopping
     * early if the pool empties.
     */
    public static void inflict(LivingEntity target, int count, int ticks, RandomSource random, @Nullable Entity source) {
        List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> pool = new ArrayList<>(List.of(MobEffects.WITHER, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.DARKNESS, MobEffects.POISON, TensuraMobEffects.getReference(TensuraMobEffects.CURSE), TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), TensuraMobEffects.getReference(TensuraMobEffects.FEAR), TensuraMobEffects.getReference(TensuraMobEffects.SILENCE)));
        List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> crippling = List.of(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), TensuraMobEffects.getReference(TensuraMobEffects.FEAR), TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
        for (int i = 0; i < count && !pool.isEmpty(); i++) {
            net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect = pool.remove(random.nextInt(pool.size()));
            boolean cripple = crippling.contains(effect);
            // Wither, weakness, slowness and poison get amplifier 1 (level II); the rest get 0.
            int amp = effect.equals(MobEffects.WITHER) || effect.equals(MobEffects.WEAKNESS) || effect.equals(MobEffects.MOVEMENT_SLOWDOWN) || effect.equals(MobEffects.POISON) ? 1 : 0;
            // Paralysis, fear and silence last 60% as long; every duration is floored at 20. With
            // ticks 200, paralysis lasts 120 and wither 200.
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, Math.max(20, (int) (ticks * (cripple ? 0.6 : 1.0))), amp, false, true, true), source);
        }
    }


    /**
     * Spawns min(free room under broodMax, broodCount) hatchlings beside the body, flung outward
     * and upward, each given the current target if any.
     */
    private void brood(ServerLevel level, GrayroadConfig cfg, @Nullable LivingEntity target) {
        int room = Math.max(0, cfg.broodMax - this.broodAlive());
        int n = Math.min(room, Math.max(0, cfg.broodCount));
        RandomSource random = this.getRandom();
        for (int i = 0; i < n; i++) {
            GrayroadSpawnEntity spawn = GrayroadRegistration.GRAYROAD_SPAWN.get().create(level);
            if (spawn == null) continue;
            // Converts body yaw to radians and fans the spawn 0.9 rad apart around it: n 3 gives
            // offsets -0.9, 0 and 0.9, each with up to 0.3 random extra.
            double ang = this.yBodyRot * 0.017453292f + (i - (n - 1) * 0.5) * 0.9 + random.nextDouble() * 0.3;
            Vec3 dir = new Vec3(-Math.sin(ang), 0.0, Math.cos(ang));
            Vec3 at = this.bodyCenter().add(dir.scale(this.getBbWidth() * 0.55)).add(0.0, -0.6, 0.0);
            spawn.moveTo(at.x, at.y, at.z, (float) (ang * (180.0 / Math.PI)), 0.0f);
            spawn.hatchling(this, cfg);
            spawn.setDeltaMovement(dir.scale(0.55).add(0.0, 0.35, 0.0));
            if (target != null) spawn.setTarget(target);
            level.addFreshEntity(spawn);
        }
        this.sound(SoundEvents.SLIME_SQUISH, 2.5f, 0.4f);
    }


    /**
     * Egg count is limited by free room under broodMax, but branch spacing uses the full nestEggs,
     * so eggs keep their branch angles when fewer fit.
     */
    private void hangEggs(ServerLevel level, GrayroadConfig cfg, @Nullable LivingEntity target) {
        int room = Math.max(0, cfg.broodMax - this.broodAlive());
        int n = Math.min(room, Math.max(0, cfg.nestEggs));
        int branches = Math.max(1, cfg.nestEggs);
        for (int i = 0; i < n; i++) {
            Vec3 anchor = this.position().add(eggAnchor(i, branches, this.nestYaw(), cfg.nestReach));
            Vec3 at = anchor.add(0.0, -1.8, 0.0);
            GrayroadSpawnEntity egg = GrayroadRegistration.GRAYROAD_SPAWN.get().create(level);
            if (egg == null) continue;
            egg.moveTo(at.x, at.y, at.z, this.getRandom().nextFloat() * 360.0f, 0.0f);
            egg.incubate(this, cfg, anchor);
            // Tries 1.8 below the anchor, then 1.1 below; if both spots collide, that egg is
            // skipped and not tracked.
            if (!level.noCollision(egg)) {
                egg.moveTo(anchor.x, anchor.y - 1.1, anchor.z);
                if (!level.noCollision(egg)) continue;
            }
            level.addFreshEntity(egg);
            this.eggs.add(egg.getUUID());
        }
        this.sound(SoundEvents.FROGSPAWN_PLACE, 3.0f, 0.5f);
    }


    /**
     * Copies the target if it is a player, otherwise the nearest player within 24 blocks; it fails
     * if there is none or that player is a spectator.
     */
    private boolean disguise(ServerLevel level, @Nullable LivingEntity target) {
        Player pick = target instanceof Player player ? player : level.getNearestPlayer(this, 24.0);
        if (pick == null || pick.isSpectator()) return false;
        this.entityData.set(MIMIC_NAME, pick.getGameProfile().getName());
        this.entityData.set(MIMICKED, Optional.of(pick.getUUID()));
        this.refreshDimensions();
        this.setNoGravity(false);
        this.mimicAge = 0;
        this.mimicHits = 0;
        // The first disguised voice line comes 30 ticks in, not after a full VOICE_TICKS.
        this.voiceIn = 30;
        this.bossEvent.setVisible(false);
        this.sound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 2.5f, 0.8f);
        return true;
    }

    /**
     * Reverses disguise: restores flying size and gravity, stops pathing, and shows and renames
     * the boss bar.
     */
    private void unmask() {
        this.entityData.set(MIMICKED, Optional.empty());
        this.entityData.set(MIMIC_NAME, "");
        this.refreshDimensions();
        this.setNoGravity(true);
        this.getNavigation().stop();
        this.bossEvent.setVisible(true);
        this.bossEvent.setName(this.getDisplayName());
    }

    /**
     * The hit lands out to a gap of 2.6, wider than the 1.8 trigger, since the target can move
     * during the 5-tick windup. A landed hit adds one random ailment for half of curseTicks.
     */
    private void mimicStrike(GrayroadConfig cfg, @Nullable LivingEntity target) {
        if (target == null || !this.hostileTo(target) || this.gapTo(target) > 2.6) {
            this.sound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0f, 1.0f);
            return;
        }
        target.invulnerableTime = 0;
        if (target.hurt(this.damageSources().mobAttack(this), (float) cfg.mimicDamage)) {
            inflict(target, 1, cfg.curseTicks / 2, this.getRandom(), this);
            this.sound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 1.0f);
        }
    }

    /**
     * Blast from one block above the feet. Targets count within revealRadius plus their own width,
     * and take damage, darkness for 80 ticks, blindness for 40, and a push stronger than the
     * lash's.
     */
    private void reveal(GrayroadConfig cfg) {
                this.say("trnightmare.grayroad.mimic.reveal");
        this.sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 0.6f);
        this.sound(SoundEvents.VEX_CHARGE, 2.5f, 0.5f);
        Vec3 c = this.position().add(0.0, 1.0, 0.0);
        double r = cfg.revealRadius;
        for (Entity e : this.level().getEntities(this, this.getBoundingBox().inflate(r), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            if (target.position().distanceTo(c) > r + target.getBbWidth()) continue;
            target.invulnerableTime = 0;
            target.hurt(this.damageSources().indirectMagic(this, this), (float) cfg.revealDamage);
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, true, true), this);
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, true, true), this);
            Vec3 push = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
            push = push.lengthSqr() < 1.0e-4 ? this.forward() : push.normalize();
            target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.2)).add(0.0, 0.4, 0.0));
            target.hurtMarked = true;
        }
    }


    /**
     * Ignores kills of or by Grayroads and their spawn, self-kills, dead killers and spectators,
     * and creative players if pacifismSparesCreative is set.
     */
    public static void onKill(LivingEntity victim, DamageSource source) {
        if (!(victim.level() instanceof ServerLevel level) || victim instanceof GrayroadEntity) return;
        if (!(source.getEntity() instanceof LivingEntity killer)) return;
        if (killer == victim || killer instanceof GrayroadEntity || killer instanceof GrayroadSpawnEntity || !killer.isAlive())
            return;

        GrayroadConfig cfg = GrayroadConfig.get();

        if (killer instanceof Player player && (player.isSpectator() || (player.getAbilities().instabuild && cfg.pacifismSparesCreative)))
            return;

        // Only the single nearest living Grayroad within pacifismRadius of the victim punishes, so
        // several nearby bosses do not stack punishments.
        double r = cfg.pacifismRadius;
        GrayroadEntity judge = null;
        double best = Double.MAX_VALUE;
        for (GrayroadEntity g : level.getEntitiesOfClass(GrayroadEntity.class, victim.getBoundingBox().inflate(r))) {
            double d = g.distanceTo(victim);
            if (g.isAlive() && d <= r && d < best) {
                best = d;
                judge = g;
            }
        }
        if (judge != null) judge.punish(level, killer, cfg);
    }

    private void punish(ServerLevel level, LivingEntity killer, GrayroadConfig cfg) {
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> stolen = NightmareMobEffects.STOLEN_TIME;
        net.minecraft.world.effect.MobEffectInstance current = killer.getEffect(stolen);
        // stacks is the count after this kill: 1 with no effect, otherwise amplifier + 2.
        int stacks = current == null ? 1 : current.getAmplifier() + 2;
        int max = Math.max(1, cfg.pacifismMaxStacks);

        this.entityData.set(PUNISHED, killer.getId());
        this.entityData.set(PUNISH_AT, (int) level.getGameTime());
        level.playSound(null, killer.getX(), killer.getY(), killer.getZ(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.0f, 0.5f);
        level.playSound(null, killer.getX(), killer.getY(), killer.getZ(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.5f, 0.4f);

        // With pacifismMaxStacks 3, the first kill gives amplifier 0 (1 stack), the second
        // amplifier 1 (2 stacks), and the third reaches 3 and kills outright.
        if (stacks >= max) {
                        this.say(Component.translatable("trnightmare.grayroad.pacifism.doom", killer.getDisplayName()));
            killer.hurt(this.damageSources().genericKill(), Float.MAX_VALUE);
            return;
        }

        // Amplifier stacks - 1 encodes the stack count; the duration is floored at 20 ticks.
        killer.addEffect(new net.minecraft.world.effect.MobEffectInstance(stolen, Math.max(20, cfg.pacifismStackTicks), stacks - 1, false, true, true), this);
                this.say(Component.translatable("trnightmare.grayroad.pacifism", killer.getDisplayName(), stacks, max));
    }


    /**
     * On the server, removes the boss bar, speaks the death line and melts owned spawn within 96
     * blocks.
     */
    public void die(@NotNull DamageSource source) {
        super.die(source);
        if (!this.level().isClientSide()) {
            this.bossEvent.removeAllPlayers();
            this.say("trnightmare.grayroad.death");
            this.meltBrood();
        }
    }

    private void meltBrood() {
        for (GrayroadSpawnEntity spawn : this.level().getEntitiesOfClass(GrayroadSpawnEntity.class, this.getBoundingBox().inflate(96.0), s -> this.getUUID().equals(s.owner())))
            spawn.melt();
    }

    /**
     * Also clears the boss bar when the entity is removed without dying.
     */
    public void remove(@NotNull Entity.RemovalReason reason) {
        super.remove(reason);
        this.bossEvent.removeAllPlayers();
    }


    /**
     * Never despawns for distance.
     */
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    public int getMaxSpawnClusterSize() {
        return 1;
    }

    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return this.mimicking() ? SoundEvents.PLAYER_HURT : SoundEvents.VEX_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.VEX_DEATH;
    }

    /**
     * Uses a normal pitch while disguised; otherwise 0.45 to 0.55.
     */
    public float getVoicePitch() {
        return this.mimicking() ? 1.0f : 0.45f + this.random.nextFloat() * 0.1f;
    }


    /**
     * Only the two flags persist; cooldowns, eggs, marks and timers start fresh after a load.
     */
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("NestUnlocked", this.nestUnlocked);
                tag.putBoolean("Greeted", this.greeted);
    }

    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.nestUnlocked = tag.getBoolean("NestUnlocked");
                this.greeted = tag.getBoolean("Greeted");
        // A loaded entity starts idle, unnested and undisguised in flying form, so it never
        // resumes an action halfway.
        this.entityData.set(ACTION, 0);
        this.entityData.set(NESTED, false);
        this.entityData.set(MIMICKED, Optional.empty());
        this.entityData.set(MIMIC_NAME, "");
        this.setNoGravity(true);
        this.bossEvent.setVisible(true);
        this.bossEvent.setName(this.getDisplayName());
    }


    /**
     * Holds MOVE and LOOK so lower goals cannot steer, and runs while an action is active or a
     * living target exists.
     */
    private static final class CombatGoal extends Goal {
        private final GrayroadEntity grayroad;

        CombatGoal(GrayroadEntity grayroad) {
            this.grayroad = grayroad;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        public boolean canUse() {
            return this.grayroad.acting() || (this.grayroad.getTarget() != null && this.grayroad.getTarget().isAlive());
        }

        public boolean canContinueToUse() {
            return this.canUse();
        }

        public boolean requiresUpdateEveryTick() {
            return true;
        }

        /**
         * Chooses a new action only when idle; perform in customServerAiStep drives the running
         * action.
         */
        public void tick() {
            if (this.grayroad.acting()) return;
            LivingEntity target = this.grayroad.getTarget();
            if (target == null || !target.isAlive()) return;
            this.grayroad.think(target, this.grayroad.gapTo(target), this.grayroad.getSensing().hasLineOfSight(target));
        }
    }
}
