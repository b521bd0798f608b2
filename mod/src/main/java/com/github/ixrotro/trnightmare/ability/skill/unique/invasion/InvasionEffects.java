package com.github.ixrotro.trnightmare.ability.skill.unique.invasion;

import com.github.ixrotro.trnightmare.config.ability.skill.InvasionConfig;
import com.github.ixrotro.trnightmare.network.play2client.InvasionFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Mind-invasion effects: puppet control, memory rewriting, emotions, nightmares and panic.
 *
 * <p>Every active state is tracked per entity (held through a {@link WeakReference}) and
 * enforced from {@link #tick()}; a state expires when its duration runs out or the entity
 * is removed or dies. Perception checks can consult {@link #blocks}.
 */
public final class InvasionEffects {
    /** The kinds of state an invasion can impose on a host. */
    public enum Kind { PUPPET, FORGET, FEAR, RAGE, CALM, NIGHTMARE, PANIC }
    private static final class Tracked {
        WeakReference<LivingEntity> ref;
        final Map<Kind, State> states = new EnumMap<>(Kind.class);
        Tracked(LivingEntity entity) { this.ref = new WeakReference<>(entity); }
    }
    /** One active state on one host; {@code owner} is the controller that imposed it. */
    private record State(Kind kind, UUID owner, long start, long until, float power) {}

    private static final Map<UUID, Tracked> TRACKED = new ConcurrentHashMap<>();

    private InvasionEffects() {}

    public static void clear() { TRACKED.clear(); }

    private static void track(LivingEntity entity, Kind kind, LivingEntity owner, int ticks, float power) {
        Tracked tracked = TRACKED.computeIfAbsent(entity.getUUID(), id -> new Tracked(entity));
        // A new object can carry an already tracked UUID; the weak reference is repointed so
        // tick() follows the current object instead of finding an empty reference and dropping
        // every state.
        if (tracked.ref.get() != entity) tracked.ref = new WeakReference<>(entity);
        long now = entity.level().getGameTime();
        // Putting a kind replaces any earlier state of that kind, restarting its timer under the
        // new owner. The max(1, ticks) keeps until above start, so a zero or negative duration
        // still lasts one tick.
        tracked.states.put(kind, new State(kind, owner.getUUID(), now, now + Math.max(1, ticks), power));
    }

    /**
     * The until time is not checked here, so a state that has run out still counts until the next
     * tick() removes it.
     */
    private static boolean has(LivingEntity entity, Kind kind, UUID owner) {
        Tracked tracked = TRACKED.get(entity.getUUID());
        if (tracked == null) return false;
        State state = tracked.states.get(kind);
        return state != null && state.owner().equals(owner);
    }

    /** Apply an effect through Tensura's resistance-aware {@code TensuraMobEffect.addEffect};
     *  if that fails, {@code force} is the chance to apply it anyway. Returns whether the
     *  effect was applied. */
    private static boolean apply(LivingEntity target, MobEffectInstance effect, LivingEntity user,
                                 ManasSkillInstance instance, int mode, double force) {
        if (TensuraMobEffect.addEffect(target, effect, user, instance.getSkill(), mode)) return true;
        return force > 0.0 && target.getRandom().nextDouble() < force && target.addEffect(new MobEffectInstance(effect), user);
    }

    /** Puppet with {@link InvasionTier#BASE}. */
    public static boolean puppet(ManasSkillInstance instance, LivingEntity user, Mob mob, int mode) {
        return puppet(instance, user, mob, mode, InvasionTier.BASE);
    }

    /** Seize control of a mob with Mind Control and bind it to {@code user} as its temporary
     *  owner for the tier's puppet duration. Returns false if the mind control was resisted. */
    public static boolean puppet(ManasSkillInstance instance, LivingEntity user, Mob mob, int mode, InvasionTier tier) {
        InvasionConfig.InvadeSettings cfg = InvasionConfig.get().invasion;
        // A tier's own puppetSeconds wins when positive; for example, 6 seconds gives 120 ticks.
        // Otherwise the configured seconds go through the tier.
        int ticks = tier.puppetSeconds() > 0 ? tier.puppetSeconds() * 20 : tier.ticks(cfg.puppetSeconds);
        MobEffectInstance mind = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), ticks, 0, false, false, false);
        // A resisted cast changes nothing: no bond is made, nothing is tracked and no effect is
        // sent.
        if (!apply(mob, mind, user, instance, mode, tier.force())) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        existence.setTemporaryOwner(user.getUUID());
        existence.addNeutralTarget(user.getUUID());
        existence.markDirty();
        // Drop the mob's existing target.
        SubordinateHelper.removeTarget(mob);
        // The tracked duration equals the Mind Control duration, so both end on the same tick.
        track(mob, Kind.PUPPET, user, ticks, 0.0F);
        InvasionFxPacket.send(mob, 1, ticks, 1.0F);
        return true;
    }

    /** True while {@code entity} is a live puppet bound to {@code controller}. */
    public static boolean puppetOf(LivingEntity entity, UUID controller) {
        Tracked tracked = TRACKED.get(entity.getUUID());
        if (tracked == null) return false;
        State state = tracked.states.get(Kind.PUPPET);
        // The until time is compared as well because tick() may not yet have removed an expired
        // state.
        return state != null && state.owner().equals(controller)
            && entity.level().getGameTime() < state.until();
    }

    /** Let a puppet go: lift the Mind Control and release the temp-owner bond. */
    public static void release(Mob mob, UUID controller) {
        Tracked tracked = TRACKED.get(mob.getUUID());
        State state = tracked == null ? null : tracked.states.get(Kind.PUPPET);
        // Only the controller that imposed the puppet can release it; any other UUID is ignored.
        if (state == null || !state.owner().equals(controller)) return;
        // The state is removed before teardown so tick() cannot expire it a second time.
        tracked.states.remove(Kind.PUPPET);
        expire(mob, state);
    }

    private static void unbind(Mob mob, UUID controller) {
        mob.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        // The temporary owner is cleared only while it is still this controller, but Mind Control
        // is removed either way.
        if (controller.equals(existence.getTemporaryOwner())) {
            existence.setTemporaryOwner(null);
            existence.markDirty();
        }
    }

    /** Rewrite with {@link InvasionTier#BASE}. */
    public static void rewrite(ManasSkillInstance instance, LivingEntity user, LivingEntity target, int mode) {
        rewrite(instance, user, target, mode, InvasionTier.BASE);
    }

    /** Overwrite a mind: a mob forgets the user; any other target gets Tensura's Confusion
     *  plus Darkness. */
    public static void rewrite(ManasSkillInstance instance, LivingEntity user, LivingEntity target, int mode, InvasionTier tier) {
        InvasionConfig.InvadeSettings cfg = InvasionConfig.get().invasion;
        int ticks;
        if (target instanceof Mob mob) {
            ticks = tier.ticks(cfg.rewriteSeconds);
            forget(mob, user, ticks);
        } else {
            ticks = tier.ticks(cfg.rewritePlayerSeconds);
            apply(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION),
                ticks, tier.level(0), false, false, true), user, instance, mode, tier.force());
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, ticks, 0, false, false, true), user);
        }
        InvasionFxPacket.send(target, 2, ticks, 1.0F);
    }

    /** Emotion with {@link InvasionTier#BASE}. */
    public static void emotion(ManasSkillInstance instance, LivingEntity user, LivingEntity target, int sub, int mode) {
        emotion(instance, user, target, sub, mode, InvasionTier.BASE);
    }

    /** Fear / Rage / Calm — only one of the three holds at a time: imposing any of them
     *  removes whichever of the others is already tracked on the target. */
    public static void emotion(ManasSkillInstance instance, LivingEntity user, LivingEntity target, int sub, int mode, InvasionTier tier) {
        InvasionConfig.InvadeSettings cfg = InvasionConfig.get().invasion;
        // Only the tracked states are dropped; effects already given by an earlier emotion keep
        // running on their own timers.
        Tracked tracked = TRACKED.get(target.getUUID());
        if (tracked != null) {
            tracked.states.remove(Kind.FEAR);
            tracked.states.remove(Kind.RAGE);
            tracked.states.remove(Kind.CALM);
        }
        int ticks;
        float vigor;
        // Sub 2 is Fear and sub 3 is Rage; every other value falls to Calm.
        switch (sub) {
            case 2 -> { // FEAR — flee the controller + Tensura Fear.
                ticks = tier.ticks(cfg.fearSeconds);
                vigor = 0.0F;
                apply(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), ticks,
                    tier.level(Math.max(0, cfg.fearLevel - 1)), false, false, true), user, instance, mode, tier.force());
                if (target instanceof Mob mob) {
                    track(mob, Kind.FEAR, user, ticks, 0.0F);
                    if (mob.getTarget() == user) mob.setTarget(null);
                }
            }
            case 3 -> { // RAGE — Strength on mobs, Tensura Insanity on anything else.
                ticks = tier.ticks(cfg.rageSeconds);
                vigor = 0.5F;
                if (target instanceof Mob mob) {
                    // A rageStrength of 0 or less skips Strength; 2 gives amplifier 1 before the
                    // tier applies.
                    if (cfg.rageStrength > 0) mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, ticks, tier.level(cfg.rageStrength - 1), false, false, true), user);
                    track(mob, Kind.RAGE, user, ticks, 0.0F);
                    if (mob.getTarget() == user) mob.setTarget(null);
                } else {
                    // Unlike Strength, Insanity is still applied at level 0 when rageStrength is
                    // 0. A non-mob gets no tracked Rage state.
                    apply(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                        ticks, tier.level(Math.max(0, cfg.rageStrength - 1)), false, false, true), user, instance, mode, tier.force());
                }
            }
            default -> { // CALM (and any unknown sub id) — hostility crumples to weakness.
                ticks = tier.ticks(cfg.calmSeconds);
                vigor = 1.0F;
                if (cfg.calmWeakness > 0) target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, tier.level(cfg.calmWeakness - 1), false, false, true), user);
                if (target instanceof Mob mob) {
                    track(mob, Kind.CALM, user, ticks, 0.0F);
                    // Calm clears any target, not only the user.
                    mob.setTarget(null);
                }
            }
        }
        InvasionFxPacket.send(target, 3, ticks, vigor);
    }

    /** Stun a target into a Nightmare: Tensura Paralysis plus Blindness and continuous
     *  spiritual damage. {@code overwhelming} applies Paralysis directly; otherwise it goes
     *  through Tensura's resistance-aware path. */
    public static void nightmare(ManasSkillInstance instance, LivingEntity user, LivingEntity target, int mode, boolean overwhelming) {
        InvasionConfig.NightmareSettings cfg = InvasionConfig.get().nightmare;
        // A configured value of 0 or less still gives 20 ticks.
        int ticks = Math.max(1, cfg.seconds) * 20;
        MobEffectInstance paralysis = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), ticks, 0, false, false, true);
        if (overwhelming) {
            target.addEffect(paralysis, user);
        } else {
            // The result is ignored, so Blindness, the target reset and the tracked damage all
            // happen even when Paralysis is resisted.
            TensuraMobEffect.addEffect(target, paralysis, user, instance.getSkill(), mode);
        }
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ticks, 0, false, false, true), user);
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        // A negative configured damage becomes 0, which disables the per-second hit.
        track(target, Kind.NIGHTMARE, user, ticks, (float) Math.max(0.0, cfg.spiritualDamagePerSecond));
        InvasionFxPacket.send(target, 4, ticks, 1.0F);
    }

    /** Domination terror (PANIC): Tensura Fear on every target; mobs lose their target and
     *  wander aimlessly, other targets also get Confusion and Darkness. Takes continuous
     *  {@code damagePerSecond} spiritual damage, like Nightmare. */
    public static void panic(ManasSkillInstance instance, LivingEntity user, LivingEntity target, int mode, int ticks, float damagePerSecond, double force) {
        int life = Math.max(1, ticks);
        apply(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), life, 0, false, false, true), user, instance, mode, force);
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            // Stop any path it already had; the panic tick drives the movement from here.
            mob.getNavigation().stop();
        } else {
            apply(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION), life, 0, false, false, true), user, instance, mode, force);
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, life, 0, false, false, true), user);
        }
        track(target, Kind.PANIC, user, life, Math.max(0.0F, damagePerSecond));
        // Panic sends the same effect code as Nightmare.
        InvasionFxPacket.send(target, 4, life, 1.0F);
    }

    /** Every living mob within the configured radius currently hunting {@code user}. */
    public static List<Mob> hunters(LivingEntity user) {
        return hunters(user, InvasionConfig.get().lostMemory.range);
    }

    /** As above with a per-cast radius. */
    public static List<Mob> hunters(LivingEntity user, double range) {
        // inflate grows every side by the range, so the search area is a box and not a sphere. The
        // radius is at least 1.
        AABB box = user.getBoundingBox().inflate(Math.max(1.0, range));
        return user.level().getEntitiesOfClass(Mob.class, box,
            mob -> mob.isAlive() && hunting(mob, user));
    }

    /** Erase the user from every given hunter's memory for the configured duration. */
    public static void lostMemory(LivingEntity user, List<Mob> hunters) {
        lostMemory(user, hunters, Math.max(1, InvasionConfig.get().lostMemory.seconds) * 20);
    }

    /** As above with a per-cast duration in ticks. */
    public static void lostMemory(LivingEntity user, List<Mob> hunters, int ticks) {
        for (Mob mob : hunters) {
            forget(mob, user, ticks);
            InvasionFxPacket.send(mob, 2, ticks, 0.0F);
        }
    }

    /** {@code mob} is hunting {@code user}: a target lock, a neutral (anger) aggression
     *  lock, or a Brain {@code ATTACK_TARGET} all count. */
    private static boolean hunting(Mob mob, LivingEntity user) {
        if (mob.getTarget() == user) return true;
        if (mob instanceof NeutralMob neutral
            && user.getUUID().equals(neutral.getPersistentAngerTarget())) return true;
        Brain<?> brain = mob.getBrain();
        return brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
            && brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == user;
    }

    /** Clear every aggression memory of {@code user} so the mob forgets them and drops the hunt. */
    private static void forget(Mob mob, LivingEntity user, int ticks) {
        // Tracked so the tick keeps dropping the user as a target while this lasts.
        track(mob, Kind.FORGET, user, ticks, 0.0F);
        if (mob.getTarget() == user) mob.setTarget(null);
        if (mob instanceof NeutralMob neutral && user.getUUID().equals(neutral.getPersistentAngerTarget())) {
            neutral.stopBeingAngry();
        }
        // Clearing the last attacker stops revenge targeting from picking the user up again.
        if (mob.getLastHurtByMob() == user) mob.setLastHurtByMob(null);
        Brain<?> brain = mob.getBrain();
        if (brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
            && brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == user) {
            brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
    }

    /** Whether {@code entity} is currently bound by any state that hides {@code next} from it.
     *  Puppet hides its controller and entities friendly to the controller; Calm, Nightmare
     *  and Panic hide everyone; the other states hide only their controller. */
    public static boolean blocks(LivingEntity entity, LivingEntity next) {
        Tracked tracked = TRACKED.get(entity.getUUID());
        if (tracked == null || tracked.states.isEmpty()) return false;
        long now = entity.level().getGameTime();
        for (State state : List.copyOf(tracked.states.values())) {
            // States past their until time are ignored here even before tick() removes them.
            if (now >= state.until()) continue;
            switch (state.kind()) {
                case PUPPET -> {
                    if (next.getUUID().equals(state.owner())) return true;
                    // The friendly check needs the controller loaded and alive on a server level.
                    // Otherwise only the controller's own UUID is hidden.
                    LivingEntity controller = owner(entity, state);
                    if (controller != null && InvasionTargets.friendly(controller, next)) return true;
                }
                // These states hide every entity, whoever owns the state.
                case CALM, NIGHTMARE, PANIC -> { return true; }
                default -> { if (next.getUUID().equals(state.owner())) return true; }
            }
        }
        return false;
    }

    @Nullable
    private static LivingEntity owner(LivingEntity entity, State state) {
        // Off a ServerLevel the owner can never be resolved, so this returns null.
        if (entity.level() instanceof ServerLevel level) {
            Entity found = level.getEntity(state.owner());
            if (found instanceof LivingEntity living && living.isAlive()) return living;
        }
        return null;
    }

    /** Once per tick: drop entities that are gone, expire finished states and enforce each
     *  live one. */
    public static void tick() {
        var iterator = TRACKED.entrySet().iterator();
        while (iterator.hasNext()) {
            Tracked tracked = iterator.next().getValue();
            LivingEntity entity = tracked.ref.get();
            // Entries that are gone are dropped whole without calling expire(), so no puppet
            // teardown runs for them.
            if (entity == null || entity.isRemoved() || !entity.isAlive()
                || !(entity.level() instanceof ServerLevel level)) {
                iterator.remove();
                continue;
            }
            long now = level.getGameTime();
            // States are copied first because expire() and run() remove entries from this EnumMap
            // while the loop is running.
            for (State state : List.copyOf(tracked.states.values())) {
                if (now >= state.until()) {
                    tracked.states.remove(state.kind());
                    expire(entity, state);
                } else {
                    run(entity, state, now, tracked);
                }
            }
            // An entity with no states left is dropped from the map.
            if (tracked.states.isEmpty()) iterator.remove();
        }
    }

    /** Teardown for an ended puppet state: release the mind control and temp-owner bond, and
     *  drop the mob's target unless it is friendly to the former controller. */
    private static void expire(LivingEntity entity, State state) {
        // Only a puppet needs teardown; the other kinds just stop being enforced.
        if (state.kind() != Kind.PUPPET || !(entity instanceof Mob mob)) return;
        unbind(mob, state.owner());
        LivingEntity target = mob.getTarget();
        LivingEntity controller = owner(mob, state);
        // If the controller cannot be found, the mob keeps its target.
        if (target != null && controller != null && !InvasionTargets.friendly(controller, target)) {
            mob.setTarget(null);
        }
    }

    private static void run(LivingEntity entity, State state, long now, Tracked tracked) {
        // Nightmare: spiritual damage once a second while power > 0, and no movement or target.
        if (state.kind() == Kind.NIGHTMARE) {
            long elapsedNightmare = now - state.start();
            // The first hit comes one second after the start, then every 20 ticks. For example,
            // start 100 and ticks 100 hit at 120, 140, 160 and 180, and the state expires at 200
            // without a fifth hit.
            if (elapsedNightmare > 0 && elapsedNightmare % 20 == 0 && state.power() > 0.0F) {
                LivingEntity controller = owner(entity, state);
                if (controller != null) TensuraDamageHelper.directSpiritualHurt(entity, controller, state.power());
            }
            if (entity instanceof Mob mob) {
                mob.getNavigation().stop();
                if (mob.getTarget() != null) mob.setTarget(null);
            }
            return;
        }

        if (state.kind() == Kind.PANIC) {
            panicTick(entity, state, now);
            return;
        }

        // The remaining states are only enforced on mobs, every 10 ticks.
        if (!(entity instanceof Mob mob) || (now - state.start()) % 10 != 0) return;
        LivingEntity controller = owner(mob, state);
        LivingEntity target = mob.getTarget();
        switch (state.kind()) {
            case PUPPET -> {
                // If Mind Control is gone early, the state is dropped here and torn down through
                // expire(), so the temporary owner bond is released as well.
                if (!mob.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) {
                    tracked.states.remove(Kind.PUPPET);
                    expire(mob, state);
                    return;
                }
                // While the controller cannot be resolved, the puppet keeps whatever target it
                // has.
                if (controller == null) return;
                // Keep a living, non-friendly target that isn't another of the controller's
                // puppets; otherwise pick a new enemy.
                if (target == null || !target.isAlive() || InvasionTargets.friendly(controller, target)
                    || has(target, Kind.PUPPET, controller.getUUID())) {
                    LivingEntity enemy = enemy(mob, controller);
                    mob.setTarget(enemy);
                    // 100 is 10 squared, so this means more than 10 blocks away.
                    if (enemy == null && mob.distanceToSqr(controller) > 100.0D) {
                        // No foe and more than 10 blocks away: walk back to the controller.
                        mob.getNavigation().moveTo(controller, 1.2D);
                    }
                }
            }
            case FORGET -> {
                if (target != null && target.getUUID().equals(state.owner())) mob.setTarget(null);
            }
            case FEAR -> {
                if (target != null && target.getUUID().equals(state.owner())) mob.setTarget(null);
                // Flee from the controller once the current path is done.
                if (controller != null && mob instanceof PathfinderMob pathfinder && pathfinder.getNavigation().isDone()) {
                    // This searches up to 16 blocks horizontally and 7 vertically for a spot away
                    // from the controller. It returns null when none is found.
                    Vec3 away = DefaultRandomPos.getPosAway(pathfinder, 16, 7, controller.position());
                    if (away != null) pathfinder.getNavigation().moveTo(away.x, away.y, away.z, 1.4D);
                }
            }
            case RAGE -> {
                // Without a valid foe (or when aimed at the controller or a friend of theirs),
                // turn on the nearest other creature.
                boolean noFoe = target == null || !target.isAlive()
                    || target.getUUID().equals(state.owner())
                    || controller != null && InvasionTargets.friendly(controller, target);
                // A null result clears the target, so a raging mob with no one nearby goes idle.
                if (noFoe) mob.setTarget(nearestOther(mob, controller, state.owner()));
            }
            case CALM -> {
                if (target != null) mob.setTarget(null);
            }
            default -> {
            }
        }
    }

    /** Panic cycle: spiritual damage once a second while power > 0; mobs lose their target
     *  and every 10 ticks are sent toward a random spot (pathfinders) or pushed in a random
     *  direction (other mobs). */
    private static void panicTick(LivingEntity entity, State state, long now) {
        long elapsed = now - state.start();
        if (elapsed > 0 && elapsed % 20 == 0 && state.power() > 0.0F) {
            LivingEntity controller = owner(entity, state);
            if (controller != null) TensuraDamageHelper.directSpiritualHurt(entity, controller, state.power());
        }
        if (entity instanceof Mob mob) {
            if (mob.getTarget() != null) mob.setTarget(null);
            // Targets are cleared every tick, but movement is reissued only every 10 ticks, on the
            // same offset from start as the damage cadence.
            if (elapsed % 10 != 0) return;
            if (mob instanceof PathfinderMob pathfinder) {
                Vec3 to = DefaultRandomPos.getPos(pathfinder, 10, 5);
                if (to != null) pathfinder.getNavigation().moveTo(to.x, to.y, to.z, 1.5D);
            } else {
                // No navigation to order: push it in a random direction and jitter its heading.
                double angle = mob.getRandom().nextDouble() * Math.PI * 2.0D;
                mob.setYRot(mob.getYRot() + (float) (mob.getRandom().nextGaussian() * 60.0D));
                mob.setDeltaMovement(mob.getDeltaMovement().add(Math.cos(angle) * 0.35D, 0.0D, Math.sin(angle) * 0.35D));
                // This marks the mob so the changed velocity reaches clients.
                mob.hurtMarked = true;
            }
        }
    }

    private static boolean valid(Mob mob, LivingEntity controller, @Nullable LivingEntity candidate, double range) {
        if (candidate == null || candidate == mob || candidate == controller || !candidate.isAlive()
            || candidate instanceof ArmorStand) return false;
        if (candidate instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        // Squared distances are compared, so range 8 accepts up to 64.
        if (candidate.level() != mob.level() || candidate.distanceToSqr(mob) > range * range) return false;
        // Another puppet of the same controller is never chosen as a foe.
        return !InvasionTargets.friendly(controller, candidate) && !has(candidate, Kind.PUPPET, controller.getUUID());
    }

    /** An enemy for a puppet: the controller's last attacker, their last victim, the nearest
     *  mob targeting the controller, or the nearest {@link Enemy} within the search range. */
    @Nullable
    private static LivingEntity enemy(Mob mob, LivingEntity controller) {
        // The search range never drops below 2 blocks.
        double range = Math.max(2.0, InvasionConfig.get().invasion.puppetSearchRange);
        LivingEntity attacker = controller.getLastHurtByMob();
        if (valid(mob, controller, attacker, range)) return attacker;
        LivingEntity struck = controller.getLastHurtMob();
        if (valid(mob, controller, struck, range)) return struck;
        AABB box = mob.getBoundingBox().inflate(range);
        // Ties between candidates are broken by the order the level returns them in.
        Comparator<LivingEntity> nearest = Comparator.comparingDouble(e -> e.distanceToSqr(mob));
        LivingEntity hunter = mob.level().getEntitiesOfClass(Mob.class, box,
                other -> other.getTarget() == controller && valid(mob, controller, other, range))
            .stream().min(nearest).orElse(null);
        if (hunter != null) return hunter;
        return mob.level().getEntitiesOfClass(LivingEntity.class, box,
                other -> other instanceof Enemy && valid(mob, controller, other, range))
            .stream().min(nearest).orElse(null);
    }

    /** Nearest creature for RAGE to turn on (never the controller or anything friendly to them). */
    @Nullable
    private static LivingEntity nearestOther(Mob mob, @Nullable LivingEntity controller, UUID controllerId) {
        // Rage searches a box for candidates and then keeps only those inside the sphere of the
        // same radius.
        double range = Math.max(2.0, InvasionConfig.get().invasion.rageSearchRange);
        AABB box = mob.getBoundingBox().inflate(range);
        return mob.level().getEntitiesOfClass(LivingEntity.class, box, other -> other != mob && other.isAlive()
                && !(other instanceof ArmorStand) && !other.getUUID().equals(controllerId)
                && !(other instanceof Player player && (player.isCreative() || player.isSpectator()))
                && (controller == null || !InvasionTargets.friendly(controller, other))
                && other.distanceToSqr(mob) <= range * range)
            .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(mob)))
            .orElse(null);
    }
}
