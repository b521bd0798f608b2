/*
 * Ties the CommandmentSkill hooks to SelflessnessDomain and SelflessnessConfig. Unlike the other
 * press-based Commandments, pressing casts nothing, spends nothing and sets no cooldown. It only
 * shows the player a status line for Burden. Because canIgnoreCoolDown returns true, the press
 * still reaches onPressed while Burden is cooling down, which is when the cooldown message is
 * needed.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.SelflessnessConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Selflessness — "burden". A Ten Commandment skill that opens and closes the Selflessness
 * domain; it costs no Magicule, and pressing it only reports Burden's cooldown or slot status.
 */
public class CommandmentSelflessnessSkill extends CommandmentSkill {
    public CommandmentSelflessnessSkill() {
        super("selflessness", "burden");
    }

    @Override
    protected double acquireCost() {
        return SelflessnessConfig.get().epAcquirement;
    }

    @Override
    protected boolean tenCommandmentOnly() {
        return SelflessnessConfig.get().tenCommandmentOnly;
    }

    @Override
    protected void openDomain(LivingEntity holder) {
        SelflessnessDomain.openDomain(holder);
    }

    @Override
    protected void closeDomain(LivingEntity holder) {
        SelflessnessDomain.closeDomain(holder);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Zero cost for every mode, since pressing does nothing that should drain Magicule.
        return 0;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true; // pressing only reports status, so it stays usable during the cooldown
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Mobs holding the skill get nothing, since only a Player has a message target.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        // Three outcomes: while on cooldown, a gray message carrying the remaining cooldown value.
        // Otherwise a light purple "ready" if isInSlot reports the skill slotted, or "not_slotted"
        // if not.
        Component status = instance.onCoolDown(MODE_ACTIVE)
                ? Component.translatable("trnightmare.selflessness.burden.cooldown",
                instance.getCoolDown(MODE_ACTIVE)).withStyle(ChatFormatting.GRAY)
                : Component.translatable(isInSlot(entity)
                ? "trnightmare.selflessness.burden.ready"
                : "trnightmare.selflessness.burden.not_slotted").withStyle(ChatFormatting.LIGHT_PURPLE);
        // Passing true sends the message to the action bar instead of chat.
        player.displayClientMessage(status, true);
    }
}
