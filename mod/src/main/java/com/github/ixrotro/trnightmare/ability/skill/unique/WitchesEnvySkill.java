/*
 * Implements a unique skill with three modes, a curse that counts stacks and a death-cancelling
 * return to the bed respawn point. Pressing the key in mode 0 consumes the curse on a targeted
 * entity as damage. Holding it in mode 2 pulses spiritual damage around the user and the user once
 * per 20 held ticks, and releasing or interrupting the hold starts a cooldown. onDeath revives a
 * ServerPlayer whose bed respawn resolves, moves them there and caps their resources at a
 * snapshot. The snapshot, death-learning stacks and the ramble flag all live in the skill
 * instance's CompoundTag, while curse stacks live in the WITCHES_CURSE effect amplifier on the
 * cursed entity.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmCombatHooks;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.NightmareSounds;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.NotNull;

/**
 * Witches Envy - a unique skill with three modes (Witches Wrath, Envious Life, Deadly Ramble),
 * Return-by-Death and death-learning stacks.
 */
public class WitchesEnvySkill extends Skill {

    // ========================================================================================
    // Config accessor
    // ========================================================================================

    private static final NightmareUniqueSkillConfig.WitchesEnvy FALLBACK =
            new NightmareUniqueSkillConfig.WitchesEnvy();

    /**
     * Reads the tuning block on every call, so config changes apply without restarting; when the
     * config or its witchesEnvy section is absent the default-constructed FALLBACK values are used
     * instead.
     */
    private static NightmareUniqueSkillConfig.WitchesEnvy cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root == null || root.witchesEnvy == null) ? FALLBACK : root.witchesEnvy;
    }

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/witches_envy.png");

    // ========================================================================================
    // Attribute modifier ids
    // ========================================================================================

    private static final ResourceLocation DEATH_LEARNING =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_envy_death_learning");
    private static final ResourceLocation DEATH_MASTERY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_envy_death_mastery");

    // ========================================================================================
    // CompoundTag keys
    // ========================================================================================

    private static final String TAG_SAVE_READY   = "ReturnSaveReady";
    /**
     * Resource snapshot keys: writeSavepoint overwrites them, ensureResourceSavepoint fills them
     * only when SaveEP is missing, and restoreSavedResources and applyReturnByDeathPenalty read
     * them.
     */
    private static final String TAG_SAVE_EP      = "SaveEP";
    private static final String TAG_SAVE_MP      = "SaveMP";
    private static final String TAG_SAVE_AP      = "SaveAP";
    private static final String TAG_SAVE_SHP     = "SaveSHP";
    private static final String TAG_SAVE_MAX_MP  = "SaveMaxMP";
    private static final String TAG_SAVE_MAX_AP  = "SaveMaxAP";
    private static final String TAG_SAVE_X       = "SaveX";
    private static final String TAG_SAVE_Y       = "SaveY";
    private static final String TAG_SAVE_Z       = "SaveZ";
    private static final String TAG_SAVE_DIM     = "SaveDim";
    /**
     * Number of death-learning stacks; it is applied as a flat bonus to both learning and mastery
     * gain while the skill is toggled on.
     */
    private static final String TAG_DEATH_BONUS  = "DeathLearningStacks";
    private static final String TAG_LAST_DEATH_BONUS = "LastDeathBonusTime";
    /**
     * True only while mode 2 is held in a hotbar slot; onDeath reads it to double the EP penalty
     * and to apply the ramble cooldown.
     */
    private static final String TAG_RAMBLE_ACTIVE = "DeadlyRambleActive";
    /**
     * Read from the dying entity's persistent data, not from this instance's tag; it holds a game
     * time until which fire damage counts as burning from that source.
     */
    private static final String TAG_CAMAEL_FIRE_UNTIL = "tk_camael_fire_until";

    // ========================================================================================
    // Mode indices
    // ========================================================================================

    private static final int WITCHES_WRATH_MODE   = 0;
    /**
     * Public, so other code can check for this mode index; this class itself only attaches a name
     * to it.
     */
    public static final int ENVIOUS_LIFE_MODE    = 1;
    private static final int DEADLY_RAMBLE_MODE   = 2;

    // ========================================================================================
    // Deadly Ramble and curse tuning
    // ========================================================================================

    /** Flat spiritual damage applied by Deadly Ramble per second (before resistance). */
    private static final float RAMBLE_FLAT_SHP = 10.0f;
    /**
     * A target whose max EP is at least four times the attacker's takes half Deadly Ramble damage,
     * e.g. attacker 1000 EP, target 4000 EP gives scale 0.5.
     */
    private static final double RAMBLE_EP_RESIST_RATIO = 4.0;
    /**
     * Passed as seconds to setCooldownForInstance after any end of a Deadly Ramble hold.
     */
    private static final int RAMBLE_RELEASE_COOLDOWN_SEC = 10;
    /**
     * Curse duration in ticks, reset whenever stacks are added; 360000 ticks is 18000 seconds at
     * 20 ticks per second.
     */
    private static final int CURSE_DURATION_TICKS = 360000;

    /** Sin Factor skill ids: Witch's Envy and the other witch skills. */
    private static final List<ResourceLocation> SIN_FACTOR_IDS = List.of(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_envy"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_greed"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_sloth"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_pride"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_lust"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_wrath"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witches_gluttony"),
            UniqueSkills.WITCHES_ENVY.getId()
    );

    /**
     * One line is chosen at random and sent to a ServerPlayer on each Deadly Ramble pulse.
     */
    private static final String[] RAMBLE_LINES = {
            "I have a unique skill that lets me return by death",
            "A freaky witch makes me go backwards by unlife",
            "Some french guy commisioned this skill to repeatturn from the lack of life"
    };

    /**
     * Exact path matches under the dateaslime namespace, checked against ability ids and held item
     * ids.
     */
    private static final Set<String> DATE_A_SLIME_ANGEL_SKILLS = Set.of(
            "zaphkiel", "metatron", "michael", "camael");
    /**
     * Matched against dateaslime entity type paths by substring, so any path containing one of
     * these words counts.
     */
    private static final Set<String> DATE_A_SLIME_ANGEL_ENTITIES = Set.of(
            "zaphkiel", "metatron", "michael", "camael", "megiddo");

    // ========================================================================================
    // Constructor
    // ========================================================================================

    public WitchesEnvySkill() {
        // Registers the skill as UNIQUE, which canEnviousPlunder also uses to keep unique skills
        // out of plunder.
        super(SkillType.UNIQUE);
    }

    // ========================================================================================
    // Basic identity
    // ========================================================================================

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() { return SKILL_ICON; }

    /**
     * EP cost of acquiring the skill, read from config each time.
     */
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    public double learningCost() {
        return cfg().learningCost;
    }

    /**
     * Mastery cap comes from config, so isMastered thresholds follow whatever value is loaded.
     */
    @Override
    public int getMaxMastery() { return cfg().maxMastery; }

    // ========================================================================================
    // Modes
    // ========================================================================================

    @Override
    public boolean canBeToggled(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // Toggling is always allowed; the toggle only controls the death-learning attribute
        // bonuses.
        return true;
    }

    /**
     * Must stay 3 to match the wrap-around in nextMode and the three cases in getModeName.
     */
    @Override
    public int getModes(@NotNull ManasSkillInstance instance) { return 3; }

    @Override
    public int nextMode(@NotNull LivingEntity entity, @NotNull ManasSkillInstance instance,
                        int mode, boolean reverse) {
        if (reverse) {
            // Modes cycle 0 to 2; reverse from 0 wraps to 2, and forward from 2 wraps to 0.
            return mode == 0 ? 2 : mode - 1;
        }
        return mode == 2 ? 0 : mode + 1;
    }

    @Override
    @NotNull
    public Component getModeName(@NotNull ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case WITCHES_WRATH_MODE   -> Component.translatable("trnightmare.skill.mode.witches_envy.wrath");
            case ENVIOUS_LIFE_MODE    -> Component.translatable("trnightmare.skill.mode.witches_envy.envious_life");
            case DEADLY_RAMBLE_MODE   -> Component.translatable("trnightmare.skill.mode.witches_envy.deadly_ramble");
            // Unknown indices get an empty name instead of throwing.
            default                   -> Component.empty();
        };
    }

    // ========================================================================================
    // Toggle: death-learning attribute bonuses
    // ========================================================================================

    @Override
    public void onToggleOn(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // Re-applies the current stack count, so the bonus comes back after a toggle cycle without
        // losing stacks.
        applyDeathLearningBonuses(instance, entity);
    }

    @Override
    public void onToggleOff(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // Removes only the modifiers with this skill's ids; the stored stack count in the tag is
        // kept.
        removeDeathLearningBonuses(entity);
    }

    // ========================================================================================
    // Key press / hold / release
    // ========================================================================================

    @Override
    public void onPressed(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, int keyNum, int mode) {
        // Server side only; only mode 0 acts on a press, modes 1 and 2 do nothing here.
        if (entity.level().isClientSide) return;
        if (mode == 0) {
            if (!isInSlot(entity, instance)) return;
            useWitchsWrath(instance, entity);
            return;
        }
    }

    @Override
    public boolean onHeld(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, int ticks, int mode) {
        if (entity.level().isClientSide) return false;
        if (mode != DEADLY_RAMBLE_MODE) return false;
        // The cooldown set on release blocks a new hold, so each ramble session is followed by at
        // least 10 seconds of pause.
        if (instance.onCoolDown(mode)) return false;
        // Moving the skill out of its slot mid-hold clears the flag so a later death is not
        // treated as a ramble death.
        if (!isInSlot(entity, instance)) {
            instance.getOrCreateTag().putBoolean(TAG_RAMBLE_ACTIVE, false);
            return false;
        }
        instance.getOrCreateTag().putBoolean(TAG_RAMBLE_ACTIVE, true);
        // Damage pulses on ticks 0, 20, 40 and so on; the ticks in between only keep the flag set
        // and the hold alive.
        if (ticks % 20 != 0) return true;
        tickDeadlyRamble(instance, entity);
        return true;
    }

    @Override
    public void onRelease(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity,
                          int ticks, int keyNum, int mode) {
        // Ending the hold in mode 2 clears the flag, starts the cooldown and marks the instance
        // for sync.
        if (mode == DEADLY_RAMBLE_MODE) {
            instance.getOrCreateTag().putBoolean(TAG_RAMBLE_ACTIVE, false);
            applyRambleCooldown(instance);
            instance.markDirty();
        }
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(@NotNull ManasSkillInstance instance,
                                                       @NotNull LivingEntity entity, int keyNum, int mode) {
        // Does the same cleanup as onRelease when the hold is interrupted, and returns true for
        // every mode.
        if (mode == DEADLY_RAMBLE_MODE) {
            instance.getOrCreateTag().putBoolean(TAG_RAMBLE_ACTIVE, false);
            applyRambleCooldown(instance);
            instance.markDirty();
        }
        return true;
    }

    // ========================================================================================
    // Mode: Witches Wrath
    // ========================================================================================

    private void useWitchsWrath(ManasSkillInstance instance, LivingEntity entity) {
        // Picks the entity the user is looking at within the configured wrath range; with no
        // target, nothing happens and no mastery is gained.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, cfg().wrathRange, false, false);
        if (target == null) return;

        MobEffectInstance curse = target.getEffect(NightmareMobEffects.WITCHES_CURSE);
        // Only cursed targets can be hit; without the curse the press does nothing.
        if (curse == null) return;

        // Example: amplifier 2 means 3 stacks, and with a per-stack damage of 5 the total is 15.
        int stacks = curse.getAmplifier() + 1; // amplifier is 0-based
        // The curse is removed before damage, so all its stacks are used up by this single press.
        target.removeEffect(NightmareMobEffects.WITCHES_CURSE);

        float perStack = instance.isMastered(entity) ? cfg().wrathDamageMastered : cfg().wrathDamage;
        float total = perStack * stacks;
        DamageSource corrosion = LegacyTensuraDamageSources.corrosion(entity);
        // The same total is dealt twice, once as ordinary corrosion damage and once straight to
        // spiritual health.
        target.hurt(corrosion, total);
        TensuraDamageHelper.directSpiritualHurt(target, entity, total);
        // One mastery point per detonation, whatever the number of stacks.
        instance.addMasteryPoint(entity);
    }

    // ========================================================================================
    // Mode: Deadly Ramble
    // ========================================================================================

    private void tickDeadlyRamble(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) {
            String line = RAMBLE_LINES[ThreadLocalRandom.current().nextInt(RAMBLE_LINES.length)];
            sp.sendSystemMessage(Component.literal(line).withStyle(ChatFormatting.DARK_GREEN));
        }
        // 40 ticks of Darkness outlasts the 20-tick gap to the next pulse, so it stays on for as
        // long as the hold lasts.
        entity.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, false));

        double radius = cfg().rambleRadius;
        AABB box = entity.getBoundingBox().inflate(radius);
        float othersFrac = (float) cfg().rambleOthersShpFraction;
        float selfFrac = (float) cfg().rambleSelfShpFraction;
        // The active mode is looked up once per pulse and passed into every damage source built in
        // the loop.
        int mode = SkillInstanceCompat.getActiveMode(entity, instance);
        // The box reaches radius blocks beyond the user's hitbox on each side; the user is
        // excluded here and damaged once below with the self fraction.
        for (LivingEntity target : entity.level().getEntitiesOfClass(
                LivingEntity.class, box, e -> e.isAlive() && !e.isDeadOrDying() && e != entity)) {
            applyRambleSpiritualDamage(instance, entity, target, mode, othersFrac);
        }

        applyRambleSpiritualDamage(instance, entity, entity, mode, selfFrac);
    }

    private void applyRambleSpiritualDamage(ManasSkillInstance instance, LivingEntity attacker,
                                            LivingEntity target, int mode, float maxShpFraction) {
        // Entities tagged as immune to spiritual damage are skipped before any EP comparison.
        if (target.getType().is(TensuraEntityTags.NO_SPIRITUAL_DAMAGE)) {
            return;
        }

        double attackerEP = EnergyHelper.getMaxEP(attacker);
        double targetEP = EnergyHelper.getMaxEP(target);
        float scale = targetEP >= attackerEP * RAMBLE_EP_RESIST_RATIO ? 0.5f : 1.0f;
        float maxShp = (float) target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Flat 10 plus a share of the target's max spiritual health, then scaled; e.g. max 200 and
        // fraction 0.05 gives (10 + 10) × 1.0 = 20, or 10 at half scale.
        float amount = (RAMBLE_FLAT_SHP + maxShp * maxShpFraction) * scale;
        // Only a negative fraction large enough to cancel the flat 10 can reach zero, in which
        // case no hit is made.
        if (amount <= 0.0f) {
            return;
        }

        DamageSource src = createSource(instance, attacker, TensuraDamageTypes.SOUL_CONSUMED, mode);
        TensuraDamageHelper.directSpiritualHurt(target, attacker, src, amount, 0f);
    }

    // ========================================================================================
    // Curse on hit and Envious Life plunder hook
    // ========================================================================================

    @Override
    public boolean onBeingDamaged(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity,
                                  @NotNull DamageSource source, float amount) {
        // The on-hit curse needs the skill in a slot and mastered; on every path the method
        // returns true and only adds stacks as a side effect.
        if (!isInSlot(entity, instance) || !instance.isMastered(entity)) return true;

        // Only a living, non-self source entity can be cursed; environmental damage and
        // self-damage are ignored.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity le ? le : null;
        if (attacker == null || attacker == entity) return true;

        // nextFloat is in [0, 1), so a chance of 0.25 curses on about a quarter of hits, 0 never
        // does and 1 always does.
        if (entity.getRandom().nextFloat() < cfg().curseOnHitChance) {
            addCurseStack(entity, attacker, 1, instance.isMastered(entity));
        }
        return true;
    }

    /**
     * For each learned skill of the victim that passes canEnviousPlunder, the killer may learn it,
     * and each successful learn adds one mastery point to this instance.
     */
    public void plunderFromVictim(ManasSkillInstance instance, Player killer, LivingEntity victim) {
        // A victim tagged against plunder yields nothing at all.
        if (victim.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return;

        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(victim).getLearnedSkills()) {
            if (!canEnviousPlunder(skill)) continue;

            // Skills the killer already has are skipped, so duplicates never replace an existing
            // instance.
            if (SkillAPI.getSkillsFrom(killer).getSkill(skill.getSkill()).isPresent()) continue;

            Changeable<ManasSkill> skillChange = Changeable.of(skill.getSkill());
            // Listeners on the plunder event may veto the transfer or swap the skill through
            // skillChange.
            if (TensuraSkillEvents.SKILL_PLUNDER
                    .invoker()
                    .plunder(victim, killer, false, skillChange)
                    .isFalse()) continue;

            // The killer receives a copy of the victim's instance, or a new instance of the skill a
            // listener changed it to. Mastery is gained once per skill actually learned.
            ManasSkill changed = skillChange.get();
            boolean learned = SkillHelper.learnSkill(killer,
                    changed == skill.getSkill() ? skill.copy() : changed.createDefaultInstance());
            // A failed learn gives no mastery point.
            if (!learned) continue;
            instance.addMasteryPoint(killer);
        }
    }

    /**
     * Rule order matters: hard exclusions come first, then the Sin Factor list and resist skills
     * pass even if unique, and only then is the skill type checked.
     */
    private boolean canEnviousPlunder(ManasSkillInstance skill) {
        // Temporary skills and ones with negative mastery are never taken.
        if (skill.isTemporarySkill() || skill.getMastery() < 0) return false;
        if (skill.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        if (skill.is(TensuraSkillTags.BATTLEWILL)) return false;
        // Witch's Envy itself is excluded here, before the Sin Factor check that would otherwise
        // allow it.
        if (skill.getSkill().equals(UniqueSkills.WITCHES_ENVY.get())) return false;
        if (SIN_FACTOR_IDS.contains(skill.getSkillId())) return true;
        if (skill.getSkill() instanceof ResistSkill) return true;
        if (!(skill.getSkill() instanceof Skill sk)) return false;
        SkillType type = sk.getType();
        // Of the remaining Skill types only COMMON and EXTRA can be plundered; any skill that is
        // not a Skill subclass is rejected.
        if (type == SkillType.UNIQUE || type == SkillType.ULTIMATE) return false;
        return type == SkillType.COMMON || type == SkillType.EXTRA;
    }

    // ========================================================================================
    // Return by Death
    // ========================================================================================

    @Override
    public boolean onDeath(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity,
                           @NotNull DamageSource source) {
        // Only server players can return by death; all other entities die normally with a true
        // result.
        if (!(entity instanceof ServerPlayer sp)) return true;

        // Return by death is skipped for a Harpe execution, angel damage, Camael fire or an entity
        // that is still alive.
        if (NoblePhantasmCombatHooks.isHarpeExecution(source)) return true;
        if (shouldBypassReturnByDeath(entity, source)) return true;
        if (entity.isAlive()) return true;

        CompoundTag tag = instance.getOrCreateTag();

        LivingEntity cursedKiller = source.getEntity() instanceof LivingEntity l ? l : null;
        // The killer is cursed even when no savepoint exists, as long as the skill is in a slot
        // and the killer is another living entity.
        if (cursedKiller != null && cursedKiller != entity && isInSlot(entity, instance)) {
            addCurseStacksForKill(entity, cursedKiller, instance.isMastered(entity));
        }

        // Death-learning stacks only grow while the skill is toggled on; tryIncrementDeathLearning
        // also applies its own cooldown and cap.
        if (instance.isToggled()) {
            tryIncrementDeathLearning(instance, sp);
        }

        // Refreshes the respawn coordinates first; if the bed respawn never resolved, no savepoint
        // is ready and the player dies normally with the ramble flag cleared.
        refreshRespawnSavepoint(sp, tag);
        if (!tag.getBoolean(TAG_SAVE_READY)) {
            tag.putBoolean(TAG_RAMBLE_ACTIVE, false);
            return true;
        }
        // Read before the flag is cleared below, because the penalty and the cooldown both depend
        // on it.
        boolean fromRamble = tag.getBoolean(TAG_RAMBLE_ACTIVE);
        // Takes a resource snapshot now if none was written earlier, so the penalty and restore
        // always have values to compare against.
        ensureResourceSavepoint(sp, tag);

        // Revives at a quarter of max health with a floor of 1; e.g. max 20 gives 5.
        sp.setHealth(Math.max(1f, sp.getMaxHealth() * 0.25f));
        healReturnShp(sp);
        // 80 ticks of damage immunity covers the move to the savepoint.
        sp.invulnerableTime = 80;

        // The penalty runs while the ramble flag is still set, so a ramble death doubles the EP
        // loss.
        applyReturnByDeathPenalty(sp, tag);
        // The teleport and resource restore are handed to the server's executor instead of being
        // called directly here.
        sp.serverLevel().getServer().execute(() -> restoreSavepoint(sp, tag));
        sp.removeAllEffects();
        playReturnByDeathSound(sp);

        sp.displayClientMessage(Component.translatable("trnightmare.skill.witches_envy.return_by_death")
                .withStyle(ChatFormatting.DARK_PURPLE), false);

        // Cleared only after the penalty has read it; the cooldown is reapplied because the hold
        // ended through death.
        tag.putBoolean(TAG_RAMBLE_ACTIVE, false);
        if (fromRamble) {
            applyRambleCooldown(instance);
        }
        instance.markDirty();
        // False is returned only on this revival path; every other path returns true.
        return false;
    }

    /**
     * Takes a full resource snapshot, but only when a bed respawn is available; otherwise the old
     * snapshot values stay in place.
     */
    public static void writeSavepoint(ServerPlayer sp, CompoundTag tag) {
        refreshRespawnSavepoint(sp, tag);
        if (!tag.getBoolean(TAG_SAVE_READY)) return;
        tag.putDouble(TAG_SAVE_EP,     TensuraEPCapability.getEP(sp));
        tag.putDouble(TAG_SAVE_MP,     TensuraPlayerCapability.getMagicule(sp));
        tag.putDouble(TAG_SAVE_AP,     TensuraPlayerCapability.getAura(sp));
        tag.putDouble(TAG_SAVE_SHP,    TensuraEPCapability.getSpiritualHealth(sp));
        tag.putDouble(TAG_SAVE_MAX_MP, sp.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        tag.putDouble(TAG_SAVE_MAX_AP, sp.getAttributeValue(TensuraAttributes.MAX_AURA));
    }

    /**
     * Fills in the snapshot only when no EP value is stored yet, leaving an existing snapshot
     * untouched.
     */
    private static void ensureResourceSavepoint(ServerPlayer sp, CompoundTag tag) {
        if (tag.contains(TAG_SAVE_EP)) return;
        tag.putDouble(TAG_SAVE_EP,     TensuraEPCapability.getEP(sp));
        tag.putDouble(TAG_SAVE_MP,     TensuraPlayerCapability.getMagicule(sp));
        tag.putDouble(TAG_SAVE_AP,     TensuraPlayerCapability.getAura(sp));
        tag.putDouble(TAG_SAVE_SHP,    TensuraEPCapability.getSpiritualHealth(sp));
        tag.putDouble(TAG_SAVE_MAX_MP, sp.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        tag.putDouble(TAG_SAVE_MAX_AP, sp.getAttributeValue(TensuraAttributes.MAX_AURA));
    }

    /**
     * Only ever sets the ready flag to true and overwrites coordinates; when the respawn cannot be
     * resolved it leaves the previous values as they are.
     */
    private static void refreshRespawnSavepoint(ServerPlayer sp, CompoundTag tag) {
        if (sp.getRespawnPosition() == null) return;
        Optional<DimensionTransition> spawn = resolveBedRespawn(sp);
        // A transition flagged missingRespawnBlock means the set spawn block could not be used, so
        // it is not stored.
        if (spawn.isEmpty() || spawn.get().missingRespawnBlock()) return;

        Vec3 pos = spawn.get().pos();
        tag.putBoolean(TAG_SAVE_READY, true);
        tag.putDouble(TAG_SAVE_X, pos.x);
        tag.putDouble(TAG_SAVE_Y, pos.y);
        tag.putDouble(TAG_SAVE_Z, pos.z);
        // The dimension is stored as a resource location string and parsed back in
        // restoreSavepoint.
        tag.putString(TAG_SAVE_DIM, spawn.get().newLevel().dimension().location().toString());
    }

    private static Optional<DimensionTransition> resolveBedRespawn(ServerPlayer sp) {
        if (sp.getRespawnPosition() == null) return Optional.empty();
        // Resolves the respawn the way vanilla respawn does, with no action after the transition.
        return Optional.of(sp.findRespawnPositionAndUseSpawnBlock(true, DimensionTransition.DO_NOTHING));
    }

    /**
     * Prefers a bed respawn that still resolves at restore time; otherwise it falls back to the
     * stored coordinates and dimension, and either way the resources are capped afterwards.
     */
    private void restoreSavepoint(Player player, CompoundTag tag) {
        if (player instanceof ServerPlayer sp) {
            Optional<DimensionTransition> bedSpawn = resolveBedRespawn(sp);
            if (bedSpawn.isPresent() && !bedSpawn.get().missingRespawnBlock()) {
                Vec3 pos = bedSpawn.get().pos();
                LegacySkillHelper.moveAcrossDimensionTo(
                        sp, pos.x, pos.y, pos.z,
                        bedSpawn.get().yRot(), bedSpawn.get().xRot(), bedSpawn.get().newLevel());
                restoreSavedResources(player, tag);
                return;
            }
        }

        // The stored doubles are floored to a block position, so the fallback teleport lands on
        // block coordinates.
        BlockPos pos = BlockPos.containing(
                tag.getDouble(TAG_SAVE_X), tag.getDouble(TAG_SAVE_Y), tag.getDouble(TAG_SAVE_Z));
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString(TAG_SAVE_DIM)));
        // Crossing dimensions needs the target level; if it is not loaded the player stays where
        // they are, but resources are still restored.
        if (!player.level().dimension().equals(dim)) {
            ServerLevel level = player.getServer().getLevel(dim);
            if (level != null) {
                // The fallback passes a fixed yaw and pitch of 1 because no rotation is stored.
                LegacySkillHelper.moveAcrossDimensionTo(player, pos.getX(), pos.getY(), pos.getZ(), 1f, 1f, level);
            }
        } else {
            player.teleportTo(pos.getX(), pos.getY(), pos.getZ());
        }
        restoreSavedResources(player, tag);
    }

    /**
     * Every value is capped at its snapshot and never raised; e.g. current MP 800 with saved 500
     * becomes 500, while current 300 stays 300.
     */
    private static void restoreSavedResources(Player player, CompoundTag tag) {
        double mp  = tag.getDouble(TAG_SAVE_MP);
        double ap  = tag.getDouble(TAG_SAVE_AP);
        double shp = tag.getDouble(TAG_SAVE_SHP);
        TensuraPlayerCapability.setMagicule(player, Math.min(TensuraPlayerCapability.getMagicule(player), mp));
        TensuraPlayerCapability.setAura(player, Math.min(TensuraPlayerCapability.getAura(player), ap));
        TensuraEPCapability.setSpiritualHealth(player, Math.min(TensuraEPCapability.getSpiritualHealth(player), shp));
        AttributeInstance maxMp = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance maxAp = player.getAttribute(TensuraAttributes.MAX_AURA);
        // Max values are capped on the base value only, so modifiers on these attributes are left
        // alone.
        if (maxMp != null) maxMp.setBaseValue(Math.min(maxMp.getBaseValue(), tag.getDouble(TAG_SAVE_MAX_MP)));
        if (maxAp != null) maxAp.setBaseValue(Math.min(maxAp.getBaseValue(), tag.getDouble(TAG_SAVE_MAX_AP)));
    }

    /**
     * The loss is the larger of the EP gained since the snapshot and the gamerule percentage,
     * doubled during ramble, and the result never goes below the saved EP.
     */
    private void applyReturnByDeathPenalty(Player player, CompoundTag tag) {
        double savedEP = tag.getDouble(TAG_SAVE_EP);
        double deathEP = TensuraEPCapability.getEP(player);
        double epLoss = Math.max(0, deathEP - savedEP);
        // The gamerule is an integer percentage; e.g. 10 becomes 0.1.
        float deathPenalty = player.level().getGameRules().getInt(TensuraGameRules.EP_DEATH_PENALTY) / 100f;
        double ruleLoss = deathEP * deathPenalty;
        double totalLoss = Math.max(epLoss, ruleLoss);
        // Example: saved 1000, death 1500 and rule 10% give max(500, 150) = 500, or 1000 during
        // ramble, so EP = max(1000, 500) = 1000.
        if (tag.getBoolean(TAG_RAMBLE_ACTIVE)) {
            totalLoss *= 2.0;
        }
        TensuraEPCapability.setLivingEP(player, Math.max(savedEP, deathEP - totalLoss));
    }

    private void playReturnByDeathSound(ServerPlayer sp) {
        // playNotifySound is sent only to this player's client.
        sp.playNotifySound(NightmareSounds.RETURN_BY_DEATH.get(), SoundSource.PLAYERS, 1f, 1f);
    }

    /**
     * A death grants a stack only if the configured number of game ticks has passed since the last
     * grant and the stack cap has not been reached.
     */
    private void tryIncrementDeathLearning(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        // A missing key reads as 0, so the first grant needs game time of at least the cooldown;
        // e.g. cooldown 6000 at game time 4000 grants nothing.
        long lastBonus = tag.getLong(TAG_LAST_DEATH_BONUS);
        if (now - lastBonus < cfg().learningByDeathCooldownTicks) return;

        int stacks = tag.getInt(TAG_DEATH_BONUS);
        if (stacks >= cfg().learningByDeathMaxStacks) return;

        tag.putInt(TAG_DEATH_BONUS, stacks + 1);
        tag.putLong(TAG_LAST_DEATH_BONUS, now);
        applyDeathLearningBonuses(instance, player);
        instance.markDirty();
    }

    /**
     * Uses fixed modifier ids with addOrReplace, so repeated calls replace the old bonus instead
     * of adding to it; 2 stacks give +2 to both learning and mastery gain.
     */
    private void applyDeathLearningBonuses(ManasSkillInstance instance, LivingEntity entity) {
        // Does nothing while the skill is toggled off, so deaths outside the toggle never put a
        // bonus on the player.
        if (!instance.isToggled()) return;
        int stacks = instance.getOrCreateTag().getInt(TAG_DEATH_BONUS);
        Holder<Attribute> atr = TensuraAttributes.ABILITY_LEARNING_GAIN;
        Holder<Attribute> atr2 = TensuraAttributes.ABILITY_MASTERY_GAIN;
        AttributeInstance learning = entity.getAttribute(atr);
        AttributeInstance mastery = entity.getAttribute(atr2);
        if (learning != null) {
            learning.addOrReplacePermanentModifier(new AttributeModifier(
                    DEATH_LEARNING, stacks, AttributeModifier.Operation.ADD_VALUE));
        }
        if (mastery != null) {
            mastery.addOrReplacePermanentModifier(new AttributeModifier(
                    DEATH_MASTERY, stacks, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Removes the modifiers without checking the toggle, so it is always safe to call from
     * onToggleOff.
     */
    private void removeDeathLearningBonuses(LivingEntity entity) {
        Holder<Attribute> atr = TensuraAttributes.ABILITY_LEARNING_GAIN;
        Holder<Attribute> atr2 = TensuraAttributes.ABILITY_MASTERY_GAIN;
        AttributeInstance learning = entity.getAttribute(atr);
        AttributeInstance mastery = entity.getAttribute(atr2);
        if (learning != null) learning.removeModifier(DEATH_LEARNING);
        if (mastery != null) mastery.removeModifier(DEATH_MASTERY);
    }

    private void addCurseStacksForKill(LivingEntity victim, LivingEntity killer, boolean mastered) {
        addCurseStack(victim, killer, cfg().curseStacksPerKill, mastered);
    }

    /**
     * Stacks are kept in the effect amplifier on the cursed entity and capped by the mastered or
     * unmastered limit, and each call resets the duration.
     */
    private void addCurseStack(LivingEntity victim, LivingEntity killer, int amount, boolean mastered) {
        int maxStacks = mastered ? cfg().curseMaxStacksMastered : cfg().curseMaxStacks;
        MobEffectInstance curse = killer.getEffect(NightmareMobEffects.WITCHES_CURSE);
        int current = curse != null ? curse.getAmplifier() + 1 : 0; // amplifier 0-based
        // Example: amplifier 1 means 2 current stacks; adding 3 with a cap of 4 gives 4 stacks,
        // stored as amplifier 3.
        int newStacks = Math.min(maxStacks, current + amount);
        // Only a cap or amount of 0 or less can reach this case, and then no effect is applied.
        if (newStacks <= 0) {
            return;
        }
        killer.addEffect(new MobEffectInstance(NightmareMobEffects.WITCHES_CURSE,
                CURSE_DURATION_TICKS, newStacks - 1, false, true, true));
    }

    /**
     * Adds a quarter of max spiritual health, capped at the max; e.g. max 100 and current 30 gives
     * 55.
     */
    private static void healReturnShp(Player player) {
        double shpMax = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        TensuraEPCapability.setSpiritualHealth(
                player, Math.min(shpMax, TensuraEPCapability.getSpiritualHealth(player) + shpMax * 0.25));
    }

    private static void applyRambleCooldown(ManasSkillInstance instance) {
        // The cooldown is set in seconds on the instance and checked by onHeld through onCoolDown.
        SkillInstanceCompat.setCooldownForInstance(instance, RAMBLE_RELEASE_COOLDOWN_SEC);
    }

    private static boolean shouldBypassReturnByDeath(LivingEntity entity, DamageSource source) {
        return isAngelDamage(source) || isCamaelFireCredit(entity, source);
    }

    /**
     * Counts only as ON_FIRE damage while the entity is still burning and the stored game time is
     * later than now; a missing key reads as 0 and never passes.
     */
    private static boolean isCamaelFireCredit(LivingEntity entity, DamageSource source) {
        if (entity == null || source == null || !source.is(DamageTypes.ON_FIRE)) return false;
        if (entity.getRemainingFireTicks() <= 0) return false;
        return entity.getPersistentData().getLong(TAG_CAMAEL_FIRE_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Angel damage is detected three ways: the ability on a Tensura damage source, the main-hand
     * item of a direct physical attacker, or the type of the direct entity.
     */
    private static boolean isAngelDamage(DamageSource source) {
        if (source == null) return false;

        if (source instanceof TensuraDamageSource tensuraSource) {
            ManasSkillInstance instance = tensuraSource.tensura$getAbilityInstance();
            if (instance != null && isDateASlimeAngelSkill(instance.getSkillId())) {
                return true;
            }
        }

        Entity direct = source.getDirectEntity();
        if (direct == null) return false;

        // The item check only applies when the direct and causing entity are the same living
        // attacker and the hit is physical, so projectiles are judged by their entity type below.
        if (direct == source.getEntity() && direct instanceof LivingEntity host) {
            if (TensuraDamageHelper.isPhysicalAttack(source)) {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(host.getMainHandItem().getItem());
                if (isDateASlimeAngelSkill(itemId)) return true;
            }
        }

        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType());
        // Only dateaslime entity types are checked, by substring against each angel word.
        if (typeId == null || !"dateaslime".equals(typeId.getNamespace())) return false;
        String path = typeId.getPath();
        for (String key : DATE_A_SLIME_ANGEL_ENTITIES) {
            if (path.contains(key)) return true;
        }
        return false;
    }

    /**
     * Needs both the dateaslime namespace and an exact path in the skill set; a null id is never a
     * match.
     */
    private static boolean isDateASlimeAngelSkill(ResourceLocation id) {
        return id != null
                && "dateaslime".equals(id.getNamespace())
                && DATE_A_SLIME_ANGEL_SKILLS.contains(id.getPath());
    }
}
