/*
 * Stores which nodes of each racial progression tree a player has bought in the player's
 * persistent NBT, and turns that into rewards and a client view. Client action payloads enter
 * through handle, which either sends a sync or runs purchase. Purchase validates the node,
 * evaluates unlock rules and costs, charges the player, records ownership, grants skills and
 * commands, and ends with a sync. Every sync first calls reapply, which strips the attribute
 * modifiers recorded under the applied key and re-adds them for owned nodes in trees the player
 * currently qualifies for, so attribute rewards follow both ownership and race changes. The same
 * evaluate routine feeds the open and afford flags shown to the client and the purchase check, so
 * what the screen shows matches what buying accepts.
 */
package com.github.ixrotro.trnightmare.race.progression;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;
import com.github.ixrotro.trnightmare.network.play2client.RacialProgressionSyncPayload;
import com.github.ixrotro.trnightmare.network.play2server.RacialProgressionActionPayload;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.StatType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks per-player purchases and applies node rewards; side-effect code for {@link RacialTree} data.
 */
public final class RacialProgressionService {
    /**
     * Compound under the player's "PlayerPersisted" tag that maps each tree id string to a list of
     * owned node id strings.
     */
    private static final String DATA_KEY = "trnightmare_racial_progression";
    /**
     * List of "attributeId|modifierId" strings recording which transient modifiers reapply added,
     * so the next call can remove them even if trees, nodes or the player's race have changed
     * since.
     */
    private static final String APPLIED_KEY = "trnightmare_racial_applied";

    private RacialProgressionService() {
    }

    /**
     * Creates the "PlayerPersisted" compound when it is missing so the returned tag is attached to
     * the player data; CompoundTag.getCompound returns a detached empty tag for an absent key, and
     * writes to that tag would be lost.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) data.put("PlayerPersisted", new CompoundTag());
        return data.getCompound("PlayerPersisted");
    }

    /** Node ids the player owns within one tree. */
    public static Set<String> owned(Player player, RacialTree tree) {
        // A set collapses any repeated ids in the stored list; a tree with no stored list yields
        // an empty set because getList returns an empty list for an absent key.
        Set<String> out = new HashSet<>();
        ListTag list = persisted(player).getCompound(DATA_KEY).getList(tree.id().toString(), Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) out.add(list.getString(i));
        return out;
    }

    /**
     * Appends without checking for duplicates, so callers test ownership first. The list and
     * compound are put back because, for a missing key, getList and getCompound return fresh tags
     * that are not linked to their parent.
     */
    private static void own(Player player, RacialTree tree, String node) {
        CompoundTag root = persisted(player);
        CompoundTag data = root.getCompound(DATA_KEY);
        ListTag list = data.getList(tree.id().toString(), Tag.TAG_STRING);
        list.add(StringTag.valueOf(node));
        data.put(tree.id().toString(), list);
        root.put(DATA_KEY, data);
    }

    /** Whether a player owns a given node in the given tree. */
    public static boolean owns(Player player, ResourceLocation treeId, String nodeId) {
        // Reads storage directly instead of building a set and scans the list linearly; an absent
        // tree gives an empty list and false.
        ListTag list = persisted(player).getCompound(DATA_KEY).getList(treeId.toString(), Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(nodeId)) return true;
        }
        return false;
    }

    /** Whether a tree is available to this player (allowlist by race id/tag or by learned skill id; "*" = all). */
    public static boolean matches(RacialTree tree, Player player) {
        // Either allowlist is enough on its own; a tree whose race list holds "*" is open to
        // everyone, including players with no race.
        return raceMatches(tree.races(), player) || skillMatches(tree.skills(), player);
    }

    /** True when the player knows any of the given skill ids (manasskills). */
    public static boolean skillMatches(List<String> entries, Player player) {
        for (String entry : entries) {
            // Entries that do not parse as a resource location, or that name no registered skill,
            // are skipped rather than failing the whole check.
            ResourceLocation id = ResourceLocation.tryParse(entry);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) return true;
        }
        return false;
    }

    /** True when the entry list matches the player's race — by exact race id or by "#tag". */
    public static boolean raceMatches(List<String> entries, Player player) {
        Optional<ManasRaceInstance> race = RaceAPI.getRaceFrom(player).getRace();
        for (String entry : entries) {
            // "*" is tested before the race lookup, so it matches even a player with no race;
            // every other entry needs a race.
            if (entry.equals("*")) return true;
            if (race.isEmpty()) continue;
            // A "#" prefix names a race tag, so "#ns:path" is checked as tag ns:path on the race
            // registry; an unparseable tag entry is skipped.
            if (entry.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.tryParse(entry.substring(1));
                if (tag != null && race.get().is(TagKey.create(RaceAPI.getRaceRegistryKey(), tag))) return true;
            } else if (race.get().getRaceId().toString().equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /** Trees available to this player, stable order. */
    public static List<RacialTree> treesFor(Player player) {
        List<RacialTree> out = new ArrayList<>();
        for (RacialTree tree : RacialProgressionManager.INSTANCE.all()) {
            if (matches(tree, player)) out.add(tree);
        }
        // Sorts by the tree's order value and breaks ties by id string, so trees with equal order
        // keep a fixed order across syncs.
        out.sort(Comparator.comparingInt(RacialTree::order).thenComparing(t -> t.id().toString()));
        return out;
    }

    /**
     * Dispatches on the action code: 0 sends the full view with open set so the client shows the
     * screen, 1 attempts a purchase, and any other code is ignored with no reply.
     */
    public static void handle(ServerPlayer player, RacialProgressionActionPayload payload) {
        switch (payload.action()) {
            case 0 -> sync(player, true, "", false);
            case 1 -> purchase(player, payload.tree(), payload.node());
            default -> {
            }
        }
    }

    /** Build and send the whole progression view (all trees in one structure). */
    public static void sync(ServerPlayer player, boolean open, String noticeKey, boolean success) {
        // Purchase results and every notice also end in sync, so modifiers for a newly bought node
        // are applied here.
        reapply(player); // refresh attribute modifiers before building the view
        CompoundTag view = new CompoundTag();
        Component race = RaceAPI.getRaceFrom(player).getRace()
                .map(ManasRaceInstance::getDisplayName)
                .orElse(Component.translatable("trnightmare.racial.no_race"));
        // The race name is stored as serialized component JSON so the client can rebuild
        // translatable as well as literal text.
        view.putString("race", Component.Serializer.toJson(race, player.registryAccess()));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        view.putDouble("mp", existence.getMagicule());
        view.putDouble("aura", existence.getAura());
        view.putInt("levels", player.experienceLevel);
        view.putString("notice", noticeKey);
        view.putBoolean("notice_ok", success);

        ListTag trees = new ListTag();
        // Only trees the player currently qualifies for are sent, in treesFor order.
        for (RacialTree tree : treesFor(player)) {
            trees.add(writeTree(player, tree));
        }
        view.put("trees", trees);
        PacketDistributor.sendToPlayer(player, new RacialProgressionSyncPayload(view, open));
    }

    private static CompoundTag writeTree(ServerPlayer player, RacialTree tree) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", tree.id().toString());
        tree.name().write(tag, "name");
        tree.description().write(tag, "desc");
        tag.putString("icon", tree.icon());
        tag.putInt("color", tree.color());

        ListTag branches = new ListTag();
        for (RacialTree.Branch branch : tree.branches()) {
            CompoundTag b = new CompoundTag();
            b.putString("id", branch.id());
            branch.name().write(b, "name");
            b.putInt("color", branch.color());
            branches.add(b);
        }
        tag.put("branches", branches);

        // Ownership is read once per tree and shared by every node's evaluation instead of being
        // reread from NBT for each node.
        Set<String> owned = owned(player, tree);
        ListTag nodes = new ListTag();
        for (RacialTree.Node node : tree.nodes().values()) {
            nodes.add(writeNode(player, tree, node, owned));
        }
        tag.put("nodes", nodes);
        return tag;
    }

    private static CompoundTag writeNode(ServerPlayer player, RacialTree tree, RacialTree.Node node, Set<String> owned) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", node.id());
        tag.putString("branch", node.branch());
        node.name().write(tag, "name");
        node.description().write(tag, "desc");
        tag.putString("icon", node.icon());
        tag.putInt("x", node.x());
        tag.putInt("y", node.y());

        // Each prerequisite carries its own met flag so the client can mark which links are
        // already satisfied.
        ListTag requires = new ListTag();
        for (String req : node.requires()) {
            CompoundTag r = new CompoundTag();
            r.putString("id", req);
            r.putBoolean("met", owned.contains(req));
            requires.add(r);
        }
        tag.put("requires", requires);

        boolean have = owned.contains(node.id());
        // Evaluation also runs for owned nodes; for those open is false, so afford is false as
        // well.
        Evaluation eval = evaluate(player, tree, node, owned);
        tag.putBoolean("owned", have);
        tag.putBoolean("open", eval.open());
        tag.putBoolean("afford", eval.affordable());
        tag.put("costs", eval.costs());
        tag.put("reqs", eval.requirements());

        // Grants describe rewards for display only; nothing is given to the player here.
        ListTag grants = new ListTag();
        for (ResourceLocation id : node.rewards().skills()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            CompoundTag g = new CompoundTag();
            g.putString("kind", "skill");
            g.putString("text", Component.Serializer.toJson(
                    skill != null ? skill.getName() : Component.literal(id.toString()),
                    player.registryAccess()));
            grants.add(g);
        }
        for (RacialTree.AttributeReward reward : node.rewards().attributes()) {
            CompoundTag g = new CompoundTag();
            g.putString("kind", "attribute");
            // Known attributes send their translation key, and unknown ones fall back to the raw
            // id string.
            g.putString("text", attribute(reward.attribute())
                    .map(h -> h.value().getDescriptionId())
                    .orElse(reward.attribute().toString()));
            g.putDouble("amount", reward.amount());
            g.putString("op", reward.operation());
            grants.add(g);
        }
        for (Map.Entry<String, Double> flag : node.rewards().flags().entrySet()) {
            CompoundTag g = new CompoundTag();
            g.putString("kind", "flag");
            // Flag keys become translation keys by replacing colons with dots, so flag "mod:speed"
            // gives "trnightmare.racial.flag.mod.speed".
            g.putString("text", "trnightmare.racial.flag." + flag.getKey().replace(':', '.'));
            g.putDouble("amount", flag.getValue());
            grants.add(g);
        }
        // Commands are not listed one by one; a single "special" entry signals that the node runs
        // commands.
        if (!node.rewards().commands().isEmpty()) {
            CompoundTag g = new CompoundTag();
            g.putString("kind", "special");
            grants.add(g);
        }
        tag.put("grants", grants);
        return tag;
    }

    /**
     * @param open whether the node is not owned and its unlock rules are met (requirements + prerequisites);
     *             exclusivity counts as a requirement, so a conflict shows up in the requirement list
     */
    private record Evaluation(boolean open, boolean affordable, ListTag costs, ListTag requirements) {
    }

    /**
     * The node's cost after the first matching {@code cost_scales} multiplier for this player, which
     * multiplies every spendable cost (MP, aura, levels, items). Unscaled costs come back unchanged.
     */
    public static RacialTree.Cost effectiveCost(Player player, RacialTree.Node node) {
        RacialTree.Cost base = node.cost();
        // Only the first scale whose race list matches applies; later matching scales are ignored,
        // so race multipliers never stack.
        for (RacialTree.CostScale scale : node.costScales()) {
            if (!raceMatches(scale.races(), player)) continue;
            double m = scale.multiplier();
            List<RacialTree.ItemCost> items = new ArrayList<>();
            for (RacialTree.ItemCost item : base.items()) {
                // Subtracting 1e-6 before rounding up keeps floating error from adding one, while
                // real fractions still round up: 3 items at 1.5 gives 4.5, so 5; 2 items at 1.5
                // gives 3.0, perhaps a hair above, which stays 3.
                items.add(new RacialTree.ItemCost(item.id(), item.tag(), (int) Math.ceil(item.count() * m - 1e-6)));
            }
            // MP and aura stay fractional, while levels round up the same way, so 10 levels at
            // 0.25 gives 2.5, so 3.
            return new RacialTree.Cost(base.mp() * m, base.aura() * m,
                    (int) Math.ceil(base.levels() * m - 1e-6), List.copyOf(items));
        }
        return base;
    }

    /** {@link #effectiveCost(Player, RacialTree.Node)} plus Dragon Slayer progression scaling — what buying costs. */
    public static RacialTree.Cost effectiveCost(Player player, RacialTree tree, RacialTree.Node node) {
        // The race scale applies first and the Dragon Slayer multiplier goes on top, so the two
        // multiply: 100 MP with race scale 0.5 and multiplier 2 costs 100.
        RacialTree.Cost base = effectiveCost(player, node);
        double m = DragonSlayerProgression.costMultiplier(player, tree, node);
        // A multiplier within 1e-9 of one returns the race-scaled cost unchanged and skips a
        // second rounding of counts and levels.
        if (Math.abs(m - 1.0) < 1e-9) return base;
        List<RacialTree.ItemCost> items = new ArrayList<>();
        for (RacialTree.ItemCost item : base.items()) {
            items.add(new RacialTree.ItemCost(item.id(), item.tag(), (int) Math.ceil(item.count() * m - 1e-6)));
        }
        return new RacialTree.Cost(base.mp() * m, base.aura() * m,
                (int) Math.ceil(base.levels() * m - 1e-6), List.copyOf(items));
    }

    /** Sum of a custom flag over the player's owned nodes in one tree (0 when absent). */
    public static double flag(Player player, ResourceLocation treeId, String flag) {
        RacialTree tree = RacialProgressionManager.INSTANCE.get(treeId);
        // An unknown tree id sums to zero.
        if (tree == null) return 0;
        double total = 0;
        for (String id : owned(player, tree)) {
            RacialTree.Node node = tree.nodes().get(id);
            // Stored ids no longer present in the tree are skipped, and nodes without the flag add
            // 0.
            if (node != null) total += node.rewards().flags().getOrDefault(flag, 0.0);
        }
        return total;
    }

    /** Forgets every node the player owns in the tree and reapplies the rest; false when none was owned. */
    public static boolean reset(ServerPlayer player, RacialTree tree) {
        CompoundTag root = persisted(player);
        CompoundTag data = root.getCompound(DATA_KEY);
        // An absent or empty list means there is nothing to forget; returning early also skips the
        // reapply.
        if (data.getList(tree.id().toString(), Tag.TAG_STRING).isEmpty()) return false;
        // Only ownership is cleared. Skills learned and commands run for these nodes stay, while
        // reapply drops this tree's attribute modifiers because the nodes are no longer owned.
        data.remove(tree.id().toString());
        root.put(DATA_KEY, data);
        reapply(player);
        return true;
    }

    /** Grant a node's rewards with no cost and no requirement check, unless it is already owned. */
    public static boolean grantFree(ServerPlayer player, RacialTree tree, String nodeId) {
        RacialTree.Node node = tree.nodes().get(nodeId);
        // Unknown node ids and owned nodes are refused, which keeps own from storing a duplicate
        // id.
        if (node == null || owns(player, tree.id(), nodeId)) return false;
        own(player, tree, node.id());
        applyRewards(player, tree, node);
        // Called here because, unlike purchase, this path sends no sync that would apply the new
        // node's attribute modifiers.
        reapply(player);
        return true;
    }

    private static void applyRewards(ServerPlayer player, RacialTree tree, RacialTree.Node node) {
        for (ResourceLocation skillId : node.rewards().skills()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill == null) {
                TRNightmare.LOGGER.warn("Racial progression {}/{} grants unknown skill {}", tree.id(), node.id(), skillId);
                continue;
            }
            // Skills the player already knows are left alone rather than learned again.
            if (SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty()) {
                SkillHelper.learnSkill(player, skill);
            }
        }
        for (String command : node.rewards().commands()) {
            // Each command runs as the player with permission level 2 and suppressed output, so
            // the player sees no command feedback.
            player.server.getCommands().performPrefixedCommand(
                    player.createCommandSourceStack()
                            .withPermission(2)
                            .withSuppressedOutput(),
                    command);
        }
    }

    /** Whether the player holds another node in the same {@code exclusive} group. */
    private static boolean holdsExclusive(ServerPlayer player, RacialTree tree, RacialTree.Node node, Set<String> owned) {
        // Nodes without a group never conflict.
        if (node.exclusive().isEmpty()) return false;
        for (RacialTree.Node other : tree.nodes().values()) {
            // The identity check skips the node itself; only nodes with the same group string
            // count as rivals.
            if (other == node || !other.exclusive().equals(node.exclusive())) continue;
            if (owned.contains(other.id())) return true;
            // A sibling's reward skill that the player already knows also counts.
            for (ResourceLocation skillId : other.rewards().skills()) {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
                if (skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) return true;
            }
        }
        return false;
    }

    /** The rival holding this node's unique reward skill, or null when free/mine/n-a. */
    @Nullable
    private static RacialUniqueClaims.Claim rivalClaim(ServerPlayer player, RacialTree.Node node) {
        // Only nodes marked unique are checked; the first reward skill held by another player
        // decides which claim comes back.
        if (!node.unique()) return null;
        RacialUniqueClaims claims = RacialUniqueClaims.get(player.getServer());
        for (ResourceLocation skill : node.rewards().skills()) {
            if (claims.heldByOther(skill, player.getUUID())) return claims.holder(skill);
        }
        return null;
    }

    /** Writes one requirement-style rule entry; returns whether it is met. */
    private static boolean addRule(ListTag requirements, String type, boolean met, String value, RacialTree.Text label) {
        // A need of 1 and a have of 0 or 1 give rule entries the same shape as numeric
        // requirements, so the client can draw both alike; the type doubles as the id.
        CompoundTag r = new CompoundTag();
        r.putString("type", type);
        r.putString("id", type);
        r.putDouble("need", 1);
        r.putDouble("have", met ? 1 : 0);
        r.putBoolean("met", met);
        r.putString("name", value);
        label.write(r, "label");
        requirements.add(r);
        return met;
    }

    private static Evaluation evaluate(ServerPlayer player, RacialTree tree, RacialTree.Node node, Set<String> owned) {
        boolean free = player.getAbilities().instabuild; // creative players buy for free

        boolean bought = owned.contains(node.id());
        // An owned node is never open; otherwise every prerequisite node must be owned.
        boolean open = !bought;
        for (String req : node.requires()) open &= owned.contains(req);

        // Unlock rules, in display order: race line, exclusivity group, unique claims,
        // Dragon Slayer lock, then the numeric/state requirements.
        ListTag requirements = new ListTag();
        // The race rule is listed even for owned nodes, so an owned node still shows it as met or
        // unmet.
        if (!node.races().isEmpty()) {
            open &= addRule(requirements, "race", raceMatches(node.races(), player),
                    "", node.raceLabel());
        }
        // The exclusivity, unique-claim and Dragon Slayer rows are skipped for owned nodes, which
        // are never open anyway, so their requirement lists leave these rows out.
        if (!node.exclusive().isEmpty() && !bought) {
            open &= addRule(requirements, "exclusive", !holdsExclusive(player, tree, node, owned),
                    node.exclusive(), node.exclusiveLabel());
        }
        if (node.unique() && !bought) {
            RacialUniqueClaims.Claim rival = rivalClaim(player, node);
            // The entry type tells whether the skill is free or taken, and a taken claim carries
            // the holder's name for display.
            open &= addRule(requirements, rival == null ? "unique_free" : "unique_taken",
                    rival == null, rival == null ? "" : rival.name(), RacialTree.Text.EMPTY);
        }
        // Dragon Slayer progression locks: a locked node stays unbuyable.
        if (!bought) {
            RacialTree.Text lock = DragonSlayerProgression.lock(player, tree, node);
            // Any non-null lock text adds an unmet rule, so open becomes false.
            if (lock != null) open &= addRule(requirements, "dragon_slayer", false, "", lock);
        }

        for (RacialTree.Requirement req : node.requirements()) {
            double have = current(player, req);
            // Requirements are minimum thresholds; skill requirements measure 1 or 0, so a minimum
            // of 1 means the skill must be known.
            boolean met = have >= req.min();
            open &= met;
            CompoundTag r = new CompoundTag();
            r.putString("type", req.type());
            r.putString("id", req.id().toString());
            if (req.value() != null) r.putString("value", req.value().toString());
            r.putDouble("need", req.min());
            r.putDouble("have", have);
            r.putBoolean("met", met);
            req.label().write(r, "label");
            if (req.type().equals("attribute")) {
                r.putString("name", attribute(req.id()).map(h -> h.value().getDescriptionId())
                        .orElse(req.id().toString()));
            } else if (req.type().equals("skill")) {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(req.id());
                r.putString("name", Component.Serializer.toJson(
                        skill != null ? skill.getName() : Component.literal(req.id().toString()),
                        player.registryAccess()));
            }
            requirements.add(r);
        }

        // Affordability starts from open, so a locked node is never reported affordable even when
        // the player could pay.
        boolean affordable = open;
        ListTag costs = new ListTag();
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The listed cost is the fully scaled cost that purchase charges.
        RacialTree.Cost cost = effectiveCost(player, tree, node);
        if (cost.mp() > 0) affordable &= addCost(costs, "mp", "", cost.mp(), existence.getMagicule(), free);
        if (cost.aura() > 0) affordable &= addCost(costs, "aura", "", cost.aura(), existence.getAura(), free);
        if (cost.levels() > 0) affordable &= addCost(costs, "levels", "", cost.levels(), player.experienceLevel, free);
        for (RacialTree.ItemCost item : cost.items()) {
            // Item costs always add a row, even when scaling leaves a count of zero, which is
            // always met.
            affordable &= addCost(costs, item.tag() ? "tag" : "item", item.id().toString(), item.count(),
                    countItems(player, item), free);
        }
        return new Evaluation(open, affordable, costs, requirements);
    }

    private static boolean addCost(ListTag costs, String kind, String id, double need, double have, boolean free) {
        CompoundTag c = new CompoundTag();
        c.putString("kind", kind);
        c.putString("id", id);
        c.putDouble("need", need);
        c.putDouble("have", have);
        // In creative every cost row counts as met, but need and have are still sent for display.
        boolean met = free || have >= need;
        c.putBoolean("met", met);
        costs.add(c);
        return met;
    }

    private static Optional<Holder.Reference<Attribute>> attribute(ResourceLocation id) {
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceKey.create(Registries.ATTRIBUTE, id));
    }

    private static double current(ServerPlayer player, RacialTree.Requirement req) {
        // Unknown requirement types measure 0, so any positive minimum stays unmet.
        return switch (req.type()) {
            case "attribute" -> attribute(req.id())
                    .map(h -> {
                        AttributeInstance instance = player.getAttribute(h);
                        // An attribute the player does not have counts as 0.
                        return instance == null ? 0.0 : instance.getValue();
                    })
                    .orElse(0.0);
            case "level" -> player.experienceLevel;
            case "max_mp" -> EnergyHelper.getMaxMagicule(player);
            case "max_aura" -> EnergyHelper.getMaxAura(player);
            case "ep" -> TensuraStorages.getExistenceFrom(player).getEP();
            case "skill" -> {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(req.id());
                yield skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent() ? 1 : 0;
            }
            case "stat" -> {
                StatType<?> type = BuiltInRegistries.STAT_TYPE.get(req.id());
                // A stat needs both a known stat type and a value id; without either it reads 0.
                yield type == null || req.value() == null ? 0 : statValue(player, type, req.value());
            }
            default -> 0;
        };
    }

    private static <T> int statValue(ServerPlayer player, StatType<T> type, ResourceLocation valueId) {
        // The value id is looked up in the stat type's own registry, so an unknown value gives 0.
        T value = type.getRegistry().get(valueId);
        return value == null ? 0 : player.getStats().getValue(type.get(value));
    }

    private static boolean matchesItem(ItemStack stack, RacialTree.ItemCost cost) {
        // Empty stacks never match, so empty slots cannot count toward a tag cost.
        if (stack.isEmpty()) return false;
        if (cost.tag()) return stack.is(TagKey.create(Registries.ITEM, cost.id()));
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(cost.id());
    }

    private static int countItems(Player player, RacialTree.ItemCost cost) {
        int total = 0;
        // Only the main inventory and the offhand are counted, the same slots takeItems draws
        // from; armor is not counted.
        for (ItemStack stack : player.getInventory().items) {
            if (matchesItem(stack, cost)) total += stack.getCount();
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (matchesItem(stack, cost)) total += stack.getCount();
        }
        return total;
    }

    private static void takeItems(Player player, RacialTree.ItemCost cost) {
        int left = cost.count();
        // The copied list holds the same ItemStack objects, so shrinking them changes the
        // inventory; main slots are drained before the offhand.
        List<ItemStack> stacks = new ArrayList<>(player.getInventory().items);
        stacks.addAll(player.getInventory().offhand);
        for (ItemStack stack : stacks) {
            // Stops once the cost is covered; purchase calls this only after evaluate reported
            // enough matching items.
            if (left <= 0) break;
            if (!matchesItem(stack, cost)) continue;
            int take = Math.min(left, stack.getCount());
            stack.shrink(take);
            left -= take;
        }
        // Flags the inventory as modified after the direct stack edits.
        player.getInventory().setChanged();
    }

    private static void purchase(ServerPlayer player, String treeId, String nodeId) {
        // A malformed id, an unknown tree or node, and a tree the player no longer qualifies for
        // all get the same missing notice.
        ResourceLocation id = ResourceLocation.tryParse(treeId);
        RacialTree tree = id == null ? null : RacialProgressionManager.INSTANCE.get(id);
        RacialTree.Node node = tree == null ? null : tree.nodes().get(nodeId);
        if (tree == null || node == null || !matches(tree, player)) {
            sync(player, false, "trnightmare.racial.notice.missing", false);
            return;
        }
        Set<String> owned = owned(player, tree);
        // Checked before evaluation so an owned node gets the owned notice instead of the generic
        // lock notice.
        if (owned.contains(node.id())) {
            sync(player, false, "trnightmare.racial.notice.owned", false);
            return;
        }
        Evaluation eval = evaluate(player, tree, node, owned);
        if (!eval.open()) {
            // A rival's claim on the unique skill gets its own notice; anything else is a plain lock.
            sync(player, false, rivalClaim(player, node) != null
                    ? "trnightmare.racial.notice.taken" : "trnightmare.racial.notice.locked", false);
            return;
        }
        if (!eval.affordable()) {
            sync(player, false, "trnightmare.racial.notice.cost", false);
            return;
        }

        if (!player.getAbilities().instabuild) { // creative pays nothing
            RacialTree.Cost cost = effectiveCost(player, tree, node);
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            // MP and aura are clamped at zero, and markDirty then flags the existence data as
            // changed.
            if (cost.mp() > 0) existence.setMagicule(Math.max(0, existence.getMagicule() - cost.mp()));
            if (cost.aura() > 0) existence.setAura(Math.max(0, existence.getAura() - cost.aura()));
            existence.markDirty();
            // A negative level grant removes the levels.
            if (cost.levels() > 0) player.giveExperienceLevels(-cost.levels());
            for (RacialTree.ItemCost item : cost.items()) takeItems(player, item);
        }

        // Ownership is stored before rewards are applied; attribute bonuses come from reapply
        // inside the closing sync.
        own(player, tree, node.id());
        applyRewards(player, tree, node);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.3F);
        sync(player, false, "trnightmare.racial.notice.purchased", true);
    }

    /**
     * Removes the previously applied attribute modifiers, then re-applies them for all owned nodes in the
     * trees available to the player.
     */
    public static void reapply(ServerPlayer player) {
        CompoundTag root = persisted(player);
        // Previously recorded modifiers are removed first, including those from trees the player
        // no longer qualifies for, which are not added back below.
        ListTag applied = root.getList(APPLIED_KEY, Tag.TAG_STRING);
        for (int i = 0; i < applied.size(); i++) {
            // Each entry is split at the first "|" into attribute id and modifier id; malformed
            // entries and unknown attributes are skipped.
            String[] parts = applied.getString(i).split("\\|", 2);
            ResourceLocation attr = parts.length == 2 ? ResourceLocation.tryParse(parts[0]) : null;
            ResourceLocation mod = parts.length == 2 ? ResourceLocation.tryParse(parts[1]) : null;
            if (attr == null || mod == null) continue;
            attribute(attr).map(player::getAttribute).ifPresent(instance -> instance.removeModifier(mod));
        }

        ListTag now = new ListTag();
        for (RacialTree tree : treesFor(player)) {
            Set<String> owned = owned(player, tree);
            // Iterates the tree's nodes rather than the owned set, so stored ids missing from the
            // tree add nothing.
            for (RacialTree.Node node : tree.nodes().values()) {
                if (!owned.contains(node.id())) continue;
                List<RacialTree.AttributeReward> rewards = node.rewards().attributes();
                for (int i = 0; i < rewards.size(); i++) {
                    RacialTree.AttributeReward reward = rewards.get(i);
                    AttributeInstance instance = attribute(reward.attribute()).map(player::getAttribute).orElse(null);
                    if (instance == null) continue;
                    // The id is unique per tree, node and reward index: tree "trnightmare:fire",
                    // node "core", index 0 gives "trnightmare:racial/trnightmare/fire/core/0".
                    ResourceLocation mod = ResourceLocation.fromNamespaceAndPath("trnightmare", "racial/"
                            + tree.id().getNamespace() + "/" + tree.id().getPath() + "/" + node.id() + "/" + i);
                    // Removing first means the add never meets a modifier with the same id already
                    // on the attribute.
                    instance.removeModifier(mod);
                    instance.addTransientModifier(new AttributeModifier(mod, reward.amount(), operation(reward.operation())));
                    now.add(StringTag.valueOf(reward.attribute() + "|" + mod));
                }
            }
        }
        // Replaces the record with exactly the modifiers added in this pass, so the next call
        // removes them all.
        root.put(APPLIED_KEY, now);
    }

    private static AttributeModifier.Operation operation(String op) {
        // Any op string other than the two multiplied names falls back to ADD_VALUE.
        return switch (op) {
            case "add_multiplied_base" -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            case "add_multiplied_total" -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
            default -> AttributeModifier.Operation.ADD_VALUE;
        };
    }
}
