/*
 * Implements a seven-mode ultimate skill. On every server tick, three passives (a magic-cost
 * modifier, concealment bonuses and a timed Soul Protect cycle) switch on or off depending on
 * whether their mode is slotted. Pressing the key fires a spirit-damage bullet, reports a target's
 * unique and ultimate skills, or summons a clone; holding it sustains a sacred haki field that
 * deals holy damage. An instance whose tag holds the proxy key is pinned to one mode, whatever the
 * UI shows, and is tracked under UI index 0 for slots, cooldowns and energy. Tunable values come
 * from the registered config section, or from built-in defaults when that section is missing.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringUtil;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class AlternativeSkill extends UltimateSkill {

    /**
     * Shared default section, used whenever the registry has no NightmareUltSkillConfig or that
     * config has no Alternative section.
     */
    private static final NightmareUltSkillConfig.Alternative FALLBACK = new NightmareUltSkillConfig.Alternative();
    /**
     * Re-read from the registry on each call rather than cached, so every config value below is
     * looked up at the moment it is used.
     */
    private static NightmareUltSkillConfig.Alternative cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root != null && root.Alternative != null) ? root.Alternative : FALLBACK;
    }

    @Override public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }

    public static final ResourceLocation SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "alternative");

    /**
     * Mode indices double as UI mode numbers, as the suffix of the mode-name translation key, and
     * as the order nextMode cycles through.
     */
    public static final int MODE_ABSOLUTE_SUPERIORITY = 0;
    public static final int MODE_COMPLETE_CONCEALMENT = 1;
    public static final int MODE_DOMINION_BULLET = 2;
    public static final int MODE_ENEMY_IDENTIFICATION = 3;
    public static final int MODE_PARALLEL_EXISTENCE = 4;
    public static final int MODE_SOUL_PROTECT = 5;
    public static final int MODE_SUBJUGATION_CONQUEST = 6;
    /**
     * Number of modes, returned by getModes and used as the exclusive upper bound when clamping a
     * proxy's stored mode.
     */
    public static final int MODE_COUNT = 7;

    /**
     * The key's presence marks an instance as a proxy grant, and its int value is the single mode
     * that instance may use.
     */
    public static final String TAG_PROXY_MODE = "alternative_proxy_mode";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/dominator.png");
    /**
     * Fixed modifier ids let each tick test whether its modifier is already attached, so modifiers
     * don't stack, and let the remove paths find them by id.
     */
    private static final ResourceLocation HONORED_MP = ResourceLocation.fromNamespaceAndPath("trnightmare", "alternative_honored_mp");
    private static final ResourceLocation CONCEAL_CRIT = ResourceLocation.fromNamespaceAndPath("trnightmare", "alternative_conceal_crit");
    /**
     * Soul Protect counters in ticks, kept in the instance tag so they stay with the instance
     * rather than the entity.
     */
    private static final String TAG_SOUL_ACTIVE = "alternative_soul_active";
    private static final String TAG_SOUL_CD = "alternative_soul_cd";
    private static final ResourceLocation CONCEAL_MELEE = ResourceLocation.fromNamespaceAndPath("trnightmare", "alternative_conceal_melee");
    private static final ResourceLocation CONCEAL_PROJ = ResourceLocation.fromNamespaceAndPath("trnightmare", "alternative_conceal_proj");

    public AlternativeSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /**
     * Learning is allowed only while mastery is below zero, and canTick requires zero or more, so
     * the two conditions never overlap.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() < 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        refreshPassives(instance, entity);
    }

    /**
     * Only the attribute modifiers are removed here, since they are permanent; the timed effects
     * applied by the passives run out within their 40-tick duration.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        removeMagicCostBoost(entity);
        removeConcealmentModifiers(entity);
    }

    /**
     * Each passive either applies itself or removes itself, so calling this every tick keeps the
     * entity in step with what is slotted. It does nothing on the client or when either argument
     * is null.
     */
    public static void refreshPassives(ManasSkillInstance instance, LivingEntity entity) {
        if (entity == null || instance == null || entity.level().isClientSide()) {
            return;
        }

        tickAbsoluteSuperiority(instance, entity);
        tickCompleteConcealment(instance, entity);
        tickSoulProtectCooldown(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Absolute Superiority, Complete Concealment and Soul Protect are passive, and Subjugation
        // runs in onHeld, so the default branch deliberately does nothing.
        switch (resolveAbilityMode(instance, mode)) {
            case MODE_DOMINION_BULLET -> fireDominionBullet(instance, entity);
            case MODE_ENEMY_IDENTIFICATION -> identifyEnemy(entity);
            case MODE_PARALLEL_EXISTENCE -> spawnParallel(entity);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return true;
        }
        if (resolveAbilityMode(instance, mode) == MODE_SUBJUGATION_CONQUEST) {
            return tickSubjugation(instance, entity, heldTicks);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // A release after at least one held tick puts the whole instance on the Subjugation
        // release cooldown, in seconds.
        if (resolveAbilityMode(instance, mode) == MODE_SUBJUGATION_CONQUEST && heldTicks > 0) {
            SkillInstanceCompat.setCooldownForInstance(instance, cfg().subjugationReleaseCooldownSeconds);
        }
    }

    /**
     * Null-safe; getOrCreateTag attaches an empty tag to an instance that had none.
     */
    public static boolean isProxyGrant(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().contains(TAG_PROXY_MODE);
    }

    public static int getProxyAllowedMode(ManasSkillInstance instance) {
        int mode = instance.getOrCreateTag().getInt(TAG_PROXY_MODE);
        // Out-of-range stored values are pinned, e.g. 9 becomes 6 and -2 becomes 0; a missing key
        // reads as 0.
        return Math.clamp(mode, 0, MODE_COUNT - 1);
    }

    /**
     * For a proxy pinned to mode 3, a UI mode of 1 still resolves to 3; non-proxy instances pass
     * the UI mode through unchanged.
     */
    public static int resolveAbilityMode(ManasSkillInstance instance, int uiMode) {
        if (!isProxyGrant(instance)) {
            return uiMode;
        }
        return getProxyAllowedMode(instance);
    }

    /**
     * A proxy counts as active only for its own allowed mode, and its slot is looked up under
     * index 0 because proxies are tracked there.
     */
    private static boolean isProxySlotActive(LivingEntity entity, ManasSkillInstance instance, int requiredMode) {
        if (instance == null || !(instance.getSkill() instanceof AlternativeSkill skill)) {
            return false;
        }
        if (!isProxyGrant(instance)) {
            return skill.isInSlot(entity, instance, requiredMode);
        }
        if (getProxyAllowedMode(instance) != requiredMode) {
            return false;
        }
        return skill.isInSlot(entity, instance, MODE_ABSOLUTE_SUPERIORITY);
    }

    /**
     * Index used for cooldown and energy checks, mapping every mode of a proxy to 0.
     */
    private static int uiModeIndex(ManasSkillInstance instance, int abilityMode) {
        return isProxyGrant(instance) ? MODE_ABSOLUTE_SUPERIORITY : abilityMode;
    }

    /**
     * The modifier is added once and then left alone; its amount is read only when it is added, so
     * a changed config value takes effect only after the modifier has been removed and added
     * again.
     */
    private static void tickAbsoluteSuperiority(ManasSkillInstance instance, LivingEntity entity) {
        if (!isProxySlotActive(entity, instance, MODE_ABSOLUTE_SUPERIORITY)) {
            removeMagicCostBoost(entity);
            return;
        }

        AttributeInstance mpCost = entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (mpCost != null && mpCost.getModifier(HONORED_MP) == null) {
            // ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount); an amount of -0.25, for
            // example, turns a multiplier of 1.0 into 0.75.
            mpCost.addPermanentModifier(new AttributeModifier(
                    HONORED_MP,
                    cfg().absoluteSuperiorityMagicCostModifier,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    private static void removeMagicCostBoost(LivingEntity entity) {
        AttributeInstance mpCost = entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (mpCost != null) {
            mpCost.removeModifier(HONORED_MP);
        }
    }

    /**
     * The concealment effect is reapplied each tick for 40 ticks at amplifier 4, with no particles
     * or icon. The remove path doesn't clear it, so it can linger for up to 40 ticks after the
     * mode leaves its slot.
     */
    private static void tickCompleteConcealment(ManasSkillInstance instance, LivingEntity entity) {
        if (!isProxySlotActive(entity, instance, MODE_COMPLETE_CONCEALMENT)) {
            removeConcealmentModifiers(entity);
            return;
        }

        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                40,
                4,
                false,
                false,
                false
        ));

        AttributeInstance crit = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (crit != null && crit.getModifier(CONCEAL_CRIT) == null) {
            // ADD_VALUE adds the configured bonus flat to the chance; the two dodge modifiers
            // below work the same way.
            crit.addPermanentModifier(new AttributeModifier(
                    CONCEAL_CRIT,
                    cfg().concealCritBonus,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (melee != null && melee.getModifier(CONCEAL_MELEE) == null) {
            melee.addPermanentModifier(new AttributeModifier(
                    CONCEAL_MELEE,
                    cfg().concealMeleeDodgeBonus,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }

        AttributeInstance proj = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (proj != null && proj.getModifier(CONCEAL_PROJ) == null) {
            proj.addPermanentModifier(new AttributeModifier(
                    CONCEAL_PROJ,
                    cfg().concealProjectileDodgeBonus,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }
    }

    private static void removeConcealmentModifiers(LivingEntity entity) {
        AttributeInstance crit = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (crit != null) {
            crit.removeModifier(CONCEAL_CRIT);
        }
        AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (melee != null) {
            melee.removeModifier(CONCEAL_MELEE);
        }
        AttributeInstance proj = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        if (proj != null) {
            proj.removeModifier(CONCEAL_PROJ);
        }
    }

    /**
     * Alternates a protected phase and a cooldown phase that advance only while the mode is
     * slotted; leaving the slot keeps both counters as they are. With 3 active and 2 cooldown
     * ticks: ticks 1-3 are protected, on tick 3 the cooldown is set to 2, ticks 4-5 count it down
     * without protection, and tick 6 reloads the active counter.
     */
    private static void tickSoulProtectCooldown(ManasSkillInstance instance, LivingEntity entity) {
        if (!isProxySlotActive(entity, instance, MODE_SOUL_PROTECT)) {
            entity.removeEffect(NightmareMobEffects.SOUL_PROTECT);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        int cd = tag.getInt(TAG_SOUL_CD);
        int active = tag.getInt(TAG_SOUL_ACTIVE);

        // While cooling down, the effect is stripped every tick, so the lingering 40-tick effect
        // from the last protected tick is removed at once.
        if (cd > 0) {
            tag.putInt(TAG_SOUL_CD, cd - 1);
            entity.removeEffect(NightmareMobEffects.SOUL_PROTECT);
            instance.markDirty();
            return;
        }

        // A zero active counter means a new protected phase begins, so it is reloaded from config
        // before the countdown.
        if (active <= 0) {
            tag.putInt(TAG_SOUL_ACTIVE, cfg().soulProtectActiveTicks);
            active = cfg().soulProtectActiveTicks;
        }

        tag.putInt(TAG_SOUL_ACTIVE, active - 1);
        // The 40-tick effect is refreshed every protected tick, so it never lapses mid-phase.
        entity.addEffect(new MobEffectInstance(
                NightmareMobEffects.SOUL_PROTECT,
                40,
                0,
                false,
                false,
                false
        ));
        cleanseMind(entity);

        // On the last protected tick the cooldown starts; the active counter is now 0, which
        // triggers the reload once the cooldown ends.
        if (active - 1 <= 0) {
            tag.putInt(TAG_SOUL_CD, cfg().soulProtectCooldownTicks);
        }

        instance.markDirty();
    }

    /**
     * Strips mind-control, insanity and fear on every protected tick; Rampage is kept for entities
     * that hold either skill checked below.
     */
    private static void cleanseMind(LivingEntity entity) {
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));

        if (!hasWrathOrSatanael(entity)) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        }
    }

    /**
     * Both skills are looked up by id each call; a null lookup, as handled here, counts as not
     * having that skill.
     */
    private static boolean hasWrathOrSatanael(LivingEntity entity) {
        ManasSkill wrath = SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("tensura", "wrath"));
        ManasSkill satanael = SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("trmysticism", "satanael"));
        return (wrath != null && SkillUtils.hasSkill(entity, wrath))
                || (satanael != null && SkillUtils.hasSkill(entity, satanael));
    }

    /**
     * Damage is a sum of bonuses, capped, and dealt between two fixed hits. With hypothetical
     * bonuses of 10 each and a cap of 25, a low-EP, non-Majin, non-divine mob sums to 40, and its
     * middle hit is capped at 25. The preamble and postamble hits are never capped.
     */
    private void fireDominionBullet(ManasSkillInstance instance, LivingEntity user) {
        if (instance.onCoolDown(uiModeIndex(instance, MODE_DOMINION_BULLET))) {
            return;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, cfg().dominionBulletTargetRange, false);
        // Without a target within range, the method returns before any cooldown or mastery is
        // applied.
        if (target == null) {
            return;
        }

        double userEp = TensuraEPCapability.getEP(user);
        double targetEp = TensuraEPCapability.getEP(target);
        float damage = 0.0F;

        if (targetEp < userEp * cfg().dominionBulletLowEpThresholdRatio) {
            damage += (float) cfg().dominionBulletLowEpBonus;
        }
        // Every non-player gets this bonus; only players flagged as true hero or true demon lord
        // miss it.
        if (!(target instanceof Player tp
                && (TensuraPlayerCapability.isTrueHero(tp)
                || TensuraPlayerCapability.isTrueDemonLord(tp)))) {
            damage += (float) cfg().dominionBulletNonAwakenedBonus;
        }
        if (!TensuraEPCapability.isMajin(target)) {
            damage += (float) cfg().dominionBulletNonMajinBonus;
        }
        if (!isDivineBeing(target, targetEp)) {
            damage += (float) cfg().dominionBulletNonDivineBonus;
        }

        damage = Math.min((float) cfg().dominionBulletMaxDamage, damage);
        // The three spiritual hits land in order: preamble, capped bonus damage, postamble.
        TensuraDamageHelper.directSpiritualHurt(target, user, (float) cfg().dominionBulletPreambleDamage);
        TensuraDamageHelper.directSpiritualHurt(target, user, damage);
        TensuraDamageHelper.directSpiritualHurt(target, user, (float) cfg().dominionBulletPostambleDamage);

        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0F, 1.0F);
        SkillInstanceCompat.setCooldownForInstance(instance, cfg().dominionBulletCooldownSeconds);
        // Mastery is earned only on a shot that found a target.
        instance.addMasteryPoint(user);
        instance.markDirty();
    }

    /**
     * No cost or cooldown applies here. The EP gate is strict: with user EP 100,000 and a
     * multiplier of 2, a target at 200,000 is read and one at 250,000 is refused.
     */
    private void identifyEnemy(LivingEntity user) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, cfg().enemyIdentificationRange, false);
        if (target == null) {
            return;
        }

        double userEp = TensuraEPCapability.getEP(user);
        double targetEp = TensuraEPCapability.getEP(target);
        if (targetEp > userEp * cfg().enemyIdentificationMaxEpMultiplier) {
            user.sendSystemMessage(Component.translatable("trnightmare.skill.alternative.identify.too_strong")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        List<String> uniques = new ArrayList<>();
        List<String> ults = new ArrayList<>();
        // Only learned Skill subclasses with a registry name are listed, with colour codes
        // stripped; other skill types are ignored. An empty list still sends its label with
        // nothing after it.
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!(si.getSkill() instanceof Skill sk)) {
                continue;
            }
            ResourceLocation id = sk.getRegistryName();
            if (id == null) {
                continue;
            }
            String plain = StringUtil.stripColor(sk.getName().getString());
            if (sk.getType() == SkillType.UNIQUE) {
                uniques.add(plain);
            } else if (sk.getType() == SkillType.ULTIMATE) {
                ults.add(plain);
            }
        }

        user.sendSystemMessage(Component.literal("Uniques: " + String.join(", ", uniques)).withStyle(ChatFormatting.GOLD));
        user.sendSystemMessage(Component.literal("Ultimates: " + String.join(", ", ults)).withStyle(ChatFormatting.GOLD));
    }

    private void spawnParallel(LivingEntity user) {
        if (user.level().isClientSide()) {
            return;
        }

        ManasSkillInstance altInstEarly = SkillAPI.getSkillsFrom(user).getSkill(this).orElse(null);
        // The cooldown is keyed on the Parallel Existence index directly, not on uiModeIndex.
        if (altInstEarly != null && altInstEarly.onCoolDown(MODE_PARALLEL_EXISTENCE)) {
            return;
        }

        Player owner = AlternativeParallelHelper.resolveRootOwner(user);
        if (owner == null) {
            return;
        }

        // The clone cap is counted against the resolved owner player, not the caster.
        if (AlternativeParallelHelper.countParallelClones(owner) >= cfg().parallelMaxClones) {
            user.sendSystemMessage(Component.translatable("trnightmare.skill.alternative.parallel.cap",
                    cfg().parallelMaxClones).withStyle(ChatFormatting.RED));
            return;
        }

        ManasSkillInstance altInst = altInstEarly != null ? altInstEarly
                : SkillAPI.getSkillsFrom(user).getSkill(this).orElse(null);
        if (altInst != null) {
            // The instance is stamped with the owner before the clone is summoned.
            AlternativeParallelHelper.stampSkillOwner(altInst, owner);
        }

        ManasSkillInstance bdInst = AlternativeParallelHelper.ensureBodyDoubleInstance(owner);
        if (bdInst == null) {
            return;
        }

        // The clone gets the owner's max EP and current magicule, while its template and spawn
        // position come from the caster.
        double ep = EnergyHelper.getMaxEP(owner);
        double magicule = TensuraStorages.getExistenceFrom(owner).getMagicule();
        LivingEntity template = AlternativeParallelHelper.resolveBodyDoubleTemplate(user);
        CloneEntity clone = BodyDoubleSkill.summonClone(bdInst, template, user.level(), ep, magicule, CloneEntity.CopySkill.ALL, user.position());
        AlternativeParallelHelper.configureParallelClone(clone, owner, user.level());

        // The cooldown is set only after a clone has been summoned; the early exits (no owner, cap
        // reached, no Body Double instance) leave no cooldown.
        if (altInst != null) {
            altInst.setCoolDown(cfg().parallelCooldownSeconds, MODE_PARALLEL_EXISTENCE);
            altInst.markDirty();
        }

        user.sendSystemMessage(Component.translatable("trnightmare.skill.alternative.parallel")
                .withStyle(ChatFormatting.AQUA));
    }

    private boolean tickSubjugation(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        ExtraSkillConfig.SacredHaki config = ConfigRegistry.getConfig(ExtraSkillConfig.class).SacredHaki;

        // The energy check runs only on held ticks divisible by 20 (0, 20, 40…), and running out
        // ends the hold by returning false.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, uiModeIndex(instance, MODE_SUBJUGATION_CONQUEST))) {
            return false;
        }

        double ownerEp = EnergyHelper.getMaxEP(entity);
        HakiField haki = HakiField.getHaki(
                MiscEntityTypes.SACRED_HAKI_FIELD.get(),
                HakiField.HakiVariant.SACRED,
                HakiSkill.CONFIG.hakiRadius,
                config.epDifferenceMultiplier,
                HakiSkill.CONFIG.fearDuration,
                entity.position().add(0, entity.getBbHeight() / 2.0F, 0),
                entity,
                instance,
                this,
                0
        );

        // The first held tick sets the field's EP and damage and plays the start sound; ticks 2-39
        // only call getHaki, and from tick 40 on, the loop sound and holy damage repeat every
        // tick.
        if (heldTicks == 1) {
            if (haki != null) {
                haki.setEp(ownerEp);
                haki.setDamage(config.healHP);
            }
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.HAKI_START.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else if (haki != null) {
            if (heldTicks >= 40) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.HAKI_LOOP.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

                // Mastery picks between the two configured holy damage amounts.
                float holy = instance.isMastered(entity)
                        ? (float) cfg().subjugationHolyDamageMastered
                        : (float) cfg().subjugationHolyDamage;
                // The source carries the Subjugation slot, and it is used only if it is a
                // TensuraDamageSource. Holy element and dodge bypass are set once, and the same
                // source is reused for every target in the field's box inflated by 0.5, excluding
                // the caster.
                DamageSource rawHoly = TensuraDamageHelper.getAbilityDamageSource(
                        TensuraDamageTypes.HOLY_DAMAGE, entity, new AbilitySlot(instance.getSkill(), MODE_SUBJUGATION_CONQUEST));
                if (rawHoly instanceof TensuraDamageSource holySource) {
                    holySource.tensura$setElement(Element.HOLY);
                    holySource.tensura$setDodgeBypass();
                    for (LivingEntity target : entity.level().getEntitiesOfClass(
                            LivingEntity.class, haki.getBoundingBox().inflate(0.5))) {
                        if (target != entity && target.isAlive()) {
                            target.hurt(rawHoly, holy);
                        }
                    }
                }
            }
        }
        // A null field ends the hold.
        return haki != null;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_COUNT;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps at both ends: reverse from 0 gives 6, forward from 6 gives 0, and otherwise the
        // mode steps by one, e.g. reverse from 3 gives 2.
        if (reverse) {
            return mode == MODE_ABSOLUTE_SUPERIORITY ? MODE_SUBJUGATION_CONQUEST : mode - 1;
        }
        return mode == MODE_SUBJUGATION_CONQUEST ? MODE_ABSOLUTE_SUPERIORITY : mode + 1;
    }

    /** A divine being has high EP and the divine ki release skill. */
    private static boolean isDivineBeing(LivingEntity target, double targetEp) {
        // The EP bound is inclusive, so exactly 2,000,000 qualifies, and both conditions must
        // hold.
        return targetEp >= 2_000_000.0
                && SkillUtils.hasSkill(target, IntrinsicSkills.DIVINE_KI_RELEASE.get());
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // A proxy always shows its allowed mode's name, whatever mode the UI passes.
        int display = isProxyGrant(instance) ? getProxyAllowedMode(instance) : mode;
        return Component.translatable("trnightmare.skill.mode.alternative." + display);
    }
}
