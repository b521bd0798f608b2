// Stand-in for Minecraft's BlockPos: an immutable block position, plus its mutable form.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }
    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos containing(Vec3 p) { return containing(p.x(), p.y(), p.z()); }
    public static long asLong(int x, int y, int z) {
        return ((long) x & (1L << XZ_BITS) - 1) << (XZ_BITS + Y_BITS) | ((long) z & (1L << XZ_BITS) - 1) << Y_BITS | (long) y & (1L << Y_BITS) - 1;
    }
    public static BlockPos of(long v) {
        return new BlockPos((int) (v << 64 - XZ_BITS - XZ_BITS - Y_BITS >> 64 - XZ_BITS), (int) (v << 64 - Y_BITS >> 64 - Y_BITS), (int) (v << 64 - XZ_BITS - Y_BITS >> 64 - XZ_BITS));
    }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public static long offset(long pos, Direction d) { return of(pos).relative(d).asLong(); }
    @Override public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    @Override public BlockPos offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
    @Override public BlockPos subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
    @Override public BlockPos multiply(int s) { return new BlockPos(getX() * s, getY() * s, getZ() * s); }
    @Override public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    @Override public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return offset(0, 0, -1); }
    public BlockPos north(int n) { return offset(0, 0, -n); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos south(int n) { return offset(0, 0, n); }
    public BlockPos west() { return offset(-1, 0, 0); }
    public BlockPos west(int n) { return offset(-n, 0, 0); }
    public BlockPos east() { return offset(1, 0, 0); }
    public BlockPos east(int n) { return offset(n, 0, 0); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    @Override public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos relative(Direction.Axis a, int n) { return offset(a == Direction.Axis.X ? n : 0, a == Direction.Axis.Y ? n : 0, a == Direction.Axis.Z ? n : 0); }
    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public Vec3 getCenter() { return Vec3.atCenterOf(this); }
    public Vec3 getBottomCenter() { return Vec3.atBottomCenterOf(this); }
    public BlockPos rotate(net.minecraft.world.level.block.Rotation r) {
        return switch (r) {
            case CLOCKWISE_90 -> new BlockPos(-getZ(), getY(), getX());
            case CLOCKWISE_180 -> new BlockPos(-getX(), getY(), -getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(getZ(), getY(), -getX());
            default -> this;
        };
    }
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()), Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Every position is built up front as its own immutable BlockPos. The game's version walks
        // the box lazily and hands out one reused MutableBlockPos, so callers there must call
        // immutable() to keep a position, but not here. A large box here holds all of its
        // positions in memory at once.
        List<BlockPos> l = new ArrayList<>();
        // long counters, so a box at the int limit (a body flung to infinity) gives its one position instead of wrapping round
        for (long y = y0; y <= y1; y++) for (long z = z0; z <= z1; z++) for (long x = x0; x <= x1; x++) l.add(new BlockPos((int) x, (int) y, (int) z));
        return l;
    }
    public static Iterable<BlockPos> betweenClosed(AABB box) {
        return betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ), Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ));
    }
    /**
     * Streams the prebuilt list; the game's stream hands out reused mutable positions.
     */
    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) { return ((List<BlockPos>) betweenClosed(a, b)).stream(); }
    public static Stream<BlockPos> betweenClosedStream(AABB box) { return ((List<BlockPos>) betweenClosed(box)).stream(); }
    public static Iterable<BlockPos> withinManhattan(BlockPos c, int rx, int ry, int rz) {
        List<BlockPos> l = new ArrayList<>();
        for (BlockPos p : betweenClosed(c.offset(-rx, -ry, -rz), c.offset(rx, ry, rz))) l.add(p);
        // As in the game, positions at a smaller Manhattan distance come first. Here, though, the
        // whole box is built and sorted at once instead of being walked lazily with one reused
        // mutable position.
        l.sort(Comparator.comparingInt(p -> p.distManhattan(c)));
        return l;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
        @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public BlockPos relative(Direction d, int n) { return new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }
        public MutableBlockPos set(int x, int y, int z) { setX(x); setY(y); setZ(z); return this; }
        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos set(long v) { return set(of(v)); }
        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) { return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz); }
        public MutableBlockPos setWithOffset(Vec3i v, Vec3i o) { return setWithOffset(v, o.getX(), o.getY(), o.getZ()); }
        public MutableBlockPos setWithOffset(Vec3i v, Direction d) { return setWithOffset(v, d.getStepX(), d.getStepY(), d.getStepZ()); }
        public MutableBlockPos move(Direction d) { return move(d, 1); }
        public MutableBlockPos move(Direction d, int n) { return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }
        public MutableBlockPos move(Vec3i v) { return move(v.getX(), v.getY(), v.getZ()); }
        @Override public MutableBlockPos setX(int v) { super.setX(v); return this; }
        @Override public MutableBlockPos setY(int v) { super.setY(v); return this; }
        @Override public MutableBlockPos setZ(int v) { super.setZ(v); return this; }
        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
