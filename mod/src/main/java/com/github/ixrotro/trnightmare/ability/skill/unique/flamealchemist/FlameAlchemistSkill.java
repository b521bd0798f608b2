/*
 * Defines a unique skill with a single mode whose casting runs entirely through FlameCasting for
 * server players. Pressing does nothing and holding only keeps returning true, while releasing the
 * key and the per-tick hook both forward the player to FlameCasting. Forgetting the skill clears
 * that player's casting and glove state. The static instance lookup is the shared gate that other
 * handlers use to check that an entity both has the skill and may use it right now.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class FlameAlchemistSkill extends Skill implements EveryTickSkill {
    public static final ResourceLocation TREE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "flame_alchemist");

    public FlameAlchemistSkill() { super(SkillType.UNIQUE); }

    /** Null-safe lookup for the instance the entity can currently interact with. */
    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                .getSkill((ManasSkill) UniqueSkills.FLAME_ALCHEMIST.get()).orElse(null);
        // Returns null in two cases: the entity never learned the skill, or canInteractSkill
        // refuses. Callers such as the soak handlers act only on a non-null result.
        return (instance == null || !instance.canInteractSkill(entity)) ? null : instance;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/flame_alchemist.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The config is read on every call, so a changed acquisition cost takes effect without
        // rebuilding the skill.
        return FlameAlchemistConfig.get().magiculeAcquirement;
    }

    //One binding, one mode.
    @Override
    public int getModes(ManasSkillInstance instance) { return 1; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) { return "flame_alchemist.snap"; }

    /**
     * Using the mode costs no magicules.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Holding does no work and returns true on every held tick; the cast happens only in
        // onRelease.
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Only server players cast; other living entities and client-side copies fall through
        // without effect.
        if (entity instanceof ServerPlayer player) FlameCasting.release(this, instance, player);
    }

    //The casting pipeline runs every tick, whether or not the key is held.
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) FlameCasting.tick(this, instance, player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The superclass cleanup runs first. The player's in-progress cast and glove state are
        // then dropped, the same cleanup FlameEvents does on logout and respawn.
        super.onForgetSkill(instance, entity);
        if (entity instanceof ServerPlayer player) {
            FlameCasting.clear(player);
            FlameGloves.forget(player.getUUID());
        }
    }
}
