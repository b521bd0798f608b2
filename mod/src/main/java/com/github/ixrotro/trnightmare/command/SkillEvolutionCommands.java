/*
 * Builds the Brigadier command trees for listing evolution checklists, confirming an evolution and
 * forcing one skill into another, and returns them for a caller to register. The skill suggestions
 * and the audit come from evolutionChecklistSuggestions. Checklist and confirm paths first map a
 * Pride or Wise manas skill to its linked ultimate through resolveEvolutionSkillId and then look
 * up EvolutionConditions. The checklist prints one line per condition, while confirmation either
 * runs the Acnologia learning check or hands off to UltimateEvolutionMenuHelper behind the
 * NIGHTMARE_ULTS gamerule. The forced path validates ownership, builds a tagged instance of the
 * target, carries ego tag state over, learns it, rebinds the ego and forgets the source.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AcnologiaSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PrideManasSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.WiseManasSkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenuHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** {@code /evolutionconfirm …}, {@code /checkevoconditions …}, and admin forced-evolution helpers. */
public final class SkillEvolutionCommands {

    /**
     * Used only to record rows that throw while a checklist is rendered, so the stack trace
     * reaches the server log.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Static holder; never instantiated.
     */
    private SkillEvolutionCommands() {}

    /**
     * Two branches: the literal "audit" runs every suggested checklist in turn, and a skill id
     * argument runs the checklist for that one skill.
     */
    static LiteralArgumentBuilder<CommandSourceStack> buildCheckEvoConditionsCommand() {
        return Commands.literal("checkevoconditions")
                .then(Commands.literal("audit")
                        .executes(
                                ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    // Throws a command syntax exception when the source is not a
                                    // player, so the audit cannot run from the console.
                                    ServerPlayer player = source.getPlayerOrException();
                                    // Audits exactly the ids that the suggestion lists offer, in
                                    // the same case-insensitive order.
                                    List<String> skills = evolutionChecklistSuggestions();
                                    int ok = 0;
                                    int failed = 0;
                                    source.sendSuccess(
                                            () ->
                                                    Component.literal(
                                                                    "Auditing "
                                                                            + skills.size()
                                                                            + " evolution checklists...")
                                                            .withStyle(ChatFormatting.GOLD),
                                            false);
                                    // Each checklist sends its own header and rows to the source,
                                    // so the audit output grows with every checklist and row.
                                    for (String sid : skills) {
                                        // The ids were produced by ResourceLocation.toString, so
                                        // parsing them back yields the same ids.
                                        ResourceLocation id = ResourceLocation.parse(sid);
                                        int result = runEvolutionChecklist(source, player, id);
                                        // For example, with 10 checklists where 2 fail (an EP
                                        // shortfall, an unresolvable target or a row exception),
                                        // ok ends at 8 and failed at 2, and the summary turns
                                        // yellow.
                                        if (result == Command.SINGLE_SUCCESS) ok++;
                                        else failed++;
                                    }
                                    // The message lambdas need effectively final copies of the
                                    // counters.
                                    int finalOk = ok;
                                    int finalFailed = failed;
                                    source.sendSuccess(
                                            () ->
                                                    Component.literal(
                                                                    "Audit done: "
                                                                            + finalOk
                                                                            + " ok, "
                                                                            + finalFailed
                                                                            + " failed/skipped.")
                                                            .withStyle(
                                                                    finalFailed == 0
                                                                            ? ChatFormatting.GREEN
                                                                            : ChatFormatting
                                                                                    .YELLOW),
                                            false);
                                    // The audit reports success only when no checklist failed,
                                    // even though every checklist was still run.
                                    return finalFailed == 0 ? Command.SINGLE_SUCCESS : 0;
                                }))
                .then(Commands.argument("skill", ResourceLocationArgument.id())
                        .suggests(
                                (ctx, builder) ->
                                        SharedSuggestionProvider.suggest(
                                                evolutionChecklistSuggestions(), builder))
                        .executes(
                                ctx ->
                                        runEvolutionChecklist(
                                                ctx.getSource(),
                                                ctx.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(ctx, "skill"))));
    }

    /**
     * This builder adds no permission requirement; the player runs the confirmation for
     * themselves.
     */
    static LiteralArgumentBuilder<CommandSourceStack> buildConfirmEvoConditionsCommand() {
        return Commands.literal("evolutionconfirm")
                .then(Commands.argument("skill", ResourceLocationArgument.id())
                        .suggests(
                                (ctx, builder) ->
                                        SharedSuggestionProvider.suggest(
                                                evolutionChecklistSuggestions(), builder))
                        .executes(
                                ctx ->
                                        runEvolutionConfirmed(
                                                ctx.getSource(),
                                                ctx.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(ctx, "skill"))));
    }

    /**
     * Requires permission level 4. Both arguments suggest the checklist ids, but any registered
     * skill id may be typed for either argument.
     */
    static LiteralArgumentBuilder<CommandSourceStack> buildForceSkillEvolutionCommand() {
        return Commands.literal("forceskillevolution")
                .requires(src -> src.hasPermission(4))
                .then(Commands.argument("source_skill", ResourceLocationArgument.id())
                        .suggests(
                                (ctx, builder) ->
                                        SharedSuggestionProvider.suggest(
                                                evolutionChecklistSuggestions(), builder))
                        .then(Commands.argument("target_skill", ResourceLocationArgument.id())
                                .suggests(
                                        (ctx, builder) ->
                                                SharedSuggestionProvider.suggest(
                                                        evolutionChecklistSuggestions(), builder))
                                .executes(
                                        ctx ->
                                                forceSkillEvolution(
                                                        ctx.getSource(),
                                                        ctx.getSource().getPlayerOrException(),
                                                        ResourceLocationArgument.getId(
                                                                ctx, "source_skill"),
                                                        ResourceLocationArgument.getId(
                                                                ctx, "target_skill")))));
    }

    /**
     * Keeps registered skills in the trnightmare or tensura namespace that have a condition list
     * or are Pride/Wise manas, and returns them as sorted id strings.
     */
    public static List<String> evolutionChecklistSuggestions() {
        List<String> out = new ArrayList<>();
        for (ManasSkill skill : ManasSkillRegistryCompat.registeredSkills()) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            // Skips skills that the registry cannot map back to an id.
            if (id == null) {
                continue;
            }

            String ns = id.getNamespace();
            if (!"trnightmare".equals(ns) && !"tensura".equals(ns)) {
                continue;
            }
            if (!hasEvolutionConditions(id)) {
                continue;
            }
            out.add(id.toString());
        }
        // Case-insensitive sorting keeps suggestion and audit order stable regardless of registry
        // iteration order.
        out.sort(String::compareToIgnoreCase);
        return out;
    }

    /**
     * Pride and Wise manas count even without their own list, because their conditions are read
     * from the linked ultimate after resolution.
     */
    private static boolean hasEvolutionConditions(ResourceLocation skillId) {
        if (skillId == null) return false;
        if (EvolutionConditions.evolutionConditionsForSkill(skillId) != null) return true;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);

        return skill instanceof PrideManasSkill || skill instanceof WiseManasSkill;
    }

    /**
     * If {@code skillId} is a Pride or Wise manas skill, return the linked ultimate's id so callers
     * can resolve evolution conditions/etc. against the ultimate. Otherwise returns {@code skillId}
     * unchanged.
     */
    private static ResourceLocation resolveEvolutionSkillId(
            ServerPlayer player, ResourceLocation skillId) {
        if (skillId == null) return null;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill instanceof PrideManasSkill prideManasSkill) {
            // The Pride lookup passes no player, so its result does not depend on who runs the
            // command.
            return prideManasSkill.getLinkedUltimateSkillId(null);
        }
        if (skill instanceof WiseManasSkill wiseManasSkill) {
            // The Wise lookup gets the player only when that player owns the Wise skill; otherwise
            // it is called with null.
            ManasSkillInstance instance =
                    player == null
                            ? null
                            : SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
            return wiseManasSkill.getLinkedUltimateSkillId(instance == null ? null : player);
        }
        return skillId;
    }

    /**
     * Order: resolve manas to ultimate, apply the Acnologia id override, reject a null target,
     * take the Acnologia path, then the condition list and menu path.
     */
    private static int runEvolutionConfirmed(
            CommandSourceStack source, ServerPlayer player, ResourceLocation skillId) {
        ResourceLocation effectiveSkillId = resolveEvolutionSkillId(player, skillId);
        // The literal acnologia id is redirected to the Lord of Ancient Times ultimate, replacing
        // whatever resolution returned.
        if (skillId != null && "trnightmare:acnologia".equals(skillId.toString())) {
            effectiveSkillId = UltimateSkills.ACNOLOGIA_LORD_OF_ANCIENT_TIMES.getId();
        }
        if (effectiveSkillId == null) {
            source.sendFailure(
                    Component.literal("Unable to resolve an evolution target for " + skillId));
            return 0;
        }

        if (effectiveSkillId.equals(UltimateSkills.ACNOLOGIA_LORD_OF_ANCIENT_TIMES.getId())) {
            AcnologiaSkill skill = UltimateSkills.ACNOLOGIA_LORD_OF_ANCIENT_TIMES.get();
            // Short-circuiting means completeEvolution runs only after canLearnSkill passes on a
            // fresh learning instance, and it is given no extra components.
            boolean ok =
                    skill.canLearnSkill(skill.createLearningInstance(player), player)
                            && UltimateEvolutionHelper.completeEvolution(
                                    player,
                                    skill,
                                    Component.translatable("trnightmare.evolution.acnologia"),
                                    List.of());
            // One failure message covers both an unmet requirement and a failed completion, since
            // the boolean does not distinguish them.
            if (!ok) {
                source.sendFailure(
                        Component.literal(
                                "Acnologia requirements are not met, or the skill is already"
                                        + " owned."));
                return 0;
            }
            source.sendSuccess(
                    () -> Component.literal("Acnologia acquisition confirmed.")
                            .withStyle(ChatFormatting.GOLD),
                    false);
            return 1;
        }

        // Conditions are looked up under the resolved id, but the failure text below shows the id
        // the player typed.
        List<EvolutionCondition> list = EvolutionConditions.evolutionConditionsForSkill(effectiveSkillId);
        if (list == null || list.isEmpty()) {
            source.sendFailure(
                    Component.literal(
                            "No evolution for \""
                                    + skillId
                                    + "\". Try trnightmare:abaddon, trnightmare:tempter,"
                                    + " tensura:gluttony, etc."));
            return 0;
        }
        // Effectively final copy for the success-message lambda.
        ResourceLocation finalEffectiveSkillId = effectiveSkillId;
        // When the gamerule is off or executeSelection returns false, the method returns 0 without
        // sending any message to the source.
        if (player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && UltimateEvolutionMenuHelper.executeSelection(player, finalEffectiveSkillId)) {
            source.sendSuccess(
                    () ->
                            Component.literal(
                                            "Evolution for "
                                                    + finalEffectiveSkillId
                                                    + " is beginning:")
                                    .withStyle(ChatFormatting.GOLD),
                    false);
            return 1;
        }
        return 0;
    }

    /**
     * Checks run in a fixed order: unknown source, unknown target, source not owned, target
     * already owned, target not a Tensura Skill. The first match ends the command with no change
     * to the player.
     */
    private static int forceSkillEvolution(
            CommandSourceStack source,
            ServerPlayer player,
            ResourceLocation sourceSkillId,
            ResourceLocation targetSkillId) {
        ManasSkill sourceSkill = SkillAPI.getSkillRegistry().get(sourceSkillId);
        ManasSkill targetSkill = SkillAPI.getSkillRegistry().get(targetSkillId);
        if (sourceSkill == null) {
            source.sendFailure(Component.literal("Unknown source skill: " + sourceSkillId));
            return 0;
        }
        if (targetSkill == null) {
            source.sendFailure(Component.literal("Unknown target skill: " + targetSkillId));
            return 0;
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(sourceSkill).isEmpty()) {
            source.sendFailure(
                    Component.literal("The player does not have the source skill: " + sourceSkillId));
            return 0;
        }
        if (SkillAPI.getSkillsFrom(player).getSkill(targetSkill).isPresent()) {
            source.sendFailure(
                    Component.literal("The player already has the target skill: " + targetSkillId));
            return 0;
        }
        // The pattern binding gives the Tensura Skill view needed for canLearnSkill below.
        if (!(targetSkill instanceof Skill targetTensuraSkill)) {
            source.sendFailure(
                    Component.literal(
                            "Target skill is not a learnable Tensura skill: " + targetSkillId));
            return 0;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> sourceInstance = storage.getSkill(sourceSkill);
        // A source instance whose tag has EgoKilled set is refused before anything is created or
        // changed.
        if (sourceInstance.isPresent()
                && sourceInstance.get().getOrCreateTag().getBoolean("EgoKilled")) {
            source.sendFailure(
                    Component.literal(
                            "The source skill carries Ego-killed state, which this admin path"
                                    + " does not support yet."));
            return 0;
        }

        // The new instance starts at zero mastery with a remove time of -1. Its tag records the
        // source id as both Creator and EvolvedFrom, plus the force_admin recipe marker.
        TensuraSkillInstance created = new TensuraSkillInstance(targetSkill);
        created.setMastery(0.0);
        created.setRemoveTime(-1);
        created.getOrCreateTag().putString("Creator", sourceSkillId.toString());
        created.getOrCreateTag().putString("EvolvedFrom", sourceSkillId.toString());
        created.getOrCreateTag().putString("EvolutionRecipe", "trnightmare:force_admin");
        created.getOrCreateTag().putBoolean("ForceAdminEvolution", true);
        created.getOrCreateTag().putBoolean("BypassRequirements", true);

        // Ego tags are copied before learning so that the learned instance already carries the
        // source's personality, name and history keys.
        sourceInstance.ifPresent(
                sourceInstanceValue ->
                        copyEgoState(
                                sourceInstanceValue.getOrCreateTag(),
                                created.getOrCreateTag()));

        // canLearnSkill is still evaluated, but because BypassRequirements was set to true above,
        // its result does not block learning in this path.
        if (!targetTensuraSkill.canLearnSkill(created, player)
                && !created.getOrCreateTag().getBoolean("BypassRequirements")) {
            source.sendFailure(
                    Component.literal(
                            "The target skill cannot be learned by the player: " + targetSkillId));
            return 0;
        }

        // Learning happens before anything is removed, so a failed learn leaves the source skill
        // and its ego binding untouched.
        if (!SkillHelper.learnSkill(player, created)) {
            source.sendFailure(
                    Component.literal("Failed to learn the target skill: " + targetSkillId));
            return 0;
        }

        // Any ego attached to the source skill is moved to the target and marked dirty so the
        // change is persisted.
        EgoAPI.getFrom(player)
                .getEgo(sourceSkill)
                .ifPresent(
                        ego -> {
                            ego.setSkill(targetSkill);
                            ego.markDirty();
                        });
        // The source is forgotten only after the target is learned and the ego rebound; the
        // storage is then marked dirty.
        storage.forgetSkill(sourceSkill);
        storage.markDirty();

        source.sendSuccess(
                () -> Component.literal(
                                "Forced evolution from "
                                        + sourceSkillId
                                        + " to "
                                        + targetSkillId
                                        + " succeeded.")
                        .withStyle(ChatFormatting.GOLD),
                false);
        return 1;
    }

    /**
     * Copies each listed key that exists in the source tag as-is onto the target, overwriting any
     * value already there; either tag being null makes it a no-op.
     */
    private static void copyEgoState(CompoundTag sourceTag, CompoundTag targetTag) {
        if (sourceTag == null || targetTag == null) return;
        for (String key :
                List.of(
                        "Personality",
                        "name",
                        "EgoKilled",
                        "trnightmareMasteredEvolutionHistory",
                        "trnightmare_manas_skill_name",
                        "no_plundering")) {
            if (sourceTag.contains(key)) {
                targetTag.put(key, sourceTag.get(key));
            }
        }
        // Personality is written a second time as a string read from the source, after the raw
        // copy in the loop above.
        if (sourceTag.contains("Personality")) {
            targetTag.putString("Personality", sourceTag.getString("Personality"));
        }
    }

    /**
     * Unlike confirmation, this only reports conditions; it never starts an evolution or changes
     * the player.
     */
    private static int runEvolutionChecklist(
            CommandSourceStack source, ServerPlayer player, ResourceLocation skillId) {
        // Akashic Records is gated on the player's EP before any conditions are shown.
        if (skillId.equals(UltimateSkills.AKASHIC_RECORDS.getId())) {
            double ep = TensuraStorages.getExistenceFrom(player).getEP();
            double need =
                    ConfigRegistry.getConfig(NightmareUltSkillConfig.class).AkashicRecords
                            .epAcquireRequirement;
            // The 1e-6 tolerance absorbs floating-point error: with need 5000 and ep 4999.9999995,
            // ep + 1e-6 is 5000.0000005, so the check passes. Below that, both values are
            // truncated to whole numbers in the message, so ep 4999.7 shows as 4999.
            if (ep + 1e-6 < need) {
                source.sendFailure(
                        Component.literal(
                                        "Current EP "
                                                + (long) ep
                                                + " / need >= "
                                                + (long) need
                                                + " for Akashic Records checklist.")
                                .withStyle(ChatFormatting.RED));
                return 0;
            }
        }
        // Pride and Wise manas ids are replaced by their linked ultimate here, and a null result
        // ends the checklist.
        ResourceLocation effectiveSkillId = resolveEvolutionSkillId(player, skillId);
        if (effectiveSkillId == null) {
            source.sendFailure(
                    Component.literal("Unable to resolve an evolution target for " + skillId));
            return 0;
        }
        // Conditions come from the resolved id, while the header and messages keep the id the
        // player typed.
        List<EvolutionCondition> list = EvolutionConditions.evolutionConditionsForSkill(effectiveSkillId);
        if (list == null || list.isEmpty()) {
            source.sendFailure(
                    Component.literal(
                            "No evolution checklist for \""
                                    + skillId
                                    + "\". Try trnightmare:abaddon, trnightmare:tempter,"
                                    + " tensura:gluttony, etc."));
            return 0;
        }
        source.sendSuccess(
                () -> Component.literal(
                                "Evolution conditions for "
                                        + skillId
                                        + " ("
                                        + list.size()
                                        + " rows):")
                        .withStyle(ChatFormatting.GOLD),
                false);
        int errors = 0;
        // Each row is rendered on its own, so one failing condition does not hide the rows after
        // it.
        for (EvolutionCondition cond : list) {
            try {
                MutableComponent line = EvolutionCondition.checklistLine(cond, player);
                source.sendSuccess(() -> line, false);
            } catch (Throwable ex) {
                errors++;
                LOGGER.warn("checkevoconditions row failed for {}", EvolutionCondition.idOf(cond), ex);
                source.sendFailure(
                        Component.literal("Row error " + EvolutionCondition.idOf(cond) + ": ")
                                .append(
                                        Component.literal(ex.getMessage() != null
                                                        ? ex.getMessage()
                                                        : ex.getClass().getSimpleName())
                                                .withStyle(ChatFormatting.RED)));
            }
        }

        // Returns success only when every row rendered, which is what the audit counts as ok.
        return errors == 0 ? Command.SINGLE_SUCCESS : 0;
    }
}
