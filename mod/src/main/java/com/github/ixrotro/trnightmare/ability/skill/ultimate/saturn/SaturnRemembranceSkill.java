/*
 * Defines the Remembrance extra skill, which does nothing by itself. SaturnCore.remembrance checks
 * that it is held and slotted, and SaturnEvents.onTaken then adds damage taken to Saturn's echo.
 * It costs nothing, cannot be toggled and is never granted through the acquiring requirement.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.saturn;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Saturn: Remembrance — an extra skill with no ability of its own. While it is
 * slotted, damage taken adds echo to Saturn; pressing it shows the current
 * echo.
 */
public class SaturnRemembranceSkill extends Skill {
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/skill/extra/saturn_remembrance.png");

    public SaturnRemembranceSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return 0;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Always false, so this requirement check never grants the skill.
        return false;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance,
                              int mode) {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance,
                                  int mode) {
        return 0;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Marks the learned instance with CannotCopy.
        instance.getOrCreateTag().putBoolean("CannotCopy", true);
        instance.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity,
                          int keyNumber, int mode) {
        // Only the server answers, and only while the skill is slotted.
        if (entity.level().isClientSide() || !isInSlot(entity, instance)) return;
        ManasSkillInstance saturn = SaturnCore.held(entity);
        // Shows Saturn's echo to players, truncated to a whole number; nothing is shown if Saturn
        // is not held.
        if (saturn != null && entity instanceof Player player) {
            player.displayClientMessage(Component
                            .translatable("trnightmare.skill.saturn.echo",
                                    (long) SaturnCore.echo(saturn))
                            .withStyle(ChatFormatting.GOLD),
                    true);
        }
    }
}
