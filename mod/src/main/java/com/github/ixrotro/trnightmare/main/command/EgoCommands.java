/*
 * Builds the server command tree for managing egos attached to living entities: spawning and
 * respawning them, clearing, renaming, naming, reading and editing their stats, stage and
 * evolution cooldown, deleting them, and muting their chatter. register() assembles every
 * subcommand under one "ego" literal, and each leaf's executes lambda pulls its typed arguments
 * from the CommandContext and passes them to a private handler or to ManasUtils. Handlers act on
 * the command source's own entity unless a "target" entity argument was given. Every handler
 * reports failure with sendFailure and returns 0, or reports success and returns 1, so the integer
 * result is the command's success count.
 */
package com.github.ixrotro.trnightmare.main.command;

import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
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
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder for the command tree; it keeps no state between calls, so every handler reads
 * the ego and skill registries and the entity's ego data fresh on each invocation.
 */
public final class EgoCommands {
	
	/**
	 * Private so the class cannot be instantiated; all access goes through the static register()
	 * entry point.
	 */
	private EgoCommands() {
	}
	
	/**
	 * Returns an unregistered builder, so the caller is responsible for attaching it to the
	 * dispatcher. The clear command is added twice, under "clearall" and "clear-all", so both
	 * spellings reach the same clearAllEgos handler with identical arguments and permission
	 * checks.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> register() {
		return Commands.literal("ego")
				.then(buildEgoSpawnCommand())
				.then(buildEgoRespawnCommand())
				.then(buildEgoClearAllCommand("clearall"))
				.then(buildEgoClearAllCommand("clear-all"))
				.then(buildEgoRenameCommand())
				.then(buildEgoStatCommand())
				.then(buildEgoEditCommand())
				.then(buildEgoMuteCommand())
				.then(buildEgoNameCommand())
				.then(buildEgoAdminCommand());
	}
	
	/**
	 * Plain spawn: respawn=false, so any existing ego with the same personality and skill is left
	 * in place before the new one is acquired.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoSpawnCommand() {
		return buildEgoSpawnLikeCommand("spawn", false);
	}
	
	/**
	 * Respawn passes respawn=true, which makes spawnEgo call removeMatchingEgo first so the new
	 * instance replaces a matching one instead of sitting beside it.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoRespawnCommand() {
		return buildEgoSpawnLikeCommand("respawn", true);
	}
	
	/**
	 * Builds two parallel chains that end in the same spawnEgo handler: "<personality> <skill>
	 * <social> <admiration> <animosity> (<stage> | manas <name>)" for the source entity, and the
	 * same chain after "target <entity>" for another entity. Both the literal and the target
	 * branch require permission level 4.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoSpawnLikeCommand(String literal, boolean respawn) {
		LiteralArgumentBuilder<CommandSourceStack> builder = Commands.literal(literal)
				.requires(src -> src.hasPermission(4));
		
		// Suggestions are recomputed on each keystroke from the live registry, so personalities
		// registered by other code appear without rebuilding the tree; the id is still checked
		// against the registry later in spawnEgo.
		RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> personalityBranch = Commands.argument("personality", ResourceLocationArgument.id())
				.suggests((ctx, suggestedBuilder) -> SharedSuggestionProvider.suggest(personalitySuggestions(), suggestedBuilder));
		RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> skillBranch = Commands.argument("skill", ResourceLocationArgument.id())
				.suggests((ctx, suggestedBuilder) -> SharedSuggestionProvider.suggest(skillSuggestions(), suggestedBuilder));
		// The three stat arguments reject negatives at parse time, so spawnEgo never sees a value
		// below 0; there is no upper bound here.
		RequiredArgumentBuilder<CommandSourceStack, Integer> socialBranch = Commands.argument("social_points", IntegerArgumentType.integer(0));
		RequiredArgumentBuilder<CommandSourceStack, Integer> admirationBranch = Commands.argument("admiration", IntegerArgumentType.integer(0));
		RequiredArgumentBuilder<CommandSourceStack, Integer> animosityBranch = Commands.argument("animosity", IntegerArgumentType.integer(0));
		// Numeric stages are limited to 1..4 at parse time; stage 5 can only be reached through
		// the manas literal, where spawnEgo substitutes 5 itself.
		RequiredArgumentBuilder<CommandSourceStack, Integer> stageBranch = Commands.argument("stage", IntegerArgumentType.integer(1, 4))
				.executes(ctx -> spawnEgo(ctx, false, null, respawn));
		// The manas name is greedy, so it swallows the rest of the input including spaces, for
		// example "manas Silent Blade" yields the name "Silent Blade"; it must therefore be the
		// last argument in the chain.
		LiteralArgumentBuilder<CommandSourceStack> manasBranch = Commands.literal("manas")
				.then(Commands.argument("name", StringArgumentType.greedyString()).executes(ctx -> spawnEgo(ctx, true, null, respawn)));
		
		// The chain is assembled bottom-up because then() copies the child's current node into the
		// parent; wiring from the leaves toward the root ensures every child is complete before it
		// is attached.
		animosityBranch.then(stageBranch);
		animosityBranch.then(manasBranch);
		admirationBranch.then(animosityBranch);
		socialBranch.then(admirationBranch);
		skillBranch.then(socialBranch);
		personalityBranch.then(skillBranch);
		builder.then(personalityBranch);
		
		// The target literal repeats the permission check, so it stays gated even if the outer
		// requirement is changed.
		LiteralArgumentBuilder<CommandSourceStack> targetBuilder = Commands.literal("target")
				.requires(src -> src.hasPermission(4));
		
		RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> targetPersonalityBranch = Commands.argument("personality", ResourceLocationArgument.id())
				.suggests((ctx, suggestedBuilder) -> SharedSuggestionProvider.suggest(personalitySuggestions(), suggestedBuilder));
		RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> targetSkillBranch = Commands.argument("skill", ResourceLocationArgument.id())
				.suggests((ctx, suggestedBuilder) -> SharedSuggestionProvider.suggest(skillSuggestions(), suggestedBuilder));
		RequiredArgumentBuilder<CommandSourceStack, Integer> targetSocialBranch = Commands.argument("social_points", IntegerArgumentType.integer(0));
		RequiredArgumentBuilder<CommandSourceStack, Integer> targetAdmirationBranch = Commands.argument("admiration", IntegerArgumentType.integer(0));
		RequiredArgumentBuilder<CommandSourceStack, Integer> targetAnimosityBranch = Commands.argument("animosity", IntegerArgumentType.integer(0));
		RequiredArgumentBuilder<CommandSourceStack, Integer> targetStageBranch = Commands.argument("stage", IntegerArgumentType.integer(1, 4))
				.executes(ctx -> spawnEgo(ctx, false, EntityArgument.getEntity(ctx, "entity"), respawn));
		LiteralArgumentBuilder<CommandSourceStack> targetManasBranch = Commands.literal("manas")
				.then(Commands.argument("name", StringArgumentType.greedyString())
						.executes(ctx -> spawnEgo(ctx, true, EntityArgument.getEntity(ctx, "entity"), respawn)));
		
		targetAnimosityBranch.then(targetStageBranch);
		targetAnimosityBranch.then(targetManasBranch);
		targetAdmirationBranch.then(targetAnimosityBranch);
		targetSocialBranch.then(targetAdmirationBranch);
		targetSkillBranch.then(targetSocialBranch);
		targetPersonalityBranch.then(targetSkillBranch);
		// The entity argument sits between "target" and the personality chain, which is why the
		// executes lambdas above can read "entity" from the context; in the non-target chain they
		// pass null instead.
		targetBuilder.then(Commands.argument("entity", EntityArgument.entity()).then(targetPersonalityBranch));
		builder.then(targetBuilder);
		
		return builder;
	}

	/**
	 * With no arguments the command clears the source entity's egos; "target <entity>" clears
	 * another entity's. The literal is a parameter so the same builder serves both spellings
	 * registered in register().
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoClearAllCommand(String literal) {
		LiteralArgumentBuilder<CommandSourceStack> builder = Commands.literal(literal)
				.requires(src -> src.hasPermission(4));

		builder.executes(ctx -> clearAllEgos(ctx, null));

		builder.then(Commands.literal("target")
				.requires(src -> src.hasPermission(4))
				.then(Commands.argument("entity", EntityArgument.entity())
						.executes(ctx -> clearAllEgos(ctx, EntityArgument.getEntity(ctx, "entity")))));

		return builder;
	}

	/**
	 * The ego label uses StringArgumentType.string(), so a label containing spaces must be quoted,
	 * while the new name is greedy and takes the rest of the line, for example rename "My Ego"
	 * Quiet Storm.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoRenameCommand() {
		LiteralArgumentBuilder<CommandSourceStack> builder = Commands.literal("rename")
				.requires(src -> src.hasPermission(4));

		builder.then(Commands.argument("ego", StringArgumentType.string())
				.then(Commands.argument("name", StringArgumentType.greedyString())
						.executes(ctx -> renameEgo(
								ctx,
								null,
								StringArgumentType.getString(ctx, "ego"),
								StringArgumentType.getString(ctx, "name")
						))));

		// The target variant inserts an entity argument before the label; renameEgo then rejects
		// it unless that entity is a server player.
		builder.then(Commands.literal("target")
				.requires(src -> src.hasPermission(4))
				.then(Commands.argument("entity", EntityArgument.entity())
						.then(Commands.argument("ego", StringArgumentType.string())
								.then(Commands.argument("name", StringArgumentType.greedyString())
										.executes(ctx -> renameEgo(
												ctx,
												EntityArgument.getEntity(ctx, "entity"),
												StringArgumentType.getString(ctx, "ego"),
												StringArgumentType.getString(ctx, "name")
										))))));

		return builder;
	}

	/**
	 * Resolves the ego by label, sanitizes the new name, and writes it both to the ego instance
	 * and, through ManasUtils.applyNamedManasSkill, to the linked skill, so the two stay in step.
	 * Unlike the other handlers it accepts only ServerPlayer owners.
	 */
	private static int renameEgo(CommandContext<CommandSourceStack> ctx, @Nullable Entity targetEntity, String egoLabel, String newName)
			throws CommandSyntaxException {
		// A null target means "the command's own entity"; from the console getEntity() is null,
		// which fails the instanceof check below and yields the failure message rather than an
		// exception.
		Entity sourceEntity = targetEntity != null ? targetEntity : ctx.getSource().getEntity();
		if (!(sourceEntity instanceof ServerPlayer player)) {
			ctx.getSource().sendFailure(Component.literal("Only players can have their egos renamed with this command."));
			return 0;
		}

		EgoInstance egoInstance = ManasUtils.resolveEgoSelection(player, egoLabel);
		if (egoInstance == null) {
			ctx.getSource().sendFailure(Component.literal("No ego found for label: " + egoLabel));
			return 0;
		}

		// Sanitizing happens before the blank check, so a name made only of characters the
		// sanitizer strips is rejected here instead of being stored as an empty name.
		String sanitized = ManasUtils.sanitizeManasName(newName);
		if (sanitized.isBlank()) {
			ctx.getSource().sendFailure(Component.literal("The new ego name cannot be blank."));
			return 0;
		}

		// The ego name is set before applyNamedManasSkill runs, in the same order spawnEgo uses
		// for the manas path.
		egoInstance.setName(sanitized);
		ManasUtils.applyNamedManasSkill(egoInstance, player, sanitized);
		ctx.getSource().sendSuccess(() -> Component.literal("Renamed ego ")
				.append(Component.literal(egoLabel).withStyle(ChatFormatting.GOLD))
				.append(Component.literal(" to "))
				.append(Component.literal(sanitized).withStyle(ChatFormatting.AQUA)),
				true);
		return 1;
	}
	
	/**
	 * Validates the entity, reads every argument, checks the skill and personality ids against
	 * their registries, optionally removes a matching ego, then builds and configures a new
	 * EgoInstance and hands it to acquireEgo. The manas flag selects which leaf invoked it and
	 * thus which arguments exist in the context.
	 */
	private static int spawnEgo(CommandContext<CommandSourceStack> ctx, boolean manas, @Nullable Entity targetEntity, boolean respawn) throws CommandSyntaxException {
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
		// Only the arguments present on the chosen leaf may be read: the manas leaf has no "stage"
		// argument, so reading it there would throw, and the numeric leaf has no "name". Manas
		// egos are therefore always stored as stage 5.
		int stage = manas ? 5 : IntegerArgumentType.getInteger(ctx, "stage");
		// The greedy name is trimmed, so surrounding spaces never reach the ego; for a numeric
		// stage the name stays empty and is not used.
		String name = manas ? StringArgumentType.getString(ctx, "name").trim() : "";
		
		// A greedy argument can still consist only of spaces, which trims to empty; this check
		// rejects that case before any registry work or removal happens.
		if (manas && name.isBlank()) {
			ctx.getSource().sendFailure(Component.literal("Manas stage requires a name."));
			return 0;
		}
		
		// Both registry lookups run before removeMatchingEgo, so a mistyped id fails the command
		// without deleting the existing ego during a respawn.
		ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
		if (skill == null) {
			ctx.getSource().sendFailure(Component.literal("Unknown skill: " + skillId));
			return 0;
		}
		
		Ego personality = EgoAPI.getEgoRegistry().get(personalityId);
		if (personality == null) {
			ctx.getSource().sendFailure(Component.literal("Unknown personality: " + personalityId));
			return 0;
		}

		// Removal runs before the new instance is acquired, so acquireEgo does not see the old
		// matching ego as a duplicate.
		if (respawn) {
			removeMatchingEgo(livingEntity, personalityId, skillId, skill);
		}

		// Prefers the skill instance the entity already owns so its tag is the one inspected; if
		// the entity lacks the skill, a fresh default instance from the registry entry is used
		// instead.
		ManasSkillInstance resolvedSkill = SkillAPI.getSkillsFrom(livingEntity).getSkill(skill).orElse(skill.createDefaultInstance());
		// Clears the "EgoKilled" marker on that skill instance so a previously killed ego's skill
		// no longer carries it when the ego is spawned again.
		if (resolvedSkill.getOrCreateTag().contains("EgoKilled")) {
			resolvedSkill.getOrCreateTag().remove("EgoKilled");
		}
		// The ego is linked to the skill object from the resolved instance and to the owner's
		// UUID.
		EgoInstance egoInstance = new EgoInstance(personality, resolvedSkill.getSkill(), livingEntity.getUUID());
		egoInstance.setSocialPoints(social);
		egoInstance.setAdmiration(admiration);
		egoInstance.setAnimosity(animosity);
		// The confirmed stage and the manasReady flag live in the instance's tag; for example "...
		// 10 5 0 3" stores stage 3 with manasReady false, while "... 10 5 0 manas Blade" stores
		// stage 5 with manasReady true.
		egoInstance.getOrCreateTag().putInt("trnightmare_ego_confirmed_stage", stage);
		egoInstance.getOrCreateTag().putBoolean("manasReady", manas);
		if (manas) {
			egoInstance.setName(name);
			ManasUtils.applyNamedManasSkill(egoInstance, livingEntity, name);
		}
		
		// acquireEgo decides whether the ego is accepted; on refusal nothing is sent as success,
		// although the skill-tag and manas naming changes above have already run.
		if (!EgoAPI.getFrom(livingEntity).acquireEgo(egoInstance)) {
			ctx.getSource().sendFailure(Component.literal("Failed to spawn ego. Check if personality limits or duplicate links prevent it."));
			return 0;
		}
		
		ctx.getSource().sendSuccess(() -> Component.literal(respawn ? "Respawned ego " : "Spawned ego ")
				.append(Component.literal(personalityId.toString()).withStyle(ChatFormatting.GOLD))
				.append(Component.literal(" for skill "))
				.append(Component.literal(skillId.toString()).withStyle(ChatFormatting.AQUA))
				.append(Component.literal(" at stage "))
				.append(Component.literal(manas ? "Manas" : Integer.toString(stage)).withStyle(ChatFormatting.GREEN)), true);
		return 1;
	}

	/**
	 * Validates the entity, then delegates to EgoData.eraseAllFor, which removes every ego in one
	 * call rather than looping through removeEgo here.
	 */
	private static int clearAllEgos(CommandContext<CommandSourceStack> ctx, @Nullable Entity targetEntity) throws CommandSyntaxException {
		Entity sourceEntity = targetEntity != null ? targetEntity : ctx.getSource().getEntity();
		if (!(sourceEntity instanceof LivingEntity livingEntity)) {
			ctx.getSource().sendFailure(Component.literal("Only living entities can have their egos cleared."));
			return 0;
		}

		// The success message uses the entity's display name, so the same text works for players
		// and for other living entities selected with "target".
		EgoData.eraseAllFor(livingEntity);
		ctx.getSource().sendSuccess(() -> Component.literal("Cleared all egos from ")
				.append(livingEntity.getDisplayName())
				.append(Component.literal(".")), true);
		return 1;
	}

	/**
	 * Collects matching instances into a separate list first and removes them in a second loop, so
	 * the ego collection is never modified while it is being iterated.
	 */
	private static void removeMatchingEgo(LivingEntity entity, ResourceLocation personalityId, ResourceLocation skillId, ManasSkill skill) {
		var data = EgoAPI.getFrom(entity);
		List<EgoInstance> matches = new ArrayList<>();

		for (EgoInstance instance : data.getEgos()) {
			// Both ids are recovered by reverse registry lookup from the stored objects, so
			// matching compares registry ids rather than object identity.
			ResourceLocation currentPersonalityId = EgoAPI.getEgoRegistry().getKey(instance.getEgo());
			ResourceLocation currentSkillId = instance.getSkill() != null
					? SkillAPI.getSkillRegistry().getId(instance.getSkill())
					: null;
			// A missing personality id never matches, so egos whose personality is absent from the
			// registry are left alone.
			boolean samePersonality = currentPersonalityId != null && currentPersonalityId.equals(personalityId);
			boolean sameSkill = currentSkillId != null && currentSkillId.equals(skillId);
			// An ego matches when its personality equals the requested one and either its skill id
			// equals the requested one or it has no resolvable skill id; for example an ego with
			// the same personality and a null skill is removed, but one linked to a different
			// skill is kept.
			if (samePersonality && (skill == null || sameSkill || currentSkillId == null)) {
				matches.add(instance);
			}
		}

		// Every match is removed, so a respawn clears all duplicates with that personality and
		// skill, not just the first one found.
		for (EgoInstance instance : matches) {
			data.removeEgo(instance);
		}
	}
	
	/**
	 * Lists every registered personality id as a string, skipping entries without a key, sorted
	 * case-insensitively so suggestions appear alphabetically regardless of namespace
	 * capitalization.
	 */
	private static List<String> personalitySuggestions() {
		List<String> out = new ArrayList<>();
		for (Ego ego : EgoAPI.getEgoRegistry()) {
			ResourceLocation id = EgoAPI.getEgoRegistry().getKey(ego);
			if (id != null) {
				out.add(id.toString());
			}
		}
		out.sort(String::compareToIgnoreCase);
		return out;
	}
	
	/**
	 * Same pattern as personalitySuggestions, but over the skill registry, using getId for the
	 * reverse lookup.
	 */
	private static List<String> skillSuggestions() {
		List<String> out = new ArrayList<>();
		for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
			ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
			if (id != null) {
				out.add(id.toString());
			}
		}
		out.sort(String::compareToIgnoreCase);
		return out;
	}

	/**
	 * The "get" literal carries no permission requirement, so the self branch is open to any
	 * source; only the target branch adds level 4. Both delegate to ManasUtils.egoGetStat with the
	 * chosen entity and label.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoStatCommand() {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("get");

		// The self branch uses string() for the label (quote it if it has spaces), and suggestions
		// come from the source entity's current egos.
		root.then(Commands.argument("ego", StringArgumentType.string())
				.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
						egoListSuggestions(ctx.getSource().getEntity()), suggestions))
				.executes(ctx -> ManasUtils.egoGetStat(
						ctx.getSource().getEntity(),
						StringArgumentType.getString(ctx, "ego")
				)));

		// The target branch places the entity directly after "get" and takes a greedy label, so
		// the label may contain spaces without quotes.
		root.then(Commands.argument("target", EntityArgument.entity())
				.requires(src -> src.hasPermission(4))
				.then(Commands.argument("ego", StringArgumentType.greedyString())
						.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
								egoListSuggestions(EntityArgument.getEntity(ctx, "target")), suggestions))
						.executes(ctx -> ManasUtils.egoGetStat(
								EntityArgument.getEntity(ctx, "target"),
								StringArgumentType.getString(ctx, "ego")
						))));

		return root;
	}

	/**
	 * "name <input> <input2>" passes two single-word arguments to ManasUtils.egoName through
	 * nameEgo; word() stops at the first space, so neither value can contain spaces.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoNameCommand() {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("name");

		// Only the first word gets ego-label suggestions; the second word has none.
		root.then(Commands.argument("input", StringArgumentType.word())
				.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
						egoListSuggestions(ctx.getSource().getEntity()), suggestions))
				.then(Commands.argument("input2", StringArgumentType.word())
						.executes(ctx -> nameEgo(
								ctx,
								null,
								StringArgumentType.getString(ctx, "input"),
								StringArgumentType.getString(ctx, "input2")
						))));

		// The target form adds permission level 4 and suggests labels from the chosen entity
		// rather than the sender.
		root.then(Commands.literal("target")
				.requires(src -> src.hasPermission(4))
				.then(Commands.argument("entity", EntityArgument.entity())
						.then(Commands.argument("input", StringArgumentType.word())
								.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
										egoListSuggestions(EntityArgument.getEntity(ctx, "entity")), suggestions))
								.then(Commands.argument("input2", StringArgumentType.word())
										.executes(ctx -> nameEgo(
												ctx,
												EntityArgument.getEntity(ctx, "entity"),
												StringArgumentType.getString(ctx, "input"),
												StringArgumentType.getString(ctx, "input2")
										))))));

		return root;
	}

	/**
	 * Chooses the target or the sender and returns ManasUtils.egoName's result unchanged as the
	 * command result.
	 */
	private static int nameEgo(CommandContext<CommandSourceStack> ctx, @Nullable Entity target, String input, String input2)
			throws CommandSyntaxException {
		Entity entity = target != null ? target : ctx.getSource().getEntity();
		// With no target and no source entity (for example the console), it returns 0 without
		// sending any message.
		if (entity == null) return 0;
		return ManasUtils.egoName(entity, input, input2);
	}

	@Nullable
	private static String[] splitNameInput(String input) {
		if (input == null) return null;
		String trimmed = input.strip();
		if (trimmed.isBlank()) return null;
		int lastWhitespace = -1;
		for (int i = trimmed.length() - 1; i >= 0; i--) {
			if (Character.isWhitespace(trimmed.charAt(i))) {
				lastWhitespace = i;
				break;
			}
		}
		if (lastWhitespace < 0 || lastWhitespace == trimmed.length() - 1) {
			return null;
		}
		String egoLabel = trimmed.substring(0, lastWhitespace).trim();
		String newName = trimmed.substring(lastWhitespace + 1).trim();
		if (egoLabel.isBlank() || newName.isBlank()) {
			return null;
		}
		return new String[]{ egoLabel, newName };
	}

	/**
	 * Assembles every edit form under one level-4 "edit" literal: relative stat changes (social=1,
	 * admiration=2, animosity=3 as the stat code passed to ManasUtils.egoEditStat), stage changes,
	 * skill relinks, full rewrites through editEgo, and deletion, each with a self form and most
	 * with a target form.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoEditCommand() {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("edit")
				.requires(src -> src.hasPermission(4));

		// The amount is an unbounded integer, so negative values are accepted and passed straight
		// to egoEditStat.
		root.then(Commands.literal("social")
				.then(Commands.argument("amount", IntegerArgumentType.integer())
						.then(Commands.argument("ego", StringArgumentType.string())
								.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
										egoListSuggestions(ctx.getSource().getEntity()), suggestions))
								.executes(ctx -> ManasUtils.egoEditStat(
										ctx.getSource().getEntity(),
										StringArgumentType.getString(ctx, "ego"),
										IntegerArgumentType.getInteger(ctx, "amount"),
										1,
										null
								)))));

		root.then(Commands.literal("admiration")
				.then(Commands.argument("amount", IntegerArgumentType.integer())
						.then(Commands.argument("ego", StringArgumentType.string())
								.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
										egoListSuggestions(ctx.getSource().getEntity()), suggestions))
								.executes(ctx -> ManasUtils.egoEditStat(
										ctx.getSource().getEntity(),
										StringArgumentType.getString(ctx, "ego"),
										IntegerArgumentType.getInteger(ctx, "amount"),
										2,
										null
								)))));

		root.then(Commands.literal("animosity")
				.then(Commands.argument("amount", IntegerArgumentType.integer())
						.then(Commands.argument("ego", StringArgumentType.string())
								.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
										egoListSuggestions(ctx.getSource().getEntity()), suggestions))
								.executes(ctx -> ManasUtils.egoEditStat(
										ctx.getSource().getEntity(),
										StringArgumentType.getString(ctx, "ego"),
										IntegerArgumentType.getInteger(ctx, "amount"),
										3,
										null
								)))));

		// Unlike spawning, stage editing accepts 1..5 directly, so stage 5 can be set without a
		// name.
		root.then(Commands.literal("stage")
				.then(Commands.argument("stage", IntegerArgumentType.integer(1, 5))
						.then(Commands.argument("ego", StringArgumentType.greedyString())
								.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
										egoListSuggestions(ctx.getSource().getEntity()), suggestions))
								.executes(ctx -> setEgoStage(
										ctx,
										null,
										IntegerArgumentType.getInteger(ctx, "stage"),
										StringArgumentType.getString(ctx, "ego")
								)))));

		// The skill relink passes amount 0 and stat code 0 together with the skill id, so
		// egoEditStat receives only the new skill.
		root.then(Commands.argument("skill", ResourceLocationArgument.id())
				.then(Commands.argument("ego", StringArgumentType.string())
						.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
								egoListSuggestions(ctx.getSource().getEntity()), suggestions))
						.executes(ctx -> ManasUtils.egoEditStat(
								ctx.getSource().getEntity(),
								StringArgumentType.getString(ctx, "ego"),
								0,
								0,
								ResourceLocationArgument.getId(ctx, "skill")
						))));

		// The full rewrite mirrors the spawn chain, replacing the personality with an existing ego
		// label at the end; the label is greedy, so it must come last in both the numeric and
		// manas variants.
		root.then(Commands.argument("skill", ResourceLocationArgument.id())
				.then(Commands.argument("social_points", IntegerArgumentType.integer(0))
						.then(Commands.argument("admiration", IntegerArgumentType.integer(0))
								.then(Commands.argument("animosity", IntegerArgumentType.integer(0))
										.then(Commands.argument("stage", IntegerArgumentType.integer(1, 5))
												.then(Commands.argument("ego", StringArgumentType.greedyString())
														.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
																egoListSuggestions(ctx.getSource().getEntity()), suggestions))
														.executes(ctx -> editEgo(ctx, false))))
										.then(Commands.literal("manas")
												.then(Commands.argument("name", StringArgumentType.string())
														.then(Commands.argument("ego", StringArgumentType.greedyString())
																.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
																		egoListSuggestions(ctx.getSource().getEntity()), suggestions))
																.executes(ctx -> editEgo(ctx, true)))))))));

		// The self delete uses getPlayerOrException, so a non-player source makes the command
		// throw instead of reaching deleteEgo's own failure message.
		root.then(Commands.literal("delete")
				.then(Commands.argument("ego", StringArgumentType.string())
						.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
								egoListSuggestions(ctx.getSource().getEntity()), suggestions))
						.executes(ctx -> deleteEgo(ctx, ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "ego")))));

		// Target variants put the entity after the amount and before a greedy label, and suggest
		// labels from that entity's egos.
		root.then(Commands.literal("social")
				.then(Commands.argument("amount", IntegerArgumentType.integer())
						.then(Commands.argument("target", EntityArgument.entity())
								.then(Commands.argument("ego", StringArgumentType.greedyString())
										.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
												egoListSuggestions(EntityArgument.getEntity(ctx, "target")), suggestions))
										.executes(ctx -> ManasUtils.egoEditStat(
												EntityArgument.getEntity(ctx, "target"),
												StringArgumentType.getString(ctx, "ego"),
												IntegerArgumentType.getInteger(ctx, "amount"),
												1,
												null
										))))));

		root.then(Commands.literal("animosity")
				.then(Commands.argument("amount", IntegerArgumentType.integer())
						.then(Commands.argument("target", EntityArgument.entity())
								.then(Commands.argument("ego", StringArgumentType.greedyString())
										.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
												egoListSuggestions(EntityArgument.getEntity(ctx, "target")), suggestions))
										.executes(ctx -> ManasUtils.egoEditStat(
												EntityArgument.getEntity(ctx, "target"),
												StringArgumentType.getString(ctx, "ego"),
												IntegerArgumentType.getInteger(ctx, "amount"),
												3,
												null
										))))));

		root.then(Commands.literal("admiration")
				.then(Commands.argument("amount", IntegerArgumentType.integer())
						.then(Commands.argument("target", EntityArgument.entity())
								.then(Commands.argument("ego", StringArgumentType.greedyString())
										.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
												egoListSuggestions(EntityArgument.getEntity(ctx, "target")), suggestions))
										.executes(ctx -> ManasUtils.egoEditStat(
												EntityArgument.getEntity(ctx, "target"),
												StringArgumentType.getString(ctx, "ego"),
												IntegerArgumentType.getInteger(ctx, "amount"),
												2,
												null
										))))));

		// Target form of the skill relink; egoEditStat again gets amount 0 and stat code 0 with
		// the skill id.
		root.then(Commands.argument("skill", ResourceLocationArgument.id())
				.then(Commands.argument("target", EntityArgument.entity())
						.then(Commands.argument("ego", StringArgumentType.greedyString())
								.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
										egoListSuggestions(EntityArgument.getEntity(ctx, "target")), suggestions))
								.executes(ctx -> ManasUtils.egoEditStat(
										EntityArgument.getEntity(ctx, "target"),
										StringArgumentType.getString(ctx, "ego"),
										0,
										0,
										ResourceLocationArgument.getId(ctx, "skill")
								)))));

		// Target delete passes the parsed entity directly, so deleteEgo's instanceof check handles
		// non-living targets.
		root.then(Commands.literal("delete")
				.then(Commands.argument("target", EntityArgument.entity())
						.then(Commands.argument("ego", StringArgumentType.greedyString())
								.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
										egoListSuggestions(EntityArgument.getEntity(ctx, "target")), suggestions))
								.executes(ctx -> deleteEgo(ctx, EntityArgument.getEntity(ctx, "target"), StringArgumentType.getString(ctx, "ego"))))));

		return root;
	}

	/**
	 * Looks up the ego by exact label through the ego data's getEgo rather than
	 * ManasUtils.resolveEgoSelection, then returns removeEgoInt's integer as the command result.
	 */
	private static int deleteEgo(CommandContext<CommandSourceStack> ctx, Entity target, String egoLabel) {
		if (!(target instanceof LivingEntity livingEntity)) {
			ctx.getSource().sendFailure(Component.literal("Only living entities can have an ego deleted."));
			return 0;
		}
		// getEgo returns an Optional, so an unknown label is reported here instead of failing
		// inside removeEgoInt.
		var egoInstance = EgoAPI.getFrom(livingEntity).getEgo(egoLabel);
		if (egoInstance.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal("Unknown ego: " + egoLabel));
			return 0;
		}
		return EgoAPI.getFrom(livingEntity).removeEgoInt(egoInstance.get());
	}

	/**
	 * Overwrites an existing ego's skill, stats, stage and manasReady flag in place, without
	 * removing and re-acquiring it. It always works on the source entity; no target form calls it.
	 */
	private static int editEgo(CommandContext<CommandSourceStack> ctx, boolean manas) throws CommandSyntaxException {
		// Uses the source entity only, so running this from the console fails with the message
		// below.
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
		// As in spawnEgo, the manas leaf has no stage argument, so 5 is substituted; the name here
		// uses string(), so a multi-word name must be quoted.
		int stage = manas ? 5 : IntegerArgumentType.getInteger(ctx, "stage");
		String name = manas ? StringArgumentType.getString(ctx, "name").trim() : "";

		if (manas && name.isBlank()) {
			ctx.getSource().sendFailure(Component.literal("Manas stage requires a name."));
			return 0;
		}

		// The skill is validated before the ego is resolved, so a bad skill id fails without
		// touching any ego.
		ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
		if (skill == null) {
			ctx.getSource().sendFailure(Component.literal("Unknown skill: " + skillId));
			return 0;
		}

		EgoInstance egoInstance = ManasUtils.resolveEgoSelection(livingEntity, egoLabel);
		if (egoInstance == null) {
			ctx.getSource().sendFailure(Component.literal("Unknown ego: " + egoLabel));
			return 0;
		}

		// Fields are written one by one, so every later line sees the new skill already set on the
		// instance.
		egoInstance.setSkill(skill);
		egoInstance.setSocialPoints(social);
		egoInstance.setAdmiration(admiration);
		egoInstance.setAnimosity(animosity);
		egoInstance.getOrCreateTag().putInt("trnightmare_ego_confirmed_stage", stage);
		egoInstance.getOrCreateTag().putBoolean("manasReady", manas);
		if (manas) {
			egoInstance.setName(name);
			// The manas name and the two plunder flags are written only if the entity already owns
			// the skill; if it does not, only the ego's own name changes.
			SkillAPI.getSkillsFrom(livingEntity).getSkill(skill).ifPresent(namedSkill -> {
				namedSkill.getOrCreateTag().putString("trnightmare_manas_skill_name", name);
				namedSkill.getOrCreateTag().putBoolean("no_plundering", true);
				namedSkill.getOrCreateTag().putBoolean("no_skill_plunder", true);
			});
		}
		// Marks the instance dirty after all writes so the changed tag and fields are picked up as
		// one update.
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
	 * Sets the stored stage tag and derives manasReady from it, independent of any name; the
	 * target parameter is null in the only caller shown.
	 */
	private static int setEgoStage(CommandContext<CommandSourceStack> ctx, @Nullable Entity targetEntity, int stage, String egoLabel)
			throws CommandSyntaxException {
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

		egoInstance.getOrCreateTag().putInt("trnightmare_ego_confirmed_stage", stage);
		// manasReady becomes true for stages 4 and 5; for example stage 3 stores false and stage 4
		// stores true.
		egoInstance.getOrCreateTag().putBoolean("manasReady", stage >= 4);
		egoInstance.markDirty();

		// The message labels stage 5 as "Manas" and any other stage as "Stage n", for example
		// "Stage 2".
		String stageLabel = stage >= 5 ? "Manas" : "Stage " + stage;
		ctx.getSource().sendSuccess(() -> Component.literal("Updated stage for ego ")
				.append(Component.literal(egoLabel).withStyle(ChatFormatting.GOLD))
				.append(Component.literal(" to "))
				.append(Component.literal(stageLabel).withStyle(ChatFormatting.GREEN)), true);
		return 1;
	}

	/**
	 * Writes an absolute deadline into the ego's tag instead of a countdown, so it needs no
	 * ticking to expire; seconds is never negative because the argument enforces a minimum of 0.
	 */
	private static int setEgoEvolutionCooldown(CommandContext<CommandSourceStack> ctx, @Nullable Entity targetEntity, int seconds, String egoLabel)
			throws CommandSyntaxException {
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

		// Stored as an absolute epoch time in seconds
		long cooldownUntil = (System.currentTimeMillis() / 1000L) + seconds;
		// Integer division drops the milliseconds before the addition; for example with a clock
		// reading of 12,345 ms and 90 seconds the stored value is 12 + 90 = 102.
		egoInstance.getOrCreateTag().putLong("trnightmare_ego_evolution_cooldown_until", cooldownUntil);
		egoInstance.markDirty();

		ctx.getSource().sendSuccess(() -> Component.literal("Set evolution cooldown for ego ")
				.append(Component.literal(egoLabel).withStyle(ChatFormatting.GOLD))
				.append(Component.literal(" to "))
				.append(Component.literal(seconds + " seconds").withStyle(ChatFormatting.AQUA)), true);
		return 1;
	}

	/**
	 * Groups administrative subcommands under a level-4 "admin" literal; currently it holds only
	 * the evolution cooldown command.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoAdminCommand() {
		LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("admin")
				.requires(src -> src.hasPermission(4));
		admin.then(buildEgoEvolutionCooldownCommand());
		return admin;
	}

	/**
	 * Has no requires of its own and relies on the admin parent's permission level 4; the self
	 * form suggests labels from the sender, and the target form from the chosen entity.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoEvolutionCooldownCommand() {
		LiteralArgumentBuilder<CommandSourceStack> cooldown = Commands.literal("evolution-cooldown");
		cooldown.then(Commands.argument("seconds", IntegerArgumentType.integer(0))
				.then(Commands.argument("ego", StringArgumentType.greedyString())
						.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
								egoListSuggestions(ctx.getSource().getEntity()), suggestions))
						.executes(ctx -> setEgoEvolutionCooldown(
								ctx,
								null,
								IntegerArgumentType.getInteger(ctx, "seconds"),
								StringArgumentType.getString(ctx, "ego")
						))));
		// The target form puts the entity before the seconds, which is why its executes reads
		// "entity" rather than passing null.
		cooldown.then(Commands.literal("target")
				.then(Commands.argument("entity", EntityArgument.entity())
						.then(Commands.argument("seconds", IntegerArgumentType.integer(0))
								.then(Commands.argument("ego", StringArgumentType.greedyString())
										.suggests((ctx, suggestions) -> SharedSuggestionProvider.suggest(
												egoListSuggestions(EntityArgument.getEntity(ctx, "entity")), suggestions))
										.executes(ctx -> setEgoEvolutionCooldown(
												ctx,
												EntityArgument.getEntity(ctx, "entity"),
												IntegerArgumentType.getInteger(ctx, "seconds"),
												StringArgumentType.getString(ctx, "ego")
										))))));
		return cooldown;
	}

	/**
	 * Only server players can see or run this command. The bare literal and "toggle" both pass
	 * null, which means flip the current state; "on" and "off" pass an explicit value.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> buildEgoMuteCommand() {
		return Commands.literal("mute")
				.requires(src -> src.getEntity() instanceof ServerPlayer)
				.executes(ctx -> setEgoMute(ctx.getSource(), ctx.getSource().getPlayerOrException(), null))
				.then(Commands.literal("on")
						.executes(ctx -> setEgoMute(ctx.getSource(), ctx.getSource().getPlayerOrException(), Boolean.TRUE)))
				.then(Commands.literal("off")
						.executes(ctx -> setEgoMute(ctx.getSource(), ctx.getSource().getPlayerOrException(), Boolean.FALSE)))
				.then(Commands.literal("toggle")
						.executes(ctx -> setEgoMute(ctx.getSource(), ctx.getSource().getPlayerOrException(), null)));
	}

	/**
	 * Computes the new state, stores it through Ego.setEgoMuted, and reports it only to the sender
	 * (the false flag keeps it out of the admin broadcast).
	 */
	private static int setEgoMute(CommandSourceStack source, ServerPlayer player, @Nullable Boolean muted) {
		// A null request negates the stored value, so toggling twice returns to the original
		// state; an explicit TRUE or FALSE is applied regardless of the current value.
		boolean next = muted != null ? muted.booleanValue() : !Ego.isEgoMuted(player);
		Ego.setEgoMuted(player, next);
		source.sendSuccess(
				() -> Component.literal("Ego chatter is now " + (next ? "muted" : "unmuted") + ".")
						.withStyle(next ? ChatFormatting.YELLOW : ChatFormatting.GREEN),
				false
		);
		return 1;
	}

	/**
	 * Returns the labels of the owner's egos for tab completion, skipping null labels.
	 */
	private static List<String> egoListSuggestions(Entity owner) {
		List<String> out = new ArrayList<>();
		// A null or non-living owner, such as the console, produces an empty suggestion list
		// rather than an error.
		if (owner instanceof LivingEntity entity) {
			for (var egoInstance : EgoAPI.getFrom(entity).getEgos()) {
				String id = egoInstance.getLabel();
				if (id != null) {
					out.add(id);
				}
			}
		}
		// Case-insensitive sorting keeps suggestions stable in order across calls even if the
		// underlying ego collection has no fixed order.
		out.sort(String::compareToIgnoreCase);
		return out;
	}
}
