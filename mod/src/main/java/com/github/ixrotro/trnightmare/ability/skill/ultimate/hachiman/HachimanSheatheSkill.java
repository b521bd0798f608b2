/*
 * Sheathe is an Extra Skill that, on a server-side press from an equipped slot, asks
 * HachimanCore.sheathe to act through the Blade the owner holds. It costs no aura or magicules and
 * cannot be toggled, so presses are its only entry point. A successful sheathe starts the
 * configured cooldown and adds mastery. A failed one shows a grey action-bar note and starts no
 * cooldown.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Extra Skill granted with Hachiman: a press sheathes through the held Blade,
 * then goes on cooldown.
 */
public class HachimanSheatheSkill extends Skill {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/extra/hachiman_sheathe.png");

    public HachimanSheatheSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    // Never acquired on its own; Hachiman grants it.
    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        return false;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return 0.0D;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    /**
     * With toggling off, the skill does nothing through an on/off state; everything happens in
     * onPressed.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Marks the skill as not copyable.
        instance.getOrCreateTag().putBoolean("CannotCopy", true);
        instance.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Presses from a skill instance that is not in one of the owner's slots are ignored.
        if (!isInSlot(entity, instance)) return;

        // Without the Blade there is nothing to sheathe.
        if (HachimanCore.held(entity) == null) return;

        // Both conditions must hold to stop the press: an entity that canIgnoreCoolDown accepts
        // may press through a running cooldown.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return;
        // A false result from sheathe means nothing was sheathed, so the press returns before the
        // cooldown and mastery below and costs nothing.
        if (!HachimanCore.sheathe(instance, entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.hachiman.sheathe.empty")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }

        // The cooldown comes from config in seconds and is set only for the pressed mode.
        instance.setCoolDown(HachimanCore.cfg().sheatheCooldownSeconds, mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }
}
