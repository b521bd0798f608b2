/*
 * Stores a player's bond with each dragon type and a per-type record of skills granted to or taken
 * from that dragon. Bond values are read and written through InnerWorldDragonData reputation.
 * Skill changes live in the player's persistent NBT under PlayerPersisted, as one compound per
 * dragon type id holding an added and a removed string list. recordSkillSwap writes those lists,
 * and dragonHasSkill reads them before falling back to the live entity and the type definition.
 * applySkillChanges replays the lists onto a dragon entity through DragonFriendshipSkillHelper.
 */
package com.github.ixrotro.trnightmare.feature.friendship;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Bond data backed by inner-world reputation values.
 */
public final class DragonBondData {

    public static final int DEFAULT_MAX_BOND = 1000;

    private static final String SKILLS_ROOT = "trnightmare_dragon_bond_skills";
    private static final String ADDED = "added";
    private static final String REMOVED = "removed";

    private DragonBondData() {}

    /**
     * Reads the inner-world reputation for the type and floors it at 0, so a reputation of -40
     * reads as bond 0; a player with no inner world also gets 0.
     */
    public static int getBond(ServerPlayer player, DragonType type) {
        return InnerWorldDragonData.innerWorld(player)
                .map(inner -> Math.max(0, InnerWorldDragonData.getRep(inner, type)))
                .orElse(0);
    }

    /**
     * A zero amount returns before any lookup. Otherwise the change is applied only when the inner
     * world already holds the mental image for this type; without it the call does nothing.
     */
    public static void addBond(ServerPlayer player, DragonType type, int amount) {
        if (amount == 0) return;
        InnerWorldDragonData.innerWorld(player).ifPresent(inner -> {
            if (!InnerWorldDragonData.hasMentalImage(inner, type)) return;
            InnerWorldDragonData.addRep(inner, type, amount, player);
        });
    }

    /**
     * Learns the bond skill only when the player lacks it, so repeated calls leave an existing
     * instance untouched.
     */
    public static void ensureDragonBondSkill(ServerPlayer player) {
        ManasSkill skill = ExtraSkills.DRAGON_BOND.get();
        if (SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty()) {
            SkillHelper.learnSkill(player, skill.createDefaultInstance());
        }
    }

    /**
     * Each id is first removed from the opposite list, so an id sits in at most one list and the
     * latest call wins: gaining X and later losing X leaves X only in removed. Either skill may be
     * null to record a one-sided change.
     */
    public static void recordSkillSwap(ServerPlayer player, DragonType type,
                                       @Nullable ManasSkill gained, @Nullable ManasSkill lost) {
        CompoundTag dragon = dragonSkills(player, type);
        // Type 8 is the NBT string tag. getList hands back a fresh empty list when the key is
        // missing, which is why both lists are put back at the end.
        ListTag added = dragon.getList(ADDED, 8);
        ListTag removed = dragon.getList(REMOVED, 8);
        if (gained != null) {
            String id = skillId(gained);
            removeString(removed, id);
            addString(added, id);
        }
        if (lost != null) {
            String id = skillId(lost);
            removeString(added, id);
            addString(removed, id);
        }
        dragon.put(ADDED, added);
        dragon.put(REMOVED, removed);
    }

    /**
     * Precedence runs removed, then added, then the live dragon, then the type definition's
     * skillIds, so a recorded removal hides a skill even if the entity or definition still has it.
     */
    public static boolean dragonHasSkill(ServerPlayer player, DragonType type, ManasSkill skill,
                                         @Nullable LivingEntity dragon) {
        String id = skillId(skill);
        CompoundTag skills = dragonSkills(player, type);
        if (containsString(skills.getList(REMOVED, 8), id)) return false;
        if (containsString(skills.getList(ADDED, 8), id)) return true;
        if (dragon != null && DragonFriendshipSkillHelper.hasSkill(dragon, skill)) return true;
        return type.definition() != null && type.definition().skillIds().contains(id);
    }

    /**
     * Removals are replayed before additions. Stored ids that do not parse are skipped, and the
     * helper methods return early for a null skill.
     */
    public static void applySkillChanges(ServerPlayer player, DragonType type, LivingEntity dragon) {
        CompoundTag skills = dragonSkills(player, type);
        for (Tag tag : skills.getList(REMOVED, 8)) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getAsString());
            if (id == null) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            DragonFriendshipSkillHelper.forgetSkill(dragon, skill);
        }
        for (Tag tag : skills.getList(ADDED, 8)) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getAsString());
            if (id == null) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            DragonFriendshipSkillHelper.learnSkill(dragon, skill);
        }
    }

    /**
     * Creates each missing level (PlayerPersisted, the skills root, the type's compound) before
     * reading it, so the returned compound is attached to the player data and edits to it land
     * there without a separate write.
     */
    private static CompoundTag dragonSkills(ServerPlayer player, DragonType type) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        if (!persisted.contains(SKILLS_ROOT)) persisted.put(SKILLS_ROOT, new CompoundTag());
        CompoundTag worlds = persisted.getCompound(SKILLS_ROOT);
        if (!worlds.contains(type.id())) worlds.put(type.id(), new CompoundTag());
        return worlds.getCompound(type.id());
    }

    /**
     * An unregistered skill yields an empty string, and addString refuses empty ids, so such a
     * skill is never recorded.
     */
    private static String skillId(ManasSkill skill) {
        ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
        return id == null ? "" : id.toString();
    }

    private static boolean containsString(ListTag list, String value) {
        for (Tag tag : list) {
            if (tag.getAsString().equals(value)) return true;
        }
        return false;
    }

    private static void addString(ListTag list, String value) {
        if (!value.isEmpty() && !containsString(list, value)) list.add(StringTag.valueOf(value));
    }

    private static void removeString(ListTag list, String value) {
        list.removeIf(tag -> tag.getAsString().equals(value));
    }


    /**
     * Stable name-based UUID unique to owner+dragon type.
     */
    public static UUID virtualDragonUuid(UUID ownerId, DragonType type) {
        // nameUUIDFromBytes hashes this string into a type 3 UUID, so the same owner and type id
        // always give the same UUID.
        String source = "trnightmare:dragon_bond:" + ownerId + ":" + type.id();
        return UUID.nameUUIDFromBytes(source.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
