/*
 * Fills Tensura gear data components on a Vampirism item stack and adds primary-slot max magicule
 * and max aura modifiers, all graded by the item's tier. tryInit is the only public entry. It
 * resolves the tier, takes the slot and evolution list from VampirismGearEvolutionHelper, and then
 * writes each component only when it is missing, null, empty or not positive. Repeated calls on
 * each equipment change and login therefore keep values already present, such as EP the stack has
 * accumulated. The modifier bake runs only when the stack lacks an ADD_VALUE entry for both
 * attributes in that slot group.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.items.IItemWithTier;

import io.github.manasmods.tensura.data.existence.gear.UniqueGearEvolutionData;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/**
 * Gives tier-graded Tensura gear components (max EP, EP, EP durability, EP
 * gain, unique evolutions) and primary-slot magicule/aura attribute modifiers
 * to non-stackable Vampirism armor and weapons.
 *
 * <p>Called from {@link VampirismEquipmentEvents} on equipment change and on
 * the login inventory scan.
 *
 * <p>The attribute bake merges the new modifiers into the existing
 * {@link DataComponents#ATTRIBUTE_MODIFIERS} (or the item defaults), keeping
 * the entries already present.
 */
public final class VampirismGearExistence {
    private VampirismGearExistence() {}

    // -------- Public API --------

    public static void tryInit(Level level, ItemStack stack) {
        // Client-side calls, empty stacks and stackable items are skipped, so components are only
        // ever written on the server to single items.
        if (level == null || level.isClientSide() || stack.isEmpty() || stack.isStackable()) return;

        IItemWithTier.TIER tier = resolveTier(stack);
        // A null tier means the item is neither an IItemWithTier nor a vampirism-namespace id with
        // a known suffix or prefix, and the stack is left untouched.
        if (tier == null) return;

        double maxEp   = maxEpForTier(tier);
        double epGain  = epGainForTier(tier);
        EquipmentSlotGroup slot = VampirismGearEvolutionHelper.primarySlotGroup(stack);
        List<UniqueGearEvolutionData> evolutions = VampirismGearEvolutionHelper.buildEvolutions(tier, slot);

        // Tensura's registry entries are cast to typed component types so the get and set calls
        // below read and write Double values directly.
        DataComponentType<Double> maxEpType   = doubleType(TensuraDataComponents.MAX_EP.get());
        DataComponentType<Double> epType      = doubleType(TensuraDataComponents.EP.get());
        DataComponentType<Double> epDurType   = doubleType(TensuraDataComponents.EP_DURABILITY.get());
        DataComponentType<Double> epGainType  = doubleType(TensuraDataComponents.EP_GAIN.get());
        DataComponentType<List<UniqueGearEvolutionData>> uniqueType = uniqueEvolutionType();

        Double curMaxEp = stack.get(maxEpType);
        // Zero or a negative value counts as unset; for example, a NORMAL item with max EP 0 is
        // given 520000.
        if (curMaxEp == null || curMaxEp <= 0.0) {
            stack.set(maxEpType, maxEp);
        }

        // EP and EP durability start at 0 only when absent, so any existing value is preserved.
        if (!stack.has(epType) || stack.get(epType) == null) {
            stack.set(epType, 0.0D);
        }

        if (!stack.has(epDurType) || stack.get(epDurType) == null) {
            stack.set(epDurType, 0.0D);
        }

        Double curEpGain = stack.get(epGainType);
        if (curEpGain == null || curEpGain <= 0.0) {
            stack.set(epGainType, epGain);
        }

        List<UniqueGearEvolutionData> curUnique = stack.get(uniqueType);
        // An empty list is also replaced, with the four evolutions built for this tier and slot.
        if (curUnique == null || curUnique.isEmpty()) {
            stack.set(uniqueType, evolutions);
        }

        // This check keeps the bake from appending the two modifiers again on every later event.
        if (!hasEvolutionBaseAttributes(stack, slot)) {
            bakeBaseAttributeModifiers(stack, tier, slot);
        }
    }

    // -------- Bakes --------

    /** Primary-slot magicule/aura merged into existing base modifiers (e.g. attack). */
    private static void bakeBaseAttributeModifiers(ItemStack stack, IItemWithTier.TIER tier, EquipmentSlotGroup primary) {
        // A missing or empty component falls back to the item's default modifiers, so entries such
        // as base attack are carried into the rebuilt component instead of being lost.
        ItemAttributeModifiers existing = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        ItemAttributeModifiers base = (existing != null && !existing.modifiers().isEmpty())
                ? existing
                : stack.getItem().getDefaultAttributeModifiers();

        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
        // Every existing entry is copied with its own attribute, modifier and slot before the two
        // new entries are appended.
        for (ItemAttributeModifiers.Entry e : base.modifiers()) {
            b.add(e.attribute(), e.modifier(), e.slot());
        }

        double mp = baseMagicule(tier);
        double ap = baseAura(tier);
        // The tier tables give positive values for every tier, so both modifiers are added.
        if (mp > 0) {
            b.add(TensuraAttributes.MAX_MAGICULE,
                    new AttributeModifier(baseModifierId("magicule", primary), mp, AttributeModifier.Operation.ADD_VALUE),
                    primary);
        }
        if (ap > 0) {
            b.add(TensuraAttributes.MAX_AURA,
                    new AttributeModifier(baseModifierId("aura", primary), ap, AttributeModifier.Operation.ADD_VALUE),
                    primary);
        }
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, b.build());
    }

    /**
     * Ids depend only on the kind and the slot group's lower-cased string form, so every stack
     * baked for the same slot uses the same two ids.
     */
    private static ResourceLocation baseModifierId(String kind, EquipmentSlotGroup primary) {
        String slot = primary.toString().toLowerCase(Locale.ROOT);
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "vamp_gear/base_" + kind + "/" + slot);
    }

    /** Unchecked cast of a Tensura data component type to its {@code Double} value type. */
    @SuppressWarnings("unchecked")
    private static DataComponentType<Double> doubleType(Object v) {
        return (DataComponentType<Double>) v;
    }

    @SuppressWarnings("unchecked")
    private static DataComponentType<List<UniqueGearEvolutionData>> uniqueEvolutionType() {
        return (DataComponentType<List<UniqueGearEvolutionData>>) (Object) TensuraDataComponents.UNIQUE_EVOLUTIONS.get();
    }

    /**
     * Returns true only when both max magicule and max aura have an ADD_VALUE entry in exactly
     * this slot group; one of them alone gives false.
     */
    private static boolean hasEvolutionBaseAttributes(ItemStack stack, EquipmentSlotGroup slot) {
        ItemAttributeModifiers current = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (current == null || current.modifiers().isEmpty()) return false;
        boolean mp = false;
        boolean ap = false;
        for (ItemAttributeModifiers.Entry e : current.modifiers()) {
            // Entries for other slot groups or with other operations do not count.
            if (e.slot() != slot || e.modifier().operation() != AttributeModifier.Operation.ADD_VALUE) continue;
            if (e.attribute().equals(TensuraAttributes.MAX_MAGICULE)) mp = true;
            else if (e.attribute().equals(TensuraAttributes.MAX_AURA)) ap = true;
            if (mp && ap) return true;
        }
        return false;
    }

    // -------- Tier tables --------
    private static double baseMagicule(IItemWithTier.TIER tier) {
        return switch (tier) {
            case NORMAL   -> 12.0;
            case ENHANCED -> 28.0;
            case ULTIMATE -> 55.0;
        };
    }

    private static double baseAura(IItemWithTier.TIER tier) {
        return switch (tier) {
            case NORMAL   ->  6.0;
            case ENHANCED -> 14.0;
            case ULTIMATE -> 28.0;
        };
    }

    /**
     * Used only when the stack's max EP is missing or not positive.
     */
    private static double maxEpForTier(IItemWithTier.TIER tier) {
        return switch (tier) {
            case NORMAL   -> 520000.0;
            case ENHANCED -> 750000.0;
            case ULTIMATE -> 1000000.0;
        };
    }

    /**
     * Written to EP_GAIN only when that component is missing or not positive.
     */
    private static double epGainForTier(IItemWithTier.TIER tier) {
        return switch (tier) {
            case NORMAL   -> 0.02;
            case ENHANCED -> 0.03;
            case ULTIMATE -> 0.04;
        };
    }

    // -------- Tier resolution --------

    /**
     * Resolves the tier for any Vampirism item: {@link IItemWithTier} first,
     * then, for items in the {@code vampirism} namespace, the id suffix
     * ({@code _ultimate}/{@code _enhanced}/{@code _normal}) or a
     * {@code heart_striker_} prefix for the normal tier.
     */
    private static IItemWithTier.TIER resolveTier(ItemStack stack) {
        // IItemWithTier is trusted for items from any namespace; the id checks below apply only to
        // vampirism items.
        if (stack.getItem() instanceof IItemWithTier withTier) {
            return withTier.getVampirismTier();
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null || !"vampirism".equals(id.getNamespace())) return null;
        String path = id.getPath();
        // Suffixes are tested in the order ultimate, enhanced, normal; for example, a vampirism
        // path ending in "_enhanced" gives ENHANCED and one starting with "heart_striker_" gives
        // NORMAL.
        if (path.endsWith("_ultimate"))  return IItemWithTier.TIER.ULTIMATE;
        if (path.endsWith("_enhanced"))  return IItemWithTier.TIER.ENHANCED;
        if (path.endsWith("_normal") || path.startsWith("heart_striker_")) return IItemWithTier.TIER.NORMAL;
        return null;
    }
}
