/*
 * Defines an extra skill with three pressed modes that uses the same mode cycle, translation keys
 * and magicule costs as SunDominationSkill, but deals lower damage and has no toggle or damage
 * multiplier. It can be gained when LightManipulationSkill.learnLightManipulation accepts the
 * player or the player's light spirit level is at least 3. Pressing checks magicules, then
 * dispatches on the mode to a solar grenade, a spiritual strike on a target within 8 blocks or a
 * time-of-day reset.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.projectile.SolarGrenadeProjectile;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.world.TensuraGameRules;

import io.github.Memoires.trmysticism.ability.skill.extra.LightManipulationSkill;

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

public class SunManipulationSkill extends Skill {

    public SunManipulationSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * newEP is not used; either condition alone is enough, and the spirit level is read only when
     * the first returns false.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        return (LightManipulationSkill.learnLightManipulation(entity) || TensuraSkillCapability.getSpiritLevel(entity, MagicElemental.LIGHT.getId()) >= 3);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/sun_manipulation.png");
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

    public int modes() {
        return 3;
    }

    /**
     * Forward order wraps 3 back to 1 and reverse wraps 1 to 3; a mode of 2 gives 3 forward and 1
     * reversed.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 3 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 3 ? 1 : instance.getMode() + 1;
        }
    }

    /**
     * Modes outside 1 to 3 yield an empty component.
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
     * Costs rise with the mode, 750, 1200 and 2000, and any other mode value costs 0.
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
     * The skill ticks only while the tag holds a "target" key or a positive "heldSeconds" count.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.m_128441_("target") || tag.m_128451_("heldSeconds") > 0;
    }

    /**
     * No mode runs when magicules are short, and mode values outside 1 to 3 do nothing.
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

        // Mastery is granted before spawning, so each cast that passes the magicule check counts.
        this.addMasteryPoint(instance, entity);
        SolarGrenadeProjectile ball = new SolarGrenadeProjectile(level, entity);
        // 150 damage against 350 in SunDominationSkill; speed and explosion radius match.
        ball.setDamage(150.0F);
        ball.setSpeed(1.5F);
        ball.setExplosionRadius(5.0F);
        // Reached only in mode 1, so the projectile carries the 750 cost.
        ball.setMpCost(this.magiculeCost(entity, instance));
        ball.setSkill(instance);
        ball.setPosAndShoot(entity);
        level.m_7967_(ball);
        level.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void radianceBlade(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            // Without a living target in 8 blocks that has a skill storage, nothing happens and no
            // cooldown is set.
            LivingEntity target = SkillHelper.getTargetingEntity(entity, (double)8.0F, false);
            SkillStorage targetStorage = target == null ? null : SkillAPI.getSkillsFrom(target);
            if (target != null && targetStorage != null) {
                if (target instanceof Player) {
                    Player player = (Player)target;
                    // Players with the m_150110_().f_35934_ flag set are skipped before any damage
                    // or cooldown.
                    if (player.m_150110_().f_35934_) {
                        return;
                    }
                }

                // Targets holding an ultimate skill take reduced damage
                boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream().map(ManasSkillInstance::getSkill).filter((skill) -> skill instanceof Skill).map((skill) -> (Skill)skill).anyMatch((skill) -> skill.getType() == SkillType.ULTIMATE);
                // The 2500 branch runs only if some learned Skill has type ULTIMATE; otherwise the
                // target takes 5000.
                if (hasUltimateSkill) {
                    DamageSourceHelper.directSpiritualHurt(target, entity, 2500.0F, 0.0F);
                    // Both branches set the same cooldown of 300, so only damage, sound and
                    // particles differ.
                    instance.setCoolDown(300);
                    level.m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.SOLAR_FLASH.get(), (double)1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.RED_FIRE.get(), (double)1.0F);
                    // Block damage needs the SKILL_GRIEFING game rule; the hit itself does not.
                    if (level.m_46469_().m_46207_(TensuraGameRules.SKILL_GRIEFING)) {
                        Vec3 lookVec = target.m_20154_().m_82541_();
                        // The centre is the target's position moved 2.5 units against its
                        // normalised m_20154_ vector.
                        Vec3 explosionPos = target.m_20182_().m_82549_(lookVec.m_82490_(-2.5));
                        level.m_46511_(null, explosionPos.f_82479_, explosionPos.f_82480_, explosionPos.f_82481_, 22.0F, Explosion.BlockInteraction.BREAK);
                    }
                } else {
                    // Twice the 2500 used against ultimate holders.
                    DamageSourceHelper.directSpiritualHurt(target, entity, 5000.0F, 0.0F);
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
        // Skipped unless f_46443_ is false and the level is a ServerLevel, in which case neither
        // time nor cooldown changes.
        if (!level.f_46443_ && level instanceof ServerLevel serverLevel) {
            // Sets the day time of the server level
            serverLevel.m_8615_(1000L);
            instance.setCoolDown(5000);
        }
    }
}
