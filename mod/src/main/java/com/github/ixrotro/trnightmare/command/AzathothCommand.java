/*
 * Builds the /TrueDragonNucleation sacrifice <dragon> command, which lets a player who holds the
 * Azathoth ultimate skill sacrifice one dragon type. The typed word is resolved through
 * DragonType.fromCommandName, the player's Azathoth instance is fetched from SkillAPI, and the
 * sacrifice itself is left to AzathothHelper.sacrificeDragon. Each failed check returns 0 and
 * stops, and only a successful sacrifice returns 1.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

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

    private AzathothCommand() {
    }

    /**
     * Suggests each DragonType's id. The typed word is later parsed by fromCommandName, so a
     * suggestion is useful only if that parser accepts the id.
     */
    private static final SuggestionProvider<CommandSourceStack> DRAGON_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(DragonType.values()).map(DragonType::id), builder);

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("TrueDragonNucleation")
                .then(Commands.literal("sacrifice")
                        .then(Commands.argument("dragon", StringArgumentType.word())
                                .suggests(DRAGON_SUGGESTIONS)
                                .executes(ctx -> {
                                    // getPlayer gives null for non-player sources such as the
                                    // console or command blocks, which end with 0 and no message.
                                    final ServerPlayer player = ctx.getSource().getPlayer();
                                    if (player == null) {
                                        return 0;
                                    }
                                    final DragonType type = DragonType.fromCommandName(
                                            StringArgumentType.getString(ctx, "dragon"));
                                    // A null type means the word matched no dragon; a translated
                                    // error is shown instead of an exception.
                                    if (type == null) {
                                        ctx.getSource().sendFailure(
                                                Component.translatable("trnightmare.azathoth.nucleation.invalid_dragon"));
                                        return 0;
                                    }
                                    final Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(player)
                                            .getSkill(UltimateSkills.AZATHOTH.get());
                                    // An empty Optional means the player does not hold Azathoth,
                                    // so no sacrifice is attempted.
                                    if (opt.isEmpty()) {
                                        ctx.getSource().sendFailure(
                                                Component.translatable("trnightmare.azathoth.missing_skill"));
                                        return 0;
                                    }
                                    // A refused sacrifice returns 0, and this method sends no
                                    // message of its own for it.
                                    if (!AzathothHelper.sacrificeDragon(player, opt.get(), type)) {
                                        return 0;
                                    }
                                    return 1;
                                })));
    }
}
