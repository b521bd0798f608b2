/*
 * An ultimate skill that a player can gain only after mastering Elementalist and using enough
 * elemental and holy essence, as counted by item-use stats; only one player may hold it at a time.
 * While toggled on, every tick it adds a multiplier to eight elemental boost attributes. It has
 * three key modes that share state through the instance tag. Conversion, while held, turns
 * incoming elemental damage into MP. Connection lets the player scroll to pick an element, which
 * then nullifies matching incoming damage and adds flat damage to outgoing hits. Withdraw locks
 * onto a target, charges, then drains its magicule and takes its skills.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

public class KamiSkill extends Skill {
    /**
     * The passive boost id lets applyOrReplaceMultiplier find and replace its own modifier on each
     * boost attribute. The conversion lock id names the two speed modifiers registered in the
     * constructor.
     */
    private static final ResourceLocation KAMI_PASSIVE_BOOST_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "kami_passive_boost");
    private static final ResourceLocation KAMI_CONVERSION_LOCK_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "kami_conversion_lock");

    /**
     * These are ADD_MULTIPLIED_TOTAL amounts, so 0.5 multiplies the final boost value by 1.5, and
     * the mastered 0.8 multiplies it by 1.8.
     */
    private static final double PASSIVE_BOOST = 0.5;
    private static final double PASSIVE_BOOST_MASTERED = 0.8;
    /**
     * A flat amount added to each outgoing hit that matches the selected connection element, for
     * example 10 becomes 60, or 110 once mastered.
     */
    private static final double CONNECTION_BOOST = 50.0;
    private static final double CONNECTION_BOOST_MASTERED = 100.0;

    /**
     * 200 ticks is a 10 second charge at 20 ticks per second. After the charge, a skill is taken
     * at held ticks 200, 260, 320 and so on.
     */
    private static final int WITHDRAW_CHARGE_TICKS = 200;
    private static final int WITHDRAW_STEAL_INTERVAL = 60;

    /**
     * Selected is the committed connection element and Pending is the one shown while scrolling;
     * both are stored as ElementalType ordinals. The conversion flag stays true only while mode 0
     * is held. The withdraw target is an entity UUID.
     */
    private static final String TAG_SELECTED_ELEMENT = "SelectedElement";
    private static final String TAG_PENDING_ELEMENT = "PendingElement";
    private static final String TAG_CONVERSION_ACTIVE = "ElementalConversionActive";
    private static final String TAG_WITHDRAW_TARGET = "WithdrawTarget";

    /**
     * Each keyword is matched as a substring of the lowercased damage message id, so "light" also
     * matches any id containing "lightning".
     */
    private static final String[] GENERAL_ELEMENTAL_KEYWORDS = new String[] {
            "elemental", "severance", "tornado", "thunder", "suffocate", "severer", "paralyzing",
            "ice", "heat", "gravity", "fire", "flame", "earth", "space", "spatial",
            "water", "wind", "light", "dark", "darkness", "lightning"
    };

    /**
     * Tags store these ordinals, so reordering the constants changes what saved selections mean.
     * NONE must stay at index 0 because clampElementIndex and a missing tag both fall back to 0.
     */
    private enum ElementalType {
        NONE("None"),
        EARTH("Earth"),
        FLAME("Flame"),
        SPACE("Space"),
        WATER("Water"),
        WIND("Wind"),
        LIGHT("Light"),
        DARKNESS("Darkness"),
        LIGHTNING("Lightning");

        private final String displayName;

        ElementalType(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * An ADD_MULTIPLIED_TOTAL amount of -1.0 multiplies the final speed by (1 - 1) = 0, so while
     * these held modifiers apply the user can neither walk nor fly.
     */
    public KamiSkill() {
        super(SkillType.ULTIMATE);
        this.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, KAMI_CONVERSION_LOCK_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.FLYING_SPEED, KAMI_CONVERSION_LOCK_ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("additions", "textures/skill/kami.png");
    }

    /**
     * Needs the ULTIMATED_SKILLS gamerule and a mastered Elementalist instance; newEP plays no
     * part in the check.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill elementalist = ManasSkillRegistryCompat.get(UniqueSkills.ELEMENTALIST.getId());
        return storage.getSkill(elementalist).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    /**
     * Evolution happens only when all of these hold: the skill is not claimed by another player,
     * Elementalist is mastered, both essence counts meet their configured costs, and
     * TRNHelper.ultimateEvolution succeeds. If the first check fails, the player loses both skills
     * instead.
     */
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, SkillEvents.@NotNull UnlockSkillEvent event) {
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player))
            return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill elementalistSkill = UniqueSkills.ELEMENTALIST.get();
        // Only one player may hold this skill; anyone else loses it and Elementalist and gets
        // magicule instead
        if (player.getServer() != null) {
            // When another player already holds the claim, this player loses Elementalist and this
            // skill, and gains 9.5E6 base magicule, with EP recomputed.
            if (RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
                storage.getSkill(elementalistSkill).ifPresent(storage::forgetSkill);
                storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBaseMagicule(cap.getBaseMagicule() + 9.5E6, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
                return;
            }
        }
        if (!SkillUtils.isSkillMastered(player, elementalistSkill)) return;
        // The essence counts are how many times each item has been used. If the player is neither
        // a server nor a local player, both stay 0, so the cost check below fails for any positive
        // cost.
        int elementalEssence = 0;
        int holyEssence = 0;
        if (player instanceof ServerPlayer serverPlayer) {
            elementalEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            holyEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            elementalEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            holyEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
        }
        int elementalCost = NightmareUltimateConfig.INSTANCE.KamiElementalCost.get();
        int holyCost = NightmareUltimateConfig.INSTANCE.KamiHolyCost.get();
        boolean evolvedSuccessfully = false;
        if (elementalEssence >= elementalCost && holyEssence >= holyCost) {
            List<TensuraSkill> requiredSkills = List.of(elementalistSkill);
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD),
                        false
                );
                // Consume the used essences from the stat counters
                if (player instanceof ServerPlayer serverPlayer) {
                    // awardStat with a negative amount lowers the counter. In this branch used ≥
                    // cost, so exactly the cost is removed: 12 used with a cost of 10 leaves 2.
                    // Only the server player's stats change.
                    serverPlayer.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), Math.max(-elementalEssence, -elementalCost));
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                }
            } else {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED),
                        false
                );
            }
        }
        // On success Elementalist is removed and the player is marked blessed in both the
        // existence storage and the player capability, then synced. The unique claim is recorded
        // only for a server player.
        if (evolvedSuccessfully) {
            storage.getSkill(elementalistSkill).ifPresent(storage::forgetSkill);
            TensuraStorages.getExistenceFrom(player).setBlessed(true);
            TensuraStorages.getExistenceFrom(player).markDirty();
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> cap.setBlessed(true));
            TensuraPlayerCapability.sync(player);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.kami.obtainment",
                                    elementalistSkill.getName(), instance.getSkill().getName())
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE)),
                    false
            );
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
        }
    }

    public double getObtainingEpCost() {
        return 1.5E6;
    }

    /**
     * Gaining the skill through EP starts it at mastery 0.
     */
    public int getMasteryOnEPAcquirement(Player entity) {
        return 0;
    }

    /**
     * True when the player has a spirit level of at least 4 for any element; non-players always
     * get false.
     */
    public static boolean hasSpiritLord(LivingEntity player) {
        if (player instanceof Player p) {
            for (Element elemental : Element.values()) {
                if (TensuraSkillCompat.getSpiritLevel(p, elemental) >= 4) return true;
            }
            return false;
        } else return false;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Uses the same non-negative mastery bound that onLearnSkill uses before it does anything.
        return instance.getMastery() >= 0;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles through modes 0, 1 and 2 with wraparound: forward from 2 goes to 0, and reverse
        // from 0 goes to 2.
        if (reverse) return mode == 0 ? 2 : mode - 1;
        return mode == 2 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        switch (mode) {
            case 0: return Component.literal("Elemental Conversion");
            case 1: return Component.literal("Elemental Connection");
            case 2: return Component.literal("Withdraw Elements");
            default: return Component.empty();
        }
    }

    /**
     * Only Connection takes scroll input, which matches the early return in onScroll.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == 1;
    }

    /**
     * Always true. onRelease is where the conversion flag is cleared, the pending element is
     * committed and the withdraw target is dropped.
     */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyPassiveElementalBoost(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removePassiveElementalBoost(entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Connection copies the committed element into pending, so scrolling starts from the
        // current choice. Withdraw stores an aimed target within 6 blocks only if it is alive and
        // not the user. Conversion has no press action; it starts in onHeld.
        CompoundTag tag = instance.getOrCreateTag();
        if (mode == 1) {
            int selected = clampElementIndex(tag.getInt(TAG_SELECTED_ELEMENT));
            tag.putInt(TAG_PENDING_ELEMENT, selected);
            showPendingSelection(entity, selected);
            instance.markDirty();
            return;
        }
        if (mode == 2) {
            LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 6D, false);
            if (target != null && target.isAlive() && !target.is(entity)) {
                tag.putUUID(TAG_WITHDRAW_TARGET, target.getUUID());
                instance.markDirty();
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Conversion sets its flag again on every held tick and awards a mastery point every
        // masteryHoldTick ticks; the heldTicks > 0 test skips tick 0. A false return for an
        // unknown mode ends the hold.
        CompoundTag tag = instance.getOrCreateTag();
        if (mode == 0) {
            tag.putBoolean(TAG_CONVERSION_ACTIVE, true);
            instance.markDirty();
            if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) addMasteryPoint(instance, entity);
            return true;
        }
        if (mode == 1) {
            showPendingSelection(entity, clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT)));
            return true;
        }
        if (mode == 2) return holdWithdrawElements(instance, entity, heldTicks);
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing Conversion stops damage conversion. Releasing Connection commits the scrolled
        // element. Releasing Withdraw forgets the target, so the next press must aim again.
        CompoundTag tag = instance.getOrCreateTag();
        if (mode == 0) {
            tag.putBoolean(TAG_CONVERSION_ACTIVE, false);
            instance.markDirty();
            return;
        }
        if (mode == 1) {
            int selected = clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT));
            tag.putInt(TAG_SELECTED_ELEMENT, selected);
            instance.markDirty();
            showConnectionApplied(entity, selected);
            return;
        }
        if (mode == 2) {
            tag.remove(TAG_WITHDRAW_TARGET);
            instance.markDirty();
        }
    }

    /**
     * Any delta that is not positive, including 0, steps backward. With nine types, stepping back
     * from NONE (0) wraps to LIGHTNING (8), and stepping forward from 8 wraps to 0.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode != 1) return;
        CompoundTag tag = instance.getOrCreateTag();
        int current = clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT));
        int updated = current + (delta > 0 ? 1 : -1);
        if (updated < 0) updated = ElementalType.values().length - 1;
        else if (updated >= ElementalType.values().length) updated = 0;
        tag.putInt(TAG_PENDING_ELEMENT, updated);
        instance.markDirty();
        showPendingSelection(entity, updated);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Reapplying on every tick keeps the boost amount in step with mastery, and removing it
        // whenever the skill is off keeps the modifier from lingering.
        if (instance.isToggled()) applyPassiveElementalBoost(instance, entity);
        else removePassiveElementalBoost(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removes the boost modifiers so they do not stay on the attributes after the skill is
        // gone.
        super.onForgetSkill(instance, entity);
        removePassiveElementalBoost(entity);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity living, DamageSource source, Changeable<Float> amount) {
        if (!isElementalNullificationDamage(source) && !matchesKeywordDamage(source)) return true;
        CompoundTag tag = instance.getOrCreateTag();
        ElementalType selected = ElementalType.values()[clampElementIndex(tag.getInt(TAG_SELECTED_ELEMENT))];
        boolean connected = selected != ElementalType.NONE && isInSlot(living, instance, 1);
        boolean converting = tag.getBoolean(TAG_CONVERSION_ACTIVE) && isInSlot(living, instance, 0);
        if (connected && (matchesSelectedElement(source, selected) || matchesKeywordDamage(source))) {
            amount.set(0F);
            return true;
        }
        // Conversion turns the blocked elemental damage into magic points
        if (converting) {
            float blocked = amount.get();
            if (blocked > 0F) {
                LegacySkillHelper.gainMP(living, blocked, false);
                addMasteryPoint(instance, living);
            }
            amount.set(0F);
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Both direct hits and touch hits pass through the same connection bonus.
        applyConnectionFlatDamage(instance, owner, source, amount);
        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        applyConnectionFlatDamage(instance, owner, source, amount);
        return true;
    }

    /**
     * Applies the same amount to each of the eight element boost attributes, matching the eight
     * non-NONE ElementalType values.
     */
    private void applyPassiveElementalBoost(ManasSkillInstance instance, LivingEntity entity) {
        double amount = instance.isMastered(entity) ? PASSIVE_BOOST_MASTERED : PASSIVE_BOOST;
        applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.EARTH_BOOST), KAMI_PASSIVE_BOOST_ID, amount);
        applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.FLAME_BOOST), KAMI_PASSIVE_BOOST_ID, amount);
        applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.SPACE_BOOST), KAMI_PASSIVE_BOOST_ID, amount);
        applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.WATER_BOOST), KAMI_PASSIVE_BOOST_ID, amount);
        applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.WIND_BOOST), KAMI_PASSIVE_BOOST_ID, amount);
        applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.LIGHT_BOOST), KAMI_PASSIVE_BOOST_ID, amount);
        applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.DARKNESS_BOOST), KAMI_PASSIVE_BOOST_ID, amount);
        applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.LIGHTNING_BOOST), KAMI_PASSIVE_BOOST_ID, amount);
    }

    private void removePassiveElementalBoost(LivingEntity entity) {
        removeModifier(entity.getAttribute(TensuraAttributes.EARTH_BOOST), KAMI_PASSIVE_BOOST_ID);
        removeModifier(entity.getAttribute(TensuraAttributes.FLAME_BOOST), KAMI_PASSIVE_BOOST_ID);
        removeModifier(entity.getAttribute(TensuraAttributes.SPACE_BOOST), KAMI_PASSIVE_BOOST_ID);
        removeModifier(entity.getAttribute(TensuraAttributes.WATER_BOOST), KAMI_PASSIVE_BOOST_ID);
        removeModifier(entity.getAttribute(TensuraAttributes.WIND_BOOST), KAMI_PASSIVE_BOOST_ID);
        removeModifier(entity.getAttribute(TensuraAttributes.LIGHT_BOOST), KAMI_PASSIVE_BOOST_ID);
        removeModifier(entity.getAttribute(TensuraAttributes.DARKNESS_BOOST), KAMI_PASSIVE_BOOST_ID);
        removeModifier(entity.getAttribute(TensuraAttributes.LIGHTNING_BOOST), KAMI_PASSIVE_BOOST_ID);
    }

    /**
     * Only outgoing damage that matches the selected element by helper check or by that element's
     * own keywords gets the bonus. Unlike defence, a general keyword hit alone does not qualify.
     */
    private void applyConnectionFlatDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (!isInSlot(owner, instance, 1)) return;
        ElementalType selected = ElementalType.values()[clampElementIndex(instance.getOrCreateTag().getInt(TAG_SELECTED_ELEMENT))];
        if (selected == ElementalType.NONE || !matchesSelectedElement(source, selected)) return;
        float flat = (float) (instance.isMastered(owner) ? CONNECTION_BOOST_MASTERED : CONNECTION_BOOST);
        amount.set(amount.get() + flat);
    }

    /**
     * An invalid target clears the stored UUID and returns false. Otherwise both entities are held
     * in place on every tick. During the charge a countdown is shown each second: held tick 0
     * shows 10s and tick 180 shows 1s. After the charge, the user drains 2000 magicule per second
     * (4000 mastered) and keeps only what was actually removed.
     */
    private boolean holdWithdrawElements(ManasSkillInstance instance, LivingEntity owner, int heldTicks) {
        LivingEntity target = getWithdrawTarget(owner, instance);
        if (target == null || !target.isAlive() || target.is(owner)) {
            clearWithdrawTarget(instance);
            return false;
        }
        immobilizeForWithdraw(owner);
        immobilizeForWithdraw(target);
        if (heldTicks < WITHDRAW_CHARGE_TICKS) {
            if (heldTicks % 20 == 0 && owner instanceof Player player) {
                int remaining = (WITHDRAW_CHARGE_TICKS - heldTicks) / 20;
                player.displayClientMessage(Component.literal("Withdraw Elements charging: " + remaining + "s")
                        .withStyle(ChatFormatting.AQUA), true);
            }
            return true;
        }
        // After charging: drain magicule every second and steal a spell every interval
        if (heldTicks % 20 == 0) {
            double drain = instance.isMastered(owner) ? 4000 : 2000;
            double stolen = drainMagicule(target, drain);
            if (stolen > 0) addMagicule(owner, stolen);
        }
        if (((heldTicks - WITHDRAW_CHARGE_TICKS) % WITHDRAW_STEAL_INTERVAL) == 0) {
            if (stealOneSpell(instance, owner, target)) addMasteryPoint(instance, owner);
        }
        return true;
    }

    /**
     * The stored UUID is looked up within 12 blocks, a wider range than the 6 block aim, so a
     * locked target can drift a little away. If it is not found, the entity now being aimed at
     * replaces it. The returned entity may be null, dead or the user, and the caller rejects those
     * cases.
     */
    private LivingEntity getWithdrawTarget(LivingEntity owner, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.hasUUID(TAG_WITHDRAW_TARGET)) {
            UUID uuid = tag.getUUID(TAG_WITHDRAW_TARGET);
            for (LivingEntity living : owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(12D))) {
                if (Objects.equals(living.getUUID(), uuid)) return living;
            }
        }
        LivingEntity current = LegacySkillHelper.getTargetingEntity(owner, 6D, false);
        if (current != null && current.isAlive() && !current.is(owner)) {
            tag.putUUID(TAG_WITHDRAW_TARGET, current.getUUID());
            instance.markDirty();
        }
        return current;
    }

    private void clearWithdrawTarget(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_WITHDRAW_TARGET);
        instance.markDirty();
    }

    /**
     * Horizontal motion is zeroed and only downward vertical motion is kept, so the entity can
     * fall but not rise. Setting hurtMarked makes the server send the new velocity. The 30 tick
     * hidden Slowness X and Weakness V effects are refreshed every held tick, so they last 1.5
     * seconds after the hold ends.
     */
    private void immobilizeForWithdraw(LivingEntity entity) {
        entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);
        entity.hurtMarked = true;
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 9, false, false, false));
        entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 4, false, false, false));
    }

    /**
     * Iterates over a copy because forgetSkill changes the target's storage during the loop. At
     * most one skill moves per call, and the target forgets it only after learnSkill succeeds for
     * the user. Temporary skills, negative-mastery skills, this skill, skills the user already
     * has, and unique, ultimate or intrinsic skills are skipped.
     */
    private boolean stealOneSpell(ManasSkillInstance kami, LivingEntity owner, LivingEntity target) {
        SkillStorage ownerStorage = SkillAPI.getSkillsFrom(owner);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        for (ManasSkillInstance candidate : List.copyOf(targetStorage.getLearnedSkills())) {
            if (candidate.isTemporarySkill() || candidate.getMastery() < 0) continue;
            ManasSkill skill = candidate.getSkill();
            if (skill == this || ownerStorage.getSkill(skill).isPresent()) continue;
            // Unique, ultimate and intrinsic skills cannot be withdrawn
            if (skill instanceof Skill baseSkill) {
                SkillType type = baseSkill.getType();
                if (type == SkillType.UNIQUE || type == SkillType.ULTIMATE || type == SkillType.INTRINSIC) continue;
            }
            if (LegacySkillHelper.learnSkill(owner, skill)) {
                targetStorage.forgetSkill(skill);
                targetStorage.markDirty();
                ownerStorage.markDirty();
                if (owner instanceof Player ownerPlayer) {
                    ownerPlayer.displayClientMessage(Component.translatable("tensura.skill.acquire", skill.getName())
                            .withStyle(ChatFormatting.GOLD), false);
                }
                if (target instanceof Player targetPlayer) {
                    targetPlayer.displayClientMessage(Component.literal("Kami withdrew your spell: " + skill.getName().getString())
                            .withStyle(ChatFormatting.RED), false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only what was actually removed, never pushing magicule below 0: with 1500 left, a
     * 2000 drain returns 1500. The array lets the lambda write the result. A player without the
     * capability yields 0.
     */
    private double drainMagicule(LivingEntity living, double amount) {
        if (amount <= 0) return 0;
        if (living instanceof Player player) {
            final double[] drained = {0.0};
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double before = cap.getMagicule();
                double after = Math.max(0, before - amount);
                cap.setMagicule(after);
                drained[0] = before - after;
                TensuraPlayerCapability.sync(player);
            });
            return drained[0];
        }
        var ex = TensuraStorages.getExistenceFrom(living);
        double before = ex.getMagicule();
        double after = Math.max(0, before - amount);
        ex.setMagicule(after);
        ex.markDirty();
        return before - after;
    }

    /**
     * A player's magicule is capped at their MAX_MAGICULE attribute, while other entities get the
     * full amount with no cap.
     */
    private void addMagicule(LivingEntity living, double amount) {
        if (amount <= 0) return;
        if (living instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double max = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                cap.setMagicule(Math.min(max, cap.getMagicule() + amount));
                TensuraPlayerCapability.sync(player);
            });
            return;
        }
        var ex = TensuraStorages.getExistenceFrom(living);
        ex.setMagicule(ex.getMagicule() + amount);
        ex.markDirty();
    }

    private boolean isElementalNullificationDamage(DamageSource source) {
        return TensuraDamageHelper.isEarthDamage(source)
                || TensuraDamageHelper.isFireDamage(source)
                || TensuraDamageHelper.isSpatialDamage(source)
                || TensuraDamageHelper.isWaterDamage(source)
                || TensuraDamageHelper.isWindDamage(source)
                || TensuraDamageHelper.isLightDamage(source)
                || TensuraDamageHelper.isDarkDamage(source)
                || TensuraDamageHelper.isLightningDamage(source);
    }

    /**
     * A null source becomes an empty id, which contains none of the keywords.
     */
    private boolean matchesKeywordDamage(DamageSource source) {
        String id = source == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
        for (String keyword : GENERAL_ELEMENTAL_KEYWORDS) {
            if (id.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * Each element accepts its Tensura damage type or its own keywords from the general list. NONE
     * matches nothing.
     */
    private boolean matchesSelectedElement(DamageSource source, ElementalType selected) {
        String id = source == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
        return switch (selected) {
            case EARTH -> TensuraDamageHelper.isEarthDamage(source) || id.contains("earth") || id.contains("gravity");
            case FLAME -> TensuraDamageHelper.isFireDamage(source) || id.contains("flame") || id.contains("fire") || id.contains("heat");
            case SPACE -> TensuraDamageHelper.isSpatialDamage(source) || id.contains("space") || id.contains("spatial") || id.contains("severance") || id.contains("severer");
            case WATER -> TensuraDamageHelper.isWaterDamage(source) || id.contains("water") || id.contains("suffocate");
            case WIND -> TensuraDamageHelper.isWindDamage(source) || id.contains("wind") || id.contains("tornado");
            case LIGHT -> TensuraDamageHelper.isLightDamage(source) || id.contains("light");
            case DARKNESS -> TensuraDamageHelper.isDarkDamage(source) || id.contains("dark") || id.contains("darkness");
            case LIGHTNING -> TensuraDamageHelper.isLightningDamage(source) || id.contains("lightning") || id.contains("thunder") || id.contains("paralyzing");
            default -> false;
        };
    }

    /**
     * Removing before adding keeps modifiers from stacking across ticks and lets a new amount,
     * such as after mastery, replace the old one.
     */
    private void applyOrReplaceMultiplier(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) return;
        attribute.removeModifier(id);
        attribute.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void removeModifier(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null && attribute.getModifier(id) != null) attribute.removeModifier(id);
    }

    /**
     * Out-of-range values, for example from a malformed tag, fall back to 0, which is NONE.
     */
    private int clampElementIndex(int idx) {
        if (idx < 0 || idx >= ElementalType.values().length) return 0;
        return idx;
    }

    /**
     * Passing true shows the text on the action bar rather than in chat.
     */
    private void showPendingSelection(LivingEntity entity, int elementIndex) {
        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.literal("Kami Connection Selection: " + ElementalType.values()[elementIndex].displayName).withStyle(ChatFormatting.AQUA),
                    true
            );
        }
    }

    private void showConnectionApplied(LivingEntity entity, int elementIndex) {
        if (entity instanceof Player player) player.displayClientMessage(Component.literal("Kami Connection: " + ElementalType.values()[elementIndex].displayName).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
    }
}
