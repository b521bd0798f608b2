/*
 * Exposes a unique skill whose behaviour is handed off to CreationKit, with every delegating hook
 * passing the tier from CreationKit.Tier.creation(). The skill itself supplies the icon, the
 * acquisition cost from CreationConfig and mode cycling over CreationKit.MODE_IDS. Costs, per-tick
 * guard upkeep, damage dealt and taken, and key press, hold and release all run in CreationKit.
 * Forgetting the skill clears the guard state CreationKit holds for the entity.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.creation.CreationKit;
import com.github.ixrotro.trnightmare.config.ability.skill.CreationConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class CreationSkill extends Skill implements EveryTickSkill {
    public static final int MODE_HAMMER = 0;
    public static final int MODE_SAND_WHIRL = 1;
    public static final int MODE_RUSH_ROCK = 2;
    public static final int MODE_JET_HAMMER = 3;

    public CreationSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Single place that picks the creation tier for every delegated call below.
     */
    private static CreationKit.Tier tier() {
        return CreationKit.Tier.creation();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/unique/creation.png");
    }

    @Override public double getDefaultAcquiringMagiculeCost() { return CreationConfig.get().epAcquirement; }

    @Override public int getModes(ManasSkillInstance instance) { return CreationKit.MODE_IDS.length; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int n = CreationKit.MODE_IDS.length;
        // Wraps in both directions: with four ids, for example, mode 3 goes forward to 0 and mode
        // 0 in reverse goes to 3.
        return reverse ? (mode + n - 1) % n : (mode + 1) % n;
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod keeps any int in range, so a mode of -1 maps to the last id instead of indexing
        // out of bounds.
        return "creation." + CreationKit.MODE_IDS[Math.floorMod(mode, CreationKit.MODE_IDS.length)];
    }

    @Override public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CreationKit.cost(mode, tier());
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        CreationKit.tickGuard(instance, entity, tier());
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Clears the guard state kept in CreationKit for this entity after the base forget
        // handling has run.
        CreationKit.clearGuard(entity);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        CreationKit.onDamageEntity(instance, owner, target, source, amount, tier());
        // Always returns true; any change to the hit is made through amount inside CreationKit.
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                 DamageSource source, Changeable<Float> amount) {
        // Only the server side adjusts incoming damage; the client call passes through unchanged.
        if (!entity.level().isClientSide()) CreationKit.onTakenDamage(source, amount, tier());
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        CreationKit.pressed(this, instance, entity, mode, tier());
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // The result of CreationKit.held is passed straight back to the caller.
        return CreationKit.held(instance, entity, heldTicks, mode, tier());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        CreationKit.release(instance, entity, heldTicks, mode, tier());
    }
}
