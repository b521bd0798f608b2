package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Siege warfare between nations: blocks in claimed territory can be worn down by a nation at war
 * with the owner, accumulated damage decays when the siege stops, and active ward pylon domes
 * absorb siege force, projectiles, explosions and attacks on friendlies inside them.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationSiege {
    private NationSiege() {}

    /** Thin wrapper — the shared nation settings come from {@link NationWards}. */
    static NightmareExtraSkillConfig.Nation config() { return NationWards.config(); }

    /** Blocks that may be placed or worked on as siege works in a contested border chunk. */
    public static final TagKey<Block> SIEGE_PLACEABLE = BlockTags.create(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "siege_placeable"));

    /**
     * True only when enemy is non-null, the owner holds this chunk, the two nations are at war and
     * the enemy's territory touches the chunk.
     */
    public static boolean borderChunk(Nation owner, @Nullable Nation enemy,
                                      ResourceKey<Level> dim, ChunkPos chunk) {
        return enemy != null
                && owner.owns(dim, chunk.toLong())
                && NationDiplomacy.atWar(owner, enemy)
                && NationService.touchesTerritory(enemy, dim, chunk);
    }

    /** Siege work is allowed only on siege-placeable blocks in a border chunk shared with a nation at war. */
    public static boolean siegeWorkAllowed(Nation owner, @Nullable Nation actor,
                                           ResourceKey<Level> dim, BlockPos pos, @Nullable BlockState state) {
        return state != null
                && state.is(SIEGE_PLACEABLE)
                && borderChunk(owner, actor, dim, new ChunkPos(pos));
    }

    /** Can a given attacker lay siege to the block at {@code pos}? */
    public static boolean canSiege(ServerLevel level, BlockPos pos, @Nullable Nation attacker) {
        BlockState state = level.getBlockState(pos);
        // Air and blocks with negative destroy speed can never be sieged, whoever the attacker is.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) return false;
        Nation owner = NationService.nationAt(level.getServer(), level.dimension(), new ChunkPos(pos));
        if (owner == null) {
            // wilderness: only when enabled, and never inside FTB Chunks claims
            return config().siegeDamagesWilderness
                    && !FtbChunksCompat.claimed(level.dimension(), ChunkPos.asLong(pos));
        }
        // In claimed land, only a nation at war with the owner can siege; a null attacker is
        // always refused.
        return attacker != null && NationDiplomacy.atWar(owner, attacker);
    }

    /** Force needed to break a block: base HP plus hardness-scaled HP, multiplied for portcullises. */
    public static float requiredForce(ServerLevel level, BlockPos pos, BlockState state) {
        var cfg = config();
        // The floor of 1 keeps the divisor in progress and siegeBreak non-zero, and negative
        // hardness counts as 0. For example, base 10 plus hardness 3 at 5 HP each gives 25.
        double force = Math.max(1, cfg.siegeBlockBaseHp
                + Math.max(0f, state.getDestroySpeed(level, pos)) * cfg.siegeHardnessHp);
        if (state.getBlock() instanceof PortcullisBlock) {
            // A multiplier below 1 is ignored, so a portcullis is never weaker than the plain
            // formula.
            force *= Math.max(1.0, cfg.portcullisSiegeMultiplier);
        }
        return (float) force;
    }

    /** Accumulated siege force on a block and the game time of the last hit. */
    private record Damage(float dealt, long at) {}
    /**
     * Keyed by dimension, then by packed BlockPos. Entries are held in memory only: they are
     * removed on break or decay and all cleared on server stop.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Damage>> DAMAGE = new HashMap<>();

    /** Fraction (0..1) of the required force already dealt to the block. */
    public static float progress(ServerLevel level, BlockPos pos) {
        Map<Long, Damage> map = DAMAGE.get(level.dimension());
        Damage damage = map == null ? null : map.get(pos.asLong());
        // The required force is recomputed from the current block state, so a replaced block
        // rescales the fraction. The clamp covers damage that exceeds a softer replacement.
        return damage == null ? 0f
                : Mth.clamp(damage.dealt() / requiredForce(level, pos, level.getBlockState(pos)), 0f, 1f);
    }

    /** Outcome of one hit of siege force. */
    public enum Result {
        /** No siege possible here — nothing happens. */
        IMMUNE,
        /** The domes took the blow; the block stands. */
        ABSORBED,
        /** Damage was recorded on the block. */
        DAMAGED,
        /** The block falls. */
        BROKEN;
        public boolean landed() { return this != IMMUNE; }
    }

    /**
     * The order of checks matters. Immunity comes first, then covering domes take the whole hit,
     * and only an uncovered block accumulates damage.
     */
    public static Result siegeBreak(ServerLevel level, BlockPos pos, @Nullable Nation attacker, float force) {
        if (force <= 0f || !canSiege(level, pos, attacker)) return Result.IMMUNE;
        BlockState state = level.getBlockState(pos);
        Nation owner = NationService.nationAt(level.getServer(), level.dimension(), new ChunkPos(pos));
        // active domes covering the block take the hit instead of the block
        if (owner != null) {
            List<WardPylonBlockEntity> domes = domesAt(level, Vec3.atCenterOf(pos), owner);
            if (!domes.isEmpty()) {
                // The block's own damage record is left untouched. A negative multiplier gives
                // zero dome damage.
                strikeDomes(domes, (float) (force * Math.max(0.0, config().pylonSiegeMultiplier)));
                return Result.ABSORBED;
            }
        }
        float required = requiredForce(level, pos, state);
        Map<Long, Damage> map = DAMAGE.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        Damage prior = map.get(pos.asLong());
        float dealt = (prior == null ? 0f : prior.dealt()) + force;
        if (dealt >= required) {
            // The record and the crack overlay are cleared before the block goes, so no stale
            // crack remains.
            map.remove(pos.asLong());
            level.destroyBlockProgress(breakerId(pos), pos, -1);
            level.destroyBlock(pos, config().siegeDropsBlocks);
            return Result.BROKEN;
        }
        map.put(pos.asLong(), new Damage(dealt, level.getGameTime()));
        // The crack stage runs 0..9 and truncates. For example, 12 of 25 gives 4.8, which shows
        // stage 4.
        level.destroyBlockProgress(breakerId(pos), pos, Mth.clamp((int) (dealt / required * 10f), 0, 9));
        level.playSound(null, pos, state.getSoundType(level, pos, null).getHitSound(), SoundSource.BLOCKS, 1.2f, 0.6f);
        return Result.DAMAGED;
    }

    /** A stable negative breaker id per position, so the crack overlay can be updated and cleared. */
    private static int breakerId(BlockPos pos) {
        // The 30-bit mask keeps the result between -2 and -1073741825, with no int overflow and
        // never -1 or above. Positions with equal hashes share an id.
        return -2 - (Long.hashCode(pos.asLong()) & 0x3FFFFFFF);
    }

    /* --- ward pylon domes ------------------------------------------------------------ */

    /**
     * Active ward pylon domes covering {@code point}. With no nation given, the owner of the
     * point's chunk is used; otherwise the point must lie in the given nation's territory.
     */
    public static List<WardPylonBlockEntity> domesAt(ServerLevel level, Vec3 point, @Nullable Nation attacker) {
        List<WardPylonBlockEntity> domes = new ArrayList<>();
        // A given nation must own the point's chunk, and only that nation's pylons are searched.
        Nation owner;
        if (attacker == null) {
            owner = NationService.nationAt(level.getServer(), level.dimension(),
                    new ChunkPos(BlockPos.containing(point)));
            if (owner == null) return domes;
        } else if (!attacker.owns(level.dimension(), ChunkPos.asLong(BlockPos.containing(point)))) {
            return domes;
        } else {
            owner = attacker;
        }
        double max = WardPylonBlockEntity.radius();
        // The extra 2 blocks widen the search beyond the dome radius before covers() does the
        // exact test.
        for (BlockPos p : NationConditionBlocks.near(level, BlockPos.containing(point),
                NationConditionBlock.Kind.WARD_PYLON, max + 2, owner)) {
            // Positions that are not loaded are skipped, so the search does not touch unloaded
            // chunks.
            if (!level.isLoaded(p)) continue;
            if (level.getBlockEntity(p) instanceof WardPylonBlockEntity pylon
                    && pylon.active() && pylon.covers(point)) {
                domes.add(pylon);
            }
        }
        return domes;
    }

    /** Is the point under at least one active dome? */
    public static boolean shielded(ServerLevel level, Vec3 point, @Nullable Nation owner) {
        return !domesAt(level, point, owner).isEmpty();
    }

    /**
     * The amount is split evenly: 30 over 3 domes strikes each for 10. An empty list or an amount
     * of zero or less does nothing.
     */
    public static void strikeDomes(List<WardPylonBlockEntity> domes, float amount) {
        if (domes.isEmpty() || amount <= 0f) return;
        float share = amount / domes.size();
        for (WardPylonBlockEntity pylon : domes) pylon.strike(share);
    }

    /** Is this actor (or a projectile's owner) neither of the owner's nation nor an ally? */
    public static boolean outsider(Nation owner, @Nullable Entity actor) {
        // A projectile is judged by its owner, and an ownerless projectile is never an outsider.
        if (actor instanceof Projectile projectile) actor = projectile.getOwner();
        if (actor == null || actor.getServer() == null) return false;
        NationWorldData data = NationService.data(actor.getServer());
        if (actor instanceof Player player) return foreign(owner, data.nationOf(player.getUUID()));
        // Raiders always count as outsiders, and an entity with a master is judged by the master's
        // nation.
        if (NationRaids.isRaider(actor)) return true;
        if (actor instanceof LivingEntity living) {
            UUID master = NationOperators.ownerOf(living);
            if (master != null) return foreign(owner, data.nationOf(master));
        }
        // An entity with no player, raider or master status is an outsider only if it is a hostile
        // mob.
        return actor instanceof Enemy;
    }

    /** Does this entity (or its master) belong to the owner's nation or an ally? */
    public static boolean friendly(Nation owner, @Nullable Entity entity) {
        if (entity == null || entity.getServer() == null) return false;
        NationWorldData data = NationService.data(entity.getServer());
        Nation nation = null;
        if (entity instanceof Player player) nation = data.nationOf(player.getUUID());
        else if (entity instanceof LivingEntity living) {
            UUID master = NationOperators.ownerOf(living);
            nation = master == null ? null : data.nationOf(master);
        }
        // An entity with no nation, directly or through its master, is never friendly.
        return nation != null && !foreign(owner, nation);
    }

    private static boolean foreign(Nation owner, @Nullable Nation other) {
        // Same nation is tested by reference identity.
        return other != owner && !NationDiplomacy.allied(owner, other);
    }

    /** Pylon charge granted by one item of the given stack; zero for anything else. */
    public static double crystalCharge(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        var cfg = config();
        Item item = stack.getItem();
        // Negative config charges count as 0.
        if (item == TensuraMobDropItems.LOW_QUALITY_MAGIC_CRYSTAL.get()) return Math.max(0, cfg.pylonLowCrystalCharge);
        if (item == TensuraMobDropItems.MEDIUM_QUALITY_MAGIC_CRYSTAL.get()) return Math.max(0, cfg.pylonMediumCrystalCharge);
        if (item == TensuraMobDropItems.HIGH_QUALITY_MAGIC_CRYSTAL.get()) return Math.max(0, cfg.pylonHighCrystalCharge);
        if (item == TensuraMaterialItems.MAGIC_ORE.get()) return Math.max(0, cfg.pylonMagicOreCharge);
        return 0;
    }

    public static double pylonRaidReduction(MinecraftServer server, Nation nation) {
        var cfg = config();
        int pylons = NationConditionBlocks.count(server, nation, NationConditionBlock.Kind.WARD_PYLON);
        // Capped by the configured maximum, itself capped at 1, and floored at 0. For example, 3
        // pylons at 0.1 give 0.3.
        return Math.max(0, Math.min(Math.min(1, cfg.pylonMaxRaidReduction),
                pylons * cfg.pylonRaidReduction));
    }

    /* --- projectiles ------------------------------------------------------------- */

    static boolean intercept(ServerLevel level, Projectile projectile, Vec3 at) {
        if (projectile.isRemoved()) return false;
        Nation owner = NationService.nationAt(level.getServer(), level.dimension(),
                new ChunkPos(BlockPos.containing(at)));
        // Only projectiles from outsiders landing in a claimed chunk are stopped.
        if (owner == null || !outsider(owner, projectile)) return false;
        List<WardPylonBlockEntity> domes = domesAt(level, at, owner);
        if (domes.isEmpty()) return false;
        strikeDomes(domes, (float) Math.max(0, config().pylonProjectileDamage));
        // The projectile is removed here, and the caller also cancels the impact.
        projectile.discard();
        return true;
    }

    /**
     * High priority lets the dome stop the projectile before normal-priority listeners see the
     * impact.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile().level() instanceof ServerLevel level)) return;
        Vec3 at = event.getRayTraceResult().getLocation();
        if (intercept(level, event.getProjectile(), at)) event.setCanceled(true);
    }

    /* --- explosions -------------------------------------------------------------
       An outsider's blast centred under a dome is cancelled at Start and strikes the domes.
       A blast from elsewhere has the dome-covered blocks of hostile-facing owners removed
       at Detonate, striking the covering domes instead. */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosionStart(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Explosion explosion = event.getExplosion();
        Vec3 center = explosion.center();
        Nation owner = NationService.nationAt(level.getServer(), level.dimension(),
                new ChunkPos(BlockPos.containing(center)));
        if (owner == null) return;
        // a blast without a source entity counts as an outsider's
        Entity source = explosion.getIndirectSourceEntity() != null ? explosion.getIndirectSourceEntity()
                : explosion.getDirectSourceEntity();
        // Blasts from members or allies go ahead unchanged.
        if (source != null && !outsider(owner, source)) return;
        List<WardPylonBlockEntity> domes = domesAt(level, center, owner);
        if (domes.isEmpty()) return;
        // Dome damage scales with blast size. For example, radius 4 at 5 per radius gives 20,
        // split across the domes.
        strikeDomes(domes, (float) (explosion.radius()
                * Math.max(0, config().pylonExplosionDamagePerRadius)));
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getAffectedBlocks().isEmpty()) return;
        Explosion explosion = event.getExplosion();
        Vec3 center = explosion.center();
        // The reach covers pylons whose dome could still contain blocks at the far edge of the
        // blast.
        double reach = WardPylonBlockEntity.radius() + explosion.radius() + 2;
        List<WardPylonBlockEntity> candidates = new ArrayList<>();
        for (BlockPos p : NationConditionBlocks.near(level, BlockPos.containing(center),
                NationConditionBlock.Kind.WARD_PYLON, reach, null)) {
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof WardPylonBlockEntity pylon
                    && pylon.active()) candidates.add(pylon);
        }
        if (candidates.isEmpty()) return;
        Entity source = explosion.getIndirectSourceEntity() != null ? explosion.getIndirectSourceEntity()
                : explosion.getDirectSourceEntity();
        NationWorldData data = NationService.data(level.getServer());
        Map<Long, Nation> owners = new HashMap<>();
        Map<UUID, Boolean> hostile = new HashMap<>();
        Set<WardPylonBlockEntity> struck = new HashSet<>();
        event.getAffectedBlocks().removeIf(block -> {
            // The owner is looked up once per chunk, and hostility is decided once per nation.
            Nation owner = owners.computeIfAbsent(ChunkPos.asLong(block),
                    key -> data.nationAt(level.dimension(), key));
            if (owner == null || !hostile.computeIfAbsent(owner.id(),
                    id -> source == null || outsider(owner, source))) return false;
            Vec3 point = Vec3.atCenterOf(block);
            boolean covered = false; // every covering dome of the owner is struck, not only the first
            for (WardPylonBlockEntity candidate : candidates) {
                if (owner.id().equals(candidate.ownerId()) && candidate.covers(point)) {
                    struck.add(candidate);
                    covered = true;
                }
            }
            return covered;
        });
        // The set strikes each dome once per blast, however many blocks it saved. The total is
        // split among those domes.
        if (!struck.isEmpty()) strikeDomes(new ArrayList<>(struck),
                (float) (explosion.radius() * Math.max(0, config().pylonExplosionDamagePerRadius)));
    }

    /* --- direct attacks on friendlies under a dome ----------------------------------
       Damage dealt by an outsider standing outside the domes is taken by the domes and
       the victim is spared. */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level) || event.isCanceled()) return;
        Entity attacker = event.getSource().getEntity();
        // Self-harm and sourceless damage pass through. Projectile hits are handled only by
        // intercept.
        if (attacker == null || attacker == victim
                || event.getSource().getDirectEntity() instanceof Projectile) return; // projectiles: intercept only
        Nation owner = NationService.data(level.getServer())
                .nationAt(level.dimension(), victim.chunkPosition().toLong());
        // The dome protects only a friendly victim in claimed land from an outsider.
        if (owner == null || !friendly(owner, victim) || !outsider(owner, attacker)) return;
        List<WardPylonBlockEntity> domes = domesAt(level, victim.position(), owner);
        if (domes.isEmpty()) return;
        for (WardPylonBlockEntity dome : domes) {
            // An attacker standing under any of these domes gets no protection check, and the
            // damage lands.
            if (dome.covers(attacker.position())) return; // attacker already inside a dome
        }
        strikeDomes(domes, (float) (event.getAmount()
                * Math.max(0, config().pylonSpellDamageFactor)));
        event.setCanceled(true);
    }

    /* --- decay of siege damage ------------------------------------------------- */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Decay runs once every 20 ticks, and not at all when nothing is recorded.
        if (DAMAGE.isEmpty() || server.getTickCount() % 20 != 0) return;
        // The window is at least 20 ticks and is computed as a long. For example, 30 seconds gives
        // 600 ticks.
        long window = Math.max(20, (long) config().siegeDamageDecaySeconds * 20);
        for (Map.Entry<ResourceKey<Level>, Map<Long, Damage>> entry : DAMAGE.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            // A dimension that is no longer loaded has its records dropped.
            if (level == null) {
                entry.getValue().clear();
                continue;
            }
            long now = level.getGameTime();
            entry.getValue().entrySet().removeIf(e -> {
                Damage damage = e.getValue();
                // a record stamped in the future is dropped as well
                if (now - damage.at() >= window || now < damage.at()) {
                    BlockPos pos = BlockPos.of(e.getKey());
                    level.destroyBlockProgress(breakerId(pos), pos, -1); // clear any crack
                    return true;
                }
                return false;
            });
        }
        // Empty per-dimension maps are removed so the isEmpty shortcut above can apply.
        DAMAGE.values().removeIf(Map::isEmpty);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Siege damage never survives a server restart.
        DAMAGE.clear();
    }
}
