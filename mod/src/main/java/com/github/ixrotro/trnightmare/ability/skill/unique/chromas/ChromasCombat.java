/*
 * Runs the combat side of a coloured-hands skill kit: choosing targets, arming one of eight
 * colours, firing that colour's effect, and keeping the timed states (Duality, Polychromatism,
 * Monotone, green shields, cyan tethers, rainbow beams) going from the user's tick. State that
 * must outlast a single cast is kept in the skill instance's tag as flags or end ticks.
 * Short-lived effects sit in static maps keyed by the user's UUID. Delayed hits are queued with
 * schedule and only run when tick reaches runTasks for that same user. tick then advances shield,
 * tether and beam in that order. Outside hooks (shieldIncoming, tetheredDamaged, recordAttack)
 * read the same maps, and forget and logout clear them.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.chromas;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.PeliosSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.pelios.PeliosCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChromasSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.GasterBlasters;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.ChromasConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PeliosConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.network.play2client.ChromasFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor stops instances, so all state is the static
 * maps below plus each skill instance's tag.
 */
public final class ChromasCombat {
    public static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("trnightmare", "chromas_hands");

    /**
     * Set only while a queued hand strike calls player.attack, so the handStrike call that attack
     * triggers sees true and returns false instead of queuing another strike; the initial value is
     * false.
     */
    private static final ThreadLocal<Boolean> HAND_STRIKING = ThreadLocal.withInitial(() -> false);
    /**
     * Tag key for a counter that handStrike increments on every strike; taken modulo 7, it picks
     * which of the seven colour hands swings next.
     */
    private static final String TAG_STRIKE_HAND = "ChromasStrikeHand";

    public static final String TAG_COLOUR = "ChromasColour";
    public static final String TAG_MONOTONE = "ChromasMonotone";
    public static final String TAG_MONO_COLOUR = "ChromasMonoColour";
    /**
     * TAG_DUALITY and TAG_POLY hold the game tick at which the state ends; 0, or any tick already
     * reached, reads as inactive because the active checks need the stored tick to be strictly
     * greater than now.
     */
    public static final String TAG_DUALITY = "ChromasDualityUntil";
    public static final String TAG_POLY = "ChromasPolyUntil";
    /**
     * Written by endPoly for Pelios instances as the game tick from which Polychromatism counts as
     * rested.
     */
    public static final String TAG_POLY_READY = "ChromasPolyReady";

    /**
     * Game tick at or after which tick may fire the next Polychromatism blaster; beginPoly sets it
     * and tick moves it forward after each attempt.
     */
    private static final String TAG_POLY_SHOT = "ChromasPolyShot";
    /**
     * Which giant hand was used last; handIndex flips it on every call made while Duality or
     * Polychromatism is active.
     */
    private static final String TAG_GIANT = "ChromasGiantSide";

    private static final int POLY_BEAM = 0xE2CCFF;
    private static final int POLY_EYE = 0xB040FF;

    /**
     * Per-user queues of delayed actions, filled by schedule and drained by runTasks; an empty
     * queue is removed from the map, and forget and logout drop a user's queue without running it.
     */
    private static final Map<UUID, List<Task>> TASKS = new HashMap<>();
    /**
     * Game tick of the user's last radial selection; handsRelease drops the next release if it
     * comes within 100 ticks of that tick.
     */
    private static final Map<UUID, Long> SKIP_RELEASE = new HashMap<>();
    /**
     * SHIELDS, TETHERS and BEAMS each hold at most one active effect per user, keyed by the user's
     * UUID; a put for the same user replaces the earlier entry.
     */
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();
    private static final Map<UUID, Tether> TETHERS = new HashMap<>();
    private static final Map<UUID, Beam> BEAMS = new HashMap<>();
    /**
     * Keyed by the victim's UUID: the last qualifying skill hit a kit user took, which purple can
     * replay.
     */
    private static final Map<UUID, LastAttack> LAST_ATTACK = new HashMap<>();

    /**
     * The owner entity is stored so runTasks can discard tasks queued by a different entity object
     * that shares the same UUID.
     */
    private record Task(long at, LivingEntity owner, Runnable action) {}

    /**
     * Damage type, raw amount, game tick and display name of a skill hit, recorded by recordAttack
     * and consumed by purple.
     */
    private record LastAttack(ResourceKey<DamageType> type, float amount, long time, Component name) {}

    /**
     * A green shield: reduction is the fraction of incoming damage removed, held between 0 and
     * 0.98 by green; start is the game tick it was raised, used for drain and the time limit;
     * sanctuary also covers the owner and allies near the target.
     */
    private static final class Shield {
        final LivingEntity owner;
        final LivingEntity target;
        final ManasSkillInstance instance;
        final long start;
        final double reduction;
        final boolean sanctuary;

        Shield(LivingEntity owner, LivingEntity target, ManasSkillInstance instance, long start, double reduction, boolean sanctuary) {
            this.owner = owner;
            this.target = target;
            this.instance = instance;
            this.start = start;
            this.reduction = reduction;
            this.sanctuary = sanctuary;
        }
    }

    /**
     * A cyan binding: anchor is the target's position when bound, where a non-puppet target is
     * pulled back to; taken collects damage since the last rope broke and each full cut of it
     * removes one rope; distance is the hold distance used only when puppet is set.
     */
    private static final class Tether {
        final LivingEntity owner;
        final LivingEntity target;
        final ManasSkillInstance instance;
        final long start;
        final Vec3 anchor;
        final double cut;
        int ropes;
        double taken;
        boolean puppet;
        double distance;

        Tether(LivingEntity owner, LivingEntity target, ManasSkillInstance instance, long start, int ropes, double cut) {
            this.owner = owner;
            this.target = target;
            this.instance = instance;
            this.start = start;
            this.anchor = target.position();
            this.ropes = ropes;
            this.cut = cut;
        }
    }

    /**
     * A rainbow beam: until is the game tick it ends, next the tick of the next damage pulse,
     * damage the amount per pulse already multiplied by power; awarded keeps mastery to one point
     * per beam.
     */
    private static final class Beam {
        final LivingEntity target;
        final Skill skill;
        final ManasSkillInstance instance;
        final long until;
        final double damage;
        long next;
        boolean awarded;
        boolean prismatic;

        Beam(LivingEntity target, Skill skill, ManasSkillInstance instance, long until, double damage, long next) {
            this.target = target;
            this.skill = skill;
            this.instance = instance;
            this.until = until;
            this.damage = damage;
            this.next = next;
        }
    }

    private ChromasCombat() {}

    private static ChromasConfig cfg() {
        return ChromasConfig.get();
    }

    /**
     * All stored end ticks and task times in this class are compared against this level game time,
     * not against the entity's own tickCount.
     */
    private static long now(LivingEntity entity) {
        return entity.level().getGameTime();
    }

    /**
     * True only when the mode is on cooldown and the user cannot ignore it. Modes set in this
     * class: 0 for blaster, 1 for the colour hands, 2 for Monotone, 3 for Duality, 4 for
     * Polychromatism.
     */
    public static boolean cooling(ManasSkillInstance instance, LivingEntity user, int mode) {
        return instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(user, mode);
    }

    public static void sound(LivingEntity at, SoundEvent sound, float volume, float pitch) {
        at.level().playSound(null, at.getX(), at.getY(), at.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Strictly greater, so on the end tick itself the state already reads as over; this matches
     * tick, which clears it when now is greater than or equal to the stored tick.
     */
    public static boolean dualityActive(ManasSkillInstance instance, LivingEntity user) {
        return instance.getOrCreateTag().getLong(TAG_DUALITY) > now(user);
    }

    public static boolean polyActive(ManasSkillInstance instance, LivingEntity user) {
        return instance.getOrCreateTag().getLong(TAG_POLY) > now(user);
    }

    public static boolean monotone(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_MONOTONE);
    }

    /**
     * Only colour 7 is gated, by the RAINBOW upgrade; every other value passes, including values
     * outside 0..7.
     */
    public static boolean unlocked(LivingEntity user, ManasSkillInstance instance, int colour) {
        return colour != 7 || ChromasSkill.has(user, instance, ChromasSkill.Upgrade.RAINBOW);
    }

    /**
     * Clamps the stored colour into 0..7 and falls back to 0 when rainbow is stored but locked.
     * Example: a stored 9 clamps to 7, and without RAINBOW the result is 0.
     */
    public static int armed(LivingEntity user, ManasSkillInstance instance) {
        int colour = Mth.clamp(instance.getOrCreateTag().getInt(TAG_COLOUR), 0, 7);
        return unlocked(user, instance, colour) ? colour : 0;
    }

    /**
     * The action runs on the first runTasks call whose now is at or past the given tick, provided
     * it is no more than 60 ticks late; the list is created on first use.
     */
    public static void schedule(LivingEntity user, long at, Runnable action) {
        TASKS.computeIfAbsent(user.getUUID(), k -> new ArrayList<>()).add(new Task(at, user, action));
    }

    /**
     * Due tasks are gathered inside removeIf but run only after it finishes, because actions such
     * as disc and yellow call schedule and append to this same list, which cannot change during
     * removeIf. Tasks an action queues for the current tick wait for the next call. Example: a
     * task due at tick 100 runs if now is 100 to 160 and is dropped at 161.
     */
    private static void runTasks(LivingEntity user, long now) {
        List<Task> list = TASKS.get(user.getUUID());
        if (list == null || list.isEmpty()) {
            return;
        }
        List<Task> due = new ArrayList<>();
        // Tasks from a stale entity or more than 60 ticks overdue are dropped without running.
        list.removeIf(queued -> {
            if (queued.owner != user) {
                return true;
            }
            if (queued.at <= now) {
                if (now - queued.at <= 60) {
                    due.add(queued);
                }
                return true;
            }
            return false;
        });
        // Actions run in the order they were queued, and each may schedule follow-ups into a fresh
        // or existing list for this user.
        for (Task task : due) {
            task.action.run();
        }
        // Looked up again rather than reusing list, because the actions above may have queued new
        // tasks, and the map entry is removed only if it is truly empty.
        List<Task> left = TASKS.get(user.getUUID());
        if (left != null && left.isEmpty()) {
            TASKS.remove(user.getUUID());
        }
    }

    /**
     * Returns the Pelios instance when the entity has one, and otherwise the Chromas instance,
     * which may be null.
     */
    @Nullable
    public static ManasSkillInstance kitInstance(LivingEntity entity) {
        ManasSkillInstance pelios = PeliosSkill.instance(entity);
        return pelios != null ? pelios : ChromasSkill.instance(entity);
    }

    /**
     * Mode number passed for Polychromatism blaster shots: 3 on a Pelios instance, 4 otherwise.
     */
    public static int polyMode(ManasSkillInstance instance) {
        return PeliosSkill.is(instance) ? 3 : 4;
    }

    /**
     * Handles the radial menu. The skip tick is recorded on every call, even when commit is false,
     * so the release that follows is swallowed. On commit the outer id is matched against
     * ChromasLayout.IDS, where the last match wins and an unknown id does nothing. Only an
     * unlocked colour is stored in the tag; a locked one only sends the red message.
     */
    public static void select(ServerPlayer player, String inner, String outer, boolean commit) {
        ManasSkillInstance instance = kitInstance(player);
        if (instance == null) {
            return;
        }
        SKIP_RELEASE.put(player.getUUID(), player.level().getGameTime());
        if (!commit) {
            return;
        }
        int colour = -1;
        for (int i = 0; i < ChromasLayout.IDS.length; i++) {
            if (ChromasLayout.IDS[i].equals(outer)) {
                colour = i;
            }
        }
        if (colour < 0) {
            return;
        }
        Component name = colourName(colour);
        if (!unlocked(player, instance, colour)) {
            ChromasSkill.message(player, Component.translatable("trnightmare.chromas.radial.locked_entry", name).withStyle(ChatFormatting.RED));
            return;
        }
        instance.getOrCreateTag().putInt(TAG_COLOUR, colour);
        instance.markDirty();
        ChromasSkill.message(player, Component.translatable("trnightmare.chromas.radial.armed", name));
        // Pitch rises by 0.05 per colour index, from 1.4 for red (0) to 1.75 for rainbow (7).
        sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.4F + colour * 0.05F);
    }

    /**
     * The index is clamped into 0..7 to build the translation key, and the text is tinted with
     * that colour's layout colour.
     */
    public static Component colourName(int colour) {
        return Component.translatable("trnightmare.chromas.radial." + ChromasLayout.IDS[Mth.clamp(colour, 0, 7)]).withStyle(s -> s.withColor(ChromasLayout.color(colour)));
    }

    public static void clearSkip(LivingEntity entity) {
        SKIP_RELEASE.remove(entity.getUUID());
    }

    /**
     * Always removes the entry, so a stale mark is cleared too; it returns true only if the
     * selection was at most 100 ticks ago.
     */
    private static boolean skipRelease(LivingEntity entity) {
        Long skip = SKIP_RELEASE.remove(entity.getUUID());
        return skip != null && entity.level().getGameTime() - skip <= 100L;
    }

    @Nullable
    public static LivingEntity pick(LivingEntity user, double range) {
        Entity hit = GolemCommands.lookedAt(user, range, e -> ElectromasterWorld.valid(user, e));
        if (hit instanceof LivingEntity living) {
            return living;
        }

        LivingEntity loose = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, user, range, 1.0D, false, false, false);
        return loose != null && ElectromasterWorld.valid(user, loose) ? loose : null;
    }

    /**
     * Stops at the first block collider and ignores fluids; with no block hit it returns the point
     * at full range along the view direction.
     */
    public static Vec3 rayEnd(LivingEntity user, double range) {
        Vec3 eye = user.getEyePosition();
        Vec3 end = eye.add(user.getViewVector(1F).scale(range));
        BlockHitResult block = user.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
        return block.getType() == HitResult.Type.MISS ? end : block.getLocation();
    }

    /**
     * Mid-height of the bounding box straight above the feet, used as the aim point for every
     * targeted effect.
     */
    public static Vec3 center(LivingEntity entity) {
        return entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
    }

    /**
     * A target counts as hostile when it passes ElectromasterWorld.valid and is a monster, is a
     * mob currently targeting the user, or was the user's last attacker or last victim.
     */
    public static boolean hostile(LivingEntity user, LivingEntity e) {
        if (!ElectromasterWorld.valid(user, e)) {
            return false;
        }

        if (e instanceof Enemy) {
            return true;
        }

        if (e instanceof Mob mob && mob.getTarget() == user) {
            return true;
        }

        return user.getLastHurtByMob() == e || user.getLastHurtMob() == e;
    }

    /**
     * Searches a box inflated by radius, then keeps only entities within the true sphere and in
     * line of sight. The list is sorted nearest first, so polyShot takes index 0 as the closest
     * foe.
     */
    public static List<LivingEntity> foes(LivingEntity user, double radius) {
        List<LivingEntity> found = new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(radius), e -> hostile(user, e) && e.distanceToSqr(user) <= radius * radius && user.hasLineOfSight(e)));
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(user)));
        return found;
    }

    /**
     * invulnerableTime is reset first, so quick repeated hits such as pulses and multi-dot blasts
     * are not absorbed by the target's hurt cooldown. The spiritual part equals amount times the
     * share, with a negative share treated as 0, and is applied only if the target survived the
     * first hit. Example: amount 10 and share 0.3 deal 10 normal damage and then 3 spiritual.
     * Returns true if either part landed; a dead target or an amount of 0 or less does nothing.
     */
    public static boolean hit(Skill skill, ManasSkillInstance instance, LivingEntity user, LivingEntity target, ResourceKey<DamageType> type, double amount, double spiritualShare, int mode) {
        if (!target.isAlive() || amount <= 0.0D) {
            return false;
        }

        target.invulnerableTime = 0;
        boolean hit = target.hurt(skill.createSource(instance, user, type, mode), (float) amount);
        double shp = amount * Math.max(0.0D, spiritualShare);

        if (shp > 0.0D && target.isAlive()) {
            hit |= TensuraDamageHelper.directSpiritualHurt(target, user, skill.createSource(instance, user, type, mode), (float) shp);
        }

        return hit;
    }

    /**
     * Outside Duality and Polychromatism the colour uses its own hand, and rainbow (7) uses hand
     * 0. Inside them it returns giant hand 7 or 8 and writes the tag on every call, so each cast
     * must call it exactly once.
     */
    public static int handIndex(ManasSkillInstance instance, LivingEntity user, int colour) {
        if (!dualityActive(instance, user) && !polyActive(instance, user)) {
            return colour == 7 ? 0 : colour;
        }

        // While Duality or Polychromatism is active, the two giant hands alternate.
        CompoundTag tag = instance.getOrCreateTag();
        // Example: with TAG_GIANT unset, the first call stores true and returns 7, the next stores
        // false and returns 8, and so on.
        boolean left = !tag.getBoolean(TAG_GIANT);
        tag.putBoolean(TAG_GIANT, left);
        return left ? 7 : 8;
    }

    /**
     * Resting position of hand index from the layout, based on the user's feet, body yaw and size
     * scale.
     */
    public static Vec3 rest(LivingEntity user, int index) {
        return ChromasLayout.rest(user.position(), user.yBodyRot, ChromasLayout.scale(user), index, 0.0F);
    }

    /**
     * Moves from the rest position toward aim by 2.2 for the giant hands and 1.4 for the others;
     * red, blue and yellow launch from this point.
     */
    public static Vec3 origin(LivingEntity user, int index, Vec3 aim) {
        return ChromasLayout.strike(rest(user, index), aim, ChromasLayout.giant(index) ? 2.2D : 1.4D);
    }

    /**
     * Sends the swing visual for a hand, drawn from its rest position toward aim in the colour of
     * the given colour index.
     */
    public static void use(LivingEntity user, int index, int colour, Vec3 aim) {
        ChromasFxPacket.send(user, -1, 2, rest(user, index), aim, 0.0F, 16, ChromasLayout.color(colour), index, 0L);
    }

    /**
     * Returns false to leave the normal melee alone when a queued strike is already running, the
     * target is not living, the user is a spectator, the feature is off in config, or the kit is
     * missing or not toggled. After those checks the client returns true at once. The server picks
     * the next colour hand, sends the swing visual and queues the real attack.
     */
    public static boolean handStrike(Player player, Entity target) {
        if (HAND_STRIKING.get() || !(target instanceof LivingEntity living)) {
            return false;
        }

        if (player.isSpectator() || !cfg().handStrikeEnabled) {
            return false;
        }

        ManasSkillInstance instance = kitInstance(player);
        if (instance == null || !instance.isToggled()) {
            return false;
        }

        if (player.level().isClientSide()) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // floorMod keeps the hand in 0..6 even for a negative stored counter. Example: a stored 13
        // picks 6 and writes back 14, so the next strike picks 0.
        int colour = Math.floorMod(tag.getInt(TAG_STRIKE_HAND), 7);
        tag.putInt(TAG_STRIKE_HAND, colour + 1);

        int index = handIndex(instance, player, colour);
        ChromasFxPacket.send(player, -1, 2, rest(player, index), center(living), 1.0F, 16, ChromasLayout.color(colour), index, 0L);

        // A negative configured delay is raised to 0; even then the attack waits for this user's
        // next runTasks call rather than running here.
        schedule(player, now(player) + Math.max(0, cfg().handStrikeDelayTicks), () -> {
            if (!player.isAlive() || !living.isAlive() || living.level() != player.level()) {
                return;
            }

            // Guards against the delayed attack triggering another hand strike.
            HAND_STRIKING.set(true);
            try {
                player.attack(living);
            } finally {
                // remove returns the flag to its initial false, so later attacks on this thread
                // can start hand strikes again.
                HAND_STRIKING.remove();
            }
        });

        return true;
    }

    /**
     * The result is a product of factors. Duality's multiplier applies during Duality or
     * Polychromatism, Polychromatism adds its own multiplier on top, and then the Pelios hands
     * factor is applied. An armed Monotone adds its multiplier and is used up by this call.
     * Negative config multipliers count as 0. Example: Duality 2, Poly 1.5, hands factor 1 and
     * Monotone 3 during Poly give 9.
     */
    public static double power(ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        double p = 1.0D;
        boolean poly = polyActive(instance, user);
        if (poly || dualityActive(instance, user)) {
            p *= Math.max(0.0D, cfg.dualityMultiplier);
        }
        if (poly) {
            p *= Math.max(0.0D, cfg.polyMultiplier);
        }
        p *= PeliosCombat.handsPower(instance, user);
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_MONOTONE)) {
            p *= Math.max(0.0D, cfg.monotoneMultiplier);
            int colour = tag.getInt(TAG_MONO_COLOUR);
            // Clearing the flag here is what makes Monotone a one-cast boost, since every colour
            // handler that deals damage or sets strength calls power once.
            tag.putBoolean(TAG_MONOTONE, false);
            instance.markDirty();
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.monotone.released", fmt(cfg.monotoneMultiplier)).withStyle(s -> s.withColor(ChromasLayout.color(colour))));
            ChromasFxPacket.send(user, -1, 3, user.position(), user.position(), 1.0F, 0, ChromasLayout.color(colour), 1, 0L);
            sound(user, SoundEvents.BEACON_POWER_SELECT, 1.0F, 0.5F);
            sendHands(instance, user, instance.isToggled());
        }
        return p;
    }

    /**
     * Whole numbers print without a decimal and others with one decimal place in the default
     * locale. Example: 2.0 gives "2" and 1.5 gives "1.5".
     */
    public static String fmt(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    /**
     * Sends the hands state, and plays the activation sound only when they are being shown.
     */
    public static void handsShown(ManasSkillInstance instance, LivingEntity user, boolean toggled) {
        sendHands(instance, user, toggled);
        if (toggled) {
            sound(user, SoundEvents.BEACON_ACTIVATE, 0.6F, 1.5F);
        }
    }

    /**
     * Packs the state into flags: 8 means toggled, 1 Monotone, 2 Duality and 4 Polychromatism. The
     * hide check masks with 0xe (2, 4 and 8), so Monotone alone does not keep the hands up. The
     * tint comes from the stored Monotone colour even when Monotone is off.
     */
    public static void sendHands(ManasSkillInstance instance, LivingEntity user, boolean toggled) {
        CompoundTag tag = instance.getOrCreateTag();
        int flags = 0;
        if (toggled) {
            flags |= 8;
        }
        if (tag.getBoolean(TAG_MONOTONE)) {
            flags |= 1;
        }
        if (dualityActive(instance, user)) {
            flags |= 2;
        }
        if (polyActive(instance, user)) {
            flags |= 4;
        }
        // Hands are hidden unless toggled, Duality or Polychromatism is set.
        if ((flags & 0xe) == 0) {
            ChromasFxPacket.send(user, -1, 1, user.position(), user.position(), 0.0F, 0, 0, 0, 0L);
            return;
        }
        // For players the duration sent is 15 ticks longer than the resend interval tick uses.
        // Example: a refresh of 20 ticks sends 35, and any refresh below 5 counts as 5, giving 20.
        // Other entities always get 115.
        int life = Math.max(5, cfg().handsRefreshTicks) + 15;
        ChromasFxPacket.send(user, -1, 0, user.position(), user.position(), 0.0F, user instanceof ServerPlayer ? life : 115, ChromasLayout.color(tag.getInt(TAG_MONO_COLOUR)), flags, 0L);
    }

    /**
     * Upgrade sync runs every 20 entity ticks, and the Karma protection and gravity grant every
     * 100, both counted by tickCount. Every other timer here uses level game time.
     */
    public static void tick(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        long now = now(user);
        ChromasConfig cfg = cfg();
        if (user.tickCount % 20 == 0) {
            ChromasSkill.syncUpgrades(instance, user);
        }
        if (user.tickCount % 100 == 0) {
            KarmaCombat.protect(instance);
            KarmaCombat.grantGravity(user);
        }
        CompoundTag tag = instance.getOrCreateTag();
        long duality = tag.getLong(TAG_DUALITY);
        // When Duality runs out, the end tick is cleared. A Pelios instance also starts its mode-3
        // cooldown now, while the Chromas path set the full cooldown when Duality began.
        if (duality > 0 && now >= duality) {
            tag.putLong(TAG_DUALITY, 0);
            instance.markDirty();
            if (PeliosSkill.is(instance)) {
                instance.setCoolDown(Math.max(0, cfg.dualityCooldownSeconds), 3);
            }
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.duality.end").withStyle(ChatFormatting.GRAY));
            sendHands(instance, user, instance.isToggled());
        }
        long poly = tag.getLong(TAG_POLY);
        // While Poly runs, a blaster is tried each time the next-shot tick is reached. A fired
        // shot waits the configured interval, at least 20 ticks, and a shot with no target retries
        // after 10 ticks. Example: 1.5 seconds gives round(30) = 30 ticks.
        if (poly > 0) {
            if (now >= poly) {
                endPoly(instance, user);
            } else if (now >= tag.getLong(TAG_POLY_SHOT)) {
                tag.putLong(TAG_POLY_SHOT, now + (polyShot(skill, instance, user) ? Math.max(20L, Math.round(cfg.polyBlasterIntervalSeconds * 20.0D)) : 10L));
            }
        }
        // Hands are resent every tick for non-players, and for players only on game ticks that are
        // a multiple of the refresh interval, which is at least 5.
        boolean shown = instance.isToggled() || dualityActive(instance, user) || polyActive(instance, user);
        if (shown && (!(user instanceof ServerPlayer) || now % Math.max(5, cfg.handsRefreshTicks) == 0)) {
            sendHands(instance, user, instance.isToggled());
        }

        // Queued tasks run before the shield, tether and beam updates, so hits landing this tick
        // come first.
        runTasks(user, now);
        tickShield(instance, user, now);
        tickTether(user, now);
        tickBeam(user, now);
    }

    /**
     * Cancels everything pending for the user: queued tasks, the skip mark and any blasters. It
     * sends the removal visuals for an active shield, tether or beam, clears the Duality, Poly and
     * Monotone tag states, and hides the hands.
     */
    public static void forget(ManasSkillInstance instance, LivingEntity user) {
        TASKS.remove(user.getUUID());
        SKIP_RELEASE.remove(user.getUUID());
        GasterBlasters.cancel(user);

        Shield shield = SHIELDS.remove(user.getUUID());
        if (shield != null) {
            ChromasFxPacket.send(shield.target, -1, 13, shield.target.position(), shield.target.position(), 0.0F, 0, 0, 0, 0L);
        }

        Tether tether = TETHERS.remove(user.getUUID());
        if (tether != null) {
            ChromasFxPacket.send(user, tether.target.getId(), 10, user.position(), user.position(), 0.0F, 0, 0, 0, 0L);
        }

        if (BEAMS.remove(user.getUUID()) != null) {
            ChromasFxPacket.send(user, -1, 15, user.position(), user.position(), 0.0F, 0, 0, 0, 0L);
        }

        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_DUALITY, 0);
        tag.putLong(TAG_POLY, 0);
        tag.putBoolean(TAG_MONOTONE, false);
        ChromasFxPacket.send(user, -1, 1, user.position(), user.position(), 0.0F, 0, 0, 0, 0L);
    }

    /**
     * Drops every map entry for the user, including LAST_ATTACK, without sending visuals or
     * touching the tag.
     */
    public static void logout(LivingEntity user) {
        SKIP_RELEASE.remove(user.getUUID());
        TASKS.remove(user.getUUID());
        SHIELDS.remove(user.getUUID());
        TETHERS.remove(user.getUUID());
        BEAMS.remove(user.getUUID());
        LAST_ATTACK.remove(user.getUUID());
    }

    /**
     * Uses mode 0 with range at least 4. The aim is the picked target's centre, or the block point
     * along the view. The blaster appears beside the head on a random side: 1.9 times scale
     * sideways, 0.6 times scale up and 0.4 back. Example: scale 1 puts it 1.9 blocks left or
     * right. The cooldown is set whether or not anything is hit, and mastery is granted only when
     * the callback reports a struck entity.
     */
    public static void blaster(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        if (cooling(instance, user, 0)) {
            return;
        }

        ChromasConfig cfg = cfg();
        double range = Math.max(4.0D, cfg.blasterRange);
        LivingEntity target = pick(user, range);
        Vec3 aim = target != null ? center(target) : rayEnd(user, range);

        Vec3 forward = ChromasLayout.forward(user.getYHeadRot());
        Vec3 left = ChromasLayout.left(user.getYHeadRot());
        double side = user.getRandom().nextBoolean() ? 1.0D : -1.0D;
        float scale = (float) Math.max(0.2D, cfg.blasterScale);
        Vec3 origin = user.getEyePosition().add(left.scale(side * 1.9D * scale)).add(0.0D, 0.6D * scale, 0.0D).subtract(forward.scale(0.4D));

        // Beam reach is 8 beyond the pick range, so a target at the edge of range is still inside
        // the beam.
        GasterBlasters.Spec spec = GasterBlasters.Spec.of((float) cfg.blasterDamage, scale, 0x7FEBFF, 0xFFFFFF).timing(cfg.blasterChargeTicks, cfg.blasterBeamTicks).reach(range + 8.0D, 0.9D * scale);
        GasterBlasters.spawn(user, skill, instance, 0, origin, target, aim, spec, struck -> {
            if (!struck.isEmpty()) {
                instance.addMasteryPoint(user);
            }
        });
        instance.setCoolDown(Math.max(0, cfg.blasterCooldownSeconds), 0);
    }

    /**
     * The armed-colour release. The radial skip check comes first. For green, cyan and rainbow, an
     * active effect of that colour is ended instead of casting, and this check comes before the
     * cooldown, so an effect can always be ended. Otherwise the colour handler runs. Only a cast
     * that fires counts toward progress and is echoed through PeliosCombat.
     */
    public static void handsRelease(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        if (skipRelease(user)) {
            return;
        }

        int colour = armed(user, instance);
        if (colour == 3 && SHIELDS.containsKey(user.getUUID())) {
            dropShield(user, true);
            return;
        }
        if (colour == 4 && TETHERS.containsKey(user.getUUID())) {
            endTether(user, Component.translatable("trnightmare.chromas.cyan.released"));
            return;
        }
        if (colour == 7 && BEAMS.containsKey(user.getUUID())) {
            endBeam(user);
            return;
        }

        if (cooling(instance, user, 1)) {
            return;
        }

        // Picked before the handler runs and passed to the echo with the colour's base damage, not
        // the power-scaled amount.
        LivingEntity aimed = pick(user, Math.max(4.0D, cfg().handsRange));
        boolean fired = switch (colour) {
            case 0 -> red(skill, instance, user);
            case 1 -> orange(skill, instance, user);
            case 2 -> yellow(skill, instance, user);
            case 3 -> green(instance, user);
            case 4 -> cyan(instance, user);
            case 5 -> blue(skill, instance, user);
            case 6 -> purple(skill, instance, user);
            default -> rainbow(skill, instance, user, false);
        };
        if (!fired) {
            return;
        }

        // Progress is counted only for colours 0 to 6 and only on a Chromas instance, not a Pelios
        // one.
        if (colour < 7 && instance.getSkill() instanceof ChromasSkill) {
            LevelFiveProgress.add(user, LevelFiveProgress.CHROMAS_COLOUR_USES[colour], 1);
        }

        PeliosCombat.echo(skill, instance, user, colour, aimed, baseDamage(colour));
    }

    /**
     * Nominal total damage per colour before power and upgrades: orange and yellow multiply by
     * their counts, and rainbow multiplies one pulse by the number of pulses. Example: 3 seconds
     * with a 10-tick interval gives 60 / 10 = 6 pulses. Green, cyan and any other value fall to
     * half of purple's damage.
     */
    public static double baseDamage(int colour) {
        ChromasConfig cfg = cfg();
        return switch (colour) {
            case 0 -> cfg.blasterDamage * cfg.redMultiplier;
            case 1 -> cfg.orangeDamage * Math.max(1, cfg.orangeDots);
            case 2 -> cfg.yellowDamage * Math.max(1, cfg.yellowBullets);
            case 5 -> cfg.blueDamage;
            case 6 -> cfg.purpleDamage;
            case 7 -> cfg.rainbowDamage * Math.max(1.0D, cfg.rainbowSeconds * 20.0D / Math.max(1, cfg.rainbowTickInterval));
            default -> cfg.purpleDamage * 0.5D;
        };
    }

    public static void noTarget(LivingEntity user) {
        ChromasSkill.message(user, Component.translatable("trnightmare.chromas.no_target").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Damage multiplies the blaster base, the red multiplier, the overcharge and annihilation
     * multipliers when those upgrades are present, and power. Example: 10 × 2 × 1.5 with
     * overcharge and power 1 gives 30. Scale grows by 1.4 for overcharge, 1.5 for annihilation and
     * 2 for a giant hand, with a floor of 0.3.
     */
    private static boolean red(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        PeliosConfig pc = PeliosConfig.get();
        double range = Math.max(4.0D, cfg.handsRange);
        LivingEntity target = pick(user, range);
        Vec3 aim = target != null ? center(target) : rayEnd(user, range);

        int index = handIndex(instance, user, 0);
        boolean giant = ChromasLayout.giant(index);
        boolean over = ChromasSkill.has(user, instance, ChromasSkill.Upgrade.RED_OVERCHARGE);
        boolean annihilation = PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.RED_ANNIHILATION);
        double p = power(instance, user);
        double damage = cfg.blasterDamage * cfg.redMultiplier * (over ? cfg.redOverchargeMultiplier : 1.0D) * (annihilation ? pc.redAnnihilationMultiplier : 1.0D) * p;
        float scale = (float) Math.max(0.3D, cfg.blasterScale * (over ? 1.4D : 1.0D) * (annihilation ? 1.5D : 1.0D) * (giant ? 2.0D : 1.0D));

        Vec3 hand = origin(user, index, aim);
        Vec3 dir = aim.subtract(hand);
        // Moves the muzzle 0.8 times scale past the hand toward the aim; when aim and hand
        // coincide the hand position is used, so no zero-length direction is normalized.
        Vec3 origin = dir.lengthSqr() < 1.0e-6 ? hand : hand.add(dir.normalize().scale(0.8D * scale));
        use(user, index, 0, aim);

        int red = ChromasLayout.color(0);
        GasterBlasters.Spec spec = GasterBlasters.Spec.of((float) damage, scale, red, annihilation ? 0xFFFFFF : red).timing(10, cfg.blasterBeamTicks).reach(cfg.blasterRange, 0.9D * scale);
        // Extra spiritual damage on top of the blaster, doubled by annihilation and dealt once to
        // each entity the beam struck, after the beam resolves.
        double shp = damage * Math.max(0.0D, cfg.spiritualShare) * (annihilation ? 2.0D : 1.0D);
        GasterBlasters.spawn(user, skill, instance, 1, origin, target, aim, spec, struck -> {
            for (LivingEntity e : struck) {
                if (e.isAlive() && shp > 0.0D) {
                    TensuraDamageHelper.directSpiritualHurt(e, user, skill.createSource(instance, user, TensuraDamageTypes.GRAVITY_ELEMENTAL, 1), (float) shp);
                }
            }
            if (!struck.isEmpty()) {
                instance.addMasteryPoint(user);
            }
        });
        // Cooldown is set right away in mode 1; the blaster itself charges for a fixed 10 ticks
        // before its beam.
        instance.setCoolDown(Math.max(0, cfg.redCooldownSeconds), 1);
        return true;
    }

    /**
     * Each dot hits every valid entity whose box centre lies within blast plus that entity's width
     * of the dot. An entity near several dots takes damage from each, but it appears once in the
     * returned list. Example: blast 1 and width 0.6 reach 1.6 blocks.
     */
    private static List<LivingEntity> blastDots(Skill skill, ManasSkillInstance instance, LivingEntity user, List<Vec3> dots, double blast, double damage) {
        List<LivingEntity> struck = new ArrayList<>();
        for (Vec3 dot : dots) {
            for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class, new AABB(dot, dot).inflate(blast), candidate -> ElectromasterWorld.valid(user, candidate) && candidate.getBoundingBox().getCenter().distanceToSqr(dot) <= (blast + candidate.getBbWidth()) * (blast + candidate.getBbWidth()))) {
                if (hit(skill, instance, user, e, TensuraDamageTypes.FIRE_ELEMENTAL, damage, cfg().spiritualShare, 1) && !struck.contains(e)) {
                    struck.add(e);
                }
            }
        }
        return struck;
    }

    /**
     * Dots are scattered around the target, or the view end point, with a radius scaled by the
     * target's width, at least 1. They all explode together after the fuse, which is at least 10
     * ticks. The same seed goes into the packet and into ChromasLayout.orangeDots here.
     */
    private static boolean orange(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        PeliosConfig pc = PeliosConfig.get();
        double range = Math.max(4.0D, cfg.handsRange);
        LivingEntity target = pick(user, range);
        Vec3 center = target != null ? center(target) : rayEnd(user, range);

        double p = power(instance, user);
        int count = Math.max(1, ChromasSkill.has(user, instance, ChromasSkill.Upgrade.ORANGE_FIREWORKS) ? cfg.orangeFireworksDots : cfg.orangeDots);
        double radius = Math.max(0.5D, cfg.orangeRadius) * (target != null ? Math.max(1.0D, target.getBbWidth()) : 1.0D);
        long seed = user.getRandom().nextLong();
        int fuse = Math.max(10, cfg.orangeFuseTicks);

        int index = handIndex(instance, user, 1);
        use(user, index, 1, center);
        int orange = ChromasLayout.color(1);
        ChromasFxPacket.send(user, -1, 5, center, center, (float) radius, fuse, orange, count, seed);
        sound(user, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.6F);

        List<Vec3> dots = ChromasLayout.orangeDots(seed, count, center, radius);
        double blast = Math.max(0.3D, cfg.orangeBlastRadius);
        // Damage is per dot per entity hit, so an entity inside several blasts takes it several
        // times.
        double damage = cfg.orangeDamage * p;
        boolean chain = PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.ORANGE_CHAIN);

        schedule(user, now(user) + fuse, () -> {
            List<LivingEntity> struck = blastDots(skill, instance, user, dots, blast, damage);
            user.level().playSound(null, center.x, center.y, center.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS, 1.2F, 0.8F);
            user.level().playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
            if (!struck.isEmpty()) {
                instance.addMasteryPoint(user);
            }
            // Without the chain upgrade the cast ends here; with it, every struck entity still
            // alive gets its own smaller ring of dots.
            if (!chain) {
                return;
            }
            int chainFuse = Math.max(4, pc.orangeChainFuseTicks);
            for (LivingEntity e : struck) {
                if (!e.isAlive()) {
                    continue;
                }
                long chainSeed = user.getRandom().nextLong();
                int chainCount = Math.max(1, pc.orangeChainDots);
                // The chain ring's radius is the entity's width, at least 0.8. Its damage is the
                // base damage times the chain share. Chain blasts do not chain again and do not
                // award mastery.
                double chainRadius = Math.max(0.8D, e.getBbWidth());
                Vec3 at = center(e);
                ChromasFxPacket.send(user, -1, 5, at, at, (float) chainRadius, chainFuse, orange, chainCount, chainSeed);
                List<Vec3> chained = ChromasLayout.orangeDots(chainSeed, chainCount, at, chainRadius);
                schedule(user, now(user) + chainFuse, () -> {
                    blastDots(skill, instance, user, chained, blast, damage * Math.max(0.0D, pc.orangeChainShare));
                    user.level().playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.0F, 1.1F);
                });
            }
        });
        instance.setCoolDown(Math.max(0, cfg.orangeCooldownSeconds), 1);
        return true;
    }

    /**
     * Flight time in ticks is ceil(distance × curve / speed), held between 3 and 60, with speed at
     * least 0.1. Example: 10 blocks, curve 1.3 and speed 1 give 13 ticks.
     */
    public static int flight(Vec3 from, Vec3 to, double speed, double curve) {
        return Mth.clamp(Mth.ceil(from.distanceTo(to) * curve / Math.max(0.1D, speed)), 3, 60);
    }

    /**
     * One disc flight. It hits target after the flight time, if the target is still on the same
     * level. On a hit it adds the target to struck, grants mastery once through the shared awarded
     * flag, and, if bounces remain, sends a new disc from the hit point. The new disc goes to the
     * nearest hostile within ricochet reach that is not yet in struck, with damage scaled by the
     * share. Example: 3 bounces at share 0.5 deal 10, 5, 2.5 and 1.25.
     */
    private static void disc(Skill skill, ManasSkillInstance instance, LivingEntity user, LivingEntity target, Vec3 from, int index, float size, double damage, int bounces, List<LivingEntity> struck, boolean[] awarded) {
        ChromasConfig cfg = cfg();
        PeliosConfig pc = PeliosConfig.get();
        Vec3 aim = center(target);
        int ticks = flight(from, aim, cfg.blueSpeed, 1.3D);
        ChromasFxPacket.send(user, target.getId(), 6, from, aim, size, ticks, ChromasLayout.color(5), index, user.getRandom().nextLong());
        schedule(user, now(user) + ticks, () -> {
            if (target.level() != user.level() || !hit(skill, instance, user, target, TensuraDamageTypes.SEVERER_BLADE, damage, cfg.spiritualShare, 1)) {
                return;
            }
            struck.add(target);
            user.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.5F);
            if (!awarded[0]) {
                awarded[0] = true;
                instance.addMasteryPoint(user);
            }
            if (bounces <= 0) {
                return;
            }
            double reach = Math.max(1.0D, pc.blueRicochetRange);
            Vec3 at = center(target);
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(reach), candidate -> hostile(user, candidate) && !struck.contains(candidate))) {
                double d = e.distanceToSqr(at);
                if (d < best && d <= reach * reach) {
                    best = d;
                    next = e;
                }
            }
            if (next != null) {
                disc(skill, instance, user, next, at, index + 1, size, damage * Math.max(0.0D, pc.blueRicochetShare), bounces - 1, struck, awarded);
            }
        });
    }

    /**
     * Each disc gets its own struck list, so several discs can hit the same first target and
     * bounce on their own chains; awarded is shared so the whole cast grants mastery once. With no
     * target only the visuals are sent and nothing is damaged, but the cooldown still applies.
     */
    private static boolean blue(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        double range = Math.max(4.0D, cfg.handsRange);
        LivingEntity target = pick(user, range);
        Vec3 aim = target != null ? center(target) : rayEnd(user, range);

        double p = power(instance, user);
        int count = Math.max(1, ChromasSkill.has(user, instance, ChromasSkill.Upgrade.BLUE_TWIN) ? cfg.blueTwinDiscs : cfg.blueDiscs);
        int bounces = PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.BLUE_RICOCHET) ? Math.max(0, PeliosConfig.get().blueRicochetBounces) : 0;
        int index = handIndex(instance, user, 5);
        Vec3 from = origin(user, index, aim);
        use(user, index, 5, aim);

        double damage = cfg.blueDamage * p;
        float size = ChromasLayout.giant(index) ? 2.0F : 1.0F;
        boolean[] awarded = {false};

        for (int i = 0; i < count; i++) {
            if (target != null) {
                disc(skill, instance, user, target, from, i, size, damage, bounces, new ArrayList<>(), awarded);
            } else {
                ChromasFxPacket.send(user, -1, 6, from, aim, size, flight(from, aim, cfg.blueSpeed, 1.3D), ChromasLayout.color(5), i, user.getRandom().nextLong());
            }
        }
        sound(user, SoundEvents.TRIDENT_THROW.value(), 1.0F, 1.6F);
        instance.setCoolDown(Math.max(0, cfg.blueCooldownSeconds), 1);
        return true;
    }

    /**
     * Bullets are spread one per tick from now through schedule. They take targets in turn: the
     * picked target, plus with Fusillade the nearest foes up to the configured cap, while the
     * bullet count is also multiplied. Example: 6 bullets and 2 targets alternate A, B, A, B, A,
     * B.
     */
    private static boolean yellow(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        PeliosConfig pc = PeliosConfig.get();
        double range = Math.max(4.0D, cfg.handsRange);
        LivingEntity target = pick(user, range);
        Vec3 aim = target != null ? center(target) : rayEnd(user, range);

        double p = power(instance, user);
        int count = Math.max(1, ChromasSkill.has(user, instance, ChromasSkill.Upgrade.YELLOW_BARRAGE) ? cfg.yellowBarrageBullets : cfg.yellowBullets);
        List<LivingEntity> targets = new ArrayList<>();
        if (target != null) {
            targets.add(target);
        }
        if (PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.YELLOW_FUSILLADE)) {
            count *= Math.max(1, pc.yellowFusilladeMultiplier);
            for (LivingEntity foe : foes(user, range)) {
                if (targets.size() >= Math.max(1, pc.yellowFusilladeTargets)) {
                    break;
                }
                if (!targets.contains(foe)) {
                    targets.add(foe);
                }
            }
        }

        int index = handIndex(instance, user, 2);
        use(user, index, 2, aim);
        double damage = cfg.yellowDamage * p;
        boolean[] awarded = {false};
        long now = now(user);

        for (int i = 0; i < count; i++) {
            int slot = i;
            LivingEntity mark = targets.isEmpty() ? null : targets.get(i % targets.size());
            // The hand position is worked out again when each bullet fires, so it follows the
            // user, while the fallback aim stays fixed. The start point is jittered by up to ±0.25
            // on each axis and the goal by up to ±0.3.
            schedule(user, now + i, () -> {
                if (!(user.level() instanceof ServerLevel level)) {
                    return;
                }
                Vec3 hand = origin(user, index, aim);
                Vec3 from = hand.add((level.random.nextDouble() - 0.5D) * 0.5D, (level.random.nextDouble() - 0.5D) * 0.5D, (level.random.nextDouble() - 0.5D) * 0.5D);
                Vec3 goal = (mark != null && mark.isAlive() ? center(mark) : aim).add((level.random.nextDouble() - 0.5D) * 0.6D, (level.random.nextDouble() - 0.5D) * 0.6D, (level.random.nextDouble() - 0.5D) * 0.6D);
                int ticks = flight(from, goal, cfg.yellowSpeed, 1.0D);
                ChromasFxPacket.send(user, -1, 7, from, goal, ChromasLayout.giant(index) ? 1.8F : 1.0F, ticks, ChromasLayout.color(2), slot, level.random.nextLong());
                // The sound plays only on every third bullet (slots 0, 3, 6 …).
                if (slot % 3 == 0) {
                    level.playSound(null, from.x, from.y, from.z, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.7F, 1.8F);
                }
                // A bullet with no mark is visual only; one with a mark deals damage after its
                // flight time, provided the mark is still on the user's level.
                if (mark != null) {
                    schedule(user, now(user) + ticks, () -> {
                        if (mark.level() == user.level() && hit(skill, instance, user, mark, TensuraDamageTypes.BULLET_MAGIC, damage, cfg.spiritualShare, 1) && !awarded[0]) {
                            awarded[0] = true;
                            instance.addMasteryPoint(user);
                        }
                    });
                }
            });
        }
        instance.setCoolDown(Math.max(0, cfg.yellowCooldownSeconds), 1);
        return true;
    }

    /**
     * Targets the ally looked at within green range (at least 2), and otherwise the user. The
     * power factor shrinks the part that still gets through: reduction = 1 − (1 − base) / max(1,
     * power), capped at 0.98. Example: base 0.5 and power 2 give 0.75, and power below 1 is
     * treated as 1.
     */
    private static boolean green(ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        Entity picked = GolemCommands.lookedAt(user, Math.max(2.0D, cfg.greenRange), e -> e instanceof LivingEntity l && l != user && l.isAlive() && (SoulAllies.isAlly(user, l) || user.isAlliedTo(l)));
        LivingEntity target = picked instanceof LivingEntity living ? living : user;

        double p = power(instance, user);
        double base = Mth.clamp(ChromasSkill.has(user, instance, ChromasSkill.Upgrade.GREEN_BULWARK) ? cfg.greenBulwarkReduction : cfg.greenReduction, 0.0D, 1.0D);
        double reduction = Mth.clamp(1.0D - (1.0D - base) / Math.max(1.0D, p), 0.0D, 0.98D);
        boolean sanctuary = PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.GREEN_SANCTUARY);

        SHIELDS.put(user.getUUID(), new Shield(user, target, instance, now(user), reduction, sanctuary));
        int index = handIndex(instance, user, 3);
        use(user, index, 3, center(target));
        ChromasFxPacket.send(target, -1, 12, target.position(), target.position(), (float) reduction, 35, ChromasLayout.color(3), sanctuary ? 1 : 0, 0L);
        sound(target, SoundEvents.BEACON_ACTIVATE, 0.9F, 1.8F);
        ChromasSkill.message(user, Component.translatable("trnightmare.chromas.green.raised", target.getDisplayName(), Math.round(reduction * 100.0D)).withStyle(ChatFormatting.GREEN));
        // Only a 1-second cooldown is set here; the configured green cooldown starts when the
        // shield drops.
        instance.setCoolDown(1, 1);
        return true;
    }

    /**
     * Ends the shield when the target dies, is removed or changes level, moves beyond twice the
     * green range (at least 4) from the user, or outlives the maximum duration. Otherwise, on each
     * full second held, it checks energy, heals under sanctuary and resends the shield visual.
     */
    private static void tickShield(ManasSkillInstance instance, LivingEntity user, long now) {
        Shield shield = SHIELDS.get(user.getUUID());
        if (shield == null) {
            return;
        }

        ChromasConfig cfg = cfg();
        LivingEntity target = shield.target;
        long held = now - shield.start;
        if (!target.isAlive() || target.isRemoved() || target.level() != user.level() || target.distanceToSqr(user) > Math.pow(Math.max(4.0D, cfg.greenRange) * 2.0D, 2.0D) || held > Math.max(1, cfg.greenMaxSeconds) * 20L) {
            dropShield(user, false);
            return;
        }
        if (held <= 0 || held % 20L != 0L) {
            return;
        }

        // The per-second drain grows the longer the shield is held.
        double growth = cfg.greenDrainGrowth * (ChromasSkill.has(user, instance, ChromasSkill.Upgrade.GREEN_BULWARK) ? cfg.greenBulwarkGrowthShare : 1.0D);
        double drain = Math.max(0.0D, cfg.greenBaseDrain + growth * (held / 20L));
        if (EnergyHelper.isOutOfEnergy(user, 0.0D, drain)) {
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.green.out").withStyle(ChatFormatting.RED));
            dropShield(user, false);
            return;
        }
        if (shield.sanctuary) {
            target.heal((float) Math.max(0.0D, PeliosConfig.get().greenSanctuaryHeal));
        }
        ChromasFxPacket.send(target, -1, 12, target.position(), target.position(), (float) shield.reduction, 35, ChromasLayout.color(3), shield.sanctuary ? 1 : 0, 0L);
    }

    /**
     * Does nothing if the user has no shield. byUser only adds the dropped message; the configured
     * cooldown is always set on the shield's own instance.
     */
    private static void dropShield(LivingEntity user, boolean byUser) {
        Shield shield = SHIELDS.remove(user.getUUID());
        if (shield == null) {
            return;
        }
        ChromasFxPacket.send(shield.target, -1, 13, shield.target.position(), shield.target.position(), 0.0F, 0, 0, 0, 0L);
        sound(shield.target, SoundEvents.BEACON_DEACTIVATE, 0.8F, 1.6F);
        if (byUser) {
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.green.dropped").withStyle(ChatFormatting.GRAY));
        }
        shield.instance.setCoolDown(Math.max(0, cfg().greenCooldownSeconds), 1);
    }

    /**
     * Runs over every active shield and applies the first one in map order that covers the victim,
     * so reductions never stack. A shield covers its own target, or, with sanctuary, the owner and
     * the owner's allies within the sanctuary radius of the target on the same level. Example:
     * reduction 0.75 turns 20 damage into 5.
     */
    public static float shieldIncoming(LivingEntity victim, float amount) {
        if (SHIELDS.isEmpty() || amount <= 0.0F) {
            return amount;
        }

        double radius = Math.max(0.0D, PeliosConfig.get().greenSanctuaryRadius);
        for (Shield shield : SHIELDS.values()) {
            if (shield.target == victim) {
                return (float) (amount * (1.0D - shield.reduction));
            }
            if (!shield.sanctuary || victim.level() != shield.target.level() || victim.distanceToSqr(shield.target) > radius * radius) {
                continue;
            }
            if (victim == shield.owner || SoulAllies.isAlly(shield.owner, victim) || shield.owner.isAlliedTo(victim)) {
                return (float) (amount * (1.0D - shield.reduction));
            }
        }
        return amount;
    }

    /**
     * Needs a picked target; with none it reports that and returns false, so no cooldown or echo
     * follows. A rope breaks for each cut amount of damage, which is the configured cut damage
     * times power, at least 1.
     */
    private static boolean cyan(ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        LivingEntity target = pick(user, Math.max(4.0D, cfg.handsRange));
        if (target == null) {
            noTarget(user);
            return false;
        }

        double p = power(instance, user);
        int ropes = Math.max(1, ChromasSkill.has(user, instance, ChromasSkill.Upgrade.CYAN_LATTICE) ? cfg.cyanLatticeRopes : cfg.cyanRopes);
        Tether tether = new Tether(user, target, instance, now(user), ropes, Math.max(1.0D, cfg.cyanRopeCutDamage * p));
        if (PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.CYAN_PUPPET)) {
            PeliosConfig pc = PeliosConfig.get();
            tether.puppet = true;
            // The puppet hold distance is the current distance held between the minimum (at least
            // 1) and the maximum, which is never below the minimum.
            tether.distance = Mth.clamp(target.distanceTo(user), Math.max(1.0D, pc.cyanPuppetMinDistance), Math.max(pc.cyanPuppetMinDistance, pc.cyanPuppetMaxDistance));
        }

        TETHERS.put(user.getUUID(), tether);
        int index = handIndex(instance, user, 4);
        use(user, index, 4, center(target));
        ChromasFxPacket.send(user, target.getId(), 9, user.position(), center(target), 0.0F, 35, ChromasLayout.color(4), ropes, 0L);
        sound(target, SoundEvents.LEASH_KNOT_PLACE, 1.0F, 0.8F);
        ChromasSkill.message(user, Component.translatable(tether.puppet ? "trnightmare.pelios.cyan.puppet" : "trnightmare.chromas.cyan.bound", target.getDisplayName(), ropes).withStyle(ChatFormatting.AQUA));
        // As with green, only a 1-second cooldown is set now, and the configured one starts in
        // endTether.
        instance.setCoolDown(1, 1);
        return true;
    }

    /**
     * Ends the tether if the target is gone, on another level or past the time limit, and snaps it
     * beyond the break distance. Otherwise the target's velocity is overwritten toward the anchor
     * every tick, and the rope visual is resent each full second.
     */
    private static void tickTether(LivingEntity user, long now) {
        Tether tether = TETHERS.get(user.getUUID());
        if (tether == null) {
            return;
        }

        ChromasConfig cfg = cfg();
        LivingEntity target = tether.target;
        if (!target.isAlive() || target.isRemoved() || target.level() != user.level() || now - tether.start > Math.max(1, cfg.cyanMaxSeconds) * 20L) {
            endTether(user, Component.translatable("trnightmare.chromas.cyan.faded"));
            return;
        }
        if (target.distanceToSqr(user) > cfg.cyanBreakDistance * cfg.cyanBreakDistance) {
            endTether(user, Component.translatable("trnightmare.chromas.cyan.snapped"));
            return;
        }

        // A puppet is dragged to a point in front of the user's eyes; otherwise it is held at where it was bound.
        Vec3 anchor = tether.anchor;
        double strength = 0.25D;
        if (tether.puppet) {
            anchor = user.getEyePosition().add(user.getViewVector(1F).scale(tether.distance)).subtract(0.0D, target.getBbHeight() * 0.5D, 0.0D);
            strength = Math.max(0.05D, PeliosConfig.get().cyanPuppetPull);
        }

        Vec3 off = anchor.subtract(target.position());
        // When more than 0.5 blocks off (squared 0.25), the pull is offset × strength, capped at
        // 0.8 per tick or 1.4 for a puppet. Example: 4 blocks at 0.25 gives 1.0, cut to 0.8. For a
        // non-puppet, upward speed is capped at the pull plus 0.02 while falling is kept.
        if (off.lengthSqr() > 0.25D) {
            Vec3 pull = off.scale(strength);
            double cap = tether.puppet ? 1.4D : 0.8D;
            if (pull.length() > cap) {
                pull = pull.normalize().scale(cap);
            }
            target.setDeltaMovement(pull.x, tether.puppet ? pull.y : Math.min(target.getDeltaMovement().y, pull.y + 0.02D), pull.z);
        } else {
            // Close to the anchor, horizontal speed is damped to 10% each tick; a puppet is also
            // damped vertically.
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.1D, tether.puppet ? 0.1D : 1.0D, 0.1D));
        }
        // Fall distance is reset, hurtMarked makes the new velocity reach the client, and a mob's
        // pathing is stopped so it does not walk against the pull.
        target.fallDistance = 0.0F;
        target.hurtMarked = true;
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        if ((now - tether.start) % 20L == 0L) {
            ChromasFxPacket.send(user, target.getId(), 9, user.position(), center(target), 0.0F, 35, ChromasLayout.color(4), tether.ropes, 0L);
        }
    }

    /**
     * Loops over a copy because endTether removes entries from TETHERS. Damage collects in taken
     * and each full cut breaks one rope, with the rest carried over. Example: cut 10, 3 ropes and
     * a 25 hit break 2, carry 5 and leave 1. When the ropes reach 0 the tether snaps.
     */
    public static void tetheredDamaged(LivingEntity victim, float amount) {
        if (TETHERS.isEmpty() || amount <= 0.0F) {
            return;
        }

        for (Tether tether : new ArrayList<>(TETHERS.values())) {
            if (tether.target != victim) {
                continue;
            }
            tether.taken += amount;
            int before = tether.ropes;
            while (tether.taken >= tether.cut && tether.ropes > 0) {
                tether.taken -= tether.cut;
                tether.ropes--;
            }
            if (tether.ropes <= 0) {
                endTether(tether.owner, Component.translatable("trnightmare.chromas.cyan.snapped"));
                continue;
            }
            if (tether.ropes != before) {
                ChromasSkill.message(tether.owner, Component.translatable("trnightmare.chromas.cyan.cut", tether.ropes).withStyle(ChatFormatting.AQUA));
                sound(victim, SoundEvents.LEASH_KNOT_BREAK, 1.0F, 1.2F);
                ChromasFxPacket.send(tether.owner, victim.getId(), 9, tether.owner.position(), center(victim), 0.0F, 35, ChromasLayout.color(4), tether.ropes, 0L);
            }
        }
    }

    /**
     * Does nothing if there is no tether. Otherwise it sends the release visual, reports why, and
     * starts the configured cyan cooldown on the tether's instance.
     */
    private static void endTether(LivingEntity user, Component why) {
        Tether tether = TETHERS.remove(user.getUUID());
        if (tether == null) {
            return;
        }
        ChromasFxPacket.send(user, tether.target.getId(), 10, user.position(), user.position(), 0.0F, 0, 0, 0, 0L);
        sound(tether.target, SoundEvents.LEASH_KNOT_BREAK, 1.0F, 0.9F);
        ChromasSkill.message(user, why.copy().withStyle(ChatFormatting.GRAY));
        tether.instance.setCoolDown(Math.max(0, cfg().cyanCooldownSeconds), 1);
    }

    /**
     * Records only damage above 0 from a Tensura skill source that is not the victim's own and not
     * from a Chromas or Pelios skill, and only when the victim has the kit and the damage type has
     * a registry key. Each new record replaces the last.
     */
    public static void recordAttack(LivingEntity victim, DamageSource source, float amount) {
        if (amount <= 0.0F) {
            return;
        }
        if (!(source instanceof TensuraDamageSource tensura)) {
            return;
        }
        if (source.getEntity() == victim) {
            return;
        }

        ManasSkillInstance attack = tensura.tensura$getAbilityInstance();
        if (attack == null || attack.getSkill() instanceof ChromasSkill || attack.getSkill() instanceof PeliosSkill) {
            return;
        }
        if (kitInstance(victim) == null) {
            return;
        }

        ResourceKey<DamageType> type = source.typeHolder().unwrapKey().orElse(null);
        if (type == null) {
            return;
        }
        // Falls back to the skill id as plain text when the skill has no name.
        Component name = attack.getSkill().getName() != null ? attack.getSkill().getName() : Component.literal(String.valueOf(attack.getSkillId()));
        LAST_ATTACK.put(victim.getUUID(), new LastAttack(type, amount, victim.level().getGameTime(), name));
    }

    /**
     * Needs a picked target. A Pelios user copies the last recorded hit unless sneaking; a Chromas
     * user copies only with the Void Touched upgrade. A copy is used only if it is within the time
     * window, and it is removed once taken. The spike hits 6 ticks later and then roots the
     * target.
     */
    private static boolean purple(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        LivingEntity target = pick(user, Math.max(4.0D, cfg.handsRange));
        if (target == null) {
            noTarget(user);
            return false;
        }

        boolean pelios = PeliosSkill.is(instance);
        boolean copies = pelios ? !user.isShiftKeyDown() : ChromasSkill.has(user, instance, ChromasSkill.Upgrade.VOID_TOUCHED);
        LastAttack last = null;
        if (copies) {
            LastAttack stored = LAST_ATTACK.get(user.getUUID());
            if (stored != null && now(user) - stored.time <= Math.max(1, cfg.voidWindowSeconds) * 20L) {
                last = LAST_ATTACK.remove(user.getUUID());
            }
        }

        boolean abyss = PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.PURPLE_ABYSS);
        double extra = abyss ? Math.max(0.0D, PeliosConfig.get().purpleAbyssMultiplier) : 1.0D;
        double p = power(instance, user) * extra;
        int index = handIndex(instance, user, 6);
        use(user, index, 6, center(target));
        int tint = last != null ? 0x5A1A8C : ChromasLayout.color(6);
        ChromasFxPacket.send(user, target.getId(), 11, target.position(), target.position(), target.getBbWidth(), 30, tint, Math.max(1, cfg.purpleSpikes) + (abyss ? 3 : 0), user.getRandom().nextLong());
        sound(target, SoundEvents.EVOKER_FANGS_ATTACK, 1.0F, 0.7F);

        final LastAttack copied = last;
        double rootSeconds = abyss ? PeliosConfig.get().purpleAbyssRootSeconds : cfg.purpleRootSeconds;

        schedule(user, now(user) + 6L, () -> {
            if (!target.isAlive() || target.level() != user.level()) {
                return;
            }

            boolean struck;
            if (copied != null) {
                // A copied hit is capped at the configured maximum before power. Example: a stored
                // 40 with cap 25 and power 2 deals 50, using the copied damage type.
                double damage = Math.min(copied.amount, Math.max(0.0D, cfg.voidMaxDamage)) * p;
                struck = hit(skill, instance, user, target, copied.type, damage, cfg.spiritualShare, 1);
                ChromasSkill.message(user, Component.translatable("trnightmare.chromas.purple.void", copied.name).withStyle(ChatFormatting.DARK_PURPLE));
            } else {
                struck = hit(skill, instance, user, target, TensuraDamageTypes.DARKNESS_ELEMENTAL, cfg.purpleDamage * p, cfg.spiritualShare, 1);
            }

            // The root is slowness at amplifier 9 for the root time, at least 1 tick, and the
            // target's horizontal speed and any upward speed are zeroed.
            int root = Math.max(1, (int) Math.round(rootSeconds * 20.0D));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, root, 9, false, false), user);
            target.setDeltaMovement(0.0D, Math.min(0.0D, target.getDeltaMovement().y), 0.0D);
            target.hurtMarked = true;

            if (struck) {
                instance.addMasteryPoint(user);
            }
        });

        instance.setCoolDown(Math.max(0, cfg.purpleCooldownSeconds), 1);
        return true;
    }

    /**
     * free is used by Monotone Rainbow: it skips the unlock check, the split mode and the
     * cooldown. Sneaking with Rainbow Split fires shards instead of the beam. Otherwise any
     * earlier beam is ended and a new one is stored, and tickBeam deals its damage.
     */
    public static boolean rainbow(Skill skill, ManasSkillInstance instance, LivingEntity user, boolean free) {
        ChromasConfig cfg = cfg();
        if (!free && !ChromasSkill.has(user, instance, ChromasSkill.Upgrade.RAINBOW)) {
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.radial.locked_entry", colourName(7)).withStyle(ChatFormatting.RED));
            return false;
        }

        double range = Math.max(4.0D, cfg.rainbowRange);
        LivingEntity target = pick(user, range);

        if (!free && user.isShiftKeyDown() && ChromasSkill.has(user, instance, ChromasSkill.Upgrade.RAINBOW_SPLIT)) {
            List<LivingEntity> targets = new ArrayList<>();
            if (target != null) {
                targets.add(target);
            }
            // Split targets are the picked target, then every visible foe within the smaller of
            // range and 16 blocks, nearest first, without duplicates.
            for (LivingEntity foe : foes(user, Math.min(range, 16.0D))) {
                if (!targets.contains(foe)) {
                    targets.add(foe);
                }
            }
            if (targets.isEmpty()) {
                noTarget(user);
                return false;
            }

            double p = power(instance, user);
            double damage = cfg.rainbowShardDamage * p;
            int shards = Math.max(1, cfg.rainbowShards);
            boolean[] awarded = {false};

            // Shards cycle through the targets and through hands 0 to 6 at a fixed speed of 1.1,
            // with a fixed spiritual share of 0.5; the whole cast grants mastery once.
            for (int i = 0; i < shards; i++) {
                LivingEntity t = targets.get(i % targets.size());
                int hand = i % 7;
                Vec3 from = rest(user, hand);
                use(user, hand, hand, center(t));
                int ticks = flight(from, center(t), 1.1D, 1.3D);
                ChromasFxPacket.send(user, t.getId(), 8, from, center(t), 1.0F, ticks, ChromasLayout.color(hand), i, user.getRandom().nextLong());
                schedule(user, now(user) + ticks, () -> {
                    if (t.level() == user.level() && hit(skill, instance, user, t, TensuraDamageTypes.MAGIC_GENERIC, damage, 0.5D, 1) && !awarded[0]) {
                        awarded[0] = true;
                        instance.addMasteryPoint(user);
                    }
                });
            }

            sound(user, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 1.4F);
            instance.setCoolDown(Math.max(0, cfg.rainbowCooldownSeconds), 1);
            return true;
        }

        if (target == null) {
            noTarget(user);
            return false;
        }

        // Only one beam per user: any current beam is closed with its visual before the new one
        // replaces it.
        endBeam(user);
        boolean prismatic = PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.PRISMATIC_RAY);
        PeliosConfig pc = PeliosConfig.get();
        double p = power(instance, user) * (prismatic ? Math.max(0.0D, pc.prismaticDamageMultiplier) : 1.0D);
        int duration = Math.max(1, (int) Math.round(cfg.rainbowSeconds * 20.0D));
        long now = now(user);

        // next starts at now, so the first pulse is due on the first tickBeam call; duration is at
        // least 1 tick and damage is per pulse.
        Beam beam = new Beam(target, skill, instance, now + duration, cfg.rainbowDamage * p, now);
        beam.prismatic = prismatic;
        BEAMS.put(user.getUUID(), beam);

        for (int i = 0; i < 7; i++) {
            use(user, i, i, center(target));
        }
        float width = prismatic ? (float) Math.max(1.0D, pc.prismaticWidthMultiplier) : 1.0F;
        ChromasFxPacket.send(user, target.getId(), 14, user.position(), center(target), width, duration + 5, 0xFFFFFF, 0, user.getRandom().nextLong());
        sound(user, SoundEvents.BEACON_POWER_SELECT, 1.2F, 1.2F);
        sound(user, SoundEvents.WARDEN_SONIC_CHARGE, 0.6F, prismatic ? 1.2F : 1.8F);

        if (!free) {
            instance.setCoolDown(Math.max(0, cfg.rainbowCooldownSeconds), 1);
        }
        return true;
    }

    /**
     * Ends the beam when it expires, when the target dies or changes level, moves out of rainbow
     * range, or leaves line of sight. Otherwise it deals one pulse each interval, at least 1 tick.
     */
    private static void tickBeam(LivingEntity user, long now) {
        Beam beam = BEAMS.get(user.getUUID());
        if (beam == null) {
            return;
        }

        ChromasConfig cfg = cfg();
        LivingEntity target = beam.target;
        if (now >= beam.until || !target.isAlive() || target.level() != user.level() || target.distanceToSqr(user) > cfg.rainbowRange * cfg.rainbowRange || !user.hasLineOfSight(target)) {
            endBeam(user);
            return;
        }
        if (now < beam.next) {
            return;
        }

        beam.next = now + Math.max(1, cfg.rainbowTickInterval);
        boolean struck = hit(beam.skill, beam.instance, user, target, TensuraDamageTypes.MAGIC_GENERIC, beam.damage, 0.5D, 1);
        if (beam.prismatic) {
            // The prismatic ray also hits everything whose box crosses the line to the target.
            double radius = Math.max(0.2D, PeliosConfig.get().prismaticRadius);
            Vec3 from = user.getEyePosition();
            Vec3 to = center(target);
            // The search box around the eye-to-target segment is padded by radius + 1. An entity
            // counts only if its box, grown by the radius, actually meets that segment, and the
            // main target is left out so it is not hit twice.
            for (LivingEntity e : user.level().getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(radius + 1.0D), candidate -> candidate != target && ElectromasterWorld.valid(user, candidate) && candidate.getBoundingBox().inflate(radius).clip(from, to).isPresent())) {
                struck |= hit(beam.skill, beam.instance, user, e, TensuraDamageTypes.MAGIC_GENERIC, beam.damage, 0.5D, 1);
            }
        }
        if (struck && !beam.awarded) {
            beam.awarded = true;
            beam.instance.addMasteryPoint(user);
        }
    }

    private static void endBeam(LivingEntity user) {
        if (BEAMS.remove(user.getUUID()) != null) {
            ChromasFxPacket.send(user, -1, 15, user.position(), user.position(), 0.0F, 0, 0, 0, 0L);
        }
    }

    /**
     * When Monotone is already armed and the Pelios Monotone Rainbow upgrade is owned, a free
     * rainbow beam fires instead. Its power call uses up the armed Monotone.
     */
    public static void monotonePress(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        if (monotone(instance) && PeliosSkill.peliosHas(user, instance, PeliosSkill.Upgrade.MONOTONE_RAINBOW)) {
            rainbow(skill, instance, user, true);
        } else {
            monotone(instance, user);
        }
    }

    /**
     * If Monotone is already armed it only repeats the reminder. Otherwise, when not cooling in
     * mode 2, it arms Monotone with the current colour as the tint, starts the cooldown and
     * refreshes the hands; the next power call uses it.
     */
    public static void monotone(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        ChromasConfig cfg = cfg();
        if (tag.getBoolean(TAG_MONOTONE)) {
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.monotone.ready", fmt(cfg.monotoneMultiplier)).withStyle(ChatFormatting.GRAY));
            return;
        }
        if (cooling(instance, user, 2)) {
            return;
        }

        int colour = armed(user, instance);
        tag.putBoolean(TAG_MONOTONE, true);
        tag.putInt(TAG_MONO_COLOUR, colour);
        instance.markDirty();
        instance.setCoolDown(Math.max(0, cfg.monotoneCooldownSeconds), 2);
        ChromasFxPacket.send(user, -1, 3, user.position(), user.position(), 0.0F, 0, ChromasLayout.color(colour), 0, 0L);
        ChromasSkill.message(user, Component.translatable("trnightmare.chromas.monotone.armed", colourName(colour), fmt(cfg.monotoneMultiplier)));
        sound(user, SoundEvents.BEACON_ACTIVATE, 1.0F, 0.6F);
        sound(user, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.5F);
        sendHands(instance, user, instance.isToggled());
    }

    /**
     * Sets only the end tick and the visuals; the callers set the cooldown.
     */
    public static void beginDuality(ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        int seconds = Math.max(1, cfg.dualitySeconds);
        instance.getOrCreateTag().putLong(TAG_DUALITY, now(user) + seconds * 20L);
        instance.markDirty();
        ChromasFxPacket.send(user, -1, 4, user.position(), user.position(), 1.0F, 0, 0xFFFFFF, 0, 0L);
        ChromasSkill.message(user, Component.translatable("trnightmare.chromas.duality.start", seconds, fmt(cfg.dualityMultiplier)).withStyle(ChatFormatting.WHITE));
        sound(user, SoundEvents.WITHER_SPAWN, 0.5F, 1.6F);
        sendHands(instance, user, instance.isToggled());
    }

    /**
     * Ending early restarts the cooldown at the plain Duality cooldown from now, in the caller's
     * mode. Example: 20 seconds active plus 60 cooldown set 80 at start; ending after 5 seconds
     * leaves 60 from then.
     */
    public static void endDuality(ManasSkillInstance instance, LivingEntity user, int cooldownMode) {
        instance.getOrCreateTag().putLong(TAG_DUALITY, 0);
        instance.markDirty();
        instance.setCoolDown(Math.max(0, cfg().dualityCooldownSeconds), cooldownMode);
        ChromasSkill.message(user, Component.translatable("trnightmare.chromas.duality.end").withStyle(ChatFormatting.GRAY));
        sendHands(instance, user, instance.isToggled());
    }

    /**
     * The first blaster comes 20 ticks after the start. Duality is cleared, since power already
     * applies the Duality multiplier while Poly runs.
     */
    public static void beginPoly(ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        int seconds = Math.max(1, cfg.polySeconds);
        long now = now(user);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_POLY, now + seconds * 20L);
        tag.putLong(TAG_POLY_SHOT, now + 20L);
        tag.putLong(TAG_DUALITY, 0L);
        instance.markDirty();

        ChromasFxPacket.send(user, -1, 4, user.position(), user.position(), 2.0F, 0, POLY_EYE, 1, 0L);
        ChromasSkill.message(user, Component.translatable("trnightmare.chromas.poly.start", seconds).withStyle(ChatFormatting.LIGHT_PURPLE));
        sound(user, SoundEvents.WITHER_SPAWN, 0.8F, 1.2F);
        sound(user, SoundEvents.BEACON_ACTIVATE, 1.0F, 0.5F);
        sendHands(instance, user, instance.isToggled());
    }

    /**
     * Acts as a toggle: an active Duality is ended early, and Duality cannot start while Poly
     * runs. The cooldown covers the active time plus the rest, so it ends the configured cooldown
     * after Duality expires naturally.
     */
    public static void duality(ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        if (!ChromasSkill.has(user, instance, ChromasSkill.Upgrade.DUALITY)) {
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.locked").withStyle(ChatFormatting.RED));
            return;
        }

        if (dualityActive(instance, user)) {
            endDuality(instance, user, 3);
            return;
        }
        if (polyActive(instance, user)) {
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.duality.poly").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (cooling(instance, user, 3)) {
            return;
        }

        beginDuality(instance, user);
        instance.setCoolDown(Math.max(1, cfg.dualitySeconds) + Math.max(0, cfg.dualityCooldownSeconds), 3);
    }

    /**
     * Needs the upgrade and full mastery. Acting as a toggle, it ends an active Poly at once, and
     * its cooldown likewise covers the duration plus the rest.
     */
    public static void polychromatism(ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        if (!ChromasSkill.has(user, instance, ChromasSkill.Upgrade.POLYCHROMATISM)) {
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.locked").withStyle(ChatFormatting.RED));
            return;
        }

        if (!instance.isMastered(user)) {
            ChromasSkill.message(user, Component.translatable("trnightmare.chromas.poly.not_mastered").withStyle(ChatFormatting.RED));
            return;
        }
        if (polyActive(instance, user)) {
            endPoly(instance, user);
            return;
        }
        if (cooling(instance, user, 4)) {
            return;
        }

        beginPoly(instance, user);
        instance.setCoolDown(Math.max(1, cfg.polySeconds) + Math.max(0, cfg.polyCooldownSeconds), 4);
    }

    /**
     * Uses the picked target, or else the nearest visible foe. It returns false with no target, so
     * tick retries soon. The blaster appears above and behind the body, further for a larger
     * scale, with fixed timing of 24 and 20 and no mastery callback.
     */
    private static boolean polyShot(Skill skill, ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        double range = Math.max(4.0D, cfg.polyBlasterRange);
        LivingEntity target = pick(user, range);
        if (target == null) {
            List<LivingEntity> foes = foes(user, range);
            target = foes.isEmpty() ? null : foes.get(0);
        }
        if (target == null) {
            return false;
        }

        double s = ChromasLayout.scale(user);
        float scale = (float) Math.max(1.0D, cfg.polyBlasterScale);
        Vec3 origin = ChromasLayout.local(user.position(), user.yBodyRot, s, 0.0D, 2.2D + scale * 0.6D, -1.2D - scale * 0.5D);
        GasterBlasters.Spec spec = GasterBlasters.Spec.of((float) cfg.polyBlasterDamage, scale, POLY_BEAM, POLY_EYE).timing(24, 20).reach(range + 10.0D, 0.6D * scale);
        GasterBlasters.spawn(user, skill, instance, polyMode(instance), origin, target, center(target), spec, null);
        return true;
    }

    /**
     * Whether Poly expires or is cancelled, it applies Weakness and Slowness at amplifier 1 for
     * the exhaust time and drains the configured share, held in 0..1, of the user's maximum
     * magicules.
     */
    public static void endPoly(ManasSkillInstance instance, LivingEntity user) {
        ChromasConfig cfg = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_POLY, 0);
        instance.markDirty();

        int ticks = Math.max(0, cfg.polyExhaustSeconds) * 20;
        if (ticks > 0) {
            user.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1));
            user.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1));
        }
        double drain = EnergyHelper.getMaxMagicule(user) * Mth.clamp(cfg.polyMagiculeShare, 0.0D, 1.0D);
        if (drain > 0.0D) {
            EnergyHelper.drainEnergy(user, null, drain, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        }
        // A Pelios instance records when Poly is rested and starts the mode-3 cooldown. A Chromas
        // instance resets its mode-4 cooldown to the configured value from now, replacing the one
        // set at start.
        if (PeliosSkill.is(instance)) {
            tag.putLong(TAG_POLY_READY, now(user) + Math.max(0, cfg.polyCooldownSeconds) * 20L);
            instance.setCoolDown(Math.max(0, cfg.dualityCooldownSeconds), 3);
        } else {
            instance.setCoolDown(Math.max(0, cfg.polyCooldownSeconds), 4);
        }
        ChromasSkill.message(user, Component.translatable("trnightmare.chromas.poly.end").withStyle(ChatFormatting.DARK_GRAY));
        sound(user, SoundEvents.BEACON_DEACTIVATE, 1.0F, 0.5F);
        sendHands(instance, user, instance.isToggled());
    }

    /**
     * Looks only at the Chromas instance, not kitInstance, so kills by a Pelios user are not
     * counted here.
     */
    public static void polyKill(LivingEntity killer) {
        ManasSkillInstance instance = ChromasSkill.instance(killer);
        if (instance != null && polyActive(instance, killer)) {
            LevelFiveProgress.add(killer, "trnightmare_chromas_poly_kills", 1);
        }
    }
}
