// Stand-in for Minecraft's Direction: the six block faces with their axes and steps.
package net.minecraft.core;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", Axis.Y, 0, -1, 0), UP(1, 0, -1, "up", Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", Axis.Z, 0, 0, -1), SOUTH(3, 2, 0, "south", Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", Axis.X, -1, 0, 0), EAST(5, 4, 3, "east", Axis.X, 1, 0, 0);

    private final int data3d, oppositeIndex, data2d, stepX, stepY, stepZ;
    private final String name;
    private final Axis axis;
    Direction(int data3d, int opposite, int data2d, String name, Axis axis, int sx, int sy, int sz) {
        this.data3d = data3d; this.oppositeIndex = opposite; this.data2d = data2d; this.name = name; this.axis = axis; stepX = sx; stepY = sy; stepZ = sz;
    }
    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public Direction getOpposite() { return values()[oppositeIndex]; }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Vec3i getNormal() { return new Vec3i(stepX, stepY, stepZ); }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    public float toYRot() { return (data2d & 3) * 90f; }
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }
    public static Direction from3DDataValue(int v) { return byData3d(Math.abs(v % 6)); }
    private static Direction byData3d(int v) { for (Direction d : values()) if (d.data3d == v) return d; return DOWN; }
    public static Direction from2DDataValue(int v) {
        int i = Math.abs(v % 4);
        for (Direction d : values()) if (d.data2d == i) return d;
        return NORTH;
    }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public static Direction byName(String name) { for (Direction d : values()) if (d.name.equals(name)) return d; return null; }
    public static Direction get(AxisDirection ad, Axis axis) {
        for (Direction d : values()) if (d.axis == axis && d.getAxisDirection() == ad) return d;
        throw new IllegalArgumentException("No such direction: " + ad + " " + axis);
    }
    public static Direction getNearest(double x, double y, double z) {
        // With a zero vector every dot product is 0, so DOWN (the first value) wins here;
        // Minecraft's Direction returns NORTH, because its running maximum starts just above zero.
        Direction best = NORTH; double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) { double dot = x * d.stepX + y * d.stepY + z * d.stepZ; if (dot > max) { max = dot; best = d; } }
        return best;
    }
    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }
    public static Direction getRandom(RandomSource r) { return values()[r.nextInt(6)]; }
    public static Direction[] orderedByNearest(net.minecraft.world.entity.Entity e) {
        Vec3 look = e.getViewVector(1f);
        Direction[] a = values().clone();
        Arrays.sort(a, java.util.Comparator.comparingDouble(d -> -(look.x * d.stepX + look.y * d.stepY + look.z * d.stepZ)));
        return a;
    }
    public static Stream<Direction> stream() { return Stream.of(values()); }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        public static Axis byName(String n) { for (Axis a : values()) if (a.name.equals(n)) return a; return null; }
        public static Axis getRandom(RandomSource r) { return values()[r.nextInt(3)]; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int getStep() { return step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
        @Override public Iterator<Direction> iterator() { return List.of(faces).iterator(); }
        public Stream<Direction> stream() { return Stream.of(faces); }
        public int length() { return faces.length; }
    }
}
