/*
 * Builds the tag snapshot that the nation book screen shows to one player, and runs the numbered
 * actions the screen sends back. handleAction sends each action to the matching nation service and
 * then calls open, which rebuilds the snapshot, so the player sees the result; only blueprint
 * selection skips that reopen. snapshot looks up the player's nation in NationWorldData once. When
 * the player belongs to a nation, it passes that nation and the data to the add*Data helpers, each
 * of which writes its own keys. Rankings and the chunk map around the player are added in every
 * case. The action ids and cell codes are the plain numbers that the payloads carry.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.feature.nation.blueprint.BlueprintLibrary;
import com.github.ixrotro.trnightmare.network.play2client.OpenNationBookPayload;
import com.github.ixrotro.trnightmare.world.FaithWorldData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The nation book's server side: builds the snapshot a player studies and
 * applies the actions they take in it.
 */
public final class NationBook {
    /**
     * The number of chunks shown on each side of the player's chunk, so the map is 2*4+1 = 9
     * chunks wide, or 81 cells.
     */
    public static final int MAP_RADIUS = 4;
    /** Map cell codes. */
    public static final int CELL_WILD = 0;
    /**
     * Ours and other are relative to the viewer's nation; a player with no nation sees every
     * claimed chunk as CELL_OTHER, because a real owner never equals null.
     */
    public static final int CELL_OURS = 1;
    public static final int CELL_OTHER = 2;

    // The book's action ids.
    public static final int ACTION_FOUND = 0;
    public static final int ACTION_CLAIM = 1;
    public static final int ACTION_UNCLAIM = 2;
    public static final int ACTION_JOIN = 3;
    public static final int ACTION_DECLINE = 4;
    public static final int ACTION_LEAVE = 5;
    /**
     * No case in handleAction handles this id, so it falls through to the empty default and only
     * reopens the book with fresh data.
     */
    public static final int ACTION_REFRESH = 6;
    public static final int ACTION_SELECT_BLUEPRINT = 7;
    public static final int ACTION_DELETE_BLUEPRINT = 8;
    public static final int ACTION_CANCEL_SITE = 9;
    public static final int ACTION_TOGGLE_LAW = 10;
    public static final int ACTION_DIPLOMACY = 11;
    public static final int ACTION_ACCEPT_PROPOSAL = 12;
    public static final int ACTION_DECLINE_PROPOSAL = 13;
    public static final int ACTION_FAITH_ADOPT = 14;
    public static final int ACTION_FAITH_ABANDON = 15;
    public static final int ACTION_FESTIVAL = 16;
    public static final int ACTION_MARKET_BUY = 17;
    public static final int ACTION_MARKET_CANCEL = 18;
    public static final int ACTION_MARKET_COLLECT = 19;
    public static final int ACTION_REQUEST_FULFILL = 20;
    public static final int ACTION_REQUEST_CANCEL = 21;

    /**
     * Caps how many foreign offers go into the market list; the player's own listings are not
     * capped.
     */
    public static final int MAX_OFFERS = 30;

    /**
     * Row caps for the rankings list and the diplomacy list.
     */
    public static final int MAX_RANKED = 12;
    public static final int MAX_DIPLOMACY = 12;

    private NationBook() {
    }

    /** Sends the book's current state and opens it on the client. */
    public static void open(ServerPlayer player, int page) {
        // The snapshot is built at send time, so after an action it already reflects what that
        // action changed.
        PacketDistributor.sendToPlayer(player, new OpenNationBookPayload(snapshot(player, page)));
    }

    /**
     * Applies one action from the book, then re-opens it with a fresh snapshot.
     *
     * @param text   the action's string argument
     * @param x      the action's first integer argument
     * @param z      the action's second integer argument
     */
    public static void handleAction(ServerPlayer player, int action, String text, int x, int z, int page) {
        // In text, x and z, the meaning of each argument depends on the action: text is a name,
        // key or uuid string, and x and z are chunk coordinates, or a relation and an objective
        // for diplomacy.
        switch (action) {
            case ACTION_FOUND -> NationService.found(player, text);
            case ACTION_CLAIM -> NationService.claim(player, new ChunkPos(x, z));
            case ACTION_UNCLAIM -> NationService.unclaim(player, new ChunkPos(x, z));
            case ACTION_JOIN -> NationService.join(player, text);
            case ACTION_DECLINE -> NationService.decline(player, text);
            case ACTION_LEAVE -> NationService.leave(player);
            case ACTION_SELECT_BLUEPRINT -> {
                NationBuilds.select(player, text);
                // Returning here skips the open at the end, so no new snapshot is sent after a
                // blueprint is selected.
                return; // no re-open
            }
            case ACTION_DELETE_BLUEPRINT -> NationBuilds.deleteBlueprint(player, text);
            case ACTION_CANCEL_SITE -> {
                // A malformed site id is silently dropped, and the book still reopens below.
                try {
                    NationBuilds.cancel(player, UUID.fromString(text));
                } catch (IllegalArgumentException ignored) {
                }
            }
            case ACTION_TOGGLE_LAW -> {
                NationLaw law = NationLaw.byKey(text);
                // An unknown law key does nothing.
                if (law != null) NationLaws.toggle(player, law);
            }
            case ACTION_DIPLOMACY -> {
                // Here x is a NationRelation ordinal. WAR goes to declareWar, with z picking the
                // objective through byIndex, and any other ordinal in range becomes a proposal;
                // for example, x = -1 or x = values().length does nothing.
                if (x == NationRelation.WAR.ordinal()) {
                    NationDiplomacy.declareWar(player, text, NationWar.Objective.byIndex(z));
                } else if (x >= 0 && x < NationRelation.values().length) {
                    NationDiplomacy.propose(player, text, NationRelation.values()[x]);
                }
            }
            case ACTION_ACCEPT_PROPOSAL -> NationDiplomacy.accept(player, text);
            case ACTION_DECLINE_PROPOSAL -> NationDiplomacy.decline(player, text);
            case ACTION_FAITH_ADOPT -> NationFaith.adopt(player);
            case ACTION_FAITH_ABANDON -> NationFaith.abandon(player);
            case ACTION_FESTIVAL -> NationFaith.festival(player);
            // These four actions share uuid parsing, and an unparseable id skips the call
            // entirely.
            case ACTION_MARKET_BUY, ACTION_MARKET_CANCEL, ACTION_REQUEST_FULFILL, ACTION_REQUEST_CANCEL -> {
                UUID id = parseId(text);
                if (id != null) switch (action) {
                    case ACTION_MARKET_BUY -> NationMarket.buy(player, id);
                    case ACTION_MARKET_CANCEL -> NationMarket.cancel(player, id);
                    case ACTION_REQUEST_FULFILL -> NationRequests.fulfill(player, id);
                    // The outer case admits only four ids, so this default can only be
                    // ACTION_REQUEST_CANCEL.
                    default -> NationRequests.cancel(player, id);
                }
            }
            case ACTION_MARKET_COLLECT -> NationMarket.collect(player);
            default -> {
            }
        }
        // Reopens on the same page the action came from, so the client stays on its current view.
        open(player, page);
    }

    /** How many distinct material kinds one site's entry carries. */
    private static final int SITE_MATERIALS_SHOWN = 4;

    /** The blueprint library and the build sites for the book's build view. */
    private static void addBuildData(ServerPlayer player, Nation nation, CompoundTag tag) {
        ListTag blueprints = new ListTag();
        for (BlueprintLibrary.Info info : BlueprintLibrary.list(player.getServer(), nation.id())) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", info.id());
            entry.putString("Name", info.name());
            entry.putString("Author", info.author());
            entry.putIntArray("Size", new int[] {info.sizeX(), info.sizeY(), info.sizeZ()});
            entry.putInt("Blocks", info.blocks());
            blueprints.add(entry);
        }
        tag.put("Blueprints", blueprints);
        // The limit is sent as a fixed value, not read from the library.
        tag.putInt("BlueprintLimit", 24);
        ListTag sites = new ListTag();
        for (Nation.BuildSite site : nation.sites()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", site.id.toString());
            entry.putString("Name", site.name);
            entry.putInt("Pass", site.pass);
            entry.putInt("Progress", NationBuilds.progress(player.getServer(), nation, site));
            entry.putLong("Origin", site.origin.asLong());
            ListTag missing = new ListTag();
            // With free building on, Needs is still written, but as an empty list.
            if (!NationBuilds.freeBuilding(player.getServer())) {
                int shown = 0;
                for (Map.Entry<Item, Integer> need : NationBuilds.remaining(player.getServer(), nation, site).entrySet()) {
                    // shown counts every entry, so at most four are added, taken in whatever order
                    // the remaining() map iterates.
                    if (shown++ >= SITE_MATERIALS_SHOWN) break;
                    CompoundTag item = new CompoundTag();
                    item.putString("Item", BuiltInRegistries.ITEM.getKey(need.getKey()).toString());
                    item.putInt("Count", need.getValue());
                    missing.add(item);
                }
            }
            entry.put("Needs", missing);
            sites.add(entry);
        }
        tag.put("Sites", sites);
        tag.putBoolean("FreeBuilding", NationBuilds.freeBuilding(player.getServer()));
    }

    /** The nation's storehouse stocks, raids and laws. */
    private static void addEconomyData(ServerPlayer player, Nation nation, CompoundTag tag) {
        // refresh runs before the treasury is read, so the stocks below come from the refreshed
        // state.
        NationEconomy.refresh(player.getServer(), nation);
        NationEconomy.Treasury treasury = nation.treasury();
        CompoundTag economy = new CompoundTag();
        economy.putInt("Food", treasury.food());
        economy.putInt("Need", NationEconomy.dailyNeed(nation));
        economy.putBoolean("Fed", nation.fed());
        economy.putBoolean("Upkeep", NationEconomy.upkeepEnabled(player.getServer()));
        economy.putInt("Wood", treasury.wood());
        economy.putInt("Stone", treasury.stone());
        economy.putInt("Metal", treasury.metal());
        economy.putInt("Gems", treasury.gems());
        economy.putInt("Tools", treasury.tools());
        economy.putInt("Used", treasury.usedSlots());
        economy.putInt("Total", treasury.totalSlots());
        economy.putInt("Storehouses", nation.storehouses().size());
        economy.putInt("Loaded", treasury.loaded());
        economy.putInt("MaxStorehouses", 24);
        economy.putInt("Workers", nation.workers());
        economy.putInt("Housed", nation.housed());
        tag.put("Economy", economy);
        CompoundTag raids = new CompoundTag();
        raids.putBoolean("Enabled", NationRaids.enabled(player.getServer()));
        raids.putInt("Repelled", nation.raidsRepelled());
        raids.putInt("Lost", nation.raidsLost());
        NationRaids.Status status = NationRaids.status(nation);
        // Remaining and Total are written only when status() returns a status, so the client must
        // treat them as optional.
        if (status != null) {
            raids.putInt("Remaining", status.remaining());
            raids.putInt("Total", status.total());
        }
        tag.put("Raids", raids);
        ListTag laws = new ListTag();
        // Only enabled laws are listed, by key; a law missing from the list is off.
        for (NationLaw law : NationLaw.values()) if (nation.law(law)) laws.add(StringTag.valueOf(law.key()));
        tag.put("Laws", laws);
    }

    /** @return the uuid, or {@code null} if {@code text} isn't one */
    @Nullable
    private static UUID parseId(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** The state faith, the nation's devotion and the festival timing. */
    private static void addFaithData(ServerPlayer player, Nation nation, CompoundTag tag) {
        CompoundTag faith = new CompoundTag();
        Optional<FaithWorldData.FaithRecord> state = NationFaith.stateFaith(player.getServer(), nation);
        // The faith's name, god, type, faithful and worship are written only when the nation has a
        // state faith; devotion, tier and counts are always written.
        state.ifPresent(record -> {
            faith.putString("Name", record.name());
            faith.putString("God", record.leaderName());
            faith.putString("Type", record.faithType());
            faith.putString("Faithful", record.faithfulName());
            faith.putInt("Worship", NationFaith.worshipBonus(player.getServer(), record.name()));
        });
        faith.putInt("Devotion", nation.devotion());
        faith.putInt("Tier", NationFaith.tier(nation));
        faith.putInt("Believers", NationFaith.believers(player.getServer(), nation));
        faith.putInt("Members", nation.members().size());
        // Day time is in ticks, at 24000 per day. For example, dayTime 170000 gives day 7, and
        // with lastFestivalDay 3 the wait is max(0, 3+7-7) = 3 days; it never goes below 0.
        long day = player.getServer().overworld().getDayTime() / 24000L;
        faith.putLong("FestivalWait", Math.max(0L, nation.lastFestivalDay() + 7L - day));
        // The food shown is four per head, so a population of 10 shows 40.
        faith.putInt("FestivalFood", nation.population() * 4);
        // Own is set only when the player personally follows a faith, which may differ from the
        // state faith.
        FaithWorldData.get(player.serverLevel()).faithOf(player.getUUID())
                .ifPresent(own -> faith.putString("Own", own.name()));
        tag.put("Faith", faith);
    }

    /** The coffer, the purse, our listings and other nations' offers. */
    private static void addMarketData(ServerPlayer player, Nation nation, CompoundTag tag) {
        CompoundTag market = new CompoundTag();
        market.putInt("Coffer", nation.coffer());
        market.putInt("Purse", NationPurse.count(player, NationPurse.CURRENCY));
        ListTag own = new ListTag();
        // Our own listings carry their raw listing price and our nation's name.
        for (Nation.Listing listing : nation.listings()) own.add(offerTag(listing, nation.name(), listing.price));
        market.put("Own", own);
        ListTag offers = new ListTag();
        for (NationMarket.Offer offer : NationMarket.offersFor(player.getServer(), nation)) {
            // Stops at MAX_OFFERS; each foreign offer shows the price from NationMarket.price for
            // our nation, not the seller's raw price.
            if (offers.size() >= MAX_OFFERS) break;
            offers.add(offerTag(offer.listing(), offer.seller().name(),
                    NationMarket.price(player.getServer(), nation, offer.listing().price)));
        }
        market.put("Offers", offers);
        tag.put("Market", market);
    }

    /**
     * Item holds the stack's display name, not a registry id, so the client gets text, not an item
     * it could rebuild.
     */
    private static CompoundTag offerTag(Nation.Listing listing, String nationName, int price) {
        CompoundTag entry = new CompoundTag();
        entry.putString("Id", listing.id.toString());
        entry.putString("Item", listing.stack.getHoverName().getString());
        entry.putInt("Count", listing.stack.getCount());
        entry.putInt("Price", price);
        entry.putString("Nation", nationName);
        return entry;
    }

    /** The requests on every board the nation may fill. */
    private static void addRequestData(ServerPlayer player, Nation nation, NationWorldData data, CompoundTag tag) {
        ListTag list = new ListTag();
        for (Nation board : data.all()) {
            // A board the nation cannot fill is skipped whole, along with all of its requests.
            if (!NationRequests.canFulfill(nation, board)) continue;
            for (Nation.Request request : board.requests()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Id", request.id.toString());
                entry.putString("Item", BuiltInRegistries.ITEM.getKey(request.item).toString());
                entry.putInt("Remaining", request.remaining);
                entry.putInt("Total", request.total);
                entry.putInt("Reward", request.escrow);
                entry.putString("Poster", request.posterName);
                entry.putString("Nation", board.name());
                // Mine flags requests the viewing player posted; Carried is how many of the
                // requested item the player holds, counted by NationPurse.
                entry.putBoolean("Mine", request.poster.equals(player.getUUID()));
                entry.putInt("Carried", NationPurse.count(player, request.item));
                list.add(entry);
            }
        }
        tag.put("Requests", list);
    }

    /** Schooling, guilds and the embassies the book's growth page shows. */
    private static void addGrowthData(ServerPlayer player, Nation nation, NationWorldData data, CompoundTag tag) {
        CompoundTag growth = new CompoundTag();
        growth.putDouble("Education", nation.education());
        growth.putFloat("Bonus", (float) NationAcademy.educationBonus(nation));
        growth.putInt("Classes", nation.classesHeld());
        growth.putBoolean("Hall", NationGuilds.hasHall(player.getServer(), nation));
        NationProfession own = NationGuilds.professionOf(nation, player.getUUID());
        // An empty string stands for "no profession", since the tag cannot hold null.
        growth.putString("Own", own == null ? "" : own.key());
        ListTag professions = new ListTag();
        for (NationProfession profession : NationProfession.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Key", profession.key());
            entry.putInt("Online", NationGuilds.online(player.getServer(), nation, profession));
            entry.putInt("Total", NationGuilds.total(nation, profession));
            entry.putFloat("Factor", NationGuilds.factor(player.getServer(), nation, profession));
            professions.add(entry);
        }
        growth.put("Professions", professions);
        ListTag embassies = new ListTag();
        for (NationEmbassies.Embassy embassy : NationEmbassies.of(player.getServer(), nation)) {
            Nation owner = data.byId(embassy.owner());
            Nation host = data.byId(embassy.host());
            CompoundTag entry = new CompoundTag();
            // A nation id that no longer resolves shows as "?" rather than dropping the embassy.
            entry.putString("Owner", owner == null ? "?" : owner.name());
            entry.putString("Host", host == null ? "?" : host.name());
            entry.putInt("X", embassy.pos().pos().getX());
            entry.putInt("Y", embassy.pos().pos().getY());
            entry.putInt("Z", embassy.pos().pos().getZ());
            entry.putBoolean("Active", NationEmbassies.active(player.getServer(), embassy));
            entry.putBoolean("Ours", embassy.owner().equals(nation.id()));
            embassies.add(entry);
        }
        growth.put("Embassies", embassies);
        tag.put("Growth", growth);
    }

    /** The other nations, proposals first, as the diplomacy page shows them. */
    private static void addDiplomacyData(MinecraftServer server, NationWorldData data, Nation nation,
                                         CompoundTag tag) {
        List<Nation> others = new ArrayList<>();
        // The comparison is by identity, which excludes the player's own nation object.
        for (Nation other : data.all()) if (other != nation) others.add(other);
        // Ordered by priority(), then case-insensitively by name; for example, a proposal from
        // "beta" comes before a war with "Alpha", and "alpha" and "Beta" at the same priority sort
        // alpha first.
        others.sort(Comparator
                .comparingInt((Nation other) -> priority(nation, other))
                .thenComparing(Nation::name, String.CASE_INSENSITIVE_ORDER));
        ListTag list = new ListTag();
        // Only the first MAX_DIPLOMACY nations after sorting are sent, so peaceful nations far
        // down the order may be cut.
        for (Nation other : others.subList(0, Math.min(MAX_DIPLOMACY, others.size()))) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", other.name());
            entry.putString("Tier", other.tier().key());
            entry.putInt("Population", other.population());
            entry.putInt("Relation", nation.relationWith(other.id()).ordinal());
            // A proposal another nation made to us is stored on our nation, and one we made is
            // stored on theirs; -1 means there is none.
            NationRelation incoming = nation.proposals().get(other.id());
            NationRelation outgoing = other.proposals().get(nation.id());
            entry.putInt("Incoming", incoming == null ? -1 : incoming.ordinal());
            entry.putInt("Outgoing", outgoing == null ? -1 : outgoing.ordinal());
            NationWars.addBookData(server, nation, other, entry);
            list.add(entry);
        }
        tag.put("Diplomacy", list);
        tag.putFloat("Commerce", NationDiplomacy.commerceBonus(nation));
    }

    private static int priority(Nation nation, Nation other) {
        // Lower values sort first: a pending proposal to us is 0, then war 1, ally 2, trade 3, and
        // every other relation 4.
        if (nation.proposals().containsKey(other.id())) return 0; // awaiting our answer
        return switch (nation.relationWith(other.id())) {
            case WAR -> 1;
            case ALLY -> 2;
            case TRADE -> 3;
            default -> 4;
        };
    }

    /** The top of the nation rankings. */
    private static void addRankings(ServerPlayer player, Nation nation, CompoundTag tag) {
        ListTag list = new ListTag();
        List<Nation> ranked = NationDiplomacy.rankings(player.getServer());
        // Sends at most MAX_RANKED rows in the order rankings() returns them; Ours compares by
        // identity, so a nationless player has no row marked.
        for (int i = 0; i < Math.min(MAX_RANKED, ranked.size()); i++) {
            Nation entry = ranked.get(i);
            CompoundTag row = new CompoundTag();
            row.putString("Name", entry.name());
            row.putString("Tier", entry.tier().key());
            row.putInt("Population", entry.population());
            row.putInt("Claims", entry.claimCount());
            row.putInt("Repelled", entry.raidsRepelled());
            row.putBoolean("Ours", entry == nation);
            list.add(row);
        }
        tag.put("Rankings", list);
    }

    /**
     * Snapshot reads the shared NationWorldData once and uses the same nation object for every
     * helper and for the map colouring below.
     */
    private static CompoundTag snapshot(ServerPlayer player, int page) {
        NationWorldData data = NationService.data(player.getServer());
        Nation nation = data.nationOf(player.getUUID());
        CompoundTag tag = new CompoundTag();
        tag.putInt("Page", page);
        tag.putBoolean("HasLeader", NationService.hasLeadership(player));
        tag.putBoolean("MayFound", NationService.mayFound(player));
        ListTag invites = new ListTag();
        // Invites are collected only for players with no nation; members always get an empty list.
        if (nation == null) {
            for (Nation other : data.all()) {
                if (other.invites().contains(player.getUUID())) invites.add(StringTag.valueOf(other.name()));
            }
        }
        tag.put("Invites", invites);
        if (nation != null) {
            CompoundTag info = new CompoundTag();
            info.putString("Name", nation.name());
            info.putString("Tier", nation.tier().key());
            info.putInt("Population", nation.population());
            info.putInt("Claims", nation.claimCount());
            info.putInt("ClaimLimit", nation.claimLimit());
            info.putString("Role", nation.roleOf(player.getUUID()).key());
            NationTier[] tiers = NationTier.values();
            // NextTier and NextPopulation are left out when the nation is already at the last
            // tier.
            int next = nation.tier().ordinal() + 1;
            if (next < tiers.length) {
                info.putString("NextTier", tiers[next].key());
                info.putInt("NextPopulation", tiers[next].population());
            }
            GlobalPos capital = nation.capital();
            if (capital != null) {
                info.putInt("CapitalX", capital.pos().getX());
                info.putInt("CapitalZ", capital.pos().getZ());
                info.putString("CapitalDim", capital.dimension().location().toString());
            }
            ListTag members = new ListTag();
            for (Map.Entry<UUID, Nation.Member> entry : nation.members().entrySet()) {
                CompoundTag member = new CompoundTag();
                member.putString("Name", entry.getValue().name);
                member.putString("Role", entry.getValue().role.key());
                // A member counts as online when the server's player list finds them by uuid.
                member.putBoolean("Online", player.getServer().getPlayerList().getPlayer(entry.getKey()) != null);
                members.add(member);
            }
            info.put("Members", members);
            tag.put("Nation", info);
            tag.putBoolean("CanManage", nation.roleOf(player.getUUID()).canManage());
            tag.putBoolean("IsRuler", nation.roleOf(player.getUUID()) == NationRole.RULER);
            addBuildData(player, nation, tag);
            addEconomyData(player, nation, tag);
            addDiplomacyData(player.getServer(), data, nation, tag);
            addFaithData(player, nation, tag);
            addMarketData(player, nation, tag);
            addRequestData(player, nation, data, tag);
            addGrowthData(player, nation, data, tag);
        }
        // Rankings are added even when nation is null, which is why addRankings accepts a null
        // nation.
        addRankings(player, nation, tag);
        // The map around the player: cell codes, a palette of the nations
        // shown, and the nation's capital chunk when it lies in this dimension.
        ResourceKey<Level> dimension = player.level().dimension();
        ChunkPos center = player.chunkPosition();
        int size = MAP_RADIUS * 2 + 1;
        int[] cells = new int[size * size];
        int[] owners = new int[size * size];
        List<String> ownerNames = new ArrayList<>();
        for (int dz = -MAP_RADIUS; dz <= MAP_RADIUS; dz++) {
            for (int dx = -MAP_RADIUS; dx <= MAP_RADIUS; dx++) {
                // Cells are stored row by row. For example, dx = dz = -4 gives index 0, and the
                // player's own chunk, dx = dz = 0, gives 4*9+4 = 40.
                int index = (dz + MAP_RADIUS) * size + (dx + MAP_RADIUS);
                Nation owner = data.nationAt(dimension, ChunkPos.asLong(center.x + dx, center.z + dz));
                if (owner == null) {
                    cells[index] = CELL_WILD;
                    // Wild cells get owner -1, which is outside the Names palette.
                    owners[index] = -1;
                } else {
                    cells[index] = owner == nation ? CELL_OURS : CELL_OTHER;
                    // Each nation name gets a palette index the first time it appears while
                    // scanning rows in order of increasing z, and later chunks of that nation
                    // reuse the same index.
                    int nameIndex = ownerNames.indexOf(owner.name());
                    if (nameIndex < 0) {
                        ownerNames.add(owner.name());
                        nameIndex = ownerNames.size() - 1;
                    }
                    owners[index] = nameIndex;
                }
            }
        }
        CompoundTag map = new CompoundTag();
        map.putInt("CX", center.x);
        map.putInt("CZ", center.z);
        map.putInt("Radius", MAP_RADIUS);
        map.putIntArray("Cells", cells);
        map.putIntArray("Owners", owners);
        ListTag names = new ListTag();
        ownerNames.forEach(name -> names.add(StringTag.valueOf(name)));
        map.put("Names", names);
        // The capital chunk is marked only when the capital lies in the dimension the player is
        // viewing.
        if (nation != null && nation.capital() != null && nation.capital().dimension().equals(dimension)) {
            ChunkPos capital = new ChunkPos(nation.capital().pos());
            map.putInt("CapX", capital.x);
            map.putInt("CapZ", capital.z);
        }
        tag.put("Map", map);
        return tag;
    }
}
