/*
 * Void Rift: grounds the aim point and opens one VoidRiftEntity there. When mastered it opens
 * riftsMastered in total, the extras set on a grounded ring of radius 3 around the centre and
 * turned by the caster's yaw. All rifts share the same damage, duration and scatter. The last
 * argument is larger when mastered.
 */
package com.github.ixrotro.trnightmare.ability.magic.voidmagic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareVoidMagicConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidRiftEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Anchors vacuum rifts at an aimed point; the mastered form adds a ring
 *  of further rifts around it. */
public class VoidRiftMagic extends VoidMagic {

    public VoidRiftMagic() {
        super(AspectualMagic.AspectualType.SPACE);
    }

    private static NightmareVoidMagicConfig.VoidRift c() {
        return cfg().VoidRift;
    }

    @Override protected int castSeconds() { return c().castTime; }
    @Override protected int cooldownSeconds() { return c().cooldown; }
    @Override protected double cost() { return c().magiculeCost; }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                           int mode, boolean mastered) {
        var cfg = c();
        Vec3 center = ground(level, aimPoint(caster, clampRange(cfg.range)));
        // A mastered count below 1 in config still yields one rift.
        int rifts = mastered ? Math.max(1, cfg.riftsMastered) : 1;
        float damage = scaled(cfg.damage, cfg.damageMastered, mastered);
        for (int i = 0; i < rifts; i++) {
            // Rift 0 always sits on the grounded aim point.
            Vec3 at = center;
            if (i > 0) { // ring pattern around the aim point
                // Ring slots are spaced 2π / (rifts − 1) from the caster's yaw. With 5 rifts, the
                // four ring rifts sit 90° apart, and the last one lands directly ahead. With 2
                // rifts the single extra rift lands ahead.
                double angle = (Mth.TWO_PI * i / Math.max(1, rifts - 1)) + caster.getYRot() * Mth.DEG_TO_RAD;
                Vec3 offset = center.add(-Math.sin(angle) * 3.0, 1.0, Math.cos(angle) * 3.0);
                // Each ring point is raised by 1 and grounded on its own, so rifts follow uneven
                // floor.
                at = ground(level, offset);
            }
            // Duration in seconds becomes ticks × 20; rifts sit 0.05 above the floor.
            VoidRiftEntity.open(level, at.add(0, 0.05, 0), caster, damage,
                    cfg.duration * 20, cfg.scatter, mastered ? 1.10f : 0.9f);
        }
        return true;
    }
}
