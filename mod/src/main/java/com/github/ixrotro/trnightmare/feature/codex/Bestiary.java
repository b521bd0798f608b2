/*
 * Keeps a per-player creature record inside the player's persistent data, under PlayerPersisted
 * and then the bestiary compound. meet and kill update a compound that maps entity type ids to
 * kill counts, plus a list of boss ids. skill adds to a deduplicated list of skill ids. Each of
 * these routes through recorded, which may announce a new entry and then runs claim. claim checks
 * milestones parsed from config strings against count, and marks each one as claimed before
 * granting its item. snapshot copies all of this for the codex screen.
 */
package com.github.ixrotro.trnightmare.feature.codex;

import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.config.mechanic.BestiaryConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Monster record kept on the player: every creature type met, how many were killed, which of those
 * were bosses, and which skills the player has come across. Milestones hand out rewards.
 */
public final class Bestiary {

    private static final String ROOT = "trnightmare_bestiary";
    private static final String SEEN = "Seen";
    private static final String BOSSES = "Bosses";
    private static final String SKILLS = "Skills";
    private static final String CLAIMED = "Claimed";

    private static final TagKey<EntityType<?>> BOSS_TAG =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("trnightmare", "bosses"));

    private Bestiary() {}

    /**
     * Creates any missing parent compound first, so the returned bestiary tag is the stored one
     * and edits to it persist. Sub-tags read from it with getCompound or getList are fresh,
     * detached tags when absent, which is why callers put them back after changing them.
     */
    private static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains("PlayerPersisted")) {
            persistent.put("PlayerPersisted", new CompoundTag());
        }
        CompoundTag data = persistent.getCompound("PlayerPersisted");
        if (!data.contains(ROOT)) {
            data.put(ROOT, new CompoundTag());
        }
        return data.getCompound(ROOT);
    }

    /** Whether the entity counts as a boss, either for reprisal combat or through the bosses tag. */
    public static boolean isBoss(LivingEntity entity) {
        return ReprisalCombat.isBoss(entity) || entity.getType().is(BOSS_TAG);
    }

    /**
     * kill repeats the player and armor stand checks but not isAlive, so a victim that is no
     * longer alive is still counted there.
     */
    public static boolean trackable(LivingEntity entity) {
        return !(entity instanceof Player) && !(entity instanceof ArmorStand)
                && entity.isAlive();
    }

    /**
     * Linear scan comparing string values; used to keep the boss, skill and claimed lists free of
     * duplicates.
     */
    private static boolean contains(ListTag list, String value) {
        for (Tag tag : list) {
            if (tag.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Notes a creature in the bestiary without it having died. */
    public static void meet(ServerPlayer player, LivingEntity entity) {
        if (!BestiaryConfig.get().enabled || !trackable(entity)) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        CompoundTag root = root(player);
        CompoundTag seen = root.getCompound(SEEN);
        String key = id.toString();
        boolean changed = false;
        if (!seen.contains(key)) {
            seen.putInt(key, 0); // count 0 distinguishes met-but-alive from killed
            // Needed the first time, when getCompound handed back a new empty tag that is not yet
            // attached to root.
            root.put(SEEN, seen);
            changed = true;
        }
        // A boss is listed on sight, not only on death, so the bosses category counts met bosses
        // while boss_kills counts slain ones.
        if (isBoss(entity)) {
            ListTag bosses = root.getList(BOSSES, Tag.TAG_STRING);
            if (!contains(bosses, key)) {
                bosses.add(StringTag.valueOf(key));
                root.put(BOSSES, bosses);
                changed = true;
            }
        }
        // Passing the type's name requests the action-bar announcement; repeat sightings of
        // already known creatures stay silent and skip the claim sweep.
        if (changed) {
            recorded(player, Component.translatable(entity.getType().getDescriptionId()));
        }
    }

    /** Records the slaying of a creature for the given player. */
    public static void kill(ServerPlayer player, LivingEntity victim) {
        if (!BestiaryConfig.get().enabled || victim instanceof Player
                || victim instanceof ArmorStand) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        CompoundTag root = root(player);
        CompoundTag seen = root.getCompound(SEEN);
        String key = id.toString();
        // getInt yields 0 for a missing key, so a creature never met goes straight to 1 on its
        // first kill.
        seen.putInt(key, seen.getInt(key) + 1);
        root.put(SEEN, seen);
        if (isBoss(victim)) {
            ListTag bosses = root.getList(BOSSES, Tag.TAG_STRING);
            if (!contains(bosses, key)) {
                bosses.add(StringTag.valueOf(key));
                root.put(BOSSES, bosses);
            }
        }
        // A null name means kills are never announced, but every kill still triggers a milestone
        // sweep.
        recorded(player, null);
    }

    /** Notes a skill the player has come across. */
    public static void skill(ServerPlayer player, ResourceLocation skillId) {
        if (!BestiaryConfig.get().enabled || skillId == null) {
            return;
        }
        CompoundTag root = root(player);
        ListTag skills = root.getList(SKILLS, Tag.TAG_STRING);
        if (contains(skills, skillId.toString())) {
            return;
        }
        skills.add(StringTag.valueOf(skillId.toString()));
        root.put(SKILLS, skills);
        recorded(player, null);
    }

    /** A creature noted: announce it when newly catalogued (and a codex is at hand), then try milestone claims. */
    private static void recorded(ServerPlayer player, Component name) {
        // Both conditions are required: only meet passes a name, and the message appears only
        // while a codex is somewhere in the inventory.
        if (name != null && MonsterCodex.holdsCodex(player)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.codex.bestiary.recorded_entry", name), true);
        }
        claim(player);
    }

    /** Count for a milestone category. */
    public static int count(Player player, String category) {
        CompoundTag root = root(player);
        return switch (category) {
            // Counts every recorded type, including met-but-alive entries stored with 0.
            case "mobs" -> root.getCompound(SEEN).getAllKeys().size();
            case "kills" -> {
                int total = 0;
                CompoundTag seen = root.getCompound(SEEN);
                for (String key : seen.getAllKeys()) {
                    total += seen.getInt(key);
                }
                yield total;
            }
            case "bosses" -> root.getList(BOSSES, Tag.TAG_STRING).size();
            // Counts listed bosses whose kill count is above zero; with bosses [a, b] and kills
            // a=2, b=0, bosses gives 2 and boss_kills gives 1.
            case "boss_kills" -> {
                int total = 0;
                CompoundTag seen = root.getCompound(SEEN);
                for (Tag tag : root.getList(BOSSES, Tag.TAG_STRING)) {
                    if (seen.getInt(tag.getAsString()) > 0) {
                        total++;
                    }
                }
                yield total;
            }
            case "skills" -> root.getList(SKILLS, Tag.TAG_STRING).size();
            // An unknown category yields 0, so a milestone naming it can only be reached with a
            // threshold of 0 or less.
            default -> 0;
        };
    }

    /** A parsed milestone rule. */
    public record Milestone(String category, int threshold, ResourceLocation item, int amount) {
        /**
         * The claim identity is just category and threshold. Two rules sharing both share one key,
         * so only the first is granted, and editing a rule's item never re-grants it.
         */
        public String key() {
            return category + ":" + threshold;
        }
    }

    /**
     * Each entry is category:threshold:item:amount or category:threshold:namespace:path:amount.
     * For example, "kills:50:diamond:3" has 4 parts and becomes minecraft:diamond ×3. Longer
     * entries take parts[2] and parts[3] as the id and the last part as the amount, so any parts
     * in between are ignored.
     */
    public static List<Milestone> milestones() {
        List<Milestone> out = new ArrayList<>();
        for (String entry : BestiaryConfig.get().milestones) {
            String[] parts = entry.split(":");
            // Entries with fewer than 4 parts, non-numeric numbers or an unparsable id are dropped
            // without notice.
            if (parts.length < 4) {
                continue;
            }
            try {
                int threshold = Integer.parseInt(parts[1].trim());
                int amount = Integer.parseInt(parts[parts.length - 1].trim());
                String item = parts.length == 4 ? "minecraft:" + parts[2].trim() : parts[2].trim() + ":" + parts[3].trim();
                ResourceLocation id = ResourceLocation.tryParse(item);
                if (id != null) {
                    // The amount is clamped to at least 1, so "…:0" or "…:-2" still grants one
                    // item.
                    out.add(new Milestone(parts[0].trim(), threshold, id, Math.max(1, amount)));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /** Hands out every reached, not-yet-claimed milestone reward. */
    public static void claim(ServerPlayer player) {
        CompoundTag root = root(player);
        ListTag claimed = root.getList(CLAIMED, Tag.TAG_STRING);
        boolean changed = false;
        for (Milestone milestone : milestones()) {
            // count is recomputed for each rule, and the claimed list grows during the loop, so a
            // duplicate key later in the same sweep is skipped.
            if (contains(claimed, milestone.key()) || count(player, milestone.category()) < milestone.threshold()) {
                continue;
            }
            Item item =
                    BuiltInRegistries.ITEM.getOptional(milestone.item()).orElse(null);
            // An unknown item forfeits the reward rather than re-trying every sweep.
            claimed.add(StringTag.valueOf(milestone.key()));
            changed = true;
            if (item == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item, milestone.amount());
            ItemHandlerHelper.giveItemToPlayer(player, stack);
            player.sendSystemMessage(Component.translatable("trnightmare.codex.bestiary.milestone",
                    Component.translatable("trnightmare.codex.bestiary.category." + milestone.category()),
                    milestone.threshold(), milestone.amount(), stack.getHoverName()).withStyle(ChatFormatting.GOLD));
        }
        // Written back only on change, since getList may have returned a detached empty list.
        if (changed) {
            root.put(CLAIMED, claimed);
        }
    }

    /** Snapshot shipped to the codex screen: the recorded data plus the parsed milestone rules. */
    public static CompoundTag snapshot(Player player) {
        // Copies each sub-tag so the payload shares no tags with the player's live data; absent
        // entries appear as empty tags.
        CompoundTag root = root(player);
        CompoundTag out = new CompoundTag();
        out.put(SEEN, root.getCompound(SEEN).copy());
        out.put(BOSSES, root.getList(BOSSES, Tag.TAG_STRING).copy());
        out.put(SKILLS, root.getList(SKILLS, Tag.TAG_STRING).copy());
        out.put(CLAIMED, root.getList(CLAIMED, Tag.TAG_STRING).copy());
        // The parsed rules travel with the data so the screen can show thresholds and rewards
        // without reading the config itself.
        ListTag milestones = new ListTag();
        for (Milestone milestone : milestones()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Category", milestone.category());
            entry.putInt("Threshold", milestone.threshold());
            entry.putString("Item", milestone.item().toString());
            entry.putInt("Amount", milestone.amount());
            milestones.add(entry);
        }
        out.put("Milestones", milestones);
        return out;
    }
}
