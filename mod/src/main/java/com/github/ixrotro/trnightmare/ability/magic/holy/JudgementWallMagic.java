/*
 * Holy spell that, on release of a full cast, hurts every living entity inside a box standing a
 * set distance in front of the caster with holy-element damage. onRelease builds that box from the
 * horizontal look, a side axis at right angles to it and the configured range, width and height.
 * On the server it then fills the wall plane with a particle grid and plays a sound, and config is
 * read on each call.
 */
package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareHolyMagicConfig;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Judgement Wall: after a full cast, raises a wall of judgement light in front of the caster (width x height at the configured range) that strikes everything inside it with holy damage.
 */
public class JudgementWallMagic extends HolyMagic {

    private static NightmareHolyMagicConfig.JudgementWall cfg() {
        NightmareHolyMagicConfig root = ConfigRegistry.getConfig(NightmareHolyMagicConfig.class);
        // When the config or its JudgementWall section is missing, a new default section is used,
        // so callers never get null.
        return root != null && root.JudgementWall != null ? root.JudgementWall : new NightmareHolyMagicConfig.JudgementWall();
    }

    /**
     * At 20 ticks a second, a castTime of 3 returns 60 ticks.
     */
    public int getDefaultCastTime() {
        // The config holds seconds.
        return cfg().castTime * 20;
    }

    @Override
    public int getSpiritronCost(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return cfg().spiritronCost;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        super.applyCastingVisual(instance, entity, heldTicks, mode);
        // Drawn after the parent's casting visual, adding a holy circle at scale 0.75 while the
        // cast is held.
        MagicCircle.castMagicCircle(0.75F, 25, MagicCircleVariant.HOLY, entity, instance.getOrCreateTag(),
                0.75F, Vec3.ZERO, instance, mode, Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
    }

    /** Holy-element damage source of this spell. */
    private DamageSource holySource(ManasSkillInstance instance, LivingEntity caster) {
        // A generic magic source whose element is then set to HOLY; a fresh one is built for every
        // hit.
        DamageSource source = createSource(instance, caster, TensuraDamageTypes.MAGIC_GENERIC, 0);
        ((TensuraDamageSource) source).tensura$setElement(Element.HOLY);
        return source;
    }

    /** Cast-time, energy and spiritron checks; true when the spell may fire. */
    private boolean ready(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The cast-time check comes first, so an early release returns before any energy or
        // spiritron check runs.
        if (heldTicks < this.getCastingTime(instance, entity)) return false;
        return !EnergyHelper.isOutOfEnergy(entity, instance, mode) && !SpiritronHelper.isOutOfSpiritrons(entity, instance, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!ready(instance, entity, heldTicks, mode)) return;
        NightmareHolyMagicConfig.JudgementWall c = cfg();
        // Pitch is dropped so the wall always stands upright, placed along the horizontal look.
        Vec3 look = new Vec3(entity.getLookAngle().x, 0, entity.getLookAngle().z);
        // Looking straight up or down leaves almost no horizontal part, so +Z is used to give
        // normalize a nonzero vector.
        if (look.lengthSqr() < 1.0E-4) look = new Vec3(0, 0, 1);
        look = look.normalize();
        // The horizontal look turned a quarter turn about the vertical; for look (0, 0, 1) the
        // side is (-1, 0, 0).
        Vec3 side = new Vec3(-look.z, 0, look.x);
        // Measured from the feet, so the wall's base sits at the caster's foot level.
        Vec3 center = entity.position().add(look.scale(c.range));
        double half = c.width / 2.0;
        Vec3 a = center.add(side.scale(half)).add(look.scale(-0.75));
        // With the caster at the origin looking +Z, range 5, width 6 and height 4: center is (0,
        // 0, 5), a is (-3, 0, 4.25) and b is (3, 4, 5.75), a slab 6 wide, 1.5 deep and 4 tall.
        Vec3 b = center.add(side.scale(-half)).add(look.scale(0.75)).add(0, c.height, 0);
        // AABB takes the per-axis minimum and maximum of a and b, so for a diagonal look the box
        // is the axis-aligned hull of the slab and reaches past the wall's own strip.
        AABB wall = new AABB(a, b);
        for (LivingEntity hit : entity.level().getEntitiesOfClass(LivingEntity.class, wall, e -> e != entity && e.isAlive())) {
            // Clearing the invulnerability ticks lets the hit land even right after other damage.
            hit.invulnerableTime = 0;
            hit.hurt(holySource(instance, entity), c.damage);
        }
        if (entity.level() instanceof ServerLevel level) {
            // Particles go every 0.5 across the width and up the height on the wall's centre
            // plane; width 6 and height 4 give 13 × 9 = 117 points.
            for (double s = -half; s <= half; s += 0.5) {
                for (double y = 0; y <= c.height; y += 0.5) {
                    Vec3 p = center.add(side.scale(s)).add(0, y, 0);
                    level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
                }
            }
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // Mastery is added on every release that passed ready, whether or not anything was inside
        // the wall.
        this.addMasteryPoint(instance, entity);
    }
}
