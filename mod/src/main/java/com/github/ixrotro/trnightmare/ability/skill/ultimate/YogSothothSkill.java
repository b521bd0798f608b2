/*
 * Implements an ultimate skill with eight pressable modes, a toggled passive and two reactive
 * hooks, gated behind gamerules, a config flag and full ownership of Time Traveler. `onPressed`
 * sends each key press to one `cast*` method by mode index. `onTick` keeps the attack coating in
 * step with the toggle and drains magicules from imprisoned targets. `onTouchEntity` seizes
 * magicules on contact, and `onDeath` can cancel a death by restoring a Time Traveler savepoint.
 * All per-player state lives in the skill instance's NBT tag: the prison list, the last seize
 * tick, the three composite flags, the savepoint and Reverse Fate data written by
 * `TimeTravelerHelper`, and learning points stored under each mode id. Methods that change that
 * tag call `markDirty` afterwards.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.TimeTravelerHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.SpacetimeDominationTimeHandler;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.UsurperSkill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class YogSothothSkill extends UltimateSkill {
    /**
     * Predecessor set handed to `UltimateEvolutionHelper.tryEvolveFromUnique` in
     * `checkAcquiringRequirement`. The four suppliers are resolved once, when this class is first
     * initialized.
     */
    private static final ManasSkill[] YOG_SOTHOTH_PREDECESSORS = new ManasSkill[]{
            (ManasSkill) UniqueSkills.TIME_TRAVELER.get(),
            (ManasSkill) io.github.manasmods.tensura.registry.skill.UniqueSkills.USURPER.get(),
            (ManasSkill) io.github.manasmods.tensura.registry.skill.UniqueSkills.INFINITY_PRISON.get(),
            (ManasSkill) io.github.manasmods.tensura.registry.skill.UniqueSkills.ABSOLUTE_SEVERANCE.get()
    };

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Reads the `YogSothoth` field straight from the registry, without the null fallback that
        // `getCfg` applies.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).YogSothoth;
    }

    // Mode indices (8 modes).
    public static final int MODE_ROB = 0;
    public static final int MODE_COPY = 1;
    public static final int MODE_TAKEOVER = 2;
    public static final int MODE_ABSOLUTE_END = 3;
    public static final int MODE_INFINITY_PRISON = 4;
    public static final int MODE_TIME_LEAP = 5;
    public static final int MODE_REVERSE_FATE = 6;
    /**
     * The indices must stay contiguous from 0 to 7. `getModes` returns 8, and both `nextMode` and
     * `setAllModeCooldown` walk that range.
     */
    public static final int MODE_TIME_STOP = 7;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/yog_sothoth.png");
    /**
     * Fixed id for the attack-damage modifier. Because it is fixed,
     * `addOrReplacePermanentModifier` replaces the earlier modifier instead of stacking another
     * one, and `removeModifier` can find it again.
     */
    private static final ResourceLocation COATING_DAMAGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "yog_sothoth_coating_damage");
    /**
     * These two ids are also the NBT keys under which `isModeLearnt` reads the learning points of
     * the two learnable modes.
     */
    private static final String MODE_REVERSE_FATE_ID = "trnightmare.skill.yog_sothoth.mode.reverse_fate";
    private static final String MODE_TIME_STOP_ID = "trnightmare.skill.yog_sothoth.mode.time_stop";

    // Skill instance NBT keys (active prisons + seize cooldown).
    private static final String TAG_PRISONS = "YogSothothPrisons";
    /**
     * Game time of the last successful seize by a player owner. `getLong` reads 0 when the key is
     * absent, so the first seize is only held back while game time is below 10.
     */
    private static final String TAG_LAST_SEIZE_TICK = "YogSothothLastSeizeTick";

    /**
     * Composite-data flags on the instance tag. Code here sets them to true and never clears them.
     */
    private static final String TAG_HAS_COURAGE = "hasCourage";
    private static final String TAG_HAS_JUSTICE = "hasJustice";
    private static final String TAG_HAS_HOPE = "hasHope";
    /**
     * 10 ticks is half a second at the normal 20 ticks per second.
     */
    private static final int SEIZE_COOLDOWN_TICKS = 10;
    /**
     * The summoner's effective owner may hold at most 90% of the caster's max EP. With a caster at
     * 1000 EP, an owner at 900 passes and one at 950 does not.
     */
    private static final double TAKEOVER_EP_RATIO = 0.9;

    /**
     * Usurper's config is read once, at class initialization, and supplies the chances, cooldowns
     * and mastery values for Rob, Copy and Takeover.
     */
    private static final UniqueSkillConfig.Usurper USURPER_CFG =
            ConfigRegistry.getConfig(UniqueSkillConfig.class).Usurper;

    /**
     * Cached lazily by `getCfg`. It stays null until the first config read.
     */
    private NightmareUltSkillConfig.YogSothoth cfg;

    public YogSothothSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Resolves the config on first use. If the registry or its field is null, a
     * default-constructed config is used instead. After that, the same cached object is returned
     * on every call.
     */
    private NightmareUltSkillConfig.YogSothoth getCfg() {
        if (cfg == null) {
            NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            cfg = (root != null && root.YogSothoth != null) ? root.YogSothoth : new NightmareUltSkillConfig.YogSothoth();
        }
        return cfg;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return getCfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return getCfg().maxMastery;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Always toggleable. The toggle state is what `onTick` reads to add or remove the coating.
        return true;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs the nightmare-ultimates gamerule, the evolution flag in config and full
        // ownership of Time Traveler. Each check returns false as soon as it fails.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!getCfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.TIME_TRAVELER.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution must be enabled first. The cheaper checks all run before the
        // evolution helper is called, so a player who already knows this skill, or lacks Time
        // Traveler, never reaches that helper.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;

        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;

        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.TIME_TRAVELER.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!getCfg().enableUltimateEvolution) return false;

        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity, UltimateSkills.YOG_SOTHOTH.get(),
                EvolutionConditions.TIME_TRAVELER_TO_YOG_SOTHOTH,
                Component.translatable("trnightmare.evolution.yog_sothoth"),
                YOG_SOTHOTH_PREDECESSORS);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Spacetime Manipulation is granted only after the parent class has finished its learn
        // handling.
        grantSpacetimeManipulation(entity);
    }

    /**
     * Grants Spacetime Manipulation on learning Yog Sothoth, if it is registered and not already known.
     */
    private static void grantSpacetimeManipulation(LivingEntity entity) {
        ManasSkill manip = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        // Returns quietly when no skill is registered under that id.
        if (manip == null) return;
        // Skipped when the entity already holds the skill, so an existing instance is left as it
        // is.
        if (SkillAPI.getSkillsFrom(entity).getSkill(manip).isPresent()) return;
        SkillHelper.learnSkill(entity, manip);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must equal the number of `MODE_*` constants.
        return 8;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps at both ends. Going in reverse from mode 0 gives 7, and going forward from
            // mode 7 gives 0.
            return mode == 0 ? (getModes(instance) - 1) : mode - 1;
        }
        return mode == (getModes(instance) - 1) ? 0 : mode + 1;
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only reverse fate and time stop require learning points; the other modes are available from the start.
        return List.of(MODE_REVERSE_FATE, MODE_TIME_STOP);
    }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        // Each id doubles as a translation key for `getModeName` and, for modes 6 and 7, as the
        // NBT key of their learning points.
        return switch (mode) {
            case MODE_ROB -> "trnightmare.skill.yog_sothoth.mode.rob";
            case MODE_COPY -> "trnightmare.skill.yog_sothoth.mode.copy";
            case MODE_TAKEOVER -> "trnightmare.skill.yog_sothoth.mode.takeover";
            case MODE_ABSOLUTE_END -> "trnightmare.skill.yog_sothoth.mode.absolute_end";
            case MODE_INFINITY_PRISON -> "trnightmare.skill.yog_sothoth.mode.infinity_prison";
            case MODE_TIME_LEAP -> "trnightmare.skill.yog_sothoth.mode.time_leap";
            case MODE_REVERSE_FATE -> MODE_REVERSE_FATE_ID;
            case MODE_TIME_STOP -> MODE_TIME_STOP_ID;
            default -> super.getModeId(skill, mode);
        };
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance skill, LivingEntity entity, int mode) {
        // Only Reverse Fate and Time Stop take their cost from this skill's config. Every other
        // mode uses the parent's requirement.
        if (mode == MODE_REVERSE_FATE) return getCfg().reverseFateLearnPoints;
        if (mode == MODE_TIME_STOP) return getCfg().timeStopLearnPoints;
        return super.getLearningPointRequirement(skill, entity, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(getModeId(instance, mode));
    }

    // ---------- Tick / toggle: Absolute Coating ----------
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyAbsoluteCoating(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeAbsoluteCoating(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking also runs while the skill is slotted but not toggled. In that case `onTick`
        // still drains prisons and strips the coating every tick.
        return instance.isToggled() || isInSlot(entity, instance);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All tick work is done on the server only.
        if (entity.level().isClientSide()) return;

        if (instance.isToggled()) {
            // Reapplying every tick keeps the 300-tick effect from running out, and makes the
            // bonus follow the current mastery state.
            applyAbsoluteCoating(instance, entity);
        } else {
            removeAbsoluteCoating(entity);
        }

        // Prison drain needs a `ServerPlayer` owner, so other entities holding this skill never
        // drain their prison entries.
        if (entity instanceof ServerPlayer sp) {
            tickPrisons(instance, sp);
        }
    }

    // ---------- Reactive: magicule seize on touch ----------
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                 DamageSource source, Changeable<Float> amount) {
        // Every path returns true, and `amount` is never changed. The seize is a side effect and
        // never cancels the touch.
        if (!isInSlot(owner, instance)) return true;
        if (owner.getRandom().nextBoolean()) return true; // 50% chance to skip the seize

        // Cooldown example: a last seize at tick 100 blocks touches at ticks 100 to 109, and a
        // touch at tick 110 passes.
        long now = owner.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        long lastTick = tag.getLong(TAG_LAST_SEIZE_TICK);
        if (now - lastTick < SEIZE_COOLDOWN_TICKS) return true;

        // Drains a configured fraction of magicules from the target toward the owner with
        // `GainType.NORMAL`. The stamp below is written only when the drain succeeds.
        if (EnergyHelper.drainEnergy(target, owner, getCfg().seizeMpFraction, true, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL)) {
            // Only player owners record the seize tick and hear the drain sound.
            if (owner instanceof Player player) {
                tag.putLong(TAG_LAST_SEIZE_TICK, now);
                instance.markDirty();
                player.playNotifySound(TensuraSoundEvents.ENERGY_DRAIN.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
            }
        }

        return true;
    }

    // ---------- Death: Time Traveler savepoint pass-through ----------
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Returning true lets the death go ahead. Only the rewind path below returns false.
        if (!(entity instanceof ServerPlayer player)) return true;
        if (entity.isAlive()) return true;

        CompoundTag tag = instance.getOrCreateTag();
        // A savepoint must already exist, either from Time Leap or from `TimeTravelerHelper`, and
        // the Time Leap mode must be off cooldown.
        if (!TimeTravelerHelper.hasSavepoint(tag)) return true;
        if (instance.onCoolDown(MODE_TIME_LEAP)) return true;

        // Runs first, before the heal, the max penalty and the savepoint restore, which follow in
        // that fixed order.
        TimeTravelerHelper.ensureResourceSnapshot(player, tag);

        double healFraction = getCfg().timeLeapDeathHealHpFraction;
        TimeTravelerHelper.healRewindVitality(player, healFraction, 0.1);

        TimeTravelerHelper.applyMaxPenalty(player, tag);
        TimeTravelerHelper.restoreSavepoint(player, tag);
        TimeTravelerHelper.playReturnSound(player);
        // 80 ticks gives four seconds of damage immunity after the rewind.
        player.invulnerableTime = 80;

        // Every mode goes on cooldown, Time Leap included. That blocks another death rewind until
        // the cooldown expires.
        setAllModeCooldown(instance, getCfg().timeLeapDeathCooldownSeconds);
        instance.addMasteryPoint(player);
        player.displayClientMessage(Component.translatable("trnightmare.skill.yog_sothoth.time_leap.triggered")
                .withStyle(ChatFormatting.AQUA), false);
        instance.markDirty();
        return false;
    }

    // ============================================================
    // Modes
    // ============================================================

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs on the server only and only for players. `isInSlot` must also confirm this mode is
        // slotted.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        if (!isInSlot(entity, instance, mode)) return;

        switch (mode) {
            case MODE_ROB -> castRob(instance, entity);
            case MODE_COPY -> castCopy(instance, entity);
            case MODE_TAKEOVER -> castTakeover(instance, entity);
            case MODE_ABSOLUTE_END -> castAbsoluteEnd(instance, entity);
            case MODE_INFINITY_PRISON -> castInfinityPrison(instance, entity);
            // The casts rely on a server-side `Player` being a `ServerPlayer`.
            case MODE_TIME_LEAP -> castTimeLeap(instance, (ServerPlayer) player);
            case MODE_REVERSE_FATE -> castReverseFate(instance, (ServerPlayer) player);
            case MODE_TIME_STOP -> castTimeStop(instance, (ServerPlayer) player);
        }
    }

    // MODE 0 — Rob: capture composite data (Courage / Justice / Hope) or steal a random skill.
    private void castRob(ManasSkillInstance instance, LivingEntity entity) {
        // The energy check runs before any targeting, so a cast without enough energy does nothing
        // visible.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_ROB)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0, false);
        if (target == null || !target.isAlive()) return;
        // Players with invulnerable abilities, such as creative mode, cannot be targeted.
        if (target instanceof Player p && p.getAbilities().invulnerable) return;
        if (canBypassRob(target)) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        double chance = instance.isMastered(entity) ? USURPER_CFG.robSuccessMastered : USURPER_CFG.robSuccess;
        // `nextInt(100)` yields 0 to 99, and the cast fails only when the roll is above the
        // chance. A chance of 40 succeeds on rolls 0 to 40, which is 41 of 100.
        if (entity.getRandom().nextInt(100) > chance) {
            failCast(entity);
            return;
        }

        // Composite priority first
        ManasSkill usurperSkill = io.github.manasmods.tensura.registry.skill.UniqueSkills.USURPER.get();
        // If the registered Usurper is not a `UsurperSkill`, the cast stops after the swing with
        // no cooldown set.
        if (usurperSkill instanceof UsurperSkill usurper) {
            // A composite match takes priority. When any flag matches, no skill is stolen on this
            // cast.
            if (captureCompositeData(instance, entity, target)) {
                instance.setCoolDown(USURPER_CFG.robCooldown, MODE_ROB);
                instance.addMasteryPoint(entity);
                TensuraDamageHelper.markHurt(target, entity);
                return;
            }
            // Random steal path. Cooldown, mastery and hurt marking are applied whatever the
            // steal's outcome.
            usurper.robRandomSkill(instance, entity, target);
            instance.setCoolDown(USURPER_CFG.robCooldown, MODE_ROB);
            instance.addMasteryPoint(entity);
            TensuraDamageHelper.markHurt(target, entity);
        }
    }

    // MODE 1 — Copy: replicate a random skill at the configured mastery percentage.
    private void castCopy(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_COPY)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0, false);
        if (target == null || !target.isAlive()) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        double chance = instance.isMastered(entity) ? USURPER_CFG.copySuccessMastered : USURPER_CFG.copySuccess;
        // Same roll rule as Rob, using Usurper's copy chances.
        if (entity.getRandom().nextInt(100) > chance) {
            failCast(entity);
            return;
        }

        // Composite data is checked first here as well. A match ends the cast before any skill is
        // copied.
        if (captureCompositeData(instance, entity, target)) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(USURPER_CFG.copyCooldown, MODE_COPY);
            return;
        }

        // Cooldown and mastery follow only a successful copy. Failures have already played the
        // fail feedback, except when the plunder event cancels.
        if (yogCopyRandomSkill(instance, entity, target)) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(USURPER_CFG.copyCooldown, MODE_COPY);
        }
    }

    // Copies a random copiable skill of the target at the configured copy mastery; an already known
    // skill is only raised to that mastery if it is currently lower.
    private boolean yogCopyRandomSkill(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        // Candidates are the target's learned skills that `canYogCopy` accepts.
        List<ManasSkillInstance> collection = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(this::canYogCopy).toList();
        // A target with nothing copiable counts as a failed cast.
        if (collection.isEmpty()) {
            failCast(entity);
            return false;
        }

        // The pick uses the target's random source, with equal odds for each candidate.
        ManasSkill skill = collection.get(target.getRandom().nextInt(collection.size())).getSkill();
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);

        if (storage.getSkill(skill).isEmpty()) {
            Changeable<ManasSkill> changeable = Changeable.of(skill);
            // The plunder event can cancel the copy or swap the skill through the `Changeable`.
            // The copy is built from whatever the `Changeable` holds afterwards.
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker()
                    .plunder(target, entity, false, changeable).isFalse()) {
                return false;
            }
            TensuraSkillInstance copy = new TensuraSkillInstance(changeable.get());
            // Mastery example: with a max mastery of 100 and a copy fraction of 0.5, the copy
            // starts at 50.
            copy.setMastery(copy.getMaxMastery() * USURPER_CFG.copyMastery);
            // The copy is learned with this instance's remove time passed along.
            if (SkillHelper.learnSkill(entity, copy, instance.getRemoveTime())) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
        } else {
            ManasSkillInstance copy = storage.getSkill(skill).get();
            double newMastery = copy.getMaxMastery() * USURPER_CFG.copyMastery;
            // A known skill is only raised, never lowered. If it already sits at or above the
            // target mastery, control falls through to the fail branch.
            if (copy.getMastery() < newMastery) {
                copy.setMastery(newMastery);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
        }

        // Reached when learning fails or the known skill was already high enough.
        failCast(entity);
        return false;
    }

    private boolean canYogCopy(ManasSkillInstance skillInst) {
        // Temporary skills, skills with negative mastery and skills tagged no-plundering are all
        // rejected.
        if (skillInst.isTemporarySkill() || skillInst.getMastery() < 0.0) return false;
        if (skillInst.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        // Beyond those checks, the skill must carry at least one of the five tags listed below.
        return skillInst.is(TensuraSkillTags.EXTRA_SKILLS)
                || skillInst.is(TensuraSkillTags.COMMON_SKILLS)
                || skillInst.is(TensuraSkillTags.INTRINSIC_SKILLS)
                || skillInst.is(TensuraSkillTags.COPIABLE_MAGIC)
                || skillInst.is(TensuraSkillTags.RESISTANCE_SKILLS);
    }

    // MODE 2 — Takeover: spirit subjugation for summoned entities; regular Usurper steal otherwise.
    private void castTakeover(ManasSkillInstance instance, LivingEntity entity) {
        // Energy is checked before targeting, as in the other steal modes.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_TAKEOVER)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0, false);
        if (target == null || !target.isAlive()) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        ServerLevel level = (ServerLevel) entity.level();
        IExistence existence = TensuraStorages.getExistenceFrom(target);

        // Summoned targets are tried first, before the plunder-bypass check, so that check only
        // gates the regular steal path.
        if (existence.getSummoner() != null && existence.getSummonedSecond() > 0) {
            // A successful takeover ends the cast here. A failed one falls through to the regular
            // steal.
            if (trySpiritTakeover(instance, entity, target, existence, level)) return;
        }

        if (canBypassRob(target)) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }

        // Regular takeover: behave like Usurper rob (composite priority + random steal).
        if (EnergyHelper.getMaxEP(target) <= EnergyHelper.getMaxEP(entity)) {
            ManasSkill usurperSkill = io.github.manasmods.tensura.registry.skill.UniqueSkills.USURPER.get();
            if (usurperSkill instanceof UsurperSkill usurper) {
                if (captureCompositeData(instance, entity, target)) {
                    instance.setCoolDown(USURPER_CFG.takeoverCooldown, MODE_TAKEOVER);
                    TensuraDamageHelper.markHurt(target, entity);
                    instance.addMasteryPoint(entity);
                    return;
                }
                // Unlike the composite branch just above, this branch adds no mastery point.
                usurper.robRandomSkill(instance, entity, target);
                instance.setCoolDown(USURPER_CFG.takeoverCooldown, MODE_TAKEOVER);
                TensuraDamageHelper.markHurt(target, entity);
            }
        } else {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.ep_not_meet").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Attempt to take a summoned entity away from its owner.
     * Returns true only if the takeover succeeded; otherwise the caller falls through to the regular steal.
     */
    private boolean trySpiritTakeover(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                      IExistence existence, ServerLevel level) {
        // The owner is resolved through the compatibility helper, not read from the stored
        // summoner.
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(target);
        // Without a resolvable owner, the summoned entity counts as its own owner.
        if (owner == null) owner = target;

        double casterEP = EnergyHelper.getMaxEP(entity);
        double ownerEP = EnergyHelper.getMaxEP(owner);
        // Example: with the caster at 2000 EP the limit is 1800, so an owner at 1900 refuses the
        // takeover.
        if (ownerEP > casterEP * TAKEOVER_EP_RATIO) {
            return false;
        }

        // A duration of -1 means the takeover is permanent. The tame event gets `true` for a
        // temporary one.
        int duration = instance.isMastered(entity) ? USURPER_CFG.takeoverDurationMastered : USURPER_CFG.takeoverDuration;
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker()
                .tame(target, entity, duration != -1).isFalse()) {
            return false;
        }

        // Apply mind control unless the duration is permanent (-1)
        if (duration != -1) {
            MobEffectInstance mindControl = new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), duration, 0, false, false, false);
            TensuraMobEffect.addEffect(target, mindControl, entity, instance.getSkill(), MODE_TAKEOVER);
            // If mind control did not land, the method returns false and the caller tries the
            // regular steal. The tame event has already fired by then.
            if (!target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) return false;
        }

        // Re-target subordinate loyalty toward Yog Sothoth's caster
        existence.setSummoner(entity.getUUID());
        existence.setTemporaryOwner(entity.getUUID());

        // Clears the mob's current attack target.
        if (target instanceof Mob mob) SubordinateHelper.removeTarget(mob);
        // Taming through `ISubordinate` needs a `Player` caster. For other casters, only the
        // ownership fields change.
        if (target instanceof ISubordinate sub && entity instanceof Player player) {
            sub.tame(player);
        }
        existence.markDirty();

        instance.setCoolDown(USURPER_CFG.takeoverCooldown, MODE_TAKEOVER);
        TensuraDamageHelper.markHurt(target, entity);
        // When no owner was resolved, this message goes to the target itself.
        owner.sendSystemMessage(Component.translatable("tensura.summon.stolen", target.getName(), entity.getName())
                .withStyle(ChatFormatting.RED));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(entity);
        return true;
    }

    // MODE 3 — Absolute End: fires a Severance Cutter projectile along the look direction.
    private void castAbsoluteEnd(ManasSkillInstance instance, LivingEntity caster) {
        // Only energy gates this mode. No target is needed.
        if (EnergyHelper.isOutOfEnergy(caster, instance, MODE_ABSOLUTE_END)) return;

        SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(caster.level(), caster);
        // The cutter waits 3 ticks along a 2.5-block offset in the look direction, then flies at
        // speed 2.5 and lasts 40 ticks.
        cutter.setDelayVec(caster.getLookAngle().normalize().scale(2.5));
        cutter.setDelayTick(3);
        cutter.setSpeed(2.5F);
        cutter.setDamage(instance.isMastered(caster) ? getCfg().absoluteEndDamageMastered : getCfg().absoluteEndDamage);
        cutter.setSize(instance.isMastered(caster) ? getCfg().absoluteEndSizeMastered : getCfg().absoluteEndSize);
        cutter.setSkill(caster, instance, this, MODE_ABSOLUTE_END);
        cutter.setLife(40);
        cutter.setNoGravity(true);
        // Spawns 2 blocks ahead and centered on eye height. With an eye height of 1.62 and a box
        // 1.0 tall, the Y offset is 1.12.
        cutter.setPos(caster.position()
                .add(caster.getLookAngle().scale(2.0))
                .add(0.0, caster.getEyeHeight() - cutter.getBoundingBox().getYsize() * 0.5, 0.0));
        // Rotation is updated only after the position and look-based vectors are set.
        cutter.updateShootRotation();
        caster.level().addFreshEntity(cutter);

        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(caster);
        instance.setCoolDown(getCfg().absoluteEndCooldown, MODE_ABSOLUTE_END);
    }

    // MODE 4 — Infinity Prison: imprisons the target and drains its magicules while the imprisonment lasts.
    private void castInfinityPrison(ManasSkillInstance instance, LivingEntity caster) {
        // Every failure path below applies this shorter miss cooldown instead of the full one.
        int failCd = instance.isMastered(caster)
                ? getCfg().imprisonMissCooldownMastered
                : getCfg().imprisonMissCooldown;

        // The range comes from config. The remaining arguments are passed through to
        // `ObjectSelectionHelper` as they are.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, caster,
                getCfg().imprisonRange, 0.75, false, true, false);

        if (target == null || !target.isAlive()) {
            caster.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted")
                    .withStyle(ChatFormatting.RED));
            instance.setCoolDown(failCd, MODE_INFINITY_PRISON);
            return;
        }
        if (target instanceof Player p && p.getAbilities().invulnerable) {
            instance.setCoolDown(failCd, MODE_INFINITY_PRISON);
            return;
        }
        // Already-imprisoned targets are not stacked. The cast swings and takes the miss cooldown.
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))) {
            caster.swing(InteractionHand.MAIN_HAND, true);
            instance.setCoolDown(failCd, MODE_INFINITY_PRISON);
            return;
        }

        // The cost grows with the target. A base of 1000 plus 1% of a 50000 max EP gives 1500
        // magicules.
        double cost = getCfg().imprisonBaseCost + EnergyHelper.getMaxEP(target) * getCfg().imprisonTargetEpFraction;
        // If the caster cannot pay the full cost, the miss cooldown applies and no effect is
        // given.
        if (!EnergyHelper.drainEnergy(caster, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            instance.setCoolDown(failCd, MODE_INFINITY_PRISON);
            return;
        }

        int durationSec = instance.isMastered(caster) ? getCfg().imprisonDurationMastered : getCfg().imprisonDuration;
        // Converts the configured seconds to ticks at 20 per second.
        applyPrison(instance, caster, target, durationSec * 20, MODE_INFINITY_PRISON);
        instance.addMasteryPoint(caster);
        instance.setCoolDown(getCfg().imprisonCooldown, MODE_INFINITY_PRISON);
    }

    /**
     * Imprisonment, magic interference and anti-skill all share one duration. The prison is also
     * recorded on the instance so that `tickPrisons` can drain it.
     */
    private void applyPrison(ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
                             int durationTicks, int mode) {
        MobEffectInstance prison = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT),
                durationTicks, 0, false, false, false);
        TensuraMobEffect.addEffect(target, prison, caster, this, mode);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                durationTicks, 0, false, false, false), caster, this, mode);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                durationTicks, 0, false, false, false), caster, this, mode);
        TensuraDamageHelper.markHurt(target, caster);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLASH, 1.0);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // `getList` hands back a fresh detached list when the key is missing. The `put` below
        // stores it either way.
        ListTag prisons = instance.getOrCreateTag().getList(TAG_PRISONS, Tag.TAG_COMPOUND);
        CompoundTag e = new CompoundTag();
        e.putUUID("Target", target.getUUID());
        // The end tick is absolute game time, which `tickPrisons` compares against.
        e.putLong("End", caster.level().getGameTime() + durationTicks);
        prisons.add(e);
        instance.getOrCreateTag().put(TAG_PRISONS, prisons);
        instance.markDirty();
    }

    // Drains MP from each active prison's target on every tick; prunes expired/dead entries.
    private void tickPrisons(ManasSkillInstance instance, ServerPlayer owner) {
        // Rebuilds the list every tick. An entry survives only if it has not expired, has a UUID,
        // and its target is loaded, alive and still imprisoned.
        ListTag prisons = instance.getOrCreateTag().getList(TAG_PRISONS, Tag.TAG_COMPOUND);
        // Skips the rewrite when no prisons are recorded.
        if (prisons.isEmpty()) return;

        ListTag kept = new ListTag();
        long now = owner.level().getGameTime();
        for (int i = 0; i < prisons.size(); i++) {
            CompoundTag e = prisons.getCompound(i);
            if (now >= e.getLong("End") || !e.hasUUID("Target")) continue;
            // Targets that are not loaded come back null and are dropped for good.
            Entity target = owner.serverLevel().getEntity(e.getUUID("Target"));
            if (target instanceof LivingEntity living && living.isAlive()
                    && living.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))) {
                // The drain runs once per tick for each kept entry. At 5 per pulse over 200 ticks,
                // that adds up to 1000 magicules.
                EnergyHelper.drainEnergy(living, owner, getCfg().imprisonDrainPerPulse, false,
                        EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
                kept.add(e);
            }
        }
        instance.getOrCreateTag().put(TAG_PRISONS, kept);
    }

    // ---------- MODE 5 — Time Leap (manual savepoint; restored on death) ----------
    private void castTimeLeap(ManasSkillInstance instance, ServerPlayer player) {
        if (!isInSlot(player, instance, MODE_TIME_LEAP)) return;
        // Saving is blocked while Time Leap cools down, including the all-mode cooldown that
        // follows a death rewind.
        if (instance.onCoolDown(MODE_TIME_LEAP)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.yog_sothoth.time_leap.on_cooldown")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // This savepoint is what `onDeath` later restores.
        TimeTravelerHelper.writeManualSavepoint(player, instance.getOrCreateTag());
        instance.markDirty();
        player.sendSystemMessage(Component.translatable("trnightmare.skill.yog_sothoth.time_leap.saved")
                .withStyle(ChatFormatting.AQUA));
        instance.addMasteryPoint(player);
    }

    // ---------- MODE 6 — Reverse Fate (first press captures, second press restores) ----------
    private void castReverseFate(ManasSkillInstance instance, ServerPlayer player) {
        // When this press was spent on learning the mode, nothing else happens.
        if (learnMode(instance, player, MODE_REVERSE_FATE)) return;
        if (!isModeLearnt(instance, MODE_REVERSE_FATE)) return;

        // Even after the mode is learned, the skill must be mastered to use it.
        if (!instance.isMastered(player)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.time_traveler.reverse_fate.needs_mastery")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // The pending state in the tag makes presses alternate: one press captures within the
        // configured radius, the next one restores.
        if (!TimeTravelerHelper.isReverseFatePending(tag)) {
            TimeTravelerHelper.captureReverseFate(player, tag, getCfg().reverseFateRadius);
            instance.markDirty();
            return;
        }

        TimeTravelerHelper.restoreReverseFate(player, tag);
        // Cooldown and mastery apply only on the restoring press.
        instance.setCoolDown(getCfg().reverseFateCooldownSeconds, MODE_REVERSE_FATE);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    // ---------- MODE 7 — Time Stop (pulse via SpacetimeDominationTimeHandler) ----------
    private void castTimeStop(ManasSkillInstance instance, ServerPlayer player) {
        // Cooldown is checked before the cost, so a press during cooldown costs nothing.
        if (learnMode(instance, player, MODE_TIME_STOP)) return;
        if (!isModeLearnt(instance, MODE_TIME_STOP)) return;
        if (instance.onCoolDown(MODE_TIME_STOP)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;

        // The cost is charged in full before the pulse starts. If it cannot be paid, the press
        // does nothing.
        if (!EnergyHelper.drainEnergy(player, null, getCfg().timeStopMagiculeCost, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            return;
        }

        int duration = instance.isMastered(player) ? getCfg().timeStopDurationTicksMastered : getCfg().timeStopDurationTicks;
        // The pulse is centered on the player's position at cast time and lasts the duration in
        // ticks.
        SpacetimeDominationTimeHandler.addTimeStopPulse(sl, player, player.position(), duration);
        instance.setCoolDown(getCfg().timeStopCooldownSeconds, MODE_TIME_STOP);
        instance.addMasteryPoint(player);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    private boolean isModeLearnt(ManasSkillInstance instance, int mode) {
        // Points are stored as a double under the mode id, and a missing key reads 0.0. The null
        // entity works because this class's override returns config values for modes 6 and 7
        // without using it.
        return instance.getOrCreateTag().getDouble(getModeId(instance, mode))
                >= getLearningPointRequirement(instance, null, mode);
    }

    // ---------- Passive coating ----------
    private void applyAbsoluteCoating(ManasSkillInstance instance, LivingEntity entity) {
        // The config holds a 1-based level, so 1 is subtracted and the result is floored at 0. A
        // configured level of 3 gives amplifier 2.
        int amp = (instance.isMastered(entity)
                ? getCfg().coatingAmplifierMastered
                : getCfg().coatingAmplifier) - 1;
        // Refreshed every tick while toggled.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE),
                300, Math.max(0, amp), true, false, true));

        // The bonus is a flat amount added to attack damage, under the fixed `COATING_DAMAGE` id.
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        double bonus = instance.isMastered(entity) ? getCfg().coatingDamageMastered : getCfg().coatingDamage;
        // Entities without an attack-damage attribute still get the effect, but no bonus.
        if (atk != null) {
            atk.addOrReplacePermanentModifier(new AttributeModifier(
                    COATING_DAMAGE, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private void removeAbsoluteCoating(LivingEntity entity) {
        // Runs every tick while the skill is slotted and not toggled. Removing something that is
        // absent does no harm.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.removeModifier(COATING_DAMAGE);
    }

    // ---------- Helpers ----------

    private void setAllModeCooldown(ManasSkillInstance instance, int seconds) {
        // Sets the same cooldown on modes 0 through 7.
        for (int m = 0; m < this.getModes(instance); m++) {
            instance.setCoolDown(seconds, m);
        }
    }

    private static boolean canBypassRob(LivingEntity target) {
        // An entity-type tag blocks plunder outright. So does Anti Skill, whether toggled or held
        // in the active preset.
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return true;
        return SkillUtils.isSkillToggled(target, io.github.manasmods.tensura.registry.skill.UniqueSkills.ANTI_SKILL.get())
                || TensuraStorages.getAbilityFrom(target).isAbilityInActivePreset(io.github.manasmods.tensura.registry.skill.UniqueSkills.ANTI_SKILL.get());
    }

    private static void failCast(LivingEntity entity) {
        if (entity instanceof Player player) {
            // The second argument `true` sends the message to the action bar. The fail sound below
            // is played for everyone nearby, not only for players.
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private boolean captureCompositeData(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        boolean captured = false;
        // `|=` is used instead of `||` so all three checks run and a single cast can set several
        // flags. The result is true if any source matched, even if its flag was already set. A
        // hero target therefore keeps matching and is never robbed of a random skill.
        captured |= captureCompositeData(instance, user, target, TAG_HAS_COURAGE, sourceNameForCourage(target));
        captured |= captureCompositeData(instance, user, target, TAG_HAS_JUSTICE, sourceNameForJustice(target));
        captured |= captureCompositeData(instance, user, target, TAG_HAS_HOPE, sourceNameForHope(target));
        return captured;
    }

    private boolean captureCompositeData(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                         String tag, String sourceName) {
        // Dispatches on the key string, so any other key matches nothing.
        boolean match = switch (tag) {
            case TAG_HAS_COURAGE -> hasCourageSource(target);
            case TAG_HAS_JUSTICE -> hasJusticeSource(target);
            case TAG_HAS_HOPE -> hasHopeSource(target);
            default -> false;
        };
        if (!match) return false;

        CompoundTag data = instance.getOrCreateTag();
        // The message is shown only when the flag goes from false to true. `markDirty` still runs
        // on every match.
        boolean changed = !data.getBoolean(tag);
        data.putBoolean(tag, true);

        if (changed && user instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.yog_sothoth.data.obtained", sourceName)
                            .withStyle(ChatFormatting.DARK_PURPLE),
                    true);
        }
        instance.markDirty();
        return true;
    }

    private static boolean hasCourageSource(LivingEntity target) {
        // Courage needs full ownership of Chosen One, True Hero or Hero Haki.
        return SkillUtils.hasSkillFully(target, io.github.manasmods.tensura.registry.skill.UniqueSkills.CHOSEN_ONE.get())
                || SkillUtils.hasSkillFully(target, UltimateSkills.TRUE_HERO.get())
                || SkillUtils.hasSkillFully(target, ExtraSkills.HERO_HAKI.get());
    }

    private static boolean hasJusticeSource(LivingEntity target) {
        // Justice needs Dominator in full, while merely having Michael is enough.
        return SkillUtils.hasSkillFully(target, UniqueSkills.DOMINATOR.get())
                || SkillUtils.hasSkill(target, UltimateSkills.MICHAEL.get());
    }

    private static boolean hasHopeSource(LivingEntity target) {
        // Hope needs Unyielding in full, while merely having Sariel is enough.
        return SkillUtils.hasSkillFully(target, io.github.manasmods.tensura.registry.skill.UniqueSkills.UNYIELDING.get())
                || SkillUtils.hasSkill(target, UltimateSkills.SARIEL.get());
    }

    private static String sourceNameForCourage(LivingEntity target) {
        // Evaluated for every target before matching, but shown only on a match. True Hero is
        // checked ahead of Chosen One, and the last string is the fallback.
        if (SkillUtils.hasSkillFully(target, UltimateSkills.TRUE_HERO.get())) return "True Hero";
        if (SkillUtils.hasSkillFully(target, io.github.manasmods.tensura.registry.skill.UniqueSkills.CHOSEN_ONE.get())) return "Chosen One";
        return "Sacred Haki";
    }

    private static String sourceNameForJustice(LivingEntity target) {
        // Michael takes precedence over Dominator in the shown name.
        if (SkillUtils.hasSkill(target, UltimateSkills.MICHAEL.get())) return "Michael";
        return "Dominator";
    }

    private static String sourceNameForHope(LivingEntity target) {
        // Sariel takes precedence over Unyielding in the shown name.
        if (SkillUtils.hasSkill(target, UltimateSkills.SARIEL.get())) return "Sariel";
        return "Unyielding";
    }
}
