// Stand-in for Minecraft's Biome: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.BlockPos;

public class Biome {
    // Biome lists name registry entries this host does not load: they decode to an empty set.
    public static final Codec<HolderSet<Biome>> LIST_CODEC = Codec.STRING.listOf().xmap(l -> HolderSet.<Biome>direct(), h -> java.util.List.of());
    private final float temperature, downfall; private final boolean hasPrecipitation; private final MobSpawnSettings mobSettings;
    public Biome() { this(0.8f, 0.4f, true, new MobSpawnSettings()); }
    public Biome(float temperature, float downfall, boolean hasPrecipitation, MobSpawnSettings mobSettings) { this.temperature = temperature; this.downfall = downfall; this.hasPrecipitation = hasPrecipitation; this.mobSettings = mobSettings; }
    public float getBaseTemperature() { return temperature; }
    public boolean hasPrecipitation() { return hasPrecipitation; }
    public boolean coldEnoughToSnow(BlockPos pos) { return temperature < 0.15f; }
    public enum Precipitation { NONE, RAIN, SNOW }
}
