/*
 * Decides which Tensura and TR-Nightmare skills a Vampirism minion may copy, mirror, toggle or
 * auto-cast, and moves skill state between entities through SkillAPI. The predicates test the
 * registry id's namespace, path substrings, the Tensura skill type and the class name. Every copy,
 * mirror and auto-cast predicate checks the fixed copy deny-list and then, last, the config-driven
 * strict allowlist. Callers pass such a predicate to copyFilteredSkills. The hunter toggle sync
 * reads the lord's instances, writes the matching minion instances and runs each skill's toggle
 * hooks after the flag changes.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;

import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Shared skill helpers for Vampirism minion compat.
 */
public final class MinionSkillCompatHelper {

    private MinionSkillCompatHelper() {}

    /**
     * Skill instance the entity has and is allowed to interact with, or null.
     */
    @Nullable
    public static ManasSkillInstance getUsableSkillInstance(LivingEntity entity, ManasSkill skill) {
        // A null entity or skill yields null before SkillAPI is reached. Unlike
        // getMagicReadyForMinion, cooldown is not checked here.
        if (entity == null || skill == null) {
            return null;
        }
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        if (opt.isEmpty() || !opt.get().canInteractSkill(entity)) {
            return null;
        }
        return opt.get();
    }

    /** Skill instance that is off cooldown (mode 0) and allowed to cast, or null. */
    @Nullable
    public static ManasSkillInstance getMagicReadyForMinion(LivingEntity entity, ManasSkill skill) {
        if (entity == null || skill == null) {
            return null;
        }
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        // Only mode 0 is asked about cooldown, so a skill that is cooling down in another mode
        // still counts as ready.
        if (opt.isEmpty() || opt.get().onCoolDown(0)) {
            return null;
        }
        // The permission check runs after the cooldown check, so a skill on cooldown returns null
        // whatever its permission.
        if (!opt.get().canInteractSkill(entity)) {
            return null;
        }
        return opt.get();
    }

    /** Tensura / TR-Nightmare skill paths minions may never copy. */
    private static final Set<String> MINION_FORBIDDEN_COPY_PATHS = Set.copyOf(Arrays.asList(
            "possession",
            "body_double",
            "analytical_appraisal",
            "spatial_storage",
            "warp_portal",
            "escape",
            "dimension_cutter",
            "reincarnation",
            "doppelganger",
            "possession_magic",
            "demon_marionette",
            "demon_dominate",
            "dominate",
            "summon_basilisk",
            "summon_daemon",
            "summon_hound_dog",
            "summon_medium_elemental",
            "summon_greater_elemental",
            "summon_otherworlder",
            "teleport",
            "gate",
            "shrink",
            "swipe",
            "space",
            "create_lesser_undead",
            "create_greater_undead",
            "clairvoyance",
            "analyze",
            "search_enemy",
            "healthcare"));

    /** Tensura / TR-Nightmare skill paths minion AI never blindly toggles. */
    private static final Set<String> MINION_FORBIDDEN_BLIND_TOGGLE_PATHS = Set.copyOf(Arrays.asList(
            "gravity_flight",
            "telepathy",
            "thought_communication",
            "farsight",
            "space_transform",
            "charm",
            "ultra_instinct",
            "sage",
            "fighter"));

    /**
     * A missing registry id counts as forbidden. Skills outside the tensura and trnightmare
     * namespaces are never forbidden. Otherwise the path must match a deny-set entry exactly, so
     * "tensura:escape" is forbidden but "othermod:escape" is not.
     */
    public static boolean isMinionForbiddenCopySkill(ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        if (id == null) {
            return true;
        }
        if (!"tensura".equals(id.getNamespace()) && !"trnightmare".equals(id.getNamespace())) {
            return false;
        }
        return MINION_FORBIDDEN_COPY_PATHS.contains(id.getPath());
    }

    /**
     * Skills minion AI never blindly toggles (includes {@link #isMinionForbiddenCopySkill}).
     */
    public static boolean isMinionForbiddenBlindToggleSkill(ManasSkill skill) {
        // The copy deny-list is checked first, so every skill forbidden to copy is also forbidden
        // to blind-toggle.
        if (isMinionForbiddenCopySkill(skill)) {
            return true;
        }
        ResourceLocation id = skill.getRegistryName();
        if (id == null) {
            return true;
        }
        if (!"tensura".equals(id.getNamespace()) && !"trnightmare".equals(id.getNamespace())) {
            return false;
        }
        // The path must match exactly, e.g. "tensura:sage" is true but a path that only contains
        // "sage" is false.
        return MINION_FORBIDDEN_BLIND_TOGGLE_PATHS.contains(id.getPath());
    }

    /** True for a Hunter lord with an ULTIMATE skill toggled on or in an active mode. */
    public static boolean isHunterLordTrainingMinions(Player player) {
        // A player who is not a lord, or who is a lord of another faction, returns false before
        // any skill is scanned.
        FactionPlayerHandler h = FactionPlayerHandler.get(player);
        if (h.getLordLevel() <= 0 || !h.isInFaction(VReference.HUNTER_FACTION)) {
            return false;
        }
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            // Only Tensura Skill subclasses of type ULTIMATE are looked at; every other learned
            // skill is skipped.
            if (!(inst.getSkill() instanceof Skill sk) || sk.getType() != Skill.SkillType.ULTIMATE) {
                continue;
            }
            // A skill with at most one mode is judged by its toggle flag. A multi-mode skill
            // counts only when its active mode index is above 0, so mode 0 is treated as inactive.
            int modes = inst.getModes();
            if (modes <= 1) {
                if (inst.isToggled()) {
                    return true;
                }
            } else if (SkillInstanceCompat.getActiveMode(null, inst) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors the Hunter lord's toggle states onto the minion's toggleable hunter-line skills.
     */
    public static void syncHunterMinionTogglesFromLord(Player lord, LivingEntity minion) {
        Skills ms = SkillAPI.getSkillsFrom(minion);
        Skills ls = SkillAPI.getSkillsFrom(lord);
        // The loop runs over a snapshot of the learned skills, so it is unaffected if the toggle
        // hooks below change the minion's skill collection.
        for (ManasSkillInstance mInst : new ArrayList<>(ms.getLearnedSkills())) {
            ManasSkill sk = mInst.getSkill();
            // Only hunter-line skills (magic or battlewill) are mirrored. isHunterKillStealable
            // also applies the global block and the strict allowlist.
            if (!isHunterKillStealable(sk) || isMinionForbiddenCopySkill(sk)) {
                continue;
            }
            if (!sk.canBeToggled(mInst, minion)) {
                continue;
            }
            // A skill the lord has not learned leaves the minion's instance unchanged.
            ls.getSkill(mInst.getSkill()).ifPresent(lInst -> {
                boolean wantOn = lInst.isToggled();
                // If the states already match, nothing is set and no hook fires, so hooks run only
                // on a real change.
                if (mInst.isToggled() == wantOn) {
                    return;
                }
                // Turning a skill on needs the minion's interaction permission. Turning it off is
                // always carried out.
                if (wantOn && !mInst.canInteractSkill(minion)) {
                    return;
                }
                // The flag is set before the hook is called, so the hook sees the new state.
                mInst.setToggled(wantOn);
                if (wantOn) {
                    mInst.getSkill().onToggleOn(mInst, minion);
                } else {
                    mInst.getSkill().onToggleOff(mInst, minion);
                }
            });
        }
    }

    /**
     * Vampire minions: Tensura / TR-Nightmare skills outside the magic, battlewill, unique and ultimate lines.
     */
    public static boolean isVampireKillStealable(ManasSkill skill) {
        // Checks run in this order: registry id present, not globally blocked, not on the copy
        // deny-list, no magic/battlewill/ultimate/unique substring in the path, namespace tensura
        // or trnightmare, then the allowlist. For example, "tensura:fire_magic" is rejected here
        // by the substring test but can pass isHunterKillStealable.
        ResourceLocation id = skill.getRegistryName();
        if (id == null) {
            return false;
        }
        if (isGloballyBlocked(id, skill)) {
            return false;
        }
        if (isMinionForbiddenCopySkill(skill)) {
            return false;
        }
        String p = id.getPath();
        // Only the path is tested here; the class-name hint that isHunterKillStealable uses is not
        // consulted.
        if (p.contains("magic") || p.contains("battlewill") || p.contains("ultimate") || p.contains("unique")) {
            return false;
        }
        String ns = id.getNamespace();
        if (!"tensura".equals(ns) && !"trnightmare".equals(ns)) {
            return false;
        }
        return passesStrictMinionAllowlist(skill);
    }

    /**
     * Hunter minions: Tensura / TR-Nightmare magic or battlewill skills (path or class name hint).
     */
    public static boolean isHunterKillStealable(ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        if (id == null) {
            return false;
        }
        if (isGloballyBlocked(id, skill)) {
            return false;
        }
        if (isMinionForbiddenCopySkill(skill)) {
            return false;
        }
        String p = id.getPath();
        String ns = id.getNamespace();
        if (!"tensura".equals(ns) && !"trnightmare".equals(ns)) {
            return false;
        }
        // getName returns the fully qualified name, so "battlewill" anywhere in the package path
        // also qualifies a skill whose registry path lacks the word.
        boolean hunterLine = p.contains("magic")
                || p.contains("battlewill")
                || skill.getClass().getName().contains("battlewill");
        if (!hunterLine) {
            return false;
        }
        return passesStrictMinionAllowlist(skill);
    }

    /** INTRINSIC / EXTRA / COMMON / RESISTANCE skill types for Lord Instruct templates. */
    public static boolean isLordInstructVampireTypes(ManasSkill skill) {
        // Skills that are not Tensura Skill subclasses are rejected. Unlike the other predicates,
        // the namespace is not checked here.
        if (!(skill instanceof Skill s)) {
            return false;
        }
        Skill.SkillType t = s.getType();
        if (t != Skill.SkillType.INTRINSIC && t != Skill.SkillType.EXTRA && t != Skill.SkillType.COMMON
                && t != Skill.SkillType.RESISTANCE) {
            return false;
        }
        if (isMinionForbiddenCopySkill(skill)) {
            return false;
        }
        return passesStrictMinionAllowlist(skill);
    }

    /**
     * Lord Instruct mirror: any Tensura / TR-Nightmare skill that is not UNIQUE / ULTIMATE (by type, path or class)
     * and not on the minion forbidden-copy list.
     */
    public static boolean isLordInstructVampireFullMirror(ManasSkill skill) {
        // There is no magic/battlewill path split, so this accepts both kill-steal lines plus any
        // other non-blocked Tensura or TR-Nightmare skill that passes the deny-list and the
        // allowlist.
        ResourceLocation id = skill.getRegistryName();
        if (id == null) {
            return false;
        }
        String ns = id.getNamespace();
        if (!"tensura".equals(ns) && !"trnightmare".equals(ns)) {
            return false;
        }
        if (isGloballyBlocked(id, skill)) {
            return false;
        }
        if (isMinionForbiddenCopySkill(skill)) {
            return false;
        }
        return passesStrictMinionAllowlist(skill);
    }

    /**
     * Server-side minion auto-cast: allowlist when enabled (same check as copy),
     * plus minion copy deny-list (e.g. Escape).
     */
    public static boolean permitsMinionServerAutocast(ManasSkill skill) {
        // A null skill is refused before the deny-list lookup.
        if (skill == null) {
            return false;
        }
        if (isMinionForbiddenCopySkill(skill)) {
            return false;
        }
        return passesStrictMinionAllowlist(skill);
    }

    /** When strict mode is on: only {@code MinionSkillAllowlist} (+ optional RESISTANCE). */
    private static boolean passesStrictMinionAllowlist(ManasSkill skill) {
        // With strict mode off, every skill passes here and callers rely only on their own
        // filters.
        if (!NightmareMechanicConfig.INSTANCE.StrictMinionSkillAllowlist.get()) {
            return true;
        }
        ResourceLocation id = skill.getRegistryName();
        if (id == null) {
            return false;
        }
        // RESISTANCE skills bypass the list only when the extra config flag is on and the skill is
        // a Tensura Skill of that type.
        if (NightmareMechanicConfig.INSTANCE.StrictMinionAllowlistIncludesResistances.get()
                && skill instanceof Skill s
                && s.getType() == Skill.SkillType.RESISTANCE) {
            return true;
        }
        List<? extends String> list = NightmareMechanicConfig.INSTANCE.MinionSkillAllowlist.get();
        // In strict mode, a missing or empty list blocks every skill except the optional
        // resistances.
        if (list == null || list.isEmpty()) {
            return false;
        }
        // The full "namespace:path" string is compared, so list entries must be full ids; a bare
        // path never matches.
        return list.contains(id.toString());
    }

    /**
     * Any one of three signals blocks a skill: Tensura type UNIQUE or ULTIMATE, lowercase
     * "ultimate" or "unique" in the id path, or "Ultimate" or "Unique" in the fully qualified
     * class name.
     */
    private static boolean isGloballyBlocked(ResourceLocation id, ManasSkill skill) {
        if (skill instanceof Skill s) {
            Skill.SkillType t = s.getType();
            if (t == Skill.SkillType.UNIQUE || t == Skill.SkillType.ULTIMATE) {
                return true;
            }
        }
        String p = id.getPath();
        if (p.contains("ultimate") || p.contains("unique")) {
            return true;
        }
        String c = skill.getClass().getName();
        return c.contains("Ultimate") || c.contains("Unique");
    }

    /**
     * Iterates a snapshot of the source's learned skills and has the target learn a copy() of each
     * instance the filter accepts.
     */
    public static void copyFilteredSkills(LivingEntity from, LivingEntity to, Predicate<ManasSkill> filter) {
        Skills src = SkillAPI.getSkillsFrom(from);
        Skills dst = SkillAPI.getSkillsFrom(to);
        for (ManasSkillInstance inst : new ArrayList<>(src.getLearnedSkills())) {
            if (!filter.test(inst.getSkill())) {
                continue;
            }
            // A RuntimeException from copying or learning skips only that skill; the loop
            // continues with the rest.
            try {
                ManasSkillInstance copy = inst.copy();
                dst.learnSkill(copy);
            } catch (RuntimeException ignored) {
                // skills that cannot be copied or learned are skipped
            }
        }
        // EP is recalculated once for the target after the loop, even when no skill was copied.
        TensuraEPCapability.updateEP(to);
    }

    /**
     * Adds the same points to every learned skill with no filter, iterating the live collection.
     */
    public static void addMasteryToAllSkills(LivingEntity entity, double points) {
        Skills s = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance inst : s.getLearnedSkills()) {
            inst.addMasteryPoint(entity, points);
        }
    }

    /**
     * No deny-list or allowlist is applied here, and an exception from canBeToggled propagates to
     * the caller, unlike in toggleableSkillsForMinionAi.
     */
    public static List<ManasSkillInstance> toggleableSkills(LivingEntity mob) {
        List<ManasSkillInstance> out = new ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(mob).getLearnedSkills()) {
            if (inst.getSkill().canBeToggled(inst, mob)) {
                out.add(inst);
            }
        }
        return out;
    }

    /**
     * Toggleable skills for minion AI, without blind-toggle forbidden or non-allowlisted entries.
     */
    public static List<ManasSkillInstance> toggleableSkillsForMinionAi(LivingEntity mob) {
        // The order is: blind-toggle deny-list (which includes the copy deny-list), then the
        // allowlist, then canBeToggled inside a try.
        List<ManasSkillInstance> out = new ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(mob).getLearnedSkills()) {
            ManasSkill sk = inst.getSkill();
            if (isMinionForbiddenBlindToggleSkill(sk)) {
                continue;
            }
            if (!passesStrictMinionAllowlist(sk)) {
                continue;
            }
            try {
                if (sk.canBeToggled(inst, mob)) {
                    out.add(inst);
                }
            } catch (RuntimeException ignored) {
                // skills whose toggle check throws are skipped
            }
        }
        return out;
    }
}
