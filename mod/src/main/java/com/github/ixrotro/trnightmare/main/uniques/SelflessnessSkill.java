/*
 * Defines a unique skill that only a trnightmare race whose path contains "demon" can toggle, and
 * that adds fixed armor, attack and speed modifiers while toggled on. A press, or a death not
 * caused by falling out of the world, sets off a detonation: an explosion, heavy magic damage to
 * nearby living entities, and the user's own death by out-of-world damage. The Possessed tag flag
 * mirrors the toggle state.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SelflessnessSkill extends Skill {

    /**
     * Fixed modifier ids let removePossessedAttributes find and remove exactly the modifiers added
     * at toggle-on.
     */
    private static final ResourceLocation SELFLESS_ARMOR = ResourceLocation.fromNamespaceAndPath("trnightmare", "selflessness_armor");
    private static final ResourceLocation SELFLESS_DAMAGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "selflessness_damage");
    private static final ResourceLocation SELFLESS_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "selflessness_speed");

    public SelflessnessSkill(){
        super(SkillType.UNIQUE);
    }

    public double getObtainingEpCost() {
        return 1e9;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {

        ManasRace race = TensuraPlayerCapability.getRace(entity);

        // A null race gives false; otherwise the race id must be in the trnightmare namespace and
        // its path must contain demon.
        return (race != null) && race.getRegistryName().getNamespace().equals("trnightmare") && (race.getRegistryName().getPath().contains("demon"));
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {

        applyPossessedAttributes(entity);

        entity.level().playSound(
                null,
                entity.blockPosition(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS,
                1f, 1f
        );

        CompoundTag tag = instance.getOrCreateTag();
        // The flag records the toggle state; nothing in this class reads it.
        tag.putBoolean("Possessed", true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {

        removePossessedAttributes(entity);

        entity.level().playSound(
                null ,
                entity.blockPosition(),
                SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS,
                1f, 0.7f
        );

        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean("Possessed", false);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {

        // Without enough magicule the press does nothing.
        if(LegacySkillHelper.outOfMagicule(entity, instance)) return;

        detonate(entity);
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // A holder's death detonates, but not an out-of-world one: detonate kills its user that
        // way, so a press detonates once.
        if (!source.is(DamageTypes.FELL_OUT_OF_WORLD)) detonate(entity);
        return true;
    }

    // Explodes around the entity, hurts every living entity nearby and kills the entity itself
    private static void detonate(LivingEntity entity) {

        Level level = entity.level();
        Vec3 center = entity.position();

        // Only the server side acts, so the client does not run the explosion, damage or death.
        if(level.isClientSide) return;
        // Power 10 with TNT interaction, so blocks break as in a TNT blast.
        level.explode(entity, center.x, center.y, center.z, 10, Level.ExplosionInteraction.TNT);

        // Searches the user's bounding box grown by 10 blocks on every side; it is a box, so
        // corners reach beyond 10.
        for(Entity other : level.getEntities(entity, entity.getBoundingBox().inflate(10))) {

            if(other instanceof LivingEntity livingEntity && !livingEntity.equals(entity)) {

                // Each other living entity takes 10000 magic damage on top of the explosion's own
                // damage.
                livingEntity.hurt(livingEntity.damageSources().magic(), 10000);
            }
        }

        // The user dies last, by out-of-world damage of Float.MAX_VALUE, the type the onDeath
        // check skips.
        entity.hurt(entity.damageSources().fellOutOfWorld(), Float.MAX_VALUE);

        level.playSound(
                null,
                center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                3f, 0.5f
        );
    }

    private void applyPossessedAttributes(LivingEntity entity) {

        // Adds 300 armor and 350 attack damage flat; ADD_MULTIPLIED_TOTAL with -0.25 multiplies
        // the final speed by 0.75, so 0.1 becomes 0.075.
        entity.getAttribute(Attributes.ARMOR).addPermanentModifier(new AttributeModifier(SELFLESS_ARMOR, 300, AttributeModifier.Operation.ADD_VALUE));
        entity.getAttribute(Attributes.ATTACK_DAMAGE).addPermanentModifier(new AttributeModifier(SELFLESS_DAMAGE, 350, AttributeModifier.Operation.ADD_VALUE));
        entity.getAttribute(Attributes.MOVEMENT_SPEED).addPermanentModifier(new AttributeModifier(SELFLESS_SPEED, -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private void removePossessedAttributes(LivingEntity entity) {
        // Removal is by id, so it takes off whatever modifiers carry these three ids.
        entity.getAttribute(Attributes.ARMOR).removeModifier(SELFLESS_ARMOR);
        entity.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(SELFLESS_DAMAGE);
        entity.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SELFLESS_SPEED);
    }
}
