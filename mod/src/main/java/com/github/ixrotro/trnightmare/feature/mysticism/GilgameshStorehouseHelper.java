/*
 * Keeps a Gilgemesh skill's item storehouse as one or more pages, each a SpatialStorageContainer
 * kept as an NBT list in the skill instance's tag. The tier decides which page kinds exist, the
 * stored page index picks the one being browsed, and a stored mastery flag sets the slot count for
 * every page. Callers load a page, change it, then pass the same tier and kind to save so the
 * contents go back under the same key. Item rules decide what each page may hold, and sanitizing
 * strips stacks that break them.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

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
 * Widens the base storehouse ({@link io.github.manasmods.tensura.menu.container.SpatialStorageContainer},
 * NBT key {@code SpatialStorage}) using additional NBT keys in the same skill-tag compound.
 */
public final class GilgameshStorehouseHelper {

    /**
     * Page kinds; kindsFor fixes which of them a tier has and in what order, and that order is
     * what the stored page index counts into.
     */
    public enum Kind {
        WEAPONS,
        SHIELDS,
        STAFFS
    }

    private GilgameshStorehouseHelper() {
    }

    /** NBT key for the index of the active storehouse page. */
    private static final String ACTIVE_KIND_KEY = "trnightmare_storehouse_kind";

    /** NBT key storing whether the extra storehouse slots from Ability Mastery are unlocked. */
    private static final String MASTERED_KEY = "trnightmare_storehouse_mastered";

    /**
     * A missing key reads as 0, so the first page of the tier is the default. The index is shared
     * by all tiers, so after a tier change an out-of-range value falls back to kinds[0]. For
     * example, index 2 saved on God of Myth gives WEAPONS on Lord of Treasures.
     */
    public static Kind activeKind(ManasSkillInstance instance, GilgameshTier tier) {
        if (tier == GilgameshTier.BABYLON) return Kind.WEAPONS;
        int idx = instance.getOrCreateTag().getInt(ACTIVE_KIND_KEY);
        Kind[] kinds = kindsFor(tier);
        return (idx >= 0 && idx < kinds.length) ? kinds[idx] : kinds[0];
    }

    /**
     * Advances the stored index with wrap-around and marks the instance dirty so the change
     * persists. For example, God of Myth at index 2 gives (2+1)%3 = 0, which is WEAPONS. A
     * single-page tier returns its one kind and writes nothing.
     */
    public static Kind cycleKind(ManasSkillInstance instance, GilgameshTier tier) {
        Kind[] kinds = kindsFor(tier);
        if (kinds.length <= 1) return kinds[0];
        int idx = instance.getOrCreateTag().getInt(ACTIVE_KIND_KEY);
        idx = (idx + 1) % kinds.length;
        instance.getOrCreateTag().putInt(ACTIVE_KIND_KEY, idx);
        instance.markDirty();
        return kinds[idx];
    }

    /**
     * King of Uruk has no WEAPONS page, so weaponStore maps that tier to the staff page.
     */
    public static Kind[] kindsFor(GilgameshTier tier) {
        return switch (tier) {
            case BABYLON -> new Kind[]{Kind.WEAPONS};
            case LORD_OF_TREASURES -> new Kind[]{Kind.WEAPONS, Kind.SHIELDS};
            case KING_OF_URUK -> new Kind[]{Kind.STAFFS, Kind.SHIELDS};
            case GOD_OF_MYTH -> new Kind[]{Kind.WEAPONS, Kind.SHIELDS, Kind.STAFFS};
        };
    }

    /** Opens the store "currently" browsed (weapons for single-page tiers). */
    public static SpatialStorageContainer load(
            ManasSkillInstance instance,
            HolderLookup.Provider registries,
            GilgameshTier tier
    ) {
        // Babylon always resolves to WEAPONS here, whatever index is stored.
        return load(instance, registries, tier, activeKind(instance, tier));
    }

    public static SpatialStorageContainer load(
            ManasSkillInstance instance,
            HolderLookup.Provider registries,
            GilgameshTier tier,
            Kind kind
    ) {
        // The slot count comes from the stored mastery flag, so refreshMasteryFlag must run first
        // for mastery slots to show. For example, mastered Babylon gets 27+9 = 36 slots.
        int slots = slotsFor(instance, tier);
        SpatialStorageContainer c = new SpatialStorageContainer(slots, tier.storehouseStackSize);
        // A page that was never saved has no list under its key, so it reads as an empty list and
        // the container opens empty.
        c.fromTag(instance.getOrCreateTag().getList(nbtKey(tier, kind), Tag.TAG_COMPOUND), registries);
        return c;
    }

    public static void save(
            ManasSkillInstance instance,
            SpatialStorageContainer c,
            HolderLookup.Provider registries,
            GilgameshTier tier,
            Kind kind
    ) {
        // Replaces the whole list under the key with the container's current contents, so saving
        // with a different tier or kind writes to another page's key.
        instance.getOrCreateTag().put(nbtKey(tier, kind), c.createTag(registries));
        instance.markDirty();
    }

    /**
     * Weapon store. On the King of Uruk, the staff treasury stands in for it.
     */
    public static SpatialStorageContainer weaponStore(
            ManasSkillInstance instance,
            HolderLookup.Provider registries,
            GilgameshTier tier
    ) {
        // King of Uruk has no weapons page in kindsFor, so its staff page is used wherever a
        // weapon store is asked for.
        if (tier == GilgameshTier.KING_OF_URUK) {
            return staffStore(instance, registries, tier);
        }
        return load(instance, registries, tier, Kind.WEAPONS);
    }

    /** Shield treasury; Babylon falls back to the weapon store. */
    public static SpatialStorageContainer shieldStore(
            ManasSkillInstance instance,
            HolderLookup.Provider registries,
            GilgameshTier tier
    ) {
        // Babylon's only page is WEAPONS, which resolves to the base SpatialStorage key.
        if (tier == GilgameshTier.BABYLON) {
            return weaponStore(instance, registries, tier);
        }
        return load(instance, registries, tier, Kind.SHIELDS);
    }

    /** Staff treasury. */
    public static SpatialStorageContainer staffStore(
            ManasSkillInstance instance,
            HolderLookup.Provider registries,
            GilgameshTier tier
    ) {
        return load(instance, registries, tier, Kind.STAFFS);
    }

    /**
     * Counts occupied slots, not items; because every tier's stack size is 1, the two are equal.
     */
    public static int countFilled(SpatialStorageContainer storehouse) {
        int filled = 0;
        for (int i = 0; i < storehouse.getContainerSize(); i++) {
            if (!storehouse.getItem(i).isEmpty()) filled++;
        }
        return filled;
    }

    /** Total filled slots across **all** storehouse pages. */
    public static int filledTreasurySlots(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        // Each page is read again from NBT, so edits in a container that has not been saved are
        // not counted. God of Myth loads three pages, Babylon loads one.
        int filled = 0;
        for (Kind kind : kindsFor(tier)) {
            filled += countFilled(load(instance, registries, tier, kind));
        }
        return filled;
    }

    /**
     * Max gateway treasure count: **exactly** {@link GilgameshTier#maxGateCount}, regardless of how
     * many items are in the storehouse.
     */
    public static int maxGateFromStorehouse(SpatialStorageContainer weapons, GilgameshTier tier) {
        return tier.maxGateCount;
    }

    public static int maxGateFromStorehouse(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        return tier.maxGateCount;
    }

    /**
     * Minimum gateway treasures at initial deployment: {@link GilgameshTier#minGateCount} if at least
     * one item is stored in the weapon treasury; otherwise {@code 1} (see {@link #maxGateFromStorehouse}).
     */
    public static int minGateFromStorehouse(ManasSkillInstance instance, HolderLookup.Provider registries, GilgameshTier tier) {
        // On King of Uruk this tests the staff page, because that is what weaponStore returns for
        // that tier.
        return countFilled(weaponStore(instance, registries, tier)) > 0 ? tier.minGateCount : 1;
    }

    /** Max = {@link GilgameshTier#maxGateCount}; {@code filled} is unused. */
    private static int gateCapFromFilled(int filled, GilgameshTier tier) {
        return tier.maxGateCount;
    }

    /**
     * Only Babylon's weapon page shares the base storehouse key; every other tier and kind uses
     * its own key, so the Babylon page and the Weapons page of higher tiers are separate lists.
     */
    private static String nbtKey(GilgameshTier tier, Kind kind) {
        if (tier == GilgameshTier.BABYLON && kind == Kind.WEAPONS) {
            return "SpatialStorage";
        }
        return switch (kind) {
            case WEAPONS -> "SpatialStorageWeapons";
            case SHIELDS -> "SpatialStorageShields";
            case STAFFS -> "SpatialStorageStaffs";
        };
    }

    /** Checks Ability Mastery and updates {@link #MASTERED_KEY} (extra storehouse slots). */
    public static void refreshMasteryFlag(ManasSkillInstance instance, LivingEntity user) {
        // Writes and marks dirty only when the flag changes, so calling this repeatedly does not
        // cause needless saves.
        boolean mastered = instance.isMastered(user);
        if (instance.getOrCreateTag().getBoolean(MASTERED_KEY) != mastered) {
            instance.getOrCreateTag().putBoolean(MASTERED_KEY, mastered);
            instance.markDirty();
        }
    }

    private static int slotsFor(ManasSkillInstance instance, GilgameshTier tier) {
        return tier.storehouseSlots(instance.getOrCreateTag().getBoolean(MASTERED_KEY));
    }

    /** Evaluates with the Babylon tier rules. */
    public static boolean isWeaponLike(ItemStack stack, Kind kind) {
        // Babylon takes the per-kind branch, so the result depends only on the kind passed in.
        return isWeaponLike(stack, kind, GilgameshTier.BABYLON);
    }

    /**
     * Removes invalid items from a treasury page and returns copies of them.
     */
    public static List<ItemStack> sanitizeAndExtractInvalid(SpatialStorageContainer c, GilgameshTier tier, Kind kind) {
        // Each bad stack is copied before its slot is cleared, so the caller gets the items back.
        // The container must then be saved for the removal to persist.
        List<ItemStack> invalid = new ArrayList<>();
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack stack = c.getItem(i);
            if (!stack.isEmpty() && !isAllowedStorehouseItem(stack, kind, tier)) {
                invalid.add(stack.copy());
                c.setItem(i, ItemStack.EMPTY);
            }
        }
        return invalid;
    }

    private static boolean isAllowedStorehouseItem(ItemStack stack, Kind kind, GilgameshTier tier) {
        if (stack.isEmpty()) return false;
        // The storehouse's own item is refused on every page, even where its type would otherwise
        // pass.
        if (stack.getItem() == NightmareTools.GILGAMESH_EA.get()) return false;
        return isWeaponLike(stack, kind, tier);
    }

    public static boolean isWeaponLike(ItemStack stack, Kind kind, GilgameshTier tier) {
        if (stack.isEmpty()) return false;
        // God of Myth ignores the page kind, so swords, tridents, shields and spell-cast items fit
        // on any of its pages.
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
