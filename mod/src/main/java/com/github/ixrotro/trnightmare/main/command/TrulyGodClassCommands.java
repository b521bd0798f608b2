/*
 * Builds the permission-level-2 "trulygodclass" command tree, whose subcommands read and change
 * which players own each skill tracked by TrulyGodClassOwnership, the store fetched per call
 * through get(server). Reporting subcommands first run syncOwnedSkills on online players so the
 * stored state is current before it is printed. Subcommands that change ownership resync the
 * affected player only when that player is online. Removing an owner makes an online player forget
 * the skill at once, and queues a revocation for an offline player. The per-target handlers return
 * 1 when at least one target was handled and 0 when none were, so the command result shows total
 * failure.
 */
package com.github.ixrotro.trnightmare.main.command;

import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TrulyGodClassCommands {

    private TrulyGodClassCommands() {
    }

    /**
     * Returns an unregistered builder that the caller must attach to a dispatcher. The permission
     * check on the root covers every subcommand. "checkowners" with no skill runs listOwners.
     * Skill suggestions come from managedSkillIds, but any id still parses, so each handler
     * rechecks it with isManagedSkill.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("trulygodclass")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("checkowners")
                        .executes(ctx -> listOwners(ctx.getSource()))
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(TrulyGodClassOwnership.managedSkillIds(), builder))
                                .executes(ctx -> checkOwners(ctx.getSource(), ResourceLocationArgument.getId(ctx, "skill")))))
                .then(Commands.literal("checkplayer")
                        .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                .executes(ctx -> checkPlayers(ctx.getSource(), GameProfileArgument.getGameProfiles(ctx, "target")))))
                .then(Commands.literal("setowner")
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(TrulyGodClassOwnership.managedSkillIds(), builder))
                                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                        .executes(ctx -> setOwner(ctx.getSource(), ResourceLocationArgument.getId(ctx, "skill"), GameProfileArgument.getGameProfiles(ctx, "target"))))))
                .then(Commands.literal("removeowner")
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(TrulyGodClassOwnership.managedSkillIds(), builder))
                                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                        .executes(ctx -> removeOwner(ctx.getSource(), ResourceLocationArgument.getId(ctx, "skill"), GameProfileArgument.getGameProfiles(ctx, "target"))))))
                .then(Commands.literal("sync")
                        .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                .executes(ctx -> syncPlayers(ctx.getSource(), GameProfileArgument.getGameProfiles(ctx, "target")))))
                .then(Commands.literal("syncall")
                        .executes(ctx -> syncAll(ctx.getSource())))
                .then(Commands.literal("enforce")
                        .executes(ctx -> enforce(ctx.getSource())));
    }

    /**
     * Syncs all online players, then prints one line per managed skill, showing "none" in dark
     * gray when a skill has no owners. It returns 1 in every case.
     */
    private static int listOwners(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(server);
        syncOnlinePlayers(server, ownership);
        source.sendSuccess(() -> Component.literal("Truly God Class owners:").withStyle(ChatFormatting.LIGHT_PURPLE), false);
        for (ResourceLocation skillId : TrulyGodClassOwnership.managedSkillIds()) {
            List<UUID> owners = ownership.getSkillOwners(skillId);
            // Example: owners [online player Steve, offline UUID cached as Alex] gives "Steve,
            // Alex". A UUID that is neither online nor cached appears as its raw string.
            String names = owners.isEmpty()
                    ? "none"
                    : owners.stream().map(uuid -> resolvePlayerName(server, uuid)).collect(Collectors.joining(", "));
            source.sendSuccess(() -> Component.literal("- " + skillId + ": ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(names).withStyle(owners.isEmpty() ? ChatFormatting.DARK_GRAY : ChatFormatting.GOLD)), false);
        }
        return 1;
    }

    private static int checkOwners(CommandSourceStack source, ResourceLocation skillId) {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        // The managed-skill check runs before the sync, so an unknown id fails without touching
        // any player.
        if (!ownership.isManagedSkill(skillId)) {
            source.sendFailure(Component.literal("That skill is not tracked by Truly God Class ownership: " + skillId));
            return 0;
        }
        syncOnlinePlayers(source.getServer(), ownership);
        List<UUID> owners = ownership.getSkillOwners(skillId);
        if (owners.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No tracked owners for " + skillId + ".").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        String names = owners.stream().map(uuid -> resolvePlayerName(source.getServer(), uuid)).collect(Collectors.joining(", "));
        source.sendSuccess(() -> Component.literal(skillId + " owners: ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(names).withStyle(ChatFormatting.GOLD)), false);
        return 1;
    }

    /**
     * Reports each target's owned skills and pending revocations. "reported" counts every target
     * with a UUID, including targets with nothing tracked. The method returns 0 only when no
     * profile had a UUID or the collection was empty.
     */
    private static int checkPlayers(CommandSourceStack source, Collection<GameProfile> targets) throws CommandSyntaxException {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        int reported = 0;
        for (GameProfile target : targets) {
            UUID targetId = target.getId();
            String targetName = describeProfile(target);
            if (targetId == null) {
                source.sendFailure(Component.literal("Could not resolve a UUID for " + targetName + "."));
                continue;
            }

            // Only online targets are resynced before reading, and offline targets show whatever
            // is stored.
            ServerPlayer onlineTarget = source.getServer().getPlayerList().getPlayer(targetId);
            if (onlineTarget != null) {
                ownership.syncOwnedSkills(onlineTarget);
            }

            List<ResourceLocation> ownedSkills = ownership.getOwnedSkills(targetId);
            List<ResourceLocation> pendingRevocations = ownership.getPendingRevocations(targetId);
            // A target with neither owned skills nor pending revocations gets a single gray line
            // and still counts as reported.
            if (ownedSkills.isEmpty() && pendingRevocations.isEmpty()) {
                source.sendSuccess(() -> Component.literal(targetName + " has no tracked Truly God Class ownership.").withStyle(ChatFormatting.GRAY), false);
                reported++;
                continue;
            }

            if (!ownedSkills.isEmpty()) {
                String skills = ownedSkills.stream().map(ResourceLocation::toString).collect(Collectors.joining(", "));
                source.sendSuccess(() -> Component.literal(targetName + " owns: ").withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal(skills).withStyle(ChatFormatting.GOLD)), false);
            }
            if (!pendingRevocations.isEmpty()) {
                String skills = pendingRevocations.stream().map(ResourceLocation::toString).collect(Collectors.joining(", "));
                source.sendSuccess(() -> Component.literal(targetName + " pending removal: ").withStyle(ChatFormatting.RED)
                        .append(Component.literal(skills).withStyle(ChatFormatting.GOLD)), false);
            }
            reported++;
        }
        return reported > 0 ? 1 : 0;
    }

    private static int setOwner(CommandSourceStack source, ResourceLocation skillId, Collection<GameProfile> targets) throws CommandSyntaxException {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        if (!ownership.isManagedSkill(skillId)) {
            source.sendFailure(Component.literal("That skill is not tracked by Truly God Class ownership: " + skillId));
            return 0;
        }

        int updated = 0;
        for (GameProfile target : targets) {
            UUID targetId = target.getId();
            String targetName = describeProfile(target);
            if (targetId == null) {
                source.sendFailure(Component.literal("Could not resolve a UUID for " + targetName + "."));
                continue;
            }
            // setOwner's result picks the wording, "Added" for a new owner and "Kept" for an
            // existing one. Both count as updated and are broadcast to admins.
            boolean changed = ownership.setOwner(skillId, targetId);
            // Resyncing right after the change lets an online player's skills follow the new
            // ownership. Offline players are not synced here.
            ServerPlayer onlineTarget = source.getServer().getPlayerList().getPlayer(targetId);
            if (onlineTarget != null) {
                ownership.syncOwnedSkills(onlineTarget);
            }
            source.sendSuccess(() -> Component.literal((changed ? "Added " : "Kept ") + targetName + " as owner of " + skillId + ".").withStyle(ChatFormatting.GOLD), true);
            updated++;
        }
        return updated > 0 ? 1 : 0;
    }

    /**
     * Fails the whole command for an unmanaged skill. Per target, it fails when the UUID is
     * missing or the player was not an owner, and neither case counts toward the result.
     */
    private static int removeOwner(CommandSourceStack source, ResourceLocation skillId, Collection<GameProfile> targets) throws CommandSyntaxException {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        if (!ownership.isManagedSkill(skillId)) {
            source.sendFailure(Component.literal("That skill is not tracked by Truly God Class ownership: " + skillId));
            return 0;
        }

        int updated = 0;
        for (GameProfile target : targets) {
            UUID targetId = target.getId();
            String targetName = describeProfile(target);
            if (targetId == null) {
                source.sendFailure(Component.literal("Could not resolve a UUID for " + targetName + "."));
                continue;
            }
            if (!ownership.removeOwner(skillId, targetId)) {
                source.sendFailure(Component.literal(targetName + " is not tracked as an owner of " + skillId + "."));
                continue;
            }

            ServerPlayer onlineTarget = source.getServer().getPlayerList().getPlayer(targetId);
            boolean queuedOfflineRemoval = false;
            // For an online player the skill is forgotten through SkillAPI only if that player
            // currently has it, and no revocation is queued.
            if (onlineTarget != null) {
                SkillAPI.getSkillsFrom(onlineTarget)
                        .getSkill(skillId)
                        .ifPresent(instance -> SkillAPI.getSkillsFrom(onlineTarget).forgetSkill(instance.getSkill()));
            } else {
                // For an offline player, queueRevocation's result decides whether the message adds
                // the next-login note. If it returns false, the message just ends with ".".
                queuedOfflineRemoval = ownership.queueRevocation(skillId, targetId);
            }
            // The lambda passed to sendSuccess can only capture an effectively final local, so the
            // flag is copied here.
            boolean finalQueuedOfflineRemoval = queuedOfflineRemoval;
            source.sendSuccess(() -> Component.literal("Removed " + targetName + " as owner of " + skillId
                    + (finalQueuedOfflineRemoval ? "; the skill will be stripped on next login." : ".")).withStyle(ChatFormatting.GOLD), true);
            updated++;
        }
        return updated > 0 ? 1 : 0;
    }

    /**
     * An offline target counts as updated and gets an informational message without being synced.
     * An online target is reported as "Synced" or "already matched" depending on syncOwnedSkills.
     */
    private static int syncPlayers(CommandSourceStack source, Collection<GameProfile> targets) throws CommandSyntaxException {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());

        int updated = 0;
        for (GameProfile target : targets) {
            UUID targetId = target.getId();
            String targetName = describeProfile(target);
            if (targetId == null) {
                source.sendFailure(Component.literal("Could not resolve a UUID for " + targetName + "."));
                continue;
            }

            ServerPlayer onlineTarget = source.getServer().getPlayerList().getPlayer(targetId);
            if (onlineTarget == null) {
                source.sendSuccess(() -> Component.literal(targetName + " is offline; ownership will sync on next login.").withStyle(ChatFormatting.GRAY), false);
                updated++;
                continue;
            }

            boolean changed = ownership.syncOwnedSkills(onlineTarget);
            source.sendSuccess(() -> Component.literal((changed ? "Synced ownership for " : "Ownership already matched for ") + targetName + ".")
                    .withStyle(changed ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
            updated++;
        }
        return updated > 0 ? 1 : 0;
    }

    private static int syncAll(CommandSourceStack source) {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        // The count includes only players whose sync reported a change. For example, with 5
        // players online and 2 changed, the message reads "2 online player(s)".
        int changed = syncOnlinePlayers(source.getServer(), ownership);
        source.sendSuccess(() -> Component.literal("Synced Truly God Class ownership for " + changed + " online player(s).").withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int enforce(CommandSourceStack source) {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        // Every online player is synced before enforce runs on the server, so enforcement acts on
        // current ownership.
        syncOnlinePlayers(source.getServer(), ownership);
        ownership.enforce(source.getServer());
        source.sendSuccess(() -> Component.literal("Enforced Truly God Class ownership for online players.").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Runs syncOwnedSkills for each online player and returns how many reported a change. Callers
     * that only need the side effect ignore the count.
     */
    private static int syncOnlinePlayers(net.minecraft.server.MinecraftServer server, TrulyGodClassOwnership ownership) {
        int changed = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ownership.syncOwnedSkills(player)) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Looks up the online player's name first, then the server's profile cache, and falls back to
     * the UUID string.
     */
    private static String resolvePlayerName(net.minecraft.server.MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            return online.getGameProfile().getName();
        }
        return server.getProfileCache().get(uuid).map(GameProfile::getName).orElse(uuid.toString());
    }

    /**
     * Returns a non-blank name if there is one, otherwise the UUID, otherwise "<unknown>". It runs
     * before the UUID null check, so failure messages can still name the profile.
     */
    private static String describeProfile(GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isBlank()) {
            return profile.getName();
        }
        return profile.getId() != null ? profile.getId().toString() : "<unknown>";
    }
}
