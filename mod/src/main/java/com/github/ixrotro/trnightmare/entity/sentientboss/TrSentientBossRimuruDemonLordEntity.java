/*
 * Runs a four-phase boss whose server tick applies config stats once, strips a fixed set of skills
 * every 100 ticks, syncs the boss bar, decays learned resistances, heals when no players are near
 * and drops queued flares. It then either advances the current timed action through perform() or,
 * every fifth idle tick, lets think() pick a new one. The action id and its start tick live in
 * synced entity data, so an action's age comes from game time, and begin()/end() with the
 * cooldowns array frame every action. Incoming damage passes eat(), tryDodge() and then
 * actuallyHurt(), where takenMultiplier() both applies and grows a per-category resistance; too
 * many categories in a short window force an ERROR stun. Phases only move forward, through
 * beginShift() and shiftTick(), when health thresholds are crossed, when enterBossStage() is
 * called, or when a death is intercepted before phase 4.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.mob.RimuruDemonLordConfig;
import com.github.ixrotro.trnightmare.entity.BossPhaseHeal;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.registry.entity.RimuruAvatarRegistration;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import io.github.manasmods.tensura.entity.projectile.WebBulletProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.BlackFlameBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.HellFlareProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.IceLanceProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.registry.magic.AspectualMagics;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Implements StagedBoss by mapping zero-based stage indices onto the one-based phase stored in
 * PHASE.
 */
public class TrSentientBossRimuruDemonLordEntity extends AbstractTrNightmareSentientBossEntity implements StagedBoss {
    /**
     * The size of this list sets the highest phase. enterBossStage(), the threshold check in the
     * tick and readAdditionalSaveData() all clamp against it.
     */
    public static final List<String> STAGES = List.of("one", "two", "three", "four");

    /**
     * Action ids are stored in ACTION and used as indices into cooldowns. NONE (0) means idle,
     * which is why the cooldown loop and end() skip index 0.
     */
    public static final int NONE = 0, WATER = 1, ICICLE = 2, WEB = 3, LIGHTNING = 4, COERCION = 5;
    public static final int DARKNESS = 6, FLARE = 7, HAKI = 8, STORM = 9, OVERLOAD = 10, BARRAGE = 11;
    public static final int SHIFT = 12, DIGEST = 13, ERROR = 14;
    /**
     * Length of the cooldowns array. end() ignores any id outside 1..ACTIONS-1.
     */
    private static final int ACTIONS = 15;

    /**
     * During a SHIFT the phase changes at age SHIFT_AT, and at age SHIFT_TICKS invulnerability
     * lifts and the action ends.
     */
    public static final int SHIFT_AT = 24, SHIFT_TICKS = 50;
    /**
     * storm() schedules each flare to spawn FLARE_FALL ticks before the warning ends, the same
     * lead that FLARE uses with hellFlareWarning - 10.
     */
    public static final int FLARE_FALL = 10, RING_LIFE = 12;

    /**
     * Holds the same 17 strings that category() can return.
     */
    public static final List<String> ANALYSIS_TYPES = List.of("physical", "projectile", "explosion", "fire", "ice",
            "lightning", "water", "wind", "earth", "dark", "light", "holy", "gravity", "space", "poison", "magic", "other");

    /**
     * These accessors are synced entity data, so clients can read the phase, current action, start
     * tick, charges, target mark and beam direction.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(TrSentientBossRimuruDemonLordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(TrSentientBossRimuruDemonLordEntity.class, EntityDataSerializers.INT);
    /**
     * Stores the game time cast to int when the current action began. actionAge() subtracts it
     * from the current game time.
     */
    private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(TrSentientBossRimuruDemonLordEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGES = SynchedEntityData.defineId(TrSentientBossRimuruDemonLordEntity.class, EntityDataSerializers.INT);
    /**
     * Ground point targeted by LIGHTNING, FLARE and STORM, written in think() when the action is
     * chosen.
     */
    private static final EntityDataAccessor<Vector3f> MARK = SynchedEntityData.defineId(TrSentientBossRimuruDemonLordEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Beam direction for OVERLOAD. It defaults to +Z so that aim() is never the zero vector before
     * the first charge.
     */
    private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.defineId(TrSentientBossRimuruDemonLordEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Persistent-data flag that makes applyConfig() run only on the first server tick where it is
     * missing, so its full heal is not repeated every tick.
     */
    private static final String CONFIG_APPLIED = "trnightmare_rimuru_config";

    /**
     * Skill ids handed to DEF as the boss's base skills.
     */
    private static final List<String> BASE_SKILLS = List.of(
            "trnightmare:beelzebuth", "tensura:predator", "tensura:black_flame", "tensura:black_lightning",
            "tensura:water_blade", "tensura:icicle_lance", "tensura:sticky_steel_thread", "tensura:coercion",
            "tensura:spatial_motion", "tensura:universal_perception", "tensura:magic_bullet",
            "tensura:abnormal_condition_nullification", "tensura:pain_nullification",
            "tensura:poison_nullification", "tensura:paralysis_nullification",
            "tensura:corrosion_nullification", "tensura:thermal_fluctuation_nullification");

    /**
     * Skills removed from the boss when signature skills are granted, and again every 100 ticks in
     * the server tick.
     */
    private static final List<String> STRIPPED_SKILLS = List.of(
            "tensura:great_sage", "tensura:physical_attack_resistance", "tensura:pierce_resistance",
            "tensura:magic_resistance", "tensura:spiritual_attack_resistance", "tensura:flame_attack_resistance",
            "tensura:water_attack_resistance", "tensura:wind_attack_resistance", "tensura:earth_attack_resistance",
            "tensura:darkness_attack_resistance", "tensura:light_attack_resistance", "tensura:holy_attack_resistance",
            "tensura:gravity_attack_resistance", "tensura:spatial_attack_resistance", "tensura:cold_resistance",
            "tensura:heat_resistance", "tensura:electricity_resistance");

    /**
     * createAttributes() reads maxHealth, armor, attackDamage, movementSpeed and followRange from
     * this definition.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "True Demon Lord - Rimuru Tempest", "neutral",
            20000.0, 20000.0, 70.0, 8_000_000.0, 9_000_000.0,
            BASE_SKILLS, List.of(),
            false, null,
            120.0, 0.32, 128.0,
            6, "caster");

    /**
     * Remaining cooldown ticks per action id. They count down only while no action is running,
     * because the tick returns early when acting.
     */
    private final int[] cooldowns = new int[ACTIONS];
    /**
     * Learned damage reduction per category, as a fraction that takenMultiplier() turns into a
     * factor of 1 - value. Entries disappear once decayed to zero or below.
     */
    private final Map<String, Double> resistance = new HashMap<>();
    /**
     * Game tick of the last hit per category. tickAnalysis() waits analysisDecayDelay ticks after
     * it before decaying that category.
     */
    private final Map<String, Long> lastHit = new HashMap<>();
    /**
     * Categories hit within calculationErrorWindow ticks. The number of distinct keys is what
     * triggers ERROR in learn().
     */
    private final Map<String, Long> recent = new HashMap<>();
    /**
     * Ticks until another dodge is allowed. It is set by tryDodge() and counted down in the tick.
     */
    private int dodgeCooldown;
    /**
     * Ticks until another projectile can be eaten. It is at least 1 after each eat.
     */
    private int eatCooldown;
    /**
     * Highest phase a shift is heading to. beginShift() refuses targets at or below it, so
     * overlapping triggers start only one shift.
     */
    private int pendingPhase;
    /**
     * Ticks left before think() may run again; it is reset to 4 after each decision.
     */
    private int decisionGap;

    /**
     * Number of flares already queued in the current STORM; it is reset to 0 when STORM is chosen.
     */
    private int stormShot;
    /**
     * Damage received during the current DARKNESS or OVERLOAD. begin() and ERROR reset it, and
     * crossing a share of max health breaks the channel.
     */
    private double channelDamage;
    /**
     * Game time before which a new calculation ERROR cannot start.
     */
    private long errorReadyAt;

    // Each entry: drop tick, then x, y, z stored as raw double bits.
    private final List<long[]> falling = new ArrayList<>();

    public TrSentientBossRimuruDemonLordEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        TRNightmare.LOGGER.debug("Spawned sentient boss: Rimuru Tempest (Demon Lord)");
    }

    /**
     * Builds on the base attributes from DEF and adds three Tensura attributes with fixed values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 15.0)
                .add(TensuraAttributes.CHANT_SPEED, 6.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 160.0);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/rimuru_tempest_demon_lord.png";
    }

    /**
     * Returns false so the base class's mobility assist is turned off for this boss.
     */
    @Override
    protected boolean usesTensuraMobilityAssist() {
        return false;
    }

    /**
     * Returns false so the base class's fallback autocast is not used and skill use comes from
     * this class's own action loop.
     */
    @Override
    protected boolean useSentientSkillFallbackAutocast() {
        return false;
    }

    /**
     * Grants one mastered skill, then strips the listed skills in case the grant or the base
     * skills brought any of them in.
     */
    @Override
    protected void grantSignatureSkills() {
        grantMasteredSkills(List.of("trnightmare:raphael_wisdom"));
        stripSkills();
    }

    /**
     * Ids that fail to parse or are not in the registry are skipped. markDirty() is called only
     * when at least one skill was actually forgotten.
     */
    private void stripSkills() {
        SkillStorage storage = SkillAPI.getSkillsFrom(this);
        boolean changed = false;
        for (String raw : STRIPPED_SKILLS) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null && storage.getSkill(skill).isPresent()) {
                storage.forgetSkill(skill);
                changed = true;
            }
        }
        if (changed) {
            storage.markDirty();
        }
    }

    /**
     * Phase starts at 1 and the action at NONE, so a freshly spawned boss is idle in the first
     * stage.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, 1);
        builder.define(ACTION, 0);
        builder.define(ACTION_START, 0);
        builder.define(CHARGES, 0);
        builder.define(MARK, new Vector3f());
        builder.define(AIM, new Vector3f(0.0F, 0.0F, 1.0F));
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    public int action() {
        return entityData.get(ACTION);
    }

    public boolean acting() {
        return action() != NONE;
    }

    /**
     * Ticks since the action began plus a partial tick for smooth client rendering. The server
     * passes 0 and truncates to an int age for perform().
     */
    public float actionAge(float partial) {
        return (level().getGameTime() - entityData.get(ACTION_START)) + partial;
    }

    public int charges() {
        return entityData.get(CHARGES);
    }

    /**
     * Converts the synced float vector back into a Vec3. Precision is limited to float.
     */
    public Vec3 mark() {
        Vector3f v = entityData.get(MARK);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public Vec3 aim() {
        Vector3f v = entityData.get(AIM);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Lays storm flares out on a spiral around MARK: each index turns by a fixed angle step and
     * moves 1.35 blocks further out. Index 0 sits 1.5 blocks along +X, and index 2 sits 4.2 blocks
     * out.
     */
    public static Vec3 stormOffset(int index) {
        double angle = index * 2.399963;
        double radius = 1.5 + index * 1.35;
        return new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        // Returns a zero-based stage, so phase 1 reports stage 0.
        return phase() - 1;
    }

    /**
     * Only moves forward and only on the server. For example, stage 2 becomes target phase 3,
     * which starts a shift only if the current phase is 1 or 2; out-of-range stages clamp to 1..4.
     */
    @Override
    public void enterBossStage(int stage) {
        int target = Mth.clamp(stage + 1, 1, STAGES.size());
        if (target > phase() && !level().isClientSide()) {
            beginShift(target);
        }
    }

    /**
     * Does nothing when the entity lacks the attribute.
     */
    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Clamps config values so that health is at least 1 and attack and armor are never negative.
     * It then heals to the new max and sets the flag so this runs once per entity.
     */
    private void applyConfig() {
        RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
        setBase(Attributes.MAX_HEALTH, Math.max(1.0, cfg.health));
        setBase(Attributes.ATTACK_DAMAGE, Math.max(0.0, cfg.attack));
        setBase(Attributes.ARMOR, Math.max(0.0, cfg.armor));
        setHealth(getMaxHealth());
        getPersistentData().putBoolean(CONFIG_APPLIED, true);
    }

    /**
     * Starts an action at the current game time. No cooldown check is made here; callers test
     * cooldowns first. Clearing channelDamage gives each channel a fresh break budget.
     */
    private void begin(int action) {
        entityData.set(ACTION, action);
        entityData.set(ACTION_START, (int) level().getGameTime());
        channelDamage = 0.0;
        getNavigation().stop();
    }

    /**
     * Returns to idle and keeps the longer of the existing and new cooldown. end(NONE, 0) clears
     * the action without touching any cooldown.
     */
    private void end(int action, int cooldown) {
        entityData.set(ACTION, NONE);
        if (action > NONE && action < ACTIONS) {
            cooldowns[action] = Math.max(cooldowns[action], cooldown(cooldown));
        }
    }

    /**
     * In phase 4 cooldowns are multiplied by the config factor and truncated; with a factor of
     * 0.5, 100 ticks become 50.
     */
    private int cooldown(int ticks) {
        RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
        return phase() >= 4 ? (int) (ticks * cfg.phaseFourCooldownMultiplier) : ticks;
    }

    /**
     * In phase 4 outgoing damage is multiplied by the config factor. Every damage value in this
     * class passes through here except the ascend ring in shiftTick().
     */
    private double scaled(double damage) {
        RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
        return phase() >= 4 ? damage * cfg.phaseFourDamageMultiplier : damage;
    }

    /**
     * Sends a chat line with the boss name and a translated message to every server player inside
     * engageRadius of the boss. It does nothing on the client.
     */
    private void say(String key) {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        Component line = Component.translatable("trnightmare.rimuru.name").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.translatable(key).withStyle(ChatFormatting.WHITE));
        for (ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(RimuruDemonLordConfig.get().engageRadius))) {
            player.sendSystemMessage(line);
        }
    }

    /**
     * A null player argument means the sound plays for everyone nearby, including any player who
     * caused it.
     */
    private void sound(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    private void face(@Nullable LivingEntity target) {
        if (target != null) {
            lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        }
    }

    /**
     * Valid targets are living, alive, not this entity, not spectators, not allied, and not
     * creative-mode players. Ring, darkness and overload use this as their filter.
     */
    private boolean hostileTo(Entity other) {
        return other instanceof LivingEntity living && other != this && living.isAlive()
                && !living.isSpectator() && !isAlliedTo(living)
                && !(living instanceof Player player && (player.getAbilities().instabuild || player.isSpectator()));
    }

    @Nullable
    private ManasSkillInstance skillInstance(ManasSkill skill) {
        return SkillAPI.getSkillsFrom(this).getSkill(skill).orElse(null);
    }

    private DamageSource source(ResourceKey<DamageType> type) {
        return TensuraDamageTypes.getEntityDamageSource(level(), type, this);
    }

    /**
     * Counts living, non-spectator, non-creative players within engageRadius. It drives idle
     * regeneration and the avatar count.
     */
    private int playersInFight(ServerLevel level) {
        return level.getEntitiesOfClass(Player.class,
                getBoundingBox().inflate(RimuruDemonLordConfig.get().engageRadius),
                p -> p.isAlive() && !p.isSpectator() && !p.getAbilities().instabuild).size();
    }

    /**
     * Order matters here: bookkeeping and queued flares run every tick before the action step, and
     * the early return while acting keeps cooldowns frozen.
     */
    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (!(level() instanceof ServerLevel server) || !isAlive()) {
            return;
        }
        // Runs on the first server tick without the flag, which lets config stats replace the
        // definition's attribute values.
        if (!getPersistentData().getBoolean(CONFIG_APPLIED)) {
            applyConfig();
        }
        RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
        // Re-strips listed skills every 100 ticks, offset to tick 20, in case they were granted
        // again.
        if (tickCount % 100 == 20) {
            stripSkills();
        }
        syncBar();
        tickAnalysis(server, cfg);
        if (dodgeCooldown > 0) dodgeCooldown--;
        if (eatCooldown > 0) eatCooldown--;
        // Idle regeneration: once per second heals idleRegenPerSecond, but only when no counted
        // player is near.
        if (tickCount % 20 == 0 && getHealth() < getMaxHealth() && playersInFight(server) == 0) {
            heal((float) cfg.idleRegenPerSecond);
        }
        // Runs before the action step so storm flares queued earlier still land while another
        // action, or none, is running.
        tickFalling(server, cfg);

        LivingEntity target = getTarget();

        // While an action runs, this tick only advances it; no new decision, no cooldown decay and
        // no phase-threshold check happen.
        if (acting()) {
            perform(server, cfg, action(), (int) actionAge(0.0F), target);
            return;
        }
        for (int i = 1; i < ACTIONS; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }

        // Checks one phase ahead. With phaseTwoHealth at 0.6 and 20000 max health, dropping to
        // 12000 or below starts the shift to phase 2.
        int next = phase() + 1;
        if (next <= STAGES.size() && getHealth() <= getMaxHealth() * threshold(next, cfg)) {
            beginShift(next);
            return;
        }
        // With no live target, or while commanded to stay, the boss stays idle and decisionGap
        // does not tick down.
        if (target == null || !target.isAlive() || isCommandedToStay()) {
            return;
        }
        if (decisionGap > 0) {
            decisionGap--;
            return;
        }
        // After a decision the next one waits 4 ticks, so think() runs at most every fifth idle
        // tick.
        decisionGap = 4;
        think(target, cfg);
    }

    /**
     * Phase 2 and 3 have their own health fractions; every other phase falls back to
     * phaseFourHealth.
     */
    private static double threshold(int phase, RimuruDemonLordConfig cfg) {
        return phase == 2 ? cfg.phaseTwoHealth : phase == 3 ? cfg.phaseThreeHealth : cfg.phaseFourHealth;
    }

    /**
     * Colour and notch style follow the phase. Every 10 ticks the title is replaced by the
     * strongest learned resistance.
     */
    private void syncBar() {
        int phase = phase();
        BossEvent.BossBarColor color = phase >= 4 ? BossEvent.BossBarColor.WHITE
                : phase == 3 ? BossEvent.BossBarColor.RED
                : phase == 2 ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.BLUE;
        BossEvent.BossBarOverlay overlay = phase >= 4 ? BossEvent.BossBarOverlay.NOTCHED_20
                : phase == 3 ? BossEvent.BossBarOverlay.NOTCHED_12
                : phase == 2 ? BossEvent.BossBarOverlay.NOTCHED_10 : BossEvent.BossBarOverlay.PROGRESS;
        bossBar().setColor(color);
        bossBar().setOverlay(overlay);
        if (tickCount % 10 == 0) {
            String top = null;
            // The threshold starts at 0.1, so the analysis title appears only when some resistance
            // exceeds 10%. A resistance of 0.35 shows as 35.
            double best = 0.1;
            for (Map.Entry<String, Double> e : resistance.entrySet()) {
                if (e.getValue() > best) {
                    best = e.getValue();
                    top = e.getKey();
                }
            }
            bossBar().setName(top == null ? getDisplayName()
                    : Component.translatable("trnightmare.rimuru.analysing", getDisplayName(),
                            Component.translatable("trnightmare.rimuru.analysis." + top), (int) Math.round(best * 100.0)));
        }
    }

    /**
     * Actions for which perform() zeroes horizontal motion and stops navigation each tick. Upward
     * motion is also removed, but falling is kept.
     */
    private boolean stationary(int action) {
        return action == DARKNESS || action == OVERLOAD || action == SHIFT || action == DIGEST
                || action == ERROR || action == COERCION || action == HAKI || action == BARRAGE;
    }

    /**
     * Tries actions in a fixed priority order and starts the first whose phase, range, sight,
     * cooldown and random roll all pass. If none passes, nothing happens until the next decision.
     */
    private void think(LivingEntity target, RimuruDemonLordConfig cfg) {
        double gap = distanceTo(target);
        boolean sees = hasLineOfSight(target);
        int phase = phase();
        RandomSource random = getRandom();

        // A full charge stock forces BARRAGE with no random roll, ahead of every other option.
        if (charges() >= cfg.maxCharges && cooldowns[BARRAGE] <= 0 && sees) {
            begin(BARRAGE);
            return;
        }
        // The overload beam is chosen only within 80% of its range, so the target sits inside the
        // beam length when it fires.
        if (phase >= 4 && sees && gap < cfg.overloadRange * 0.8 && cooldowns[OVERLOAD] <= 0 && random.nextInt(4) == 0) {
            begin(OVERLOAD);
            say("trnightmare.rimuru.overload");
            return;
        }
        // Haki needs no line of sight, because it is a ring around the boss.
        if (phase >= 3 && gap < cfg.hakiRadius * 0.75 && cooldowns[HAKI] <= 0 && random.nextInt(4) == 0) {
            begin(HAKI);
            return;
        }
        // STORM and FLARE store the target's current position in MARK, so later movement by the
        // target does not move the strike point.
        if (phase >= 3 && sees && gap < 36 && cooldowns[STORM] <= 0 && random.nextInt(5) == 0) {
            entityData.set(MARK, vec(target.position()));
            stormShot = 0;
            begin(STORM);
            say("trnightmare.rimuru.storm");
            return;
        }
        // DARKNESS needs no line of sight; it pulls every hostile entity within its radius.
        if (phase >= 2 && gap < cfg.darknessRadius * 0.8 && cooldowns[DARKNESS] <= 0 && random.nextInt(4) == 0) {
            begin(DARKNESS);
            say("trnightmare.rimuru.darkness");
            return;
        }
        if (phase >= 2 && sees && gap < 36 && cooldowns[FLARE] <= 0 && random.nextInt(4) == 0) {
            entityData.set(MARK, vec(target.position()));
            begin(FLARE);
            return;
        }
        if (sees && gap < 40 && cooldowns[LIGHTNING] <= 0 && random.nextInt(5) == 0) {
            entityData.set(MARK, vec(target.position()));
            begin(LIGHTNING);
            return;
        }
        if (gap < cfg.coercionRadius * 0.7 && cooldowns[COERCION] <= 0 && random.nextInt(6) == 0) {
            begin(COERCION);
            return;
        }
        if (sees && gap > 5 && gap < 32 && cooldowns[ICICLE] <= 0 && random.nextInt(4) == 0) {
            begin(ICICLE);
            return;
        }
        // The web shot is offered only in phase 1.
        if (phase == 1 && sees && gap > 4 && gap < 30 && cooldowns[WEB] <= 0 && random.nextInt(5) == 0) {
            begin(WEB);
            return;
        }
        // The cheapest option, with a one-in-three roll. If it fails too, the boss waits for the
        // next decision.
        if (sees && gap > 4 && gap < 36 && cooldowns[WATER] <= 0 && random.nextInt(3) == 0) {
            begin(WATER);
        }
    }

    private static Vector3f vec(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    /**
     * Advances the current action by its age t. Most events fire on exact ticks, so this has to be
     * called every tick while acting. Each branch ends its action through end() with its own
     * configured cooldown.
     */
    private void perform(ServerLevel level, RimuruDemonLordConfig cfg, int action, int t, @Nullable LivingEntity target) {
        // Stationary actions keep the boss from drifting while channelling, even if knocked back.
        if (stationary(action)) {
            getNavigation().stop();
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
        }
        switch (action) {
            case WATER -> {
                if (t < 8) {
                    face(target);
                }
                // With no target at the firing tick nothing is shot, but the action still ends on
                // schedule and its cooldown is set.
                if (t == 8 && target != null) {
                    fireWater(cfg, target);
                }
                if (t >= 16) {
                    end(WATER, cfg.waterBladeCooldown);
                }
            }
            case ICICLE -> {
                if (t < 12) {
                    face(target);
                }
                if (t == 12 && target != null) {
                    fireIcicles(cfg, target);
                }
                if (t >= 22) {
                    end(ICICLE, cfg.icicleCooldown);
                }
            }
            case WEB -> {
                if (t < 8) {
                    face(target);
                }
                if (t == 8 && target != null) {
                    fireWeb(target);
                }
                if (t >= 16) {
                    end(WEB, cfg.webCooldown);
                }
            }
            case LIGHTNING -> {
                if (t < cfg.lightningWarning) {
                    face(target);
                }
                if (t == 2) {
                    sound(SoundEvents.TRIDENT_THUNDER.value(), 1.0F, 1.6F);
                }
                // The bolt lands on MARK once the warning elapses. The boss faces the target only
                // until then.
                if (t == cfg.lightningWarning) {
                    strike(cfg);
                }
                if (t >= cfg.lightningWarning + 12) {
                    end(LIGHTNING, cfg.lightningCooldown);
                }
            }
            case COERCION -> {
                face(target);
                if (t == 2) {
                    sound(TensuraSoundEvents.COERCION.get(), 2.0F, 0.9F);
                }
                // The ring fires at coercionWindup, and the action closes 12 ticks later.
                if (t == cfg.coercionWindup) {
                    coercion(level, cfg);
                }
                if (t >= cfg.coercionWindup + 12) {
                    end(COERCION, cfg.coercionCooldown);
                }
            }
            case DARKNESS -> {
                if (t == 2) {
                    sound(SoundEvents.WARDEN_SONIC_CHARGE, 2.0F, 0.5F);
                }
                // From age 10 the pull runs every tick until darknessTicks. It can end sooner when
                // hurt() breaks the channel.
                if (t >= 10) {
                    darkness(level, cfg, t);
                }
                if (t >= cfg.darknessTicks) {
                    end(DARKNESS, cfg.darknessCooldown);
                }
            }
            case FLARE -> {
                if (t < cfg.hellFlareWarning) {
                    face(target);
                }
                if (t == 2) {
                    sound(TensuraSoundEvents.CAST_FIRE.get(), 1.5F, 0.6F);
                }
                // The flare is spawned 10 ticks before the warning ends, giving it time to fall
                // onto MARK.
                if (t == cfg.hellFlareWarning - 10) {
                    dropFlare(level, cfg, mark());
                }
                if (t >= cfg.hellFlareWarning + 12) {
                    end(FLARE, cfg.hellFlareCooldown);
                }
            }
            case HAKI -> {
                if (t == 2) {
                    sound(SoundEvents.WARDEN_ROAR, 2.5F, 0.7F);
                }
                if (t == cfg.hakiWindup) {
                    haki(level, cfg);
                }
                // Ends 16 ticks after the ring, which is 4 ticks longer than coercion's tail.
                if (t >= cfg.hakiWindup + 12 + 4) {
                    end(HAKI, cfg.hakiCooldown);
                }
            }
            case STORM -> {
                storm(level, cfg, t);
                // The total length covers every spaced shot plus the last flare's warning. For
                // example, 6 flares every 5 ticks with a 40-tick warning end at 30 + 40 + 12 = 82.
                if (t >= cfg.stormFlares * cfg.stormInterval + cfg.hellFlareWarning + 12) {
                    end(STORM, cfg.stormCooldown);
                }
            }
            case OVERLOAD -> {
                // The aim follows the target and is written to AIM until 10 ticks before release,
                // then stays locked so the beam can be sidestepped.
                if (t < cfg.overloadCharge - 10) {
                    face(target);
                    Vec3 look = getLookAngle();
                    entityData.set(AIM, vec(look));
                }
                if (t == 2) {
                    sound(SoundEvents.BEACON_ACTIVATE, 3.0F, 0.5F);
                }
                if (t == cfg.overloadCharge) {
                    overload(level, cfg);
                }
                // The charge can be broken only before release, and only at 1.5 times the darkness
                // break share.
                if (channelDamage >= getMaxHealth() * cfg.darknessBreakShare * 1.5 && t < cfg.overloadCharge) {
                    sound(SoundEvents.BEACON_DEACTIVATE, 3.0F, 0.6F);
                    end(OVERLOAD, cfg.overloadCooldown);
                }
                if (t >= cfg.overloadCharge + 24) {
                    end(OVERLOAD, cfg.overloadCooldown);
                }
            }
            case BARRAGE -> barrage(level, cfg, t, target);
            case SHIFT -> shiftTick(level, cfg, t);
            case DIGEST -> {
                if (t == 0) {
                    sound(SoundEvents.GENERIC_EAT, 2.0F, 0.5F);
                }
                // DIGEST and ERROR end with end(NONE, 0), so they leave no cooldown.
                if (t >= cfg.digestionTicks) {
                    end(NONE, 0);
                }
            }
            case ERROR -> {
                if (t == 0) {
                    sound(SoundEvents.BEACON_DEACTIVATE, 2.5F, 1.4F);
                }
                if (t >= cfg.calculationErrorStun) {
                    end(NONE, 0);
                }
            }
            // Any unknown action id just clears the action.
            default -> end(NONE, 0);
        }
    }

    /**
     * Fires three blades at -14, 0 and +14 degrees around the vertical axis from the eye-to-eye
     * direction. The rotation keeps the vertical component unchanged.
     */
    private void fireWater(RimuruDemonLordConfig cfg, LivingEntity target) {
        swing(InteractionHand.MAIN_HAND, true);
        ManasSkillInstance skill = skillInstance(CommonSkills.WATER_BLADE.get());
        Vec3 eye = getEyePosition();
        Vec3 base = target.getEyePosition().subtract(eye).normalize();
        for (int i = -1; i <= 1; i++) {
            double yaw = Math.toRadians(i * 14.0);
            Vec3 dir = new Vec3(base.x * Math.cos(yaw) - base.z * Math.sin(yaw), base.y,
                    base.x * Math.sin(yaw) + base.z * Math.cos(yaw));
            WaterBladeProjectile blade = new WaterBladeProjectile(level(), this);
            blade.setPos(eye);
            blade.setDamage((float) scaled(cfg.waterBladeDamage));
            if (skill != null) {
                blade.setSkill(skill);
            }
            blade.shoot(dir.x, dir.y, dir.z, 3.0F, 0.0F);
            blade.updateRotation(blade.getDeltaMovement(), true, true);
            level().addFreshEntity(blade);
        }
        sound(TensuraSoundEvents.CAST_WATER.get(), 1.0F, 0.8F);
    }

    /**
     * Places at least three lances evenly on a 2-block circle in front of the eye, rotated with
     * the boss's pitch and yaw. With 6 lances the step is 60 degrees, giving angles -30, 30, 90
     * and so on.
     */
    private void fireIcicles(RimuruDemonLordConfig cfg, LivingEntity target) {
        swing(InteractionHand.MAIN_HAND, true);
        ManasSkillInstance skill = skillInstance(AspectualMagics.ICICLE_LANCE.get());
        int count = Math.max(3, cfg.icicleCount);
        float step = 360.0F / count;
        for (int i = 0; i < count; i++) {
            Vec3 offset = new Vec3(0.0, 2.0, 0.0).zRot((step * i - step / 2.0F) * (Mth.PI / 180F))
                    .xRot(-getXRot() * (Mth.PI / 180F)).yRot(-getYRot() * (Mth.PI / 180F));
            IceLanceProjectile lance = new IceLanceProjectile(level(), this);
            lance.setNoGravity(true);
            lance.setPos(getEyePosition().add(offset));
            lance.setDamage((float) scaled(cfg.icicleDamage));
            lance.setSecondaryDamage((float) scaled(cfg.icicleDamage));
            lance.setHitRadius(3.0F);
            if (skill != null) {
                lance.setSkill(skill);
            }
            // Each lance is aimed from its own offset toward the target's eye height.
            lance.shootToward(target, offset.add(0.0, target.getEyeHeight(), 0.0), 2.0F, 0.0F);
            level().addFreshEntity(lance);
        }
        sound(TensuraSoundEvents.CAST_ICE.get(), 1.0F, 0.8F);
    }

    /**
     * Lobs a web bullet with 0.2 blocks of extra upward aim per horizontal block; a target 20
     * blocks away gets 4 extra blocks of rise to offset drop.
     */
    private void fireWeb(LivingEntity target) {
        swing(InteractionHand.MAIN_HAND, true);
        WebBulletProjectile bullet = new WebBulletProjectile(level(), this, true,
                TensuraToolItems.STICKY_STEEL_WEB_CARTRIDGE.get().getDefaultInstance());
        double dx = target.getX() - getX();
        double dy = target.getY() - bullet.getY();
        double dz = target.getZ() - getZ();
        double arc = Math.sqrt(dx * dx + dz * dz) * 0.2;
        bullet.shoot(dx, dy + arc, dz, 2.0F, 0.0F);
        level().addFreshEntity(bullet);
        sound(TensuraSoundEvents.GENERIC_CAST.get(), 1.0F, 1.0F);
    }

    /**
     * The bolt spawns directly on MARK, the position saved when LIGHTNING was chosen. Damage and
     * radius come from config.
     */
    private void strike(RimuruDemonLordConfig cfg) {
        BlackLightningBolt bolt = new BlackLightningBolt(level(), this);
        bolt.setTensuraDamage((float) scaled(cfg.lightningDamage));
        bolt.setAdditionalVisual(6);
        bolt.setRadius((float) cfg.lightningRadius);
        ManasSkillInstance skill = skillInstance(ExtraSkills.BLACK_LIGHTNING.get());
        if (skill != null) {
            bolt.setSkill(skill);
        }
        bolt.setPos(mark());
        level().addFreshEntity(bolt);
        swing(InteractionHand.MAIN_HAND, true);
        sound(TensuraSoundEvents.CAST_LIGHTNING.get(), 1.5F, 0.8F);
    }

    /**
     * The fear level follows the phase, capped at coercionMaxFear. In phase 1 that gives fear
     * level 1, which is amplifier 0.
     */
    private void coercion(ServerLevel level, RimuruDemonLordConfig cfg) {
        sound(SoundEvents.WARDEN_SONIC_BOOM, 2.5F, 0.8F);
        ring(level, position(), cfg.coercionRadius, scaled(cfg.coercionDamage), 1.4, 0.4,
                source(TensuraDamageTypes.SOUND_BLAST), true, Math.min(cfg.coercionMaxFear, phase()),
                cfg.coercionFearTicks);
    }

    /**
     * Same shape as coercion but stronger, with the fear cap one level higher.
     */
    private void haki(ServerLevel level, RimuruDemonLordConfig cfg) {
        sound(SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.5F);
        ring(level, position(), cfg.hakiRadius, scaled(cfg.hakiDamage), 2.0, 0.6,
                source(TensuraDamageTypes.DARKNESS_ELEMENTAL), true, Math.min(cfg.coercionMaxFear + 1, phase()),
                cfg.coercionFearTicks);
    }

    /**
     * Hits hostile entities within a horizontal radius, searching 4 blocks up and down. Damage
     * falls off linearly to 60% at the edge, so at half the radius it is 80%. Fear, as amplifier
     * fearLevel - 1, is applied only if the hit lands and fearLevel is positive.
     */
    private void ring(ServerLevel level, Vec3 at, double radius, double damage, double push, double lift,
            DamageSource source, boolean fear, int fearLevel, int fearTicks) {
        for (Entity e : level.getEntities(this,
                new AABB(at, at).inflate(radius, 4.0, radius), this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            double dx = target.getX() - at.x;
            double dz = target.getZ() - at.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            // Clearing invulnerability ticks lets this hit land even if the target was just
            // damaged by something else.
            target.invulnerableTime = 0;
            if (target.hurt(source, (float) (damage * (1.0 - 0.4 * Math.min(1.0, d / radius))))
                    && fear && fearLevel > 0) {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                        fearTicks, fearLevel - 1, false, true, true), this);
            }
            // A target standing exactly on the centre has no outward direction, so it is pushed
            // along the boss's flattened look vector.
            Vec3 away = d < 1.0E-3 ? getLookAngle().multiply(1.0, 0.0, 1.0) : new Vec3(dx / d, 0.0, dz / d);
            target.setDeltaMovement(target.getDeltaMovement().add(away.scale(push)).add(0.0, lift, 0.0));
            target.hurtMarked = true;
        }
    }

    /**
     * Pulls every hostile entity in the radius toward the boss's middle each tick. Every 20 ticks
     * of age it also bites those within the maw radius, and the damage source is built only on
     * those ticks.
     */
    private void darkness(ServerLevel level, RimuruDemonLordConfig cfg, int t) {
        Vec3 center = position().add(0.0, getBbHeight() * 0.5, 0.0);
        AABB box = getBoundingBox().inflate(cfg.darknessRadius, 6.0, cfg.darknessRadius);
        boolean bite = t % 20 == 0;
        DamageSource devour = bite ? source(TensuraDamageTypes.DEVOURED) : null;
        for (Entity e : level.getEntities(this, box, this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 to = center.subtract(target.position().add(0.0, target.getBbHeight() * 0.5, 0.0));
            double d = to.length();
            // Targets beyond the radius, or at the centre where the direction is undefined, are
            // skipped.
            if (d > cfg.darknessRadius || d < 1.0E-3) {
                continue;
            }
            // Airborne targets are pulled at 70% strength.
            double strength = cfg.darknessPull * (target.onGround() ? 1.0 : 0.7);
            target.setDeltaMovement(target.getDeltaMovement().add(to.normalize().scale(strength)));
            target.hurtMarked = true;
            if (bite && d <= cfg.darknessMawRadius + target.getBbWidth() * 0.5) {
                target.invulnerableTime = 0;
                target.hurt(devour, (float) scaled(cfg.darknessDamage));
            }
        }
    }

    /**
     * Spawns a limited-area hell flare 14 blocks above the point and shoots it straight down. The
     * lingering area lasts 80 ticks, and secondary damage is 10% of the main hit.
     */
    private void dropFlare(ServerLevel level, RimuruDemonLordConfig cfg, Vec3 at) {
        HellFlareProjectile flare = new HellFlareProjectile(level, this);
        flare.setPos(at.x, at.y + 14.0, at.z);
        ManasSkillInstance skill = skillInstance(ExtraSkills.BLACK_FLAME.get());
        if (skill != null) {
            flare.setSkill(skill);
        }
        flare.setDamage((float) scaled(cfg.hellFlareDamage));
        flare.setSecondaryDamage((float) (scaled(cfg.hellFlareDamage) * 0.1));
        flare.setLimited(true);
        flare.setAreaLife(80);
        flare.setAreaRadius((float) cfg.hellFlareRadius);
        flare.shoot(0.0, -1.0, 0.0, 1.5F, 0.0F);
        flare.updateRotation(flare.getDeltaMovement(), true, true);
        level.addFreshEntity(flare);
        swing(InteractionHand.MAIN_HAND, true);
        sound(TensuraSoundEvents.CAST_FIRE.get(), 1.0F, 0.7F);
    }

    /**
     * Every interval ticks, at least 2, queues one flare on the spiral until stormFlares are
     * queued. tickFalling() spawns them later, so they fall in sequence.
     */
    private void storm(ServerLevel level, RimuruDemonLordConfig cfg, int t) {
        int interval = Math.max(2, cfg.stormInterval);
        if (t % interval == 0 && stormShot < cfg.stormFlares) {
            int index = stormShot++;
            Vec3 at = mark().add(stormOffset(index));
            // Stores the spawn tick and the coordinates as raw long bits so the whole entry fits
            // in one long array without losing double precision.
            falling.add(new long[]{
                    level.getGameTime() + cfg.hellFlareWarning - FLARE_FALL,
                    Double.doubleToLongBits(at.x), Double.doubleToLongBits(at.y), Double.doubleToLongBits(at.z)
            });
            sound(TensuraSoundEvents.CAST_FIRE.get(), 0.8F, 0.6F + index * 0.05F);
        }
        LivingEntity target = getTarget();
        if (t < cfg.stormFlares * interval) {
            face(target);
        }
    }

    /**
     * Spawns and removes every entry whose tick has arrived. Later entries stay queued for a
     * following tick.
     */
    private void tickFalling(ServerLevel level, RimuruDemonLordConfig cfg) {
        if (falling.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        falling.removeIf(entry -> {
            if (now < entry[0]) {
                return false;
            }
            dropFlare(level, cfg, new Vec3(Double.longBitsToDouble(entry[1]),
                    Double.longBitsToDouble(entry[2]), Double.longBitsToDouble(entry[3])));
            return true;
        });
    }

    /**
     * Damages hostile entities whose middle lies within 2 blocks, plus half their width, of the
     * beam segment. The point is projected onto the beam and clamped to its length before the
     * distance is measured. Damage grows by overloadChargeDamage per held charge, and all charges
     * are spent.
     */
    private void overload(ServerLevel level, RimuruDemonLordConfig cfg) {
        Vec3 dir = aim();
        if (dir.lengthSqr() < 1.0E-4) {
            dir = getLookAngle();
        }
        dir = dir.normalize();
        Vec3 start = getEyePosition();
        Vec3 end = start.add(dir.scale(cfg.overloadRange));
        double damage = scaled(cfg.overloadDamage + cfg.overloadChargeDamage * charges());
        DamageSource beam = source(TensuraDamageTypes.DARKNESS_ELEMENTAL);
        AABB box = new AABB(start, end).inflate(2.0);
        for (Entity e : level.getEntities(this, box, this::hostileTo)) {
            LivingEntity target = (LivingEntity) e;
            Vec3 p = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            // Clamping keeps targets behind the boss or past the end measured against the nearest
            // endpoint instead of the infinite line.
            double along = Mth.clamp(p.subtract(start).dot(dir), 0.0, cfg.overloadRange);
            double off = p.distanceTo(start.add(dir.scale(along)));
            if (off > 2.0 + target.getBbWidth() * 0.5) {
                continue;
            }
            target.invulnerableTime = 0;
            target.hurt(beam, (float) damage);
            target.setDeltaMovement(target.getDeltaMovement().add(dir.scale(1.6)).add(0.0, 0.5, 0.0));
            target.hurtMarked = true;
        }
        entityData.set(CHARGES, 0);
        sound(SoundEvents.WARDEN_SONIC_BOOM, 3.5F, 0.5F);
        sound(SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 0.6F);
    }

    /**
     * After a 10-tick windup, one black flame ball is fired every 3 ticks per held charge. With 5
     * charges, shots go out at ages 12, 15, 18, 21 and 24, and the action ends at 25. A lost
     * target ends the barrage early.
     */
    private void barrage(ServerLevel level, RimuruDemonLordConfig cfg, int t, @Nullable LivingEntity target) {
        int held = charges();
        if (t < 10) {
            face(target);
            if (t == 2) {
                sound(SoundEvents.GENERIC_EAT, 2.0F, 1.6F);
            }
            return;
        }
        if (target == null || !target.isAlive()) {
            end(BARRAGE, 60);
            return;
        }
        if (held > 0 && t % 3 == 0) {
            entityData.set(CHARGES, held - 1);
            BlackFlameBallProjectile ball = new BlackFlameBallProjectile(level, this);
            ball.setPos(getEyePosition());
            ManasSkillInstance skill = skillInstance(ExtraSkills.BLACK_FLAME.get());
            if (skill != null) {
                ball.setSkill(skill);
            }
            ball.setDamage((float) scaled(cfg.chargeBarrageDamage));
            // Adds a small random spread, slightly narrower vertically than horizontally.
            Vec3 dir = target.getEyePosition().subtract(getEyePosition()).normalize()
                    .add((random.nextDouble() - 0.5) * 0.12, (random.nextDouble() - 0.5) * 0.08,
                            (random.nextDouble() - 0.5) * 0.12);
            ball.setNoGravity(true);
            ball.shoot(dir.x, dir.y, dir.z, 2.2F, 0.0F);
            ball.updateRotation(ball.getDeltaMovement(), true, true);
            level.addFreshEntity(ball);
            swing(InteractionHand.MAIN_HAND, true);
            sound(TensuraSoundEvents.CAST_FIRE.get(), 0.8F, 1.4F);
        }
        if (held <= 0) {
            end(BARRAGE, 60);
        }
    }

    /**
     * Starts a phase shift unless one toward this phase or a later one is already pending.
     * Invulnerability lasts until shiftTick() finishes.
     */
    private void beginShift(int to) {
        if (pendingPhase >= to) {
            return;
        }
        pendingPhase = to;
        setInvulnerable(true);
        begin(SHIFT);
    }

    /**
     * Announces the phase at age 0 and switches at SHIFT_AT. At that point it restores health,
     * blasts a ring, wipes learned analysis and every cooldown, and summons avatars only when
     * entering phase 2.
     */
    private void shiftTick(ServerLevel level, RimuruDemonLordConfig cfg, int t) {
        if (t == 0) {
            say(pendingPhase == 2 ? "trnightmare.rimuru.phase2"
                    : pendingPhase == 3 ? "trnightmare.rimuru.phase3" : "trnightmare.rimuru.phase4");
            sound(SoundEvents.WARDEN_EMERGE, 2.5F, 0.8F);
        }
        if (t == SHIFT_AT) {
            // Takes the larger of the next phase and the pending one, so a shift always advances
            // at least one phase.
            entityData.set(PHASE, Math.max(phase() + 1, pendingPhase));
            BossPhaseHeal.restore(this);
            ring(level, position(), cfg.ascendRadius, cfg.ascendDamage, 2.0, 0.5,
                    source(TensuraDamageTypes.DARKNESS_ELEMENTAL), true, 1, 60);
            sound(SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 0.9F);
            resistance.clear();
            lastHit.clear();
            recent.clear();
            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = 0;
            }
            if (phase() == 2) {
                summonAvatars(level, cfg);
            }
        }
        if (t >= SHIFT_TICKS) {
            setInvulnerable(false);
            // Syncing pendingPhase to the real phase lets the next shift be requested.
            pendingPhase = phase();
            end(NONE, 0);
        }
    }

    /**
     * Tops avatars up to a count that grows with extra players. With 2 base, 1 per extra player, 3
     * players, a cap of 5 and 1 alive, 4 are wanted and 3 are spawned. Each avatar tries 12 random
     * spots 3 to 7 blocks away and keeps the last one if none is clear.
     */
    private void summonAvatars(ServerLevel level, RimuruDemonLordConfig cfg) {
        int alive = level.getEntitiesOfClass(RimuruAvatarEntity.class,
                getBoundingBox().inflate(96.0), a -> a.isAlive() && getUUID().equals(a.owner())).size();
        int want = cfg.avatarCount + Math.max(0, playersInFight(level) - 1) * cfg.avatarPerPlayer;
        want = Math.min(want, cfg.avatarMax) - alive;
        for (int n = 0; n < want; n++) {
            RimuruAvatarEntity avatar = RimuruAvatarRegistration.RIMURU_AVATAR.get().create(level);
            if (avatar == null) {
                continue;
            }
            for (int attempt = 0; attempt < 12; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double dist = 3.0 + random.nextDouble() * 4.0;
                avatar.moveTo(getX() + Math.cos(angle) * dist, getY(), getZ() + Math.sin(angle) * dist,
                        random.nextFloat() * 360.0F, 0.0F);
                if (level.noCollision(avatar) && !level.containsAnyLiquid(avatar.getBoundingBox())) {
                    break;
                }
            }
            avatar.bind(this, cfg, getTarget());
            level.addFreshEntity(avatar);
        }
    }

    /**
     * Returns true when the projectile is consumed. Each eat adds one charge up to maxCharges;
     * once full, the boss starts DIGEST instead. Nothing is eaten during SHIFT or ERROR, or while
     * the eat cooldown runs.
     */
    public boolean eat(Projectile projectile) {
        if (level().isClientSide() || !isAlive()) {
            return false;
        }
        if (acting() && (action() == SHIFT || action() == ERROR)) {
            return false;
        }
        RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
        if (eatCooldown > 0) {
            return false;
        }
        eatCooldown = Math.max(1, cfg.eatCooldown);
        sound(SoundEvents.GENERIC_EAT, 1.5F, 0.8F + random.nextFloat() * 0.4F);
        if (charges() >= cfg.maxCharges) {
            if (action() != DIGEST) {
                begin(DIGEST);
            }
            return true;
        }
        entityData.set(CHARGES, charges() + 1);
        return true;
    }

    /**
     * Runs once per second. A category decays by analysisDecayPerSecond only after
     * analysisDecayDelay ticks without a hit, and is removed once it reaches zero.
     */
    private void tickAnalysis(ServerLevel level, RimuruDemonLordConfig cfg) {
        if (tickCount % 20 != 0 || resistance.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        double decay = cfg.analysisDecayPerSecond;
        resistance.entrySet().removeIf(e -> {
            Long hit = lastHit.get(e.getKey());
            if (hit != null && now - hit > cfg.analysisDecayDelay) {
                e.setValue(e.getValue() - decay);
            }
            return e.getValue() <= 0.0;
        });
    }

    /**
     * Plain substring match, so a part also matches longer words that contain it.
     */
    private static boolean has(String path, String... parts) {
        for (String part : parts) {
            if (path.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts a damage type into one analysis category from its key path and a few vanilla tags,
     * returning the first match. Order matters: a path containing "lightning" is counted as
     * lightning before the "light" check, and one containing "dark" is counted as dark before
     * "light". A type with no key falls through to the tag checks.
     */
    public static String category(DamageSource source) {
        String path = source.typeHolder().unwrapKey()
                .map(k -> k.location().getPath().toLowerCase(Locale.ROOT)).orElse("");
        if (has(path, "lightning", "thunder", "electric")) {
            return "lightning";
        }
        if (source.is(DamageTypeTags.IS_FIRE) || has(path, "fire", "flame", "burn", "heat", "lava")) {
            return "fire";
        }
        if (has(path, "ice", "frost", "cold", "chill", "freez")) {
            return "ice";
        }
        if (has(path, "water", "steam")) {
            return "water";
        }
        if (has(path, "wind", "tornado", "gale")) {
            return "wind";
        }
        if (has(path, "earth", "stone", "rock", "boulder")) {
            return "earth";
        }
        if (has(path, "dark", "shadow", "wither")) {
            return "dark";
        }
        if (has(path, "holy", "wicked")) {
            return "holy";
        }
        if (has(path, "light", "solar", "beam")) {
            return "light";
        }
        if (has(path, "gravity")) {
            return "gravity";
        }
        if (has(path, "space", "spatial", "dimension", "warp")) {
            return "space";
        }
        if (has(path, "poison", "corrosion", "acid", "infection")) {
            return "poison";
        }
        if (source.is(DamageTypeTags.IS_EXPLOSION) || has(path, "explosion", "explode")) {
            return "explosion";
        }
        if (has(path, "magic", "mind", "soul", "bullet_magic")) {
            return "magic";
        }
        if (source.is(DamageTypeTags.IS_PROJECTILE) || has(path, "arrow", "kunai", "bullet", "spear", "trident")) {
            return "projectile";
        }
        if (TensuraDamageHelper.isPhysicalAttack(source)
                || has(path, "player_attack", "mob_attack", "generic", "sting", "thorns", "cramming")) {
            return "physical";
        }
        return "other";
    }

    /**
     * Tensura sources with a barrier bypass level of 3 or more skip both the analysis and the
     * dodge.
     */
    private static boolean piercesAnalysis(DamageSource source) {
        return source instanceof TensuraDamageSource tensura && tensura.tensura$getBarrierBypassLevel() >= 3.0F;
    }

    /**
     * Multiplies the digestion factor by the analysis reduction. With resistance 0.4 and a
     * digestion factor of 2, the result is 1.2. The reduction is read before learn() raises it, so
     * the first hit of a category takes full effect. ERROR, piercing sources, the kill command and
     * void damage skip the analysis.
     */
    private double takenMultiplier(DamageSource source) {
        RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
        double multiplier = 1.0;
        if (action() == DIGEST) {
            multiplier *= cfg.digestionDamageTaken;
        }
        if (action() != ERROR && !piercesAnalysis(source) && !source.is(DamageTypes.GENERIC_KILL)
                && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            String category = category(source);
            multiplier *= (1.0 - resistance.getOrDefault(category, 0.0));
            learn(category, cfg);
        }
        return multiplier;
    }

    /**
     * Adds analysisGain to the category, capped at analysisMaxResistance, and records the hit. If
     * enough distinct categories land within the window while ERROR is off cooldown and no shift
     * or error is running, the boss begins an ERROR stun.
     */
    private void learn(String category, RimuruDemonLordConfig cfg) {
        long now = level().getGameTime();
        resistance.merge(category, cfg.analysisGain,
                (a, b) -> Math.min(cfg.analysisMaxResistance, a + b));
        lastHit.put(category, now);
        recent.put(category, now);
        // Drops categories older than the window, so only recent variety counts toward the stun.
        recent.values().removeIf(at -> now - at > cfg.calculationErrorWindow);
        if (recent.size() >= cfg.calculationErrorTypes && now >= errorReadyAt
                && action() != SHIFT && action() != ERROR) {
            errorReadyAt = now + cfg.calculationErrorCooldown;
            recent.clear();
            channelDamage = 0.0;
            say("trnightmare.rimuru.error");
            begin(ERROR);
        }
    }

    @Override
    protected void actuallyHurt(@NotNull DamageSource source, float amount) {
        // Scales the final amount by the analysis and digestion multiplier just before vanilla
        // applies it.
        super.actuallyHurt(source, (float) (amount * takenMultiplier(source)));
    }

    /**
     * A projectile the boss eats is removed and does no harm.
     * A dodge cancels the hit before any processing. Damage taken while channelling DARKNESS or
     * OVERLOAD accumulates at the incoming amount, before the analysis multiplier. DARKNESS breaks
     * here, while OVERLOAD checks its higher limit in perform().
     */
    @Override
    public boolean hurt(@NotNull DamageSource source, float amount) {
        // The eat check comes first, so an eaten projectile never reaches the dodge roll.
        if (source.getDirectEntity() instanceof Projectile projectile && eat(projectile)) {
            projectile.discard();
            return false;
        }
        if (!level().isClientSide() && isAlive() && tryDodge(source)) {
            return false;
        }
        // Only hits that super.hurt() accepted count toward the channel total.
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide() && isAlive() && (action() == DARKNESS || action() == OVERLOAD)) {
            channelDamage += amount;
            RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
            if (action() == DARKNESS && channelDamage >= getMaxHealth() * cfg.darknessBreakShare) {
                sound(SoundEvents.BEACON_DEACTIVATE, 3.0F, 0.7F);
                end(DARKNESS, cfg.darknessCooldown);
            }
        }
        return hurt;
    }

    /**
     * Dodges only direct physical hits from a living attacker. It never dodges while on cooldown,
     * during SHIFT, DIGEST or ERROR, or against sources that bypass invulnerability. The
     * attacker's dodge-negate chance is a percentage rolled first. On success the boss tries 8
     * random spots 3 to 6 blocks around the attacker, and the hit is cancelled even if every
     * teleport fails.
     */
    private boolean tryDodge(DamageSource source) {
        RimuruDemonLordConfig cfg = RimuruDemonLordConfig.get();
        if (dodgeCooldown > 0 || (acting() && (action() == SHIFT || action() == DIGEST || action() == ERROR))) {
            return false;
        }
        if (!(source.getDirectEntity() instanceof LivingEntity attacker)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.isCreativePlayer()) {
            return false;
        }
        if (!TensuraDamageHelper.isPhysicalAttack(source) || piercesAnalysis(source)) {
            return false;
        }
        AttributeInstance negate = attacker.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (negate != null && attacker.getRandom().nextFloat() * 100.0F < negate.getValue()) {
            return false;
        }
        if (getRandom().nextDouble() >= cfg.dodgeChance) {
            return false;
        }
        dodgeCooldown = cfg.dodgeCooldown;
        for (int i = 0; i < 8; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = 3.0 + random.nextDouble() * 3.0;
            if (randomTeleport(attacker.getX() + Math.cos(angle) * dist, attacker.getY(),
                    attacker.getZ() + Math.sin(angle) * dist, true)) {
                sound(SoundEvents.PLAYER_TELEPORT, 1.5F, 1.0F);
                break;
            }
        }
        // Keeps the attacker as the last hurter and grants 20 invulnerable ticks after the dodge.
        setLastHurtByMob(attacker);
        invulnerableTime = 20;
        return true;
    }

    /**
     * Before phase 4, a death leaves 1 health and starts a shift instead. The kill command and
     * void damage still kill outright.
     */
    @Override
    public void die(@NotNull DamageSource source) {
        if (!level().isClientSide() && phase() < 4 && !source.is(DamageTypes.GENERIC_KILL)
                && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            setHealth(1.0F);
            beginShift(phase() + 1);
            return;
        }
        super.die(source);
    }

    @Override
    public void addAdditionalSaveData(@NotNull CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Phase and charges are saved. Cooldowns and the current action are not.
        tag.putInt("RimuruPhase", phase());
        tag.putInt("RimuruCharges", charges());
        if (action() == SHIFT) {
            // The shift is not saved, so the invulnerability it grants is not saved either.
            tag.putBoolean("Invulnerable", false);
        }
    }

    @Override
    public void readAdditionalSaveData(@NotNull CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing or out-of-range phase falls back to 1 or is clamped to 1..4. pendingPhase is
        // matched to it so a later shift can still start.
        int phase = tag.contains("RimuruPhase") ? Mth.clamp(tag.getInt("RimuruPhase"), 1, STAGES.size()) : 1;
        entityData.set(PHASE, phase);
        pendingPhase = phase;
        entityData.set(CHARGES, Math.max(0, tag.getInt("RimuruCharges")));
    }

    /**
     * When the boss is destroyed, not just unloaded, it discards every avatar within 128 blocks
     * whose owner UUID is this boss's.
     */
    @Override
    public void remove(@NotNull RemovalReason reason) {
        if (!level().isClientSide() && reason.shouldDestroy() && level() instanceof ServerLevel server) {
            for (RimuruAvatarEntity avatar : server.getEntitiesOfClass(RimuruAvatarEntity.class,
                    getBoundingBox().inflate(128.0), a -> getUUID().equals(a.owner()))) {
                avatar.discard();
            }
        }
        super.remove(reason);
    }
}
