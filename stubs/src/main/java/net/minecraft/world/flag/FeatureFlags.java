// Stand-in for Minecraft's FeatureFlags: the members this mod calls, plain state, no game engine.
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of(1L);
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;
}
