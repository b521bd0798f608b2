/*
 * Server-side state and rules for a puppeteering skill, kept in static maps keyed by entity UUIDs.
 * A player can take control of an owned construct and steer it with packets. A caster can drag a
 * weaker creature toward a spot or another creature and make it attack. Owned dolls can be sent
 * dashing at a target in a staggered sequence. While the skill is slotted, owned constructs deal
 * more damage and a nearby doll absorbs part of the owner's damage. tick must run once per server
 * tick to expire controls and advance sequences; tickMarionette is driven separately with the
 * hold's tick count, and forget drops a caster's links.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.skill.VentriloquistConfig;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.MarionetteFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.PuppetCameraPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Ventriloquist skill logic:
 *
 * <ul>
 *   <li><b>Strings</b> — take direct control of an owned construct and steer it.</li>
 *   <li><b>Marionette</b> — drag a weaker being around and make it attack what you
 *       point it at.</li>
 *   <li><b>Theater</b> — nearby dolls dash at a target one after another.</li>
 *   <li><b>Links</b> — recall, plus a damage bonus and a damage redirect to dolls while
 *       the skill is attached.</li>
 * </ul>
 *
 * Every knob is {@link VentriloquistConfig}.
 */
public final class VentriloquistHelper {
    /**
     * Fixed modifier id, so theaterStrike can add the bonus and then remove exactly that modifier
     * again.
     */
    private static final ResourceLocation THEATER_BONUS = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "doll_theater_strike");

    /** Player → the construct they are puppeteering. */
    private static final Map<UUID, UUID> STRINGS = new HashMap<>();
    /**
     * Per-player ticks left before a steered construct may swing again; set on each swing, counted
     * down in tickStrings, and cleared whenever the strings are released.
     */
    private static final Map<UUID, Integer> STRIKE_COOLDOWN = new HashMap<>();
    /** Caster → the marionette they hold. */
    private static final Map<UUID, Marionette> MARIONETTES = new HashMap<>();
    /**
     * Running doll sequences; tick advances each one and drops it once tickTheater reports it
     * over.
     */
    private static final List<Theater> THEATERS = new ArrayList<>();

    /**
     * Re-entrancy guard: set only while redirect hurts a doll, so any nested redirect call during
     * that hurt returns its amount unchanged instead of chaining.
     */
    private static boolean redirecting;

    private VentriloquistHelper() {
    }

    /**
     * Fetched at each use rather than stored, so every check reads the current config object.
     */
    private static VentriloquistConfig cfg() {
        return VentriloquistConfig.get();
    }

    /* -------------------------------- skill -------------------------------- */

    @Nullable
    public static ManasSkillInstance skill(@Nullable LivingEntity entity) {
        // A null entity yields null, so callers can pass an absent owner straight in.
        if (entity == null) return null;
        return SkillUtils.getSkillOrNull(entity, UniqueSkills.VENTRILOQUIST.get());
    }

    /** True while the skill is <i>attached</i> (learned and in the skill slot). */
    public static boolean attached(@Nullable LivingEntity entity) {
        // Learned alone is not enough: the skill must be a TensuraSkill and report itself in a
        // slot for this entity.
        ManasSkillInstance instance = skill(entity);
        return instance != null && instance.getSkill() instanceof TensuraSkill tensura
                && tensura.isInSlot(entity, instance);
    }

    /* --------------------------------- strings --------------------------------- */

    public static boolean controlling(LivingEntity entity) {
        // Only checks the map; the construct may be unloaded or gone until tickStrings notices and
        // releases.
        return STRINGS.containsKey(entity.getUUID());
    }

    /** The construct a player is puppeteering, if it is loaded in the player's level. */
    @Nullable
    public static AbstractConstructEntity puppet(ServerPlayer player) {
        // Map entry without a loaded body in this level gives null, which tickStrings treats as a
        // lost connection.
        UUID id = STRINGS.get(player.getUUID());
        if (id == null) return null;
        return player.serverLevel().getEntity(id) instanceof AbstractConstructEntity construct ? construct : null;
    }

    /** Tries to take over the construct being looked at. Returns true when control started. */
    public static boolean take(ServerPlayer player) {
        // Pick range is floored at 1 block so a zero or negative config value still allows a close
        // pick.
        AbstractConstructEntity construct = GolemCommands.lookedAtConstruct(player, Math.max(1.0, cfg().stringsPickRange));
        if (construct == null) {
            fail(player, "none");
            return false;
        }
        // Each failure sends a red message built from the reason suffix before returning false.
        if (construct.isDormant() || construct.isSplit() || construct.isStalled()) {
            fail(player, "dormant");
            return false;
        }
        if (construct.isPuppet()) {
            fail(player, "taken");
            return false;
        }

        // Refuse when the player cannot pay a second of upkeep.
        if (EnergyHelper.isOutOfEnergy(player, 0.0, Math.max(0.0, cfg().stringsMagiculePerSecond))) return false;
        // Order matters: the construct is marked first, then the map entry and a zero cooldown let
        // the first steered attack land at once, then the client camera is pointed at the
        // construct's network id.
        construct.takeStrings(player);
        STRINGS.put(player.getUUID(), construct.getUUID());
        STRIKE_COOLDOWN.put(player.getUUID(), 0);
        NightmareNetwork.sendTo(new PuppetCameraPacket(construct.getId()), player);
        player.displayClientMessage(Component.translatable(
                "trnightmare.ventriloquist.strings.taken", construct.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        player.level().playSound(null, construct.getX(), construct.getY(), construct.getZ(),
                SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 0.9F, 1.4F);
        return true;
    }

    /**
     * Safe to call when not controlling: both maps are cleared first, and the rest only runs if a
     * construct id was actually stored.
     */
    public static void release(ServerPlayer player, @Nullable String reason) {
        UUID id = STRINGS.remove(player.getUUID());
        STRIKE_COOLDOWN.remove(player.getUUID());
        if (id == null) return;

        // The body may be in another dimension right now — find it anywhere.
        if (player.serverLevel().getEntity(id) instanceof AbstractConstructEntity construct) {
            // A loaded body in the player's own level is released directly; otherwise every server
            // level is searched by UUID.
            construct.releaseStrings();
        } else {
            for (ServerLevel level : player.server.getAllLevels()) {
                if (level.getEntity(id) instanceof AbstractConstructEntity construct) {
                    construct.releaseStrings();
                }
            }
        }
        // An id of -1 instead of an entity id tells the client camera to stop following a
        // construct.
        NightmareNetwork.sendTo(new PuppetCameraPacket(-1), player);
        // A null reason releases silently, as forget does; otherwise the message key ends with the
        // reason such as lost, drained or snapped.
        if (reason != null) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.ventriloquist.strings." + reason).withStyle(ChatFormatting.GRAY), true);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CROSSBOW_LOADING_START.value(), SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    /** Client steer packet: drive the puppeted body directly. */
    public static void input(ServerPlayer player, float forward, float strafe, boolean jump,
                             float yaw, float pitch, boolean attack) {
        // Stale or forged input is dropped unless the construct still names this player as its
        // puppeteer.
        AbstractConstructEntity construct = puppet(player);
        if (construct == null || !construct.isPuppet() || !player.getUUID().equals(construct.puppeteer())) {
            return;
        }
        construct.steer(forward, strafe, jump, yaw, pitch);
        // Swings are gated by the cooldown: with stringsAttackTicks of 10 the next swing is
        // allowed ten ticks later, and a value of 0 is raised to 1.
        if (attack && STRIKE_COOLDOWN.getOrDefault(player.getUUID(), 0) <= 0) {
            STRIKE_COOLDOWN.put(player.getUUID(), Math.max(1, cfg().stringsAttackTicks));
            strike(construct);
        }
    }

    /** Swing at whatever the construct is looking at, or the nearest valid target in front of it. */
    private static void strike(AbstractConstructEntity construct) {
        // Reach grows with the body: a construct 1.4 wide reaches 3.4 blocks.
        double reach = 2.0 + construct.getBbWidth();
        Entity hit = GolemCommands.lookedAt(construct, reach,
                e -> e instanceof LivingEntity && construct.wantsToAttack((LivingEntity) e));
        LivingEntity target = hit instanceof LivingEntity living ? living : null;
        // Fallback when nothing is under the crosshair: living entities it wants to attack, within
        // about 60 degrees of its view (dot product above 0.5) and within reach plus half their
        // width, nearest first.
        if (target == null) {
            Vec3 look = construct.getViewVector(1.0F);
            target = construct.level().getEntitiesOfClass(LivingEntity.class, construct.getBoundingBox().inflate(reach),
                            e -> e != construct && construct.wantsToAttack(e)
                                    && e.position().subtract(construct.position()).normalize().dot(look) > 0.5
                                    && construct.distanceTo(e) <= reach + e.getBbWidth() * 0.5)
                    .stream().min(Comparator.comparingDouble(construct::distanceToSqr)).orElse(null);
        }
        // The swing is shown even on a miss; with no target only the entity event is broadcast and
        // no damage is dealt.
        construct.swing(InteractionHand.MAIN_HAND, true);
        if (target != null) {
            construct.doHurtTarget(target);
        } else {
            construct.level().broadcastEntityEvent(construct, (byte) 4);
        }
    }

    /* --------------------------------- tick --------------------------------- */

    public static void tick(MinecraftServer server) {
        if (!STRINGS.isEmpty()) {
            // Iterates a copy of the keys because tickStrings can call release, which removes from
            // STRINGS during the loop.
            for (UUID uid : List.copyOf(STRINGS.keySet())) {
                ServerPlayer player = server.getPlayerList().getPlayer(uid);
                // Players who logged out are dropped from both maps without touching the
                // construct.
                if (player == null) {
                    STRINGS.remove(uid);
                    STRIKE_COOLDOWN.remove(uid);
                    continue;
                }
                tickStrings(player);
            }
        }

        if (!THEATERS.isEmpty()) {
            Iterator<Theater> it = THEATERS.iterator();
            while (it.hasNext()) {
                if (!tickTheater(it.next())) {
                    it.remove();
                }
            }
        }
    }

    private static void tickStrings(ServerPlayer player) {
        AbstractConstructEntity construct = puppet(player);
        double leash = Math.max(4.0, cfg().stringsMaxDistance);
        // Any of these conditions ends control: missing or dead body, dormant or split body, lost
        // ownership, dead or spectating player, skill gone, or the body farther than the leash,
        // which is at least 4 blocks and compared squared.
        if (construct == null || !construct.isAlive() || construct.isDormant() || construct.isSplit()
                || !construct.isOwnedBy(player) || player.isAlive() == false
                || player.isSpectator() || skill(player) == null
                || construct.distanceToSqr(player) > leash * leash) {
            release(player, "lost");
            return;
        }
        if (!player.getUUID().equals(construct.puppeteer())) {
            // The body moved on to someone else.
            release(player, "lost");
            return;
        }
        // Counts down the strike cooldown once per tick, never below 0.
        STRIKE_COOLDOWN.computeIfPresent(player.getUUID(), (k, v) -> Math.max(0, v - 1));

        // Upkeep and mastery run once per 20 player ticks, roughly once a second; failing the
        // energy check releases with the drained message.
        if (player.tickCount % 20 == 0) {
            if (EnergyHelper.isOutOfEnergy(player, 0.0, Math.max(0.0, cfg().stringsMagiculePerSecond))) {
                release(player, "drained");
                return;
            }
            var instance = skill(player);
            if (instance != null) {
                instance.addMasteryPoint(player);
            }
        }
    }

    /** Strings break when the master is hurt hard enough. */
    public static void snapBack(ServerPlayer player, float damage) {
        // With 20 max health and a share of 0.25, a single hit of 5 or more releases the strings.
        if (controlling(player) && damage >= player.getMaxHealth() * Math.max(0.0, cfg().stringsSnapBackShare)) {
            release(player, "snapped");
        }
    }

    /* --------------------------------- marionette --------------------------------- */

    /** Starts a marionette on the being being looked at. Returns a failure reason, or
     *  null on success. */
    @Nullable
    public static String marionette(LivingEntity caster) {
        VentriloquistConfig cfg = cfg();
        // Failure reasons are returned as message suffixes; the caller receives null only after
        // the hold is stored.
        LivingEntity target = GolemCommands.lookedAtTarget(caster, Math.max(1.0, cfg.marionetteRange));
        if (target == null) return "none";
        if (target.getType().is(Tags.EntityTypes.BOSSES) || target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
            return "immune";
        }
        if (target instanceof Player otherPlayer && (otherPlayer.isCreative() || otherPlayer.isSpectator())) {
            return "immune";
        }
        // Target must be weaker by EP share: with 1000 EP and a share of 0.5, only targets under
        // 500 EP can be held.
        double mine = TensuraStorages.getExistenceFrom(caster).getEP();
        double theirs = TensuraStorages.getExistenceFrom(target).getEP();
        if (theirs >= mine * Math.max(0.0, cfg.marionetteEpShare)) {
            return "too_strong";
        }

        // Any previous hold is ended first so its effect packets are turned off before the new
        // entry replaces it.
        endMarionette(caster);
        MARIONETTES.put(caster.getUUID(), new Marionette(target.getUUID()));
        // Effect packets go out around both the caster and the target, since each may be tracked
        // by different players.
        NightmareNetwork.sendToAllTrackingAndSelf(
                new MarionetteFxPacket(caster.getId(), target.getId(), true), caster);
        NightmareNetwork.sendToAllTrackingAndSelf(
                new MarionetteFxPacket(caster.getId(), target.getId(), true), target);
        caster.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.CROSSBOW_QUICK_CHARGE_3.value(), SoundSource.PLAYERS, 1.0F, 0.7F);
        return null;
    }

    /** Per-tick puppetry. Drags the target toward the looked-at spot — or, with a being
     *  in the crosshair, toward that being — and makes it attack the thing you point it
     *  at. Returns false when it breaks. */
    public static boolean tickMarionette(LivingEntity caster, int heldTicks) {
        // Returning false here does not remove the map entry; endMarionette does that and sends
        // the end effects.
        Marionette marionette = MARIONETTES.get(caster.getUUID());
        if (marionette == null || !(caster.level() instanceof ServerLevel)) {
            return false;
        }
        VentriloquistConfig cfg = cfg();
        double range = Math.max(1.0, cfg.marionetteRange);
        LivingEntity target = caster.level().getEntity(marionette.target) instanceof LivingEntity living && living.isAlive()
                ? living : null;
        // The hold breaks if the target died or unloaded, left range, or line of sight was lost.
        if (target == null || target.distanceToSqr(caster) > range * range || !caster.hasLineOfSight(target)) {
            notify(caster, "broken");
            return false;
        }

        // Upkeep is charged every 20 held ticks, including tick 0; mastery is only granted from
        // tick 20 onward.
        if (heldTicks % 20 == 0) {
            // With a share of 0.05 and a 400 EP target, each upkeep check asks for 20.
            double cost = Math.max(0.0, cfg.marionetteCostShare) * TensuraStorages.getExistenceFrom(target).getEP();
            if (cost > 0.0 && EnergyHelper.isOutOfEnergy(caster, 0.0, cost)) {
                return false;
            }
            // Upkeep scales with the target's EP; holding it grows mastery.
            ManasSkillInstance instance = skill(caster);
            if (instance != null && heldTicks > 0) {
                instance.addMasteryPoint(caster);
            }
        }

        // What the crosshair rests on — a being steers it, bare ground walks it there.
        Entity seen = GolemCommands.lookedAt(caster, range, e -> e instanceof LivingEntity lv
                && lv.isAlive() && e != target
                && !(e instanceof AbstractConstructEntity control && control.isOwnedBy(caster)));
        LivingEntity victim = seen instanceof LivingEntity lv ? lv : null;

        // Where to drag it, and how close counts as there: next to a being, or onto
        // the looked-at ground spot.
        Vec3 goal;
        double stop;
        if (victim != null) {
            goal = victim.position();
            // Two 0.6-wide bodies give a stop of 0.6 plus 1.2 equals 1.8 blocks, so the dragged
            // target halts beside the victim rather than on it.
            stop = target.getBbWidth() * 0.5 + victim.getBbWidth() * 0.5 + 1.2;
        } else {
            BlockPos ground = GolemCommands.lookedAtGround(caster, range);
            goal = Vec3.atBottomCenterOf(ground);
            stop = 0.6;
        }
        drag(caster, target, goal, stop, cfg);

        if (target instanceof Mob mob) {
            // It walks on strings: its own pathing is dropped and it targets what it is
            // pointed at.
            mob.getNavigation().stop();
            mob.setTarget(victim);
        }

        // The cooldown counts held ticks, and attacks need the victim within stop plus 1 block,
        // 2.8 blocks in the example above.
        if (marionette.attackCooldown > 0) marionette.attackCooldown--;
        if (victim != null && marionette.attackCooldown <= 0
                && target.distanceTo(victim) <= stop + 1.0) {
            marionette.attackCooldown = Math.max(1, cfg.marionetteAttackTicks);
            target.lookAt(EntityAnchorArgument.Anchor.EYES, victim.getEyePosition());
            target.swing(InteractionHand.MAIN_HAND, true);
            if (target instanceof Mob mob) {
                mob.doHurtTarget(victim);
            } else if (target instanceof Player other) {
                other.attack(victim);
            } else {
                // Entities that are neither mobs nor players deal their attack damage attribute
                // directly, at least 1 and 1 when they have none.
                AttributeInstance attack = target.getAttribute(Attributes.ATTACK_DAMAGE);
                victim.hurt(caster.level().damageSources().mobAttack(target),
                        (float) (attack == null ? 1.0 : Math.max(1.0, attack.getValue())));
            }
        }
        return true;
    }

    /**
     * Drags the target toward {@code goal}, slowing down as it nears the stop distance.
     * The motion goes through the force-movement event, which may cancel or change it.
     * Only the horizontal push is set, so gravity keeps its hold of the target.
     */
    private static void drag(LivingEntity caster, LivingEntity target, Vec3 goal, double stop, VentriloquistConfig cfg) {
        // Only the horizontal gap drives speed; height difference matters only for the step-up
        // below.
        Vec3 to = goal.subtract(target.position());
        Vec3 flat = new Vec3(to.x, 0.0, to.z);
        double dist = flat.length();
        Vec3 motion;
        if (dist <= stop) {
            motion = Vec3.ZERO;
        } else {
            // Speed eases off near the stop: with a config speed of 0.4 and stop 0.6, a gap of 3.6
            // gives min(0.4, 0.95) equals 0.4, and a gap of 1.0 gives 0.17.
            double speed = Math.min(Math.max(0.05, cfg.marionetteSpeed), (dist - stop) * 0.3 + 0.05);
            motion = flat.normalize().scale(speed);
        }

        ManasSkillInstance instance = skill(caster);
        var change = Changeable.of(motion);
        // A false result from the force-movement event cancels the drag for this tick, as does a
        // null motion left in the changeable.
        if (TensuraEntityEvents.FORCE_MOVEMENT_EVENT.invoker().move(target, caster, instance, change).isFalse()) {
            return;
        }
        Vec3 push = change.get();
        if (push == null) {
            return;
        }

        Vec3 current = target.getDeltaMovement();
        // Stepping up: a target walking into a wall below a higher goal needs to rise,
        // or it spends the whole hold leaning on it.
        double lift = (target.onGround() && to.y > 0.6 && dist > stop && target.horizontalCollision)
                ? 0.42 : current.y;
        target.setDeltaMovement(push.x, lift, push.z);
        // Marking the target makes the server send the new motion to clients, which players need
        // to see the push.
        target.hurtMarked = true;

        if (push.horizontalDistanceSqr() > 0.0001) {
            // Converts the push direction to Minecraft yaw, where 0 faces positive Z: a push along
            // +Z gives atan2 of 90 degrees minus 90, which is 0.
            float yaw = (float) (Math.atan2(push.z, push.x) * (180.0 / Math.PI)) - 90.0F;
            target.setYRot(yaw);
            target.setYHeadRot(yaw);
            target.yBodyRot = yaw;
        }
    }

    public static void endMarionette(LivingEntity caster) {
        Marionette marionette = MARIONETTES.remove(caster.getUUID());
        // No stored hold or a client-side caster makes this a no-op.
        if (marionette == null || !(caster.level() instanceof ServerLevel)) return;
        Entity target = caster.level().getEntity(marionette.target);
        // Ends the client effect even when the target is unloaded, sending -1 in place of its id.
        int targetId = target == null ? -1 : target.getId();
        NightmareNetwork.sendToAllTrackingAndSelf(
                new MarionetteFxPacket(caster.getId(), targetId, false), caster);
        if (target instanceof LivingEntity living) {
            NightmareNetwork.sendToAllTrackingAndSelf(
                    new MarionetteFxPacket(caster.getId(), targetId, false), living);
            // A mob left aggressive toward the caster keeps that target; any other target set by
            // the hold is cleared.
            if (target instanceof Mob mob && (mob.getTarget() != null && mob.getTarget() != caster)) {
                mob.setTarget(null);
            }
        }
    }

    /* --------------------------------- theater --------------------------------- */

    /** Starts the summon-all act on a target. Returns how many dolls joined in. */
    public static int theater(LivingEntity owner, LivingEntity target) {
        if (!(owner.level() instanceof ServerLevel level)) return 0;
        VentriloquistConfig cfg = cfg();
        double r = Math.max(1.0, cfg.theaterRadius);
        // Only idle, fully assembled, unpuppeted, owned dolls inside the radius sphere can join.
        List<AbstractDollEntity> dolls = level.getEntitiesOfClass(AbstractDollEntity.class,
                owner.getBoundingBox().inflate(r),
                d -> d.isAlive() && d.isOwnedBy(owner) && !d.isDormant() && !d.isStalled()
                        && !d.isSplit() && !d.isPuppet() && d.assembleTicks() <= 0
                        && d.distanceToSqr(owner) <= r * r);
        // Closest dolls to the target are chosen and go first, so the last act belongs to the
        // farthest chosen doll.
        dolls.sort(Comparator.comparingDouble(d -> d.distanceToSqr(target)));
        int max = Math.min(dolls.size(), Math.max(0, cfg.theaterDolls));
        if (max <= 0) return 0;

        Theater theater = new Theater(level, target.getUUID());
        // Entrances are staggered by at least 2 ticks each.
        int step = Math.max(2, cfg.theaterStepTicks);
        for (int i = 0; i < max; i++) {
            AbstractDollEntity doll = dolls.get(i);
            doll.setTarget(null);
            doll.getNavigation().stop();
            theater.acts.add(new Act(doll.getUUID(), i * step));
        }
        // With 3 dolls and a step of 5, acts start at ticks 0, 5 and 10 and the sequence ends
        // after tick 29, giving the last dash its 10 ticks plus slack.
        theater.end = (max - 1) * step + step + 14;
        THEATERS.add(theater);
        return max;
    }

    /** @return false when the act is over. */
    private static boolean tickTheater(Theater theater) {
        // Age rises before any check, so an act starting at 0 runs on the first tick.
        theater.age++;
        LivingEntity target = theater.level.getEntity(theater.target) instanceof LivingEntity living && living.isAlive()
                ? living : null;
        // A dead or unloaded target ends the sequence early; every unfinished doll then returns to
        // following.
        boolean over = target == null || theater.age > theater.end;

        for (int i = 0; i < theater.acts.size(); i++) {
            Act act = theater.acts.get(i);
            AbstractDollEntity doll = theater.level.getEntity(act.doll) instanceof AbstractDollEntity d && d.isAlive()
                    ? d : null;
            if (doll == null || act.done) continue;

            if (over) {
                act.done = true;
                doll.commandFollow();
                continue;
            }
            if (theater.age < act.start) continue; // staggered entrance

            doll.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            // dashLeft of -1 means not launched yet; launch sets a 10-tick window to reach the
            // target.
            if (act.dashLeft < 0) {
                // Launch straight at the target, faster over a longer gap.
                if (doll.distanceToSqr(target) > 36.0) {
                    // Dolls more than 6 blocks away (36 squared) are moved near the target before
                    // launching.
                    doll.teleportNear(target.blockPosition()); // too far even to launch across
                }
                Vec3 flat = new Vec3(target.getX() - doll.getX(), 0.0, target.getZ() - doll.getZ());
                if (flat.lengthSqr() > 1.0e-4) {
                    // A 5-block gap gives 0.55 plus 0.55 equals 1.1; the 1.6 cap is reached at
                    // about 9.5 blocks.
                    double speed = Math.min(1.6, 0.55 + flat.length() * 0.11); // scales with distance
                    Vec3 d = flat.normalize().scale(speed);
                    doll.setDeltaMovement(d.x, 0.28, d.z); // fixed hop arc
                    doll.hasImpulse = true;
                }
                act.dashLeft = 10;
                theater.level.broadcastEntityEvent(doll, (byte) 74);
                doll.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.3F);
            } else {
                act.dashLeft--;
                double reach = 1.6 + doll.getBbWidth() * 0.5 + target.getBbWidth() * 0.5;
                // The dash ends on contact or when its window runs out; a timed-out doll still
                // strikes if it is within 1.5 blocks of reach.
                if (doll.distanceTo(target) <= reach || act.dashLeft <= 0) {
                    act.done = true;
                    if (doll.distanceTo(target) <= reach + 1.5) {
                        // Only the final act in the list counts as the finale that lifts the
                        // target.
                        theaterStrike(doll, target, i == theater.acts.size() - 1);
                    }
                    doll.commandFollow();
                }
            }
        }
        // The tick that sees the end still sends dolls home before the sequence is removed.
        return !over;
    }

    private static void theaterStrike(AbstractDollEntity doll, LivingEntity target, boolean finale) {
        AttributeInstance attribute = doll.getAttribute(Attributes.ATTACK_DAMAGE);
        // A multiplier of 1.5 adds 0.5 as a total multiplier, so the doll's attack damage becomes
        // 1.5 times its value for this hit only; multipliers at or below 1 add nothing.
        double bonus = Math.max(0.0, cfg().theaterDamageMultiplier - 1.0);
        if (attribute != null && bonus > 0.0) {
            attribute.addOrUpdateTransientModifier(new AttributeModifier(THEATER_BONUS, bonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Clearing invulnerability lets dolls striking a few ticks apart each land their hit.
        target.invulnerableTime = 0;
        doll.doHurtTarget(target);
        if (attribute != null) {
            attribute.removeModifier(THEATER_BONUS);
        }
        // Each strike kills the doll's dash momentum; only the finale lifts the target.
        doll.setDeltaMovement(doll.getDeltaMovement().scale(0.2));
        // Targets tagged against forced movement are never lifted.
        if (finale && !target.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) {
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.55, 0.0));
            target.hurtMarked = true;
            doll.playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.9F);
        }
    }

    /* --------------------------------- links --------------------------------- */

    /** Sends every nearby worker back to follow duty. Returns how many came. */
    public static int recall(LivingEntity owner) {
        int recalled = 0;
        BlockPos home = owner.blockPosition();
        // Dormant and puppeted constructs are skipped; the rest follow, and any farther than 8
        // blocks (64 squared) are first moved near the owner's block.
        for (AbstractConstructEntity construct : GolemCommands.owned(owner, Math.max(1.0, cfg().recallRadius))) {
            if (construct.isDormant() || construct.isPuppet()) continue;
            if (construct.distanceToSqr(owner) > 64.0) {
                construct.teleportNear(home);
            }
            construct.commandFollow();
            recalled++;
        }
        return recalled;
    }

    /** Boosts a construct's damage while its nearby owner has the skill <i>attached</i>. */
    public static float empower(LivingEntity attacker, float amount) {
        // Non-constructs and constructs whose owner is missing, in another level or outside the
        // radius keep their damage unchanged.
        if (!(attacker instanceof AbstractConstructEntity construct)) return amount;
        LivingEntity owner = construct.owner();
        double r = Math.max(1.0, cfg().attachedRadius);
        if (owner == null || owner.level() != construct.level() || owner.distanceToSqr(construct) > r * r) {
            return amount;
        }
        if (!attached(owner)) return amount;
        // A bonus of 0.25 turns 8 damage into 10.
        return amount * (float) (1.0 + Math.max(0.0, cfg().attachedDamageBonus));
    }

    /**
     * While the skill is <i>attached</i>, the nearest owned doll absorbs a share of the
     * damage aimed at its master. Damage that bypasses invulnerability is not shared.
     * Returns the damage left for the master.
     */
    public static float redirect(LivingEntity victim, DamageSource source, float amount) {
        // Zero or negative damage and nested calls during a doll's hurt pass straight through.
        if (redirecting || amount <= 0.0F) return amount;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        // Constructs never pass their own damage on.
        if (victim instanceof AbstractConstructEntity) return amount;
        if (!attached(victim)) return amount;
        // Share is clamped to 0 to 1 so the master never receives negative damage.
        double share = Math.max(0.0, Math.min(1.0, cfg().attachedRedirectShare));
        if (share <= 0.0) return amount;

        double r = Math.max(1.0, cfg().attachedRadius);
        // The nearest live, unsplit owned doll inside the radius takes the share, unless that doll
        // is the damage source itself.
        AbstractDollEntity doll = victim.level()
                .getEntitiesOfClass(AbstractDollEntity.class, victim.getBoundingBox().inflate(r),
                        d -> d.isAlive() && !d.isSplit() && d.isOwnedBy(victim)
                                && d.distanceToSqr(victim) <= r * r && d != source.getEntity())
                .stream().min(Comparator.comparingDouble(d -> d.distanceToSqr(victim))).orElse(null);
        if (doll == null) return amount;

        // With 10 damage and a share of 0.3, the doll is hurt for 3 and 7 is returned; the
        // subtraction happens whatever the doll's hurt call returns.
        float taken = (float) (amount * share);
        redirecting = true;
        // The finally block clears the guard even if the doll's hurt throws.
        try {
            doll.invulnerableTime = 0;
            doll.hurt(source, taken);
        } finally {
            redirecting = false;
        }
        return amount - taken;
    }

    /* --------------------------------- lifecycle --------------------------------- */

    /** Drops every link a caster held. */
    public static void forget(LivingEntity entity) {
        // Only server players can hold strings, but any living caster can hold a marionette.
        if (entity instanceof ServerPlayer player) {
            release(player, null);
        }
        endMarionette(entity);
    }

    private static void fail(ServerPlayer player, String reason) {
        // Failure messages are keyed by the reason suffix and shown in red on the action bar.
        player.displayClientMessage(Component.translatable(
                "trnightmare.ventriloquist.strings.fail." + reason).withStyle(ChatFormatting.RED), true);
    }

    private static void notify(LivingEntity caster, String reason) {
        // Non-player casters get no message.
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.ventriloquist.marionette." + reason).withStyle(ChatFormatting.GRAY), true);
        }
    }

    /* --------------------------------- state --------------------------------- */

    private static final class Marionette {
        /**
         * UUID rather than an entity reference, so the hold survives reloads and is re-looked up
         * each tick.
         */
        final UUID target;
        /**
         * Ticks until the held target may attack again; counted down in tickMarionette.
         */
        int attackCooldown;

        Marionette(UUID target) {
            this.target = target;
        }
    }

    private static final class Act {
        final UUID doll;
        /**
         * Theater age at which this doll starts its dash.
         */
        final int start;
        /**
         * -1 before launch, then the remaining ticks of the 10-tick dash window.
         */
        int dashLeft = -1;
        boolean done;

        Act(UUID doll, int start) {
            this.doll = doll;
            this.start = start;
        }
    }

    private static final class Theater {
        /**
         * The level in which the target and every doll are looked up each tick.
         */
        final ServerLevel level;
        final UUID target;
        final List<Act> acts = new ArrayList<>();
        int age;
        /**
         * Age after which the sequence is over and unfinished dolls are sent back to following.
         */
        int end;

        Theater(ServerLevel level, UUID target) {
            this.level = level;
            this.target = target;
        }
    }
}
