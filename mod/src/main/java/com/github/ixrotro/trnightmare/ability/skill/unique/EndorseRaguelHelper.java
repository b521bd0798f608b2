/*
 * Server-side logic shared by three tiers of one skill family, whose numbers come from Profile.
 * Encore gives the caster or an ally a temporary multilayer barrier plus five effects. Stockpile
 * charges a percentage that the next hit spends as extra damage, sometimes with added flame
 * damage. Amplification adds attribute modifiers while toggled on. State lives in the skill
 * instance's tag (stockpile percent, encore expiry, barrier holder UUID, consuming flag) and in
 * attribute modifiers keyed by fixed resource locations, so later calls can find, stack or remove
 * what earlier calls added. Encore needs tickEncoreBarrier called each tick to expire its barrier,
 * and Stockpile is filled by pressStockpile and spent by consumeStockpileOnHit.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.feature.ego.personalities.JoyfulEgo;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.config.ability.skill.ExtraSkillConfig;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class EndorseRaguelHelper {
    /**
     * Tag key for the charged percentage on the skill instance; a missing key reads as 0, and
     * every write is clamped to 0 or more.
     */
    public static final String TAG_STOCKPILE = "endorse_stockpile";
    /**
     * Absolute game time, in ticks, at which the encore barrier is removed; 0 means no expiry is
     * pending.
     */
    public static final String TAG_ENCOUR_UNTIL = "endorse_encore_until";
    /**
     * UUID of whichever entity received the encore barrier, the caster or an ally.
     */
    public static final String TAG_ENCOUR_TARGET = "endorse_encore_target";
    /**
     * True only while consumeStockpileOnHit is running, so a consume call made during that window
     * returns the base damage unchanged.
     */
    public static final String TAG_STOCKPILE_CONSUMING = "endorse_stockpile_consuming";
    /** Set on the attacker's persistent data while Stockpile flame damage is being applied. */
    public static final String PERSIST_STOCKPILE_FLAME = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "stockpile_flame").toString();

    /**
     * Particle count for stockpile aura bursts and for the lower aura tiers.
     */
    public static final int PARTICLE_BURST = 8;
    /**
     * Larger particle count used for the flame and soul-fire auras.
     */
    public static final int PARTICLE_SUPER = 15;

    /**
     * Modifier id on the multilayer barrier attribute; casting, ticking and clearing all use this
     * id, so only the encore's share of the barrier is touched.
     */
    private static final ResourceLocation ENCOUR_BARRIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "endorse_encore_barrier");
    /**
     * Raguel and Cthugha each have their own regen, learning and mastery ids, so removing one
     * tier's amplification leaves the other's modifiers in place.
     */
    private static final ResourceLocation RAGUEL_MP_REGEN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "raguel_mp_regen");
    private static final ResourceLocation RAGUEL_LEARN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "raguel_learning");
    private static final ResourceLocation RAGUEL_MASTER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "raguel_mastery");
    private static final ResourceLocation CTHUGHA_MP_REGEN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthugha_mp_regen");
    private static final ResourceLocation CTHUGHA_LEARN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthugha_learning");
    private static final ResourceLocation CTHUGHA_MASTER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthugha_mastery");
    /**
     * Same id the Thought Acceleration skill is toggled with; amplification writes its speed and
     * chant modifiers under it, so addOrReplace overwrites rather than stacks them.
     */
    private static final ResourceLocation THOUGHT_ACCEL =
            ResourceLocation.fromNamespaceAndPath("tensura", "thought_acceleration");
    /** Vanilla cured zombie villager stat. */
    private static final ResourceLocation CURED_ZOMBIE_VILLAGER =
            ResourceLocation.fromNamespaceAndPath("minecraft", "cured_zombie_villager");

    /**
     * 1200 ticks is 60 seconds at 20 ticks per second; used for both the effect durations and the
     * barrier expiry, so they end together unless the barrier breaks first.
     */
    private static final int ENCOUR_DURATION_TICKS = 1200;
    /**
     * Used when charging and when spending, so both actions put the skill on the same cooldown.
     */
    private static final int STOCKPILE_COOLDOWN_SECONDS = 5;

    /**
     * Per-tier numbers, given in constructor order. Example: ENDORSE grants a barrier of 1.2 times
     * the target's max health (1.45 once mastered), and caps Stockpile at 100 (200 mastered) in
     * steps of 20, so five presses fill the unmastered cap.
     */
    public enum Profile {
        ENDORSE(1.2, 1.45, 100, 200, 20, 50f, 0f, 4, 2, 25, 2, 3),
        RAGUEL(1.45, 1.9, 225, 500, 40, 0f, 50f, 10, 2, 50, 3, 18),
        CTHUGHA(1.9, 2.8, 225, 500, 40, 0f, 50f, 20, 3, 100, 6, 36);

        public final double barrierMultiplier;
        public final double barrierMultiplierMastered;
        public final int stockpileCap;
        public final int stockpileCapMastered;
        public final int stockpileChargeStep;
        /**
         * Flat flame damage that ENDORSE adds when the effective stockpile is at least 200;
         * ENDORSE is the only tier that reads it.
         */
        public final float flameAt200;
        /**
         * Flame damage that RAGUEL and CTHUGHA add for each full 100 of effective stockpile above
         * 200.
         */
        public final float flamePer100Over200;
        /**
         * Effect amplifiers are zero-based in Minecraft, so 4 is level V of Strengthen.
         */
        public final int strengthenAmp;
        public final int resistanceAmp;
        public final int regenerationAmp;
        public final int speedAmp;
        public final int magiculeRegenAmp;

        Profile(double barrierMultiplier, double barrierMultiplierMastered, int stockpileCap, int stockpileCapMastered,
                int stockpileChargeStep, float flameAt200, float flamePer100Over200,
                int strengthenAmp, int resistanceAmp, int regenerationAmp, int speedAmp, int magiculeRegenAmp) {
            this.barrierMultiplier = barrierMultiplier;
            this.barrierMultiplierMastered = barrierMultiplierMastered;
            this.stockpileCap = stockpileCap;
            this.stockpileCapMastered = stockpileCapMastered;
            this.stockpileChargeStep = stockpileChargeStep;
            this.flameAt200 = flameAt200;
            this.flamePer100Over200 = flamePer100Over200;
            this.strengthenAmp = strengthenAmp;
            this.resistanceAmp = resistanceAmp;
            this.regenerationAmp = regenerationAmp;
            this.speedAmp = speedAmp;
            this.magiculeRegenAmp = magiculeRegenAmp;
        }

        /**
         * Chooses between the mastered and unmastered barrier multiplier.
         */
        public double barrierMultiplier(boolean mastered) {
            return mastered ? barrierMultiplierMastered : barrierMultiplier;
        }

        /**
         * Chooses between the mastered and unmastered stockpile cap.
         */
        public int stockpileMax(boolean mastered) {
            return mastered ? stockpileCapMastered : stockpileCap;
        }
    }

    private EndorseRaguelHelper() {
    }

    public static int getStockpile(ManasSkillInstance instance) {
        // Clamps negative stored values to 0.
        return Math.max(0, instance.getOrCreateTag().getInt(TAG_STOCKPILE));
    }

    public static void setStockpile(ManasSkillInstance instance, int percent) {
        // Marking the instance dirty makes the new value get saved and synced.
        instance.getOrCreateTag().putInt(TAG_STOCKPILE, Math.max(0, percent));
        instance.markDirty();
    }

    public static boolean isConsumingStockpile(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_STOCKPILE_CONSUMING);
    }

    // --- Encore ---

    public static void castEncore(ManasSkillInstance instance, LivingEntity caster, @NotNull Profile profile) {
        // Server only; on the client nothing changes and no cooldown is set.
        if (caster.level().isClientSide()) {
            return;
        }
        // Picks the entity the caster is aiming at within 12 blocks, or null if there is none.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(caster, 12.0, false);
        // Aiming at a non-allied entity fails the cast with a message and sound; no barrier,
        // cooldown or mastery point is given.
        if (target != null && target != caster && !target.isAlliedTo(caster)) {
            if (caster instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
            }
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1f, 1f);
            return;
        }
        // With no target, the caster buffs itself.
        if (target == null) {
            target = caster;
        }
        boolean mastered = instance.isMastered(caster);
        // The barrier is sized from the target's max health, not the caster's.
        applyEncoreBarrier(target, instance, profile.barrierMultiplier(mastered));
        applyEncoreEffects(target, profile);
        // Expiry is absolute; cast at game time 5000, the barrier is due off at 6200.
        long until = caster.level().getGameTime() + ENCOUR_DURATION_TICKS;
        instance.getOrCreateTag().putLong(TAG_ENCOUR_UNTIL, until);
        // The barrier holder is recorded so the caster's tick can find and expire it.
        instance.getOrCreateTag().putUUID(TAG_ENCOUR_TARGET, target.getUUID());
        // Cooldown and mastery are applied only after a successful cast.
        instance.setCoolDown(20, 0);
        instance.addMasteryPoint(caster);
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.DEFENCE_ACTIVATE.get(), SoundSource.PLAYERS, 1f, 1f);
        // The ally message goes to the caster only when someone else received the buff.
        if (target != caster) {
            caster.sendSystemMessage(Component.translatable("trnightmare.skill.endorse.encore.ally", target.getDisplayName())
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    private static void applyEncoreBarrier(LivingEntity target, ManasSkillInstance instance, double multiplier) {
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        // Entities without the barrier attribute get no barrier, but the caller still applies
        // effects and records expiry.
        if (barrier == null) {
            return;
        }
        // Example: target with 20 max health and unmastered RAGUEL gets 20 × 1.45 = 29.
        double grant = target.getMaxHealth() * multiplier;
        // Stack the new grant on top of any encore barrier still present
        AttributeModifier existing = barrier.getModifier(ENCOUR_BARRIER);
        // Recasting before expiry adds to the existing grant: 29 still present plus a new 29 gives
        // 58, and the expiry time resets to the new cast.
        double existingGrant = existing != null ? existing.amount() : 0.0;
        barrier.addOrReplacePermanentModifier(new AttributeModifier(ENCOUR_BARRIER, existingGrant + grant,
                AttributeModifier.Operation.ADD_VALUE));
    }

    private static void applyEncoreEffects(LivingEntity target, Profile profile) {
        int duration = ENCOUR_DURATION_TICKS;
        // The trailing false, false, true arguments make each effect non-ambient, without
        // particles, and with its icon shown; all five share the encore duration.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),
                duration, profile.strengthenAmp, false, false, true));
        target.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE,
                duration, profile.resistanceAmp, false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION),
                duration, profile.regenerationAmp, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, profile.speedAmp, false, false, true));
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION),
                duration, profile.magiculeRegenAmp, false, false, true));
    }

    /**
     * Called for the caster; it finds who holds the barrier, then removes the encore modifier when
     * the barrier is used up or time runs out.
     */
    public static void tickEncoreBarrier(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        LivingEntity holder = entity;
        // The stored holder differs from this entity, so the ally is looked up in the server level
        // by UUID.
        if (instance.getOrCreateTag().hasUUID(TAG_ENCOUR_TARGET)
                && !instance.getOrCreateTag().getUUID(TAG_ENCOUR_TARGET).equals(entity.getUUID())) {
            // An ally holds the barrier; wait while it is not loaded.
            if (!(((ServerLevel) entity.level()).getEntity(instance.getOrCreateTag().getUUID(TAG_ENCOUR_TARGET))
                    instanceof LivingEntity ally)) {
                // Ally not loaded: nothing is checked this tick, and the tag is kept so expiry is
                // checked once the ally is loaded again.
                return;
            }
            holder = ally;
        }
        AttributeInstance barrier = holder.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) {
            return;
        }
        AttributeModifier encore = barrier.getModifier(ENCOUR_BARRIER);
        // Modifier already gone, for example removed by clearEncoreBarrier, so the pending expiry
        // is cleared.
        if (encore == null) {
            instance.getOrCreateTag().putLong(TAG_ENCOUR_UNTIL, 0L);
            return;
        }
        // A fully depleted barrier attribute, or a zero grant, ends the encore early, before its
        // timer.
        if (barrier.getValue() <= 0.0 || encore.amount() <= 0.0) {
            barrier.removeModifier(ENCOUR_BARRIER);
            instance.getOrCreateTag().putLong(TAG_ENCOUR_UNTIL, 0L);
            return;
        }
        long until = instance.getOrCreateTag().getLong(TAG_ENCOUR_UNTIL);
        // An expiry of 0 means none is pending; otherwise the modifier is removed once game time
        // reaches the stored tick.
        if (until > 0L && entity.level().getGameTime() >= until) {
            barrier.removeModifier(ENCOUR_BARRIER);
            instance.getOrCreateTag().putLong(TAG_ENCOUR_UNTIL, 0L);
        }
    }

    /**
     * Removes only the encore modifier and leaves the tag alone; the next tick then finds no
     * modifier and clears the expiry.
     */
    public static void clearEncoreBarrier(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) {
            barrier.removeModifier(ENCOUR_BARRIER);
        }
    }

    // --- Stockpile ---

    public static void pressStockpile(ManasSkillInstance instance, LivingEntity entity, Profile profile) {
        // Server only, so the charge changes once per press.
        if (entity.level().isClientSide()) {
            return;
        }
        int current = getStockpile(instance);
        boolean mastered = instance.isMastered(entity);
        int max = profile.stockpileMax(mastered);
        // At the cap the press is refused with a message; no cooldown or mastery point is given.
        if (current >= max) {
            entity.sendSystemMessage(Component.translatable("trnightmare.skill.endorse.stockpile.max")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Clamped to the cap: ENDORSE unmastered at 90 goes to 100, not 110.
        int next = Math.min(max, current + profile.stockpileChargeStep);
        setStockpile(instance, next);
        instance.addMasteryPoint(entity);
        // Charging puts the skill on the same cooldown as spending a charge.
        instance.setCoolDown(STOCKPILE_COOLDOWN_SECONDS, 1);
        entity.sendSystemMessage(Component.translatable("trnightmare.skill.endorse.stockpile.charge", next)
                .withStyle(ChatFormatting.GOLD));
        // A burst aura at the new percentage gives immediate visual feedback.
        spawnStockpileAura(entity, next, true);
    }

    /** Spawns the stockpile aura immediately (server only). */
    public static void tickStockpileAuraNow(LivingEntity entity, int stockpilePercent) {
        // A zero charge shows nothing.
        if (entity.level().isClientSide() || stockpilePercent <= 0) {
            return;
        }
        spawnStockpileAura(entity, stockpilePercent, false);
    }

    /** Periodic aura while charged, every other tick (server only). */
    public static void tickStockpileAura(LivingEntity entity, ManasSkillInstance instance, int stockpilePercent) {
        if (entity.level().isClientSide() || stockpilePercent <= 0) {
            return;
        }
        // Runs only on even game ticks, halving particle traffic while charged.
        if (entity.level().getGameTime() % 2 != 0) {
            return;
        }
        spawnStockpileAura(entity, stockpilePercent, false);
    }

    /**
     * Superheat-style flame particles around the user. Visual only; no damage is applied here.
     */
    public static void spawnSuperheatStyleFlames(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Uses the same flame radius and count as the high-tier stockpile aura.
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 2.0, PARTICLE_SUPER);
    }

    /**
     * Chooses particles by percentage: 400 and up gives black lightning sparks plus flames; 201 to
     * 399 gives soul-fire flames; exactly 200 gives flames plus lightning sparks; 100 to 199 gives
     * lightning sparks; 20 to 99 gives crits; below 20 gives nothing.
     */
    private static void spawnStockpileAura(LivingEntity entity, int percent, boolean burst) {
        int amount = burst ? PARTICLE_BURST : PARTICLE_BURST;
        if (percent >= 400) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity,
                    TensuraParticleTypes.BLACK_LIGHTNING_SPARK.get(), 1.5, amount);
            // Flames alongside the black lightning.
            if (percent >= 200) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 2.0, PARTICLE_SUPER);
            }
        } else if (percent >= 201) {
            // The soul-fire tier uses a tighter, smaller burst on press or hit and a wider, denser
            // aura on the periodic tick.
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SOUL_FIRE_FLAME,
                    burst ? 1.5 : 2.0, burst ? amount : PARTICLE_SUPER);
        } else if (percent >= 200) {
            // Exactly 200: flames plus lightning sparks.
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 2.0, PARTICLE_SUPER);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity,
                    TensuraParticleTypes.LIGHTNING_SPARK.get(), 1.0, amount);
        } else if (percent >= 100) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity,
                    TensuraParticleTypes.LIGHTNING_SPARK.get(), 1.5, amount);
        } else if (percent >= 20) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.CRIT, 1.5, amount);
        }
    }

    /**
     * Returns the damage the hit should deal after spending the whole stockpile; any flame bonus
     * is dealt separately through its own hurt call, not added to the returned value.
     */
    public static float consumeStockpileOnHit(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target,
                                               float baseDamage, Profile profile) {
        int pct = getStockpile(instance);
        // No charge, or a consume already under way, leaves the damage as it is.
        if (pct <= 0 || isConsumingStockpile(instance)) {
            return baseDamage;
        }
        // The joyful-ego multiplier scales the charge, rounded to the nearest whole percent; 150
        // times 1.0 stays 150.
        int effectivePct = (int) Math.round(pct * JoyfulEgo.stockpileBonusMultiplier(attacker));
        // The flag is set and the charge zeroed before any damage is dealt, so a consume call made
        // during this one finds nothing to spend.
        instance.getOrCreateTag().putBoolean(TAG_STOCKPILE_CONSUMING, true);
        setStockpile(instance, 0);
        try {
            // Example: 150 effective percent gives a multiplier of 2.5, so 10 base damage becomes
            // 25.
            float mult = 1.0f + effectivePct / 100f;
            float out = baseDamage * mult;
            float bonusFlame = 0f;
            // ENDORSE adds a flat 50 flame at 200 or more, whatever the excess.
            if (profile == Profile.ENDORSE && effectivePct >= 200) {
                bonusFlame += profile.flameAt200;
            } else if ((profile == Profile.RAGUEL || profile == Profile.CTHUGHA) && effectivePct > 200) {
                int over = effectivePct - 200;
                // Integer division counts only full hundreds: RAGUEL at 450 has 250 over, so 2 ×
                // 50 = 100 flame, while 299 adds nothing.
                bonusFlame += (over / 100) * profile.flamePer100Over200;
            }
            if (bonusFlame > 0f) {
                applyStockpileFlameDamage(attacker, target, bonusFlame);
            }
            // The aura reflects the effective percentage that was spent, not the stored one.
            spawnStockpileAura(attacker, effectivePct, true);
            instance.setCoolDown(STOCKPILE_COOLDOWN_SECONDS, 1);
            instance.addMasteryPoint(attacker);
            return out;
        } finally {
            // Cleared in finally, so an exception during damage cannot leave the stockpile locked.
            instance.getOrCreateTag().putBoolean(TAG_STOCKPILE_CONSUMING, false);
        }
    }

    /**
     * The persistent flag exists only for the duration of the hurt call, so damage handlers can
     * tell this flame damage apart through isStockpileFlameDamage.
     */
    private static void applyStockpileFlameDamage(LivingEntity attacker, LivingEntity target, float flameDamage) {
        attacker.getPersistentData().putBoolean(PERSIST_STOCKPILE_FLAME, true);
        try {
            // The heat-wave source is attributed to the attacker.
            DamageSource flame = LegacyTensuraDamageSources.heatWave(attacker);
            target.hurt(flame, flameDamage);
        } finally {
            // Removed in finally, so the flag does not outlive the hurt call even if it throws.
            attacker.getPersistentData().remove(PERSIST_STOCKPILE_FLAME);
        }
    }

    public static boolean isStockpileFlameDamage(LivingEntity attacker) {
        // True only while applyStockpileFlameDamage is dealing its damage.
        return attacker.getPersistentData().getBoolean(PERSIST_STOCKPILE_FLAME);
    }

    // --- Raguel Amplification ---

    public static void applyRaguelAmplification(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        // Fixed-tier shortcut; on=false removes the Raguel modifiers.
        applyAmplification(instance, entity, on, Profile.RAGUEL);
    }

    public static void applyCthughaAmplification(ManasSkillInstance instance, LivingEntity entity, boolean on) {
        // Fixed-tier shortcut; on=false removes the Cthugha modifiers.
        applyAmplification(instance, entity, on, Profile.CTHUGHA);
    }

    /**
     * Any profile other than CTHUGHA, ENDORSE included, uses the Raguel ids and numbers here.
     */
    public static void applyAmplification(ManasSkillInstance instance, LivingEntity entity, boolean on, Profile profile) {
        if (!on) {
            removeAmplification(entity, profile);
            return;
        }
        // A toggled Thought Acceleration skill is switched off first, since both write under
        // THOUGHT_ACCEL.
        disableThoughtAcceleration(entity);
        ExtraSkillConfig.ThoughtAcceleration ta = ConfigRegistry.getConfig(ExtraSkillConfig.class).ThoughtAcceleration;
        boolean mastered = instance.isMastered(entity);
        // Flat bonuses: movement +0.02 and attack speed +0.3, doubled once mastered; each is
        // applied only if it is not below the configured Thought Acceleration value.
        double moveBonus = mastered ? 0.04 : 0.02;
        double attackBonus = mastered ? 0.6 : 0.3;
        double chantBonus = 3.0;
        applyThoughtAccelStat(entity, Attributes.MOVEMENT_SPEED, moveBonus,
                mastered ? ta.movementSpeedMastered : ta.movementSpeed);
        applyThoughtAccelStat(entity, Attributes.ATTACK_SPEED, attackBonus,
                mastered ? ta.attackSpeedMastered : ta.attackSpeed);
        AttributeInstance chant = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        // Chant speed gets a flat 3.0 when that meets or beats the configured chant value.
        if (chant != null && chantBonus >= ta.chantSpeed) {
            chant.addOrReplacePermanentModifier(new AttributeModifier(THOUGHT_ACCEL, chantBonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        ResourceLocation mpId = profile == Profile.CTHUGHA ? CTHUGHA_MP_REGEN : RAGUEL_MP_REGEN;
        ResourceLocation learnId = profile == Profile.CTHUGHA ? CTHUGHA_LEARN : RAGUEL_LEARN;
        ResourceLocation masterId = profile == Profile.CTHUGHA ? CTHUGHA_MASTER : RAGUEL_MASTER;
        // Magicule regen multiplier: Cthugha 4, or 8 mastered; Raguel 2, or 4 mastered.
        double mpMult = profile == Profile.CTHUGHA ? (mastered ? 8.0 : 4.0) : (mastered ? 4.0 : 2.0);
        double learnBonus = profile == Profile.CTHUGHA ? 4.0 : 2.0;
        AttributeInstance mpRegen = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (mpRegen != null) {
            // ADD_MULTIPLIED_TOTAL scales the final value by 1 plus the amount, so storing mult
            // minus 1 yields the intended factor: 4.0 is stored as 3.0 and gives ×4.
            mpRegen.addOrReplacePermanentModifier(new AttributeModifier(mpId, mpMult - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null) {
            // Learning and mastery gain receive the same flat bonus: 4 for Cthugha, 2 for Raguel.
            learning.addOrReplacePermanentModifier(new AttributeModifier(learnId, learnBonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null) {
            mastery.addOrReplacePermanentModifier(new AttributeModifier(masterId, learnBonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Applies the thought acceleration stat only when the amplified value is not below
     * Tensura's configured Thought Acceleration value for that stat.
     */
    private static void applyThoughtAccelStat(LivingEntity entity, Holder<Attribute> attr,
                                              double raguelValue, double tensuraValue) {
        // Example: mastered movement bonus 0.04 against a configured 0.05 is skipped, leaving any
        // existing modifier under that id in place.
        if (raguelValue < tensuraValue) {
            return;
        }
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst != null) {
            inst.addOrReplacePermanentModifier(new AttributeModifier(THOUGHT_ACCEL, raguelValue,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    public static void removeRaguelAmplification(LivingEntity entity) {
        removeAmplification(entity, Profile.RAGUEL);
    }

    public static void removeCthughaAmplification(LivingEntity entity) {
        removeAmplification(entity, Profile.CTHUGHA);
    }

    /**
     * Removes THOUGHT_ACCEL from movement, attack and chant speed whichever code added it, then
     * only the given profile's own regen, learning and mastery modifiers.
     */
    public static void removeAmplification(LivingEntity entity, Profile profile) {
        AttributeInstance move = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (move != null) {
            move.removeModifier(THOUGHT_ACCEL);
        }
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attack != null) {
            attack.removeModifier(THOUGHT_ACCEL);
        }
        AttributeInstance chant = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        if (chant != null) {
            chant.removeModifier(THOUGHT_ACCEL);
        }
        ResourceLocation mpId = profile == Profile.CTHUGHA ? CTHUGHA_MP_REGEN : RAGUEL_MP_REGEN;
        ResourceLocation learnId = profile == Profile.CTHUGHA ? CTHUGHA_LEARN : RAGUEL_LEARN;
        ResourceLocation masterId = profile == Profile.CTHUGHA ? CTHUGHA_MASTER : RAGUEL_MASTER;
        AttributeInstance mpRegen = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (mpRegen != null) {
            mpRegen.removeModifier(mpId);
        }
        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null) {
            learning.removeModifier(learnId);
        }
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null) {
            mastery.removeModifier(masterId);
        }
    }

    private static void disableThoughtAcceleration(LivingEntity entity) {
        // Does nothing if the entity lacks the skill or it is already off.
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        Skill thoughtSkill = ExtraSkills.THOUGHT_ACCELERATION.get();
        storage.getSkill(thoughtSkill).ifPresent(taInst -> {
            if (taInst.isToggled()) {
                // Untoggles the skill, runs both toggle-off paths, and marks storage dirty so the
                // change is saved and synced.
                taInst.setToggled(false);
                ThoughtAccelerationSkill.onToggle(taInst, entity, THOUGHT_ACCEL, false);
                thoughtSkill.onToggleOff(taInst, entity);
                storage.markDirty();
            }
        });
    }

    public static boolean hasCuredZombieVillager(Player player) {
        // Only server players have readable stats here; anything else returns false.
        if (player instanceof ServerPlayer sp) {
            // An unregistered stat id returns false instead of being looked up.
            if (CURED_ZOMBIE_VILLAGER == null || !Stats.CUSTOM.getRegistry().containsKey(CURED_ZOMBIE_VILLAGER)) {
                return false;
            }
            // True once the player has cured at least one zombie villager.
            return sp.getStats().getValue(Stats.CUSTOM.get(CURED_ZOMBIE_VILLAGER)) > 0;
        }
        return false;
    }

    /**
     * Exposes the stat id so callers can check the same stat.
     */
    public static ResourceLocation curedZombieVillagerStat() {
        return CURED_ZOMBIE_VILLAGER;
    }
}
