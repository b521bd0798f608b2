/*
 * Builds the Brigadier tree for the /ego command and carries out each subcommand against the ego
 * data of a player or another living entity. register() joins the subtrees: desires,
 * spawn/respawn, clear-all, rename, get, name, edit, mute and admin. The executes lambdas read the
 * parsed arguments and pass them to private handlers. Those handlers check the entity's type, look
 * up registries, then change EgoInstance stats and tags or hand the work to ManasUtils and
 * EgoData. Every handler returns 1 on success and 0 on a refused request, which Brigadier reports
 * as the command result. Most subtrees need permission level 4; desires, get, name and mute do
 * not.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;
import static net.minecraft.commands.arguments.EntityArgument.getEntity;

/**
 * Static-only holder for the /ego command tree; the private constructor keeps it from being
 * instantiated.
 */
public final class EgoCommands {

    private EgoCommands() {}

    /**
     * Returns the root "ego" literal so the caller can register it with the dispatcher. "clearall"
     * and "clear-all" are two separate subtrees built by the same method, so both spellings behave
     * the same.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return literal("ego")
                .then(buildEgoSpawnCommand())
                .then(buildEgoRespawnCommand())
                .then(buildEgoClearAllCommand("clearall"))
                .then(buildEgoClearAllCommand("clear-all"))
                .then(buildEgoRenameCommand())
                .then(buildEgoStatCommand())
                .then(buildEgoEditCommand())
                .then(buildEgoMuteCommand())
                .then(buildEgoNameCommand())
                .then(buildEgoDesiresCommand())
                .then(buildEgoAdminCommand());
    }

    /**
     * Shows, for each of the player's egos, the daily desire caps, how much of each is
     * already gained today and any remaining cooldown.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoDesiresCommand() {
        // No permission requirement is set, so any player can run this. It lists the source's own
        // egos only; there is no target form.
        return literal("desires")
                .executes(ctx -> {
                    // A console or command-block source has no ServerPlayer entity, so it gets a
                    // failure message instead of a listing.
                    Entity sourceEntityDesires = ctx.getSource().getEntity();
                    if (!(sourceEntityDesires instanceof ServerPlayer player)) {
                        ctx.getSource().sendFailure(Component.literal("Only players can view their egos' desires."));
                        return 0;
                    }
                    // An entity with no egos gets the "none" failure and the command returns 0.
                    // This keeps the loop below from sending nothing while still reporting
                    // success.
                    Collection<EgoInstance> egos = EgoAPI.getFrom(player).getEgos();
                    if (egos.isEmpty()) {
                        ctx.getSource().sendFailure(Component.translatable("trnightmare.ego.desire.none"));
                        return 0;
                    }
                    for (EgoInstance ego : egos) {
                        // The header pairs the total gained today across all desires with the
                        // configured social cap, shown as "total/cap".
                        int total = EgoDesires.totalToday(ego, player);
                        player.sendSystemMessage(Component.translatable("trnightmare.ego.desire.header",
                                        ego.getDisplayName(), total, EgoData.CONFIG.dailyDesireSocialCap)
                                .withStyle(ChatFormatting.GOLD));
                        // Only the desires defined for this ego's personality are listed, one
                        // indented line each.
                        for (EgoDesires.Desire desire : EgoDesires.desiresOf(ego.getEgo())) {
                            int got = EgoDesires.gainedToday(ego, player, desire);
                            long cooldown = EgoDesires.cooldownLeft(ego, player, desire);
                            // A colour is picked per desire, and the capped check comes first. A
                            // desire at or over its daily cap is dark grey even if it is also
                            // cooling down, one still cooling down is grey, and one that is
                            // available is light purple.
                            ChatFormatting color = got >= desire.dailyCap() ? ChatFormatting.DARK_GRAY
                                    : cooldown > 0 ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE;
                            // The cooldown is in ticks and is shown in whole seconds, rounded up
                            // by adding 19 before dividing by 20. For example, 21 ticks gives
                            // 40/20 = 2s and 20 ticks gives 39/20 = 1s, so any remainder never
                            // shows as 0s.
                            player.sendSystemMessage(Component.literal("  ")
                                    .append(desire.describe())
                                    .append(Component.literal(" (" + got + "/" + desire.dailyCap()
                                            + (cooldown > 0 ? ", " + ((cooldown + 19) / 20) + "s" : "") + ")"))
                                    .withStyle(color));
                        }
                    }
                    // Returns 1 whenever at least one ego was listed.
                    return 1;
                });
    }

    /**
     * "spawn" adds a new ego next to any existing ones with the same personality and skill.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoSpawnCommand() {
        return buildEgoSpawnLikeCommand("spawn", false);
    }

    /**
     * "respawn" first removes the entity's egos that match the given personality and skill, then
     * adds the new one.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoRespawnCommand() {
        return buildEgoSpawnLikeCommand("respawn", true);
    }

    /**
     * Builds /ego <literal> <personality> <skill> <social_points> <admiration> <animosity>
     * followed by either <stage 1-4> or "manas <name>". It also builds a "target <entity>" form
     * with the same chain. The respawn flag is captured by every executes lambda and passed on to
     * spawnEgo.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoSpawnLikeCommand(String literal, boolean respawn) {
        // Only sources with permission level 4 can see or run the command.
        LiteralArgumentBuilder<CommandSourceStack> builder = literal(literal)
                .requires(src -> src.hasPermission(4));

        // Tab completion offers every registered personality id, sorted. Any id still parses, and
        // unknown ones are rejected later in spawnEgo.
        RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> personalityBranch =
                argument("personality", ResourceLocationArgument.id())
                        .suggests((ctx, suggestedBuilder) -> SharedSuggestionProvider.suggest(personalitySuggestions(), suggestedBuilder));

        RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> skillBranch =
                argument("skill", ResourceLocationArgument.id())
                        .suggests((ctx, suggestedBuilder) -> SharedSuggestionProvider.suggest(skillSuggestions(), suggestedBuilder));

        // The three stats are non-negative integers with no upper bound.
        RequiredArgumentBuilder<CommandSourceStack, Integer> socialBranch =
                argument("social_points", integer(0));

        RequiredArgumentBuilder<CommandSourceStack, Integer> admirationBranch =
                argument("admiration", integer(0));

        RequiredArgumentBuilder<CommandSourceStack, Integer> animosityBranch =
                argument("animosity", integer(0));

        // Numeric stages stop at 4. Stage 5 can only be reached through the "manas" branch, where
        // spawnEgo sets it.
        RequiredArgumentBuilder<CommandSourceStack, Integer> stageBranch = argument("stage", integer(1, 4))
                .executes(ctx -> spawnEgo(ctx, false, null, respawn));

        // The name is a greedy string, so it takes the rest of the input, spaces included, and
        // must be the last argument.
        LiteralArgumentBuilder<CommandSourceStack> manasBranch = literal("manas")
                .then(argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> spawnEgo(ctx, true, null, respawn)));

        // The chain is linked from the deepest node upward: animosity gets its two endings first,
        // then each parent gets its child. The finished personality node is attached to the root
        // last.
        animosityBranch.then(stageBranch);
        animosityBranch.then(manasBranch);
        admirationBranch.then(animosityBranch);
        socialBranch.then(admirationBranch);
        skillBranch.then(socialBranch);
        personalityBranch.then(skillBranch);
        builder.then(personalityBranch);

        // Brigadier prefers a literal child that matches the typed word, so typing "target" takes
        // this branch and is not read as a personality id.
        LiteralArgumentBuilder<CommandSourceStack> targetBuilder = literal("target")
                .requires(src -> src.hasPermission(4));

        RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> targetPersonalityBranch =
                argument("personality", ResourceLocationArgument.id())
                        .suggests((ctx, suggestedBuilder) -> SharedSuggestionProvider.suggest(personalitySuggestions(), suggestedBuilder));

        RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> targetSkillBranch =
                argument("skill", ResourceLocationArgument.id())
                        .suggests((ctx, suggestedBuilder) -> SharedSuggestionProvider.suggest(skillSuggestions(), suggestedBuilder));

        RequiredArgumentBuilder<CommandSourceStack, Integer> targetSocialBranch =
                argument("social_points", integer(0));

        RequiredArgumentBuilder<CommandSourceStack, Integer> targetAdmirationBranch =
                argument("admiration", integer(0));

        RequiredArgumentBuilder<CommandSourceStack, Integer> targetAnimosityBranch =
                argument("animosity", integer(0));

        // The target form needs its own node objects because its lambdas read the "entity"
        // argument; the nodes above pass null, so spawnEgo falls back to the command source.
        RequiredArgumentBuilder<CommandSourceStack, Integer> targetStageBranch = argument("stage", integer(1, 4))
                .executes(ctx -> spawnEgo(ctx, false, getEntity(ctx, "entity"), respawn));

        LiteralArgumentBuilder<CommandSourceStack> targetManasBranch = literal("manas")
                .then(argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> spawnEgo(ctx, true, getEntity(ctx, "entity"), respawn)));

        targetAnimosityBranch.then(targetStageBranch);
        targetAnimosityBranch.then(targetManasBranch);
        targetAdmirationBranch.then(targetAnimosityBranch);
        targetSocialBranch.then(targetAdmirationBranch);
        targetSkillBranch.then(targetSocialBranch);
        targetPersonalityBranch.then(targetSkillBranch);

        // The entity argument is inserted between "target" and the personality, so the full form
        // is /ego spawn target <entity> <personality> ....
        targetBuilder.then(argument("entity", EntityArgument.entity())
                .then(targetPersonalityBranch));

        // Both forms hang off the same literal, so "spawn" and "respawn" each accept the plain and
        // the target syntax.
        builder.then(targetBuilder);

        return builder;
    }

    /**
     * With no arguments it clears the source entity's egos; "target <entity>" clears another
     * entity's egos. The literal text is a parameter so the same tree can be registered under two
     * spellings.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoClearAllCommand(String literal) {
        LiteralArgumentBuilder<CommandSourceStack> builder = literal(literal)
                .requires(src -> src.hasPermission(4));

        // executes on the root literal makes the bare "/ego clearall" a complete command.
        builder.executes(ctx -> clearAllEgos(ctx, null));
        builder.then(literal("target")
                .requires(src -> src.hasPermission(4))
                .then(argument("entity", EntityArgument.entity())
                        .executes(ctx -> clearAllEgos(ctx, getEntity(ctx, "entity")))));

        return builder;
    }

    /**
     * /ego rename <ego> <name>, or /ego rename target <entity> <ego> <name>; permission level 4 is
     * required.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoRenameCommand() {
        LiteralArgumentBuilder<CommandSourceStack> builder = literal("rename")
                .requires(src -> src.hasPermission(4));

        // "ego" is one word or a quoted string, so the new name can follow it.
        builder.then(argument("ego", StringArgumentType.string())
                .then(argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> renameEgo(
                                ctx,
                                null,
                                StringArgumentType.getString(ctx, "ego"),
                                StringArgumentType.getString(ctx, "name")
                        ))
                ));

        // The target form builds the same ego/name pair under an entity argument and passes the
        // chosen entity to renameEgo.
        builder.then(literal("target")
                .requires(src -> src.hasPermission(4))
                .then(argument("entity", EntityArgument.entity())
                        .then(argument("ego", StringArgumentType.string())
                                .then(argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> renameEgo(
                                                ctx,
                                                getEntity(ctx, "entity"),
                                                StringArgumentType.getString(ctx, "ego"),
                                                StringArgumentType.getString(ctx, "name")
                                        ))
                                )))
        );

        return builder;
    }

    /**
     * Renames one of a player's egos. The target entity, or the source entity when none is given,
     * must be a ServerPlayer. The label is resolved through ManasUtils, the name is sanitized, and
     * the name is written both to the ego and, through applyNamedManasSkill, to the skill it is
     * linked to.
     */
    private static int renameEgo(CommandContext<CommandSourceStack> ctx, @Nullable Entity targetEntity, String egoLabel, String newName) throws CommandSyntaxException {
        // A given target takes priority over the source entity.
        Entity sourceEntity = targetEntity != null ? targetEntity : ctx.getSource().getEntity();
        if (!(sourceEntity instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.literal("Only players can have their egos renamed with this command."));
            return 0;
        }

        // A label that matches no ego yields null, and nothing is changed.
        EgoInstance egoInstance = ManasUtils.resolveEgoSelection(player, egoLabel);
        if (egoInstance == null) {
            ctx.getSource().sendFailure(Component.literal("No ego found for label: " + egoLabel));
            return 0;
        }

        // The name is checked after sanitizing, so input that sanitizes down to nothing is refused
        // even if the raw text was not blank.
        String sanitized = ManasUtils.sanitizeManasName(newName);
        if (sanitized.isBlank()) {
            ctx.getSource().sendFailure(Component.literal("The new ego name cannot be blank."));
            return 0;
        }

        // The ego's name is set before applyNamedManasSkill is called, and both receive the same
        // sanitized string.
        egoInstance.setName(sanitized);
        // The player is passed as the skill owner so the name reaches that player's skill data.
        ManasUtils.applyNamedManasSkill(egoInstance, player, sanitized);

        ctx.getSource().sendSuccess(() -> Component.literal("Renamed ego ")
                .append(Component.literal(egoLabel).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" to "))
                .append(Component.literal(sanitized).withStyle(ChatFormatting.AQUA)), true);
        return 1;
    }

    /**
     * Creates a new EgoInstance on a living entity from the parsed arguments, removing matching
     * egos first when respawn is true. manas selects the branch that ends in "manas <name>" rather
     * than "<stage>"; targetEntity null means the source entity.
     */
    private static int spawnEgo(CommandContext<CommandSourceStack> ctx, boolean manas, @Nullable Entity targetEntity, boolean respawn) throws CommandSyntaxException {
        // A given target takes priority over the source entity.
        Entity sourceEntity = targetEntity != null ? targetEntity : ctx.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity livingEntity)) {
            ctx.getSource().sendFailure(Component.literal("Only living entities can receive an ego."));
            return 0;
        }

        ResourceLocation personalityId = ResourceLocationArgument.getId(ctx, "personality");
        ResourceLocation skillId = ResourceLocationArgument.getId(ctx, "skill");
        int social = IntegerArgumentType.getInteger(ctx, "social_points");
        int admiration = IntegerArgumentType.getInteger(ctx, "admiration");
        int animosity = IntegerArgumentType.getInteger(ctx, "animosity");
        // The manas branch has no "stage" argument, so stage 5 is used in its place; reading
        // "stage" there would throw.
        int stage = manas ? 5 : IntegerArgumentType.getInteger(ctx, "stage");
        // Likewise, "name" only exists on the manas branch, so other branches use an empty string.
        // For example, "manas   " trims to "", which fails the blank check below.
        String name = manas ? StringArgumentType.getString(ctx, "name").trim() : "";

        if (manas && name.isBlank()) {
            ctx.getSource().sendFailure(Component.literal("Manas stage requires a name."));
            return 0;
        }

        // The skill is checked before the personality, so when both ids are unknown only the skill
        // error is reported.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown skill: " + skillId));
            return 0;
        }

        // Both registry lookups happen before anything is removed, so a bad id leaves the entity's
        // egos untouched.
        var personality = EgoAPI.getEgoRegistry().get(personalityId);
        if (personality == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown personality: " + personalityId));
            return 0;
        }

        // Snapshot of the egos before any removal, used to restore them if the new ego is refused.
        List<EgoInstance> replaced = new ArrayList<>(EgoAPI.getFrom(livingEntity).getEgos());
        // removeMatchingEgo runs only for respawn, so a plain spawn never removes egos.
        if (respawn) {
            removeMatchingEgo(livingEntity, personalityId, skillId, skill);
        }
        // Subtracting the egos still present leaves exactly those that removeMatchingEgo took out.
        // For a plain spawn, nothing was removed, so this list ends up empty.
        replaced.removeAll(EgoAPI.getFrom(livingEntity).getEgos());

        // Uses the entity's own instance of the skill when it has one, otherwise a fresh default
        // instance; only its skill is read for the new ego.
        ManasSkillInstance resolvedSkill = SkillAPI.getSkillsFrom(livingEntity)
                .getSkill(skill)
                .orElse(skill.createDefaultInstance());
        // Removes the "EgoKilled" marker from the resolved skill instance's tag so the marker does
        // not carry over to the new ego.
        if (resolvedSkill.getOrCreateTag().contains("EgoKilled")) {
            resolvedSkill.getOrCreateTag().remove("EgoKilled");
        }

        // The ego is bound to the personality, the skill and the owner's UUID; the stats and tags
        // below fill in the rest.
        EgoInstance egoInstance = new EgoInstance(personality, resolvedSkill.getSkill(), livingEntity.getUUID());
        egoInstance.setSocialPoints(social);
        egoInstance.setAdmiration(admiration);
        egoInstance.setAnimosity(animosity);
        // The stage is stored in the ego tag, 1 to 4 for numeric stages and 5 for manas, under the
        // same key that setEgoStage and editEgo write.
        egoInstance.getOrCreateTag().putInt("trnightmare_ego_confirmed_stage", stage);
        // "manasReady" is true only on the manas branch here; setEgoStage sets it from the stage
        // number instead.
        egoInstance.getOrCreateTag().putBoolean("manasReady", manas);
        if (manas) {
            egoInstance.setName(name);
            ManasUtils.applyNamedManasSkill(egoInstance, livingEntity, name);
        }
        // Every tag and stat above is set before acquireEgo, so the ego is handed over complete.
        // If acquireEgo returns false, the new ego is not added, any replaced ego is given back and
        // the command reports a failure.
        if (!EgoAPI.getFrom(livingEntity).acquireEgo(egoInstance)) {
            // This only restores the egos that the respawn step removed, by adding each back
            // through acquireEgo.
            for (EgoInstance old : replaced) {
                EgoAPI.getFrom(livingEntity).acquireEgo(old);
            }
            ctx.getSource().sendFailure(Component.literal("Failed to spawn ego. Check if personality limits or duplicate links prevent it."));
            return 0;
        }

        // The second sendSuccess argument, true, also reports the change to other operators. The
        // stage text is "Manas" on the manas branch and the number otherwise.
        ctx.getSource().sendSuccess(() -> Component.literal(respawn ? "Respawned ego " : "Spawned ego ")
                .append(Component.literal(personalityId.toString()).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" for skill "))
                .append(Component.literal(skillId.toString()).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" at stage "))
                .append(Component.literal(manas ? "Manas" : Integer.toString(stage)).withStyle(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * Erases every ego of a living entity through EgoData.eraseAllFor. The target entity, or the
     * source entity when none is given, is used. Non-living entities are refused.
     */
    private static int clearAllEgos(CommandContext<CommandSourceStack> ctx, @Nullable Entity targetEntity) throws CommandSyntaxException {
        Entity sourceEntity = targetEntity != null ? targetEntity : ctx.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity livingEntity)) {
            ctx.getSource().sendFailure(Component.literal("Only living entities can have their egos cleared."));
            return 0;
        }

        // All removal is handed to EgoData; this method adds only the type check and the success
        // message.
        EgoData.eraseAllFor(livingEntity);
        ctx.getSource().sendSuccess(() -> Component.literal("Cleared all egos from ")
                .append(livingEntity.getDisplayName())
                .append(Component.literal(".")), true);
        return 1;
    }

    /**
     * Removes each of the entity's egos with the given personality id whose skill matches or
     * cannot be resolved. Matches are gathered first and removed in a second loop, so the
     * collection returned by getEgos is not changed while it is being iterated.
     */
    private static void removeMatchingEgo(LivingEntity entity, ResourceLocation personalityId, ResourceLocation skillId, ManasSkill skill) {
        EgoData data = EgoAPI.getFrom(entity);
        List<EgoInstance> matches = new ArrayList<>();

        for (EgoInstance instance : data.getEgos()) {
            // Registry ids are compared rather than objects. An ego whose personality or skill has
            // no registered id gets a null id here.
            ResourceLocation currentPersonalityId = EgoAPI.getEgoRegistry().getKey(instance.getEgo());
            ResourceLocation currentSkillId = instance.getSkill() != null
                    ? SkillAPI.getSkillRegistry().getId(instance.getSkill())
                    : null;
            boolean samePersonality = currentPersonalityId != null && currentPersonalityId.equals(personalityId);
            boolean sameSkill = currentSkillId != null && currentSkillId.equals(skillId);
            // The personality must match. The ego is then removed if the given skill is null, if
            // the skill ids match, or if the ego has no resolvable skill id. For example,
            // personality a:x with skill b:y removes an a:x ego whose skill is b:y or has no id,
            // but keeps one whose skill is b:z.
            if (samePersonality && (skill == null || sameSkill || currentSkillId == null)) {
                matches.add(instance);
            }
        }

        // data.removeEgo is called once per match.
        for (EgoInstance instance : matches) {
            data.removeEgo(instance);
        }
    }

    /**
     * Lists the string ids of all registered personalities for tab completion; entries without a
     * key are skipped.
     */
    private static List<String> personalitySuggestions() {
        List<String> out = new ArrayList<>();
        for (Ego ego : EgoAPI.getEgoRegistry()) {
            ResourceLocation id = EgoAPI.getEgoRegistry().getKey(ego);
            if (id != null) {
                out.add(id.toString());
            }
        }
        // Sorting ignores case, so "Alpha" and "alpha" end up next to each other in the suggestion
        // list.
        out.sort(String::compareToIgnoreCase);
        return out;
    }

    /**
     * Lists the ids of the skills returned by ManasSkillRegistryCompat, as strings, for tab
     * completion.
     */
    private static List<String> skillSuggestions() {
        List<String> out = new ArrayList<>();
        // The skills come from the compat helper, but each id is taken from SkillAPI's registry,
        // and a skill without an id there is left out.
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null) {
                out.add(id.toString());
            }
        }
        out.sort(String::compareToIgnoreCase);
        return out;
    }

    // ===== BEGIN: EGO GET/NAME/EDIT COMMANDS =====
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoStatCommand() {
        // /ego get <ego> reads a stat of the source's own ego; /ego get <target> <ego> needs
        // permission level 4 and reads another entity's ego. Both forms pass the entity and label
        // to ManasUtils.egoGetStat.
        LiteralArgumentBuilder<CommandSourceStack> root = literal("get");

        // The own-entity form uses a quoted-or-single-word string, so a label containing spaces
        // must be quoted.
        root.then(argument("ego", StringArgumentType.string())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                .executes(ctx -> ManasUtils.egoGetStat(ctx.getSource().getEntity(), StringArgumentType.getString(ctx, "ego")))
        );

        // In the target form the label is greedy, so spaces need no quotes there; suggestions list
        // the target's ego labels.
        root.then(argument("target", EntityArgument.entity())
                .requires(src -> src.hasPermission(4))
                .then(argument("ego", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                egoListSuggestions(EntityArgument.getEntity(ctx, "target")), b))
                        .executes(ctx -> ManasUtils.egoGetStat(EntityArgument.getEntity(ctx, "target"), StringArgumentType.getString(ctx, "ego")))
                )
        );

        return root;
    }

    /**
     * /ego name <input> <input2>, or /ego name target <entity> <input> <input2>; each input is a
     * single unquoted word. Both forms end in nameEgo.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoNameCommand() {
        LiteralArgumentBuilder<CommandSourceStack> root = literal("name");

        // Only the first word gets suggestions, which are the source's own ego labels; the second
        // word is free text.
        root.then(argument("input", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                .then(argument("input2", StringArgumentType.word())
                        .executes(ctx -> nameEgo(ctx, null, StringArgumentType.getString(ctx, "input"), StringArgumentType.getString(ctx, "input2")))
                )
        );

        // The target form needs permission level 4 and suggests the target's labels rather than
        // the source's.
        root.then(literal("target")
                .requires(src -> src.hasPermission(4))
                .then(argument("entity", EntityArgument.entity())
                        .then(argument("input", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        egoListSuggestions(EntityArgument.getEntity(ctx, "entity")), b))
                                .then(argument("input2", StringArgumentType.word())
                                        .executes(ctx -> nameEgo(ctx, EntityArgument.getEntity(ctx, "entity"), StringArgumentType.getString(ctx, "input"), StringArgumentType.getString(ctx, "input2")))
                                )
                        )
                )
        );

        return root;
    }

    /**
     * Uses the target, or the source entity when none is given, and forwards both words to
     * ManasUtils.egoName, whose return value becomes the command result.
     */
    private static int nameEgo(CommandContext<CommandSourceStack> ctx, @Nullable Entity target,
                               String input, String input2) throws CommandSyntaxException {
        Entity entity = target != null ? target : ctx.getSource().getEntity();
        // A source without an entity, such as the server console, returns 0 with no message.
        if (entity == null) return 0;
        return ManasUtils.egoName(entity, input, input2);
    }

    /**
     * Splits text at its last whitespace into an ego label and a new name, returning null if
     * either part would be empty. For example, "my ego Bob" gives {"my ego", "Bob"}, and "Bob"
     * gives null because there is no whitespace.
     */
    @Nullable
    private static String[] splitNameInput(String input) {
        if (input == null) return null;
        String trimmed = input.strip();
        if (trimmed.isBlank()) return null;

        // The scan runs from the end and stops at the first whitespace found, so a label that
        // contains spaces stays whole.
        int lastWhitespace = -1;
        for (int i = trimmed.length() - 1; i >= 0; i--) {
            if (Character.isWhitespace(trimmed.charAt(i))) { lastWhitespace = i; break; }
        }

        // With no whitespace there is only one part, so there is nothing to split.
        if (lastWhitespace < 0 || lastWhitespace == trimmed.length() - 1) return null;

        // The label is everything before that space and the name is everything after it, each
        // trimmed.
        String egoLabel = trimmed.substring(0, lastWhitespace).trim();
        String newName = trimmed.substring(lastWhitespace + 1).trim();

        if (egoLabel.isBlank() || newName.isBlank()) return null;
        return new String[]{egoLabel, newName};
    }

    /**
     * Root of /ego edit, which needs permission level 4 and has many subforms. The first number
     * passed to egoEditStat picks the stat: 1 is social, 2 is admiration, 3 is animosity, and 0
     * goes with a skill id. Other subforms set the stage, replace the whole ego through editEgo,
     * delete an ego, or target another entity.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoEditCommand() {
        LiteralArgumentBuilder<CommandSourceStack> root =
                literal("edit").requires(src -> src.hasPermission(4));

        // "social <amount> <ego>" acts on the source's own ego. The amount may be any integer,
        // including negative values; how it is applied is up to egoEditStat.
        root.then(literal("social")
                .then(argument("amount", IntegerArgumentType.integer())
                        .then(argument("ego", StringArgumentType.string())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                                .executes(ctx -> ManasUtils.egoEditStat(ctx.getSource().getEntity(), StringArgumentType.getString(ctx, "ego"), IntegerArgumentType.getInteger(ctx, "amount"), 1, null))
                        )
                )
        );

        root.then(literal("admiration")
                .then(argument("amount", IntegerArgumentType.integer())
                        .then(argument("ego", StringArgumentType.string())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                                .executes(ctx -> ManasUtils.egoEditStat(ctx.getSource().getEntity(), StringArgumentType.getString(ctx, "ego"), IntegerArgumentType.getInteger(ctx, "amount"), 2, null))
                        )
                )
        );

        root.then(literal("animosity")
                .then(argument("amount", IntegerArgumentType.integer())
                        .then(argument("ego", StringArgumentType.string())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                                .executes(ctx -> ManasUtils.egoEditStat(ctx.getSource().getEntity(), StringArgumentType.getString(ctx, "ego"), IntegerArgumentType.getInteger(ctx, "amount"), 3, null))
                        )
                )
        );

        // The stage argument allows 1 to 5 here, unlike spawn's 1 to 4, and the label is greedy so
        // spaces need no quotes.
        root.then(literal("stage")
                .then(argument("stage", IntegerArgumentType.integer(1, 5))
                        .then(argument("ego", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                                .executes(ctx -> setEgoStage(ctx, null, IntegerArgumentType.getInteger(ctx, "stage"), StringArgumentType.getString(ctx, "ego")))
                        )
                )
        );

        // "<skill> <ego>" passes a zero amount and zero stat with the skill id, so only the skill
        // is edited.
        root.then(argument("skill", ResourceLocationArgument.id())
                .then(argument("ego", StringArgumentType.string())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                        .executes(ctx -> ManasUtils.egoEditStat(ctx.getSource().getEntity(), StringArgumentType.getString(ctx, "ego"), 0, 0, ResourceLocationArgument.getId(ctx, "skill")))
                )
        );

        // "<skill> <social> <admiration> <animosity>", followed by "<stage> <ego>" or "manas
        // <name> <ego>", replaces all stats of an existing ego at once through editEgo. The manas
        // name here is a quoted-or-single-word string because the greedy ego label follows it.
        root.then(argument("skill", ResourceLocationArgument.id())
                .then(argument("social_points", IntegerArgumentType.integer(0))
                        .then(argument("admiration", IntegerArgumentType.integer(0))
                                .then(argument("animosity", IntegerArgumentType.integer(0))
                                        .then(argument("stage", IntegerArgumentType.integer(1, 5))
                                                .then(argument("ego", StringArgumentType.greedyString())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                                                        .executes(ctx -> editEgo(ctx, false))
                                                )
                                        )
                                        .then(literal("manas")
                                                .then(argument("name", StringArgumentType.string())
                                                        .then(argument("ego", StringArgumentType.greedyString())
                                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                                                                .executes(ctx -> editEgo(ctx, true))
                                                        )
                                                )
                                        )
                                )
                        )
                )
        );

        // Deletes one of the source's own egos; getPlayerOrException fails the command when the
        // source is not a player.
        root.then(literal("delete")
                .then(argument("ego", StringArgumentType.string())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                        .executes(ctx -> deleteEgo(ctx, ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "ego")))
                )
        );

        // The target forms below put an entity argument before a greedy label; each reads and
        // suggests from that entity rather than the source.
        root.then(literal("social")
                .then(argument("amount", IntegerArgumentType.integer())
                        .then(argument("target", EntityArgument.entity())
                                .then(argument("ego", StringArgumentType.greedyString())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(EntityArgument.getEntity(ctx, "target")), b))
                                        .executes(ctx -> ManasUtils.egoEditStat(EntityArgument.getEntity(ctx, "target"), StringArgumentType.getString(ctx, "ego"), IntegerArgumentType.getInteger(ctx, "amount"), 1, null))
                                )
                        )
                )
        );

        root.then(literal("animosity")
                .then(argument("amount", IntegerArgumentType.integer())
                        .then(argument("target", EntityArgument.entity())
                                .then(argument("ego", StringArgumentType.greedyString())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(EntityArgument.getEntity(ctx, "target")), b))
                                        .executes(ctx -> ManasUtils.egoEditStat(EntityArgument.getEntity(ctx, "target"), StringArgumentType.getString(ctx, "ego"), IntegerArgumentType.getInteger(ctx, "amount"), 3, null))
                                )
                        )
                )
        );

        root.then(literal("admiration")
                .then(argument("amount", IntegerArgumentType.integer())
                        .then(argument("target", EntityArgument.entity())
                                .then(argument("ego", StringArgumentType.greedyString())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(EntityArgument.getEntity(ctx, "target")), b))
                                        .executes(ctx -> ManasUtils.egoEditStat(EntityArgument.getEntity(ctx, "target"), StringArgumentType.getString(ctx, "ego"), IntegerArgumentType.getInteger(ctx, "amount"), 2, null))
                                )
                        )
                )
        );

        // "<skill> <target> <ego>" changes the skill of another entity's ego, again passing 0/0
        // with the skill id.
        root.then(argument("skill", ResourceLocationArgument.id())
                .then(argument("target", EntityArgument.entity())
                        .then(argument("ego", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(EntityArgument.getEntity(ctx, "target")), b))
                                .executes(ctx -> ManasUtils.egoEditStat(EntityArgument.getEntity(ctx, "target"), StringArgumentType.getString(ctx, "ego"), 0, 0, ResourceLocationArgument.getId(ctx, "skill")))
                        )
                )
        );

        // Target form of delete; the entity is checked to be living inside deleteEgo.
        root.then(literal("delete")
                .then(argument("target", EntityArgument.entity())
                        .then(argument("ego", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(EntityArgument.getEntity(ctx, "target")), b))
                                .executes(ctx -> deleteEgo(ctx, EntityArgument.getEntity(ctx, "target"), StringArgumentType.getString(ctx, "ego")))
                        )
                )
        );

        return root;
    }

    /**
     * Removes the ego whose label matches, looked up directly with getEgo and not through
     * ManasUtils.resolveEgoSelection, and returns removeEgoInt's result as the command result.
     */
    private static int deleteEgo(CommandContext<CommandSourceStack> ctx, Entity target, String egoLabel) throws CommandSyntaxException {
        if (!(target instanceof LivingEntity livingEntity)) {
            ctx.getSource().sendFailure(Component.literal("Only living entities can have an ego deleted."));
            return 0;
        }
        // An empty Optional means no ego has that label, and nothing is removed.
        var egoInstance = EgoAPI.getFrom(livingEntity).getEgo(egoLabel);
        if (egoInstance.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Unknown ego: " + egoLabel));
            return 0;
        }
        // The count that removeEgoInt returns is passed straight back to Brigadier.
        return EgoAPI.getFrom(livingEntity).removeEgoInt(egoInstance.get());
    }

    /**
     * Overwrites the skill, stats, stage and manas state of an existing ego on the source entity.
     * It reads the same argument names as spawnEgo, and manas picks the branch that ends in "manas
     * <name> <ego>".
     */
    private static int editEgo(CommandContext<CommandSourceStack> ctx, boolean manas) throws CommandSyntaxException {
        // editEgo has no target parameter and always acts on the source entity.
        Entity sourceEntity = ctx.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity livingEntity)) {
            ctx.getSource().sendFailure(Component.literal("Only living entities can edit an ego."));
            return 0;
        }

        String egoLabel = StringArgumentType.getString(ctx, "ego");
        ResourceLocation skillId = ResourceLocationArgument.getId(ctx, "skill");
        int social = IntegerArgumentType.getInteger(ctx, "social_points");
        int admiration = IntegerArgumentType.getInteger(ctx, "admiration");
        int animosity = IntegerArgumentType.getInteger(ctx, "animosity");
        // As in spawnEgo, the manas branch has no "stage" or "name" swap: it uses stage 5 and
        // reads "name", while the numeric branch reads "stage".
        int stage = manas ? 5 : IntegerArgumentType.getInteger(ctx, "stage");
        String name = manas ? StringArgumentType.getString(ctx, "name").trim() : "";

        if (manas && name.isBlank()) {
            ctx.getSource().sendFailure(Component.literal("Manas stage requires a name."));
            return 0;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown skill: " + skillId));
            return 0;
        }

        // The label is resolved through ManasUtils, so it is matched the same way as in rename and
        // stage edits.
        var egoInstance = ManasUtils.resolveEgoSelection(livingEntity, egoLabel);
        if (egoInstance == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown ego: " + egoLabel));
            return 0;
        }

        // The skill, the stats and then the tags are set in place on the ego; no new instance is
        // created.
        egoInstance.setSkill(skill);
        egoInstance.setSocialPoints(social);
        egoInstance.setAdmiration(admiration);
        egoInstance.setAnimosity(animosity);
        egoInstance.getOrCreateTag().putInt("trnightmare_ego_confirmed_stage", stage);
        egoInstance.getOrCreateTag().putBoolean("manasReady", manas);
        if (manas) {
            egoInstance.setName(name);
            // The manas name and the two no-plunder flags are written only if the entity already
            // holds that skill; otherwise only the ego's own name changes.
            SkillAPI.getSkillsFrom(livingEntity).getSkill(skill).ifPresent(namedSkill -> {
                namedSkill.getOrCreateTag().putString("trnightmare_manas_skill_name", name);
                namedSkill.getOrCreateTag().putBoolean("no_plundering", true);
                namedSkill.getOrCreateTag().putBoolean("no_skill_plunder", true);
            });
        }
        // markDirty is called after all fields are written.
        egoInstance.markDirty();

        ctx.getSource().sendSuccess(() -> Component.literal("Edited ego ")
                .append(Component.literal(egoLabel).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" for skill "))
                .append(Component.literal(skillId.toString()).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" at stage "))
                .append(Component.literal(manas ? "Manas" : Integer.toString(stage)).withStyle(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * Sets only the stored stage of an ego and updates "manasReady" to match; the stats are left
     * alone. The target entity, or the source entity when none is given, is used.
     */
    private static int setEgoStage(CommandContext<CommandSourceStack> ctx, @Nullable Entity targetEntity, int stage, String egoLabel) throws CommandSyntaxException {
        Entity sourceEntity = targetEntity != null ? targetEntity : ctx.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity livingEntity)) {
            ctx.getSource().sendFailure(Component.literal("Only living entities can have their ego stage edited."));
            return 0;
        }

        EgoInstance egoInstance = ManasUtils.resolveEgoSelection(livingEntity, egoLabel);
        if (egoInstance == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown ego: " + egoLabel));
            return 0;
        }

        // Uses the same tag key as spawnEgo and editEgo, so all three write one stage value.
        egoInstance.getOrCreateTag().putInt("trnightmare_ego_confirmed_stage", stage);
        // Stage 4 or higher marks the ego manas-ready. For example, stage 4 gives true and stage 3
        // gives false.
        egoInstance.getOrCreateTag().putBoolean("manasReady", stage >= 4);
        egoInstance.markDirty();

        // Only stage 5 is shown as "Manas"; stage 4 is shown as "Stage 4" even though it is
        // already marked manas-ready.
        String stageLabel = stage >= 5 ? "Manas" : "Stage " + stage;
        ctx.getSource().sendSuccess(() -> Component.literal("Updated stage for ego ")
                .append(Component.literal(egoLabel).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" to "))
                .append(Component.literal(stageLabel).withStyle(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * Stores the game tick at which the ego's evolution cooldown ends. The target entity, or the
     * source entity when none is given, is used.
     */
    private static int setEgoEvolutionCooldown(CommandContext<CommandSourceStack> ctx, @Nullable Entity targetEntity, int seconds, String egoLabel) throws CommandSyntaxException {
        Entity sourceEntity = targetEntity != null ? targetEntity : ctx.getSource().getEntity();
        if (!(sourceEntity instanceof LivingEntity livingEntity)) {
            ctx.getSource().sendFailure(Component.literal("Only living entities can have their ego evolution cooldown edited."));
            return 0;
        }

        EgoInstance egoInstance = ManasUtils.resolveEgoSelection(livingEntity, egoLabel);
        if (egoInstance == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown ego: " + egoLabel));
            return 0;
        }

        // Seconds are turned into ticks at 20 per second and added to the current game time, using
        // long arithmetic. For example, 30 seconds at game time 1000 gives tick 1600. Zero seconds
        // gives the current tick.
        long cooldownUntil = livingEntity.level().getGameTime() + seconds * 20L;
        egoInstance.getOrCreateTag().putLong("trnightmare_ego_evolution_ready_tick", cooldownUntil);
        egoInstance.markDirty();

        ctx.getSource().sendSuccess(() -> Component.literal("Set evolution cooldown for ego ")
                .append(Component.literal(egoLabel).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" to "))
                .append(Component.literal(seconds + " seconds").withStyle(ChatFormatting.AQUA)), true);
        return 1;
    }

    /**
     * /ego admin needs permission level 4, and every subcommand under it inherits that check.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoAdminCommand() {
        LiteralArgumentBuilder<CommandSourceStack> admin = literal("admin")
                .requires(src -> src.hasPermission(4));

        admin.then(buildEgoEvolutionCooldownCommand());

        return admin;
    }

    /**
     * /ego admin evolution-cooldown <seconds> <ego>, or the same with "target <entity>" before the
     * seconds.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoEvolutionCooldownCommand() {
        LiteralArgumentBuilder<CommandSourceStack> cooldown = literal("evolution-cooldown");

        // Seconds must be 0 or more; the ego label is greedy and must come last.
        cooldown.then(argument("seconds", IntegerArgumentType.integer(0))
                .then(argument("ego", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(ctx.getSource().getEntity()), b))
                        .executes(ctx -> setEgoEvolutionCooldown(
                                ctx,
                                null,
                                IntegerArgumentType.getInteger(ctx, "seconds"),
                                StringArgumentType.getString(ctx, "ego")
                        ))
                )
        );

        // The target form suggests that entity's labels and passes the entity to
        // setEgoEvolutionCooldown.
        cooldown.then(literal("target")
                .then(argument("entity", EntityArgument.entity())
                        .then(argument("seconds", IntegerArgumentType.integer(0))
                                .then(argument("ego", StringArgumentType.greedyString())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(egoListSuggestions(EntityArgument.getEntity(ctx, "entity")), b))
                                        .executes(ctx -> setEgoEvolutionCooldown(
                                                ctx,
                                                EntityArgument.getEntity(ctx, "entity"),
                                                IntegerArgumentType.getInteger(ctx, "seconds"),
                                                StringArgumentType.getString(ctx, "ego")
                                        ))
                                )
                        )
                )
        );

        return cooldown;
    }
    // ===== END: EGO GET/NAME/EDIT COMMANDS =====

    // ===== BEGIN: EGO MUTE COMMAND =====

    /**
     * Builds {@code /ego mute [on|off|toggle]}. Without a mode, or with {@code toggle},
     * the current mute state is flipped. Player-only.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEgoMuteCommand() {
        return literal("mute")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .executes(ctx -> setEgoMute(ctx.getSource(), ctx.getSource().getPlayerOrException(), null))
                .then(literal("on")
                        .executes(ctx -> setEgoMute(ctx.getSource(), ctx.getSource().getPlayerOrException(), true)))
                .then(literal("off")
                        .executes(ctx -> setEgoMute(ctx.getSource(), ctx.getSource().getPlayerOrException(), false)))
                .then(literal("toggle")
                        .executes(ctx -> setEgoMute(ctx.getSource(), ctx.getSource().getPlayerOrException(), null)));
    }

    /** Sets the mute flag to the given value, or flips it when none is given, and reports the new state. */
    private static int setEgoMute(CommandSourceStack source, ServerPlayer player, @Nullable Boolean muted) {
        // A null value (no mode or "toggle") flips the stored state; "on" and "off" set it
        // directly.
        boolean next = muted != null ? muted : !Ego.isEgoMuted(player);
        Ego.setEgoMuted(player, next);
        // Passing false sends the message only to the player, without reporting it to operators.
        source.sendSuccess(() -> Component.literal("Ego chatter is now "
                + (next ? "muted" : "unmuted") + ".")
                .withStyle(next ? ChatFormatting.YELLOW : ChatFormatting.GREEN), false);
        return 1;
    }

    // ===== END: EGO MUTE COMMAND =====

    private static List<String> egoListSuggestions(Entity owner) {
        // Collects the ego labels of a living owner for tab completion.
        List<String> out = new ArrayList<>();
        // A null or non-living owner, such as the console's missing entity, gives an empty list.
        if (owner instanceof LivingEntity entity) {
            for (var instance : EgoAPI.getFrom(entity).getEgos()) {
                String id = instance.getLabel();
                // Egos without a label are left out of the suggestions.
                if (id == null) continue;
                out.add(id);
            }
        }
        // Sorted ignoring case, the same way as the personality and skill suggestions.
        out.sort(String::compareToIgnoreCase);
        return out;
    }
}
