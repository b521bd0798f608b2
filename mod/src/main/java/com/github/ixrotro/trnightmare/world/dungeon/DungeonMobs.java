package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.config.world.DungeonConfig;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthEvents;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthLayout;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthMobBuffs;
import com.github.ixrotro.trnightmare.world.structure.LabyrinthTheme;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Stabilises every mob that joins a dungeon dimension and ranks it by the floor it stands on.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DungeonMobs {
    /**
     * Added once a mob has been ranked so that a later join event cannot rank it again.
     */
    public static final String RANKED_TAG = "trnightmare_dungeon_ranked";

    public static final String BOSS_TAG = "trnightmare_dungeon_boss";

    public static final String[] RANK_KEYS = {"a", "special_a", "s", "special_s"};
    private static final ChatFormatting[] RANK_COLORS = {
            ChatFormatting.YELLOW, ChatFormatting.GOLD, ChatFormatting.RED, ChatFormatting.DARK_RED};

    private static final ResourceLocation RANK_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dungeon_rank");

    private DungeonMobs() {}

    // ----- rank -----

    /** Rank index 0..3 = A, ★A, S, ★S — or -1 for anything not in a dungeon layout. */
    public static int rank(LabyrinthLayout layout, int floor) {
        // Anything that is not a dungeon layout, including a null one, has no rank.
        if (layout == null || !layout.dungeon()) return -1;
        // A floor at or past the last one counts as the boss floor and is always ★S.
        return floor >= layout.floors() ? 3 : layout.themeIndex(floor);
    }

    /** Same ladder, resolved from a theme instead of a layout. */
    public static int rank(LabyrinthTheme theme, int floor, int floors) {
        DungeonVariant variant = DungeonVariant.of(theme);
        if (variant == null) return -1;
        // A theme that the variant does not list falls back to rank A instead of -1.
        return floor >= floors ? 3 : Math.max(0, variant.indexOf(theme));
    }

    public static MutableComponent rankName(int rank) {
        // Out-of-range ranks are clamped, so -1 shows as A and anything above 3 shows as ★S.
        int index = Math.max(0, Math.min(3, rank));
        return Component.translatable("trnightmare.dungeon.rank." + RANK_KEYS[index]).withStyle(RANK_COLORS[index]);
    }

    /**
     * Reads one entry of a per-rank config list. An index past the end uses the last entry, so a
     * shorter list still covers every rank. A null, empty or negative lookup gives the fallback.
     */
    private static double number(List<? extends Number> values, int index, double fallback) {
        if (values == null || values.isEmpty() || index < 0) return fallback;
        Number value = values.get(Math.min(values.size() - 1, index));
        return value == null ? fallback : value.doubleValue();
    }

    // ----- EP -----

    /** @return EP for a mob in {@code floor}, log-interpolated across the rank band */
    public static double bandEP(LabyrinthLayout layout, int floor, RandomSource random) {
        // Rank -1 is clamped to 0 so that a layout outside a dungeon still reads the A band.
        int rank = Math.max(0, rank(layout, floor));
        DungeonConfig config = DungeonConfig.get();

        // The minimum stays at 1 or more so the max / min ratio below never divides by zero.
        double min = Math.max(1.0D, number(config.rankMinEP, rank, 10000.0D));
        double max = Math.max(min, number(config.rankMaxEP, rank, min)); // a band must not invert

        int per = Math.max(1, layout.floorsPerTheme());
        double fraction = rank >= 3
                ? random.nextDouble()                                   // the boss floor is its own band
                : (((floor - 1) % per) + random.nextDouble()) / per;    // position within the band

        // Geometric interpolation. With min 10000, max 1000000 and fraction 0.5 the result is
        // 10000 * 100^0.5 = 100000.
        return min * Math.pow(max / min, Math.max(0.0D, Math.min(1.0D, fraction)));
    }

    // ----- other -----

    /** Trap multiplier for the rank of the floor at {@code pos}; 1 outside a dungeon layout. */
    public static double trapMultiplier(ServerLevel level, BlockPos pos) {
        LabyrinthLayout layout = DungeonManager.layoutAt(level, pos);
        if (layout == null) return 1.0D;
        int floor = Math.max(1, LabyrinthEvents.floorAt(level, pos));
        // A layout that is not a dungeon gives rank -1, and number then returns the fallback 1.0.
        // Negative multipliers are raised to 0.
        return Math.max(0.0D, number(DungeonConfig.get().rankTrapMultiplier, rank(layout, floor), 1.0D));
    }

    public static int extraModifiers(LabyrinthLayout layout, int floor) {
        int rank = rank(layout, floor);
        return rank < 0 ? 0 : Math.max(0, (int) number(DungeonConfig.get().rankExtraModifiers, rank, 0.0D));
    }

    /**
     * Rolls one species for a floor. Column 1 is A, 2 is ★A, 3 is S, 4 is ★S; entries that are not a
     * valid id (such as a #tag) are skipped.
     *
     * @return an entity type id, or {@code null} when the pool is empty at this rank
     */
    public static String pick(LabyrinthTheme theme, int floor, int floors, RandomSource random) {
        DungeonVariant variant = DungeonVariant.of(theme);
        if (variant == null) return null;

        int rank = rank(theme, floor, floors);
        List<String> ids = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int total = 0;

        for (String entry : variant.mobPool()) {
            if (entry == null || entry.isBlank()) continue;
            String[] parts = entry.trim().split("\\s+");

            if (ResourceLocation.tryParse(parts[0]) == null) continue; // not a plain id, e.g. a #tag

            int weight = 1;
            if (parts.length > 1) {
                try {
                    // Rank -1 reads column 1, the A weight.
                    weight = Integer.parseInt(parts[Math.min(parts.length - 1, 1 + Math.max(0, rank))]);
                } catch (NumberFormatException malformed) {
                    weight = 1;
                }
            }
            // A weight of 0 or less removes the species from this rank's pool.
            if (weight <= 0) continue;

            ids.add(parts[0]);
            weights.add(weight);
            total += weight;
        }
        if (total <= 0) return null;

        // Weighted roll. With weights 3 and 1, rolls 0 to 2 pick the first id and roll 3 picks the
        // second.
        int roll = random.nextInt(total);
        for (int i = 0; i < ids.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) return ids.get(i);
        }
        return ids.getFirst();
    }

    // ----- join handling -----

    /**
     * Only runs while the mob is inside a dungeon dimension.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (DungeonVariant.byDungeonLevel(level.dimension()) == null) return;

        // The first pass runs at once, before other listeners see the mob.
        stabilize(level, mob);

        // Stabilise again and rank once the current event dispatch has finished.
        level.getServer().execute(() -> {
            stabilize(level, mob);
            applyRank(level, mob);
        });
    }

    /**
     * Drops a spiritual form outside spiritual worlds and refills a mob whose EP is empty.
     */
    static void stabilize(ServerLevel level, Mob mob) {
        if (!mob.isAlive()) return;
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        if (existence == null) return;

        boolean dirty = false;

        if (existence.isSpiritualForm() && !SkillUtils.inSpiritualWorld(level.dimension())) {
            existence.setSpiritualForm(false);
            dirty = true;
        }
        if (existence.getEP() <= 0.0D) {
            // Each pool is refilled to at least 1, so the EP is never left at zero even when the
            // maxima are zero.
            existence.setMagicule(Math.max(1.0D, EnergyHelper.getMaxMagicule(mob)));
            existence.setAura(Math.max(1.0D, EnergyHelper.getMaxAura(mob)));
            dirty = true;
        }
        if (dirty) existence.markDirty();
    }

    static void applyRank(ServerLevel level, Mob mob) {
        if (!mob.isAlive() || mob.getTags().contains(RANKED_TAG)) return;
        // Mobs with an owner keep their own stats.
        if (mob instanceof OwnableEntity owned && owned.getOwnerUUID() != null) return; // never a minion

        int floor = LabyrinthMobBuffs.floorOf(mob);
        // A floor of 0 or less means the mob is not on a labyrinth floor.
        if (floor <= 0) return;

        LabyrinthLayout layout = DungeonManager.layoutAt(level, mob.blockPosition());
        if (layout == null) return;

        int rank = Math.max(0, rank(layout, floor));
        boolean elite = mob.getTags().contains("trnightmare_labyrinth_guardian") || mob.getTags().contains(BOSS_TAG);

        // Elites keep their own EP unless they have none yet.
        double ep = bandEP(layout, floor, mob.getRandom());
        if (!elite || EnergyHelper.getBaseMaxEP(mob) <= 0.0D) {
            setEnergy(mob, ep);
        }

        if (!elite) {
            DungeonConfig config = DungeonConfig.get();
            multiply(mob, Attributes.MAX_HEALTH, number(config.rankHealthMultiplier, rank, 1.0D));
            multiply(mob, Attributes.ATTACK_DAMAGE, number(config.rankDamageMultiplier, rank, 1.0D));
            // Health is set after the multiplier so the mob starts at its raised maximum.
            mob.setHealth(mob.getMaxHealth());
        }

        // The tag is added to elites too, so they are ranked only once.
        mob.addTag(RANKED_TAG);
    }

    private static void setEnergy(Mob mob, double ep) {
        double magicule = EnergyHelper.getBaseMaxMagicule(mob);
        double aura = EnergyHelper.getBaseMaxAura(mob);
        // The EP is split in the mob's own base ratio. Magicule 300 with aura 100 and EP 1000
        // gives 750 and 250. With no base energy the split is even.
        double share = magicule + aura > 0.0D ? magicule / (magicule + aura) : 0.5D;

        double mp = ep * share;
        double ap = ep - mp;

        EnergyHelper.setBaseMaxEP(mob, ep);
        EnergyHelper.setMaxMagicule(mob, mp);
        EnergyHelper.setMaxAura(mob, ap);

        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        existence.setEP(ep);
        existence.setMagicule(mp);
        existence.setAura(ap);
        existence.markDirty();
    }

    private static void multiply(Mob mob, Holder<Attribute> attribute, double multiplier) {
        AttributeInstance instance = mob.getAttribute(attribute);
        // A multiplier of exactly 1 adds nothing.
        if (instance == null || multiplier == 1.0D) return;
        // The old modifier is removed first, because adding an id that is already present is
        // rejected. Re-applying therefore replaces instead of stacking.
        instance.removeModifier(RANK_ID);
        instance.addPermanentModifier(new AttributeModifier(
                RANK_ID, multiplier - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    // ----- aggro -----

    /**
     * Points every unowned floor mob near the player that has no living target and can see the player
     * at that player.
     */
    static void aggro(ServerLevel level, ServerPlayer player) {
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) return;

        // Horizontal reach is at least 4 blocks. Vertical reach is fixed at 6.
        double range = Math.max(4.0D, DungeonConfig.get().aggroRange);
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(range, 6.0D, range),
                mob -> mob.isAlive()
                        && LabyrinthMobBuffs.floorOf(mob) > 0
                        && !(mob instanceof OwnableEntity owned && owned.getOwnerUUID() != null))) {
            // A mob that already has a living target keeps it.
            if (mob.getTarget() != null && mob.getTarget().isAlive()) continue;
            if (!mob.hasLineOfSight(player)) continue;

            mob.setTarget(player);

            // Brain-driven mobs also need the attack target memory.
            if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
                mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
            }
        }
    }
}
