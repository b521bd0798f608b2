/*
 * Implements an intrinsic dragon skill whose effects depend on one elemental factor. The factor is
 * stored as a string in the skill instance's NBT tag, next to counters for Nihility and Nether
 * progress and the timers of two timed buffs. The tick and damage hooks first call
 * resolveAndEnforceType, which forces CORROSION for the Death Dragon race and otherwise assigns a
 * race default or a config-weighted random element. Each tick removes all passive attribute
 * modifiers and re-adds the current set for that element, then advances the element's timers.
 * Damage hooks add flat or multiplied element bonuses, reduce incoming matching damage and apply
 * side effects. The key emits a release pulse that hurts and confuses nearby entities in
 * proportion to the EP gap, or runs the element's factor action, with tunable numbers read through
 * cfg().
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.entity.beam.DragonHakiField;
import com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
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

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
 * Two gates recur throughout: isBoonEnabled (toggled or placed in a skill slot) and hasFactorBonus
 * (max EP at or above the configured threshold). The slot alone unlocks the key actions and the
 * damage guard, while most element effects need both gates.
 */
public class DragonFactorHakiSkill extends Skill {

    /**
     * Mode indices used by getModes and nextMode: 0 fires the release pulse and 1 runs the
     * element-specific action in activateFactorMode.
     */
    private static final int MODE_RELEASE = 0;
    private static final int MODE_FACTOR = 1;
    /**
     * NBT keys inside the skill instance's tag. They are saved with the skill, so renaming one
     * loses the stored value, which then reads back as 0, false or an empty string.
     */
    private static final String TAG_DRAGON_FACTOR_TYPE = "DragonFactorElementType";
    private static final String TAG_NETHER_FACTOR_PROGRESS = "NetherFactorProgress";
    private static final String TAG_NIHILITY = "NihilityAmount";
    private static final String TAG_DIVIDE_ACTIVE = "HolyDivideActive";
    private static final String TAG_DIVIDE_COOLDOWN_REMAINING = "HolyDivideCooldownRemaining";
    private static final String TAG_DIVIDE_DURATION_REMAINING = "HolyDivideDurationRemaining";
    private static final String TAG_BOOST_ACTIVE = "DaemonicBoostActive";
    private static final String TAG_BOOST_COOLDOWN_REMAINING = "DaemonicBoostCooldownRemaining";
    private static final String TAG_BOOST_DURATION_REMAINING = "DaemonicBoostDurationRemaining";

    /** Safe defaults for the Dragon Factor Haki boons when the registered config is unavailable. */
    private static final NightmareIntrinsicSkillConfig.DragonFactorHaki FALLBACK_DFH =
            new NightmareIntrinsicSkillConfig.DragonFactorHaki();

    /** Reads the live Dragon Factor Haki config with a safe fallback. */
    private static NightmareIntrinsicSkillConfig.DragonFactorHaki cfg() {
        // Looked up on every call rather than cached, so a replaced config object is picked up on
        // the next tick or hook.
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return (root != null && root.DragonFactorHaki != null) ? root.DragonFactorHaki : FALLBACK_DFH;
    }

    /**
     * Modifier ids. addOrReplacePermanentModifier and removeModifier match on them, so each must
     * stay unique per attribute and stable. Otherwise clearFactorBonuses cannot find modifiers
     * applied earlier, including permanent ones saved with the entity.
     */
    private static final ResourceLocation WATER_REGEN_COST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_water_regen_cost");
    private static final ResourceLocation EARTH_HP_BONUS = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_earth_hp");
    private static final ResourceLocation WIND_DODGE_MELEE = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_wind_dodge_melee");
    private static final ResourceLocation WIND_DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_wind_dodge_projectile");
    private static final ResourceLocation WIND_DODGE_NEGATE = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_wind_dodge_negate");
    private static final ResourceLocation LIGHT_MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_light_mp_regen");
    private static final ResourceLocation NETHER_ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_armor");
    private static final ResourceLocation NETHER_ATTACK_DAMAGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_attack_damage");
    private static final ResourceLocation NETHER_POISON_RESIST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_poison_resist");
    private static final ResourceLocation NETHER_HEAT_RESIST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_heat_resist");
    private static final ResourceLocation NETHER_PHYSICAL_RESIST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_physical_resist");
    private static final ResourceLocation NETHER_HEAD_RESIST = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_nether_head_resist");
    private static final ResourceLocation ENDER_NIHILITY = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_ender_nihility");

    /**
     * Ids for the timed Holy Divide and Daemonic Boost modifiers. They are kept apart from the
     * passive ids, so the clearFactorBonuses call made on every tick does not strip a running
     * buff.
     */
    private static final ResourceLocation HOLY_DIVIDE_MP = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_holy_divide_mp");
    private static final ResourceLocation HOLY_DIVIDE_AP = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_holy_divide_ap");
    private static final ResourceLocation DAEMONIC_BOOST_MP = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_daemonic_boost_mp");
    private static final ResourceLocation DAEMONIC_BOOST_AP = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragon_factor_daemonic_boost_ap");

    public DragonFactorHakiSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/axohaki.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Always two: MODE_RELEASE and MODE_FACTOR.
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With only two modes, either scroll direction flips to the other one, so reverse has no
        // effect.
        return mode == MODE_RELEASE ? MODE_FACTOR : MODE_RELEASE;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The release mode and a factor mode with no stored element both show the release label.
        if (mode != MODE_FACTOR) {
            return Component.translatable("trnightmare.skill.mode.dragon_factor_haki.release");
        }

        DragonRaceBase.DragonFactorElement type = readType(instance);
        if (type == null) {
            return Component.translatable("trnightmare.skill.mode.dragon_factor_haki.release");
        }
        // Only NETHER, ENDER, HOLY, DAEMONIC and VAMPIRIC get their own factor label; every other
        // element keeps the release label in factor mode too.
        MutableComponent component = switch (type) {
            case NETHER -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.scrap_eater");
            case ENDER -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.nihility_generation");
            case HOLY -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.divide");
            case DAEMONIC -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.boost");
            case VAMPIRIC -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.vampiric");
            default -> Component.translatable("trnightmare.skill.mode.dragon_factor_haki.release");
        };
        return component;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed whenever mastery is zero or above.
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // A player who already holds this skill cannot acquire it again, and the race must be a
        // DragonRaceBase subclass.
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) {
            return false;
        }
        if (!isTrnDragonRace(entity)) {
            return false;
        }
        // The Dragon Essence count comes from the player's item-used statistic. It reads 0 for a
        // non-server player, so the check fails there.
        return consumedDragonEssenceCount(entity) >= 50;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Same condition as isBoonEnabled: toggled, or placed in a skill slot.
        return instance.isToggled() || isInSlot(entity, instance);
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, SkillEvents.UnlockSkillEvent event) {
        // Assigns the element as soon as the skill is learned, so the mode label and the
        // assignment message do not wait for the first tick.
        assignTypeIfMissing(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        // Resolved first, so a missing or unparsable type, or a race change into or out of Death
        // Dragon, is corrected before the bonuses are rebuilt.
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, entity);
        // Called even when the boon is off. It strips every passive modifier before checking the
        // gates, so unslotting or dropping below the EP threshold removes the bonuses on the next
        // tick.
        applyFactorBonuses(instance, entity, type);
        // The blockade aura runs only on ticks where tickCount is a multiple of the interval.
        // Math.max(1, …) turns a zero or negative interval into every tick instead of a modulo by
        // zero.
        if (isBoonEnabled(instance, entity) && type == DragonRaceBase.DragonFactorElement.SPACE && this.hasFactorBonus(entity) && entity.tickCount % Math.max(1, c.spaceAuraIntervalTicks) == 0) {
            applySpatialBlockadeAura(entity);
        }
        // Nihility generation and the Holy Divide and Daemonic Boost countdowns advance only while
        // both gates pass. Otherwise their timers pause at their current values.
        if (!this.isBoonEnabled(instance, entity) || !this.hasFactorBonus(entity)) {
            return;
        }

        switch (type) {
            case ENDER -> generateNihility(instance, entity);
            case HOLY -> tickHolyDivide(instance, entity);
            case DAEMONIC -> tickDaemonicBoost(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Strips passive and timed modifiers and zeroes both timers, so a running buff ends with
        // no debuffs and no cooldown. Nihility and Nether progress stay in the tag.
        clearFactorBonuses(entity);
        clearDivideModifiers(entity);
        clearBoostModifiers(entity);
        clearDivideState(instance);
        clearBoostState(instance);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, owner);

        // Each check below edits the same amount in turn. A VAMPIRIC owner dealing blood damage
        // gets bloodFactorFlatBonus here and also boonFlatDamage below, because blood damage
        // matches the VAMPIRIC element.
        if (this.isBoonEnabled(instance, owner) && type == DragonRaceBase.DragonFactorElement.VAMPIRIC && this.isBloodDamage(source)) {
            amount.set(amount.get() + c.bloodFactorFlatBonus);
        }

        // CORROSION scales the hit: 10 damage with a multiplier of 1.5 becomes 15. Every other
        // matching element adds boonFlatDamage instead. This bonus does not need the EP threshold.
        if (this.isBoonEnabled(instance, owner) && matchesElementDamage(type, source, owner)) {
            if (type == DragonRaceBase.DragonFactorElement.CORROSION) {
                amount.set(amount.get() * c.boonCorrosionMultiplier);
            } else {
                amount.set(amount.get() + c.boonFlatDamage);
            }
        }

        // Puts the target's Infinite Regeneration on cooldown for corrosionRegenLockTicks and adds
        // a hidden Rotting effect for the same time. A target without that skill still gets the
        // effect.
        if (this.isBoonEnabled(instance, owner) && type == DragonRaceBase.DragonFactorElement.CORROSION && this.hasFactorBonus(owner) && matchesElementDamage(type, source, owner)) {
            SkillAPI.getSkillsFrom(target).getSkill(ExtraSkills.INFINITE_REGENERATION.get())
                    .ifPresent(regen -> SkillInstanceCompat.setCooldownForInstance(regen, c.corrosionRegenLockTicks));
            target.addEffect(new MobEffectInstance(NightmareMobEffects.ROTTING, c.corrosionRegenLockTicks, 0, false, false, true));
        }

        // For ENDER, stored Nihility is spent on any damage the owner deals, not only on void
        // damage, and after the flat element bonus has been added.
        if (this.isBoonEnabled(instance, owner) && type == DragonRaceBase.DragonFactorElement.ENDER && this.hasFactorBonus(owner)) {
            spendNihilityForAttack(instance, owner, amount);
        }

        // Returns true on every path, whether or not a bonus applied.
        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, owner);
        // Equipment is damaged only for FIRE owners whose touch damage is fire damage, with the
        // boon on and EP at the threshold. Every other case returns true untouched.
        if (!this.isBoonEnabled(instance, owner) || type != DragonRaceBase.DragonFactorElement.FIRE || !this.hasFactorBonus(owner) || !matchesElementDamage(type, source, owner)) {
            return true;
        }

        // Worked example: 7.8 damage truncates to 7, and with a multiplier of 3 that is 21
        // durability per item. Damage below 1 and multipliers below 1 are each raised to 1.
        int durabilityBreak = Math.max(1, amount.get().intValue()) * Math.max(1, c.fireDurabilityDamageMultiplier);
        // Every non-empty stack in every equipment slot, hands and armor alike, takes the same
        // amount, with the slot passed so hurtAndBreak can handle a break in that slot.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack itemStack = target.getItemBySlot(slot);
            if (!itemStack.isEmpty()) {
                itemStack.hurtAndBreak(durabilityBreak, target, slot);
            }
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, entity);

        // The guard reduction applies only from a skill slot, not when merely toggled, and only to
        // damage of the owner's own element. For example, a multiplier of 0.5 turns 20 matching
        // damage into 10.
        if (this.isInSlot(entity, instance) && matchesElementDamage(type, source, entity)) {
            amount.set(amount.get() * (float) c.guardDamageMultiplier);
        }

        // A SPACE owner at the EP threshold returns false for severance damage, after the guard
        // scaling above has already been applied. Every other path returns true.
        if (this.isBoonEnabled(instance, entity) && type == DragonRaceBase.DragonFactorElement.SPACE && this.hasFactorBonus(entity) && TensuraDamageHelper.isSeveranceDamage(source, entity, true)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity owner, int heldTicks, int mode) {
        // Holding does nothing unless the skill sits in a slot, and returns false in that case.
        if (!this.isInSlot(owner, instance)) {
            return false;
        }

        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        // Pulses whatever the current mode is. Held tick 0 is skipped, so with an interval of 20
        // the pulses land at 20, 40 and 60 held ticks. The interval is clamped to at least 1 so
        // the modulo never divides by zero.
        if (heldTicks > 0 && heldTicks % Math.max(1, c.releasePulseIntervalTicks) == 0) {
            return emitReleasePulse(instance, owner);
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Key presses require the skill to be in a slot; toggling alone is not enough.
        if (!this.isInSlot(entity, instance)) {
            return;
        }

        if (mode == MODE_FACTOR) {
            activateFactorMode(instance, entity);
        } else {
            emitReleasePulse(instance, entity);
        }
    }

    private boolean emitReleasePulse(ManasSkillInstance instance, LivingEntity owner) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, owner);
        // EP is floored at 1, so the division below never divides by zero, and an entity reporting
        // 0 EP counts as 1.
        double ownerEp = Math.max(1.0, EnergyHelper.getMaxEP(owner));
        // The owner's bounding box is grown by releaseRadius on every side, so the search area is
        // a box, not a sphere. The owner, dead entities and allies are excluded.
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(c.releaseRadius),
                target -> target.isAlive() && !target.is(owner) && !target.isAlliedTo(owner));

        for (LivingEntity target : targets) {
            double targetEp = Math.max(1.0, EnergyHelper.getMaxEP(target));
            // Floored at 0.0001 so the step size in the division never reaches zero.
            double stepFraction = Math.max(0.0001, c.releaseEpDifferenceStepFraction);
            // Each step is stepFraction of the owner's EP. For example, with an owner at 100,000,
            // a target at 40,000 and a fraction of 0.1, (60,000) / (10,000) gives 6 steps. A
            // stronger target gives a negative value, clamped to 0.
            int difference = Math.max(0, (int) Math.floor((ownerEp - targetEp) / (ownerEp * stepFraction)));
            float bonusElementDamage = difference * c.releaseDamagePerStep;
            // A target at or above the owner's EP takes no damage, yet still receives Confusion
            // below at amplifier 0.
            if (bonusElementDamage > 0.0F) {
                target.hurt(releaseDamageSource(owner, type), bonusElementDamage);
            }
            // The Confusion amplifier equals the step count, capped at
            // releaseConfusionMaxAmplifier, which is itself floored at 0. Six steps with a cap of
            // 2 give amplifier 2.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION), c.releaseConfusionDurationTicks, Math.min(Math.max(0, c.releaseConfusionMaxAmplifier), difference)));
        }

        // Only the server spawns or refreshes the field and plays the sound. pulse reports whether
        // a new field was created, which picks the louder start sound over the quieter loop sound.
        if (!owner.level().isClientSide()) {
            boolean created = DragonHakiField.pulse(owner, instance, this, type, (float) c.releaseRadius, c.releasePulseIntervalTicks);
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), created ? TensuraSoundEvents.HAKI_START.get() : TensuraSoundEvents.HAKI_LOOP.get(), TensuraSkill.ABILITY_SOUND, created ? 1.0F : 0.6F, 1.0F);
        }
        // Every pulse grants mastery, whether or not a target was in range.
        this.addMasteryPoint(instance, owner);
        return true;
    }

    private void activateFactorMode(ManasSkillInstance instance, LivingEntity entity) {
        DragonRaceBase.DragonFactorElement type = resolveAndEnforceType(instance, entity);

        // Elements without a case here, such as FIRE or WATER, have no factor action, so pressing
        // in factor mode does nothing for them.
        switch (type) {
            case NETHER -> consumeNetherFactorMaterials(instance, entity);
            case ENDER -> {
                if (this.hasFactorBonus(entity)) {
                    // An ENDER press adds 5 Nihility, or 10 once mastered, capped at the race
                    // maximum: 248 of 250 becomes 250. Below the EP threshold the press adds
                    // nothing.
                    setNihility(instance, entity, Math.min(maxNihilityForRace(entity), readNihility(instance) + (instance.isMastered(entity) ? 10.0D : 5.0D)));
                }
            }
            case HOLY -> activateHolyDivide(instance, entity);
            case DAEMONIC -> activateDaemonicBoost(instance, entity);
            default -> {
            }
        }
    }

    /**
     * Each press consumes exactly one netherite item, the first one found in inventory slot order.
     * Scrap adds 1 and an ingot adds 4, with progress capped at 100. No item is taken once
     * progress is 100. Non-player entities are ignored.
     */
    private static void consumeNetherFactorMaterials(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return;
        }

        double progress = readNetherFactorProgress(instance);
        if (progress >= 100.0D) {
            return;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (stack.getItem() == Items.NETHERITE_SCRAP) {
                progress += 1.0D;
                stack.shrink(1);
                // The total is also clamped in setNetherFactorProgress. At 98, an ingot stores
                // 100, not 102, and the item is still used up.
                setNetherFactorProgress(instance, Math.min(100.0D, progress));
                return;
            } else if (stack.getItem() == Items.NETHERITE_INGOT) {
                progress += 4.0D;
                stack.shrink(1);
                setNetherFactorProgress(instance, Math.min(100.0D, progress));
                return;
            }
        }
    }

    private void activateHolyDivide(ManasSkillInstance instance, LivingEntity entity) {
        // Holy Divide needs the EP threshold, checked before the target search.
        if (!this.hasFactorBonus(entity)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // It cannot restart while running or cooling down. Activation sets both timers, but the
        // cooldown only starts counting after the buff ends.
        if (tag.getBoolean(TAG_DIVIDE_ACTIVE) || tag.getInt(TAG_DIVIDE_COOLDOWN_REMAINING) > 0) {
            return;
        }

        // With no enemy in range, the press changes nothing and no cooldown starts.
        LivingEntity target = findDivisibleTarget(entity);
        if (target == null) {
            return;
        }

        // Adds 10% of the nearest target's max magicule and max aura as flat bonuses. A target
        // with 50,000 max magicule gives +5,000. Nothing here lowers the target's own values.
        double mpBonus = target.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * 0.10D;
        double apBonus = target.getAttributeValue(TensuraAttributes.MAX_AURA) * 0.10D;
        this.applyModifier(entity, TensuraAttributes.MAX_MAGICULE, HOLY_DIVIDE_MP, mpBonus, AttributeModifier.Operation.ADD_VALUE);
        this.applyModifier(entity, TensuraAttributes.MAX_AURA, HOLY_DIVIDE_AP, apBonus, AttributeModifier.Operation.ADD_VALUE);
        tag.putBoolean(TAG_DIVIDE_ACTIVE, true);
        // The buff lasts 600 ticks, 30 seconds at 20 ticks per second, and is followed by a
        // 400-tick cooldown.
        tag.putInt(TAG_DIVIDE_DURATION_REMAINING, 600);
        tag.putInt(TAG_DIVIDE_COOLDOWN_REMAINING, 400);
        tag.putDouble("holyDivideMagiculeBonus", mpBonus);
        tag.putDouble("holyDivideAuraBonus", apBonus);
    }

    private void tickHolyDivide(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // While inactive, the cooldown counts down by one per tick and stops at 0.
        if (!tag.getBoolean(TAG_DIVIDE_ACTIVE)) {
            int cooldown = tag.getInt(TAG_DIVIDE_COOLDOWN_REMAINING);
            if (cooldown > 0) {
                tag.putInt(TAG_DIVIDE_COOLDOWN_REMAINING, cooldown - 1);
            }
            return;
        }

        int remaining = tag.getInt(TAG_DIVIDE_DURATION_REMAINING) - 1;
        // On expiry the cooldown is read, the state is cleared (which zeroes it), and the value is
        // written back, so the 400-tick cooldown survives. The owner then receives the
        // after-effect debuffs.
        if (remaining <= 0) {
            int cooldown = tag.getInt(TAG_DIVIDE_COOLDOWN_REMAINING);
            clearDivideModifiers(entity);
            clearDivideState(instance);
            tag.putInt(TAG_DIVIDE_COOLDOWN_REMAINING, cooldown);
            applyDivideDebuffs(entity);
        } else {
            tag.putInt(TAG_DIVIDE_DURATION_REMAINING, remaining);
        }
    }

    private void activateDaemonicBoost(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // A press while the boost runs adds 40 ticks to the cooldown that follows it. Three such
        // presses leave 120 ticks once the boost ends.
        if (tag.getBoolean(TAG_BOOST_ACTIVE)) {
            int cooldown = tag.getInt(TAG_BOOST_COOLDOWN_REMAINING);
            tag.putInt(TAG_BOOST_COOLDOWN_REMAINING, cooldown + 40);
            return;
        }
        // Starts only after any earlier cooldown has reached 0.
        if (tag.getInt(TAG_BOOST_COOLDOWN_REMAINING) > 0) {
            return;
        }

        // ADD_MULTIPLIED_TOTAL at 0.10 multiplies the final value by 1.1, so 80,000 max magicule
        // becomes 88,000. Unlike Holy Divide, activation needs no target and no EP check.
        this.applyModifier(entity, TensuraAttributes.MAX_MAGICULE, DAEMONIC_BOOST_MP, 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.applyModifier(entity, TensuraAttributes.MAX_AURA, DAEMONIC_BOOST_AP, 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        tag.putBoolean(TAG_BOOST_ACTIVE, true);
        tag.putInt(TAG_BOOST_DURATION_REMAINING, 600);
        // The cooldown starts at 0 and only grows from presses made during the boost, so a boost
        // with no extra presses leaves no cooldown.
        tag.putInt(TAG_BOOST_COOLDOWN_REMAINING, 0);
    }

    private void tickDaemonicBoost(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_BOOST_ACTIVE)) {
            int cooldown = tag.getInt(TAG_BOOST_COOLDOWN_REMAINING);
            if (cooldown > 0) {
                tag.putInt(TAG_BOOST_COOLDOWN_REMAINING, cooldown - 1);
            }
            return;
        }

        // Expiry follows the same steps as tickHolyDivide: the accumulated cooldown is kept across
        // clearBoostState, and then the same debuff set used by Holy Divide is applied.
        int remaining = tag.getInt(TAG_BOOST_DURATION_REMAINING) - 1;
        if (remaining <= 0) {
            int cooldown = tag.getInt(TAG_BOOST_COOLDOWN_REMAINING);
            clearBoostModifiers(entity);
            clearBoostState(instance);
            tag.putInt(TAG_BOOST_COOLDOWN_REMAINING, cooldown);
            applyDivideDebuffs(entity);
        } else {
            tag.putInt(TAG_BOOST_DURATION_REMAINING, remaining);
        }
    }

    private void applyDivideDebuffs(LivingEntity entity) {
        // Four hidden effects at amplifier 2 (level III), each lasting 9,600 ticks, which is eight
        // minutes at 20 ticks per second.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 9_600, 2, false, false, true));
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 9_600, 2, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 9_600, 2, false, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 9_600, 2, false, false, true));
    }

    private void spendNihilityForAttack(ManasSkillInstance instance, LivingEntity owner, Changeable<Float> amount) {
        double available = readNihility(instance);
        // Nothing stored means no damage bonus and no write.
        if (available <= 0.0D) {
            return;
        }
        // At most 100 is spent per hit and added straight to damage. With 150 stored, the hit gets
        // +100 and 50 remains; with 30 stored, the hit gets +30 and 0 remains.
        double spend = Math.min(100.0D, available);
        amount.set(amount.get() + (float) spend);
        setNihility(instance, owner, available - spend);
    }

    private void generateNihility(ManasSkillInstance instance, LivingEntity entity) {
        // Gains 0.25 per tick, or 0.5 once mastered: 5 or 10 per second at 20 ticks per second.
        // setNihility applies the race cap.
        setNihility(instance, entity, readNihility(instance) + (instance.isMastered(entity) ? 0.5D : 0.25D));
    }

    private static double readNihility(ManasSkillInstance instance) {
        // A missing key reads as 0.
        return instance.getOrCreateTag().getDouble(TAG_NIHILITY);
    }

    private static void setNihility(ManasSkillInstance instance, LivingEntity entity, double amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Clamped to the range from 0 to the race maximum. If the race changes to one with a lower
        // cap, the stored value is trimmed at the next write.
        tag.putDouble(TAG_NIHILITY, Math.max(0.0D, Math.min(amount, maxNihilityForRace(entity))));
        instance.markDirty();
    }

    private static double readNetherFactorProgress(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getDouble(TAG_NETHER_FACTOR_PROGRESS);
    }

    private static void setNetherFactorProgress(ManasSkillInstance instance, double amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Progress always stays within 0 to 100, whatever the caller passes.
        tag.putDouble(TAG_NETHER_FACTOR_PROGRESS, Math.max(0.0D, Math.min(100.0D, amount)));
        instance.markDirty();
    }

    private void applyModifier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance != null) {
            // Keyed by id, so a repeated activation replaces the modifier instead of stacking it.
            // Entities without the attribute are skipped.
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static LivingEntity findDivisibleTarget(LivingEntity owner) {
        // The owner's bounding box is grown by 12 blocks on every side; the owner, dead entities
        // and allies are excluded.
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(12.0D),
                target -> target.isAlive() && !target.is(owner) && !target.isAlliedTo(owner));
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity target : targets) {
            // Squared distance is enough to compare. On a tie, the entity found first is kept.
            double distance = target.distanceToSqr(owner);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }
        // Null when no candidate is in range, which makes activateHolyDivide return early.
        return best;
    }

    /**
     * Void Dragon gets 500 and Divine Void Dragon 2,500. Ender Dragon Prince, and any race not
     * listed, gets 250.
     */
    private static double maxNihilityForRace(LivingEntity entity) {
        ManasRace race = currentRace(entity);
        if (race == NeoNightmareRaces.ENDER_DRAGON_PRINCE.get()) {
            return 250.0D;
        }
        if (race == NeoNightmareRaces.VOID_DRAGON.get()) {
            return 500.0D;
        }
        if (race == NeoNightmareRaces.DIVINE_VOID_DRAGON.get()) {
            return 2500.0D;
        }
        return 250.0D;
    }

    /**
     * This also zeroes the cooldown, so callers that must keep it read it first and write it back
     * afterwards.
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

    private void applyFactorBonuses(ManasSkillInstance instance, LivingEntity entity, DragonRaceBase.DragonFactorElement type) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        // Rebuilt from nothing on every call, so only the current element's and current tier's
        // modifiers remain. This is how tiers drop when progress or EP falls.
        clearFactorBonuses(entity);
        if (!this.isBoonEnabled(instance, entity) || !this.hasFactorBonus(entity)) {
            return;
        }

        switch (type) {
            case NETHER -> {
                double progress = readNetherFactorProgress(instance);
                // Nether tiers at 16, 32 and 48 progress give 20, 40 and 60 armor with 12, 24 and
                // 36 attack. At 35 progress, such as eight ingots and three scrap, the owner gets
                // 40 armor and 24 attack.
                double armorBonus = progress >= 48.0 ? 60.0D : progress >= 32.0 ? 40.0D : progress >= 16.0 ? 20.0D : 0.0D;
                double attackBonus = progress >= 48.0 ? 36.0D : progress >= 32.0 ? 24.0D : progress >= 16.0 ? 12.0D : 0.0D;
                if (armorBonus > 0.0D) {
                    AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
                    if (armor != null) {
                        armor.addOrReplacePermanentModifier(new AttributeModifier(NETHER_ARMOR, armorBonus, AttributeModifier.Operation.ADD_VALUE));
                    }
                }
                if (attackBonus > 0.0D) {
                    AttributeInstance attackDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
                    if (attackDamage != null) {
                        attackDamage.addOrReplacePermanentModifier(new AttributeModifier(NETHER_ATTACK_DAMAGE, attackBonus, AttributeModifier.Operation.ADD_VALUE));
                    }
                }
                // Each further tier at 64, 76, 88 and 100 adds its own 15% multiplicative
                // resistance, and earlier tiers stay active. Reaching 100 takes 25 ingots or 100
                // scrap.
                if (progress >= 64.0) {
                    AttributeInstance poisonResist = entity.getAttribute(NeoNightmareAttributes.POISON_RESISTANCE);
                    if (poisonResist != null) {
                        poisonResist.addOrReplacePermanentModifier(new AttributeModifier(NETHER_POISON_RESIST, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    }
                }
                if (progress >= 76.0) {
                    AttributeInstance heatResist = entity.getAttribute(NeoNightmareAttributes.HEAT_RESISTANCE);
                    if (heatResist != null) {
                        heatResist.addOrReplacePermanentModifier(new AttributeModifier(NETHER_HEAT_RESIST, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    }
                }
                if (progress >= 88.0) {
                    AttributeInstance physicalResist = entity.getAttribute(NeoNightmareAttributes.PHYSICAL_RESISTANCE);
                    if (physicalResist != null) {
                        physicalResist.addOrReplacePermanentModifier(new AttributeModifier(NETHER_PHYSICAL_RESIST, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    }
                }
                if (progress >= 100.0) {
                    AttributeInstance headResist = entity.getAttribute(NeoNightmareAttributes.HEAD_DAMAGE_RESISTANCE);
                    if (headResist != null) {
                        headResist.addOrReplacePermanentModifier(new AttributeModifier(NETHER_HEAD_RESIST, 0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    }
                }
            }
            case ENDER -> {
                if (this.hasFactorBonus(entity)) {
                    AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.MAX_NIHILITY);
                    if (attr != null) {
                        // A flat +1 on the max Nihility attribute. This is separate from the
                        // tag-based cap in maxNihilityForRace.
                        attr.addOrReplacePermanentModifier(new AttributeModifier(ENDER_NIHILITY, 1.0D, AttributeModifier.Operation.ADD_VALUE));
                    }
                }
            }
            case WATER -> {
                AttributeInstance attr = entity.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
                if (attr != null) {
                    // ADD_MULTIPLIED_TOTAL scales the final cost multiplier by (1 + value), so a
                    // config value of -0.2 would make magic cost 0.8 times as much.
                    attr.addOrReplacePermanentModifier(new AttributeModifier(WATER_REGEN_COST, c.waterMagicCostMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
            case EARTH -> {
                AttributeInstance attr = entity.getAttribute(Attributes.MAX_HEALTH);
                if (attr != null) {
                    // EP is clamped between the threshold and earthFactorBonusMaxEp, and each full
                    // 100,000 above the threshold adds earthHpPer100k. With a threshold of 200,000
                    // and 450,000 max EP under the cap, floor(250,000 / 100,000) gives 2 steps.
                    double clamped = Math.min(c.earthFactorBonusMaxEp, Math.max(c.factorBonusEpThreshold, EnergyHelper.getMaxEP(entity)));
                    double hpBonus = Math.floor((clamped - c.factorBonusEpThreshold) / 100_000.0D) * c.earthHpPer100k;
                    // At the threshold, or within 100,000 of it, the step count is 0 and no
                    // modifier is added.
                    if (hpBonus > 0.0D) {
                        attr.addOrReplacePermanentModifier(new AttributeModifier(EARTH_HP_BONUS, hpBonus, AttributeModifier.Operation.ADD_VALUE));
                    }
                }
            }
            case WIND -> {
                AttributeInstance melee = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
                AttributeInstance projectile = entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
                AttributeInstance negate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
                if (melee != null) {
                    // Dodge and dodge-negate chances get flat config values, each added only if
                    // the entity has that attribute.
                    melee.addOrReplacePermanentModifier(new AttributeModifier(WIND_DODGE_MELEE, c.windMeleeDodgeBonus, AttributeModifier.Operation.ADD_VALUE));
                }
                if (projectile != null) {
                    projectile.addOrReplacePermanentModifier(new AttributeModifier(WIND_DODGE_PROJECTILE, c.windProjectileDodgeBonus, AttributeModifier.Operation.ADD_VALUE));
                }
                if (negate != null) {
                    negate.addOrReplacePermanentModifier(new AttributeModifier(WIND_DODGE_NEGATE, c.windDodgeNegateBonus, AttributeModifier.Operation.ADD_VALUE));
                }
            }
            case LIGHT -> {
                AttributeInstance attr = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
                if (attr != null) {
                    // A flat config value added to the magicule regeneration multiplier.
                    attr.addOrReplacePermanentModifier(new AttributeModifier(LIGHT_MAGICULE_REGEN, c.lightMagiculeRegenBonus, AttributeModifier.Operation.ADD_VALUE));
                }
            }
            // Darkness and Corrosion go through the helper's domination degradation instead of a
            // plain modifier. clearFactorBonuses removes both on each call before they are applied
            // again here.
            case DARKNESS -> AttributeHelper.applyDominationDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION, c.darknessSpiritualResistDegradation);
            case CORROSION -> {
                // The Corrosion degradation also requires the skill to be mastered.
                if (instance.isMastered(entity)) {
                    AttributeHelper.applyDominationDegradation(entity, NeoNightmareAttributes.CORROSION_RESIST_DEGRADATION, c.corrosionResistDegradation);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Removes every passive id set in applyFactorBonuses, but not the Holy Divide or Daemonic
     * Boost ids, which clearDivideModifiers and clearBoostModifiers handle.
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
        removeModifier(entity, NeoNightmareAttributes.MAX_NIHILITY, ENDER_NIHILITY);
        AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.SPIRITUAL_RESIST_DEGRADATION);
        AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.CORROSION_RESIST_DEGRADATION);
    }

    private boolean isBoonEnabled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled() || this.isInSlot(entity, instance);
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance != null) {
            // Removing an id that is not present is harmless, so this can be called on every tick
            // whatever the current element.
            instance.removeModifier(id);
        }
    }

    private static boolean hasFactorBonus(LivingEntity entity) {
        // Compared against max EP, not current EP, so spending energy does not switch the bonuses
        // off.
        return EnergyHelper.getMaxEP(entity) >= cfg().factorBonusEpThreshold;
    }

    private static void applySpatialBlockadeAura(LivingEntity owner) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        double ownerEp = Math.max(1.0, EnergyHelper.getMaxEP(owner));
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(c.spaceAuraRadius),
                target -> target.isAlive() && !target.is(owner) && !target.isAlliedTo(owner));
        for (LivingEntity target : targets) {
            // A target is affected only when its max EP is below the given fraction of the
            // owner's. With a fraction of 0.5 and an owner at 1,000,000, a target at 400,000 is
            // blockaded and one at 600,000 is not.
            if (EnergyHelper.getMaxEP(target) < ownerEp * c.spaceAuraTargetEpFraction) {
                // Reapplied every interval, so a duration longer than the interval keeps the
                // effect going without gaps.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), c.spaceAuraDurationTicks, 0, false, false, true));
            }
        }
    }

    private static boolean matchesElementDamage(DragonRaceBase.DragonFactorElement type, DamageSource source, LivingEntity context) {
        // Maps each element to its damage-type check. The check is shared by the boon bonuses, the
        // guard reduction, the corrosion lock and the fire durability loss. SPACE accepts either
        // spatial or severance damage.
        return switch (type) {
            case NETHER -> TensuraDamageHelper.isHeat(source);
            case ENDER -> VoidDamageHelper.isVoidDamage(source);
            case HOLY -> TensuraDamageHelper.isHoly(source);
            case DAEMONIC -> TensuraDamageHelper.isTensuraMagic(source);
            case VAMPIRIC -> isBloodDamage(source);
            case WATER -> TensuraDamageHelper.isWaterDamage(source);
            case EARTH -> TensuraDamageHelper.isEarthDamage(source);
            case WIND -> TensuraDamageHelper.isWindDamage(source);
            case LIGHT -> TensuraDamageHelper.isLightDamage(source);
            case DARKNESS -> TensuraDamageHelper.isDarkDamage(source);
            case CORROSION -> TensuraDamageHelper.isCorrosion(source);
            case FIRE -> TensuraDamageHelper.isFireDamage(source);
            case SPACE -> TensuraDamageHelper.isSpatialDamage(source) || TensuraDamageHelper.isSeveranceDamage(source, context, false);
            default -> false;
        };
    }

    private static boolean isBloodDamage(DamageSource source) {
        // Two damage types count: blood drain and blood ray.
        return source.is(TensuraDamageTypes.BLOOD_DRAIN) || source.is(TensuraDamageTypes.BLOOD_RAY);
    }

    private static DamageSource releaseDamageSource(LivingEntity attacker, DragonRaceBase.DragonFactorElement type) {
        // With no default branch, this switch must name every enum constant, so a new element
        // needs a case here. HOLY and LIGHT both use holy damage and keep its default message, and
        // CORROSION sets no element.
        return switch (type) {
            case NETHER -> createDamageSource(attacker, TensuraDamageTypes.MAGIC_GENERIC, Element.FLAME, "trnightmare.dragon_factor_haki.nether");
            case ENDER -> createDamageSource(attacker, NightmareDamageTypes.VOID, Element.SPACE, "trnightmare.dragon_factor_haki.ender");
            case HOLY -> createDamageSource(attacker, TensuraDamageTypes.HOLY_DAMAGE, Element.HOLY, null);
            case DAEMONIC -> createDamageSource(attacker, TensuraDamageTypes.MAGIC_GENERIC, Element.DARKNESS, "trnightmare.dragon_factor_haki.daemonic");
            case VAMPIRIC -> createDamageSource(attacker, TensuraDamageTypes.BLOOD_DRAIN, Element.DARKNESS, "trnightmare.dragon_factor_haki.vampiric");
            case WATER -> createDamageSource(attacker, TensuraDamageTypes.WATER_ELEMENTAL, Element.WATER, "trnightmare.dragon_factor_haki.water");
            case EARTH -> createDamageSource(attacker, TensuraDamageTypes.GRAVITY_ELEMENTAL, Element.EARTH, "trnightmare.dragon_factor_haki.earth");
            case WIND -> createDamageSource(attacker, TensuraDamageTypes.WIND_ELEMENTAL, Element.WIND, "trnightmare.dragon_factor_haki.wind");
            case LIGHT -> createDamageSource(attacker, TensuraDamageTypes.HOLY_DAMAGE, Element.LIGHT, null);
            case DARKNESS -> createDamageSource(attacker, TensuraDamageTypes.DARKNESS_ELEMENTAL, Element.DARKNESS, "trnightmare.dragon_factor_haki.darkness");
            case CORROSION -> createDamageSource(attacker, TensuraDamageTypes.CORROSION, null, "trnightmare.dragon_factor_haki.corrosion");
            case FIRE -> createDamageSource(attacker, TensuraDamageTypes.FIRE_ELEMENTAL, Element.FLAME, "trnightmare.dragon_factor_haki.fire");
            case SPACE -> createDamageSource(attacker, TensuraDamageTypes.SPACE_ELEMENTAL, Element.SPACE, "trnightmare.dragon_factor_haki.space");
        };
    }

    private static DamageSource createDamageSource(LivingEntity attacker, ResourceKey<DamageType> type, Element element, String messageId) {
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(attacker.level(), type, attacker);
        // The cast requires the returned source to implement TensuraDamageSource; otherwise it
        // throws ClassCastException.
        TensuraDamageSource tensuraSource = (TensuraDamageSource) source;
        // A custom death message is set only for a non-empty id, and an element only when one is
        // given.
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
        // A Death Dragon always holds CORROSION. setType does nothing when that is already stored,
        // so repeating this on every call sends no message.
        if (isDeathDragonRace(entity)) {
            setType(instance, entity, DragonRaceBase.DragonFactorElement.CORROSION);
            return DragonRaceBase.DragonFactorElement.CORROSION;
        }
        DragonRaceBase.DragonFactorElement current = readType(instance);
        // CORROSION on any other race counts as missing and is replaced, so a dragon that leaves
        // the Death Dragon race gets a new element.
        if (current == null || current == DragonRaceBase.DragonFactorElement.CORROSION) {
            assignTypeIfMissing(instance, entity);
            current = readType(instance);
        }
        // FIRE is the last resort if the tag still does not parse.
        return current == null ? DragonRaceBase.DragonFactorElement.FIRE : current;
    }

    private void assignTypeIfMissing(ManasSkillInstance instance, LivingEntity entity) {
        DragonRaceBase.DragonFactorElement current = readType(instance);
        // A valid non-CORROSION element is kept; only a missing one or CORROSION triggers
        // assignment.
        if (current != null && current != DragonRaceBase.DragonFactorElement.CORROSION) {
            return;
        }

        if (isDeathDragonRace(entity)) {
            setType(instance, entity, DragonRaceBase.DragonFactorElement.CORROSION);
            return;
        }
        // The five race families get fixed elements. Other dragons, Element Dragon included, get a
        // weighted random roll.
        DragonRaceBase.DragonFactorElement raceDefault = inferElementForCurrentRace(entity);
        if (raceDefault != null) {
            setType(instance, entity, raceDefault);
            return;
        }

        setType(instance, entity, rollRandomElement(entity));
    }

    private static DragonRaceBase.DragonFactorElement inferElementForCurrentRace(LivingEntity entity) {
        ManasRace race = currentRace(entity);
        // An entity with no race gets no default and falls through to the roll.
        if (race == null) {
            return null;
        }

        if (race == NeoNightmareRaces.LESSER_DAEMONIC_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_DAEMONIC_DRAGON.get()
                || race == NeoNightmareRaces.ARCH_DAEMONIC_DRAGON.get()
                || race == NeoNightmareRaces.DAEMONIC_DRAGON_LORD.get()
                || race == NeoNightmareRaces.DEVIL_DRAGON_LORD.get()) {
            return DragonRaceBase.DragonFactorElement.DAEMONIC;
        }
        if (race == NeoNightmareRaces.LESSER_THRALL_DRAGON.get()
                || race == NeoNightmareRaces.GREATER_THRALL_DRAGON.get()
                || race == NeoNightmareRaces.VAMPIRIC_DRAGON.get()
                || race == NeoNightmareRaces.VAMPIRIC_DRAGON_LORD.get()
                || race == NeoNightmareRaces.DIVINE_VAMPIRIC_DRAGON_LORD.get()) {
            return DragonRaceBase.DragonFactorElement.VAMPIRIC;
        }
        if (race == NeoNightmareRaces.LESSER_HOLY_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_HOLY_DRAGON.get()
                || race == NeoNightmareRaces.SAINT_DRAGON.get()
                || race == NeoNightmareRaces.HEAVENLY_DRAGON.get()
                || race == NeoNightmareRaces.DIVINE_HEAVENLY_DRAGON.get()) {
            return DragonRaceBase.DragonFactorElement.HOLY;
        }
        if (race == NeoNightmareRaces.LESSER_NETHER_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_NETHER_DRAGON.get()
                || race == NeoNightmareRaces.SCRAP_DRAGON.get()
                || race == NeoNightmareRaces.NETHERITE_DRAGON.get()
                || race == NeoNightmareRaces.DIVINE_NETHERITE_DRAGON.get()) {
            return DragonRaceBase.DragonFactorElement.NETHER;
        }
        if (race == NeoNightmareRaces.LESSER_ENDER_DRAGON.get()
                || race == NeoNightmareRaces.MEDIUM_ENDER_DRAGON.get()
                || race == NeoNightmareRaces.ENDER_DRAGON_PRINCE.get()
                || race == NeoNightmareRaces.VOID_DRAGON.get()
                || race == NeoNightmareRaces.DIVINE_VOID_DRAGON.get()) {
            return DragonRaceBase.DragonFactorElement.ENDER;
        }
        // Races outside these five families return null, which sends the caller to the weighted
        // roll.
        return null;
    }

    private static DragonRaceBase.DragonFactorElement rollRandomElement(LivingEntity entity) {
        NightmareIntrinsicSkillConfig.DragonFactorHaki c = cfg();
        // Negative weights count as 0. VAMPIRIC and CORROSION have no weight, so the roll never
        // yields them.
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
        // If every weight is 0, FIRE is returned instead of calling nextInt(0), which would throw.
        if (total <= 0) {
            return DragonRaceBase.DragonFactorElement.FIRE;
        }

        // The roll is uniform over 0 to total−1 and walks the weights in this order. For example,
        // fire 2, water 1, earth 1 and all others 0 give a total of 4: rolls 0 and 1 give FIRE, 2
        // gives WATER and 3 gives EARTH.
        int roll = entity.getRandom().nextInt(total);
        if ((roll -= fire) < 0) {
            return DragonRaceBase.DragonFactorElement.FIRE;
        }
        if ((roll -= water) < 0) {
            return DragonRaceBase.DragonFactorElement.WATER;
        }
        if ((roll -= earth) < 0) {
            return DragonRaceBase.DragonFactorElement.EARTH;
        }
        if ((roll -= wind) < 0) {
            return DragonRaceBase.DragonFactorElement.WIND;
        }
        if ((roll -= space) < 0) {
            return DragonRaceBase.DragonFactorElement.SPACE;
        }
        if ((roll -= light) < 0) {
            return DragonRaceBase.DragonFactorElement.LIGHT;
        }
        if ((roll -= darkness) < 0) {
            return DragonRaceBase.DragonFactorElement.DARKNESS;
        }
        if ((roll -= ender) < 0) {
            return DragonRaceBase.DragonFactorElement.ENDER;
        }
        if ((roll -= nether) < 0) {
            return DragonRaceBase.DragonFactorElement.NETHER;
        }
        if ((roll -= holy) < 0) {
            return DragonRaceBase.DragonFactorElement.HOLY;
        }
        // Reached only when the roll falls into the daemonic share, the last bucket.
        return DragonRaceBase.DragonFactorElement.DAEMONIC;
    }

    /** Outcome of a {@link #changeFactor} attempt. */
    public enum FactorChangeResult {
        CHANGED, UNCHANGED, DEATH_DRAGON_LOCKED, CORROSION_RESERVED
    }

    /**
     * Attempts to switch this dragon's factor to {@code type}. A Death Dragon may only hold CORROSION,
     * and no other dragon may select CORROSION. Returns the reason when the change is refused.
     */
    public FactorChangeResult changeFactor(ManasSkillInstance instance, LivingEntity entity, DragonRaceBase.DragonFactorElement type) {
        // Both refusals come before any state is touched, so a refused change leaves bonuses and
        // timers running.
        if (isDeathDragonRace(entity) && type != DragonRaceBase.DragonFactorElement.CORROSION) {
            return FactorChangeResult.DEATH_DRAGON_LOCKED;
        }
        if (!isDeathDragonRace(entity) && type == DragonRaceBase.DragonFactorElement.CORROSION) {
            return FactorChangeResult.CORROSION_RESERVED;
        }
        // Choosing the current element clears nothing, so running buffs continue.
        if (readType(instance) == type) {
            return FactorChangeResult.UNCHANGED;
        }
        // Every modifier and timer tied to the old element is removed before the new one is
        // stored. Nihility and Nether progress stay in the tag and carry over.
        clearFactorBonuses(entity);
        clearDivideModifiers(entity);
        clearBoostModifiers(entity);
        clearDivideState(instance);
        clearBoostState(instance);
        setType(instance, entity, type);
        // Flags the owner's whole skill storage as changed, not only this instance.
        SkillAPI.getSkillsFrom(entity).markDirty();
        return FactorChangeResult.CHANGED;
    }

    private void setType(ManasSkillInstance instance, LivingEntity entity, DragonRaceBase.DragonFactorElement type) {
        CompoundTag tag = instance.getOrCreateTag();
        String old = tag.getString(TAG_DRAGON_FACTOR_TYPE);
        // The enum name is compared with the stored string. When they are equal there is no write,
        // no dirty flag and no chat message.
        if (type.name().equals(old)) {
            return;
        }
        tag.putString(TAG_DRAGON_FACTOR_TYPE, type.name());
        instance.markDirty();

        // Only players are notified, and only on the server. The message goes to chat, not the
        // action bar, because of the false argument.
        if (!entity.level().isClientSide() && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.dragon_factor_haki.element_assigned",
                    Component.translatable(type.translationKey()).withStyle(type.color())
            ).withStyle(ChatFormatting.AQUA), false);
        }
    }

    private static DragonRaceBase.DragonFactorElement readType(ManasSkillInstance instance) {
        String raw = instance.getOrCreateTag().getString(TAG_DRAGON_FACTOR_TYPE);
        // A blank tag means no element has been assigned yet.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Upper-cased so a lower-case stored name still parses. An unknown name gives null,
            // which callers treat as missing and reassign.
            return DragonRaceBase.DragonFactorElement.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean isElementDragon(LivingEntity entity) {
        ManasRace race = currentRace(entity);
        return race == NeoNightmareRaces.ELEMENT_DRAGON.get();
    }

    private static boolean isDeathDragonRace(LivingEntity entity) {
        ManasRace race = currentRace(entity);
        return race == NeoNightmareRaces.DEATH_DRAGON.get();
    }

    private static ManasRace currentRace(LivingEntity entity) {
        // Null when the entity has no race, which makes every race comparison in this class false.
        return RaceAPI.getRaceFrom(entity).getRace().map(ManasRaceInstance::getRace).orElse(null);
    }

    private static boolean isTrnDragonRace(LivingEntity entity) {
        // Any race whose class extends DragonRaceBase counts as a dragon here.
        return currentRace(entity) instanceof com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase;
    }

    private static int consumedDragonEssenceCount(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Counts how many times the Dragon Essence item has been used, as recorded in the
            // server player's statistics.
            return serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DRAGON_ESSENCE.get()));
        }
        return 0;
    }

    private String elementTranslationKey(DragonRaceBase.DragonFactorElement type) {
        return type.translationKey();
    }
}
