/*
 * A toggleable ultimate skill that gives buffs while its holder is in water or rain, fires one of
 * four water projectile attacks on key press, and scales damage amounts of certain types while
 * toggled on. Toggling on or off sets the isOceanBoosted flag and plays a sound. Each tick while
 * toggled, the holder gets three effects if rain or water is present. A key press reads the active
 * mode and sends it to one attack method. Each attack checks magicule, swings, adds mastery,
 * spawns projectiles, plays a sound and, once mastered, sets the cooldown.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class OceanSkill extends Skill {

    public OceanSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ocean.png");
    }

    private boolean isOceanBoosted = false;

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Any mastery of zero or more allows toggling, so only a negative mastery value blocks it.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        this.isOceanBoosted = true;
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BAMBOO_FALL, SoundSource.PLAYERS, 1.5f, 0.75f);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Buffs are only applied while the skill is toggled on; a toggled-off instance does
        // nothing per tick.
        if (!instance.isToggled()) return;

        Level level = entity.level();
        BlockPos pos = entity.blockPosition();
        boolean isRaining = level.isRainingAt(pos);
        // Either check is enough: rain at the entity's block, or the entity's own water-or-rain
        // test.
        boolean inWater = entity.isInWaterOrRain();

        if (isRaining || inWater) {
            // 180 ticks at 20 ticks per second gives 9 seconds. The effects are reapplied every
            // tick while the condition holds, so they last about 9 seconds after the entity leaves
            // water or rain.
            int duration = 180; // 9 seconds
            int amplifier = instance.isMastered(entity) ? 1 : 0;

            // The trailing true, false arguments mark the effect as ambient and hide its
            // particles.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, amplifier, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, amplifier, true, false));
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS, duration, amplifier, true, false));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        this.isOceanBoosted = false;
        Level level = entity.level();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    /**
     * Four modes, matching cases 0 to 3 in getModeName and onPressed.
     */
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Cycling wraps at both ends: with 4 modes, reverse from 0 gives 3, and forward from 3
            // gives 0.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        }
        return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.ocean.blade");
            case 1 -> Component.translatable("trnightmare.skill.mode.ocean.dome");
            case 2 -> Component.translatable("trnightmare.skill.mode.ocean.blast");
            case 3 -> Component.translatable("trnightmare.skill.mode.ocean.rain");
            // Any mode outside 0 to 3 gets an empty name instead of an exception.
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        entity.level();
        instance.getOrCreateTag();

        // The attack is chosen from the active mode read through SkillInstanceCompat, not from the
        // mode argument; a value outside 0 to 3 matches no case and fires nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> WaterBladeAttack(instance, entity);
            case 1 -> WaterBladeDomeBurst(instance, entity);
            case 2 -> WaterBallShoot(instance, entity);
            case 3 -> WaterBladeRainBurst(instance, entity);
        }
    }

    public void WaterBladeAttack(ManasSkillInstance instance, LivingEntity entity) {
        // Out of magicule means the method returns before swinging, gaining mastery or spawning
        // anything.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);

        WaterBladeProjectile blade = new WaterBladeProjectile(entity.level(), entity);
        blade.setDamage(750);
        blade.setKnockForce(3);
        // The projectile carries the skill's magicule cost and the skill instance with it.
        blade.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        blade.setSkill(instance);
        blade.setNoGravity(true);
        // setPosAndShoot places the blade at the entity and launches it along the entity's facing.
        blade.setPosAndShoot(entity);

        entity.level().addFreshEntity(blade);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0f, 1.0f);

        // Once mastered, a press during any cooldown clears it to 0. Otherwise the cooldown is set
        // to 2. Before mastery this method sets no cooldown.
        if (instance.isMastered(entity)) {
            if (SkillInstanceCompat.onCooldownAny(instance)) {
                SkillInstanceCompat.setCooldownForInstance(instance, 0);
            } else {
                SkillInstanceCompat.setCooldownForInstance(instance, 2);
            }
        }
    }
    public void WaterBladeDomeBurst(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);

        Level level = entity.level();
        Vec3 center = entity.position().add(0, entity.getEyeHeight() * 0.75, 0);

        int horizontalShots = 16;
        int verticalLayers = 2;

        for (int v = 0; v < verticalLayers; v++) {
            // Layer 0 is raised by pi/6 (30 degrees) and layer 1 by pi/3 (60 degrees), so no blade
            // fires flat or downward.
            double verticalAngle = (Math.PI / 6) * (v + 1);

            for (int h = 0; h < horizontalShots; h++) {
                // 16 shots give steps of 22.5 degrees, so each layer is a full ring. Two layers
                // make 32 blades per press.
                double horizontalAngle = (2 * Math.PI / horizontalShots) * h;

                // These spherical-coordinate parts form a unit vector: for example at h=0, v=0 it
                // is (cos 30°, sin 30°, 0), which is about (0.87, 0.5, 0).
                double xDir = Math.cos(horizontalAngle) * Math.cos(verticalAngle);
                double yDir = Math.sin(verticalAngle);
                double zDir = Math.sin(horizontalAngle) * Math.cos(verticalAngle);
                WaterBladeProjectile blade = new WaterBladeProjectile(level, entity);
                blade.setDamage(750);
                blade.setKnockForce(3);
                blade.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                blade.setSkill(instance);
                blade.setNoGravity(true);
                // Speed 1.0 with inaccuracy 0 keeps the dome an exact pattern with no random
                // spread.
                blade.shoot(xDir, yDir, zDir, 1.0F, 0.0F);

                level.addFreshEntity(blade);
            }
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0f, 1.0f);

        if (instance.isMastered(entity)) {
            SkillInstanceCompat.setCooldownForInstance(instance, 2);
        }
    }
    public void WaterBallShoot(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);

        Level level = entity.level();

        // All three balls are launched through setPosAndShoot from the same entity, so they start
        // from the same place and aim the same way.
        for (int i = 0; i < 3; i++) {
            WaterBallProjectile sickle = new WaterBallProjectile(level, entity);
            sickle.setDamage(650);
            sickle.setKnockForce(2.5f);
            sickle.setNoGravity(true);
            sickle.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
            sickle.setSkill(instance);
            sickle.setPosAndShoot(entity);

            level.addFreshEntity(sickle);
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.DROWNED_HURT_WATER, SoundSource.PLAYERS, 1.0f, 0.85f);

        if (instance.isMastered(entity)) {
            SkillInstanceCompat.setCooldownForInstance(instance, 2);
        }
    }
    public void WaterBladeRainBurst(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);

        Level level = entity.level();
        // Blades spawn 10 blocks above the entity's feet.
        Vec3 center = entity.position().add(0, 10, 0);

        int totalBlades = 24;
        double radius = 6.0; // horizontal radius from player

        for (int i = 0; i < totalBlades; i++) {
            // 24 blades are set 15 degrees apart on a circle of radius 6. Each y is lifted by a
            // random 0 to 2, so the blades start between 10 and 12 blocks up.
            double angle = (2 * Math.PI / totalBlades) * i;
            double x = center.x + radius * Math.cos(angle);
            double z = center.z + radius * Math.sin(angle);
            double y = center.y + level.random.nextDouble() * 2;

            WaterBladeProjectile blade = new WaterBladeProjectile(level, entity);
            blade.setDamage(750);
            blade.setKnockForce(3);
            // Unlike the other modes, these blades are set to size 5 and keep gravity, so they
            // drop from above and pick up speed as they fall.
            blade.setSize(5);
            blade.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
            blade.setSkill(instance);
            blade.setNoGravity(false);

            // position and give downward velocity
            blade.setPos(x, y, z);

            // Give velocity downward with spread
            blade.shoot(0, -1, 0, 1.0F, 0.1F);
            level.addFreshEntity(blade);
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0f, 1.0f);

        if (instance.isMastered(entity)) {
            SkillInstanceCompat.setCooldownForInstance(instance, 2);
        }
    }


    /**
     * The damage amount on the event is only changed while the skill is toggled on.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        if (!instance.isToggled()) return;
        // The checks run in order and the first match wins. A source that is both one of these
        // types and water damage gets ×10, not ×20.
        if (TensuraDamageHelper.isSpatialDamage(e.getSource()) ||
                TensuraDamageHelper.isLightDamage(e.getSource()) ||
                TensuraDamageHelper.isLightningDamage(e.getSource()) ||
                TensuraDamageHelper.isSoundDamage(e.getSource()) ||
                TensuraDamageHelper.isCold(e.getSource()) ||
                TensuraDamageHelper.isHoly(e.getSource())
        ) {
            // For example, 5 damage of one of these types becomes 50.
            e.setAmount(e.getAmount() * 10);
        }
        else if (TensuraDamageHelper.isWaterDamage(e.getSource())) {
            // Water damage is scaled hardest: 5 becomes 100.
            e.setAmount(e.getAmount() * 20);
        }

    }
}
