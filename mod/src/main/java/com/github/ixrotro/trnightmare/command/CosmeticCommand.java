/*
 * Registers a command that opens the cosmetic options for the player who runs it;
 * getPlayerOrException makes it fail with a command error when the source is not a player, such as
 * the console.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.cosmetic.CosmeticOptions;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** {@code cosmetic} — opens the cosmetic options for the executing player. */
public final class CosmeticCommand {
    private CosmeticCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("cosmetic").executes(ctx -> {
            CosmeticOptions.open(ctx.getSource().getPlayerOrException());
            return 1;
        });
    }
}
