package com.github.ixrotro.trnightmare.ability.skill.unique.karma;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatBones;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatCore;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatGravity;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.maat.MaatKarma;
import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.KarmaConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.network.play2client.KarmaFxPacket;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side combat logic for the Karma skill: Gaster Blasters, soul bones,
 * the Bad Time barrage and the Blue Soul slam.
 */
public final class KarmaCombat {
    public static final String TAG_BAD_TIME = "KarmaBadTime";
    /**
     * Holds an absolute game time before which the ult cannot swap again.
     */
    private static final String TAG_SWAP_AT = "KarmaSwapAt";

    /**
     * These ids are fixed, so reapplying a modifier replaces it instead of stacking.
     */
    private static final ResourceLocation DODGE_MELEE = ResourceLocation.fromNamespaceAndPath("trnightmare", "karma/bad_time_melee_dodge");
    private static final ResourceLocation DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath("trnightmare", "karma/bad_time_projectile_dodge");
    private static final ResourceLocation STUDY_LEARNING = ResourceLocation.fromNamespaceAndPath("trnightmare", "karma/good_study_learning");
    private static final ResourceLocation STUDY_MASTERY = ResourceLocation.fromNamespaceAndPath("trnightmare", "karma/good_study_mastery");

    /** Slam phases. */
    private static final int LIFT = 0, DROP = 1, REST = 2, THROW = 3;

    /** A queued effect, anchored to one caster. */
    private record Task(long at, LivingEntity owner, Runnable action) {}

    /**
     * Per-caster queue of delayed actions. An entry is removed once its list empties.
     */
    private static final Map<UUID, List<Task>> TASKS = new HashMap<>();
    /** In-progress held casts, keyed by caster. */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    /** Ticks a held key may go without a heartbeat. */
    private static final int STALE_TICKS = 20;

    /**
     * A hold is a channel when cast on the ult. Otherwise it lasts only while holdBeat keeps
     * arriving.
     */
    private static final class Hold {
        final boolean channel;
        long start;
        /** Last game time the key was seen held; only checked for non-channel holds. */
        long beat;

        Hold(long now, boolean channel) {
            start = now;
            beat = now;
            this.channel = channel;
        }
    }

    /** In-progress Blue-Soul pin/slam on one caster's target. */
    private static final class Slam {
        final LivingEntity target;
        final boolean pinned;
        final Vec3 side;
        /** Last game time the key was seen held. */
        long beat;
        /**
         * The number of impacts so far, ground and wall together.
         */
        int done;
        /** 0 lift, 1 drop, 2 rest, 3 thrown into a nearby wall (WALL_SLAM). */
        int phase = 0;
        int phaseTick;
        Vec3 goal = Vec3.ZERO;
        /** Wall throw direction and the wall aimed at. */
        Vec3 throwDir = Vec3.ZERO;
        @Nullable Vec3 wallAt;

        Slam(LivingEntity target, boolean pinned, Vec3 side, long now) {
            this.target = target;
            this.pinned = pinned;
            this.side = side;
            this.beat = now;
        }
    }

    /**
     * One grab per caster, keyed by UUID.
     */
    private static final Map<UUID, Slam> SLAMS = new HashMap<>();
    /** Bad Time low-health survival timers, keyed by caster. */
    private static final Map<UUID, Long> SURVIVE = new HashMap<>();

    /**
     * Per-cast tier snapshot.
     * @param skill   the skill that owns the damage sources
     * @param blaster the blaster ability mode
     * @param soul    the soul ability mode
     * @param slam    the slam ability mode
     * @param ult     Maat tier — uses {@link MaatConfig}'s values and her extras
     */
    public record Kit(Skill skill, int blaster, int soul, int slam, boolean ult) {}

    private KarmaCombat() {}

    public static boolean badTime(ManasSkillInstance skill) {
        return skill.getOrCreateTag().getBoolean(TAG_BAD_TIME);
    }

    /** The cooldown gate shared with every Karma ability. */
    public static boolean cooling(ManasSkillInstance skill, LivingEntity user, int slot) {
        return skill.onCoolDown(slot) && !skill.canIgnoreCoolDown(user, slot);
    }

    private static long now(LivingEntity user) {
        return user.level().getGameTime();
    }

    /** Marks the skill as neither plunderable nor copyable. */
    public static void protect(ManasSkillInstance skill) {
        CompoundTag tag = skill.getOrCreateTag();
        // This returns early when both flags are set, so repeated calls do not mark the skill
        // dirty.
        if (tag.getBoolean("no_skill_plunder") && tag.getBoolean("CannotCopy")) return;
        tag.putBoolean("no_skill_plunder", true);
        tag.putBoolean("CannotCopy", true);
        skill.markDirty();
    }

    /** Makes sure the user holds Gravity Manipulation with non-negative mastery. */
    public static void grantGravity(LivingEntity user) {
        Skills skills = SkillAPI.getSkillsFrom(user);
        ManasSkill gravity = ExtraSkills.GRAVITY_MANIPULATION.get();
        ManasSkillInstance existing = skills.getSkill(gravity).orElse(null);
        // Mastery is only reset, or the skill learned, when needed. Otherwise nothing is written.
        if (existing != null && existing.getMastery() >= 0) {
            return;
        }
        if (existing != null) {
            // Negative mastery is raised to zero.
            existing.setMastery(0);
            existing.markDirty();
            skills.markDirty();
        } else if (gravity instanceof TensuraSkill tensura) {
            SkillHelper.learnSkill(user, tensura.createDefaultInstance());
        } else {
            SkillHelper.learnSkill(user, gravity);
        }
    }

    // -------------------------------------------------------------- Modifiers

    /** Sets one transient modifier, replacing it on any change and removing it at zero. */
    public static void modifier(LivingEntity user, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance attr = user.getAttribute(attribute);
        if (attr == null) return;
        AttributeModifier current = attr.getModifier(id);
        if (amount == 0) {
            if (current != null) attr.removeModifier(id);
            return;
        }
        // The double compare is exact, so any change replaces the modifier. The old id is removed
        // first because the attribute rejects a second modifier with the same id.
        if (current == null || current.amount() != amount || current.operation() != op) {
            attr.removeModifier(id);
            attr.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    private static void modifier(LivingEntity user, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        modifier(user, attribute, id, amount, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void upkeep(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        KarmaConfig cfg = KarmaConfig.get();
        double dodge = 0.0;
        // The dodge bonus applies only outside the ult and only in Bad Time. A negative config is
        // clamped to 0, and 0 removes the modifier.
        if (!kit.ult() && badTime(skill)) {
            dodge = Math.max(0.0, KarmaSkill.has(user, skill, KarmaSkill.Upgrade.SIDESTEP) ? cfg.treeSidestepDodgeChance : cfg.badTimeDodgeChance);
        }
        modifier(user, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE, dodge);
        modifier(user, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE, dodge);
        // The learning and mastery bonuses apply in both modes.
        double learning = kit.ult() ? MaatConfig.get().learningBonus : cfg.learningBonus;
        double mastery = kit.ult() ? MaatConfig.get().masteryBonus : cfg.masteryBonus;
        modifier(user, TensuraAttributes.ABILITY_LEARNING_GAIN, STUDY_LEARNING, learning);
        modifier(user, TensuraAttributes.ABILITY_MASTERY_GAIN, STUDY_MASTERY, mastery);
    }

    /** Removes every modifier this skill applies. */
    public static void clearModifiers(LivingEntity user) {
        modifier(user, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE, 0.0);
        modifier(user, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE, 0.0);
        modifier(user, TensuraAttributes.ABILITY_LEARNING_GAIN, STUDY_LEARNING, 0.0);
        modifier(user, TensuraAttributes.ABILITY_MASTERY_GAIN, STUDY_MASTERY, 0.0);
    }

    // ------------------------------------------------------------------ Tick

    public static void tick(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        KarmaConfig cfg = KarmaConfig.get();
        long now = now(user);
        upkeep(kit, skill, user);
        boolean bad = badTime(skill);
        int refresh = Math.max(5, cfg.auraRefreshTicks);
        // Players get one aura packet every refresh ticks, lasting refresh + 15 ticks, so
        // consecutive packets overlap. For example, with a refresh of 20 each packet lasts 35
        // ticks. Other casters get one every tick.
        if (bad && (!(user instanceof Player) || now % refresh == 0L)) {
            KarmaFxPacket.send(user, 3, user.position(), user.position(),
                    1.0f, user instanceof Player ? refresh + 15 : 115);
        }
        runTasks(user, now);
        tickHold(kit, skill, user, now);
        tickSlam(kit, skill, user, now);
        tickSurvive(user, now);
        // Every 100 ticks the tags and Gravity Manipulation are reapplied, in case something else
        // cleared them.
        if (user.tickCount % 100 == 0) {
            protect(skill);
            grantGravity(user);
        }
    }

    /**
     * This clears all per-caster state except the survival timer, which clearDeath drops. The null
     * kit means a running slam ends without cooldown or mastery.
     */
    public static void forget(ManasSkillInstance skill, LivingEntity user) {
        clearModifiers(user);
        cancelHold(skill, user, false, 0);
        endSlam(null, skill, user);
        TASKS.remove(user.getUUID());
        GasterBlasters.cancel(user);
        KarmaFxPacket.send(user, 4, user.position(), user.position(), 0, 0);
    }

    /** Drops the pending Bad Time survival timer. */
    public static void clearDeath(LivingEntity user) {
        SURVIVE.remove(user.getUUID());
    }

    // --------------------------------------------------------------- Queue

    public static void schedule(LivingEntity user, long at, Runnable action) {
        // at is an absolute game time. The task runs only from its owner's tick, through runTasks.
        TASKS.computeIfAbsent(user.getUUID(), k -> new ArrayList<>()).add(new Task(at, user, action));
    }

    private static void runTasks(LivingEntity user, long now) {
        List<Task> list = TASKS.get(user.getUUID());
        if (list == null || list.isEmpty()) return;
        // Due actions run only after removeIf has finished. An action may call schedule, as
        // throwBone does, and adding to the list while removeIf walks it would fail. An action
        // scheduled for the current tick or earlier waits until the next tick.
        List<Task> due = new ArrayList<>();
        list.removeIf(t -> {
            // Tasks are keyed by UUID but tied to one entity object. A new object with the same
            // UUID does not inherit the old queue's actions.
            if (t.owner != user) return true; // entity instance changed — drop, don't reanchor
            if (t.at <= now) {
                // This drops a task when the owner's tick stopped running for a while. For
                // example, a task at 100 first checked at 170 is 70 ticks late and is discarded
                // unrun.
                if (now - t.at <= 60) due.add(t); // tasks overdue by more than 60 ticks are dropped
                return true;
            }
            return false;
        });
        for (Task task : due) task.action.run();
        // The list is fetched again after the actions run because they may have added tasks. The
        // map entry is removed only if it is still empty.
        List<Task> left = TASKS.get(user.getUUID());
        if (left != null && left.isEmpty()) TASKS.remove(user.getUUID());
    }

    // --------------------------------------------------------------- Swap

    /**
     * Toggles Bad Time. The ult uses a tick lock stored on the skill tag,
     * otherwise the swap goes on cooldown.
     */
    public static void swap(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        CompoundTag tag = skill.getOrCreateTag();
        if (kit.ult()) {
            // On the ult, the lock is an absolute game time stored on the tag. An absent tag reads
            // as 0, so the first swap is always allowed.
            if (now(user) < tag.getLong(TAG_SWAP_AT) && !skill.canIgnoreCoolDown(user, 0)) return;
        } else if (cooling(skill, user, 0)) {
            return;
        }
        boolean next = !badTime(skill);
        tag.putBoolean(TAG_BAD_TIME, next);
        skill.markDirty();
        if (!next) {
            cancelHold(skill, user, false, kit.soul());
            // With blueSoulAnyMode on the ult, a running slam survives leaving Bad Time. This
            // matches the mode checks in slamPress and tickSlam.
            if (!kit.ult() || !MaatConfig.get().blueSoulAnyMode) endSlam(kit, skill, user);
        }
        // Apply the new mode's attributes right away.
        upkeep(kit, skill, user);

        boolean quick = KarmaSkill.has(user, skill, KarmaSkill.Upgrade.QUICK_SWAP);
        if (kit.ult()) {
            // Quick Swap sets the lock to the current time, so there is no wait.
            tag.putLong(TAG_SWAP_AT, now(user) + (quick ? 0 : Math.max(0, MaatConfig.get().swapLockTicks)));
        } else {
            KarmaConfig cfg = KarmaConfig.get();
            skill.setCoolDown(Math.max(0, quick ? cfg.treeQuickSwapCooldownSeconds : cfg.swapCooldownSeconds), 0);
        }

        KarmaSkill.message(user, Component.translatable(next ? "trnightmare.karma.mode.bad_time" : "trnightmare.karma.mode.normal")
                .withStyle(next ? ChatFormatting.AQUA : ChatFormatting.WHITE));
        KarmaFxPacket.send(user, 10, user.position(), user.position(), next ? 1.0f : 0.0f, 0);
        if (next) {
            KarmaFxPacket.send(user, 3, user.position(), user.position(),
                    1.0f, Math.max(5, KarmaConfig.get().auraRefreshTicks) + 15);
        } else {
            KarmaFxPacket.send(user, 4, user.position(), user.position(), 0, 0);
        }
        // The cast requires a server-side level; swap must not run on a client level.
        ServerLevel level = (ServerLevel) user.level();
        level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.PLAYERS, 0.9f, next ? 0.5f : 1.4f);
        level.playSound(null, user.getX(), user.getY(), user.getZ(),
                next ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.6f, next ? 1.6f : 1.2f);
    }

    // ------------------------------------------------------------- Targeting

    /** Entity the caster is looking at (precise ray), else a looser selection. */
    @Nullable
    public static LivingEntity pick(LivingEntity user, double range) {
        Entity hit = GolemCommands.lookedAt(
                user, range, e -> ElectromasterWorld.valid(user, e));
        if (hit instanceof LivingEntity living) return living;
        // Both the precise hit and the loose pick must pass the same validity check.
        LivingEntity loose = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, user, range, 1.0, false, false, false);
        return loose != null && ElectromasterWorld.valid(user, loose) ? loose : null;
    }

    /** Where the view ray ends: the first block hit, or the full range. */
    public static Vec3 rayEnd(LivingEntity user, double range) {
        Vec3 eye = user.getEyePosition();
        Vec3 end = eye.add(user.getViewVector(1.0f).scale(range));
        BlockHitResult block = user.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        return block.getType() == HitResult.Type.MISS ? end : block.getLocation();
    }

    public static Vec3 center(LivingEntity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /** Horizontal facing; +Z when looking straight up or down. */
    public static Vec3 flatLook(LivingEntity user) {
        Vec3 look = user.getViewVector(1.0f);
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // A vertical look has almost no horizontal part, and normalizing that would give no usable
        // direction.
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
    }

    // ---------------------------------------------------------- Gaster Blasters

    /** On the ult, applies Maat's karma to every victim. */
    public static void struck(Kit kit, ManasSkillInstance skill, LivingEntity user, List<LivingEntity> victims) {
        if (!kit.ult()) return;
        for (LivingEntity victim : victims) MaatKarma.apply(kit, skill, user, victim);
    }

    /**
     * One Blue-Soul strike: gravity damage through {@code hurt} with the
     * i-frames cleared, then direct spiritual damage. On the ult a landed hit
     * applies Maat's karma. Returns whether anything landed.
     */
    public static boolean soulHit(Kit kit, ManasSkillInstance instance, LivingEntity user,
                                  LivingEntity target, double spiritual, double gravity, int slot) {
        if (!target.isAlive()) return false;
        boolean hit = false;
        if (gravity > 0.0) {
            // The invulnerability frames are cleared so that a strike arriving soon after another
            // hit is not absorbed. Staggered bones and blasters depend on this.
            target.invulnerableTime = 0;
            hit = target.hurt(kit.skill().createSource(instance, user, TensuraDamageTypes.GRAVITY_ELEMENTAL, slot), (float) gravity);
        }
        // The spiritual part is skipped if the gravity part already killed the target.
        if (spiritual > 0.0 && target.isAlive()) {
            DamageSource soul = kit.skill().createSource(instance, user, TensuraDamageTypes.GRAVITY_ELEMENTAL, slot);
            hit |= TensuraDamageHelper.directSpiritualHurt(target, user, soul, (float) spiritual);
        }
        if (hit && kit.ult()) MaatKarma.apply(kit, instance, user, target);
        return hit;
    }

    /** Ticks to charge; on the ult scaled by Maat's charge multiplier. */
    public static int charge(Kit kit, ManasSkillInstance instance, LivingEntity user, int base) {
        // Charge is always at least one tick. For example, 30 × 0.33 gives ceil(9.9) = 10.
        if (!kit.ult()) return Math.max(1, base);
        return Math.max(1, Mth.ceil(base * MaatCore.chargeMultiplier(instance, user)));
    }

    /**
     * One Gaster Blaster beside the caster's head, on a random side, firing at
     * the picked target or along the view ray. Bad Time casts the surround instead.
     */
    public static void blaster(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        if (cooling(skill, user, kit.blaster())) return;
        if (badTime(skill)) {
            surround(kit, skill, user);
            return;
        }
        KarmaConfig cfg = KarmaConfig.get();
        boolean big = KarmaSkill.has(user, skill, KarmaSkill.Upgrade.BIG_BLASTER);
        // The blaster beam reaches 8 blocks past the targeting range.
        double range = Math.max(4.0, cfg.blasterRange);
        LivingEntity target = pick(user, range);
        // Aim at the target, or at the end of the view ray.
        Vec3 aim = target != null ? center(target) : rayEnd(user, range);

        // Spawn to one side of the head, raised and slightly behind.
        Vec3 forward = flatLook(user);
        // The cross product of up and forward lies horizontal and perpendicular to facing; for
        // forward +Z it gives +X. forward has unit length, so this does too.
        Vec3 left = new Vec3(0.0, 1.0, 0.0).cross(forward).normalize();
        double side = user.getRandom().nextBoolean() ? 1.0 : -1.0;
        float scale = (float) Math.max(0.2, cfg.blasterScale * (big ? cfg.treeBigBlasterScale : 1.0));
        double damage = cfg.blasterDamage * (big ? cfg.treeBigBlasterDamageMultiplier : 1.0);
        // The sideways and vertical offsets scale with the blaster size, but the 0.4 step back
        // does not.
        Vec3 origin = user.getEyePosition()
                .add(left.scale(side * 1.9 * scale))
                .add(0.0, 0.6 * scale, 0.0)
                .subtract(forward.scale(0.4));

        GasterBlasters.Spec spec = GasterBlasters.Spec.of((float) damage, scale, 8383487, 16777215)
                .timing(charge(kit, skill, user, cfg.blasterChargeTicks), cfg.blasterBeamTicks)
                .reach(range + 8.0, cfg.blasterBeamRadius * scale);

        GasterBlasters.spawn(user, kit.skill(), skill, kit.blaster(), origin, target, aim, spec, hit -> {
            if (!hit.isEmpty()) {
                // In normal mode, every landed blaster awards mastery.
                skill.addMasteryPoint(user);
                struck(kit, skill, user, hit);
            }
        });
        skill.setCoolDown(Math.max(0, cfg.blasterCooldownSeconds), kit.blaster());
    }

    /**
     * Bad Time: a staggered ring of blasters around the target. The count grows
     * with mastery; Blaster Choir adds to both the count and its cap.
     */
    public static void surround(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        KarmaConfig cfg = KarmaConfig.get();
        double range = Math.max(4.0, cfg.blasterRange);
        LivingEntity target = pick(user, range);
        if (target == null) {
            KarmaSkill.message(user, Component.translatable("trnightmare.karma.blaster.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        int choir = KarmaSkill.has(user, skill, KarmaSkill.Upgrade.BLASTER_CHOIR) ? Math.max(0, cfg.treeBlasterChoirExtra) : 0;
        // One extra blaster is added per full step of mastery. For example, mastery 250 with 100
        // per blaster gives 2, and 3 base + 2 choir + 2 extra = 7, under a cap of 6 + 2 = 8.
        int extra = (int) Math.floor(Math.max(0.0, skill.getMastery()) / Math.max(1.0, cfg.badTimeMasteryPerBlaster));
        int count = Mth.clamp(Math.max(1, cfg.badTimeBlasterBase) + choir + extra,
                1, Math.max(1, cfg.badTimeBlasterCap) + choir);
        float scale = (float) Math.max(0.2, cfg.blasterScale);
        // Adding half the target's width keeps the ring outside wide targets.
        double radius = Math.max(0.0, cfg.badTimeBlasterRadius) + target.getBbWidth() * 0.5;
        double height = Math.max(1.0, cfg.badTimeBlasterHeight) + target.getBbHeight() * 0.5;
        // A random rotation varies where the ring starts on each cast.
        double offset = user.getRandom().nextDouble() * 6.2831854820251465;
        int stagger = Math.max(0, cfg.badTimeBlasterStagger);
        int chargeTicks = charge(kit, skill, user, cfg.blasterChargeTicks);
        // This one-element array is a mutable flag shared by every blaster of the cast, so the
        // cast awards mastery once at most.
        boolean[] awarded = {false};

        for (int i = 0; i < count; i++) {
            // Blasters are spaced evenly around the ring. Odd indices sit 0.6 higher, and each
            // blaster's charge is delayed by i times stagger so they fire in sequence.
            double ang = offset + 6.2831855F * i / count;
            Vec3 origin = target.position().add(Math.cos(ang) * radius, height + (i % 2) * 0.6,
                    Math.sin(ang) * radius);
            GasterBlasters.Spec spec = GasterBlasters.Spec.of((float) cfg.badTimeBlasterDamage, scale,
                            8383487, 16777215)
                    .timing(chargeTicks + i * stagger, cfg.blasterBeamTicks)
                    .reach(radius + height + 16.0, cfg.blasterBeamRadius * scale);
            GasterBlasters.spawn(user, kit.skill(), skill, kit.blaster(),
                    origin, target, center(target), spec, hit -> {
                struck(kit, skill, user, hit);
                if (!hit.isEmpty() && !awarded[0]) {
                    awarded[0] = true;
                    skill.addMasteryPoint(user);
                }
            });
        }
        skill.setCoolDown(Math.max(0, cfg.badTimeBlasterCooldownSeconds), kit.blaster());
    }

    // ----------------------------------------------------------------- Soul

    /** Flight ticks for a bone at boneSpeed blocks/tick, clamped to 2..40. */
    private static int flight(Vec3 from, Vec3 to) {
        double speed = Math.max(0.2, KarmaConfig.get().boneSpeed);
        // For example, 10 blocks at 0.8 blocks per tick gives ceil(12.5) = 13 ticks. Very short or
        // very long throws are held to 2..40.
        return Mth.clamp(Mth.ceil(from.distanceTo(to) / speed), 2, 40);
    }

    /**
     * Normal mode: one bone thrown from the hand; its damage lands when the
     * flight ends. Bad Time: starts the barrage charge.
     */
    public static void soulPress(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        if (badTime(skill)) {
            startHold(kit, skill, user);
            return;
        }
        if (cooling(skill, user, kit.soul())) return;
        KarmaConfig cfg = KarmaConfig.get();
        ServerLevel level = (ServerLevel) user.level();
        double range = Math.max(4.0, cfg.boneRange);
        LivingEntity target = pick(user, range);

        // From the hand to the target, or to the end of the view ray on a miss.
        Vec3 from = ElectromasterCombat
                .handPoint(user, user.getViewVector(1.0f));
        Vec3 to = target != null ? center(target) : rayEnd(user, range);
        int ticks = flight(from, to);
        KarmaFxPacket.send(level, target != null ? target.getId() : -1,
                2, from, to, 1.0f, ticks,
                level.getRandom().nextLong());

        user.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.SKELETON_SHOOT, SoundSource.PLAYERS, 1.0f, 0.7f);
        // With no target, the bone is only shown and deals no damage, but the cooldown below still
        // applies.
        if (target != null) {
            schedule(user, now(user) + ticks, () -> {
                // A vanished target is a missed throw.
                if (!target.isAlive() || target.level() != user.level()) return;
                if (soulHit(kit, skill, user, target, cfg.boneSpiritualDamage, cfg.boneGravityDamage, kit.soul())) {
                    skill.addMasteryPoint(user);
                    target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                            SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 1.0f, 1.2f);
                }
            });
        }
        skill.setCoolDown(Math.max(0, cfg.boneCooldownSeconds), kit.soul());
    }

    // --------------------------------------------------------- Bad Time Barrage

    /** Seconds to channel before the barrage bursts (Quick Draw may shorten it). */
    private static double holdSeconds(ManasSkillInstance skill, LivingEntity user) {
        KarmaConfig cfg = KarmaConfig.get();
        // Quick Draw can only shorten the hold, never lengthen it.
        return KarmaSkill.has(user, skill, KarmaSkill.Upgrade.QUICK_DRAW)
                ? Math.min(cfg.barrageHoldSeconds, cfg.treeQuickDrawHoldSeconds)
                : cfg.barrageHoldSeconds;
    }

    private static int holdTicks(ManasSkillInstance skill, LivingEntity user) {
        // Seconds are rounded up to ticks. For example, 1.25 s gives 25 ticks and 0.01 s gives 1.
        return Math.max(1, Mth.ceil(holdSeconds(skill, user) * 20.0));
    }

    /**
     * Starts the barrage charge. A hit from an attacker restarts it; it bursts
     * on full charge. Pressing again during a channel, or releasing an
     * unfinished charge, cancels it with the cancel cooldown.
     */
    private static void startHold(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        Hold existing = HOLDS.get(user.getUUID());
        if (existing != null) {
            // A channel hold, which is the ult's kind, is cancelled with the penalty by a second
            // press. For a key-held hold, repeated presses are ignored.
            if (existing.channel) cancelHold(skill, user, true, kit.soul()); // pressing charge again is a mistake
            return;
        }
        if (cooling(skill, user, kit.soul())) return;
        HOLDS.put(user.getUUID(), new Hold(now(user), kit.ult()));
        KarmaFxPacket.send(user, 5, user.position(), user.position(),
                1.0f, holdTicks(skill, user));
        KarmaSkill.message(user, Component.translatable("trnightmare.karma.soul.charging", holdSeconds(skill, user))
                .withStyle(ChatFormatting.AQUA));
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    /** Refreshes the hold's heartbeat; false when nothing is charging. */
    public static boolean holdBeat(ManasSkillInstance skill, LivingEntity user) {
        Hold hold = HOLDS.get(user.getUUID());
        if (hold == null) return false;
        hold.beat = now(user);
        return true;
    }

    /** Key release: a non-channel charge still running is cancelled with the penalty. */
    public static void releaseHold(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        Hold hold = HOLDS.get(user.getUUID());
        if (hold != null && !hold.channel) cancelHold(skill, user, true, kit.soul());
    }

    private static void cancelHold(ManasSkillInstance skill, LivingEntity user, boolean penalty, int slot) {
        if (HOLDS.remove(user.getUUID()) == null) return; // nothing charging
        KarmaFxPacket.send(user, 6, user.position(), user.position(), 0, 0);
        if (penalty) {
            KarmaSkill.message(user, Component.translatable("trnightmare.karma.soul.cancelled")
                    .withStyle(ChatFormatting.GRAY));
            skill.setCoolDown(Math.max(0, KarmaConfig.get().barrageCancelCooldownSeconds), slot);
        }
    }

    private static void tickHold(Kit kit, ManasSkillInstance skill, LivingEntity user, long now) {
        Hold hold = HOLDS.get(user.getUUID());
        if (hold == null) return;
        // Leaving Bad Time, or letting a key-held hold go STALE_TICKS without holdBeat, cancels
        // with the penalty. Channel holds need no heartbeat.
        if (!badTime(skill) || (!hold.channel && now - hold.beat > STALE_TICKS)) {
            cancelHold(skill, user, true, kit.soul());
            return;
        }
        // holdTicks is read again every tick, so a change to Quick Draw applies mid-charge. For
        // example, a hold started at 1000 with 40 ticks bursts at 1040.
        if (now - hold.start >= holdTicks(skill, user)) {
            // The hold is removed before barrage runs, so tickHold cannot fire the burst twice.
            HOLDS.remove(user.getUUID());
            KarmaFxPacket.send(user, 6, user.position(), user.position(), 0, 0);
            barrage(kit, skill, user);
        }
    }

    /**
     * Bad Time scales incoming damage and may start the survival timer; a hit
     * from an attacker (the direct entity when there is no causing one)
     * restarts a running charge.
     */
    public static void takenDamage(Kit kit, ManasSkillInstance skill, LivingEntity user,
                                   DamageSource source, Changeable<Float> amount) {
        Float value = amount.get();
        // amount is shared with other damage handlers. A null or non-positive value is left
        // untouched.
        if (value == null || value <= 0.0f) return;
        boolean bad = badTime(skill);
        if (bad) {
            KarmaConfig cfg = KarmaConfig.get();
            double mult = KarmaSkill.has(user, skill, KarmaSkill.Upgrade.MEGALOVANIA)
                    ? cfg.treeMegalovaniaDamageTaken : cfg.badTimeDamageTaken;
            // A negative multiplier is clamped to 0, which cancels the hit entirely.
            value = (float) (value * Math.max(0.0, mult));
            amount.set(value);
            // Surviving the hit on low health starts the survival timer.
            float left = user.getHealth() - value;
            // For example, at max health 40 and health 10, a scaled hit of 6 leaves 4, which is
            // 0.1 of max. That is below a share of 0.2, so the timer starts. putIfAbsent keeps the
            // first start time.
            if (left > 0.0f && left / Math.max(1.0f, user.getMaxHealth()) < cfg.badTimeSurviveHealthShare) {
                SURVIVE.putIfAbsent(user.getUUID(), now(user));
            }
        }
        // A hit from an attacker restarts the charge.
        Hold hold = HOLDS.get(user.getUUID());
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        // Environmental damage and self-inflicted damage do not restart the charge. Any other
        // attacker restarts both kinds of hold.
        if (hold != null && attacker != null && attacker != user) {
            hold.start = now(user);
            KarmaFxPacket.send(user, 5, user.position(), user.position(),
                    1.0f, holdTicks(skill, user));
            KarmaSkill.message(user, Component.translatable("trnightmare.karma.soul.reset").withStyle(ChatFormatting.RED));
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 1.0f, 0.4f);
        }
    }

    private static void tickSurvive(LivingEntity user, long now) {
        Long at = SURVIVE.get(user.getUUID());
        if (at == null) return;
        if (!user.isAlive()) {
            SURVIVE.remove(user.getUUID());
        } else if (now - at >= Math.max(1, KarmaConfig.get().badTimeSurviveSeconds) * 20L) {
            SURVIVE.remove(user.getUUID());
            LevelFiveProgress.mark(user, "trnightmare_karma_bad_time_survived");
        }
    }

    /**
     * Valid targets that are monsters, mobs targeting the caster, or the
     * caster's last attacker or last victim.
     */
    public static boolean hostile(LivingEntity user, LivingEntity e) {
        if (!ElectromasterWorld.valid(user, e)) return false;
        if (e instanceof Enemy) return true;
        if (e instanceof Mob mob && mob.getTarget() == user) return true;
        return user.getLastHurtByMob() == e || user.getLastHurtMob() == e;
    }

    /**
     * The Bad Time burst: bones thrown at the nearest hostiles in sight within range.
     */
    private static void barrage(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        KarmaConfig cfg = KarmaConfig.get();
        ServerLevel level = (ServerLevel) user.level();
        double radius = Math.max(1.0, cfg.barrageRadius);
        List<LivingEntity> foes = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(radius),
                e -> hostile(user, e) && e.distanceToSqr(user) <= radius * radius && user.hasLineOfSight(e)));
        if (foes.isEmpty()) {
            KarmaSkill.message(user, Component.translatable("trnightmare.karma.soul.no_enemies").withStyle(ChatFormatting.GRAY));
            // A burst with no targets still costs the cancel cooldown.
            skill.setCoolDown(Math.max(0, cfg.barrageCancelCooldownSeconds), kit.soul());
            return;
        }
        // The list is sorted nearest first before truncating, so the cap keeps the closest foes.
        // subList is copied into a new list.
        foes.sort(Comparator.comparingDouble(e -> e.distanceToSqr(user)));
        if (foes.size() > Math.max(1, cfg.barrageMaxEnemies)) {
            foes = new ArrayList<>(foes.subList(0, Math.max(1, cfg.barrageMaxEnemies)));
        }
        int bones = Math.max(1, cfg.barrageBonesPerEnemy
                + (KarmaSkill.has(user, skill, KarmaSkill.Upgrade.BONE_RAIN) ? Math.max(0, cfg.treeBoneRainExtra) : 0));
        int stagger = Math.max(0, cfg.barrageBoneStagger);
        long now = now(user);
        boolean[] awarded = {false};
        for (int j = 0; j < foes.size(); j++) {
            LivingEntity foe = foes.get(j);
            for (int k = 0; k < bones; k++) {
                int slot = k;
                // Bones for one foe are spaced by stagger, and each foe is offset by 0 to 3 ticks.
                // For example, with stagger 3, foe 5 and bone 2 fire at now + 6 + 1.
                schedule(user, now + (long) k * stagger + (j % 4), () ->
                        throwBone(kit, skill, user, foe, slot, bones, awarded));
            }
        }
        // The cooldown starts at the burst, although the bones land later.
        skill.setCoolDown(Math.max(0, cfg.barrageCooldownSeconds), kit.soul());
        KarmaSkill.message(user, Component.translatable("trnightmare.karma.soul.barrage",
                foes.size()).withStyle(ChatFormatting.AQUA));
        level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.SKELETON_HURT,
                SoundSource.PLAYERS, 1.0f, 0.5f);
        level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.8f, 1.8f);
    }

    /** One barrage bone: emerges near the caster, flies to its target, then strikes. */
    private static void throwBone(Kit kit, ManasSkillInstance skill, LivingEntity user,
                                  LivingEntity foe, int slot, int total, boolean[] awarded) {
        // The target is checked both when the bone is thrown and again when it lands.
        if (!foe.isAlive() || foe.level() != user.level()) return;
        if (!(user.level() instanceof ServerLevel level)) return;
        KarmaConfig cfg = KarmaConfig.get();
        Vec3 to = center(foe);
        // Bones start spread along a line above the caster, across the throw direction.
        Vec3 base = user.position().add(0.0, user.getBbHeight() + 0.5, 0.0);
        Vec3 toward = new Vec3(to.x - base.x, 0.0, to.z - base.z);
        toward = toward.lengthSqr() < 1.0e-6 ? flatLook(user) : toward.normalize();
        Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(toward).normalize();
        // Bones are centred across the throw direction. With 5 bones the offsets are -1.4, -0.7,
        // 0, 0.7 and 1.4. Odd slots sit 0.3 higher.
        Vec3 from = base.add(side.scale((slot - (total - 1) * 0.5) * 0.7))
                .add(0.0, 0.3 * (slot % 2), 0.0)
                .subtract(toward.scale(0.3));
        int ticks = flight(from, to);
        KarmaFxPacket.send(level, foe.getId(), 2, from, to, 1.0f, ticks,
                level.getRandom().nextLong());
        level.playSound(null, from.x, from.y, from.z, SoundEvents.SKELETON_SHOOT,
                SoundSource.PLAYERS, 0.6f, 0.8f + 0.1f * slot);
        schedule(user, now(user) + ticks, () -> {
            if (!foe.isAlive() || foe.level() != user.level()) return;
            if (soulHit(kit, skill, user, foe, cfg.barrageSpiritualDamage, cfg.barrageGravityDamage, kit.soul())) {
                foe.level().playSound(null, foe.getX(), foe.getY(), foe.getZ(),
                        SoundEvents.BONE_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 1.3f);
                if (!awarded[0]) { // the attempt levels Mastery once, not once per bone
                    awarded[0] = true;
                    skill.addMasteryPoint(user);
                }
            }
        });
    }

    // ----------------------------------------------------------------- Slam

    /** Slams per grab, plus Fifth Slam's extra. */
    private static int slamCount(ManasSkillInstance skill, LivingEntity user) {
        KarmaConfig cfg = KarmaConfig.get();
        return Math.max(1, cfg.slamCount
                + (KarmaSkill.has(user, skill, KarmaSkill.Upgrade.FIFTH_SLAM) ? Math.max(0, cfg.treeFifthSlamExtra) : 0));
    }

    /** Whether the user has a slam in progress. */
    public static boolean slamming(LivingEntity user) {
        return SLAMS.containsKey(user.getUUID());
    }

    /**
     * Blue Soul: grab the looked-at target and slam it into the ground
     * repeatedly. Bosses are pinned in place instead of lifted when configured.
     */
    public static void slamPress(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        // A new press is ignored while a grab is running.
        if (SLAMS.containsKey(user.getUUID())) return; // one slam at a time
        if (!kit.ult() && !skill.isMastered(user)) {
            KarmaSkill.message(user, Component.translatable("trnightmare.karma.slam.not_mastered")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (!badTime(skill) && !(kit.ult() && MaatConfig.get().blueSoulAnyMode)) {
            KarmaSkill.message(user, Component.translatable("trnightmare.karma.slam.not_bad_time")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (cooling(skill, user, kit.slam())) return;
        KarmaConfig cfg = KarmaConfig.get();
        LivingEntity target = pick(user, Math.max(4.0, cfg.slamRange));
        if (target == null) {
            KarmaSkill.message(user, Component.translatable("trnightmare.karma.slam.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Pinned bosses are held down in place rather than lifted.
        boolean pinned = cfg.slamPinsBosses && ReprisalCombat.isBoss(target);
        // side is perpendicular to the caster-to-target line and is used for the alternating lift
        // offsets. It falls back to facing when both share X and Z.
        Vec3 away = new Vec3(target.getX() - user.getX(), 0.0, target.getZ() - user.getZ());
        away = away.lengthSqr() < 1.0e-6 ? flatLook(user) : away.normalize();
        Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(away).normalize();
        SLAMS.put(user.getUUID(), new Slam(target, pinned, side, now(user)));
        // For example, lift 8, drop 6 and rest 4 give a cycle of 18. Four slams make the effect
        // last 18 × 4 + 20 = 92 ticks.
        int cycle = Math.max(1, cfg.slamLiftTicks) + Math.max(1, cfg.slamDropTicks) + Math.max(0, cfg.slamRestTicks);
        KarmaFxPacket.send(target, 7, target.position(), target.position(),
                1.0f, cycle * slamCount(skill, user) + 20);
        KarmaSkill.message(user, Component.translatable(pinned
                ? "trnightmare.karma.slam.boss" : "trnightmare.karma.slam.grab", target.getDisplayName())
                .withStyle(ChatFormatting.BLUE));
        user.swing(InteractionHand.MAIN_HAND, true);
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 1.0f, 0.6f);
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8f, 0.6f);
        // Gravity Field: show the field around the target for the whole grab.
        if (kit.ult() && KarmaSkill.has(user, skill, KarmaSkill.Upgrade.GRAVITY_FIELD)) {
            KarmaFxPacket.send(target, 11, target.position(), target.position(),
                    (float) MaatConfig.get().gravityFieldRadius,
                    cycle * slamCount(skill, user) + 20);
        }
    }

    /** Refreshes the slam's heartbeat; false when no slam is running. */
    public static boolean slamBeat(ManasSkillInstance skill, LivingEntity user) {
        Slam slam = SLAMS.get(user.getUUID());
        if (slam == null) return false;
        slam.beat = now(user);
        return true;
    }

    /** Key release ends the grab. */
    public static void releaseSlam(Kit kit, ManasSkillInstance skill, LivingEntity user) {
        endSlam(kit, skill, user);
    }

    /** Ends the grab; once a slam has landed it costs the cooldown and awards mastery. */
    private static void endSlam(@Nullable Kit kit, ManasSkillInstance skill, LivingEntity user) {
        // The slam is removed before anything else, so a repeated call returns early and the end
        // packets are sent only once.
        Slam slam = SLAMS.remove(user.getUUID());
        if (slam == null) return;
        KarmaFxPacket.send(slam.target, 8, slam.target.position(),
                slam.target.position(), 0, 0);
        KarmaFxPacket.send(slam.target, 12, slam.target.position(),
                slam.target.position(), 0, 0);
        slam.target.fallDistance = 0.0f; // no fall damage from being dropped
        // forget passes a null kit, and a grab released before any impact has done == 0. Neither
        // case costs the cooldown or awards mastery.
        if (slam.done > 0 && kit != null) {
            skill.setCoolDown(Math.max(0, KarmaConfig.get().slamCooldownSeconds), kit.slam());
            skill.addMasteryPoint(user);
            // On the ult, the grabbed target's gravity stays locked for a while.
            if (kit.ult() && slam.target.isAlive()) {
                MaatGravity.lock(slam.target, Mth.ceil(MaatConfig.get().gravityLockSeconds * 20.0));
            }
        }
    }

    private static void tickSlam(Kit kit, ManasSkillInstance skill, LivingEntity user, long now) {
        Slam slam = SLAMS.get(user.getUUID());
        if (slam == null) return;
        LivingEntity target = slam.target;
        boolean modeOk = badTime(skill) || (kit.ult() && MaatConfig.get().blueSoulAnyMode);
        // The grab ends on a missed heartbeat, a mode change, or the target dying, leaving the
        // level or moving past 64 blocks.
        if (now - slam.beat > STALE_TICKS || !modeOk || !target.isAlive() || target.isRemoved()
                || target.level() != user.level() || target.distanceToSqr(user) > 64.0 * 64.0) {
            endSlam(kit, skill, user);
            return;
        }
        KarmaConfig cfg = KarmaConfig.get();
        target.fallDistance = 0.0f; // no fall damage from being dropped
        if (target instanceof Mob mob) {
            // Navigation is stopped so that pathing does not fight the forced velocity.
            mob.getNavigation().stop();
        }
        if (kit.ult()) MaatGravity.grounded(target);
        switch (slam.phase) {
            case 0 -> { // lift above the target's spot, alternating sides
                if (slam.phaseTick == 0) {
                    // The side alternates with each slam. Even counts lift toward +side and odd
                    // counts toward -side.
                    double sign = (slam.done % 2 == 0) ? 1.0 : -1.0;
                    slam.goal = target.position()
                            .add(slam.side.scale(sign * Math.max(0.0, cfg.slamThrow)))
                            .add(0.0, Math.max(0.5, cfg.slamLiftHeight), 0.0);
                    if (!slam.pinned) {
                        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.8f, 0.8f + 0.15f * slam.done);
                    }
                }
                if (slam.pinned) {
                    // A pinned target keeps only downward vertical motion. It is never lifted or
                    // moved sideways.
                    target.setDeltaMovement(0.0, Math.min(0.0, target.getDeltaMovement().y), 0.0);
                } else {
                    // Each tick the pull covers 35% of the remaining gap, capped at 1.4 blocks per
                    // tick. A gap of 2 blocks gives 0.7; a gap of 6 gives 2.1, capped to 1.4.
                    Vec3 pull = slam.goal.subtract(target.position()).scale(0.35);
                    if (pull.length() > 1.4) pull = pull.normalize().scale(1.4);
                    target.setDeltaMovement(pull);
                }
                // This flags the forced velocity so it is sent to clients.
                target.hurtMarked = true;
                // Lift lasts at least one tick.
                if (++slam.phaseTick >= Math.max(1, cfg.slamLiftTicks)) {
                    slam.phase = 1;
                    slam.phaseTick = 0;
                }
            }
            case 1 -> { // drop
                slam.phaseTick++;
                // Lands when pinned, on touching ground, or once the drop time runs out.
                boolean landed = slam.pinned || (slam.phaseTick > 1 && target.onGround())
                        || slam.phaseTick >= Math.max(1, cfg.slamDropTicks);
                if (landed) {
                    impact(kit, skill, user, slam, cfg, 1.0);
                    return;
                }
                double speed = KarmaSkill.has(user, skill, KarmaSkill.Upgrade.HEAVY_SLAM)
                        ? cfg.treeHeavySlamDropSpeed : cfg.slamDropSpeed;
                target.setDeltaMovement(0.0, -Math.max(0.5, speed), 0.0);
                target.hurtMarked = true;
            }
            case 3 -> { // Wall Slam: thrown into the nearest wall instead of the ground
                slam.phaseTick++;
                MaatConfig mc = MaatConfig.get();
                // Stops near the wall, on a side collision, or once the throw time runs out.
                boolean wall = slam.wallAt != null && target.position().distanceToSqr(slam.wallAt) < 1.6 * 1.6;
                // && binds tighter than ||. The throw ends near the wall, or on a side collision
                // from the second tick on, or on timeout.
                if (wall || slam.phaseTick > 1 && target.horizontalCollision
                        || slam.phaseTick >= Math.max(2, mc.wallSlamTicks)) {
                    // The wall bonus is never below 1.0.
                    impact(kit, skill, user, slam, cfg, Math.max(1.0, mc.wallSlamDamageMultiplier));
                    return;
                }
                // The throw moves at least 0.3 blocks per tick with a slight downward drift.
                target.setDeltaMovement(slam.throwDir.scale(Math.max(0.3, mc.wallSlamSpeed))
                        .add(0.0, -0.05, 0.0));
                target.hurtMarked = true;
            }
            default -> { // rest, then the next slam or the end
                // During rest, horizontal motion keeps 20% per tick while vertical motion is
                // untouched, so the target settles.
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.2, 1.0, 0.2));
                target.hurtMarked = true;
                // phaseTick is incremented before the compare. A rest of 0 ticks therefore still
                // lasts one tick.
                if (++slam.phaseTick >= Math.max(0, cfg.slamRestTicks)) {
                    // The count is checked only after the rest, so the final impact's rest also
                    // plays out.
                    if (slam.done >= slamCount(skill, user)) {
                        endSlam(kit, skill, user);
                        return;
                    }
                    slam.phaseTick = 0;
                    // Maat's Wall Slam: every other slam throws the target toward a nearby wall instead.
                    if (kit.ult() && !slam.pinned && slam.done % 2 == 1
                            && KarmaSkill.has(user, skill, KarmaSkill.Upgrade.WALL_SLAM)) {
                        startThrow(user, slam);
                        return;
                    }
                    slam.phase = 0;
                }
            }
        }
    }

    /** Begin a wall throw: aim at the nearest wall, fall back to a side fling. */
    private static void startThrow(LivingEntity user, Slam slam) {
        LivingEntity target = slam.target;
        // nearestWall may return null, which selects the side fling below.
        Vec3 wall = MaatBones.nearestWall(user, target.position(), MaatConfig.get().boneWallSearchRadius);
        Vec3 dir = wall != null
                ? new Vec3(wall.x - target.getX(), 0.0, wall.z - target.getZ())
                : slam.side.scale(slam.done % 4 == 1 ? 1.0 : -1.0);
        // If the wall point shares the target's X and Z, dir has zero length, so the throw uses
        // the side vector.
        slam.throwDir = dir.lengthSqr() < 1.0e-6 ? slam.side : dir.normalize();
        slam.wallAt = wall;
        slam.phase = 3;
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.8f, 0.7f);
    }

    /**
     * One damage event for a slam arrival — ground or wall — weighted by
     * {@code bonus} and Heavy Slam's multiplier, then the rest phase begins.
     */
    private static void impact(Kit kit, ManasSkillInstance skill, LivingEntity user, Slam slam,
                               KarmaConfig cfg, double bonus) {
        LivingEntity target = slam.target;
        // A pinned target is stopped. Others keep a small downward push.
        target.setDeltaMovement(0.0, slam.pinned ? 0.0 : -0.1, 0.0);
        target.hurtMarked = true;
        target.fallDistance = 0.0f;
        double mult = bonus * (KarmaSkill.has(user, skill, KarmaSkill.Upgrade.HEAVY_SLAM)
                ? cfg.treeHeavySlamDamageMultiplier : 1.0);
        // The return value is ignored; the slam counts whether or not damage lands.
        soulHit(kit, skill, user, target, cfg.slamSpiritualDamage * mult, cfg.slamGravityDamage * mult, kit.slam());
        // A takedown counts toward level-5 progress.
        if (!target.isAlive() || target.isDeadOrDying()) {
            LevelFiveProgress.add(user, "trnightmare_karma_slam_takedowns", 1);
        }
        // Gravity Field: nearby targets take a share of the damage and get their gravity locked.
        if (kit.ult() && KarmaSkill.has(user, skill, KarmaSkill.Upgrade.GRAVITY_FIELD)
                && user.level() instanceof ServerLevel level) {
            MaatConfig mc = MaatConfig.get();
            double r = Math.max(1.0, mc.gravityFieldRadius);
            double share = Math.max(0.0, mc.gravityFieldDamageShare);
            // The area excludes the slammed target and the caster. For example, mult 1.5 and share
            // 0.25 give 0.375 of base damage. The gravity lock applies even when no damage lands.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(r), candidate ->
                    candidate != target && candidate != user
                            && ElectromasterWorld.valid(user, candidate) && candidate.distanceToSqr(target) <= r * r)) {
                soulHit(kit, skill, user, e, cfg.slamSpiritualDamage * mult * share,
                        cfg.slamGravityDamage * mult * share, kit.slam());
                MaatGravity.lock(e, Mth.ceil(mc.gravityLockSeconds * 20.0));
            }
        }
        // The slam counts even when soulHit lands nothing. The grab still ends after slamCount
        // impacts, and endSlam then applies the cooldown.
        slam.done++;
        slam.phase = 2;
        slam.phaseTick = 0;
        Vec3 at = target.position();
        KarmaFxPacket.send(target, 9, at, at,
                Math.max(0.8f, target.getBbWidth() * 1.2f), 0);
        target.level().playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.9f, 0.6f);
        target.level().playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.6f, 1.4f);
    }
}
