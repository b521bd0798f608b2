/*
 * Defines a beam projectile whose hits deal Genesis damage to living targets other than its owner,
 * drawn in three layers from gold to black. dealDamage first requires positive damage, a living
 * owner and a passing GenesisDamageHelper target check. Beams carrying the "tk_ea_beam" persistent
 * flag then strip the target's defenses and the barriers on the way to it, and try a damage source
 * with bypasses raised. If that path is not taken or does not land, the beam falls back to
 * GenesisDamageHelper.hurtWithGenesis.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.gear.genesis.GenesisDamageHelper;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.awt.Color;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Enuma Elish charge shot — golden/black Genesis beam. */
public class EnumaElishBeamProjectile extends BeamProjectile {

    public EnumaElishBeamProjectile(EntityType<? extends EnumaElishBeamProjectile> type, Level level) {
        super(type, level);
        // Each entry maps a layer colour with alpha to a size, so the most opaque colour (alpha
        // 220) gets the smallest size, 0.8, and the faintest (alpha 140) the largest, 2.4.
        this.beamColorAndSize.put(new Color(255, 215, 0, 220), 0.8F);
        this.beamColorAndSize.put(new Color(120, 80, 0, 180), 1.6F);
        this.beamColorAndSize.put(new Color(0, 0, 0, 140), 2.4F);
    }

    /**
     * Spawning constructor that sets the owner, which dealDamage needs as a LivingEntity or the
     * beam hurts nothing.
     */
    public EnumaElishBeamProjectile(Level level, LivingEntity owner) {
        this(NightmareEntityTypes.ENUMA_ELISH_BEAM.get(), level);
        this.setOwner(owner);
    }

    public ResourceKey<DamageType> getDamageType() {
        return NightmareDamageTypes.GENESIS;
    }

    /** Standard beams deal Genesis damage; tagged EA beams break defenses and bypass dodge/resistance/barriers first. */
    @Override
    protected boolean dealDamage(Entity hitEntity) {
        // With zero or negative damage, nothing else runs: no defense breaking and no particles.
        if (this.damage <= 0.0F) {
            return false;
        }
        if (hitEntity instanceof LivingEntity target && hitEntity != this.getOwner()) {
            // A missing or non-living owner ends the hit, because both the target check and
            // hurtWithGenesis take the owner.
            LivingEntity owner = this.getOwner() instanceof LivingEntity l ? l : null;
            if (owner == null) {
                return false;
            }
            if (!GenesisDamageHelper.canAffectEaTarget(owner, target)) {
                return false;
            }
            // An absent key reads as false, so untagged beams go straight to the ordinary Genesis
            // damage below.
            if (this.getPersistentData().getBoolean("tk_ea_beam")) {
                GenesisDamageHelper.breakEaDefenses(target);
                // Barriers are broken along the segment from the beam's current position to the
                // centre of the target's bounding box.
                GenesisDamageHelper.breakBarriersOnPath(this.level(), this.position(), target.getBoundingBox().getCenter());
                DamageSource bypass = this.getDamageSource();
                if (bypass instanceof TensuraDamageSource tSource) {
                    tSource.tensura$setDodgeBypass();
                    // Bypass levels are raised to at least 1.0 but never lowered: an existing 2.5
                    // stays 2.5, while 0.0 becomes 1.0.
                    tSource.tensura$setResistanceBypassLevel(Math.max(tSource.tensura$getResistanceBypassLevel(), 1.0F));
                    tSource.tensura$setBarrierBypassLevel(Math.max(tSource.tensura$getBarrierBypassLevel(), 1.0F));
                }
                // If the source is null or hurt refuses the damage, control falls through to
                // hurtWithGenesis, so a tagged beam gets a second attempt.
                if (bypass != null && target.hurt(bypass, this.damage)) {
                    TensuraParticleHelper.addServerParticlesAroundSelf(hitEntity, (ParticleOptions) TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get());
                    return true;
                }
            }
            if (GenesisDamageHelper.hurtWithGenesis(target, owner, this.damage)) {
                TensuraParticleHelper.addServerParticlesAroundSelf(hitEntity, (ParticleOptions) TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get());
                return true;
            }
        }
        return false;
    }
}
