/*
 * Builds an operator-only (permission level 2) command tree for inspecting and editing which
 * players are recorded as owners of the skills tracked by TrulyGodClassOwnership. Each handler
 * fetches the ownership store through TrulyGodClassOwnership.get(server). Most handlers re-sync
 * online players against it before reading or after writing, then report results in chat. Offline
 * targets are left to the store: a removal queues a revocation that strips the skill when the
 * player next joins. Multi-target handlers return 1 when at least one profile was processed and 0
 * otherwise.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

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
    /**
     * Only static members exist, so the private constructor blocks instantiation.
     */
    private TrulyGodClassCommands() {
    }

    /**
     * Returns the root literal for the caller to register. Skill arguments only suggest managed
     * ids but accept any id, so the handlers recheck them with isManagedSkill. Target arguments
     * are game profiles, so they can name offline players and can expand to several profiles at
     * once.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("trulygodclass")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("checkowners")
                        .executes(context -> listOwners(context.getSource()))
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
                                        TrulyGodClassOwnership.managedSkillIds(), builder))
                                .executes(context -> checkOwners(
                                        context.getSource(),
                                        ResourceLocationArgument.getId(context, "skill")
                                ))))
                .then(Commands.literal("checkplayer")
                        .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                .executes(context -> checkPlayers(
                                        context.getSource(),
                                        GameProfileArgument.getGameProfiles(context, "target")
                                ))))
                .then(Commands.literal("setowner")
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
                                        TrulyGodClassOwnership.managedSkillIds(), builder))
                                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                        .executes(context -> setOwner(
                                                context.getSource(),
                                                ResourceLocationArgument.getId(context, "skill"),
                                                GameProfileArgument.getGameProfiles(context, "target")
                                        )))))
                .then(Commands.literal("removeowner")
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
                                        TrulyGodClassOwnership.managedSkillIds(), builder))
                                .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                        .executes(context -> removeOwner(
                                                context.getSource(),
                                                ResourceLocationArgument.getId(context, "skill"),
                                                GameProfileArgument.getGameProfiles(context, "target")
                                        )))))
                .then(Commands.literal("sync")
                        .then(Commands.argument("target", GameProfileArgument.gameProfile())
                                .executes(context -> syncPlayers(
                                        context.getSource(),
                                        GameProfileArgument.getGameProfiles(context, "target")
                                ))))
                .then(Commands.literal("syncall")
                        .executes(context -> syncAll(context.getSource())))
                .then(Commands.literal("enforce")
                        .executes(context -> enforce(context.getSource())));
    }

    /**
     * Syncs every online player before reading, so the listing reflects the store after
     * reconciliation. It then prints one line per managed skill, with names resolved through
     * resolvePlayerName. It always returns 1, even when every skill has no owner.
     */
    private static int listOwners(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(server);
        syncOnlinePlayers(server, ownership);

        source.sendSuccess(() -> Component.literal("Truly God Class owners:")
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        for (ResourceLocation skillId : TrulyGodClassOwnership.managedSkillIds()) {
            List<UUID> owners = ownership.getSkillOwners(skillId);
            // An empty owner list prints "none" in dark gray instead of an empty string after the
            // colon.
            String names = owners.isEmpty()
                    ? "none"
                    : owners.stream()
                            .map(uuid -> resolvePlayerName(server, uuid))
                            .collect(Collectors.joining(", "));
            source.sendSuccess(() -> Component.literal("- " + skillId + ": ")
                            .withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(names)
                                    .withStyle(owners.isEmpty() ? ChatFormatting.DARK_GRAY : ChatFormatting.GOLD)),
                    false);
        }
        return 1;
    }

    /**
     * An unmanaged id is rejected with 0 before any sync happens. A managed skill with no owners
     * still counts as success and returns 1.
     */
    private static int checkOwners(CommandSourceStack source, ResourceLocation skillId) {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        if (!ownership.isManagedSkill(skillId)) {
            source.sendFailure(Component.literal("That skill is not tracked by Truly God Class ownership: " + skillId));
            return 0;
        }

        syncOnlinePlayers(source.getServer(), ownership);
        List<UUID> owners = ownership.getSkillOwners(skillId);
        if (owners.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No tracked owners for " + skillId + ".")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }

        String names = owners.stream()
                .map(uuid -> resolvePlayerName(source.getServer(), uuid))
                .collect(Collectors.joining(", "));
        source.sendSuccess(() -> Component.literal(skillId + " owners: ")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal(names).withStyle(ChatFormatting.GOLD)),
                false);
        return 1;
    }

    /**
     * Handles each profile on its own. A profile without a UUID is reported and skipped without
     * counting. An online target is synced first so its owned and pending lists are current, while
     * an offline target is read as stored. For example, two profiles that both lack a UUID give 0,
     * and one resolvable profile gives 1.
     */
    private static int checkPlayers(CommandSourceStack source, Collection<GameProfile> targets)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        int reported = 0;
        for (GameProfile target : targets) {
            UUID targetId = target.getId();
            String targetName = describeProfile(target);
            if (targetId == null) {
                source.sendFailure(Component.literal("Could not resolve a UUID for " + targetName + "."));
                continue;
            }

            ServerPlayer onlineTarget = source.getServer().getPlayerList().getPlayer(targetId);
            if (onlineTarget != null) {
                ownership.syncOwnedSkills(onlineTarget);
            }

            List<ResourceLocation> ownedSkills = ownership.getOwnedSkills(targetId);
            List<ResourceLocation> pendingRevocations = ownership.getPendingRevocations(targetId);
            // A player with neither owned skills nor pending removals still counts as reported,
            // just with a gray notice.
            if (ownedSkills.isEmpty() && pendingRevocations.isEmpty()) {
                source.sendSuccess(() -> Component.literal(targetName + " has no tracked Truly God Class ownership.")
                        .withStyle(ChatFormatting.GRAY), false);
                reported++;
                continue;
            }

            if (!ownedSkills.isEmpty()) {
                String skills = ownedSkills.stream()
                        .map(ResourceLocation::toString)
                        .collect(Collectors.joining(", "));
                source.sendSuccess(() -> Component.literal(targetName + " owns: ")
                                .withStyle(ChatFormatting.LIGHT_PURPLE)
                                .append(Component.literal(skills).withStyle(ChatFormatting.GOLD)),
                        false);
            }

            if (!pendingRevocations.isEmpty()) {
                String skills = pendingRevocations.stream()
                        .map(ResourceLocation::toString)
                        .collect(Collectors.joining(", "));
                source.sendSuccess(() -> Component.literal(targetName + " pending removal: ")
                                .withStyle(ChatFormatting.RED)
                                .append(Component.literal(skills).withStyle(ChatFormatting.GOLD)),
                        false);
            }
            reported++;
        }
        return reported > 0 ? 1 : 0;
    }

    /**
     * Adds each resolvable profile as an owner of a managed skill. setOwner reports whether
     * membership actually changed, which picks "Added" or "Kept" in the broadcast message. An
     * online target is synced at once, while an offline one relies on the sync that happens at
     * login.
     */
    private static int setOwner(CommandSourceStack source, ResourceLocation skillId, Collection<GameProfile> targets)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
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
            boolean changed = ownership.setOwner(skillId, targetId);
            ServerPlayer onlineTarget = source.getServer().getPlayerList().getPlayer(targetId);
            if (onlineTarget != null) {
                ownership.syncOwnedSkills(onlineTarget);
            }
            // The true flag broadcasts the change to other operators, because this mutates stored
            // ownership.
            source.sendSuccess(() -> Component.literal((changed ? "Added " : "Kept ") + targetName
                            + " as owner of " + skillId + ".").withStyle(ChatFormatting.GOLD), true);
            updated++;
        }
        return updated > 0 ? 1 : 0;
    }

    /**
     * The store entry is removed first, and a target who was not an owner fails for that profile
     * alone and is not counted. Only after a successful removal is the skill taken away, either
     * directly or through a queued revocation.
     */
    private static int removeOwner(CommandSourceStack source, ResourceLocation skillId, Collection<GameProfile> targets)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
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
            // Online players lose the skill now; offline ones get it stripped when they next join
            if (onlineTarget != null) {
                // The skill instance is looked up by id, and its Skill object is what forgetSkill
                // receives. If the player does not currently hold the skill, nothing is forgotten
                // but the removal still succeeds.
                SkillAPI.getSkillsFrom(onlineTarget).getSkill(skillId).ifPresent(skillInstance ->
                        SkillAPI.getSkillsFrom(onlineTarget).forgetSkill(skillInstance.getSkill()));
            } else {
                // The queue result controls the message, so if queueRevocation returns false the
                // reply ends with a plain period and promises no stripping.
                queuedOfflineRemoval = ownership.queueRevocation(skillId, targetId);
            }
            // The flag is reassigned above, so the lambda needs this effectively final copy.
            boolean finalQueuedOfflineRemoval = queuedOfflineRemoval;
            source.sendSuccess(() -> Component.literal("Removed " + targetName + " as owner of " + skillId
                    + (finalQueuedOfflineRemoval ? "; the skill will be stripped on next login." : "."))
                    .withStyle(ChatFormatting.GOLD), true);
            updated++;
        }
        return updated > 0 ? 1 : 0;
    }

    /**
     * An offline target counts as handled and gets a note instead of a failure, because its sync
     * is deferred to login. An online target's reply depends on whether syncOwnedSkills reported a
     * change.
     */
    private static int syncPlayers(CommandSourceStack source, Collection<GameProfile> targets)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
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
                source.sendSuccess(() -> Component.literal(targetName + " is offline; ownership will sync on next login.")
                        .withStyle(ChatFormatting.GRAY), false);
                updated++;
                continue;
            }
            boolean changed = ownership.syncOwnedSkills(onlineTarget);
            source.sendSuccess(() -> Component.literal((changed ? "Synced ownership for " : "Ownership already matched for ")
                            + targetName + ".").withStyle(changed ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
            updated++;
        }
        return updated > 0 ? 1 : 0;
    }

    /**
     * The number reported is players whose sync changed something, not all online players. For
     * example, 5 online with 2 changed prints "2 online player(s)".
     */
    private static int syncAll(CommandSourceStack source) {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        int changed = syncOnlinePlayers(source.getServer(), ownership);
        source.sendSuccess(() -> Component.literal("Synced Truly God Class ownership for " + changed + " online player(s).")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Syncs first so that enforce works on a store already reconciled with online players, then
     * broadcasts the result to operators.
     */
    private static int enforce(CommandSourceStack source) {
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(source.getServer());
        syncOnlinePlayers(source.getServer(), ownership);
        ownership.enforce(source.getServer());
        source.sendSuccess(() -> Component.literal("Enforced Truly God Class ownership for online players.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Syncs every online player and returns how many of them changed. */
    private static int syncOnlinePlayers(MinecraftServer server, TrulyGodClassOwnership ownership) {
        int changed = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ownership.syncOwnedSkills(player)) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Tries the online player list first, then the server's profile cache. It falls back to the
     * raw UUID string, so an owner never shows up as a blank name.
     */
    private static String resolvePlayerName(MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            return online.getGameProfile().getName();
        }

        return server.getProfileCache()
                .get(uuid)
                .map(GameProfile::getName)
                .orElse(uuid.toString());
    }

    /**
     * Prefers a non-blank name, then the UUID, then "<unknown>". This keeps the "could not resolve
     * a UUID" failure readable even when the profile has a name but no id.
     */
    private static String describeProfile(GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isBlank()) {
            return profile.getName();
        }
        return profile.getId() != null ? profile.getId().toString() : "<unknown>";
    }
}
