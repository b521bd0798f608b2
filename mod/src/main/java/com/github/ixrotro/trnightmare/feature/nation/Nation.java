/*
 * Holds the full saved state of one nation and converts it to and from NBT. The nested Member,
 * BuildSite, Listing and Request records each write their own compound tag, and the outer save and
 * load call them once per list entry. Public getters hand out the live backing collections, so
 * callers edit membership, claims, sites and market entries in place, and the next save writes
 * those edits. Most scalar mutators are package-private. load starts from a fresh Nation and
 * overlays whatever keys the tag holds, so an absent key keeps the value a brand-new nation would
 * have.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * One nation: its members, claims, build sites, economy and raid state, saved
 * to and loaded from NBT.
 */
public final class Nation {

    /** One member: their role, name, and how many named subordinates they account for. */
    public static final class Member {
        public NationRole role;
        public String name;
        /** Named subordinates of this member, counted toward population. */
        public int namedSubordinates;
        /** The member's recorded profession; empty if none. */
        public String profession = "";
        /** When the profession was recorded; {@code Long.MIN_VALUE} if never. */
        public long professionTime = Long.MIN_VALUE;

        /**
         * Leaves profession empty and professionTime at Long.MIN_VALUE. Nation.save writes those
         * two fields only once a profession has been set.
         */
        Member(NationRole role, String name, int namedSubordinates) {
            this.role = role;
            this.name = name;
            this.namedSubordinates = namedSubordinates;
        }
    }

    /** A blueprint under construction; saved with the nation via {@link #save}. */
    public static final class BuildSite {
        /**
         * Used by Nation.site(UUID) for lookups. BuildSite.load returns null for a tag without it,
         * and Nation.load then drops that entry.
         */
        public final UUID id;
        public final String blueprintId;
        public final String name;
        public final ResourceKey<Level> dimension;
        public final BlockPos origin;
        public final Rotation rotation;
        /**
         * Progress counters that save and load keep as plain ints. A tag missing them loads them
         * as zero.
         */
        public int pass;
        public int cursor;
        /**
         * Held as boxed longs in memory but written by save as one long array, then re-added in
         * the same order by load.
         */
        public final List<Long> scaffolds = new ArrayList<>();

        public BuildSite(UUID id, String blueprintId, String name, ResourceKey<Level> dimension,
                BlockPos origin, Rotation rotation) {
            this.id = id;
            this.blueprintId = blueprintId;
            this.name = name;
            this.dimension = dimension;
            this.origin = origin;
            this.rotation = rotation;
        }

        /**
         * Writes the dimension as its id string, the origin packed with BlockPos.asLong and the
         * rotation by enum name. load reverses each of these with tryParse, BlockPos.of and
         * valueOf.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("blueprint", blueprintId);
            tag.putString("name", name);
            tag.putString("dim", dimension.location().toString());
            tag.putLong("origin", origin.asLong());
            tag.putString("rotation", rotation.name());
            tag.putInt("pass", pass);
            tag.putInt("cursor", cursor);
            tag.putLongArray("scaffolds", scaffolds.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }

        @Nullable
        static BuildSite load(CompoundTag tag) {
            // A dimension string that does not parse, or a missing id, makes the whole site load
            // as null rather than throwing.
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("dim"));
            if (dim == null || !tag.hasUUID("id")) return null;
            Rotation rotation;
            // valueOf throws IllegalArgumentException for an unknown or missing name. The catch
            // keeps the site and uses Rotation.NONE instead of dropping it.
            try {
                rotation = Rotation.valueOf(tag.getString("rotation"));
            } catch (IllegalArgumentException e) {
                rotation = Rotation.NONE;
            }
            BuildSite site = new BuildSite(tag.getUUID("id"), tag.getString("blueprint"),
                    tag.getString("name"), ResourceKey.create(Registries.DIMENSION, dim),
                    BlockPos.of(tag.getLong("origin")), rotation);
            site.pass = tag.getInt("pass");
            site.cursor = tag.getInt("cursor");
            for (long scaffold : tag.getLongArray("scaffolds")) site.scaffolds.add(scaffold);
            return site;
        }
    }

    /** An offer on the nation's market board. */
    public static final class Listing {
        public final UUID id;
        public final ItemStack stack;
        public final int price;
        public final String seller;

        public Listing(UUID id, ItemStack stack, int price, String seller) {
            this.id = id;
            this.stack = stack;
            this.price = price;
            this.seller = seller;
        }

        /**
         * The stack goes through ItemStack.save with the registry provider that Nation.save passes
         * down. The other three fields are plain tag values.
         */
        CompoundTag save(HolderLookup.Provider provider) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.put("stack", stack.save(provider));
            tag.putInt("price", price);
            tag.putString("seller", seller);
            return tag;
        }

        static @Nullable Listing load(CompoundTag tag, HolderLookup.Provider provider) {
            // Returns null when the id is missing or the stack fails to parse. A failed parse
            // becomes ItemStack.EMPTY through orElse, and the isEmpty check turns that into null
            // as well, so Nation.load skips the listing.
            if (!tag.hasUUID("id")) return null;
            ItemStack stack = ItemStack.parse(
                    provider, tag.getCompound("stack")).orElse(ItemStack.EMPTY);
            return stack.isEmpty() ? null : new Listing(tag.getUUID("id"), stack,
                    tag.getInt("price"), tag.getString("seller"));
        }
    }

    /** A standing order for an item, with payment held in escrow. */
    public static final class Request {
        public final UUID id;
        public final UUID poster;
        public final String posterName;
        public final Item item;
        public final int total;
        /**
         * total is final. remaining and escrow are the only fields that can change after
         * construction.
         */
        public int remaining;
        /** Payment held in escrow for this request. */
        public int escrow;

        public Request(UUID id, UUID poster, String posterName, Item item,
                int total, int remaining, int escrow) {
            this.id = id;
            this.poster = poster;
            this.posterName = posterName;
            this.item = item;
            this.total = total;
            this.remaining = remaining;
            this.escrow = escrow;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putUUID("poster", poster);
            tag.putString("poster_name", posterName);
            // The item is stored by its registry key string and looked up again in
            // BuiltInRegistries.ITEM on load.
            tag.putString("item", BuiltInRegistries.ITEM.getKey(item).toString());
            tag.putInt("total", total);
            tag.putInt("remaining", remaining);
            tag.putInt("escrow", escrow);
            return tag;
        }

        static @Nullable Request load(CompoundTag tag) {
            ResourceLocation itemId = ResourceLocation.tryParse(tag.getString("item"));
            // Returns null when either UUID is missing or the item id does not parse. It also
            // returns null when the id is not in the item registry, so get is only reached for a
            // registered id.
            if (!tag.hasUUID("id") || !tag.hasUUID("poster") || itemId == null
                    || !BuiltInRegistries.ITEM.containsKey(itemId)) return null;
            return new Request(tag.getUUID("id"), tag.getUUID("poster"),
                    tag.getString("poster_name"), BuiltInRegistries.ITEM.get(itemId),
                    tag.getInt("total"), tag.getInt("remaining"), tag.getInt("escrow"));
        }
    }

    private final UUID id;
    private String name;
    /**
     * Insertion-ordered, so save writes members and ruler() scans them in the order they were
     * added. load restores that order from the saved list.
     */
    private final Map<UUID, Member> members = new LinkedHashMap<>();
    /**
     * Player UUIDs. Each is saved as a compound holding a single uuid key.
     */
    private final Set<UUID> invites = new HashSet<>();
    /**
     * Sites still under construction. They share the BuildSite type and tag format with the
     * finished buildings list but are saved under a separate key.
     */
    private final List<BuildSite> sites = new ArrayList<>();
    /** Finished structures, oldest first (the building ledger). */
    private final List<BuildSite> buildings = new ArrayList<>();
    /** Locked blueprints this nation has unlocked. */
    private final Set<String> unlockedBlueprints = new HashSet<>();
    /** Claimed chunks, as packed longs, by dimension. */
    private final Map<ResourceKey<Level>, Set<Long>> claims = new HashMap<>();
    /** The nation's capital, if set. */
    @Nullable private GlobalPos capital;
    /** When the nation was founded. */
    private long founded;
    /** Current tier; sets the claim limit (see {@link NationTier}). */
    private NationTier tier = NationTier.SETTLEMENT;
    /** Realm law on/off switches (see {@link NationLaw}). */
    private final EnumSet<NationLaw> laws = NationLaw.defaults();
    /** Standing with other nations, by nation id. */
    private final Map<UUID, NationRelation> relations = new HashMap<>();
    /** Pending relation proposals, by nation id. */
    private final Map<UUID, NationRelation> proposals = new HashMap<>();
    /** Registered storehouse positions. */
    private final List<GlobalPos> storehouses = new ArrayList<>();
    /** Whether the nation is fed. */
    private boolean fed = true;
    /** Day of the last upkeep; -1 if none. */
    private long upkeepDay = -1;
    /** Raids the realm has turned back / suffered, lifetime. */
    private int raidsRepelled;
    private int raidsLost;
    /** Day of the last raid. */
    private long lastRaidDay = -100;
    /** Day the raid roll last happened; -1 if none. */
    private long raidRollDay = -1;
    /** Rolled raid omens by day; {@link #pruneRaidOmens} drops past days. */
    private final TreeMap<Long, Float> raidOmens = new TreeMap<>();
    /** Day a raid warning was last given; -1 if none. */
    private long raidWarnedDay = -1;
    /** The nation's treasury (see {@link NationEconomy}). */
    private NationEconomy.Treasury treasury = NationEconomy.Treasury.EMPTY;
    /** Workforce: worker and housed counts. */
    private int workers;
    private int housed;
    /** The state faith; empty if none. */
    private String stateFaith = "";
    private int devotion;
    /** Day devotion was last updated; -1 if none. */
    private long devotionDay = -1;
    /** Day of the last festival. */
    private long lastFestivalDay = -100;
    /** Day of the last law change. */
    private long lastLawChangeDay = -100;
    /** Raid tallies as of the last {@link #markRaidsSeen} call. */
    private int repelledSeen;
    private int lostSeen;
    /** Coffer balance; never negative. */
    private int coffer;
    /** Education level; never negative. */
    private double education;
    /** Number of classes held; never negative. */
    private int classesHeld;
    /** The market board and the standing orders. */
    private final List<Listing> listings = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();

    /**
     * Sets only id and name. Every other field takes its initializer, and load then overwrites
     * those that the tag holds.
     */
    Nation(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID id() { return id; }
    public String name() { return name; }
    /**
     * Package-private, like most setters here, so renaming goes through code in this package.
     */
    void setName(String name) { this.name = name; }

    /**
     * Returns the live map, not a copy. Puts and removes made through it change the nation
     * directly.
     */
    public Map<UUID, Member> members() { return members; }
    @Nullable public Member member(UUID player) { return members.get(player); }
    /**
     * Streams members in insertion order and returns the key of the first one whose role is RULER.
     * Returns null when no member holds that role.
     */
    @Nullable public UUID ruler() {
        return members.entrySet().stream()
                .filter(entry -> entry.getValue().role == NationRole.RULER)
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }
    /**
     * Returns null for a non-member rather than a default role, so callers must handle null before
     * comparing roles.
     */
    public NationRole roleOf(UUID player) {
        Member member = members.get(player);
        return member == null ? null : member.role;
    }

    public Set<UUID> invites() { return invites; }

    public List<BuildSite> sites() { return sites; }
    /**
     * Linear search over in-progress sites only. Finished entries in buildings are never matched
     * here.
     */
    @Nullable public BuildSite site(UUID siteId) {
        for (BuildSite site : sites) if (site.id.equals(siteId)) return site;
        return null;
    }

    public List<BuildSite> buildings() { return buildings; }
    public Set<String> unlockedBlueprints() { return unlockedBlueprints; }

    public Map<ResourceKey<Level>, Set<Long>> claims() { return claims; }

    /**
     * Sums set sizes over every dimension. For example, 3 chunks in one dimension plus 2 in
     * another give 5.
     */
    public int claimCount() {
        int count = 0;
        for (Set<Long> chunks : claims.values()) count += chunks.size();
        return count;
    }

    /**
     * A dimension with no entry counts as not owned. Callers therefore never need an empty set in
     * place before asking.
     */
    public boolean owns(ResourceKey<Level> dimension, long chunk) {
        Set<Long> held = claims.get(dimension);
        return held != null && held.contains(chunk);
    }

    @Nullable
    public GlobalPos capital() { return capital; }
    /**
     * Accepts null to clear the capital. save then omits both capital keys.
     */
    void setCapital(@Nullable GlobalPos capital) { this.capital = capital; }

    public long founded() { return founded; }
    void setFounded(long founded) { this.founded = founded; }

    public NationTier tier() { return tier; }
    /**
     * Changing the tier immediately changes claimLimit(), which reads it on every call.
     */
    void setTier(NationTier tier) { this.tier = tier; }

    /** Every member plus their named subordinates. */
    public int population() {
        int count = 0;
        // Each member counts once plus their namedSubordinates. For example, two members with 0
        // and 3 subordinates give (1+0)+(1+3) = 5.
        for (Member member : members.values()) count += 1 + member.namedSubordinates;
        return count;
    }

    /** Claim limit for the current tier — see {@link NationTier}. */
    public int claimLimit() { return tier.claimLimit(); }

    public boolean law(NationLaw law) { return laws.contains(law); }
    /**
     * Adds the law to the EnumSet when on and removes it otherwise, so calling it twice with the
     * same value has no further effect.
     */
    void setLaw(NationLaw law, boolean on) {
        if (on) laws.add(law);
        else laws.remove(law);
    }

    /**
     * A nation with no stored entry reads as NEUTRAL, so an absent entry and an explicit NEUTRAL
     * entry behave the same here.
     */
    public NationRelation relationWith(UUID other) {
        return relations.getOrDefault(other, NationRelation.NEUTRAL);
    }
    public Map<UUID, NationRelation> relations() { return relations; }
    public Map<UUID, NationRelation> proposals() { return proposals; }

    public List<GlobalPos> storehouses() { return storehouses; }

    public boolean fed() { return fed; }
    void setFed(boolean fed) { this.fed = fed; }
    long upkeepDay() { return upkeepDay; }
    void setUpkeepDay(long day) { this.upkeepDay = day; }

    public int raidsRepelled() { return raidsRepelled; }
    public int raidsLost() { return raidsLost; }
    /**
     * Raises exactly one lifetime tally. The snapshots taken by markRaidsSeen stay put, so the
     * unseen gap grows by one.
     */
    void recordRaid(boolean repelled) {
        if (repelled) raidsRepelled++;
        else raidsLost++;
    }

    long lastRaidDay() { return lastRaidDay; }
    void setLastRaidDay(long day) { this.lastRaidDay = day; }

    long raidRollDay() { return raidRollDay; }
    void setRaidRollDay(long day) { this.raidRollDay = day; }

    /** The omen rolled for a day, or null if none. */
    @Nullable Float raidOmen(long day) { return raidOmens.get(day); }

    /**
     * put replaces any roll already stored for the same day.
     */
    void setRaidOmen(long day, float strength) { raidOmens.put(day, strength); }

    /** Removes and returns the omen for a day, or null if none. */
    @Nullable Float takeRaidOmen(long day) { return raidOmens.remove(day); }

    /** Drops omens for days before {@code today};
     * {@code true} if any were dropped. */
    boolean pruneRaidOmens(long today) {
        // headMap(today) excludes today, so omens for today and later days stay. Calling removeIf
        // on the view's key set deletes those entries from the TreeMap itself. With omens on days
        // 4, 5 and 6 and today = 5, only day 4 is removed and the result is true. With nothing
        // earlier than today, it returns false.
        return raidOmens.headMap(today).keySet().removeIf(d -> true);
    }
    long raidWarnedDay() { return raidWarnedDay; }
    void setRaidWarnedDay(long day) { this.raidWarnedDay = day; }

    public NationEconomy.Treasury treasury() { return treasury; }
    void setTreasury(NationEconomy.Treasury treasury) { this.treasury = treasury; }

    public int workers() { return workers; }
    public int housed() { return housed; }
    /**
     * Sets both counts together, so a reader never sees one updated without the other.
     */
    void setWorkforce(int workers, int housed) {
        this.workers = workers;
        this.housed = housed;
    }

    /** The state's faith; empty if none. */
    public String stateFaith() { return stateFaith; }
    /**
     * Maps null to the empty string, so stateFaith is never null and "" always means no faith.
     */
    void setStateFaith(String stateFaith) { this.stateFaith = stateFaith == null ? "" : stateFaith; }

    public int devotion() { return devotion; }
    void setDevotion(int devotion) { this.devotion = devotion; }
    long devotionDay() { return devotionDay; }
    void setDevotionDay(long day) { this.devotionDay = day; }

    public long lastFestivalDay() { return lastFestivalDay; }
    void setLastFestivalDay(long day) { this.lastFestivalDay = day; }

    long lastLawChangeDay() { return lastLawChangeDay; }
    void setLastLawChangeDay(long day) { this.lastLawChangeDay = day; }

    /** The raid tallies as of the last {@link #markRaidsSeen} call. */
    int repelledSeen() { return repelledSeen; }
    int lostSeen() { return lostSeen; }
    /**
     * Snapshots both tallies so that raidsRepelled() minus repelledSeen() counts the raids since
     * the last call. For example, 7 repelled now against 5 seen gives 2 new.
     */
    void markRaidsSeen() {
        this.repelledSeen = raidsRepelled;
        this.lostSeen = raidsLost;
    }

    public int coffer() { return coffer; }
    /**
     * Clamps at zero. setCoffer(-5) stores 0, so subtracting more than the balance empties the
     * coffer instead of making it negative.
     */
    void setCoffer(int coffer) { this.coffer = Math.max(0, coffer); }

    public double education() { return education; }
    /**
     * Clamps at zero the same way as the coffer. A negative argument leaves education at 0.0.
     */
    void setEducation(double education) { this.education = Math.max(0D, education); }

    public int classesHeld() { return classesHeld; }
    /**
     * Clamps at zero, so decrementing past the last class stores 0.
     */
    void setClassesHeld(int classesHeld) { this.classesHeld = Math.max(0, classesHeld); }

    /**
     * Both lists are live. Adding or removing entries here is what save writes under listings and
     * requests.
     */
    public List<Listing> listings() { return listings; }
    public List<Request> requests() { return requests; }

    /**
     * Writes every persisted field under a fixed key, and load reads exactly those keys, so
     * renaming a key here needs the matching change in load. The provider is needed only for
     * listing item stacks.
     */
    CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putString("tier", tier.name());
        tag.putLong("founded", founded);
        // The capital is written as two keys only when it is set. load restores it only when the
        // dimension parses and the position key exists.
        if (capital != null) {
            tag.putString("capital_dim", capital.dimension().location().toString());
            tag.putLong("capital_pos", capital.pos().asLong());
        }
        ListTag memberList = new ListTag();
        for (Map.Entry<UUID, Member> entry : members.entrySet()) {
            CompoundTag member = new CompoundTag();
            member.putUUID("uuid", entry.getKey());
            member.putString("role", entry.getValue().role.name());
            member.putString("name", entry.getValue().name);
            member.putInt("named", entry.getValue().namedSubordinates);
            // Profession and its time are written together and only when a profession is set. When
            // they are absent, load reads an empty profession and sets professionTime back to
            // Long.MIN_VALUE.
            if (!entry.getValue().profession.isEmpty()) {
                member.putString("profession", entry.getValue().profession);
                member.putLong("profession_time", entry.getValue().professionTime);
            }
            memberList.add(member);
        }
        tag.put("members", memberList);
        ListTag inviteList = new ListTag();
        for (UUID invite : invites) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("uuid", invite);
            inviteList.add(entry);
        }
        tag.put("invites", inviteList);
        // Claims become a compound keyed by dimension id string, each value being a list of
        // LongTag chunk keys.
        CompoundTag claimTag = new CompoundTag();
        for (Map.Entry<ResourceKey<Level>, Set<Long>> entry : claims.entrySet()) {
            ListTag chunks = new ListTag();
            for (long chunk : entry.getValue()) chunks.add(LongTag.valueOf(chunk));
            claimTag.put(entry.getKey().location().toString(), chunks);
        }
        tag.put("claims", claimTag);
        ListTag siteList = new ListTag();
        for (BuildSite site : sites) siteList.add(site.save());
        tag.put("sites", siteList);
        ListTag buildingList = new ListTag();
        for (BuildSite building : buildings) buildingList.add(building.save());
        tag.put("buildings", buildingList);
        ListTag blueprintTag = new ListTag();
        for (String blueprint : unlockedBlueprints) blueprintTag.add(StringTag.valueOf(blueprint));
        tag.put("unlocked_blueprints", blueprintTag);
        ListTag lawTag = new ListTag();
        // Laws are stored by key(), the string that NationLaw.byKey reads back on load, not by
        // enum name.
        for (NationLaw law : laws) lawTag.add(StringTag.valueOf(law.key()));
        tag.put("laws", lawTag);
        tag.put("relations", saveRelations(relations));
        tag.put("proposals", saveRelations(proposals));
        ListTag storeTag = new ListTag();
        for (GlobalPos store : storehouses) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dim", store.dimension().location().toString());
            entry.putLong("pos", store.pos().asLong());
            storeTag.add(entry);
        }
        tag.put("storehouses", storeTag);
        tag.putBoolean("fed", fed);
        tag.putLong("upkeep_day", upkeepDay);
        tag.putInt("raids_repelled", raidsRepelled);
        tag.putInt("raids_lost", raidsLost);
        tag.putLong("last_raid_day", lastRaidDay);
        tag.putLong("raid_roll_day", raidRollDay);
        // TreeMap iteration is ascending by day, so omens are written oldest day first.
        ListTag omenTag = new ListTag();
        for (Map.Entry<Long, Float> omen : raidOmens.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("day", omen.getKey());
            entry.putFloat("roll", omen.getValue());
            omenTag.add(entry);
        }
        tag.put("raid_omens", omenTag);
        tag.putLong("raid_warned_day", raidWarnedDay);
        tag.putString("state_faith", stateFaith);
        tag.putInt("devotion", devotion);
        tag.putLong("devotion_day", devotionDay);
        tag.putLong("last_festival_day", lastFestivalDay);
        tag.putLong("last_law_change_day", lastLawChangeDay);
        tag.putInt("repelled_seen", repelledSeen);
        tag.putInt("lost_seen", lostSeen);
        tag.putInt("coffer", coffer);
        tag.putDouble("education", education);
        tag.putInt("classes_held", classesHeld);
        ListTag listingTag = new ListTag();
        for (Listing listing : listings) listingTag.add(listing.save(provider));
        tag.put("listings", listingTag);
        ListTag requestTag = new ListTag();
        for (Request request : requests) requestTag.add(request.save());
        tag.put("requests", requestTag);
        return tag;
    }

    /**
     * Stores each entry as the other nation's UUID plus the relation's enum name. It serves both
     * relations and proposals.
     */
    private static ListTag saveRelations(Map<UUID, NationRelation> relations) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, NationRelation> entry : relations.entrySet()) {
            CompoundTag relation = new CompoundTag();
            relation.putUUID("nation", entry.getKey());
            relation.putString("relation", entry.getValue().name());
            list.add(relation);
        }
        return list;
    }

    /**
     * Adds into the given map without clearing it. Entries lacking a nation UUID are skipped, and
     * the name goes through NationRelation.byName.
     */
    private static void loadRelations(ListTag list, Map<UUID, NationRelation> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag relation = list.getCompound(i);
            if (relation.hasUUID("nation")) {
                into.put(relation.getUUID("nation"),
                        NationRelation.byName(relation.getString("relation")));
            }
        }
    }

    /**
     * Builds a fresh nation and overlays the tag. Sites, buildings, listings and requests that
     * fail to load are dropped one by one rather than failing the whole nation.
     */
    static Nation load(CompoundTag tag, HolderLookup.Provider provider) {
        Nation nation = new Nation(tag.getUUID("id"), tag.getString("name"));
        nation.tier = NationTier.byName(tag.getString("tier"));
        nation.founded = tag.getLong("founded");
        ResourceLocation capDim = ResourceLocation.tryParse(tag.getString("capital_dim"));
        if (capDim != null && tag.contains("capital_pos")) {
            nation.capital = GlobalPos.of(
                    ResourceKey.create(Registries.DIMENSION, capDim),
                    BlockPos.of(tag.getLong("capital_pos")));
        }
        // 10 is the NBT compound type id. getList returns an empty list when the stored list holds
        // another type, so such data loads as no members.
        ListTag memberList = tag.getList("members", 10);
        for (int i = 0; i < memberList.size(); i++) {
            CompoundTag member = memberList.getCompound(i);
            Member record = new Member(NationRole.byName(member.getString("role")),
                    member.getString("name"), member.getInt("named"));
            record.profession = member.getString("profession");
            // Falls back to Long.MIN_VALUE when save omitted the time along with an empty
            // profession.
            record.professionTime = member.contains("profession_time")
                    ? member.getLong("profession_time") : Long.MIN_VALUE;
            // Putting members into the LinkedHashMap in list order restores the saved member
            // order.
            nation.members.put(member.getUUID("uuid"), record);
        }
        ListTag inviteList = tag.getList("invites", 10);
        for (int i = 0; i < inviteList.size(); i++) {
            nation.invites.add(inviteList.getCompound(i).getUUID("uuid"));
        }
        CompoundTag claimTag = tag.getCompound("claims");
        // Keys that are not valid resource locations are skipped. 4 is the NBT long type id, and
        // any non-long entry is ignored by the instanceof check.
        for (String key : claimTag.getAllKeys()) {
            ResourceLocation dim = ResourceLocation.tryParse(key);
            if (dim == null) continue;
            Set<Long> chunks = new HashSet<>();
            for (Tag entry : claimTag.getList(key, 4)) {
                if (entry instanceof LongTag longTag) chunks.add(longTag.getAsLong());
            }
            nation.claims.put(
                    ResourceKey.create(Registries.DIMENSION, dim),
                    chunks);
        }
        ListTag siteList = tag.getList("sites", 10);
        for (int i = 0; i < siteList.size(); i++) {
            BuildSite site = BuildSite.load(siteList.getCompound(i));
            if (site != null) nation.sites.add(site);
        }
        ListTag buildingList = tag.getList("buildings", 10);
        for (int i = 0; i < buildingList.size(); i++) {
            BuildSite building = BuildSite.load(buildingList.getCompound(i));
            if (building != null) nation.buildings.add(building);
        }
        // 8 is the NBT string type id. Each saved blueprint string is added back as-is.
        for (Tag entry : tag.getList("unlocked_blueprints", 8)) nation.unlockedBlueprints.add(entry.getAsString());
        // Saved keys are added to the set, which already holds NationLaw.defaults() from the field
        // initializer. Keys that byKey does not recognise are skipped.
        for (Tag entry : tag.getList("laws", 8)) {
            NationLaw law = NationLaw.byKey(entry.getAsString());
            if (law != null) nation.laws.add(law);
        }
        loadRelations(tag.getList("relations", 10), nation.relations);
        loadRelations(tag.getList("proposals", 10), nation.proposals);
        ListTag storeTag = tag.getList("storehouses", 10);
        for (int i = 0; i < storeTag.size(); i++) {
            CompoundTag entry = storeTag.getCompound(i);
            ResourceLocation dim = ResourceLocation.tryParse(entry.getString("dim"));
            if (dim != null) {
                nation.storehouses.add(GlobalPos.of(
                        ResourceKey.create(Registries.DIMENSION, dim),
                        BlockPos.of(entry.getLong("pos"))));
            }
        }
        // A tag without fed loads as fed. The day fields below likewise fall back to their
        // initializer values (-1 or -100) when absent, so a tag missing them matches a new nation.
        nation.fed = !tag.contains("fed") || tag.getBoolean("fed");
        nation.upkeepDay = tag.contains("upkeep_day") ? tag.getLong("upkeep_day") : -1;
        // getInt yields 0 for a missing key, which is also the initial tally.
        nation.raidsRepelled = tag.getInt("raids_repelled");
        nation.raidsLost = tag.getInt("raids_lost");
        nation.lastRaidDay = tag.contains("last_raid_day") ? tag.getLong("last_raid_day") : -100;
        nation.raidRollDay = tag.contains("raid_roll_day") ? tag.getLong("raid_roll_day") : -1;
        ListTag omenTag = tag.getList("raid_omens", 10);
        for (int i = 0; i < omenTag.size(); i++) {
            CompoundTag entry = omenTag.getCompound(i);
            // A later entry for the same day overwrites an earlier one in the map.
            nation.raidOmens.put(entry.getLong("day"), entry.getFloat("roll"));
        }
        nation.raidWarnedDay = tag.contains("raid_warned_day") ? tag.getLong("raid_warned_day") : -1;
        // getString gives the empty string for a missing key, the same value that means no state
        // faith.
        nation.stateFaith = tag.getString("state_faith");
        nation.devotion = tag.getInt("devotion");
        nation.devotionDay = tag.contains("devotion_day") ? tag.getLong("devotion_day") : -1;
        nation.lastFestivalDay = tag.contains("last_festival_day")
                ? tag.getLong("last_festival_day") : -100;
        nation.lastLawChangeDay = tag.contains("last_law_change_day")
                ? tag.getLong("last_law_change_day") : -100;
        nation.repelledSeen = tag.getInt("repelled_seen");
        nation.lostSeen = tag.getInt("lost_seen");
        nation.coffer = tag.getInt("coffer");
        nation.education = tag.getDouble("education");
        nation.classesHeld = tag.getInt("classes_held");
        // Listings whose id is missing or whose stack does not parse come back null and are
        // skipped. The provider is needed for that parse.
        ListTag listingTag = tag.getList("listings", 10);
        for (int i = 0; i < listingTag.size(); i++) {
            Listing listing = Listing.load(listingTag.getCompound(i), provider);
            if (listing != null) nation.listings.add(listing);
        }
        // Requests naming an unregistered item or lacking a UUID come back null and are skipped.
        ListTag requestTag = tag.getList("requests", 10);
        for (int i = 0; i < requestTag.size(); i++) {
            Request request = Request.load(requestTag.getCompound(i));
            if (request != null) nation.requests.add(request);
        }
        return nation;
    }

    /**
     * Creates a Member with an empty profession and professionTime Long.MIN_VALUE, exactly as the
     * constructor does.
     */
    static Member newMember(NationRole role, String name, int named) {
        return new Member(role, name, named);
    }
}
