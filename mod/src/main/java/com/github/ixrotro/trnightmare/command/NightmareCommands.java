/*
 * Builds the mod's Brigadier command tree and hands it to the server dispatcher when NeoForge
 * fires the command registration event. register attaches the /trnightmare root plus three other
 * root commands, and buildRootCommand assembles that root from local builder methods and from
 * builders in sibling command classes. Local handlers read arguments from the command context,
 * call skill, capability, deal or world-data helpers, and answer through the source's success and
 * failure messages. State lives outside this class, mainly in per-level DealWorldData, player
 * capabilities and the deal-creation draft kept by DealCreationHelper, which the dealcreate steps
 * edit before finalize passes it on.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainDiagnostics;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MammonSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PazuzuSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelProgress;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UrielLordOfVowSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.InvestigatorSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LordOfMagewolvesSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TruthHelper;
import com.github.ixrotro.trnightmare.capability.ControlCapability;
import com.github.ixrotro.trnightmare.client.debug.NightmareDebugLog;
import com.github.ixrotro.trnightmare.event.DamageDebugHandler;
import com.github.ixrotro.trnightmare.feature.deal.DealMakerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.lord.DragonLordCommand;
import com.github.ixrotro.trnightmare.feature.nation.NationCommand;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroEinherjarHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.AkashicMemoryHelper;
import com.github.ixrotro.trnightmare.util.MemorySkillSealHelper;
import com.github.ixrotro.trnightmare.world.AkashicMemoryWorldData;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@EventBusSubscriber(modid = "trnightmare")
public class NightmareCommands {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static boolean creative;

    /**
     * Runs whenever the server builds its command dispatcher. Every call constructs brand-new
     * builder trees, so no node is shared between dispatchers, and a root registered under a name
     * already present is merged into the existing node by Brigadier rather than replacing it.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // NationCommand is registered as its own top-level command as well as through its admin
        // node under /trnightmare.
        e.getDispatcher().register(buildRootCommand(e.getBuildContext()));
        e.getDispatcher().register(NationCommand.build());
        // WorldRaidCommand and DungeonCommand return complete root literals, so their commands
        // live beside /trnightmare at the top level rather than under it.
        e.getDispatcher().register(com.github.ixrotro.trnightmare.feature.worldraid.WorldRaidCommand.register());
        e.getDispatcher().register(com.github.ixrotro.trnightmare.world.dungeon.DungeonCommand.register());
    }

    /**
     * Each builder method is called once per build and its result attached as one child.
     * DealMakerAuditCommand is reachable both through its own register call here and through the
     * audit branch under dealmaker, which calls runAuditStatic directly.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRootCommand(CommandBuildContext context) {
        // Every sub-command hangs off /trnightmare. Brigadier merges children that share a literal
        // name, so a new sub-command reusing an existing name merges into that node instead of
        // adding a second one. Soul demonification is attached both here and under dealmaker, so
        // it is reachable at both paths.
        return Commands.literal("trnightmare")
                .then(buildSkillCommand())
                .then(NationCommand.buildAdmin())
                .then(TruthHelper.answerCommand())
                .then(buildUrielBelieverCommand())
                .then(buildSkipMammonCommand())
                .then(SoulCommands.elementsoul())
                .then(SoulCommands.soultrait())
                .then(SoulCommands.checksoul())
                .then(buildInvestigatorCommand())
                .then(buildPackCommand())
                .then(buildCheckFoodChainCommand())
                .then(DragonRelationCommand.register())
                .then(DragonNameCommand.register())
                .then(DragonFactorCommand.register())
                .then(TrueBlessingCommand.register())
                .then(AzathothCommand.register())
                .then(RazielCommand.register())
                .then(StatCommands.register())
                .then(QOLCommands.register())
                .then(buildDebugLogCommand())
                .then(buildDamageDebugCommand())
                .then(buildMemorySealCommand())
                .then(EgoCommands.register())
                .then(buildMemoryUndoCommand())
                .then(buildEinherjarAcceptCommand())
                .then(DomicileCommand.registerReset())
                .then(DomicileCommand.registerDomicile())
                .then(DomicileCommand.registerDomicileStore())

                // Faith and Grace commands
                .then(FaithCommand.faith())
                .then(FaithCommand.grace())
                .then(SelfNameCommand.register())
                .then(CosmeticCommand.register())
                .then(SpellcraftCommand.register())
                .then(HellHoundCommand.register())
                .then(BossStageCommand.register())
                .then(DragonLordCommand.register())
                .then(BossStatueCommand.register())
                .then(DisasterCommand.register())
                .then(DragonAllyCommand.register())
                .then(DisasterCommand.registerOneTrueKing())
                .then(SpawnLogCommand.register())
                .then(StructurePlaceCommand.register())
                .then(FamilyCommand.register())
                .then(UltimateSlotCommand.register())
                .then(TitleCommand.register())
                .then(AwakeningCommand.awaken())
                .then(AwakeningCommand.awakening())
                .then(DealCommand.register())
                .then(DealCommand.registerSoulDeal())
                .then(DealCommand.registerSoulInventory())
                .then(DealCommand.registerSoulVomit())
                .then(DealCommand.registerAcceptDealFor())
                .then(DealCommand.registerStealSoul())
                .then(DealCommand.registerForceDealBreak())
                .then(buildWhitelistDealMakerCommand())
                .then(DealMakerAuditCommand.register())
                .then(buildSoulDemonificationCommand())
                .then(buildForceInnerWorldCommand())
                .then(buildEnterMindCommand())
                
                // Deal Maker commands
                .then(com.github.ixrotro.trnightmare.command.smoketest.SmokeTestCommand.register())
                .then(com.github.ixrotro.trnightmare.ability.skill.unique.concerto.ConcertoSongCommand.register())
                .then(com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruits.command())
                .then(com.github.ixrotro.trnightmare.feature.weather.Sandstorm.command())
                .then(buildDealMakerCommand());
    }

    /**
     * Wraps SkillCommands.register so the root list stays uniform; whatever literal that method
     * returns becomes the first child of /trnightmare.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildSkillCommand() {
        return SkillCommands.register();
    }

    /**
     * The parent literal carries the level 2 requirement, and Brigadier checks requires on a node
     * before any child under it can be parsed or suggested, so on and off inherit it. The literal
     * itself has no executes, so typing debuglog alone is reported as an incomplete command.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildDebugLogCommand() {
        return Commands.literal("debuglog")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("on")
                        .executes(ctx -> {
                            setClientBlackHoleDebug(true);
                            // The reply is sent whether or not the client-side flag was changed.
                            ctx.getSource().sendSuccess(() -> Component.literal("Darkest Void renderer debug: ON (client chat)")
                                    .withStyle(ChatFormatting.GREEN), false);
                            // A return of 1 is the command's result value, which /execute store
                            // result and command blocks read; the handlers in this file use 1 for
                            // success and 0 for refusal.
                            return 1;
                        }))
                .then(Commands.literal("off")
                        .executes(ctx -> {
                            // Same as the on branch with false; the setter runs before the reply,
                            // so the reply never precedes the change.
                            setClientBlackHoleDebug(false);
                            ctx.getSource().sendSuccess(() -> Component.literal("Darkest Void renderer debug: OFF")
                                    .withStyle(ChatFormatting.YELLOW), false);
                            return 1;
                        }));
    }

    /**
     * The annotation only quiets null-analysis warnings at build time; it changes nothing at run
     * time.
     */
    @SuppressWarnings("null")
    private static void setClientBlackHoleDebug(boolean enabled) {
        // On a dedicated server the dist is not client, so the flag is left alone and only the
        // chat reply is sent. On an integrated server the command runs in the client's own process
        // and sets the flag directly.
        if (FMLEnvironment.dist.isClient()) {
            NightmareDebugLog.setBlackHoleRenderer(enabled);
        }
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildDamageDebugCommand() {
        // Three forms share this literal: the bare form flips the current state, while on and off
        // set a fixed state. Each resolves the executor as a ServerPlayer, so the flag always
        // belongs to whoever ran the command, never to a chosen target.
        return Commands.literal("damagedebug")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // Damage debug is stored per player, so a console source fails here with the
                    // standard player-required error.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // toggle returns the new state, and the reply reports that state.
                    boolean on = DamageDebugHandler.toggle(player);
                    // The broadcast flag is false here and in the on and off forms, so the reply
                    // stays with the executor and no other operator is told.
                    ctx.getSource().sendSuccess(() -> Component.literal("Damage debug: " + (on ? "ON" : "OFF"))
                            .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
                    return 1;
                })
                .then(Commands.literal("on")
                        .executes(ctx -> {
                            // Setting a state directly is repeatable: running on twice leaves
                            // debug on, whereas the bare form would turn it off again on the
                            // second run.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            DamageDebugHandler.setEnabled(player, true);
                            ctx.getSource().sendSuccess(() -> Component.literal("Damage debug: ON")
                                    .withStyle(ChatFormatting.GREEN), false);
                            return 1;
                        }))
                .then(Commands.literal("off")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            DamageDebugHandler.setEnabled(player, false);
                            ctx.getSource().sendSuccess(() -> Component.literal("Damage debug: OFF")
                                    .withStyle(ChatFormatting.YELLOW), false);
                            return 1;
                        }));
    }

    /**
     * The target argument is EntityArgument.entity, which must resolve to exactly one entity; a
     * selector matching several fails during parsing before sendReport runs.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildCheckFoodChainCommand() {
        // Level 4 is stricter than the level 2 used by the other debug commands.
        return Commands.literal("checkfoodchain")
                .requires(src -> src.hasPermission(4))
                .then(Commands.argument("target", EntityArgument.entity())
                        .executes(ctx -> {
                            // Null is passed when no skill id is given, which is the only
                            // difference from the branch below.
                            return FoodChainDiagnostics.sendReport(
                                    ctx.getSource(),
                                    EntityArgument.getEntity(ctx, "target"),
                                    null
                            );
                        })
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .executes(ctx -> {
                                    // ResourceLocationArgument only checks id syntax such as
                                    // namespace:path; whether a skill with that id exists is left
                                    // to sendReport, whose int return becomes the command result
                                    // in both branches.
                                    return FoodChainDiagnostics.sendReport(
                                            ctx.getSource(),
                                            EntityArgument.getEntity(ctx, "target"),
                                            ResourceLocationArgument.getId(ctx, "skill")
                                    );
                                })
                        )
                );
    }

    /** Speed/jump percent control: 100 = vanilla base, 1 = near-zero. */
    private static LiteralArgumentBuilder<CommandSourceStack> buildControlCommands() {
        // Builds self and target forms for each action. The self forms need a player source but no
        // permission, and each target form sits behind its own level 2 requirement, so a player
        // may view or change their own values while only operators reach another player.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("control");
        // show has an executes at the literal, so it runs without arguments and reports the
        // executor; the optional target child switches whose data is shown.
        root.then(Commands.literal("show")
                .executes(ctx -> showControl(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> showControl(ctx.getSource(), EntityArgument.getPlayer(ctx, "target")))));
        // integer(1, 100) rejects values outside that range while parsing, so input such as 0 or
        // 150 fails with a syntax error before setControlSpeed runs.
        root.then(Commands.literal("speed")
                .then(Commands.argument("percent", IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> setControlSpeed(ctx.getSource(), ctx.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(ctx, "percent")))
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(src -> src.hasPermission(2))
                                .executes(ctx -> setControlSpeed(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                                        IntegerArgumentType.getInteger(ctx, "percent"))))));
        // Same structure as speed, with setControlJump handling both the self and the target form.
        root.then(Commands.literal("jump")
                .then(Commands.argument("percent", IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> setControlJump(ctx.getSource(), ctx.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(ctx, "percent")))
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(src -> src.hasPermission(2))
                                .executes(ctx -> setControlJump(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                                        IntegerArgumentType.getInteger(ctx, "percent"))))));
        return root;
    }

    /**
     * Reads both multipliers from the target's control capability and sends one styled line to the
     * source; nothing is written.
     */
    private static int showControl(CommandSourceStack source, ServerPlayer target) {
        ControlCapability.IControlData data = ControlCapability.get(target);
        // The capability holds fractions, and Math.round turns them into whole percents: a speed
        // multiplier of 0.456 becomes 45.6, which rounds to 46, while 1.0 shows as 100%.
        int s = Math.round(data.speedMultiplier() * 100f);
        int j = Math.round(data.jumpMultiplier() * 100f);
        // getDisplayName is typed as Component, which has no withStyle; copy gives a
        // MutableComponent that can take the gold style.
        Component line = Component.literal("Control for ").append(target.getDisplayName().copy().withStyle(ChatFormatting.GOLD))
                .append(Component.literal(": ")).append(Component.literal("Speed ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(s + "%").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" | ")).append(Component.literal("Jump ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(j + "%").withStyle(ChatFormatting.YELLOW));
        // Viewing changes nothing, so the reply is not shared with other operators.
        source.sendSuccess(() -> line, false);
        return 1;
    }

    /**
     * Order matters: the value is written to the capability first and synced afterwards, so the
     * client is sent the updated speed. The chat replies come last and report the clamped value,
     * not the raw input.
     */
    private static int setControlSpeed(CommandSourceStack source, ServerPlayer target, int percent) {
        // The argument already limits command input to 1..100, so here the clamp leaves the value
        // unchanged; it keeps the range for any other caller, turning 0 into 1 and 250 into 100.
        int clamped = clampPercent(percent);
        ControlCapability.setSpeedPercent(target, clamped);
        ControlCapability.syncToClient(target);
        // When executor and target are the same player the reply is private. Any other case, a
        // console run included, broadcasts with true because another player's settings changed.
        if (source.getEntity() instanceof ServerPlayer exec && exec.getUUID().equals(target.getUUID())) {
            source.sendSuccess(() -> Component.literal("Set your Speed to ").append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), false);
        } else {
            source.sendSuccess(() -> Component.literal("Set ").append(target.getDisplayName().copy().withStyle(ChatFormatting.GOLD))
                    .append(Component.literal("'s Speed to ")).append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), true);
        }
        // This is the negation of the test above, so the target gets its own chat notice exactly
        // when the reply went elsewhere; a console run both broadcasts and notifies the target.
        if (!(source.getEntity() instanceof ServerPlayer sp) || !sp.getUUID().equals(target.getUUID())) {
            target.displayClientMessage(Component.literal("Your Speed was set to ").append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), false);
        }
        return 1;
    }

    /**
     * Mirrors setControlSpeed step for step with setJumpPercent and jump wording, so the same
     * write, sync, reply and notice order holds.
     */
    private static int setControlJump(CommandSourceStack source, ServerPlayer target, int percent) {
        int clamped = clampPercent(percent);
        ControlCapability.setJumpPercent(target, clamped);
        ControlCapability.syncToClient(target);
        if (source.getEntity() instanceof ServerPlayer exec && exec.getUUID().equals(target.getUUID())) {
            source.sendSuccess(() -> Component.literal("Set your Jump to ").append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), false);
        } else {
            source.sendSuccess(() -> Component.literal("Set ").append(target.getDisplayName().copy().withStyle(ChatFormatting.GOLD))
                    .append(Component.literal("'s Jump to ")).append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), true);
        }
        if (!(source.getEntity() instanceof ServerPlayer sp) || !sp.getUUID().equals(target.getUUID())) {
            target.displayClientMessage(Component.literal("Your Jump was set to ").append(Component.literal(clamped + "%").withStyle(ChatFormatting.YELLOW)), false);
        }
        return 1;
    }

    /**
     * Math.min caps at 100 first and Math.max then lifts to 1: 0 gives 1, 55 stays 55, and 101
     * gives 100.
     */
    private static int clampPercent(int p) {
        return Math.max(1, Math.min(100, p));
    }

    /**
     * Checks run in a fixed order and the first failure returns 0: empty input, an existing name,
     * then applyRaphaelName's own requirement test. A player who already has a name never reaches
     * applyRaphaelName, so the stored name cannot be overwritten through this command.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRaphaelNameCommand() {
        return Commands.literal("raphael_name")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // trim strips outer spaces only; the greedy argument keeps inner ones,
                            // so "  my guide  " is stored as "my guide".
                            String raw = StringArgumentType.getString(ctx, "name").trim();
                            if (raw.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("trnightmare.raphael.name.fail.empty"));
                                return 0;
                            }
                            if (RaphaelSkill.hasRaphaelName(player)) {
                                // The failure message includes the current speaker name from
                                // resolveRaphaelSpeakerName, so the player sees which name is
                                // already in place.
                                ctx.getSource().sendFailure(
                                        Component.translatable(
                                                "trnightmare.raphael.name.fail.already_named",
                                                Component.literal(RaphaelSkill.resolveRaphaelSpeakerName(player))));
                                return 0;
                            }
                            if (!RaphaelSkill.applyRaphaelName(player, raw)) {
                                ctx.getSource().sendFailure(Component.translatable("trnightmare.raphael.name.fail.requirements"));
                                return 0;
                            }
                            // The speaker name is resolved after applyRaphaelName has run, so the
                            // success message reflects what RaphaelSkill reports now, shown beside
                            // the raw text that was entered.
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                            "trnightmare.raphael.name.success",
                                            Component.literal(RaphaelSkill.resolveRaphaelSpeakerName(player)),
                                            Component.literal(raw))
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                            return 1;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildPackCommand() {
        return Commands.literal("pack")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // Only a player can name a pack; a console source fails here with the
                            // standard player-required error before the name is read.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // A greedy string keeps inner spaces. Trimming means a name made only
                            // of spaces is rejected as empty.
                            String raw = StringArgumentType.getString(ctx, "name").trim();
                            if (raw.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("trnightmare.skill.lord_of_magewolves.name_empty"));
                                return 0;
                            }
                            // No chat reply is sent here on either outcome. The helper's result
                            // only sets the command's return value.
                            if (LordOfMagewolvesSkill.setPackNameCommand(player, raw)) {
                                return 1;
                            }
                            return 0;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildInvestigatorCommand() {
        // The argument is named name but is an entity argument, so it takes a selector or a player
        // name and must match exactly one entity.
        return Commands.literal("investigate")
                .then(Commands.argument("name", EntityArgument.entity())
                        .executes(ctx -> {
                            // The investigating player comes from the source, so a console or
                            // command block without a player fails here before the target is
                            // looked up.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            Entity targetEntity = EntityArgument.getEntity(ctx, "name");
                            // Only living entities can be investigated. Items, projectiles and
                            // other non-living targets take the failure branch.
                            if (targetEntity instanceof LivingEntity target) {
                                // Faust takes precedence when the player holds it. Otherwise the
                                // Investigator lookup is passed, and it may itself be empty if the
                                // player holds neither skill.
                                InvestigatorSkill.investigatedDetails(SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.FAUST.get()).isPresent()? SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.FAUST.get()) : SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.INVESTIGATOR.get()), player, target);
                                // The success reply is sent whatever the skill lookup held, so it
                                // confirms only that the target was a living entity; any detailed
                                // output comes from investigatedDetails itself.
                                ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.investigation.success", targetEntity.getName()).withStyle(ChatFormatting.GOLD), false);
                                return 1;
                            } else {
                                ctx.getSource().sendFailure(Component.translatable("trnightmare.investigation.fail"));
                                return 0;
                            }
                        }));
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> buildRaphaelSocialCommand() {
        // Adjusts social points through a read, add, write and re-read sequence, then reports the
        // before and after values.
        return Commands.literal("raphaelsocial")
                // Use OP level 2 so only server operators can adjust social points.
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(-1_000_000, 1_000_000))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                            // The amount may be negative, with the argument type
                                            // bounding it to plus or minus one million, so the add
                                            // branch also subtracts.
                                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                            int before = RaphaelProgress.getSocialPoints(target);
                                            RaphaelProgress.setSocialPoints(target, before + amount);
                                            // after is read back rather than computed, so the
                                            // message shows whatever was stored: with before 40
                                            // and amount -15, setSocialPoints receives 25 and the
                                            // reply reads 40 -> 25.
                                            int after = RaphaelProgress.getSocialPoints(target);
                                            // Broadcast true shares the change with other
                                            // operators, since another player's progress was
                                            // edited.
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Raphael social for ")
                                                            .append(target.getDisplayName().copy())
                                                            .append(": ")
                                                            .append(Component.literal(Integer.toString(before)).withStyle(ChatFormatting.GRAY))
                                                            .append(" -> ")
                                                            .append(Component.literal(Integer.toString(after)).withStyle(ChatFormatting.GOLD)),
                                                    true);
                                            return 1;
                                        })
                                )
                        )
                );
    }

    /** Test command: loads and counts online Uriel subordinates. */
    private static LiteralArgumentBuilder<CommandSourceStack> buildUrielBelieverCommand() {
        // Only the target is resolved, so a level 2 console or command block can run it as well as
        // a player.
        return Commands.literal("testurielbeliver")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            // The count is only reported. No state is changed, so the reply is not
                            // broadcast to operators.
                            int online = UrielLordOfVowSkill.countOnlineSubordinates(target);
                            ctx.getSource().sendSuccess(() -> Component.literal("Loaded online subordinates: " + online), false);
                            return 1;
                        }));
    }

    /** Test command: skips Mammon's steal analysis on the target. */
    private static LiteralArgumentBuilder<CommandSourceStack> buildSkipMammonCommand() {
        // Like the subordinate test it needs level 2 and one online player target, but no player
        // executor.
        return Commands.literal("skipmammon")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            // The helper's returned text is shown verbatim. It is broadcast to
                            // operators because it changes the target's state.
                            String result = MammonSkill.skipStealAnalysis(target);
                            ctx.getSource().sendSuccess(() -> Component.literal(result), true);
                            return 1;
                        }));
    }

    /**
     * Both arguments are required in fixed order, player then skill, before executes can run; the
     * skill suggestions depend on the player already typed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMemorySealCommand() {
        // The player suggestions list only online profile names. The argument itself still accepts
        // any selector that resolves to one player.
        return Commands.literal("memoryseal")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                ctx.getSource().getServer().getPlayerList().getPlayers().stream()
                                        .map(p -> p.getGameProfile().getName()), builder))
                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> {
                                    try {
                                        // Suggestions can be requested while the player argument
                                        // is still partial or names nobody. Resolving it then
                                        // throws, and the catch returns no skill suggestions
                                        // instead of breaking tab completion.
                                        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                        // Suggestions come from suggestSkillIds for the chosen
                                        // player, converted to id strings, so the list changes
                                        // with the player named in the first argument.
                                        return SharedSuggestionProvider.suggest(
                                                MemorySkillSealHelper.suggestSkillIds(target).stream()
                                                        .map(net.minecraft.resources.ResourceLocation::toString),
                                                builder);
                                    } catch (Exception ignored) {
                                        return builder.buildFuture();
                                    }
                                })
                                .executes(ctx -> {
                                    // Both arguments are resolved again at run time; the lookup
                                    // done while suggesting has no effect on execution.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    net.minecraft.resources.ResourceLocation skillId = ResourceLocationArgument.getId(ctx, "skill");
                                    // getPlayer returns null for console and command block
                                    // sources. The sealer must be a player, so those sources are
                                    // refused before the helper is called.
                                    ServerPlayer sealer = ctx.getSource().getPlayer();
                                    if (sealer == null) {
                                        ctx.getSource().sendFailure(Component.literal("Memory seal must be run by a player."));
                                        return 0;
                                    }
                                    // The executor is recorded as sealer and the chosen player as
                                    // target. A false result carries no reason, which is why the
                                    // failure text lists the possible causes together.
                                    if (MemorySkillSealHelper.sealSkillById(target, sealer, skillId)) {
                                        // Broadcast true, since another player's skills were
                                        // changed.
                                        ctx.getSource().sendSuccess(
                                                () -> Component.literal("Sealed " + skillId + " on " + target.getGameProfile().getName()),
                                                true);
                                        return 1;
                                    }
                                    ctx.getSource().sendFailure(Component.literal(
                                            "Could not seal skill (invalid, already sealed, or spatial storage occupied)."));
                                    return 0;
                                })));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildMemoryUndoCommand() {
        // Takes no argument: the command acts on the whole server at once and needs level 2.
        return Commands.literal("memoryundo")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    net.minecraft.server.MinecraftServer server = ctx.getSource().getServer();
                    // The undo is applied to the world data of every level the server holds. Only
                    // after that are memory items purged, and only for players currently online.
                    for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
                        // undoForge runs on each level's AkashicMemoryWorldData in turn, and the
                        // purge loop starts only after every level has been processed.
                        AkashicMemoryWorldData.get(level).undoForge();
                    }
                    // Players who are offline at this moment keep their items. This loop does not
                    // reach them.
                    for (net.minecraft.server.level.ServerPlayer player : server.getPlayerList().getPlayers()) {
                        AkashicMemoryHelper.purgeInvalidMemoryItems(player);
                    }
                    // A single success message follows both loops; it does not say how many levels
                    // or players were affected.
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable("trnightmare.command.memoryundo.success")
                                    .withStyle(ChatFormatting.GREEN),
                            true);
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildWhitelistDealMakerCommand() {
        // Provides add, remove and list for the Deal Maker whitelist, all behind one level 2
        // requirement on the parent literal. The whitelist branch under dealmaker repeats the same
        // three handlers.
        return Commands.literal("whitelistdealmaker")
                .requires(src -> src.hasPermission(2)) // OP level 2
                .then(Commands.literal("add")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    // The whitelist comes from the DealWorldData of the source's
                                    // level, not the target's level.
                                    ServerLevel level = source.getLevel();
                                    
                                    DealWorldData worldData = DealWorldData.get(level);
                                    // The capacity comes from the gamerule and is checked before
                                    // adding: size 3 with maximum 3 is refused since 3 >= 3, and a
                                    // maximum of 0 refuses every add.
                                    int maxUsers = level.getGameRules().getRule(TRNightmareGamerules.MAX_DEAL_MAKER_USERS).get();
                                    int whitelistSize = worldData.getDealMakerWhitelist().size();
                                    if (whitelistSize >= maxUsers) {
                                        source.sendFailure(Component.literal("Cannot add player: Deal Maker whitelist is full (" + whitelistSize + "/" + maxUsers + "). Remove someone first or increase maxDealMakerUsers gamerule.")
                                            .withStyle(ChatFormatting.RED));
                                        return 0;
                                    }
                                    // Because the size check runs first, a player who is already
                                    // listed gets the full message rather than the
                                    // already-whitelisted one once capacity is reached.
                                    boolean added = worldData.addDealMakerWhitelist(target.getUUID());
                                    
                                    if (added) {
                                        source.sendSuccess(() -> Component.literal("Added ")
                                            .append(target.getDisplayName())
                                            .append(Component.literal(" to Deal Maker whitelist"))
                                            .withStyle(ChatFormatting.GREEN), true);
                                    } else {
                                        source.sendFailure(Component.literal("Player is already whitelisted for Deal Maker"));
                                    }
                                    
                                    // 1 is returned even when the player was already listed. Only
                                    // the chat message distinguishes the two cases.
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("remove")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    ServerLevel level = source.getLevel();
                                    
                                    DealWorldData worldData = DealWorldData.get(level);
                                    // Removal has no capacity check. A missing entry produces the
                                    // failure message but still returns 1, as add does.
                                    boolean removed = worldData.removeDealMakerWhitelist(target.getUUID());
                                    
                                    if (removed) {
                                        source.sendSuccess(() -> Component.literal("Removed ")
                                            .append(target.getDisplayName())
                                            .append(Component.literal(" from Deal Maker whitelist"))
                                            .withStyle(ChatFormatting.GREEN), true);
                                    } else {
                                        source.sendFailure(Component.literal("Player was not on the Deal Maker whitelist"));
                                    }
                                    
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("list")
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            ServerLevel level = source.getLevel();
                            
                            DealWorldData worldData = DealWorldData.get(level);
                            // The set is read once, so the header count and the entries printed
                            // below come from the same object.
                            Set<UUID> whitelist = worldData.getDealMakerWhitelist();
                            
                            if (whitelist.isEmpty()) {
                                source.sendSuccess(() -> Component.literal("Deal Maker whitelist is empty")
                                    .withStyle(ChatFormatting.YELLOW), false);
                            } else {
                                source.sendSuccess(() -> Component.literal("Deal Maker whitelist (" + whitelist.size() + "):")
                                    .withStyle(ChatFormatting.GOLD), false);
                                
                                for (UUID uuid : whitelist) {
                                    // The profile cache may not know a UUID, for example when that
                                    // player has never joined this server. The full UUID string is
                                    // shown instead.
                                    String name = level.getServer().getProfileCache()
                                        .get(uuid)
                                        .map(profile -> profile.getName())
                                        .orElse(uuid.toString());
                                    
                                    // Each name goes out as its own private chat line after the
                                    // header, so the count is seen before the entries.
                                    source.sendSuccess(() -> Component.literal(" - " + name)
                                        .withStyle(ChatFormatting.WHITE), false);
                                }
                            }
                            
                            return 1;
                        })
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildEinherjarAcceptCommand() {
        // Player-only, with no permission level; whether the player may accept is decided entirely
        // by acceptRevival.
        return Commands.literal("einherjar")
                .then(Commands.literal("accept")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // The helper's result maps to 1 on success and 0 otherwise, so command
                            // blocks can read the outcome.
                            return TrueHeroEinherjarHelper.acceptRevival(player) ? 1 : 0;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildSoulDemonificationCommand() {
        // Instead of an OP level, only player sources can see this node. Permission comes from
        // deal authority over the target, checked below.
        return Commands.literal("souldemonification")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            // getPlayerOrException repeats the requires check at run time and
                            // yields the sender as a ServerPlayer for the authority lookup.
                            ServerPlayer sender = ctx.getSource().getPlayerOrException();
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            
                            // Check if sender has authority over target's soul via deal
                            DealWorldData worldData = DealWorldData.get(sender.serverLevel());
                            // The argument order matters: the sender must hold authority over the
                            // target, not the other way round.
                            if (!worldData.hasAuthorityOver(sender.getUUID(), target.getUUID())) {
                                ctx.getSource().sendFailure(Component.literal("You do not have authority over ")
                                    .append(target.getName())
                                    .append("'s soul!")
                                    .withStyle(ChatFormatting.RED));
                                return 0;
                            }
                            
                            // Change target's race to Lesser Daemon
                            ManasRace lesserDaemon = TensuraRaces.LESSER_DAEMON.get();
                            // The race change happens only after the authority check passes. A
                            // refused command leaves the target untouched.
                            ReincarnationMenu.setRace(target, lesserDaemon, true, true);
                            
                            // Broadcast true since another player's race was changed. The reply
                            // uses getName rather than the display name, so team decorations are
                            // not shown.
                            ctx.getSource().sendSuccess(() -> Component.literal("Demonified ")
                                .append(target.getName())
                                .append(" into Lesser Daemon!")
                                .withStyle(ChatFormatting.DARK_RED), true);
                            
                            return 1;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildForceInnerWorldCommand() {
        // Only the server and the target's UUID reach getOrCreate, so the result does not depend
        // on the dimension the command is run from; the source's level is used just to reach the
        // server.
        return Commands.literal("forceinnerworld")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            
                            ServerLevel level = source.getLevel();
                            MinecraftServer server = level.getServer();
                            
                            // A null result means the inner world could not be created or loaded,
                            // and the command reports failure with 0.
                            ServerLevel innerWorld = com.github.ixrotro.trnightmare.world.InnerWorldDimensionService.getOrCreate(
                                    server, target.getUUID());
                            
                            if (innerWorld != null) {
                                source.sendSuccess(() -> Component.literal("Inner world generated/loaded for ")
                                    .append(target.getDisplayName())
                                    .withStyle(ChatFormatting.GREEN), true);
                                return 1;
                            }
                            
                            source.sendFailure(Component.literal("Failed to generate inner world for ")
                                .append(target.getDisplayName())
                                .withStyle(ChatFormatting.RED));
                            return 0;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildEnterMindCommand() {
        // The executor is the one moved, into the inner world keyed by the target's UUID; a
        // console source fails at getPlayerOrException before any teleport in either branch.
        return Commands.literal("entermind")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            
                            // The player branch needs the target online. The uuid branch below
                            // takes any id string and works without the target being present.
                            PazuzuSkill.teleportToInnerWorld(player, target.getUUID());
                            // 1 is returned without checking what teleportToInnerWorld did, so the
                            // result value reports only that the call was made.
                            return 1;
                        }))
                .then(Commands.argument("uuid", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // word accepts digits, letters, underscore, hyphen, dot and plus
                            // without quotes, so a hyphenated UUID string fits in it.
                            String uuidStr = StringArgumentType.getString(ctx, "uuid");
                            
                            // The word argument is parsed here, after Brigadier has accepted it,
                            // rather than by a UUID argument type.
                            UUID targetUuid = UUID.fromString(uuidStr);
                            PazuzuSkill.teleportToInnerWorld(player, targetUuid);
                            return 1;
                        }));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildDealCreateCommand() {
        // Each branch edits the executor's deal draft through DealCreationHelper, building it over
        // several commands before finalize hands it to finalizeStoredDraft. No node here sets a
        // permission requirement, and the dealmaker parent sets none either.
        return Commands.literal("dealcreate")
                .then(Commands.literal("name")
                        .then(Commands.argument("dealName", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String dealName = StringArgumentType.getString(ctx, "dealName");
                                    
                                    // The title is written into the tag returned for the draft
                                    // with no separate save call, so this relies on that tag being
                                    // the stored draft itself. A later name command replaces the
                                    // title key.
                                    CompoundTag root = getOrCreateDealCreateData(player);
                                    root.putString("title", dealName);
                                    
                                    // The § codes inside the text colour the prefix green and the
                                    // deal name white, ahead of the outer green style.
                                    player.sendSystemMessage(Component.literal("§a[Deal Create] Deal name set to: §f" + dealName)
                                            .withStyle(ChatFormatting.GREEN));
                                    
                                    return 1;
                                })))
                .then(Commands.literal("onetime")
                        .then(Commands.argument("value", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // These are only suggestions. The argument is a free word, and
                                    // parseBoolean decides its meaning below.
                                    return SharedSuggestionProvider.suggest(new String[]{"true", "false"}, builder);
                                })
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    String value = StringArgumentType.getString(ctx, "value");
                                    
                                    // Any value other than "true" in any letter case gives false.
                                    // "TRUE" sets true, while "yes" or "1" set false.
                                    boolean onetime = Boolean.parseBoolean(value);
                                    CompoundTag root = getOrCreateDealCreateData(player);
                                    // putBoolean overwrites any earlier onetime value, so the last
                                    // command wins.
                                    root.putBoolean("onetime", onetime);
                                    
                                    player.sendSystemMessage(Component.literal("§a[Deal Create] One-time deal set to: §f" + onetime)
                                            .withStyle(ChatFormatting.GREEN));
                                    
                                    return 1;
                                })))
                .then(Commands.literal("add")
                        .then(Commands.literal("offer")
                                .then(Commands.argument("type", StringArgumentType.string())
                                        .suggests((ctx, builder) -> {
                                            // This type list is repeated for the receive branch.
                                            // Both lists need the same entries for suggestions to
                                            // match across the two sections.
                                            return SharedSuggestionProvider.suggest(new String[]{"attribute", "skill", "item", "existence_value", "awakening_souls", "naming", "soul_deal", "soul_return", "subordinate_soul", "soul_trait", "elemental_soul", "devil_power"}, builder);
                                        })
                                        .then(Commands.argument("data", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) -> {
                                                    // If the type lookup throws, type stays empty and
                                                    // player stays null, which falls through to the
                                                    // empty default suggestions. The result is copied
                                                    // into an ArrayList because several switch cases
                                                    // return immutable List.of values, and the soul
                                                    // types below append player names to it.
                                                    String type = "";
                                                    ServerPlayer player = null;
                                                    try {
                                                        // type is already parsed when data suggestions are
                                                        // requested; the lookup sits in the try so that a
                                                        // context without it leaves type as the empty
                                                        // string.
                                                        type = StringArgumentType.getString(ctx, "type");
                                                        player = ctx.getSource().getPlayerOrException();
                                                    } catch (IllegalArgumentException e) {}
                                                    
                                                    // Build suggestions list based on type
                                                    List<String> suggestions = new java.util.ArrayList<>(getDealCreateDataSuggestions(type, false, player));
                                                    
                                                    // Add online player names for soul-related types
                                                    if (type.equals("soul_deal") || type.equals("soul_return") || type.equals("subordinate_soul")) {
                                                        // The try keeps a failure while reading the player
                                                        // list from breaking tab completion; the suggestions
                                                        // built so far are still returned.
                                                        try {
                                                            MinecraftServer server = ctx.getSource().getServer();
                                                            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                                                                suggestions.add(p.getGameProfile().getName());
                                                            }
                                                        } catch (Exception e) {}
                                                    }
                                                    
                                                    // suggest keeps only entries that match the text
                                                    // typed so far, so a long list such as the skill one
                                                    // is narrowed before it reaches the client.
                                                    return SharedSuggestionProvider.suggest(suggestions, builder);
                                                })
                                                .executes(ctx -> {
                                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                                    String type = StringArgumentType.getString(ctx, "type");
                                                    String data = StringArgumentType.getString(ctx, "data");
                                                    
                                                    // The section string is offer here and receive in
                                                    // the twin branch; everything else passed to
                                                    // dealCreateAddComponent is the same.
                                                    return dealCreateAddComponent(player, "offer", type, data);
                                                }))
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            String type = StringArgumentType.getString(ctx, "type");
                                            
                                            // Omitting the data argument passes an empty string,
                                            // so the helper receives the type with no data.
                                            return dealCreateAddComponent(player, "offer", type, "");
                                        })))
                        .then(Commands.literal("receive")
                                .then(Commands.argument("type", StringArgumentType.string())
                                        .suggests((ctx, builder) -> {
                                            return SharedSuggestionProvider.suggest(new String[]{"attribute", "skill", "item", "existence_value", "awakening_souls", "naming", "soul_deal", "soul_return", "subordinate_soul", "soul_trait", "elemental_soul", "devil_power"}, builder);
                                        })
                                        .then(Commands.argument("data", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) -> {
                                                    // This matches the offer branch except that it
                                                    // passes onlyMySkills as true. Skill suggestions
                                                    // here are limited to skills the executing player
                                                    // already holds, while the offer side lists every
                                                    // registered skill.
                                                    String type = "";
                                                    ServerPlayer player = null;
                                                    try {
                                                        type = StringArgumentType.getString(ctx, "type");
                                                        player = ctx.getSource().getPlayerOrException();
                                                    } catch (IllegalArgumentException e) {}
                                                    
                                                    // Build suggestions list based on type
                                                    List<String> suggestions = new java.util.ArrayList<>(getDealCreateDataSuggestions(type, true, player));
                                                    
                                                    // Add online player names for soul-related types
                                                    if (type.equals("soul_deal") || type.equals("soul_return") || type.equals("subordinate_soul")) {
                                                        try {
                                                            MinecraftServer server = ctx.getSource().getServer();
                                                            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                                                                suggestions.add(p.getGameProfile().getName());
                                                            }
                                                        } catch (Exception e) {}
                                                    }
                                                    
                                                    // Identical handling to the offer branch apart from
                                                    // the true flag passed to
                                                    // getDealCreateDataSuggestions above.
                                                    return SharedSuggestionProvider.suggest(suggestions, builder);
                                                })
                                                .executes(ctx -> {
                                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                                    String type = StringArgumentType.getString(ctx, "type");
                                                    String data = StringArgumentType.getString(ctx, "data");
                                                    
                                                    return dealCreateAddComponent(player, "receive", type, data);
                                                }))
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            String type = StringArgumentType.getString(ctx, "type");
                                            
                                            return dealCreateAddComponent(player, "receive", type, "");
                                        })))
                        .then(Commands.literal("fine_print")
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            // These are sample clauses; the greedy argument
                                            // accepts any text to the end of the line, spaces
                                            // included.
                                            return SharedSuggestionProvider.suggest(new String[]{
                                                "No refunds or returns.",
                                                "Breach of contract results in soul forfeiture.",
                                                "All deals are final and binding.",
                                                "Interest accrues at 10% per Minecraft day.",
                                                "Subordinate souls are non-transferable.",
                                                "Violation of terms voids all protections."
                                            }, builder);
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            String text = StringArgumentType.getString(ctx, "text");
                                            
                                            // Fine print is added with no section or type, unlike
                                            // offer and receive components, and the helper's int
                                            // becomes the command result.
                                            return dealCreateAddFinePrint(player, text);
                                        }))))
                .then(Commands.literal("remove")
                        .then(Commands.literal("offer")
                                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            int index = IntegerArgumentType.getInteger(ctx, "index");
                                            
                                            // integer(0) rejects negative indexes at parse time.
                                            // No upper bound is applied in this file.
                                            return dealCreateRemoveComponent(player, "offer", index);
                                        })))
                        .then(Commands.literal("receive")
                                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                                        .executes(ctx -> {
                                            // Same as the offer removal with receive as the
                                            // section; the index is passed to the helper
                                            // unchanged.
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            int index = IntegerArgumentType.getInteger(ctx, "index");
                                            
                                            return dealCreateRemoveComponent(player, "receive", index);
                                        }))))
                .then(Commands.literal("finalize")
                        .executes(ctx -> {
                            // finalize takes no arguments; it works from the stored draft built by
                            // the earlier steps, and finalizeStoredDraft's int becomes the result.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            
                            return dealCreateFinalize(player);
                        }));
    }
    
    /**
     * Called by the data suggestion providers on each suggestion request. The attribute, skill and
     * item cases build new lists every time, so each request walks the skill or item registry
     * again; the other cases return immutable lists.
     */
    private static List<String> getDealCreateDataSuggestions(String type, boolean onlyMySkills, @Nullable ServerPlayer player) {
        // An unknown or empty type yields an empty list. It does not throw, so suggestions simply
        // show nothing.
        return switch (type) {
            case "attribute" -> {
                // These ids are fixed strings and are not checked against the attribute registry
                // here, so the suggestions stay the same whatever is loaded.
                List<String> suggestions = new java.util.ArrayList<>();
                // Suggest common attributes
                suggestions.add("minecraft:generic.max_health");
                suggestions.add("minecraft:generic.armor");
                suggestions.add("minecraft:generic.armor_toughness");
                suggestions.add("minecraft:generic.attack_damage");
                suggestions.add("minecraft:generic.movement_speed");
                suggestions.add("minecraft:generic.luck");
                // Tensura attributes
                suggestions.add("tensura:max_magicule");
                suggestions.add("tensura:max_aura");
                suggestions.add("tensura:magicule_recovery");
                suggestions.add("tensura:aura_recovery");
                suggestions.add("tensura:magic_power");
                suggestions.add("tensura:physical_defense");
                suggestions.add("tensura:magic_defense");
                suggestions.add("tensura:resistance");
                yield suggestions;
            }
            case "skill" -> {
                // The Registrar's entrySet pairs each resource key with its skill; the key's
                // location supplies the namespaced id used in every suggestion.
                List<String> suggestions = new java.util.ArrayList<>();
                // Get all available skills from the registry
                Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();
                
                // Iterate through all entries in the registry
                for (java.util.Map.Entry<ResourceKey<ManasSkill>, ManasSkill> entry : registry.entrySet()) {
                    ManasSkill skill = entry.getValue();
                    ResourceLocation skillIdKey = entry.getKey().location();
                    
                    // Skills are skipped below only when onlyMySkills is set and a player was
                    // resolved. With a null player, every registered skill is listed even on the
                    // receive side.
                    String skillId = skillIdKey.toString();
                    
                    // Filter by player's skills if requested
                    if (onlyMySkills && player != null) {
                        // Check if player has this skill using Tensura's SkillUtils
                        if (!io.github.manasmods.tensura.ability.SkillUtils.hasSkill(player, skill)) {
                            // A skipped skill adds none of its option strings, so on the receive
                            // side the list holds thirteen entries per owned skill: a player with
                            // 4 skills gets 52.
                            continue;
                        }
                    }
                    
                    // Each skill contributes 13 suggestion strings: the bare id plus twelve
                    // bracketed option forms. A registry of 500 skills yields 6500 entries before
                    // the builder filters them by what has been typed.
                    suggestions.add(skillId);
                    // For an id such as a:b the entries begin a:b, a:b[] and a:b[type=lease]; the
                    // bracket text is offered as written and not parsed here.
                    suggestions.add(skillId + "[]");
                    suggestions.add(skillId + "[type=lease]");
                    suggestions.add(skillId + "[type=lease,constant=true]");
                    suggestions.add(skillId + "[temporary=true]");
                    suggestions.add(skillId + "[type=transfer]");
                    suggestions.add(skillId + "[type=modes]");
                    suggestions.add(skillId + "[type=modes,modes=0]");
                    suggestions.add(skillId + "[type=modes,modes=0,1,2]");
                    suggestions.add(skillId + "[type=modes,modes=0,1,2,constant=true]");
                    suggestions.add(skillId + "[type=share]");
                    suggestions.add(skillId + "[type=share,constant=true]");
                    suggestions.add(skillId + "[type=share,constant=false]");
                }

                yield suggestions;
            }
            case "item" -> {
                // Every entry in BuiltInRegistries.ITEM becomes one id string, so the list length
                // equals the number of registered items.
                List<String> suggestions = new java.util.ArrayList<>();
                
                // Get all registered items from the registry
                DefaultedRegistry<Item> registry = BuiltInRegistries.ITEM;
                
                // Iterate through all entries in the registry
                for (java.util.Map.Entry<ResourceKey<Item>, Item> entry : registry.entrySet()) {
                    // Every registered item is suggested, unfiltered, including entries from other
                    // mods.
                    String itemId = entry.getKey().location().toString();
                    suggestions.add(itemId);
                }
                
                yield suggestions;
            }
            // These are fixed sample values. The data argument accepts any text regardless of
            // them.
            case "existence_value" -> List.of("magicule", "aura");
            // Amounts are given as text since suggestions are strings; the chosen text reaches
            // DealCreationHelper unchanged through the data argument.
            case "awakening_souls" -> List.of("100", "500", "1000", "5000", "10000");
            // Naming samples combine a quoted name, true or false and a keyword, with custom
            // followed by a number; bare keywords without a name are offered too.
            case "naming" -> List.of("\"Frank\" true subdue", "\"Frank\" false subdue", 
                                   "\"Frank\" false evolve", "\"Frank\" true endow", 
                                   "\"Frank\" false custom 100000", "subdue", "evolve", "endow", "custom 100000");
            // The three soul types start empty here. Online player names are appended by the
            // suggestion provider that calls this.
            case "soul_deal" -> List.of(); // Will add player names in online context
            case "soul_return" -> List.of(); // Will add player names in online context
            case "subordinate_soul" -> List.of(); // Will add player names in online context
            // soul_trait and elemental_soul get no player names appended by the callers, so their
            // data argument shows no suggestions.
            case "soul_trait" -> List.of();
            case "elemental_soul" -> List.of();
            // Fixed numeric samples as strings; any other number can still be typed.
            case "devil_power" -> List.of("10", "25", "50", "100");
            // Any unlisted type ends here, including the empty string left when the type lookup
            // fails.
            default -> List.of();
        };
    }
    
    /**
     * name and onetime reach the draft through this wrapper, while add, remove and finalize use
     * DealCreationHelper methods that take the player.
     */
    private static CompoundTag getOrCreateDealCreateData(ServerPlayer player) {
        return com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper.getOrCreateDraft(player);
    }
    
    /**
     * Fills a component CompoundTag from the command's type and data.
     */
    private static void parseComponentData(CompoundTag comp, String type, String data) {
        // The helper is void, so any result is left in comp; type and data are forwarded
        // unchanged.
        com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper.populateComponentFromCommandData(comp, type, data);
    }
    
    /**
     * The helper's int is returned as is, so the add command's result comes from
     * DealCreationHelper.
     */
    private static int dealCreateAddComponent(ServerPlayer player, String section, String type, String data) {
        return com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper.addComponent(player, section, type, data);
    }
    
    /**
     * Forwards to addFinePrint and returns its int unchanged as the command result.
     */
    private static int dealCreateAddFinePrint(ServerPlayer player, String text) {
        return com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper.addFinePrint(player, text);
    }
    
    /**
     * Forwards section and index to removeComponent; its int is the command result.
     */
    private static int dealCreateRemoveComponent(ServerPlayer player, String section, int index) {
        return com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper.removeComponent(player, section, index);
    }
    
    /**
     * Forwards to finalizeStoredDraft, which works from the draft stored for this player.
     */
    private static int dealCreateFinalize(ServerPlayer player) {
        return com.github.ixrotro.trnightmare.feature.deal.DealCreationHelper.finalizeStoredDraft(player);
    }

    /**
     * Most branches resolve players here and pass them with the source to DealCommand's static
     * entry points, keeping argument parsing in this class and the deal logic in DealCommand.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildDealMakerCommand() {
        // Under dealmaker, only forcedealbreak, stealsoul, whitelist, setelement and audit carry
        // an OP-level requirement. The other branches have no permission check at this level.
        return Commands.literal("dealmaker")
                .then(buildDealCreateCommand())      // Deal creation commands
                .then(buildSoulDemonificationCommand())  // Soul demonification - change race to Lesser Daemon
                .then(Commands.literal("deal")    // /dealmaker deal <uuid> - Show deal, with end sub-command
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .executes(ctx -> {
                                    // Delegate to DealCommand's show subcommand
                                    String uuidStr = StringArgumentType.getString(ctx, "uuid");
                                    // The id is passed on as a raw string. Parsing and lookup of
                                    // the deal happen in DealCommand.
                                    return com.github.ixrotro.trnightmare.command.DealCommand.showDealStatic(
                                        ctx.getSource(), uuidStr);
                                })
                                .then(Commands.literal("end")
                                        .executes(ctx -> {
                                            // Delegate to DealCommand's end sub-command
                                            String uuidStr = StringArgumentType.getString(ctx, "uuid");
                                            // end is a child of the uuid argument, so it reads the
                                            // id from the same context key as the show form above.
                                            return com.github.ixrotro.trnightmare.command.DealCommand.endDealStatic(
                                                ctx.getSource(), uuidStr);
                                        })
                                )
                        )
                        .then(Commands.literal("confirm")  // /dealmaker deal confirm <uuid> - Confirm a deal
                                .then(Commands.argument("uuid", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // Delegate to DealCommand's confirm sub-command
                                            String uuidStr = StringArgumentType.getString(ctx, "uuid");
                                            // Brigadier picks a literal child whenever the input
                                            // matches its name. Input of "deal confirm" therefore
                                            // always reaches this branch and is never treated as a
                                            // deal id.
                                            return com.github.ixrotro.trnightmare.command.DealCommand.confirmDealStatic(
                                                ctx.getSource(), uuidStr);
                                        })
                                )
                        )
                )
                .then(Commands.literal("souldeal") // /dealmaker souldeal <target> - Force deal on soul-owned player
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> {
                                    // Delegate to DealCommand's forceDealOnSoulOwned
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                    // No executor player is resolved here; only the source and
                                    // target are passed, so whether a console may use it depends
                                    // on forceDealOnSoulOwnedStatic.
                                    return com.github.ixrotro.trnightmare.command.DealCommand.forceDealOnSoulOwnedStatic(
                                        ctx.getSource(), target);
                                })
                        )
                        .then(Commands.literal("claim") // /dealmaker souldeal claim <target> - Claim soul from forfeit deal
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> {
                                            // Delegate to DealCommand's claimForfeitSoul
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                            // The claiming player is always the executor, never
                                            // the target, so this branch fails when run from the
                                            // console.
                                            return com.github.ixrotro.trnightmare.command.DealCommand.claimForfeitSoulStatic(
                                                ctx.getSource(), player, target);
                                        })
                                )
                        )
                )
                .then(Commands.literal("soulinventory")  // /dealmaker soulinventory <target> - View target's soul inventory
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> {
                                    // Delegate to DealCommand's openSoulInventory
                                    ServerPlayer viewer = ctx.getSource().getPlayerOrException();
                                    // The viewer is always the executor, so a console source fails
                                    // before the inventory is opened.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                    return com.github.ixrotro.trnightmare.command.DealCommand.openSoulInventoryStatic(
                                        ctx.getSource(), viewer, target);
                                })
                        )
                )
                .then(Commands.literal("soulvomit")  // /dealmaker soulvomit
                        .executes(ctx -> {
                            // Delegate to DealCommand's soulVomit
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // No target: the executor is the only player involved, and a console
                            // source fails at getPlayerOrException.
                            return com.github.ixrotro.trnightmare.command.DealCommand.soulVomitStatic(
                                ctx.getSource(), player);
                        })
                )
                .then(Commands.literal("acceptdealfor")  // /dealmaker acceptdealfor <target>
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> {
                                    // Delegate to DealCommand's acceptDealFor
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                    // The executor is the accepting side and must be a player. A
                                    // console source fails before the delegate runs.
                                    return com.github.ixrotro.trnightmare.command.DealCommand.acceptDealForStatic(
                                        ctx.getSource(), ctx.getSource().getPlayerOrException(), target);
                                })
                        )
                )
                .then(Commands.literal("forcedealbreak")  // /dealmaker forcedealbreak <target> - OP force break
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> {
                                    // Delegate to DealCommand's forceDealBreak
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                    // Only the source and target are passed, so an operator
                                    // console can run this without being a player.
                                    return com.github.ixrotro.trnightmare.command.DealCommand.forceDealBreakStatic(
                                        ctx.getSource(), target);
                                })
                        )
                )
                .then(Commands.literal("stealsoul")  // /dealmaker stealsoul <target> - OP force steal
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> {
                                    // Delegate to DealCommand's stealSoul
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                    // Although gated at level 2, this also needs a player
                                    // executor: getPlayerOrException is evaluated as an argument
                                    // before stealSoulStatic runs, so a console run fails first.
                                    return com.github.ixrotro.trnightmare.command.DealCommand.stealSoulStatic(
                                        ctx.getSource(),
                                        ctx.getSource().getPlayerOrException(),
                                        target);
                                })
                        )
                )
                .then(Commands.literal("whitelist")
                        .requires(src -> src.hasPermission(2)) // OP level 2
                        .then(Commands.literal("add")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            // Same steps as the top-level whitelistdealmaker add,
                                            // on DealWorldData.get of the source's level, so both
                                            // paths read and write the same whitelist for a given
                                            // level.
                                            CommandSourceStack source = ctx.getSource();
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            ServerLevel level = source.getLevel();
                                            
                                            DealWorldData worldData = DealWorldData.get(level);
                                            
                                            // Check if whitelist is full
                                            int maxUsers = level.getGameRules().getRule(TRNightmareGamerules.MAX_DEAL_MAKER_USERS).get();
                                            int whitelistSize = worldData.getDealMakerWhitelist().size();
                                            if (whitelistSize >= maxUsers) {
                                                source.sendFailure(Component.literal("Cannot add player: Deal Maker whitelist is full (" + whitelistSize + "/" + maxUsers + "). Remove someone first or increase maxDealMakerUsers gamerule.")
                                                    .withStyle(ChatFormatting.RED));
                                                // Returning 0 here reports failure before anything
                                                // is written, so a full whitelist is never changed.
                                                return 0;
                                            }
                                            
                                            boolean added = worldData.addDealMakerWhitelist(target.getUUID());
                                            
                                            if (added) {
                                                source.sendSuccess(() -> Component.literal("Added ")
                                                    .append(target.getDisplayName())
                                                    .append(Component.literal(" to Deal Maker whitelist"))
                                                    .withStyle(ChatFormatting.GREEN), true);
                                            } else {
                                                source.sendFailure(Component.literal("Player is already whitelisted for Deal Maker"));
                                            }
                                            
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.literal("remove")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            ServerLevel level = source.getLevel();
                                            
                                            DealWorldData worldData = DealWorldData.get(level);
                                            // As in the top-level remove, 1 is returned whether or
                                            // not the player was listed.
                                            boolean removed = worldData.removeDealMakerWhitelist(target.getUUID());
                                            
                                            if (removed) {
                                                source.sendSuccess(() -> Component.literal("Removed ")
                                                    .append(target.getDisplayName())
                                                    .append(Component.literal(" from Deal Maker whitelist"))
                                                    .withStyle(ChatFormatting.GREEN), true);
                                            } else {
                                                source.sendFailure(Component.literal("Player was not on the Deal Maker whitelist"));
                                            }
                                            
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.literal("list")
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    ServerLevel level = source.getLevel();
                                    
                                    DealWorldData worldData = DealWorldData.get(level);
                                    Set<UUID> whitelist = worldData.getDealMakerWhitelist();
                                    
                                    if (whitelist.isEmpty()) {
                                        source.sendSuccess(() -> Component.literal("Deal Maker whitelist is empty")
                                            .withStyle(ChatFormatting.YELLOW), false);
                                    } else {
                                        source.sendSuccess(() -> Component.literal("Deal Maker whitelist (" + whitelist.size() + "):")
                                            .withStyle(ChatFormatting.GOLD), false);
                                        
                                        // Unknown UUIDs print in full here, unlike the
                                        // eight-character form used by the info branch.
                                        for (UUID uuid : whitelist) {
                                            // Try to get player name from UUID
                                            String name = level.getServer().getProfileCache()
                                                .get(uuid)
                                                .map(profile -> profile.getName())
                                                .orElse(uuid.toString());
                                            
                                            source.sendSuccess(() -> Component.literal(" - " + name)
                                                .withStyle(ChatFormatting.WHITE), false);
                                        }
                                    }
                                    
                                    return 1;
                                })
                        )
                )
                .then(Commands.literal("info") // /dealmaker info <target> - Show deal maker info for a player
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> {
                                    CommandSourceStack source = ctx.getSource();
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                    // No permission check applies, so any source can view another
                                    // player's deal info.
                                    return runDealMakerInfo(source, target);
                                })
                        )
                )
                .then(Commands.literal("identifyelement") // /dealmaker identifyelement - Player command to identify their element
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            // No permission level; eligibility and the already-assigned case are
                            // both handled in runIdentifyElement.
                            ServerPlayer player = source.getPlayerOrException();
                            return runIdentifyElement(source, player);
                        })
                )
                .then(Commands.literal("setelement") // /dealmaker setelement <element> <target> - OP command to set element
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("element", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                    DealMakerElement.getAllElements().stream().map(DealMakerElement.ElementData::id),
                                    builder))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            // The element word is free text; suggestions come from
                                            // getAllElements, and runSetElement rejects ids with
                                            // no match.
                                            String elementId = StringArgumentType.getString(ctx, "element");
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                            return runSetElement(source, target, elementId);
                                        })
                                )
                        )
                )
                .then(Commands.literal("audit") // /dealmaker audit - OP deal audit
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            CommandSourceStack source = ctx.getSource();
                            // Calls runAuditStatic directly with the source and returns its
                            // result, so this path and the audit command registered under the root
                            // share one entry point.
                            return DealMakerAuditCommand.runAuditStatic(source);
                        })
                );
    }

    /**
     * Returns 0 only when the player lacks both skills. An assigned element is reported and 1
     * returned without change, so repeated use never rerolls; assignment happens only when no id
     * is stored.
     */
    private static int runIdentifyElement(CommandSourceStack source, ServerPlayer player) {
        // Verify player has Deal Maker or Pazuzu
        if (!DealMakerElement.hasDealMakerOrPazuzu(player)) {
            source.sendFailure(Component.literal("You must have Deal Maker or Pazuzu to identify your element.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        
        // Check if already assigned
        String existingElementId = DealMakerElement.getPlayerElementId(player);
        // A null or empty id both count as unassigned. An id with no matching element data is
        // shown as the raw id.
        if (existingElementId != null && !existingElementId.isEmpty()) {
            DealMakerElement.ElementData existingElement = DealMakerElement.getPlayerElement(player);
            // A stored id with no matching element data falls back to showing the raw id.
            String elementName = existingElement != null ? existingElement.displayName() : existingElementId;
            source.sendSuccess(() -> Component.literal("§6[Deal Maker] §eYour element is already identified: §b§l" + elementName)
                .withStyle(ChatFormatting.GOLD), false);
            return 1;
        }
        
        // Assign random element
        DealMakerElement.assignRandomElement(player);
        
        // Get the assigned element
        String newElementId = DealMakerElement.getPlayerElementId(player);
        // The id and element are read again after assignment, so the message reflects what
        // assignRandomElement actually stored.
        DealMakerElement.ElementData newElement = DealMakerElement.getPlayerElement(player);
        String elementName = newElement != null ? newElement.displayName() : newElementId;
        
        // Both replies go only to the executor, since the change concerns the executor alone.
        source.sendSuccess(() -> Component.literal("§6[Deal Maker] §eYour element has been identified: §b§l" + elementName)
            .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("§7You have been granted the associated skills and attribute boosts.")
            .withStyle(ChatFormatting.GRAY), false);
        
        return 1;
    }

    /**
     * Checks the element id, then eligibility, then replaces any existing element before applying
     * the new one. There is no equality check, so setting the element a target already has removes
     * it and applies it again.
     */
    private static int runSetElement(CommandSourceStack source, ServerPlayer target, String elementId) {
        // Verify element exists
        DealMakerElement.ElementData element = DealMakerElement.getElement(elementId);
        // The element id is validated before the skill check, so a typo is reported together with
        // the list of valid ids even for an ineligible target.
        if (element == null) {
            // The valid ids are joined with commas in getAllElements order and appended in gray
            // after the error text.
            source.sendFailure(Component.literal("Unknown element '" + elementId + "'. Valid elements: ")
                .append(Component.literal(String.join(", ", DealMakerElement.getAllElements().stream().map(DealMakerElement.ElementData::id).toList()))
                    .withStyle(ChatFormatting.GRAY)));
            return 0;
        }
        
        // Verify target player has Deal Maker or Pazuzu
        if (!DealMakerElement.hasDealMakerOrPazuzu(target)) {
            // An ineligible target is refused after the id check and before any removal, so its
            // current element stays in place.
            source.sendFailure(Component.literal("Target player must have Deal Maker or Pazuzu to set an element.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        
        // Remove existing element if any
        String existingElementId = DealMakerElement.getPlayerElementId(target);
        if (existingElementId != null && !existingElementId.isEmpty()) {
            // The existing element is removed only when an id is recorded. An empty id is treated
            // as no element, matching runIdentifyElement.
            DealMakerElement.removeElement(target);
        }
        
        // Apply the element
        DealMakerElement.applyElement(target, element);
        
        // True broadcasts the change to other operators and writes it to the log, since this
        // alters another player's state.
        source.sendSuccess(() -> Component.literal("§6[Deal Maker] §eSet element of ")
            .append(target.getDisplayName())
            .append(Component.literal(" §eto §b§l" + element.displayName()))
            .withStyle(ChatFormatting.GOLD), true);
        
        return 1;
    }

    /**
     * Sends a sequence of chat lines to the source: header, skill flags, element state, active
     * deal count, power figures, bound partners and, when present, claimed souls. Every reply is
     * private to the source, and the method always returns 1.
     */
    private static int runDealMakerInfo(CommandSourceStack source, ServerPlayer target) {
        ServerLevel level = source.getLevel();
        UUID targetUuid = target.getUUID();

        // The three flags are computed once and captured by the message lambdas below; the Deal
        // Maker and Pazuzu flags also decide the element and power sections.
        boolean hasDealMaker = SkillAPI.getSkillsFrom(target).getSkill(UniqueSkills.DEAL_MAKER.get()).isPresent();
        boolean hasPazuzu = SkillAPI.getSkillsFrom(target).getSkill(UltimateSkills.PAZUZU.get()).isPresent();
        // Devil Host is looked up by its namespaced id rather than through a registry holder.
        boolean hasDevilHost = SkillAPI.getSkillsFrom(target).getSkill(ResourceLocation.fromNamespaceAndPath("trnightmare", "devil_host")).isPresent();

        // Header
        source.sendSuccess(() -> Component.literal("\u00a76\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"), false);
        // Three lines form the header; the middle one appends the display name as a component so
        // its own styling survives.
        source.sendSuccess(() -> Component.literal("§6║  §lDeal Maker Info: ")
                .append(target.getDisplayName())
                .append(Component.literal("§6║")), false);
        source.sendSuccess(() -> Component.literal("\u00a76\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"), false);

        // Skills
        source.sendSuccess(() -> Component.literal("§eSkills:"), false);
        // Each flag picks a green check or a red cross through the § colour codes.
        source.sendSuccess(() -> Component.literal(" §7Deal Maker: " + (hasDealMaker ? "§a✔" : "§c✘")), false);
        source.sendSuccess(() -> Component.literal(" §7Pazuzu: " + (hasPazuzu ? "§a✔" : "§c✘")), false);
        source.sendSuccess(() -> Component.literal(" §7Devil Host: " + (hasDevilHost ? "§a✔" : "§c✘")), false);

        // Element
        String elementId = DealMakerElement.getPlayerElementId(target);
        // Three element states are distinguished: assigned, not applicable without either skill,
        // and eligible but not yet assigned.
        if (elementId != null && !elementId.isEmpty()) {
            // Same raw-id fallback as runIdentifyElement when the stored id has no element data.
            DealMakerElement.ElementData element = DealMakerElement.getPlayerElement(target);
            String elementName = element != null ? element.displayName() : elementId;
            source.sendSuccess(() -> Component.literal("§eDeal Maker Element: §b" + elementName), false);
        } else if (!hasDealMaker && !hasPazuzu) {
            // N/A is shown only when no element is stored and neither Deal Maker nor Pazuzu is
            // held; Devil Host alone does not change this.
            source.sendSuccess(() -> Component.literal("§eDeal Maker Element: §7N/A"), false);
        } else {
            source.sendSuccess(() -> Component.literal("§eDeal Maker Element: §7Not yet assigned"), false);
        }

        // Active deals
        DealWorldData worldData = DealWorldData.get(level);
        // The deal data comes from the command source's level, not from the target's level.
        int activeDealCount = worldData.getActiveDealCount(targetUuid);
        // The count is whatever getActiveDealCount returns for the target's UUID, printed as is.
        source.sendSuccess(() -> Component.literal("§eActive Deals: §b" + activeDealCount), false);

        // Attribute modifier
        if (hasDealMaker || hasPazuzu) {
            // Power figures are computed only for holders of Deal Maker or Pazuzu; everyone else
            // gets the single N/A line and no modifier.
            double powerUnlocked = DealMakerElement.calculatePowerUnlocked(target);
            double powerGivenAway = DealMakerElement.calculatePowerGivenAway(target);
            // Effective power is floored at zero before the modifier is derived, so the modifier
            // never drops below -1. For example, 150 unlocked minus 30 given away is 120, which
            // shows as +0.20x. Giving away 200 of 150 gives 0 effective, which shows as -1.00x.
            // Exactly 100 shows as +0.00x.
            double effectivePower = Math.max(0.0, powerUnlocked - powerGivenAway);
            // The modifier is effective power as a fraction of 100, minus one. "%+.2f" always
            // prints the sign, so a zero modifier reads "+0.00".
            double modifierValue = (effectivePower / 100.0) - 1.0;
            source.sendSuccess(() -> Component.literal("§eAttribute Modifier: §b")
                    .append(Component.literal(String.format("%+.2f", modifierValue) + "x (multiply_base)"))
                    .append(Component.literal(" §7on max_magicule & max_aura")), false);
            // %.0f rounds to a whole number and %% prints a percent sign; the given-away line uses
            // one decimal, so 150.6 unlocked shows as 151% and 12.34 given away as 12.3%.
            source.sendSuccess(() -> Component.literal("§ePower Unlocked: §b")
                    .append(Component.literal(String.format("%.0f%%", powerUnlocked))), false);
            source.sendSuccess(() -> Component.literal("§ePower Given Away: §b")
                    .append(Component.literal(String.format("%.1f%%", powerGivenAway))), false);
            source.sendSuccess(() -> Component.literal("§eEffective Power: §b")
                    .append(Component.literal(String.format("%.0f%%", effectivePower))), false);
        } else {
            source.sendSuccess(() -> Component.literal("§ePower Given Away: §7N/A"), false);
        }

        // Bound Deal Makers (players with deals bound to targetUuid)
        Set<String> boundDealers = new HashSet<>();
        // The set de-duplicates by display name, so several deals with the same partner produce
        // one entry. HashSet order is unspecified, so the listed order can vary between runs.
        for (com.github.ixrotro.trnightmare.world.DealWorldData.DealEntry entry : worldData.getActiveDeals()) {
            CompoundTag parties = entry.dealData().getCompound("parties");
            // getCompound yields an empty tag when "parties" is absent, so deals without party
            // data are skipped and never counted as bound.
            if (parties.isEmpty()) continue;
            // Both parties are read from the offerer and receiver keys of the parties tag; the
            // match below tests the target against either side.
            UUID offerer = parties.getUUID("offerer");
            UUID receiver = parties.getUUID("receiver");
            if (offerer == null || receiver == null) continue;
            if (offerer.equals(targetUuid) || receiver.equals(targetUuid)) {
                // The target may sit on either side of the deal, so the listed name is always the
                // counterpart.
                UUID other = offerer.equals(targetUuid) ? receiver : offerer;
                // An unknown counterpart shows the first eight characters of its UUID string plus
                // three dots, for example 0a1b2c3d... for an id beginning 0a1b2c3d-.
                String name = level.getServer().getProfileCache()
                        .get(other)
                        .map(profile -> profile.getName())
                        .orElse(other.toString().substring(0, 8) + "...");
                boundDealers.add(name);
            }
        }
        // None is printed when no active deal names the target as offerer or receiver.
        if (boundDealers.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§eBound Deal Makers: §7None"), false);
        } else {
            // The joiner puts gray commas between names and switches back to aqua before each one.
            source.sendSuccess(() -> Component.literal("§eBound Deal Makers: §b"
                    + String.join("§7, §b", boundDealers)), false);
        }

        // Claimed souls
        List<UUID> claimedSouls = worldData.getClaimedSouls(targetUuid);
        // The claimed-souls line is omitted entirely when the list is null or empty, rather than
        // printing zero.
        if (claimedSouls != null && !claimedSouls.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§eSouls Claimed: §b" + claimedSouls.size()), false);
        }

        // 1 is returned even when every section reads N/A or None, since the report itself is the
        // result.
        return 1;
    }
}
