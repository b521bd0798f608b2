/*
 * Prices and collects the cost of a cast. need() gives the held-material demand for the four
 * methods that have one. mp() scales a base magicule cost by the racial discount, mastery and the
 * inscription circle, and missing() prices absent material units through that same scaling.
 * payWith checks that the combined total is affordable before taking any items, then removes the
 * material it found and deducts magicules; quote computes the same total without changing
 * anything. A player with the instabuild ability (creative mode) pays nothing and counts as
 * holding all material.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.ability.skill.unique.AlchemistSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Equivalent-exchange cost resolution: methods demand a held material;
 * a shortfall is surcharged with extra MP.
 */
public final class EquivalentExchange {
    public static final Predicate<ItemStack> IRON =
            s -> s.is(Tags.Items.INGOTS_IRON);

    /**
     * Matches anything in the cobblestone, stone-crafting or stone tags, plus plain dirt and
     * cobbled deepslate.
     */
    public static final Predicate<ItemStack> STONE =
            s -> s.is(Tags.Items.COBBLESTONES)
                    || s.is(ItemTags.STONE_CRAFTING_MATERIALS)
                    || s.is(Tags.Items.STONES)
                    || s.is(Items.DIRT)
                    || s.is(Items.COBBLED_DEEPSLATE);

    private EquivalentExchange() {
    }

    /** Racial progression flag of the Alchemist tree. */
    public static double flag(Player player, String key) {
        // Reads the key from the Alchemist tree via AlchemistSkill.TREE, so every flag lookup here
        // shares that tree.
        return RacialProgressionService.flag(player, AlchemistSkill.TREE, key);
    }

    /** A method's material demand. */
    public record Need(Predicate<ItemStack> material, String key, int units) {
    }

    /** The method's material demand, or null if it needs none. */
    @Nullable
    public static Need need(AlchemyMethod method) {
        AlchemistConfig cfg = AlchemistConfig.get();
        return switch (method) {
            // Negative config values are clamped to 0, which means no iron is demanded.
            case ARM_BLADE -> new Need(IRON, "iron", Math.max(0, cfg.armBladeIron));
            case AUTOMAIL_SPEAR -> new Need(IRON, "iron", Math.max(0, cfg.spearIron));
            case IRON_FIST -> new Need(IRON, "iron", Math.max(0, cfg.ironFistIron));
            // Bridges always demand at least 3 stone: a bridgeLength of 1 asks for 3, a
            // bridgeLength of 10 asks for 10.
            case BRIDGE -> new Need(STONE, "stone", Math.max(3, cfg.bridgeLength));
            default -> null;
        };
    }

    /** MP cost after mp_discount, the mastered multiplier and the circle's multiplier. */
    public static double mp(Player player, ManasSkillInstance skill, double base) {
        // The discount is clamped to the range 0 to 0.8, so the racial flag alone can never cut a
        // cost below 20%.
        double discount = Math.max(0.0, Math.min(0.8, flag(player, "mp_discount")));
        double mastered = skill.isMastered(player)
                ? Math.max(0.0, AlchemistConfig.get().masteredCostMultiplier) : 1.0;
        // Only a ServerPlayer gets the circle multiplier; any other Player is priced with 1.0.
        double circle = player instanceof ServerPlayer sp
                ? AlchemistInscription.costMultiplier(sp) : 1.0;
        // Example: base 100, discount 0.25, mastered multiplier 0.5, circle 1.0 gives 100 × 0.75 ×
        // 0.5 × 1.0 = 37.5. The outer max keeps the result from going below zero.
        return Math.max(0.0, base * (1.0 - discount) * mastered * circle);
    }

    /** The missing-material surcharge for {@code units} absent units. */
    public static double missing(Player player, ManasSkillInstance skill, int units) {
        AlchemistConfig cfg = AlchemistConfig.get();
        // Each absent unit costs missingMaterialMagicules times a rate floored at 1. For example,
        // 3 units at 10 with rate 1.5 gives a base of 45, which is then scaled by mp(). Negative
        // unit counts are priced as 0.
        return mp(player, skill, Math.max(0, units) * cfg.missingMaterialMagicules
                * Math.max(1.0, cfg.missingMaterialRate));
    }

    public static boolean free(Player player) {
        return player.getAbilities().instabuild;
    }

    public static double magicules(Player player) {
        return TensuraStorages.getExistenceFrom(player).getMagicule();
    }

    /** Checks affordability and tells the player what is missing if not. */
    public static boolean afford(ServerPlayer player, double mp) {
        if (free(player) || magicules(player) >= mp) return true;
        player.displayClientMessage(Component.translatable(
                "trnightmare.alchemist.no_mp", Math.round(mp))
                .withStyle(ChatFormatting.RED), true);
        // Runs only on failure, after the red action-bar message; it passes 1 and the cost to
        // AlchemistCasting.ledger.
        AlchemistCasting.ledger(player, 1, mp);
        return false;
    }

    public static void spend(Player player, double mp) {
        // Skips creative players and non-positive costs. The balance is floored at zero, and
        // markDirty flags the storage as changed.
        if (free(player) || mp <= 0) return;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(Math.max(0.0, existence.getMagicule() - mp));
        existence.markDirty();
    }

    public static boolean pay(ServerPlayer player, double mp) {
        if (!afford(player, mp)) return false;
        spend(player, mp);
        return true;
    }

    public static int count(Player player, Predicate<ItemStack> material) {
        int total = 0;
        // Counts the main inventory plus the offhand; armour slots are never searched.
        for (ItemStack s : stacks(player)) if (!s.isEmpty() && material.test(s)) total += s.getCount();
        return total;
    }

    public static void take(Player player, Predicate<ItemStack> material, int units) {
        if (free(player)) return;
        int left = units;
        // Shrinks matching stacks in order, main inventory first and then offhand, until enough
        // units are removed. If fewer are held, everything found is taken and the rest is silently
        // ignored.
        for (ItemStack s : stacks(player)) {
            if (left <= 0) break;
            if (s.isEmpty() || !material.test(s)) continue;
            int take = Math.min(left, s.getCount());
            s.shrink(take);
            left -= take;
        }
        player.getInventory().setChanged();
    }

    private static List<ItemStack> stacks(Player player) {
        // The list is new, but it holds the inventory's own ItemStack objects, so take's shrink()
        // changes the real inventory.
        List<ItemStack> out = new ArrayList<>(player.getInventory().items);
        out.addAll(player.getInventory().offhand);
        return out;
    }

    /**
     * Pays MP plus whatever material is found (up to {@code units}); the
     * shortfall is surcharged at the missing-material rate.
     */
    public static boolean payWith(ServerPlayer player, ManasSkillInstance skill,
                                  double baseMp, Predicate<ItemStack> material, int units) {
        // Example: 4 iron needed and 1 held gives have = 1, so 3 units are surcharged. Creative
        // players count as holding all 4.
        int have = free(player) ? units : Math.min(units, count(player, material));
        double total = mp(player, skill, baseMp) + missing(player, skill, units - have);
        // Affordability is checked before any item is removed, so a failed payment consumes
        // nothing.
        if (!afford(player, total)) return false;
        take(player, material, have);
        spend(player, total);
        // Recomputes the surcharge alone and passes it to AlchemistCasting.ledger with 2, and only
        // when some material was missing.
        if (have < units) AlchemistCasting.ledger(player, 2, missing(player, skill, units - have));
        return true;
    }

    /** The full surcharged cost. */
    public static double quote(Player player, ManasSkillInstance skill, double baseMp,
                               Predicate<ItemStack> material, int units) {
        // Uses the same formula as payWith, so a quoted price matches what payWith charges in the
        // same state; the two must be changed together.
        int have = free(player) ? units : Math.min(units, count(player, material));
        return mp(player, skill, baseMp) + missing(player, skill, units - have);
    }
}
