package com.github.ixrotro.trnightmare.entity.sentientboss;

import dev.shadowako.nightmareutils.api.EntitySkillUsePolicy;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Self-contained spell routine for a sentient-boss mob. Every tick it either ticks the
 * spell already in progress, or picks a new one, choosing from the spells in
 * range and off cooldown by weighted-random. It drives skills through
 * {@link ManasSkillInstance#onPressed}/{@link ManasSkillInstance#onHeld}/{@link ManasSkillInstance#onRelease}
 * directly, using {@link Magic#getCastingTime} for the charge length of magic.
 */
public final class SentientBossSpellCaster {

    /**
     * PRESS fires onPressed once and finishes the same tick. CHANT holds for the magic's cast time
     * plus any extra ticks. HOLD holds for holdTicks, at least 1.
     */
    public enum Kind { PRESS, CHANT, HOLD }

    /** A single routine spell: which skill to drive, how, and the conditions gating it. */
    public static final class Spell {
        /**
         * Spell is a mutable builder and is keyed by identity in readyAt (no equals/hashCode), so
         * two Spell objects for the same skill keep separate cooldowns.
         */
        private final ResourceLocation skillId;
        private final int mode;
        private final Kind kind;
        private int holdTicks;
        private double minRange = 0.0;
        private double maxRange = 32.0;
        private int cooldownTicks = 200;
        private int weight = 10;
        private boolean needsSight = true;
        private @Nullable Predicate<Mob> condition;
        private @Nullable ResourceLocation followUpId;
        private int followUpMode;
        /**
         * -1 never matches a cast tick, which start at 0, so no follow-up fires until then() sets
         * one.
         */
        private int followUpTick = -1;

        private Spell(String skillId, int mode, Kind kind, int holdTicks) {
            this.skillId = ResourceLocation.parse(skillId);
            this.mode = mode;
            this.kind = kind;
            this.holdTicks = holdTicks;
        }

        /** A skill that needs no holding: pressed once. */
        public static Spell press(String skillId, int mode) {
            return new Spell(skillId, mode, Kind.PRESS, 0);
        }

        /** A cast-time spell (Generate, beams, summons): chants for its own cast time, then fires. */
        public static Spell chant(String skillId, int mode) {
            return new Spell(skillId, mode, Kind.CHANT, 0);
        }

        /** A cast-time spell that also keeps holding for {@code extraTicks} after the charge completes. */
        public static Spell chant(String skillId, int mode, int extraTicks) {
            return new Spell(skillId, mode, Kind.CHANT, extraTicks);
        }

        /** A pure hold channel (Flight, Mental Manipulation): holds for {@code holdTicks}. */
        public static Spell hold(String skillId, int mode, int holdTicks) {
            return new Spell(skillId, mode, Kind.HOLD, holdTicks);
        }

        /**
         * Both bounds are inclusive. No check that min <= max; an inverted range makes the spell
         * never eligible.
         */
        public Spell range(double min, double max) {
            this.minRange = min;
            this.maxRange = max;
            return this;
        }

        /**
         * Routine-level cooldown, counted from the cast's start. It is checked in addition to the
         * skill's own onCoolDown.
         */
        public Spell cooldown(int ticks) {
            this.cooldownTicks = ticks;
            return this;
        }

        public Spell weight(int weight) {
            // Floored at 1 so every eligible spell has a chance and the weight total passed to
            // nextInt is always positive.
            this.weight = Math.max(1, weight);
            return this;
        }

        /** The spell can be cast without line of sight to the target (e.g. summons, radius effects). */
        public Spell noSight() {
            this.needsSight = false;
            return this;
        }

        /** Extra gate, e.g. phase-specific spells (only cast once hurt). */
        public Spell when(Predicate<Mob> condition) {
            this.condition = condition;
            return this;
        }

        /**
         * Presses {@code skillId} with {@code mode} once this spell's cast reaches {@code atTick}
         * (ticks into its cast), provided the cast is still being held.
         */
        public Spell then(String skillId, int mode, int atTick) {
            this.followUpId = ResourceLocation.parse(skillId);
            this.followUpMode = mode;
            this.followUpTick = atTick;
            return this;
        }

        public ResourceLocation skillId() {
            return skillId;
        }
    }

    private static final class Active {
        final ManasSkillInstance instance;
        final int mode;
        final Kind kind;
        final int totalTicks;
        final @Nullable Spell spell;
        final boolean targeted;
        int ticks;

        Active(ManasSkillInstance instance, int mode, Kind kind, int totalTicks, @Nullable Spell spell, boolean targeted) {
            this.instance = instance;
            this.mode = mode;
            this.kind = kind;
            this.totalTicks = totalTicks;
            this.spell = spell;
            this.targeted = targeted;
        }
    }

    private final Mob caster;
    private final List<Spell> spells = new ArrayList<>();
    /**
     * Built once from the constructor's list; duplicate skill ids collapse.
     */
    private final Set<ResourceLocation> managed;
    private final Map<Spell, Long> readyAt = new HashMap<>();
    private final int gapTicks;
    private @Nullable Active active;
    /**
     * Starts at 0 game time, so the first cast can happen immediately.
     */
    private long nextCastAt;

    public SentientBossSpellCaster(Mob caster, List<Spell> spells, int gapTicks) {
        this.caster = caster;
        // Copied, so later changes to the caller's list don't alter the routine.
        this.spells.addAll(spells);
        this.managed = spells.stream().map(Spell::skillId)
                .collect(Collectors.toUnmodifiableSet());
        this.gapTicks = gapTicks;
    }

    /** Whether {@code id} is one of this routine's spells. */
    public boolean manages(ResourceLocation id) {
        return managed.contains(id);
    }

    /** Whether a spell is currently being cast (channeled or held). */
    public boolean isCasting() {
        return active != null;
    }

    /** Advances the routine one tick toward {@code target}. New spells are only chosen for a valid target. */
    public void tick(@Nullable LivingEntity target) {
        if (caster.level().isClientSide()) {
            return;
        }
        // An in-progress cast keeps ticking even without a valid target or a live caster;
        // tickActive decides whether it ends.
        if (active != null) {
            tickActive(target);
            return;
        }
        if (!caster.isAlive()) {
            return;
        }
        if (!validTarget(target)) {
            return;
        }
        long now = caster.level().getGameTime();
        if (now < nextCastAt) {
            return;
        }
        Spell spell = choose(target, now);
        if (spell == null) {
            // 10 ticks is half a second at 20 ticks per second.
            nextCastAt = now + 10; // Nothing usable right now -- retry in a moment.
            return;
        }
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(caster).getSkill(spell.skillId);
        if (instance.isEmpty()) {
            // No cooldown or gap is recorded here, so selection runs again next tick.
            return;
        }
        // Cooldown is stamped at the start, so a long channel eats into its own cooldown.
        readyAt.put(spell, now + spell.cooldownTicks);
        start(instance.get(), spell.mode, spell.kind, spell.holdTicks, spell);
        tickActive(target); // Apply the first tick this same tick.
    }

    /** Casts a one-off spell (e.g. a phase change) into the routine's active slot, bypassing selection. */
    public boolean castNow(ManasSkillInstance instance, int mode, Kind kind, int holdTicks) {
        if (active != null || caster.level().isClientSide()) {
            return false;
        }
        start(instance, mode, kind, holdTicks, null);
        tickActive(caster.getTarget());
        return true;
    }

    /** Cancels the in-progress cast and releases its channel cleanly (no-op if idle). */
    public void interrupt() {
        if (active == null) {
            return;
        }
        Active current = active;
        // Cleared before onRelease, so anything reacting to the release sees the routine idle.
        active = null;
        // A PRESS cast never stays active past its first tick, so it has no channel to release.
        if (current.kind != Kind.PRESS) {
            current.instance.onRelease(caster, current.ticks, 0, current.mode);
        }
        nextCastAt = caster.level().getGameTime() + gapTicks;
    }

    private void start(ManasSkillInstance instance, int mode, Kind kind, int holdTicks, @Nullable Spell spell) {
        // Example: a CHANT with cast time 40 and holdTicks 20 gives 60. onHeld then runs for ticks
        // 0 through 60, and release happens at 60.
        int total = switch (kind) {
            case PRESS -> 0;
            case CHANT -> castTime(instance) + Math.max(0, holdTicks);
            case HOLD -> Math.max(1, holdTicks);
        };
        // Whether the cast counts as targeted is fixed here from the mob's own target, not from
        // the target passed to tick.
        active = new Active(instance, mode, kind, total, spell, validTarget(caster.getTarget()));
    }

    private int castTime(ManasSkillInstance instance) {
        if (instance.getSkill() instanceof Magic magic) {
            return Math.max(0, magic.getCastingTime(instance, caster));
        }
        return 0; // Non-magic skills have no charge phase.
    }

    private void tickActive(@Nullable LivingEntity target) {
        Active current = active;
        if (current == null) {
            return;
        }
        // If the caster dies or loses the skill, the cast is dropped without onRelease and without
        // starting the gap.
        if (!caster.isAlive() || SkillAPI.getSkillsFrom(caster).getSkill(current.instance.getSkill()).isEmpty()) {
            active = null;
            return;
        }
        // At tick 0 a missing target never cancels, and untargeted casts always carry on.
        if (!validTarget(target)) {
            // A targeted cast that lost its target mid-cast is cancelled; otherwise it carries on.
            if (current.targeted && current.ticks > 0) {
                interrupt();
                return;
            }
        } else {
            face(target);
        }

        if (current.ticks == 0) {
            current.instance.onPressed(caster, 0, current.mode);
            // Records the caster's tickCount at the press; the release below records it again.
            EntitySkillUsePolicy.markCast(caster, caster.tickCount);
            if (current.kind == Kind.PRESS) {
                active = null;
                nextCastAt = caster.level().getGameTime() + gapTicks;
                return;
            }
        }
        // A false return means the skill stopped accepting the hold, which ends the cast early.
        boolean held = current.instance.onHeld(caster, current.ticks, current.mode);
        Spell spell = current.spell;
        if (held && spell != null && spell.followUpId != null && current.ticks == spell.followUpTick) {
            SkillAPI.getSkillsFrom(caster).getSkill(spell.followUpId)
                    .ifPresent(follow -> follow.onPressed(caster, 0, spell.followUpMode));
        }
        if (!held || current.ticks >= current.totalTicks) {
            // When onHeld refused, the last accepted tick was one earlier. Example: refused at 15
            // reports 14, floored at 0.
            int heldTicks = held ? current.ticks : Math.max(0, current.ticks - 1);
            active = null;
            current.instance.onRelease(caster, heldTicks, 0, current.mode);
            EntitySkillUsePolicy.markCast(caster, caster.tickCount);
            nextCastAt = caster.level().getGameTime() + gapTicks;
            return;
        }
        current.ticks++;
    }

    /**
     * Returns null when nothing passes every filter. Example: weights 10 and 30 give rolls 0-39;
     * 0-9 picks the first and 10-39 the second.
     */
    private @Nullable Spell choose(LivingEntity target, long now) {
        double distance = caster.distanceTo(target);
        boolean sight = caster.hasLineOfSight(target);
        List<Spell> options = new ArrayList<>();
        int totalWeight = 0;
        for (Spell spell : spells) {
            // Spells never cast have no entry and count as ready.
            if (readyAt.getOrDefault(spell, 0L) > now) {
                continue;
            }
            if (distance < spell.minRange || distance > spell.maxRange) {
                continue;
            }
            if (spell.needsSight && !sight) {
                continue;
            }
            if (spell.condition != null && !spell.condition.test(caster)) {
                continue;
            }
            Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(caster).getSkill(spell.skillId);
            // Skips spells the caster lacks, those with negative mastery, and those whose skill is
            // on cooldown for this mode.
            if (instance.isEmpty() || instance.get().getMastery() < 0.0D || instance.get().onCoolDown(spell.mode)) {
                continue;
            }
            if (!instance.get().getSkill().canInteractSkill(instance.get(), caster)) {
                continue;
            }
            options.add(spell);
            totalWeight += spell.weight;
        }
        if (options.isEmpty()) {
            return null;
        }
        int roll = caster.getRandom().nextInt(totalWeight);
        for (Spell spell : options) {
            roll -= spell.weight;
            if (roll < 0) {
                return spell;
            }
        }
        // Not reached while roll < totalWeight and totalWeight is the sum of the options' weights;
        // it keeps the method total.
        return options.get(options.size() - 1);
    }

    private boolean validTarget(@Nullable LivingEntity target) {
        return target != null && target.isAlive() && !target.isSpectator() && !caster.isAlliedTo(target);
    }

    /**
     * Aims at the target's bounding-box centre rather than its eye position.
     */
    private void face(LivingEntity target) {
        Vec3 eye = caster.getEyePosition();
        Vec3 targetEye = target.getBoundingBox().getCenter();
        double dx = targetEye.x - eye.x;
        double dy = targetEye.y - eye.y;
        double dz = targetEye.z - eye.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw 0 faces +Z. Example: target straight along +Z gives atan2 of 90 degrees,
        // minus 90, which is 0.
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0F / (float) Math.PI)) - 90.0F;
        // Negated because Minecraft pitch is negative when looking up.
        float pitch = (float) -(Mth.atan2(dy, horizontal) * (180.0F / (float) Math.PI));
        caster.setYRot(yaw);
        caster.setYHeadRot(yaw);
        caster.setYBodyRot(yaw);
        caster.setXRot(Mth.clamp(pitch, -90.0F, 90.0F));
        // Previous-tick rotations are set to match, so the turn snaps instead of being
        // interpolated.
        caster.yRotO = yaw;
        caster.xRotO = caster.getXRot();
        caster.getLookControl().setLookAt(target, 360.0F, 360.0F);
    }
}
