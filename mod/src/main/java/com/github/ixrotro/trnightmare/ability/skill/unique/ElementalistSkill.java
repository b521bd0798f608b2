/*
 * Runs a unique skill with two modes, Elemental Conversion (mode 0) and Elemental Connection (mode
 * 1), plus a toggled passive that adds a multiplier to eight elemental boost attributes. The
 * instance's CompoundTag holds three values: a committed element index, a pending element index
 * and a conversion flag. In mode 1, a press copies the committed index into pending, scrolling
 * cycles pending and release commits it. In mode 0, holding sets the flag and release clears it.
 * The damage hooks read this state to cancel incoming elemental damage, through immunity or
 * conversion to MP, and to add flat damage to matching outgoing hits.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class ElementalistSkill extends Skill implements ISpiritronAbility {
    /**
     * Looks the config up on each call instead of holding a copy.
     */
    private static NightmareUniqueSkillConfig.Elementalist cfg() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).elementalist;
    }
    /**
     * The passive boost and the movement lock each use one fixed id, so a modifier can be found,
     * replaced or removed without tracking handles.
     */
    private static final ResourceLocation ELEMENTAL_BOOST_PASSIVE_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "elementalist_passive_boost");
    private static final ResourceLocation ELEMENTAL_CONVERSION_LOCK_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "elementalist_conversion_lock");
    /**
     * With ADD_MULTIPLIED_TOTAL, 0.3 scales an attribute's total by 1.3, and the mastered 0.4
     * scales it by 1.4.
     */
    private static final double PASSIVE_BOOST = 0.3D;
    private static final double PASSIVE_BOOST_MASTERED = 0.4D;
    private static final double CONNECTION_BOOST = 20.0D;
    private static final double CONNECTION_BOOST_MASTERED = 40.0D;
    /**
     * Keys into the instance's CompoundTag. A missing int key reads as 0, which selects NONE.
     */
    private static final String TAG_SELECTED_ELEMENT = "SelectedElement";
    private static final String TAG_PENDING_ELEMENT = "PendingElement";
    private static final String TAG_CONVERSION_ACTIVE = "ElementalConversionActive";

    /**
     * Substring keywords used as a fallback when the damage-type helpers don't classify a source;
     * see isElementalistDamageSource.
     */
    private static final String[] GENERAL_ELEMENTAL_KEYWORDS = {
            "elemental", "severance", "tornado", "thunder", "suffocate", "severer", "paralyzing", "ice", "heat", "gravity",
            "fire", "flame", "earth", "space", "spatial", "water", "wind", "light", "dark", "darkness", "lightning"
    };

    /**
     * Ordinals are what the tags store, so NONE must stay at index 0 and reordering would change
     * saved selections. The nine values give the valid index range 0..8.
     */
    private static enum ElementalType {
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

        private ElementalType(String displayName) {
            this.displayName = displayName;
        }
    }

    @Override
    public net.minecraft.resources.ResourceLocation getSkillIcon() {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                "textures/ability/skill/unique/elementalist.png");
    }
    /**
     * Both held modifiers use -1 with ADD_MULTIPLIED_TOTAL, which multiplies the total by 1 + (-1)
     * = 0, so movement and flying speed drop to zero while the skill is held.
     */
    public ElementalistSkill() {
        super(SkillType.UNIQUE);
        this.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, ELEMENTAL_CONVERSION_LOCK_ID, -1.0D, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.FLYING_SPEED, ELEMENTAL_CONVERSION_LOCK_ID, -1.0D, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * The acquisition cost comes from the elementalist config's mpAcquirement, not a constant.
     */
    public double getObtainingEpCost() {
        return cfg().mpAcquirement;
    }

    public double learningCost() {
        return 1750.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity livingEntity) {
        this.applyPassiveElementalBoost(instance, livingEntity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) {
        this.removePassiveElementalBoost(livingEntity);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (reverse) {
            return currentMode == 0 ? 1 : 0;
        }
        return currentMode == 0 ? 1 : 0;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 0 -> component = Component.literal("Elemental Conversion");
            case 1 -> component = Component.literal("Elemental Connection");
            default -> component = Component.empty();
        }

        return component;
    }

    /**
     * Scroll input only matters in Connection mode, where onScroll cycles the pending element.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity livingEntity, int mode) {
        return mode == 1;
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) {
        if (mode != 1) {
            return;
        }
        // Seeding pending from the committed choice makes scrolling start at the current element,
        // so a press and release with no scroll re-commits the same element.
        CompoundTag tag = instance.getOrCreateTag();
        int selected = this.clampElementIndex(tag.getInt(TAG_SELECTED_ELEMENT));
        tag.putInt(TAG_PENDING_ELEMENT, selected);
        instance.markDirty();
        this.showPendingSelection(livingEntity, selected);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int holdTick, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        // The flag is rewritten on every held tick, so it stays true for the whole hold. Mastery
        // is granted when holdTick is a positive multiple of the configured masteryHoldTick; with
        // a setting of 20, that happens at ticks 20, 40, 60 and so on.
        if (mode == 0) {
            tag.putBoolean(TAG_CONVERSION_ACTIVE, true);
            instance.markDirty();
            if (holdTick > 0 && holdTick % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
                this.addMasteryPoint(instance, livingEntity);
            }
            return true;
        }
        if (mode == 1) {
            // In mode 1, holding only re-shows the pending choice each tick; the selection changes
            // through onScroll.
            int pending = this.clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT));
            this.showPendingSelection(livingEntity, pending);
            return true;
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int holdTick, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        if (mode == 0) {
            tag.putBoolean(TAG_CONVERSION_ACTIVE, false);
            instance.markDirty();
            return;
        }
        if (mode != 1) {
            return;
        }
        // The committed element becomes the one read by onTakenDamage and
        // applyConnectionFlatDamage.
        int selected = this.clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT));
        tag.putInt(TAG_SELECTED_ELEMENT, selected);
        instance.markDirty();
        this.showConnectionApplied(livingEntity, selected);
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity livingEntity, double scrollDelta, int mode) {
        if (mode != 1) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        int current = this.clampElementIndex(tag.getInt(TAG_PENDING_ELEMENT));
        // Any positive delta steps forward one element, and zero or negative steps back, whatever
        // the delta's size. Wrapping uses the nine enum values: pending 8 (Lightning) scrolled up
        // gives 9, which wraps to 0 (None); pending 0 scrolled down gives -1, which wraps to 8.
        int next = current + (scrollDelta > 0.0D ? 1 : -1);
        if (next < 0) {
            next = ElementalType.values().length - 1;
        } else if (next >= ElementalType.values().length) {
            next = 0;
        }

        tag.putInt(TAG_PENDING_ELEMENT, next);
        instance.markDirty();
        this.showPendingSelection(livingEntity, next);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Negative mastery skips the blessing, matching the threshold in canBeToggled and canTick.
        // Temporary instances also skip it.
        if (instance.getMastery() < 0.0D) {
            return;
        }
        if (!instance.isTemporarySkill()) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setBlessed(true);
            existence.markDirty();
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Sources not classed as elemental pass through untouched, so neither immunity nor
        // conversion ever applies to them.
        if (!this.isElementalistDamageSource(source)) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        int selectedIndex = this.clampElementIndex(tag.getInt(TAG_SELECTED_ELEMENT));
        ElementalType selectedElement = ElementalType.values()[selectedIndex];
        // Connection needs a non-NONE committed element and the skill in slot 1. Conversion needs
        // the held flag and the skill in slot 0.
        boolean connected = selectedElement != ElementalType.NONE && isInSlot(entity, instance, 1);
        boolean converting = tag.getBoolean(TAG_CONVERSION_ACTIVE) && isInSlot(entity, instance, 0);
        // Immunity is checked first, so when both hold, damage is cancelled without mastery or MP
        // gain. For example, with Earth committed in slot 1, a source whose id contains "fire"
        // still hits the generic keyword list and is zeroed.
        if (connected && (this.matchesSelectedElement(source, selectedElement) || this.isGenericElementalImmunityKeyword(source))) {
            amount.set(0.0F);
            return false;
        } else {
            // Conversion absorbs every elemental source, not just the selected element. A hit of 8
            // passes 8 to LegacySkillHelper.gainMP and grants one mastery point, then is zeroed; a
            // hit of 0 is zeroed with no gain.
            if (converting) {
                float incoming = amount.get();
                if (incoming > 0.0F) {
                    this.addMasteryPoint(instance, entity);
                    LegacySkillHelper.gainMP(entity, incoming, false);
                }

                amount.set(0.0F);
                return false;
            }
            // True is returned whenever the damage is left unchanged; both cancelling branches
            // return false.
            return true;
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Melee hits and touch hits share the same bonus path, and both always return true.
        this.applyConnectionFlatDamage(instance, owner, source, amount);
        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        this.applyConnectionFlatDamage(instance, owner, source, amount);
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled()) {
            this.applyPassiveElementalBoost(instance, entity);
        } else {
            this.removePassiveElementalBoost(entity);
        }

        CompoundTag tag = instance.getOrCreateTag();
        int selectedIndex = this.clampElementIndex(tag.getInt(TAG_SELECTED_ELEMENT));
        if (selectedIndex != 0 && isInSlot(entity, instance, 1)) {
            return;
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Removing the permanent boost here keeps a forgotten skill from leaving its multipliers
        // on the entity.
        super.onForgetSkill(instance, livingEntity);
        this.removePassiveElementalBoost(livingEntity);
    }

    private void applyPassiveElementalBoost(ManasSkillInstance instance, LivingEntity entity) {
        // The same amount goes to all eight elemental boost attributes under one shared id.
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
     * Missing attributes are skipped. When a modifier with the same id and amount already exists,
     * nothing changes, so the per-tick call doesn't churn modifiers. A different amount is removed
     * first, because an id can hold only one modifier.
     */
    private void applyOrReplaceMultiplier(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.getModifier(id);
        if (existing != null && existing.amount() == amount) {
            return;
        }
        attribute.removeModifier(id);
        attribute.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void removeModifier(AttributeInstance attribute, ResourceLocation id) {
        // Checking first makes removal a no-op on entities that lack the attribute or the
        // modifier.
        if (attribute != null && attribute.getModifier(id) != null) {
            attribute.removeModifier(id);
        }
    }

    /**
     * Any out-of-range stored value falls back to 0 (NONE): a tag holding 12 or -3 reads as None,
     * which keeps array lookups in bounds.
     */
    private int clampElementIndex(int idx) {
        return idx >= 0 && idx < ElementalType.values().length ? idx : 0;
    }

    private void showPendingSelection(LivingEntity entity, int elementIndex) {
        // Only players get feedback. The true flag sends the text to the action bar instead of
        // chat.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("Elemental Connection Selection: " + ElementalType.values()[elementIndex].displayName).withStyle(ChatFormatting.AQUA), true);
        }
    }

    private void showConnectionApplied(LivingEntity entity, int elementIndex) {
        if (entity instanceof Player player) {
            String name = ElementalType.values()[elementIndex].displayName;
            player.displayClientMessage(Component.literal("Elemental Connection: " + name).withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Only the committed element's own match counts here; the generic keyword list used for
     * immunity gives no bonus.
     */
    private void applyConnectionFlatDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (!isInSlot(owner, instance, 1)) {
            return;
        }
        int selectedIndex = this.clampElementIndex(instance.getOrCreateTag().getInt(TAG_SELECTED_ELEMENT));
        ElementalType selected = ElementalType.values()[selectedIndex];
        if (selected == ElementalType.NONE) {
            return;
        }
        if (!this.matchesSelectedElement(source, selected)) {
            return;
        }
        // The flat bonus is 20, or 40 when mastered, added after other changes already in amount:
        // a 12-damage matching hit becomes 32, or 52 when mastered.
        float flat = instance.isMastered(owner) ? 40.0F : 20.0F;
        amount.set(amount.get() + flat);
    }

    private boolean isElementalistDamageSource(DamageSource source) {
        if (source == null) {
            return false;
        }
        // The typed helper checks run before the id checks, so a source they classify counts even
        // if its id contains "firework".
        if (TensuraDamageHelper.isEarthDamage(source) || TensuraDamageHelper.isFireDamage(source) || TensuraDamageHelper.isSpatialDamage(source) || TensuraDamageHelper.isWaterDamage(source) || TensuraDamageHelper.isWindDamage(source) || TensuraDamageHelper.isLightDamage(source) || TensuraDamageHelper.isDarkDamage(source) || TensuraDamageHelper.isLightningDamage(source) || TensuraDamageHelper.isCold(source) || TensuraDamageHelper.isHeat(source)) {
            return true;
        }

        // Ids containing "firework" are excluded first. Otherwise keyword hits are substring
        // matches, so "ice" or "light" inside a longer id also qualifies.
        String id = this.damageId(source);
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

    private boolean isGenericElementalImmunityKeyword(DamageSource source) {
        String id = this.damageId(source);
        // These keywords grant immunity while any element is connected. Light, dark, earth, water,
        // wind and space are absent, so those sources need a matching selection.
        return id.contains("severance") || id.contains("tornado") || id.contains("thunder") || id.contains("suffocate") || id.contains("elemental") || id.contains("severer") || id.contains("paralyzing") || id.contains("ice") || id.contains("heat") || id.contains("gravity") || id.contains("fire");
    }

    private boolean matchesSelectedElement(DamageSource source, ElementalType selected) {
        // A null source or NONE selection never matches. Each element accepts either its typed
        // damage check or id substrings. Because matching is by substring, LIGHT also matches an
        // id containing "lightning", and WATER matches any id containing "ice".
        if (source != null && selected != ElementalType.NONE) {
            boolean matches;
            switch (selected) {
                case EARTH -> matches = TensuraDamageHelper.isEarthDamage(source) || this.damageId(source).contains("earth");
                case FLAME -> matches = TensuraDamageHelper.isFireDamage(source) || this.damageId(source).contains("flame") || this.damageId(source).contains("fire") || this.damageId(source).contains("heat");
                case SPACE -> matches = TensuraDamageHelper.isSpatialDamage(source) || this.damageId(source).contains("space") || this.damageId(source).contains("spatial");
                case WATER -> matches = TensuraDamageHelper.isWaterDamage(source) || this.damageId(source).contains("water") || this.damageId(source).contains("ice");
                case WIND -> matches = TensuraDamageHelper.isWindDamage(source) || this.damageId(source).contains("wind") || this.damageId(source).contains("tornado");
                case LIGHT -> matches = TensuraDamageHelper.isLightDamage(source) || this.damageId(source).contains("light");
                case DARKNESS -> matches = TensuraDamageHelper.isDarkDamage(source) || this.damageId(source).contains("dark");
                case LIGHTNING -> matches = TensuraDamageHelper.isLightningDamage(source) || this.damageId(source).contains("lightning") || this.damageId(source).contains("thunder") || this.damageId(source).contains("paralyzing");
                default -> matches = false;
            }

            return matches;
        } else {
            return false;
        }
    }

    private String damageId(DamageSource source) {
        // Lowercasing with Locale.ROOT makes the keyword checks case-insensitive without depending
        // on the default locale's case rules.
        return source.getMsgId().toLowerCase(Locale.ROOT);
    }
}
