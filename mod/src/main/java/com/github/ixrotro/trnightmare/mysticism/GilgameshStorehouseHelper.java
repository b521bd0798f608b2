/*
 * Keeps a skill instance's treasure storehouses as item lists in its NBT tag, one list per Kind,
 * and turns them into SpatialStorageContainer objects on demand. Callers load a container, change
 * it, then call save with the same tier and kind; load itself writes nothing back. The slot count
 * read by load depends on a mastery flag, which refreshMasteryFlag copies into the tag. The index
 * of the active Kind is stored in the same tag and is moved forward by cycleKind. Items are
 * filtered by tier and kind: sanitizeAndExtractInvalid strips stacks that fail the filter and
 * returns them to the caller.
 */
package com.github.ixrotro.trnightmare.mysticism;

import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.item.weapon.spell.SimpleSpellCastItem;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * Spatial storage for Gilgamesh weapon treasures / staff-shield ultimates.
 */
public final class GilgameshStorehouseHelper {
    public enum Kind {
        WEAPONS,
        SHIELDS,
        STAFFS
    }

    private GilgameshStorehouseHelper() {
    }

    public static Kind activeKind(ManasSkillInstance instance, GilgameshTier tier) {
        if (tier == GilgameshTier.BABYLON) {
            return Kind.WEAPONS;
        }
        // A missing key reads as 0, so a fresh instance starts on the tier's first kind.
        int idx = instance.getOrCreateTag().getInt("trnightmare_storehouse_kind");
        Kind[] kinds = kindsFor(tier);
        // An index stored under a tier with more kinds can exceed this tier's list (GOD_OF_MYTH
        // index 2, then KING_OF_URUK with two kinds), so it falls back to the first kind.
        if (idx < 0 || idx >= kinds.length) {
            return kinds[0];
        }
        return kinds[idx];
    }

    public static Kind cycleKind(ManasSkillInstance instance, GilgameshTier tier) {
        Kind[] kinds = kindsFor(tier);
        // Single-kind tiers (BABYLON) never write an index and always report their one kind.
        if (kinds.length <= 1) {
            return kinds[0];
        }
        int idx = instance.getOrCreateTag().getInt("trnightmare_storehouse_kind");
        // Wraps to the start, e.g. GOD_OF_MYTH at index 2 gives (2 + 1) % 3 = 0, which is WEAPONS;
        // a stale larger index is also brought down by the modulo.
        idx = (idx + 1) % kinds.length;
        instance.getOrCreateTag().putInt("trnightmare_storehouse_kind", idx);
        instance.markDirty();
        return kinds[idx];
    }

    /**
     * Array order gives the stored index its meaning, so reordering entries changes which kind
     * saved indexes point to; KING_OF_URUK has no WEAPONS, and its index 0 is STAFFS.
     */
    public static Kind[] kindsFor(GilgameshTier tier) {
        return switch (tier) {
            case BABYLON -> new Kind[]{Kind.WEAPONS};
            case LORD_OF_TREASURES -> new Kind[]{Kind.WEAPONS, Kind.SHIELDS};
            case KING_OF_URUK -> new Kind[]{Kind.STAFFS, Kind.SHIELDS};
            case GOD_OF_MYTH -> new Kind[]{Kind.WEAPONS, Kind.SHIELDS, Kind.STAFFS};
        };
    }

    public static SpatialStorageContainer load(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        return load(instance, registries, tier, activeKind(instance, tier));
    }

    public static SpatialStorageContainer load(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier, Kind kind) {
        int slots = slotsFor(instance, tier);
        // Capacity follows the cached mastery flag, and every tier's stack size is 1.
        SpatialStorageContainer container = new SpatialStorageContainer(slots, tier.storehouseStackSize);
        // getList returns an empty list when the key is absent, so a new kind starts empty.
        container.fromTag(instance.getOrCreateTag().getList(nbtKey(tier, kind), Tag.TAG_COMPOUND), registries);
        return container;
    }

    public static void save(ManasSkillInstance instance, SpatialStorageContainer container, HolderLookup.Provider registries, GilgameshTier tier, Kind kind) {
        // Replaces the whole list under the key, so the container must hold every item meant to
        // stay.
        instance.getOrCreateTag().put(nbtKey(tier, kind), container.createTag(registries));
        instance.markDirty();
    }

    public static SpatialStorageContainer weaponStore(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        // KING_OF_URUK has no weapons list, so weapon lookups are served by the staff store.
        if (tier == GilgameshTier.KING_OF_URUK) {
            return staffStore(instance, registries, tier);
        }
        return load(instance, registries, tier, Kind.WEAPONS);
    }

    public static SpatialStorageContainer shieldStore(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        // BABYLON has no shields list, so shield lookups return the weapon store.
        if (tier == GilgameshTier.BABYLON) {
            return weaponStore(instance, registries, tier);
        }
        return load(instance, registries, tier, Kind.SHIELDS);
    }

    public static SpatialStorageContainer staffStore(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        return load(instance, registries, tier, Kind.STAFFS);
    }

    public static int countFilled(SpatialStorageContainer storehouse) {
        int filled = 0;
        for (int i = 0; i < storehouse.getContainerSize(); i++) {
            if (!storehouse.getItem(i).isEmpty()) {
                filled++;
            }
        }
        return filled;
    }

    /**
     * Each kind is loaded again from NBT, so the count ignores container edits that have not been
     * saved yet.
     */
    public static int filledTreasurySlots(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        int filled = 0;
        for (Kind kind : kindsFor(tier)) {
            filled += countFilled(load(instance, registries, tier, kind));
        }
        return filled;
    }

    /** Gate pool size: the tier's cap, independent of the storehouse contents. */
    public static int maxGateFromStorehouse(SpatialStorageContainer weapons, GilgameshTier tier) {
        return tier.maxGateCount;
    }

    public static int maxGateFromStorehouse(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        return tier.maxGateCount;
    }

    public static int minGateFromStorehouse(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        // Returns 1 when the weapon store (the staff store for KING_OF_URUK) is empty; otherwise
        // it returns the tier's minGateCount, which is 1 for every tier shown.
        return countFilled(weaponStore(instance, registries, tier)) > 0 ? tier.minGateCount : 1;
    }

    private static int gateCapFromFilled(int filled, GilgameshTier tier) {
        return tier.maxGateCount;
    }

    private static String nbtKey(GilgameshTier tier, Kind kind) {
        // Only BABYLON's weapons use the plain key, and the other pairs use kind-only keys;
        // LORD_OF_TREASURES and GOD_OF_MYTH therefore read the same "SpatialStorageShields" list.
        if (tier == GilgameshTier.BABYLON && kind == Kind.WEAPONS) {
            return "SpatialStorage";
        }
        return switch (kind) {
            case WEAPONS -> "SpatialStorageWeapons";
            case SHIELDS -> "SpatialStorageShields";
            case STAFFS -> "SpatialStorageStaffs";
        };
    }

    public static void refreshMasteryFlag(ManasSkillInstance instance, LivingEntity entity) {
        boolean mastered = instance.isMastered(entity);
        // Writes and marks the instance dirty only when the value changes, so calling this on
        // every tick does not dirty the instance each time.
        if (instance.getOrCreateTag().getBoolean("trnightmare_storehouse_mastered") != mastered) {
            instance.getOrCreateTag().putBoolean("trnightmare_storehouse_mastered", mastered);
            instance.markDirty();
        }
    }

    private static int slotsFor(ManasSkillInstance instance, GilgameshTier tier) {
        // Uses the flag from the last refreshMasteryFlag call, e.g. BABYLON gets 27 slots, or 36
        // once the flag is true.
        return tier.storehouseSlots(instance.getOrCreateTag().getBoolean("trnightmare_storehouse_mastered"));
    }

    public static boolean isWeaponLike(ItemStack stack, Kind kind) {
        // Fixes the tier to BABYLON, so GOD_OF_MYTH's wider filter never applies through this
        // overload.
        return isWeaponLike(stack, kind, GilgameshTier.BABYLON);
    }

    public static List<ItemStack> sanitizeAndExtractInvalid(SpatialStorageContainer container, GilgameshTier tier, Kind kind) {
        List<ItemStack> invalid = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (!isAllowedStorehouseItem(stack, kind, tier)) {
                // The copy is taken before the slot is cleared; the caller owns the returned
                // stacks and must save the container for the removal to persist.
                invalid.add(stack.copy());
                container.setItem(i, ItemStack.EMPTY);
            }
        }
        return invalid;
    }

    private static boolean isAllowedStorehouseItem(ItemStack stack, Kind kind, GilgameshTier tier) {
        if (stack.isEmpty()) {
            return false;
        }
        // The item that opens the storehouse is rejected, whatever its type.
        if (stack.getItem() == NightmareTools.GILGAMESH_EA.get()) {
            return false;
        }
        return isWeaponLike(stack, kind, tier);
    }

    public static boolean isWeaponLike(ItemStack stack, Kind kind, GilgameshTier tier) {
        if (stack.isEmpty()) {
            return false;
        }
        // At GOD_OF_MYTH any of the four item types fits any kind.
        if (tier == GilgameshTier.GOD_OF_MYTH) {
            return stack.getItem() instanceof SwordItem
                    || stack.getItem() instanceof TridentItem
                    || stack.getItem() instanceof ShieldItem
                    || stack.getItem() instanceof SimpleSpellCastItem;
        }
        return switch (kind) {
            case WEAPONS -> stack.getItem() instanceof SwordItem || stack.getItem() instanceof TridentItem;
            case SHIELDS -> stack.getItem() instanceof ShieldItem;
            case STAFFS -> stack.getItem() instanceof SimpleSpellCastItem;
        };
    }
}
