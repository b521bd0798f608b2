/*
 * Builds the Brigadier command trees that show and change a player's elemental soul type and soul
 * trait, plus a combined soul summary. The public factories return literal builders, and
 * elementsoul and soultrait share one branch helper that attaches show, set and random
 * subcommands. Each mutating handler resolves the target's SoulData, changes it, persists it
 * through SoulCapabilityProvider, and then applies grants or trait passives before reporting to
 * the command source. Showing another player needs permission 2, random needs 2 and set needs 4.
 * Handlers return 1 on success and 0 on failure, which is the command's result count.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.HumanSoulHelper;
import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.capability.SoulType;
import com.github.ixrotro.trnightmare.config.mechanic.NightmareSoulConfig;
import com.github.ixrotro.trnightmare.event.SoulTraitHandler;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulBolster;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulGuard;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.race.RaceUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

public final class SoulCommands {

    /**
     * These three handler shapes let branch take method references for its show, set and random
     * actions; ShowHandler and RandomHandler have the same signature but are separate types.
     */
    @FunctionalInterface
    private interface ShowHandler { int run(CommandSourceStack src, ServerPlayer target); }
    @FunctionalInterface
    private interface SetHandler { int run(CommandSourceStack src, ServerPlayer target, String arg); }
    @FunctionalInterface
    private interface RandomHandler { int run(CommandSourceStack src, ServerPlayer target); }

    private SoulCommands() {}

    /**
     * Passes true so the set value suggestions list soul types rather than traits.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> elementsoul() {
        return branch("elementsoul", SoulCommands::showSoulType, SoulCommands::setSoulType, SoulCommands::randomSoulType, true);
    }

    /**
     * Extends the shared branch with an evolve literal. The bare form acts on the executor, and
     * getPlayerOrException throws if the source is not a player. The target form needs permission
     * 2.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> soultrait() {
        return  branch("soultrait", SoulCommands::showSoulTrait, SoulCommands::setSoulTrait, SoulCommands::randomSoulTrait, false)
                .then(Commands.literal("evolve")
                        .executes(ctx -> evolveSoulTrait(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .requires(src -> src.hasPermission(2))
                                .executes(ctx -> evolveSoulTrait(ctx.getSource(), EntityArgument.getPlayer(ctx, "target")))));
    }

    /**
     * Stands alone rather than using branch because it has no set or random subcommands, only the
     * self and permission-2 target forms.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> checksoul() {
        return Commands.literal("checksoul")
                .executes(ctx -> showSoulSummary(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> showSoulSummary(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"))));
    }

    /**
     * Produces "name [target]", "name set <value> [target]" and "name random [target]". For
     * example, "/elementsoul set fire Steve" reaches set.run with Steve and "fire". The soulType
     * flag only changes which names are suggested.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> branch(String name,
                                                                     ShowHandler show, SetHandler set, RandomHandler random, boolean soulType) {
        // The permission-4 check sits on the set literal, so the nested target form inherits it.
        // Suggestions are hints only: any single word parses here, and the handler validates it.
        LiteralArgumentBuilder<CommandSourceStack> setBranch =
                Commands.literal("set")
                        .requires(src -> src.hasPermission(4))
                        .then(Commands.argument("value", StringArgumentType.word())
                                .suggests((ctx, b) -> suggest(b, soulType))
                                .executes(ctx -> set.run(ctx.getSource(),
                                        ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "value")))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> set.run(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target"),
                                                StringArgumentType.getString(ctx, "value")))));

        // The permission-2 requirement on the random literal covers both the self and target forms
        // below it.
        LiteralArgumentBuilder<CommandSourceStack> randomBranch =
                Commands.literal("random")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> random.run(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> random.run(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"))));

        // The bare literal shows the caller's own data; only the target form is restricted to
        // permission 2.
        return Commands.literal(name)
                .executes(ctx -> show.run(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> show.run(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"))))
                .then(setBranch)
                .then(randomBranch);
    }

    /**
     * Suggests lower-cased enum names, e.g. TIME would appear as "time". TIME is left out of type
     * suggestions and UNASSIGNED out of trait suggestions. setSoulType still accepts "time" when
     * it is typed in full, while setSoulTrait rejects "unassigned" explicitly.
     */
    private static CompletableFuture<Suggestions> suggest(SuggestionsBuilder builder, boolean soulType) {
        if (soulType) {
            for (SoulType type : SoulType.values()) {
                if (type != SoulType.TIME) {
                    builder.suggest(type.name().toLowerCase(Locale.ROOT));
                }
            }
        } else {
            for (SoulTrait trait : SoulTrait.values()) {
                if (trait != SoulTrait.UNASSIGNED) {
                    builder.suggest(trait.name().toLowerCase(Locale.ROOT));
                }
            }
        }
        // All suggestions are known at once, so the future is already completed.
        return builder.buildFuture();
    }

    /**
     * Compares by identity, so a player checking themselves gets the self header. Messages go out
     * in a fixed order: header, type, trait, bonus types, bonus traits, bolster. The false flag
     * keeps them from being broadcast to operators. The method returns 1 even when nothing is
     * assigned.
     */
    private static int showSoulSummary(CommandSourceStack source, ServerPlayer player) {
        boolean self = source.getEntity() == player;
        source.sendSuccess(() -> Component.translatable(
                self ? "trnightmare.soul.check.header.self" : "trnightmare.soul.check.header.other",
                player.getDisplayName()).withStyle(ChatFormatting.GOLD), false);

        ISoulData soulData = ISoulData.get(player);

        // A null soul type means no elemental type has been assigned, which the none message
        // reports.
        SoulType type = soulData.getSoulType();
        if (type == null) {
            source.sendSuccess(() -> Component.translatable("trnightmare.soul.check.elemental.none")
                    .withStyle(ChatFormatting.RED), false);
        } else {
            source.sendSuccess(() -> Component.translatable("trnightmare.soul.check.elemental",
                    Component.translatable(type.getTranslationKey())
                            .withStyle(type.toNightmareElemental().getChatFormatting()))
                    .withStyle(ChatFormatting.AQUA), false);
        }

        SoulTrait trait = soulData.getSoulTrait();
        if (trait == SoulTrait.UNASSIGNED) {
            source.sendSuccess(() -> Component.translatable("trnightmare.soul.check.trait.none")
                    .withStyle(ChatFormatting.RED), false);
        } else {
            source.sendSuccess(() -> Component.translatable("trnightmare.soul.check.trait",
                    Component.translatable(trait.getTranslationKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
                    .withStyle(ChatFormatting.AQUA), false);
        }

        List<SoulType> bonusTypes = soulData.getBonusSoulTypes();
        if (!bonusTypes.isEmpty()) {
            // The empty root literal only carries a base style; each appended type name brings its
            // own elemental colour. For types A and B, the loop yields "A, B", because the grey
            // separator is added only before indexes above 0.
            MutableComponent bonusTypeText = Component.literal("").withStyle(ChatFormatting.DARK_AQUA);
            for (int i = 0; i < bonusTypes.size(); i++) {
                if (i > 0) {
                    bonusTypeText.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
                }
                bonusTypeText.append(Component.translatable(bonusTypes.get(i).getTranslationKey())
                        .withStyle(bonusTypes.get(i).toNightmareElemental().getChatFormatting()));
            }
            source.sendSuccess(() -> Component.translatable("trnightmare.soul.check.bonus_types", bonusTypeText)
                    .withStyle(ChatFormatting.AQUA), false);
        }

        List<SoulTrait> bonusTraits = soulData.getBonusSoulTraits();
        if (!bonusTraits.isEmpty()) {
            // Built the same way as the bonus type list, except every trait name uses the same
            // light purple colour.
            MutableComponent bonusTraitText = Component.literal("").withStyle(ChatFormatting.LIGHT_PURPLE);
            for (int i = 0; i < bonusTraits.size(); i++) {
                if (i > 0) {
                    bonusTraitText.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
                }
                bonusTraitText.append(Component.translatable(bonusTraits.get(i).getTranslationKey())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            source.sendSuccess(() -> Component.translatable("trnightmare.soul.check.bonus_traits", bonusTraitText)
                    .withStyle(ChatFormatting.AQUA), false);
        }

        // The bolster line appears only when the flag is set; there is no message for the
        // unbolstered case.
        if (soulData.isElementalSoulBolstered()) {
            source.sendSuccess(() -> Component.translatable("trnightmare.soul.bolster.active")
                    .withStyle(ChatFormatting.GOLD), false);
        }

        return 1;
    }

    /**
     * Unlike the summary, a missing type is a failure that returns 0. The bolster note is only
     * reachable when a type exists.
     */
    private static int showSoulType(CommandSourceStack source, ServerPlayer player) {
        SoulType type = ISoulData.get(player).getSoulType();
        if (type == null) {
            source.sendFailure(Component.translatable("trnightmare.soul.type.none")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("trnightmare.soul.type.current",
                Component.translatable(type.getTranslationKey()).withStyle(type.toNightmareElemental().getChatFormatting()))
                .withStyle(ChatFormatting.AQUA), false);
        if (ISoulData.get(player).isElementalSoulBolstered()) {
            source.sendSuccess(() -> Component.translatable("trnightmare.soul.bolster.active")
                    .withStyle(ChatFormatting.GOLD), false);
        }
        return 1;
    }

    /**
     * Input is upper-cased before enum lookup, so "fire" and "FIRE" resolve alike. Unknown names
     * throw IllegalArgumentException, which is turned into the invalid message with the raw text.
     */
    private static int setSoulType(CommandSourceStack source, ServerPlayer player, String raw) {
        SoulType type;
        try {
            type = SoulType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.translatable("trnightmare.soul.type.invalid", raw));
            return 0;
        }
        // TIME goes through assignTimeSoulType instead of the set, persist and grant steps used
        // for other types.
        if (type == SoulType.TIME) {
            SoulCapabilityProvider.resolve(player).assignTimeSoulType(player);
        } else {
            // Grants are applied only after the new type has been persisted.
            SoulData data = SoulCapabilityProvider.resolve(player);
            data.setSoulType(type);
            SoulCapabilityProvider.persist(player, data);
            data.applyTypeGrants(player);
        }
        // The true flag broadcasts the change to operators as well as replying to the source.
        source.sendSuccess(() -> Component.translatable("trnightmare.soul.type.set",
                player.getDisplayName(), Component.translatable(type.getTranslationKey()))
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * The gamerule and spiritual checks both run before any data changes, so a refused roll leaves
     * the player untouched. The failure texts here are literal English rather than translation
     * keys.
     */
    private static int randomSoulType(CommandSourceStack source, ServerPlayer player) {
        SoulData data = SoulCapabilityProvider.resolve(player);
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_SOUL_TYPE)) {
            source.sendFailure(Component.literal("Soul type assignment is disabled (gamerule: NIGHTMARE_SOUL_TYPE)")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (RaceUtils.isSpiritual(player)) {
            source.sendFailure(Component.literal("You cannot roll a soul type while spiritual.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // An existing type or an active bolster is stripped before rolling, so the new type is
        // applied to a cleared elemental soul.
        if (data.getSoulType() != null || data.isElementalSoulBolstered()) {
            ElementalSoulGuard.stripElementalSoul(player, data, true);
        }
        // The roll may yield null, which the reply handles by showing "?" in place of a type name.
        SoulType rolled = data.rollSoulType(player.getRandom());
        data.setSoulType(rolled);
        SoulCapabilityProvider.persist(player, data);
        data.applyTypeGrants(player);
        // After the new type is granted, the trait is checked, and then the bolster unlock is
        // tried, in that order.
        SoulCapabilityProvider.ensureSoulTraitPublic(player, data);
        ElementalSoulBolster.tryUnlock(player);
        source.sendSuccess(() -> Component.translatable("trnightmare.soul.type.random",
                player.getDisplayName(),
                rolled != null ? Component.translatable(rolled.getTranslationKey()) : Component.literal("?"))
                .withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * UNASSIGNED plays the role that null plays for soul types: it reports the none failure and
     * returns 0.
     */
    private static int showSoulTrait(CommandSourceStack source, ServerPlayer player) {
        SoulTrait trait = ISoulData.get(player).getSoulTrait();
        if (trait == SoulTrait.UNASSIGNED) {
            source.sendFailure(Component.translatable("trnightmare.soul.trait.none")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("trnightmare.soul.trait.current",
                Component.translatable(trait.getTranslationKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Parses the same way as setSoulType. Naming UNASSIGNED is refused with the same invalid
     * message as an unknown word, so this command cannot clear a trait.
     */
    private static int setSoulTrait(CommandSourceStack source, ServerPlayer player, String raw) {
        SoulTrait trait;
        try {
            trait = SoulTrait.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.translatable("trnightmare.soul.trait.invalid", raw));
            return 0;
        }
        if (trait == SoulTrait.UNASSIGNED) {
            source.sendFailure(Component.translatable("trnightmare.soul.trait.invalid", raw));
            return 0;
        }
        SoulData data = SoulCapabilityProvider.resolve(player);
        data.setSoulTrait(trait);
        SoulCapabilityProvider.persist(player, data);
        // Assignment effects for the new trait are applied first, and the passives are refreshed
        // afterwards.
        SoulTraitHandler.applyTraitOnAssign(player, trait);
        SoulTraitHandler.refreshTraitPassives(player);
        source.sendSuccess(() -> Component.translatable("trnightmare.soul.trait.set",
                player.getDisplayName(), Component.translatable(trait.getTranslationKey()))
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Unlike randomSoulType, this has no gamerule or spiritual check. The roll is given whether
     * the current type is TIME and whether the player counts as human.
     */
    private static int randomSoulTrait(CommandSourceStack source, ServerPlayer player) {
        SoulData data = SoulCapabilityProvider.resolve(player);
        boolean timeType = data.getSoulType() == SoulType.TIME;
        SoulTrait rolled = data.rollSoulTrait(timeType, player.getRandom(), HumanSoulHelper.isHuman(player));
        data.setSoulTrait(rolled);
        SoulCapabilityProvider.persist(player, data);
        SoulTraitHandler.applyTraitOnAssign(player, rolled);
        SoulTraitHandler.refreshTraitPassives(player);
        source.sendSuccess(() -> Component.translatable("trnightmare.soul.trait.random",
                player.getDisplayName(),
                Component.translatable(rolled.getTranslationKey()))
                .withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * Three gates must pass in order: a trait is assigned, the trait has an evolution, and the
     * player meets the evolution requirements. Only after all three is the evolution performed.
     */
    private static int evolveSoulTrait(CommandSourceStack source, ServerPlayer player) {
        SoulData data = SoulCapabilityProvider.resolve(player);
        SoulTrait current = data.getSoulTrait();
        if (current == SoulTrait.UNASSIGNED) {
            source.sendFailure(Component.translatable("trnightmare.soul.trait.none").withStyle(ChatFormatting.RED));
            return 0;
        }
        // getEvolution returning the trait itself is treated as having no further evolution.
        SoulTrait evolved = current.getEvolution();
        if (evolved == current) {
            source.sendFailure(Component.translatable("trnightmare.soul.trait.no_evolution",
                    Component.translatable(current.getTranslationKey())).withStyle(ChatFormatting.RED));
            return 0;
        }
        // When requirements are not met, the failure reports progress against each cost so the
        // player can see what is missing.
        if (!SoulTraitHandler.canEvolveSoulTrait(player)) {
            // EP is cast to long for display, so 1234.9 is shown as 1234.
            double ep = TensuraEPCapability.getEP(player);
            // Elder essence progress is the count of that item from the player's item-used
            // statistics.
            int elderEssenceUsed = player.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()));
            int soulCount = ISoulData.get(player).getSoulCount();
            var cfg = soulCfg();
            // The souls part is appended as untranslated literal text after the translated
            // requirements.
            source.sendFailure(Component.translatable("trnightmare.soul.trait.evolution_requirements",
                            (long) ep, (long) cfg.awakeningEpCost, elderEssenceUsed, cfg.awakeningElderEssenceCost)
                    .append(Component.literal(" Souls: " + soulCount + "/" + cfg.awakeningSoulCost))
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The true flag is passed straight through, and the call's outcome is not checked. The
        // success message uses the evolved trait computed before the call.
        SoulTraitHandler.tryEvolveSoulTrait(player, true);
        source.sendSuccess(() -> Component.translatable("trnightmare.soul.trait.evolved",
                        player.getDisplayName(),
                        Component.translatable(current.getTranslationKey()),
                        Component.translatable(evolved.getTranslationKey()))
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Falls back to a freshly built default SoulTraits when the registered config or its
     * SoulTraits section is null, so the requirement message always has cost values.
     */
    private static NightmareSoulConfig.SoulTraits soulCfg() {
        var root = ConfigRegistry.getConfig(NightmareSoulConfig.class);
        return root != null && root.SoulTraits != null ? root.SoulTraits : new NightmareSoulConfig.SoulTraits();
    }

}
