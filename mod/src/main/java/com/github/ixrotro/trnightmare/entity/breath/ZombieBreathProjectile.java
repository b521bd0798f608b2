/*
 * A flying projectile that deals corrosion damage, plus spiritual damage when its secondary damage
 * is positive. When a living target dies from the hit, it raises a zombie or a skeleton where the
 * target stood, bound to the projectile's owner. Whether the owner has mastered the projectile's
 * skill decides if the greater or the lesser undead-creation magic prepares the summon. Each tick
 * adds smoke, soul-fire and soul particles around the projectile after the base tick.
 */
package com.github.ixrotro.trnightmare.entity.breath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.spiritual.necromancy.CreateGreaterUndeadMagic;
import io.github.manasmods.tensura.ability.magic.spiritual.necromancy.CreateLesserUndeadMagic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.undead.UndeadHumanoidEntity;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;

public class ZombieBreathProjectile extends TensuraFlyingProjectile {
    public ZombieBreathProjectile(EntityType<? extends ZombieBreathProjectile> type, Level world) {
        super(type, world);
    }

    public ResourceKey<DamageType> getDamageType() {
        return TensuraDamageTypes.CORROSION;
    }

    /**
     * Base damage lands first, then the spiritual hit; the two results are OR-ed, so the hit
     * counts if either landed. Death is checked only after both, so a kill by either one raises
     * undead. Non-living or already-dead targets go straight to base damage.
     */
    protected boolean dealDamage(Entity target) {
        if (target instanceof LivingEntity living && living.isAlive()) {
            boolean hit = super.dealDamage(target);
            if (this.getSecondaryDamage() > 0.0F) {
                hit |= TensuraDamageHelper.directSpiritualHurt(living, this.getOwner(), this.getSecondaryDamage());
            }

            if (!living.isAlive()) {
                this.spawnUndead(living);
            }

            return hit;
        } else {
            return super.dealDamage(target);
        }
    }

    public DamageSource getDamageSource() {
        return TensuraDamageTypes.getEntityDamageSource(this.level(), TensuraDamageTypes.CORROSION, this);
    }

    public void tick() {
        super.tick();
        TensuraParticleHelper.addServerParticlesAroundSelf(this, ParticleTypes.SMOKE);
        TensuraParticleHelper.addServerParticlesAroundSelf(this, ParticleTypes.SOUL_FIRE_FLAME);
        TensuraParticleHelper.addServerParticlesAroundSelf(this, (ParticleOptions) TensuraParticleTypes.SOUL.get());
    }

    private void spawnUndead(LivingEntity killed) {
        // Raising undead needs a server level and a living owner; otherwise the kill spawns
        // nothing.
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (!(this.getOwner() instanceof LivingEntity owner)) return;

        ManasSkillInstance skill = this.getSkill();
        // A null skill counts as not mastered, so the lesser-magic branch is taken.
        boolean mastered = skill != null && skill.isMastered(owner);
        boolean zombie = owner.getRandom().nextBoolean();
        EntityType<? extends UndeadHumanoidEntity> type = zombie ? HumanEntityTypes.ZOMBIE.get() : HumanEntityTypes.SKELETON.get();
        UndeadHumanoidEntity undead = type.create(serverLevel);
        if (undead == null) return;

        // The coin flip sets both the entity type and the mode passed to the magic: 0 for a
        // zombie, 1 for a skeleton.
        int mode = zombie ? 0 : 1;
        // The undead is placed on the corpse before finalizeSpawn, so difficulty is sampled at
        // that block; yaw is random in 0 to 360 and pitch is 0.
        undead.moveTo(killed.getX(), killed.getY(), killed.getZ(), owner.getRandom().nextFloat() * 360.0F, 0.0F);
        undead.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(undead.blockPosition()), MobSpawnType.MOB_SUMMONED, null);

        if (mastered) {
            CreateGreaterUndeadMagic greaterUndead = SpiritualMagics.CREATE_GREATER_UNDEAD.get();
            // Summon data is applied before the entity joins the world, and onPostSummon runs only
            // after addFreshEntity. The lesser path has no post-summon step.
            greaterUndead.addAdditionalSummonData(skill, owner, undead, mode);
            serverLevel.addFreshEntity(undead);
            greaterUndead.onPostSummon(skill, owner, undead, mode);
        } else {
            CreateLesserUndeadMagic lesserUndead = SpiritualMagics.CREATE_LESSER_UNDEAD.get();
            lesserUndead.addAdditionalSummonData(skill, owner, undead, mode);
            serverLevel.addFreshEntity(undead);
        }
    }
}
