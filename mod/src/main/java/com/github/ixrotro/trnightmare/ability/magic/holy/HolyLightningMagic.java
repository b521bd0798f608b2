/*
 * Holy spell that strikes the living entity the caster is targeting when a full cast is released:
 * the target takes holy-element damage once, then on the server a visual-only lightning bolt and a
 * column of particles appear on it. Tuning comes from the HolyLightning config section on each
 * call, and the target lookup runs before the readiness checks.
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
 * Holy Lightning: after a full cast, calls a bolt of holy lightning down on the targeted entity.
 */
public class HolyLightningMagic extends HolyMagic {

    private static NightmareHolyMagicConfig.HolyLightning cfg() {
        NightmareHolyMagicConfig root = ConfigRegistry.getConfig(NightmareHolyMagicConfig.class);
        // When the config or its HolyLightning section is missing, a new default section is used,
        // so callers never get null.
        return root != null && root.HolyLightning != null ? root.HolyLightning : new NightmareHolyMagicConfig.HolyLightning();
    }

    /**
     * At 20 ticks a second, a castTime of 2 returns 40 ticks.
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
        // A generic magic source whose element is then set to HOLY.
        DamageSource source = createSource(instance, caster, TensuraDamageTypes.MAGIC_GENERIC, 0);
        ((TensuraDamageSource) source).tensura$setElement(Element.HOLY);
        return source;
    }

    /** Cast-time, energy and spiritron checks; true when the spell may fire. */
    private boolean ready(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Energy is checked before spiritrons; with && the spiritron check is skipped once the
        // energy check reports the caster out of energy.
        if (heldTicks < this.getCastingTime(instance, entity)) return false;
        return !EnergyHelper.isOutOfEnergy(entity, instance, mode) && !SpiritronHelper.isOutOfSpiritrons(entity, instance, mode);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // The target is looked up first, with a range argument of 30.0; when none is found the
        // method returns before ready, so no cast-time, energy or spiritron check runs.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 30.0, 1.5, true);
        if (target == null || !ready(instance, entity, heldTicks, mode)) return;
        // Clearing the invulnerability ticks lets the strike land even right after other damage.
        target.invulnerableTime = 0;
        target.hurt(holySource(instance, entity), cfg().damage);
        if (entity.level() instanceof ServerLevel level) {
            // create may return null, which the check below handles by skipping the bolt.
            net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                // Visual only: the damage above is the spell's.
                bolt.moveTo(target.getX(), target.getY(), target.getZ());
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            // Thirty end rod particles spread around the target, centred one block above its feet.
            level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 1, target.getZ(), 30, 0.4, 1.0, 0.4, 0.05);
        }
        // Mastery is added once per strike that passed both the target lookup and ready.
        this.addMasteryPoint(instance, entity);
    }
}
