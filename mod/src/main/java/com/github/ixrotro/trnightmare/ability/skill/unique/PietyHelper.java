/*
 * Runs the Piety skill on the server through three static maps keyed by entity UUID: open domains,
 * live proclamations, and suppression deadlines. A server tick handler runs once every
 * checkInterval ticks. For each domain holder it stamps every living entity in a box around the
 * holder with a deadline, then cools down and toggles off that entity's ultimates. For each
 * proclamation it adds creatures in range as listeners and binds any listener who has left the
 * radius or changed dimension. Binding fires the force-tame event, adds a permanent mind-control
 * effect, sets the temporary owner, writes a persistent master key and appends to a UUID list in
 * the skill tag; release and the death handler undo these using the recorded owner.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.BelphegorHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.PietyConfig;
import com.github.ixrotro.trnightmare.network.play2client.PietyFxPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Piety engine: domain suppression and proclamation servants.
 *
 * <p>The domain (passive toggle) suppresses the ultimates of every living
 * entity inside it — both their cooldowns and their toggled state.
 * Proclamation is a short-lived window around the caster: every compliant
 * creature in range hears it, and anyone who heard it and then leaves the
 * band (or the world) before it lapses is bound as a servant. Servants are
 * genuine NPC subordinates ({@link TensuraEntityEvents.ForceTameEvent}), and
 * allies, owned summons, and bound summons are never targeted.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class PietyHelper {

    /** Skill-tag list of servant UUIDs. */
    public static final String TAG_SERVANTS = "PietyServants";
    /** Persistent-data key recording which Piety master owns a servant. */
    public static final String PERSIST_MASTER = "trnightmare_piety_master";

    /** Holders with the toggle currently on. */
    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();
    /** Holder -> live proclamation window. */
    private static final Map<UUID, Proclamation> PROCLAMATIONS = new ConcurrentHashMap<>();
    /** Suppressed entity -> game time the suppression lapses. */
    private static final Map<UUID, Long> SUPPRESSED = new ConcurrentHashMap<>();

    /** A live proclamation: who has heard it so far, and until when it lasts. */
    private static final class Proclamation {
        /**
         * Game time in the caster's level after which the tick discards this window. The tick
         * tests with a strict greater-than, so a tick landing exactly on this time still checks
         * listeners.
         */
        final long until;
        /**
         * Filled by hear and emptied by tickProclamation. A UUID leaves when its entity dies or
         * unloads, or when it leaves the band.
         */
        final Set<UUID> heard = new HashSet<>();

        Proclamation(long until) { this.until = until; }
    }

    private PietyHelper() {}

    // ── Domain toggle ────────────────────────────────────────────────────

    public static void openDomain(LivingEntity holder) {
        // Only server-side holders are recorded, because the tick looks holders up through server
        // levels. Adding to a set is idempotent, so repeated calls leave one entry.
        if (!holder.level().isClientSide()) DOMAINS.add(holder.getUUID());
    }

    public static void closeDomain(LivingEntity holder) {
        // Even without this call, the tick drops holders whose Piety instance is no longer
        // toggled.
        DOMAINS.remove(holder.getUUID());
    }

    /** True while the domain suppresses this entity's ultimates. */
    public static boolean isSuppressed(@Nullable LivingEntity entity) {
        if (entity == null) return false;
        // No entry means the entity was never stamped, or its entry has already been swept.
        Long until = SUPPRESSED.get(entity.getUUID());
        // Uses an inclusive bound against the entity's own level time. With a deadline of 1000,
        // the entity is suppressed at game time 1000 and free at 1001.
        return until != null && entity.level().getGameTime() <= until;
    }

    /** True if the skill is an Ultimate skill. */
    public static boolean isUltimate(Object skill) {
        // Null and non-Skill objects fail the pattern match and return false.
        return skill instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE;
    }

    // ── Server tick ──────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        PietyConfig cfg = PietyConfig.get();
        // The max guards the modulo against a zero or negative interval. With an interval of 10,
        // the handler does its work on server ticks 0, 10, 20 and so on.
        if (server.getTickCount() % Math.max(1, cfg.checkInterval) != 0) return;

        // Domain: reap dead/toggled-off holders, push suppression to the area.
        if (!DOMAINS.isEmpty()) {
            Iterator<UUID> it = DOMAINS.iterator();
            while (it.hasNext()) {
                LivingEntity holder = findLiving(server, it.next());
                // Drops holders that are unloaded in every level, dead, lacking the skill, or
                // untoggled, so the set cleans itself up.
                if (holder == null || !holder.isAlive() || !domainActive(holder)) {
                    it.remove();
                    continue;
                }
                // The cast holds because findLiving only returns entities taken from ServerLevels.
                applyDomain((ServerLevel) holder.level(), holder, cfg);
            }
        }

        // Proclamations: track listeners, reap expired/dead casters.
        if (!PROCLAMATIONS.isEmpty()) {
            Iterator<Map.Entry<UUID, Proclamation>> it = PROCLAMATIONS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Proclamation> entry = it.next();
                LivingEntity holder = findLiving(server, entry.getKey());
                // Expiry is tested before tickProclamation runs, so no listener can be bound once
                // the caster's level time passes until.
                if (holder == null || !holder.isAlive()
                        || holder.level().getGameTime() > entry.getValue().until) {
                    it.remove();
                    continue;
                }
                tickProclamation(server, holder, entry.getValue(), cfg);
            }
        }

        // Suppression: drop entries whose lapse has already passed (lookups
        // treat them as false anyway); a coarse sweep keeps the map bounded.
        if (!SUPPRESSED.isEmpty() && server.getTickCount() % 200 == 0) {
            // Deadlines are compared against overworld game time. The early return also applies
            // here, so a sweep needs the tick to be a multiple of both 200 and the interval; with
            // an interval of 300, sweeps happen only every 600 ticks.
            long now = server.overworld().getGameTime();
            // Keeps a 100-tick grace period, so a deadline of 1000 is removed only at a sweep
            // where now exceeds 1100.
            SUPPRESSED.values().removeIf(until -> until < now - 100);
        }
    }

    private static boolean domainActive(LivingEntity holder) {
        // A holder without the skill counts as inactive.
        return SkillAPI.getSkillsFrom(holder).getSkill(UniqueSkills.PIETY.get())
                .map(ManasSkillInstance::isToggled).orElse(false);
    }

    // ── Domain suppression ───────────────────────────────────────────────

    private static void applyDomain(ServerLevel level, LivingEntity holder, PietyConfig cfg) {
        double half = cfg.domainSize * 0.5;
        double halfHeight = cfg.domainHeight * 0.5;
        // The box is centred on the holder's position. With a size of 32 and a height of 16, it
        // spans 16 blocks each way horizontally and 8 blocks up and down.
        AABB box = new AABB(holder.getX() - half, holder.getY() - halfHeight, holder.getZ() - half,
                holder.getX() + half, holder.getY() + halfHeight, holder.getZ() + half);
        // With an interval of 10 the deadline is now plus 22, which outlasts two refresh ticks.
        // Suppression therefore stays continuous while the domain keeps re-stamping, and lapses
        // about two intervals after an entity leaves.
        long until = level.getGameTime() + Math.max(1, cfg.checkInterval) * 2L + 2L;
        // The holder lies inside its own box and is not filtered out, so it is stamped as well.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box,
                LivingEntity::isAlive)) {
            SUPPRESSED.put(entity.getUUID(), until);
            suppressUltimates(entity, cfg.ultimateCooldown);
        }
    }

    /** Raises every learned ultimate of {@code entity} to at least the cooldown floor and toggles it off. */
    private static void suppressUltimates(LivingEntity entity, int cooldown) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        boolean dirty = false;
        // Iterates a snapshot, so changes the storage undergoes through onToggleOff during the
        // loop cannot disturb iteration.
        for (ManasSkillInstance instance : List.copyOf(storage.getLearnedSkills())) {
            if (!isUltimate(instance.getSkill())) continue;
            boolean changed = false;
            // At least one mode is cooled even if getModes reports zero. ensureCooldownListSize
            // makes the cooldown list long enough for every index written below.
            int modes = Math.max(1, instance.getModes());
            SkillInstanceCompat.ensureCooldownListSize(instance, modes);
            for (int mode = 0; mode < modes; mode++) {
                // The cooldown is only ever raised. With a floor of 100, a remaining 40 becomes
                // 100 while 250 is kept.
                if (instance.getCoolDown(mode) < cooldown) {
                    instance.setCoolDown(cooldown, mode);
                    changed = true;
                }
            }
            if (instance.isToggled()) {
                instance.setToggled(false);
                // Calling onToggleOff after clearing the flag lets the skill run its own teardown.
                instance.onToggleOff(entity);
                changed = true;
            }
            // Dirty flags are set only on an actual change, so re-stamping ultimates that are
            // already suppressed marks nothing.
            if (changed) {
                instance.markDirty();
                dirty = true;
            }
        }
        if (dirty) storage.markDirty();
    }

    // ── Proclamation ─────────────────────────────────────────────────────

    public static void proclaim(LivingEntity holder) {
        if (!(holder.level() instanceof ServerLevel level)) return;
        PietyConfig cfg = PietyConfig.get();
        // The window lasts at least one tick past the current game time.
        Proclamation proclamation = new Proclamation(level.getGameTime() + Math.max(1, cfg.proclaimTicks));
        // Replaces any earlier window of the same caster, which discards that window's listeners.
        PROCLAMATIONS.put(holder.getUUID(), proclamation);
        // Seeds the listeners immediately, so creatures present at cast time count even if they
        // leave before the next interval tick.
        hear(level, holder, proclamation, cfg); // immediate first listeners

        Component line = Component.translatable("trnightmare.piety.proclaim", holder.getDisplayName())
                .withStyle(ChatFormatting.DARK_PURPLE);
        // Compared squared to avoid a square root; a radius of 64 becomes 4096.
        double announce = cfg.announceRadius * cfg.announceRadius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(holder) <= announce) player.sendSystemMessage(line);
        }
        level.playSound(null, holder.getX(), holder.getY(), holder.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0f, 0.6f);
        PietyFxPacket.send(holder, 0, (float) cfg.proclaimRadius);
    }

    private static void tickProclamation(MinecraftServer server, LivingEntity holder,
                                         Proclamation proclamation, PietyConfig cfg) {
        // Safe to cast because the holder came from findLiving.
        ServerLevel level = (ServerLevel) holder.level();
        // Runs before the departure check, so newly heard creatures are inside the radius and
        // cannot be bound on the same tick.
        hear(level, holder, proclamation, cfg);
        // Re-check the listeners: anyone who heard the proclamation and is now
        // out of the band (or in another world) is bound as a servant.
        double radius = cfg.proclaimRadius * cfg.proclaimRadius;
        Iterator<UUID> it = proclamation.heard.iterator();
        while (it.hasNext()) {
            LivingEntity target = findLiving(server, it.next());
            // A listener that changed dimension is still found and is bound below; one unloaded in
            // every level is dropped here without being bound.
            if (target == null || !target.isAlive()) {
                it.remove();
                continue;
            }
            // The level is compared first, so distance is only measured within one level.
            if (target.level() != holder.level() || target.distanceToSqr(holder) > radius) {
                it.remove();
                // canSubordinate is re-checked at the moment of leaving, so a target that became
                // an ally in the meantime is not bound. Either way the UUID is removed, so each
                // listener is evaluated once per window unless hear re-adds it.
                if (canSubordinate(holder, target)) subordinate(holder, target);
            }
        }
    }

    /** Records every compliant creature currently inside the caster's band as a listener. */
    private static void hear(ServerLevel level, LivingEntity holder, Proclamation proclamation,
                             PietyConfig cfg) {
        // The inflated bounding box is a cube; the predicate trims it to a sphere of this radius
        // measured between entity positions.
        double radius = cfg.proclaimRadius;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                holder.getBoundingBox().inflate(radius),
                e -> e.distanceToSqr(holder) <= radius * radius && canSubordinate(holder, e))) {
            proclamation.heard.add(target.getUUID());
        }
    }

    /** True if Piety may compel {@code target} into {@code holder}'s band. */
    public static boolean canSubordinate(LivingEntity holder, LivingEntity target) {
        if (target == holder || !target.isAlive() || target.isSpectator()) return false;
        // Players in creative mode (instabuild) are never compelled.
        if (target instanceof Player player && player.getAbilities().instabuild) return false;
        if (isAlly(holder, target)) return false;
        if (BelphegorHelper.targetHasUltimate(target)) return false;
        if (SkillUtils.hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) return false;
        return CharmSkill.canMindControl(target, target.level());
    }

    private static boolean isAlly(LivingEntity holder, LivingEntity target) {
        if (target.isAlliedTo(holder) || holder.isAlliedTo(target)) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // A target the holder already owns, permanently or temporarily, is treated as an ally,
        // which also stops existing servants from being bound again.
        return existence != null && (Objects.equals(existence.getPermanentOwner(), holder.getUUID())
                || Objects.equals(existence.getTemporaryOwner(), holder.getUUID()));
    }

    /** Binds one target as a servant of {@code holder}. */
    public static boolean subordinate(LivingEntity holder, LivingEntity target) {
        // A listener that vetoes the tame event stops the whole binding before any effect or
        // record is written.
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, holder, true).isFalse()) {
            return false;
        }
        Holder<MobEffect> mindControl = TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL);
        // A duration of -1 makes the effect infinite; it is neither ambient nor visible as
        // particles, but its icon is shown.
        TensuraMobEffect.addEffect(target,
                new MobEffectInstance(mindControl, -1, 0, false, false, true),
                holder, UniqueSkills.PIETY.get(), 0);
        // Success is confirmed through hasEffect; if the effect is missing, no owner, persistent
        // key or tag entry is written.
        if (!target.hasEffect(mindControl)) return false;

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setTemporaryOwner(holder.getUUID());
        existence.markDirty();
        if (target instanceof Mob mob) SubordinateHelper.removeTarget(mob);

        // This key lets onDeath free a servant without access to the master's skill instance.
        target.getPersistentData().putUUID(PERSIST_MASTER, holder.getUUID());
        SkillAPI.getSkillsFrom(holder).getSkill(UniqueSkills.PIETY.get()).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            // getList returns an empty list when the key is absent or holds another element type,
            // which is why the list is put back afterwards.
            ListTag servants = tag.getList(TAG_SERVANTS, Tag.TAG_INT_ARRAY);
            // Binding the same target twice appends its UUID again.
            servants.add(NbtUtils.createUUID(target.getUUID()));
            tag.put(TAG_SERVANTS, servants);
            instance.markDirty();
        });

        if (target instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.piety.bound",
                    holder.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE), false);
        }
        if (holder instanceof Player holderPlayer) {
            holderPlayer.displayClientMessage(Component.translatable("trnightmare.piety.servant",
                    target.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE), false);
        }
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 0.8f, 0.5f);
        PietyFxPacket.send(target, 1, target.getBbHeight());
        return true;
    }

    // ── Release ──────────────────────────────────────────────────────────

    /** Frees every servant of {@code holder}; returns how many were released. */
    public static int release(LivingEntity holder, ManasSkillInstance instance) {
        // On the client nothing is read or written and zero is returned.
        if (!(holder.level() instanceof ServerLevel level)) return 0;
        CompoundTag tag = instance.getOrCreateTag();
        ListTag servants = tag.getList(TAG_SERVANTS, Tag.TAG_INT_ARRAY);
        ListTag kept = new ListTag();
        int released = 0;
        for (Tag raw : servants) {
            UUID id = NbtUtils.loadUUID(raw);
            LivingEntity target = findLiving(level.getServer(), id);
            if (target == null) {
                kept.add(raw); // unloaded — keep until we can reach it
                continue;
            }
            // A reachable servant is dropped from the list whether or not it was still bound. It
            // counts toward the total only if its temporary owner was still this holder.
            if (free(target, holder.getUUID())) released++;
        }
        // Only unreachable entries survive, so a later release retries them.
        tag.put(TAG_SERVANTS, kept);
        instance.markDirty();
        return released;
    }

    /** Clears the Piety binding if it is owned by {@code master}. */
    private static boolean free(LivingEntity target, UUID master) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Only a temporary owner that matches the master is cleared; a binding held by someone
        // else is left intact.
        boolean bound = existence != null && Objects.equals(existence.getTemporaryOwner(), master);
        if (bound) {
            existence.setTemporaryOwner(null);
            existence.markDirty();
            target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        }
        // The persistent key is handled separately from the binding and removed only when it names
        // this master.
        if (target.getPersistentData().hasUUID(PERSIST_MASTER)
                && master.equals(target.getPersistentData().getUUID(PERSIST_MASTER))) {
            target.getPersistentData().remove(PERSIST_MASTER);
        }
        return bound;
    }

    /** A slain servant is freed immediately and silently. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        // Frees the servant using the recorded master, without messages or sounds.
        if (entity.getPersistentData().hasUUID(PERSIST_MASTER)) {
            UUID master = entity.getPersistentData().getUUID(PERSIST_MASTER);
            free(entity, master);
        }
    }

    // ── Utilities ────────────────────────────────────────────────────────

    @Nullable
    private static LivingEntity findLiving(MinecraftServer server, UUID id) {
        // Checks every level in turn and returns the first match. An entity with this UUID that is
        // not living yields null.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }
}
