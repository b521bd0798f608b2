// Stand-in for Minecraft's FeatureFlagSet: the members this mod calls, plain state, no game engine.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);
    private final long mask;
    private FeatureFlagSet(long mask) { this.mask = mask; }
    public static FeatureFlagSet of() { return EMPTY; }
    public static FeatureFlagSet of(long mask) { return new FeatureFlagSet(mask); }
    public FeatureFlagSet join(FeatureFlagSet o) { return new FeatureFlagSet(mask | o.mask); }
    public boolean isEmpty() { return mask == 0; }
    public boolean equals(Object o) { return o instanceof FeatureFlagSet f && f.mask == mask; }
    public int hashCode() { return Long.hashCode(mask); }
}
