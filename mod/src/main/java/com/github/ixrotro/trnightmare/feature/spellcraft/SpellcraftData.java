package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A caster's spellcraft state, stored on their persistent data: points, unlocked {@link SpellTree}
 * nodes, the chosen {@link SpellPath}, discoveries, affinities and crafted spells.
 */
public final class SpellcraftData {

    public static final String KEY = "trnightmare_spellcraft";
    public static final String DISCOVERY = "discovery:";

    public int points;
    public double progress;
    public boolean initialized;
    public @Nullable SpellPath path;
    public final Set<String> unlocked = new LinkedHashSet<>();
    public final Set<String> discoveries = new LinkedHashSet<>();
    public final Map<SpellElement, Double> affinity = new EnumMap<>(SpellElement.class);
    /** Stored signature of the saved designs; empty when none is set. */
    public String signature = "";
    /** {@code skillId} of the casting skill → cast count. */
    public final Map<String, Integer> proficiency = new HashMap<>();

    /** This entity's data, given the starting points on first use. */
    public static SpellcraftData get(LivingEntity entity) {
        // Each call reads a new copy from the stored tag. The starting points are kept only once
        // save() runs; until then every call sets them again.
        SpellcraftData data = read(entity.getData(NightmareAttachments.PERSISTENT_DATA).getCompound(KEY));
        if (!data.initialized) {
            data.initialized = true;
            data.points = NightmareSpellcraftConfig.get().startingPoints;
        }
        return data;
    }

    /** Write this state back onto the entity's persistent data. */
    public void save(LivingEntity entity) {
        CompoundTag root = entity.getData(NightmareAttachments.PERSISTENT_DATA);
        root.put(KEY, writeWith(spells));
        entity.setData(NightmareAttachments.PERSISTENT_DATA, root);
    }

    /**
     * Writes this data with the given designs stored as its {@code spells} list, in place of
     * {@link #spells}.
     */
    public CompoundTag writeWith(List<SpellDesign> designs) {
        // write() stores no spells list. This adds the given designs under "spells", which read()
        // loads back into spells.
        CompoundTag tag = write();
        ListTag list = new ListTag();
        for (SpellDesign design : designs) list.add(design.save());
        tag.put("spells", list);
        return tag;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("initialized", initialized);
        tag.putInt("points", points);
        tag.putDouble("progress", progress);
        if (path != null) tag.putString("path", path.id());
        // Left out when empty; a missing key reads back as an empty string.
        if (!signature.isEmpty()) tag.putString("signature", signature);
        ListTag nodes = new ListTag();
        for (String id : unlocked) nodes.add(StringTag.valueOf(id));
        tag.put("unlocked", nodes);
        ListTag found = new ListTag();
        for (String id : discoveries) found.add(StringTag.valueOf(id));
        tag.put("discoveries", found);
        // Affinity is stored by element id.
        CompoundTag affinities = new CompoundTag();
        affinity.forEach((element, value) -> affinities.putDouble(element.id(), value));
        tag.put("affinity", affinities);
        // Cast counts, per casting skill.
        if (!proficiency.isEmpty()) {
            CompoundTag casts = new CompoundTag();
            proficiency.forEach(casts::putInt);
            tag.put("proficiency", casts);
        }
        return tag;
    }

    /** Reads the data back from a tag written by {@link #write()} or {@link #writeWith(List)}. */
    public static SpellcraftData read(CompoundTag tag) {
        SpellcraftData data = new SpellcraftData();
        data.initialized = tag.getBoolean("initialized");
        data.points = tag.getInt("points");
        data.progress = tag.getDouble("progress");
        // A missing path key reaches byId as an empty string.
        data.path = SpellPath.byId(tag.getString("path"));
        ListTag nodes = tag.getList("unlocked", Tag.TAG_STRING);
        for (int i = 0; i < nodes.size(); i++) {
            // Drop unlocks that are not in the tree.
            if (SpellTree.get(nodes.getString(i)) != null) data.unlocked.add(nodes.getString(i));
        }
        ListTag found = tag.getList("discoveries", Tag.TAG_STRING);
        // Discoveries are kept as stored, with no check against the tree.
        for (int i = 0; i < found.size(); i++) data.discoveries.add(found.getString(i));
        CompoundTag affinities = tag.getCompound("affinity");
        for (SpellElement element : SpellElement.values()) {
            if (affinities.contains(element.id())) {
                // Element ids that are not known are ignored, and known values are clamped to
                // 0..100 on every read.
                data.affinity.put(element, Mth.clamp(affinities.getDouble(element.id()), 0, 100));
            }
        }
        data.signature = tag.getString("signature");
        CompoundTag casts = tag.getCompound("proficiency");
        for (String key : casts.getAllKeys()) data.proficiency.put(key, casts.getInt(key));
        ListTag list = tag.getList("spells", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            data.spells.add(SpellDesign.load(list.getCompound(i)));
        }
        return data;
    }

    public boolean isUnlocked(@Nullable String node) {
        // A null prerequisite or "root" always counts as met.
        if (node == null || "root".equals(node)) return true;
        // "discovery:x" is met when "x" is in discoveries, not in unlocked.
        if (node.startsWith(DISCOVERY)) return discoveries.contains(node.substring(DISCOVERY.length()));
        // "path:" nodes are met only by the current path's requirement. Entries in unlocked never
        // satisfy them.
        if (node.startsWith("path:")) return path != null && path.requirement().equals(node);
        return unlocked.contains(node);
    }

    public boolean prerequisitesMet(SpellTree.Node node) {
        for (String id : node.prerequisites()) if (!isUnlocked(id)) return false;
        return true;
    }

    public boolean canUnlock(SpellTree.Node node) {
        // This only checks the unlock; it does not take the points.
        return !isUnlocked(node.id()) && prerequisitesMet(node) && points >= node.cost();
    }

    public double affinity(SpellElement element) {
        return affinity.getOrDefault(element, 0D);
    }

    public boolean hasCapstone(SpellPath which) {
        // Both need the path to still be the chosen one. An unlocked capstone or mastery from
        // another path does not count.
        return path == which && unlocked.contains(which.capstone());
    }

    public boolean hasMastery(SpellPath which) {
        return path == which && unlocked.contains(which.mastery());
    }

    /** Sum of the costs of all currently unlocked nodes. */
    public int spentPoints() {
        // Ids that are not in the tree add nothing; read() has already dropped them.
        int total = 0;
        for (String id : unlocked) {
            SpellTree.Node node = SpellTree.get(id);
            if (node != null) total += node.cost();
        }
        return total;
    }

    public int maxSpells() {
        // For example, 3 base slots, slot nodes worth 1 and Arcanist mastery give 3 + 1 + 2 = 6.
        return NightmareSpellcraftConfig.get().baseSpellSlots + bonus(SpellTree.Kind.SPELL_SLOTS)
                + (hasMastery(SpellPath.ARCANIST) ? 2 : 0);
    }

    /** The crafted spell at the given slot, or {@code null} when out of range. */
    public @Nullable SpellDesign spell(int index) {
        // Negative or too-large indexes return null instead of throwing.
        return index >= 0 && index < spells.size() ? spells.get(index) : null;
    }

    // The crafted spells.
    public final List<SpellDesign> spells = new ArrayList<>();

    /** The saved spell whose {@code skillId} is {@code skillId}, or {@code null} if none. */
    public @Nullable SpellDesign spell(String skillId) {
        // The first design with a matching skillId wins.
        for (SpellDesign design : spells) if (design.skillId.equals(skillId)) return design;
        return null;
    }

    public int maxModifiers() {
        return NightmareSpellcraftConfig.get().baseModifierSlots + bonus(SpellTree.Kind.MODIFIER_SLOTS);
    }

    /** Highest spell tier the caster can author, from their learned power nodes, capped at 5. */
    public int maxLevel() {
        // Power nodes raise the tier to their amount, and the amounts are not added. With base 2
        // and power nodes of 3 and 4 the tier is 4. The cap of 5 also applies to the base.
        int level = NightmareSpellcraftConfig.get().basePowerLevel;
        for (String id : unlocked) {
            SpellTree.Node node = SpellTree.get(id);
            if (node != null && node.kind() == SpellTree.Kind.POWER) level = Math.max(level, node.amount());
        }
        return Math.min(5, level);
    }

    /** The tier that may be written: one past {@link #maxLevel()} when overcasting is allowed, capped at 5. */
    public int writableLevel() {
        // maxLevel 4 with overcast gives 5, and maxLevel 5 stays 5.
        return Math.min(5, maxLevel()
                + (NightmareSpellcraftConfig.get().allowOvercast ? 1 : 0));
    }

    private int bonus(SpellTree.Kind kind) {
        int total = 0;
        for (String id : unlocked) {
            SpellTree.Node node = SpellTree.get(id);
            // Unlike maxLevel, slot bonuses add up across every matching node.
            if (node != null && node.kind() == kind) total += node.amount();
        }
        return total;
    }
}
