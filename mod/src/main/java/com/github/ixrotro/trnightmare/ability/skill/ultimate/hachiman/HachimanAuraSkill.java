/*
 * Defines an extra skill that has no toggle, costs no aura or magicules and always fails its own
 * acquisition check. When it is learned, the skill marks itself with a "CannotCopy" tag. When it
 * is pressed on the server while equipped, it shows the player a gold action-bar status line. That
 * line gives the current and maximum aura stacks and the active banner, all read from
 * HachimanCore.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class HachimanAuraSkill extends Skill {

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/extra/hachiman_aura_amplification.png");

    public HachimanAuraSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // This skill cannot be copied.
        instance.getOrCreateTag().putBoolean("CannotCopy", true);
        // Flags the instance as changed after its tag was edited, so the new "CannotCopy" value is
        // not left only in memory.
        instance.markDirty();
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs only on the server and only when this skill is in one of the entity's active slots;
        // otherwise the press does nothing.
        if (entity.level().isClientSide() || !isInSlot(entity, instance)) return;
        // With no value from HachimanCore.held, no status is shown, so pressing the skill without
        // that state is silent.
        if (HachimanCore.held(entity) == null) return;
        if (entity instanceof Player p) {
            // Passing true shows the text on the action bar instead of in chat. The banner's key
            // finishes its translation key, for example FLAME gives
            // "trnightmare.skill.hachiman.banner.flame".
            p.displayClientMessage(Component.translatable("trnightmare.skill.hachiman.aura.status",
                            HachimanCore.stacks(entity), HachimanCore.cfg().auraMaxStacks,
                            Component.translatable("trnightmare.skill.hachiman.banner."
                                    + HachimanCore.banner(entity).key()))
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Returns false for every player and EP amount, so this requirement check never grants the
        // skill.
        return false;
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return 0;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }
}
