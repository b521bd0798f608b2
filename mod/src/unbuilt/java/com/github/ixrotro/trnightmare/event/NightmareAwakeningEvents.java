package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * God-ascension ladders (Evil, Holy, Time) driven by high-EP PvP kills,
 * ultimate skills, souls, EP and advancements.
 */
public final class NightmareAwakeningEvents {

    /**
     * Holds only nested types and static helpers, so it is never instantiated.
     */
    private NightmareAwakeningEvents() {}

    // -----------------------------------------------------------------------
    // Inner event classes
    // -----------------------------------------------------------------------

    /**
     * Posted before a player becomes an Evil God; cancel to prevent the ascension.
     */
    public static final class BecomeEvilGodEvent extends PlayerEvent {
        /**
         * Cancellation is a plain field that the poster reads back after post() returns. The bus
         * itself does not enforce it.
         */
        private boolean canceled = false;
        public BecomeEvilGodEvent(Player player) { super(player); }

        public void setCanceled(boolean cancel) { this.canceled = cancel; }

        @Override
        public boolean isCanceled() { return canceled; }
    }

    /**
     * Posted before a player becomes a Holy God; cancel to prevent the ascension.
     */
    public static final class BecomeHolyGodEvent extends PlayerEvent {
        private boolean canceled = false;
        public BecomeHolyGodEvent(Player player) { super(player); }

        public void setCanceled(boolean cancel) { this.canceled = cancel; }

        @Override
        public boolean isCanceled() { return canceled; }
    }

    /**
     * Posted before a player becomes a Time God; cancel to prevent the ascension.
     */
    public static final class BecomeTimeGodEvent extends PlayerEvent {
        private boolean canceled = false;
        public BecomeTimeGodEvent(Player player) { super(player); }

        public void setCanceled(boolean cancel) { this.canceled = cancel; }

        @Override
        public boolean isCanceled() { return canceled; }
    }

    // -----------------------------------------------------------------------
    // PvP kill tracker
    // -----------------------------------------------------------------------

    /**
     * In-memory record of high-EP PvP kills per player.
     * <p>
     * The count is not persistent (lost on server restart).
     */
    public static final class HighEPPvPKillTracker {
        /** UUID -> number of valid high-EP PvP kills this server session. */
        final static Map<UUID, Integer> killMap = new HashMap<>();

        /** Threshold EP for a "high-EP" player (matches kill-death event condition). */
        final static double REQUIRED_EP = 2.0E7D; // 20_000_000

        /**
         * A player with no recorded kills counts as 0. Nothing here persists the count, so a
         * restart resets it.
         */
        public static int getKills(Player player) {
            return killMap.getOrDefault(player.getUUID(), 0);
        }

        public static void resetKills(Player player) {
            killMap.remove(player.getUUID());
        }
    }

    // -----------------------------------------------------------------------
    // Event handler
    // -----------------------------------------------------------------------

    /**
     * NeoForge-bus handler for kill-death events and god-ascension events.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public static class Handler {

        @SubscribeEvent
        public static void onBecomeHolyGod(BecomeHolyGodEvent event) {
            Player player = event.getEntity();
            if (becomeHolyGodReward(player)) {
                player.sendSystemMessage(Component.translatable("trnightmare.awakened.god.holy"));
                event.setCanceled(true);
            }
        }
        @SubscribeEvent
        public static void onBecomeTimeGod(BecomeTimeGodEvent event) {
            Player player = event.getEntity();
            if (becomeTimeGodReward(player)) {
                player.sendSystemMessage(Component.translatable("trnightmare.awakened.god.time"));
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onBecomeEvilGod(BecomeEvilGodEvent event) {
            final Player player = event.getEntity();
            if (becomeEvilGodReward(player)) {
                player.sendSystemMessage(Component.translatable("trnightmare.awakened.god.evil"));
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onLivingDeath(LivingDeathEvent event) {

            final LivingEntity target = event.getEntity();
            final DamageSource source = event.getSource();
            final Entity attacker = source.getEntity();
            // getEntity() is the entity responsible for the damage, not the direct one. A
            // projectile kill therefore counts for the player who fired it.
            if(!(attacker instanceof ServerPlayer)){return;}
            if (target instanceof Player targetPlayer) {
                final ServerPlayer killer = (ServerPlayer) attacker;
                // Both are players
                final double killerEP = TensuraPlayerCapability.getCurrentEP(killer);
                final double victimEP = TensuraPlayerCapability.getCurrentEP(targetPlayer);
                // Both EP values are read at the moment of death. A victim at 19,999,999 EP does
                // not count, even if the killer qualifies.
                if (killerEP >= HighEPPvPKillTracker.REQUIRED_EP && victimEP >= HighEPPvPKillTracker.REQUIRED_EP) {
                    // Increment kill count in tracker
                    final java.util.UUID killerId = killer.getUUID();
                    // The count is raised before the ascension checks, so the 10th kill already
                    // satisfies playerKills >= 10.
                    HighEPPvPKillTracker.killMap.put(killerId, HighEPPvPKillTracker.killMap.getOrDefault(killerId, 0) + 1);
                    // Attempt god-ascension for the killer with updated count
                    tryBecomeEvilGod(killer);
                    tryBecomeHolyGod(killer);
                    tryBecomeTimeGod(killer);


                }
            }

        }

    }

    // -----------------------------------------------------------------------
    // Rewards
    // -----------------------------------------------------------------------

    /**
     * Multiplies the player's base Aura and Magicule and refills both.
     *
     * @return {@code false} when the reward was applied, {@code true} when the
     *         player has no capability
     */
    public static boolean becomeEvilGodReward(Player player) {


        // An absent capability yields true, a successful grant yields false. Callers must read the
        // result with that inverted meaning.
        return TensuraPlayerCapability.getFrom(player).map(cap -> {
            // Example: base Aura 1,000 and base Magicule 1,000 become 2,000 and 3,000.
            double newBaseAura = cap.getBaseAura() * 2.0D;       // 200% of current base Aura
            double newBaseMagicule = cap.getBaseMagicule() * 3.0D; // 300% of current base Magicule

            // The base values are set first, then the current values are set to the new bases, so
            // both pools end full.
            cap.setBaseAura(newBaseAura,player);
            cap.setBaseMagicule(newBaseMagicule,player);
            cap.setAura(newBaseAura);
            cap.setMagicule(newBaseMagicule);

            // Sync runs once, after all four fields are written, so the client sees a consistent
            // set.
            TensuraPlayerCapability.sync(player);
            return  false;
        }).orElse(true);
    }

        public static boolean becomeHolyGodReward(Player player) {
            return TensuraPlayerCapability.getFrom(player).map(cap -> {
                // Example: base Aura 1,000 and base Magicule 1,000 become 3,000 and 2,000.
                double newBaseAura = cap.getBaseAura() * 3.0D;       // 300% of current base Aura
                double newBaseMagicule = cap.getBaseMagicule() * 2.0D; // 200% of current base Magicule

                cap.setBaseAura(newBaseAura,player);
                cap.setBaseMagicule(newBaseMagicule,player);
                cap.setAura(newBaseAura);
                cap.setMagicule(newBaseMagicule);

                TensuraPlayerCapability.sync(player);
                return  false;
            }).orElse(true);
        }
    public static boolean becomeTimeGodReward(Player player) {
        return TensuraPlayerCapability.getFrom(player).map(cap -> {
            // Example: base Aura 1,000 and base Magicule 1,000 both become 2,500.
            double newBaseAura = cap.getBaseAura() * 2.5D;       // 250% of current base Aura
            double newBaseMagicule = cap.getBaseMagicule() * 2.5D; // 250% of current base Magicule

            cap.setBaseAura(newBaseAura,player);
            cap.setBaseMagicule(newBaseMagicule,player);
            cap.setAura(newBaseAura);
            cap.setMagicule(newBaseMagicule);

            TensuraPlayerCapability.sync(player);
            return  false;
        }).orElse(true);
    }


    // -----------------------------------------------------------------------
    // Advancement helpers
    // -----------------------------------------------------------------------

    /**
     * Returns {@code true} if {@code player} has fully completed the advancement
     * identified by {@code id}.
     */
    private static boolean advancementDone(ServerPlayer player, ResourceLocation id) {
        // Retrieve the AdvancementHolder from the server by ResourceLocation.
        AdvancementHolder holder =
                player.server.getAdvancements().get(id);
        // A missing advancement counts as not done, so the ascension requiring it can never pass.
        if (holder == null) return false; // advancement not registered -- treat as not done

        // getOrStartProgress retrieves the player's tracking; isDone() checks completion.
        return player.getAdvancements()
                .getOrStartProgress(holder)
                .isDone();
    }


    /**
     * Awards the first remaining criterion of an advancement to {@code player}, if the
     * advancement is not already complete, and sends {@code message}.
     * If the advancement is already done or not found, no-op.
     *
     * @param player the target player
     * @param id     the {@link ResourceLocation} of the advancement to award
     * @param message the chat message to display
     */
    private static void maybeAwardAdvancement(ServerPlayer player, ResourceLocation id, Component message) {
        AdvancementHolder holder =
                player.server.getAdvancements().get(id);
        if (holder == null) return; // not registered -- no-op

        AdvancementProgress progress =
                player.getAdvancements().getOrStartProgress(holder);

        Iterator<String> remainingIt = progress.getRemainingCriteria().iterator();
        // When the advancement is done or has no criteria left, neither the award nor the message
        // happens.
        if (progress.isDone() || !remainingIt.hasNext()) return;

        // Award the first remaining criterion.
        String criterion = remainingIt.next();
        // Only one criterion is awarded per call. An advancement that needs several criteria needs
        // several calls to complete.
        player.getAdvancements().award(holder, criterion);
        player.sendSystemMessage(message);
    }

    // -----------------------------------------------------------------------
    // tryBecomeEvilGod / tryBecomeHolyGod / tryBecomeTimeGod
    // -----------------------------------------------------------------------

    /**
     * Checks all requirements for Evil God ascension and posts
     * {@link BecomeEvilGodEvent} if satisfied.
     *
     * @param player the server player to evaluate
     */
    public static void tryBecomeEvilGod(ServerPlayer player) {
            // A player without the Nightmare capability is skipped silently.
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> {


                // --------------------------------------------------------
                // Requirement checks
                // --------------------------------------------------------
                final boolean hasUltimateSkill = cap.getCurrentUltimates() > 0;
                final int soulPoints = TensuraPlayerCapability.getSoulPoints(player);
                final boolean enoughSouls = soulPoints >= 50000;
                // 20_000_000 matches HighEPPvPKillTracker.REQUIRED_EP (2.0E7), so the killer's EP
                // check at kill time and this one agree.
                final boolean enoughEP         = TensuraPlayerCapability.getCurrentEP(player) >= 20_000_000;
                final int   playerKills    = HighEPPvPKillTracker.getKills(player);
                final boolean alreadyEvilGod   = cap.isEvilGod();
                boolean elementOk =NightmarePlayerCapability.getFrom(player).map(ec
                        -> ec.getElement() == NightmareElemental.EVIL).orElse(false);

                final boolean isTrueHero       = TensuraPlayerCapability.isTrueHero(player);

                final boolean hasDemonLordSeed = TensuraPlayerCapability.isDemonLordSeed(player);
                final boolean isTrueDemonLord  = TensuraPlayerCapability.isTrueDemonLord(player);
                // The element gate runs before the advancement lookup, so non-matching players
                // never touch advancement data.
                if (!elementOk) return;

                // Check advancement via manual helper.
                ResourceLocation evilIncarnation =
                        ResourceLocation.fromNamespaceAndPath("trnightmare", "evil_incarnation");
                boolean hasEvilIncarnation = advancementDone(player, evilIncarnation);

                // Every condition must hold: not already Evil God, not True Hero, not True Demon
                // Lord, no Demon Lord Seed, evil_incarnation done, at least one ultimate, 50,000
                // souls, 20,000,000 EP and 10 high-EP kills.
                final boolean config =
                       !alreadyEvilGod && !isTrueHero && !isTrueDemonLord
                                       && !hasDemonLordSeed && hasEvilIncarnation
                                       && hasUltimateSkill && enoughSouls && enoughEP
                                       && playerKills >= 10;
                // --------------------------------------------------------
                // Fire event and apply effect
                // --------------------------------------------------------
                if (config) {
                    final BecomeEvilGodEvent event = new BecomeEvilGodEvent(player);
                    // Subscribed listeners, including Handler.onBecomeEvilGod, run inside this
                    // call, before the flag below is set.
                    NeoForge.EVENT_BUS.post(event);
                    if (!event.isCanceled()) {
                        // The flag is what blocks a second ascension through alreadyEvilGod. It is
                        // set only when no listener cancelled.
                        cap.setEvilGod(true);
                        // Sync follows the flag change so the client sees the new state.
                        NightmarePlayerCapability.sync(player);



                        // Message
                        player.sendSystemMessage(Component.translatable("trnightmare.awakened.god.evil"));

                        // 1-in-100 chance of a bonus advancement
                        if (player.getRandom().nextInt(100) == 0) {
                            // nextInt(100) == 0 is a 1-in-100 roll, made once per successful
                            // ascension.
                            ResourceLocation fearedByTheWorld =
                                    ResourceLocation.fromNamespaceAndPath("trnightmare", "feared_by_the_world");
                            maybeAwardAdvancement(player, fearedByTheWorld,
                                    Component.translatable("trnightmare.awakened.feared"));
                        }
                    }
                }

        });
    }

    /**
     * Checks all requirements for Holy God ascension and posts
     * {@link BecomeHolyGodEvent} if satisfied.
     *
     * @param player the server player to evaluate
     */
    public static void tryBecomeHolyGod(ServerPlayer player) {
            // A player without the Nightmare capability is skipped silently.
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> {


                // --------------------------------------------------------
                // Requirement checks (shared with Evil God)
                // --------------------------------------------------------

            final boolean hasUltimateSkill = cap.getCurrentUltimates() > 0;
            final int soulPoints = TensuraPlayerCapability.getSoulPoints(player);
            final boolean enoughSouls = soulPoints >= 50000;
            final boolean enoughEP         = TensuraPlayerCapability.getCurrentEP(player) >= 20_000_000;
            final int   playerKills    = HighEPPvPKillTracker.getKills(player);
            boolean elementOk =NightmarePlayerCapability.getFrom(player).map(ec
                    -> ec.getElement() == NightmareElemental.HOLY).orElse(false);
            final boolean isTrueHero       = TensuraPlayerCapability.isTrueHero(player);
            final boolean hasDemonLordSeed = TensuraPlayerCapability.isDemonLordSeed(player);
            final boolean isTrueDemonLord  = TensuraPlayerCapability.isTrueDemonLord(player);
            // The element gate runs before the advancement lookup, so non-matching players never
            // touch advancement data.
            if (!elementOk) return;
            final boolean alreadyHolyGod   = cap.isHolyGod();

            // Check advancement via manual helper.
            ResourceLocation holyIncarnation =
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_incarnation");
            boolean hasHolyIncarnation = advancementDone(player, holyIncarnation);

                // The conditions are the same as for Evil God, with holy_incarnation and the Holy
                // God flag in place of the evil ones.
                final boolean config =
                        !alreadyHolyGod && !isTrueHero && !isTrueDemonLord && !hasDemonLordSeed
                                        && hasHolyIncarnation
                                        && hasUltimateSkill && enoughSouls && enoughEP
                                        && playerKills >= 10;
                // --------------------------------------------------------
                // Fire event and apply effect
                // --------------------------------------------------------
                if (config) {
                    final BecomeHolyGodEvent event = new BecomeHolyGodEvent(player);
                    // Handler.onBecomeHolyGod runs inside this call, before the Holy God flag is
                    // set.
                    NeoForge.EVENT_BUS.post(event);
                    if (!event.isCanceled()) {
                        // The flag is set only when the event was not cancelled. It prevents a
                        // repeat through alreadyHolyGod.
                        cap.setHolyGod(true);
                        NightmarePlayerCapability.sync(player);

                        player.sendSystemMessage(Component.translatable("trnightmare.awakened.god.holy"));

                        // 1-in-100 chance of a bonus advancement
                        if (player.getRandom().nextInt(100) == 0) {
                            // This is a 1-in-100 roll, made once per successful ascension.
                            ResourceLocation blessedByTheWorld =
                                    ResourceLocation.fromNamespaceAndPath("trnightmare", "blessed_by_the_world");
                            maybeAwardAdvancement(player, blessedByTheWorld,
                                    Component.translatable("trnightmare.awakened.blessed"));
                        }
                    }
                }
            });
        }


    /**
     * Checks all requirements for Time God ascension and posts
     * {@link BecomeTimeGodEvent} if satisfied.
     *
     * @param player the server player to evaluate
     */
    public static void tryBecomeTimeGod(ServerPlayer player) {
            // A player without the Nightmare capability is skipped silently.
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> {

                // --------------------------------------------------------
                // Requirement checks
                // --------------------------------------------------------
            final boolean hasUltimateSkill = cap.getCurrentUltimates() > 0;
            final int soulPoints = TensuraPlayerCapability.getSoulPoints(player);
            final boolean enoughSouls = soulPoints >= 50000;
            final boolean enoughEP         = TensuraPlayerCapability.getCurrentEP(player) >= 20_000_000;
            final int   playerKills    = HighEPPvPKillTracker.getKills(player);
            final boolean alreadyTimeGod   = cap.isTimeGod();
            boolean elementOk =NightmarePlayerCapability.getFrom(player).map(ec
                    -> ec.getElement() == NightmareElemental.TIME).orElse(false);
            final boolean isTrueHero       = TensuraPlayerCapability.isTrueHero(player);
            final boolean hasDemonLordSeed = TensuraPlayerCapability.isDemonLordSeed(player);
            final boolean isTrueDemonLord  = TensuraPlayerCapability.isTrueDemonLord(player);
            if (!elementOk) return;
                // The exclusions are checked before the advancement lookup, so excluded players
                // never touch advancement data.
                if (!alreadyTimeGod && !isTrueHero && !isTrueDemonLord && !hasDemonLordSeed) {
                    // Check advancement via manual helper.
                    ResourceLocation timeIncarnation =
                            ResourceLocation.fromNamespaceAndPath("trnightmare", "time_incarnation");
                    boolean hasTimeIncarnation = advancementDone(player, timeIncarnation);

                    // Inside this branch the exclusions already hold, so only the advancement,
                    // ultimates, 50,000 souls, 20,000,000 EP and 10 kills remain.
                    final boolean config =
                                   hasTimeIncarnation
                                   && hasUltimateSkill && enoughSouls && enoughEP
                                   && playerKills >= 10;
                    // --------------------------------------------------------
                    // Fire event and apply effect
                    // --------------------------------------------------------
                    if (config) {
                        final BecomeTimeGodEvent event = new BecomeTimeGodEvent(player);
                        // Handler.onBecomeTimeGod runs inside this call, before the Time God flag
                        // is set.
                        NeoForge.EVENT_BUS.post(event);
                        if (!event.isCanceled()) {
                            // The flag is set only when the event was not cancelled. It prevents a
                            // repeat through alreadyTimeGod.
                            cap.setTimeGod(true);
                            NightmarePlayerCapability.sync(player);

                            player.sendSystemMessage(Component.translatable("trnightmare.awakened.god.time"));

                            // 1-in-100 chance of a bonus advancement
                            if (player.getRandom().nextInt(100) == 0) {
                                // This is a 1-in-100 roll, made once per successful ascension.
                                ResourceLocation unchainedFromTime =
                                        ResourceLocation.fromNamespaceAndPath("trnightmare", "unchained_from_time");
                                maybeAwardAdvancement(player, unchainedFromTime,
                                        Component.translatable("trnightmare.awakened.time_master"));
                            }
                        }
                    }
                }
            });
        }

}
