/*
 * Runs an intrinsic dragon-race skill with two modes: Release sends haki pulses that damage and
 * confuse weaker nearby entities, and Factor triggers an ability chosen by the element stored in
 * the skill's NBT tag. Each tick, onTick works out the game ticks elapsed since the last tick and
 * resolves or reassigns the element. It then applies that element's attribute modifiers and runs
 * the Space aura, Ender nihility gain and the Holy Divide / Daemonic Boost timers. The combat
 * hooks change outgoing and incoming damage by the same element. All persistent state is held in
 * the instance's CompoundTag: element name, Nether progress, timers and timestamps. Entity
 * attribute modifiers use fixed ids, so each one can be replaced or removed by id. Any code that
 * reads the element should call resolveAndEnforceType first, because that call is what reassigns a
 * missing or forbidden element.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.entity.beam.DragonHakiField;
import com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Dragon Factor Haki — intrinsic skill for TRN dragon races.
 *
 * <p>Modes: 0 = Release (press or hold to emit haki pulses),
 * 1 = Factor (press to use the current factor element's active ability).
 *
 * <p>The element type is stored in skill NBT. Some race lines have a fixed element;
 * others get a weighted random one.</p>
 */
public class DragonFactorHakiSkill extends Skill {
    /**
     * Mode indices. getModes reports two modes and nextMode flips between these two values.
     */
    private static final int MODE_RELEASE = 0;
    private static final int MODE_FACTOR = 1;
    /**
     * Holds the element's enum name. readType upper-cases it before parsing, and an unknown or
     * blank value reads back as null.
     */
    private static final String TAG_DRAGON_FACTOR_TYPE = "DragonFactorElementType";
    // NBT keys
    private static final String TAG_NETHER_FACTOR_PROGRESS = "NetherFactorProgress";
    /**
     * Old skill-tag key for stored nihility. Only migrateLegacyNihility reads it, and it removes
     * the key after moving the amount onto the entity.
     */
    private static final String TAG_LEGACY_NIHILITY = "NihilityAmount";
    /**
     * Game-time anchor for passive nihility gain. It moves forward only in whole 20-tick steps, so
     * leftover ticks carry over to the next call.
     */
    private static final String TAG_NIHILITY_LAST_GEN = "NihilityLastGenTime";
    /**
     * Divide state in the skill tag: an active flag, a cooldown that counts down only while
     * inactive, and a duration that counts down only while active.
     */
    private static final String TAG_DIVIDE_ACTIVE = "HolyDivideActive";
    private static final String TAG_DIVIDE_COOLDOWN_REMAINING = "HolyDivideCooldownRemaining";
    private static final String TAG_DIVIDE_DURATION_REMAINING = "HolyDivideDurationRemaining";
    /**
     * Boost state, laid out like the Divide keys. The boost cooldown grows through repeated
     * presses during the boost and does not get a fixed value at activation.
     */
    private static final String TAG_BOOST_ACTIVE = "DaemonicBoostActive";
    private static final String TAG_BOOST_COOLDOWN_REMAINING = "DaemonicBoostCooldownRemaining";
    private static final String TAG_BOOST_DURATION_REMAINING = "DaemonicBoostDurationRemaining";
    /**
     * Game time of the previous onTick. consumeElapsedTicks reads it and overwrites it on every
     * call.
     */
    private static final String TAG_LAST_TICK = "DragonFactorLastTick";
    /**
     * Default-valued config used when the registry has no config, or the config has no
     * DragonFactorHaki section, so cfg() never returns null.
     */
    private static final NightmareIntrinsicSkillConfig.DragonFactorHaki FALLBACK_DFH = new NightmareIntrinsicSkillConfig.DragonFactorHaki();
    /**
     * Fixed modifier ids. addOrReplacePermanentModifier and removeModifier work by id, so
     * reapplying a bonus every tick replaces the old modifier and never stacks a second one.
     * pruneFactorBonuses also removes modifiers by these ids.
     */
    private static final ResourceLocation WATER_REGEN_COST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_water_regen_cost");
    private static final ResourceLocation EARTH_HP_BONUS = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_earth_hp");
    private static final ResourceLocation WIND_DODGE_MELEE = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_wind_dodge_melee");
    private static final ResourceLocation WIND_DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_wind_dodge_projectile");
    private static final ResourceLocation WIND_DODGE_NEGATE = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_wind_dodge_negate");
    private static final ResourceLocation LIGHT_MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_light_mp_regen");
    /**
     * Nether ids. Armor and attack damage scale with Scrap Eater progress in tiers, and the four
     * resistance ids switch on at higher progress thresholds.
     */
    private static final ResourceLocation NETHER_ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_armor");
    private static final ResourceLocation NETHER_ATTACK_DAMAGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_attack_damage");
    private static final ResourceLocation NETHER_POISON_RESIST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_poison_resist");
    private static final ResourceLocation NETHER_HEAT_RESIST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_heat_resist");
    private static final ResourceLocation NETHER_PHYSICAL_RESIST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_physical_resist");
    private static final ResourceLocation NETHER_HEAD_RESIST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_head_resist");
    // Attribute modifier IDs for Holy Divide
    private static final ResourceLocation HOLY_DIVIDE_MP = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_holy_divide_mp");
    /**
     * The Divide modifiers use ADD_VALUE with amounts taken from the target at activation, unlike
     * the Boost ones below.
     */
    private static final ResourceLocation HOLY_DIVIDE_AP = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_holy_divide_ap");
    // Attribute modifier IDs for Daemonic Boost
    private static final ResourceLocation DAEMONIC_BOOST_MP = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_daemonic_boost_mp");
    /**
     * The Boost modifiers use ADD_MULTIPLIED_TOTAL at 0.10, so they scale the holder's own final
     * magicule and aura values by 1.10.
     */
    private static final ResourceLocation DAEMONIC_BOOST_AP = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_daemonic_boost_ap");
    /**
     * Modifier id on MAX_NIHILITY. Its amount comes from maxNihilityForRace while the Ender boon
     * is active and is 0 otherwise, and only syncEnderNihility writes it.
     */
    private static final ResourceLocation ENDER_NIHILITY = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_ender_nihility");

    // --- Lifecycle ---

    public DragonFactorHakiSkill() {
        // Registers the skill with the INTRINSIC skill type.
        super(Skill.SkillType.INTRINSIC);
    }

    /**
     * Reads the registry on every call, so config changes take effect on the next hook call. A
     * missing root or section falls back to FALLBACK_DFH.
     */
    private static NightmareIntrinsicSkillConfig.DragonFactorHaki cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.DragonFactorHaki != null) ? root.DragonFactorHaki : FALLBACK_DFH;
    }

    // --- Visuals ---

    @Override
    public ResourceLocation getSkillIcon() {
        // Icon texture path in the trnightmare namespace, the same for every element.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/axohaki.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Always two modes, whatever the element. Factor mode exists even for elements whose press
        // does nothing.
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Ignores reverse, because with two modes scrolling either way lands on the other one.
        return mode == MODE_RELEASE ? MODE_FACTOR : MODE_RELEASE;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Uses readType instead of resolveAndEnforceType, so drawing the name never assigns an
        // element. Null, FIRE and any element without its own case (Water, Earth, Wind, Space,
        // Light, Darkness, Corrosion) show the release label.
        if (mode == MODE_FACTOR) {
            DragonRaceBase.DragonFactorElement type = readType(instance);
            if (type == null) return Component.translatable("trnightmare.skill.mode.dragon_factor_haki.release");
            return switch (type) {
                case FIRE -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.release");
                case NETHER -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.scrap_eater");
                case ENDER -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.nihility_generation");
                case HOLY -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.divide");
                case DAEMONIC -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.boost");
                case VAMPIRIC -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.vampiric");
                default -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.release");
            };
        }
        return Component.translatable("trnightmare.skill.mode.dragon_factor_haki.release");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling uses the same mastery gate as canTick, so any non-negative mastery allows both.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Refuses a skill the player already holds, then requires a DragonRaceBase race and at
        // least 50 recorded uses of dragon essence. Off the server the count is 0, so this check
        // passes only server-side.
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) {
            return false;
        }
        if (!isTrnDragonRace(entity)) {
            return false;
        }
        return consumedDragonEssenceCount(entity) >= 50;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    /** Assigns the factor element when the skill is learned. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Assigns the element right away so the first message and the first mode name already
        // reflect it. setType sends the assignment message to players.
        super.onLearnSkill(instance, entity);
        assignTypeIfMissing(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removes every modifier and resets Divide/Boost state so nothing from this skill stays on
        // the entity after it is forgotten.
        super.onForgetSkill(instance, entity);
        clearAll(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Must run first and on every tick, because it also writes the timestamp. Skipping it
        // would inflate the gap the timers subtract on the next tick.
        int elapsed = consumeElapsedTicks(instance, entity);
        // Resolving here can rewrite the tag. For example, a holder whose race changed into the
        // zombie/death line is switched to Corrosion before bonuses are applied.
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, entity);
        applyFactorBonuses(instance, entity, type);
        // The boon needs the skill to be toggled or slotted, and it also needs max EP at or above
        // factorBonusEpThreshold. The state-ending branches below run whenever these conditions
        // stop holding.
        boolean boon = isBoonEnabled(instance, entity) && hasFactorBonus(entity);

        // --- Ability: permanent aura ---
        if (boon && type == DragonRaceBase.DragonFactorElement.SPACE) {
            applySpatialBlockadeAura(entity);
        }

        // --- Ability: nihility generation over time ---
        if (boon && type == DragonRaceBase.DragonFactorElement.ENDER) {
            generateNihility(instance, entity);
        }

        // --- Ability: Holy / Daemonic time-limited states ---
        if (boon && type == DragonRaceBase.DragonFactorElement.HOLY) {
            tickHolyDivide(instance, entity, elapsed);
        } else if (instance.getOrCreateTag().getBoolean(TAG_DIVIDE_ACTIVE)) {
            endHolyDivide(instance, entity);
        }

        if (boon && type == DragonRaceBase.DragonFactorElement.DAEMONIC) {
            tickDaemonicBoost(instance, entity, elapsed);
        } else if (instance.getOrCreateTag().getBoolean(TAG_BOOST_ACTIVE)) {
            endDaemonicBoost(instance, entity);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // A slotted skill keeps its boon through isBoonEnabled, so toggling off while slotted
        // leaves everything in place.
        if (isInSlot(entity, instance)) return;
        // The active states are ended before clearAll so their debuffs still land. clearAll then
        // also zeroes both cooldowns.
        if (instance.getOrCreateTag().getBoolean(TAG_DIVIDE_ACTIVE)) endHolyDivide(instance, entity);
        if (instance.getOrCreateTag().getBoolean(TAG_BOOST_ACTIVE)) endDaemonicBoost(instance, entity);
        clearAll(instance, entity);
    }

    /**
     * Removes factor modifiers, sets the Max Nihility modifier to 0 (which re-clamps a player's
     * stored nihility), removes the Divide and Boost modifiers, and resets both tag states
     * including cooldowns.
     */
    private void clearAll(ManasSkillInstance instance, LivingEntity entity) {
        clearFactorBonuses(entity);
        syncEnderNihility(entity, 0.0);
        clearDivideModifiers(entity);
        clearBoostModifiers(entity);
        clearDivideState(instance);
        clearBoostState(instance);
    }

    /**
     * Returns the ticks since the last call, capped at 400. An unset or backward timestamp returns
     * 100. Example: last 1000, now 1020 gives 20. Last 0 gives 100, so the first tick takes 100
     * off any running timer.
     */
    private static int consumeElapsedTicks(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        long last = tag.getLong(TAG_LAST_TICK);
        tag.putLong(TAG_LAST_TICK, now);
        if (last > 0 && last <= now) {
            return (int) Math.min(now - last, 400L);
        }
        return 100;
    }

    // --- Combat hooks ---

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Order matters. A Vampiric holder hitting with blood damage gets bloodFactorFlatBonus,
        // then also boonFlatDamage because matchesElementDamage treats blood as Vampiric's
        // element. For example, 10 becomes 10 + both bonuses. Neither step checks the EP
        // threshold. Corrosion multiplies instead of adding. The method returns true on every
        // path.
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, owner);
        if (isBoonEnabled(instance, owner) && type == DragonRaceBase.DragonFactorElement.VAMPIRIC && isBloodDamage(source)) {
            amount.set(amount.get() + c.bloodFactorFlatBonus);
        }
        if (isBoonEnabled(instance, owner) && matchesElementDamage(type, source, owner)) {
            if (type == DragonRaceBase.DragonFactorElement.CORROSION) {
                amount.set(amount.get() * c.boonCorrosionMultiplier);
            } else {
                amount.set(amount.get() + c.boonFlatDamage);
            }
        }
        // Corrosion boon: puts the target's Infinite Regeneration on cooldown and applies rotting.
        if (isBoonEnabled(instance, owner) && type == DragonRaceBase.DragonFactorElement.CORROSION
                && hasFactorBonus(owner) && matchesElementDamage(type, source, owner)) {
            // Puts the target's Infinite Regeneration, if it has it, on cooldown for
            // corrosionRegenLockTicks, and applies rotting for the same number of ticks.
            SkillAPI.getSkillsFrom(target).getSkill(ExtraSkills.INFINITE_REGENERATION.get())
                    .ifPresent(regen -> SkillInstanceCompat.setCooldownForInstance(regen, c.corrosionRegenLockTicks));
            target.addEffect(new MobEffectInstance(NightmareMobEffects.ROTTING, c.corrosionRegenLockTicks, 0, false, false, true));
        }
        // Ender Factor boon: every direct melee hit spends nihility on a flat void hit.
        if (isBoonEnabled(instance, owner) && type == DragonRaceBase.DragonFactorElement.ENDER
                && hasFactorBonus(owner) && isDirectMeleeHit(owner, target, source)) {
            spendNihilityForAttack(owner, target);
        }
        return true;
    }

    /**
     * Fire boon on contact. Durability loss per item is max(1, whole damage) × max(1, multiplier).
     * For example, 7.8 damage with multiplier 3 costs each equipped item 21 durability. Every path
     * returns true.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, owner);
        // Fire boon: damages the durability of every item the target has equipped.
        if (isBoonEnabled(instance, owner) && type == DragonRaceBase.DragonFactorElement.FIRE && hasFactorBonus(owner)
                && matchesElementDamage(type, source, owner)) {
            int durabilityBreak = Math.max(1, amount.get().intValue()) * Math.max(1, c.fireDurabilityDamageMultiplier);
            // Walks every EquipmentSlot value, so both hands and all armor slots are hit, and
            // empty slots are skipped.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack slotStack = target.getItemBySlot(slot);
                if (!slotStack.isEmpty()) {
                    slotStack.hurtAndBreak(durabilityBreak, target, slot);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * The guard multiplier needs the skill in a slot, not just toggled, and applies only to damage
     * of the holder's own element. The method returns false only in the severance case below and
     * true otherwise.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, entity);
        if (isInSlot(entity, instance) && matchesElementDamage(type, source, entity)) {
            amount.set(amount.get() * (float) c.guardDamageMultiplier);
        }
        // Spatial boon: severance damage is negated.
        if (isBoonEnabled(instance, entity) && type == DragonRaceBase.DragonFactorElement.SPACE
                && hasFactorBonus(entity) && TensuraDamageHelper.isSeveranceDamage(source, entity, true)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity owner, int heldTicks, int mode) {
        // Holding does nothing unless the skill is slotted, and it returns false so the hold is
        // not kept going.
        if (!isInSlot(owner, instance)) return false;
        if (mode == MODE_FACTOR) {
            // Ender factor active: hold continuously generates Nihility.
            if (resolveAndEnforceType(instance, owner) == DragonRaceBase.DragonFactorElement.ENDER && hasFactorBonus(owner)) {
                if (!owner.level().isClientSide() && heldTicks > 0 && heldTicks % 20 == 0) {
                    NihilityHelper.add(owner, nihilityPerSecond(instance, owner));
                }
                return true;
            }
            return false;
        }
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        // The interval is clamped to at least 1 to avoid modulo by zero. Held tick 0 is skipped,
        // so with interval 10 pulses come at 10, 20, 30. The initial press already emitted one
        // pulse.
        if (heldTicks > 0 && heldTicks % Math.max(1, c.releasePulseIntervalTicks) == 0) {
            return emitReleasePulse(instance, owner);
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!isInSlot(entity, instance)) return;
        // A press in Factor mode goes to the element's ability, and a press in Release mode emits
        // one pulse.
        if (mode == MODE_FACTOR) { activateFactorMode(instance, entity); return; }
        emitReleasePulse(instance, entity);
    }

    // --- Release mode ---

    /**
     * Hits nearby non-allied entities with element damage scaled by how far
     * their max EP is below the owner's, confuses them, and pulses the
     * dragon-haki field with its sound.
     */
    private boolean emitReleasePulse(ManasSkillInstance instance, LivingEntity owner) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, owner);
        // Both EP values are floored at 1 so the step divisor below can never be zero.
        double ownerEp = Math.max(1.0D, EnergyHelper.getMaxEP(owner));
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(
                LivingEntity.class,
                owner.getBoundingBox().inflate(c.releaseRadius),
                e -> e.isAlive() && !e.is(owner) && !e.isAlliedTo(owner));
        for (LivingEntity target : targets) {
            double targetEp = Math.max(1.0D, EnergyHelper.getMaxEP(target));
            // The step fraction is floored at 0.0001, which keeps the division finite and caps the
            // step count near 10,000.
            double stepFraction = Math.max(0.0001D, c.releaseEpDifferenceStepFraction);
            // Steps are how many owner-EP fractions the target falls short by. Example: owner
            // 1,000,000, target 400,000, fraction 0.1 gives floor(600,000 / 100,000) = 6 steps. A
            // stronger target gets 0 steps and no damage.
            int difference = Math.max(0, (int) Math.floor((ownerEp - targetEp) / (ownerEp * stepFraction)));
            float bonusElementDamage = difference * c.releaseDamagePerStep;
            if (bonusElementDamage > 0.0F) {
                target.hurt(releaseDamageSource(owner, type), bonusElementDamage);
            }
            // Confusion reaches every target in range, even one at 0 steps (amplifier 0). The
            // amplifier is the step count capped by releaseConfusionMaxAmplifier, which is itself
            // floored at 0.
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                    c.releaseConfusionDurationTicks,
                    Math.min(Math.max(0, c.releaseConfusionMaxAmplifier), difference)));
        }
        if (!owner.level().isClientSide()) {
            // The field is only spawned server-side. pulse reports whether it made a new field,
            // and that choice selects the start or loop sound and its volume.
            boolean created = DragonHakiField.pulse(owner, instance, this, type,
                    (float) c.releaseRadius, c.releasePulseIntervalTicks);
            // Start sound for a new field, quieter loop sound otherwise.
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    (created ? TensuraSoundEvents.HAKI_START : TensuraSoundEvents.HAKI_LOOP).get(),
                    TensuraSkill.ABILITY_SOUND, created ? 1.0F : 0.6F, 1.0F);
        }
        // Mastery is added on every pulse, outside the server-only block above, whether or not any
        // target was hit.
        addMasteryPoint(instance, owner);
        return true;
    }

    // --- Factor Mode (dispatch per element type) ---

    private void activateFactorMode(ManasSkillInstance instance, LivingEntity entity) {
        // Elements without a case here (Fire, Water, Earth, Wind, Space, Light, Darkness,
        // Corrosion, Vampiric) do nothing on a Factor press.
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, entity);
        switch (type) {
            case NETHER -> consumeNetherFactorMaterials(instance, entity);
            case ENDER -> {
                // An Ender press grants the same 5 or 10 as one second of passive gain. Below the
                // EP threshold it grants nothing.
                if (hasFactorBonus(entity)) NihilityHelper.add(entity, instance.isMastered(entity) ? 10.0 : 5.0);
            }
            case HOLY -> activateHolyDivide(instance, entity);
            case DAEMONIC -> activateDaemonicBoost(instance, entity);
            default -> {}
        }
    }

    // --- Nether Mode (Scrap Eater) ---

    private static void consumeNetherFactorMaterials(ManasSkillInstance instance, LivingEntity entity) {
        // Only players have an inventory to scan. Once progress is at 100 nothing is taken.
        if (!(entity instanceof Player player)) return;
        double progress = readNetherFactorProgress(instance);
        if (progress >= 100.0D) return;
        // Scans slots in order and uses the first scrap or ingot found, one item per press. Scrap
        // adds 1 and an ingot adds 4. Example: at 98 an ingot is still consumed and progress is
        // stored as 100.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) continue;
            if (stack.getItem() == Items.NETHERITE_SCRAP) {
                progress += 1.0D;
                stack.shrink(1);
                setNetherFactorProgress(instance, Math.min(100.0D, progress));
                return;
            }
            if (stack.getItem() == Items.NETHERITE_INGOT) {
                progress += 4.0D;
                stack.shrink(1);
                setNetherFactorProgress(instance, Math.min(100.0D, progress));
                return;
            }
        }
    }

    // --- Holy Mode (Divide) ---

    private void activateHolyDivide(ManasSkillInstance instance, LivingEntity entity) {
        // Refuses below the EP threshold, while already active, or while cooling down.
        if (!hasFactorBonus(entity)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The 400-tick cooldown set at activation only counts down after Divide ends, so a full
        // use is 600 active ticks followed by 400 ticks of cooldown.
        if (tag.getBoolean(TAG_DIVIDE_ACTIVE) || tag.getInt(TAG_DIVIDE_COOLDOWN_REMAINING) > 0) return;
        // Takes the nearest valid target. With none in range the press changes nothing and no
        // cooldown starts.
        LivingEntity target = findDivisibleTarget(entity);
        if (target == null) return;
        // The bonus is 10% of the target's max magicule and aura, read once at activation. A
        // target with 50,000 max magicules gives +5,000 for the whole duration.
        double mpBonus = target.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * 0.10;
        double apBonus = target.getAttributeValue(TensuraAttributes.MAX_AURA) * 0.10;
        applyModifier(entity, TensuraAttributes.MAX_MAGICULE, HOLY_DIVIDE_MP, mpBonus, AttributeModifier.Operation.ADD_VALUE);
        applyModifier(entity, TensuraAttributes.MAX_AURA, HOLY_DIVIDE_AP, apBonus, AttributeModifier.Operation.ADD_VALUE);
        tag.putBoolean(TAG_DIVIDE_ACTIVE, true);
        tag.putInt(TAG_DIVIDE_DURATION_REMAINING, 600);
        tag.putInt(TAG_DIVIDE_COOLDOWN_REMAINING, 400);
        // Records the granted amounts in the tag next to the timers.
        tag.putDouble("holyDivideMagiculeBonus", mpBonus);
        tag.putDouble("holyDivideAuraBonus", apBonus);
    }

    private void tickHolyDivide(ManasSkillInstance instance, LivingEntity entity, int elapsed) {
        CompoundTag tag = instance.getOrCreateTag();
        // While inactive only the cooldown moves, reduced by the real elapsed ticks and floored at
        // 0.
        if (!tag.getBoolean(TAG_DIVIDE_ACTIVE)) {
            int cooldown = tag.getInt(TAG_DIVIDE_COOLDOWN_REMAINING);
            if (cooldown > 0) tag.putInt(TAG_DIVIDE_COOLDOWN_REMAINING, Math.max(0, cooldown - elapsed));
            return;
        }
        // While active the duration drops by elapsed ticks. Example: 15 remaining with 20 elapsed
        // gives -5, so Divide ends on this tick.
        int remaining = tag.getInt(TAG_DIVIDE_DURATION_REMAINING) - elapsed;
        if (remaining <= 0) { endHolyDivide(instance, entity); return; }
        tag.putInt(TAG_DIVIDE_DURATION_REMAINING, remaining);
    }

    private void endHolyDivide(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Modifiers are removed before the flag is cleared and the debuffs are applied. The
        // cooldown is left as it is so it can count down afterwards.
        clearDivideModifiers(entity);
        tag.putBoolean(TAG_DIVIDE_ACTIVE, false);
        tag.putInt(TAG_DIVIDE_DURATION_REMAINING, 0);
        instance.markDirty();
        applyDivideDebuffs(entity);
    }

    // --- Daemonic Mode (Boost) ---

    private void activateDaemonicBoost(ManasSkillInstance instance, LivingEntity entity) {
        if (!hasFactorBonus(entity)) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Pressing during an active Boost adds 40 ticks of cooldown and does nothing else. Three
        // extra presses leave 120 ticks of cooldown to count down after it ends.
        if (tag.getBoolean(TAG_BOOST_ACTIVE)) {
            int cooldown = tag.getInt(TAG_BOOST_COOLDOWN_REMAINING);
            tag.putInt(TAG_BOOST_COOLDOWN_REMAINING, cooldown + 40);
            return;
        }
        // Cooldown is set to 0 at activation, so the only cooldown a Boost gets comes from the
        // extra presses above.
        if (tag.getInt(TAG_BOOST_COOLDOWN_REMAINING) > 0) return;
        applyModifier(entity, TensuraAttributes.MAX_MAGICULE, DAEMONIC_BOOST_MP, 0.10, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyModifier(entity, TensuraAttributes.MAX_AURA, DAEMONIC_BOOST_AP, 0.10, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        tag.putBoolean(TAG_BOOST_ACTIVE, true);
        tag.putInt(TAG_BOOST_DURATION_REMAINING, 600);
        tag.putInt(TAG_BOOST_COOLDOWN_REMAINING, 0);
    }

    private void tickDaemonicBoost(ManasSkillInstance instance, LivingEntity entity, int elapsed) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_BOOST_ACTIVE)) {
            int cooldown = tag.getInt(TAG_BOOST_COOLDOWN_REMAINING);
            if (cooldown > 0) tag.putInt(TAG_BOOST_COOLDOWN_REMAINING, Math.max(0, cooldown - elapsed));
            return;
        }
        int remaining = tag.getInt(TAG_BOOST_DURATION_REMAINING) - elapsed;
        if (remaining <= 0) { endDaemonicBoost(instance, entity); return; }
        tag.putInt(TAG_BOOST_DURATION_REMAINING, remaining);
    }

    private void endDaemonicBoost(ManasSkillInstance instance, LivingEntity entity) {
        // Mirrors endHolyDivide: modifiers off, flag and duration cleared, the cooldown kept, then
        // the shared debuffs.
        CompoundTag tag = instance.getOrCreateTag();
        clearBoostModifiers(entity);
        tag.putBoolean(TAG_BOOST_ACTIVE, false);
        tag.putInt(TAG_BOOST_DURATION_REMAINING, 0);
        instance.markDirty();
        applyDivideDebuffs(entity);
    }

    // Shared debuff when Holy Divide or Daemonic Boost expires/breaks
    private void applyDivideDebuffs(LivingEntity entity) {
        // Each debuff lasts 9600 ticks at amplifier 2 (level III), without particles but with its
        // icon shown.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 9600, 2, false, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 9600, 2, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 9600, 2, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 9600, 2, false, false, true));
    }

    // --- Ender Factor attack ---

    private static boolean isDirectMeleeHit(LivingEntity owner, LivingEntity target, DamageSource source) {
        // Counts only hits where the owner is the direct entity, with physical damage that is
        // neither void damage nor dealt during a void re-entry. This keeps the void hit dealt by
        // spendNihilityForAttack from counting as a melee hit.
        return target != owner
                && source.getDirectEntity() == owner
                && TensuraDamageHelper.isPhysicalAttack(source)
                && !VoidDamageHelper.isVoidDamage(source)
                && !VoidDamageHelper.isReentrant();
    }

    /** Spends up to 100 nihility and deals that much void damage. */
    private void spendNihilityForAttack(LivingEntity owner, LivingEntity target) {
        double available = NihilityHelper.get(owner);
        if (available <= 0.0) {
            return;
        }
        // Example: 340 stored spends 100, leaving 240, for 100 void damage. 30 stored spends all
        // 30 for 30 damage.
        double spend = Math.min(100.0, available);
        NihilityHelper.set(owner, available - spend);
        VoidDamageHelper.hurtWithVoid(target, owner, (float) spend);
    }

    // --- Nihility generation (Ender passive) ---

    private static double nihilityPerSecond(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery doubles the rate from 5 to 10 per second, used by passive gain and by holding
        // Factor mode.
        return instance.isMastered(entity) ? 10.0 : 5.0;
    }

    /**
     * Adds nihility to the entity for each whole elapsed second.
     * The timestamp advances only by consumed seconds, so leftover fractions
     * keep accruing across ticks. An unset or invalid timestamp simply
     * rebases to now; gaps over 10 seconds are dropped rather than granted.
     */
    private void generateNihility(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on the server, where the tag anchor and the stored nihility are kept.
        if (entity.level().isClientSide()) {
            return;
        }
        migrateLegacyNihility(instance, entity);
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        long last = tag.getLong(TAG_NIHILITY_LAST_GEN);
        // Example: last 1000, now 1050 gives 2 whole seconds, so the anchor moves to 1040 and 10
        // ticks carry over, adding 10 nihility unmastered. A 250-tick gap only rebases the anchor.
        if (last <= 0L || last > now || now - last > 200L) {
            tag.putLong(TAG_NIHILITY_LAST_GEN, now);
            return;
        }
        long seconds = (now - last) / 20L;
        if (seconds <= 0L) {
            return;
        }
        tag.putLong(TAG_NIHILITY_LAST_GEN, last + seconds * 20L);
        NihilityHelper.add(entity, seconds * nihilityPerSecond(instance, entity));
    }

    /**
     * Moves nihility kept in the old skill NBT keys onto the entity, then
     * drops the keys so this never runs twice.
     */
    private static void migrateLegacyNihility(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_LEGACY_NIHILITY)) {
            return;
        }
        // Also removes the old NihilityMax key, so both legacy keys go together.
        double legacy = tag.getDouble(TAG_LEGACY_NIHILITY);
        tag.remove(TAG_LEGACY_NIHILITY);
        tag.remove("NihilityMax");
        instance.markDirty();
        if (legacy > 0.0) {
            NihilityHelper.add(entity, legacy);
        }
    }

    /**
     * Sets the Ender factor's Max Nihility modifier to the given amount.
     * When the stat drops, stored nihility is re-set so it clamps.
     */
    private static void syncEnderNihility(LivingEntity entity, double amount) {
        // Entities without the Max Nihility attribute are left alone.
        AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.MAX_NIHILITY);
        if (attr == null) {
            return;
        }
        AttributeModifier current = attr.getModifier(ENDER_NIHILITY);
        double had = current == null ? 0.0 : current.amount();
        // Returns early when the amount is unchanged, since applyFactorBonuses calls this every
        // tick.
        if (had == amount) {
            return;
        }
        attr.removeModifier(ENDER_NIHILITY);
        if (amount > 0.0) {
            attr.addPermanentModifier(new AttributeModifier(ENDER_NIHILITY, amount, AttributeModifier.Operation.ADD_VALUE));
        }
        if (amount < had && entity instanceof Player) {
            NihilityHelper.set(entity, NihilityHelper.get(entity));
        }
    }

    // --- NBT helpers ---

    private static double readNetherFactorProgress(ManasSkillInstance instance) {
        // A missing key reads as 0.0, so a new instance starts with no Nether tiers.
        return instance.getOrCreateTag().getDouble(TAG_NETHER_FACTOR_PROGRESS);
    }

    private static void setNetherFactorProgress(ManasSkillInstance instance, double amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Clamps to 0–100 so a gauge value can never exceed full.
        tag.putDouble(TAG_NETHER_FACTOR_PROGRESS, Math.max(0.0D, Math.min(100.0D, amount)));
        instance.markDirty();
    }

    // --- Attribute helpers ---

    private void applyModifier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        // Replaces any modifier with the same id, so a new Divide or Boost overwrites the previous
        // amounts.
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, op));
        }
    }

    /**
     * Searches a 12-block inflation of the owner's box for non-allied living entities and keeps
     * the smallest squared distance. On a tie the first one found stays.
     */
    private static LivingEntity findDivisibleTarget(LivingEntity owner) {
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(
                LivingEntity.class, owner.getBoundingBox().inflate(12.0),
                e -> e.isAlive() && !e.is(owner) && !e.isAlliedTo(owner));
        LivingEntity best = null;
        double bestDistanceSq = Double.MAX_VALUE;
        for (LivingEntity target : targets) {
            double distanceSq = target.distanceToSqr(owner);
            if (distanceSq < bestDistanceSq) { bestDistanceSq = distanceSq; best = target; }
        }
        return best;
    }

    // --- Cleanup helpers ---

    private static double maxNihilityForRace(LivingEntity entity) {
        // Ender line caps: the prince gets 250, void 500 and divine void 2500. Any other race,
        // including the lesser and medium Ender dragons, falls back to 250.
        ManasRace race = currentRace(entity);
        if (race == NeoNightmareRaces.ENDER_DRAGON_PRINCE.get()) return 250.0;
        if (race == NeoNightmareRaces.VOID_DRAGON.get()) return 500.0;
        if (race == NeoNightmareRaces.DIVINE_VOID_DRAGON.get()) return 2500.0;
        return 250.0;
    }

    /**
     * Unlike endHolyDivide this also zeroes the cooldown and applies no debuffs.
     */
    private static void clearDivideState(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_DIVIDE_ACTIVE, false);
        tag.putInt(TAG_DIVIDE_DURATION_REMAINING, 0);
        tag.putInt(TAG_DIVIDE_COOLDOWN_REMAINING, 0);
        instance.markDirty();
    }

    private static void clearBoostState(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_BOOST_ACTIVE, false);
        tag.putInt(TAG_BOOST_DURATION_REMAINING, 0);
        tag.putInt(TAG_BOOST_COOLDOWN_REMAINING, 0);
        instance.markDirty();
    }

    private static void clearDivideModifiers(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.MAX_MAGICULE, HOLY_DIVIDE_MP);
        removeModifier(entity, TensuraAttributes.MAX_AURA, HOLY_DIVIDE_AP);
    }

    private static void clearBoostModifiers(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.MAX_MAGICULE, DAEMONIC_BOOST_MP);
        removeModifier(entity, TensuraAttributes.MAX_AURA, DAEMONIC_BOOST_AP);
    }

    /**
     * Runs every tick. The Max Nihility sync comes first, then the inactive case strips every
     * bonus. The active case records each id it sets so that pruneFactorBonuses can drop the ones
     * no longer due after an element change or a lost tier.
     */
    private void applyFactorBonuses(ManasSkillInstance instance, LivingEntity entity, DragonRaceBase.DragonFactorElement type) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        boolean active = isBoonEnabled(instance, entity) && hasFactorBonus(entity);
        // Only an active Ender factor contributes to Max Nihility; otherwise it is held at 0
        syncEnderNihility(entity,
                active && type == DragonRaceBase.DragonFactorElement.ENDER ? maxNihilityForRace(entity) : 0.0);
        if (!active) {
            clearFactorBonuses(entity);
            return;
        }
        Set<ResourceLocation> applied = new HashSet<>();
        switch (type) {
            case NETHER -> {
                double progress = readNetherFactorProgress(instance);
                // Tiers at 16, 32 and 48 give armor 20/40/60 and attack 12/24/36. Example:
                // progress 35 gives 40 armor and 24 attack and no resistances. Progress 70 gives
                // 60 and 36 plus poison resistance.
                double armorBonus = progress >= 48.0D ? 60.0D : progress >= 32.0D ? 40.0D : progress >= 16.0D ? 20.0D : 0.0D;
                double attackBonus = progress >= 48.0D ? 36.0D : progress >= 32.0D ? 24.0D : progress >= 16.0D ? 12.0D : 0.0D;
                if (armorBonus > 0.0D) {
                    AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
                    if (armor != null) setPermanent(armor, NETHER_ARMOR, armorBonus, AttributeModifier.Operation.ADD_VALUE, applied);
                }
                if (attackBonus > 0.0D) {
                    AttributeInstance attackDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
                    if (attackDamage != null) setPermanent(attackDamage, NETHER_ATTACK_DAMAGE, attackBonus, AttributeModifier.Operation.ADD_VALUE, applied);
                }
                // The resistances switch on one by one at 64, 76, 88 and 100, each a 0.15
                // ADD_MULTIPLIED_TOTAL modifier.
                if (progress >= 64.0D) {
                    AttributeInstance poisonResist = entity.getAttribute(NeoNightmareAttributes.POISON_RESISTANCE);
                    if (poisonResist != null) setPermanent(poisonResist, NETHER_POISON_RESIST, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, applied);
                }
                if (progress >= 76.0D) {
                    AttributeInstance heatResist = entity.getAttribute(NeoNightmareAttributes.HEAT_RESISTANCE);
                    if (heatResist != null) setPermanent(heatResist, NETHER_HEAT_RESIST, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, applied);
                }
                if (progress >= 88.0D) {
                    AttributeInstance physicalResist = entity.getAttribute(NeoNightmareAttributes.PHYSICAL_RESISTANCE);
                    if (physicalResist != null) setPermanent(physicalResist, NETHER_PHYSICAL_RESIST, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, applied);
                }
                if (progress >= 100.0D) {
                    AttributeInstance headResist = entity.getAttribute(NeoNightmareAttributes.HEAD_DAMAGE_RESISTANCE);
                    if (headResist != null) setPermanent(headResist, NETHER_HEAD_RESIST, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, applied);
                }
            }
            case WATER -> {
                AttributeInstance attr = entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
                if (attr != null) setPermanent(attr, WATER_REGEN_COST, c.waterMagicCostMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, applied);
            }
            case EARTH -> {
                AttributeInstance attr = entity.getAttribute(Attributes.MAX_HEALTH);
                if (attr != null) {
                    // EP is clamped between the threshold and earthFactorBonusMaxEp, then each
                    // full 100,000 above the threshold adds earthHpPer100k. Example: threshold
                    // 100,000, EP 450,000, 10 per step gives floor(3.5) × 10 = 30 HP. At the
                    // threshold it gives 0, so pruning removes the modifier.
                    double clamped = Math.min(c.earthFactorBonusMaxEp, Math.max(c.factorBonusEpThreshold, EnergyHelper.getMaxEP(entity)));
                    double hpBonus = Math.floor((clamped - c.factorBonusEpThreshold) / 100_000.0D) * c.earthHpPer100k;
                    if (hpBonus > 0.0D) setPermanent(attr, EARTH_HP_BONUS, hpBonus, AttributeModifier.Operation.ADD_VALUE, applied);
                }
            }
            case WIND -> {
                AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
                AttributeInstance projectile = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
                AttributeInstance negate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
                if (melee != null) setPermanent(melee, WIND_DODGE_MELEE, c.windMeleeDodgeBonus, AttributeModifier.Operation.ADD_VALUE, applied);
                if (projectile != null) setPermanent(projectile, WIND_DODGE_PROJECTILE, c.windProjectileDodgeBonus, AttributeModifier.Operation.ADD_VALUE, applied);
                if (negate != null) setPermanent(negate, WIND_DODGE_NEGATE, c.windDodgeNegateBonus, AttributeModifier.Operation.ADD_VALUE, applied);
            }
            case LIGHT -> {
                AttributeInstance attr = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
                if (attr != null) setPermanent(attr, LIGHT_MAGICULE_REGEN, c.lightMagiculeRegenBonus, AttributeModifier.Operation.ADD_VALUE, applied);
            }
            // Degradation goes through AttributeHelper and is not tracked in the applied set, so
            // pruneFactorBonuses removes it by checking the element instead.
            case DARKNESS -> AttributeHelper.applyDominationDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION, c.darknessSpiritualResistDegradation);
            case CORROSION -> {
                // Corrosion degradation needs mastery, and pruning removes it again once mastery
                // is lost.
                if (instance.isMastered(entity)) AttributeHelper.applyDominationDegradation(entity, NeoNightmareAttributes.CORROSION_RESIST_DEGRADATION, c.corrosionResistDegradation);
            }
            default -> {}
        }
        pruneFactorBonuses(instance, entity, type, applied);
    }

    /**
     * The id is recorded even when nothing changes, so pruning keeps it. A modifier is only
     * replaced when its amount or operation differs, which avoids re-adding it every tick.
     */
    private static void setPermanent(AttributeInstance attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation, Set<ResourceLocation> applied) {
        applied.add(id);
        AttributeModifier current = attribute.getModifier(id);
        if (current != null && current.amount() == amount && current.operation() == operation) {
            return;
        }
        attribute.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
    }

    /**
     * Checks all twelve factor modifier ids and removes those not set this tick, then removes each
     * degradation unless its element, and for Corrosion mastery, still applies.
     */
    private static void pruneFactorBonuses(ManasSkillInstance instance, LivingEntity entity, DragonRaceBase.DragonFactorElement type, Set<ResourceLocation> applied) {
        pruneModifier(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, WATER_REGEN_COST, applied);
        pruneModifier(entity, Attributes.MAX_HEALTH, EARTH_HP_BONUS, applied);
        pruneModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, WIND_DODGE_MELEE, applied);
        pruneModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, WIND_DODGE_PROJECTILE, applied);
        pruneModifier(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, WIND_DODGE_NEGATE, applied);
        pruneModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, LIGHT_MAGICULE_REGEN, applied);
        pruneModifier(entity, Attributes.ARMOR, NETHER_ARMOR, applied);
        pruneModifier(entity, Attributes.ATTACK_DAMAGE, NETHER_ATTACK_DAMAGE, applied);
        pruneModifier(entity, NeoNightmareAttributes.POISON_RESISTANCE, NETHER_POISON_RESIST, applied);
        pruneModifier(entity, NeoNightmareAttributes.HEAT_RESISTANCE, NETHER_HEAT_RESIST, applied);
        pruneModifier(entity, NeoNightmareAttributes.PHYSICAL_RESISTANCE, NETHER_PHYSICAL_RESIST, applied);
        pruneModifier(entity, NeoNightmareAttributes.HEAD_DAMAGE_RESISTANCE, NETHER_HEAD_RESIST, applied);
        if (type != DragonRaceBase.DragonFactorElement.DARKNESS) {
            AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION);
        }
        if (type != DragonRaceBase.DragonFactorElement.CORROSION || !instance.isMastered(entity)) {
            AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.CORROSION_RESIST_DEGRADATION);
        }
    }

    /**
     * Only ids missing from applied are removed. An id set this tick stays even if its value did
     * not change.
     */
    private static void pruneModifier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id, Set<ResourceLocation> applied) {
        if (!applied.contains(id)) {
            removeModifier(entity, attr, id);
        }
    }

    /**
     * Unconditional version of pruning: all twelve modifiers and both degradations go, whatever
     * the element.
     */
    private static void clearFactorBonuses(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, WATER_REGEN_COST);
        removeModifier(entity, Attributes.MAX_HEALTH, EARTH_HP_BONUS);
        removeModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, WIND_DODGE_MELEE);
        removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, WIND_DODGE_PROJECTILE);
        removeModifier(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, WIND_DODGE_NEGATE);
        removeModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, LIGHT_MAGICULE_REGEN);
        removeModifier(entity, Attributes.ARMOR, NETHER_ARMOR);
        removeModifier(entity, Attributes.ATTACK_DAMAGE, NETHER_ATTACK_DAMAGE);
        removeModifier(entity, NeoNightmareAttributes.POISON_RESISTANCE, NETHER_POISON_RESIST);
        removeModifier(entity, NeoNightmareAttributes.HEAT_RESISTANCE, NETHER_HEAT_RESIST);
        removeModifier(entity, NeoNightmareAttributes.PHYSICAL_RESISTANCE, NETHER_PHYSICAL_RESIST);
        removeModifier(entity, NeoNightmareAttributes.HEAD_DAMAGE_RESISTANCE, NETHER_HEAD_RESIST);
        AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION);
        AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.CORROSION_RESIST_DEGRADATION);
    }

    /**
     * Either toggling or slotting enables the boon, while the incoming-damage guard and the press
     * and hold handlers need a slot.
     */
    public boolean isBoonEnabled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled() || isInSlot(entity, instance);
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Compares max EP, not current EP, against the configured threshold.
     */
    private static boolean hasFactorBonus(LivingEntity entity) {
        return EnergyHelper.getMaxEP(entity) >= cfg().factorBonusEpThreshold;
    }

    /**
     * Space element idle aura: entities whose maximum EP is under the threshold
     * fraction of the owner are pinned with spatial blockade.
     */
    private static void applySpatialBlockadeAura(LivingEntity owner) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        // A target qualifies below the owner's max EP times spaceAuraTargetEpFraction. Example:
        // owner 1,000,000 with fraction 0.5 pins targets under 500,000. Since onTick calls this
        // each tick, the blockade, at least 120 ticks long, is refreshed while they stay in range.
        double ownerEp = Math.max(1.0D, EnergyHelper.getMaxEP(owner));
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(
                LivingEntity.class,
                owner.getBoundingBox().inflate(c.spaceAuraRadius),
                e -> e.isAlive() && !e.is(owner) && !e.isAlliedTo(owner));
        for (LivingEntity target : targets) {
            if (EnergyHelper.getMaxEP(target) < ownerEp * c.spaceAuraTargetEpFraction) {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                        Math.max(c.spaceAuraDurationTicks, 120), 0, false, false, true));
            }
        }
    }

    // --- Element damage matching and damage sources ---

    private static boolean matchesElementDamage(DragonRaceBase.DragonFactorElement type, DamageSource source, LivingEntity context) {
        // Each element has its own damage test. Space also accepts severance, Nether accepts heat,
        // Ender accepts void, Daemonic accepts any Tensura magic and Vampiric accepts blood.
        return switch (type) {
            case FIRE -> TensuraDamageHelper.isFireDamage(source);
            case WATER -> TensuraDamageHelper.isWaterDamage(source);
            case EARTH -> TensuraDamageHelper.isEarthDamage(source);
            case WIND -> TensuraDamageHelper.isWindDamage(source);
            case SPACE -> TensuraDamageHelper.isSpatialDamage(source) || TensuraDamageHelper.isSeveranceDamage(source, context, false);
            case LIGHT -> TensuraDamageHelper.isLightDamage(source);
            case DARKNESS -> TensuraDamageHelper.isDarkDamage(source);
            case CORROSION -> TensuraDamageHelper.isCorrosion(source);
            case NETHER -> TensuraDamageHelper.isHeat(source);
            case ENDER -> VoidDamageHelper.isVoidDamage(source);
            case HOLY -> TensuraDamageHelper.isHoly(source);
            case DAEMONIC -> TensuraDamageHelper.isTensuraMagic(source);
            case VAMPIRIC -> isBloodDamage(source);
            default -> false;
        };
    }

    /**
     * Blood damage means the two blood types, drain and ray.
     */
    private static boolean isBloodDamage(DamageSource source) {
        return source.is(TensuraDamageTypes.BLOOD_DRAIN) || source.is(TensuraDamageTypes.BLOOD_RAY);
    }

    /**
     * The switch has no default, so it covers every element. Adding an element to the enum means
     * adding a case here. Light and Holy pass a null message and keep the source's default.
     */
    private static DamageSource releaseDamageSource(LivingEntity attacker, DragonRaceBase.DragonFactorElement type) {
        return switch (type) {
            case FIRE -> createDamageSource(attacker, TensuraDamageTypes.FIRE_ELEMENTAL, Element.FLAME, "trnightmare.dragon_factor_haki.fire");
            case WATER -> createDamageSource(attacker, TensuraDamageTypes.WATER_ELEMENTAL, Element.WATER, "trnightmare.dragon_factor_haki.water");
            case EARTH -> createDamageSource(attacker, TensuraDamageTypes.GRAVITY_ELEMENTAL, Element.EARTH, "trnightmare.dragon_factor_haki.earth");
            case WIND -> createDamageSource(attacker, TensuraDamageTypes.WIND_ELEMENTAL, Element.WIND, "trnightmare.dragon_factor_haki.wind");
            case SPACE -> createDamageSource(attacker, TensuraDamageTypes.SPACE_ELEMENTAL, Element.SPACE, "trnightmare.dragon_factor_haki.space");
            case LIGHT -> createDamageSource(attacker, TensuraDamageTypes.HOLY_DAMAGE, Element.LIGHT, null);
            case DARKNESS -> createDamageSource(attacker, TensuraDamageTypes.DARKNESS_ELEMENTAL, Element.DARKNESS, "trnightmare.dragon_factor_haki.darkness");
            case CORROSION -> createDamageSource(attacker, TensuraDamageTypes.CORROSION, null, "trnightmare.dragon_factor_haki.corrosion");
            case NETHER -> createDamageSource(attacker, TensuraDamageTypes.MAGIC_GENERIC, Element.FLAME, "trnightmare.dragon_factor_haki.nether");
            case ENDER -> createDamageSource(attacker, NightmareDamageTypes.VOID, Element.SPACE, "trnightmare.dragon_factor_haki.ender");
            case HOLY -> createDamageSource(attacker, TensuraDamageTypes.HOLY_DAMAGE, Element.HOLY, null);
            case DAEMONIC -> createDamageSource(attacker, TensuraDamageTypes.MAGIC_GENERIC, Element.DARKNESS, "trnightmare.dragon_factor_haki.daemonic");
            case VAMPIRIC -> createDamageSource(attacker, TensuraDamageTypes.BLOOD_DRAIN, Element.DARKNESS, "trnightmare.dragon_factor_haki.vampiric");
        };
    }

    private static DamageSource createDamageSource(LivingEntity attacker, ResourceKey<DamageType> type, Element element, String messageId) {
        // Assumes the source returned by the helper implements TensuraDamageSource. The message is
        // set only when non-empty, the element only when non-null, and every source is marked
        // slotting.
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(attacker.level(), type, attacker);
        var tensuraSource = (TensuraDamageSource) source;
        if (messageId != null && !messageId.isEmpty()) {
            tensuraSource.tensura$setCustomMessage(messageId);
        }
        if (element != null) {
            tensuraSource.tensura$setElement(element);
        }
        tensuraSource.tensura$setSlotting();
        return source;
    }

    private DragonRaceBase.DragonFactorElement resolveAndEnforceType(ManasSkillInstance instance, LivingEntity entity) {
        // Death and zombie dragons are forced to Corrosion on every call. setType returns early
        // once it is already stored, so no repeated message.
        if (isDeathDragonRace(entity)) {
            setType(instance, entity, DragonRaceBase.DragonFactorElement.CORROSION);
            return DragonRaceBase.DragonFactorElement.CORROSION;
        }
        DragonRaceBase.DragonFactorElement current = readType(instance);
        // CORROSION is reserved for the death-dragon line — any other holder
        // carrying it gets a new element assigned
        if (current == null || current == DragonRaceBase.DragonFactorElement.CORROSION) {
            assignTypeIfMissing(instance, entity);
            current = readType(instance);
        }
        // FIRE is returned if the tag still cannot be parsed after assignment.
        return current == null ? DragonRaceBase.DragonFactorElement.FIRE : current;
    }

    /**
     * Assigns an element when none is set (or Corrosion outside the death-dragon line):
     * Corrosion for death/zombie dragons, the race line's own element, otherwise a weighted roll.
     */
    private void assignTypeIfMissing(ManasSkillInstance instance, LivingEntity entity) {
        DragonRaceBase.DragonFactorElement current = readType(instance);
        // Keeps any valid non-Corrosion element, so a re-learn or re-resolve never re-rolls an
        // existing choice.
        if (current != null && current != DragonRaceBase.DragonFactorElement.CORROSION) return;
        if (isDeathDragonRace(entity)) { setType(instance, entity, DragonRaceBase.DragonFactorElement.CORROSION); return; }
        DragonRaceBase.DragonFactorElement raceDefault = inferElementForCurrentRace(entity);
        if (raceDefault != null) { setType(instance, entity, raceDefault); return; }
        setType(instance, entity, rollRandomElement(entity));
    }

    /**
     * Maps the five Daemonic, Vampiric, Holy, Nether and Ender race lines to their elements and
     * returns null for everything else, including a missing race.
     */
    private static DragonRaceBase.DragonFactorElement inferElementForCurrentRace(LivingEntity entity) {
        ManasRace race = currentRace(entity);
        if (race == null) return null;
        if (race == NeoNightmareRaces.LESSER_DAEMONIC_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_DAEMONIC_DRAGON.get()
                || race == NeoNightmareRaces.ARCH_DAEMONIC_DRAGON.get()
                || race == NeoNightmareRaces.DAEMONIC_DRAGON_LORD.get()
                || race == NeoNightmareRaces.DEVIL_DRAGON_LORD.get()) return DragonRaceBase.DragonFactorElement.DAEMONIC;
        if (race == NeoNightmareRaces.LESSER_THRALL_DRAGON.get()
                || race == NeoNightmareRaces.GREATER_THRALL_DRAGON.get()
                || race == NeoNightmareRaces.VAMPIRIC_DRAGON.get()
                || race == NeoNightmareRaces.VAMPIRIC_DRAGON_LORD.get()
                || race == NeoNightmareRaces.DIVINE_VAMPIRIC_DRAGON_LORD.get()) return DragonRaceBase.DragonFactorElement.VAMPIRIC;
        if (race == NeoNightmareRaces.LESSER_HOLY_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_HOLY_DRAGON.get()
                || race == NeoNightmareRaces.SAINT_DRAGON.get()
                || race == NeoNightmareRaces.HEAVENLY_DRAGON.get()
                || race == NeoNightmareRaces.DIVINE_HEAVENLY_DRAGON.get()) return DragonRaceBase.DragonFactorElement.HOLY;
        if (race == NeoNightmareRaces.LESSER_NETHER_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_NETHER_DRAGON.get()
                || race == NeoNightmareRaces.SCRAP_DRAGON.get()
                || race == NeoNightmareRaces.NETHERITE_DRAGON.get()
                || race == NeoNightmareRaces.DIVINE_NETHERITE_DRAGON.get()) return DragonRaceBase.DragonFactorElement.NETHER;
        if (race == NeoNightmareRaces.LESSER_ENDER_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_ENDER_DRAGON.get()
                || race == NeoNightmareRaces.ENDER_DRAGON_PRINCE.get()
                || race == NeoNightmareRaces.VOID_DRAGON.get()
                || race == NeoNightmareRaces.DIVINE_VOID_DRAGON.get()) return DragonRaceBase.DragonFactorElement.ENDER;
        return null; // other races fall back to a random roll
    }

    /**
     * Negative weights count as 0. Example: fire 3, water 1, rest 0 gives total 4, so rolls 0–2
     * pick Fire and 3 picks Water. Corrosion and Vampiric are never rolled. All-zero weights give
     * Fire, and a roll past Holy lands on Daemonic.
     */
    private static DragonRaceBase.DragonFactorElement rollRandomElement(LivingEntity entity) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        int fire = Math.max(0, c.fireWeight);
        int water = Math.max(0, c.waterWeight);
        int earth = Math.max(0, c.earthWeight);
        int wind = Math.max(0, c.windWeight);
        int space = Math.max(0, c.spaceWeight);
        int light = Math.max(0, c.lightWeight);
        int darkness = Math.max(0, c.darknessWeight);
        int ender = Math.max(0, c.enderWeight);
        int nether = Math.max(0, c.netherWeight);
        int holy = Math.max(0, c.holyWeight);
        int daemonic = Math.max(0, c.daemonicWeight);
        int total = fire + water + earth + wind + space + light + darkness + ender + nether + holy + daemonic;
        if (total <= 0) return DragonRaceBase.DragonFactorElement.FIRE;
        int roll = entity.getRandom().nextInt(total);
        if ((roll -= fire) < 0) return DragonRaceBase.DragonFactorElement.FIRE;
        if ((roll -= water) < 0) return DragonRaceBase.DragonFactorElement.WATER;
        if ((roll -= earth) < 0) return DragonRaceBase.DragonFactorElement.EARTH;
        if ((roll -= wind) < 0) return DragonRaceBase.DragonFactorElement.WIND;
        if ((roll -= space) < 0) return DragonRaceBase.DragonFactorElement.SPACE;
        if ((roll -= light) < 0) return DragonRaceBase.DragonFactorElement.LIGHT;
        if ((roll -= darkness) < 0) return DragonRaceBase.DragonFactorElement.DARKNESS;
        if ((roll -= ender) < 0) return DragonRaceBase.DragonFactorElement.ENDER;
        if ((roll -= nether) < 0) return DragonRaceBase.DragonFactorElement.NETHER;
        if ((roll -= holy) < 0) return DragonRaceBase.DragonFactorElement.HOLY;
        return DragonRaceBase.DragonFactorElement.DAEMONIC;
    }

    /** Outcome of a manual factor change. */
    public enum FactorChangeResult { CHANGED, UNCHANGED, DEATH_DRAGON_LOCKED, CORROSION_RESERVED }

    /**
     * Changes the held factor. Death/zombie dragons are locked to Corrosion, which no
     * other race may take; a change clears all factor bonuses and Divide/Boost state.
     */
    public FactorChangeResult changeFactor(ManasSkillInstance instance, LivingEntity entity, DragonRaceBase.DragonFactorElement type) {
        // The race checks come before the sameness check, so a locked or reserved request is
        // reported even if it matches the stored element.
        if (isDeathDragonRace(entity) && type != DragonRaceBase.DragonFactorElement.CORROSION) return FactorChangeResult.DEATH_DRAGON_LOCKED;
        if (!isDeathDragonRace(entity) && type == DragonRaceBase.DragonFactorElement.CORROSION) return FactorChangeResult.CORROSION_RESERVED;
        // An unchanged request keeps all modifiers, timers and cooldowns.
        if (readType(instance) == type) return FactorChangeResult.UNCHANGED;
        // Runs the same reset as clearAll, which drops an active Divide or Boost without debuffs
        // and clears their cooldowns. After that it stores the element and marks the skill storage
        // dirty.
        clearFactorBonuses(entity);
        syncEnderNihility(entity, 0.0);
        clearDivideModifiers(entity);
        clearBoostModifiers(entity);
        clearDivideState(instance);
        clearBoostState(instance);
        setType(instance, entity, type);
        SkillAPI.getSkillsFrom(entity).markDirty();
        return FactorChangeResult.CHANGED;
    }

    private void setType(ManasSkillInstance instance, LivingEntity entity, DragonRaceBase.DragonFactorElement type) {
        CompoundTag tag = instance.getOrCreateTag();
        String old = tag.getString(TAG_DRAGON_FACTOR_TYPE);
        // Storing the same name is a no-op, which prevents repeated dirty marks and chat messages
        // from per-tick resolution.
        if (type.name().equals(old)) return;
        tag.putString(TAG_DRAGON_FACTOR_TYPE, type.name());
        instance.markDirty();
        // Only a server-side player gets the assignment message, with the element name in its own
        // color inside an aqua line.
        if (!entity.level().isClientSide() && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.dragon_factor_haki.element_assigned",
                    Component.translatable(elementTranslationKey(type)).withStyle(type.color()))
                    .withStyle(ChatFormatting.AQUA), false);
        }
    }

    // --- Static accessors ---

    /** Current factor plus its Nether progress (0.0–100.0). */
    public record Gauge(DragonRaceBase.DragonFactorElement factor, double netherProgress) { }

    /**
     * The factor may be null when no element has been stored yet, since this reads the tag without
     * resolving.
     */
    public static Gauge gauge(ManasSkillInstance instance) {
        return new Gauge(readType(instance),
                instance.getOrCreateTag().getDouble(TAG_NETHER_FACTOR_PROGRESS));
    }

    private static DragonRaceBase.DragonFactorElement readType(ManasSkillInstance instance) {
        String raw = instance.getOrCreateTag().getString(TAG_DRAGON_FACTOR_TYPE);
        // A missing key reads as an empty string, and blank or unknown names yield null instead of
        // an exception.
        if (raw == null || raw.isBlank()) return null;
        try { return DragonRaceBase.DragonFactorElement.valueOf(raw.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return null; }
    }

    private static boolean isElementDragon(LivingEntity entity) {
        ManasRace race = currentRace(entity);
        return race == NeoNightmareRaces.ELEMENT_DRAGON.get();
    }

    private static boolean isDeathDragonRace(LivingEntity entity) {
        ManasRace race = currentRace(entity);
        // Exactly these three races form the death-dragon line that is locked to Corrosion.
        return race == NeoNightmareRaces.LESSER_ZOMBIE_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_ZOMBIE_DRAGON.get()
                || race == NeoNightmareRaces.DEATH_DRAGON.get();
    }

    private static ManasRace currentRace(LivingEntity entity) {
        // Returns null when the entity has no race, and the race comparisons elsewhere then fail.
        return RaceAPI.getRaceFrom(entity).getRace().map(r -> r.getRace()).orElse(null);
    }

    /**
     * Any race extending DragonRaceBase counts, which is broader than the named lines in
     * inferElementForCurrentRace.
     */
    private static boolean isTrnDragonRace(LivingEntity entity) {
        return currentRace(entity) instanceof DragonRaceBase;
    }

    private static int consumedDragonEssenceCount(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Counts how many times the player used the dragon essence item, from server stats.
            // Other Player types count as 0.
            return serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DRAGON_ESSENCE.get()));
        }
        return 0;
    }

    private String elementTranslationKey(DragonRaceBase.DragonFactorElement type) {
        // Uses the key defined on the element enum itself.
        return type.translationKey();
    }
}
