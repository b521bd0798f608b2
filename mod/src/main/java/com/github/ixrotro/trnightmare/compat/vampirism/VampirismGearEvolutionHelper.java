package com.github.ixrotro.trnightmare.compat.vampirism;

import de.teamlapen.vampirism.api.items.IItemWithTier;

import io.github.manasmods.tensura.data.existence.gear.UniqueGearEvolutionData;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Builds {@link UniqueGearEvolutionData} for Vampirism weapons/armor: one
 * evolution per EP threshold, each granting max magicule and max aura. The
 * stat reward is scaled by the item's Vampirism tier.
 */
public final class VampirismGearEvolutionHelper {
    private VampirismGearEvolutionHelper() {}

    /** EP requirements, in order. */
    private static final int[] EP_THRESHOLDS = {18000, 52000, 225000, 750000};

    /**
     * Main-hand for weapons; the armor piece's own slot for armor.
     */
    public static EquipmentSlotGroup primarySlotGroup(ItemStack stack) {
        // Armor rewards go to the slot the piece is worn in; every other item uses the main hand.
        if (stack.getItem() instanceof ArmorItem armor) {
            return EquipmentSlotGroup.bySlot(armor.getEquipmentSlot());
        }
        return EquipmentSlotGroup.MAINHAND;
    }

    public static List<UniqueGearEvolutionData> buildEvolutions(IItemWithTier.TIER tier, EquipmentSlotGroup slot) {
        // Example: ULTIMATE at 750000 EP gives 160 * 1.45 = 232 max magicule and 72 * 1.45 = 104.4
        // max aura.
        double mul = switch (tier) {
            case NORMAL   -> 1.0;
            case ENHANCED -> 1.2;
            case ULTIMATE -> 1.45;
        };

        List<UniqueGearEvolutionData> out = new ArrayList<>();
        for (int ep : EP_THRESHOLDS) {
            double mp = evolutionMagicule(ep, mul);
            double ap = evolutionAura(ep, mul);

            List<UniqueGearEvolutionData.Entry> entries = new ArrayList<>();
            entries.add(new UniqueGearEvolutionData.Entry(TensuraAttributes.MAX_MAGICULE, mp, slot));
            entries.add(new UniqueGearEvolutionData.Entry(TensuraAttributes.MAX_AURA,     ap, slot));

            // One evolution per threshold, in the same ascending order as EP_THRESHOLDS.
            out.add(new UniqueGearEvolutionData(ep, entries));
        }
        return out;
    }

    /** Tier-1 magicule reward per threshold, scaled by the tier multiplier. */
    private static double evolutionMagicule(int threshold, double tierMul) {
        double base = switch (threshold) {
            case 18000  -> 18.0;
            case 52000  -> 32.0;
            case 225000 -> 72.0;
            case 750000 -> 160.0;
            // A threshold with no case here gets no magicule reward.
            default     -> 0.0;
        };
        return base * tierMul;
    }

    private static double evolutionAura(int threshold, double tierMul) {
        double base = switch (threshold) {
            case 18000  -> 8.0;
            case 52000  -> 14.0;
            case 225000 -> 32.0;
            case 750000 -> 72.0;
            default     -> 0.0;
        };
        return base * tierMul;
    }
}
