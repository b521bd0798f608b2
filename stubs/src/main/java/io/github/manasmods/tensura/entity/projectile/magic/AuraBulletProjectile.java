// Stand-in for Tensura's AuraBulletProjectile: an aura bullet whose colour follows its size.
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AuraBulletProjectile extends TensuraFlyingProjectile {
    public AuraBulletProjectile(EntityType<? extends AuraBulletProjectile> type, Level level) { super(type, level); }

    public AuraBulletProjectile(Level level, Entity owner) {
        this(io.github.manasmods.tensura.registry.entity.MiscEntityTypes.AURA_BULLET.get(), level);
        setOwner(owner);
    }

    /** Blends {@code from} to {@code to} (RGB) as {@code size} goes from {@code min} to {@code max}. */
    public static int getColorBySize(float size, float min, float max, int from, int to) {
        float t = max <= min ? 1 : Math.max(0, Math.min(1, (size - min) / (max - min)));
        int r = (int) (((from >> 16) & 0xFF) + t * (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)));
        int g = (int) (((from >> 8) & 0xFF) + t * (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)));
        int b = (int) ((from & 0xFF) + t * ((to & 0xFF) - (from & 0xFF)));
        return (r << 16) | (g << 8) | b;
    }
}
