package com.github.ixrotro.trnightmare.ability.skill.unique.sleighbeggy;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.SleighBeggyConfig;
import com.github.ixrotro.trnightmare.entity.sleighbeggy.SleighFamiliarEntity;
import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.entity.monster.IfritEntity;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side logic for the Sleigh Beggy skill — the weak-heart magicule reservoir, unlock
 * discovery from nearby subordinates, the radial summon menu, and active-familiar tracking.
 *
 * The "weak heart" is a pooled magicule battery capped by a share of the maximum pool. It fills
 * while the main pool is full and feeds magicule back once the main pool falls below a
 * configured threshold.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SleighBeggyCombat {

    /** Id of the radial menu used to pick a familiar. */
    public static final ResourceLocation MENU =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sleigh_beggy_familiars");

    /**
     * These keys are persisted in the skill tag, so renaming one drops the saved value.
     */
    public static final String TAG_WEAK_HEART = "weakHeart";
    public static final String TAG_UNLOCKED = "familiars";
    public static final String TAG_SELECTED = "selected";
    private static final String TAG_ACTIVE = "active";
    private static final String TAG_ACTIVE_2 = "active2";
    private static final String TAG_DEAD_UNTIL = "deadUntil";

    /** Game time of the last radial selection; the next key release within 100 ticks is ignored. */
    private static final Map<UUID, Long> SKIP_RELEASE = new ConcurrentHashMap<>();

    private SleighBeggyCombat() {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The radial handler is registered when the server starts, before any player can open the
        // menu.
        RadialSelectHandlers.register(MENU, SleighBeggyCombat::select);
    }

    // --- State -------------------------------------------------------------------------

    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.SLEIGH_BEGGY.get()).orElse(null);
    }

    /** Banked magic held in the weak heart. */
    public static double weakHeart(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getDouble(TAG_WEAK_HEART);
    }

    /** The weak heart's ceiling — a configurable share of the max magicule pool. */
    public static double weakHeartCapacity(LivingEntity entity) {
        return EnergyHelper.getMaxMagicule(entity) * SleighBeggyConfig.get().weakHeartCapacity;
    }

    /** Sets the banked magic, clamped at zero, and marks the skill dirty. */
    public static void setWeakHeart(ManasSkillInstance instance, LivingEntity entity, double value) {
        // Only the lower bound is enforced here. Callers keep the value at or under capacity.
        instance.getOrCreateTag().putDouble(TAG_WEAK_HEART, Math.max(0.0, value));
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
    }

    public static boolean unlocked(ManasSkillInstance instance, SleighFamiliarEntity.Kind kind) {
        // The unlock set is a bit mask with one bit per Kind at its ordinal. Reordering or
        // inserting Kind constants remaps bits already saved on players.
        return ((instance.getOrCreateTag().getInt(TAG_UNLOCKED) >> kind.ordinal()) & 1) != 0;
    }

    /** The stored selection, wrapped into the range of known kinds. */
    public static SleighFamiliarEntity.Kind selected(ManasSkillInstance instance) {
        int stored = instance.getOrCreateTag().getInt(TAG_SELECTED);
        SleighFamiliarEntity.Kind[] kinds = SleighFamiliarEntity.Kind.values();
        // floorMod keeps any stored int in range, so a missing tag (0) picks the first kind. With
        // three kinds, 4 maps to kinds[1] and -1 maps to kinds[2].
        return kinds[Math.floorMod(stored, kinds.length)];
    }

    // --- Tick (drives the weak heart and lazy unlock discovery) -------------------------

    public static void tick(ManasSkillInstance instance, LivingEntity entity) {
        long time = entity.level().getGameTime();
        // Every 20 ticks is once per second, which is why the weak heart's gain and refill rates
        // are configured per second.
        if (time % 20L == 0L) tickWeakHeart(instance, entity);
        // Every 100 ticks is every five seconds. On those ticks the weak heart is updated before
        // the unlock scan runs.
        if (time % 100L == 0L) {
            scanUnlocks(instance, entity);
            if (entity instanceof ServerPlayer player) {
                CurseGathererCombat.tryGrant(player);
            }
        }
    }

    /** Banks magic into the heart while the pool is full, and refills the pool when low. */
    private static void tickWeakHeart(ManasSkillInstance instance, LivingEntity entity) {
        SleighBeggyConfig cfg = SleighBeggyConfig.get();
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double max = EnergyHelper.getMaxMagicule(entity);
        // A zero or negative pool gives a zero capacity and no refill threshold, so the tick stops
        // here.
        if (max <= 0) return;
        double current = existence.getMagicule();
        double stored = weakHeart(instance);
        double capacity = max * cfg.weakHeartCapacity;
        // Between the refill threshold and a full pool, neither branch runs and the heart stays as
        // it is. For example, with max 1000, capacity 0.5 and gain 0.01, the heart banks 10 per
        // second up to 500.
        if (current >= max) {
            // Full pool: bank a share of the maximum per second, never past the cap.
            if (stored < capacity) setWeakHeart(instance, entity, Math.min(capacity, stored + max * cfg.weakHeartGainPerSecond));
        } else if (current < max * cfg.weakHeartRefillBelow && stored > 0) {
            // Refill: once the main pool drops below the threshold, meter out a capped share per second.
            double moved = Math.min(stored, max * cfg.weakHeartRefillPerSecond);
            // The pool never goes above max. The full moved amount is still taken out of the heart
            // below.
            existence.setMagicule(Math.min(max, current + moved));
            existence.markDirty();
            setWeakHeart(instance, entity, stored - moved);
        }
    }

    // --- Lazy unlock discovery ----------------------------------------------------------

    /**
     * Grants unlocks from subordinate direwolves and ifrits within range: any of them unlocks the
     * wyrmling, a direwolf also unlocks Ruth and an ifrit the fire spirit.
     */
    private static void scanUnlocks(ManasSkillInstance instance, LivingEntity entity) {
        int before = instance.getOrCreateTag().getInt(TAG_UNLOCKED);
        // Skip the scan once every tier is already recorded — the unlock set only ever grows.
        int allBits = (1 << SleighFamiliarEntity.Kind.values().length) - 1;
        // For example, with three kinds allBits is 0b111 = 7.
        if (before == allBits) return;
        double range = SleighBeggyConfig.get().unlockSearchRange;
        int found = before;
        for (LivingEntity nearby : entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(range),
                e -> e instanceof DirewolfEntity || e instanceof IfritEntity)) {
            // Only the caster's subordinates count. Direwolves and ifrits owned by others, or by
            // nobody, unlock nothing.
            if (!OwnershipCompatHelper.isSubordinate(entity, nearby)) continue;
            found |= unlockBit(SleighFamiliarEntity.Kind.WYRMLING);
            // The search predicate admits only direwolves and ifrits, so anything that is not a
            // direwolf here is an ifrit.
            found |= unlockBit(nearby instanceof DirewolfEntity
                    ? SleighFamiliarEntity.Kind.RUTH
                    : SleighFamiliarEntity.Kind.FIRE_SPIRIT);
        }
        // When nothing is new, the skill is not marked dirty and no message is sent.
        if (found == before) return;
        instance.getOrCreateTag().putInt(TAG_UNLOCKED, found);
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
        if (entity instanceof Player player) {
            for (SleighFamiliarEntity.Kind kind : SleighFamiliarEntity.Kind.values()) {
                // Messages are sent only for bits that were newly set in this scan.
                if ((found & unlockBit(kind)) != 0 && (before & unlockBit(kind)) == 0) {
                    player.displayClientMessage(
                            Component.translatable("trnightmare.sleigh_beggy.unlocked",
                                    Component.translatable(kind.langKey()))
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                }
            }
        }
    }

    private static int unlockBit(SleighFamiliarEntity.Kind kind) {
        return 1 << kind.ordinal();
    }

    // --- Radial menu ------------------------------------------------------------------

    /** Handles release of the skill key: a short press toggles the familiar, a long hold does nothing here. */
    public static void release(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The entry is removed whether or not it applies, so at most one release is swallowed per
        // selection.
        Long skipFrom = SKIP_RELEASE.remove(entity.getUUID());
        if (skipFrom != null && entity.level().getGameTime() - skipFrom <= 100L) return; // post-select release

        // The floor of 1 keeps a zero or negative config from treating every release as a short
        // press. Only heldTicks below the threshold toggles.
        if (heldTicks >= Math.max(1, SleighBeggyConfig.get().radialHoldTicks)) return; // long hold belongs to the radial menu
        toggle(instance, entity);
    }

    /** Short press: despawn any live familiars, or summon the selected one. */
    private static void toggle(ManasSkillInstance instance, LivingEntity entity) {
        List<SleighFamiliarEntity> existing = actives(instance, entity);
        if (!existing.isEmpty()) {
            existing.forEach(Entity::discard);
            clearActive(instance, entity);
            sound(entity, 0.8f);
            return;
        }
        SleighFamiliarEntity.Kind kind = firstUsable(instance);
        if (kind == null) {
            message(entity, Component.translatable("trnightmare.sleigh_beggy.none").withStyle(ChatFormatting.RED));
            return;
        }
        spawn(instance, entity, kind);
    }

    /** The wheel selection, falling back to the first unlocked tier if it isn't unlocked yet. */
    @Nullable
    private static SleighFamiliarEntity.Kind firstUsable(ManasSkillInstance instance) {
        SleighFamiliarEntity.Kind kind = selected(instance);
        // The fallback does not overwrite the stored selection, so that selection applies again
        // once its kind unlocks.
        if (unlocked(instance, kind)) return kind;
        for (SleighFamiliarEntity.Kind k : SleighFamiliarEntity.Kind.values()) {
            if (unlocked(instance, k)) return k;
        }
        return null;
    }

    private static void spawn(ManasSkillInstance instance, LivingEntity entity, SleighFamiliarEntity.Kind kind) {
        // Summoning only happens on the server. Client calls return without effect.
        if (!(entity.level() instanceof ServerLevel level)) return;
        long deadUntil = instance.getOrCreateTag().getLong(TAG_DEAD_UNTIL);
        if (level.getGameTime() < deadUntil) {
            // Remaining ticks become whole seconds, with a minimum of 1. For example, 45 ticks
            // shows 2 and 10 ticks shows 1.
            long secs = Math.max(1, (deadUntil - level.getGameTime()) / 20);
            message(entity, Component.translatable("trnightmare.sleigh_beggy.recovering", secs)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        double cost = SleighBeggyConfig.get().summonCost;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // The cost is checked against the main pool only. The weak heart is not drawn on here.
        if (existence.getMagicule() < cost) {
            message(entity, Component.translatable("trnightmare.sleigh_beggy.no_mp").withStyle(ChatFormatting.RED));
            return;
        }
        // Magicule is paid before the summon is attempted.
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();

        // The fire spirit summons a pair (cost paid once); the rest spawn a single familiar.
        boolean pair = kind == SleighFamiliarEntity.Kind.FIRE_SPIRIT;
        // The pair is offset -1.1 and 1.1 to either side of the caster. A single familiar uses
        // offset 0.
        SleighFamiliarEntity first = SleighFamiliarEntity.summon(level, entity, kind, pair ? -1.1 : 0.0);
        if (first == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        // This overwrites the tracked id and clears TAG_ACTIVE_2, so no earlier id stays tracked.
        tag.remove(TAG_ACTIVE_2);
        tag.putUUID(TAG_ACTIVE, first.getUUID());
        if (pair) {
            SleighFamiliarEntity second = SleighFamiliarEntity.summon(level, entity, kind, 1.1);
            // If the second summon fails, only the first familiar is tracked, so its death alone
            // starts the cooldown.
            if (second != null) tag.putUUID(TAG_ACTIVE_2, second.getUUID());
        }
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
        sound(entity, 1.2f);
    }

    /** Despawns any live familiars. */
    public static void dismiss(ManasSkillInstance instance, LivingEntity entity) {
        actives(instance, entity).forEach(Entity::discard);
        clearActive(instance, entity);
    }

    // --- Active tracking --------------------------------------------------------------

    /** The live familiars this caster currently owns (one, or two for the paired fire spirit). */
    private static List<SleighFamiliarEntity> actives(ManasSkillInstance instance, LivingEntity entity) {
        List<SleighFamiliarEntity> out = new ArrayList<>();
        CompoundTag tag = instance.getOrCreateTag();
        if (entity.level() instanceof ServerLevel level) {
            for (String key : new String[] { TAG_ACTIVE, TAG_ACTIVE_2 }) {
                // Lookup is limited to the caster's current level. Familiars elsewhere, removed or
                // dead count as not active.
                if (tag.hasUUID(key) && level.getEntity(tag.getUUID(key)) instanceof SleighFamiliarEntity f && f.isAlive()) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static void clearActive(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.hasUUID(TAG_ACTIVE) || tag.hasUUID(TAG_ACTIVE_2)) {
            tag.remove(TAG_ACTIVE);
            tag.remove(TAG_ACTIVE_2);
            instance.markDirty();
            SkillAPI.getSkillsFrom(entity).markDirty();
        }
    }

    /**
     * Called when a familiar dies. A paired familiar (the fire spirit) only triggers a cooldown
     * once its partner has also fallen.
     */
    public static void familiarDied(LivingEntity owner, SleighFamiliarEntity dead) {
        ManasSkillInstance instance = instance(owner);
        if (instance == null) return;
        // The dying familiar already fails isAlive, so this list holds only a surviving partner.
        if (!actives(instance, owner).isEmpty()) return; // partner still stands
        // deadUntil is an absolute game time, which spawn compares against the current game time.
        instance.getOrCreateTag().putLong(TAG_DEAD_UNTIL,
                owner.level().getGameTime() + SleighBeggyConfig.get().deathCooldownTicks);
        clearActive(instance, owner);
        instance.markDirty();
        SkillAPI.getSkillsFrom(owner).markDirty();
        message(owner, Component.translatable("trnightmare.sleigh_beggy.fallen",
                Component.translatable(dead.kind().langKey())).withStyle(ChatFormatting.RED));
    }

    // --- Selection report from the menu ------------------------------------------------

    /** Radial menu handler; on commit, stores the chosen familiar if it is unlocked. */
    public static void select(ServerPlayer player, String inner, String outer, boolean commit) {
        ManasSkillInstance instance = instance(player);
        if (instance == null) return;
        // Swallow the release that fires when the held key closes this menu.
        SKIP_RELEASE.put(player.getUUID(), player.level().getGameTime());
        if (!commit) return;
        SleighFamiliarEntity.Kind kind = SleighFamiliarEntity.Kind.byId(outer);
        // Unknown ids and locked kinds leave the stored selection unchanged.
        if (kind == null || !unlocked(instance, kind)) return;
        // The selection is saved as an ordinal, so it shares the Kind ordering rule that applies
        // to the unlock bits.
        instance.getOrCreateTag().putInt(TAG_SELECTED, kind.ordinal());
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
        // Re-arming swaps an already-live, different familiar for the newly selected one.
        List<SleighFamiliarEntity> live = actives(instance, player);
        // Only the first familiar's kind is compared, because a pair always shares one kind.
        // Selecting the kind that is already live only sends the message.
        if (!live.isEmpty() && live.get(0).kind() != kind) {
            live.forEach(Entity::discard);
            clearActive(instance, player);
            // If this spawn fails because of cooldown or magicule, the caster is left with no
            // familiar.
            spawn(instance, player, kind);
        } else {
            message(player, Component.translatable("trnightmare.sleigh_beggy.selected",
                    Component.translatable(kind.langKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // --- Helpers ----------------------------------------------------------------------

    private static void message(LivingEntity entity, Component text) {
        // true shows the text on the action bar. Unlock messages use false, so they go to chat.
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }

    private static void sound(LivingEntity entity, float pitch) {
        // A null player makes the sound audible to everyone nearby, including the caster.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.PLAYERS, 1.0f, pitch);
    }
}
