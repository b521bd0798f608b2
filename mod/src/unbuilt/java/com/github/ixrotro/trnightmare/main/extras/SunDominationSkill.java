/*
 * Defines a toggleable extra skill with three pressed modes and a passive damage multiplier. It
 * can be gained only with a mastered Sun Manipulation and more than 300,000 EP. Toggling switches
 * a thought-acceleration effect and the isSunBoosted flag together. While toggled, onDamageEntity
 * scales the amount of each LivingHurtEvent it receives. Pressing the skill first checks
 * magicules, then dispatches on the current mode to a solar grenade, a targeted spiritual strike
 * or a day-time reset, and magiculeCost prices each mode.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.main.uniques.HeavenlyKingSkill;
import com.github.ixrotro.trnightmare.registry.main.ExtraSkills;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.projectile.SolarGrenadeProjectile;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SunDominationSkill extends Skill {

    public SunDominationSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * Mirrors the toggle state: set to true in onToggleOn and back to false in onToggleOff.
     */
    public boolean isSunBoosted = false;

    /**
     * Both conditions must hold, and the mastery check runs first, so EP is looked at only once
     * Sun Manipulation is mastered; the EP test is strict, so exactly 300,000 fails.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!SkillUtils.isSkillMastered(entity, ExtraSkills.SUN_MANIPULATION.get())) {
            return false;
        }

        return newEP > 300_000;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/sun_domination.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 15000;
    }

    public int getMaxMastery() {
        return 1413;
    }

    public int getMasteryOnEPAcquirement(Player entity) {
        return 5;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Passes true with the acceleration value from HeavenlyKingSkill; onToggleOff passes the
        // same value with false, so the two calls must stay paired.
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
        isSunBoosted = true;
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, false);
        isSunBoosted = false;
    }

    /**
     * LOWEST priority lets these multipliers work on the amount after higher-priority listeners
     * have set it.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST
    )
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        Level level = entity.m_9236_();
        // The doubling applies only while toggled, when f_46443_ is false and m_46461_ holds; each
        // such hit also adds a mastery point.
        if (instance.isToggled() && !level.f_46443_ && level.m_46461_()) {
            event.setAmount(event.getAmount() * 2.0F);
            this.addMasteryPoint(instance, entity);
        }

        // This multiplier stacks on the one above: a heat hit of 10 under the daytime rule becomes
        // 10 × 2 = 20, then 20 × 2.5 = 50, while without it the same hit ends at 25; no mastery
        // point is added here.
        if (instance.isToggled() && (DamageSourceHelper.isHeat(event.getSource()) || DamageSourceHelper.isLightDamage(event.getSource()))) {
            event.setAmount(event.getAmount() * 2.5F);
        }
    }

    public int modes() {
        return 3;
    }

    /**
     * Cycles modes 1 to 3 with wraparound: forward 1→2→3→1, reverse 3→2→1→3; any other mode value
     * just moves by one.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 3 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 3 ? 1 : instance.getMode() + 1;
        }
    }

    /**
     * Modes outside 1 to 3 get an empty component instead of a translated key.
     */
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1 -> component = Component.m_237115_("trnightmare.skill.mode.sun_manipulation.solar_flare");
            case 2 -> component = Component.m_237115_("trnightmare.skill.mode.sun_manipulation.radiance_blade");
            case 3 -> component = Component.m_237115_("trnightmare.skill.mode.sun_manipulation.daystar");
            default -> component = Component.m_237119_();
        }

        return component;
    }

    /**
     * The cost follows the instance's current mode, at 750, 1200 or 2000; any other mode costs 0.
     */
    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        switch (instance.getMode()) {
            case 1 -> cost = 750.0;
            case 2 -> cost = 1200.0;
            case 3 -> cost = 2000.0;
            default -> cost = 0.0;
        }

        return cost;
    }

    /**
     * Ticking continues while the tag holds a "target" key or a positive "heldSeconds" value.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.m_128441_("target") || tag.m_128451_("heldSeconds") > 0;
    }

    /**
     * The magicule check gates every mode; a mode other than 1, 2 or 3 matches no case, so nothing
     * happens.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.m_9236_();
            switch (instance.getMode()) {
                case 1 -> solarFlare(instance, entity, level);
                case 2 -> radianceBlade(instance, entity, level);
                case 3 -> daystarForm(instance, entity, level);
            }

        }
    }

    private void solarFlare(ManasSkillInstance instance, LivingEntity entity, Level level) {
        instance.getOrCreateTag();
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        // Mastery is added before the projectile spawns, so it counts for each cast that passes
        // the magicule check, whatever the projectile later hits.
        this.addMasteryPoint(instance, entity);
        SolarGrenadeProjectile ball = new SolarGrenadeProjectile(level, entity);
        ball.setDamage(350.0F);
        ball.setSpeed(1.5F);
        ball.setExplosionRadius(5.0F);
        // Only mode 1 routes here, so the projectile carries the 750 cost from magiculeCost.
        ball.setMpCost(this.magiculeCost(entity, instance));
        ball.setSkill(instance);
        ball.setPosAndShoot(entity);
        level.m_7967_(ball);
        level.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void radianceBlade(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            // Looks for a living target within 8 blocks; with no target, or no skill storage on
            // it, the method ends with no damage and no cooldown.
            LivingEntity target = SkillHelper.getTargetingEntity(entity, (double)8.0F, false);
            SkillStorage targetStorage = target == null ? null : SkillAPI.getSkillsFrom(target);
            if (target != null && targetStorage != null) {
                if (target instanceof Player) {
                    Player player = (Player)target;
                    // Players whose m_150110_().f_35934_ flag is set are skipped before any
                    // damage, cooldown or effects.
                    if (player.m_150110_().f_35934_) {
                        return;
                    }
                }

                // Targets holding an ultimate skill take reduced damage
                boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream().map(ManasSkillInstance::getSkill).filter((skill) -> skill instanceof Skill).map((skill) -> (Skill)skill).anyMatch((skill) -> skill.getType() == SkillType.ULTIMATE);
                // Only learned skills that are Skill instances are checked, so a target with none
                // of type ULTIMATE falls to the 9000 branch.
                if (hasUltimateSkill) {
                    // 4500 is half the 9000 of the other branch; both branches set the same
                    // cooldown of 300.
                    DamageSourceHelper.directSpiritualHurt(target, entity, 4500.0F, 0.0F);
                    instance.setCoolDown(300);
                    level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.SOLAR_FLASH.get(), (double)1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.RED_FIRE.get(), (double)1.0F);
                    // The explosion happens only when the SKILL_GRIEFING game rule is on; the
                    // damage, sound and particles above happen either way.
                    if (level.m_46469_().m_46207_(TensuraGameRules.SKILL_GRIEFING)) {
                        Vec3 lookVec = target.m_20154_().m_82541_();
                        // The centre is the target's position plus the normalised m_20154_ vector
                        // scaled by -2.5, so it sits 2.5 units opposite that vector.
                        Vec3 explosionPos = target.m_20182_().m_82549_(lookVec.m_82490_(-2.5));
                        // Radius 22 with BlockInteraction.BREAK, and null is passed as the entity
                        // argument.
                        level.m_46511_(null, explosionPos.f_82479_, explosionPos.f_82480_, explosionPos.f_82481_, 22.0F, Explosion.BlockInteraction.BREAK);
                    }
                } else {
                    // Targets without an ultimate skill take the full 9000, with plain particle
                    // types instead of the solar ones.
                    DamageSourceHelper.directSpiritualHurt(target, entity, 9000.0F, 0.0F);
                    instance.setCoolDown(300);
                    level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123790_, (double)1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123744_, (double)1.0F);
                    if (level.m_46469_().m_46207_(TensuraGameRules.SKILL_GRIEFING)) {
                        Vec3 lookVec = target.m_20154_().m_82541_();
                        Vec3 explosionPos = target.m_20182_().m_82549_(lookVec.m_82490_(-2.5));
                        level.m_46511_(null, explosionPos.f_82479_, explosionPos.f_82480_, explosionPos.f_82481_, 22.0F, Explosion.BlockInteraction.BREAK);
                    }
                }

            }
        }
    }

    private void daystarForm(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // Runs only when f_46443_ is false and the level is a ServerLevel; otherwise neither the
        // time nor the cooldown changes.
        if (!level.f_46443_ && level instanceof ServerLevel serverLevel) {
            // Sets the day time of the server level
            serverLevel.m_8615_(1000L);
            // 5000 is the longest cooldown of the three modes, and unlike solarFlare this mode
            // adds no mastery point.
            instance.setCoolDown(5000);
        }
    }
}
