/*
 * Runs a nation's state religion. Commands let a ruler adopt or abandon the ruler's own faith and
 * hold festivals, and a server tick handler drives three periodic passes over all nations. The
 * daily pass reckons devotion once per in-game day from food, housing, believers, wars, raids and
 * law stability. The blessing pass reads the resulting tier to buff members and workers standing
 * in their own territory. The worship pass turns devotion and population into a max-spiritron
 * modifier on each faith's leader. State lives on Nation objects in NationWorldData and faith
 * records in FaithWorldData, and changes to nation fields are followed by data.touch().
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobExperience;
import com.github.ixrotro.trnightmare.feature.life.LifeEvents;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.github.ixrotro.trnightmare.world.FaithWorldData;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * State religion for nations. A nation without an adopted faith is inert here;
 * a nation with one gains:
 *
 * - Devotion (0-1000) and its tiers: a work bonus, territory blessings and,
 *   at the top tier, raiders smitten near members.
 * - Festivals: spend devotion and storehouse food to celebrate workers and
 *   members, refill believers' spiritrons and launch fireworks.
 * - Worship: a faith's leader gains max spiritrons from the devotion and
 *   population of every nation holding that faith.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationFaith {

    /**
     * Static-only holder; the event bus reaches onServerTick through the class annotation, so no
     * instance is ever needed.
     */
    private NationFaith() {}

    // ---- Tuning ---------------------------------------------------------

    public static final int MAX_DEVOTION = 1000;
    /** Tier thresholds: 250 Pious / 500 Devout / 750 Zealous. */
    public static final int PIOUS = 250, DEVOUT = 500, ZEALOUS = 750;
    /** Devotion a festival spends. */
    public static final int FESTIVAL_COST = 500;
    /** Minimum days between festivals. */
    public static final int FESTIVAL_COOLDOWN_DAYS = 7;
    /** Food a festival consumes from the storehouses, per citizen. */
    public static final int FESTIVAL_FOOD_PER_CITIZEN = 4;
    /** Work bonus granted from the Pious tier on. */
    public static final float PIOUS_WORK_BONUS = 0.05F;
    /**
     * Job experience each qualifying worker gains from one festival.
     */
    private static final int FESTIVAL_JOB_XP = 300;
    private static final int FESTIVAL_EFFECT_TICKS = 2400; // 2 minutes

    /**
     * Daily and blessing passes both fire every 200 ticks, yet daily changes a nation at most once
     * per in-game day because it skips nations whose devotionDay already equals today.
     */
    private static final int DAILY_TICKS = 200;   // 10 s
    private static final int BLESSING_TICKS = 200;
    /**
     * Worship fires every 400 ticks, which is every second blessing tick.
     */
    private static final int WORSHIP_TICKS = 400; // 20 s
    /**
     * Per-citizen spiritron bonus at full devotion, scaled linearly by devotion over MAX_DEVOTION.
     */
    private static final int SPIRITRONS_PER_CITIZEN = 10;

    /**
     * Cap on the summed worship bonus across all nations holding one faith.
     */
    private static final int MAX_WORSHIP_SPIRITRONS = 2500;
    /**
     * Blocks added on every side of the player's bounding box when searching for raiders to smite.
     */
    private static final double SMITE_RANGE = 48.0;
    /**
     * Id of the worship attribute modifier, letting worship find, compare and remove the modifier
     * it added on an earlier pass.
     */
    private static final ResourceLocation WORSHIP_BONUS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nation_worship_bonus");

    // ---- Queries --------------------------------------------------------

    public static Optional<FaithWorldData.FaithRecord> stateFaith(MinecraftServer server, Nation nation) {
        // An empty state faith returns empty without touching world data. A set name can still
        // yield empty when no faith record by that name remains, which daily uses to detect a
        // vanished faith.
        if (nation.stateFaith().isEmpty()) return Optional.empty();
        return FaithWorldData.get(server.overworld()).faith(nation.stateFaith());
    }

    public static int tier(Nation nation) {
        // No state faith means tier 0 whatever devotion is stored.
        if (nation.stateFaith().isEmpty()) return 0;
        int d = nation.devotion();
        // Daily clamps devotion to MAX_DEVOTION, so tier 4 needs exactly 1000; for example 999 is
        // tier 3, 500 is tier 2 and 249 is tier 0.
        if (d >= MAX_DEVOTION) return 4;
        if (d >= ZEALOUS) return 3;
        if (d >= DEVOUT) return 2;
        if (d >= PIOUS) return 1;
        return 0;
    }

    public static Component tierName(int tier) {
        // The tier number becomes the translation key suffix, so tier 2 reads the key ending in
        // tier.2.
        return Component.translatable("trnightmare.nation.faith.tier." + tier);
    }

    public static float workBonus(Nation nation) {
        // Flat bonus: every tier from 1 up gives the same 0.05, and higher tiers add nothing more
        // here.
        return tier(nation) >= 1 ? PIOUS_WORK_BONUS : 0.0F;
    }

    public static boolean holy(MinecraftServer server, Nation nation) {
        // False both when the nation has no faith and when its faith record no longer exists.
        return stateFaith(server, nation).map(f -> "Holy".equals(f.faithType())).orElse(false);
    }

    /** Members who follow the nation's state faith. */
    public static int believers(MinecraftServer server, Nation nation) {
        // Without a state faith no member can match, so the member scan is skipped.
        if (nation.stateFaith().isEmpty()) return 0;
        FaithWorldData faiths = FaithWorldData.get(server.overworld());
        int count = 0;
        for (UUID id : nation.members().keySet()) {
            // Members with no faith record count as non-believers.
            boolean same = faiths.faithOf(id)
                    .map(f -> FaithWorldData.normalize(f.name())
                            .equals(FaithWorldData.normalize(nation.stateFaith())))
                    .orElse(false);
            if (same) count++;
        }
        return count;
    }

    // ---- Commands -------------------------------------------------------

    /** The ruler's own faith becomes the state faith. */
    public static boolean adopt(ServerPlayer actor) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) return fail(actor, "no_nation");
        // Only the ruler may change the faith; any other role gets a red error and false.
        if (nation.roleOf(actor.getUUID()) != NationRole.RULER) return fail(actor, "faith_ruler_only");
        Optional<FaithWorldData.FaithRecord> faith = FaithWorldData.get(actor.serverLevel()).faithOf(actor.getUUID());
        if (faith.isEmpty()) return fail(actor, "faith_none");
        String name = faith.get().name();
        // Re-adopting the current faith, including a spelling that normalizes to the same name, is
        // refused, which also leaves devotion untouched.
        if (FaithWorldData.normalize(name).equals(FaithWorldData.normalize(nation.stateFaith()))) {
            return fail(actor, "faith_already", name);
        }
        nation.setStateFaith(name);
        // A newly adopted faith starts devotion from zero.
        nation.setDevotion(0);
        // Stamping today makes daily skip this nation until the next in-game day, and
        // markRaidsSeen discards raid counts gathered before adoption so they don't shift the
        // first reckoning.
        nation.setDevotionDay(actor.getServer().overworld().getDayTime() / 24000L);
        nation.markRaidsSeen();
        data.touch();
        NationService.broadcast(actor.getServer(), nation, Component.translatable(
                "trnightmare.nation.msg.faith_adopted",
                nation.name(), name, faith.get().leaderName())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static boolean abandon(ServerPlayer actor) {
        NationWorldData data = NationService.data(actor.getServer());
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) return fail(actor, "no_nation");
        if (nation.roleOf(actor.getUUID()) != NationRole.RULER) return fail(actor, "faith_ruler_only");
        // Abandoning fails when no faith is set.
        if (nation.stateFaith().isEmpty()) return fail(actor, "faith_no_state");
        // The old name is kept for the broadcast before the field is cleared.
        String old = nation.stateFaith();
        nation.setStateFaith("");
        nation.setDevotion(0);
        data.touch();
        NationService.broadcast(actor.getServer(), nation, Component.translatable(
                "trnightmare.nation.msg.faith_abandoned", nation.name(), old)
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /** A Festival: spends devotion and storehouse food; workers in the territory
     *  gain job xp, online members are celebrated, believers' spiritrons refill,
     *  and fireworks go up over the capital. */
    public static boolean festival(ServerPlayer actor) {
        MinecraftServer server = actor.getServer();
        NationWorldData data = NationService.data(server);
        Nation nation = data.nationOf(actor.getUUID());
        if (nation == null) return fail(actor, "no_nation");
        if (nation.roleOf(actor.getUUID()) != NationRole.RULER) return fail(actor, "faith_ruler_only");
        Optional<FaithWorldData.FaithRecord> faith = stateFaith(server, nation);
        if (faith.isEmpty()) return fail(actor, "faith_no_state");
        // Requires 750 devotion but spends only 500, so a festival leaves at least 250 and the
        // nation stays at tier 1 or above.
        if (nation.devotion() < ZEALOUS) return fail(actor, "festival_devotion", ZEALOUS);
        long day = server.overworld().getDayTime() / 24000L;
        // Cooldown is counted in whole in-game days; a last festival on day 10 with today being
        // day 14 gives wait 10 + 7 - 14 = 3, reported to the ruler.
        long wait = nation.lastFestivalDay() + FESTIVAL_COOLDOWN_DAYS - day;
        if (wait > 0) return fail(actor, "festival_cooldown", wait);
        // The need is in nutrition points, compared with countFood's total; 12 citizens need 48
        // points, which ten bread at 5 nutrition each would cover with 50.
        int food = nation.population() * FESTIVAL_FOOD_PER_CITIZEN;
        List<Container> stores = NationEconomy.loadedStorehouses(server, nation, null);
        // Every check runs before anything is consumed or spent, so a refused festival changes
        // nothing.
        if (countFood(stores) < food) return fail(actor, "festival_food", food);
        NationEconomy.consumeFood(stores, food);
        nation.setDevotion(nation.devotion() - FESTIVAL_COST);
        nation.setLastFestivalDay(day);
        data.touch();
        NationEconomy.refresh(server, nation);

        int blessed = 0;
        // Workers qualify only when loaded, standing in this nation's territory and owned by a
        // member; each gains job xp when it has a job, plus festival buffs and a life event, and
        // is counted for the announcement.
        for (UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            LivingEntity worker = find(server, id);
            if (worker == null || !inTerritory(data, nation, worker)) continue;
            UUID owner = LeaderJobAssignmentHelper.getOwnerUuid(worker);
            if (owner == null || nation.member(owner) == null) continue;
            LeaderJob job = LeaderJobAssignmentHelper.getAssignedJob(worker);
            if (job != null) LeaderJobExperience.addXp(worker, job, FESTIVAL_JOB_XP);
            celebrate(worker);
            LifeEvents.festival(worker);
            blessed++;
        }
        // Online members are celebrated too; believers also get a full
        // spiritron pool.
        FaithWorldData faiths = FaithWorldData.get(server.overworld());
        for (UUID id : nation.members().keySet()) {
            // Offline members are skipped and receive nothing from this festival.
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) continue;
            celebrate(player);
            boolean believer = faiths.faithOf(id)
                    .map(f -> FaithWorldData.normalize(f.name())
                            .equals(FaithWorldData.normalize(nation.stateFaith())))
                    .orElse(false);
            // A believer's current spiritrons are set to the max, rounded to an int.
            if (believer) SpiritronHelper.setCurrent(player,
                    (int) Math.round(SpiritronHelper.maxSpiritrons(player)));
        }
        // Fireworks go up only when the capital exists and is loaded.
        launchFireworks(server, nation);
        // Unlike the other messages here, this announcement goes to every online player on the
        // server, not only the nation.
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "trnightmare.nation.msg.festival", nation.name(),
                faith.get().leaderName(), blessed)
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return true;
    }

    // ---- Tick pipeline ---------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Daily and blessing share a 200-tick period, so on those ticks daily runs first and bless
        // already sees the new tiers.
        int tick = server.getTickCount();
        if (tick % DAILY_TICKS == 0) daily(server);
        if (tick % BLESSING_TICKS == 0) bless(server);
        if (tick % WORSHIP_TICKS == 0) worship(server);
    }

    /** Daily devotion reckoning per faith-bearing nation. */
    private static void daily(MinecraftServer server) {
        // Day index is world day time divided by 24000 ticks per day.
        long day = server.overworld().getDayTime() / 24000L;
        NationWorldData data = NationService.data(server);
        FaithWorldData faiths = FaithWorldData.get(server.overworld());
        boolean upkeep = NationEconomy.upkeepEnabled(server);
        for (Nation nation : data.all()) {
            // Nations already reckoned today are skipped, limiting devotion to one step per day
            // although this runs every 200 ticks.
            if (nation.stateFaith().isEmpty() || nation.devotionDay() == day) continue;
            // The state faith no longer exists: drop it.
            Optional<FaithWorldData.FaithRecord> faith = stateFaith(server, nation);
            // A faith record that no longer exists clears the state faith and devotion and
            // notifies the nation, and that nation is then left alone.
            if (faith.isEmpty()) {
                String old = nation.stateFaith();
                nation.setStateFaith("");
                nation.setDevotion(0);
                data.touch();
                NationService.broadcast(server, nation, Component.translatable(
                        "trnightmare.nation.msg.faith_vanished", old)
                        .withStyle(ChatFormatting.YELLOW));
                continue;
            }
            // A negative devotionDay marks a nation not yet tracked; the first pass only records
            // the day and clears raid counts, so devotion does not move that day.
            if (nation.devotionDay() < 0) { // first sight: start the clock
                nation.setDevotionDay(day);
                nation.markRaidsSeen();
                data.touch();
                continue;
            }
            // Devotion only moves while a member is online.
            if (!anyMemberOnline(server, nation)) continue;

            // A nation with nobody online keeps its old devotionDay, so it is reckoned as soon as
            // a member logs in that same day; days with no online member are not made up later.
            int before = tier(nation);
            // Fed, or upkeep switched off, gives +20; otherwise -40.
            int delta = nation.fed() || !upkeep ? 20 : -40;
            // Housing adds up to 20 in proportion to the housed share of workers, rounded; zero
            // workers add nothing and avoid a division by zero. With 7 of 10 housed and the nation
            // fed: 20 + 14 = 34.
            if (nation.workers() > 0) // up to +20 for housed workers
                delta += Math.round(20F * nation.housed() / nation.workers());
            // Believing members add devotion by rank, capped at 60.
            int belief = 0;
            String target = FaithWorldData.normalize(faith.get().name());
            for (UUID id : nation.members().keySet()) {
                if (!faiths.faithOf(id)
                        .map(f -> FaithWorldData.normalize(f.name()).equals(target))
                        .orElse(false)) continue;
                // Members with no rank count as Worshiper, worth 5.
                int points = switch (faiths.rankOf(id).orElse("Worshiper")) {
                    case "God" -> 20;
                    case "Priest" -> 10;
                    default -> 5;
                };
                belief += points;
            }
            // One God and two Worshipers give 30; twelve Priests would give 120 but are capped at
            // 60.
            delta += Math.min(60, belief);
            // Each war (up to three) costs a Holy faith devotion and feeds any other.
            int wars = 0;
            for (NationRelation r : nation.relations().values()) if (r == NationRelation.WAR) wars++;
            // Two wars under a Holy faith cost 20, while under any other faith they add 20; five
            // wars count as three.
            if (wars > 0) delta += ("Holy".equals(faith.get().faithType()) ? -10 : 10) * Math.min(3, wars);
            // Raids repelled since the last reckoning add devotion; lost ones take it.
            delta += 30 * Math.max(0, nation.raidsRepelled() - nation.repelledSeen());
            // Only raids since the last seen counts are charged: one new repelled raid adds 30 and
            // one new loss takes 50, and negative differences count as zero.
            delta -= 50 * Math.max(0, nation.raidsLost() - nation.lostSeen());
            // Marking after counting keeps these raids from being counted again at the next
            // reckoning.
            nation.markRaidsSeen();
            // Stable law (no change for three days) adds devotion.
            if (day - nation.lastLawChangeDay() >= 3) delta += 10;

            // Continuing the example with two Holy wars, one repelled raid and stable law gives 34
            // + 30 - 20 + 30 + 10 = 84, added to current devotion and clamped to 0 to 1000.
            nation.setDevotion(Math.max(0, Math.min(MAX_DEVOTION, nation.devotion() + delta)));
            // Recording today closes this nation's reckoning until the next day.
            nation.setDevotionDay(day);
            data.touch();

            int after = tier(nation);
            // Only tier changes are announced, in gold when rising and yellow when falling.
            if (after != before) {
                NationService.broadcast(server, nation, Component.translatable(
                        after > before ? "trnightmare.nation.msg.devotion_up"
                                : "trnightmare.nation.msg.devotion_down",
                        nation.name(), tierName(after), nation.devotion())
                        .withStyle(after > before ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
            }
        }
    }

    /** Devout nations (tier 2 and up) bless their members and workers inside
     *  the territory: regeneration for a Holy faith, strength otherwise. At
     *  tier 4 raiders near members are smitten as well. */
    private static void bless(MinecraftServer server) {
        NationWorldData data = NationService.data(server);
        // Maps each nation at tier 2 or above to whether its faith is Holy, worked out once per
        // pass rather than once per entity.
        Map<UUID, Boolean> devout = new HashMap<>();
        for (Nation nation : data.all()) {
            if (tier(nation) >= 2) devout.put(nation.id(), holy(server, nation));
        }
        // With no devout nation, the player and worker scans are skipped.
        if (devout.isEmpty()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Nation nation = data.nationOf(player.getUUID());
            if (nation == null || !devout.containsKey(nation.id())) continue;
            // Members outside their own nation's territory get neither blessing nor smiting.
            if (!inTerritory(data, nation, player)) continue;
            applyBlessing(player, devout.get(nation.id()));
            // Smiting needs tier 4, meaning devotion at the full 1000, and is centred on each
            // blessed player.
            if (tier(nation) >= 4) smite(player.serverLevel(), data, nation, player);
        }
        for (UUID id : LeaderJobAssignmentHelper.getActiveJobIds()) {
            LivingEntity worker = find(server, id);
            // A worker's nation comes from its owner's membership; unloaded or unowned workers
            // fall through to null and are skipped.
            UUID owner = worker == null ? null : LeaderJobAssignmentHelper.getOwnerUuid(worker);
            Nation nation = owner == null ? null : data.nationOf(owner);
            if (nation == null || !devout.containsKey(nation.id())) continue;
            if (!inTerritory(data, nation, worker)) continue;
            applyBlessing(worker, devout.get(nation.id()));
        }
    }

    /** Regeneration for a Holy faith, strength otherwise. */
    private static void applyBlessing(LivingEntity entity, boolean holy) {
        // Duration 240 is 40 ticks longer than the 200-tick blessing period, so the effect is
        // renewed before it runs out; it is ambient with particles hidden.
        if (holy) entity.addEffect(new MobEffectInstance(
                MobEffects.REGENERATION, BLESSING_TICKS + 40, 0, true, false, true));
        else entity.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_BOOST, BLESSING_TICKS + 40, 0, true, false, true));
    }

    /** Raiders inside the territory near the player are weakened and slowed.
     *  Short effects refreshed by the bless tick. */
    private static void smite(ServerLevel level, NationWorldData data, Nation nation, ServerPlayer player) {
        // Only raiders inside the grown box that also stand in this nation's territory are hit.
        AABB area = player.getBoundingBox().inflate(SMITE_RANGE);
        for (Mob raider : level.getEntitiesOfClass(Mob.class, area, NationRaids::isRaider)) {
            if (inTerritory(data, nation, raider)) {
                // These 240-tick effects also outlast the 200-tick refresh, so they stay on while
                // a blessed player remains near; amplifier 1 makes this Weakness II, and slowness
                // is level I.
                raider.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 1, true, true, true));
                raider.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 240, 0, true, true, true));
            }
        }
    }

    /** A faith's leader gains max spiritrons from every nation holding that
     *  faith: up to 10 per citizen at full devotion, capped at 2500.
     *  Transient modifier, replaced only when the value changes. */
    private static void worship(MinecraftServer server) {
        NationWorldData data = NationService.data(server);
        FaithWorldData faiths = FaithWorldData.get(server.overworld());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players without the max-spiritron attribute are left alone.
            AttributeInstance attribute = player.getAttribute(NeoNightmareAttributes.MAX_SPIRITRONS);
            if (attribute == null) continue;
            int bonus = 0;
            // Only the faith's leader receives the bonus.
            Optional<FaithWorldData.FaithRecord> faith = faiths.faithOf(player.getUUID());
            // Only the player recorded as the faith's leader gets a bonus; everyone else computes
            // 0, which removes any modifier left from before.
            if (faith.isPresent() && faith.get().leader().equals(player.getUUID())) {
                String target = FaithWorldData.normalize(faith.get().name());
                for (Nation nation : data.all()) {
                    // Each matching nation adds population × devotion × 10 / 1000 with integer
                    // division: 40 citizens at 600 devotion add 240, and 3 citizens at 333 add
                    // 9990 / 1000 = 9.
                    if (FaithWorldData.normalize(nation.stateFaith()).equals(target))
                        bonus += nation.population() * nation.devotion() * SPIRITRONS_PER_CITIZEN / MAX_DEVOTION;
                }
                bonus = Math.min(MAX_WORSHIP_SPIRITRONS, bonus);
            }
            AttributeModifier current = attribute.getModifier(WORSHIP_BONUS);
            // An unchanged amount needs no work; when no modifier exists and the bonus is 0, the
            // remove below does nothing and nothing is added.
            if (current != null && current.amount() == bonus) continue;
            attribute.removeModifier(WORSHIP_BONUS);
            // Transient modifiers are not saved with the player, so after a reload the bonus is
            // rebuilt by the next worship pass.
            if (bonus > 0) attribute.addTransientModifier(new AttributeModifier(
                    WORSHIP_BONUS, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** Worship bonus a faith's leader receives; same formula as the worship tick. */
    public static int worshipBonus(MinecraftServer server, String faithName) {
        // No leader check here: the result is the amount a leader of the named faith would
        // receive, summed over all nations holding it.
        String target = FaithWorldData.normalize(faithName);
        int bonus = 0;
        for (Nation nation : NationService.data(server).all()) {
            if (FaithWorldData.normalize(nation.stateFaith()).equals(target))
                bonus += nation.population() * nation.devotion() * SPIRITRONS_PER_CITIZEN / MAX_DEVOTION;
        }
        return Math.min(MAX_WORSHIP_SPIRITRONS, bonus);
    }

    // ---- Helpers ---------------------------------------------------------

    /** Festival effects: full heal, regeneration, resistance and luck. */
    private static void celebrate(LivingEntity entity) {
        // Healing by max health restores full health before the buffs; regeneration is level II
        // for 2400 ticks.
        entity.heal(entity.getMaxHealth());
        entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, FESTIVAL_EFFECT_TICKS, 1, true, true, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, FESTIVAL_EFFECT_TICKS, 0, true, true, true));
        entity.addEffect(new MobEffectInstance(MobEffects.LUCK, FESTIVAL_EFFECT_TICKS, 0, true, true, true));
    }

    /** Fireworks over the capital, if it is loaded. */
    private static void launchFireworks(MinecraftServer server, Nation nation) {
        // No capital, an unknown dimension or an unloaded capital block means no fireworks.
        GlobalPos capital = nation.capital();
        ServerLevel level = capital == null ? null : server.getLevel(capital.dimension());
        if (level == null || !level.isLoaded(capital.pos())) return;
        RandomSource random = level.getRandom();
        int[] palette = {0xE8C547, 0xF2F2F2, 0x7FD1FF, 0xC86BFA, 0xFF7A59};
        // Six rockets: even indexes are large balls and odd ones stars, each with two random
        // palette colours, one random fade colour, trail and twinkle, and flight power 1 or 2.
        for (int i = 0; i < 6; i++) {
            ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
            FireworkExplosion explosion = new FireworkExplosion(
                    i % 2 == 0 ? FireworkExplosion.Shape.LARGE_BALL : FireworkExplosion.Shape.STAR,
                    IntList.of(palette[random.nextInt(palette.length)], palette[random.nextInt(palette.length)]),
                    IntList.of(palette[random.nextInt(palette.length)]), true, true);
            rocket.set(DataComponents.FIREWORKS, new Fireworks(1 + random.nextInt(2), List.of(explosion)));
            // nextInt(9) - 4 spreads each rocket -4 to 4 blocks from the capital block's centre on
            // x and z, and each spawns one block above it.
            double x = capital.pos().getX() + 0.5 + random.nextInt(9) - 4.0;
            double z = capital.pos().getZ() + 0.5 + random.nextInt(9) - 4.0;
            level.addFreshEntity(new FireworkRocketEntity(level, x, capital.pos().getY() + 1.0, z, rocket));
        }
    }

    /**
     * Sums nutrition points, not item counts, so ten bread at nutrition 5 count 50; stacks with no
     * food component, zero nutrition or any effects are ignored.
     */
    private static int countFood(List<Container> stores) {
        int total = 0;
        for (Container store : stores) {
            for (int i = 0; i < store.getContainerSize(); i++) {
                ItemStack stack = store.getItem(i);
                FoodProperties food = stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
                if (food != null && food.nutrition() > 0 && food.effects().isEmpty()) {
                    total += food.nutrition() * stack.getCount();
                }
            }
        }
        return total;
    }

    private static boolean inTerritory(NationWorldData data, Nation nation, Entity entity) {
        // True only when the chunk's owner is this very Nation object, compared by reference.
        return data.nationAt(entity.level().dimension(), entity.chunkPosition().toLong()) == nation;
    }

    private static boolean anyMemberOnline(MinecraftServer server, Nation nation) {
        // One online member is enough, so the scan stops at the first match.
        for (UUID id : nation.members().keySet())
            if (server.getPlayerList().getPlayer(id) != null) return true;
        return false;
    }

    @Nullable
    private static LivingEntity find(MinecraftServer server, UUID id) {
        // Searches every level and returns the first LivingEntity found with that UUID; an
        // unloaded or non-living entity gives null, which callers skip.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Shows a red message under the nation.msg key prefix and returns false, so commands can
     * return its result directly.
     */
    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args)
                .withStyle(ChatFormatting.RED), false);
        return false;
    }
}
