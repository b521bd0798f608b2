package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.FastSkillTicker;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.feature.ego.personalities.HopefulEgo;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Sariel — a Nightmare Ultimate Skill tied to {@link HopefulEgo}.
 *
 * <ul>
 *   <li><b>Backup</b> (mode 0) — without a target the press is handled by
 *       {@code SarielBackupHelper}; with a targeted entity its bond points are reported.</li>
 *   <li><b>Empower</b> (mode 1) — Damage Resistance, Strengthen and Haki Coat plus a
 *       Resistance Degradation bonus for the user and nearby allies.</li>
 *   <li><b>Fortitude</b> (mode 2) — physical hits on weaker targets drain a fraction of
 *       their HP and Spiritual Health, tiered by the EP ratio.</li>
 *   <li><b>Reconstruction</b> (mode 3) — heals the user and nearby allies every second
 *       while draining magicules; held below HopefulEgo stage 4, toggled from stage 4 on.
 *       Each pulse also clears the Cook / Susanoo Chaotic Fate modifiers.</li>
 * </ul>
 *
 * <p>Magic and skill damage from attackers below the configured EP threshold is cancelled.
 * Natural Domain raises aura and spiritual-health regeneration while Sariel is in the
 * active preset.
 */
public class SarielSkill extends UltimateSkill implements FastSkillTicker.FastTicking {

    // Tunables ─────────────────────────────────────────────────────────────
    private static final NightmareUltSkillConfig.Sariel FALLBACK = new NightmareUltSkillConfig.Sariel();

    private static NightmareUltSkillConfig.Sariel cfg() {
        var root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // This falls back to built-in defaults when the config is unregistered or has no Sariel
        // section. Values are re-read on every call, so config changes take effect immediately.
        return (root != null && root.Sariel != null) ? root.Sariel : FALLBACK;
    }

    @Override
    public com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    /** {@code trnightmare:sariel}. */
    public static final ResourceLocation SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sariel");

    // Slot modes ────────────────────────────────────────────────────────────
    /** Mode 0 — Backup. */
    public static final int MODE_BACKUP = 0;
    /** Mode 1 — Active: Empower (Resistance + Strengthen + Haki Coat). */
    public static final int MODE_EMPOWER = 1;
    /** Mode 2 — Passive: Fortitude (EP drain on physical hits). */
    public static final int MODE_FORTITUDE = 2;
    /** Mode 3 — Active: Reconstruction (heal HP + SHP, +1 mastery / s). */
    public static final int MODE_RECONSTRUCTION = 3;

    /** Modifier ids for the Natural Domain aura / spiritual-health regen bonus. */
    private static final ResourceLocation NATURAL_AURA =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sariel_natural_aura");
    private static final ResourceLocation NATURAL_SHP =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sariel_natural_shp");
    private static final ResourceLocation FORTITUDE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sariel_fortitude");
    /** Modifier id for the Empower Resistance Degradation bonus. */
    private static final ResourceLocation EMPOWER_DEGRADE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sariel_empower_degrade");

    /** Cook Chaotic Fate modifier id. */
    private static final ResourceLocation COOK_CHAOTIC_FATE = ResourceLocation.parse("tensura:cook");
    /** Susanoo (True) Chaotic Fate modifier id. */
    private static final ResourceLocation SUSANOO_TRUE_CHAOTIC_FATE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "susanoo");

    /** Skill icon displayed in the in-game skill UI and ability menus. */
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/sariel.png");

    public SarielSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    // Mastery / lifecycle ───────────────────────────────────────────────────

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!super.canLearnSkill(instance, entity)) return false;
        // The NIGHTMARE_ULTS gamerule and the evolution config flag must both be enabled; after
        // that, learning is always allowed.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (instance.getMastery() < 0) return true;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        return false;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Negative mastery disables toggling, ticking and the magic cancel.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All tick work is server-side only.
        if (entity.level().isClientSide()) return;

        // Hopeful Ego — stage-gated regen bonus, synced while this skill ticks.
        HopefulEgo.syncRegenerationBonus(entity, HopefulEgo.hasStageAtLeast(entity, 4));

        // Unyield bond bookkeeping.
        SarielUnyieldHelper.tick(instance, entity);

        tickNaturalDomain(instance, entity);

        // Hope Gift — applied while the skill is toggled on.
        if (instance.isToggled()) applyHopeGift(entity);

        // Re-registering from the regular tick catches cases such as Fortitude being slotted or
        // Reconstruction toggled after the ticker stopped.
        if (needsFastTick(instance, entity)) {
            FastSkillTicker.start(entity, this);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        if (needsFastTick(instance, entity)) {
            FastSkillTicker.start(entity, this);
        }
    }

    /**
     * Fast tick — Reconstruction toggle + Fortitude highlight particles.
     * Registered via {@link FastSkillTicker#start} when either effect is active.
     */
    @Override
    public boolean onFastTick(ManasSkillInstance instance, LivingEntity entity) {
        tickReconstruction(instance, entity);
        tickFortitudeParticles(instance, entity);
        // Returning false unregisters this skill from FastSkillTicker. onTick and onToggleOn
        // register it again once either condition holds.
        return needsFastTick(instance, entity);
    }

    /**
     * True when any fast-tick work should run: toggled Reconstruction or Fortitude particles.
     * Without the stage 4 toggle, Reconstruction runs from {@link #onHeld}/{@link #onRelease}
     * instead and does not register the fast ticker.
     */
    private boolean needsFastTick(ManasSkillInstance instance, LivingEntity entity) {
        // Fortitude only needs the fast ticker for its particles; its drain runs from
        // onDamageEntity.
        return isReconstructionRunning(instance, entity)
                || isInSlot(entity, instance, MODE_FORTITUDE);
    }

    /** Toggled Reconstruction is active, in slot and not on cooldown. */
    private boolean isReconstructionRunning(ManasSkillInstance instance, LivingEntity entity) {
        if (usesReconstructionToggle(entity)) {
            // All four conditions must hold. Switching the active mode away from Reconstruction
            // stops pulses without clearing the toggle.
            return instance.isToggled()
                    && SkillInstanceCompat.getActiveMode(entity, instance) == MODE_RECONSTRUCTION
                    && isInSlot(entity, instance, MODE_RECONSTRUCTION)
                    && !instance.onCoolDown(MODE_RECONSTRUCTION);
        }
        return false;
    }

    // Active slot presses ───────────────────────────────────────────────────

    /** Mode 0 — Backup, or report bond points of the targeted entity; mode 1 — Empower. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        switch (mode) {
            case MODE_BACKUP -> {
                LivingEntity ally = ObjectSelectionHelper.getTargetingEntity(entity, 6.0, false);
                if (ally == null) {
                    // Mastery is granted only when the backup helper reports the press as handled.
                    if (!SarielBackupHelper.handleBackupPress(instance, entity)) return;
                    instance.addMasteryPoint(entity);
                    return;
                }
                // The report repeats the 6-block target lookup used here.
                reportBackupBondPoints(instance, entity);
            }
            case MODE_EMPOWER -> {
                // Mastery is granted only when castEmpower returns true, which means the cast was
                // not on cooldown.
                if (castEmpower(instance, entity)) instance.addMasteryPoint(entity);
            }
            default -> {}
        }
    }

    // Reentrancy guard for the Fortitude drain applied to `target` from inside the `onDamageEntity` hook.
    private static final ThreadLocal<Boolean> FORTITUDE_DRAINING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Shows the bond points of the targeted entity in the action bar. */
    private void reportBackupBondPoints(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 6.0, false);
        if (target == null) return;
        int bondPoints = SarielUnyieldHelper.getBondPoints(instance, target);
        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.sariel.backup_bond_points",
                                    target.getName(), bondPoints)
                            .withStyle(ChatFormatting.AQUA),
                    true);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;
        // Returning true keeps the key held without doing Reconstruction work when another mode is
        // active.
        if (SkillInstanceCompat.getActiveMode(entity, instance) != MODE_RECONSTRUCTION) return true;
        // From HopefulEgo stage 4 Reconstruction is a toggle driven by
        // FastSkillTicker — no per-hold pulse or drain check needed here.
        if (usesReconstructionToggle(entity)) return true;
        // Returning false ends the hold while Reconstruction is cooling down or not in slot.
        if (instance.onCoolDown(MODE_RECONSTRUCTION)) return false;
        if (!isInSlot(entity, instance)) return false;
        // Chaotic Fate modifiers are cleared on every held tick, not only on pulse ticks.
        clearChaoticFateDebuffs(entity);
        // The magicule check is skipped at heldTicks 0, so the first pulse fires on press. Every
        // later pulse at 20, 40 and so on must pass it, and failing returns false, which ends the
        // hold.
        if (heldTicks > 0 && heldTicks % 20 == 0
                && EnergyHelper.isOutOfEnergy(entity, 0, cfg().reconstructionMagiculeDrainPerSecond)) {
            return false;
        }
        if (heldTicks % 20 == 0) {
            applyReconstructionPulse(instance, entity);
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    /** With Law Manipulation, strips the Cook + Susanoo Chaotic Fate modifiers from max HP and max SHP. */
    private static void clearChaoticFateDebuffs(LivingEntity entity) {
        // Without Law Manipulation, Reconstruction leaves Chaotic Fate modifiers in place.
        if (!TRNHelper.hasLawManipulation(entity)) return;
        AttributeInstance hp = entity.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.removeModifier(COOK_CHAOTIC_FATE);
            hp.removeModifier(SUSANOO_TRUE_CHAOTIC_FATE);
        }
        AttributeInstance shp = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (shp != null) {
            shp.removeModifier(COOK_CHAOTIC_FATE);
            shp.removeModifier(SUSANOO_TRUE_CHAOTIC_FATE);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing a held Reconstruction starts its cooldown; the stage 4 toggle is not affected.
        if (SkillInstanceCompat.getActiveMode(entity, instance) != MODE_RECONSTRUCTION) return;
        // At stage 4 or above the toggle owns the cooldown, which is set when magicules run out.
        if (usesReconstructionToggle(entity)) return;
        // A release with no held ticks, or on the client, does not start the cooldown.
        if (heldTicks <= 0 || entity.level().isClientSide()) return;
        instance.setCoolDown(cfg().reconstructionCooldownSeconds, MODE_RECONSTRUCTION);
        instance.markDirty();
    }

    /** HopefulEgo stage 4 and above: Reconstruction is a toggle; below that it is held. */
    private static boolean usesReconstructionToggle(LivingEntity entity) {
        return HopefulEgo.hasStageAtLeast(entity, 4);
    }

    /**
     * Toggled Reconstruction work, driven by the {@link FastSkillTicker}.
     * No-op unless running. Healing pulses and magicule cutoff live here.
     */
    private void tickReconstruction(ManasSkillInstance instance, LivingEntity entity) {
        if (!isReconstructionRunning(instance, entity)) return;

        clearChaoticFateDebuffs(entity);

        // Once per second.
        if (entity.tickCount % 20 != 0) return;

        // Running dry switches the toggle off and starts the cooldown. isReconstructionRunning
        // then turns false, so the fast ticker stops unless Fortitude is still in slot.
        if (EnergyHelper.isOutOfEnergy(entity, 0, cfg().reconstructionMagiculeDrainPerSecond)) {
            instance.setToggled(false);
            instance.setCoolDown(cfg().reconstructionCooldownSeconds, MODE_RECONSTRUCTION);
            instance.markDirty();
            return;
        }

        applyReconstructionPulse(instance, entity);
        instance.addMasteryPoint(entity);
    }

    /** +10.0 % HP + SHP to self and nearby allies; mastered -> +20.0 % each. */
    private void applyReconstructionPulse(ManasSkillInstance instance, LivingEntity entity) {
        // The heal is a share of maximum HP. At 40 max HP, the pulse heals 4 HP, or 8 HP when
        // mastered.
        double healRatio = instance.isMastered(entity) ? 0.20 : 0.10;

        // Convert heal ratios into raw amounts.
        float ownerHeal = (float) (entity.getMaxHealth() * healRatio);
        entity.heal(ownerHeal);
        IExistence ownerExistence = TensuraStorages.getExistenceFrom(entity);
        AttributeInstance ownerMaxShp = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // SHP is restored as a share of max Spiritual Health. If that attribute is missing,
        // current SHP stands in as the base; for example, a 500 base at 0.10 adds 50.
        double ownerShpBase = ownerMaxShp != null ? ownerMaxShp.getValue() : ownerExistence.getSpiritualHealth();
        ownerExistence.setSpiritualHealth(ownerExistence.getSpiritualHealth() + ownerShpBase * healRatio);

        healNearbySubsPercent(entity, healRatio);
    }

    // Fortitude — EP drain / magic cancel ───────────────────────────────────

    /**
     * Fortitude drain: with Fortitude in slot and off cooldown, a direct physical hit drains
     * a fraction of the target's HP and Spiritual Health depending on the EP ratio.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        if (!isInSlot(entity, instance, MODE_FORTITUDE)) return true;
        // The direct entity must be the user itself. Hits delivered through a projectile or
        // another entity are not drained.
        if (source.getDirectEntity() != entity) return true;
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return true;
        if (instance.onCoolDown(MODE_FORTITUDE)) return true;

        double userEp = TensuraEPCapability.getEP(entity);
        double targetEp = TensuraEPCapability.getEP(target);
        // A target with zero or negative EP is treated as ratio 1.0 (equal strength). Otherwise
        // the ratio is target EP over user EP; for example, 30,000 against 100,000 gives 0.3. If
        // the user's EP is 0 and the target's is positive, float division gives Infinity, which
        // falls through every tier and drains nothing.
        float ratio = targetEp <= 0 ? 1.0F : (float) (targetEp / userEp);

        float drain = fortitudeDrain(ratio, target);
        // The ThreadLocal guard stops a nested onDamageEntity from draining again while
        // directSpiritualHurt below is still running. A nested call skips the drain, the cooldown
        // and the mastery point, and still returns true.
        if (drain > 0 && !FORTITUDE_DRAINING.get()) {
            // Both drains are fractions of the target's current values, not its maximums. At 200
            // HP with a 0.25 fraction, 50 HP is removed.
            float hpDrain = target.getHealth() * drain;
            float shpDrain = (float) (TensuraStorages.getExistenceFrom(target).getSpiritualHealth() * drain);
            FORTITUDE_DRAINING.set(true);
            try {
                // setHealth subtracts the HP directly and clamps at 0, so this part of the drain
                // goes through no damage event.
                if (hpDrain > 0) target.setHealth(Math.max(0, target.getHealth() - hpDrain));
                if (shpDrain > 0) TensuraDamageHelper.directSpiritualHurt(target, entity, shpDrain);
                TensuraEPCapability.sync(target);
            } finally {
                FORTITUDE_DRAINING.set(false);
            }
            // The cooldown and mastery only follow a drain that actually ran. Hits that resolve to
            // 0 drain, or that arrive inside the guard, leave the cooldown untouched.
            instance.setCoolDown(cfg().fortitudeCooldownSeconds, MODE_FORTITUDE);
            instance.markDirty();
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    /** Returns the HP+SHP drain fraction for the given EP ratio, or 0 if no drain applies. */
    private static float fortitudeDrain(float epRatio, LivingEntity target) {
        var c = cfg();
        // This scans the target's learned skills on every qualifying hit.
        boolean noUlt = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .noneMatch(s -> s.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE);

        // Checks run top to bottom and the first match wins. The no-ultimate tier is tried first
        // and applies only when the target has learned no ULTIMATE skill. The remaining thresholds
        // are expected to ascend; reordering them changes which fraction applies.
        if (epRatio < c.fortitudeNoUltimateEpRatio && noUlt) return (float) c.fortitudeNoUltimateDrain;
        if (epRatio < c.fortitudeTier1EpRatio) return (float) c.fortitudeTier1Drain;
        if (epRatio < c.fortitudeTier2EpRatio) return (float) c.fortitudeTier2Drain;
        if (epRatio < c.fortitudeTier3EpRatio) return (float) c.fortitudeTier3Drain;
        return 0.0F;  // target too strong → no drain
    }

    /**
     * Magic/skill cancel: when an attacker has less than {@code magicCancelEpThreshold}
     * (or the mastered threshold) times the user's EP, any attack whose source is a magic
     * spell or a skill is cancelled outright.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        if (instance.getMastery() < 0) return true;
        // getEntity is the causing entity, so a projectile is judged by its owner's EP. Damage
        // with no living cause always passes.
        LivingEntity attacker = source.getEntity() instanceof LivingEntity le ? le : null;
        if (attacker == null) return true;

        double userEp = TensuraEPCapability.getEP(entity);
        double atkEp = TensuraEPCapability.getEP(attacker);
        double threshold = instance.isMastered(entity)
                ? cfg().magicCancelEpThresholdMastered
                : cfg().magicCancelEpThreshold;
        // Returning true lets the damage through. For example, with 1,000,000 user EP and a 0.5
        // threshold, only attackers below 500,000 EP can have hits cancelled. With 0 user EP the
        // product is 0, so nothing is ever cancelled.
        if (atkEp >= userEp * threshold) return true;

        // Cancel only magic spells / skills, not generic environmental damage.
        if (source instanceof TensuraDamageSource tensura
                && (tensura.tensura$getMagicType() != null || tensura.tensura$getSkillType() != null)) {
            return false;
        }
        return true;
    }

    // Death / backup-bond routing ───────────────────────────────────────────

    /** Death handling is delegated to {@code SarielBackupHelper}. */
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        return SarielBackupHelper.onDeath(instance, entity, source);
    }

    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate,
                                   DamageSource source) {
        if (owner.level().isClientSide()) return;
        SarielUnyieldHelper.onSubordinateDeath(instance, owner, subordinate, source);
    }

    // Empower — buff trio + degradation bonus ─────────────────────────────

    private boolean castEmpower(ManasSkillInstance instance, LivingEntity entity) {
        // On cooldown nothing is applied and the caller grants no mastery.
        if (instance.onCoolDown(MODE_EMPOWER)) return false;
        int duration = cfg().empowerDurationTicks;

        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration,
                cfg().empowerResistanceAmplifier, false, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),
                duration, cfg().empowerStrengthenAmplifier, false, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                duration, cfg().empowerHakiCoatAmplifier, false, false, true));

        // Resistance Degradation bonus — permanent modifier on the owner, replaced on re-cast.
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade != null) {
            degrade.addOrReplacePermanentModifier(new AttributeModifier(
                    EMPOWER_DEGRADE, cfg().empowerDegradeBonus, AttributeModifier.Operation.ADD_VALUE));
        }

        // Ally fan-out — nearby allies get the same buff trio and a transient degradation bonus.
        MobEffectInstance haki = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                duration, cfg().empowerHakiCoatAmplifier, false, false, true);
        applyToNearbySubs(entity, new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration,
                cfg().empowerResistanceAmplifier, false, false, true));
        applyToNearbySubs(entity, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),
                duration, cfg().empowerStrengthenAmplifier, false, false, true));
        applyToNearbySubs(entity, haki);
        applyEmpowerDegradeToNearbySubs(entity, duration);

        instance.setCoolDown(cfg().empowerCooldownSeconds, MODE_EMPOWER);
        instance.markDirty();
        return true;
    }

    // Fortitude highlight particles ─────────────────────────────────────────

    /**
     * Fortitude particles: while Fortitude is in slot, emits SOUL_FIRE_FLAME particles around
     * the user every {@code fortitudeParticleIntervalTicks} ticks on the server.
     */
    private void tickFortitudeParticles(ManasSkillInstance instance, LivingEntity entity) {
        if (!isInSlot(entity, instance, MODE_FORTITUDE)) return;
        if (entity.level().isClientSide()) return;
        // fortitudeParticleIntervalTicks must be positive; 0 makes the modulo throw
        // ArithmeticException.
        if (entity.tickCount % cfg().fortitudeParticleIntervalTicks != 0) return;

        if (entity.level() instanceof ServerLevel level) {
            // Centered at half the user's height; count, spread and speed come from the config.
            level.sendParticles(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    cfg().fortitudeParticleCount,
                    cfg().fortitudeParticleOffsetX, cfg().fortitudeParticleOffsetY, cfg().fortitudeParticleOffsetZ,
                    cfg().fortitudeParticleSpeed
            );
        }
    }

    // Natural Domain ────────────────────────────────────────────────────────

    /** Aura regen + spiritual-health regen bonus while Sariel is in the active preset. */
    private void tickNaturalDomain(ManasSkillInstance instance, LivingEntity entity) {
        // True as soon as any single mode of Sariel is in the active preset.
        boolean active = sarielInAnySlot(entity, instance);

        AttributeInstance aura = entity.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
        AttributeInstance shp = entity.getAttribute(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION);
        // Permanent modifiers persist on the entity, so they are stripped as soon as no mode is in
        // the active preset.
        if (!active) {
            if (aura != null) aura.removeModifier(NATURAL_AURA);
            if (shp != null) shp.removeModifier(NATURAL_SHP);
            return;
        }
        // The modifier is added only when absent, so calling this every tick does not stack it.
        // ADD_MULTIPLIED_TOTAL scales the final value by 1 plus the amount; 0.5 gives ×1.5.
        if (aura != null && aura.getModifier(NATURAL_AURA) == null) {
            aura.addPermanentModifier(new AttributeModifier(NATURAL_AURA,
                    cfg().naturalDomainAuraRegenMultiplier,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (shp != null && shp.getModifier(NATURAL_SHP) == null) {
            shp.addPermanentModifier(new AttributeModifier(NATURAL_SHP,
                    cfg().naturalDomainSpiritualRegenMultiplier,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** True iff any of Sariel's modes is in the active ability preset. */
    private static boolean sarielInAnySlot(LivingEntity entity, ManasSkillInstance instance) {
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        // Each of the getModes() modes (4) is checked as its own preset entry.
        for (int m = 0; m < instance.getModes(); m++) {
            if (ability.isAbilityInActivePreset(instance.getSkill(), m)) return true;
        }
        return false;
    }

    // Hope Gift — allied-field side effect ──────────────────────────────────

    /**
     * Apply Hope Gift to the owner, nearby subordinates, and online players who are the
     * owner's subordinates. Called from {@link #onTick} while the skill is toggled on.
     */
    private void applyHopeGift(LivingEntity owner) {
        // The effect is re-applied each tick while toggled, so it lasts as long as the toggle
        // stays on.
        owner.addEffect(new MobEffectInstance(NightmareMobEffects.HOPE_GIFT,
                cfg().hopeGiftDurationTicks, 0, false, false, false));

        if (!(owner.level() instanceof ServerLevel level)) return;
        UUID id = owner.getUUID();

        // Pass 1 — subordinates loaded near the owner.
        for (LivingEntity sub : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(cfg().subordinateEffectRadius))) {
            // Hope Gift reaches only entities whose subordinate owner UUID matches. Empower and
            // Reconstruction instead use isAlliedTo.
            if (id.equals(SubordinateHelper.getSubordinateOwnerUUID(sub))) {
                sub.addEffect(new MobEffectInstance(NightmareMobEffects.HOPE_GIFT,
                        cfg().hopeGiftDurationTicks, 0, false, false, false));
            }
        }
        // Pass 2 — online players anywhere on the server (covers subordinate players
        // that may be in a different dimension or far outside the radius).
        for (ServerPlayer online : level.getServer().getPlayerList().getPlayers()) {
            if (id.equals(SubordinateHelper.getSubordinateOwnerUUID(online))) {
                online.addEffect(new MobEffectInstance(NightmareMobEffects.HOPE_GIFT,
                        cfg().hopeGiftDurationTicks, 0, false, false, false));
            }
        }
    }

    // Subordinate fan-out helpers ───────────────────────────────────────────

    /**
     * Applies the Empower Resistance Degradation bonus to nearby allies as a transient
     * modifier, using the same radius and ally check as {@link #applyToNearbySubs}.
     */
    private static void applyEmpowerDegradeToNearbySubs(LivingEntity owner, int duration) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        for (LivingEntity sub : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(cfg().subordinateEffectRadius))) {
            if (sub == owner) continue;
            if (!sub.isAlliedTo(owner)) continue;
            AttributeInstance degrade = sub.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
            if (degrade != null) {
                // Allies receive the bonus as a transient modifier under the same id as the
                // owner's.
                degrade.removeModifier(EMPOWER_DEGRADE);
                degrade.addTransientModifier(new AttributeModifier(
                        EMPOWER_DEGRADE, cfg().empowerDegradeBonus, AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    private static void applyToNearbySubs(LivingEntity owner, MobEffectInstance effect) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        for (LivingEntity sub : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(cfg().subordinateEffectRadius))) {
            // The owner is skipped, because it already received its effects directly.
            if (sub == owner) continue;
            if (!sub.isAlliedTo(owner)) continue;
            sub.addEffect(new MobEffectInstance(effect));
        }
    }

    private static void healNearbySubsPercent(LivingEntity owner, double healRatio) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        for (LivingEntity sub : level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(cfg().subordinateEffectRadius))) {
            if (sub == owner) continue;
            if (!sub.isAlliedTo(owner)) continue;
            sub.heal((float) (sub.getMaxHealth() * healRatio));
            IExistence subExistence = TensuraStorages.getExistenceFrom(sub);
            AttributeInstance subMaxShp = sub.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
            // Allies use the same SHP base rule and ratio as the owner's pulse.
            double subShpBase = subMaxShp != null ? subMaxShp.getValue() : subExistence.getSpiritualHealth();
            subExistence.setSpiritualHealth(subExistence.getSpiritualHealth() + subShpBase * healRatio);
        }
    }

    // Multi-mode plumbing ───────────────────────────────────────────────────

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Modes cycle 0→1→2→3→0 forward and 3→2→1→0→3 in reverse.
        return reverse ? (mode == MODE_BACKUP ? MODE_RECONSTRUCTION : mode - 1)
                : (mode == MODE_RECONSTRUCTION ? MODE_BACKUP : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The translation key ends in the mode number, for example
        // trnightmare.skill.mode.sariel.2.
        return Component.translatable("trnightmare.skill.mode.sariel." + mode);
    }

    // Ego cost carrier ──────────────────────────────────────────────────────
    // Ego Ultimate Cost Reduction applied on top of the base magicule cost.
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The Ego ultimate cost reduction is applied to the base cost computed by the superclass.
        return com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper.applyEgoUltimateCost(entity, this, super.getMagiculeCost(entity, instance, mode));
    }
}
