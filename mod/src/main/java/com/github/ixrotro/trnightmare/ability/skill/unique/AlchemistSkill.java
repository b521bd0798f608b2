/*
 * Defines a unique skill with one held mode that costs nothing to hold and passes its work to
 * helper classes. Releasing the key hands the player to AlchemistCasting.release, and a per-tick
 * hook calls AlchemistCasting.tick. Forgetting the skill clears the casting, body, material and
 * forbidden state. Each of these three paths acts only for a ServerPlayer, so other living
 * entities holding the skill trigger nothing. The static instance lookup gives other code the
 * entity's skill instance only when that instance can currently be interacted with.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistBody;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistCasting;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistForbidden;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistMaterial;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Alchemist unique skill: a single held mode whose casting is handled by
 * {@link AlchemistCasting} on release and every tick.
 */
public class AlchemistSkill extends Skill implements EveryTickSkill {
    public static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare", "alchemist");

    public AlchemistSkill() {
        super(SkillType.UNIQUE);
    }

    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        // Returns null both when the entity lacks the skill and when canInteractSkill rejects it,
        // so callers need one null check to cover both cases.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.ALCHEMIST.get()).orElse(null);
        return instance == null || !instance.canInteractSkill(entity) ? null : instance;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/alchemist.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return AlchemistConfig.get().magiculeAcquirement;
    }

    /** A single mode. */
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Returns the same id for any mode number, since getModes reports exactly one mode.
        return "alchemist.transmute";
    }

    /** Holding the skill itself costs no magicule. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    }

    /** The hold never ends on its own. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // Returning true keeps the hold alive until the key is released. With a zero magicule cost
        // there is no energy check here to end the hold early.
        return true;
    }

    /** Casting happens on release. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int keyNumber, int mode) {
        if (entity instanceof ServerPlayer player) {
            // All casting work happens here, once per release, whatever ticksHeld was.
            AlchemistCasting.release(this, instance, player);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // This runs every tick whether or not the key is held, so the casting helper sees the
            // player continuously.
            AlchemistCasting.tick(this, instance, player);
        }
    }

    /** Forgetting the skill clears casting and body state and stops any
     *  material or forbidden effect in progress. */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Entities that are not server players skip all four clears and keep no state from this
        // skill.
        if (entity instanceof ServerPlayer player) {
            AlchemistCasting.clear(player);
            AlchemistBody.clear(instance, player);
            AlchemistMaterial.stop(player);
            AlchemistForbidden.stop(player);
        }
    }
}
