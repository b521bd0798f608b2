package com.github.ixrotro.trnightmare.ability.skill.extra;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class ForbiddenKnowledge extends Skill {
    /**
     * Used only as the EP threshold in checkAcquiringRequirement.
     */
    private final double epUnlockCost = 10_000;
    private final double learnCost = 10_000;

    public ForbiddenKnowledge() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/forbidden_knowledge.png");
    }

    public double learningCost() {
        return learnCost;
    }

    // Requires 25 warden kills and enough EP.
    @Override
    public boolean checkAcquiringRequirement(Player entity, double curEP){
        // Kill statistics are read only from a ServerPlayer; any other Player never qualifies.
        if(entity instanceof ServerPlayer player) {
            int wardensKilled = player.getStats().getValue(Stats.ENTITY_KILLED.get(EntityType.WARDEN));
            // Both bounds are inclusive, so exactly 25 kills with exactly 10,000 EP passes.
            return (wardensKilled >= 25 && curEP >= epUnlockCost);
        } else{
            return false;
        }
    }
}
