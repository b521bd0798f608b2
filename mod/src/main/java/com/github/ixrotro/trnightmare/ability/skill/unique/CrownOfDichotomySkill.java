/*
 * Gives a toggleable unique skill three effects. Toggling calls ThoughtAccelerationSkill.onToggle
 * with its own ACCELERATION id to add or remove thought acceleration. Every tick during daytime on
 * the server it refreshes Resistance on the holder. It also provides a spatial storage container
 * read from the instance tag.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class CrownOfDichotomySkill extends Skill implements ISpatialStorage {
    /**
     * Id passed to ThoughtAccelerationSkill.onToggle for both on and off, so both act on the same
     * entry.
     */
    protected static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "crown_of_dichotomy_thought_accel");
    /**
     * Set by the toggle methods; it lives on the skill object, not on the instance.
     */
    private boolean isCrownBoosted = false;

    public CrownOfDichotomySkill() {
        super(SkillType.UNIQUE);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
        this.isCrownBoosted = true;
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        this.isCrownBoosted = false;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        Level level = living.level();
        // Reapplied every tick with 120 ticks at amplifier 1 (Resistance II), so it stays up all
        // day and runs out up to 6 seconds after day ends.
        if (!level.isClientSide && level.isDay()) {
            living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 120, 1));
        }

    }

    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // Builds a new container on each call and fills it from the SpatialStorage list of
        // compound tags (tag type 10); when the list is absent it reads as empty, so the container
        // starts empty.
        SpatialStorageContainer container = new SpatialStorageContainer(81, 999);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }
}
