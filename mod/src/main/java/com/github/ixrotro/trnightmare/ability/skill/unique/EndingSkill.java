/*
 * Provides a unique skill with two selectable actions. Mode 0 pulls a targeted entity toward the
 * user and damages it, and mode 1 places a sealed blade in an empty hand. Passively, whenever the
 * holder is damaged, it strips cook-based health modifiers, using mode 2's cooldown slot as the
 * timer between removals. Each tick it emits soul particles and sets mastery to 1500 while the
 * unsealed blade is held in the main hand. Costs, damage and cooldowns all come from one shared
 * config section.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.util.SkillUpgradeUtils;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class EndingSkill extends Skill {
    /**
     * Loaded once when the class initialises, so every skill instance and the static
     * removeCookedHP read the same values.
     */
    public static final NightmareUniqueSkillConfig.Ending CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Ending;

    public EndingSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/ending.png");
    }

    /**
     * Static so it can run without a skill instance; a null instance skips only the cooldown, not
     * the removal, sound or particles.
     */
    public static void removeCookedHP(LivingEntity entity, @Nullable ManasSkillInstance instance, int mode, int cooldown){
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance soulHealth = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);

        if(health != null) {
            // Each modifier is checked on its own, so when both are present the sound and
            // particles play twice and the same cooldown is set twice.
            if (health.getModifier(CookSkill.COOK) != null) {
                health.removeModifier(CookSkill.COOK);
                if (instance != null) instance.setCoolDown(cooldown, mode);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1 , 1);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.COMPOSTER);
            }

            // Nested inside the max-health check, so the spiritual modifier is never removed from
            // an entity that lacks a max health attribute.
            if (soulHealth.getModifier(SkillUpgradeUtils.ALTERED_COOK) != null) {
                soulHealth.removeModifier(SkillUpgradeUtils.ALTERED_COOK);
                if (instance != null) instance.setCoolDown(cooldown, mode);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1 , 1);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.COMPOSTER);
            }
        }
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode){
        // Any mode other than 0 or 1, including the cooldown-only mode 2, falls through with a
        // cost of zero.
        double cost = 0;
        switch(mode){
            case 0 -> cost = CONFIG.magiculeCostPull;
            case 1 -> cost = CONFIG.magiculeCostDoor;
        }

        return cost;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        TensuraParticleHelper.addServerParticlesAroundSelf(living, TensuraParticleTypes.SOUL.get());
        // Checked every tick, so mastery is set back to 1500 for as long as the unsealed blade
        // stays in the main hand.
        if (living.getItemInHand(InteractionHand.MAIN_HAND).is(NightmareTools.ENDING_UNSEALED.get())){
            instance.setMastery(1500);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking stops only while mastery is negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode){
            case 0 -> "ending.pull";
            case 1 -> "ending.cut";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Three modes are reported so that slot 2 exists to hold the passive cooldown, even though
        // it has no id or cost of its own.
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Alternates between 0 and 1 and ignores reverse: 0 gives 1, 1 gives 0, and any other
        // value, such as 2, gives 1.
        return mode == 1 ? 0 : 1;
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Mode 2 only holds the cooldown of the cook removal, it cannot be selected
        if (!instance.onCoolDown(2)) removeCookedHP(entity, instance, 2, CONFIG.healCooldown);

        // Returns true whether or not anything was removed.
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Checked before any mode runs, so a user without enough energy gets no effect, mastery or
        // cooldown.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        if (mode == 0){
            // With no entity targeted within 10 blocks, nothing happens and no cooldown is set.
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10, false);
            if (target != null) {
                instance.addMasteryPoint(entity);
                // Negative scale pushes the target toward the user
                Vec3 direction = target.getEyePosition().subtract(entity.getEyePosition()).normalize().scale(-10);
                target.push(direction.x(), direction.y(), direction.z());
                DamageSource newSource = createSource(instance, entity, TensuraDamageTypes.DISINTEGRATION, mode);
                target.hurt(newSource, CONFIG.pullDamage);
                instance.setCoolDown(CONFIG.pullCooldown, 0);
            }
        } else if (mode == 1) {
            // The main hand takes priority; if both hands are occupied, the press does nothing and
            // no cooldown starts.
            if (entity.getMainHandItem().isEmpty()) {
                instance.addMasteryPoint(entity);
                spawnSword(instance, entity, InteractionHand.MAIN_HAND, mode);

                instance.setCoolDown(CONFIG.doorCooldown, 1);
            } else if (entity.getOffhandItem().isEmpty()) {
                instance.addMasteryPoint(entity);
                spawnSword(instance, entity, InteractionHand.OFF_HAND, mode);
                instance.setCoolDown(CONFIG.doorCooldown, 1);
            }
        }
    }

    /**
     * Replaces the chosen hand's item with a fresh single blade stack; callers must pass a hand
     * they have already found empty. The null player passed to playSound means the sound is not
     * aimed at one player.
     */
    private void spawnSword(ManasSkillInstance instance, LivingEntity entity, InteractionHand hand, int mode){
        ItemStack blade = new ItemStack(NightmareTools.ENDING_SEALED.get());
        entity.swing(hand, true);
        entity.setItemInHand(hand, blade);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1 , 1);
    }
}
