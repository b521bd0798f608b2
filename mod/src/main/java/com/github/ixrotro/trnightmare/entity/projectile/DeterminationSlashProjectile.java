/*
 * Defines a flame-element slash projectile on the water blade base, overriding its damage type,
 * texture, hit sound and particles. The element is set in the type constructor, which the shooter
 * constructor also calls first, so both ways of creating one start as flame. Impact bursts go
 * through the server particle helper, while the trail calls the level's addParticle directly at
 * the projectile's position.
 */
package com.github.ixrotro.trnightmare.entity.projectile;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;

import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public class DeterminationSlashProjectile extends WaterBladeProjectile {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/projectiles/determination_slash.png"
    );

    /**
     * This dust option is shared by the impact burst and the trail; its scale is 1.4.
     */
    private static final DustParticleOptions RED_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.05F, 0.10F), 1.4F);

    public DeterminationSlashProjectile(EntityType<? extends DeterminationSlashProjectile> type, Level level) {
        super(type, level);
        // The element is set here rather than in the shooter constructor, so instances built from
        // the entity type alone also get it.
        this.setElement(Element.FLAME);
    }

    public DeterminationSlashProjectile(Level level, LivingEntity shooter) {
        this(NightmareEntityTypes.DETERMINATION_SLASH.get(), level);
        this.setOwner(shooter);
    }

    @Override
    public ResourceKey<DamageType> getDamageType() {
        // Fire elemental damage matches the flame element set in the constructor.
        return TensuraDamageTypes.FIRE_ELEMENTAL;
    }

    public ResourceLocation getTexture() {
        return TEXTURE;
    }

    public Optional<SoundEvent> hitSound() {
        return Optional.of(SoundEvents.FIRECHARGE_USE);
    }

    public void hitParticles(double x, double y, double z) {
        // Two bursts are spawned at the impact point: the dust one uses the larger numbers (40,
        // spreads of 0.3), and the flame one the smaller ones (20, spreads of 0.2).
        TensuraParticleHelper.spawnServerParticles(this.level(), RED_DUST, x, y, z, 40, 0.3D, 0.3D, 0.3D, 0.1D, true);
        TensuraParticleHelper.spawnServerParticles(this.level(), ParticleTypes.FLAME, x, y, z, 20, 0.2D, 0.2D, 0.2D, 0.08D, false);
    }

    public void flyingParticles() {
        for (int i = 0; i < 2; i++) {
            // Each call adds two dust motes with no velocity, offset up to ±0.1 in x and z, and
            // anywhere from the feet to the top of the bounding box in y.
            this.level().addParticle(RED_DUST, this.getX() + (this.random.nextDouble() - 0.5D) * 0.2D, this.getY() + this.random.nextDouble() * this.getBbHeight(), this.getZ() + (this.random.nextDouble() - 0.5D) * 0.2D, 0.0D, 0.0D, 0.0D);
        }
    }
}
