/*
 * Hooks natural mob spawns on the server and, by chance, turns them into boss spawns. Each mob
 * that finalizes a natural spawn is tested against an ordered rule list. The first rule whose
 * location, spacing and dice checks all pass either replaces the mob with a boss or adds a boss at
 * its position. Odds and weights are read from NightmareBossConfig on every event as one-in-N
 * values, and zero or less disables a path. Each boss spawn records a timed lock in per-level
 * saved data, and later spawns check both that lock and a same-type search before another boss may
 * appear nearby.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.mechanic.nightmare.NightmareBossConfig;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;

import io.github.manasmods.tensura.data.TensuraEntityTags;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * The annotation registers the static onFinalizeSpawn method as a subscriber for the mod id
 * trnightmare; the class holds only static state.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SentientBossSpawnHandler {
    /**
     * Radius in blocks, used twice: as the half-width of the box searched for a living boss of the
     * same type, and as the sphere radius of a spawn lock.
     */
    private static final int SAME_TYPE_RADIUS = 500;
    /**
     * Length of a spawn lock in game ticks; a lock made at game time 1000 stops blocking at time
     * 4600.
     */
    private static final int SPAWN_COOLDOWN_TICKS = 3600;
    /**
     * Key under which the lock list is kept in the level's data storage; locks already saved stay
     * under this key.
     */
    private static final String SPAWN_PROTECTION_DATA_ID = "trnightmare_sentient_boss_spawn_protection";

    /**
     * Anchor mobs are matched by registry id rather than by class; the leech lizard is the mob the
     * three dragon rules may replace.
     */
    private static final ResourceLocation LEECH_LIZARD = ResourceLocation.fromNamespaceAndPath("tensura", "leech_lizard");
    /**
     * Any of the three daemon ids anchors the hell rules that use isHellDaemonAnchor, while only
     * the lesser one anchors the ancient daemon rule.
     */
    private static final ResourceLocation LESSER_DAEMON = ResourceLocation.fromNamespaceAndPath("tensura", "lesser_daemon");
    private static final ResourceLocation GREATER_DAEMON = ResourceLocation.fromNamespaceAndPath("tensura", "greater_daemon");
    private static final ResourceLocation ARCH_DAEMON = ResourceLocation.fromNamespaceAndPath("tensura", "arch_daemon");

    /**
     * Biome tags are tested through Holder.is; a biome outside the tag simply fails the test.
     */
    private static final TagKey<net.minecraft.world.level.biome.Biome> TENSURA_HELL =
            TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("tensura", "is_hell"));
    private static final TagKey<net.minecraft.world.level.biome.Biome> TENSURA_OTHERWORLDER =
            TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("tensura", "otherworlder_spawn"));
    /**
     * Vanilla-namespace tags, used by the Velzard and Velgrynd location checks.
     */
    private static final TagKey<net.minecraft.world.level.biome.Biome> MC_SNOWY =
            TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_snowy"));
    private static final TagKey<net.minecraft.world.level.biome.Biome> MC_ICY =
            TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_icy"));
    private static final TagKey<net.minecraft.world.level.biome.Biome> MC_BADLANDS =
            TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_badlands"));

    /**
     * Order matters: onFinalizeSpawn stops at the first rule that spawns a boss, so hell rules are
     * tried before otherworlder ones. Arguments are the boss or picker, the location matcher,
     * which mobs may be replaced, then three one-in-N chances: replacing such a mob, replacing a
     * human-like mob in an otherworlder biome, and adding a boss while keeping the anchor. A
     * chance of zero turns that path off, as with mob -> false paired with 0 in the otherworlder
     * rules.
     */
    private static final List<BossSpawnRule> RULES = List.of(
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_GII_CRIMSON.get(),
                    SentientBossSpawnHandler::isHellBiome,
                    SentientBossSpawnHandler::isHellDaemonAnchor,
                    () -> NightmareBossConfig.crimsonRarity.get(),
                    () -> 0,
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_ANCIENT_DAEMON.get(),
                    SentientBossSpawnHandler::isHellBiome,
                    SentientBossSpawnHandler::isLesserDaemonAnchor,
                    () -> NightmareBossConfig.ancientDaemonRarity.get(),
                    () -> 0,
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_AGERA.get(),
                    SentientBossSpawnHandler::isHellBiome,
                    SentientBossSpawnHandler::isHellDaemonAnchor,
                    () -> NightmareBossConfig.ageraRarity.get(),
                    () -> 0,
                    () -> 0
            ),
            BossSpawnRule.ofPicker(
                    SentientBossSpawnHandler::pickPrimordialDaemonAspectBoss,
                    SentientBossSpawnHandler::isHellBiome,
                    SentientBossSpawnHandler::isHellDaemonAnchor,
                    () -> NightmareBossConfig.primordialDaemonAspectRarity.get(),
                    () -> 0,
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_MILIM_WRATH.get(),
                    SentientBossSpawnHandler::isOtherworlderBiome,
                    mob -> false,
                    () -> 0,
                    () -> NightmareBossConfig.milimWrathRarity.get(),
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_YUUKI_DESIRE.get(),
                    SentientBossSpawnHandler::isOtherworlderBiome,
                    mob -> false,
                    () -> 0,
                    () -> NightmareBossConfig.yuukiRarity.get(),
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_RIMURU_DEMON_LORD.get(),
                    SentientBossSpawnHandler::isOtherworlderBiome,
                    mob -> false,
                    () -> 0,
                    () -> NightmareBossConfig.rimuruDemonLordRarity.get(),
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_MARIABELL_ROSSO.get(),
                    SentientBossSpawnHandler::isOtherworlderBiome,
                    mob -> false,
                    () -> 0,
                    () -> NightmareBossConfig.mariabellRarity.get(),
                    () -> 0
            ),
            BossSpawnRule.ofPicker(
                    SentientBossSpawnHandler::pickGlendaOrArios,
                    SentientBossSpawnHandler::isOtherworlderBiome,
                    mob -> false,
                    () -> 0,
                    () -> NightmareBossConfig.glendaAriosRarity.get(),
                    () -> 0
            ),
            BossSpawnRule.ofPicker(
                    SentientBossSpawnHandler::pickLuciusOrRaymond,
                    SentientBossSpawnHandler::isOtherworlderBiome,
                    mob -> false,
                    () -> 0,
                    () -> NightmareBossConfig.luciusRaymondRarity.get(),
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_KOKUYOU.get(),
                    SentientBossSpawnHandler::isOtherworlderBiome,
                    mob -> false,
                    () -> 0,
                    () -> 0,
                    () -> NightmareBossConfig.kokuyouExtraChance.get()
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_FREY.get(),
                    (level, pos, biome) -> true,
                    mob -> mob.getType() == net.minecraft.world.entity.EntityType.PHANTOM,
                    () -> NightmareBossConfig.freyPhantomRarity.get(),
                    () -> 0,
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA.get(),
                    SentientBossSpawnHandler::isVeldoraSpawnLocation,
                    mob -> LEECH_LIZARD.equals(net.minecraft.world.entity.EntityType.getKey(mob.getType())),
                    () -> NightmareBossConfig.veldoraRarity.get(),
                    () -> 0,
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD.get(),
                    SentientBossSpawnHandler::isVelzardSpawnLocation,
                    mob -> LEECH_LIZARD.equals(net.minecraft.world.entity.EntityType.getKey(mob.getType())),
                    () -> NightmareBossConfig.velzardRarity.get(),
                    () -> 0,
                    () -> 0
            ),
            BossSpawnRule.ofFixed(
                    () -> SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND.get(),
                    SentientBossSpawnHandler::isVelgryndSpawnLocation,
                    mob -> LEECH_LIZARD.equals(net.minecraft.world.entity.EntityType.getKey(mob.getType())),
                    () -> NightmareBossConfig.velgryndRarity.get(),
                    () -> 0,
                    () -> 0
            )
    );

    private SentientBossSpawnHandler() {
    }

    /**
     * Cheap filters run first, then each rule in RULES order; the method returns as soon as one
     * rule spawns a boss. When nothing spawns, the event is left untouched and the original mob
     * spawns normally.
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // Saved data and structure lookups need a ServerLevel, so any other level type is ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only natural spawns qualify; bosses spawned here are finalized with MobSpawnType.EVENT,
        // so they cannot pass this filter themselves.
        if (event.getSpawnType() != MobSpawnType.NATURAL) {
            return;
        }
        // Rule chances and weights call config values on every event; until the spec is loaded the
        // handler does nothing.
        if (!NightmareBossConfig.SPEC.isLoaded()) {
            return;
        }

        Mob original = event.getEntity();
        // An existing boss never serves as an anchor, so one boss is never replaced by another.
        if (original == null || original instanceof AbstractTrNightmareSentientBossEntity) {
            return;
        }

        ResourceLocation spawnId = net.minecraft.world.entity.EntityType.getKey(original.getType());
        // Every mob from this mod's own namespace is skipped, not only the bosses.
        if ("trnightmare".equals(spawnId.getNamespace())) {
            return;
        }

        BlockPos pos = original.blockPosition();
        // The biome is fetched once at the anchor's block and shared by every rule's matcher.
        var biome = level.getBiome(pos);

        // No rule spawns a boss inside a pillager outpost.
        if (isInOutpost(level, pos)) {
            return;
        }

        // Computed once per event. A human-like mob in an otherworlder biome may be replaced under
        // any rule with a non-zero otherworlder chance, whatever that rule's replaceMobPredicate
        // says.
        boolean isOtherworlderAnchor = original.getType().is(TensuraEntityTags.HUMAN_LIKE)
                && biome.is(TENSURA_OTHERWORLDER);

        for (BossSpawnRule rule : RULES) {
            // A rule whose location doesn't match is skipped before its picker runs, so no random
            // roll is spent on it.
            if (!rule.biomeMatcher.matches(level, pos, biome)) {
                continue;
            }

            // Picker rules roll their weights here, before the spacing checks; a null result, as
            // when all weights are zero, is rejected by canSpawnBoss.
            EntityType<? extends Mob> bossType = rule.bossPicker.pick(original);
            if (!canSpawnBoss(level, pos, bossType)) {
                continue;
            }

            // Each rule makes three attempts in this order, and each needs its roll to succeed and
            // the boss to be created. A failed attempt falls through to the next attempt of the
            // same rule, then to the next rule. Because of the && order, the roll happens only for
            // an otherworlder anchor, and creation only after a successful roll.
            if (isOtherworlderAnchor
                    && oneInChance(original, getEffectiveChance(level, pos, rule.chanceReplaceOtherworlder.getAsInt()))
                    && tryReplaceWithBoss(level, event, bossType)) {
                return;
            }

            // Second attempt: replace the anchor when this rule's predicate accepts its type, such
            // as a phantom for Frey.
            if (rule.replaceMobPredicate.test(original)
                    && oneInChance(original, getEffectiveChance(level, pos, rule.chanceReplaceMob.getAsInt()))
                    && tryReplaceWithBoss(level, event, bossType)) {
                return;
            }

            // Last attempt: keep the anchor and add the boss at its position; the Kokuyou rule
            // uses only this path.
            if (oneInChance(original, getEffectiveChance(level, pos, rule.chanceNaturalSpawn.getAsInt()))
                    && trySpawnAdditiveBoss(level, original, bossType, event)) {
                return;
            }
        }
    }

    /**
     * Rejects a null type, a living boss of the same type within the search box, and any active
     * spawn lock covering pos, whichever boss created that lock.
     */
    private static boolean canSpawnBoss(ServerLevel level, BlockPos pos, EntityType<? extends Mob> bossType) {
        if (bossType == null) {
            return false;
        }
        if (hasSameTypeBossNearby(level, pos, bossType)) {
            return false;
        }
        return !hasRecentSpawnLock(level, pos);
    }

    private static boolean hasSameTypeBossNearby(ServerLevel level, BlockPos pos, EntityType<? extends Mob> bossType) {
        // new AABB(pos) spans one block, so inflating it by 500 covers from 500 below to 501 above
        // the block's corner on each axis. This check is box-shaped while the lock check is
        // spherical.
        AABB searchBox = new AABB(pos).inflate(SAME_TYPE_RADIUS);
        // Only living entities of the boss base class count, compared by exact EntityType, so a
        // different boss nearby doesn't block this one.
        return !level.getEntitiesOfClass(
                AbstractTrNightmareSentientBossEntity.class,
                searchBox,
                existing -> existing.isAlive() && existing.getType() == bossType
        ).isEmpty();
    }

    /**
     * Fetching the data here also prunes locks whose time has passed.
     */
    private static boolean hasRecentSpawnLock(ServerLevel level, BlockPos pos) {
        return BossSpawnProtectionData.get(level).isBlocked(level.getGameTime(), pos);
    }

    /**
     * Returns true with probability 1/oneIn: oneIn 1 always succeeds and oneIn 25 about once in
     * 25. Zero or less yields false without drawing from the random source.
     */
    private static boolean oneInChance(Mob mob, int oneIn) {
        return oneIn > 0 && mob.getRandom().nextInt(oneIn) == 0;
    }

    /**
     * Weighted choice among six aspect bosses; weights are read from config on each call, so a
     * weight of zero removes that boss from the draw.
     */
    private static EntityType<? extends Mob> pickPrimordialDaemonAspectBoss(Mob anchor) {
        return pickWeightedBoss(
                anchor,
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_VERT.get(), () -> NightmareBossConfig.vertWeight.get()),
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_BLEU.get(), () -> NightmareBossConfig.bleuWeight.get()),
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_JAUNE.get(), () -> NightmareBossConfig.jauneWeight.get()),
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_BLANC.get(), () -> NightmareBossConfig.blancWeight.get()),
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_VIOLET.get(), () -> NightmareBossConfig.violetWeight.get()),
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_NIOR.get(), () -> NightmareBossConfig.niorWeight.get())
        );
    }

    /**
     * With weights 1 and 3, Arios is picked about three times in four.
     */
    private static EntityType<? extends Mob> pickGlendaOrArios(Mob anchor) {
        return pickWeightedBoss(
                anchor,
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_GLENDA.get(), () -> NightmareBossConfig.glendaWeight.get()),
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_ARIOS.get(), () -> NightmareBossConfig.ariosWeight.get())
        );
    }

    private static EntityType<? extends Mob> pickLuciusOrRaymond(Mob anchor) {
        return pickWeightedBoss(
                anchor,
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_LUCIUS.get(), () -> NightmareBossConfig.luciusWeight.get()),
                new WeightedBoss(() -> SentientBossEntityRegistration.SENTIENT_BOSS_RAYMOND.get(), () -> NightmareBossConfig.raymondWeight.get())
        );
    }

    /**
     * Sums the non-negative weights, rolls in [0, total) and subtracts weights in candidate order
     * until the roll drops below zero. With weights 3, 0 and 2 the total is 5; a roll of 4 becomes
     * 1 after the first, skips the zero, and becomes -1 at the third, which is picked. Negative
     * weights count as zero.
     */
    private static EntityType<? extends Mob> pickWeightedBoss(Mob anchor, WeightedBoss... candidates) {
        int totalWeight = 0;
        for (WeightedBoss candidate : candidates) {
            totalWeight += Math.max(0, candidate.weight.getAsInt());
        }
        // nextInt needs a positive bound, so a set whose weights are all zero or negative must
        // return null here.
        if (totalWeight <= 0) {
            return null;
        }

        int roll = anchor.getRandom().nextInt(totalWeight);
        for (WeightedBoss candidate : candidates) {
            // Weights are read again here; the walk relies on the suppliers giving the same values
            // as in the sum.
            int weight = Math.max(0, candidate.weight.getAsInt());
            if (weight <= 0) {
                continue;
            }
            roll -= weight;
            if (roll < 0) {
                return candidate.boss.get();
            }
        }
        return null;
    }

    // Surface spawns are four times as likely, underground spawns four times rarer.
    private static int getEffectiveChance(ServerLevel level, BlockPos pos, int oneIn) {
        // A disabled path stays disabled after scaling.
        if (oneIn <= 0) {
            return 0;
        }
        // A spot counts as surface if it sees the sky or sits at or above sea level. One-in-100
        // becomes one-in-25 on the surface and one-in-400 below. One-in-3 on the surface would
        // floor to 0 and is raised to 1, a chance that always succeeds.
        boolean surfaceLike = level.canSeeSky(pos) || pos.getY() >= level.getSeaLevel();
        return surfaceLike ? Math.max(1, oneIn / 4) : Math.max(1, oneIn * 4);
    }

    private static boolean isHellBiome(ServerLevel level, BlockPos pos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return biome.is(TENSURA_HELL);
    }

    private static boolean isOtherworlderBiome(ServerLevel level, BlockPos pos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return biome.is(TENSURA_OTHERWORLDER);
    }

    private static boolean isHellDaemonAnchor(Mob mob) {
        ResourceLocation id = net.minecraft.world.entity.EntityType.getKey(mob.getType());
        return LESSER_DAEMON.equals(id) || GREATER_DAEMON.equals(id) || ARCH_DAEMON.equals(id);
    }

    private static boolean isLesserDaemonAnchor(Mob mob) {
        return LESSER_DAEMON.equals(net.minecraft.world.entity.EntityType.getKey(mob.getType()));
    }

    /**
     * Each dragon accepts its own biome tags or any village piece, so in a village all three
     * dragon rules apply, and the one that comes first in RULES is tried first.
     */
    private static boolean isVeldoraSpawnLocation(ServerLevel level, BlockPos pos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return biome.is(BiomeTags.IS_MOUNTAIN) || isInVillage(level, pos);
    }

    private static boolean isVelzardSpawnLocation(ServerLevel level, BlockPos pos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return biome.is(MC_SNOWY) || biome.is(MC_ICY) || isInVillage(level, pos);
    }

    private static boolean isVelgryndSpawnLocation(ServerLevel level, BlockPos pos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return biome.is(BiomeTags.IS_SAVANNA) || biome.is(MC_BADLANDS) || isInVillage(level, pos);
    }

    /**
     * True only when pos lies inside an actual piece of a village-tagged structure, not merely
     * within its overall bounds.
     */
    private static boolean isInVillage(ServerLevel level, BlockPos pos) {
        return level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE).isValid();
    }

    /**
     * Unlike the village check, this looks up the outpost structure from the registry and tests
     * the structure start at pos; lookupOrThrow and getOrThrow throw if the registry lacks it.
     */
    private static boolean isInOutpost(ServerLevel level, BlockPos pos) {
        return level.structureManager().getStructureAt(
                pos,
                level.registryAccess()
                        .lookupOrThrow(Registries.STRUCTURE)
                        .getOrThrow(BuiltinStructures.PILLAGER_OUTPOST)
                        .value()
        ).isValid();
    }

    /**
     * Creates the boss, gives it the anchor's position and rotation, finalizes it with the event's
     * difficulty and adds it. It then cancels the pending spawn and discards the anchor, so only
     * the boss remains. If the type can't be created it returns false with no side effects, and
     * the caller moves on.
     */
    private static boolean tryReplaceWithBoss(ServerLevel level, FinalizeSpawnEvent event, EntityType<? extends Mob> type) {
        Mob spawned = type.create(level);
        if (spawned == null) {
            return false;
        }

        Mob anchor = event.getEntity();
        spawned.moveTo(anchor.getX(), anchor.getY(), anchor.getZ(), anchor.getYRot(), anchor.getXRot());
        spawned.finalizeSpawn(level, event.getDifficulty(), MobSpawnType.EVENT, null);
        level.addFreshEntity(spawned);
        // The lock is placed at the boss's block, so for the cooldown any boss spawn within 500
        // blocks of it is blocked.
        registerBossSpawn(level, spawned.blockPosition());

        // Cancelling the event and discarding the anchor together keep the original mob out of the
        // world.
        event.setSpawnCancelled(true);
        anchor.discard();
        return true;
    }

    /**
     * Takes the same steps as tryReplaceWithBoss but leaves the event and anchor alone, so the
     * original mob and the boss both exist.
     */
    private static boolean trySpawnAdditiveBoss(ServerLevel level, Mob anchor, EntityType<? extends Mob> type, FinalizeSpawnEvent event) {
        Mob spawned = type.create(level);
        if (spawned == null) {
            return false;
        }

        spawned.moveTo(anchor.getX(), anchor.getY(), anchor.getZ(), anchor.getYRot(), anchor.getXRot());
        spawned.finalizeSpawn(level, event.getDifficulty(), MobSpawnType.EVENT, null);
        level.addFreshEntity(spawned);
        registerBossSpawn(level, spawned.blockPosition());
        return true;
    }

    /**
     * Every boss this handler spawns is registered through here.
     */
    private static void registerBossSpawn(ServerLevel level, BlockPos pos) {
        BossSpawnProtectionData.get(level).registerSpawn(level.getGameTime(), pos);
    }

    /**
     * A per-level persistent list of spawn locks. Each lock blocks boss spawns within
     * SAME_TYPE_RADIUS of its position until its expiry time. Expired entries are removed lazily
     * whenever the list is queried or extended.
     */
    private static final class BossSpawnProtectionData extends SavedData {
        private final List<SpawnLock> locks = new ArrayList<>();

        /**
         * Used by data storage: the constructor for a fresh level, load for data already saved.
         */
        private static final Factory<BossSpawnProtectionData> FACTORY = new Factory<>(
                BossSpawnProtectionData::new,
                BossSpawnProtectionData::load,
                DataFixTypes.LEVEL
        );

        /**
         * Returns the instance already held in this level's storage, or creates or loads one on
         * first use.
         */
        private static BossSpawnProtectionData get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(FACTORY, SPAWN_PROTECTION_DATA_ID);
        }

        /**
         * A lock that expires exactly at gameTime no longer blocks; a lock made at 1000 blocks
         * through tick 4599.
         */
        private boolean isBlocked(long gameTime, BlockPos pos) {
            pruneExpired(gameTime);
            for (SpawnLock lock : locks) {
                if (lock.expiresAt > gameTime && lock.isWithin(pos)) {
                    return true;
                }
            }
            return false;
        }

        private void registerSpawn(long gameTime, BlockPos pos) {
            pruneExpired(gameTime);
            locks.add(new SpawnLock(pos, gameTime + SPAWN_COOLDOWN_TICKS));
            // Marks the data for saving so the new lock is written with the level.
            setDirty();
        }

        private void pruneExpired(long gameTime) {
            // Same boundary as isBlocked: an expiry equal to the current time counts as expired.
            locks.removeIf(lock -> lock.expiresAt <= gameTime);
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag entries = new ListTag();
            for (SpawnLock lock : locks) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("x", lock.x);
                entry.putInt("y", lock.y);
                entry.putInt("z", lock.z);
                entry.putLong("expiresAt", lock.expiresAt);
                entries.add(entry);
            }
            tag.put("locks", entries);
            return tag;
        }

        /**
         * getList with TAG_COMPOUND gives an empty list when the key is missing or holds another
         * type, which yields empty data.
         */
        private static BossSpawnProtectionData load(CompoundTag tag, HolderLookup.Provider registries) {
            BossSpawnProtectionData data = new BossSpawnProtectionData();
            ListTag entries = tag.getList("locks", Tag.TAG_COMPOUND);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.getCompound(i);
                data.locks.add(new SpawnLock(
                        new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                        entry.getLong("expiresAt")
                ));
            }
            return data;
        }
    }

    /**
     * A rule holds where it applies, which boss it yields, which mobs it may replace and three
     * one-in-N suppliers, which are read at each check rather than stored as numbers.
     */
    private static final class BossSpawnRule {
        private final BossPicker bossPicker;
        private final BiomeMatcher biomeMatcher;
        private final Predicate<Mob> replaceMobPredicate;
        private final IntSupplier chanceReplaceMob;
        private final IntSupplier chanceReplaceOtherworlder;
        private final IntSupplier chanceNaturalSpawn;

        private BossSpawnRule(
                BossPicker bossPicker,
                BiomeMatcher biomeMatcher,
                Predicate<Mob> replaceMobPredicate,
                IntSupplier chanceReplaceMob,
                IntSupplier chanceReplaceOtherworlder,
                IntSupplier chanceNaturalSpawn
        ) {
            this.bossPicker = bossPicker;
            this.biomeMatcher = biomeMatcher;
            this.replaceMobPredicate = replaceMobPredicate;
            this.chanceReplaceMob = chanceReplaceMob;
            this.chanceReplaceOtherworlder = chanceReplaceOtherworlder;
            this.chanceNaturalSpawn = chanceNaturalSpawn;
        }

        /**
         * Wraps a single boss supplier as a picker that ignores the anchor.
         */
        private static BossSpawnRule ofFixed(
                Supplier<EntityType<? extends Mob>> boss,
                BiomeMatcher biomeMatcher,
                Predicate<Mob> replaceMobPredicate,
                IntSupplier chanceReplaceMob,
                IntSupplier chanceReplaceOtherworlder,
                IntSupplier chanceNaturalSpawn
        ) {
            return new BossSpawnRule(
                    anchor -> boss.get(),
                    biomeMatcher,
                    replaceMobPredicate,
                    chanceReplaceMob,
                    chanceReplaceOtherworlder,
                    chanceNaturalSpawn
            );
        }

        /**
         * Uses the given picker directly, for rules that choose among several bosses.
         */
        private static BossSpawnRule ofPicker(
                BossPicker picker,
                BiomeMatcher biomeMatcher,
                Predicate<Mob> replaceMobPredicate,
                IntSupplier chanceReplaceMob,
                IntSupplier chanceReplaceOtherworlder,
                IntSupplier chanceNaturalSpawn
        ) {
            return new BossSpawnRule(
                    picker,
                    biomeMatcher,
                    replaceMobPredicate,
                    chanceReplaceMob,
                    chanceReplaceOtherworlder,
                    chanceNaturalSpawn
            );
        }
    }

    /**
     * A boss candidate and its config-backed weight, both read only when a pick is made.
     */
    private record WeightedBoss(Supplier<EntityType<? extends Mob>> boss, IntSupplier weight) {
    }

    @FunctionalInterface
    private interface IntSupplier {
        int getAsInt();
    }

    @FunctionalInterface
    private interface BossPicker {
        EntityType<? extends Mob> pick(Mob anchor);
    }

    @FunctionalInterface
    private interface BiomeMatcher {
        boolean matches(ServerLevel level, BlockPos pos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome);
    }

    /**
     * A timed lock kept as plain coordinates so that save can write it as NBT.
     */
    private record SpawnLock(int x, int y, int z, long expiresAt) {
        private SpawnLock(BlockPos pos, long expiresAt) {
            this(pos.getX(), pos.getY(), pos.getZ(), expiresAt);
        }

        /**
         * A spherical test with radius SAME_TYPE_RADIUS, compared as squares: offsets of 300 and
         * 400 give 90000 + 160000 = 250000, equal to 500 squared, so that point is still covered.
         */
        private boolean isWithin(BlockPos pos) {
            // Each difference is squared as a double, so large offsets can't overflow int
            // arithmetic.
            double dx = pos.getX() - x;
            double dy = pos.getY() - y;
            double dz = pos.getZ() - z;
            return (dx * dx + dy * dy + dz * dz) <= (SAME_TYPE_RADIUS * SAME_TYPE_RADIUS);
        }
    }
}
