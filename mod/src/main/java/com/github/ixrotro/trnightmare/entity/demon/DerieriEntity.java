/*
 * Runs a melee boss whose moves form a server-side state machine: CombatGoal asks think for a
 * move, begin stores it in synced data, and each customServerAiStep hands perform the ticks since
 * begin until the move calls end. Landed blows from punch, swipe and finale raise a synced combo
 * that blow adds to damage; customServerAiStep breaks it after a quiet spell and hurt breaks it on
 * a heavy hit. Falling to a health fraction, or enterBossStage, plays the UNBOUND action, whose
 * flag scales cooldowns, reach and speed. The onTaint and onStrike hooks pass impure deeds to
 * impure, rate-limited through the shared SCOLDED map.
 */
package com.github.ixrotro.trnightmare.entity.demon;

import com.github.ixrotro.trnightmare.config.mob.DerieriConfig;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.SpawnLogHandler;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Derieri — a melee combo boss. Every landed blow grows his combo, which raises the damage of
 * the next ones; the finale blasts everything in front of him at the combo's strength. Low on
 * health he shifts into his Unbound stage: faster, longer reach, shorter cooldowns.
 *
 * <p>Near him, foes who fight impurely (harmful effects on others, strikes from behind) are
 * punished with sickness and a scolding.
 */
public class DerieriEntity extends Monster implements StagedBoss {

    /**
     * Index order matters: bossStage returns 0 for normal and 1 for unbound, and enterBossStage
     * treats any stage of 1 or more as the Unbound shift.
     */
    public static final List<String> STAGES = List.of("normal", "unbound");
    // Actions — synced to the client so the renderer can animate them.
    public static final int JAB = 1;     // single quick punch
    /**
     * Zero is kept for idle, since acting() is action() != 0, so these ids start at 1; perform
     * simply ends any id it does not know.
     */
    public static final int RUSH = 2;    // fast close + flurry of punches
    public static final int SWIPE = 3;   // wind up, one wide sweep
    public static final int DASH = 4;    // gap closer — charges in, strikes on the way
    public static final int FINALE = 5;  // blast whose damage scales with his combo
    public static final int UNBOUND = 6; // phase shift into the Unbound stage

    // Action timings, in ticks
    public static final int JAB_TICKS = 9, JAB_HIT = 4;
    /**
     * RUSH_FROM is the first strike tick, RUSH_EVERY the spacing and RUSH_HITS the count; with
     * these values punches land on ticks 6, 9, … 30 and the rush ends at 34.
     */
    public static final int RUSH_TICKS = 34, RUSH_FROM = 6, RUSH_EVERY = 3, RUSH_HITS = 9;
    /**
     * The swipe tracks its target only for the first 10 ticks, strikes at 12 and recovers until
     * 24.
     */
    public static final int SWIPE_TICKS = 24, SWIPE_HIT = 12;
    /**
     * The dash turns until tick 4, launches at 4, may strike from 4 through 11, brakes at 12 and
     * ends at 16.
     */
    public static final int DASH_TICKS = 16, DASH_GO = 4, DASH_UNTIL = 11;
    /**
     * The blast lands at tick 26 of 40, and the combo timeout is suspended for the whole action.
     */
    public static final int FINALE_TICKS = 40, FINALE_HIT = 26;
    /**
     * The Unbound flag and speed boost switch on at tick 20; the action ends at 40.
     */
    public static final int UNBOUND_TICKS = 40, UNBOUND_AT = 20;
    /** How long the Impure FX lasts after a foe is punished. */
    public static final int IMPURE_FX_TICKS = 30;

    /**
     * Compared as a squared distance in say, so the limit is 64 blocks in a straight line.
     */
    private static final double SPEAK_RADIUS = 64.0;
    /**
     * Id of the Unbound speed modifier; perform checks it with hasModifier so the boost is added
     * only once.
     */
    private static final ResourceLocation UNBOUND_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "derieri_unbound");
    /** Last time each foe was scolded, so repeated offences don't stack punishments. */
    private static final Map<UUID, Long> SCOLDED = new ConcurrentHashMap<>();

    /**
     * Current action id, 0 when idle; written by begin and end on the server, read by acting,
     * perform and CombatGoal.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(DerieriEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick the action began, narrowed to int; actionAge subtracts it from the current tick.
     */
    private static final EntityDataAccessor<Integer> ACTION_START =
            SynchedEntityData.defineId(DerieriEntity.class, EntityDataSerializers.INT);
    /** His own combo meter — hits landed since broken; drives damage up. */
    private static final EntityDataAccessor<Integer> COMBO =
            SynchedEntityData.defineId(DerieriEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick of the last combo growth; it starts at -1000 so comboHitAge reads as long past on
     * a fresh entity.
     */
    private static final EntityDataAccessor<Integer> COMBO_HIT_AT =
            SynchedEntityData.defineId(DerieriEntity.class, EntityDataSerializers.INT);
    /** Synced for the finale flash. */
    private static final EntityDataAccessor<Integer> SPENT =
            SynchedEntityData.defineId(DerieriEntity.class, EntityDataSerializers.INT);
    /** Unbound on — the renderer's tell. */
    private static final EntityDataAccessor<Boolean> UNBOUND_ON =
            SynchedEntityData.defineId(DerieriEntity.class, EntityDataSerializers.BOOLEAN);
    /** Last punished foe + when — drives the Impure FX. */
    private static final EntityDataAccessor<Integer> PUNISHED =
            SynchedEntityData.defineId(DerieriEntity.class, EntityDataSerializers.INT);
    /**
     * Game tick of the last punishment, narrowed to int; punishAge measures from it.
     */
    private static final EntityDataAccessor<Integer> PUNISH_AT =
            SynchedEntityData.defineId(DerieriEntity.class, EntityDataSerializers.INT);

    /**
     * Progress follows health in customServerAiStep, the title gains the combo star, and viewers
     * are added and dropped by the tracking hooks below.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(this.getDisplayName(),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);

    /** Targets hit by the current dash (it connects once per foe). */
    private final Set<Integer> struck = new HashSet<>();
    /**
     * The jab starts ready while rush, swipe and dash wait 40, 60 and 30 ticks, so a fresh Derieri
     * opens with jabs; none of these counters are saved, so a reload restarts them here.
     */
    private int jabCooldown;
    private int rushCooldown = 40;
    private int swipeCooldown = 60;
    private int dashCooldown = 30;
    /** Ticks since he was last hurt — a long calm doubles the regen. */
    private int calm;
    /** Combo as last synced to the boss bar (for rename-on-change). */
    private int shownCombo = -1;
    /** When his combo last grew — the combo breaks a beat after he stops landing hits. */
    private long lastHit;
    /**
     * Set the first time he targets a player and saved, so the greeting is never repeated after a
     * reload.
     */
    private boolean greeted;
    /**
     * True once the Unbound shift has been started by the health check, enterBossStage or a saved
     * Unbound state; it keeps the health check from starting it again.
     */
    private boolean usedUnbound;

    public DerieriEntity(EntityType<? extends DerieriEntity> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.xpReward = 800;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // MAX_SPIRITUAL_HEALTH below is also replaced in finalizeSpawn; every other value stays as
        // set here.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 10000D)      // overwritten by config
                .add(Attributes.ATTACK_DAMAGE, 160D)     // overwritten by config
                .add(Attributes.ATTACK_KNOCKBACK, 0.6D)
                .add(Attributes.MOVEMENT_SPEED, 0.33D)
                .add(Attributes.FOLLOW_RANGE, 48D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
                .add(Attributes.ARMOR, 14D)
                .add(Attributes.ARMOR_TOUGHNESS, 8D)
                .add(Attributes.STEP_HEIGHT, 1.0D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 14000D)
                .add(TensuraAttributes.MAX_MAGICULE, 300000D)
                .add(TensuraAttributes.MAX_AURA, 600000D);
    }

    // ---- SPAWNING (same rarity logic as the red demons) -------------------

    public static boolean checkDerieriSpawnRules(EntityType<DerieriEntity> type, ServerLevelAccessor level,
                                                 MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Only natural and chunk-generation spawns face the config gates; any other reason goes
        // straight to the shared demon base rules.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            DerieriConfig cfg = DerieriConfig.get();
            // Hell is tested before the Nether when picking the switch, the night rule and the
            // chance below.
            boolean hell = RedDemonEntity.inHell(level);
            // Compared by dimension key, so only the vanilla Nether key counts.
            boolean nether = level.getLevel().dimension().equals(net.minecraft.world.level.Level.NETHER);
            // Each dimension has its own switch + chance.
            if (!(hell ? cfg.hellSpawn : nether ? cfg.naturalSpawn : cfg.wildSpawn)) {
                SpawnLogHandler.reason(type, level, (hell ? "Hell" : nether ? "Nether" : "Overworld") + " spawning is off in the config");
                return false;
            }
            // Any level that is neither Hell nor the Nether is treated as the Overworld here and
            // needs night.
            if (!hell && !nether && !level.getLevel().isNight()) {
                SpawnLogHandler.reason(type, level, "it is daytime in the Overworld");
                return false;
            }
            double chance = hell ? cfg.hellSpawnChance : nether ? cfg.spawnChance : cfg.wildSpawnChance;
            // nextDouble is in [0, 1), so a chance of 0.02 passes about one roll in fifty and a
            // chance of 1 or more always passes.
            if (random.nextDouble() >= chance) {
                SpawnLogHandler.reason(type, level, "lost the " + RedDemonEntity.percent(chance) + " spawn chance roll");
                return false;
            }
            // A spacing of 0 or less turns this off; otherwise the block's box grown by the
            // spacing on every side, a cube rather than a sphere, must hold no other Derieri.
            if (cfg.spawnSpacing > 0 && !level.getEntitiesOfClass(DerieriEntity.class,
                    new net.minecraft.world.phys.AABB(pos).inflate(cfg.spawnSpacing)).isEmpty()) {
                SpawnLogHandler.reason(type, level, "another Derieri within " + cfg.spawnSpacing + " blocks");
                return false;
            }
        }
        // Every reason that got this far still has to pass the red demons' base rules.
        return RedDemonEntity.demonBaseRules(type, level, reason, pos, random);
    }

    @Override
    public boolean checkSpawnRules(@NotNull LevelAccessor level, @NotNull MobSpawnType reason) {
        // Accepts every position and reason; the config gating is done by checkDerieriSpawnRules
        // instead.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(COMBO, 0);
        // Starting both timestamps at -1000 rather than 0 makes comboHitAge and punishAge read as
        // the world time plus 1000 ticks at first, so nothing looks freshly struck.
        builder.define(COMBO_HIT_AT, -1000);
        builder.define(SPENT, 0);
        builder.define(UNBOUND_ON, false);
        builder.define(PUNISHED, 0);
        builder.define(PUNISH_AT, -1000);
    }

    @Override
    protected void registerGoals() {
        // CombatGoal at priority 1 holds the MOVE and LOOK flags, so while it runs it shuts out
        // the stroll and look goals at 5 to 7; only FloatGoal outranks it.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CombatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation comes before picking the nearest player, who must be visible because of the
        // true flag.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                        @NotNull MobSpawnType reason, @Nullable SpawnGroupData data) {
        DerieriConfig cfg = DerieriConfig.get();
        // Config values are clamped: health and spiritual health to at least 1, jab damage to at
        // least 0.
        setBase(Attributes.MAX_HEALTH, Math.max(1, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0, cfg.jabDamage));
        setBase(TensuraAttributes.MAX_SPIRITUAL_HEALTH, Math.max(1, cfg.spiritualHealth));
        // Refilled after the new maximum is set, so he spawns at the configured maximum rather
        // than the health he had under the default attributes.
        setHealth(getMaxHealth());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        // Attributes this entity does not have are skipped without error.
        if (instance != null) instance.setBaseValue(value);
    }

    // ---- SYNCED STATE + BOSS-EVENT LIFECYCLE ------------------------------

    public int action() { return this.entityData.get(ACTION); }
    /**
     * Any non-zero id counts as busy; CombatGoal, think's caller and the move cooldown countdown
     * all key off this.
     */
    public boolean acting() { return action() != 0; }
    /** Continuous, interpolation-safe age of the current action — the animation clock. */
    public float actionAge(float partial) {
        // Adding the partial tick lets a renderer interpolate between ticks; the server passes 0
        // to get whole ticks.
        return this.level().getGameTime() - this.entityData.get(ACTION_START) + partial;
    }
    /** His synced combo meter (0 when broken). */
    public int combo() { return this.entityData.get(COMBO); }
    /** Continuous age since his combo last advanced — the hit-stagger clock. */
    public float comboHitAge(float partial) {
        return this.level().getGameTime() - this.entityData.get(COMBO_HIT_AT) + partial;
    }
    /** Combo he had when the finale landed — the flash's scale. */
    public int spent() { return this.entityData.get(SPENT); }
    /**
     * Turned on 20 ticks into the UNBOUND action, not when it starts.
     */
    public boolean unbound() { return this.entityData.get(UNBOUND_ON); }

    /** Entity id of the foe last punished for impurity. */
    public int punished() { return this.entityData.get(PUNISHED); }
    /** Continuous age of the last punishment — the FX fade clock. */
    public float punishAge(float partial) {
        return this.level().getGameTime() - this.entityData.get(PUNISH_AT) + partial;
    }

    @Override public List<String> bossStages() { return STAGES; }
    /**
     * Follows the synced flag, so it still reads 0 during the first 20 ticks of the shift.
     */
    @Override public int bossStage() { return unbound() ? 1 : 0; }

    @Override
    public void enterBossStage(int stage) {
        // Ignored for stage 0, when already Unbound, or on the client.
        if (stage < 1 || unbound() || !(this.level() instanceof ServerLevel)) return;
        usedUnbound = true;
        // Drops health to the Unbound fraction of max if it is above it, e.g. 0.4 of 10000 caps
        // him at 4000; lower health is kept.
        this.setHealth((float) Math.min(getHealth(), getMaxHealth() * DerieriConfig.get().unboundHealth));
        // Any running move is cut off before the shift begins.
        end();
        begin(UNBOUND);
    }

    /** Shows the Unbound name unless a custom name is set. */
    @Override
    public @NotNull Component getName() {
        // A custom name always wins over the Unbound name.
        if (!this.hasCustomName() && unbound()) return Component.translatable("entity.trnightmare.derieri.unbound");
        return super.getName();
    }

    // ---- ACTION FLOW ------------------------------------------------------

    private void begin(int action) {
        this.entityData.set(ACTION, action);
        // perform receives the current tick minus this value as its t.
        this.entityData.set(ACTION_START, (int) this.level().getGameTime());
        // A fresh action starts with no dash targets recorded.
        struck.clear();
        this.getNavigation().stop();
    }

    /**
     * Only the id is cleared; ACTION_START keeps its old value until the next begin.
     */
    private void end() { this.entityData.set(ACTION, 0); }

    /** Horizontal facing from the body rotation. */
    public Vec3 forward() { return Vec3.directionFromRotation(0.0F, this.yBodyRot); }

    // ---- COMBO + FINALE + UNBOUND SHIFT -----------------------------------

    /** Flat damage bonus per combo hit. */
    private double blow(double base) {
        // Flat, not multiplied: with base 160, combo 5 and 10 per hit this gives 160 + 5 × 10 =
        // 210.
        return base + combo() * DerieriConfig.get().comboDamagePerHit;
    }

    /** A move's cooldown, scaled while Unbound. */
    private int cooldown(int ticks) {
        // Truncated toward zero: 60 ticks at a 0.5 multiplier gives 30, at 0.33 gives 19.
        return unbound() ? (int) (ticks * DerieriConfig.get().unboundCooldowns) : ticks;
    }

    /** The reach multiplier — only Unbound stretches it. */
    private double reach() {
        // Scales the swipe reach and the finale radius; punch ranges do not use it.
        return unbound() ? DerieriConfig.get().unboundReach : 1.0;
    }

    private void addCombo(int hits) {
        DerieriConfig cfg = DerieriConfig.get();
        int next = combo() + hits;
        // A comboMax of 0 or less means no cap; otherwise a combo of 48 plus 5 with a cap of 50
        // stops at 50.
        this.entityData.set(COMBO, cfg.comboMax > 0 ? Math.min(cfg.comboMax, next) : next);
        // COMBO_HIT_AT feeds the synced stagger clock, while lastHit, kept as a long, is what the
        // break timer in customServerAiStep compares against.
        this.entityData.set(COMBO_HIT_AT, (int) this.level().getGameTime());
        lastHit = this.level().getGameTime();
    }

    private void breakCombo(boolean loud) {
        // Already zero means nothing changes and no sound plays.
        if (combo() <= 0) return;
        this.entityData.set(COMBO, 0);
        if (loud) sound(SoundEvents.ITEM_BREAK, 1.5F, 0.6F);
    }

    // ---- SPEECH + SOUND ---------------------------------------------------

    @Override
    public void startSeenByPlayer(@NotNull ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Each player who starts tracking him sees the bar; stopSeenByPlayer takes it away again.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(@NotNull ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        shownCombo = -1;   // rebuild the boss-bar title on the next AI step
    }

    /** Chat line from him, sent to every player within the speaking radius. */
    private void say(Component body) {
        // Chat is only sent from the server side.
        if (!(this.level() instanceof ServerLevel level)) return;
        // A gold bold name tag in angle brackets, then the body in yellow; the body is copied so
        // restyling it leaves the caller's component unchanged.
        Component line = Component.literal("<").append(Component.translatable(
                        "entity.trnightmare.derieri"))
                .append("> ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(body.copy().withStyle(ChatFormatting.YELLOW));
        for (ServerPlayer player : level.players()) {
            // Comparing squared distances avoids a square root per player.
            if (player.distanceToSqr(this) <= SPEAK_RADIUS * SPEAK_RADIUS) {
                player.sendSystemMessage(line);
            }
        }
    }

    private void say(String key) { say(Component.translatable(key)); }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // A null player argument leaves no listener out, so everyone in earshot hears it.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ---- TARGETING / HITS -------------------------------------------------

    private boolean hostileTo(Entity other) {
        // Accepts any living, non-spectating, non-allied entity other than himself, except
        // creative-mode players; every attack sweep uses this as its filter.
        return other instanceof LivingEntity living
                && other != this && living.isAlive() && !living.isSpectator()
                && !this.isAlliedTo(living)
                && !(living instanceof Player player
                     && (player.getAbilities().instabuild || player.isSpectator()));
    }

    private void face(@Nullable LivingEntity target, float maxTurn) {
        if (target == null) return;
        double dx = target.getX() - this.getX(), dz = target.getZ() - this.getZ();
        // Skipped when the target is almost straight above or below, under 0.01 blocks apart
        // horizontally, where the angle would be meaningless.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // Converts atan2 to a Minecraft yaw: a target at dx = 0, dz = 1 gives 90 − 90 = 0, which
        // faces +Z.
        float want = (float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90.0F;
        // Turns at most maxTurn degrees per call; setting yaw, body and head together keeps
        // forward() aimed where he looks.
        float yaw = Mth.approachDegrees(this.getYRot(), want, maxTurn);
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
    }

    private double gapTo(LivingEntity target) {
        double dx = target.getX() - this.getX(), dz = target.getZ() - this.getZ();
        // Edge-to-edge gap: centres 3 apart with widths 0.6 and 1.4 give 3 − 1.0 = 2.0;
        // overlapping boxes clamp to 0.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - (this.getBbWidth() + target.getBbWidth()) * 0.5);
    }

    // ---- TANKINESS + LIFE CYCLE ------------------------------------------

    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // Untouchable while shifting into Unbound, except to damage that bypasses invulnerability.
        if (action() == UNBOUND && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Refusing the hit outright means calm and the combo stay untouched.
            return false;
        }
        boolean hurt = super.hurt(source, amount);
        if (hurt) {
            calm = 0; // struck → calm broken
            // A big enough blow staggers him and drops his combo.
            if (amount >= DerieriConfig.get().comboBreakDamage && combo() > 0) {
                // The amount tested is the raw amount handed to hurt, before armor, and a break
                // happens only when there is a combo to lose.
                breakCombo(true);
                say("trnightmare.derieri.combo.broken");
            }
        }
        return hurt;
    }

    @Override
    public boolean isInvulnerableTo(@NotNull DamageSource source) {
        // Immune to suffocation, falls and his own blows.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FALL) || source.getEntity() == this) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    /** Immune to petrification and fear. */
    @Override
    public boolean canBeAffected(@NotNull MobEffectInstance effect) {
        Holder<MobEffect> holder = effect.getEffect();
        // Compared by holder reference against the two Tensura effects; every other effect goes to
        // the default rules.
        if (holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION))
                || holder.equals(TensuraMobEffects.getReference(TensuraMobEffects.FEAR))) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    /** No fall damage. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, @NotNull DamageSource source) {
        return false;
    }

    // ---- AI TICK ---------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        DerieriConfig cfg = DerieriConfig.get();

        // Clamped so the bar never leaves the 0 to 1 range.
        bossEvent.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0.0F, 1.0F));

        // Regen — doubled after a calm stretch.
        calm++;
        // Heals once a second by regenPerSecond, doubled once more than 100 ticks, five seconds,
        // have passed since a hit that got through.
        if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth()) {
            this.heal((float) (cfg.regenPerSecond * (calm > 100 ? 2.0 : 1.0)));
        }

        // Move cooldowns only run down between actions (the jab's always does).
        if (jabCooldown > 0) jabCooldown--;
        // Rush, swipe and dash timers freeze during an action, so long moves delay them; the jab
        // timer counts down regardless.
        if (!acting()) {
            if (rushCooldown > 0) rushCooldown--;
            if (swipeCooldown > 0) swipeCooldown--;
            if (dashCooldown > 0) dashCooldown--;
        }
        // Combo meter falls when he stops landing hits a beat — except through the finale,
        // so the meter holds until the blast lands.
        int window = unbound() ? cfg.unboundComboWindow : cfg.comboWindow;
        // Breaks after more than max(10, window) ticks without a landed blow: with window 40, a
        // combo last raised at tick 1000 breaks at tick 1041.
        if (combo() > 0 && level.getGameTime() - lastHit > Math.max(10, window) && action() != FINALE) breakCombo(true);
        // Keep the meter VISIBLE: re-render the bar name the instant the combo changes (cheap, change-only).
        if (combo() != shownCombo) {
            shownCombo = combo();
            Component name = this.getDisplayName();
            // The star and count are shown only while the combo is above zero.
            this.bossEvent.setName(combo() > 0
                    ? name.copy().append(Component.literal("  \u2605" + combo()).withStyle(ChatFormatting.GOLD))
                    : name);
        }

        LivingEntity target = this.getTarget();
        // Greet the first player he targets — once.
        if (!greeted && target instanceof Player) {
            greeted = true;
            say("trnightmare.derieri.greet");
        }

        if (acting()) {
            // While an action runs nothing below is checked, so the health-based shift waits until
            // the current move ends.
            perform(level, cfg, action(), (int) actionAge(0.0F), target);
            return;
        }
        // Enrage — a one-shot SHIFT the first time he's hurt down to the threshold.
        if (!usedUnbound && this.getHealth() <= this.getMaxHealth() * cfg.unboundHealth) {
            // Unlike enterBossStage this path does not cap health; it only starts the shift.
            usedUnbound = true;
            begin(UNBOUND);
            return;
        }
    }

    // ---- DECISION --------------------------------------------------------

    private boolean think(LivingEntity target, double gap, boolean sees) {
        // Checks run in priority order finale, swipe, rush, jab, dash, and the first that passes
        // starts its move; each random roll is made afresh on every tick think is called.
        DerieriConfig cfg = DerieriConfig.get();
        RandomSource random = this.getRandom();

        // FINALE — mature combo + in close = spend it.
        if (combo() >= Math.max(1, cfg.finaleMinCombo) && gap < 3.0 && random.nextInt(4) == 0) {
            // The finale needs a combo of at least max(1, finaleMinCombo) and a gap under 3, has
            // no cooldown of its own, and passes its roll one time in four.
            begin(FINALE);
            say("trnightmare.derieri.finale");
            return true;
        }
        // SWIPE — a wide sweep when a foe is in reach but not point-blank.
        if (gap < cfg.swipeReach * reach() && gap > 1.5 && swipeCooldown <= 0 && random.nextInt(6) == 0) {
            // The swipe needs a gap above 1.5 and below swipeReach times the reach multiplier, and
            // passes one roll in six.
            swipeCooldown = cooldown(cfg.swipeCooldown);
            begin(SWIPE);
            return true;
        }
        // RUSH — close the last gap and keep him there.
        if (gap < 2.2 && rushCooldown <= 0 && random.nextInt(4) == 0) {
            // Same point-blank range as the jab but tried first, passing one time in four.
            rushCooldown = cooldown(cfg.rushCooldown);
            begin(RUSH);
            if (random.nextInt(3) == 0) say("trnightmare.derieri.rush");
            return true;
        }
        // JAB — his basic strike when in reach.
        if (gap < 2.2 && target.getY() - this.getY() < this.getBbHeight() && jabCooldown <= 0) {
            // No random roll here; the floor of 9 equals JAB_TICKS, so a new jab never starts
            // before the last one has finished.
            jabCooldown = Math.max(9, cooldown(cfg.jabCooldown));
            begin(JAB);
            return true;
        }
        // DASH — close a mid gap whole.
        if (sees && gap > 4.0 && gap < 14.0 && dashCooldown <= 0 && random.nextInt(5) == 0) {
            // The dash needs line of sight and a gap over 4 and under 14, passing one roll in
            // five.
            dashCooldown = cooldown(cfg.dashCooldown);
            begin(DASH);
            return true;
        }
        // Nothing started, so CombatGoal paths toward the target instead.
        return false;
    }

    // ---- PERFORM ---------------------------------------------------------

    private void perform(ServerLevel level, DerieriConfig cfg, int action, int t, @Nullable LivingEntity target) {
        switch (action) {
            case JAB -> {
                // Tracks at up to 30 degrees a tick and strikes once at tick 4 with range 2.6 and
                // push 0.5.
                face(target, 30F);
                if (t == JAB_HIT) punch(cfg.jabDamage, 2.6, 0.5);
                if (t >= JAB_TICKS) end();
            }
            case RUSH -> {
                face(target, 20F);
                // Creeps in at 0.18 blocks a tick horizontally while more than a block of gap
                // remains, keeping his vertical speed.
                if (target != null && gapTo(target) > 1.0) {
                    Vec3 dir = target.position().subtract(this.position()).multiply(1, 0, 1).normalize();
                    this.setDeltaMovement(dir.x * 0.18, this.getDeltaMovement().y, dir.z * 0.18);
                }
                int k = t - RUSH_FROM;
                // k counts from the first strike: k = 0, 3, … 24 pass since 24 / 3 = 8 is below 9,
                // and k = 27 fails, so exactly nine punches land.
                if (k >= 0 && k % RUSH_EVERY == 0 && (k / RUSH_EVERY) < RUSH_HITS) {
                    punch(cfg.rushDamage, 2.6, 0.15);
                }
                if (t >= RUSH_TICKS) end();
            }
            case SWIPE -> {
                // Turning stops after tick 10, so the sweep at tick 12 goes where he faced at that
                // point.
                if (t < 10) face(target, 15F);
                if (t == 3) sound(SoundEvents.SCULK_BLOCK_SPREAD, 2.0F, 0.6F);
                if (t == SWIPE_HIT) swipe(cfg);
                if (t >= SWIPE_TICKS) end();
            }
            case DASH -> {
                if (t < DASH_GO) face(target, 30F);
                // Launches along the ground toward the target, or along his facing when there is
                // none, at 1.5 blocks a tick times unboundSpeed while Unbound, plus a slight lift.
                if (t == DASH_GO) {
                    Vec3 dir = target != null
                            ? target.position().subtract(this.position()).multiply(1, 0, 1).normalize() : forward();
                    this.setDeltaMovement(dir.scale(1.5 * (unbound() ? cfg.unboundSpeed : 1.0)).add(0, 0.08, 0));
                    this.hasImpulse = true;
                    sound(SoundEvents.BREEZE_CHARGE, 1.5F, 0.8F);
                }
                // Tries a strike every tick from 4 through 11 until struck holds anyone; punch
                // records a foe before trying its damage, so even a refused hit ends the striking.
                if (t >= DASH_GO && t <= DASH_UNTIL && struck.isEmpty()) punch(cfg.dashDamage, 2.0, 0.6);
                // On tick 12 horizontal speed drops to a fifth, so he skids to a halt instead of
                // sailing on.
                if (t == DASH_UNTIL + 1) this.setDeltaMovement(this.getDeltaMovement().multiply(0.2, 1, 0.2));
                if (t >= DASH_TICKS) end();
            }
            case FINALE -> {
                face(target, 15F);
                if (t == 2) sound(SoundEvents.BEACON_ACTIVATE, 2.0F, 1.6F);
                // Only a heavy hit handled in hurt can break the combo before this blast.
                if (t == FINALE_HIT) finale(level, cfg);
                if (t >= FINALE_TICKS) end();
            }
            case UNBOUND -> {
                // Speech and roar play once, at tick 1.
                if (t == 1) {
                    say("trnightmare.derieri.unbound");
                    sound(SoundEvents.WARDEN_EMERGE, 2.0F, 1.2F);
                }
                if (t == UNBOUND_AT) {
                    // From here the scaled cooldowns, reach, Unbound name and stage 1 all take
                    // effect.
                    entityData.set(UNBOUND_ON, true);
                    // Unbound speed boost.
                    AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
                    if (speed != null && !speed.hasModifier(UNBOUND_SPEED)) {
                        // ADD_MULTIPLIED_TOTAL with unboundSpeed − 1: an unboundSpeed of 1.3 adds
                        // 0.3, multiplying final speed by 1.3.
                        speed.addPermanentModifier(new AttributeModifier(UNBOUND_SPEED, cfg.unboundSpeed - 1.0,
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    }
                    shownCombo = -1;   // force the boss-bar rename into the Unbound name
                    sound(SoundEvents.WARDEN_SONIC_BOOM, 2.0F, 1.0F);
                }
                if (t >= UNBOUND_TICKS) end();
            }
            // An unknown id just returns him to idle.
            default -> end();
        }
    }

    /** Blows in the facing arc — a dash strikes each foe once; any hit grows the combo by one. */
    private void punch(double damage, double range, double push) {
        Vec3 fwd = forward();
        // Reach runs from his edge: a range of 2.6 on a body 1.0 wide reaches 3.1 from his centre,
        // plus half the target's width in the check below.
        double reach = this.getBbWidth() * 0.5 + range;
        boolean hit = false;
        for (Entity e : level().getEntities(this,
                this.getBoundingBox().inflate(reach, 0.8, reach), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 flat = new Vec3(target.getX() - this.getX(), 0, target.getZ() - this.getZ());
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            // A dot product of at least 0.3 with his facing keeps a frontal arc of about 72
            // degrees either side; a foe right at his centre always counts.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < 0.3) continue;
            // During a dash a foe already in struck is skipped, so each foe is struck at most once
            // per dash.
            if (action() == DASH && !struck.add(e.getId())) continue;

            // Clearing the target's invulnerability ticks lets rush punches three ticks apart each
            // deal damage.
            target.invulnerableTime = 0; // let the flurry through
            if (target.hurt(this.damageSources().mobAttack(this), (float) blow(damage))) {
                // Knockback follows his facing with a lift of 0.4 × push; hurtMarked has the new
                // velocity sent to clients.
                target.setDeltaMovement(target.getDeltaMovement().add(fwd.scale(push)).add(0, push * 0.4, 0));
                target.hurtMarked = true;
                hit = true;
            }
        }
        // However many foes one punch hurts, the combo grows by one; pitch climbs 0.015 per combo
        // up to +0.8, which a combo of 54 reaches.
        if (hit) { addCombo(1); sound(SoundEvents.PLAYER_ATTACK_STRONG, 1.2F, 0.9F + Math.min(0.8F, combo() * 0.015F)); }
        else sound(SoundEvents.PLAYER_ATTACK_WEAK, 1.0F, 1.2F);
    }

    /** Wide crescent sweep — every hostile in the frontal arc scatters. Each foe hit grows the combo. */
    private void swipe(DerieriConfig cfg) {
        Vec3 fwd = forward();
        // Unlike punch, this reach is scaled by the Unbound multiplier.
        double reach = this.getBbWidth() * 0.5 + cfg.swipeReach * reach();
        int hits = 0;
        for (Entity e : level().getEntities(this,
                this.getBoundingBox().inflate(reach, 1.0, reach), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 flat = new Vec3(target.getX() - this.getX(), 0, target.getZ() - this.getZ());
            if (flat.length() > reach + target.getBbWidth() * 0.5) continue;
            // A dot product above -0.2 widens the arc to about 101 degrees either side, sparing
            // only foes well behind him.
            if (flat.lengthSqr() > 1.0E-4 && flat.normalize().dot(fwd) < -0.2) continue;

            target.invulnerableTime = 0;
            if (target.hurt(this.damageSources().mobAttack(this), (float) blow(cfg.swipeDamage))) {
                // Each foe is thrown straight away from his centre at one block a tick plus 0.3
                // up; a foe at his exact centre goes along his facing.
                Vec3 push = flat.lengthSqr() > 1.0E-4 ? flat.normalize() : fwd;
                target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.0)).add(0, 0.3, 0));
                target.hurtMarked = true;
                hits++;
            }
        }
        // The combo grows by the number of foes hurt, so catching three gives +3.
        if (hits > 0) addCombo(hits);
        sound(hits > 0 ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_SWEEP, 1.6F, 0.7F);
    }

    /** THE FINALE — a blast just ahead of him, as strong as his combo makes it, that hurls
     *  everything caught away from him; weaker toward the edge. */
    private void finale(ServerLevel level, DerieriConfig cfg) {
        // Recorded before any damage, so SPENT is the combo that powered this blast.
        this.entityData.set(SPENT, combo()); // bank it for the finale flash
        double damage = blow(cfg.finaleDamage); // one overwhelming blow — the combo sharpens the haymaker
        // The radius grows with the Unbound reach multiplier.
        double r = cfg.finaleRadius * reach();
        // The blast centre sits 1.2 blocks ahead of his feet along his facing.
        Vec3 at = this.position().add(forward().scale(1.2));
        boolean hit = false;
        // The search box reaches r sideways and 2.5 up and down around that centre.
        for (Entity e : level.getEntities(this, new AABB(at, at).inflate(r, 2.5, r), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            double d = target.position().distanceTo(at);
            // Distance is measured in 3D to the target's feet, and a foe may sit up to its full
            // width beyond r.
            if (d > r + target.getBbWidth()) continue;
            target.invulnerableTime = 0;
            // Damage falls linearly to 60% at the radius: with r = 6 a foe 3 away takes 1 − 0.4 ×
            // 0.5 = 80%, and anyone past r still takes 60%.
            if (target.hurt(this.damageSources().mobAttack(this), (float) (damage * (1.0 - 0.4 * Math.min(1.0, d / r))))) hit = true;
            // Knockback is applied whether or not the damage landed, and points away from his own
            // position rather than the blast centre.
            Vec3 push = target.position().subtract(this.position()).multiply(1, 0, 1);
            push = push.lengthSqr() < 1.0E-4 ? forward() : push.normalize();
            target.setDeltaMovement(target.getDeltaMovement().add(push.scale(1.8)).add(0, 0.6, 0));
            target.hurtMarked = true;
        }
        // One combo step however many are hit; the combo he already had is left in place.
        if (hit) addCombo(1);
        sound(SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.9F);
        sound(SoundEvents.WARDEN_SONIC_BOOM, 2.0F, 1.4F);
        // The chat line reports the combo after that step.
        say(Component.translatable("trnightmare.derieri.finale.hit", combo()));
    }

    // ---- EVENT HOOKS -----------------------------------------------------

    /** Laying a harmful effect on someone else counts as impure. */
    public static void onTaint(LivingEntity target, MobEffectInstance effect, @Nullable Entity source) {
        // Only effects laid by a different living entity count; self-inflicted or sourceless
        // effects are ignored.
        if (!(source instanceof LivingEntity doer) || doer == target) return;
        // Beneficial and neutral effects are never impure.
        if (effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL) return;
        if (!DerieriConfig.get().impureTainting) return;
        impure(doer, "taint");
    }

    /** Striking a victim from behind counts as impure. */
    public static void onStrike(LivingEntity victim, DamageSource source) {
        // Needs an attacking living entity other than the victim; for indirect damage the source's
        // owning entity is the attacker.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) return;
        if (!DerieriConfig.get().impureBackstab) return;
        Vec3 facing = Vec3.directionFromRotation(0.0F, victim.yBodyRot);
        Vec3 to = new Vec3(attacker.getX() - victim.getX(), 0.0, attacker.getZ() - victim.getZ());
        // The attacker must stand within 60 degrees of straight behind the victim, a dot of -0.5
        // or lower (cos 120°); an attacker at the victim's exact position never counts.
        if (to.lengthSqr() < 1.0E-4 || to.normalize().dot(facing) > -0.5) return; // not a backstab
        impure(attacker, "backstab");
    }

    /** The first living Derieri within the purity radius punishes the doer: sickness effects,
     *  a scolding and the Impure FX. At most once per doer every 40 ticks. */
    private static void impure(LivingEntity doer, String deed) {
        // Deeds seen on the client or done by a Derieri are ignored.
        if (!(doer.level() instanceof ServerLevel level) || doer instanceof DerieriEntity) return;
        DerieriConfig cfg = DerieriConfig.get();
        // Spectators are always spared; creative players only when puritySparesCreative is on,
        // since && binds tighter than ||.
        if (doer instanceof Player player
                && (player.isSpectator() || player.getAbilities().instabuild && cfg.puritySparesCreative)) {
            return;
        }
        double r = cfg.purityRadius;
        // The box search is followed by a true-distance check, so the radius acts as a sphere; the
        // first living Derieri found handles the deed.
        for (DerieriEntity derieri : level.getEntitiesOfClass(DerieriEntity.class, doer.getBoundingBox().inflate(r))) {
            if (!derieri.isAlive() || derieri.distanceTo(doer) > r) continue;
            long now = level.getGameTime();
            Long last = SCOLDED.get(doer.getUUID());
            // A per-doer limit keyed by UUID in the map shared by every Derieri: within 40 ticks
            // of the last scolding nothing happens and no other Derieri is tried.
            if (last != null && now - last < 40L) return;
            SCOLDED.put(doer.getUUID(), now);
            // Illness durations are floored at 20 ticks; hunger runs at amplifier 1, level II, the
            // others at 0.
            int ticks = Math.max(20, cfg.illnessTicks);
            doer.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION),
                    ticks, 0, false, true, true), derieri);
            doer.addEffect(new MobEffectInstance(MobEffects.HUNGER, ticks, 1, false, true, true), derieri);
            doer.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0, false, true, true), derieri);
            doer.addEffect(new MobEffectInstance(MobEffects.CONFUSION, Math.max(20, cfg.illnessNauseaTicks), 0,
                    false, true, true), derieri);
            // Only the Derieri that handled the deed records the target and time for its Impure
            // FX.
            derieri.entityData.set(PUNISHED, doer.getId());
            derieri.entityData.set(PUNISH_AT, (int) now);
            level.playSound(null, doer.getX(), doer.getY(), doer.getZ(), SoundEvents.ZOMBIE_VILLAGER_CURE,
                    SoundSource.HOSTILE, 1.2F, 0.6F);
            derieri.say(Component.translatable("trnightmare.derieri.impure." + deed, doer.getDisplayName()));
            // Players also get the scolding on their action bar.
            if (doer instanceof Player punishedPlayer) {
                punishedPlayer.displayClientMessage(Component.translatable("trnightmare.derieri.impure.self")
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
    }

    // ---- DEATH -----------------------------------------------------------

    @Override
    public void die(@NotNull DamageSource source) {
        super.die(source);
        // The bar is cleared and the last words sent only on the server.
        if (!this.level().isClientSide()) {
            bossEvent.removeAllPlayers();
            say("trnightmare.derieri.death");
        }
    }

    @Override
    public void remove(@NotNull RemovalReason reason) {
        super.remove(reason);
        // Runs on every removal, including unloading, so no player keeps a stale bar.
        bossEvent.removeAllPlayers();
    }

    // ---- RARITY ----------------------------------------------------------

    @Override public boolean removeWhenFarAway(double distance) { return false; }
    /**
     * One per spawn group; with removeWhenFarAway returning false he is also never despawned for
     * distance.
     */
    @Override public int getMaxSpawnClusterSize() { return 1; }

    // ---- SOUNDS (player sounds — no ambient) ------------------------------

    @Nullable @Override protected SoundEvent getAmbientSound() { return null; }
    /**
     * Uses the player hurt and death sounds; ambient is silent.
     */
    @Override protected SoundEvent getHurtSound(@NotNull DamageSource source) { return SoundEvents.PLAYER_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }
    @Override protected void playStepSound(@NotNull BlockPos pos, @NotNull BlockState state) {
        // A quiet player fall sound for each step.
        playSound(SoundEvents.PLAYER_SMALL_FALL, 0.4F, 1.0F);
    }

    // ---- PERSISTENCE ------------------------------------------------------

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the stage and the one-shot flags persist; combo, cooldowns, calm and the current
        // action are not written.
        tag.putBoolean("Unbound", unbound());
        tag.putBoolean("UsedUnbound", usedUnbound);
        tag.putBoolean("Greeted", greeted);
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(UNBOUND_ON, tag.getBoolean("Unbound"));
        // A saved Unbound state also counts as the shift used, even when UsedUnbound reads false.
        usedUnbound = tag.getBoolean("UsedUnbound") || unbound();
        greeted = tag.getBoolean("Greeted");
        // Transient combat scratch — clear, never resume.
        this.entityData.set(ACTION, 0);
        this.entityData.set(COMBO, 0);
        // The bar title was built from the display name at construction, before the saved state
        // was read, so it is refreshed here.
        this.bossEvent.setName(this.getDisplayName());
    }

    // ---- COMBAT GOAL -----------------------------------------------------

    private static final class CombatGoal extends Goal {
        private final DerieriEntity derieri;
        /**
         * Ticks until the next path request.
         */
        private int repath;

        CombatGoal(DerieriEntity derieri) {
            this.derieri = derieri;
            // MOVE and LOOK, so the lower-priority stroll and look goals pause while he fights.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Stays active while an action runs even after the target is lost, so the navigation
            // stop below keeps holding him until the move ends.
            return derieri.acting() || (derieri.getTarget() != null && derieri.getTarget().isAlive());
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            // Drops any leftover path when combat ends.
            derieri.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticks every game tick rather than at the goal selector's reduced rate, which the
            // per-tick think rolls and the repath countdown rely on.
            return true;
        }

        @Override
        public void tick() {
            if (derieri.acting()) {
                // The dash and the rush move him themselves; every other action holds him still.
                if (derieri.action() != DASH && derieri.action() != RUSH) derieri.getNavigation().stop();
                return;
            }
            LivingEntity target = derieri.getTarget();
            if (target == null || !target.isAlive()) return;

            // Head aim is set before deciding; during actions face() turns the body instead.
            derieri.getLookControl().setLookAt(target, 30F, 30F);
            double gap = derieri.gapTo(target);
            // If think started a move, no path request is made this tick.
            if (derieri.think(target, gap, derieri.getSensing().hasLineOfSight(target))) return;

            if (--repath <= 0) {
                // Repaths every 3 to 7 ticks at 1.15× speed; a failed path adds 10 ticks, so the
                // next try comes 13 to 17 ticks later.
                repath = 3 + derieri.getRandom().nextInt(5);
                if (!derieri.getNavigation().moveTo(target, 1.15)) repath += 10;
            }
        }
    }
}
