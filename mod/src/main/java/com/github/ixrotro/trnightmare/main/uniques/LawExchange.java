/*
 * Registers a unique skill that can be toggled at any time, ticks only while toggled and reports
 * three modes with its own icon; this class gives it no mode names, key actions or tick behaviour.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class LawExchange extends Skill
{
    public LawExchange()
    {
        super(SkillType.UNIQUE);

    }



    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {return true;}


    public boolean canTick(ManasSkillInstance instance, LivingEntity holder) {return instance.isToggled();}
    /**
     * Holds the same count of three that getModes returns.
     */
    private final int numModes = 3;
    public int getModes(ManasSkillInstance instance) { return 3; }

    @Override
    public ResourceLocation getSkillIcon() {return ResourceLocation.fromNamespaceAndPath("trnightmare" ,"textures/skill/lawexchange.png");}


}
