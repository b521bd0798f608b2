/*
 * Registers "setSelfName <name>", which has no permission requirement in this builder. It cleans
 * the typed name with SelfNamingHelper, stores it as the player's preferred self-name, and then
 * tries to apply it at once, reporting whether the name was applied or only saved.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.naming.SelfNamingHelper;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SelfNameCommand {
    private SelfNameCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("setSelfName")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> execute(
                                ctx.getSource().getPlayerOrException(),
                                StringArgumentType.getString(ctx, "name")
                        )));
    }

    /**
     * A null result from sanitizeName means the name was rejected, so nothing is stored and 0 is
     * returned.
     */
    private static int execute(ServerPlayer player, String name) {
        String cleanName = SelfNamingHelper.sanitizeName(name);
        if (cleanName == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.self_naming.bad_name").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        // The preference is stored before the apply attempt. If applying is not possible now, the
        // name stays saved, the player sees the yellow "saved" message, and 1 is still returned as
        // a success.
        SelfNamingHelper.setPreferredSelfName(player, cleanName);
        if (!SelfNamingHelper.applyPreferredSelfNameIfPossible(player)) {
            player.sendSystemMessage(Component.translatable("trnightmare.self_naming.saved", cleanName).withStyle(net.minecraft.ChatFormatting.YELLOW));
            return 1;
        }

        player.sendSystemMessage(Component.translatable("trnightmare.self_naming.changed", cleanName).withStyle(net.minecraft.ChatFormatting.GOLD));
        return 1;
    }
}
