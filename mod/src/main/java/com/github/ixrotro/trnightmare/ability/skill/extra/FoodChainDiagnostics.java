/*
 * Builds a chat report showing whether a Food Chain skill transfer between the executing player
 * and a target living entity would pass each of its gates. sendReport checks the executor and
 * target, prints the gamerule and config flags, checks the player's Beelzebuth skill instance, its
 * mode 7 cooldown and energy, range and subordinate status, then counts the skills listable in
 * each direction. When a skill id is given, hintOptionalSkill hands off to analyseSingle, which
 * resolves and type-checks that id and then runs analyseDirection twice, teach first and learn
 * second. Each check becomes a green [+] or red [-] line through dot, and the small helpers at the
 * end only style chat components. The SKILL_PLUNDER event is actually invoked during a focused
 * check, so its listeners run while the report is built.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.menu.logic.FoodChainServerLogic;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Mirrors the gates in {@link com.github.ixrotro.trnightmare.menu.logic.FoodChainServerLogic}
 * around {@code executeTransfer}: SKILL_PLUNDER, type toggles, donor/learner slots,
 * Beelzebuth SkillAPI instance, cooldown and magicule preview.
 */
public final class FoodChainDiagnostics {

    /**
     * Private constructor; every member is static, so no instances are made.
     */
    private FoodChainDiagnostics() {
    }

    /**
     * Prints a focused report; the optional skill filter enables per-skill analysis for both teach/learn directions.
     */
    public static int sendReport(CommandSourceStack source,
                                 Entity targetEntity,
                                 @Nullable ResourceLocation skillFilter) {
        net.minecraft.server.level.ServerPlayer owner;
        // getPlayerOrException throws when the source is not a player, for example the console or
        // a command block. Catching it turns that case into a failure message and a return of 0.
        try {
            owner = source.getPlayerOrException();
        } catch (Throwable t) {
            source.sendFailure(Component.literal(
                    "Run as player or /execute as <player>: trnightmare checkfoodchain expects CommandSource.player."));
            return 0;
        }
        // The pattern binding gives the LivingEntity view, which the rest of the report uses for
        // distance, subordinate and skill lookups.
        if (!(targetEntity instanceof LivingEntity sub)) {
            source.sendFailure(Component.literal("Target must be LivingEntity."));
            return 0;
        }
        // A non-null ServerLevel is needed later for hasPermanentOwnershipChain, so the report
        // stops here without one.
        ServerLevel srv = owner.level() instanceof ServerLevel sl ? sl : null;
        if (srv == null) {
            source.sendFailure(Component.literal("No ServerLevel."));
            return 0;
        }

        NightmareUltSkillConfig.Beelzebuth cfg = FoodChainHelper.beeCfg();
        source.sendSuccess(() -> gold("===== Food Chain check (parity with ")
                .append(Component.literal(FoodChainServerLogic.class.getSimpleName()).withStyle(ChatFormatting.YELLOW))
                .append(gold(".")).append(Component.literal("executeTransfer").withStyle(ChatFormatting.YELLOW))
                .append(gold(") =====")), false);

        grayLine(source, "executor=" + owner.getScoreboardName() + " target="
                + sub.getType().getDescription().getString() + " uuid=" + sub.getStringUUID());
        dot(source, owner.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS),
                "NIGHTMARE_ULTS gamerule");
        dot(source, cfg.foodChainEnabled, "cfg.foodChainEnabled");

        Skill beelUlt = (Skill) UltimateSkills.BEELZEBUTH.get();
        Optional<ManasSkillInstance> handWrap = SkillAPI.getSkillsFrom(owner).getSkill(beelUlt);
        // Presence alone is not enough: the stored instance must hold the exact registry object,
        // compared by identity.
        boolean holdBeelzie = handWrap.isPresent() && handWrap.get().getSkill() == beelUlt;
        dot(source, holdBeelzie, "You register Nightmare Beelzebuth handler Skill instance");
        // Without the handler, every later gate is skipped, but the focused skill analysis still
        // runs with a null handler. The method returns 1 because a report was delivered.
        if (!holdBeelzie) {
            amber(source, "Packet rejects SILENTLY: no SkillAPI entry for nightmare Beel ultimate "
                    + "(distinct from SkillArg registry strings).");
            hintOptionalSkill(source, owner, sub, cfg, handWrap.orElse(null),
                    beelUlt, skillFilter);
            return 1;
        }
        ManasSkillInstance handler = handWrap.orElseThrow();
        typeMatrix(source, cfg, owner);
        // Slot 7 is the index used throughout for the cooldown, energy and cost checks of this
        // ultimate.
        dot(source, !handler.onCoolDown(7), "Mode 7 cooldown clear (SILENT rejection if ticking)");
        boolean outOfEnergy = EnergyHelper.isOutOfEnergy(owner, handler, 7);
        dot(source, !outOfEnergy, "EnergyHelper.isOutOfEnergy false for mode 7 (Tensura magicules; other MP HUDs unrelated)");
        // Same registry object as beelUlt; the value is only printed, nothing is drained here.
        double burn = UltimateSkills.BEELZEBUTH.get().getMagiculeCost(owner, handler, 7);
        grayLine(source, "(Success path drains roughly " + burn + " magicules after every other gate)");

        amber(source, "Teach allowed=" + cfg.foodChainAllowTeach + "; pull=" + cfg.foodChainAllowLearnFromSubordinate
                + "; temp=" + cfg.foodChainAllowTemporarySubordinates);
        // Squared distances avoid a square root. With range 8, cap is 64: a target 7.5 blocks away
        // gives 56.25 and passes, while one 8.1 blocks away gives 65.61 and fails.
        double sq = owner.distanceToSqr(sub);
        double cap = Mth.square(cfg.foodChainRange);
        dot(source, sq <= cap, "Squared distance ok? " + String.format("%.3f / %.3f", sq, cap));

        boolean allied = SubordinateHelper.isSubordinate(owner, sub);
        dot(source, allied, "SubordinateHelper.isSubordinate(owner, target)");
        // When temporary subordinates are allowed, short-circuiting skips the ownership-chain
        // lookup entirely and permTrail is true.
        boolean permTrail = cfg.foodChainAllowTemporarySubordinates
                || FoodChainHelper.hasPermanentOwnershipChain(srv, owner.getUUID(), sub);
        // The line shows a pass only when the target is also a subordinate, so a non-subordinate
        // shows red even if permTrail is true.
        dot(source, allied && permTrail,
                cfg.foodChainAllowTemporarySubordinates ? "Temporary summons allowed"
                        : "Permanent-owner chain reachable (summon shortcut fails when false)");
        // The hint only prints when the target is a subordinate but fails solely on the
        // permanent-ownership requirement.
        if (allied && !cfg.foodChainAllowTemporarySubordinates && !permTrail) {
            amber(source, "If this is tame Direwolf summoned without permanent-owner storage, "
                    + "loosen foodChainAllowTemporarySubordinates.");
        }

        // Each base flag joins every shared gate with its own direction toggle. Skills are listed
        // only when it is true; otherwise an empty list makes the printed count 0.
        boolean teachMenuBase = allied && cfg.foodChainAllowTeach && cfg.foodChainEnabled && sq <= cap && permTrail;
        boolean learnMenuBase = allied && cfg.foodChainAllowLearnFromSubordinate && cfg.foodChainEnabled
                && sq <= cap && permTrail;

        // listSkillsForFoodChain takes (owner, donor, learner, cfg). Teach passes the player as
        // donor and the target as learner, and pull swaps the two.
        List<ResourceLocation> teachSkills = teachMenuBase
                ? FoodChainHelper.listSkillsForFoodChain(owner, owner, sub, cfg)
                : List.of();
        List<ResourceLocation> pullSkills = learnMenuBase
                ? FoodChainHelper.listSkillsForFoodChain(owner, sub, owner, cfg)
                : List.of();

        lineDirection(source, ChatFormatting.GREEN, "TEACH (you donor)", teachSkills.size());
        grayLine(source, sample(teachSkills));
        lineDirection(source, ChatFormatting.AQUA, "LEARN (sub donor)", pullSkills.size());
        grayLine(source, sample(pullSkills));

        // The focused analysis runs after the summary, this time with the live handler so its
        // cooldown and energy lines are filled in.
        hintOptionalSkill(source, owner, sub, cfg, handler, beelUlt, skillFilter);
        return 1;
    }

    /**
     * With a filter, runs the focused analysis; without one, prints only a usage hint.
     */
    private static void hintOptionalSkill(CommandSourceStack source,
                                          net.minecraft.server.level.ServerPlayer owner,
                                          LivingEntity sub,
                                          NightmareUltSkillConfig.Beelzebuth cfg,
                                          @Nullable ManasSkillInstance handler,
                                          Skill beelUlt,
                                          @Nullable ResourceLocation skillFilter) {
        if (skillFilter != null) {
            analyseSingle(source, owner, sub, cfg, handler, beelUlt, skillFilter);
            return;
        }
        amber(source, "/trnightmare checkfoodchain <target> tensura:drain — drills one SkillAPI id plus packet gates.");
    }

    private static void analyseSingle(CommandSourceStack src,
                                      net.minecraft.server.level.ServerPlayer owner,
                                      LivingEntity sub,
                                      NightmareUltSkillConfig.Beelzebuth cfg,
                                      @Nullable ManasSkillInstance handler,
                                      Skill nightmareBeelUlt,
                                      ResourceLocation sid) {
        // A null handler is only announced here. It is passed on, and analyseDirection then skips
        // its cooldown and energy checks and cannot reach the green result.
        if (handler == null) {
            amber(src, "(No Beelzebuth handler ⇒ cooldown/resource lines marked N/A; donor checks still informative.)");
        }
        src.sendSuccess(() -> gold("Focused skill ").append(yellow(String.valueOf(sid)))
                .append(gold(" — both directions")), false);
        // An unknown id resolves to null, which ends the focused analysis after the failure line.
        ManasSkill reg = SkillAPI.getSkillRegistry().get(sid);
        if (reg == null) {
            src.sendFailure(Component.literal("Not in SkillAPI registry: ").append(Component.literal(String.valueOf(sid))));
            return;
        }
        // The id must resolve to an object that is both a Skill and a TensuraSkill; the Skill
        // binding sk is used for every later type check.
        if (!(reg instanceof Skill sk) || !(reg instanceof TensuraSkill)) {
            src.sendFailure(Component.literal(sid + " resolves but is NOT both io.github…Skill + TensuraSkill "
                    + "(blocked same as executeTransfer early return)"));
            return;
        }
        // Identity comparison: the Beelzebuth ultimate itself is refused as a transfer subject.
        if (reg == nightmareBeelUlt) {
            src.sendFailure(Component.literal("Cannot cycle Beelzebuth ultimate through chain."));
            return;
        }

        // The type check on the unmodified skill is printed once, before the two per-direction
        // passes.
        dot(src, FoodChainHelper.allowsFoodChainSkillType(owner, sk.getType(), cfg), "Skill.Type "
                + String.valueOf(sk.getType()));
        analyseDirection(src, owner, sub, cfg, handler, nightmareBeelUlt, sid, sk, true, "(TEACH)");
        analyseDirection(src, owner, sub, cfg, handler, nightmareBeelUlt, sid, sk, false, "(LEARN)");
    }

    private static void analyseDirection(CommandSourceStack src,
                                         net.minecraft.server.level.ServerPlayer nightmareOwner,
                                         LivingEntity subMob,
                                         NightmareUltSkillConfig.Beelzebuth cfg,
                                         @Nullable ManasSkillInstance handlerNightmare,
                                         Skill nightmareUltKey,
                                         ResourceLocation sidFocus,
                                         Skill typed,
                                         boolean teachDirection,
                                         String humanLabel) {
        src.sendSuccess(() -> Component.literal(humanLabel).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // Teach makes the player the donor and the target the learner; learn reverses them. Every
        // later check reads these two variables.
        LivingEntity donor = teachDirection ? nightmareOwner : subMob;
        LivingEntity learner = teachDirection ? subMob : nightmareOwner;
        boolean dirToggle = teachDirection
                ? cfg.foodChainAllowTeach
                : cfg.foodChainAllowLearnFromSubordinate;
        dot(src, dirToggle, dirToggle ? "Direction enabled in cfg" : "Disabled for this handshake");
        boolean still = FoodChainHelper.foodChainStillValid(nightmareOwner, subMob.getUUID(), teachDirection, cfg);
        dot(src, still, "foodChainStillValid");

        // The lookup uses the registry object, so both directions look for the same skill on
        // whichever entity is the donor.
        Optional<ManasSkillInstance> donorCopy = SkillAPI.getSkillsFrom(donor).getSkill(typed);
        boolean donorNonTemp = donorCopy.map(si -> !si.isTemporarySkill()).orElse(false);
        boolean donorPermanent = donorCopy.map(FoodChainHelper::isPermanentTransferableRemoval).orElse(false);
        // Mastery only matters when teaching. In the learn direction donorMasteryOk is always
        // true, so a donor copy with mastery -1 passes there but fails in the teach direction.
        boolean donorMasteryOk = !teachDirection || donorCopy.map(si -> si.getMastery() >= 0.0).orElse(false);
        // With no donor copy, each map(...).orElse(false) yields false, so donorFine is false.
        boolean donorFine = donorCopy.isPresent() && donorNonTemp && donorPermanent && donorMasteryOk;
        dot(src, donorFine,
                teachDirection
                        ? "Donor mastered (>=0) + RemoveTime=-1 + non-temporary"
                        : "Donor has copy + RemoveTime=-1 + non-temporary (mastery may be <0)");
        // These amber lines show which of the donor sub-checks caused a red donorFine line.
        if (donorCopy.isPresent()) {
            ManasSkillInstance mc = donorCopy.get();
            if (mc.isTemporarySkill()) {
                amber(src, "(Donor flagged temporary)");
            }
            if (mc.getRemoveTime() != -1) {
                amber(src, "(Donor remove timer is not -1 — Food Chain only moves permanent -1 skills)");
            }
            if (teachDirection && mc.getMastery() < 0.0) {
                amber(src, "(Donor still acquiring — cannot teach until mastered)");
            }
        }

        // The learner must not already hold the same registry object.
        boolean learnerVacant = SkillAPI.getSkillsFrom(learner).getSkill(typed).isEmpty();
        dot(src, learnerVacant, "Learner vacuum for registry object");
        // Unlike sendReport, this lists the menu unconditionally, so a skill can be reported as
        // listed even when a base gate failed earlier.
        List<ResourceLocation> menu = FoodChainHelper.listSkillsForFoodChain(
                nightmareOwner,
                donor,
                learner,
                cfg);
        boolean listed = menu.contains(sidFocus);
        dot(src, listed, "Appears filtered menu snapshot");

        // The plunder event is only invoked when the donor, learner, validity and toggle gates all
        // pass.
        boolean plUnderOk = donorFine && learnerVacant && still && dirToggle;
        // The Changeable box lets listeners replace the skill being moved; its contents are read
        // back after the event.
        Changeable<ManasSkill> chBox = Changeable.of(typed);
        // When earlier gates failed, plunderYes is true without invoking the event. Otherwise only
        // a result whose isFalse() is true counts as a veto.
        boolean plunderYes = !plUnderOk
                || !TensuraSkillEvents.SKILL_PLUNDER.invoker()
                        .plunder(donor, learner, false, chBox).isFalse();
        // The condition is true whenever the event was skipped, so the skipped case shows green
        // with its own label.
        dot(src, !plUnderOk || plunderYes,
                !plUnderOk ? "SKILL_PLUNDER check skipped earlier gates failed"
                        : plunderYes ? "SKILL_PLUNDER allows handoff"
                        : "SKILL_PLUNDER Vetoes listeners (shows plunder_blocked)");

        // finSel keeps the original skill unless a listener put a Skill into the box; a non-Skill
        // replacement is ignored.
        Skill finSel = typed;
        ManasSkill chGet = chBox.get();
        if (chGet instanceof Skill after) {
            finSel = after;
        }
        // The type is checked again because a listener swap may have changed the skill's type.
        dot(src, FoodChainHelper.allowsFoodChainSkillType(nightmareOwner, finSel.getType(), cfg),
                "After event type " + String.valueOf(finSel.getType()));

        // Both default to false, so a missing handler alone keeps scriptGreen false.
        boolean cooldownClear = false;
        boolean magiculeOkNow = false;
        if (handlerNightmare == null) {
            amber(src, "(No Beelzebuth SkillAPI instance ⇒ transfer cannot PAY cost / track cooldown)");
        } else {
            cooldownClear = !handlerNightmare.onCoolDown(7);
            magiculeOkNow = !EnergyHelper.isOutOfEnergy(nightmareOwner, handlerNightmare, 7);
            dot(src, cooldownClear, "Cooldown clear for ultimate mode slot #7 ");
            dot(src, magiculeOkNow, "EnergyHelper.canPayOpening transfer cost right now ");
        }

        // scriptGreen is the conjunction of every gate. plUnderOk && plunderYes requires that the
        // event actually ran and allowed the transfer, not merely that it was skipped.
        boolean scriptGreen = handlerNightmare != null && dirToggle && still && donorFine && listed
                && learnerVacant && plUnderOk && plunderYes && cooldownClear && magiculeOkNow
                && FoodChainHelper.allowsFoodChainSkillType(nightmareOwner, finSel.getType(), cfg);
        if (scriptGreen) {
            amber(src, "SCRIPT parity OK — transfer no longer prepaid-drains Beel magicules; SkillHelper.learnSkill / UNLOCK_SKILL can still veto learner side.");
        }
        // This hint covers the case where the core donor gates passed but a later check, such as
        // listing, plunder, cooldown or energy, did not.
        if (!scriptGreen && dirToggle && still && donorFine) {
            amber(src, "(If menu empty/red toast: SKILL_PLUNDER, duplicate skill, skill slot limits, or UNLOCK_SKILL listeners.)");
        }

        UNUSED(nightmareUltKey);
    }

    private static void UNUSED(Object o) {
        // No-op; only marks the argument as referenced.
    }

    /**
     * The first four flags come straight from the config. UNIQUE and ULTIMATE go through
     * allowsFoodChainSkillType with the player, because their result can depend on the player, as
     * the following note says.
     */
    private static void typeMatrix(CommandSourceStack src, NightmareUltSkillConfig.Beelzebuth cfg,
                                   net.minecraft.server.level.ServerPlayer sp) {
        MutableComponent ln = gray("Gate matrix ")
                .append(tag("COMMON", cfg.foodChainCommon))
                .append(gray("|"))
                .append(tag("EXTRA", cfg.foodChainExtra))
                .append(gray("|"))
                .append(tag("INTR", cfg.foodChainIntrinsic))
                .append(gray("|"))
                .append(tag("RES", cfg.foodChainResistance))
                .append(gray("|"))
                .append(tag("UNIQ*",
                        FoodChainHelper.allowsFoodChainSkillType(sp, Skill.SkillType.UNIQUE, cfg)))
                .append(gray("|"))
                .append(tag("ULT*",
                        FoodChainHelper.allowsFoodChainSkillType(sp, Skill.SkillType.ULTIMATE, cfg)));
        src.sendSuccess(() -> ln, false);
        grayLine(src, "*UNIQ / ULT obey Raphael Wisdom bonus toggles.");
    }

    /**
     * The trailing space inside each value keeps adjacent tags apart before the "|" separators.
     */
    private static MutableComponent tag(String lbl, boolean v) {
        return Component.literal(lbl + "=" + (v ? "Y " : "N "))
                .withStyle(v ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    private static MutableComponent gold(CharSequence s) {
        return Component.literal(s.toString()).withStyle(ChatFormatting.GOLD);
    }

    private static MutableComponent yellow(CharSequence s) {
        return Component.literal(s.toString()).withStyle(ChatFormatting.YELLOW);
    }

    private static MutableComponent gray(CharSequence s) {
        return Component.literal(s.toString()).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Uses the same GOLD style as gold, but takes a String for the amber helper.
     */
    private static MutableComponent amberComp(String s) {
        return Component.literal(s).withStyle(ChatFormatting.GOLD);
    }

    private static void lineDirection(CommandSourceStack src, ChatFormatting col, String label, int count) {
        src.sendSuccess(() -> Component.literal(label).withStyle(col)
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("" + count).withStyle(ChatFormatting.WHITE)), false);
    }

    /**
     * Shows at most six ids. With 8 ids it prints the first six and closes with ", …]"; with
     * exactly 6 it prints all of them and a plain "]".
     */
    private static String sample(List<ResourceLocation> ids) {
        if (ids.isEmpty()) {
            return "   (sample none)";
        }
        StringBuilder sb = new StringBuilder(" sample [");
        for (int i = 0; i < Math.min(6, ids.size()); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(ids.get(i));
        }
        sb.append(ids.size() > 6 ? ", …]" : "]");
        return sb.toString();
    }

    /**
     * Despite the name, the text is styled DARK_GRAY.
     */
    private static void grayLine(CommandSourceStack src, CharSequence text) {
        src.sendSuccess(() -> Component.literal(text.toString()).withStyle(ChatFormatting.DARK_GRAY), false);
    }

    /**
     * The component is built once outside the supplier. As with every line here, false in
     * sendSuccess keeps the message from being broadcast to other operators.
     */
    private static void dot(CommandSourceStack src, boolean pass, CharSequence detail) {
        MutableComponent ln = Component.empty();
        ln.append(Component.literal(pass ? "[+]" : "[-]").withStyle(pass ? ChatFormatting.GREEN : ChatFormatting.RED));
        ln.append(Component.literal(" ").append(Component.literal(detail.toString()).withStyle(ChatFormatting.GRAY)));
        src.sendSuccess(() -> ln, false);
    }

    /**
     * The text is converted to a String eagerly, so the supplier does not depend on the
     * CharSequence changing later.
     */
    private static void amber(CommandSourceStack src, CharSequence text) {
        src.sendSuccess(() -> amberComp(text.toString()), false);
    }

}
