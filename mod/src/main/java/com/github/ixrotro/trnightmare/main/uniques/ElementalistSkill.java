/*
 * Defines a unique skill that grants elemental damage boosts, immunity and bonus damage, chosen
 * through two modes stored in the skill instance's tag. While toggled on, onTick keeps a
 * multiplier on each of eight Tensura element-boost attributes; onForgetSkill and toggling off
 * remove it. In mode 0, holding sets a conversion flag that onDamageEntity reads to zero incoming
 * elemental damage and turn it into MP; releasing clears the flag. In mode 1, pressing copies the
 * selected element into a pending slot, scrolling cycles the pending slot, and releasing commits
 * it as the selected element. The selected element then drives immunity in the incoming-damage
 * handler and a flat bonus in the outgoing-damage and touch handlers.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class ElementalistSkill extends Skill {

    /**
     * One id shared by all eight element-boost modifiers, so a single id is enough to replace or
     * remove each one.
     */
    private static final ResourceLocation ELEMENTAL_BOOST_PASSIVE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "elementalist_passive_boost");
    /**
     * Shared by the movement-speed and flying-speed held modifiers registered in the constructor.
     */
    private static final ResourceLocation ELEMENTAL_CONVERSION_LOCK_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "elementalist_conversion_lock");

    /**
     * Multipliers of the ADD_MULTIPLIED_TOTAL kind: 0.3 scales an attribute total by 1.3, and 0.4
     * by 1.4 once mastered.
     */
    private static final double PASSIVE_BOOST = 0.3D;
    private static final double PASSIVE_BOOST_MASTERED = 0.4D;
    /**
     * Flat damage added to outgoing hits of the selected element: 20 normally, 40 when mastered.
     */
    private static final double CONNECTION_BOOST = 20.0D;
    private static final double CONNECTION_BOOST_MASTERED = 40.0D;

    /**
     * The committed choice is an ordinal of ElementalType; a missing tag reads as 0, which is
     * NONE.
     */
    private static final String TAG_SELECTED_ELEMENT = "SelectedElement";
    /**
     * Working copy edited by scrolling and only copied into SelectedElement on release.
     */
    private static final String TAG_PENDING_ELEMENT = "PendingElement";
    /**
     * Set while the mode-0 key is held and cleared on its release.
     */
    private static final String TAG_CONVERSION_ACTIVE = "ElementalConversionActive";

    /**
     * Matched as substrings of the lower-cased damage message id as a fallback when none of the
     * TensuraDamageHelper checks match.
     */
    private static final String[] GENERAL_ELEMENTAL_KEYWORDS = new String[]{
            "elemental", "severance", "tornado", "thunder", "suffocate", "severer",
            "paralyzing", "ice", "heat", "gravity", "fire", "flame", "earth", "space", "spatial", "water", "wind", "light", "dark", "darkness", "lightning"
    };

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/elementalist.png");
    }

    /**
     * Ordinal order matters: the tag stores indexes into values(), and NONE must stay at index 0
     * so the clamp fallback and a missing tag both mean no connection.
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
     * A multiplier of -1.0 under ADD_MULTIPLIED_TOTAL multiplies the total by 0, so a speed of 0.1
     * becomes 0.1 × (1 - 1) = 0 for as long as the skill is held.
     */
    public ElementalistSkill() {
        super(Skill.SkillType.UNIQUE);

        // Holding the skill locks movement while converting elemental damage
        this.addHeldAttributeModifier(
                Attributes.MOVEMENT_SPEED,
                ELEMENTAL_CONVERSION_LOCK_ID,
                -1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        this.addHeldAttributeModifier(
                Attributes.FLYING_SPEED,
                ELEMENTAL_CONVERSION_LOCK_ID,
                -1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    public double getObtainingEpCost() {
        return 60000.0D;
    }

    public double learningCost() {
        return 1750.0D;
    }

    /**
     * True for any mastery value that is not negative.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0D;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        this.applyPassiveElementalBoost(instance, entity);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.removePassiveElementalBoost(entity);
    }

    /**
     * Two modes: 0 is conversion and 1 is connection, the indexes every handler below tests.
     */
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }


    /**
     * With only two modes, both directions flip 0 to 1 and 1 to 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode == 0 ? 1 : 0;
        }
        return mode == 0 ? 1 : 0;
    }


    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Elemental Conversion");
            case 1 -> Component.literal("Elemental Connection");
            default -> Component.empty();
        };
    }


    /**
     * Only the connection mode uses scrolling, to cycle the pending element.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == 1;
    }


    /**
     * Returns true in every mode; onRelease is the only place that clears the conversion flag set
     * in onHeld.
     */
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        return true;
    }

    /**
     * Seeds the pending slot from the committed choice so scrolling starts at the element already
     * in use rather than at a stale pending value.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode != 1) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        int selected = clampElementIndex(tag.getInt(TAG_SELECTED_ELEMENT));
        tag.putInt(TAG_PENDING_ELEMENT, selected);
        instance.markDirty();
        showPendingSelection(entity, selected);
    }

    /**
     * Mode 0 rewrites the flag each held tick; mode 1 only keeps the pending choice shown on the
     * action bar.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        CompoundTag tag = instance.getOrCreateTag();

        if (mode == 0) {
            tag.putBoolean(TAG_CONVERSION_ACTIVE, true);
            instance.markDirty();
            // The heldTicks > 0 guard stops a point on the first tick, since 0 % n is 0 for any n;
            // with an interval of 20, points arrive at ticks 20, 40, 60 and so on.
            if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
                this.addMasteryPoint(instance, entity);
            }
            return true;
        }

        if (mode == 1) {
            int pending = clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT));
            showPendingSelection(entity, pending);
            return true;
        }

        return false;
    }

    /**
     * Mode 0 ends conversion; mode 1 commits the pending element as the active connection.
     */
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();

        if (mode == 0) {
            tag.putBoolean(TAG_CONVERSION_ACTIVE, false);
            instance.markDirty();
            return;
        }

        if (mode != 1) {
            return;
        }

        // Clamped again because the stored value can be out of range, which falls back to NONE.
        int selected = clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT));
        tag.putInt(TAG_SELECTED_ELEMENT, selected);
        instance.markDirty();
        showConnectionApplied(entity, selected);
    }

    /**
     * Moves one step per scroll event whatever the size of delta, wrapping at both ends.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode != 1) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        int current = clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT));
        int updated = current + (delta > 0 ? 1 : -1);
        // With nine entries, scrolling down from 0 wraps to 8 (Lightning) and scrolling up from 8
        // wraps to 0 (None).
        if (updated < 0) {
            updated = ElementalType.values().length - 1;
        } else if (updated >= ElementalType.values().length) {
            updated = 0;
        }

        tag.putInt(TAG_PENDING_ELEMENT, updated);
        instance.markDirty();
        showPendingSelection(entity, updated);
    }

    /**
     * Applies only to players, for a permanent (not temporary) instance with mastery not negative;
     * it marks the player blessed in both the existence storage and the legacy capability, then
     * syncs the capability.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living, SkillEvents.UnlockSkillEvent event) {
        if (instance.getMastery() >= 0.0D && !instance.isTemporarySkill() && living instanceof Player player) {
            TensuraStorages.getExistenceFrom(player).setBlessed(true);
            TensuraStorages.getExistenceFrom(player).markDirty();
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBlessed(true);
            });
            TensuraPlayerCapability.sync(player);
            player.displayClientMessage(Component.literal("Your connection to the elements has been awakened! The Spirits seek your audience in the labyrinth. (Blessed)")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
        }
    }

    /**
     * Runs on the incoming-damage event: non-elemental sources pass through unchanged, and
     * connection immunity is checked before conversion.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        if (!isElementalistDamageSource(source)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        int selectedIndex = clampElementIndex(tag.getInt(TAG_SELECTED_ELEMENT));
        ElementalType selectedElement = ElementalType.values()[selectedIndex];

        // Immunity needs a selected element other than NONE and isInSlot with index 1; any generic
        // keyword grants it even when the source does not match the chosen element.
        boolean connected = selectedElement != ElementalType.NONE && this.isInSlot(living, instance, 1);
        if (connected && (matchesSelectedElement(source, selectedElement) || isGenericElementalImmunityKeyword(source))) {
            event.setAmount(0.0F);
            // Returning here keeps immune hits from also feeding conversion, so they give neither
            // mastery nor MP.
            return;
        }

        // Conversion needs both the held flag and isInSlot with index 0.
        boolean converting = tag.getBoolean(TAG_CONVERSION_ACTIVE) && this.isInSlot(living, instance, 0);
        if (converting) {
            float incoming = event.getAmount();
            // Zero-damage hits are still cancelled but award no mastery or MP; a 12-point hit
            // grants one mastery point and 12 MP and then deals 0.
            if (incoming > 0.0F) {
                this.addMasteryPoint(instance, living);
                LegacySkillHelper.gainMP(living, incoming, false);
            }
            event.setAmount(0.0F);
        }
    }

    /**
     * Outgoing damage and touch hits share the same flat connection bonus; both return true after
     * adjusting the amount.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        this.applyConnectionFlatDamage(instance, owner, source, amount);
        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        this.applyConnectionFlatDamage(instance, owner, source, amount);

        return true;
    }

    /**
     * Re-applied every tick so the multiplier follows the current toggle state and switches from
     * 0.3 to 0.4 as soon as the instance becomes mastered.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled()) {
            this.applyPassiveElementalBoost(instance, entity);
        } else {
            this.removePassiveElementalBoost(entity);
        }

        CompoundTag tag = instance.getOrCreateTag();
        int selectedIndex = clampElementIndex(tag.getInt(TAG_SELECTED_ELEMENT));
        if (selectedIndex == 0 || !this.isInSlot(entity, instance, 1)) {
            return;
        }
    }

    /**
     * Removes the boost so it does not outlive the skill; the held speed lock is not touched here.
     */
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        this.removePassiveElementalBoost(entity);
    }

    /**
     * The amount is chosen once and written to all eight element-boost attributes under the shared
     * id.
     */
    private void applyPassiveElementalBoost(ManasSkillInstance instance, LivingEntity entity) {
        double amount = instance.isMastered(entity) ? PASSIVE_BOOST_MASTERED : PASSIVE_BOOST;

        this.applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.EARTH_BOOST), ELEMENTAL_BOOST_PASSIVE_ID, amount);
        this.applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.FLAME_BOOST), ELEMENTAL_BOOST_PASSIVE_ID, amount);
        this.applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.SPACE_BOOST), ELEMENTAL_BOOST_PASSIVE_ID, amount);
        this.applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.WATER_BOOST), ELEMENTAL_BOOST_PASSIVE_ID, amount);
        this.applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.WIND_BOOST), ELEMENTAL_BOOST_PASSIVE_ID, amount);
        this.applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.LIGHT_BOOST), ELEMENTAL_BOOST_PASSIVE_ID, amount);
        this.applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.DARKNESS_BOOST), ELEMENTAL_BOOST_PASSIVE_ID, amount);
        this.applyOrReplaceMultiplier(entity.getAttribute(TensuraAttributes.LIGHTNING_BOOST), ELEMENTAL_BOOST_PASSIVE_ID, amount);
    }

    /**
     * Undoes applyPassiveElementalBoost attribute by attribute; attributes the entity lacks are
     * skipped by the helper.
     */
    private void removePassiveElementalBoost(LivingEntity entity) {
        this.removeModifier(entity.getAttribute(TensuraAttributes.EARTH_BOOST), ELEMENTAL_BOOST_PASSIVE_ID);
        this.removeModifier(entity.getAttribute(TensuraAttributes.FLAME_BOOST), ELEMENTAL_BOOST_PASSIVE_ID);
        this.removeModifier(entity.getAttribute(TensuraAttributes.SPACE_BOOST), ELEMENTAL_BOOST_PASSIVE_ID);
        this.removeModifier(entity.getAttribute(TensuraAttributes.WATER_BOOST), ELEMENTAL_BOOST_PASSIVE_ID);
        this.removeModifier(entity.getAttribute(TensuraAttributes.WIND_BOOST), ELEMENTAL_BOOST_PASSIVE_ID);
        this.removeModifier(entity.getAttribute(TensuraAttributes.LIGHT_BOOST), ELEMENTAL_BOOST_PASSIVE_ID);
        this.removeModifier(entity.getAttribute(TensuraAttributes.DARKNESS_BOOST), ELEMENTAL_BOOST_PASSIVE_ID);
        this.removeModifier(entity.getAttribute(TensuraAttributes.LIGHTNING_BOOST), ELEMENTAL_BOOST_PASSIVE_ID);
    }

    /**
     * Removing by id before adding lets this run every tick without stacking and replaces an older
     * amount; null attributes are skipped.
     */
    private void applyOrReplaceMultiplier(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) {
            return;
        }

        attribute.removeModifier(id);
        attribute.addPermanentModifier(new AttributeModifier(
                id,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    /**
     * Checks the modifier is present before removing it, so it is harmless to call when nothing
     * was applied.
     */
    private void removeModifier(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null && attribute.getModifier(id) != null) {
            attribute.removeModifier(id);
        }
    }

    /**
     * Any out-of-range index, such as -1 or 9, becomes 0 (NONE), which keeps every values()[index]
     * lookup in this class in bounds.
     */
    private int clampElementIndex(int idx) {
        if (idx < 0 || idx >= ElementalType.values().length) {
            return 0;
        }

        return idx;
    }

    /**
     * Shown on the action bar (overlay flag true), so repeated updates during scrolling or holding
     * replace each other instead of filling chat.
     */
    private void showPendingSelection(LivingEntity entity, int elementIndex) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("Elemental Connection Selection: " + ElementalType.values()[elementIndex].displayName)
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    private void showConnectionApplied(LivingEntity entity, int elementIndex) {
        if (entity instanceof Player player) {
            String name = ElementalType.values()[elementIndex].displayName;
            player.displayClientMessage(Component.literal("Elemental Connection: " + name)
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Adds the bonus only when isInSlot with index 1 holds, an element is selected and the source
     * matches it; a 10-damage flame hit with Flame selected becomes 30, or 50 when mastered.
     */
    private void applyConnectionFlatDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (!this.isInSlot(owner, instance, 1)) {
            return;
        }

        int selectedIndex = clampElementIndex(instance.getOrCreateTag().getInt(TAG_SELECTED_ELEMENT));
        ElementalType selected = ElementalType.values()[selectedIndex];
        if (selected == ElementalType.NONE) {
            return;
        }

        if (!matchesSelectedElement(source, selected)) {
            return;
        }

        float flat = (float) (instance.isMastered(owner) ? CONNECTION_BOOST_MASTERED : CONNECTION_BOOST);
        amount.set(amount.get() + flat);
    }

    /**
     * Gates the incoming handler: the Tensura helper checks come first, and the keyword scan is
     * the fallback.
     */
    private boolean isElementalistDamageSource(DamageSource source) {
        if (source == null) {
            return false;
        }

        if (TensuraDamageHelper.isEarthDamage(source)
                || TensuraDamageHelper.isFireDamage(source)
                || TensuraDamageHelper.isSpatialDamage(source)
                || TensuraDamageHelper.isWaterDamage(source)
                || TensuraDamageHelper.isWindDamage(source)
                || TensuraDamageHelper.isLightDamage(source)
                || TensuraDamageHelper.isDarkDamage(source)
                || TensuraDamageHelper.isLightningDamage(source)
                || TensuraDamageHelper.isCold(source)
                || TensuraDamageHelper.isHeat(source)) {
            return true;
        }

        // The firework exclusion must come before the keyword loop, since "firework" contains
        // "fire" and would otherwise count as elemental.
        String id = damageId(source);
        if (id.contains("firework")) {
            return false;
        }
        for (String keyword : GENERAL_ELEMENTAL_KEYWORDS) {
            if (id.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A narrower keyword list than GENERAL_ELEMENTAL_KEYWORDS; it grants immunity whatever element
     * is selected.
     */
    private boolean isGenericElementalImmunityKeyword(DamageSource source) {
        String id = damageId(source);
        return id.contains("severance")
                || id.contains("tornado")
                || id.contains("thunder")
                || id.contains("suffocate")
                || id.contains("elemental")
                || id.contains("severer")
                || id.contains("paralyzing")
                || id.contains("ice")
                || id.contains("heat")
                || id.contains("gravity")
                || id.contains("fire");
    }

    /**
     * Each element combines its helper check with substring matches on the message id, so
     * "lightning" also contains "light" and "fire" is found inside longer ids.
     */
    private boolean matchesSelectedElement(DamageSource source, ElementalType selected) {
        if (source == null || selected == ElementalType.NONE) {
            return false;
        }

        return switch (selected) {
            case EARTH -> TensuraDamageHelper.isEarthDamage(source) || damageId(source).contains("earth");
            case FLAME -> TensuraDamageHelper.isFireDamage(source)
                    || damageId(source).contains("flame")
                    || damageId(source).contains("fire")
                    || damageId(source).contains("heat");
            case SPACE -> TensuraDamageHelper.isSpatialDamage(source)
                    || damageId(source).contains("space")
                    || damageId(source).contains("spatial");
            case WATER -> TensuraDamageHelper.isWaterDamage(source)
                    || damageId(source).contains("water")
                    || damageId(source).contains("ice");
            case WIND -> TensuraDamageHelper.isWindDamage(source)
                    || damageId(source).contains("wind")
                    || damageId(source).contains("tornado");
            case LIGHT -> TensuraDamageHelper.isLightDamage(source) || damageId(source).contains("light");
            case DARKNESS -> TensuraDamageHelper.isDarkDamage(source) || damageId(source).contains("dark");
            case LIGHTNING -> TensuraDamageHelper.isLightningDamage(source)
                    || damageId(source).contains("lightning")
                    || damageId(source).contains("thunder")
                    || damageId(source).contains("paralyzing");
            default -> false;
        };
    }

    /**
     * Lower-cased with Locale.ROOT so keyword matching does not depend on the default locale, for
     * example the Turkish dotted and dotless i.
     */
    private String damageId(DamageSource source) {
        return source.getMsgId().toLowerCase(Locale.ROOT);
    }
}
