package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DisasterSkill;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Disaster variant selection for players, plus the {@code OneTrueKing}
 * gamerule report/toggle. The rule controls whether players may pick a
 * Disaster variant at all.
 *
 * <ul>
 *   <li>{@code OneTrueKing} — shows whether variant selection is enabled (any player).</li>
 *   <li>{@code OneTrueKing <enabled>} — sets the rule (permission level 2).</li>
 *   <li>{@code disaster} — shows the current variant (any player).</li>
 *   <li>{@code disaster <1|2|3>} — picks a variant. Requires the rule to be on;
 *       the first pick is self-serve, switching needs permission level 2.</li>
 * </ul>
 */
public final class DisasterCommand {
    private DisasterCommand() {}

    /** Per-player flag set once the player has picked a variant themselves. */
    private static final String KEY_CHOSEN = "trnightmare_disaster_chosen";

    /**
     * Open to any player; the argument type already limits the variant to 1 to 3.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("disaster")
                .executes(ctx -> show(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("variant", IntegerArgumentType.integer(1, 3))
                        .executes(ctx -> choose(ctx.getSource(), ctx.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(ctx, "variant"))));
    }

    /**
     * The {@code OneTrueKing} branch — reports or toggles the
     * {@link TRNightmareGamerules#ONE_TRUE_KING} rule.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> registerOneTrueKing() {
        // Anyone can read the rule. The requires on the argument means only level 2 can set it.
        return Commands.literal("OneTrueKing")
                .executes(ctx -> report(ctx.getSource()))
                .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> toggle(ctx.getSource(), BoolArgumentType.getBool(ctx, "enabled"))));
    }

    private static boolean enabled(CommandSourceStack source) {
        return source.getServer().getGameRules().getBoolean(TRNightmareGamerules.ONE_TRUE_KING);
    }

    private static Component state(boolean on) {
        return Component.translatable(on ? "trnightmare.disaster.command.enabled"
                : "trnightmare.disaster.command.disabled_state")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /** {@code OneTrueKing} — report the rule. */
    private static int report(CommandSourceStack source) {
        boolean on = enabled(source);
        // Not broadcast to operators, unlike a change made through toggle.
        source.sendSuccess(() -> Component.translatable("trnightmare.disaster.command.one_true_king", state(on))
                .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /** {@code OneTrueKing <enabled>} — set the rule. */
    private static int toggle(CommandSourceStack source, boolean on) {
        source.getServer().getGameRules()
                .getRule(TRNightmareGamerules.ONE_TRUE_KING)
                .set(on, source.getServer());
        source.sendSuccess(() -> Component.translatable("trnightmare.disaster.command.one_true_king", state(on))
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Empty when the player does not have the Disaster skill.
     */
    private static Optional<ManasSkillInstance> skill(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(IntrinsicSkills.DISASTER.get());
    }

    private static int show(CommandSourceStack source, ServerPlayer player) {
        Optional<ManasSkillInstance> instance = skill(player);
        if (instance.isEmpty()) {
            source.sendFailure(Component.translatable("trnightmare.disaster.command.no_skill"));
            return 0;
        }
        // A null variant means none has been picked yet, and is shown as such.
        DisasterSkill.Variant variant = DisasterSkill.variant(instance.get());
        Component name = variant != null
                ? variant.title().copy().withStyle(ChatFormatting.GREEN)
                : Component.translatable("trnightmare.disaster.variant.none");
        source.sendSuccess(() -> Component.translatable("trnightmare.disaster.command.current", name)
                .withStyle(ChatFormatting.DARK_GREEN), false);
        return 1;
    }

    private static int choose(CommandSourceStack source, ServerPlayer player, int number) {
        // While the rule is off, even level 2 sources cannot pick a variant.
        if (!enabled(source)) {
            source.sendFailure(Component.translatable("trnightmare.disaster.command.disabled"));
            return 0;
        }
        Optional<ManasSkillInstance> instance = skill(player);
        // A null variant reuses the no-skill message rather than a separate error.
        DisasterSkill.Variant variant = DisasterSkill.Variant.byNumber(number);
        if (instance.isEmpty() || variant == null) {
            source.sendFailure(Component.translatable("trnightmare.disaster.command.no_skill"));
            return 0;
        }

        // The compound is changed and then stored back with setData below.
        CompoundTag data = player.getData(NightmareAttachments.PERSISTENT_DATA);
        // Level 2+ bypasses the once-only gate and leaves the self-pick flag untouched.
        boolean op = source.hasPermission(2);

        if (data.getBoolean(KEY_CHOSEN) && !op) {
            source.sendFailure(Component.translatable("trnightmare.disaster.command.already_chosen"));
            return 0;
        }

        DisasterSkill.setVariant(player, instance.get(), variant);
        // Picks made with level 2 never set the flag, so that player can still self-pick once
        // afterwards.
        if (!op) {
            data.putBoolean(KEY_CHOSEN, true);
            player.setData(NightmareAttachments.PERSISTENT_DATA, data);
        }
        return 1;
    }
}
