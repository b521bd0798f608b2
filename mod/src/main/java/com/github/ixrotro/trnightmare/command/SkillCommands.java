/*
 * Assembles the "skill" command tree from its own submode subcommand, registered under both
 * "submode" and "Submode", and from subtrees supplied by TrulyGodClassCommands and
 * SkillEvolutionCommands. The submode "add" command copies one mode, or every mode, of a chosen
 * skill into a holder skill that the target player already has. It accepts only four whitelisted
 * holders and needs permission level 4. Parsed arguments flow into addSubmodes, which validates
 * the skill, the holder, ownership and the mode range in turn. Each mode is then learned through
 * learnSubmode, the player's skill data is marked dirty and synced, and the added, skipped and
 * failed counts are reported.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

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

import org.jetbrains.annotations.Nullable;

public final class SkillCommands {
    private SkillCommands() {
    }

    /**
     * Both spellings of the submode literal are registered so that either capitalisation parses to
     * the same command.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("skill")
                .then(buildSubmodeCommand("submode"))
                .then(buildSubmodeCommand("Submode"))
                .then(TrulyGodClassCommands.register())
                .then(SkillEvolutionCommands.buildCheckEvoConditionsCommand())
                .then(SkillEvolutionCommands.buildConfirmEvoConditionsCommand())
                .then(SkillEvolutionCommands.buildForceSkillEvolutionCommand());
    }

    /**
     * Accepted forms are "add <skill> <mode> <holder> [target]" and "add <skill> all|All <holder>
     * [target]". The mode argument has a minimum of 0, so the parser rejects negative values. The
     * word "all" cannot parse as an integer, so it does not clash with the mode argument. When no
     * target is given, null is passed and addSubmodes falls back to the executing player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildSubmodeCommand(String literal) {
        return Commands.literal(literal)
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("add")
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(skillSuggestions(), builder))
                                .then(Commands.argument("mode", IntegerArgumentType.integer(0))
                                        .then(Commands.argument("holder", ResourceLocationArgument.id())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(submodeHolderSuggestions(), builder))
                                                .executes(ctx -> addSubmodes(
                                                        ctx.getSource(),
                                                        null,
                                                        ResourceLocationArgument.getId(ctx, "skill"),
                                                        IntegerArgumentType.getInteger(ctx, "mode"),
                                                        false,
                                                        ResourceLocationArgument.getId(ctx, "holder")
                                                ))
                                                .then(Commands.argument("target", EntityArgument.player())
                                                        .executes(ctx -> addSubmodes(
                                                                ctx.getSource(),
                                                                EntityArgument.getPlayer(ctx, "target"),
                                                                ResourceLocationArgument.getId(ctx, "skill"),
                                                                IntegerArgumentType.getInteger(ctx, "mode"),
                                                                false,
                                                                ResourceLocationArgument.getId(ctx, "holder")
                                                        )))))
                                .then(buildAllLiteral("all"))
                                .then(buildAllLiteral("All"))));
    }

    /**
     * Hangs under the "skill" argument, which is why it can still read "skill" from the context.
     * It passes mode 0 with allModes true; the 0 has no effect because the all-modes range starts
     * at 0 anyway.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildAllLiteral(String literal) {
        return Commands.literal(literal)
                .then(Commands.argument("holder", ResourceLocationArgument.id())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(submodeHolderSuggestions(), builder))
                        .executes(ctx -> addSubmodes(
                                ctx.getSource(),
                                null,
                                ResourceLocationArgument.getId(ctx, "skill"),
                                0,
                                true,
                                ResourceLocationArgument.getId(ctx, "holder")
                        ))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> addSubmodes(
                                        ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "target"),
                                        ResourceLocationArgument.getId(ctx, "skill"),
                                        0,
                                        true,
                                        ResourceLocationArgument.getId(ctx, "holder")
                                ))));
    }

    /**
     * Returns 1 when at least one mode was added and 0 otherwise. Each validation failure sends
     * its own message and stops before any skill data is touched.
     */
    private static int addSubmodes(
            CommandSourceStack source,
            @Nullable ServerPlayer explicitTarget,
            ResourceLocation skillId,
            int mode,
            boolean allModes,
            ResourceLocation holderId
    ) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when no target was given and the
        // source is not a player.
        ServerPlayer target = explicitTarget != null ? explicitTarget : source.getPlayerOrException();

        ManasSkill copiedSkill = SkillAPI.getSkillRegistry().get(skillId);
        if (copiedSkill == null) {
            source.sendFailure(Component.literal("Unknown skill: " + skillId));
            return 0;
        }

        ManasSkill holderSkill = SkillAPI.getSkillRegistry().get(holderId);
        if (holderSkill == null) {
            source.sendFailure(Component.literal("Unknown holder skill: " + holderId));
            return 0;
        }
        // The whitelist is checked first so that non-whitelisted skills get the message naming the
        // accepted holders. The interface check that follows also binds the holder needed by
        // learnSubmode.
        if (!isSubmodeAbilityHolderSkill(holderSkill)) {
            source.sendFailure(Component.literal(
                    holderId + " is not a submode ability holder skill. Use tensura:pride, trnightmare:lucifer, trnightmare:nodens, or trnightmare:ultimate_arroganz."
            ));
            return 0;
        }
        if (!(holderSkill instanceof ISubAbilityModeHolder holder)) {
            source.sendFailure(Component.literal(holderId + " does not support copied submodes."));
            return 0;
        }

        // Copying needs the holder's instance, so the target must already own the holder skill.
        var holderInstance = SkillAPI.getSkillsFrom(target).getSkill(holderSkill).orElse(null);
        if (holderInstance == null) {
            source.sendFailure(Component.literal(target.getGameProfile().getName() + " does not have " + holderId));
            return 0;
        }

        // The mode count is read from a fresh default instance of the copied skill and raised to
        // at least 1, so a skill that reports 0 modes still accepts mode 0. For example, if
        // getModes returns 3, modes 0 to 2 are valid and mode 3 is rejected here.
        int maxModes = Math.max(copiedSkill.getModes(copiedSkill.createDefaultInstance()), 1);
        if (!allModes && mode >= maxModes) {
            source.sendFailure(Component.literal("Mode " + mode + " is out of range for " + skillId + ". Valid modes: 0 to " + (maxModes - 1)));
            return 0;
        }

        int added = 0;
        int alreadyPresent = 0;
        int failed = 0;
        // A single mode m loops over [m, m+1), while all modes loop over [0, maxModes); with
        // maxModes 3 that is modes 0, 1 and 2.
        int start = allModes ? 0 : mode;
        int endExclusive = allModes ? maxModes : mode + 1;
        for (int currentMode = start; currentMode < endExclusive; currentMode++) {
            // Modes that are already copied are counted and skipped, never learned a second time.
            if (LuciferNodensCopyHelper.hasCopiedMode(holderInstance, copiedSkill, currentMode)) {
                alreadyPresent++;
                continue;
            }
            if (learnSubmode(holder, holderSkill, holderInstance, target, copiedSkill, currentMode)) {
                added++;
            } else {
                failed++;
            }
        }

        // Persistence and syncing run only when something changed. Both the holder instance and
        // the player's skill storage are marked dirty before the shared copy stomach is synced.
        if (added > 0) {
            holderInstance.markDirty();
            SkillAPI.getSkillsFrom(target).markDirty();
            LuciferNodensCopyHelper.syncSharedCopyStomach(target, holderInstance);
        }

        // A message saying the modes are already present is shown only when every requested mode
        // already existed. Any failure gives the generic message instead; for example, all of 3
        // modes with 2 present and 1 failed ends here and returns 0.
        if (added == 0) {
            if (alreadyPresent > 0 && failed == 0) {
                source.sendFailure(Component.literal("No submodes were added. " + holderId + " already has the requested " + skillId + " submode(s)."));
                return 0;
            }
            source.sendFailure(Component.literal("Failed to add " + skillId + " submode(s) to " + holderId + " for " + target.getGameProfile().getName() + "."));
            return 0;
        }

        // The counters change inside the loop, so they are copied into final locals that the
        // message lambdas can capture.
        final int addedFinal = added;
        final int alreadyPresentFinal = alreadyPresent;
        final int failedFinal = failed;
        source.sendSuccess(
                () -> Component.literal("Added " + addedFinal + " submode(s) of ")
                        .append(copiedSkill.getName().copy())
                        .append(Component.literal(" to "))
                        .append(holderSkill.getName().copy())
                        .append(Component.literal(" for "))
                        .append(target.getDisplayName().copy())
                        .withStyle(ChatFormatting.GREEN),
                false
        );
        // The yellow follow-up appears only when something was skipped. For example, 2 added, 1
        // present and 0 failed gives "Added 2 ..." followed by "Skipped 1 existing submode(s) and
        // 0 failed submode(s)."
        if (alreadyPresentFinal > 0 || failedFinal > 0) {
            source.sendSuccess(
                    () -> Component.literal("Skipped " + alreadyPresentFinal + " existing submode(s) and " + failedFinal + " failed submode(s).")
                            .withStyle(ChatFormatting.YELLOW),
                    false
            );
        }
        return 1;
    }

    /**
     * Chooses between LuciferNodensCopyHelper.forceLearnSubSkill and the holder's own
     * learnSubSkill, passing 100.0D to both. Because usesForcedCopyPath matches the same whitelist
     * that addSubmodes enforces, every call from addSubmodes takes the forced path.
     */
    private static boolean learnSubmode(
            ISubAbilityModeHolder holder,
            ManasSkill holderSkill,
            ManasSkillInstance holderInstance,
            ServerPlayer target,
            ManasSkill copiedSkill,
            int mode
    ) {
        if (usesForcedCopyPath(holderSkill)) {
            return LuciferNodensCopyHelper.forceLearnSubSkill(holderInstance, target, copiedSkill, mode, 100.0D);
        }
        return holder.learnSubSkill(holderInstance, target, copiedSkill, mode, 100.0D);
    }

    /**
     * Compares by identity against the registered skill objects, so the holder must be the exact
     * instance the registries supply.
     */
    private static boolean isSubmodeAbilityHolderSkill(ManasSkill holderSkill) {
        return holderSkill == UniqueSkills.PRIDE.get()
                || holderSkill == UltimateSkills.LUCIFER.get()
                || holderSkill == UltimateSkills.NODENS.get()
                || holderSkill == ExtraSkills.ULTIMATE_ARROGANZ.get();
    }

    private static boolean usesForcedCopyPath(ManasSkill holderSkill) {
        return isSubmodeAbilityHolderSkill(holderSkill);
    }

    /**
     * Suggestions include every registered skill whose id is in the tensura or trnightmare
     * namespace, sorted case-insensitively, and skills without an id are skipped. These are only
     * hints: the argument accepts any id, and addSubmodes rejects unknown ones.
     */
    private static List<String> skillSuggestions() {
        List<String> ids = new ArrayList<>();
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id == null || (!"tensura".equals(id.getNamespace()) && !"trnightmare".equals(id.getNamespace()))) {
                continue;
            }
            ids.add(id.toString());
        }
        ids.sort(String::compareToIgnoreCase);
        return ids;
    }

    /**
     * Adds the interface and whitelist filters to the namespace filter, so this list holds at most
     * the four whitelisted holder skills.
     */
    private static List<String> submodeHolderSuggestions() {
        List<String> ids = new ArrayList<>();
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            if (!(skill instanceof ISubAbilityModeHolder) || !isSubmodeAbilityHolderSkill(skill)) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id == null || (!"tensura".equals(id.getNamespace()) && !"trnightmare".equals(id.getNamespace()))) {
                continue;
            }
            ids.add(id.toString());
        }
        ids.sort(String::compareToIgnoreCase);
        return ids;
    }
}
