// Stand-in for Minecraft's DimensionType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.OptionalLong;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Holds fewer components than Minecraft's record, which also carries infiniburn, piglin-safe, raid
 * and monster-spawn settings, so this constructor takes fewer arguments.
 */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, double coordinateScale, boolean bedWorks,
                            boolean respawnAnchorWorks, int minY, int height, int logicalHeight, ResourceLocation effectsLocation, float ambientLight) {
    public static final float[] MOON_BRIGHTNESS_PER_PHASE = new float[]{1f, 0.75f, 0.5f, 0.25f, 0f, 0.25f, 0.5f, 0.75f};
    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");
    public static final DimensionType DEFAULT_OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0, true, false, -64, 384, 384, OVERWORLD_EFFECTS, 0f);
    public boolean hasFixedTime() { return fixedTime.isPresent(); }
    public float timeOfDay(long dayTime) { double d = ((fixedTime.orElse(dayTime) % 24000L) / 24000.0 - 0.25) % 1.0; if (d < 0) d += 1; return (float) (d * 2.0 + (0.5 - Math.cos(d * Math.PI) / 2.0)) / 3f; }
    public static Path getStorageFolder(ResourceKey<Level> dim, Path root) {
        if (dim == Level.OVERWORLD) return root;
        if (dim == Level.END) return root.resolve("DIM1");
        if (dim == Level.NETHER) return root.resolve("DIM-1");
        return root.resolve("dimensions").resolve(dim.location().getNamespace()).resolve(dim.location().getPath());
    }
}
