package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSpell;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.config.mechanic.DragonSlayerConfig;
import com.github.ixrotro.trnightmare.entity.dragonlord.DragonLordEntity;
import com.github.ixrotro.trnightmare.feature.dragonslayer.lord.DragonLordData;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;
import com.github.ixrotro.trnightmare.registry.ArcaneSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Dragon Slayer: Arcane Dragon.
 *
 * <p>While {@link ArcaneSlayerAppetiteMagic Appetite Magic} is known, part of the elemental or magical
 * damage the dragon takes is eaten: it refills magicules and banks <b>charges</b> (throttled by a
 * cooldown), and the last eaten element is remembered as the <b>affliction</b> later applied to targets.
 *
 * <ul>
 *   <li><b>Time Devour</b> — flag {@code dragon_time_devour} ({@link #devoursTime}) feeds magicules and
 *       banks a charge once per second.</li>
 *   <li><b>Requiem</b> — flag {@code dragon_stopped_requiem} ({@link #stoppedRequiem}).</li>
 *   <li><b>Affliction</b> — {@link #afflict} applies the remembered element's affliction.</li>
 *   <li><b>Rewind</b> — {@link #rewind} restores a recorded earlier state.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ArcaneDragon {

    private static final Map<UUID, Store> STORES = new HashMap<>();
    /** Last game tick each dragon fed on Time Devour (runtime only). */
    private static final Map<UUID, Long> TIME_FED = new HashMap<>();

    // Time-rewind history per player.
    private static final Map<UUID, ArrayDeque<Snapshot>> HISTORY = new HashMap<>();
    /**
     * Only the harmful effect types are kept, without durations or amplifiers.
     */
    private record Snapshot(long time, ResourceKey<Level> dimension,
                           double x, double y, double z, float health, int fire, Set<Holder<MobEffect>> harmful) {}

    private static final String FLAG_TIME_DEVOUR = "dragon_time_devour";
    private static final String FLAG_STOPPED_REQUIEM = "dragon_stopped_requiem";

    private ArcaneDragon() {}

    /** Whether the entity knows the Arcane Dragon element. */
    public static boolean knows(final LivingEntity entity) {
        return DragonSlayerOrigin.knows(entity, DragonElement.ARCANE);
    }

    /** Banked charges — fed by magical damage eaten and by Time Devour. */
    public static int charges(final LivingEntity entity) {
        final Store store = STORES.get(entity.getUUID());
        return store == null ? 0 : store.charges;
    }

    /** Spends every banked charge; returns how many were spent. */
    public static int consume(final LivingEntity entity) {
        final Store store = STORES.get(entity.getUUID());
        if (store == null) return 0;
        // The store is kept, so cooldown and eaten elements survive spending.
        final int spent = store.charges;
        store.charges = 0;
        return spent;
    }

    /**
     * Flat Force bonus from the number of distinct elements: every other dragon element the slayer
     * knows, plus the elements it has eaten within {@code forceMemorySeconds}. Capped by
     * {@code forceMaxElements}.
     */
    public static float forceBonus(final LivingEntity entity) {
        final NightmareSlayerArtsMagicConfig.ArcaneTuning c = SlayerArts.cfg().ArcaneTuning;
        int elements = 0;
        for (final DragonElement element : DragonElement.values()) {
            if (element != DragonElement.ARCANE && DragonSlayerOrigin.knows(entity, element)) elements++;
        }
        final Store store = STORES.get(entity.getUUID());
        if (store != null) {
            final long now = entity.level().getGameTime();
            // At least one second. Example: forceMemorySeconds 10 keeps elements eaten within the
            // last 200 ticks.
            final long memory = Math.max(1, c.forceMemorySeconds) * 20L;
            // Prunes stale elements from the store as a side effect of reading the bonus.
            store.eaten.values().removeIf(t -> now - t > memory);
            elements += store.eaten.size();
        }
        final int cap = Math.max(0, c.forceMaxElements);
        // Example: two other known elements plus three eaten, with a cap of 4 and a bonus of 0.5,
        // gives 2.0.
        return (float) (Math.max(0.0, c.forceElementBonus) * Math.min(elements, cap));
    }

    private static boolean flagged(final LivingEntity entity, final String flag) {
        // Non-players are never flagged, so Time Devour and stopped Requiem are player-only.
        return entity instanceof Player player && DragonSlayerProgression.flag(player, DragonElement.ARCANE, flag) > 0.0;
    }

    /** Whether the caster has earned the stopped-Requiem flag. */
    public static boolean stoppedRequiem(final LivingEntity caster) {
        return flagged(caster, FLAG_STOPPED_REQUIEM);
    }

    /**
     * Time Devour. While {@link #FLAG_TIME_DEVOUR} is set and Appetite Magic is known, at most once per
     * second this feeds magicules and banks a charge. <b>Returns true whenever the ability is functional</b>
     * (flag set + feed magic known), also on throttled ticks.
     */
    public static boolean devoursTime(final LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        if (!flagged(entity, FLAG_TIME_DEVOUR) || !ArcaneSlayerAppetiteMagic.knows(entity, ArcaneSlayerElement.ARCANE_DRAGON)) return false;
        final long now = level.getGameTime();
        final Long last = TIME_FED.get(entity.getUUID());
        // Throttled calls still return true, so callers can tell "working but fed recently" apart
        // from "not available". Example: fed at tick 100, ticks 101 to 119 skip, and tick 120
        // feeds again. If the stored tick is later than now (game time went backwards), it feeds
        // at once and restarts the window.
        if (last != null && now - last < 20L && last <= now) return true;   // functional; fed within the last second
        TIME_FED.put(entity.getUUID(), now);
        final NightmareSlayerArtsMagicConfig.ArcaneTuning c = SlayerArts.cfg().ArcaneTuning;
        final Store store = STORES.computeIfAbsent(entity.getUUID(), k -> new Store());
        // The charge total is capped at maxCharges, and a cap of 0 or less means no charge is ever
        // banked.
        store.charges = Math.min(Math.max(0, c.maxCharges), store.charges + 1);
        ArcaneSlayerAppetiteMagic.feed(level, entity, ArcaneSlayerElement.ARCANE_DRAGON, Math.max(0.0, c.timeDevourMagicules), 1.0F);
        if (entity instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.translatable(
                    "trnightmare.arcane_dragon.time_devoured", store.charges)
                    .withStyle(ChatFormatting.DARK_AQUA), true);
        }
        return true;
    }

    private static boolean knowsRewind(final Player player) {
        final DeferredHolder<ManasSkill, ? extends ManasSkill> rewind =
                ArcaneSlayerRegistry.MAGIC.get(ArcaneSpell.ARCANE_DRAGON_REWIND);
        return rewind != null && SkillAPI.getSkillsFrom(player)
                .getSkill(rewind.get()).isPresent();
    }

    /** Every 10 ticks, records a snapshot of players who know rewind. */
    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0 || !player.isAlive()) return;
        // Every fifth recording tick rechecks the skill, and history is dropped once rewind is no
        // longer known. A newly learned rewind can wait up to 100 ticks before recording starts.
        if (player.tickCount % 100 == 0 && !knowsRewind(player)) { HISTORY.remove(player.getUUID()); return; }
        // Recording only starts on a 100-tick check that confirms the player knows rewind.
        if (!HISTORY.containsKey(player.getUUID())
                && !(player.tickCount % 100 == 0 && knowsRewind(player))) return;
        final ArrayDeque<Snapshot> hist = HISTORY.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        final Set<Holder<MobEffect>> harmful = new HashSet<>();
        for (final MobEffectInstance effect : player.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) harmful.add(effect.getEffect());
        }
        final long now = player.serverLevel().getGameTime();
        hist.addLast(new Snapshot(now, player.level().dimension(), player.getX(), player.getY(), player.getZ(),
                player.getHealth(), player.getRemainingFireTicks(), harmful));
        // The window is two seconds longer than the rewind, so a snapshot at or before the target
        // stays on hand. Example: rewindSeconds 5 gives 140 ticks, about 15 snapshots at 10-tick
        // spacing.
        final long keep = (long) (Math.max(1, SlayerArts.cfg().ArcaneTuning.rewindSeconds) + 2) * 20L;
        while (!hist.isEmpty() && now - hist.peekFirst().time() > keep) hist.removeFirst();
    }

    /**
     * Rewinds the caster to its recorded state from {@code rewindSeconds} ago: position (same dimension
     * only), health (never lowered), burning and harmful effects. Returns false without a history.
     */
    public static boolean rewind(final ServerLevel level, final LivingEntity caster) {
        final ArrayDeque<Snapshot> hist = HISTORY.get(caster.getUUID());
        if (hist == null || hist.isEmpty()) return false;
        final long target = level.getGameTime() - (long) Math.max(1, SlayerArts.cfg().ArcaneTuning.rewindSeconds) * 20L;
        Snapshot chosen = hist.peekFirst();
        // Walks oldest to newest, so the last match is the newest snapshot at or before the
        // target. If every snapshot is newer than the target, as with a short history, the oldest
        // one is used.
        for (final Snapshot snap : hist) if (snap.time() <= target) chosen = snap;   // newest at-or-before target
        if (chosen == null) return false;
        final Vec3 from = caster.position();
        final CompoundTag fxTime = SpellVisual.defaults(SpellElement.TIME).save();
        fxTime.putString("material", "time");
        SpellcraftFxPayload.send(level, from,
                new SpellcraftFxPayload(
                        2, caster.getId(), from.add(0, caster.getBbHeight() * 0.5, 0), from, 1.6F, 16, fxTime,
                        caster.getRandom().nextLong()));
        // In another dimension the position is kept, but health, fire and effects are still
        // restored.
        if (chosen.dimension().equals(level.dimension())) {
            caster.teleportTo(chosen.x(), chosen.y(), chosen.z());
            caster.fallDistance = 0.0F;
        }
        // Health only rises and is capped at the current max. Example: health 6, snapshot 18, max
        // now 10, so health becomes 10.
        caster.setHealth(Math.max(caster.getHealth(), Math.min(caster.getMaxHealth(), chosen.health())));
        // Burning can only be shortened, never lengthened.
        caster.setRemainingFireTicks(Math.min(caster.getRemainingFireTicks(), chosen.fire()));
        // Iterates over a copy because removeEffect changes the live effect map. Only harmful
        // effects that were absent in the snapshot are removed. Effects that have since ended are
        // not given back.
        for (final MobEffectInstance effect : List.copyOf(caster.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                    && !chosen.harmful().contains(effect.getEffect())) caster.removeEffect(effect.getEffect());
        }
        final Vec3 to = caster.position();
        SpellcraftFxPayload.send(level, to,
                new SpellcraftFxPayload(
                        2, caster.getId(), to.add(0, caster.getBbHeight() * 0.5, 0), to, 2.2F, 20, fxTime,
                        caster.getRandom().nextLong()));
        level.playSound(null, to.x, to.y, to.z, SoundEvents.BELL_RESONATE,
                SoundSource.PLAYERS, 1.4F, 1.4F);
        level.playSound(null, to.x, to.y, to.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    /** Applies the affliction of the last element the caster ate to {@code target}, scaled by {@code afflictionScale}. */
    public static void afflict(final LivingEntity caster, final LivingEntity target, final float seconds) {
        final Store store = STORES.get(caster.getUUID());
        // The negated comparison also rejects NaN seconds. Nothing happens until something has
        // been eaten.
        if (store == null || store.last == null || !(seconds > 0.0F)) return;
        store.last.afflict(target, seconds * (float) Math.max(0.0, SlayerArts.cfg().ArcaneTuning.afflictionScale));
    }

    /** A dragon: a Dragon Lord, a player with a Dragon Slayer origin, or any entity with dragon traits. */
    public static boolean draconic(final LivingEntity entity) {
        if (entity instanceof DragonLordEntity) return true;
        // Players count only through their origin, not through dragon traits.
        if (entity instanceof Player) return DragonSlayerOrigin.hasOrigin(entity);
        return DragonSlayerTraits.isDragon(entity);
    }

    /** Whether a source comes from a dragon spell (a dragon element spell or a draconic arcane slayer spell). */
    private static boolean dragonMagic(final DamageSource source) {
        if (!(source instanceof TensuraDamageSource tds)) return false;
        final ManasSkillInstance inst = tds.tensura$getAbilityInstance();
        if (inst == null || inst.getSkill().getRegistryName() == null) return false;
        final ResourceLocation id = inst.getSkill().getRegistryName();
        // Any dragon element spell counts, whatever its element.
        if (DragonElement.ofSpell(id) != null) return true;
        final ArcaneSlayerElement element = ArcaneSlayerElement.ofSpell(id);
        return element != null && element.dragon();
    }

    /**
     * High priority applies Dominion and eating before normal-priority listeners read the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        final LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level) || event.getAmount() <= 0.0F) return;
        final DamageSource source = event.getSource();
        // Self-inflicted damage and damage with no living source count as having no attacker.
        final LivingEntity attacker = source.getEntity() instanceof LivingEntity la && la != victim ? la : null;
        final NightmareSlayerArtsMagicConfig.ArcaneTuning cfg = SlayerArts.cfg().ArcaneTuning;

        // Dominion: an Arcane Dragon deals more damage to a dragon.
        if (attacker != null && knows(attacker) && draconic(victim)) {
            // Bonus and reduction can both hit the same blow. Example: bonus 0.25 and reduction
            // 0.3 turn 10 into 12.5, then into 8.75.
            event.setAmount(event.getAmount() * (float) (1.0 + Math.max(0.0, cfg.dominionBonus)));
        }

        if (!knows(victim)) return;
        // Dominion: dragon magic, or an attack by a non-player dragon, deals less damage to an Arcane Dragon.
        if (attacker != null && (dragonMagic(source)
                || (!(attacker instanceof Player) && draconic(attacker)))) {
            // The factor is floored at 0, so a reduction above 1 cancels the damage instead of
            // making it negative.
            event.setAmount(event.getAmount() * (float) Math.max(0.0, 1.0 - cfg.dominionReduction));
        }
        // Elemental damage with no living attacker is never eaten.
        if (attacker == null || !ArcaneSlayerAppetiteMagic.knows(victim, ArcaneSlayerElement.ARCANE_DRAGON)) return;

        final Affinity affinity = Affinity.of(source);
        if (affinity == null) return;                                    // no element to eat

        // eatShare is clamped to 0..1. Example: 8 damage after Dominion with a share of 0.25 eats
        // 2, leaves 6 as damage, and feeds 2 × magiculePerEaten magicules.
        final float eaten = event.getAmount() * (float) Math.max(0.0, Math.min(1.0, cfg.eatShare));
        if (eaten <= 0.0F) return;
        event.setAmount(event.getAmount() - eaten);                      // the eaten share is not taken as damage

        final Store store = STORES.computeIfAbsent(victim.getUUID(), k -> new Store());
        final long now = level.getGameTime();
        // The element and its freshness update on every eaten hit. Only the charge below waits for
        // the cooldown, and feeding happens on every hit.
        store.last = affinity;                                              // remember the element for affliction
        store.eaten.put(affinity, now);                                     // track element variety (drives Force)

        // next starts at 0, so the first eaten hit always banks a charge.
        if (now >= store.next) {                                            // off cooldown: bank a charge
            store.next = now + Math.max(1, cfg.chargeCooldownTicks);
            store.charges = Math.min(Math.max(0, cfg.maxCharges), store.charges + 1);
            if (victim instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable("trnightmare.arcane_dragon.charges",
                        store.charges,
                        Component.translatable(
                                "trnightmare.arcane_dragon.affinity." + affinity.name().toLowerCase(Locale.ROOT)))
                        .withStyle(ChatFormatting.AQUA), true);
            }
        }

        ArcaneSlayerAppetiteMagic.feed(level, victim, ArcaneSlayerElement.ARCANE_DRAGON,
                eaten * Math.max(0.0, cfg.magiculePerEaten), 1.0F);
    }

    // While the Arcane Dragon is free, the lord drops its Lacrima; the drop never despawns and is invulnerable.
    public static void dropLacrima(final DragonLordEntity lord, final ServerLevel level) {
        final ArcaneDragonData data = ArcaneDragonData.get(level.getServer());
        if (!data.free()) return;
        final ItemEntity drop = lord.spawnAtLocation(
                new ItemStack(DragonSlayerRegistry.LACRIMAS.get(DragonElement.ARCANE).get()), 2.0F);
        // The drop counts only when an item entity was actually spawned.
        if (drop != null) { drop.setUnlimitedLifetime(); drop.setInvulnerable(true); data.dropped(); }
    }

    /** Claimable when no one owns the Arcane Dragon, or by its current owner. */
    public static boolean claimable(final ServerPlayer player) {
        final ArcaneDragonData data = ArcaneDragonData.get(player.getServer());
        return data.owner() == null || data.owner().equals(player.getUUID());
    }

    public static void claimed(final ServerPlayer player) {
        ArcaneDragonData.get(player.getServer()).claim(player.getUUID(), player.getGameProfile().getName());
    }

    public static void sealed(final ServerPlayer player) {
        ArcaneDragonData.get(player.getServer()).sealed();
        // Sealing discards the player's banked charges and eaten elements.
        STORES.remove(player.getUUID());
    }

    /** Whether the Arcane Dragon Lord may awaken: it is free, has no lord yet, and enough other lords were slain. */
    public static boolean canAwaken(final MinecraftServer server) {
        if (!ArcaneDragonData.get(server).free()) return false;
        final DragonLordData lords = DragonLordData.get(server);
        // Awakening requires that the Arcane lord has no entry state at all.
        if (lords.entry(DragonElement.ARCANE).state() != DragonLordData.State.NONE) return false;
        int slain = 0;
        for (final DragonElement e : DragonElement.values()) {
            if (e != DragonElement.ARCANE && lords.entry(e).kills() > 0) slain++;
        }
        // Counts distinct elements with at least one kill, not total kills. A setting of 0 or less
        // drops the requirement.
        return slain >= Math.max(0, DragonSlayerConfig.get()
                .DragonLord.arcaneAfterLordsSlain);
    }

    /** The player lost the Arcane Dragon — free it for someone else. */
    static void forgotten(final Player player) {
        final MinecraftServer server = player.getServer();
        if (server == null) return;
        final ArcaneDragonData data = ArcaneDragonData.get(server);
        // Only the recorded owner frees the dragon. Anyone's banked state is cleared below.
        if (player.getUUID().equals(data.owner())) {
            data.lost();
            final DragonLordData lords = DragonLordData.get(server);
            // A lord that is currently alive is left as it is.
            if (lords.entry(DragonElement.ARCANE).state()
                    != DragonLordData.State.ALIVE) {
                lords.reset(DragonElement.ARCANE);
            }
        }
        STORES.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onJoin(final EntityJoinLevelEvent event) {
        // Applies to any Arcane Lacrima entering a server level, not only those spawned by
        // dropLacrima.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof ItemEntity item
                && item.getItem().is(DragonSlayerRegistry.LACRIMAS.get(DragonElement.ARCANE).get())) {
            item.setUnlimitedLifetime();
            item.setInvulnerable(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(final LivingDeathEvent event) {
        // Charges, eaten elements and rewind history do not survive death.
        STORES.remove(event.getEntity().getUUID());
        final ArrayDeque<Snapshot> hist = HISTORY.get(event.getEntity().getUUID());
        if (hist != null) hist.clear();
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Charges and eaten elements do not survive a logout.
        STORES.remove(event.getEntity().getUUID());
    }

    /** Per-dragon state: banked charges, next-charge cooldown, the last affliction, and per-element freshness. */
    private static final class Store {
        int charges;
        @Nullable
        Affinity last;
        long next;
        final Map<Affinity, Long> eaten = new EnumMap<>(Affinity.class);
    }

    /** The damage elements a dragon can eat, and the affliction each becomes. */
    public enum Affinity {
        /**
         * Lower-cased constant names form the translation keys for the charge message, so renaming
         * a constant changes its key.
         */
        FIRE, LIGHTNING, ICE, WIND, EARTH, DARK, LIGHT, HOLY, SPACE, GRAVITY, NUCLEAR, STAR, POISON, BLOOD, MAGIC;

        /** The affinity a damage source carries, or {@code null} if it has none. */
        @Nullable
        static Affinity of(final DamageSource source) {
            // Holy flame counts as FIRE, not HOLY, because this check comes first.
            if (source.is(TensuraDamageTypes.FIRE_ELEMENTAL) || source.is(NightmareDamageTypes.HOLY_FLAME)) return FIRE;
            if (source.is(TensuraDamageTypes.LIGHTNING_ELEMENTAL)) return LIGHTNING;
            if (source.is(TensuraDamageTypes.ICE_ELEMENTAL)) return ICE;
            if (source.is(TensuraDamageTypes.WIND_ELEMENTAL)) return WIND;
            if (source.is(TensuraDamageTypes.EARTH_ELEMENTAL)) return EARTH;
            if (source.is(TensuraDamageTypes.DARKNESS_ELEMENTAL) || source.is(NightmareDamageTypes.VOID)) return DARK;
            if (source.is(TensuraDamageTypes.LIGHT_ELEMENTAL)) return LIGHT;
            if (source.is(TensuraDamageTypes.HOLY_DAMAGE)) return HOLY;
            if (source.is(TensuraDamageTypes.SPACE_ELEMENTAL)) return SPACE;
            if (source.is(TensuraDamageTypes.GRAVITY_ELEMENTAL) || source.is(TensuraDamageTypes.GRAVITY_EXPLODE)
                    || source.is(TensuraDamageTypes.GRAVITY_PRESS)) return GRAVITY;
            if (source.is(NightmareDamageTypes.NUCLEAR)) return NUCLEAR;
            if (source.is(NightmareDamageTypes.STAR)) return STAR;
            if (source.is(TensuraDamageTypes.POISONOUS_BREATH) || source.is(TensuraDamageTypes.CORROSION)) return POISON;
            if (source.is(TensuraDamageTypes.BLOOD_RAY) || source.is(TensuraDamageTypes.BLOOD_DRAIN)) return BLOOD;
            // This is the fallback after every named element, so its order matters. It matches
            // ability damage delivered through another entity (direct entity differs from the
            // owner), or generic magic.
            if ((source instanceof TensuraDamageSource tds && tds.tensura$getAbilityInstance() != null && source.getDirectEntity() != source.getEntity())
                    || source.is(TensuraDamageTypes.MAGIC_GENERIC)) return MAGIC;
            return null;
        }

        /** Applies this element's affliction to {@code target} for {@code seconds}. */
        void afflict(final LivingEntity target, final float seconds) {
            // At least one tick. Example: 2.5 s gives 50 ticks and 0.01 s gives 1.
            final int ticks = Math.max(1, Math.round(seconds * 20.0F));
            switch (this) {
                // Fire takes the seconds directly, not the rounded ticks.
                case FIRE -> target.igniteForSeconds(seconds);
                case LIGHTNING -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), ticks, 0);
                case ICE -> SlayerArts.chill(target, ticks, 1);
                case WIND -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), ticks, 2);
                case EARTH -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), ticks, 0);
                case DARK -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS), ticks, 0);
                case LIGHT -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS), ticks, 0);
                case HOLY -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.HOLY_DAMAGE), ticks, 0);
                case SPACE -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE), ticks, 0);
                case GRAVITY -> add(target, NightmareMobEffects.HEAVY_GRAVITY, ticks, 0);
                case NUCLEAR -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), ticks, 0);
                case STAR, MAGIC -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), ticks, 0);
                case POISON -> add(target, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), ticks, 0);
                case BLOOD -> add(target, NightmareMobEffects.BLEEDING, ticks, 0);
            }
        }

        private static void add(final LivingEntity target, final Holder<MobEffect> effect, final int ticks, final int amp) {
            // Dead targets get nothing. The flags mean not ambient, with particles and an icon
            // shown.
            if (target.isAlive()) target.addEffect(new MobEffectInstance(effect, ticks, amp, false, true, true));
        }
    }
}
