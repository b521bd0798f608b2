// Stand-in for Minecraft's SpikeFeature: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.feature;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.WorldGenLevel;

public class SpikeFeature {
    public static List<EndSpike> getSpikesForLevel(WorldGenLevel level) {
        List<EndSpike> l = new ArrayList<>();
        // The level is ignored and sizes follow index order, where Minecraft shuffles them by
        // world seed and floors rather than rounds the coordinates.
        for (int i = 0; i < 10; i++) { int x = (int) Math.round(42 * Math.cos(2 * (-Math.PI + Math.PI / 10 * i))), z = (int) Math.round(42 * Math.sin(2 * (-Math.PI + Math.PI / 10 * i))); l.add(new EndSpike(x, z, 2 + i / 3, 76 + i * 3, i == 1 || i == 2)); }
        return l;
    }
    public static class EndSpike {
        private final int centerX, centerZ, radius, height; private final boolean guarded;
        public EndSpike(int x, int z, int radius, int height, boolean guarded) { centerX = x; centerZ = z; this.radius = radius; this.height = height; this.guarded = guarded; }
        public int getCenterX() { return centerX; }
        public int getCenterZ() { return centerZ; }
        public int getRadius() { return radius; }
        public int getHeight() { return height; }
        public boolean isGuarded() { return guarded; }
    }
}
