package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

/**
 * Fuel for Flame Alchemist's methods. Each cast burns a number of fuel items,
 * and the fuel's tier sets the multiplier.
 *
 * <p><b>Tiers</b> (the {@code fuelTiers} config, checked from top to bottom):
 * each line is {@code match=multiplier,displayName,hexColor} where the match
 * is an item id or an item tag ({@code #namespace:path}). Items not in any
 * tier may fall back to a burn-time formula when that is enabled.</p>
 *
 * <p>A short supply still casts: the multiplier is scaled by how much of the
 * needed amount was found.</p>
 */
public final class FlameFuel {

    /** How the fuel for a cast is picked. */
    public enum Mode {
        BEST("best"),
        CHEAPEST("cheapest"),
        SELECTED("selected"),
        NONE("none");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public String langKey() {
            return "trnightmare.flame_alchemist.fuel." + id;
        }

        /**
         * An out-of-range ordinal falls back to BEST rather than null, so a stale or corrupted
         * stored value still picks a working mode.
         */
        public static Mode byOrdinal(int ordinal) {
            Mode[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : BEST;
        }

        /**
         * Exact, case-sensitive match on the lowercase id; unknown ids give null.
         */
        @Nullable
        public static Mode byId(String id) {
            for (Mode mode : values()) {
                if (mode.id.equals(id)) {
                    return mode;
                }
            }
            return null;
        }
    }

    /** One fuel tier: what matches, its power, its name and its tint. */
    public record Tier(Predicate<ItemStack> match, double multiplier, String name, int tint) {
    }

    /** A stack chosen as fuel: its inventory slot and its tier. */
    public record Choice(int slot, ItemStack stack, Tier tier) {
    }

    /** The result of one casting burn.
     * @param used how many fuel items the cast burned (or would have burned
     *             when saved). */
    public record Burn(double multiplier, Component name, int tint, int used, boolean saved) {
        /** Air costs nothing and has the flat 1.0 multiplier. */
        public static final Burn AIR = new Burn(1.0,
                Component.translatable("trnightmare.flame_alchemist.fuel.air"), 0, 0, false);
    }

    private FlameFuel() {
    }

    /** Parse cache keyed by the config list instance. */
    private static final class Cache {
        /**
         * Compared by reference, not equals: swapping in a new list reparses, but edits made
         * inside the same list instance are not seen.
         */
        private static List<String> source;
        private static List<Tier> tiers = List.of();
    }

    /**
     * The configured tiers, parsed in order (top = checked first). Malformed
     * lines are skipped.
     */
    public static synchronized List<Tier> tiers() {
        List<String> raw = FlameAlchemistConfig.get().fuelTiers;
        if (raw != Cache.source) {
            Cache.source = raw;
            Cache.tiers = parse(raw);
        }
        return Cache.tiers;
    }

    private static List<Tier> parse(@Nullable List<String> raw) {
        List<Tier> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        for (String line : raw) {
            if (line == null) {
                continue;
            }
            // A line with no '=', or one starting with it (empty key), is skipped.
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            // rest[0] always exists; "coal=" yields an empty string, which fails to parse and
            // skips the line.
            String[] rest = line.substring(eq + 1).split(",");
            double mult;
            try {
                mult = Double.parseDouble(rest[0].trim());
            } catch (NumberFormatException ex) {
                continue;
            }
            String name = rest.length > 1 ? rest[1].trim() : "";
            int tint = 0;
            if (rest.length > 2) {
                String hex = rest[2].trim().replace("#", "");
                try {
                    // Only the low 24 bits are kept, so "#80FF8800" gives 0xFF8800. Bad or
                    // over-long hex leaves the tint at 0 without dropping the tier.
                    tint = Integer.parseUnsignedInt(hex, 16) & 0xFFFFFF;
                } catch (NumberFormatException ignored) {
                    tint = 0;
                }
            }

            Predicate<ItemStack> match;
            if (key.startsWith("#")) {
                // Tag ids are lower-cased before parsing. An unknown tag is not rejected here; it
                // simply never matches.
                ResourceLocation id = ResourceLocation.tryParse(key.substring(1).toLowerCase(Locale.ROOT));
                if (id == null) {
                    continue;
                }
                TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM, id);
                match = stack -> stack.is(tag);
            } else {
                ResourceLocation id = ResourceLocation.tryParse(key.toLowerCase(Locale.ROOT));
                // Item ids not in the registry are skipped, so a typo drops the whole line.
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                    continue;
                }
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item == Items.AIR) {
                    continue; // never match air
                }
                match = stack -> stack.is(item);
            }
            // Negative multipliers clamp to 0.
            out.add(new Tier(match, Math.max(0.0, mult), name, tint));
        }
        // Immutable, so the cached list can be handed to every caller.
        return List.copyOf(out);
    }

    /**
     * The tier of one stack: configured tiers first, then the burn-time
     * fallback (when enabled and {@code fallback} asks for it), else none.
     */
    @Nullable
    public static Tier tierOf(ItemStack stack, boolean fallback) {
        if (stack.isEmpty()) {
            return null;
        }
        // The first matching tier wins, so config order decides overlaps between an item line and
        // a tag line.
        for (Tier tier : tiers()) {
            if (tier.match().test(stack)) {
                return tier;
            }
        }
        FlameAlchemistConfig cfg = FlameAlchemistConfig.get();
        if (fallback && cfg.fuelBurnTimeFallback && !stack.isDamageableItem() && !stack.isEnchanted()) {
            // Damageable or enchanted items never burn through the fallback.
            int burn = stack.getBurnTime(RecipeType.SMELTING);
            if (burn <= 0) {
                return null;
            }
            // Coal burns 1600 ticks; with divisor 800 that gives 1 + 1600/800 = 3.0, then the cap
            // applies. Divisor and cap below 1 are treated as 1.
            double mult = Math.min(Math.max(1.0, cfg.fuelBurnTimeCap),
                    1.0 + (burn / Math.max(1.0, cfg.fuelBurnTimeDivisor)));
            // The fallback tier matches only this exact item.
            return new Tier(other -> other.is(stack.getItem()), mult, "", 0);
        }
        return null;
    }

    /** Main inventory slots first, then the offhand as the last index. */
    private static ItemStack slot(Inventory inv, int slot) {
        // Combined index: 0..items.size()-1 is the main inventory and items.size() is the offhand.
        // Armor is never read.
        return slot < inv.items.size() ? inv.items.get(slot) : inv.offhand.get(0);
    }

    /** Main inventory + offhand. */
    private static int slots(Inventory inv) {
        return inv.items.size() + 1;
    }

    /**
     * Picks the fuel stack for the player under the given mode; {@code null}
     * means no fuel is used.
     */
    @Nullable
    public static Choice choose(Player player, Mode mode) {
        Inventory inv = player.getInventory();
        if (mode == Mode.NONE) {
            return null;
        }
        if (mode == Mode.SELECTED) {
            // The main-hand stack; the offhand is not considered.
            ItemStack held = player.getMainHandItem();
            Tier tier = FlameFuel.tierOf(held, true);
            // inv.selected is the hotbar index, which is also its index in inv.items, so take()
            // can find it.
            return tier == null ? null : new Choice(inv.selected, held, tier);
        }
        // Only the automatic modes use this switch. SELECTED always asks for the fallback, which
        // is still gated by fuelBurnTimeFallback.
        boolean fallback = FlameAlchemistConfig.get().fuelBurnTimeInAuto;
        Choice best = null;
        for (int i = 0; i < slots(inv); i++) {
            ItemStack stack = slot(inv, i);
            Tier tier = FlameFuel.tierOf(stack, fallback);
            if (tier == null) {
                continue;
            }
            // Strict comparison. CHEAPEST can pick a 0-multiplier tier.
            if (best == null
                    || (mode == Mode.BEST ? tier.multiplier() > best.tier.multiplier()
                    : tier.multiplier() < best.tier.multiplier())) {
                best = new Choice(i, stack, tier);
            }
        }
        // Ties keep the lowest slot.
        return best;
    }

    /** The fuel name: the tier's configured name, or the item's hover name. */
    public static Component name(Choice choice) {
        return choice.tier.name().isEmpty()
                ? choice.stack.getHoverName()
                : Component.literal(choice.tier.name());
    }

    /** The chosen fuel's multiplier plus a non-negative bonus. */
    public static double total(Choice choice, double bonus) {
        // A negative bonus is ignored, never lowering the tier.
        return choice.tier.multiplier() + Math.max(0.0, bonus);
    }

    /**
     * Burns up to {@code count} items of the chosen fuel for one casting.
     *
     * <p>A short supply scales the multiplier by how much was found. A
     * successful {@code saveChance} roll spares the fuel; instabuild players
     * never spend.</p>
     *
     * @param bonus    added to the tier's multiplier
     */
    public static Burn burn(Player player, Mode mode, int count, double saveChance, double bonus) {
        Choice lead = choose(player, mode);
        // count <= 0 also guards the division below.
        if (lead == null || count <= 0) {
            return Burn.AIR;
        }
        Component name = name(lead);
        Item item = lead.stack.getItem();
        Inventory inv = player.getInventory();
        int have = 0;
        // Counts every stack of the same item, whichever tier it would match.
        for (int i = 0; i < slots(inv); i++) {
            ItemStack stack = slot(inv, i);
            if (!stack.isEmpty() && stack.is(item)) {
                have += stack.getCount();
            }
        }
        // Example: count 9, have 4 gives used 4.
        int used = Math.min(count, Math.max(1, have)); // drained items
        double full = total(lead, bonus);
        // The short-supply share pulls the multiplier toward 1.0. Full 3.0, used 3 of 9 gives 1 +
        // 2 × 3/9 ≈ 1.67.
        double mult = 1.0 + (full - 1.0) * Math.min(1.0, (double) used / count);
        // nextDouble is below 1, so a saveChance of 1 or more always saves.
        boolean saved = saveChance > 0.0 && player.getRandom().nextDouble() < Math.min(1.0, saveChance);
        // A saved or instabuild cast removes nothing, yet Burn still reports used.
        if (!saved && !player.getAbilities().instabuild) {
            take(player, lead, item, used);
        }
        return new Burn(mult, name, lead.tier.tint(), used, saved);
    }

    /**
     * Removes up to {@code units} of {@code item}, the chosen slot first and
     * then the other slots in order. A slot emptied by taking a single item
     * gets its crafting remainder in place; other remainders go into the
     * inventory or are dropped.
     */
    private static void take(Player player, Choice lead, Item item, int units) {
        Inventory inv = player.getInventory();
        int left = units;
        // The chosen slot first, then the rest.
        List<Integer> order = new ArrayList<>();
        order.add(lead.slot);
        for (int i = 0; i < slots(inv); i++) {
            if (i != lead.slot) {
                order.add(i);
            }
        }
        int buckets = 0; // remainders still to hand out
        for (int i : order) {
            if (left <= 0) {
                break;
            }
            ItemStack stack = slot(inv, i);
            if (stack.isEmpty() || !stack.is(item)) {
                continue;
            }
            int take = Math.min(left, stack.getCount());
            // Read before shrinking, because an emptied stack no longer reports its item's
            // remainder.
            ItemStack remainder = stack.getCraftingRemainingItem();
            stack.shrink(take);
            left -= take;
            if (!remainder.isEmpty()) {
                // A slot holding exactly one item (such as a bucket) gets the remainder in place.
                // Any other remainders are handed out afterwards.
                if (stack.isEmpty() && take == 1) {
                    setSlot(inv, i, remainder.copy());
                } else {
                    buckets += take;
                }
            }
        }
        if (buckets > 0) {
            // Taken from a fresh stack because the drained stacks may now be empty.
            ItemStack remainder = new ItemStack(item).getCraftingRemainingItem();
            for (int i = 0; i < buckets && !remainder.isEmpty(); i++) {
                ItemStack give = remainder.copy();
                // Whatever does not fit in the inventory is dropped at the player.
                if (!inv.add(give)) {
                    player.drop(give, false);
                }
            }
        }
        inv.setChanged();
    }

    /** Replaces the stack in a combined slot index (main inventory, then offhand). */
    private static void setSlot(Inventory inv, int slot, ItemStack stack) {
        // Same index layout as slot().
        if (slot < inv.items.size()) {
            inv.items.set(slot, stack);
        } else {
            inv.offhand.set(0, stack);
        }
    }
}
