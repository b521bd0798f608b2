/*
 * Runs a boss mob as a timed action state machine driven from the server AI tick. When idle,
 * CombatGoal calls think() to pick an attack, and begin() stores the action id and its start game
 * time in synced entity data. On each later tick customServerAiStep derives the action's age and
 * hands it to perform(), which fires effects at fixed tick offsets until end() clears the action.
 * Spell cooldowns count down only while idle, and falling to a configured health fraction starts a
 * reveal action that switches the synced second-form flag. Clients read the action, its age, the
 * arm, the aim pitch, the beam end and the form through the public getters.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.HendricksonConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.registry.entity.HendricksonRegistration;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Hendrickson boss: claw, Dark Snow, Dark Nebula, Dark Beam, Hellblaze, Dead End
 * and a backwards soar. Once his health falls to the configured fraction he
 * reveals his second form. All tuning lives in HendricksonConfig.
 */
public class HendricksonEntity extends Monster implements StagedBoss {
    /**
     * The index matches bossStage(): 0 is the human form and 1 is the revealed form.
     */
    public static final List<String> STAGES = List.of("human", "revealed");

    /**
     * These are the action ids stored in ACTION. The value 0 means idle, because acting() tests
     * for non-zero, and perform() ends any id it has no case for.
     */
    public static final int CLAW = 1, SNOW = 2, NEBULA = 3, BEAM = 4, HELLBLAZE = 5, DEAD_END = 6, SOAR = 7,
            REVEAL = 8;

    /**
     * Timings are in ticks of action age. Each *_TICKS value is when end() runs, and the others
     * mark the tick an effect fires. For example, a claw lands at age 9 and the action clears at
     * age 18.
     */
    public static final int CLAW_TICKS = 18, CLAW_HIT = 9;
    public static final int SNOW_TICKS = 40, SNOW_CAST = 22;
    public static final int NEBULA_TICKS = 52, NEBULA_RELEASE = 40;
    /**
     * The Dark Beam is aimed during ages 0 to 19, fires at age 20 and ends at age 34.
     */
    public static final int BEAM_TICKS = 34, BEAM_FIRE = 20, BEAM_SHOW = 12;
    /**
     * Hellblaze pulses when (t - 10) % 4 == 0 within 10..34, which gives seven pulses at 10, 14,
     * 18, 22, 26, 30 and 34.
     */
    public static final int HELLBLAZE_TICKS = 42, HELLBLAZE_FROM = 10, HELLBLAZE_TO = 34;
    /**
     * Dead End plays its gather sound at 36, refines its aim on ticks 37 to 47, launches at 48 and
     * ends at 72.
     */
    public static final int DEAD_END_TICKS = 72, DEAD_END_GATHER = 36, DEAD_END_FIRE = 48;
    public static final int SOAR_TICKS = 26;
    public static final int REVEAL_TICKS = 50;

    /** Model height in pixels; model-space offsets are scaled by it. */
    public static final double HEIGHT_PX = 64.0;
    /**
     * This is a radius in blocks. say() compares it squared against distanceToSqr, so 64 becomes
     * 4096.
     */
    private static final double SPEAK_RADIUS = 64.0;

    /**
     * The action id is synced so clients can tell which attack is running.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(HendricksonEntity.class,
            EntityDataSerializers.INT);
    /**
     * Holds the game time, cast to int, at which begin() ran. actionAge() subtracts it from the
     * current time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(
            HendricksonEntity.class, EntityDataSerializers.INT);
    /**
     * Toggled before every claw, so consecutive swings alternate arms.
     */
    private static final EntityDataAccessor<Boolean> LEFT = SynchedEntityData.defineId(HendricksonEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Arm pitch in degrees, eased each tick by aim() within -50..60. beam() and hellblaze() also
     * use it to build their firing direction.
     */
    private static final EntityDataAccessor<Float> AIM = SynchedEntityData.defineId(HendricksonEntity.class,
            EntityDataSerializers.FLOAT);
    /**
     * Marks the second form. getName(), bossStage() and the save data all read it.
     */
    private static final EntityDataAccessor<Boolean> REVEALED = SynchedEntityData.defineId(HendricksonEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * World coordinates of the last Dark Beam's end point, written by beam() so clients can draw
     * the beam to that point.
     */
    private static final EntityDataAccessor<Vector3f> BEAM_END = SynchedEntityData.defineId(HendricksonEntity.class,
            EntityDataSerializers.VECTOR3);

    /**
     * Boss bar shown to players who can see him. Its progress is set every server AI tick, and its
     * name is refreshed on reveal, rename and load.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            this.getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Cooldowns are in ticks. The non-zero starting values hold each spell back after spawn; for
     * example, Dark Nebula cannot start until he has spent 240 ticks idle. The claw is ready at
     * once.
     */
    private int clawCooldown;
    private int snowCooldown = 120;
    private int nebulaCooldown = 240;
    private int beamCooldown = 60;
    private int hellblazeCooldown = 80;
    private int deadEndCooldown = 200;
    private int soarCooldown = 60;
    /**
     * Ticks since the last damage that landed. Once it passes 100, regeneration doubles.
     */
    private int calm;
    /**
     * Saved with the entity, so the greeting is said only once, even across reloads.
     */
    private boolean greeted;
    /**
     * Y position when Dark Snow began. The rise during Dark Snow stops 2.5 blocks above it.
     */
    private double hoverFrom;

    public HendricksonEntity(EntityType<? extends HendricksonEntity> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.xpReward = 400;
    }

    /**
     * Default attributes. finalizeSpawn replaces max health, attack damage and spiritual health
     * with config values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 5000.0)
                .add(Attributes.ATTACK_DAMAGE, 160.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.ARMOR, 14.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.STEP_HEIGHT, 1.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 8000.0)
                .add(TensuraAttributes.MAX_MAGICULE, 200000.0)
                .add(TensuraAttributes.MAX_AURA, 200000.0);
    }

    /**
     * Spawns Hendrickson at the given position and facing, runs the full spawn
     * finalization and targets the given entity if he is hostile to it.
     */
    @Nullable
    public static HendricksonEntity awaken(ServerLevel level, Vec3 at, float yaw, @Nullable LivingEntity target) {
        // create can return null. In that case nothing is added to the level and callers get null.
        HendricksonEntity demon = HendricksonRegistration.HENDRICKSON.get().create(level);
        if (demon == null) return null;
        demon.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        demon.setYBodyRot(yaw);
        demon.setYHeadRot(yaw);
        // Runs the full spawn hook, including this class's finalizeSpawn, so config health is
        // applied before the entity enters the level.
        EventHooks.finalizeMobSpawn(demon, level, level.getCurrentDifficultyAt(demon.blockPosition()),
                MobSpawnType.CONVERSION, null);
        level.addFreshEntity(demon);
        // The target is set only if hostileTo accepts it, so dead, spectating, allied or
        // creative-mode targets are ignored.
        if (target != null && demon.hostileTo(target)) demon.setTarget(target);
        return demon;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults mean a new entity starts idle, in human form, with zero aim pitch and the
        // beam end at the origin.
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(LEFT, false);
        builder.define(AIM, 0.0F);
        builder.define(REVEALED, false);
        builder.define(BEAM_END, new Vector3f());
    }

    @Override
    protected void registerGoals() {
        // CombatGoal claims MOVE and LOOK at priority 1, so while it runs the stroll and look
        // goals below it cannot take those controls.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatGoal(this));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation comes before player hunting. The player target goal requires line of sight.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level,
            @NotNull DifficultyInstance difficulty, @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        // Config values replace the base attributes before the spawn is finalized
        HendricksonConfig cfg = HendricksonConfig.get();
        // Clamped so a zero or negative config value can never produce zero max health. Attack
        // damage is kept non-negative in the same way.
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.clawDamage));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1.0, cfg.spiritualHealth));
        // Sets current health to the new maximum, so a spawn starts at full config health instead
        // of the attribute default.
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Does nothing if the mob lacks the attribute.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    // ── State ──

    public int action() {
        return this.entityData.get(ACTION);
    }

    public boolean acting() {
        return this.action() != 0;
    }

    /**
     * Elapsed ticks since begin(), plus the partial tick for smooth rendering. For example, an
     * action started at game time 1000 and read at 1009 with partial 0 is at age 9, which is
     * CLAW_HIT.
     */
    public float actionAge(float partialTick) {
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partialTick;
    }

    public boolean leftArm() {
        return this.entityData.get(LEFT);
    }

    public float aimPitch() {
        return this.entityData.get(AIM);
    }

    public boolean revealed() {
        return this.entityData.get(REVEALED);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        return this.revealed() ? 1 : 0;
    }

    /**
     * Sets the form flag directly, with no sound, chat message, boss bar rename or health change.
     * Any stage of 1 or more counts as revealed.
     */
    @Override
    public void statueStage(int stage) {
        this.entityData.set(REVEALED, stage >= 1);
    }

    @Override
    public void enterBossStage(int stage) {
        // Server side only and one-way. Stage 0 and an already revealed boss are ignored, and no
        // reveal action or invulnerability window is started.
        if (this.level().isClientSide() || stage < 1 || this.revealed()) return;
        this.entityData.set(REVEALED, true);
        this.bossEvent.setName(this.getDisplayName()); // the Revealed name
        // health is capped at the reveal threshold
        this.setHealth((float) Math.min(this.getHealth(),
                this.getMaxHealth() * HendricksonConfig.get().revealHealth));
    }

    public Vec3 beamEnd() {
        // The synced float vector is widened back to a Vec3 for callers.
        Vector3f v = this.entityData.get(BEAM_END);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Revealed and without a custom name, he uses the revealed form's name. */
    @Override
    public @NotNull Component getName() {
        // A custom name still takes precedence after the reveal.
        if (this.revealed() && !this.hasCustomName())
            return Component.translatable("entity.trnightmare.hendrickson.revealed");
        return super.getName();
    }

    private void begin(int action) {
        // Both values are written together, so the age always restarts at 0 for the new action.
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        // Stops pathing so he stands while the action runs. CombatGoal also keeps navigation
        // stopped while acting() is true.
        this.getNavigation().stop();
    }

    private void end() {
        this.entityData.set(ACTION, 0);
        // Gravity is restored here because Dark Snow turns it off. Any path that ends an action
        // therefore lands him.
        this.setNoGravity(false);
    }

    // ── Model space ──

    private double px() {
        // Blocks per model pixel. For example, a 4-block-tall bounding box gives 4 / 64 = 0.0625.
        return this.getBbHeight() / HEIGHT_PX;
    }

    /** Horizontal facing from the body yaw. */
    public Vec3 forward() {
        // Pitch 0 keeps the vector horizontal with unit length.
        return Vec3.directionFromRotation(0.0F, yBodyRot);
    }

    public Vec3 left() {
        Vec3 fwd = this.forward();
        // Rotates forward 90 degrees in the horizontal plane. Facing +Z, which is yaw 0, this
        // gives +X.
        return new Vec3(fwd.z, 0.0, -fwd.x);
    }

    /** Right hand position; origin of the Dark Beam, Hellblaze and Dead End. */
    public Vec3 hand() {
        // Model offsets are 10.6 px to the right (negative left), 21.3 px forward and 48.6 px up.
        // At 0.0625 blocks per pixel that is about 0.66 right, 1.33 forward and 3.04 up.
        double s = px();
        return this.position().add(this.left().scale(-10.6 * s))
                .add(this.forward().scale(21.3 * s))
                .add(0.0, 48.6 * s, 0.0);
    }

    /** Chest position; origin of the Dark Nebula. */
    public Vec3 chest() {
        double s = px();
        // The chest sits 6 px forward and 46 px up, about 0.38 and 2.88 blocks at 0.0625 blocks
        // per pixel.
        return this.position().add(this.forward().scale(6.0 * s)).add(0.0, 46.0 * s, 0.0);
    }

    // ── Boss bar, speech ──

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players join the boss bar as soon as they start tracking him.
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
        // Refreshes the bar title, because getDisplayName prefers the custom name.
        this.bossEvent.setName(this.getDisplayName());
    }

    /** Sends a lang line to every player within SPEAK_RADIUS. */
    private void say(String key) {
        // Does nothing on the client, so only the server broadcasts the message.
        if (!(this.level() instanceof ServerLevel level)) return;
        // The line is the bold dark purple prefix "<name> " followed by the translated text in
        // light purple.
        Component line = Component.literal("<").append(this.getDisplayName()).append("> ")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)
                .append(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE));
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) player.sendSystemMessage(line);
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // Passing a null player means every nearby player hears the sound.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.HOSTILE,
                volume, pitch);
    }

    // ── Rules of engagement ──

    private boolean hostileTo(Entity entity) {
        // Also used as the entity filter in claw, beam and hellblaze. Those methods cast each
        // result to LivingEntity because this check already rejects non-living entities.
        if (!(entity instanceof LivingEntity living)) return false;
        if (entity == this || !living.isAlive() || living.isSpectator() || this.isAlliedTo(living))
            return false;
        // Creative-mode players are excluded; players in survival or adventure mode pass.
        return !(living instanceof Player player && player.getAbilities().instabuild);
    }

    private void face(@Nullable LivingEntity target, float maxStep) {
        if (target == null) return;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Skips turning when the target is almost directly above or below, where the horizontal
        // angle is undefined.
        if (dx * dx + dz * dz < 1.0e-4) return;
        // atan2 gives an angle from +X, and subtracting 90 converts it to yaw, where 0 faces +Z. A
        // target straight along +Z gives atan2(1, 0) = 90, which becomes 0.
        float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // Turns at most maxStep degrees per tick. Yaw, body and head are set together so he does
        // not twist.
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxStep);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    private void aim(Vec3 from, @Nullable LivingEntity target, float degreesPerTick) {
        if (target == null) return;
        Vec3 to = target.getBoundingBox().getCenter().subtract(from);
        // Pitch is negative upward. A target centre 1 block up and 1 block across gives -45. The
        // clamp keeps the arm within -50..60.
        float want = Mth.clamp((float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG),
                -50.0F, 60.0F);
        // Eases the synced pitch toward the wanted value by at most degreesPerTick each call.
        this.entityData.set(AIM, Mth.approach(this.aimPitch(), want, degreesPerTick));
    }

    private double gapTo(LivingEntity target) {
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Horizontal edge-to-edge distance. Centres 5 blocks apart with widths 2 and 0.6 give 5 -
        // 1.3 = 3.7, and overlapping boxes give 0.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (this.getBbWidth() + target.getBbWidth()) * 0.5);
    }

    // ── Defense ──

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // during the reveal only damage that bypasses invulnerability gets through
        if (this.action() == REVEAL && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // This is the only place calm is reset. Blocked or cancelled hits leave it counting.
        boolean hurt = super.hurt(source, amount);
        // a landed hit resets the calm timer that doubles regeneration
        if (hurt) this.calm = 0;
        return hurt;
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Immune to suffocation, falls, his own damage and the grey demon's darkness
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL)
                || source.getEntity() == this)
            return true;
        // Darkness-elemental damage is ignored only when its source entity is a GreyDemonEntity.
        // Other darkness damage still applies.
        if (source.is(TensuraDamageTypes.DARKNESS_ELEMENTAL)
                && source.getEntity() instanceof GreyDemonEntity)
            return true;
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        // Immune to darkness, blindness and black burn
        var holder = effect.getEffect();
        // Black Burn is compared by holder reference because it comes from the Tensura effect
        // registry.
        if (holder.is(MobEffects.DARKNESS) || holder.is(MobEffects.BLINDNESS)
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN)))
            return false;
        return super.canBeAffected(effect);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, @NotNull DamageSource source) {
        // Falls are also listed in isInvulnerableTo, so fall damage is blocked at both points.
        return false;
    }

    // ── The brain ──

    @Override
    protected void customServerAiStep() {
        // Order per tick: boss bar, regeneration, cooldowns, greeting, then either the running
        // action or the idle reveal check.
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        HendricksonConfig cfg = HendricksonConfig.get();

        // Clamped to 0..1, which the boss bar progress expects.
        this.bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));

        // Regeneration once per second, doubled after 100 ticks without taking damage
        this.calm++;
        // Heals on every 20th tick while below max. For example, regenPerSecond 10 heals 10 per
        // second, rising to 20 once calm exceeds 100 ticks (5 s). calm keeps counting even at full
        // health.
        if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth())
            this.heal((float) (cfg.regenPerSecond * (this.calm > 100 ? 2.0 : 1.0)));

        // Unlike the spell cooldowns, the claw cooldown also runs during actions, so a claw can be
        // ready right after a long cast.
        if (this.clawCooldown > 0) this.clawCooldown--;

        if (!this.acting()) {
            // Spell cooldowns pause while any action runs, so a long action lengthens the
            // effective wait.
            if (this.snowCooldown > 0) this.snowCooldown--;
            if (this.nebulaCooldown > 0) this.nebulaCooldown--;
            if (this.beamCooldown > 0) this.beamCooldown--;
            if (this.hellblazeCooldown > 0) this.hellblazeCooldown--;
            if (this.deadEndCooldown > 0) this.deadEndCooldown--;
            if (this.soarCooldown > 0) this.soarCooldown--;
        }

        // Greets once, when he first targets a player
        if (!this.greeted && this.getTarget() instanceof Player) {
            this.greeted = true;
            this.say("trnightmare.hendrickson.greet");
        }

        // While acting, perform() runs and the method returns, so the reveal check below waits
        // until the action ends.
        if (this.acting()) {
            // A partial tick of 0 with an int cast yields whole ticks, matching the constants'
            // exact comparisons.
            this.perform(level, cfg, this.action(), (int) this.actionAge(0.0F), this.getTarget());
            return;
        }

        // Reveals once health falls to the configured fraction
        if (!this.revealed() && this.getHealth() <= this.getMaxHealth() * cfg.revealHealth) {
            // This starts the reveal even with no target, in which case CombatGoal (and with it
            // think()) does not run.
            this.begin(REVEAL);
        }
    }

    /** Picks an attack for this tick; false when none starts. */
    private boolean think(LivingEntity target, double gap, boolean sees) {
        HendricksonConfig cfg = HendricksonConfig.get();
        RandomSource random = this.getRandom();
        // Below half health several attacks become more likely. Branches are tried in order, and
        // the first match starts, so earlier attacks win ties. For example, at gap 2 with the claw
        // ready, the claw beats the soar.
        boolean weakened = this.getHealth() < this.getMaxHealth() * 0.5F;

        // The reveal is checked here too, so it starts before another action.
        if (!this.revealed() && this.getHealth() <= this.getMaxHealth() * cfg.revealHealth) {
            this.begin(REVEAL);
            return true;
        }
        // Claw: target within reach and not above his height
        if (gap < 2.4 && target.getY() - this.getY() < this.getBbHeight() && this.clawCooldown <= 0) {
            this.entityData.set(LEFT, !this.leftArm());
            this.clawCooldown = Math.max(18, cfg.clawCooldown); // never shorter than the swing
            this.begin(CLAW);
            return true;
        }
        // Soar: leaps away from a close target, more often when weakened
        if (gap < 3.0 && this.soarCooldown <= 0 && random.nextInt(weakened ? 4 : 10) == 0) {
            this.soarCooldown = 100;
            this.begin(SOAR);
            this.sound(SoundEvents.ENDER_DRAGON_FLAP, 1.5F, 1.2F);
            return true;
        }
        // Dark Nebula: closer range, more often when weakened
        if (gap < 12.0 && this.nebulaCooldown <= 0 && random.nextInt(weakened ? 8 : 28) == 0) {
            this.nebulaCooldown = cfg.darkNebulaCooldown;
            this.begin(NEBULA);
            return true;
        }
        // Dead End: long range, announced in chat
        if (sees && gap > 4.0 && gap < 30.0 && this.deadEndCooldown <= 0
                && random.nextInt(weakened ? 10 : 22) == 0) {
            this.deadEndCooldown = cfg.deadEndCooldown;
            this.begin(DEAD_END);
            this.say("trnightmare.hendrickson.dead_end");
            return true;
        }
        // Dark Snow: rises from the current height, then casts
        if (sees && gap > 3.0 && gap < 14.0 && this.snowCooldown <= 0 && random.nextInt(18) == 0) {
            this.snowCooldown = cfg.darkSnowCooldown;
            this.hoverFrom = this.getY();
            this.begin(SNOW);
            return true;
        }
        // Hellblaze: within most of its range
        if (sees && gap < cfg.hellblazeRange * 0.85 && this.hellblazeCooldown <= 0 && random.nextInt(10) == 0) {
            this.hellblazeCooldown = cfg.hellblazeCooldown;
            this.begin(HELLBLAZE);
            this.sound(SoundEvents.BLAZE_SHOOT, 2.0F, 0.4F);
            return true;
        }
        // Dark Beam: mid to long range
        if (sees && gap > 5.0 && gap < cfg.beamRange && this.beamCooldown <= 0 && random.nextInt(12) == 0) {
            this.beamCooldown = cfg.beamCooldown;
            this.begin(BEAM);
            // snap the aim at the start; the wind-up only fine-tunes it
            this.aim(this.hand(), target, 90.0F);
            return true;
        }
        return false;
    }

    // ── The choreography ──

    private void perform(ServerLevel level, HendricksonConfig cfg, int action, int t,
            @Nullable LivingEntity target) {
        // perform is called once per server tick with the whole-tick age t. Effects keyed to exact
        // values of t fire once, and each branch calls end() once t reaches the action's length.
        switch (action) {
            case CLAW -> {
                // Turns up to 30 degrees per tick during the swing, so the arc follows a moving
                // target.
                this.face(target, 30.0F);
                if (t == CLAW_HIT) this.claw(cfg);
                if (t >= CLAW_TICKS) this.end();
            }
            case SNOW -> {
                this.face(target, 10.0F);
                // Three phases: it rises 0.18 per tick until 2.5 blocks above hoverFrom for ages 0
                // to 21, hangs still for ages 22 to 31, then falls with gravity until 40.
                if (t < SNOW_CAST) {
                    // Rises until 2.5 blocks above the starting height
                    this.setNoGravity(true);
                    this.setDeltaMovement(0.0, this.getY() < this.hoverFrom + 2.5 ? 0.18 : 0.0, 0.0);
                } else if (t < SNOW_CAST + 10) {
                    // Hangs in place after the cast
                    this.setNoGravity(true);
                    this.setDeltaMovement(Vec3.ZERO);
                } else {
                    this.setNoGravity(false);
                }
                if (t == 2) this.sound(SoundEvents.ENDER_DRAGON_FLAP, 1.5F, 1.1F);
                if (t == SNOW_CAST) {
                    // The snow is cast from 95% of his height, above his head.
                    GreyDemonSpellEntity.snow(this, this.position().add(0.0, this.getBbHeight() * 0.95, 0.0));
                    this.sound(SoundEvents.ILLUSIONER_CAST_SPELL, 3.0F, 0.4F);
                    this.sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 3.0F, 0.5F);
                }
                if (t >= SNOW_TICKS) this.end();
            }
            case NEBULA -> {
                // Charges, then releases the nebula from the chest
                if (t == 1) this.sound(SoundEvents.WARDEN_SONIC_CHARGE, 3.0F, 0.55F);
                if (t == NEBULA_RELEASE) {
                    GreyDemonSpellEntity.nebula(this, this.chest());
                    this.sound(SoundEvents.WARDEN_SONIC_BOOM, 4.0F, 0.5F);
                    this.sound(SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.55F);
                }
                if (t >= NEBULA_TICKS) this.end();
            }
            case BEAM -> {
                // Facing and aim track only before the beam fires, so the direction locks at tick
                // 20. beam() reads that aim pitch and body yaw.
                if (t < BEAM_FIRE) {
                    this.face(target, 8.0F);
                    this.aim(this.hand(), target, 5.0F);
                }
                if (t == 1) this.sound(SoundEvents.BEACON_ACTIVATE, 2.5F, 0.6F);
                if (t == BEAM_FIRE) this.beam(level, cfg);
                if (t >= BEAM_TICKS) this.end();
            }
            case HELLBLAZE -> {
                // Hellblaze keeps turning slowly during its pulses, sweeping the cone after a
                // moving target.
                this.face(target, 6.0F);
                this.aim(this.hand(), target, 4.0F);
                if (t >= HELLBLAZE_FROM && t <= HELLBLAZE_TO && (t - HELLBLAZE_FROM) % 4 == 0)
                    this.hellblaze(level, cfg);
                if (t >= HELLBLAZE_TICKS) this.end();
            }
            case DEAD_END -> {
                this.face(target, 8.0F);
                // Withers nearby plants if enabled and mob griefing is on
                if (t == 30 && cfg.deadEndWithersPlants && level.getGameRules().getBoolean(
                        GameRules.RULE_MOBGRIEFING))
                    this.wither(level);
                if (t == 4) this.sound(SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, 2.5F, 0.5F);
                if (t == DEAD_END_GATHER) this.sound(SoundEvents.WARDEN_HEARTBEAT, 3.0F, 0.6F);
                if (t > DEAD_END_GATHER && t < DEAD_END_FIRE) this.aim(this.hand(), target, 6.0F);
                if (t == DEAD_END_FIRE) {
                    Vec3 from = this.hand();
                    // Aims at the target's box centre. Without a target it uses the aim pitch and
                    // body yaw. The projectile starts with speed 0.9.
                    Vec3 dir = target != null
                            ? target.getBoundingBox().getCenter().subtract(from).normalize()
                            : Vec3.directionFromRotation(this.aimPitch(), yBodyRot);
                    DeadEndEntity.launch(this, from, dir.scale(0.9), target);
                    this.sound(SoundEvents.ENDER_DRAGON_SHOOT, 2.5F, 0.4F);
                }
                if (t >= DEAD_END_TICKS) this.end();
            }
            case SOAR -> {
                // Impulse at age 2: 1.3 horizontally away from the target plus 0.9 upward.
                // hasImpulse makes the new velocity go to clients.
                if (t == 2) {
                    // Leaps up and away from the target (backwards without one)
                    Vec3 away = target != null
                            ? this.position().subtract(target.position()) : this.forward().scale(-1.0);
                    Vec3 flat = new Vec3(away.x, 0.0, away.z);
                    // Falls back to straight backwards when he stands almost on top of the target,
                    // where the away vector has no direction.
                    flat = flat.lengthSqr() < 1.0e-4 ? this.forward().scale(-1.0) : flat.normalize();
                    this.setDeltaMovement(flat.scale(1.3).add(0.0, 0.9, 0.0));
                    this.hasImpulse = true;
                }
                // In the air: faces the target, slows down and caps the fall speed
                if (t > 6 && t < 22) {
                    this.face(target, 20.0F);
                    Vec3 v = this.getDeltaMovement();
                    // Between ages 7 and 21, horizontal speed decays by 0.92 per tick and falling
                    // is capped at 0.12 blocks per tick, so he glides down.
                    this.setDeltaMovement(v.x * 0.92, Math.max(v.y, -0.12), v.z * 0.92);
                }
                if (t >= SOAR_TICKS) this.end();
            }
            case REVEAL -> {
                if (t == 1) this.sound(SoundEvents.WARDEN_ROAR, 3.0F, 0.9F);
                // The form flips at age 20 and the action ends at 50. hurt() blocks ordinary
                // damage for the whole action, and health is not capped here as it is in
                // enterBossStage.
                if (t == 20) {
                    this.entityData.set(REVEALED, true);
                    this.bossEvent.setName(this.getDisplayName());
                    this.say("trnightmare.hendrickson.reveal");
                    this.sound(SoundEvents.ENDER_DRAGON_FLAP, 2.5F, 0.8F);
                }
                if (t >= REVEAL_TICKS) this.end();
            }
            // Unknown ids end at once instead of leaving him stuck acting.
            default -> this.end();
        }
    }

    /** Hits every hostile entity in an arc in front of him. */
    private void claw(HendricksonConfig cfg) {
        // Candidates come from a box around a point just ahead of him. Each must lie within the
        // reach radius plus half its width, and at a direction with dot >= 0.1 against forward,
        // about 84 degrees either side.
        Vec3 fwd = this.forward();
        double reach = this.getBbWidth() * 0.5 + 2.6;
        Vec3 center = this.position().add(fwd.scale(this.getBbWidth() * 0.5 + 1.2))
                .add(0.0, this.getBbHeight() * 0.45, 0.0);
        boolean hit = false;
        for (Entity entity : this.level().getEntities(this,
                new AABB(center, center).inflate(2.8, this.getBbHeight() * 0.5, 2.8), this::hostileTo)) {
            LivingEntity living = (LivingEntity) entity;
            Vec3 flat = new Vec3(living.getX() - this.getX(), 0.0, living.getZ() - this.getZ());
            if (flat.length() > reach + living.getBbWidth() * 0.5) continue;
            // Entities almost exactly at his centre skip the angle test and are always hit.
            if (flat.lengthSqr() > 1.0e-4 && flat.normalize().dot(fwd) < 0.1) continue;
            // Clears the hurt cooldown so the claw lands even on an entity that was just damaged.
            living.invulnerableTime = 0;
            if (living.hurt(this.damageSources().mobAttack(this), (float) cfg.clawDamage)) {
                hit = true;
                // knockback pushes opposite the given vector. (sin yaw, -cos yaw) is the reverse
                // of his facing, so targets are thrown forward.
                living.knockback(1.0, Mth.sin(this.getYRot() * Mth.DEG_TO_RAD),
                        -Mth.cos(this.getYRot() * Mth.DEG_TO_RAD));
            }
        }
        // A crit sound plays if anything took damage, and a sweep sound plays otherwise.
        this.sound(hit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.6F);
    }

    /** The Dark Beam: traces to the first block, syncs the end point to clients,
     *  then hurts and pushes everything close to the line. */
    private void beam(ServerLevel level, HendricksonConfig cfg) {
        Vec3 from = this.hand();
        Vec3 dir = Vec3.directionFromRotation(this.aimPitch(), yBodyRot);
        // Range is at least 4 blocks, even if configured lower.
        double range = Math.max(4.0, cfg.beamRange);

        // Stops at solid block colliders. Fluids are ignored, so the beam passes through water.
        HitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? from.add(dir.scale(range)) : hit.getLocation();
        // Stored before damage is applied, so clients receive the end point.
        this.entityData.set(BEAM_END, new Vector3f((float) end.x, (float) end.y, (float) end.z));

        // Everyone within 1.2 blocks plus half their width of the line is hit
        double length = end.subtract(from).length();
        DamageSource damage = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.DARKNESS_ELEMENTAL,
                this);
        // The box around the segment is inflated by 2 so entities beside the line are found, and
        // the distance test below then narrows them.
        for (Entity entity : level.getEntities(this, new AABB(from, end).inflate(2.0), this::hostileTo)) {
            LivingEntity living = (LivingEntity) entity;
            Vec3 center = living.getBoundingBox().getCenter();
            // Projection onto the line is clamped to the segment. An entity 3 blocks past the end
            // is measured to the end point, not to the infinite line.
            double along = Mth.clamp(center.subtract(from).dot(dir), 0.0, length);
            if (center.distanceTo(from.add(dir.scale(along))) > 1.2 + living.getBbWidth() * 0.5) continue;
            living.invulnerableTime = 0;
            if (living.hurt(damage, (float) cfg.beamDamage)) {
                // Adds a 1-block push along the beam plus 0.25 up. hurtMarked makes the server
                // send the new velocity.
                living.setDeltaMovement(living.getDeltaMovement().add(dir.scale(1.0)).add(0.0, 0.25, 0.0));
                living.hurtMarked = true;
            }
        }
        this.sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 1.4F);
    }

    /** The Hellblaze: fire damage, black burn and ignition in a cone in front of the hand. */
    private void hellblaze(ServerLevel level, HendricksonConfig cfg) {
        Vec3 from = this.hand();
        Vec3 dir = Vec3.directionFromRotation(this.aimPitch(), yBodyRot);
        // Range is at least 2 blocks, even if configured lower.
        double range = Math.max(2.0, cfg.hellblazeRange);
        DamageSource damage = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.FIRE_ELEMENTAL, this);
        var burn = TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN);
        for (Entity entity : level.getEntities(this,
                new AABB(from, from.add(dir.scale(range))).inflate(range * 0.6 + 1.0), this::hostileTo)) {
            LivingEntity living = (LivingEntity) entity;
            Vec3 to = living.getBoundingBox().getCenter().subtract(from);
            double dist = to.length();
            if (dist > range + living.getBbWidth() * 0.5) continue;
            // Within 1 block everything is hit. Beyond that the cone is dot >= 0.8, about 37
            // degrees either side of the aim.
            if (dist > 1.0 && to.normalize().dot(dir) < 0.8) continue;
            living.invulnerableTime = 0;
            // The effect and fire below are applied whether or not this damage went through. Black
            // Burn lasts 100 ticks, with its amplifier clamped to at least 0.
            living.hurt(damage, (float) cfg.hellblazeDamage);
            living.addEffect(new MobEffectInstance(burn, 100, Math.max(0, cfg.hellblazeBurnLevel), false, true, true),
                    this);
            living.igniteForSeconds(4.0F);
        }
        this.sound(SoundEvents.BLAZE_SHOOT, 1.8F, 0.35F);
        this.sound(SoundEvents.FIRECHARGE_USE, 1.4F, 0.5F);
    }

    /** Dead End's withering: flowers, grass and ferns around him die, some leaves break. */
    private void wither(ServerLevel level) {
        BlockPos center = this.blockPosition();
        int r = 7;
        // Scans a 15x7x15 box and keeps positions within a 7-block sphere, so distSqr <= 49.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -3, -r), center.offset(r, 3, r))) {
            if (pos.distSqr(center) > r * r) continue;
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.FLOWERS) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                    || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN)) {
                boolean tall = state.is(Blocks.TALL_GRASS) || state.is(Blocks.LARGE_FERN) || state.is(BlockTags.TALL_FLOWERS);
                // Tall plants become air, and single plants become dead bushes. Flag 3 updates
                // neighbours and notifies clients.
                level.setBlock(pos, tall ? Blocks.AIR.defaultBlockState() : Blocks.DEAD_BUSH.defaultBlockState(), 3);
            } else if (state.is(BlockTags.LEAVES) && this.getRandom().nextInt(3) == 0) {
                // Each leaf block has a 1 in 3 chance to break, without drops.
                level.destroyBlock(pos, false, this);
            }
        }
        this.sound(SoundEvents.WITHER_AMBIENT, 1.2F, 1.4F);
    }

    @Override
    public void die(@NotNull DamageSource source) {
        super.die(source);
        // Clears the bar and speaks only on the server.
        if (!this.level().isClientSide()) {
            this.bossEvent.removeAllPlayers();
            this.say("trnightmare.hendrickson.death");
        }
    }

    @Override
    public void remove(Entity.@NotNull RemovalReason reason) {
        super.remove(reason);
        // Also runs on unload or discard, so no player keeps a stale bar.
        this.bossEvent.removeAllPlayers();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns by distance.
        return false;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 1;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(@NotNull DamageSource source) {
        return SoundEvents.ENDERMAN_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_DEATH;
    }

    public float getVoicePitch() {
        // Random pitch in 0.7..0.78, lower than the default voice.
        return 0.7F + this.random.nextFloat() * 0.08F;
    }

    // ── Persistence ──

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the form and the greeting are saved. The action, cooldowns, calm and hoverFrom
        // restart from their initial values after load.
        tag.putBoolean("Revealed", this.revealed());
        tag.putBoolean("Greeted", this.greeted);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(REVEALED, tag.getBoolean("Revealed"));
        this.greeted = tag.getBoolean("Greeted");
        // Clears any action and restores gravity, so a boss saved mid-action does not resume a
        // half-run action or float.
        this.end();
        // Resyncs the bar title with the loaded form and name.
        this.bossEvent.setName(this.getDisplayName());
    }

    /** Chases the target and lets think() start attacks; stands still while an action runs. */
    private static final class CombatGoal extends Goal {
        private final HendricksonEntity demon;
        private int repath;

        CombatGoal(HendricksonEntity demon) {
            this.demon = demon;
            // Holding MOVE and LOOK keeps the lower-priority stroll and look goals idle while he
            // fights.
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The goal stays active while an action runs even if the target is lost, so those
            // goals cannot move him mid-action.
            return this.demon.acting()
                    || this.demon.getTarget() != null && this.demon.getTarget().isAlive();
        }

        @Override
        public boolean canContinueToUse() {
            return this.canUse();
        }

        @Override
        public void start() {
            // Resetting to 0 makes the first tick path toward the target immediately.
            this.repath = 0;
        }

        @Override
        public void stop() {
            this.demon.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (this.demon.acting()) {
                this.demon.getNavigation().stop();
                return;
            }
            LivingEntity target = this.demon.getTarget();
            if (target == null || !target.isAlive()) return;
            this.demon.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // A started attack skips pathing for this tick.
            if (this.demon.think(target, this.demon.gapTo(target),
                    this.demon.getSensing().hasLineOfSight(target)))
                return;
            // Repath every few ticks, waiting longer when no path is found
            if (--this.repath <= 0) {
                // Repaths every 4 to 10 ticks. When moveTo finds no path, the next attempt waits
                // 10 more ticks.
                this.repath = 4 + this.demon.getRandom().nextInt(7);
                if (!this.demon.getNavigation().moveTo(target, 1.0)) this.repath += 10;
            }
        }

    }
}
