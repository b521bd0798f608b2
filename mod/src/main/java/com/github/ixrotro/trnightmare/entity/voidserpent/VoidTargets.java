package com.github.ixrotro.trnightmare.entity.voidserpent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/** Shared hostility rules for void serpent attacks. */
public final class VoidTargets {
    private VoidTargets() {
    }

    /** True for anything the owner's attacks should hit. */
    public static boolean hostile(@Nullable LivingEntity owner, Entity other) {
        // Parts are excluded so a multi-part body counts only through its parent entity.
        if (!(other instanceof LivingEntity living) || !living.isAlive() || living.isSpectator()
                || other instanceof PartEntity<?>) {
            return false;
        }
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (owner == null) {
            // No owner: everything but a void serpent is fair game.
            return !(other instanceof VoidSerpentEntity);
        }
        // Serpent owners skip the ally and tamed-entity checks below; their rules come entirely
        // from hostileTo.
        if (owner instanceof VoidSerpentEntity serpent) {
            // Defer to the serpent's own hostility rules.
            return serpent.hostileTo(other);
        }
        // Other owners: never the owner itself, its allies or its owned entities.
        if (living == owner || owner.isAlliedTo(living) || living.isAlliedTo(owner)) {
            return false;
        }
        return !(living instanceof OwnableEntity ownable) || !owner.getUUID().equals(ownable.getOwnerUUID());
    }

    /** Live hostiles inside a sphere around {@code center}. */
    public static List<LivingEntity> around(ServerLevel level, @Nullable LivingEntity owner,
            @Nullable Entity except, Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : level.getEntities(except, new AABB(center, center).inflate(radius), other -> hostile(owner, other))) {
            // The search box is a cube, so this keeps entities whose center lies within radius
            // plus half their width. Radius 4 and width 2 accept centers up to 5 away.
            if (e.getBoundingBox().getCenter().distanceTo(center) <= radius + e.getBbWidth() * 0.5) {
                // hostile passes only LivingEntity instances, so this cast holds.
                out.add((LivingEntity) e);
            }
        }
        return out;
    }
}
