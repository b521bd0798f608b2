/*
 * An ultimate water skill that, while toggled, keeps buffs on its user whenever they are wet and
 * multiplies their matching outgoing damage. When pressed, it fires one of four water-projectile
 * attacks. The mode index runs from 0 to 3 and wraps in nextMode, and onPressed reads the active
 * mode through SkillInstanceCompat and dispatches to an attack method. Each attack follows the
 * same order: stop if LegacySkillHelper reports too little magicule, swing the main hand, add a
 * mastery point, spawn projectiles that carry the skill instance and a magicule cost, play a
 * sound, and adjust the cooldown only once mastered.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class OceanSkill extends Skill {
    public OceanSkill() { super(SkillType.ULTIMATE); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/ultimate/ocean.png");
    }
    private boolean isOceanBoosted = false;
    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) { return skill.getMastery() >= 0; }

    @Override
    public void onToggleOn(ManasSkillInstance skill, LivingEntity livingEntity){
        Level world=livingEntity.level();
        this.isOceanBoosted = true;
        world.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.BAMBOO_FALL, SoundSource.PLAYERS, 1.5f, 0.75f);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle is checked again here, even though canTick already requires it.
        if (!instance.isToggled()) return;

        Level level = entity.level();
        BlockPos pos = entity.blockPosition();
        // Check if it's raining
        boolean isRaining = level.isRainingAt(pos);
        // Check if the entity is in water
        boolean inWater = entity.isInWaterOrRain();

        // isInWaterOrRain already counts rain at the entity, so isRainingAt only adds a second
        // check at its block position.
        if (isRaining || inWater) {
            // Passive boost while wet
            int t = 180;
            int amp = instance.isMastered(entity) ? 1 : 0;
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, t, amp, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, t, amp, true, false));
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS,t,amp,true,false));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance skill, LivingEntity livingEntity){
        this.isOceanBoosted = false;
        Level world=livingEntity.level();
        world.playSound(null, livingEntity.getX(), livingEntity.getY(), livingEntity.getZ(), SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, SoundSource.PLAYERS, 1.0f, 1.2f);
    }
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        if (reverse) {
            return (currentMode == 0) ? instance.getModes() - 1 : currentMode - 1;
        } else {
            return (currentMode == instance.getModes() - 1) ? 0 : currentMode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int modeNumber) {
        return switch (modeNumber) {
            case 0 -> Component.translatable("trnightmare.skill.mode.ocean.blade");
            case 1 -> Component.translatable("trnightmare.skill.mode.ocean.dome");
            case 2 -> Component.translatable("trnightmare.skill.mode.ocean.blast");
            case 3 -> Component.translatable("trnightmare.skill.mode.ocean.rain");
            // Any mode outside 0 to 3 gets an empty name.
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) {
        Level level = livingEntity.level();
        instance.getOrCreateTag();
        // The mode is read from the instance through SkillInstanceCompat rather than from the mode
        // or keyNumber parameters, and a value outside 0 to 3 does nothing.
        switch (com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> WaterBladeAttack(instance,livingEntity);
            case 1 -> WaterBladeDomeBurst(instance,livingEntity);
            case 2 -> WaterBallShoot(instance,livingEntity);
            case 3 -> WaterBladeRainBurst(instance,livingEntity);
            default -> {
            }
        }
    }
    public void WaterBladeAttack(ManasSkillInstance skill,LivingEntity entity) {
        if (com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, skill)) return;
        entity.swing(InteractionHand.MAIN_HAND, true);
        this.addMasteryPoint(skill,entity);
        // A single blade with 750 damage and knock force 3, placed and aimed by setPosAndShoot
        // from the entity. Gravity is off, so it flies straight.
        WaterBladeProjectile sickle = new WaterBladeProjectile(entity.level(), entity);
        sickle.setDamage(750f);
        sickle.setKnockForce(3f);
        sickle.setMpCost(com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.magiculeCost(this,entity,skill));
        sickle.setSkill(skill);
        sickle.setNoGravity(true);
        sickle.setPosAndShoot(entity);
        entity.level().addFreshEntity(sickle);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        // Only a mastered skill touches the cooldown here. If SkillInstanceCompat reports a
        // cooldown, it is set to 0, and otherwise it is set to 2.
        if(skill.isMastered(entity)) {
            if (com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat.onCooldownAny(skill)) com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat.setCooldownForInstance(skill, 0);
            else com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat.setCooldownForInstance(skill, 2);
        }
    }
    public void WaterBladeDomeBurst(ManasSkillInstance skill,LivingEntity entity) {
        if (com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, skill)) return;
        entity.swing(InteractionHand.MAIN_HAND, true);
        this.addMasteryPoint(skill,entity);
        Level world = entity.level();
        Vec3 center = entity.position().add(0,entity.getEyeHeight()*0.75,0);
        int horizontalShots = 16; // Number of shots for the horizontal circle
        int verticalLayers = 2; // Number of vertical layers above the player
        // Two rings of 16 blades make 32 in all, each with the same damage, knock force and
        // per-blade cost as the single blade. Layer v aims at an elevation of 30 degrees times (v
        // + 1), so 30 and then 60 degrees, and the blades sit 22.5 degrees apart around the ring.
        // For v = 0 and h = 0 the direction is (cos 30°, sin 30°, 0), about (0.866, 0.5, 0), a
        // unit vector.
        for (int v = 0; v < verticalLayers; v++) {
            double verticalAngle = Math.PI / 6 * (v + 1); // Spread vertically
            for (int h = 0; h < horizontalShots; h++) {
                double horizontalAngle = (2 * Math.PI / horizontalShots) * h;

                double xDir = Math.cos(horizontalAngle) * Math.cos(verticalAngle);
                double yDir = Math.sin(verticalAngle);
                double zDir = Math.sin(horizontalAngle) * Math.cos(verticalAngle);

                WaterBladeProjectile blade = new WaterBladeProjectile(world, entity);
                blade.setDamage(750f);
                blade.setKnockForce(3f);
                blade.setMpCost(com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.magiculeCost(this, entity, skill));
                blade.setSkill(skill);
                blade.setNoGravity(true);
                // No position is set here, so the blade starts wherever its constructor places it.
                // Speed 1.0 and inaccuracy 0 send it exactly along its spoke.
                blade.shoot(xDir, yDir, zDir, 1.0F, 0.0F); // Custom shooting direction

                world.addFreshEntity(blade);
            }
        }

        world.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (skill.isMastered(entity)) {
            com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat.setCooldownForInstance(skill, 2);
        }
    }
    public void WaterBallShoot(ManasSkillInstance skill,LivingEntity entity){
        if (com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, skill)) return;
        entity.swing(InteractionHand.MAIN_HAND, true);
        this.addMasteryPoint(skill,entity);
        Level world = entity.level();
        // Three balls, each with 650 damage, knock force 2.5 and its own magicule cost, and each
        // placed and aimed by the same setPosAndShoot call on the entity.
        for(int i = 0; i < 3; i++){
            WaterBallProjectile sickle = new WaterBallProjectile(world, entity);
            sickle.setDamage(650f);
            sickle.setKnockForce(2.5f);
            sickle.setNoGravity(true);
            sickle.setMpCost(com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.magiculeCost(this,entity,skill));
            sickle.setSkill(skill);
            sickle.setPosAndShoot(entity);
            world.addFreshEntity(sickle);
        }
        world.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.DROWNED_HURT_WATER, SoundSource.PLAYERS, 1.0F, 0.85F);
        if(skill.isMastered(entity))
            com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat.setCooldownForInstance(skill,2);
    }
    public void WaterBladeRainBurst(ManasSkillInstance skill, LivingEntity entity) {
        if (com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, skill)) return;
        entity.swing(InteractionHand.MAIN_HAND, true);
        this.addMasteryPoint(skill, entity);
        Level world = entity.level();
        Vec3 center = entity.position().add(0,10,0);
        int totalBlades = 24; // Amount of blades raining down
        double radius = 6.0; // Radius around player for rain

        for (int i = 0; i < totalBlades; i++) {
            // The 24 blades sit evenly on a 6-block circle 10 blocks above the entity's feet, 15
            // degrees apart, and each is lifted by a random 0 to 2 blocks. For i = 6 the angle is
            // π/2, which gives x = center.x and z = center.z + 6.
            double angle = (2 * Math.PI / totalBlades) * i;
            double x = center.x + radius * Math.cos(angle);
            double z = center.z + radius * Math.sin(angle);
            double y = center.y + world.random.nextDouble() * 2.0;

            WaterBladeProjectile blade = new WaterBladeProjectile(world, entity);
            blade.setDamage(750.0f);
            blade.setKnockForce(3f);
            blade.setSize(5);
            blade.setMpCost(com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.magiculeCost(this, entity, skill));
            blade.setSkill(skill);
            // Unlike the other attacks, gravity stays on. Each blade is enlarged to size 5 and
            // then shot straight down at speed 1 with 0.1 inaccuracy.
            blade.setNoGravity(false);
            blade.setPos(x, y, z);
            blade.shoot(0, -1, 0, 1F, 0.1f); // Shoot straight down

            world.addFreshEntity(blade);
        }

        world.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (skill.isMastered(entity))
            com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat.setCooldownForInstance(skill, 2);
    }
    /**
     * Always returns true, whether or not the skill is toggled and whether or not the amount was
     * changed.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance skill, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // While toggled, the amount is multiplied by 10 for spatial, light, lightning,
        // sound, cold or holy damage, and by 20 for water. A source in both groups gets ×10 only,
        // because the first branch wins.
        if (skill.isToggled()) {
            if (    TensuraDamageHelper.isSpatialDamage(source) ||
                    TensuraDamageHelper.isLightDamage(source) ||
                    TensuraDamageHelper.isLightningDamage(source) ||
                    TensuraDamageHelper.isSoundDamage(source) ||
                    TensuraDamageHelper.isCold(source) ||
                    TensuraDamageHelper.isHoly(source)) {
                // For example, a 30-point cold hit becomes 300, and a 30-point water hit becomes
                // 600 in the branch below. The source is not checked against this skill's own
                // projectiles, so any matching hit that reaches this hook is multiplied.
                amount.set(amount.get() * 10.0F);
            }else if(TensuraDamageHelper.isWaterDamage(source)) {
                amount.set(amount.get() * 20.0F);
            }
        }
        return true;
    }
}
