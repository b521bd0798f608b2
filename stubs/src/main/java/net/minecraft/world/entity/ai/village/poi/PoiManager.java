// Stand-in for Minecraft's PoiManager: points of interest (beds, job sites) kept per position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new HashMap<>();
    private final Map<BlockPos, Boolean> occupied = new HashMap<>();
    public PoiManager() {}
    public void add(BlockPos pos, Holder<PoiType> type) { records.put(pos.immutable(), type); }
    public void remove(BlockPos pos) { records.remove(pos); occupied.remove(pos); }
    /**
     * Sorted nearest first, unlike Minecraft's findAll; occupancy here is one flag per position,
     * not Minecraft's free-ticket count.
     */
    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center, int radius, Occupancy occ) {
        return records.entrySet().stream()
                .filter(e -> type.test(e.getValue()) && pos.test(e.getKey()) && e.getKey().distSqr(center) <= (double) radius * radius && occ.test(occupied.getOrDefault(e.getKey(), false)))
                .map(Map.Entry::getKey).sorted(java.util.Comparator.comparingDouble(p -> p.distSqr(center)));
    }
    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY;
        boolean test(boolean occ) { return this == ANY || (this == IS_OCCUPIED) == occ; }
    }
}
