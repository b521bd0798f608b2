/*
 * Implements a four-mode ultimate skill built around a Salvation effect that the holder's own
 * melee hits stack on enemies. Retribution and purgatory spend those stacks: retribution deals
 * spiritual damage per level, and purgatory slashes or teleports, executing low-EP targets and
 * recording them in a saved-targets list in the instance tag. The saved count then scales the
 * passive parts: attribute bonuses while toggled, a cut to incoming damage, bonus spiritual damage
 * on hits and a death revival. Each server tick rebuilds the attribute modifiers from the current
 * slot, toggle and saved count, and the peaceful flag stored in the same tag ends whenever the
 * holder damages something. Settings come from cfg() on every use, with a default config object as
 * fallback.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.extra.MultidimensionalBarrierSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Modes are whole numbers 0 to 3 that act only while the skill sits in the matching slot, checked
 * through isInSlot; the toggle state separately governs the saved-count bonuses.
 */
public class AzraelSkill extends UltimateSkill {
    /**
     * The four mode constants match the count of 4 in getModes and the modulo-4 cycle in nextMode,
     * so adding a mode needs all three changed together.
     */
    public static final int MODE_HOSTILITY_ERASURE = 0;
    public static final int MODE_RETRIBUTION = 1;
    public static final int MODE_PURGATORY = 2;
    public static final int MODE_POLAR_STAR = 3;
    /**
     * Used whenever the config registry has no NightmareUltSkillConfig or its Azrael section is
     * null, so cfg() never returns null.
     */
    private static final NightmareUltSkillConfig.Azrael FALLBACK = new NightmareUltSkillConfig.Azrael();
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/ultimateshield.png");

    /**
     * Fixed ids let addOrReplacePermanentModifier overwrite the same modifier each tick instead of
     * stacking a new one, and let the clear methods find it again.
     */
    private static final ResourceLocation DANGER_MELEE = ResourceLocation.fromNamespaceAndPath("trnightmare", "azrael_danger_melee");
    private static final ResourceLocation DANGER_PROJECTILE = ResourceLocation.fromNamespaceAndPath("trnightmare", "azrael_danger_projectile");
    private static final ResourceLocation DANGER_CRIT = ResourceLocation.fromNamespaceAndPath("trnightmare", "azrael_danger_crit");
    private static final ResourceLocation SAVIOUR_PRESENCE = ResourceLocation.fromNamespaceAndPath("trnightmare", "azrael_saviour_presence");
    private static final ResourceLocation SAVIOUR_MP_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "azrael_saviour_mp_regen");
    private static final ResourceLocation SAVIOUR_ATTACK = ResourceLocation.fromNamespaceAndPath("trnightmare", "azrael_saviour_attack");

    /**
     * Boolean in the instance tag marking hostility erasure as active; it is absent or false by
     * default.
     */
    private static final String TAG_PEACEFUL = "AzraelPeaceful";
    /**
     * List of string keys from savedKey; its size is the saved count that every passive bonus
     * scales from.
     */
    private static final String TAG_SAVED = "AzraelSavedTargets";
    /**
     * max() with this comparator picks the highest Salvation level, and among equal levels the
     * lowest health, since health is negated; for example, level 3 at 10 health beats level 3 at
     * 20 health.
     */
    private static final Comparator<LivingEntity> PURGATORY_PRIORITY = Comparator
            .comparingInt(AzraelSkill::getSalvationLevel)
            .thenComparingDouble(target -> -target.getHealth());
    // Set while a purgatory slash deals its damage, so that hit does not stack salvation again.
    private static final ThreadLocal<Boolean> PURGATORY_SLASHING = ThreadLocal.withInitial(() -> false);

    public AzraelSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Reads the Azrael section fresh on each call, so config reloads take effect without caching.
     */
    private static NightmareUltSkillConfig.Azrael cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Azrael != null ? root.Azrael : FALLBACK;
    }

    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    public int getMaxMastery() {
        // Reads the angelic-ultimate mastery cap from the mastery section of the root config, or
        // from the fallback when no root config is registered.
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null ? root.ultMasteryConfig.masteryAngelicUlt : FALLBACK.masteryAngelicUlt;
    }

    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS);
    }

    /**
     * Returns false for every EP value, so the EP-based acquisition check never grants this skill.
     */
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    /**
     * Mastery is compared against zero, so any instance with non-negative mastery can toggle and
     * tick.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    /**
     * Temporary copies of the skill skip the barrier grant and the tag setup. Otherwise an
     * existing saved list is kept and only created when missing, while the peaceful flag is always
     * reset on learning.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (instance.isTemporarySkill()) {
            return;
        }

        MultidimensionalBarrierSkill.grantBarrierSkill(instance, entity);
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_SAVED, Tag.TAG_LIST)) {
            tag.put(TAG_SAVED, new ListTag());
        }
        if (tag.contains(TAG_PEACEFUL)) {
            tag.remove(TAG_PEACEFUL);
        }
        instance.markDirty();
    }

    /**
     * Clears the peaceful flag and all six attribute modifiers before the parent handler runs, so
     * none outlive the skill.
     */
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        clearPeaceful(instance, entity, true);
        clearDangerDetection(entity);
        clearSaviourBonuses(entity);
        super.onForgetSkill(instance, entity);
    }

    /**
     * Runs only on the server. It re-syncs both modifier groups every tick so their values follow
     * slot changes and saved-count growth, and it keeps pacifying nearby mobs while peaceful.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        syncDangerDetection(entity, instance);
        syncSaviourBonuses(entity, instance);
        if (isPeaceful(instance)) {
            pacifyNearbyMobs(entity);
        }
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        syncSaviourBonuses(entity, instance);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        clearSaviourBonuses(entity);
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Reverse adds 3 instead of subtracting 1 to keep the result non-negative: mode 0 reversed
        // gives (0+3)%4 = 3.
        return reverse ? (mode + 3) % 4 : (mode + 1) % 4;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_HOSTILITY_ERASURE -> "hostility_erasure";
            case MODE_RETRIBUTION -> "retribution";
            case MODE_PURGATORY -> "purgatory";
            case MODE_POLAR_STAR -> "polar_star";
            default -> super.getModeId(instance, mode);
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_HOSTILITY_ERASURE -> Component.translatable("trnightmare.skill.mode.azrael.hostility_erasure");
            case MODE_RETRIBUTION -> Component.translatable("trnightmare.skill.mode.azrael.retribution");
            case MODE_PURGATORY -> Component.translatable("trnightmare.skill.mode.azrael.purgatory");
            case MODE_POLAR_STAR -> Component.translatable("trnightmare.skill.mode.azrael.polar_star");
            default -> Component.empty();
        };
    }

    /**
     * Mastered holders toggle hostility erasure with a press; unmastered holders instead keep it
     * active only while holding (see onHeld and onRelease). Retribution fires once per press.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !isInSlot(entity, instance, mode)) {
            return;
        }

        if (mode == MODE_HOSTILITY_ERASURE) {
            if (instance.isMastered(entity)) {
                setPeaceful(instance, entity, !isPeaceful(instance), false);
            }
        } else if (mode == MODE_RETRIBUTION) {
            castRetribution(instance, entity);
        }
    }

    /**
     * Returns true on every path, including client side and when the mode is not slotted.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || !isInSlot(entity, instance, mode)) {
            return true;
        }

        if (mode == MODE_HOSTILITY_ERASURE) {
            if (!instance.isMastered(entity)) {
                // Set silently because this runs every held tick; setPeaceful also re-pacifies
                // when the flag is already on.
                setPeaceful(instance, entity, true, true);
            }
        } else if (mode == MODE_PURGATORY) {
            holdPurgatory(instance, entity, heldTicks);
        }
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing ends the hold-only peace for unmastered holders; mastered holders keep their
        // toggled state.
        if (!entity.level().isClientSide() && mode == MODE_HOSTILITY_ERASURE && !instance.isMastered(entity)) {
            clearPeaceful(instance, entity, true);
        }
    }

    /**
     * Any positive damage to another entity first ends peaceful mode. Salvation and the polar star
     * bonus apply only to non-allied targets hit physically with the holder as the direct entity,
     * so projectiles do not count.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (target == entity || amount.get() <= 0.0f) {
            return true;
        }

        if (isPeaceful(instance)) {
            clearPeaceful(instance, entity, true);
        }

        if (!target.isAlliedTo(entity) && source.getDirectEntity() == entity && TensuraDamageHelper.isPhysicalAttack(source)) {
            // The thread-local flag stops a purgatory slash from adding the Salvation level that
            // the same slash is about to remove.
            if (isInSlot(entity, instance, MODE_RETRIBUTION) && !PURGATORY_SLASHING.get()) {
                tryApplySalvation(instance, entity, target);
            }
            if (isInSlot(entity, instance, MODE_POLAR_STAR)) {
                applyPolarStarBonus(instance, entity, target, source);
            }
        }
        return true;
    }

    /**
     * The two reductions multiply. With 120 saved the reduction is 120/600 = 0.2, so 100 damage
     * becomes 80, then is scaled by hostilityDamageMultiplier if peaceful.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        float adjusted = amount.get();
        if (instance.isToggled()) {
            adjusted *= (float) (1.0 - saviourDamageReduction(instance));
        }
        if (isPeaceful(instance)) {
            adjusted *= (float) cfg().hostilityDamageMultiplier;
        }
        amount.set(adjusted);
        return true;
    }

    /**
     * Revival needs polar star slotted and off cooldown. It returns false only on the revival
     * path; every other path returns true.
     */
    @SuppressWarnings("resource")
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide() || !isInSlot(entity, instance, MODE_POLAR_STAR) || instance.onCoolDown(MODE_POLAR_STAR)) {
            return true;
        }

        // The ratio is saved/100 capped by polarStarRestoreCap: 30 saved gives 0.3. With no saved
        // targets the ratio is 0, so there is no revival and no cooldown is spent.
        double restoreRatio = polarStarRestoreRatio(instance);
        if (restoreRatio <= 0.0) {
            return true;
        }

        // The 0.01 floor keeps health positive even if the ratio is tiny.
        entity.setHealth(Math.max(0.01f, (float) (entity.getMaxHealth() * restoreRatio)));
        TensuraEPCapability.setSpiritualHealth(entity, entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * restoreRatio);
        entity.clearFire();
        entity.setRemainingFireTicks(0);
        // Grants at least 60 ticks of invulnerability without shortening a longer existing window.
        entity.invulnerableTime = Math.max(entity.invulnerableTime, 60);
        instance.setCoolDown(cfg().polarStarCooldownSeconds, MODE_POLAR_STAR);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0f, 1.0f);
        return false;
    }

    /**
     * Damage is retributionDamagePerLevel times each target's Salvation level, and the stacks are
     * not consumed. A cast earns one mastery point only if at least one target had Salvation.
     */
    private void castRetribution(ManasSkillInstance instance, LivingEntity entity) {
        AABB area = entity.getBoundingBox().inflate(cfg().retributionRadius);
        boolean hitAny = false;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area, candidate -> candidate != entity && candidate.isAlive() && !candidate.isAlliedTo(entity))) {
            int level = getSalvationLevel(target);
            if (level <= 0) {
                continue;
            }

            hitAny = true;
            TensuraDamageHelper.directSpiritualHurt(target, entity, (float) (cfg().retributionDamagePerLevel * level));
        }
        if (hitAny) {
            instance.addMasteryPoint(entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 0.6f, 1.2f);
        }
    }

    /**
     * Only living, non-allied targets with Salvation inside purgatoryRadius count. If any is
     * within slash range, the lowest-health one is slashed every purgatorySlashIntervalTicks of
     * holding; otherwise the holder teleports to the highest-priority target every 10 held ticks.
     */
    private void holdPurgatory(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        List<LivingEntity> candidates = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(cfg().purgatoryRadius), target -> target != entity && target.isAlive() && !target.isAlliedTo(entity) && getSalvationLevel(target) > 0);
        if (candidates.isEmpty()) {
            return;
        }

        // Squared so it compares directly with distanceToSqr without a square root.
        double slashDistanceSqr = cfg().purgatorySlashRange * cfg().purgatorySlashRange;
        LivingEntity closeTarget = candidates.stream()
                .filter(target -> entity.distanceToSqr(target) <= slashDistanceSqr)
                .min(Comparator.comparingDouble(LivingEntity::getHealth))
                .orElse(null);
        if (closeTarget != null) {
            // With an interval of 5, slashes land at held ticks 0, 5, 10 and so on; ticks in
            // between do nothing and skip the teleport branch too.
            if (heldTicks % cfg().purgatorySlashIntervalTicks == 0) {
                performPurgatorySlash(instance, entity, closeTarget);
            }
            return;
        }

        LivingEntity teleportTarget = candidates.stream().max(PURGATORY_PRIORITY).orElse(null);
        if (teleportTarget != null && heldTicks % 10 == 0) {
            teleportNearTarget(entity, teleportTarget);
            instance.addMasteryPoint(entity);
        }
    }

    /**
     * Deals attack damage times purgatoryAttackMultiplier as a normal player or mob attack, then
     * removes one Salvation level and may execute the target.
     */
    @SuppressWarnings("resource")
    private void performPurgatorySlash(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        int level = getSalvationLevel(target);
        if (level <= 0) {
            return;
        }

        DamageSource source = entity instanceof Player player ? player.damageSources().playerAttack(player) : entity.damageSources().mobAttack(entity);
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * cfg().purgatoryAttackMultiplier);
        // The finally block clears the flag even if hurt throws, so later normal hits on this
        // thread still stack Salvation.
        PURGATORY_SLASHING.set(true);
        boolean hurt;
        try {
            hurt = target.hurt(source, damage);
        } finally {
            PURGATORY_SLASHING.remove();
        }
        // A rejected hit, for example during invulnerability frames, spends no Salvation and earns
        // no mastery.
        if (!hurt) {
            return;
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        reduceSalvation(target, level);

        double userEp = TensuraEPCapability.getEP(entity);
        double targetEp = TensuraEPCapability.getEP(target);
        // Executes when the target's EP is at most the user's EP times purgatoryExecuteEpRatio:
        // with user EP 10000 and ratio 0.5, targets at 5000 EP or below are killed and saved.
        if (targetEp <= userEp * cfg().purgatoryExecuteEpRatio) {
            forceKill(target, entity);
            // The returned count includes the target even if its key was already saved, so the
            // message shows the list size either way.
            int savedCount = markSaved(instance, target);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.azrael.message.save_registered", target.getName(), savedCount).withStyle(ChatFormatting.GOLD), true);
            }
        }

        instance.addMasteryPoint(entity);
    }

    /**
     * Each successful roll raises Salvation by one level up to the cap. The amplifier is level
     * minus one, so amplifier + 2 is the next level: amplifier 1 (level 2) gives level 3, stored
     * as amplifier 2. A new effect resets the duration.
     */
    private void tryApplySalvation(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        double chance = instance.isMastered(entity) ? cfg().retributionChanceMastered : cfg().retributionChance;
        if (entity.getRandom().nextDouble() >= chance) {
            return;
        }

        int cap = instance.isMastered(entity) ? cfg().salvationCapMastered : cfg().salvationCap;
        MobEffectInstance current = target.getEffect(NightmareMobEffects.SALVATION);
        int nextLevel = current == null ? 1 : Math.min(cap, current.getAmplifier() + 2);
        MobEffectInstance salvation = new MobEffectInstance(NightmareMobEffects.SALVATION, cfg().salvationDurationTicks, nextLevel - 1, false, false, true);
        TensuraMobEffect.addEffect(target, salvation, entity, this, 1);
        instance.addMasteryPoint(entity);
    }

    /**
     * Adds saved percent of attack damage as spiritual damage: 25 saved with 40 attack deals 10
     * extra.
     */
    private void applyPolarStarBonus(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source) {
        int saved = getSavedCount(instance);
        if (saved <= 0) {
            return;
        }

        float bonus = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * (saved / 100.0));
        if (bonus > 0.0f) {
            TensuraDamageHelper.directSpiritualHurt(target, entity, source, bonus);
        }
    }

    /**
     * Uses the slot check without a mode, so these dodge and crit bonuses apply whichever mode is
     * slotted, independent of the toggle.
     */
    private void syncDangerDetection(LivingEntity entity, ManasSkillInstance instance) {
        boolean enabled = isInSlot(entity, instance);
        applyModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DANGER_MELEE, cfg().dangerDetectionDodge, AttributeModifier.Operation.ADD_VALUE, enabled);
        applyModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DANGER_PROJECTILE, cfg().dangerDetectionDodge, AttributeModifier.Operation.ADD_VALUE, enabled);
        applyModifier(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, DANGER_CRIT, cfg().dangerDetectionCrit, AttributeModifier.Operation.ADD_VALUE, enabled);
    }

    private void clearDangerDetection(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DANGER_MELEE);
        removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DANGER_PROJECTILE);
        removeModifier(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, DANGER_CRIT);
    }

    /**
     * Bonuses exist only while toggled. With 40 saved they are +14 presence sense (4 + 40/4), +5
     * magicule regeneration and +20 attack damage.
     */
    private void syncSaviourBonuses(LivingEntity entity, ManasSkillInstance instance) {
        if (!instance.isToggled()) {
            clearSaviourBonuses(entity);
            return;
        }

        int saved = getSavedCount(instance);
        applyModifier(entity, TensuraAttributes.PRESENCE_SENSE, SAVIOUR_PRESENCE, 4.0 + saved / 4.0, AttributeModifier.Operation.ADD_VALUE, true);
        applyModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, SAVIOUR_MP_REGEN, saved / 8.0, AttributeModifier.Operation.ADD_VALUE, true);
        applyModifier(entity, Attributes.ATTACK_DAMAGE, SAVIOUR_ATTACK, saved / 2.0, AttributeModifier.Operation.ADD_VALUE, true);
    }

    private void clearSaviourBonuses(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.PRESENCE_SENSE, SAVIOUR_PRESENCE);
        removeModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, SAVIOUR_MP_REGEN);
        removeModifier(entity, Attributes.ATTACK_DAMAGE, SAVIOUR_ATTACK);
    }

    /**
     * Capped at 99%, which is reached at 594 saved.
     */
    private double saviourDamageReduction(ManasSkillInstance instance) {
        return Math.min(0.99, getSavedCount(instance) / 600.0);
    }

    private double polarStarRestoreRatio(ManasSkillInstance instance) {
        return Math.min(cfg().polarStarRestoreCap, getSavedCount(instance) / 100.0);
    }

    /**
     * Adds or replaces by id when enabled and removes by id otherwise; entities lacking the
     * attribute are skipped.
     */
    private static void applyModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation, boolean enabled) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        if (enabled) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        } else {
            instance.removeModifier(id);
        }
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Deduplicates by key before adding. The put re-attaches the list, which matters when getList
     * returned a fresh empty list because the key was absent or of another type.
     */
    private static int markSaved(ManasSkillInstance instance, LivingEntity target) {
        String key = savedKey(target);
        CompoundTag tag = instance.getOrCreateTag();
        ListTag saved = tag.getList(TAG_SAVED, Tag.TAG_STRING);
        for (int i = 0; i < saved.size(); i++) {
            if (key.equals(saved.getString(i))) {
                return saved.size();
            }
        }
        saved.add(StringTag.valueOf(key));
        tag.put(TAG_SAVED, saved);
        instance.markDirty();
        return saved.size();
    }

    /**
     * Players are keyed by UUID, everything else by entity type, so each mob type counts once
     * toward the saved total no matter how many are executed.
     */
    private static String savedKey(LivingEntity target) {
        if (target instanceof Player player) {
            return "player:" + player.getUUID();
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        return "entity:" + key;
    }

    /**
     * Reads without writing, so a missing list counts as 0.
     */
    private static int getSavedCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getList(TAG_SAVED, Tag.TAG_STRING).size();
    }

    /**
     * Level is amplifier + 1, or 0 when the effect is absent, so any positive level means at least
     * one stack.
     */
    private static int getSalvationLevel(LivingEntity target) {
        MobEffectInstance effect = target.getEffect(NightmareMobEffects.SALVATION);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    /**
     * Level 1 removes the effect. Higher levels re-add it one level lower (amplifier previousLevel
     * - 2) with the current remaining duration, or a full duration if the effect vanished.
     */
    private static void reduceSalvation(LivingEntity target, int previousLevel) {
        if (previousLevel <= 1) {
            target.removeEffect(NightmareMobEffects.SALVATION);
            return;
        }
        MobEffectInstance current = target.getEffect(NightmareMobEffects.SALVATION);
        int duration = current != null ? current.getDuration() : cfg().salvationDurationTicks;
        target.addEffect(new MobEffectInstance(NightmareMobEffects.SALVATION, duration, previousLevel - 2, false, false, true));
    }

    /**
     * Lands 1.5 blocks behind where the target faces, at the target's own height.
     */
    private void teleportNearTarget(LivingEntity entity, LivingEntity target) {
        Vec3 offset = target.getLookAngle().normalize().scale(-1.5);
        Vec3 destination = target.position().add(offset);
        entity.teleportTo(destination.x, target.getY(), destination.z);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 20, 0.25, 0.25, 0.25, 0.0);
        }
    }

    /**
     * Escalates until the target is dead: zero health first, then maximal death-wish ability
     * damage, then kill(), each step only if the previous one left it alive.
     */
    private static void forceKill(LivingEntity target, LivingEntity attacker) {
        if (target.isDeadOrDying()) {
            return;
        }
        target.setHealth(0.0f);
        if (!target.isDeadOrDying()) {
            target.hurt(TensuraDamageHelper.getAbilityDamageSource(TensuraDamageTypes.DEATH_WISH, attacker, null), Float.MAX_VALUE);
        }
        if (!target.isDeadOrDying()) {
            target.kill();
        }
    }

    /**
     * An unchanged state still re-pacifies when peaceful but skips the tag write and message.
     * Messages appear only for players and only when not silent.
     */
    private void setPeaceful(ManasSkillInstance instance, LivingEntity entity, boolean peaceful, boolean silent) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean current = tag.getBoolean(TAG_PEACEFUL);
        if (current == peaceful) {
            if (peaceful) {
                pacifyNearbyMobs(entity);
            }
            return;
        }

        tag.putBoolean(TAG_PEACEFUL, peaceful);
        instance.markDirty();
        if (peaceful) {
            pacifyNearbyMobs(entity);
        }
        if (!silent && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(peaceful ? "trnightmare.skill.azrael.message.hostility_on" : "trnightmare.skill.azrael.message.hostility_off").withStyle(peaceful ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
        }
    }

    private void clearPeaceful(ManasSkillInstance instance, LivingEntity entity, boolean silent) {
        setPeaceful(instance, entity, false, silent);
    }

    /**
     * Within hostilityPacifyRadius, a mob is calmed if it targets the holder or stands within 8
     * blocks (64 is 8 squared).
     */
    private void pacifyNearbyMobs(LivingEntity entity) {
        AABB area = entity.getBoundingBox().inflate(cfg().hostilityPacifyRadius);
        for (Mob mob : entity.level().getEntitiesOfClass(Mob.class, area, nearby -> nearby.isAlive() && (nearby.getTarget() == entity || entity.distanceToSqr(nearby) <= 64.0))) {
            pacify(mob);
        }
    }

    /**
     * Null when the entity has not learned the skill.
     */
    private static ManasSkillInstance getAzraelInstance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill((ManasSkill) UltimateSkills.AZRAEL.get()).orElse(null);
    }

    private static boolean isPeaceful(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_PEACEFUL);
    }

    /**
     * Static entry point for code holding only an entity; false when the skill is missing.
     */
    public static boolean isPeaceful(LivingEntity entity) {
        ManasSkillInstance instance = getAzraelInstance(entity);
        return instance != null && isPeaceful(instance);
    }

    /**
     * Clears the current target, revenge target, aggression, path and the attack, anger and walk
     * memories, so both goal-based and brain-based mobs stop pursuing.
     */
    public static void pacify(Mob mob) {
        mob.setTarget(null);
        mob.setLastHurtByMob(null);
        mob.setAggressive(false);
        mob.getNavigation().stop();
        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        mob.getBrain().eraseMemory(MemoryModuleType.ANGRY_AT);
        mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

}
