/*
 * Carries out every player-facing nation action: founding, claiming and releasing chunks,
 * invitations, membership and roles, renaming and disbanding. Each public action first checks its
 * preconditions in a fixed order, and the first failed check ends it through fail, before any
 * state changes. Nation state lives in NationWorldData, while charters live in each player's
 * persistent NBT. Successful actions edit that data, mirror land claims into FTB Chunks, refresh
 * affected players through NationSkills.sync and announce the result. Any change to membership or
 * to a member's named-subordinate count ends with updateTier, so the tier follows population.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.feature.nation.blueprint.BlueprintLibrary;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.TensuraStats;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The rules of nation life, as one set of operations the commands call into.
 * Founding a nation requires the Leadership skill ({@link #hasLeadership}).
 * Operations defined over a nation act on the caller's <em>own</em> nation.
 *
 * <p>Failures are reported to the player as a red chat message and return
 * {@code false}. The nation's tier is recomputed whenever membership changes.
 */
public final class NationService {

    /**
     * Chunk radius around the founder's chunk. A radius of 1 gives the 3x3 block of chunks that
     * found checks and claims with its -1..1 loops.
     */
    public static final int FOUNDING_RADIUS = 1;
    private static final String TAG_CHARTER = "trnightmare_nation_charter";
    /**
     * Largest per-axis chunk offset between the player and a chunk they claim or release.
     * withinReach tests it as a square, so a player may act on a 17x17 area of chunks centred on
     * their own.
     */
    public static final int MAX_REMOTE_CLAIM_DISTANCE = 8;
    /**
     * Allowed names are 3 to 24 characters of ASCII letters, digits, apostrophe, space or hyphen.
     * Whitespace is normalised before this is matched, so "  Iron   Vale " becomes "Iron Vale" and
     * passes, while "Io" or "Vale!" fails.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9' \\-]{3,24}");

    private NationService() {
    }

    public static NationWorldData data(MinecraftServer server) {
        return NationWorldData.get(server);
    }

    /* -------------------------------------------------------------- queries */

    @Nullable
    public static Nation nationOf(ServerPlayer player) {
        return data(player.getServer()).nationOf(player.getUUID());
    }

    @Nullable
    public static Nation nationAt(MinecraftServer server, ResourceKey<Level> dim, ChunkPos chunk) {
        return data(server).nationAt(dim, chunk.toLong());
    }

    /** {@code true} if the player holds the Leadership skill. */
    public static boolean hasLeadership(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.LEADER.get()).isPresent();
    }

    /**
     * {@code true} while free nation-founding is open (the gamerule is on).
     * Leadership is still required to found a nation.
     */
    public static boolean isFoundingOpen(MinecraftServer server) {
        return server.getGameRules().getBoolean(TRNightmareGamerules.FREE_NATION_FOUNDING);
    }

    /** {@code true} if the player holds a persistent nation charter. */
    public static boolean hasCharter(ServerPlayer player) {
        // Reads from the nested PlayerPersisted compound rather than the root persistent data, so
        // a missing tag reads as false.
        return persisted(player).getBoolean(TAG_CHARTER);
    }

    /** {@code true} if the player may found — charter held, or the gate is open. */
    public static boolean mayFound(ServerPlayer player) {
        // The gamerule is checked first, so when it is on the charter is never consulted. Callers
        // still check Leadership separately.
        return isFoundingOpen(player.getServer()) || hasCharter(player);
    }

    /** Grant or revoke a nation charter. */
    public static void setCharter(ServerPlayer player, boolean granted) {
        if (granted) {
            persisted(player).putBoolean(TAG_CHARTER, true);
        } else {
            persisted(player).remove(TAG_CHARTER);
        }
    }

    /**
     * Returns the nested compound, creating it if needed. Type id 10 is NBT's compound type.
     * Creating and storing it first matters because getCompound hands back a fresh, unattached tag
     * when the key is absent, and then writes from setCharter would be lost.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted", 10)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /* ---------------------------------------------------------- membership */

    /** Found a new nation with the caller as ruler, claiming the surrounding 3x3. */
    public static boolean found(ServerPlayer player, String rawName) {
        // Checks run in a fixed order: Leadership, then charter or open gate, then not already a
        // member, then a valid and unused name, then free land. A player lacking both Leadership
        // and a charter is told about Leadership only.
        NationWorldData data = data(player.getServer());
        if (!hasLeadership(player)) {
            return fail(player, "needs_leader");
        }
        if (!mayFound(player)) {
            return fail(player, "needs_charter");
        }
        if (data.nationOf(player.getUUID()) != null) {
            return fail(player, "already_member");
        }
        String name = cleanName(rawName);
        if (name == null) {
            return fail(player, "bad_name");
        }
        if (data.byName(name) != null) {
            return fail(player, "name_taken", name);
        }

        ResourceKey<Level> dim = player.level().dimension();
        ChunkPos center = player.chunkPosition();
        // Scans all nine chunks before claiming any of them, so a conflict anywhere, in this mod's
        // records or in FTB Chunks, aborts founding with nothing created and nothing claimed.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (data.nationAt(dim, ChunkPos.asLong(center.x + dx, center.z + dz)) != null) {
                    return fail(player, "land_taken");
                }
                // FTB Chunks must not already own any of these either.
                Component ftbOwner = FtbChunksCompat.foreignClaimant(player.getServer(), dim,
                    ChunkPos.asLong(center.x + dx, center.z + dz));
                if (ftbOwner != null) {
                    return fail(player, "ftb_land_taken", ftbOwner);
                }
            }
        }

        // The capital is the founder's current block position, so the capital chunk is the centre
        // of the 3x3 and unclaim will refuse to release it.
        Nation nation = data.create(name, player.getUUID(), player.getGameProfile().getName(),
            namedSubordinates(player), GlobalPos.of(dim, player.blockPosition()), player.level().getGameTime());
        // Claim the 3x3 in our own records, then mirror each into FTB Chunks. Mirror
        // failures are only reported — the nation's own claim stands regardless.
        int ftbFailures = 0;
        Component ftbReason = null;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long chunk = ChunkPos.asLong(center.x + dx, center.z + dz);
                data.claim(nation, dim, chunk);
                Component failure = FtbChunksCompat.mirror(player, dim, chunk);
                if (failure != null) {
                    ftbFailures++;
                    ftbReason = failure;
                }
            }
        }
        if (ftbReason != null) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ftb_mirror_failed_some",
                ftbFailures, ftbReason).withStyle(ChatFormatting.YELLOW), false);
        }
        // The tier is set without a nation broadcast, since the server-wide founding announcement
        // follows.
        updateTier(player.getServer(), nation, false);
        NationSkills.sync(player);
        player.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
            "trnightmare.nation.msg.founded", player.getDisplayName(), nation.name()).withStyle(ChatFormatting.GOLD), false);
        return true;
    }

    /** Claim one chunk for the caller's nation. */
    public static boolean claim(ServerPlayer player, ChunkPos chunk) {
        NationWorldData data = data(player.getServer());
        Nation nation = data.nationOf(player.getUUID());
        if (nation == null) {
            return fail(player, "no_nation");
        }
        if (!nation.roleOf(player.getUUID()).canManage()) {
            return fail(player, "no_permission");
        }
        ResourceKey<Level> dim = player.level().dimension();
        // Reach is checked before ownership, so a distant chunk reports too_far even when it is
        // already owned.
        if (!withinReach(player, chunk)) {
            return fail(player, "too_far");
        }
        Nation owner = data.nationAt(dim, chunk.toLong());
        if (owner == nation) {
            return fail(player, "already_ours");
        }
        if (owner != null) {
            return fail(player, "claimed_by", owner.name());
        }
        // The chunk might already be someone else's FTB Chunks claim — never sit on it.
        Component ftbOwner = FtbChunksCompat.foreignClaimant(player.getServer(), dim, chunk.toLong());
        if (ftbOwner != null) {
            return fail(player, "ftb_claimed_by", ftbOwner);
        }
        // The limit is checked before adjacency. A nation at its limit is told so even for a chunk
        // it could not have claimed anyway.
        if (nation.claimCount() >= nation.claimLimit()) {
            return fail(player, "claim_limit", nation.claimLimit(), nation.tier().displayName());
        }
        // Adjacency is only enforced when the nation already holds claims in this dimension. The
        // first claim in a new dimension may therefore be any free chunk within reach.
        if (nation.claims().containsKey(dim) && !touchesTerritory(nation, dim, chunk)) {
            return fail(player, "not_adjacent");
        }
        // The nation's own claim is recorded before mirroring. The overlay message (second
        // argument true) shows the updated count against the limit.
        data.claim(nation, dim, chunk.toLong());
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.claimed",
            chunk.x, chunk.z, nation.claimCount(), nation.claimLimit()).withStyle(ChatFormatting.GREEN), true);
        // Mirror to FTB Chunks. A failure only notes it in chat — our own claim holds.
        Component ftbReason = FtbChunksCompat.mirror(player, dim, chunk.toLong());
        if (ftbReason != null) {
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg.ftb_mirror_failed",
                ftbReason).withStyle(ChatFormatting.YELLOW), false);
        }
        return true;
    }

    /** Release one chunk. The capital chunk cannot be released. */
    public static boolean unclaim(ServerPlayer player, ChunkPos chunk) {
        NationWorldData data = data(player.getServer());
        Nation nation = data.nationOf(player.getUUID());
        if (nation == null) {
            return fail(player, "no_nation");
        }
        if (!nation.roleOf(player.getUUID()).canManage()) {
            return fail(player, "no_permission");
        }
        ResourceKey<Level> dim = player.level().dimension();
        if (!withinReach(player, chunk)) {
            return fail(player, "too_far");
        }
        // Ownership is tested before the capital check, so a non-owned capital-looking chunk
        // reports not_ours.
        if (!nation.owns(dim, chunk.toLong())) {
            return fail(player, "not_ours");
        }
        // A nation without a capital has no protected chunk. Otherwise the chunk holding the
        // capital block, in the capital's dimension, cannot be released.
        GlobalPos capital = nation.capital();
        if (capital != null && capital.dimension().equals(dim)
            && new ChunkPos(capital.pos()).equals(chunk)) {
            return fail(player, "capital_chunk");
        }
        data.unclaim(nation, dim, chunk.toLong());
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.unclaimed",
            chunk.x, chunk.z, nation.claimCount(), nation.claimLimit()).withStyle(ChatFormatting.YELLOW), true);
        return true;
    }

    /** Invite a player (the caller must manage the nation). */
    public static boolean invite(ServerPlayer actor, ServerPlayer target) {
        NationWorldData data = data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        if (!nation.roleOf(actor.getUUID()).canManage()) {
            return fail(actor, "no_permission");
        }
        // Reference equality suffices here because a player has one ServerPlayer instance.
        // Inviting oneself reports the same message as inviting someone who already has a nation.
        if (target == actor || data.nationOf(target.getUUID()) != null) {
            return fail(actor, "target_has_nation", target.getDisplayName());
        }
        // The nation object is edited in place, so data.touch() follows, as it does after every
        // in-place edit in this class.
        nation.invites().add(target.getUUID());
        data.touch();
        actor.sendSystemMessage(Component.translatable("trnightmare.nation.msg.invite_sent",
            target.getDisplayName()).withStyle(ChatFormatting.GREEN));
        // The invited player gets a clickable line that runs this join command, with the command
        // shown on hover.
        String command = "/nation join " + nation.name();
        target.sendSystemMessage(Component.translatable("trnightmare.nation.msg.invited",
                actor.getDisplayName(), nation.name()).withStyle(ChatFormatting.GOLD)
            .append(Component.literal(" "))
            .append(Component.translatable("trnightmare.nation.msg.click_join").withStyle(s -> s
                .withColor(ChatFormatting.GREEN).withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(command))))));
        return true;
    }

    /** Join a nation that has invited the caller. Joins as a common citizen. */
    public static boolean join(ServerPlayer player, String nationName) {
        NationWorldData data = data(player.getServer());
        if (data.nationOf(player.getUUID()) != null) {
            return fail(player, "already_member");
        }
        Nation nation = data.byName(nationName);
        if (nation == null) {
            return fail(player, "unknown_nation", nationName);
        }
        // Only players whose UUID is in the nation's invite set may join, and they always enter
        // with the CITIZEN role.
        if (!nation.invites().contains(player.getUUID())) {
            return fail(player, "not_invited", nation.name());
        }
        data.addMember(nation, player.getUUID(), player.getGameProfile().getName(), NationRole.CITIZEN, namedSubordinates(player));
        NationSkills.sync(player);
        // The broadcast comes after addMember, so the newcomer also sees the join message. The
        // tier update then announces any change.
        broadcast(player.getServer(), nation, Component.translatable("trnightmare.nation.msg.joined",
            player.getDisplayName(), nation.name()).withStyle(ChatFormatting.GREEN));
        updateTier(player.getServer(), nation, true);
        return true;
    }

    /** Decline an outstanding invitation. */
    public static boolean decline(ServerPlayer player, String nationName) {
        NationWorldData data = data(player.getServer());
        Nation nation = data.byName(nationName);
        // remove returns false when the player was not invited. An unknown nation and a missing
        // invitation therefore give the same not_invited message.
        if (nation == null || !nation.invites().remove(player.getUUID())) {
            return fail(player, "not_invited", nationName);
        }
        data.touch();
        player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.declined", nation.name()));
        return true;
    }

    /** Leave the caller's nation. The ruler must transfer governance first. */
    public static boolean leave(ServerPlayer player) {
        NationWorldData data = data(player.getServer());
        Nation nation = data.nationOf(player.getUUID());
        if (nation == null) {
            return fail(player, "no_nation");
        }
        // A ruler can never leave. With other members present they must transfer first, and alone
        // they are pointed to disband.
        if (nation.roleOf(player.getUUID()) == NationRole.RULER) {
            if (nation.members().size() > 1) {
                return fail(player, "ruler_must_transfer");
            }
            // A lone ruler is pointed to disbanding instead.
            return fail(player, "ruler_disband_hint");
        }
        // The member is removed before the broadcast, so the leaver gets only the "left" message
        // and the remaining members get member_left.
        data.removeMember(nation, player.getUUID());
        NationSkills.sync(player);
        player.sendSystemMessage(Component.translatable("trnightmare.nation.msg.left", nation.name()));
        broadcast(player.getServer(), nation, Component.translatable("trnightmare.nation.msg.member_left", player.getDisplayName()));
        updateTier(player.getServer(), nation, true);
        return true;
    }

    /** Remove a member (the caller must manage, and outrank, the target). */
    public static boolean kick(ServerPlayer actor, String targetName) {
        NationWorldData data = data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        // The target is matched by stored name, case-insensitively, so an offline member can be
        // kicked too.
        UUID target = memberByName(nation, targetName);
        if (target == null) {
            return fail(actor, "not_member", targetName);
        }
        NationRole actorRole = nation.roleOf(actor.getUUID());
        NationRole targetRole = nation.roleOf(target);
        // Fails unless the actor can manage, is not kicking themself, and the target's role
        // ordinal is strictly below the actor's. Two members of equal role cannot kick each other.
        if (!actorRole.canManage() || target.equals(actor.getUUID()) || targetRole.ordinal() >= actorRole.ordinal()) {
            return fail(actor, "no_permission");
        }
        data.removeMember(nation, target);
        // Synced by UUID because the kicked player may be offline.
        NationSkills.sync(actor.getServer(), target);
        // Broadcast after removal, so the kicked player is not in the member list. An online
        // target instead gets the separate red notice below.
        broadcast(actor.getServer(), nation, Component.translatable("trnightmare.nation.msg.kicked", targetName, actor.getDisplayName()));
        ServerPlayer online = actor.getServer().getPlayerList().getPlayer(target);
        if (online != null) {
            online.sendSystemMessage(Component.translatable("trnightmare.nation.msg.you_were_kicked", nation.name()).withStyle(ChatFormatting.RED));
        }
        updateTier(actor.getServer(), nation, true);
        return true;
    }

    /** Promote/demote a member. Ruler only; cannot set another ruler or self. */
    public static boolean setRole(ServerPlayer actor, String targetName, NationRole role) {
        NationWorldData data = data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        // Only the ruler may change roles, and no one can be made RULER this way. Transfer is the
        // only path to a new ruler.
        if (nation.roleOf(actor.getUUID()) != NationRole.RULER || role == NationRole.RULER) {
            return fail(actor, "no_permission");
        }
        UUID target = memberByName(nation, targetName);
        // Naming oneself is reported as not_member, the same as an unknown name.
        if (target == null || target.equals(actor.getUUID())) {
            return fail(actor, "not_member", targetName);
        }
        nation.member(target).role = role;
        NationSkills.sync(actor.getServer(), target);
        data.touch();
        broadcast(actor.getServer(), nation, Component.translatable("trnightmare.nation.msg.role_changed", targetName, role.displayName()));
        return true;
    }

    /** Hand sovereignty to another member who also holds Leadership. */
    public static boolean transfer(ServerPlayer actor, ServerPlayer target) {
        NationWorldData data = data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        if (nation.roleOf(actor.getUUID()) != NationRole.RULER) {
            return fail(actor, "no_permission");
        }
        // The target must be an online player, since the method takes a ServerPlayer, and must
        // already be a member of the actor's nation.
        if (target == actor || nation.member(target.getUUID()) == null) {
            return fail(actor, "not_member", target.getGameProfile().getName());
        }
        if (!hasLeadership(target)) {
            return fail(actor, "target_needs_leader", target.getDisplayName());
        }
        // The outgoing ruler is demoted to EXECUTIVE before the target is raised. Both changes
        // happen on the same call, so the nation has one ruler once transfer returns.
        nation.member(actor.getUUID()).role = NationRole.EXECUTIVE;
        nation.member(target.getUUID()).role = NationRole.RULER;
        NationSkills.sync(actor);
        NationSkills.sync(target);
        data.touch();
        broadcast(actor.getServer(), nation, Component.translatable("trnightmare.nation.msg.transferred",
            target.getDisplayName(), nation.name()).withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Rename the nation. Ruler only. */
    public static boolean rename(ServerPlayer actor, String rawName) {
        NationWorldData data = data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        if (nation.roleOf(actor.getUUID()) != NationRole.RULER) {
            return fail(actor, "no_permission");
        }
        String name = cleanName(rawName);
        if (name == null) {
            return fail(actor, "bad_name");
        }
        Nation existing = data.byName(name);
        // A match that is this same nation is allowed, so renaming to the nation's own current
        // name does not fail as taken.
        if (existing != null && existing != nation) {
            return fail(actor, "name_taken", name);
        }
        String old = nation.name();
        data.rename(nation, name);
        broadcast(actor.getServer(), nation, Component.translatable("trnightmare.nation.msg.renamed", old, name).withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Disband the caller's nation. Ruler only. */
    public static boolean disband(ServerPlayer actor) {
        NationWorldData data = data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) {
            return fail(actor, "no_nation");
        }
        if (nation.roleOf(actor.getUUID()) != NationRole.RULER) {
            return fail(actor, "no_permission");
        }
        // The broadcast runs while the members are still recorded, so they all receive it.
        broadcast(actor.getServer(), nation, Component.translatable("trnightmare.nation.msg.disbanded", nation.name()).withStyle(ChatFormatting.RED));
        // Settle the market first: refund every standing buy order's escrow to its
        // poster and pay out every unsold listing plus the coffer to the ruler.
        settleAccounts(actor.getServer(), nation, actor);
        // The member UUIDs are copied before data.disband so they can still be synced after the
        // nation is gone.
        List<UUID> formerMembers = List.copyOf(nation.members().keySet());
        data.disband(nation);
        // Blueprints are nation-bound — the nation is gone, so its plans go with it.
        BlueprintLibrary.deleteAll(actor.getServer(), nation.id());
        formerMembers.forEach(member -> NationSkills.sync(actor.getServer(), member));
        return true;
    }

    /**
     * Wind up a nation's standing accounts before it is disbanded: refund every
     * outstanding buy order's escrow to its poster if online, and pay out every
     * unsold listing + the coffer to the ruler if given. Afterwards requests,
     * listings and the coffer are cleared.
     */
    private static void settleAccounts(MinecraftServer server, Nation nation, @Nullable ServerPlayer ruler) {
        // Escrow goes back only to posters online at this moment. The requests are cleared
        // afterwards either way.
        for (Nation.Request r : nation.requests()) {
            ServerPlayer poster = server.getPlayerList().getPlayer(r.poster);
            if (poster != null) {
                NationPurse.give(poster, NationPurse.CURRENCY, r.escrow);
            }
        }
        // With a null ruler, listings and coffer are not paid out to anyone, but they are still
        // cleared below.
        if (ruler != null) {
            for (Nation.Listing l : nation.listings()) {
                // Each listed stack is copied before it is given, so the stack stored in the
                // listing is not handed out itself.
                NationPurse.give(ruler, l.stack.copy());
            }
            NationPurse.give(ruler, NationPurse.CURRENCY, nation.coffer());
        }
        nation.requests().clear();
        nation.listings().clear();
        nation.setCoffer(0);
    }

    /**
     * Administratively disband a nation by name, bypassing ruler permissions.
     * Returns {@code true} if a nation was found and disbanded.
     */
    public static boolean adminDisband(MinecraftServer server, String nationName) {
        // No player is involved, so an unknown name returns false with no chat message.
        NationWorldData data = data(server);
        Nation nation = data.byName(nationName);
        if (nation == null) {
            return false;
        }
        broadcast(server, nation, Component.translatable("trnightmare.nation.msg.disbanded", nation.name()).withStyle(ChatFormatting.RED));
        UUID rulerId = nation.ruler();
        // The ruler is paid only when present and online. Otherwise settleAccounts runs with null
        // and pays out no listings or coffer.
        settleAccounts(server, nation, rulerId == null ? null : server.getPlayerList().getPlayer(rulerId));
        List<UUID> formerMembers = List.copyOf(nation.members().keySet());
        data.disband(nation);
        BlueprintLibrary.deleteAll(server, nation.id());
        formerMembers.forEach(member -> NationSkills.sync(server, member));
        return true;
    }

    /* ------------------------------------------------------- shared helpers */

    /**
     * Refresh a member's named-subordinate count and name from the player and
     * recompute the nation's tier.
     */
    public static void refreshMember(ServerPlayer player) {
        NationWorldData data = data(player.getServer());
        Nation nation = data.nationOf(player.getUUID());
        if (nation == null) {
            return;
        }
        Nation.Member member = nation.member(player.getUUID());
        int named = namedSubordinates(player);
        String name = player.getGameProfile().getName();
        // touch is called only when the count or name actually changed. The tier is recomputed and
        // announced on every call regardless.
        if (member.namedSubordinates != named || !member.name.equals(name)) {
            member.namedSubordinates = named;
            member.name = name;
            data.touch();
        }
        updateTier(player.getServer(), nation, true);
    }

    /**
     * Work-efficiency multiplier a worker enjoys while it stands in one of its
     * owner's nation's chunks. Territory confers no benefit elsewhere.
     */
    public static float territoryWorkBonus(@Nullable ServerPlayer owner, LivingEntity worker) {
        if (owner == null) {
            return 1.0F;
        }
        NationWorldData data = data(owner.getServer());
        Nation nation = data.nationOf(owner.getUUID());
        if (nation == null) {
            return 1.0F;
        }
        // The bonus applies only when the worker's chunk belongs to the very same nation as its
        // owner; any other owner or no owner gives 1.0.
        if (data.nationAt(worker.level().dimension(), worker.chunkPosition().toLong()) != nation) {
            return 1.0F;
        }
        // The bonuses add, and do not multiply. For example, tier 0.10 plus commerce 0.05 plus
        // faith 0.00 gives 1.15.
        return 1.0F + nation.tier().workBonus() + NationDiplomacy.commerceBonus(nation)
            + NationFaith.workBonus(nation);
    }

    /** The info lines describing a nation. */
    public static List<Component> describe(Nation nation, MinecraftServer server) {
        // Lines come in a fixed order: header, population with next-tier target, claims, capital
        // if any, deterrence if any, operator lines, then one line per member.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("trnightmare.nation.info.header",
            nation.name(), nation.tier().displayName()).withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable("trnightmare.nation.info.population",
            nation.population(), nextTierText(nation)));
        lines.add(Component.translatable("trnightmare.nation.info.claims", nation.claimCount(), nation.claimLimit()));
        GlobalPos capital = nation.capital();
        if (capital != null) {
            lines.add(Component.translatable("trnightmare.nation.info.capital",
                capital.pos().getX(), capital.pos().getZ(), capital.dimension().location().toString()));
        }
        // Deterrence, shown only when it reduces anything.
        NationDeterrence.Tally def = NationDeterrence.tally(server, nation);
        // The deterrence reduction is shown as a rounded percentage, e.g. 0.125 becomes 13.
        // Handled and beast counts are summed into one figure.
        if (def.reduction() > 0.0F) {
            lines.add(Component.translatable("trnightmare.nation.info.deterrence",
                Math.round(def.reduction() * 100.0F), def.handled() + def.beasts(), def.daemons(), def.operators()));
        }
        lines.addAll(NationOperators.describeNation(nation));
        // Online members are shown green, offline ones grey.
        for (var entry : nation.members().entrySet()) {
            boolean online = server.getPlayerList().getPlayer(entry.getKey()) != null;
            lines.add(Component.literal(" - ").append(Component.literal(entry.getValue().name))
                .append(Component.literal(" (")).append(entry.getValue().role.displayName()).append(Component.literal(")"))
                .withStyle(online ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        return lines;
    }

    /**
     * Takes the tier after the current one by enum order and shows its name and population
     * threshold. The last tier shows max_tier instead.
     */
    public static Component nextTierText(Nation nation) {
        NationTier[] tiers = NationTier.values();
        int next = nation.tier().ordinal() + 1;
        if (next >= tiers.length) {
            return Component.translatable("trnightmare.nation.info.max_tier");
        }
        return Component.translatable("trnightmare.nation.info.next_tier", tiers[next].displayName(), tiers[next].population());
    }

    /**
     * Offline members are skipped, and nothing is queued for them.
     */
    public static void broadcast(MinecraftServer server, Nation nation, Component message) {
        for (UUID member : nation.members().keySet()) {
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online != null) {
                online.sendSystemMessage(message);
            }
        }
    }

    @Nullable
    public static UUID memberByName(Nation nation, String name) {
        for (var entry : nation.members().entrySet()) {
            if (entry.getValue().name.equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Only the four edge neighbours count. A chunk touching the territory only diagonally is not
     * adjacent.
     */
    public static boolean touchesTerritory(Nation nation, ResourceKey<Level> dim, ChunkPos chunk) {
        return nation.owns(dim, ChunkPos.asLong(chunk.x + 1, chunk.z))
            || nation.owns(dim, ChunkPos.asLong(chunk.x - 1, chunk.z))
            || nation.owns(dim, ChunkPos.asLong(chunk.x, chunk.z + 1))
            || nation.owns(dim, ChunkPos.asLong(chunk.x, chunk.z - 1));
    }

    @Nullable
    public static String cleanName(String raw) {
        if (raw == null) {
            return null;
        }
        String name = raw.trim().replaceAll("\\s+", " ");
        return NAME_PATTERN.matcher(name).matches() ? name : null;
    }

    /**
     * Tier is derived from population alone. Nothing is saved or announced when it is unchanged.
     * The direction is computed before setTier overwrites the old tier.
     */
    private static void updateTier(MinecraftServer server, Nation nation, boolean announce) {
        NationTier tier = NationTier.forPopulation(nation.population());
        if (tier == nation.tier()) {
            return;
        }
        boolean up = tier.ordinal() > nation.tier().ordinal();
        nation.setTier(tier);
        data(server).touch();
        if (announce) {
            broadcast(server, nation, Component.translatable(up ? "trnightmare.nation.msg.tier_up" : "trnightmare.nation.msg.tier_down",
                nation.name(), tier.displayName(), tier.claimLimit()).withStyle(up ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        }
    }

    /**
     * Chebyshev distance in chunks. Player at chunk (10,4) may reach (18,-4) but not (19,4).
     */
    private static boolean withinReach(ServerPlayer player, ChunkPos chunk) {
        ChunkPos here = player.chunkPosition();
        return Math.abs(here.x - chunk.x) <= MAX_REMOTE_CLAIM_DISTANCE && Math.abs(here.z - chunk.z) <= MAX_REMOTE_CLAIM_DISTANCE;
    }

    /**
     * Reads the player's custom statistic for TensuraStats.ENTITY_NAMED. found, join and
     * refreshMember all store this value on the member record.
     */
    private static int namedSubordinates(ServerPlayer player) {
        return player.getStats().getValue(Stats.CUSTOM.get(TensuraStats.ENTITY_NAMED));
    }

    /**
     * Prefixes the key with "trnightmare.nation.msg." and always returns false, so callers can
     * write return fail(...) as their failure exit.
     */
    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation." + "msg." + key, args)
            .withStyle(ChatFormatting.RED), false);
        return false;
    }
}
