/*
 * Keeps a list of transmutation circles for all dimensions in one saved-data object held in the
 * overworld's data storage. Lookups scan this list linearly, either by dimension and position or
 * by owner. near() uses the list to grant the range and cost multipliers when a caster stands by a
 * friendly owner's circle. inscribe() checks the target block and places the circle through the
 * platform's place event. It then records the circle with an increasing stamp and evicts that
 * owner's oldest records beyond inscriptionMax; the changes made by forget() and inscribe() mark
 * the data dirty so it is saved.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.block.TransmutationCircleBlockEntity;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Inscription</b> — transmutation circles carved into the ground.
 *
 * <p>Drawing one places a physical {@link com.github.ixrotro.trnightmare.block.TransmutationCircleBlock}
 * and records it in a saved-data registry stored with the overworld. A caster standing near a
 * friendly circle pays less MP and gets a range bonus. Each owner keeps at most
 * {@code inscriptionMax} circles; the oldest are removed first.
 */
public final class AlchemistInscription {
    /**
     * The name under which the registry is saved in the overworld's data storage.
     */
    public static final String FILE_ID = "trnightmare_alchemy_circles";

    /** one glyph: who carved it, where, and the insertion order (what the cap expels first) */
    public record Circle(UUID owner, ResourceKey<Level> dimension, BlockPos pos, long created) {}

    /**
     * Holds the circle list and counter, where counter supplies each new circle's created stamp.
     * Because counter is saved, stamps keep rising across restarts and oldest-first order is kept.
     */
    public static final class Data extends SavedData {
        private final List<Circle> circles = new ArrayList<>();
        private long counter;

        public static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            Data data = new Data();
            data.counter = tag.getLong("counter");
            // Type 10 is the NBT compound tag id, so only compound entries are read.
            ListTag list = tag.getList("circles", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompound(i);
                ResourceLocation dim = ResourceLocation.tryParse(c.getString("dim"));
                // Entries with no owner UUID or an unparseable dimension are skipped, and they
                // vanish from storage at the next save.
                if (!c.hasUUID("owner") || dim == null) {
                    continue;
                }
                data.circles.add(new Circle(c.getUUID("owner"),
                        ResourceKey.create(Registries.DIMENSION, dim),
                        BlockPos.of(c.getLong("pos")), c.getLong("at")));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            tag.putLong("counter", counter);
            ListTag list = new ListTag();
            for (Circle circle : circles) {
                CompoundTag c = new CompoundTag();
                c.putUUID("owner", circle.owner());
                c.putString("dim", circle.dimension().location().toString());
                // The position is stored as BlockPos's packed long and read back with BlockPos.of.
                c.putLong("pos", circle.pos().asLong());
                c.putLong("at", circle.created());
                list.add(c);
            }
            tag.put("circles", list);
            return tag;
        }

        /**
         * This is the live list, so a caller that changes it has to call setDirty itself.
         */
        public List<Circle> circles() {
            return circles;
        }
    }

    private AlchemistInscription() {}

    /**
     * The first access creates an empty Data. Every dimension then shares this one instance from
     * the overworld.
     */
    public static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load), FILE_ID);
    }

    @Nullable
    private static Circle find(Data data, ResourceKey<Level> dimension, BlockPos pos) {
        for (Circle circle : data.circles) {
            if (circle.dimension().equals(dimension) && circle.pos().equals(pos)) {
                return circle;
            }
        }
        return null;
    }

    /** is this block a registered glyph of the given owner? */
    public static boolean registered(ServerLevel level, BlockPos pos, UUID owner) {
        Circle circle = find(data(level.getServer()), level.dimension(), pos);
        // Returns false both when no circle is recorded here and when the circle belongs to
        // another owner.
        return circle != null && circle.owner().equals(owner);
    }

    /** whose glyph stands here, if any */
    @Nullable
    public static UUID ownerAt(ServerLevel level, BlockPos pos) {
        Circle circle = find(data(level.getServer()), level.dimension(), pos);
        return circle == null ? null : circle.owner();
    }

    /** drop the registry record at this position */
    public static void forget(ServerLevel level, BlockPos pos) {
        Data data = data(level.getServer());
        // The data is marked dirty only when a record was actually removed, so forgetting an
        // unknown position does not force a save.
        if (data.circles.removeIf(c -> c.dimension().equals(level.dimension()) && c.pos().equals(pos))) {
            data.setDirty();
        }
    }

    /**
     * Counts the owner's records across all dimensions.
     */
    public static int count(MinecraftServer server, UUID owner) {
        int n = 0;
        for (Circle circle : data(server).circles) {
            if (circle.owner().equals(owner)) {
                n++;
            }
        }
        return n;
    }

    /** is this caster within reach of a friendly circle in the same dimension */
    public static boolean near(ServerPlayer player) {
        AlchemistConfig cfg = AlchemistConfig.get();
        // Reach is the circle radius, plus half a block, plus the extra reach, with each negative
        // setting treated as 0. For example, radius 3 and reach 2 give 5.5 blocks, compared
        // squared as 30.25.
        double reach = Math.max(0, cfg.inscriptionRadius) + 0.5
                + Math.max(0.0, cfg.inscriptionReach);
        double r2 = reach * reach;
        for (Circle circle : data(player.server).circles) {
            if (!circle.dimension().equals(player.level().dimension())) {
                continue;
            }
            BlockPos pos = circle.pos();
            // Horizontal offsets are measured from the block center, and the vertical offset from
            // the block's bottom must be within 2.5.
            double dx = player.getX() - (pos.getX() + 0.5);
            double dz = player.getZ() - (pos.getZ() + 0.5);
            double dy = player.getY() - pos.getY();
            // The friendly check runs only for circles already within range in the same dimension.
            if (dx * dx + dz * dz <= r2 && Math.abs(dy) <= 2.5
                    && AlchemistTerrain.friendly(player, circle.owner())) {
                return true;
            }
        }
        return false;
    }

    /** ×(1+bonus) range near a circle */
    public static double rangeMultiplier(ServerPlayer player) {
        // A bonus of 0.25 gives ×1.25, and a negative bonus counts as 0.
        return near(player) ? 1.0 + Math.max(0.0, AlchemistConfig.get().inscriptionRangeBonus) : 1.0;
    }

    /** ×(1−discount) MP cost near a circle */
    public static double costMultiplier(ServerPlayer player) {
        // The discount is capped at 1 and the result floored at 0, so 0.3 gives ×0.7 and 1.5 gives
        // ×0.
        return near(player)
                ? Math.max(0.0, 1.0 - Math.min(1.0, AlchemistConfig.get().inscriptionMpDiscount)) : 1.0;
    }

    // ——— the inscribe cast ———————————————————————————————————————————————————————————————————————

    public static boolean inscribe(AlchemistCasting.Ctx ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        AlchemistConfig cfg = ctx.cfg();
        Vec3 ground = ctx.aim().ground();
        // Raising the ground point by 0.01 makes a point on a block's top face resolve to the
        // block above, which is where the circle goes.
        BlockPos pos = BlockPos.containing(ground.x, ground.y + 0.01, ground.z);
        BlockState current = level.getBlockState(pos);
        // The spot must be replaceable, free of fluid and without a block entity, so no contents
        // get overwritten.
        if (!current.canBeReplaced() || !current.getFluidState().isEmpty() || current.hasBlockEntity()) {
            AlchemistCasting.fail(player, 5, Component.translatable(
                    "trnightmare.alchemist.no_room").withStyle(ChatFormatting.RED));
            return false;
        }
        BlockState circle = NightmareBlocks.TRANSMUTATION_CIRCLE.get().defaultBlockState();
        if (!circle.canSurvive(level, pos)) {
            AlchemistCasting.fail(player, 3, Component.translatable(
                    "trnightmare.alchemist.no_ground").withStyle(ChatFormatting.RED));
            return false;
        }
        if (!(player.mayBuild() && AlchemistTerrain.mayEditSingle(level, pos, player))) {
            AlchemistCasting.fail(player, 6, Component.translatable(
                    "trnightmare.alchemist.protected").withStyle(ChatFormatting.RED));
            return false;
        }
        double mp = EquivalentExchange.mp(player, ctx.instance(), cfg.inscriptionMagicules);
        // Only affordability is checked here. MP is spent after the place event succeeds, so a
        // cancelled placement costs nothing.
        if (!EquivalentExchange.afford(player, mp)) {
            return false;
        }
        // the glyph goes through a real place event, so protection can cancel it
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // The snapshot taken just before lets restore() put the old state back if the event is
        // cancelled. Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, circle, 3);
        // onBlockPlace returns true when the place event was cancelled.
        if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
            snapshot.restore();
            AlchemistCasting.fail(player, 6, Component.translatable(
                    "trnightmare.alchemist.protected").withStyle(ChatFormatting.RED));
            return false;
        }
        if (level.getBlockEntity(pos) instanceof TransmutationCircleBlockEntity entity) {
            entity.setOwner(player.getUUID());
        }
        EquivalentExchange.spend(player, mp);
        Data data = data(level.getServer());
        // counter++ gives the new circle the next stamp, so it is the owner's newest.
        data.circles.add(new Circle(player.getUUID(), level.dimension(), pos.immutable(), data.counter++));
        // the cap expels from the oldest end
        int max = Math.max(1, cfg.inscriptionMax);
        List<Circle> mine = new ArrayList<>();
        for (Circle c : data.circles) {
            if (c.owner().equals(player.getUUID())) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparingLong(Circle::created));
        // With max 3 and five own circles, counting the new one, the two oldest are removed. Since
        // max is at least 1, the newest circle is kept.
        for (int i = 0; i < mine.size() - max; i++) {
            Circle old = mine.get(i);
            data.circles.remove(old);
            ServerLevel there = level.getServer().getLevel(old.dimension());
            // The block is cleared only if its dimension and chunk are loaded and the circle block
            // is still there. Otherwise only the record is dropped.
            if (there != null && there.isLoaded(old.pos())
                    && there.getBlockState(old.pos()).is(NightmareBlocks.TRANSMUTATION_CIRCLE.get())) {
                there.removeBlock(old.pos(), false);
                AlchemistFxPacket.send(there, -1, 3,
                        Vec3.atBottomCenterOf(old.pos()), new Vec3(3, 0.3, 3),
                        3.0F, 24, 0x8FDCFF);
            }
        }
        // Marked dirty on every successful cast, since at least the new record was added.
        data.setDirty();
        Vec3 c = Vec3.atBottomCenterOf(pos).add(0, 0.03, 0);
        AlchemistFxPacket.send(level, player.getId(), 8, c,
                new Vec3(0, 1, 0), Math.max(0, cfg.inscriptionRadius) + 0.5F, 24, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.2F, 0.8F);
        // mine still holds the evicted entries, so the count shown is clamped to max.
        AlchemistCasting.message(player, Component.translatable(
                "trnightmare.alchemist.inscribe.done", Math.min(max, mine.size()), max)
                .withStyle(ChatFormatting.AQUA));
        return true;
    }
}
