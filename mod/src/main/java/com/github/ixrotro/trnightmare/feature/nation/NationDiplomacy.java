/*
 * Manages relations between nations: looking up relations, the trade bonus from friendly partners,
 * proposing, accepting and declining changes, and ranking nations. A non-war proposal is stored in
 * the target nation's proposals map, keyed by the proposer's id, and waits there until a manager
 * of that nation accepts or declines it. A war declaration skips proposals: after permission and
 * truce checks it is prepared and started through NationWars. Every relation change goes through
 * `set`, which writes the relation on both nations, clears pending proposals in both directions
 * and marks the world data as changed.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Cross-nation relations and proposals. */
public final class NationDiplomacy {
    /** Commerce bonus per friendly partner nation. */
    public static final float COMMERCE_BONUS = 0.03f;
    /**
     * Caps how many friendly partners count toward the trade bonus.
     */
    public static final int MAX_COMMERCE_PARTNERS = 4;

    private NationDiplomacy() {}

    public static NationRelation relation(@Nullable Nation a, @Nullable Nation b) {
        // Null inputs, or a nation compared with itself, count as neutral; otherwise `a`'s view is
        // used, which `set` keeps the same on both sides.
        return a == null || b == null || a == b ? NationRelation.NEUTRAL : a.relationWith(b.id());
    }

    public static boolean atWar(@Nullable Nation a, @Nullable Nation b) { return relation(a, b) == NationRelation.WAR; }
    public static boolean allied(@Nullable Nation a, @Nullable Nation b) { return relation(a, b) == NationRelation.ALLY; }

    /** Each friendly relation adds a commerce bonus, up to MAX_COMMERCE_PARTNERS partners. */
    public static float commerceBonus(Nation nation) {
        int friends = 0;
        for (NationRelation relation : nation.relations().values()) if (relation.friendly()) friends++;
        // For example, six friendly partners give min(4, 6) * 0.03 = 0.12.
        return COMMERCE_BONUS * Math.min(MAX_COMMERCE_PARTNERS, friends);
    }

    public static boolean propose(ServerPlayer actor, String targetName, NationRelation wanted) {
        // The objective is only read on the war path, so BANNER becomes the default objective when
        // this overload is used to declare war.
        return propose(actor, targetName, wanted, NationWar.Objective.BANNER);
    }

    public static boolean declareWar(ServerPlayer actor, String targetName, NationWar.Objective objective) {
        return propose(actor, targetName, NationRelation.WAR, objective);
    }

    private static boolean propose(ServerPlayer actor, String targetName, NationRelation wanted,
                                   NationWar.Objective objective) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation ours = data.nationOf(actor.getUUID());
        if (ours == null) return fail(actor, "no_nation");
        NationRole role = ours.roleOf(actor.getUUID());
        // Any manager may propose, but only the ruler may declare war.
        if (!role.canManage() || (wanted == NationRelation.WAR && role != NationRole.RULER))
            return fail(actor, "no_permission");

        Nation theirs = data.byName(targetName);
        if (theirs == null) return fail(actor, "unknown_nation", (Object) targetName);
        if (theirs == ours) return fail(actor, "diplomacy_self");
        NationRelation current = ours.relationWith(theirs.id());
        // Asking for the relation that already holds is rejected with a message.
        if (current == wanted) return fail(actor, "diplomacy_already", theirs.name(), wanted.proposalName());

        MinecraftServer server = actor.getServer();
        if (wanted == NationRelation.WAR) {
            // War cannot be declared while a truce is still running.
            long truce = NationWars.truceTicksLeft(server, ours, theirs);
            // The truce length is reported in days.
            if (truce > 0L) return fail(actor, "war_truce", theirs.name(), NationWars.days(truce));
            NationWar war = NationWars.prepare(actor, ours, theirs, objective);
            // A failed preparation returns false without sending a message from this method.
            if (war == null) return false;
            set(server, data, ours, theirs, NationRelation.WAR);
            NationWars.begin(server, data, war);
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("trnightmare.nation.msg.war_declared", ours.name(), theirs.name()).withStyle(ChatFormatting.DARK_RED), false);
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("trnightmare.nation.msg.war_objective", war.objective.displayName(),
                            NationWars.days(NationWars.durationTicks())).withStyle(ChatFormatting.RED), false);
            return true;
        }

        // While at war, peace (NEUTRAL) is the only relation that can be proposed.
        if (current == NationRelation.WAR && wanted != NationRelation.NEUTRAL) return fail(actor, "diplomacy_peace_first", theirs.name());
        // Ending a non-war relation needs no consent from the other side.
        if (wanted == NationRelation.NEUTRAL && current != NationRelation.WAR) {
            set(server, data, ours, theirs, NationRelation.NEUTRAL);
            // Each side is told which relation ended, using the relation that held before the
            // reset.
            NationService.broadcast(server, ours, Component.translatable("trnightmare.nation.msg.relation_ended", theirs.name(), current.displayName()).withStyle(ChatFormatting.YELLOW));
            NationService.broadcast(server, theirs, Component.translatable("trnightmare.nation.msg.relation_ended", ours.name(), current.displayName()).withStyle(ChatFormatting.YELLOW));
            return true;
        }

        // If the other side already proposed the same relation, accept it directly.
        if (ours.proposals().get(theirs.id()) == wanted) return accept(actor, theirs.name());
        // A newer proposal from the same nation replaces the earlier one; `touch` marks the data
        // to be saved.
        theirs.proposals().put(ours.id(), wanted);
        data.touch();
        actor.sendSystemMessage(Component.translatable("trnightmare.nation.msg.proposal_sent", wanted.proposalName(), theirs.name()).withStyle(ChatFormatting.GREEN));
        // Only the target nation's online managers are prompted.
        notifyManagers(server, theirs, ours, wanted);
        return true;
    }

    public static boolean accept(ServerPlayer actor, String fromName) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation ours = data.nationOf(actor.getUUID());
        if (ours == null) return fail(actor, "no_nation");
        if (!ours.roleOf(actor.getUUID()).canManage()) return fail(actor, "no_permission");
        Nation theirs = data.byName(fromName);
        // Pending proposals live on the accepting nation, keyed by the proposer; an unknown name
        // gives no proposal.
        NationRelation proposed = theirs == null ? null : ours.proposals().get(theirs.id());
        if (proposed == null) return fail(actor, "no_proposal", (Object) fromName);
        ours.proposals().remove(theirs.id());
        MinecraftServer server = actor.getServer();
        set(server, data, ours, theirs, proposed);
        // A NEUTRAL proposal is only stored while the two nations are at war, since other neutral
        // requests take effect at once. Accepting one therefore makes peace, and this is announced
        // to the whole server.
        if (proposed == NationRelation.NEUTRAL) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("trnightmare.nation.msg.peace_made", ours.name(), theirs.name()).withStyle(ChatFormatting.GREEN), false);
        } else {
            NationService.broadcast(server, ours, Component.translatable("trnightmare.nation.msg.relation_formed", proposed.displayName(), theirs.name()).withStyle(ChatFormatting.GREEN));
            NationService.broadcast(server, theirs, Component.translatable("trnightmare.nation.msg.relation_formed", proposed.displayName(), ours.name()).withStyle(ChatFormatting.GREEN));
        }
        return true;
    }

    public static boolean decline(ServerPlayer actor, String fromName) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation ours = data.nationOf(actor.getUUID());
        if (ours == null) return fail(actor, "no_nation");
        if (!ours.roleOf(actor.getUUID()).canManage()) return fail(actor, "no_permission");
        Nation theirs = data.byName(fromName);
        // `remove` returns the pending relation, so a null result means there was nothing to
        // decline.
        if (theirs == null || ours.proposals().remove(theirs.id()) == null) return fail(actor, "no_proposal", (Object) fromName);
        data.touch();
        actor.sendSystemMessage(Component.translatable("trnightmare.nation.msg.proposal_declined", theirs.name()).withStyle(ChatFormatting.GRAY));
        NationService.broadcast(actor.getServer(), theirs, Component.translatable("trnightmare.nation.msg.proposal_rejected", ours.name()).withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /** Sorted by tier, then population, raids repelled, claims and finally name. */
    public static List<Nation> rankings(MinecraftServer server) {
        List<Nation> nations = new ArrayList<>(NationService.data(server).all());
        // Higher tier ordinals, populations, raid counts and claim counts rank first; a full tie
        // is broken by name, ignoring case, in alphabetical order.
        nations.sort(Comparator.comparingInt((Nation nation) -> nation.tier().ordinal()).reversed()
                .thenComparing(Comparator.comparingInt(Nation::population).reversed())
                .thenComparing(Comparator.comparingInt(Nation::raidsRepelled).reversed())
                .thenComparing(Comparator.comparingInt(Nation::claimCount).reversed())
                .thenComparing(Nation::name, String.CASE_INSENSITIVE_ORDER));
        return nations;
    }

    /** Resets the two nations to neutral, clearing pending proposals, without announcing it. */
    static void forcePeace(MinecraftServer server, NationWorldData data, Nation a, Nation b) {
        set(server, data, a, b, NationRelation.NEUTRAL);
    }

    private static void set(MinecraftServer server, NationWorldData data, Nation a, Nation b, NationRelation relation) {
        // Neutral is stored as the absence of an entry, not as a value in the map.
        if (relation == NationRelation.NEUTRAL) {
            a.relations().remove(b.id());
            b.relations().remove(a.id());
        } else {
            a.relations().put(b.id(), relation);
            b.relations().put(a.id(), relation);
        }
        a.proposals().remove(b.id());
        b.proposals().remove(a.id());
        // Any change to a non-war relation also removes an active war record between the two
        // nations.
        if (relation != NationRelation.WAR) NationWars.dropWar(server, data, a.id(), b.id());
        data.touch();
    }

    private static void notifyManagers(MinecraftServer server, Nation target, Nation from, NationRelation wanted) {
        // The commands are built from the proposer's name, and clicking runs them as the player
        // who clicks, which leads to `accept` or `decline`.
        String accept = "/nation diplomacy accept " + from.name();
        String decline = "/nation diplomacy decline " + from.name();
        Component prompt = Component.translatable("trnightmare.nation.msg.proposal_received",
                        from.name(), wanted.proposalName()).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" "))
                .append(Component.translatable("trnightmare.nation.msg.click_accept").withStyle(style -> style
                        .withColor(ChatFormatting.GREEN).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, accept))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(accept)))))
                .append(Component.literal(" "))
                .append(Component.translatable("trnightmare.nation.msg.click_decline").withStyle(style -> style
                        .withColor(ChatFormatting.RED).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, decline))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(decline)))));
        for (UUID member : target.members().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            // Members who are offline, or who lack manage rights, get no prompt.
            if (player != null && target.roleOf(member).canManage()) player.sendSystemMessage(prompt);
        }
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        // The key gets the nation message prefix, and `false` is returned so callers can write
        // `return fail(...)`.
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args).withStyle(ChatFormatting.RED), false);
        return false;
    }
}
