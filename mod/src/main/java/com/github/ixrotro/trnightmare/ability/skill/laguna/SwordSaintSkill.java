/*
 * Registers Sword Saint as an ultimate Laguna skill that never ticks, cannot be toggled, and whose
 * event hooks pass every event through unchanged. Its EP acquisition cost comes from the Laguna
 * config, while the learning cost is a fixed 2000. canDrawSword holds the rule for whether the
 * owner may engage a target, and isOtherLivingTarget holds the rule for which entities count as
 * opponents.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

public class SwordSaintSkill extends LagunaSkill {
    // The skill's active behaviour is currently disabled; all hooks are no-ops.
    private static final boolean TEMP_DISABLED = true;
    private static final ResourceLocation SWORD_SAINT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sword_saint/crit_chance");
    public SwordSaintSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/ultimate/sword_saint.png");
    }


    /**
     * Fixed value, unlike the config-driven EP cost below.
     */
    public double learningCost() {
        return 2000.0;
    }

    public double getObtainingEpCost() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Laguna.swordSaintEpAcquirement;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Because this returns false, onTick below is never scheduled.
        return false;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Because this returns false, the toggle hooks below never run from a player toggle.
        return false;
    }
    /**
     * Compares the magicule of the owner and the target, with a value of 0 for any side that has
     * no player capability. The target qualifies when its magicule is at least the owner's. For
     * example, owner 500 and target 800 gives true. Owner 500 and target 300 gives true only if
     * the target has learned an ultimate.
     */
    private boolean canDrawSword(Player player, LivingEntity target) {
        double playerEP = TensuraPlayerCapability.getFrom(player)
                .map(IExistence::getMagicule).orElse(0.0);
        double targetEP = TensuraPlayerCapability.getFrom((Player) target)
                .map(IExistence::getMagicule).orElse(0.0);

        if (targetEP >= playerEP) return true;

        // Owning any ultimate bypasses the EP gate.
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ManasSkill raw = learned.getSkill();
            // Only skills that are Tensura Skill instances of type ULTIMATE count; other
            // ManasSkill implementations are ignored.
            if (raw instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance skillInstance, LivingEntity entity) {
    }

    @Override
    public void onToggleOff(ManasSkillInstance skillInstance, LivingEntity entity) {
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Returning true from these damage hooks leaves the event and its amount as they were.
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
    }

    private static boolean isOtherLivingTarget(LivingEntity entity, LivingEntity living) {
        // Excludes the entity itself, dead entities and anything allied to the entity.
        return living != entity && living.isAlive() && !living.isAlliedTo(entity);
    }

}
