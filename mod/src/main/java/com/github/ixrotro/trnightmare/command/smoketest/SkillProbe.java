package com.github.ixrotro.trnightmare.command.smoketest;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Exercises one skill (or spell, or battlewill art) mode by mode: learn it
 * ({@code SkillHelper.learnSkill}), learn every mode, run the tick hooks, toggle
 * it on if it can be toggled, run the damage, targeting and scroll hooks against
 * a dummy, then press, optionally hold, and release each mode, closing any
 * container the press opened. Toggles come off and every skill that was not the
 * player's before is forgotten at the end; the player's own skills are restored.
 */
public final class SkillProbe implements SmokeTestProbe {
    /** Upper bound on the number of modes that get pressed. */
    private static final int MAX_MODES = 16;
    /** Ticks waited after a release before the next mode is pressed. */
    private static final int SETTLE_TICKS = 4;

    /**
     * Stages run in declaration order; every path that ends the probe early runs cleanup and jumps
     * straight to DONE.
     */
    private enum Stage { LEARN, TOGGLE_ON, TOGGLED, MODES, FINISH, CLEANUP, DONE }

    /** Press, hold, release and settle of one mode; each sub-stage is one {@code step} call. */
    private enum Sub { PRESS, HOLD, RELEASE, SETTLE }

    private final ManasSkill skill;

    private final ResourceLocation skillId;
    private final String id;

    private final String category;

    /**
     * Storage and instance are fetched again on each step, because a hook may remove or replace
     * the skill between steps.
     */
    private Stage stage = Stage.LEARN;
    private Sub sub = Sub.PRESS;
    /**
     * Number of step calls still to skip; each skipped call only counts down and reports not done.
     */
    private int wait;

    /** True when the player already knew this skill before the probe ran. */
    private boolean preOwned;
    /** Skills present before the probe ran; cleanup forgets any other gained skill. */
    private Set<ResourceLocation> learnedBefore = new HashSet<>();

    /**
     * Always between 1 and MAX_MODES once learn has run.
     */
    private int modes = 1;
    private int mode;

    /** Held ticks replayed for the current mode. */
    private int heldCount;
    /** Held ticks the current mode gets before release. */
    private int holdTarget;
    /**
     * Whether the last press was accepted; a refused press still goes through hold (if a held
     * skill exists) and release.
     */
    private boolean pressed;
    private TickingSkill held;

    public SkillProbe(ManasSkill skill, ResourceLocation skillId) {
        this.skill = skill;
        this.skillId = skillId;
        this.id = skillId.toString();
        this.category = "skill/" + SmokeTestSkillOps.category(skill);
    }

    @Override
    public String category() {
        return this.category;
    }

    @Override
    public String id() {
        return this.id;
    }

    @Override
    public int weight() {
        return 0;
    }

    @Override
    public boolean step(SmokeTestSession session, ServerPlayer player) {
        // Waiting takes priority over every stage, so a set wait delays even CLEANUP.
        if (this.wait > 0) {
            this.wait--;
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        switch (this.stage) {
            case LEARN -> this.learn(session, player, storage);
            case TOGGLE_ON -> this.toggleOn(session, player, storage);
            case TOGGLED -> this.toggled(session, player, storage);
            case MODES -> this.modes(session, player, storage);
            case FINISH -> this.finish(session, player, storage);
            case CLEANUP -> {
                this.cleanup(session, player, storage);
                // Cleanup runs once here; DONE makes abort a no-op afterwards.
                this.stage = Stage.DONE;
            }
            default -> {
            }
        }
        return this.stage == Stage.DONE;
    }

    @Override
    public void abort(SmokeTestSession session, ServerPlayer player) {
        // Cleanup has already run on every path that set DONE, so running it again here would undo
        // nothing and could report twice.
        if (this.stage == Stage.DONE) {
            return;
        }
        this.cleanup(session, player, SkillAPI.getSkillsFrom(player));
        this.stage = Stage.DONE;
    }

    private ManasSkillInstance instance(SkillStorage storage) {
        return storage.getSkill(this.skill).orElse(null);
    }

    private void learn(SmokeTestSession session, ServerPlayer player, SkillStorage storage) {
        // Snapshot before learning, so skills the learn itself grants count as extras and are
        // forgotten in cleanup.
        this.learnedBefore = learnedIds(storage);
        // Ownership comes from the session's saved state, not from storage, so a skill learned by
        // an earlier probe is not mistaken for the player's own.
        this.preOwned = session.state().ownedSkill(this.skillId);
        if (!this.preOwned) {
            this.hook(session, "learn", () -> SkillHelper.learnSkill(player, this.skill));
        }
        var instance = this.instance(storage);
        if (instance == null) {
            session.report().note(this.category, this.id, "could not be learned "
                    + "(learn event refused it or a requirement was not met); no hooks exercised");
            this.cleanup(session, player, storage);
            this.stage = Stage.DONE;
            return;
        }
        this.hook(session, "learnModes", () -> SmokeTestSkillOps.learnAllModes(player, instance));
        // Cooldowns are cleared after learning the modes so the first press is not refused.
        SmokeTestSkillOps.resetCooldowns(instance);
        try {
            this.modes = instance.getModes();
        } catch (Throwable t) {
            session.report().fail(this.category, this.id, "getModes", t);
            // A throwing getModes still lets the probe press mode 0.
            this.modes = 1;
        }
        if (this.modes > MAX_MODES) {
            session.report().note(this.category, this.id, "reports " + this.modes
                    + " modes; only the first " + MAX_MODES + " were pressed");
            this.modes = MAX_MODES;
        }
        // A count of 0 or below is raised to 1, so mode 0 is always pressed.
        this.modes = Math.max(1, this.modes);
        // Tick hooks run right after learning, before any toggle, with an empty suffix in the hook
        // name.
        if (!this.runTicks(session, player, instance, "")) {
            session.report().note(this.category, this.id, "tick hook threw; skipped the "
                    + "remaining hooks and removed the skill at once so the regular tick "
                    + "does not crash the server");
            this.cleanup(session, player, storage);
            this.stage = Stage.DONE;
            return;
        }
        this.stage = Stage.TOGGLE_ON;
    }

    private void toggleOn(SmokeTestSession session, ServerPlayer player, SkillStorage storage) {
        var instance = this.instance(storage);
        if (instance == null) {
            this.vanished(session, player, storage, "before toggle");
            return;
        }
        boolean toggleable = false;
        try {
            // A throwing canBeToggled is reported and treated as not toggleable.
            toggleable = instance.canBeToggled(player);
        } catch (Throwable t) {
            session.report().fail(this.category, this.id, "canBeToggled", t);
        }
        if (toggleable && !instance.isToggled()) {
            // Array so the lambda can write the result back.
            boolean[] ok = {false};
            boolean threw = !this.hook(session, "toggleOn",
                    () -> ok[0] = SmokeTestSkillOps.toggle(player, storage, instance));
            // A refusal is noted only when nothing threw; a throw is already reported as a failure
            // by hook.
            if (!threw && !ok[0]) {
                session.report().note(this.category, this.id,
                        "toggle on was refused (toggle event or canInteractSkill)");
            }
            // Give the toggled state a couple of ticks before the next stage.
            this.wait = 2;
        }
        this.stage = Stage.TOGGLED;
    }

    /**
     * Runs the tick hooks again while toggled, then the damage and targeting
     * hooks against the dummy (if there is one), the receive-side damage hooks,
     * and one scroll.
     */
    private void toggled(SmokeTestSession session, ServerPlayer player, SkillStorage storage) {
        var instance = this.instance(storage);
        if (instance == null) {
            this.vanished(session, player, storage, "after toggle");
            return;
        }
        if (instance.isToggled() && !this.runTicks(session, player, instance, "(toggled)")) {
            session.report().note(this.category, this.id, "tick hook threw while toggled; "
                    + "skipped the remaining hooks and removed the skill at once");
            this.cleanup(session, player, storage);
            this.stage = Stage.DONE;
            return;
        }
        LivingEntity dummy = session.dummy();
        DamageSource outgoing = player.damageSources().playerAttack(player);
        // Without a dummy, the receive-side hooks get a generic source instead of a mob attack.
        DamageSource incoming = dummy != null ? player.damageSources().mobAttack(dummy)
                : player.damageSources().generic();
        if (dummy != null) {
            // Every damage hook gets 10.0F; the entity and effect hooks run only with a dummy.
            this.hook(session, "onDamageEntity", () -> instance.onDamageEntity(
                    player, dummy, outgoing, Changeable.of(10.0F)));
            this.hook(session, "onTouchEntity", () -> instance.onTouchEntity(
                    player, dummy, outgoing, Changeable.of(10.0F)));
            this.hook(session, "onBeingTargeted", () -> instance.onBeingTargeted(
                    Changeable.of(dummy), player));
            this.hook(session, "onEffectAdded", () -> instance.onEffectAdded(
                    player, dummy, Changeable.of(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, 20, 0))));
        }
        this.hook(session, "onBeingDamaged",
                () -> instance.onBeingDamaged(player, incoming, 10.0F));
        this.hook(session, "onTakenDamage",
                () -> instance.onTakenDamage(player, incoming, Changeable.of(10.0F)));
        this.hook(session, "scroll", () -> {
            if (instance.canScroll(player, 0)) {
                SmokeTestSkillOps.scroll(player, storage, instance, 0, 1.0);
            }
        });
        this.stage = Stage.MODES;
        this.sub = Sub.PRESS;
        this.mode = 0;
    }

    private void modes(SmokeTestSession session, ServerPlayer player, SkillStorage storage) {
        switch (this.sub) {
            case PRESS -> {
                var instance = this.instance(storage);
                if (instance == null) {
                    this.vanished(session, player, storage, "before press " + this.mode);
                    return;
                }
                String label = SmokeTestSkillOps.modeLabel(instance, this.mode);
                // A press inside a live cooldown would be refused.
                SmokeTestSkillOps.resetCooldowns(instance);
                // Keep the skill's cost payable and aim at the dummy.
                session.topUp(player);
                session.aim(player);
                // The mode is copied to a final local so the lambdas can capture it.
                final int m = this.mode;
                this.hook(session, "slot[" + label + "]",
                        () -> SmokeTestSkillOps.slot(player, this.skill, m));
                boolean[] ok = {false};
                boolean threw = !this.hook(session, "press[" + label + "]",
                        () -> ok[0] = storage.startHoldSkill(instance, 0, m));
                this.pressed = ok[0];
                if (!threw && !this.pressed) {
                    session.report().note(this.category, this.id, "press[" + label
                            + "] refused (activation event, cooldown or canInteractSkill)");
                }
                // Take the held skill the press created out of the held set so
                // only this probe ticks it.
                this.held = SmokeTestSkillOps.detachHeld(storage, this.skill, this.mode);
                // Number of HOLD steps before release; at least one HOLD tick always runs, since
                // the count is checked after the increment. For example, a target of 3 gives three
                // held ticks, then release.
                this.holdTarget = SmokeTestSkillOps.holdTicks(instance, player, session,
                        this.category, this.id, this.mode);
                this.heldCount = 0;
                this.sub = this.held != null ? Sub.HOLD : Sub.RELEASE;
            }
            case HOLD -> {
                var instance = this.instance(storage);
                // The instance may have vanished mid-hold; the label then falls back to the mode
                // number.
                String label = instance != null ? SmokeTestSkillOps.modeLabel(instance, this.mode)
                        : String.valueOf(this.mode);
                boolean keep;
                // The held skill is put back into the held set for one tick and
                // taken out again in finally, even if the tick throws.
                storage.getHeldSkills().add(this.held);
                try {
                    keep = this.held.tick(storage, player);
                } catch (Throwable t) {
                    session.report().fail(this.category, this.id,
                            "held[" + label + "] tick " + this.heldCount, t);
                    // A throwing tick ends the hold as if the skill had stopped itself.
                    keep = false;
                } finally {
                    storage.getHeldSkills().remove(this.held);
                }
                // Counted even when the tick threw, so the failure message carries the tick index.
                this.heldCount++;
                if (!keep) {
                    // The hold ended on its own; remove the mode's attribute modifiers.
                    if (instance != null) {
                        final int m = this.mode;
                        this.hook(session, "removeAttributeModifiers[" + label + "]",
                                () -> this.skill.removeAttributeModifiers(instance, player, m));
                    }
                    this.held = null;
                    this.sub = Sub.RELEASE;
                    return;
                }
                // Reaching the target forces a release even though the skill still wants to be
                // held.
                if (this.heldCount >= this.holdTarget) {
                    this.sub = Sub.RELEASE;
                }
            }
            case RELEASE -> {
                var instance = this.instance(storage);
                if (instance == null) {
                    this.held = null;
                    this.vanished(session, player, storage, "before release " + this.mode);
                    return;
                }
                String label = SmokeTestSkillOps.modeLabel(instance, this.mode);
                // Re-add the held skill so the release handles it.
                if (this.held != null) {
                    // A hold that ended on its own cleared held, so nothing is re-added and the
                    // release still runs.
                    storage.getHeldSkills().add(this.held);
                }
                session.aim(player);
                final int m = this.mode;
                this.hook(session, "release[" + label + "]",
                        () -> storage.handleSkillRelease(instance, 0, m, false));
                // Any held entry still in storage for this skill is removed after the release,
                // whether or not the release hook threw.
                SmokeTestSkillOps.dropHeld(storage, this.skill);
                this.held = null;
                // The next SETTLE_TICKS step calls are skipped before SETTLE runs.
                this.wait = SETTLE_TICKS;
                this.sub = Sub.SETTLE;
            }
            case SETTLE -> {
                // Close a container the press opened so it does not stay open
                // across the next press.
                if (player.containerMenu != player.inventoryMenu) {
                    player.closeContainer();
                }
                // With modes = 3, modes 0, 1 and 2 are pressed, then FINISH.
                this.mode++;
                if (this.mode >= this.modes) {
                    this.stage = Stage.FINISH;
                } else {
                    this.sub = Sub.PRESS;
                }
            }
            default -> {
            }
        }
    }

    private void finish(SmokeTestSession session, ServerPlayer player, SkillStorage storage) {
        var instance = this.instance(storage);
        if (instance == null) {
            this.vanished(session, player, storage, "after the modes");
            return;
        }
        this.hook(session, "onSkillMastered", () -> instance.onSkillMastered(player));
        // Fetched again because onSkillMastered may have removed or replaced the instance.
        var current = this.instance(storage);
        if (current != null && current.isToggled()) {
            this.hook(session, "toggleOff", () -> SmokeTestSkillOps.toggle(player, storage, current));
            // Two step calls are skipped so the toggle-off settles before cleanup.
            this.wait = 2;
        }
        this.stage = Stage.CLEANUP;
    }

    private void vanished(SmokeTestSession session, ServerPlayer player, SkillStorage storage, String when) {
        session.report().note(this.category, this.id,
                "skill was no longer learned " + when + " (removed or replaced itself)");
        this.cleanup(session, player, storage);
        this.stage = Stage.DONE;
    }

    /**
     * Runs {@code tickEveryTick} (for {@link EveryTickSkill}s) and then
     * {@code onTick}, each behind the skill's own gate. Returns whether every
     * hook returned without throwing.
     */
    private boolean runTicks(SmokeTestSession session, ServerPlayer player,
                             ManasSkillInstance instance, String suffix) {
        boolean ok = true;
        if (this.skill instanceof EveryTickSkill everyTick) {
            ok &= this.hook(session, "tickEveryTick" + suffix, () -> {
                if (instance.canInteractSkill(player)) {
                    everyTick.tickEveryTick(instance, player);
                }
            });
        }
        ok &= this.hook(session, "onTick" + suffix, () -> {
            if (instance.canTick(player)) {
                instance.onTick(player);
            }
        });
        return ok;
    }

    /**
     * Puts the player back: drops the held skill, restores or forgets the
     * probed skill, forgets any other skill it granted and relearns any of the
     * player's own skills it removed.
     */
    private void cleanup(SmokeTestSession session, ServerPlayer player, SkillStorage storage) {
        // Cleanup only drops the reference; held entries in storage are removed by dropHeld.
        if (this.held != null) {
            this.held = null;
        }
        SmokeTestSkillOps.dropHeld(storage, this.skill);
        var instance = this.instance(storage);
        if (this.preOwned) {
            if (instance == null) {
                // The player's own skill is gone; learn the saved copy again.
                CompoundTag saved = session.state().originalSkill(this.skillId);
                if (saved != null) {
                    this.hook(session, "relearnOriginal", () -> storage.learnSkill(
                            ManasSkillInstance.fromNBT(saved.copy())));
                }
            } else {
                CompoundTag saved = session.state().originalSkill(this.skillId);
                if (saved != null) {
                    // Bring the toggle back to the saved state first, then load
                    // the saved data over the instance.
                    this.hook(session, "restoreOriginal", () -> {
                        // The saved toggle state is read from a throwaway instance built from
                        // another copy.
                        boolean wasToggled = ManasSkillInstance.fromNBT(saved.copy()).isToggled();
                        if (instance.isToggled() != wasToggled) {
                            // The toggle goes through the normal toggle call before the saved data
                            // overwrites the instance.
                            SmokeTestSkillOps.toggle(player, storage, instance);
                        }
                        instance.deserialize(saved.copy());
                        instance.markDirty();
                    });
                }
            }
        } else if (instance != null) {
            if (instance.isToggled()) {
                // Toggle off before forgetting so the skill undoes its toggled state.
                this.hook(session, "toggleOff(cleanup)",
                        () -> SmokeTestSkillOps.toggle(player, storage, instance));
            }
            // Only a skill the player did not own before is forgotten.
            this.hook(session, "forget", () -> storage.forgetSkill(this.skill));
        }
        // Forget any other skill gained while the probe ran.
        for (var other : new ArrayList<>(storage.getLearnedSkills())) {
            ResourceLocation otherId = other.getSkillId();
            // Skipped: skills without an id, the probed skill (handled above), skills present
            // before learn, and the player's own saved skills.
            if (otherId == null || otherId.equals(this.skillId)
                    || this.learnedBefore.contains(otherId)
                    || session.state().ownedSkill(otherId)) {
                continue;
            }
            session.report().note(this.category, this.id, "also granted " + otherId + " (removed again)");
            if (other.isToggled()) {
                this.hook(session, "toggleOff(extra " + otherId + ")",
                        () -> SmokeTestSkillOps.toggle(player, storage, other));
            }
            this.hook(session, "forget(extra " + otherId + ")",
                    () -> storage.forgetSkill(other.getSkill()));
        }
        // Relearn any of the player's own skills that went missing.
        for (ResourceLocation original : session.state().originalSkillIds()) {
            if (storage.getSkill(original).isPresent()) {
                continue;
            }
            CompoundTag saved = session.state().originalSkill(original);
            session.report().note(this.category, this.id,
                    "removed the player's own skill " + original + " (restored)");
            this.hook(session, "restore(" + original + ")",
                    () -> storage.learnSkill(ManasSkillInstance.fromNBT(saved.copy())));
        }
        // Marked once at the end, whatever branch ran.
        storage.markDirty();
    }

    private static Set<ResourceLocation> learnedIds(SkillStorage storage) {
        Set<ResourceLocation> ids = new HashSet<>();
        for (var instance : storage.getLearnedSkills()) {
            // Skills without an id cannot be compared later and are left out.
            if (instance.getSkillId() != null) {
                ids.add(instance.getSkillId());
            }
        }
        return ids;
    }

    @FunctionalInterface
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Catches Throwable, Errors included, reports it under the hook name and returns false; the
     * probe never lets a hook exception escape.
     */
    private boolean hook(SmokeTestSession session, String name, ThrowingRunnable action) {
        try {
            action.run();
            return true;
        } catch (Throwable t) {
            session.report().fail(this.category, this.id, name, t);
            return false;
        }
    }
}
