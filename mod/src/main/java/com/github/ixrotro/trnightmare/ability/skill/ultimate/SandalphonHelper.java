package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.effect.NecroticEffect;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared per-mode behavior for the Sandalphon skills (barrier/condition removal, dispel,
 * eraser, necrosis, concealment and Sure Hit) and their configurable values
 * ({@link NightmareUltSkillConfig}).
 *
 * <p>The behavior is parameterized by the {@link Skill} (which supplies the learning points,
 * mode ids and damage sources) and the {@link ManasSkillInstance} holding the per-mode cooldowns.
 *
 * <p>{@link #handleInSlotHit} decides which in-slot modes fire on a landed physical hit:
 * Judgement runs everything at once via {@link #executeJudgementOnHit}, otherwise each mode
 * in the active preset runs on its own.
 */
public final class SandalphonHelper {

    // Fixed mode indices, also used as cooldown keys.
    public static final int MODE_REMOVE = 0;
    public static final int MODE_DISPEL = 1;
    public static final int MODE_ERASER = 2;
    public static final int MODE_NECROSIS = 3;
    public static final int MODE_JUDGEMENT = 4; // cooldown bucket for the all-at-once hit
    public static final int MODE_EXISTENCE = 5; // Existence Concealment

    public static final int MODE_SURE_HIT = 6;   // Punishment-only Sure Hit

    // Tag flag: true while the shared field concealment is on.
    public static final String TAG_CONCEALING = "sandalphon_concealing";

    // Mode id for the Punishment-only Sure Hit.
    public static final String MODE_ID_SURE_HIT = "sandalphon_punishment.sure_hit";

    /**
     * Shared id for the concealment attack bonus. Re-enabling replaces the modifier with this id
     * rather than stacking it, and disableConcealment removes it by this id.
     */
    private static final ResourceLocation CONCEAL_ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sandalphon_conceal_attack");

    private SandalphonHelper() {}

    /**
     * Not cached here: every caller reads whatever config is registered at the time of the call.
     */
    public static NightmareUltSkillConfig.Sandalphon cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Sandalphon;
    }

    /** Number of modes of the Judgment skill; {@link #punishmentModes} gives the Punishment count. */
    public static int judgmentModes() { return 5; }

    /**
     * Covers indices 0 to 6, so Punishment adds Existence Concealment and Sure Hit on top of
     * Judgment's 0 to 4.
     */
    public static int punishmentModes() { return 7; }

    // =====================================================================================
    // Preset helpers
    // =====================================================================================

    public static boolean isModeInPreset(LivingEntity entity, ManasSkillInstance instance, int mode) {
        IAbility state = TensuraStorages.getAbilityFrom(entity);
        // Preset membership is checked against this instance's own skill, so a mode index means
        // nothing without the skill it belongs to.
        return state.isAbilityInActivePreset(instance.getSkill(), mode);
    }

    public static boolean hasRemoveInPreset(LivingEntity entity) {
        return hasModeInPreset(entity, MODE_REMOVE);
    }

    public static boolean hasModeInPreset(LivingEntity entity, int mode) {
        // Searches both Sandalphon skills, so either one having the mode in its active preset is
        // enough. An entity with neither learned gives false.
        for (ManasSkillInstance inst : sandalphonInstances(entity)) {
            if (isModeInPreset(entity, inst, mode)) return true;
        }
        return false;
    }

    /** True while Remove is in the active preset of any Sandalphon skill the attacker has learned. */
    public static boolean canInstaBreakBarriers(LivingEntity attacker) {
        return hasRemoveInPreset(attacker);
    }

    private static List<ManasSkillInstance> sandalphonInstances(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(si -> si.getSkill() instanceof SandalphonJudgmentSkill || si.getSkill() instanceof SandalphonPunishmentSkill)
                .toList();
    }

    // =====================================================================================
    // Learning (per-mode gate, keyed by mode number)
    // =====================================================================================

    /**
     * True once the learning points stored for {@code mode} reach the skill's own per-mode
     * requirement ({@code getLearningPointRequirement}).
     */
    public static boolean isModeLearned(ManasSkillInstance instance, LivingEntity entity, Skill skill, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as 0, so a mode with no stored points counts as learned only when
        // its requirement is 0 or less.
        double learned = tag.getDouble(skill.getModeId(instance, mode));
        return learned >= skill.getLearningPointRequirement(instance, entity, mode);
    }

    // =====================================================================================
    // Per-mode behaviors (cooldown bucket is the fixed mode index)
    // =====================================================================================

    /**
     * Removes the target's barriers: clears the multilayer-barrier attribute and discards
     * {@link BarrierEntity}s owned by the target within 16 blocks, returning the points removed,
     * then purges the configured conditions from the target.
     */
    public static double breakBarriersOnTarget(LivingEntity attacker, LivingEntity target) {
        double points = 0;
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        // The points are the attribute value read before its modifiers are cleared. An attribute
        // that is absent or at 0 adds nothing and plays no sound.
        if (barrier != null && barrier.getValue() > 0) {
            points = barrier.getValue();
            barrier.removeModifiers();
            playBarrierBreak(target);
        }
        if (target.level() instanceof ServerLevel level) {
            // Only BarrierEntity instances owned by the target, within 16 blocks of its box, are
            // discarded.
            AABB box = target.getBoundingBox().inflate(16.0);
            for (BarrierEntity barrierEntity : level.getEntitiesOfClass(BarrierEntity.class, box)) {
                Entity ownerEntity = barrierEntity.getOwner();
                if (ownerEntity == target) {
                    // Each owned barrier adds at least 1 point even at 0 health. Judgement's
                    // barrier damage is therefore never 0 once a barrier entity is found.
                    points += Math.max(barrierEntity.getHealth(), 1.0F);
                    barrierEntity.discard();
                }
            }
        }
        // Runs even when no barrier was found, so Remove always also purges the configured
        // conditions.
        purgeConfiguredEffects(target, cfg().conditionPurgeIds);
        return points;
    }

    private static void playBarrierBreak(LivingEntity at) {
        at.level().playSound(null, at.getX(), at.getY(), at.getZ(),
                TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Strips every active effect whose registry id string is in {@code ids}. */
    public static void purgeConfiguredEffects(LivingEntity entity, List<String> ids) {
        // The loop iterates over a copy because removeEffect changes the live effect map while it
        // is being walked.
        for (MobEffectInstance active : List.copyOf(entity.getActiveEffects())) {
            Holder<MobEffect> holder = active.getEffect();
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(holder.value());
            // Ids are compared as full "namespace:path" strings. Effects with no registry key are
            // skipped.
            if (key != null && ids.contains(key.toString())) {
                entity.removeEffect(holder);
            }
        }
    }

    /** Strips every harmful effect from {@code entity}. */
    public static void purgeHarmfulEffects(LivingEntity entity) {
        for (MobEffectInstance active : List.copyOf(entity.getActiveEffects())) {
            if (active.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                entity.removeEffect(active.getEffect());
            }
        }
    }

    /**
     * Strips beneficial effects from the target — only those listed in {@code ids} when it is
     * non-empty, or every beneficial effect otherwise.
     */
    public static void purgeBeneficialFromTarget(LivingEntity target, List<String> ids) {
        for (MobEffectInstance active : List.copyOf(target.getActiveEffects())) {
            if (active.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL) continue;
            Holder<MobEffect> holder = active.getEffect();
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(holder.value());
            if (key == null) continue;
            // An empty list means every beneficial effect. Dispel relies on this by passing
            // List.of().
            if (ids.isEmpty() || ids.contains(key.toString())) {
                target.removeEffect(holder);
            }
        }
    }

    /** Cleanses the user: strips every harmful effect plus the configured conditions. */
    public static void tickDispelSelf(LivingEntity user) {
        purgeHarmfulEffects(user);
        purgeConfiguredEffects(user, cfg().conditionPurgeIds);
    }

    /**
     * While the skill is toggled on: keeps the user silent and re-applies Presence Concealment.
     * Cleared by {@link #clearSilentMovement}.
     */
    public static void tickSilentMovement(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) return;
        entity.setSilent(true);
        // 220 ticks is 11 s. The amplifier is level minus 1, so a concealmentLevel of 1 gives
        // amplifier 0. Each call refreshes the duration.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                220, cfg().concealmentLevel - 1, false, false, false));
    }

    /** Clears the silent-movement state set by {@link #tickSilentMovement}. */
    public static void clearSilentMovement(LivingEntity entity) {
        entity.setSilent(false);
        // This also strips Presence Concealment granted by enableConcealment, since both use the
        // same effect.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
    }

    /** Remove slot: clears/discards the target's barriers and cools the slot down. */
    public static float applyRemoveInSlot(ManasSkillInstance instance, LivingEntity attacker,
                                           LivingEntity target, DamageSource source, boolean judgement) {
        // Fires only when the attacker dealt the hit directly or caused it. Otherwise it returns
        // 0, which also gives Judgement no barrier damage.
        if (source.getDirectEntity() != attacker && source.getEntity() != attacker) return 0;
        // Inside Judgement the Remove cooldown is neither checked nor set here;
        // executeJudgementOnHit arms it.
        if (!judgement && instance.onCoolDown(MODE_REMOVE)) return 0;
        float points = (float) breakBarriersOnTarget(attacker, target);
        if (!judgement) {
            instance.setCoolDown(cfg().removeCooldown, MODE_REMOVE);
            instance.markDirty();
        }
        return points;
    }

    /**
     * Dispel slot: strips every beneficial effect and the configured conditions from the target.
     * Cooldown-gated unless fired as part of Judgement.
     */
    public static void applyDispelOnHit(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target,
                                         boolean judgement) {
        if (!judgement && instance.onCoolDown(MODE_DISPEL)) return;
        purgeBeneficialFromTarget(target, List.of());
        purgeConfiguredEffects(target, cfg().conditionPurgeIds);
        if (judgement) {
            // Also removes beneficial effects through Tensura's predicate removal.
            TensuraMobEffect.removePredicateEffect(target,
                    holder -> holder.value().getCategory() == MobEffectCategory.BENEFICIAL);
        }
        if (!judgement) {
            instance.setCoolDown(cfg().dispelCooldown, MODE_DISPEL);
            instance.markDirty();
        }
    }

    /**
     * Eraser slot: if the target's EP is below the configured proportion of the user's EP, its
     * magicules are zeroed and it is killed with SOUL_CONSUMED damage (10x max health); otherwise
     * a configured ratio of its max magicules is drained (higher ratio if it has an ultimate skill).
     * As part of Judgement the thresholds differ and the target's EP is reduced instead.
     */
    public static void applyEraserOnHit(Skill skill, ManasSkillInstance instance, LivingEntity attacker, LivingEntity target,
                                         boolean judgement) {
        if (!judgement && instance.onCoolDown(MODE_ERASER)) return;

        IExistence userEx = TensuraStorages.getExistenceFrom(attacker);
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        double userEp = userEx.getEP();
        double targetEp = targetEx.getEP();

        if (judgement) {
            // Kill gate, then drain the EP gap plus a configured share of the target's current EP.
            double killThreshold = userEp * cfg().judgementEraserKillEpRatio;
            // Example: user EP 1000 with a ratio of 0.5 kills any target below 500 EP. The
            // Judgement kill also zeroes EP, not just magicules.
            if (targetEp < killThreshold) {
                targetEx.setEP(0.0);
                targetEx.setMagicule(0.0);
                killTarget(skill, instance, attacker, target);
            } else {
                // Example: user 1000, target 800, bonus ratio 0.1 gives a gap of 200 and a drain
                // of 200 + 80 = 280, leaving 520. A target at or above the user's EP loses only
                // the bonus share. The result is clamped at 0.
                double diff = Math.max(0.0, userEp - targetEp);
                double drain = diff + targetEp * cfg().judgementEraserBonusEpRatio;
                targetEx.setEP(Math.max(0.0, targetEp - drain));
            }
        } else {
            // Same kill gate as Judgement but with its own ratio, and only magicules are zeroed.
            double killThreshold = userEp * cfg().eraserKillEpRatio;
            if (targetEp < killThreshold) {
                targetEx.setMagicule(0.0);
                killTarget(skill, instance, attacker, target);
            } else {
                boolean targetUlt = hasUltimate(target);
                double ratio = targetUlt ? cfg().eraserMpDrainUltRatio : cfg().eraserMpDrainRatio;
                double maxMp = EnergyHelper.getMaxMagicule(target);
                double drainAmount = maxMp * ratio;
                // A ratio of 0, or a target with no max magicules, skips the drain call entirely.
                if (drainAmount > 0) {
                    EnergyHelper.drainEnergy(target, attacker, drainAmount, false,
                            EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
                }
            }
        }
        if (!judgement) {
            instance.setCoolDown(cfg().eraserCooldown, MODE_ERASER);
            instance.markDirty();
        }
    }

    private static void killTarget(Skill skill, ManasSkillInstance instance, LivingEntity attacker, LivingEntity target) {
        DamageSource source = skill.createSource(instance, attacker, TensuraDamageTypes.SOUL_CONSUMED, MODE_ERASER);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
        }
        // Ten times max health, with dodge bypass set when the source supports it. Any damage
        // reduction left is not applied by this code.
        target.hurt(source, target.getMaxHealth() * 10);
    }

    /**
     * Necrosis slot: applies the Necrotic effect, strips the target's regeneration and cools
     * the slot down. Cooldown-gated unless fired as part of Judgement.
     */
    public static void applyNecrosisOnHit(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target,
                                           boolean judgement) {
        if (!judgement && instance.onCoolDown(MODE_NECROSIS)) return;
        // Durations are configured in seconds; for example 5 gives 100 ticks.
        int seconds = judgement ? cfg().judgementNecrosisDuration : cfg().necrosisDuration;
        // The effect is added only if NecroticEffect.ID is registered, but stripRegeneration below
        // runs either way.
        BuiltInRegistries.MOB_EFFECT.getHolder(NecroticEffect.ID).ifPresent(holder ->
                target.addEffect(new MobEffectInstance(holder, seconds * 20, 0, false, false, true)));
        NecroticEffect.stripRegeneration(target);
        if (!judgement) {
            instance.setCoolDown(cfg().necrosisCooldown, MODE_NECROSIS);
            instance.markDirty();
        }
    }

    /**
     * Deals Judgement's dispel damage — configured damage per barrier point removed — bypassing
     * barriers and resistance.
     */
    public static void dealJudgementDispelDamage(Skill skill, ManasSkillInstance instance, LivingEntity attacker,
                                                  LivingEntity target, float barrierPoints) {
        if (barrierPoints <= 0) return;
        // Example: 30 barrier points at 0.5 damage per point gives 15 damage at bypass level 5 for
        // both barriers and resistance.
        float damage = barrierPoints * (float) cfg().judgementBarrierDamagePerPoint;
        DamageSource source = skill.createSource(instance, attacker, DamageTypes.GENERIC, MODE_JUDGEMENT);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setBarrierBypassLevel(5);
            tensura.tensura$setResistanceBypassLevel(5);
        }
        target.hurt(source, damage);
    }

    /**
     * Judgement all-at-once hit: fires remove, dispel, eraser and necrosis together, converts the
     * removed barrier points into damage, and arms the Judgement cooldown along with each
     * operation's own cooldown.
     */
    public static void executeJudgementOnHit(Skill skill, ManasSkillInstance instance, LivingEntity attacker,
                                              LivingEntity target, DamageSource source) {
        // Only the Judgement cooldown gates this path; the four solo cooldowns are ignored and
        // then overwritten below.
        if (instance.onCoolDown(MODE_JUDGEMENT)) return;
        // Remove has to run first because its return value is the only source of the barrier
        // points turned into damage at the end.
        float barrierPoints = applyRemoveInSlot(instance, attacker, target, source, true);
        applyDispelOnHit(instance, attacker, target, true);
        applyEraserOnHit(skill, instance, attacker, target, true);
        applyNecrosisOnHit(instance, attacker, target, true);
        dealJudgementDispelDamage(skill, instance, attacker, target, barrierPoints);
        // Every bucket is armed even when the inner steps did nothing, for example when Remove
        // returned 0.
        instance.setCoolDown(cfg().judgementCooldown, MODE_JUDGEMENT);
        // The all-at-once hit also spends all four solo buckets.
        instance.setCoolDown(cfg().removeCooldown, MODE_REMOVE);
        instance.setCoolDown(cfg().dispelCooldown, MODE_DISPEL);
        instance.setCoolDown(cfg().eraserCooldown, MODE_ERASER);
        instance.setCoolDown(cfg().necrosisCooldown, MODE_NECROSIS);
        instance.markDirty();
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /**
     * Sure Hit (Punishment-only): requires the skill mastered, the mode learned, no cooldown and
     * the user on the ground or in water. Enables concealment with the attack bonus, then dashes
     * toward the looked-at block (floored to a standable position), striking every non-allied
     * living entity along the path, teleports the user there and swings the main hand.
     */
    public static void executeSureHit(Skill skill, ManasSkillInstance instance, LivingEntity entity) {
        // Checks are ordered mastery, learned, cooldown, footing, then server side. A failed check
        // leaves no state changed.
        if (!instance.isMastered(entity)) return;
        if (!isModeLearned(instance, entity, skill, MODE_SURE_HIT)) return;
        if (instance.onCoolDown(MODE_SURE_HIT)) return;
        // Only usable from the ground or from water.
        if (!entity.onGround() && !entity.isInWaterOrBubble()) return;
        if (!(entity.level() instanceof ServerLevel level)) return;

        // Concealment is enabled before the damage is read, so the attack bonus is included in
        // ATTACK_DAMAGE for every strike in the dash.
        enableConcealment(instance, entity, true);

        double range = cfg().sureHitDashRange;
        BlockHitResult h = ObjectSelectionHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);
        // The destination is the block next to the hit face, floored to a standable position.
        Vec3 vec3 = ObjectSelectionHelper.getFloorPos(h.getBlockPos().relative(h.getDirection()));
        // The path starts at the user's mid-height, not at its feet.
        Vec3 source = entity.position().add(0, entity.getBbHeight() / 2, 0);
        Vec3 offSet = vec3.subtract(source);
        // Steps are 1 block apart, from 1 to floor(length) - 1. A path of 5.7 checks steps 1 to 4,
        // and a path under 2 blocks strikes no one.
        for (int i = 1; i < Mth.floor(offSet.length()); i++) {
            Vec3 pos = source.add(offSet.normalize().scale(i));
            AABB box = new AABB(ObjectSelectionHelper.getBlockPos(pos))
                    .inflate(Math.max(entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 2.0));
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                    t -> t != entity && !t.isAlliedTo(entity))) {
                // The same for every target: attack × crit multiplier × config. For example 20 ×
                // 1.5 × 2 = 60.
                float amount = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        * entity.getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER)
                        * cfg().sureHitDamageMultiplier);
                DamageSource damageSource = skill.createSource(instance, entity, DamageTypes.MOB_ATTACK, MODE_SURE_HIT);
                // Item and enchantment post-attack effects apply only when the hurt call succeeds.
                if (target.hurt(damageSource, amount)) {
                    ItemStack stack = entity.getMainHandItem();
                    stack.getItem().hurtEnemy(stack, target, entity);
                    EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, damageSource, stack);
                }
                // Set after every match, even when the hurt failed.
                target.invulnerableTime = 40; // Damage blocking
            }
        }

        // Fall distance is cleared before the teleport so the jump does not land with fall
        // distance built up earlier.
        entity.resetFallDistance();
        entity.teleportTo(vec3.x(), vec3.y(), vec3.z());
        entity.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown is armed whether or not anything was struck.
        instance.setCoolDown(cfg().sureHitCooldown, MODE_SURE_HIT);
        instance.markDirty();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.INSTANT_MOVE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Sets the concealing flag and grants Presence Concealment; with {@code attackBoost} also adds the attack bonus. */
    public static void enableConcealment(ManasSkillInstance instance, LivingEntity entity, boolean attackBoost) {
        // The flag lives in this instance's tag, so each Sandalphon skill instance keeps its own
        // concealment state.
        instance.getOrCreateTag().putBoolean(TAG_CONCEALING, true);
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                220, cfg().concealmentLevel - 1, false, false, false));
        if (attackBoost) {
            AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attack != null) {
                // A permanent modifier stays until disableConcealment removes it by id.
                attack.addOrReplacePermanentModifier(new AttributeModifier(CONCEAL_ATTACK,
                        cfg().concealAttackBonus, AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /** Strips the concealment + attack bonus granted by {@link #enableConcealment}. */
    public static void disableConcealment(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean(TAG_CONCEALING, false);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.removeModifier(CONCEAL_ATTACK);
        }
    }

    /** True while the shared field concealment is on. */
    public static boolean isConcealing(ManasSkillInstance instance) {
        // A missing flag reads as false, which means not concealing.
        return instance.getOrCreateTag().getBoolean(TAG_CONCEALING);
    }

    /**
     * Existence Concealment: toggles the same shared concealment that Sure Hit enables, so the
     * two read as one state.
     */
    public static void toggleExistenceConcealment(ManasSkillInstance instance, LivingEntity entity) {
        if (isConcealing(instance)) {
            disableConcealment(instance, entity);
        } else {
            // Toggling on always includes the attack bonus, just as Sure Hit does.
            enableConcealment(instance, entity, true);
        }
    }

    private static boolean hasUltimate(LivingEntity entity) {
        // True for any learned Skill of ULTIMATE type, whatever it is.
        return SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().anyMatch(si -> {
            ManasSkill manasSkill = si.getSkill();
            return manasSkill instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE;
        });
    }

    /**
     * Entry point for a landed physical hit: if Judgement is in the active preset only the
     * all-at-once hit fires; otherwise each of Remove, Dispel, Eraser and Necrosis that is in
     * the active preset runs on its own.
     */
    public static void handleInSlotHit(Skill skill, ManasSkillInstance instance, LivingEntity attacker,
                                        LivingEntity target, DamageSource source) {
        // Non-physical damage triggers no in-slot mode.
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return;
        // With Judgement in the preset the solo modes never run, even while Judgement is on
        // cooldown and does nothing itself.
        if (isModeInPreset(attacker, instance, MODE_JUDGEMENT)) {
            executeJudgementOnHit(skill, instance, attacker, target, source);
            return;
        }
        // Each solo mode checks and sets only its own cooldown, so any subset can fire on the same
        // hit.
        if (isModeInPreset(attacker, instance, MODE_REMOVE)) applyRemoveInSlot(instance, attacker, target, source, false);
        if (isModeInPreset(attacker, instance, MODE_DISPEL)) applyDispelOnHit(instance, attacker, target, false);
        if (isModeInPreset(attacker, instance, MODE_ERASER)) applyEraserOnHit(skill, instance, attacker, target, false);
        if (isModeInPreset(attacker, instance, MODE_NECROSIS)) applyNecrosisOnHit(instance, attacker, target, false);
    }
}
