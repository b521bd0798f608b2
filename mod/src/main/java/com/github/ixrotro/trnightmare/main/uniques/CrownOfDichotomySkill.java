package com.github.ixrotro.trnightmare.main.uniques;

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
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

/**
 * <b>👁️ Crown of Dichotomy (Nightmare Unique Skill)</b>
 *
 * <ul>
 *   <li>⏱ <b>Toggle:</b> Thought acceleration.</li>
 *   <li>☀️ <b>Passive:</b> Damage Resistance II during the day.</li>
 *   <li>🌙 <b>Passive:</b> 10x damage at night.</li>
 *   <li>📦 <b>Spatial storage</b> kept in the skill instance.</li>
 * </ul>
 */
public class CrownOfDichotomySkill extends Skill implements ISpatialStorage {

    /**
     * Initializes the Crown of Dichotomy unique skill.
     * This skill is marked as {@link SkillType#UNIQUE}.
     */
    public CrownOfDichotomySkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * The same id is passed on toggle on and off, so the off call targets the acceleration the on
     * call added.
     */
    protected static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "crown_of_dichotomy_thought_accel");
    private boolean isCrownBoosted = false;

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity shooter) {
        return true;
    }

    /**
     * Enable thought acceleration
     * @param instance the skill instance
     * @param entity the entity using the skill
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance,entity,ACCELERATION,true);
        this.isCrownBoosted = true;
    }

    /**
     * Revert the buff
     * @param instance the skill instance
     * @param entity the entity using the skill
     */
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        this.isCrownBoosted = false;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity){
        return true;
    }

    /**
     * buff resistance in day
     * @param instance the skill instance
     * @param livingEntity the entity using the skill
     * */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity livingEntity){
        Level level = livingEntity.level();
        // Server-only. The 120-tick effect is refreshed every tick during the day, so it lingers
        // up to 6 seconds after night begins.
        if (!level.isClientSide&&level.isDay()) livingEntity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 120, 1));
    }

    /**
     * multiply the damage by 10 if it is night right now
     * @param instance the skill instance
     * @param livingEntity the entity using the skill
     * @param event the triggered event
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingIncomingDamageEvent event) {
        Level level = livingEntity.level();
        // At night the damage is multiplied tenfold, e.g. 15 becomes 150, and each such hit also
        // grants a mastery point.
        if (!level.isClientSide&&level.isNight()) {
            event.setAmount(event.getAmount()*10.0F);
            addMasteryPoint(instance, livingEntity);
        }
    }

    /**
     * Spatial storage loaded from the skill instance's tag
     * @param instance THe skill instance
     * @param holder HolderLookup provider
     * @return The SpatialStorageContainer {@link SpatialStorageContainer}
     */
    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider holder) {
        // A new container is built on every call from the stored tag; 81 and 999 are passed to it
        // unchanged.
        SpatialStorageContainer storage = new SpatialStorageContainer(81, 999);
        // Type 10 is the NBT compound id. A missing "SpatialStorage" list yields an empty storage.
        storage.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), holder);
        return storage;
    }
}
