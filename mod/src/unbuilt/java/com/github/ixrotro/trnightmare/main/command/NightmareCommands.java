/*
 * Builds the trnightmare command tree and carries out each branch: skill alteration and
 * optimization, viewing and assigning a player's Nightmare element, and managing god-class skill
 * ownership. Alteration and optimization paths become an array of skill names. masteredLucifer or
 * masteredLucifer2 then checks access, mastery and the requirement, in that order, before
 * evolveSkills applies the change. meetEPRequirement and evolveSkills match that array by exact
 * strings, so a name must agree in both. Element commands read and write the player's Nightmare
 * capability and sync it, while god-class commands read and update the per-level
 * GodClassSkillHandler ownership map keyed by skill registry id.
 */
package com.github.ixrotro.trnightmare.main.command;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.INightmarePlayerCapability;
import com.github.ixrotro.trnightmare.capability.NightmareCapabilities;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.handler.GodClassSkillHandler;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.util.NightmareHelper;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.command.argument.SkillArgument;
import com.github.manasmods.tensura.registry.battlewill.MeleeArts;
import com.github.manasmods.tensura.registry.battlewill.ProjectileArts;
import com.github.manasmods.tensura.registry.battlewill.UtilityArts;
import com.github.manasmods.tensura.registry.skill.CommonSkills;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Forge-bus subscription lets the static register method run during command registration. The
 * class keeps no per-instance state.
 */
@Mod.EventBusSubscriber(modid = "trnightmare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NightmareCommands {

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // The tree is built from scratch each time this event fires, so a change to any builder
        // below takes effect the next time it fires.
        e.getDispatcher().register(buildRootCommand());
    }

    /**
     * Four subtrees hang under the root node: optimize, alteration, element and godclass. Only
     * element and godclass carry a requires gate. The other two rely on the skill checks inside
     * masteredLucifer and masteredLucifer2 instead.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRootCommand() {
        return Commands.m_82127_("trnightmare")
                .then(buildOptimizeCommands())
                .then(buildAlterationCommands())
                .then(buildElementCommand())
                .then(buildGodClassCommands());
    }

    // ---------------- Optimization ----------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildOptimizeCommands() {
        // The path optimize Satanael runs masteredLucifer2 with the one-name array {Satanael},
        // which both meetEPRequirement and evolveSkills match in their single-name switch.
        return Commands.m_82127_("optimize")
                .then(Commands.m_82127_("Satanael")
                        .executes(ctx -> masteredLucifer2(ctx.getSource(),
                                "Satanael")));
    }

    // ---------------- Alteration ----------------

    private static LiteralArgumentBuilder<CommandSourceStack> buildAlterationCommands() {
        // Each child below is a path of names. The hyphenated tokens are what the player types,
        // and the optional trailing names with spaces are what reaches masteredLucifer. When no
        // trailing names are given, the typed tokens themselves become the option array.
        LiteralArgumentBuilder<CommandSourceStack> alteration = Commands.m_82127_("alteration");

        // No trailing names, so the array is {Gluttony, Merciless}, which meetEPRequirement checks
        // in its first two-name test.
        alteration.then(buildDualSkillCommand("Gluttony",
                "Merciless"));
        // These two pairs become {Seeker, Tempter} and {Analyst, Manufacturer}. meetEPRequirement
        // has no two-name test for either, so both end in the failure message.
        alteration.then(buildDualSkillCommand("Seeker",
                "Tempter"));
        alteration.then(buildDualSkillCommand("Analyst",
                "Manufacturer"));
        // The player types Time-Letter, but the array holds Time Letter. meetEPRequirement has no
        // case with that name, so this path reaches its final false.
        alteration.then(buildSingleSkillCommand("Time-Letter",
                "Time Letter"));
        alteration.then(buildSingleSkillCommand("Self-Regeneration",
                "Self Regeneration"));
        alteration.then(buildSingleSkillCommand("Ultra-Regeneration",
                "Ultra Regeneration"));
        alteration.then(buildSingleSkillCommand("Researcher"));
        alteration.then(buildSingleSkillCommand("Creator"));
        // The typed path is Shadow-Striker Body-Double, and the two trailing arguments replace it
        // with the array {Shadow Striker, Body Double}.
        alteration.then(buildDualSkillCommand("Shadow-Striker",
                "Body-Double","Shadow Striker", "Body Double"));
        alteration.then(buildSingleSkillCommand("Unyielding"));
        alteration.then(buildSingleSkillCommand("Fusionist"));
        // No trailing names here, so the four typed tokens form the array directly and already
        // equal the names in meetEPRequirement's Reaper test.
        alteration.then(buildQuadSkillCommand("Reaper",
                "Poison", "Paralysis",
                "Corrosion"));
        alteration.then(buildSingleSkillCommand("Dreamer"));
        alteration.then(buildSingleSkillCommand("Sephirot"));
        // There are four path tokens plus four trailing names, so the typed path is Oppressor
        // Gravity-Domination Gravity-Field Ranged-Barrier and the array becomes {Oppressor,
        // Gravity Domination, Gravity Field, Ranged Barrier}.
        alteration.then(buildQuadSkillCommand("Oppressor",
                "Gravity-Domination", "Gravity-Field",
                "Ranged-Barrier",
                "Oppressor", "Gravity Domination", "Gravity Field", "Ranged Barrier"));
        alteration.then(buildDualSkillCommand("Thrower",
                "Molecular-Manipulation",
                "Thrower", "Molecular Manipulation"));
        // This gives the three-name array {Martial Master, Battlewill, Ogre Sword Guillotine}.
        // Three-name arrays are checked against battlewill arts as well as skills.
        alteration.then(buildTripleSkillCommand("Martial-Master",
                "Battlewill", "Ogre-Sword-Guillotine",
                "Martial Master", "Battlewill", "Ogre Sword Guillotine"));
        alteration.then(buildSingleSkillCommand("Musician"));
        alteration.then(buildSingleSkillCommand("Cook"));
        // {Commander, Flame Domination, Ogre Flame} goes through the same three-name route as
        // Martial Master.
        alteration.then(buildTripleSkillCommand("Commander",
                "Flame-Domination", "Ogre-Flame",
                "Commander", "Flame Domination", "Ogre Flame"));
        alteration.then(buildSingleSkillCommand("Observer"));
        alteration.then(buildSingleSkillCommand("Wrath"));
        alteration.then(buildDualSkillCommand("Stagnator",
                "Multilayer-Barrier",
                "Stagnator", "Multilayer Barrier"));
        alteration.then(buildSingleSkillCommand("Engorger"));
        alteration.then(buildSingleSkillCommand("Falsifier"));
        alteration.then(buildSingleSkillCommand("Murderer"));
        alteration.then(buildSingleSkillCommand("Compulsor"));
        alteration.then(buildSingleSkillCommand("Inverse"));
        alteration.then(buildSingleSkillCommand("Hidden-Ruler",
                "Hidden Ruler"));
        alteration.then(buildSingleSkillCommand("Sloth"));
        alteration.then(buildSingleSkillCommand("Infinity-Prison",
                "Infinity Prison"));
        alteration.then(buildSingleSkillCommand("Plunderer"));
        alteration.then(buildSingleSkillCommand("Vainglory"));
        alteration.then(buildSingleSkillCommand("Melancholy"));
        return alteration;
    }

    /**
     * Builds a one-token path. The varargs decide the array: if none are given, the token itself
     * is used, so Researcher gives {Researcher}. Otherwise the names are used as given, so
     * Hidden-Ruler with Hidden Ruler gives {Hidden Ruler}.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildSingleSkillCommand(String cmd, String... skillNames) {
        return Commands.m_82127_(cmd).executes(ctx -> masteredLucifer(ctx.getSource(),
                skillNames.length > 0 ? skillNames : new String[]{cmd}));
    }

    /**
     * b is nested under a and only b has executes, so only the full two-token path runs; Brigadier
     * rejects a alone as an incomplete command. The fallback array is {a, b} when no varargs are
     * given.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildDualSkillCommand(String a, String b, String... skillNames) {
        return Commands.m_82127_(a).then(Commands.m_82127_(b)
                .executes(ctx -> masteredLucifer(ctx.getSource(),
                        skillNames.length > 0 ? skillNames : new String[]{a, b})));
    }

    /**
     * Same pattern with three nested tokens. Only the innermost node executes, and the fallback
     * array is {a, b, c}.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildTripleSkillCommand(String a, String b, String c, String... skillNames) {
        return Commands.m_82127_(a).then(Commands.m_82127_(b).then(Commands.m_82127_(c)
                .executes(ctx -> masteredLucifer(ctx.getSource(),
                        skillNames.length > 0 ? skillNames : new String[]{a, b, c}))));
    }

    /**
     * Same pattern with four nested tokens. Because the varargs follow d, up to four display names
     * can stand in for the four typed tokens.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> buildQuadSkillCommand(String a, String b, String c, String d, String... skillNames) {
        return Commands.m_82127_(a).then(Commands.m_82127_(b).then(Commands.m_82127_(c).then(Commands.m_82127_(d)
                .executes(ctx -> masteredLucifer(ctx.getSource(),
                        skillNames.length > 0 ? skillNames : new String[]{a, b, c, d})))));
    }

    public static boolean creative = false;

    private static LiteralArgumentBuilder<CommandSourceStack> buildGodClassCommands() {
        // Every godclass branch sits behind requires with argument 2 on the source. add needs both
        // a skill and a target, remove takes an optional target, check takes only a skill, and
        // list takes nothing.
        return Commands.m_82127_("godclass")
                .requires(cs -> cs.m_6761_(2))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("skill", SkillArgument.skill())
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                        .executes(ctx -> godClassAdd(
                                                ctx.getSource(),
                                                SkillArgument.getSkill(ctx, "skill"),
                                                EntityArgument.m_91474_(ctx, "target")
                                        ))
                                )))
                .then(Commands.m_82127_("remove") // remove <skill> (self) or remove <skill> <target>
                        .then(Commands.m_82129_("skill", SkillArgument.skill())
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                        .executes(ctx -> godClassRemove(
                                                ctx.getSource(),
                                                SkillArgument.getSkill(ctx, "skill"),
                                                EntityArgument.m_91474_(ctx, "target")
                                        ))
                                )
                                .executes(ctx -> godClassRemove(
                                        ctx.getSource(),
                                        SkillArgument.getSkill(ctx, "skill"),
                                        ctx.getSource().m_81375_()
                                ))
                        ))
                .then(Commands.m_82127_("check")
                        .then(Commands.m_82129_("skill", SkillArgument.skill())
                                .executes(ctx -> godClassCheck(
                                        ctx.getSource(),
                                        SkillArgument.getSkill(ctx, "skill")
                                ))
                        ))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> godClassList(ctx.getSource()))
                );
    }

    /**
     * Handles the alteration paths. The checks run in a fixed order, and the first failure sends
     * its own message and returns 0: first the source must be a player holding Lucifer or
     * Providence, then one of them must be mastered, then meetEPRequirement must accept the array.
     * Command.SINGLE_SUCCESS is returned after evolveSkills whether or not evolveSkills matched a
     * branch.
     */
    public static int masteredLucifer(CommandSourceStack source, String... options) {

        // A source that is not a player yields null and is reported as lacking access here. The
        // later checks therefore never see a non-player entity.
        Player player = source.m_81373_() instanceof Player p ? p : null;
        if (player == null || noAlteration(player)) {
            source.m_81352_(Component.m_237113_("§cFailed! §9You do not have access to Alteration."));
            return 0;
        }
        // noMastery casts the source entity to LivingEntity, which holds because the player check
        // above has already passed.
        if (noMastery(source)) {
            source.m_81352_(Component.m_237113_("§cFailed! §9You do not possess that ability yet."));
            return 0;
        }

        // The array must match one of meetEPRequirement's branches exactly. An array it does not
        // recognise is handled the same as one whose requirement is unmet.
        if (!meetEPRequirement(player, options)) {
            source.m_81354_(
                    Component.m_237113_("§4Failed! §9You do not have what's needed to evolve."), false);
            return 0;
        }

        // Requirements are checked first so that evolveSkills is only reached for a player who
        // passed all three checks.
        evolveSkills(source, player, options);

        return Command.SINGLE_SUCCESS;
    }

    /**
     * Runs the same sequence as masteredLucifer and differs only in the access check it calls and
     * in its message wording. noOptimization tests the same two skills as noAlteration, so access
     * works out the same for both paths.
     */
    public static int masteredLucifer2(CommandSourceStack source, String... options) {

        Player player = source.m_81373_() instanceof Player p ? p : null;
        if (player == null || noOptimization(player)) {
            source.m_81352_(Component.m_237113_("§cFailed! §9You do not have access to Optimization."));
            return 0;
        }
        if (noMastery(source)) {
            source.m_81352_(Component.m_237113_("§cFailed! §9You do not possess that ability yet."));
            return 0;
        }

        if (!meetEPRequirement(player, options)) {
            source.m_81354_(
                    Component.m_237113_("§4Failed! §9You do not have what's needed to optimize."), false);
            return 0;
        }

        evolveSkills(source, player, options);

        return Command.SINGLE_SUCCESS;
    }

    /**
     * Returns true only when the entity holds neither LUCIFER nor PROVIDENCE, so holding either
     * one grants access.
     */
    public static boolean noAlteration(LivingEntity entity) {
        boolean hasLucifer = SkillUtils.hasSkill(entity, UltimateSkills.LUCIFER.get());
        boolean hasProvidence = SkillUtils.hasSkill(entity, UltimateSkills.PROVIDENCE.get());
        return !hasLucifer && !hasProvidence;
    }

    /**
     * Uses the same two-skill test as noAlteration: true only when both LUCIFER and PROVIDENCE are
     * absent.
     */
    public static boolean noOptimization(LivingEntity entity) {
        boolean hasLucifer = SkillUtils.hasSkill(entity, UltimateSkills.LUCIFER.get());
        boolean hasProvidence = SkillUtils.hasSkill(entity, UltimateSkills.PROVIDENCE.get());
        return !hasLucifer && !hasProvidence;
    }

    /**
     * Returns true only when neither LUCIFER nor PROVIDENCE is mastered, so mastering one of them
     * is enough. The cast assumes a living source entity, which masteredLucifer and
     * masteredLucifer2 ensure before calling.
     */
    public static boolean noMastery(CommandSourceStack source) {
        LivingEntity entity = (LivingEntity) source.m_81373_();

        boolean luciferMastered = SkillUtils.isSkillMastered(entity, UltimateSkills.LUCIFER.get());
        boolean providenceMastered = SkillUtils.isSkillMastered(entity, UltimateSkills.PROVIDENCE.get());

        return !luciferMastered && !providenceMastered;
    }

    /**
     * Picks a requirement by array length first, then by exact, case-sensitive name matches, so
     * names need spaces rather than hyphens. Each branch returns a NightmareHelper check directly.
     * Any array that matches nothing, including any length other than one to four, falls through
     * to false. Example: {Thrower, Molecular Manipulation} has length 2, fails the Gluttony and
     * Shadow Striker tests, and returns the check on THROWER plus MOLECULAR_MANIPULATION.
     */
    public static boolean meetEPRequirement(Player entity, String[] options) {
        if (options.length == 1) {
            switch (options[0]) {
                // Skills from the Tensura registries are passed as objects to
                // meetsSkillRequirement. Cases such as Dreamer instead pass a trmysticism
                // ResourceLocation to meetsMSkillRequirement.
                case "Self Regeneration" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(CommonSkills.SELF_REGENERATION.get())
                        ); }
                case "Ultra Regeneration" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(ExtraSkills.ULTRASPEED_REGENERATION.get())
                        ); }
                case "Researcher" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.RESEARCHER.get())
                        ); }
                case "Creator" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.CREATOR.get())
                        ); }
                // Dreamer, Sephirot and the other trmysticism names in this switch are identified
                // by an id in the trmysticism namespace rather than by a registry object.
                case "Dreamer" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "dreamer")
                        ); }
                case "Sephirot" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "sephirot")
                        ); }
                case "Musician" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.MUSICIAN.get())
                        ); }
                case "Cook" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.COOK.get())
                        ); }
                case "Observer" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.OBSERVER.get())
                        ); }
                case "Wrath" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.WRATH.get())
                        ); }
                case "Crasher" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "crasher")
                        ); }
                case "Unyielding" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.UNYIELDING.get())
                        ); }
                case "Fusionist" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.FUSIONIST.get())
                        ); }
                case "Sniper" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.SNIPER.get())
                        ); }
                case "Seer" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.SEER.get())
                        ); }
                case "Engorger" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.ENGORGER.get())
                        ); }
                case "Falsifier" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.FALSIFIER.get())
                        ); }
                case "Murderer" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.MURDERER.get())
                        ); }
                case "Compulsor" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "compulsor")
                        ); }
                case "Inverse" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "inverse")
                        ); }
                case "Hidden Ruler" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "hidden_ruler")
                        ); }
                case "Sloth" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.SLOTH.get())
                        ); }
                case "Infinity Prison" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(UniqueSkills.INFINITY_PRISON.get())
                        ); }
                case "Plunderer" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "plunderer")
                        ); }
                case "Vainglory" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "vainglory")
                        ); }
                case "Melancholy" ->
                        { return NightmareHelper.meetsMSkillRequirement(entity,
                                new ResourceLocation("trmysticism", "melancholy")
                        ); }
                // Satanael is the single name that the optimize path sends. Its requirement is the
                // trmysticism SATANAEL skill itself, passed as an object.
                case "Satanael" ->
                        { return NightmareHelper.meetsSkillRequirement(entity,
                                List.of(io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SATANAEL.get())
                        ); }
            }

        } else if (options.length == 2) {
            // The four two-name tests are independent ifs that each return on a match. A pair
            // matching none of them continues to the final false.
            if ("Gluttony".equals(options[0]) && "Merciless".equals(options[1])) {
                return NightmareHelper.meetsSkillRequirement(entity,
                        List.of(UniqueSkills.GLUTTONY.get(), UniqueSkills.MERCILESS.get())
                );
            }
            if ("Shadow Striker".equals(options[0]) && "Body Double".equals(options[1])) {
                return NightmareHelper.meetsSkillRequirement(entity,
                        List.of(UniqueSkills.SHADOW_STRIKER.get(), ExtraSkills.BODY_DOUBLE.get())
                );
            }
            if ("Thrower".equals(options[0]) && "Molecular Manipulation".equals(options[1])) {
                return NightmareHelper.meetsSkillRequirement(entity,
                        List.of(UniqueSkills.THROWER.get(), ExtraSkills.MOLECULAR_MANIPULATION.get())
                );
            }
            if ("Stagnator".equals(options[0]) && "Multilayer Barrier".equals(options[1])) {
                return NightmareHelper.meetsSkillRequirement(entity,
                        List.of(io.github.Memoires.trmysticism.registry.skill.UniqueSkills.STAGNATOR.get(), ExtraSkills.MULTILAYER_BARRIER.get())
                );
            }

        } else if (options.length == 3) {
            // Three-name requirements need both parts: ultimateEvolution on the listed skills and
            // magicEvolution on the arts. Because of &&, magicEvolution is skipped once the first
            // part is false. In the calls shown, the three lists hold melee, utility and
            // projectile arts in that order, and a list is empty when no art of that kind is
            // needed.
            if ("Martial Master".equals(options[0]) && "Battlewill".equals(options[1]) && "Ogre Sword Guillotine".equals(options[2])) {
                return NightmareHelper.ultimateEvolution(entity,
                        List.of(UniqueSkills.MARTIAL_MASTER.get())) &&
                        NightmareHelper.magicEvolution(entity,
                                List.of(MeleeArts.OGRE_SWORD_GUILLOTINE.get()),
                                List.of(UtilityArts.BATTLEWILL.get()),
                                List.of());
            }
            // Commander puts Flame Domination among the skills given to ultimateEvolution. Its
            // only art, Ogre Flame, goes in the third list.
            if ("Commander".equals(options[0]) && "Flame Domination".equals(options[1]) && "Ogre Flame".equals(options[2])) {
                return NightmareHelper.ultimateEvolution(entity,
                        List.of(UniqueSkills.COMMANDER.get(), ExtraSkills.FLAME_DOMINATION.get())) &&
                        NightmareHelper.magicEvolution(entity,
                                List.of(),
                                List.of(),
                                List.of(ProjectileArts.OGRE_FLAME.get()));
            }
        } else if (options.length == 4) {
            // Four-name requirements pass all four skills to one meetsSkillRequirement call, with
            // the unique skill first.
            if ("Reaper".equals(options[0]) && "Poison".equals(options[1]) && "Paralysis".equals(options[2]) && "Corrosion".equals(options[3])) {
                return NightmareHelper.meetsSkillRequirement(entity,
                        List.of(UniqueSkills.REAPER.get(), CommonSkills.POISON.get(),
                                CommonSkills.PARALYSIS.get(), CommonSkills.CORROSION.get())
                );
            }
            if ("Oppressor".equals(options[0]) && "Gravity Domination".equals(options[1]) && "Gravity Field".equals(options[2]) && "Ranged Barrier".equals(options[3])) {
                return NightmareHelper.meetsSkillRequirement(entity,
                        List.of(UniqueSkills.OPPRESSOR.get(), ExtraSkills.GRAVITY_DOMINATION.get(),
                                CommonSkills.GRAVITY_FIELD.get(), CommonSkills.RANGED_BARRIER.get())
                );
            }
        }
        // Reached by any array that no branch above returned for, including a handled length whose
        // names fit no test.
        return false;
    }

    /**
     * Applies the change using the same length-then-name matching as meetEPRequirement, so the two
     * must be kept in step. Each branch gives NightmareHelper the skill to evolve, the skill it
     * becomes and the message. An array with no branch here makes no call and sends nothing from
     * this method.
     */
    public static void evolveSkills(CommandSourceStack source, Player player, String[] options) {
        if (options.length == 1) {
            switch (options[0]) {
                // Some branches chain: Self Regeneration becomes Ultraspeed Regeneration, and the
                // Ultra Regeneration branch then takes that to Infinite Regeneration. Reaching the
                // final form therefore takes two separate commands.
                case "Self Regeneration" -> {
                    NightmareHelper.evolveSkill(source, player,
                            CommonSkills.SELF_REGENERATION.get(),
                            ExtraSkills.ULTRASPEED_REGENERATION.get(),
                            "Self Regeneration has evolved into its better form, Ultraspeed Regeneration."); }
                case "Ultra Regeneration" -> {
                    NightmareHelper.evolveSkill(source, player,
                            ExtraSkills.ULTRASPEED_REGENERATION.get(),
                            ExtraSkills.INFINITE_REGENERATION.get(),
                            "Ultra Regeneration has evolved into its better form, Infinite Regeneration."
                    ); }
                case "Researcher" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.RESEARCHER.get(),
                            UniqueSkills.GODLY_CRAFTSMAN.get(),
                            "Researcher has evolved into its better form, Godly Craftsman."
                    ); }
                case "Creator" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.CREATOR.get(),
                            UniqueSkills.ANTI_SKILL.get(),
                            "Creator has evolved into its better form, Anti Skill."
                    ); }
                case "Musician" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.MUSICIAN.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.APOLLO.get(),
                            "Musician has evolved into its better form, Apollo."
                    ); }
                case "Cook" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.COOK.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SUSANOO.get(),
                            "Cook has evolved into its better form, Susanoo."
                    ); }
                case "Observer" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.OBSERVER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.GALILEO.get(),
                            "Observer has evolved into its better form, Galileo."
                    ); }
                case "Wrath" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.WRATH.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SATANAEL.get(),
                            "Wrath has evolved into its better form, Satanael."
                    ); }
                case "Unyielding" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.UNYIELDING.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SARIEL.get(),
                            "Unyielding has evolved into its better form, Sariel."
                    ); }
                case "Fusionist" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.FUSIONIST.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.IGNIS.get(),
                            "Fusionist has evolved into its better form, Ignis."
                    ); }
                // Another chain: Dreamer becomes Sephirot, and the Sephirot branch below then
                // turns Sephirot into Mephisto.
                case "Dreamer" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UniqueSkills.DREAMER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SEPHIROT.get(),
                            "Dreamer has evolved into its better form, Sephirot."
                    ); }
                case "Sephirot" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SEPHIROT.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.MEPHISTO.get(),
                            "Sephirot has evolved into its better form, Mephisto."
                    ); }
                case "Sniper" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.SNIPER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.HERACLES.get(),
                            "Sniper has evolved into its better form, Heracles."
                    ); }
                case "Seer" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.SEER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.ANTEVORTA.get(),
                            "Seer has evolved into its better form, Antevorta."
                    ); }
                case "Engorger" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.ENGORGER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.ADEPHAGA.get(),
                            "Engorger has evolved into its better form, Adephaga."
                    ); }
                case "Falsifier" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.FALSIFIER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.XEZBETH.get(),
                            "Falsifier has evolved into its better form, Xezbeth."
                    ); }
                case "Murderer" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.MURDERER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SANDALPHON.get(),
                            "Murderer has evolved into its better form, Sandalphon."
                    ); }
                case "Compulsor" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UniqueSkills.COMPULSOR.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.PERNIDA.get(),
                            "Compulsor has evolved into its better form, Pernida."
                    ); }
                case "Inverse" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UniqueSkills.INVERSE.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.ANTITHESIS.get(),
                            "Inverse has evolved into its better form, Antithesis."
                    ); }
                case "Hidden Ruler" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UniqueSkills.HIDDEN_RULER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.VICIEL.get(),
                            "Hidden Ruler has evolved into its better form, Viciel."
                    ); }
                case "Sloth" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.SLOTH.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.BELPHEGOR.get(),
                            "Sloth has evolved into its better form, Belphegor."
                    ); }
                case "Infinity Prison" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.INFINITY_PRISON.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.URIEL.get(),
                            "Infinity Prison has evolved into its better form, Uriel."
                    ); }
                // Plunderer becomes Vainglory, a unique skill, and the Vainglory branch takes it
                // on to Laverna.
                case "Plunderer" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UniqueSkills.PLUNDERER.get(),
                            io.github.Memoires.trmysticism.registry.skill.UniqueSkills.VAINGLORY.get(),
                            "Plunderer has evolved into its better form, Vainglory."
                    ); }
                case "Vainglory" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UniqueSkills.VAINGLORY.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.LAVERNA.get(),
                            "Vainglory has evolved into its better form, Laverna."
                    ); }
                case "Melancholy" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UniqueSkills.MELANCHOLY.get(),
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.OIZYS.get(),
                            "Melancholy has evolved into its better form, Oizys."
                    ); }
                // The optimize target: trmysticism's SATANAEL becomes this mod's
                // OPTIMIZIED_SATANAEL, with the field name exactly as it is declared in
                // UltimateSkills.
                case "Satanael" -> {
                    NightmareHelper.evolveSkill(source, player,
                            io.github.Memoires.trmysticism.registry.skill.UltimateSkills.SATANAEL.get(),
                            UltimateSkills.OPTIMIZIED_SATANAEL.get(),
                            "Satanael has been optimized."); }
                case "Anti" -> {
                    NightmareHelper.evolveSkill(source, player,
                            UniqueSkills.ANTI_SKILL.get(),
                            UltimateSkills.OPTIMIZIED_ANTI_SKILL.get(),
                            "Anti Skill has been optimized."); }
            }
        } else if (options.length == 2) {
            // Only the first named skill is passed as the one to evolve. Body Double, like the
            // secondary names in the other two- and four-name branches, is checked by
            // meetEPRequirement but not passed to evolveSkill.
            if ("Shadow Striker".equals(options[0]) && "Body Double".equals(options[1])) {
                NightmareHelper.evolveSkill(source, player,
                        UniqueSkills.SHADOW_STRIKER.get(),
                        io.github.Memoires.trmysticism.registry.skill.UltimateSkills.TSUKUYOMI.get(),
                        "Shadow Striker has evolved into its better form, Tsukuyomi."
                );
            }
            else if ("Thrower".equals(options[0]) && "Molecular Manipulation".equals(options[1])) {
                // Thrower becomes Melancholy, a unique skill, which the single-name Melancholy
                // branch can later take to Oizys.
                NightmareHelper.evolveSkill(source, player,
                        UniqueSkills.THROWER.get(),
                        io.github.Memoires.trmysticism.registry.skill.UniqueSkills.MELANCHOLY.get(),
                            "Thrower has evolved into their better form, Melancholy."
                );
            }
            else if ("Stagnator".equals(options[0]) && "Multilayer Barrier".equals(options[1])) {
                NightmareHelper.evolveSkill(source, player,
                        io.github.Memoires.trmysticism.registry.skill.UniqueSkills.STAGNATOR.get(),
                        io.github.Memoires.trmysticism.registry.skill.UltimateSkills.BUSHYASTA.get(),
                        "Stagnator has evolved into their better form, Bushyasta."
                );
            }
        } else if (options.length == 3) {
            if ("Martial Master".equals(options[0]) && "Battlewill".equals(options[1]) && "Ogre Sword Guillotine".equals(options[2])) {
                // evolveComplexSkill gets the same three art lists that magicEvolution checked, in
                // the same melee, utility, projectile order.
                NightmareHelper.evolveComplexSkill(source, player,
                        UniqueSkills.MARTIAL_MASTER.get(),
                        io.github.Memoires.trmysticism.registry.skill.UltimateSkills.TAKEMIKAZUCHI.get(),
                        List.of(MeleeArts.OGRE_SWORD_GUILLOTINE.get()),
                        List.of(UtilityArts.BATTLEWILL.get()),
                        List.of(),
                        "Martial Master has evolved into its better form, Takemikazuchi."
                );
            }
            else if ("Commander".equals(options[0]) && "Flame Domination".equals(options[1]) && "Ogre Flame".equals(options[2])) {
                NightmareHelper.evolveComplexSkill(source, player,
                        UniqueSkills.COMMANDER.get(),
                        io.github.Memoires.trmysticism.registry.skill.UltimateSkills.AMATERASU.get(),
                        List.of(),
                        List.of(),
                        List.of(ProjectileArts.OGRE_FLAME.get()),
                        "Commander has evolved into its better form, Amaterasu."
                );
            }
        } else if (options.length == 4) {
            if ("Reaper".equals(options[0]) && "Poison".equals(options[1]) && "Paralysis".equals(options[2]) && "Corrosion".equals(options[3])) {
                // Four-name branches are chained with else-if, so at most one evolveSkill call
                // runs.
                NightmareHelper.evolveSkill(source, player,
                        UniqueSkills.REAPER.get(),
                        io.github.Memoires.trmysticism.registry.skill.UltimateSkills.HADES.get(),
                        "Reaper has evolved into their better form, Hades."
                );
            }
            else if ("Oppressor".equals(options[0]) && "Gravity Domination".equals(options[1]) && "Gravity Field".equals(options[2]) && "Ranged Barrier".equals(options[3])) {
                NightmareHelper.evolveSkill(source, player,
                        UniqueSkills.OPPRESSOR.get(),
                        io.github.Memoires.trmysticism.registry.skill.UltimateSkills.ANTAEUS.get(),
                        "Oppressor has evolved into their better form, Antaeus."
                );
            }
        }
    }
    // Element commands for Nightmare elemental system
    private static LiteralArgumentBuilder<CommandSourceStack> buildElementCommand() {
        // The whole element subtree is gated by requires with argument 2. With nothing after
        // element, it shows the source player's own element, and with a target it shows that
        // player's. set and random each take an optional target and default to the source player
        // when it is omitted.
        return Commands.m_82127_("element")
                .requires(cs -> cs.m_6761_(2))
                .executes(ctx -> showElement(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                            return showElement(ctx.getSource(), target);
                        }))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("element", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions offer each NightmareElemental constant in lower
                                    // case. Locale.ROOT keeps that case mapping independent of the
                                    // server's default locale, so setElement's upper-casing maps a
                                    // suggested word back to its constant name.
                                    for (NightmareElemental e : NightmareElemental.values()) {
                                        builder.suggest(e.name().toLowerCase(Locale.ROOT));
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    return setElement(ctx.getSource(), player, StringArgumentType.getString(ctx, "element"));
                                })
                        )
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("element", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            for (NightmareElemental e : NightmareElemental.values()) {
                                                builder.suggest(e.name().toLowerCase(Locale.ROOT));
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                                            return setElement(ctx.getSource(), target, StringArgumentType.getString(ctx, "element"));
                                        })
                                )))
                .then(Commands.m_82127_("random")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            return randomizeElement(ctx.getSource(), player);
                        })
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
                                    return randomizeElement(ctx.getSource(), target);
                                })));
    }

    /**
     * Reports the element without changing it. It returns 1 in every case, including a missing
     * capability or no element set; those cases differ only in the message. The orElseThrow cannot
     * fire, because isPresent was checked first.
     */
    private static int showElement(CommandSourceStack source, ServerPlayer player) {
        LazyOptional<INightmarePlayerCapability> lazy = player.getCapability(NightmareCapabilities.CAPABILITY);
        if (lazy.isPresent()) {
            INightmarePlayerCapability cap = lazy.orElseThrow(() -> new IllegalStateException("Nightmare capability not present"));
            NightmareElemental element = cap.getElement();
            // A null element means none has been assigned, and the translated none message is sent
            // as an error instead.
            if (element != null) {
                source.m_81354_(Component.m_237110_(
                        "trnightmare.element.assign", Component.m_237115_(element.getDisplayName())
                ).m_130940_(ChatFormatting.AQUA), false);
            } else {
                source.m_81352_(Component.m_237115_("trnightmare.element.none").m_130940_(ChatFormatting.RED));
            }
        } else {
            source.m_81352_(Component.m_237113_("§cNightmare capability not found."));
        }
        return 1;
    }

    /**
     * Parses the name by upper-casing it and calling valueOf. An unknown word throws
     * IllegalArgumentException, which is caught below to send an invalid message and return 0. On
     * success the element is stored, synced and announced to the target player.
     */
    private static int setElement(CommandSourceStack source, ServerPlayer player, String elementName) {
        try {
            NightmareElemental element = NightmareElemental.valueOf(elementName.toUpperCase(Locale.ROOT));
            player.getCapability(NightmareCapabilities.CAPABILITY).ifPresent(cap -> {
                cap.setElement(element);
                // Syncing runs after setElement, so whatever it pushes already includes the new
                // element.
                NightmareCapabilities.sync(player);
                player.m_5661_(Component.m_237110_(
                        "trnightmare.element.assign", Component.m_237115_(element.getDisplayName()).m_130940_(element.getChatFormatting())
                ), false);
            });
            // This confirmation runs outside ifPresent, so it is sent and 1 is returned even when
            // the player has no capability.
            source.m_81354_(Component.m_237113_("Element set to ")
                    .m_7220_(Component.m_237113_(element.name()).m_130940_(ChatFormatting.GOLD))
                    .m_130946_(" for " + player.m_7755_().getString()), false);
            return 1;
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_("§cInvalid element: " + elementName));
            return 0;
        }
    }

    /**
     * Follows the same store, sync and notify sequence as setElement, with the element drawn
     * rather than parsed. There is no failure path, and like setElement the source confirmation is
     * sent regardless of the capability.
     */
    private static int randomizeElement(CommandSourceStack source, ServerPlayer player) {
        // The element is drawn at random, so repeated runs can give the same element again.
        NightmareElemental element = NightmareElemental.getRandomNightmareElement(new Random());
        player.getCapability(NightmareCapabilities.CAPABILITY).ifPresent(cap -> {
            cap.setElement(element);
            NightmareCapabilities.sync(player);
            player.m_5661_(Component.m_237110_(
                    "trnightmare.element.assign", Component.m_237115_(element.getDisplayName()).m_130940_(element.getChatFormatting())
            ), false);
        });
        source.m_81354_(Component.m_237113_("Randomized element to ")
                .m_7220_(Component.m_237113_(element.name()).m_130940_(ChatFormatting.AQUA))
                .m_130946_(" for " + player.m_7755_().getString()), false);
        return 1;
    }

    /**
     * Adds the player's UUID to the owner list for the skill's registry id in the per-level
     * handler. Each of three checks returns 0 with its own message: the skill must be god-class,
     * the player must not already own it, and the list must be below GodOwnerAmount. Example: with
     * GodOwnerAmount 2 and owners [A, B], a third player gets the full message; with [A] only, the
     * player is added.
     */
    private static int godClassAdd(CommandSourceStack stack, ManasSkill skill, Player player) {
        ServerLevel level = stack.m_81372_();
        ResourceLocation skillId = skill.getRegistryName();

        if(!GodClassSkillHandler.isGodClassSkill(skill)) {
            stack.m_81352_(Component.m_237115_("trnightmare.godclass.not"));
            return 0;
        }

        GodClassSkillHandler handler = GodClassSkillHandler.get(level);

        // getOrDefault gives an empty list for a skill with no entry yet, which counts as zero
        // owners. That list is only read, and the insertion itself is left to addSkill.
        List<UUID> owners = handler.getSkillMap().getOrDefault(skillId, new ArrayList<>());
        if (owners.contains(player.m_20148_())) {
            stack.m_81352_(Component.m_237115_("trnightmare.godclass.already_owned"));
            return 0;
        }

        // The limit is read on every call, so a new config value applies to the next add. A value
        // of 0 or less makes every add fail as full.
        int maxOwners = NightmareMechanicConfig.INSTANCE.GodOwnerAmount.get();
        if (owners.size() >= maxOwners) {
            stack.m_81352_(Component.m_237115_("trnightmare.godclass.full"));
            return 0;
        }

        handler.addSkill(skillId, player.m_20148_());
        stack.m_81354_(Component.m_237110_("trnightmare.godclass.added",
                skill.getName(), player.m_7755_()).m_130940_(ChatFormatting.DARK_PURPLE), true);
        return 1;
    }

    /**
     * Applies the same god-class check as godClassAdd, then requires the target's UUID to be in
     * the skill's owner list. Both a missing entry (null) and a list without the UUID send
     * not_owned_by and return 0 before removeSkill runs.
     */
    private static int godClassRemove(CommandSourceStack stack, ManasSkill skill, Player target) {
        ServerLevel level = stack.m_81372_();
        ResourceLocation skillId = skill.getRegistryName();

        if(!GodClassSkillHandler.isGodClassSkill(skill)) {
            stack.m_81352_(Component.m_237115_("trnightmare.godclass.not"));
            return 0;
        }

        GodClassSkillHandler handler = GodClassSkillHandler.get(level);

        List<UUID> owners = handler.getSkillMap().get(skillId);
        if (owners == null || !owners.contains(target.m_20148_())) {
            stack.m_81352_(Component.m_237110_("trnightmare.godclass.not_owned_by", target.m_7755_()));
            return 0;
        }

        handler.removeSkill(skillId, target.m_20148_());
        stack.m_81354_(Component.m_237110_("trnightmare.godclass.removed", skill.getName())
                .m_130940_(ChatFormatting.DARK_PURPLE), true);
        return 1;
    }

    /**
     * Builds a single message: a header followed by one entry per map key, each ending in a
     * newline, naming the owners. Entries appear in the order the handler's map iterates.
     */
    private static int godClassList(CommandSourceStack stack) {
        ServerLevel level = stack.m_81372_();
        GodClassSkillHandler handler = GodClassSkillHandler.get(level);

        MutableComponent component = Component.m_237115_("trnightmare.godclass.list.header")
                .m_130940_(ChatFormatting.LIGHT_PURPLE);

        for (Map.Entry<ResourceLocation, List<UUID>> entry : handler.getSkillMap().entrySet()) {
            // An id that does not resolve in the skill registry gives null and that entry is
            // skipped, so its owners are not shown.
            ManasSkill skill = SkillAPI.getSkillRegistry().getValue(entry.getKey());
            if (skill == null) continue;


            List<String> names = new ArrayList<>();
            for (UUID uuid : entry.getValue()) {
                // Owner names are looked up by UUID in the server's profile cache. A UUID with no
                // cached profile is shown as its string form, so that owner still appears.
                String name = level.m_7654_().m_129927_().m_11002_(uuid)
                        .map(GameProfile::getName)
                        .orElse(uuid.toString());
                names.add(name);
            }

            // Names are joined with a comma and a space, so owners A and B show as A, B inside the
            // translated entry.
            component.m_7220_(Component.m_237110_("trnightmare.godclass.list.entry", skill.getName(), String.join(", ", names)))
                    .m_130946_("\n");
        }

        stack.m_81354_(component,false);
        return 1;
    }

    /**
     * Unlike add and remove, this does not call isGodClassSkill, so any skill can be queried. An
     * id with no entry or an empty owner list reports not_owned, and both that outcome and the
     * owner list return 1.
     */
    private static int godClassCheck(CommandSourceStack stack, ManasSkill skill) {
        ServerLevel level = stack.m_81372_();
        ResourceLocation skillId = skill.getRegistryName();
        List<UUID> owners = GodClassSkillHandler.get(level).getSkillMap().get(skillId);

        if (owners == null || owners.isEmpty()) {
            stack.m_81354_(Component.m_237110_("trnightmare.godclass.not_owned", skill.getName())
                    .m_130940_(ChatFormatting.GRAY), true);
            return 1;
        }

        List<String> names = new ArrayList<>();
        for (UUID uuid : owners) {
            // Uses the same profile-cache lookup with UUID fallback as godClassList, so the names
            // match between the two commands.
            String name = level.m_7654_().m_129927_().m_11002_(uuid)
                    .map(GameProfile::getName)
                    .orElse(uuid.toString());
            names.add(name);
        }

        stack.m_81354_(Component.m_237110_("trnightmare.godclass.owned_by_list", skill.getName(), String.join(", ", names)), false);
        return 1;
    }
}
