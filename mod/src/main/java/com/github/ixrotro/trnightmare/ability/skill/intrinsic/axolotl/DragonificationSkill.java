/*
 * Runs a timed transformation on the server. A key press either ends an active form or, when the
 * skill is off cooldown and the entity is eligible, applies attribute modifiers and optional
 * flight and stores an end tick in the skill instance's tag. The active flag lives in
 * Dragonification, not in this class, and canTick reads it, so onTick runs only while the form is
 * on and reverts it once game time reaches the stored tick. Every modifier shares one id, which
 * lets the static strip method undo the form without a skill instance; deactivate calls it before
 * clearing the end tick and starting the cooldown.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.axolotl;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.form.Dragonification;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Dragonification: the spirit dragon axolotls and salamanders take their dragon form for
 * {@code duration} seconds: bonus attack damage and armor, a larger body with longer reach and
 * (optionally) flight. Regeneration while transformed is handled by DragonificationEvents.
 * Pressing again, or the form running out, reverts it and starts the cooldown.
 */
public class DragonificationSkill extends Skill {

    /**
     * One id is shared by every modifier this form adds, so adding a modifier replaces the old one
     * and removing it works the same way on any of the five attributes.
     */
    private static final ResourceLocation MOD_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "dragonification");
    /**
     * Key in the instance tag that holds the game tick at which the form ends.
     */
    private static final String END_TICK = "DragonificationEnd";
    /**
     * Persistent-data flag showing that this skill turned on the player's mayfly, so strip takes
     * away only the flight it granted.
     */
    private static final String GRANTED_FLIGHT = "trnightmare.dragonification_flight";

    public DragonificationSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    public static NightmareIntrinsicSkillConfig.Dragonification cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        // A fresh default section is built on each call when the config or its Dragonification
        // section is missing.
        return root != null && root.Dragonification != null ? root.Dragonification : new NightmareIntrinsicSkillConfig.Dragonification();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/dragonification.png");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only the server changes state; on the client the method returns at once.
        if (entity.level().isClientSide()) return;
        // Pressing while transformed always reverts the form, even during cooldown, so it can be
        // ended early.
        if (Dragonification.active(entity)) {
            deactivate(instance, entity);
            return;
        }
        if (instance.onCoolDown(mode) || !Dragonification.eligible(entity)) return;
        activate(instance, entity);
    }

    public void activate(ManasSkillInstance instance, LivingEntity entity) {
        NightmareIntrinsicSkillConfig.Dragonification c = cfg();
        // A mastered skill takes minSize, floored at 0, and an unmastered one takes maxSize. The
        // value is added to the scale attribute as a flat amount.
        double size = instance.isMastered(entity) ? Math.max(c.minSize, 0) : c.maxSize;
        modifier(entity, Attributes.ATTACK_DAMAGE, c.damage, AttributeModifier.Operation.ADD_VALUE);
        modifier(entity, Attributes.ARMOR, c.armor, AttributeModifier.Operation.ADD_VALUE);
        modifier(entity, Attributes.SCALE, size, AttributeModifier.Operation.ADD_VALUE);
        // Extra reach grows with size. For size 1 and rangeMultiplier 3 it is 1 × 2 = 2, added to
        // both interaction ranges. A multiplier below 1 gives 0 rather than a negative value.
        double reach = Math.max(0, size * (c.rangeMultiplier - 1.0F));
        modifier(entity, Attributes.ENTITY_INTERACTION_RANGE, reach, AttributeModifier.Operation.ADD_VALUE);
        modifier(entity, Attributes.BLOCK_INTERACTION_RANGE, reach, AttributeModifier.Operation.ADD_VALUE);
        // Flight is granted only when the player can't already fly, so a player who had mayfly
        // beforehand keeps it after strip.
        if (c.flight && entity instanceof Player player && !player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
            player.getPersistentData().putBoolean(GRANTED_FLIGHT, true);
        }
        Dragonification.setActive(entity, true);
        // Duration is in seconds and game time is in ticks, 20 per second. At game time 1000 with
        // duration 30, the form ends at tick 1600.
        instance.getOrCreateTag().putLong(END_TICK, entity.level().getGameTime() + c.duration * 20L);
        instance.markDirty();
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.BUBBLE_POP, entity.getX(), entity.getY() + 1, entity.getZ(), 60, 1, 1.5, 1, 0.1);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.0F, 1.3F);
        }
        instance.addMasteryPoint(entity);
    }

    /** Reverts the form through the skill and starts the cooldown. */
    public void deactivate(ManasSkillInstance instance, LivingEntity entity) {
        strip(entity);
        instance.getOrCreateTag().remove(END_TICK);
        instance.setCoolDown(cfg().cooldown, 0);
        instance.markDirty();
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return Dragonification.active(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        long end = instance.getOrCreateTag().getLong(END_TICK);
        // A missing key reads as 0, so the end > 0 test keeps an instance with no stored end tick
        // from being reverted.
        if (end > 0 && entity.level().getGameTime() >= end) deactivate(instance, entity);
    }

    /** Removes every effect of the form, with or without a skill instance. */
    public static void strip(LivingEntity entity) {
        // Removes the shared modifier id from the same five attributes that activate touches. An
        // attribute the entity lacks is skipped.
        for (Holder<Attribute> attr : new Holder[]{Attributes.ATTACK_DAMAGE, Attributes.ARMOR, Attributes.SCALE,
                Attributes.ENTITY_INTERACTION_RANGE, Attributes.BLOCK_INTERACTION_RANGE}) {
            AttributeInstance inst = entity.getAttribute(attr);
            if (inst != null) inst.removeModifier(MOD_ID);
        }
        if (entity instanceof Player player && player.getPersistentData().getBoolean(GRANTED_FLIGHT)) {
            player.getPersistentData().remove(GRANTED_FLIGHT);
            // Creative and spectator players keep their flight, though the flag is still cleared.
            if (!player.isCreative() && !player.isSpectator()) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
        // Clearing the active flag also makes canTick false, so onTick stops running for this
        // form.
        Dragonification.setActive(entity, false);
    }

    private static void modifier(LivingEntity entity, Holder<Attribute> attr, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        // Any earlier modifier with this id is removed first, so calling activate again replaces
        // the values instead of stacking them. An amount of 0 leaves the attribute with no
        // modifier.
        inst.removeModifier(MOD_ID);
        if (amount != 0) inst.addTransientModifier(new AttributeModifier(MOD_ID, amount, op));
    }
}
