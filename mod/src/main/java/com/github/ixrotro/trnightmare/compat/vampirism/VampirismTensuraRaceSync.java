/*
 * Keeps a player's Tensura race, Vampirism faction level, lord status and Tensura Majin flag in
 * step with each other. The work is triggered by a set-race hook (registered by bootstrap), login,
 * Vampirism faction-level changes and a check every 200 ticks. From these, the code raises vampire
 * levels to a floor set by the race, bumps levels on race change and awards lord status to true
 * Demon Lords or Heroes of a matching race. It also strips lord status once the race stops
 * matching and grants the faction wheel and lord command skills. A race matches by exact ID first,
 * then by a substring of the ID path, then by a substring of the display name. A skill point
 * provider adds points only while the race matches the faction.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.api.entity.factions.IPlayableFaction;
import de.teamlapen.vampirism.api.entity.player.IFactionPlayer;
import de.teamlapen.vampirism.api.entity.player.skills.ISkillPointProvider;
import de.teamlapen.vampirism.api.entity.player.skills.SkillPointProviders;
import de.teamlapen.vampirism.api.event.PlayerFactionEvent;
import de.teamlapen.vampirism.config.VampirismConfig;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;

import dev.architectury.event.EventResult;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.RaceEvents;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Links Tensura vampire-line races with Vampirism faction levels and Tensura Majin on the player.
 *
 * <p>When Tensura changes its race (evolution), {@code RaceEvents.SetRaceEvent} applies the new identity.
 * {@code PlayerFactionEvent.FactionLevelChanged} covers later capability-driven level changes.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VampirismTensuraRaceSync {

    /**
     * Namespace of the built-in races; the two highest vampire races use the trnightmare namespace
     * instead.
     */
    private static final String TENSURA = "tensura";

    /**
     * RL_VAMPIRE is also checked in onFactionLevel to lift a fresh level 1 vampire to level 2.
     */
    private static final ResourceLocation RL_GHOUL = ResourceLocation.fromNamespaceAndPath(TENSURA, "ghoul");
    private static final ResourceLocation RL_VAMPIRE = ResourceLocation.fromNamespaceAndPath(TENSURA, "vampire");

    /**
     * Each vampire-line ID maps to a fixed faction level floor in
     * vampirismLevelForVampireLineRace.
     */
    private static final ResourceLocation RL_VAMPIRE_OVERCOMER =
        ResourceLocation.fromNamespaceAndPath(TENSURA, "vampire_overcomer");
    private static final ResourceLocation RL_VAMPIRE_LORD =
        ResourceLocation.fromNamespaceAndPath(TENSURA, "vampire_lord");
    private static final ResourceLocation RL_DIVINE_VAMPIRE =
        ResourceLocation.fromNamespaceAndPath(TENSURA, "divine_vampire");
    /**
     * These two trnightmare races are the top of the floor table, at 10 and 14.
     */
    private static final ResourceLocation RL_GOD_VAMPIRE =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "god_vampire");
    private static final ResourceLocation RL_TRUE_VAMPIRE =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "true_vampire");

    /** Human-line races for the hunter lord gate. */
    private static final Set<ResourceLocation> HUMAN_LINE = Set.of(
        ResourceLocation.fromNamespaceAndPath(TENSURA, "human"),
        ResourceLocation.fromNamespaceAndPath(TENSURA, "enlightened_human"),
        ResourceLocation.fromNamespaceAndPath(TENSURA, "human_saint"),
        ResourceLocation.fromNamespaceAndPath(TENSURA, "divine_human")
    );

    private VampirismTensuraRaceSync() {
    }

    /**
     * Only this registration makes onSetRace fire; the annotated NeoForge handlers are wired by
     * the class annotation instead.
     */
    public static void bootstrap() {
        RaceEvents.SET_RACE.register(VampirismTensuraRaceSync::onSetRace);
    }

    /**
     * Adds bonus skill points for players on Vampire/Hunter lords past level 1 if their Tensura race still
     * qualifies at grant time.
     */
    public static void registerSkillPointBonus() {
        // Adds the bonus provider to Vampirism's skill point providers under this fixed ID.
        SkillPointProviders.register(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "tensura_race_double"),
            new TensuraRaceDoubleSkillPoints()
        );
    }

    /**
     * Runs for every race set and always returns pass, so it never cancels the change. An
     * evolution, or a real race change into a vampire-like race, gets both the floor and the bump.
     * A change into a human-like race gets only the bump. Lord strip and award checks plus skill
     * grants then run for every server player.
     */
    private static EventResult onSetRace(@Nullable ManasRaceInstance previous, LivingEntity instance,
        ManasRaceInstance next, boolean evolution, Changeable<Boolean> teleport, Changeable<MutableComponent> raceMessage) {
        // Client side or non-player entities have no faction data to sync.
        if (instance.level().isClientSide() || !(instance instanceof ServerPlayer sp)) {
            return EventResult.pass();
        }
        // previous is null on a first race assignment; prevId is then null, so only an evolution
        // can reach the level changes.
        ResourceLocation prevId = previous != null ? previous.getRaceId() : null;
        ResourceLocation nextId = next.getRaceId();

        // Floor first, then bump. For example, evolving into vampire_lord at vampire level 3
        // raises the level to 6, then to min(highest reachable, 8).
        if (evolution) {
            applyFactionProgressionFromTensura(sp, nextId, next);
            bumpVampirismFactionLevelsForTensuraEvolution(sp, nextId, next);
        } else if (prevId != null && !Objects.equals(prevId, nextId)
            && (isVampireLineRaceId(nextId) || isVampireRaceForLord(sp, nextId, next))) {
            applyFactionProgressionFromTensura(sp, nextId, next);
            bumpVampirismFactionLevelsForTensuraEvolution(sp, nextId, next);
        } else if (prevId != null && !Objects.equals(prevId, nextId)
            && isHumanRaceForLord(sp, nextId, next)) {
            bumpVampirismFactionLevelsForTensuraEvolution(sp, nextId, next);
        }

        // Passes next so the check sees the incoming race rather than whatever RaceAPI reports
        // while the event is still running.
        stripLordPrivilegesIfRaceIneligible(sp, next);

        // Both award checks require their own current faction, so at most one of them can apply
        // for a given faction.
        tryAwakenedVampireLord(sp, next);
        tryAwakenedHunterLord(sp, next);
        // This also runs ensureLordUltimate, which reads the race from RaceAPI rather than from
        // next.
        grantFactionInterfaceSkills(sp);
        return EventResult.pass();
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Repeats the set-race checks against the stored race, without the +2 bump, so a stored
        // vampire race restores its level floor.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.level().isClientSide()) {
            return;
        }
        ResourceLocation id = RaceAPI.getRaceFrom(sp).getRace()
            .map(ManasRaceInstance::getRaceId)
            .orElse(null);
        if (id != null) {
            // No race context here, so name-based matching falls back to the display name from
            // RaceAPI.
            applyFactionProgressionFromTensura(sp, id);
        }
        stripLordPrivilegesIfRaceIneligible(sp);
        tryAwakenedVampireLord(sp);
        tryAwakenedHunterLord(sp);
        grantFactionInterfaceSkills(sp);
    }

    /**
     * After Tensura race change: extra +2 faction levels, capped at the faction's highest reachable level.
     */
    private static void bumpVampirismFactionLevelsForTensuraEvolution(ServerPlayer sp, ResourceLocation nextId,
        ManasRaceInstance nextInstance) {
        // Expects to run after applyFactionProgressionFromTensura, which has usually moved a
        // vampire-like race into the Vampire faction already.
        FactionPlayerHandler h = FactionPlayerHandler.get(sp);
        // Vampire matching is checked first, so a race that matches both sides takes only this
        // branch.
        if (isVampireRaceForLord(sp, nextId, nextInstance)) {
            if (!VReference.VAMPIRE_FACTION.equals(h.getCurrentFaction())) {
                return;
            }
            int maxV = VReference.VAMPIRE_FACTION.getHighestReachableLevel();
            int cur = h.getCurrentLevel();
            // A level below 1 is set to 1 first; if that fails nothing changes. For example, level
            // 0 becomes 1 and then min(max, 3).
            if (cur < 1) {
                if (!h.setFactionAndLevel(VReference.VAMPIRE_FACTION, 1)) {
                    return;
                }
                cur = 1;
            }
            h.setFactionAndLevel(VReference.VAMPIRE_FACTION, Math.min(maxV, cur + 2));
            TensuraEPCapability.getFrom(sp).ifPresent(ep -> ep.setMajin(true));
            TensuraEPCapability.sync(sp);
            return;
        }
        // The hunter bump never switches faction; it needs an existing Hunter level of at least 1.
        // For example, level 5 becomes min(max, 7).
        if (isHumanRaceForLord(sp, nextId, nextInstance)) {
            if (VReference.HUNTER_FACTION.equals(h.getCurrentFaction()) && h.getCurrentLevel() >= 1) {
                int maxH = VReference.HUNTER_FACTION.getHighestReachableLevel();
                int cur = h.getCurrentLevel();
                h.setFactionAndLevel(VReference.HUNTER_FACTION, Math.min(maxH, cur + 2));
            }
        }
    }

    @SubscribeEvent
    public static void onFactionLevel(PlayerFactionEvent.FactionLevelChanged event) {
        // Only server players are handled; other faction players are ignored.
        if (!(event.getPlayer().asEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // Runs first, so a lord who just switched faction loses lord status if the race fits
        // neither side.
        stripLordPrivilegesIfRaceIneligible(sp);

        IPlayableFaction<?> cur = event.getCurrentFaction();
        int newLevel = event.getNewLevel();
        // Any positive Vampire level marks the player Majin and syncs it.
        if (cur != null && cur.equals(VReference.VAMPIRE_FACTION) && newLevel > 0) {
            TensuraEPCapability.getFrom(sp).ifPresent(ep -> ep.setMajin(true));
            TensuraEPCapability.sync(sp);
        }
        // First entry into the Vampire faction (0 to 1) as exactly tensura:vampire jumps straight
        // to 2, matching that race's floor in the table.
        if (cur != null && cur.equals(VReference.VAMPIRE_FACTION) && newLevel == 1 && event.getOldLevel() == 0
            && isTensuraRaceId(sp, RL_VAMPIRE)) {
            FactionPlayerHandler.get(sp).setFactionLevel(VReference.VAMPIRE_FACTION, 2);
        }
        grantFactionInterfaceSkills(sp);
    }

    /** Periodic re-check every 200 ticks (~10s). */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.level().isClientSide()) {
            return;
        }
        // Fires on ticks that are multiples of 200. It only strips and re-grants the ultimate; it
        // never awards lord status or changes levels.
        if (sp.tickCount % 200 != 0) {
            return;
        }
        stripLordPrivilegesIfRaceIneligible(sp);
        ensureLordUltimate(sp);
    }

    /**
     * Without a race context, display-name matching uses the race stored in RaceAPI.
     */
    public static void applyFactionProgressionFromTensura(ServerPlayer player, ResourceLocation tensuraRaceId) {
        applyFactionProgressionFromTensura(player, tensuraRaceId, null);
    }

    public static void applyFactionProgressionFromTensura(ServerPlayer player, ResourceLocation tensuraRaceId,
        @Nullable ManasRaceInstance raceContext) {
        // A null target means the race is not vampire-like; then nothing changes, not even Majin.
        Integer target = vampireFactionFloorFromRace(player, tensuraRaceId, raceContext);
        if (target == null) {
            return;
        }

        FactionPlayerHandler h = FactionPlayerHandler.get(player);
        // 14 is the highest floor in the table. The result takes the larger of the current and
        // floor levels, so it never lowers a level. For example, vampire 9 with divine_vampire
        // (floor 8) stays at 9.
        int floor = Math.min(14, target);
        // Outside the Vampire faction the current level counts as 0, so a Hunter 10 whose race is
        // ghoul becomes Vampire 1.
        int currentLevel = VReference.VAMPIRE_FACTION.equals(h.getCurrentFaction()) ? h.getCurrentLevel() : 0;
        int newLevel = Math.min(14, Math.max(currentLevel, floor));

        if (!VReference.VAMPIRE_FACTION.equals(h.getCurrentFaction())) {
            // A refused faction switch stops here, before Majin or the lord checks.
            if (!h.setFactionAndLevel(VReference.VAMPIRE_FACTION, newLevel)) {
                return;
            }
        } else if (newLevel > currentLevel) {
            h.setFactionLevel(VReference.VAMPIRE_FACTION, newLevel);
        }

        TensuraEPCapability.getFrom(player).ifPresent(ep -> ep.setMajin(true));
        if (!player.level().isClientSide()) {
            TensuraEPCapability.sync(player);
        }

        // The given race instance is used for display-name matching; otherwise the RaceAPI race is
        // used.
        if (raceContext != null) {
            tryAwakenedVampireLord(player, raceContext);
            tryAwakenedHunterLord(player, raceContext);
        } else {
            tryAwakenedVampireLord(player);
            tryAwakenedHunterLord(player);
        }
    }

    // ------------------------------------------------------------------
    // Lord: Hunter (human-line races only)
    // ------------------------------------------------------------------

    private static void tryAwakenedHunterLord(ServerPlayer player) {
        // A player with no race gets no hunter lord check.
        RaceAPI.getRaceFrom(player).getRace().ifPresent(r -> tryAwakenedHunterLord(player, r));
    }

    /**
     * Needs a human-like race, true Demon Lord or true Hero status, current Hunter faction and
     * lord level 0. It then sets the maximum level, lord level 1 and the lord ultimate. Higher
     * lord levels are left alone.
     */
    private static void tryAwakenedHunterLord(ServerPlayer player, ManasRaceInstance race) {
        if (!isHumanRaceForLord(player, race.getRaceId(), race)) return;
        // Either a true Demon Lord or a true Hero can awaken as Hunter lord.
        if (!TensuraPlayerCapability.isTrueDemonLord(player) && !TensuraPlayerCapability.isTrueHero(player)) {
            return;
        }
        FactionPlayerHandler h = FactionPlayerHandler.get(player);
        if (!VReference.HUNTER_FACTION.equals(h.getCurrentFaction())) {
            return;
        }
        if (h.getLordLevel() >= 1) {
            return;
        }
        int max = VReference.HUNTER_FACTION.getHighestReachableLevel();
        h.setFactionAndLevel(VReference.HUNTER_FACTION, max);
        h.setLordLevel(1);
        ensureLordUltimate(player);
    }

    // ------------------------------------------------------------------
    // Lord: Vampire
    // ------------------------------------------------------------------

    private static void tryAwakenedVampireLord(ServerPlayer player) {
        // A player with no race gets no vampire lord check.
        RaceAPI.getRaceFrom(player).getRace().ifPresent(r -> tryAwakenedVampireLord(player, r));
    }

    /**
     * Same rules as the hunter version, but for vampire-like races and the Vampire faction.
     */
    private static void tryAwakenedVampireLord(ServerPlayer player, ManasRaceInstance race) {
        if (!isVampireRaceForLord(player, race.getRaceId(), race)) return;
        // Either a true Demon Lord or a true Hero can awaken as Vampire lord.
        if (!TensuraPlayerCapability.isTrueDemonLord(player) && !TensuraPlayerCapability.isTrueHero(player)) {
            return;
        }
        FactionPlayerHandler h = FactionPlayerHandler.get(player);
        if (!VReference.VAMPIRE_FACTION.equals(h.getCurrentFaction())) {
            return;
        }
        if (h.getLordLevel() >= 1) {
            return;
        }
        int max = VReference.VAMPIRE_FACTION.getHighestReachableLevel();
        h.setFactionAndLevel(VReference.VAMPIRE_FACTION, max);
        h.setLordLevel(1);
        ensureLordUltimate(player);
    }

    // ------------------------------------------------------------------
    // Interface skills + lord ultimate grant
    // ------------------------------------------------------------------

    private static void grantFactionInterfaceSkills(ServerPlayer player) {
        // Grants the wheel skill once to any Vampire or Hunter member above level 0. This method
        // never removes the skill, even after the player leaves the faction.
        FactionPlayerHandler h = FactionPlayerHandler.get(player);
        IPlayableFaction<?> cur = h.getCurrentFaction();
        if (h.getCurrentLevel() > 0 && cur != null
            && (cur.equals(VReference.VAMPIRE_FACTION) || cur.equals(VReference.HUNTER_FACTION))
            && !SkillUtils.hasSkill(player, UniqueSkills.VAMPIRISM_FACTION_WHEEL.get())) {
            LegacySkillHelper.learnSkill(player, UniqueSkills.VAMPIRISM_FACTION_WHEEL.get());
        }
        // Runs on every call, whether or not the wheel skill was just granted.
        ensureLordUltimate(player);
    }

    /**
     * Grants the lord command ultimate to a Vampire or Hunter lord whose current Tensura race still qualifies
     * for that faction.
     */
    private static void ensureLordUltimate(ServerPlayer player) {
        // Grants the lord command only to a Vampire or Hunter lord whose stored race matches that
        // faction. If the player has no race it does nothing.
        FactionPlayerHandler h = FactionPlayerHandler.get(player);
        if (h.getLordLevel() < 1) return;
        IPlayableFaction<?> cur = h.getCurrentFaction();
        if (cur == null || (!cur.equals(VReference.VAMPIRE_FACTION) && !cur.equals(VReference.HUNTER_FACTION))) {
            return;
        }
        // If the player's current Tensura race doesn't qualify for what their Vampirism faction grants,
        // don't push them a lord ultimate they can't legitimately hold.
        ResourceLocation rid = currentRaceId(player);
        if (rid == null) return;
        if (cur.equals(VReference.VAMPIRE_FACTION) && !isVampireRaceForLord(player, rid, null)) return;
        if (cur.equals(VReference.HUNTER_FACTION) && !isHumanRaceForLord(player, rid, null)) return;
        if (SkillUtils.hasSkill(player, UltimateSkills.VAMPIRISM_LORD_COMMAND.get())) {
            return;
        }
        LegacySkillHelper.learnSkill(player, UltimateSkills.VAMPIRISM_LORD_COMMAND.get());
    }

    // ------------------------------------------------------------------
    // Predicates
    // ------------------------------------------------------------------

    @Nullable
    private static Integer vampirismLevelForVampireLineRace(ResourceLocation id) {
        // Floor table: ghoul 1, vampire 2, overcomer 4, vampire lord 6, divine 8, god 10, true 14.
        // A null or unknown ID gives null.
        if (id == null) return null;
        if (id.equals(RL_GHOUL)) return 1;
        if (id.equals(RL_VAMPIRE)) return 2;
        if (id.equals(RL_VAMPIRE_OVERCOMER)) return 4;
        if (id.equals(RL_VAMPIRE_LORD)) return 6;
        if (id.equals(RL_DIVINE_VAMPIRE)) return 8;
        if (id.equals(RL_GOD_VAMPIRE)) return 10;
        if (id.equals(RL_TRUE_VAMPIRE)) return 14;
        return null;
    }

    /**
     * Only exact IDs from the floor table count, not substring matches.
     */
    private static boolean isVampireLineRaceId(@Nullable ResourceLocation id) {
        return vampirismLevelForVampireLineRace(id) != null;
    }

    /**
     * Exact membership in HUMAN_LINE; null is false.
     */
    private static boolean isHumanLineRaceId(@Nullable ResourceLocation id) {
        return id != null && HUMAN_LINE.contains(id);
    }

    /**
     * Whether the player's current Tensura race qualifies for the Vampirism Vampire-faction lord: vampire-line
     * race IDs, race paths containing "vampire" or "ghoul", or a race display name containing either word.
     */
    public static boolean isVampireLordCompatibleRace(ServerPlayer player) {
        // With no race, the ID is null and the display-name check finds no race, so the result is
        // false.
        return isVampireRaceForLord(player, currentRaceId(player), null);
    }

    /** Human side for lord command; same robustness rules as vampire side. */
    public static boolean isHunterLordCompatibleRace(ServerPlayer player) {
        return isHumanRaceForLord(player, currentRaceId(player), null);
    }

    /**
     * Checked in order: exact floor-table ID, then "vampire" or "ghoul" in the ID path, then the
     * display name. For example, a path blood_vampire matches at the second step. When raceContext
     * is given, the stored race is never consulted.
     */
    private static boolean isVampireRaceForLord(ServerPlayer player, @Nullable ResourceLocation id,
        @Nullable ManasRaceInstance raceContext) {
        if (isVampireLineRaceId(id)) {
            return true;
        }
        if (racePathSuggestsVampire(id)) {
            return true;
        }
        if (raceContext != null) {
            String s = raceContext.getDisplayName().getString().toLowerCase(Locale.ROOT);
            return s.contains("vampire") || s.contains("ghoul");
        }
        return displayNameContains(player, "vampire") || displayNameContains(player, "ghoul");
    }

    /**
     * Same order as the vampire check. The path step excludes nonhuman, inhuman and superhuman,
     * but the display-name step does not.
     */
    private static boolean isHumanRaceForLord(ServerPlayer player, @Nullable ResourceLocation id,
        @Nullable ManasRaceInstance raceContext) {
        if (isHumanLineRaceId(id)) {
            return true;
        }
        if (racePathSuggestsHuman(id)) {
            return true;
        }
        if (raceContext != null) {
            String s = raceContext.getDisplayName().getString().toLowerCase(Locale.ROOT);
            return s.contains("human");
        }
        return displayNameContains(player, "human");
    }

    /**
     * Minimum Vampire faction level for a Tensura race: the fixed level of a vampire-line race, 2 for other
     * vampire-like races, otherwise {@code null}.
     */
    @Nullable
    private static Integer vampireFactionFloorFromRace(ServerPlayer player, ResourceLocation id,
        @Nullable ManasRaceInstance raceContext) {
        // Table races keep their exact floor, so a vampire-like race outside the table falls
        // through to the fixed 2.
        Integer strict = vampirismLevelForVampireLineRace(id);
        if (strict != null) {
            return strict;
        }
        if (isVampireRaceForLord(player, id, raceContext)) {
            return 2;
        }
        return null;
    }

    private static boolean racePathSuggestsVampire(@Nullable ResourceLocation id) {
        if (id == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String p = id.getPath().toLowerCase(Locale.ROOT);
        return p.contains("vampire") || p.contains("ghoul");
    }

    private static boolean racePathSuggestsHuman(@Nullable ResourceLocation id) {
        if (id == null) {
            return false;
        }
        String p = id.getPath().toLowerCase(Locale.ROOT);
        // These paths contain "human" but are rejected before the general substring test.
        if (p.contains("nonhuman") || p.contains("inhuman")) {
            return false;
        }
        if (p.contains("superhuman")) {
            return false;
        }
        return p.contains("human");
    }

    private static boolean displayNameContains(ServerPlayer player, String needle) {
        // Returns false when the player has no race.
        String n = needle.toLowerCase(Locale.ROOT);
        return RaceAPI.getRaceFrom(player).getRace()
            .map(ManasRaceInstance::getDisplayName)
            .map(Component::getString)
            .map(s -> s.toLowerCase(Locale.ROOT).contains(n))
            .orElse(false);
    }

    // ------------------------------------------------------------------
    // Strip lord if race is no longer eligible
    // ------------------------------------------------------------------

    private static void stripLordPrivilegesIfRaceIneligible(ServerPlayer player) {
        stripLordPrivilegesIfRaceIneligible(player, null);
    }

    private static void stripLordPrivilegesIfRaceIneligible(ServerPlayer player,
        @Nullable ManasRaceInstance incomingRace) {
        // Faction and skill state is changed only on the server.
        if (player.level().isClientSide()) {
            return;
        }
        // With no incoming race and no stored race nothing is stripped, so a player without a race
        // keeps lord status.
        if (incomingRace == null && RaceAPI.getRaceFrom(player).getRace().isEmpty()) {
            return;
        }
        FactionPlayerHandler h = FactionPlayerHandler.get(player);
        if (h.getLordLevel() < 1) {
            return;
        }
        ResourceLocation raceId = incomingRace != null ? incomingRace.getRaceId() : currentRaceId(player);
        if (raceId == null) {
            return;
        }
        IPlayableFaction<? extends IFactionPlayer<?>> cur = h.getCurrentFaction();
        // Only the Vampire and Hunter factions are checked; lords of any other faction keep their
        // level.
        boolean bad = false;
        if (cur != null && cur.equals(VReference.VAMPIRE_FACTION)
            && !isVampireRaceForLord(player, raceId, incomingRace)) {
            bad = true;
        }
        if (cur != null && cur.equals(VReference.HUNTER_FACTION)
            && !isHumanRaceForLord(player, raceId, incomingRace)) {
            bad = true;
        }
        if (!bad) {
            return;
        }
        // Lord level drops to 0 and the lord command ultimate is forgotten; the wheel skill and
        // faction level stay.
        h.setLordLevel(0);
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        skills.getSkill(UltimateSkills.VAMPIRISM_LORD_COMMAND.get())
            .ifPresent(i -> skills.forgetSkill(i.getSkill()));
    }

    /**
     * Exact ID comparison; a player with no race never matches.
     */
    private static boolean isTensuraRaceId(ServerPlayer player, ResourceLocation expected) {
        ResourceLocation id = currentRaceId(player);
        return expected.equals(id);
    }

    @Nullable
    private static ResourceLocation currentRaceId(ServerPlayer player) {
        // Null when the player has no race.
        return RaceAPI.getRaceFrom(player).getRace()
            .map(ManasRaceInstance::getRaceId)
            .orElse(null);
    }

    // ------------------------------------------------------------------
    // Skill point provider
    // ------------------------------------------------------------------

    private static final class TensuraRaceDoubleSkillPoints implements ISkillPointProvider {
        @Override
        public int getSkillPoints(IFactionPlayer<?> factionPlayer) {
            // The client side always gets 0 points.
            Player p = factionPlayer.asEntity();
            if (p.level().isClientSide() || !(p instanceof ServerPlayer sp)) {
                return 0;
            }
            ResourceLocation raceId = RaceAPI.getRaceFrom(sp).getRace()
                .map(ManasRaceInstance::getRaceId)
                .orElse(null);
            // Points are (level minus 1) times perLevel plus (lord level minus 1) times perLord,
            // each truncated to int. For example, level 10 at 1.0 per level and lord 1 gives 9.
            double perLevel = VampirismConfig.BALANCE.skillPointsPerLevel.get();
            double perLord = VampirismConfig.BALANCE.skillPointsPerLordLevel.get();
            int fromLevels = (int) (Math.max(0, factionPlayer.getLevel() - 1) * perLevel);
            int fromLord = (int) (Math.max(0, FactionPlayerHandler.get(sp).getLordLevel() - 1) * perLord);
            int bonus = fromLevels + fromLord;
            // The bonus is paid only while the race matches the current faction; any other pairing
            // gets 0.
            if (VReference.VAMPIRE_FACTION.equals(factionPlayer.getFaction())
                && VampirismTensuraRaceSync.isVampireRaceForLord(sp, raceId, null)) {
                return bonus;
            }
            if (VReference.HUNTER_FACTION.equals(factionPlayer.getFaction())
                && VampirismTensuraRaceSync.isHumanRaceForLord(sp, raceId, null)) {
                return bonus;
            }
            return 0;
        }
    }
}
