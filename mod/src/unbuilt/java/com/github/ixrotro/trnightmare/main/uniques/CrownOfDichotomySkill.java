/*
 * A unique skill whose power follows the day cycle. Toggling adds or removes thought acceleration
 * under this class's own ACCELERATION UUID. On every server tick in daytime it reapplies a
 * 120-tick effect, so the effect lasts through the day and runs out within 120 ticks after. At
 * night, every hit the holder deals is multiplied by ten and earns a mastery point. It also
 * exposes a spatial storage container that is rebuilt from the skill instance's tag.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.ISpatialStorage;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.NotNull;

public class CrownOfDichotomySkill extends Skill implements ISpatialStorage {

    /**
     * A fixed UUID, so toggling off removes exactly the modifier that toggling on added.
     */
    protected static final UUID ACCELERATION = UUID.fromString("fd70326b-d9da-4453-b78e-394e109e9f4c");
    private boolean isCrownBoosted = false;
    public CrownOfDichotomySkill(){
        super(SkillType.UNIQUE);
    }
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
        isCrownBoosted = true;
    }
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        isCrownBoosted = false;
    }
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        // Runs only on the server and only in daytime. Reapplying each tick keeps the 120-tick
        // effect from lapsing.
        if (!level.f_46443_ && level.m_46461_()){
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_,120,1));
        }
    }
    @Override
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDamageEntity(ManasSkillInstance skill, LivingEntity entity, LivingHurtEvent event){
        Level level = entity.m_9236_();
        // Night only, on the server. A 5-damage hit becomes 50, and each such hit adds a mastery
        // point.
        if (!level.f_46443_ && level.m_46462_()){
            event.setAmount(event.getAmount() * 10);
            this.addMasteryPoint(skill,entity);
        }
    }
    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance) {
        // Each call builds a fresh container with the two sizes given, filled from the
        // compound-tag list stored under "SpatialStorage".
        SpatialStorageContainer container = new SpatialStorageContainer(81,999);
        container.m_7797_(instance.getOrCreateTag().m_128437_("SpatialStorage", 10));
        return container;
    }
}
