/*
 * An ultimate skill that, while toggled on, keeps three effects on its holder whenever the holder
 * stands in rain or water, and scales up some damage types. When pressed, it fires one of four
 * water projectile attacks chosen by the current mode. Toggling on and off only flips the
 * isOceanBoosted flag and plays a sound. The per-tick buff and the damage scaling each check
 * isToggled themselves. nextMode cycles the mode through 1 to 4, getModeName labels it, and
 * onPressed dispatches to the matching attack method, which spends magicule, grants mastery,
 * spawns projectiles and adjusts the cooldown once mastered.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.entity.magic.skill.WaterBladeProjectile;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class OceanSkill extends Skill {
    public OceanSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/ocean.png");
    }

    private boolean isOceanBoosted = false;

    /**
     * Toggling is allowed whenever the instance's mastery is zero or higher; only a negative
     * mastery value blocks it.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();

        isOceanBoosted = true;

        level.m_6263_(
                null,
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                SoundEvents.f_11717_,
                SoundSource.PLAYERS,
                1.5F,
                0.75F
        );
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The tick runs whether or not the skill is on, so this guard keeps the water buffs
        // limited to the toggled state.
        if (!instance.isToggled()) return;

        Level level = entity.m_9236_();
        BlockPos pos = entity.m_20183_();

        boolean isRaining = level.m_46758_(pos);
        boolean inWater = entity.m_20070_();

        // Rain at the holder's block position or being in water is enough; either condition alone
        // triggers the buffs.
        if (isRaining || inWater) {
            // Each tick while the condition holds, the 180-tick effects are reapplied, so they
            // stay topped up and run out up to 180 ticks after the holder leaves rain or water.
            int duration = 180;
            // Amplifier 0 is the base effect level; a mastered skill passes 1, one level higher.
            int amplifier = instance.isMastered(entity) ? 1 : 0;

            // In the MobEffectInstance constructor the trailing true and false mark the effect as
            // ambient and hide its particles.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, amplifier, true, false));
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, amplifier, true, false));
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.COSTLESS.get(), duration, amplifier, true, false));
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isOceanBoosted = false;

        Level level = entity.m_9236_();

        level.m_6263_(
                null,
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                SoundEvents.f_11935_,
                SoundSource.PLAYERS,
                1.0F,
                1.2F
        );
    }

    public int modes() {
        return 4;
    }

    /**
     * Modes wrap around the range 1 to 4: reverse from 1 gives 4, forward from 4 gives 1, and
     * forward from 2 gives 3.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 4 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 4 ? 1 : instance.getMode() + 1;
        }
    }

    public Component getModeName(int mode) {
        MutableComponent modesName;
        switch(mode) {
            case 1 -> modesName = Component.m_237115_("trnightmare.skill.mode.ocean.blade");
            case 2 -> modesName = Component.m_237115_("trnightmare.skill.mode.ocean.dome");
            case 3 -> modesName = Component.m_237115_("trnightmare.skill.mode.ocean.blast");
            case 4 -> modesName = Component.m_237115_("trnightmare.skill.mode.ocean.rain");
            // Any mode number outside 1 to 4 gets an empty component rather than a translation
            // key.
            default -> modesName = Component.m_237119_();
        }
        return modesName;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        instance.getOrCreateTag();

        // A mode outside 1 to 4 matches no case, so pressing then does nothing.
        switch (instance.getMode()) {
            case 1 -> WaterBladeAttack(instance, entity);
            case 2 -> WaterBladeDomeBurst(instance, entity);
            case 3 -> WaterBallShoot(instance, entity);
            case 4 -> WaterBladeRainBurst(instance, entity);
        }
    }

    public void WaterBladeAttack(ManasSkillInstance instance, LivingEntity entity) {
        // All four attacks start with this magicule check; when the holder lacks magicule, nothing
        // is swung, spawned or mastered.
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, entity);

            WaterBladeProjectile blade = new WaterBladeProjectile(entity.m_9236_(), entity);
            blade.setSpeed(6.5F);
            blade.setDamage(750.0F);
            blade.setKnockForce(3F);
            // The projectile is given the skill's magicule cost and the instance, so the cost and
            // the skill stay attached to the fired blade.
            blade.setMpCost(magiculeCost(entity, instance));
            blade.setSkill(instance);
            blade.m_20242_(true);
            blade.setPosAndShoot(entity);
            entity.m_9236_().m_7967_(blade);

            entity.m_9236_().m_6263_(
                    null,
                    entity.m_20185_(),
                    entity.m_20186_(),
                    entity.m_20189_(),
                    SoundEvents.f_11687_,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );

            // Once mastered, the cooldown alternates between 2 and 0 on each use
            if (instance.isMastered(entity)) {
                if (!instance.onCoolDown()) {
                    instance.setCoolDown(2);
                } else {
                    instance.setCoolDown(0);
                }
            }
        }
    }

    public void WaterBladeDomeBurst(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, entity);

            Level level = entity.m_9236_();
            Vec3 center = entity.m_20182_().m_82520_(0, entity.m_20192_() * 0.75, 0);
            // Two layers of 16 blades give 32 blades per press, each set up with the same cost and
            // skill instance.
            int horizontalShots = 16;
            int verticalLayers = 2;

            for (int v = 0; v < verticalLayers; v++) {
                // Layer 0 aims at π/6, which is 30 degrees above horizontal, and layer 1 aims at
                // π/3, which is 60 degrees.
                double verticalAngle = Math.PI / 6 * (v + 1);

                for (int h = 0; h < horizontalShots; h++) {
                    // Each step around the ring is 2π/16, which is 22.5 degrees, so h = 4 points
                    // at π/2.
                    double horizontalAngle = 2 * Math.PI / horizontalShots * h;

                    // These three parts form a unit direction; for h = 0 and 30 degrees it is
                    // about (0.866, 0.5, 0).
                    double xDir = Math.cos(horizontalAngle) * Math.cos(verticalAngle);
                    double yDir = Math.sin(verticalAngle);
                    double zDir = Math.sin(horizontalAngle) * Math.cos(verticalAngle);

                    WaterBladeProjectile blade = new WaterBladeProjectile(level, entity);
                    blade.setSpeed(6.5F);
                    blade.setDamage(750.0F);
                    blade.setKnockForce(3F);
                    blade.setMpCost(magiculeCost(entity, instance));
                    blade.setSkill(instance);
                    blade.m_20242_(true);
                    // The computed direction is passed here as the shot's heading, with the last
                    // two arguments fixed at 1.0 and 0.0.
                    blade.m_6686_(xDir, yDir, zDir, 1.0F, 0.0F);
                    level.m_7967_(blade);
                }
            }

            level.m_6263_(
                    null,
                    entity.m_20185_(),
                    entity.m_20186_(),
                    entity.m_20189_(),
                    SoundEvents.f_11687_,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );

            if (instance.isMastered(entity)) {
                // This is the same mastered-only cooldown toggle as in WaterBladeAttack, written
                // as a conditional expression.
                instance.setCoolDown(instance.onCoolDown() ? 0 : 2);
            }
        }
    }


    public void WaterBallShoot(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, entity);

            Level level = entity.m_9236_();

            // Three water balls are spawned in one press, each placed and aimed by setPosAndShoot
            // from the same caster.
            for (int i = 0; i < 3; i++) {
                com.github.manasmods.tensura.entity.magic.projectile.WaterBallProjectile sickle =
                        new com.github.manasmods.tensura.entity.magic.projectile.WaterBallProjectile(level, entity);

                sickle.setSpeed(4.5f);
                sickle.setDamage(650.0f);
                sickle.setKnockForce(2.5f);
                sickle.m_20242_(true);

                sickle.setMpCost(magiculeCost(entity, instance));
                sickle.setSkill(instance);

                sickle.setPosAndShoot(entity);
                level.m_7967_(sickle);
            }

            level.m_6263_(
                    null,
                    entity.m_20185_(),
                    entity.m_20186_(),
                    entity.m_20189_(),
                    SoundEvents.f_11820_,
                    SoundSource.PLAYERS,
                    1.0F,
                    0.85F
            );

            if (instance.isMastered(entity)) {
                instance.setCoolDown(instance.onCoolDown() ? 0 : 2);
            }
        }
    }



    public void WaterBladeRainBurst(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, entity);

            Level level = entity.m_9236_();
            // The ring is centred 10 blocks above the caster's position.
            Vec3 center = entity.m_20182_().m_82520_(0, 10, 0);

            // 24 blades on a radius of 6 are spaced 15 degrees apart.
            int totalBlades = 24;
            double radius = 6.0;

            // Blades spawn in a ring above the caster and fall straight down
            for (int i = 0; i < totalBlades; i++) {
                // For example, i = 6 gives angle π/2, so x equals the centre's x and z is the
                // centre's z plus 6.
                double angle = 2 * Math.PI / totalBlades * i;
                double x = center.f_82479_ + radius * Math.cos(angle);
                double z = center.f_82481_ + radius * Math.sin(angle);
                // Height is randomised per blade: the random value from the level, scaled by 2.0,
                // is added to the centre's y, so blades do not land in a single flat wave.
                double y = center.f_82480_ + level.f_46441_.m_188500_() * 2.0;

                WaterBladeProjectile blade = new WaterBladeProjectile(level, entity);
                blade.setSpeed(5.0F);
                blade.setDamage(750.0F);
                blade.setKnockForce(3F);
                blade.setSize(5.0F);
                blade.setMpCost(magiculeCost(entity, instance));
                blade.setSkill(instance);
                // This mode passes false here, where the other three modes pass true.
                blade.m_20242_(false);

                blade.m_6034_(x, y, z);
                blade.m_6686_(0, -1, 0, 1.0F, 0.1F);
                level.m_7967_(blade);
            }

            level.m_6263_(
                    null,
                    entity.m_20185_(),
                    entity.m_20186_(),
                    entity.m_20189_(),
                    SoundEvents.f_12436_,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );

            if (instance.isMastered(entity)) {
                instance.setCoolDown(instance.onCoolDown() ? 0 : 2);
            }
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        // Damage is only scaled while the skill is toggled on.
        if (!instance.isToggled()) return;

        // Spatial, light, lightning, sound, cold and holy damage all share one multiplier of 10;
        // water damage is checked only when none of these match, so a source that is both water
        // and one of them gets only the 10x multiplier.
        if (DamageSourceHelper.isSpatialDamage(event.getSource()) || DamageSourceHelper.isLightDamage(event.getSource()) || DamageSourceHelper.isLightningDamage(event.getSource()) || DamageSourceHelper.isSoundDamage(event.getSource()) || DamageSourceHelper.isCold(event.getSource()) || DamageSourceHelper.isHoly(event.getSource())) {
            // For example, 50 damage becomes 500 here, or 1000 through the water branch.
            event.setAmount(event.getAmount() * 10f);
        } else if (DamageSourceHelper.isWaterDamage(event.getSource())) event.setAmount(event.getAmount() * 20f);
    }
}
