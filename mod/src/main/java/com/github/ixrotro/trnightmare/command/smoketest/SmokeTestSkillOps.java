package com.github.ixrotro.trnightmare.command.smoketest;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Low-level, per-skill building blocks for the dev smoke test.
 *
 * <ul>
 * <li><b>toggle</b> / <b>scroll</b> fire the Manas toggle / scroll events, honor cancellation/denial, and
 *     apply the state change + {@code checkAndMarkDirty} on the skill storage.</li>
 * <li>{@code slot} binds a skill into an ability slot so it can be driven by the regular server tick,
 *     while {@code detachHeld} / {@code dropHeld} remove its held views from the storage again.</li>
 * </ul>
 */
public final class SmokeTestSkillOps {

    /** The ability slot the smoke test binds skills into. */
    public static final int KEY = 0;

    private SmokeTestSkillOps() {}

    /** Report/sublabel category. Fully defensive — any odd skill still resolves to its class name. */
    public static String category(ManasSkill skill) {
        // Any Throwable from a skill's type lookup is swallowed, so a report label is always
        // produced.
        try {
            if (skill instanceof Skill s) return s.getType().name().toLowerCase(Locale.ROOT);
            if (skill instanceof Magic m) return "magic/" + m.getType().name().toLowerCase(Locale.ROOT);
            if (skill instanceof Battlewill) return "battlewill";
        } catch (Throwable ignored) {
            // Fall back to the class name below.
        }
        // This is the result for unknown skill kinds and for any skill whose type query threw.
        return skill.getClass().getSimpleName();
    }

    // -- toggle ----------------------------------------------------------------

    /**
     * Toggle {@code instance} via the toggle event + state-change + {@code checkAndMarkDirty} sequence.
     * Returns whether the toggle was accepted (false = denied by canInteractSkill / canBeToggled, or
     * cancelled by a Manas toggle handler).
     */
    public static boolean toggle(LivingEntity owner, SkillStorage storage, ManasSkillInstance instance) {
        // A toggle handler may swap the instance inside the Changeable, so everything below acts
        // on changeable.get() and not on the original argument.
        Changeable<ManasSkillInstance> changeable = Changeable.of(instance);
        if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(changeable, owner).isFalse()) return false;
        ManasSkillInstance target = changeable.get();
        // These checks run after the event, so handlers see the request even when it is then
        // denied. A handler that empties the Changeable also counts as a denial.
        if (target == null || !target.canInteractSkill(owner) || !target.canBeToggled(owner)) return false;
        // The flag is set before the onToggleOff/onToggleOn callback, so the callback already sees
        // the new state.
        if (target.isToggled()) {
            target.setToggled(false);
            target.onToggleOff(owner);
        } else {
            target.setToggled(true);
            target.onToggleOn(owner);
        }
        // Storage is marked dirty only on the accepted path. Denied toggles leave it untouched.
        storage.checkAndMarkDirty(target);
        return true;
    }

    // -- scroll ----------------------------------------------------------------

    /**
     * Fire one {@code onScroll} in {@code mode} with {@code delta}, after the scroll event.
     * Returns whether it was accepted.
     */
    public static boolean scroll(LivingEntity owner, SkillStorage storage, ManasSkillInstance instance,
                                 int mode, double delta) {
        Changeable<ManasSkillInstance> changeable = Changeable.of(instance);
        Changeable<Integer> modeChange = Changeable.of(mode);
        Changeable<Double> deltaChange = Changeable.of(delta);
        // Handlers may rewrite the instance, the mode and the delta, so the code below reads all
        // three back from their Changeables.
        if (SkillEvents.SKILL_SCROLL.invoker().scroll(changeable, owner, modeChange, deltaChange).isFalse()) return false;
        ManasSkillInstance target = changeable.get();
        // An emptied mode is a denial. canScroll is asked about the possibly rewritten mode, not
        // the requested one.
        if (target == null || modeChange.isEmpty() || !target.canScroll(owner, modeChange.get())
                || !target.canInteractSkill(owner)) return false;
        target.onScroll(owner, deltaChange.get(), modeChange.get());
        storage.checkAndMarkDirty(target);
        return true;
    }

    // -- synthetic ability slot ------------------------------------------------

    /** Bind {@code skill} into ability slot {@link #KEY} at {@code mode} and mark the ability dirty. */
    public static void slot(LivingEntity owner, ManasSkill skill, int mode) {
        IAbility ability = TensuraStorages.getAbilityFrom(owner);
        // An owner with no ability storage is left silently unbound.
        if (ability == null) return;
        ability.setAbilitySlot(KEY, skill, mode);
        ability.markDirty();
    }

    /** Remove every held view matching skill+mode and return the last one removed, or null. */
    @Nullable
    public static TickingSkill detachHeld(SkillStorage storage, ManasSkill skill, int mode) {
        TickingSkill found = null;
        // The loop runs over a copy, so matching views can be removed from the live list mid-loop.
        // When several match, the last one removed is returned.
        for (TickingSkill ticking : new ArrayList<>(storage.getHeldSkills())) {
            if (ticking.matches(skill, mode)) {
                storage.getHeldSkills().remove(ticking);
                found = ticking;
            }
        }
        return found;
    }

    /** Purge every held view of {@code skill} by reference. */
    public static void dropHeld(SkillStorage storage, ManasSkill skill) {
        // The match is by reference and ignores mode, so every held view of this skill goes,
        // whatever its mode.
        storage.getHeldSkills().removeIf(ticking -> ticking.getSkill() == skill);
    }

    // -- cleanliness ---------------------------------------------------------

    /** Clear cooldowns so the next cast is unaffected by us. */
    public static void resetCooldowns(ManasSkillInstance instance) {
        instance.setCoolDowns(0);
    }

    /** Clamp mastery to at least zero and raise every learnable mode's points to its requirement. */
    public static void learnAllModes(LivingEntity owner, ManasSkillInstance instance) {
        // Only negative mastery is raised to zero. Positive mastery is left as it is.
        if (instance.getMastery() < 0) instance.setMastery(0.0);
        if (instance.getSkill() instanceof TensuraSkill tensura) {
            List<Integer> modes = tensura.getModeLearningList(instance);
            // With no list the method returns before markDirty.
            if (modes == null) return; // no learnable modes
            for (Integer mode : modes) {
                if (mode == null) continue;
                String key = tensura.getModeId(instance, mode);
                double needed = tensura.getLearningPointRequirement(instance, owner, mode);
                // Points are only ever raised, never lowered, and modes without an id are skipped.
                // Example: stored 3.0 with 10.0 needed becomes 10.0, while stored 12.0 stays 12.0.
                if (key != null && instance.getOrCreateTag().getDouble(key) < needed) {
                    instance.getOrCreateTag().putDouble(key, needed);
                }
            }
            // The instance is marked dirty even when no points changed. A non-TensuraSkill gets
            // only the mastery clamp and no markDirty.
            instance.markDirty();
            return;
        }
    }

    // -- mode / hold ---------------------------------------------------------

    /** Human label for report sublabels — defensive; never changes the mode. */
    public static String modeLabel(ManasSkillInstance instance, int mode) {
        // A failing getModeId is ignored and the label falls back to the bare number. Mode 2 with
        // id "x" gives "2:x", and with a null or empty id gives "2".
        try {
            if (instance.getSkill() instanceof TensuraSkill tensura) {
                String id = tensura.getModeId(instance, mode);
                if (id != null && !id.isEmpty()) return mode + ":" + id;
            }
        } catch (Throwable ignored) {
        }
        return String.valueOf(mode);
    }

    /**
     * Ticks to hold a cast: casting time + slack (capped by any instance hold limit), bounded to
     * [2, 120]; failing queries are reported to the session.
     */
    public static int holdTicks(ManasSkillInstance instance, Player owner, SmokeTestSession session,
                                String category, String id, int mode) {
        // A non-Magic skill, or a Magic skill whose casting time query threw, keeps this default
        // of 8.
        int hold = 8;
        if (instance.getSkill() instanceof Magic magic) {
            try {
                // Three ticks of slack past the casting time. Example: a casting time of 20 gives
                // 23.
                hold = magic.getCastingTime(instance, owner) + 3;
            } catch (Throwable t) {
                session.report().fail(category, id, "getCastingTime[" + mode + "]", t);
            }
        }
        try {
            int max = instance.getMaxHeldTime(owner);
            // A positive hold limit can only shorten the hold, never lengthen it. Example: a limit
            // of 10 turns 23 into 11. A limit of 0 or less means no cap.
            if (max > 0 && max + 1 < hold) hold = max + 1;
        } catch (Throwable t) {
            session.report().fail(category, id, "getMaxHeldTime[" + mode + "]", t);
        }
        // Final clamp into [2, 120]. Example: 150 becomes 120, and 0 or a negative casting time
        // ends at 2.
        return Math.max(2, Math.min(hold, 120));
    }
}
