/*
 * Builds the TrueDragonNucleation sacrifice command, which lets a player holding the Azathoth
 * ultimate skill sacrifice a dragon type. The executor checks three things in order: the source is
 * a player, the word parses to a DragonType, and the Azathoth skill instance is present. It then
 * hands all three to AzathothHelper.sacrificeDragon, whose boolean becomes the result 1 or 0.
 */
package com.github.ixrotro.trnightmare.main.command;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class AzathothCommand {

	/**
	 * Suggests each DragonType id, but the typed word is parsed separately by fromCommandName, so
	 * input is accepted only when that parser returns a type.
	 */
	private static final SuggestionProvider<CommandSourceStack> DRAGON_SUGGESTIONS = (ctx, builder) ->
			SharedSuggestionProvider.suggest(
					Arrays.stream(DragonType.values()).map(DragonType::id), builder);

	private AzathothCommand() {
	}

	public static LiteralArgumentBuilder<CommandSourceStack> register() {
		return Commands.literal("TrueDragonNucleation")
				.then(Commands.literal("sacrifice")
						.then(Commands.argument("dragon", StringArgumentType.word())
								.suggests(DRAGON_SUGGESTIONS)
								.executes(ctx -> {
									ServerPlayer player = ctx.getSource().getPlayer();
									// A non-player source gets 0 with no failure message, unlike
									// the two rejections below.
									if (player == null) return 0;

									String dragonArg = StringArgumentType.getString(ctx, "dragon");
									DragonType type = DragonType.fromCommandName(dragonArg);
									if (type == null) {
										ctx.getSource().sendFailure(
												Component.translatable("trnightmare.azathoth.nucleation.invalid_dragon"));
										return 0;
									}

									// The cast selects the ManasSkill lookup, and an empty
									// Optional means the player lacks the skill.
									Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(player)
											.getSkill((ManasSkill) UltimateSkills.AZATHOTH.get());
									if (opt.isEmpty()) {
										ctx.getSource().sendFailure(
												Component.translatable("trnightmare.azathoth.missing_skill"));
										return 0;
									}

									return AzathothHelper.sacrificeDragon(player, opt.get(), type) ? 1 : 0;
								})));
	}
}
