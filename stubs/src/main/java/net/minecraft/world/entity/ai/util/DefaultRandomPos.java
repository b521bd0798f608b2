// Stand-in for Minecraft's DefaultRandomPos: random nearby positions for a pathfinder mob to walk to.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int h, int v) { return around(mob, h, v, null); }
    public static Vec3 getPosAway(PathfinderMob mob, int h, int v, Vec3 from) { return around(mob, h, v, mob.position().subtract(from)); }
    private static Vec3 around(PathfinderMob mob, int h, int v, Vec3 dir) {
        RandomSource r = mob.getRandom();
        for (int i = 0; i < 10; i++) {
            double dx = r.nextInt(2 * h + 1) - h, dy = r.nextInt(2 * v + 1) - v, dz = r.nextInt(2 * h + 1) - h;
            if (dir != null && dx * dir.x + dz * dir.z < 0) continue;
            Vec3 p = new Vec3(Math.floor(mob.getX() + dx) + 0.5, Math.floor(mob.getY() + dy), Math.floor(mob.getZ() + dz) + 0.5);
            // Takes the first try inside the restriction; Minecraft also rejects unwalkable spots
            // and keeps its best-valued try.
            if (mob.isWithinRestriction(net.minecraft.core.BlockPos.containing(p.x, p.y, p.z))) return p;
        }
        return null;
    }
}
