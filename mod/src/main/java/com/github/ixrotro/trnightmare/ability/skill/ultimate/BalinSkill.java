/*
 * Runs server-side hooks for an ultimate skill that has passive effects, six selectable modes and
 * cleanup. The damage hooks apply the passive element bonus, Dark Prominence's extra hit, Revenge
 * Counter's stored damage and the one-HP survival. The tick hooks keep the owner a Majin, strip
 * Fear and Mind Control, and switch nullification skills off or back on. The charging modes write
 * mode + 1 into the instance tag, and onRelease acts only when that value matches the released
 * mode; the pressed modes act at once. Full Counter shares state between calls through a timestamp
 * in the owner's persistent data and a per-projectile snapshot of motion, and both are cleared on
 * release or when the skill is forgotten.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.NightmareAwakeningEvents;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellContext;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellCounters;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftProjectile;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jetbrains.annotations.Nullable;

/**
 * Balin (ultimate skill). Makes the owner a Majin, boosts flame/darkness damage while toggled,
 * blocks Fear and Mind Control, and has six modes: Full Counter (hold to catch projectiles,
 * release to reflect or vanish them), Dark Prominence (extra darkness damage on hits), Divine
 * Slayer (charge, then a flurry on the targeted foe), Physical Clone (summon a body double),
 * Revenge Counter (damage taken is stored and released as a pulse) and Trillion Dark (charge
 * darkness orbs, release to fire them). A lethal hit is survived at 1 HP with Assault Mode,
 * on a cooldown.
 */
public class BalinSkill extends UltimateSkill implements EveryTickSkill {

    /**
     * Mode indexes as the hooks receive them. getModes returns 6, so these cover 0 to 5, and
     * nextMode steps through them in this order.
     */
    public static final int MODE_FULL_COUNTER = 0;
    public static final int MODE_DARK_PROMINENCE = 1;
    public static final int MODE_DIVINE_SLAYER = 2;
    public static final int MODE_PHYSICAL_CLONE = 3;
    public static final int MODE_REVENGE_COUNTER = 4;
    public static final int MODE_TRILLION_DARK = 5;

    /** Stores mode + 1 while a chargeable mode is held, so a release only fires after a matching hold. */
    private static final String TAG_HELD_MODE = "trnightmareHeldMode";

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/ultimate/balin.png");
    /** Id of the held attribute modifiers. */
    private static final ResourceLocation COUNTER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "balin_full_counter");

    /**
     * Instance-tag key for the game time at which the survival can be used again. A missing key
     * reads as 0, so the cooldown never blocks the first lethal hit.
     */
    private static final String TAG_ASSAULT_READY = "balin_assault_ready";
    /**
     * Instance-tag key for the UUID of the current clone. findClone reads it, and clearCloneRef
     * removes it once the clone is gone.
     */
    private static final String TAG_CLONE = "balin_clone";
    /**
     * Instance-tag key for the float sum of damage banked by Revenge Counter. releaseRevenge
     * consumes it and removes it.
     */
    private static final String TAG_REVENGE_STORED = "balin_revenge_stored";
    /**
     * Instance-tag key for a list of skill-id strings that suppressNullifications switched off, so
     * that restoreNullifications switches back on only those skills.
     */
    private static final String TAG_SUPPRESSED = "balin_suppressed_nullifications";
    /** Persistent-data game time of the last tick the Full Counter was held. */
    private static final String PDATA_COUNTER_TICK = "trnightmare.balin_counter_tick";
    /** Projectile persistent-data holding its state from before it was caught. */
    private static final String TAG_CAUGHT = "trnightmare.balin_caught";
    /**
     * Instance-tag key for the long seed of the current Trillion Dark charge. Its absence makes
     * chargeTrillion treat the next step as a fresh charge.
     */
    private static final String TAG_TRILLION_SEED = "balin_trillion_seed";

    /**
     * Formats the Divine Slayer power scale with at most one decimal. For example, 2.5 prints as
     * 2.5 and 3.0 prints as 3.
     */
    private final DecimalFormat oneDecimal = new DecimalFormat("#.#");
    /**
     * Formats the stored Revenge damage with grouping and no decimals, using DecimalFormat's
     * default half-even rounding. For example, 12345.6 prints as 12,346 in an English locale.
     */
    private final DecimalFormat whole = new DecimalFormat("#,###");

    /**
     * Registers the inner spell counter with SpellCounters each time a BalinSkill is constructed.
     * The modifiers added below are templates; getAttributeModifierAmplifier decides per mode how
     * strongly they apply.
     */
    public BalinSkill() {
        super(Skill.SkillType.ULTIMATE);
        SpellCounters.register(new SpellCounter());

        // While held, these modifiers cancel movement, attack, jump and swim attributes.
        addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, COUNTER, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // An ADD_MULTIPLIED_TOTAL modifier of -1.0 multiplies the final attribute value by (1 +
        // -1.0) = 0 when it applies in full.
        addHeldAttributeModifier(Attributes.ATTACK_DAMAGE, COUNTER, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addHeldAttributeModifier(Attributes.ATTACK_SPEED, COUNTER, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addHeldAttributeModifier(Attributes.JUMP_STRENGTH, COUNTER, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addHeldAttributeModifier(NeoForgeMod.SWIM_SPEED, COUNTER, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Every hook fetches the Balin config section through this accessor instead of keeping its own
     * copy, so all hooks read the same registered config.
     */
    public static NightmareUltSkillConfig.Balin cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Balin;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public boolean canLearnSkill(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance,
                                 LivingEntity entity) {
        // Learning needs the config flag and the nightmare-ults gamerule. After that, an instance
        // with negative mastery passes at once; otherwise the entity must not hold another
        // ultimate besides this one.
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (instance.getMastery() < 0.0) return true;
        return !UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.BALIN.getId());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The gates run in this order: automatic evolution gamerule, skill not already owned,
        // config flag and gamerule, no other ultimate, then the evolution conditions. Only when
        // all of them pass is tryEvolveFromUnique called, and its result is returned.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))
            return false;
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;
        if (!cfg().enableUltimateEvolution
                || !entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        if (UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.BALIN.getId())) return false;
        // Evolves from Coffin of Darkness once its evolution conditions are met.
        if (EvolutionConditions.COFFIN_TO_BALIN == null) return false;
        if (!EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.COFFIN_TO_BALIN)) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.BALIN.get(),
                EvolutionConditions.COFFIN_TO_BALIN,
                Component.translatable("trnightmare.evolution.balin").withStyle(ChatFormatting.DARK_RED),
                UniqueSkills.COFFIN_OF_DARKNESS.get());
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        // The mode index wraps at both ends. With six modes max is 5, so forward from 5 gives 0
        // and reverse from 0 gives 5; any mode at or above max going forward also returns 0.
        return reverse ? (mode == 0 ? max : mode - 1) : (mode >= max ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FULL_COUNTER -> Component.translatable("trnightmare.skill.mode.balin.full_counter");
            case MODE_DARK_PROMINENCE -> Component.translatable("trnightmare.skill.mode.balin.dark_prominence");
            case MODE_DIVINE_SLAYER -> Component.translatable("trnightmare.skill.mode.balin.divine_slayer");
            case MODE_PHYSICAL_CLONE -> Component.translatable("trnightmare.skill.mode.balin.physical_clone");
            case MODE_REVENGE_COUNTER -> Component.translatable("trnightmare.skill.mode.balin.revenge_counter");
            case MODE_TRILLION_DARK -> Component.translatable("trnightmare.skill.mode.balin.trillion_dark");
            // An index outside 0 to 5 gets an empty name instead of failing.
            default -> Component.empty();
        };
    }

    /** Flat activation cost per mode; Dark Prominence costs nothing. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_FULL_COUNTER -> cfg().fullCounterCost;
            case MODE_DIVINE_SLAYER -> cfg().slayerCost;
            case MODE_PHYSICAL_CLONE -> cfg().cloneCost;
            case MODE_REVENGE_COUNTER -> cfg().revengeCost;
            case MODE_TRILLION_DARK -> cfg().trillionCost;
            default -> 0.0;
        };
    }

    /**
     * The held modifiers apply in full for Full Counter. Trillion Dark applies only half of the
     * movement-speed modifier; every other attribute and mode gets none.
     */
    @Override
    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity,
                                                Holder<Attribute> attribute,
                                                ManasSkill.AttributeTemplate template, int mode) {
        // This check runs before the Full Counter branch so that Trillion Dark's speed case is not
        // zeroed. For example, if the parent amplifier is 1.0, the result here is 0.5.
        if (mode == MODE_TRILLION_DARK && attribute.equals(Attributes.MOVEMENT_SPEED))
            return super.getAttributeModifierAmplifier(instance, entity, attribute, template, mode)
                    * 0.5;
        return mode == MODE_FULL_COUNTER
                ? super.getAttributeModifierAmplifier(instance, entity, attribute, template, mode) : 0.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Uses the same mastery threshold as canTick, so a negative-mastery instance can neither
        // be toggled nor ticked.
        return instance.getMastery() >= 0.0;
    }

    // === Hellblaze and Dark Prominence ===

    private static boolean isFlameOrDarkness(DamageSource source) {
        // Any of the three Tensura element types or the vanilla fire tag qualifies.
        return source.is(TensuraDamageTypes.FIRE_ELEMENTAL)
                || source.is(TensuraDamageTypes.DARKNESS_ELEMENTAL)
                || source.is(TensuraDamageTypes.BLACK_FLAME)
                || source.is(DamageTypeTags.IS_FIRE);
    }

    private static boolean isFromInstance(DamageSource source, ManasSkillInstance instance) {
        // Recognises damage dealt by this same instance by comparing references. onDamageEntity
        // uses it to spot the skill's own follow-up hits.
        return source instanceof TensuraDamageSource t && t.tensura$getAbilityInstance() == instance;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // Hellblaze: while toggled on, flame and darkness damage is increased.
        if (instance.isToggled() && isFlameOrDarkness(source))
            amount.set((float) (amount.get() * (1.0 + cfg().hellblazeBonus)));
        // The isFromInstance check stops the bonus darkness hit, which carries this instance, from
        // triggering yet another bonus and recursing.
        if (!isInSlot(owner, instance, MODE_DARK_PROMINENCE) || isFromInstance(source, instance) || amount.get() <= 0.0f)
            return true;
        double ratio = instance.isMastered(owner)
                ? cfg().prominenceBonusMastered : cfg().prominenceBonus;
        float bonus = (float) (amount.get() * ratio);
        if (bonus > 0.0f) {
            // Reset invulnerability frames so the extra darkness hit lands in the same tick.
            target.invulnerableTime = 0;
            target.hurt(createSource(instance, owner, TensuraDamageTypes.DARKNESS_ELEMENTAL, MODE_DARK_PROMINENCE), bonus);
            // The particles are sent only from the server level, so nothing is shown when this
            // runs on a client level.
            if (owner.level() instanceof ServerLevel s) {
                Vec3 c = target.getBoundingBox().getCenter();
                s.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), c.x, c.y, c.z, 6,
                        0.25, 0.4, 0.25, 0.02);
            }
        }
        return true;
    }

    // === Tick housekeeping ===

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // With negative mastery onTick does not run, and tickEveryTick has the same check.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Makes the owner a Majin on the server at the moment of learning instead of waiting for
        // the first onTick, which does the same.
        super.onLearnSkill(instance, entity);
        if (!entity.level().isClientSide() && !NightmareAwakeningEvents.isTensuraMajin(entity))
            NightmareAwakeningEvents.setMajin(entity, true);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Clear held state, release caught projectiles, re-enable suppressed nullifications
        // and remove the clone.
        removeAttributeModifiers(instance, entity, 0);
        // Removing the held-mode and seed keys means a later relearn starts with no charge in
        // progress.
        instance.getOrCreateTag().remove(TAG_HELD_MODE);
        instance.getOrCreateTag().remove(TAG_TRILLION_SEED);
        // Clearing the timestamp ends hasFullCounter at once instead of after its two-tick grace
        // period.
        entity.getPersistentData().remove(PDATA_COUNTER_TICK);
        // Gives frozen projectiles their saved motion and gravity back; without this they would
        // stay hanging in the air with gravity off.
        restoreCaught(entity);
        restoreNullifications(instance, entity);
        discardClone(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // On the server, every run sets Majin status again and strips any Mind Control or Fear
        // that got past onEffectAdded.
        if (entity.level().isClientSide()) return;
        if (!NightmareAwakeningEvents.isTensuraMajin(entity)) NightmareAwakeningEvents.setMajin(entity, true);

        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));

        // Non-players are updated here as well as in tickEveryTick. Repeating the update is
        // harmless: suppression only touches skills that are still on, and restoring returns at
        // once when nothing is recorded.
        if (!(entity instanceof Player)) updateNullifications(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide() && !(instance.getMastery() < 0.0)) {
            // Runs on every tick, so while Revenge Counter is selected a nullification the owner
            // switches back on is turned off again on the next tick.
            updateNullifications(instance, entity);
        }
    }

    /** Nullification skills are switched off while Revenge Counter is selected. */
    private void updateNullifications(ManasSkillInstance instance, LivingEntity entity) {
        // When the owner leaves this mode, the restore branch switches on exactly the skills that
        // were recorded.
        if (isInSlot(entity, instance, MODE_REVENGE_COUNTER)) {
            suppressNullifications(instance, entity);
        } else {
            restoreNullifications(instance, entity);
        }
    }

    // === Effect immunity and nullification suppression ===

    /** Fear and Mind Control are refused before they are applied. */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                 @Nullable Entity source,
                                 Changeable<MobEffectInstance> effect) {
        MobEffectInstance incoming = effect.get();
        // Returning false refuses the effect. A null incoming effect is let through untouched.
        if (incoming == null) return true;
        Holder<MobEffect> type = incoming.getEffect();
        return !type.is(TensuraMobEffects.MIND_CONTROL.getId()) && !type.is(TensuraMobEffects.FEAR.getId());
    }

    private static boolean isNullification(ManasSkillInstance skill) {
        // Matches any skill whose id path contains this text, whatever its namespace.
        return skill.getSkillId().getPath().contains("nullification");
    }

    private void suppressNullifications(ManasSkillInstance instance, LivingEntity entity) {
        // Turns off each nullification skill that is on, except this one, and records its id. Ids
        // already in the list are not added again. The tag is rewritten and synced only when
        // something changed. Skills the owner had already turned off are never recorded, so
        // restoring will not switch them on.
        CompoundTag tag = instance.getOrCreateTag();
        // getList returns an empty list when the key is missing, so the first suppression starts
        // from an empty list.
        ListTag suppressed = tag.getList(TAG_SUPPRESSED, Tag.TAG_STRING);
        boolean changed = false;
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (skill == instance || !isNullification(skill) || !skill.isToggled()) continue;
            skill.setToggled(false);
            skill.onToggleOff(entity);
            skill.markDirty();
            StringTag id = StringTag.valueOf(skill.getSkillId().toString());
            if (!suppressed.contains(id)) suppressed.add(id);
            changed = true;
        }
        if (changed) {
            tag.put(TAG_SUPPRESSED, suppressed);
            instance.markDirty();
        }
    }

    private void restoreNullifications(ManasSkillInstance instance, LivingEntity entity) {
        // Switches each recorded skill back on only if it is still learned and still off, then
        // drops the whole list. Ids that cannot be parsed are skipped.
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_SUPPRESSED)) return;
        ListTag suppressed = tag.getList(TAG_SUPPRESSED, Tag.TAG_STRING);
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        for (int i = 0; i < suppressed.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(suppressed.getString(i));
            if (id == null) continue;
            skills.getSkill(id).ifPresent(skill -> {
                if (!skill.isToggled()) {
                    skill.setToggled(true);
                    skill.onToggleOn(entity);
                    skill.markDirty();
                }
            });
        }
        // The list is removed even when some ids were skipped, so a skill that has since been
        // forgotten is not retried later.
        tag.remove(TAG_SUPPRESSED);
        instance.markDirty();
    }

    // === Death survival — Assault Mode ===

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        // Returning true lets the death proceed. The survival only works while isInSlot(owner)
        // holds.
        if (!isInSlot(owner)) return true;

        CompoundTag tag = instance.getOrCreateTag();
        long now = owner.level().getGameTime();
        if (tag.getLong(TAG_ASSAULT_READY) > now) return true; // still in cooldown — death proceeds

        NightmareUltSkillConfig.Balin c = cfg();
        // Health is set before returning false so that, once the death is cancelled, the owner
        // stays alive at 1 HP.
        owner.setHealth(1.0f);
        owner.addEffect(new MobEffectInstance(NightmareMobEffects.ASSAULT_MODE, c.assaultDuration * 20));
        // The cooldown counts from activation and includes the effect's duration. For example, a
        // duration of 30 and a cooldown of 120 make the next survival possible 150 × 20 = 3000
        // ticks later.
        tag.putLong(TAG_ASSAULT_READY, now + (c.assaultCooldown + c.assaultDuration) * 20L);
        instance.markDirty();
        if (owner.level() instanceof ServerLevel s) {
            Vec3 p = owner.position();
            s.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), p.x, p.y + 1.0, p.z,
                    80, 0.5, 1.0, 0.5, 0.1);
            s.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y + 1.0, p.z,
                    40, 0.4, 0.8, 0.4, 0.08);
            s.playSound(null, p.x, p.y, p.z, SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.8f, 1.4f);
        }
        if (owner instanceof Player player)
            player.displayClientMessage(Component.translatable("trnightmare.skill.balin.assault_mode")
                    .withStyle(ChatFormatting.DARK_RED), true);
        return false; // death cancelled
    }

    // === Revenge Counter — incoming damage becomes stored charge ===

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> amount) {
        // This hook always returns true, so the hit itself is never reduced; it only records the
        // amount.
        if (entity.level().isClientSide() || !isInSlot(entity, instance, MODE_REVENGE_COUNTER)) return true;
        // Only the health the hit can actually remove is stored (overkill excluded).
        float taken = Math.min(amount.get(), entity.getHealth());
        if (taken <= 0.0f) return true;
        CompoundTag tag = instance.getOrCreateTag();
        // Hits add up. For example, at 6 health a hit of 10 stores 6, which is added to whatever
        // earlier hits left.
        float stored = tag.getFloat(TAG_REVENGE_STORED) + taken;
        tag.putFloat(TAG_REVENGE_STORED, stored);
        instance.markDirty();
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("trnightmare.skill.balin.revenge_stored",
                    whole.format(stored)).withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    // === Full Counter ===

    /** True if the Full Counter was held within the last two ticks. */
    private static boolean hasFullCounter(LivingEntity entity) {
        // A timestamp of 0 means the counter was never held. Otherwise it counts for two ticks
        // after the last onHeld call: held at tick 100, it still counts at 102 but not at 103.
        long gameTime = entity.level().getGameTime();
        long tick = entity.getPersistentData().getLong(PDATA_COUNTER_TICK);
        return tick > 0L && gameTime - tick <= 2L;
    }

    /** Spell counter hook: spells cast at an owner holding the Full Counter are reflected. */
    private final class SpellCounter implements SpellCounters.Counter {
        /**
         * Counters only when the entity owns this skill and has held Full Counter within the grace
         * window.
         */
        @Override
        public boolean countering(LivingEntity entity) {
            return hasFullCounter(entity)
                    && SkillAPI.getSkillsFrom(entity).getSkill(BalinSkill.this).isPresent();
        }

        /**
         * Uses the mastered or normal reflect multiplier, and falls back to 1.0, meaning no
         * change, when the entity lacks the skill.
         */
        @Override
        public float multiplier(LivingEntity entity) {
            NightmareUltSkillConfig.Balin c = cfg();
            return SkillAPI.getSkillsFrom(entity).getSkill(BalinSkill.this)
                    .map(inst -> (float) (inst.isMastered(entity)
                            ? c.reflectMultiplierMastered : c.reflectMultiplier))
                    .orElse(1.0f);
        }

        @Override
        public void onCountered(LivingEntity entity, SpellContext ctx) {
            SkillAPI.getSkillsFrom(entity).getSkill(BalinSkill.this)
                    .ifPresent(inst -> inst.addMasteryPoint(entity));
            if (entity.level() instanceof ServerLevel s) {
                BalinHelper.crackle(s, entity, 4);
                s.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8f, 1.8f);
            }
        }
    }

    /** Projectile damage is cancelled while the Full Counter is held. */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                  DamageSource source, float amount) {
        // Only damage whose direct entity is a projectile is cancelled; melee and other sources
        // still land while the counter is held.
        if (hasFullCounter(entity) && source.getDirectEntity() instanceof Projectile) return false;
        return true;
    }

    /**
     * Searches three blocks beyond the counter radius so that projectiles caught at the edge, or
     * drifted outward, are still found. Each one loses its snapshot and gets its saved velocity
     * and gravity back, with hasImpulse set so the new motion is synced.
     */
    private static void restoreCaught(LivingEntity entity) {
        for (Projectile projectile : entity.level().getEntitiesOfClass(Projectile.class,
                entity.getBoundingBox().inflate(cfg().fullCounterRadius + 3.0),
                p -> p.getPersistentData().contains(TAG_CAUGHT))) {
            CompoundTag caught = projectile.getPersistentData().getCompound(TAG_CAUGHT);
            projectile.getPersistentData().remove(TAG_CAUGHT);
            projectile.setNoGravity(caught.getBoolean("noGravity"));
            projectile.setDeltaMovement(caught.getDouble("vx"), caught.getDouble("vy"), caught.getDouble("vz"));
            projectile.hasImpulse = true;
        }
    }

    /**
     * Excludes dead projectiles, projectiles the entity owns and projectiles BalinHelper already
     * tracks, so reflected ones are not caught again.
     */
    private static List<Projectile> catchable(LivingEntity entity, double radius) {
        return entity.level().getEntitiesOfClass(Projectile.class,
                entity.getBoundingBox().inflate(radius),
                p -> p.isAlive() && p.getOwner() != entity && !BalinHelper.isTracked(p));
    }

    // === Chargeable modes ===

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Chargeable branches return true while charging continues. Cooldown or a non-chargeable
        // mode returns false.
        if (entity.level().isClientSide()) return true;

        if (mode == MODE_FULL_COUNTER) {
            if (instance.onCoolDown(MODE_FULL_COUNTER)) return false;
            instance.getOrCreateTag().putInt(TAG_HELD_MODE, mode + 1);
            NightmareUltSkillConfig.Balin c = cfg();
            // Refreshing the timestamp on every held tick keeps hasFullCounter true; once the hold
            // stops, it expires two ticks later.
            entity.getPersistentData().putLong(PDATA_COUNTER_TICK, entity.level().getGameTime());
            // Freeze every projectile in the zone, remembering its original motion.
            for (Projectile projectile : catchable(entity, c.fullCounterRadius)) {
                CompoundTag data = projectile.getPersistentData();
                if (!data.contains(TAG_CAUGHT)) { // first capture keeps the original state
                    CompoundTag caught = new CompoundTag();
                    caught.putBoolean("noGravity", projectile.isNoGravity());
                    Vec3 v = projectile.getDeltaMovement();
                    caught.putDouble("vx", v.x);
                    caught.putDouble("vy", v.y);
                    caught.putDouble("vz", v.z);
                    data.put(TAG_CAUGHT, caught);
                }
                // Zero motion with gravity off keeps the projectile in place for as long as the
                // hold continues and it stays in range.
                projectile.setDeltaMovement(Vec3.ZERO);
                projectile.setNoGravity(true);
            }
            // Crackle particles play only on every fourth held tick.
            if (heldTicks % 4 == 0 && entity.level() instanceof ServerLevel s)
                BalinHelper.crackle(s, entity, 1);
            return true;
        }

        if (mode == MODE_DIVINE_SLAYER) {
            if (instance.onCoolDown(MODE_DIVINE_SLAYER)) return false;
            instance.getOrCreateTag().putInt(TAG_HELD_MODE, mode + 1);
            if (entity instanceof Player player) {
                // Power rises by 1 per 20 held ticks and caps at 10. For example, 50 ticks show
                // 2.5.
                double power = Math.min(10.0, heldTicks / 20.0);
                player.displayClientMessage(Component.translatable("tensura.skill.power_scale",
                        oneDecimal.format(power)).withStyle(ChatFormatting.GOLD), true);
            }
            if (heldTicks % 5 == 0 && entity.level() instanceof ServerLevel s) {
                Vec3 p = entity.position();
                s.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), p.x, p.y + 1.0, p.z,
                        3, 0.4, 0.6, 0.4, 0.01);
            }
            return true;
        }

        if (mode == MODE_TRILLION_DARK) {
            if (instance.onCoolDown(MODE_TRILLION_DARK)) return false;
            // chargeTrillion writes the held-mode tag itself on its first step.
            chargeTrillion(instance, entity, heldTicks);
            return true;
        }

        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks,
                          int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // A release for a mode that was never charged, or that was charged as a different mode,
        // reads 0 or another value and does nothing. The tag is removed either way, so a stale
        // hold cannot be released later.
        boolean wasHeld = instance.getOrCreateTag().getInt(TAG_HELD_MODE) == mode + 1;
        instance.getOrCreateTag().remove(TAG_HELD_MODE);
        if (!wasHeld) return;

        if (mode == MODE_FULL_COUNTER) {
            releaseFullCounter(instance, entity);
        } else if (mode == MODE_DIVINE_SLAYER) {
            releaseDivineSlayer(instance, entity, heldTicks);
        } else if (mode == MODE_TRILLION_DARK) {
            releaseTrillion(instance, entity, heldTicks);
        }
    }

    // === Trillion Dark ===

    private static int trillionMax(ManasSkillInstance instance, LivingEntity entity) {
        // The orb cap depends on mastery and comes from the config.
        return instance.isMastered(entity) ? cfg().trillionOrbsMastered : cfg().trillionOrbs;
    }

    /** Charge step; the first call seeds the orb pattern and plays the start sound. */
    private void chargeTrillion(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        // A new charge starts when the held mode is not Trillion Dark or when no seed exists, so
        // both switching from another held mode and a finished release lead to a reseed.
        boolean first = tag.getInt(TAG_HELD_MODE) != MODE_TRILLION_DARK + 1
                || !tag.contains(TAG_TRILLION_SEED);
        if (first) {
            tag.putInt(TAG_HELD_MODE, MODE_TRILLION_DARK + 1);
            // The seed mixes game time with entity id, so two owners starting on the same tick get
            // different patterns, and the pattern stays fixed for the whole charge.
            tag.putLong(TAG_TRILLION_SEED,
                    entity.level().getGameTime() * 2654435761L + entity.getId());
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.8f, 0.6f);
        }
        // BalinHelper is updated on the first step and then every 10 held ticks, for example at
        // 10, 20 and 30.
        if (first || heldTicks % 10 == 0) {
            // Under Assault Mode the charge is treated as 60 ticks held.
            int ticks = entity.hasEffect(NightmareMobEffects.ASSAULT_MODE)
                    ? 60 : heldTicks;
            BalinHelper.trillionCharge(entity, ticks, trillionMax(instance, entity),
                    tag.getLong(TAG_TRILLION_SEED));
        }
    }

    /** Fires the charged orbs, or cancels the charge when on cooldown or out of energy. */
    private void releaseTrillion(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        long seed = tag.getLong(TAG_TRILLION_SEED);
        tag.remove(TAG_TRILLION_SEED);
        // The seed was removed above, so even a cancelled release ends the charge and the next
        // press reseeds.
        if (instance.onCoolDown(MODE_TRILLION_DARK) || EnergyHelper.isOutOfEnergy(entity, instance, MODE_TRILLION_DARK)) {
            BalinHelper.trillionCancel(entity);
            return;
        }
        NightmareUltSkillConfig.Balin c = cfg();
        int orbs = BalinHelper.trillionOrbs(trillionMax(instance, entity), heldTicks,
                entity.hasEffect(NightmareMobEffects.ASSAULT_MODE));
        // Prefers the entity under the crosshair within range, and falls back to the nearest
        // enemy.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.trillionRange, false);
        if (target == null) target = BalinHelper.nearestEnemy(entity, c.trillionRange);
        // Without a target the orbs aim at the block under the crosshair.
        Vec3 aim = target != null ? target.getBoundingBox().getCenter()
                : ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity,
                        ClipContext.Fluid.NONE, c.trillionRange).getLocation();
        BalinHelper.startTrillion(entity, instance, this, target, aim, orbs, seed,
                c.trillionDamageRatio, c.trillionSplashRadius);
        instance.addMasteryPoint(entity);
        // Mastery and cooldown apply only when orbs were actually launched.
        instance.setCoolDown(c.trillionCooldown, MODE_TRILLION_DARK);
    }

    /** Full Counter release: vanish the caught projectiles (sneaking) or reflect them with a
     * damage multiplier. Out of energy, the projectiles are released unchanged. */
    private void releaseFullCounter(ManasSkillInstance instance, LivingEntity entity) {
        // The timestamp is cleared first so that projectile damage is no longer blocked once the
        // release runs.
        entity.getPersistentData().remove(PDATA_COUNTER_TICK);
        // The search reaches one block past the catch radius so that projectiles frozen at the
        // edge are included.
        List<Projectile> caught = catchable(entity, cfg().fullCounterRadius + 1.0);
        // With nothing to act on, or when not in a server level, frozen projectiles are simply let
        // go and no cooldown is set.
        if (caught.isEmpty() || !(entity.level() instanceof ServerLevel s)) {
            restoreCaught(entity);
            return;
        }
        NightmareUltSkillConfig.Balin c = cfg();
        // Running out of energy still starts the cooldown, unlike the empty case above.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_FULL_COUNTER)) {
            restoreCaught(entity);
            instance.setCoolDown(c.fullCounterCooldown, MODE_FULL_COUNTER);
            return;
        }

        // Sneaking chooses vanish. Every caught projectile is discarded, so none of them needs its
        // snapshot restored.
        if (entity.isShiftKeyDown()) {
            for (Projectile projectile : caught) {
                Vec3 p = projectile.position();
                s.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z,
                        10, 0.2, 0.2, 0.2, 0.02);
                s.sendParticles(TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), p.x, p.y, p.z,
                        8, 0.2, 0.2, 0.2, 0.2);
                projectile.discard();
            }
            s.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.2f, 0.7f);
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.skill.balin.counter_vanish")
                        .withStyle(ChatFormatting.GRAY), true);
            instance.setCoolDown(c.fullCounterCooldown, MODE_FULL_COUNTER);
            return;
        }

        float mult = (float) (instance.isMastered(entity)
                ? c.reflectMultiplierMastered : c.reflectMultiplier);
        // The clone is looked up once and handed only to the first projectile that gets tracked.
        CloneEntity clone = findClone(instance, entity);
        for (Projectile projectile : caught) {
            Entity original = projectile.getOwner();
            if (projectile instanceof SpellcraftProjectile spell) {
                // Spells are sent back at their living caster if there is one.
                LivingEntity aim = original instanceof LivingEntity caster
                        && caster.isAlive() && caster != entity ? caster : null;
                // The snapshot is removed only when the reflect succeeds; otherwise restoreCaught
                // at the end gives the spell its old motion back.
                if (spell.reflect(entity, mult, aim, entity.getViewVector(1))) {
                    spell.getPersistentData().remove(TAG_CAUGHT);
                    instance.addMasteryPoint(entity);
                }
                continue;
            }
            // Removing the snapshot before restoreCaught runs stops that call from undoing the
            // reflection.
            projectile.getPersistentData().remove(TAG_CAUGHT);
            // Making the holder the owner also makes catchable skip this projectile on later
            // holds.
            projectile.setOwner(entity);
            projectile.setNoGravity(true);
            // Damage is scaled where the type exposes it. Other projectiles carry a cumulative
            // multiplier in persistent data, so one reflected twice at 2.0 carries 4.0.
            if (projectile instanceof TensuraProjectile tProj) {
                tProj.setDamage(tProj.getDamage() * mult);
            } else if (projectile instanceof AbstractArrow arrow) {
                arrow.setBaseDamage(arrow.getBaseDamage() * mult);
            } else {
                CompoundTag data = projectile.getPersistentData();
                float prev = data.contains("trnightmare.balin_reflect_mult")
                        ? data.getFloat("trnightmare.balin_reflect_mult") : 1.0f;
                data.putFloat("trnightmare.balin_reflect_mult", prev * mult);
            }
            // A living caster other than the holder gets a tracked return. Otherwise the
            // projectile is relaunched 1.5 blocks ahead of the eyes along the view, at speed 2.0
            // with no spread.
            if (original instanceof LivingEntity caster && caster.isAlive() && caster != entity) {
                BalinHelper.track(projectile, entity, caster, clone, c.reflectTrackingTicks);
                clone = null; // the clone follows only the first tracked projectile
            } else {
                Vec3 look = entity.getViewVector(1);
                Vec3 launch = entity.getEyePosition().add(look.scale(1.5));
                projectile.setPos(launch.x, launch.y, launch.z);
                projectile.shoot(look.x, look.y, look.z, 2.0f, 0.0f);
            }
            // Each non-spell projectile that is handled gives one mastery point, so catching more
            // projectiles gives more mastery.
            instance.addMasteryPoint(entity);
        }
        // Any projectile that still holds a snapshot, such as a spell whose reflect failed, is
        // released here.
        restoreCaught(entity);
        BalinHelper.crackle(s, entity, 6);
        s.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0f, 1.8f);
        s.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 1.0f);
        instance.setCoolDown(c.fullCounterCooldown, MODE_FULL_COUNTER);
    }

    private void releaseDivineSlayer(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The cooldown is checked again here because onRelease does not check it. A missing target
        // gives only a message. Running out of energy gives neither a message nor a cooldown. Hits
        // are twice the power, rounded, plus a bonus: 45 ticks give power 2.25, and round(4.5) is
        // 5 because Math.round rounds halves up, so the flurry is 5 plus the bonus.
        if (instance.onCoolDown(MODE_DIVINE_SLAYER)) return;
        NightmareUltSkillConfig.Balin c = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.slayerRange, false);
        if (target == null) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.skill.balin.no_target")
                        .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_DIVINE_SLAYER)) return;
        double power = Math.min(10.0, heldTicks / 20.0);
        int hits = (int) Math.round(power * 2) + (instance.isMastered(entity)
                ? c.slayerBonusHitsMastered : c.slayerBonusHits);
        BalinHelper.startFlurry(entity, target, instance, this, hits);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.slayerCooldown, MODE_DIVINE_SLAYER);
    }

    // === Pressed modes ===

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only Physical Clone, Revenge Counter and Trillion Dark react to a press. Pressing
        // Trillion Dark runs a charge step with zero held ticks, which seeds the charge.
        if (entity.level().isClientSide()) return;
        if (mode == MODE_PHYSICAL_CLONE) {
            summonPhysicalClone(instance, entity);
        } else if (mode == MODE_REVENGE_COUNTER) {
            releaseRevenge(instance, entity);
        } else if (mode == MODE_TRILLION_DARK && !instance.onCoolDown(MODE_TRILLION_DARK)) {
            chargeTrillion(instance, entity, 0);
        }
    }

    private void summonPhysicalClone(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_PHYSICAL_CLONE)) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_PHYSICAL_CLONE)) return;

        discardClone(instance, entity); // at most one Balin clone per owner

        NightmareUltSkillConfig.Balin c = cfg();
        // The clone's EP is a ratio of the owner's max EP, and the same value is passed for both
        // EP arguments.
        double ep = EnergyHelper.getMaxEP(entity) * c.cloneEpRatio;
        Vec3 look = entity.getLookAngle();
        Vec3 side = new Vec3(-look.z, 0.0, look.x); // beside the owner, not inside them
        // When the owner looks straight up or down, the side vector is near zero, so +x is used
        // instead to give normalize a non-zero vector.
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0);
        Vec3 pos = entity.position().add(side.normalize().scale(2.0));

        CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, level,
                ep, ep, CloneEntity.CopySkill.NONE, pos);
        if (clone == null) return;
        // Both sides record the link: the clone stores its owner's UUID and the instance stores
        // the clone's.
        clone.getPersistentData().putUUID("trnightmare.balin_clone_owner", entity.getUUID());
        instance.getOrCreateTag().putUUID(TAG_CLONE, clone.getUUID());
        instance.markDirty();

        level.sendParticles(TensuraParticleTypes.BLACK_FIRE.get(), pos.x, pos.y + 1.0, pos.z,
                30, 0.4, 0.8, 0.4, 0.03);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable("trnightmare.skill.balin.clone_summoned")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cloneCooldown, MODE_PHYSICAL_CLONE);
    }

    /**
     * Resolves the stored UUID only in the owner's current server level. A missing, non-clone or
     * dead entity clears the stale reference and returns null.
     */
    @Nullable
    private static CloneEntity findClone(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_CLONE) || !(entity.level() instanceof ServerLevel level)) return null;
        Entity found = level.getEntity(tag.getUUID(TAG_CLONE));
        if (!(found instanceof CloneEntity clone) || !clone.isAlive()) {
            clearCloneRef(instance);
            return null;
        }
        return clone;
    }

    private static void clearCloneRef(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(TAG_CLONE);
        instance.markDirty();
    }

    private static void discardClone(ManasSkillInstance instance, LivingEntity entity) {
        // First removes the clone this instance tracks, then asks BalinHelper to remove clones
        // recorded for this owner across the server, which also catches clones the instance lost
        // track of.
        CloneEntity clone = findClone(instance, entity);
        if (clone != null) {
            clone.discard();
            clearCloneRef(instance);
        }
        if (entity.level() instanceof ServerLevel s)
            BalinHelper.discardClonesOf(s.getServer(), entity.getUUID());
    }

    /** Clears the owner's clone reference if it points at the given clone. */
    static void forgetClone(LivingEntity owner, UUID cloneId) {
        // Clears the reference only when the UUIDs match, so a notice about an older clone does
        // not wipe the reference to a newer one.
        SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.BALIN.get()).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.hasUUID(TAG_CLONE) && tag.getUUID(TAG_CLONE).equals(cloneId))
                clearCloneRef(instance);
        });
    }
    // === Revenge Counter release ===

    /** Releases the stored damage as a pulse whose radius grows with the square root of the charge. */
    private void releaseRevenge(ManasSkillInstance instance, LivingEntity entity) {
        // Empty storage shows a message and uses no energy or cooldown. The radius is the minimum
        // plus sqrt(stored)/4, capped at the maximum: storing 64 gives min + 2, and 400 gives min
        // + 5 unless the cap is lower. The store is cleared only after startRevenge, so failing
        // the energy check keeps it.
        if (instance.onCoolDown(MODE_REVENGE_COUNTER)) return;
        CompoundTag tag = instance.getOrCreateTag();
        float stored = tag.getFloat(TAG_REVENGE_STORED);
        if (stored <= 0.0f) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.skill.balin.revenge_empty")
                        .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_REVENGE_COUNTER)) return;

        NightmareUltSkillConfig.Balin c = cfg();
        double radius = Math.min(c.revengeMaxRadius, c.revengeMinRadius + Math.sqrt(stored) / 4.0);
        BalinHelper.startRevenge(entity, instance, this, (float) (stored * c.revengeMultiplier), radius);
        tag.remove(TAG_REVENGE_STORED);
        instance.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.revengeCooldown, MODE_REVENGE_COUNTER);
    }

}
