/*
 * Builds item registrations for armory gear on a DeferredRegister.Items that the caller supplies.
 * Each method walks enum values or a fixed array, registers one item per combination under a name
 * joined from ids with "_", and returns an unmodifiable copy of the holders in loop order. The
 * class owns no register and does not touch the event bus, so the caller decides which register
 * receives the items and when that register is attached. Each method should run once per register,
 * because a second call would request the same names again.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.gear.ArmoryArmorItem;
import com.github.ixrotro.trnightmare.gear.ArmoryWeaponItem;
import com.github.ixrotro.trnightmare.gear.LegendStaffItem;
import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;
import com.github.ixrotro.trnightmare.gear.RegaliaArmorItem;
import com.github.ixrotro.trnightmare.gear.SacredTreasureItem;
import com.github.ixrotro.trnightmare.gear.SermonSwordItem;

import java.util.List;

import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArmoryWeapons {
    private ArmoryWeapons() {}

    /**
     * Registers the full cross product of styles and forms, with style as the outer loop. For
     * example, 3 styles and 4 forms give 12 items named style_form.
     */
    static List<DeferredItem<ArmoryWeaponItem>> register(DeferredRegister.Items items) {
        List<DeferredItem<ArmoryWeaponItem>> registered = new java.util.ArrayList<>();
        for (ArmoryWeaponItem.Style style : ArmoryWeaponItem.Style.values()) {
            for (ArmoryWeaponItem.Form form : ArmoryWeaponItem.Form.values()) {
                registered.add(items.register(style.id() + "_" + form.id(),
                        () -> new ArmoryWeaponItem(style, form)));
            }
        }
        // List.copyOf returns an unmodifiable list, so callers cannot add to or reorder the
        // returned holders.
        return List.copyOf(registered);
    }

    /** One armor piece per style and slot. */
    static List<DeferredItem<ArmoryArmorItem>> registerArmor(DeferredRegister.Items items) {
        List<DeferredItem<ArmoryArmorItem>> registered = new java.util.ArrayList<>();
        // The array fixes the order, head to feet, in which each style's pieces appear in the
        // result; each item name uses the slot name, for example "helmet".
        net.minecraft.world.item.ArmorItem.Type[] slots = {
                net.minecraft.world.item.ArmorItem.Type.HELMET,
                net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                net.minecraft.world.item.ArmorItem.Type.BOOTS};
        for (ArmoryWeaponItem.Style style : ArmoryWeaponItem.Style.values()) {
            for (net.minecraft.world.item.ArmorItem.Type slot : slots) {
                registered.add(items.register(style.id() + "_" + slot.getName(),
                        () -> new ArmoryArmorItem(style, slot)));
            }
        }
        return List.copyOf(registered);
    }

    /**
     * Registers each regalia's armor pieces, only for the slots listed in
     * {@link RegaliaArmorItem.Regalia#pieces()}.
     */
    static List<DeferredItem<RegaliaArmorItem>> registerRegalia(DeferredRegister.Items items) {
        List<DeferredItem<RegaliaArmorItem>> registered = new java.util.ArrayList<>();
        net.minecraft.world.item.ArmorItem.Type[] slots = {
                net.minecraft.world.item.ArmorItem.Type.HELMET,
                net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                net.minecraft.world.item.ArmorItem.Type.BOOTS};
        for (RegaliaArmorItem.Regalia regalia : RegaliaArmorItem.Regalia.values()) {
            for (net.minecraft.world.item.ArmorItem.Type slot : slots) {
                // Slots that a regalia does not list are skipped. The order of the registered
                // pieces still follows the slots array, not the order of pieces().
                if (regalia.pieces().contains(slot)) {
                    registered.add(items.register(regalia.id() + "_" + slot.getName(),
                            () -> new RegaliaArmorItem(regalia, slot)));
                }
            }
        }
        return List.copyOf(registered);
    }

    /** Sets that each get a {@code <set>_gear_schematic} item. */
    public static final String[] SCHEMATIC_SETS = {
            "archmage", "ironbound", "kannushi", "miko", "moonsilver", "priest",
            "runeforged", "seraphic", "thornrose", "voidsteel", "witch"};

    static List<DeferredItem<io.github.manasmods.tensura.item.misc.SmithingSchematicItem>>
            registerSchematics(DeferredRegister.Items items) {
        List<DeferredItem<io.github.manasmods.tensura.item.misc.SmithingSchematicItem>>
                registered = new java.util.ArrayList<>();
        for (String set : SCHEMATIC_SETS) {
            // The cast makes register take its Supplier overload, which binds the method reference
            // to the no-argument constructor. Each set in SCHEMATIC_SETS becomes a name of the
            // form set_gear_schematic.
            registered.add(items.register(set + "_gear_schematic",
                    (java.util.function.Supplier<io.github.manasmods.tensura.item.misc.SmithingSchematicItem>)
                            io.github.manasmods.tensura.item.misc.SmithingSchematicItem::new));
        }
        return List.copyOf(registered);
    }

    /** Six sermon blades, one per tool tier; the index is passed to the item. */
    static List<DeferredItem<SermonSwordItem>> registerSermon(DeferredRegister.Items items) {
        // names and tiers are parallel arrays: entry i of one pairs with entry i of the other, so
        // both must change together. The loop is bounded by names.length.
        String[] names = {"low_magisteel", "high_magisteel", "mithril", "orichalcum",
                "pure_magisteel", "adamantite"};
        io.github.manasmods.tensura.item.TensuraToolTiers[] tiers = {
                io.github.manasmods.tensura.item.TensuraToolTiers.LOW_MAGISTEEL,
                io.github.manasmods.tensura.item.TensuraToolTiers.HIGH_MAGISTEEL,
                io.github.manasmods.tensura.item.TensuraToolTiers.MITHRIL,
                io.github.manasmods.tensura.item.TensuraToolTiers.ORICHALCUM,
                io.github.manasmods.tensura.item.TensuraToolTiers.PURE_MAGISTEEL,
                io.github.manasmods.tensura.item.TensuraToolTiers.ADAMANTITE};
        List<DeferredItem<SermonSwordItem>> registered = new java.util.ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // The lambda cannot capture the changing loop variable, so the index is copied first.
            // For example, i = 2 gives "sermon_blade_mithril", with tier MITHRIL and index 2.
            int index = i;
            registered.add(items.register("sermon_blade_" + names[i],
                    () -> new SermonSwordItem(tiers[index], index)));
        }
        return List.copyOf(registered);
    }

    /**
     * Registers every legend: Seven Deadly Sins legends become sacred treasures,
     * staffs become staff items, the rest plain legend weapons.
     */
    static List<DeferredItem<LegendWeaponItem>> registerLegends(DeferredRegister.Items items) {
        List<DeferredItem<LegendWeaponItem>> registered = new java.util.ArrayList<>();
        for (LegendWeaponItem.Legend legend : LegendWeaponItem.Legend.values()) {
            // The series is checked first, so a Seven Deadly Sins legend becomes a sacred treasure
            // even if isStaff would accept it. The list can hold all three results only because
            // each one is assignable to LegendWeaponItem.
            registered.add(items.register(legend.id, () ->
                    legend.series == LegendWeaponItem.Series.SEVEN_DEADLY_SINS
                            ? new SacredTreasureItem(legend)
                            : LegendStaffItem.isStaff(legend)
                                    ? new LegendStaffItem(legend)
                                    : new LegendWeaponItem(legend)));
        }
        return List.copyOf(registered);
    }
}
