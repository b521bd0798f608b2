/*
 * Holy spell that, on release of a full cast, sends a straight beam along the caster's look for
 * the configured range and hurts each living entity the beam line crosses with holy-element
 * damage. Settings are read from the config on each call, and the private ready check gates the
 * release. The server side then draws the beam as a line of particles and plays a sound, and
 * mastery is added last.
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
 * Holy Cannon: after a full cast, fires a beam of holy light at the entity the caster looks at (within range), dealing holy damage along the way.
 */
public class HolyCannonMagic extends HolyMagic {

    private static NightmareHolyMagicConfig.HolyCannon cfg() {
        NightmareHolyMagicConfig root = ConfigRegistry.getConfig(NightmareHolyMagicConfig.class);
        // When the config or its HolyCannon section is missing, a new default section is used, so
        // callers never get null.
        return root != null && root.HolyCannon != null ? root.HolyCannon : new NightmareHolyMagicConfig.HolyCannon();
    }

    /**
     * Minecraft runs 20 ticks a second, so a castTime of 3 returns 60 ticks.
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

    /** Cast-time, spiritron and energy checks; true when the spell may fire. The MP is spent only once the spiritrons are. */
    private boolean ready(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The cast-time check comes first, so an early release returns before any spiritron or
        // energy check runs.
        if (heldTicks < this.getCastingTime(instance, entity)) return false;
        return !SpiritronHelper.isOutOfSpiritrons(entity, instance, mode) && !EnergyHelper.isOutOfEnergy(entity, instance, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!ready(instance, entity, heldTicks, mode)) return;
        NightmareHolyMagicConfig.HolyCannon c = cfg();
        Vec3 start = entity.getEyePosition();
        Vec3 end = start.add(entity.getLookAngle().scale(c.range));
        // Everything the beam passes through is hit once.
        AABB box = new AABB(start, end).inflate(1.0);
        // The start-to-end box widened by 1 only gathers candidates; the clip test below decides
        // the real hits.
        for (LivingEntity hit : entity.level().getEntitiesOfClass(LivingEntity.class, box, e -> e != entity && e.isAlive())) {
            // Each candidate's box, grown by 0.5, must intersect the segment from start to end; an
            // empty clip result means the line misses it, which drops entities in the corners of
            // the wide search box.
            if (hit.getBoundingBox().inflate(0.5).clip(start, end).isEmpty()) continue;
            // Clearing the invulnerability ticks lets the hit land even right after other damage.
            hit.invulnerableTime = 0;
            hit.hurt(holySource(instance, entity), c.holyDamage);
        }
        if (entity.level() instanceof ServerLevel level) {
            // The beam is split into range × 3 steps, three per block; range 30 gives 90 steps and
            // 91 particle points, and max(1, ...) keeps the divisor nonzero when range × 3 is
            // below 1.
            Vec3 step = end.subtract(start).scale(1.0 / Math.max(1, (int) (c.range * 3)));
            Vec3 p = start;
            for (int i = 0; i <= c.range * 3; i++, p = p.add(step)) {
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.01);
            }
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.4F);
        }
        // Mastery is added on every release that passed ready, whether or not anything was hit.
        this.addMasteryPoint(instance, entity);
    }
}
