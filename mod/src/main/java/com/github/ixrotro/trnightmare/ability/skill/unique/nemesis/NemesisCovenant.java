/*
 * Keeps, for the whole world, which entities are bound to which owner, using two maps that must
 * always change together. covenants maps each owner to its members in the order they were added,
 * and owners maps each member back to its single owner. add, remove and dissolve update both maps
 * and mark the data dirty. track marks it dirty only when a member's recorded name, dimension or
 * position has shifted. get loads or creates the one instance held by the overworld, and load and
 * save convert it to and from a Covenants list of owner entries, each with a Members list.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.nemesis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * <b>ネメシスの盟約を保存するワールドデータ。</b>
 * 盟約の<b>所有者 → メンバー</b>と、逆引きの<b>メンバー → 所有者</b>を持つ。
 * メンバーは同時に1つの盟約にしか属さず、所有者自身はメンバーになれない。
 */
public final class NemesisCovenant extends SavedData {
    /**
     * The storage key in the overworld's data storage; existing saves are found under this exact
     * name.
     */
    public static final String FILE_ID = "trnightmare_nemesis_covenant";

    /** <b>盟約の一員。</b> */
    public static final class Member {
        /** メンバーのUUID。 */
        public final UUID id;
        /** 最終読み取り時の表示名。 */
        public String name;
        /** プレイヤーか。 */
        public boolean player;
        /** 一時的なメンバーか。 */
        public boolean temporary;
        /** 最終読み取り時の次元。 */
        public String dimension;
        /** 最終読み取り時の位置。 */
        public double x;
        public double y;
        public double z;
        /** 授けたスキルのID。 */
        public final List<String> bestowed = new ArrayList<>();

        /**
         * A new member starts with an empty name and the overworld as its dimension until of() or
         * load fills them; the constructor is package-private, so outside code goes through of().
         */
        Member(UUID id) {
            this.id = id;
            this.name = "";
            this.dimension = "minecraft:overworld";
        }

        /** エンティティからメンバーを作る。 */
        public static Member of(LivingEntity entity, boolean temporary) {
            Member member = new Member(entity.getUUID());
            member.player = entity instanceof Player;
            member.temporary = temporary;
            // track fills in name, dimension and position; its shift result does not matter here.
            member.track(entity);
            return member;
        }

        /** 名前・次元・位置を更新する。名前か次元が変わったか、2ブロックより動いたときtrue。 */
        public boolean track(LivingEntity entity) {
            String entityName = entity.getName().getString();
            String dimension = entity.level().dimension().location().toString();
            // The new values are compared with the old ones before they are overwritten;
            // distanceToSqr above 4.0 means more than 2 blocks, e.g. a move from (0,64,0) to
            // (1,64,1) gives 2 and is no shift, while a move to (3,64,0) gives 9 and is.
            boolean shift = !entityName.equals(this.name)
                    || !dimension.equals(this.dimension)
                    || entity.distanceToSqr(x, y, z) > 4.0;
            this.name = entityName;
            this.dimension = dimension;
            this.x = entity.getX();
            this.y = entity.getY();
            this.z = entity.getZ();
            return shift;
        }

        /**
         * These keys must match the ones read in load.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putString("Name", name);
            tag.putBoolean("Player", player);
            tag.putBoolean("Temporary", temporary);
            tag.putString("Dimension", dimension);
            tag.putDouble("X", x);
            tag.putDouble("Y", y);
            tag.putDouble("Z", z);
            ListTag skills = new ListTag();
            for (String skill : bestowed) {
                skills.add(StringTag.valueOf(skill));
            }
            tag.put("Bestowed", skills);
            return tag;
        }

        static Member load(CompoundTag tag) {
            Member member = new Member(tag.getUUID("Id"));
            member.name = tag.getString("Name");
            member.player = tag.getBoolean("Player");
            member.temporary = tag.getBoolean("Temporary");
            // A tag without Dimension keeps the overworld default set by the constructor.
            if (tag.contains("Dimension")) {
                member.dimension = tag.getString("Dimension");
            }
            member.x = tag.getDouble("X");
            member.y = tag.getDouble("Y");
            member.z = tag.getDouble("Z");
            // 8 is the NBT string type, so only string entries are read as skill ids.
            ListTag skills = tag.getList("Bestowed", 8);
            for (int i = 0; i < skills.size(); i++) {
                member.bestowed.add(skills.getString(i));
            }
            return member;
        }
    }

    /** オーナーUUID→(メンバーUUID→Member)。追加順を保つ。 */
    private final Map<UUID, LinkedHashMap<UUID, Member>> covenants = new HashMap<>();
    /** メンバーUUID→オーナーUUID。 */
    private final Map<UUID, UUID> owners = new HashMap<>();

    /**
     * Always stored in the overworld, so every dimension shares the same instance; computeIfAbsent
     * reads the saved file through load or, if there is none, creates an empty instance.
     */
    public static NemesisCovenant get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NemesisCovenant::new, NemesisCovenant::load), FILE_ID);
    }

    public static NemesisCovenant load(CompoundTag tag, HolderLookup.Provider lookup) {
        NemesisCovenant data = new NemesisCovenant();
        // 10 is the NBT compound type, so each entry is read as a compound.
        ListTag list = tag.getList("Covenants", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without an Owner UUID are skipped entirely.
            if (!entry.hasUUID("Owner")) {
                continue;
            }
            UUID owner = entry.getUUID("Owner");
            LinkedHashMap<UUID, Member> members = new LinkedHashMap<>();
            ListTag memberList = entry.getList("Members", 10);
            for (int j = 0; j < memberList.size(); j++) {
                CompoundTag member = memberList.getCompound(j);
                // Members without an Id are skipped, since the Id is the key in both maps.
                if (!member.hasUUID("Id")) {
                    continue;
                }
                Member m = Member.load(member);
                // 1対多の不変が保存データで崩れていたら壊さず最初のものを残す。
                if (!data.owners.containsKey(m.id)) {
                    members.put(m.id, m);
                    data.owners.put(m.id, owner);
                }
            }
            // An owner whose members were all skipped gets no entry, so covenants never holds an
            // empty map.
            if (!members.isEmpty()) {
                data.covenants.put(owner, members);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, LinkedHashMap<UUID, Member>> covenant : covenants.entrySet()) {
            // Empty maps are skipped; remove already drops them, so this only guards the saved
            // file.
            if (covenant.getValue().isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", covenant.getKey());
            ListTag members = new ListTag();
            // LinkedHashMap keeps the order in which members were added, so members are saved and
            // reloaded in that order.
            for (Member member : covenant.getValue().values()) {
                members.add(member.save());
            }
            entry.put("Members", members);
            list.add(entry);
        }
        tag.put("Covenants", list);
        return tag;
    }

    /** {@code member}の所有者のUUID。盟約に属していなければnull。 */
    @Nullable
    public UUID owner(UUID member) {
        return owners.get(member);
    }

    /**
     * Returns 0 for an owner with no covenant.
     */
    public int count(UUID owner) {
        Map<UUID, Member> members = covenants.get(owner);
        return members == null ? 0 : members.size();
    }

    /** {@code owner}のメンバー一覧のコピー。 */
    public List<Member> members(UUID owner) {
        Map<UUID, Member> members = covenants.get(owner);
        // The list is a snapshot, but the Member objects in it are the stored ones, so changing
        // their fields changes the saved state; track is the method here that also marks the data
        // dirty.
        return members == null ? List.of() : List.copyOf(members.values());
    }

    /** {@code owner}の盟約における{@code member}。 */
    @Nullable
    public Member member(UUID owner, UUID member) {
        Map<UUID, Member> members = covenants.get(owner);
        return members == null ? null : members.get(member);
    }

    /** 逆引きで{@code member}を探す。 */
    @Nullable
    public Member member(UUID member) {
        // Looks up the owner first, then the member in that owner's map.
        UUID owner = owners.get(member);
        return owner == null ? null : member(owner, member);
    }

    /** 盟約に加える。既に他の盟約にいるか、所有者自身なら失敗。 */
    public boolean add(UUID owner, Member member) {
        // Example: a member already in A's covenant cannot join B or be added to A again, and an
        // owner cannot add their own UUID.
        if (owners.containsKey(member.id) || member.id.equals(owner)) {
            return false;
        }
        // The owner's map is created when the first member is added.
        covenants.computeIfAbsent(owner, id -> new LinkedHashMap<>()).put(member.id, member);
        owners.put(member.id, owner);
        setDirty();
        return true;
    }

    /**
     * Returns the removed member, or null if the owner or member is unknown; data is marked dirty
     * only when something was removed, and an owner left with no members is dropped.
     */
    @Nullable
    public Member remove(UUID owner, UUID member) {
        Map<UUID, Member> members = covenants.get(owner);
        if (members == null) {
            return null;
        }
        Member removed = members.remove(member);
        if (removed != null) {
            owners.remove(member);
            if (members.isEmpty()) {
                covenants.remove(owner);
            }
            setDirty();
        }
        return removed;
    }

    /**
     * 盟約を解散し、外れたメンバーを返す。
     */
    public List<Member> dissolve(UUID owner) {
        // The whole map is removed first, then each member's reverse entry, so owner() returns
        // null for all of them afterwards.
        Map<UUID, Member> members = covenants.remove(owner);
        if (members == null) {
            return List.of();
        }
        for (UUID member : members.keySet()) {
            owners.remove(member);
        }
        setDirty();
        return List.copyOf(members.values());
    }

    /** {@code member}を更新し、変化があったときだけdirtyにする。 */
    public void track(Member member, LivingEntity entity) {
        // Skipping setDirty when nothing moved avoids rewriting the file on every update.
        if (member.track(entity)) {
            setDirty();
        }
    }
}
