/*
 * Runs a two-mode unique skill whose work is handed to SleighBeggyCombat and ChiseForms. On the
 * server, and only while mastery is not negative, each tick runs combat first and then Chise
 * forms. Players reach that tick through tickEveryTick, and other entities reach it through
 * onTick. In phoenix mode, a press toggles the phoenix form once the fire spirit is unlocked. In
 * spirits mode, the held time goes to the combat release, and forgetting the skill dismisses its
 * familiars and ends any active form.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.sleighbeggy.ChiseForms;
import com.github.ixrotro.trnightmare.ability.skill.unique.sleighbeggy.SleighBeggyCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.SleighBeggyConfig;
import com.github.ixrotro.trnightmare.entity.sleighbeggy.SleighFamiliarEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SleighBeggySkill extends Skill implements EveryTickSkill {

    public static final int MODE_SPIRITS = 0;
    public static final int MODE_PHOENIX = 1;

    private static final int MODES = 2;

    public SleighBeggySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/sleigh_beggy.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return SleighBeggyConfig.get().magiculeAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int currentMode, boolean backward) {
        // floorMod wraps in both directions: going backward from 0 gives floorMod(-1, 2) = 1, and
        // going forward from 1 gives floorMod(2, 2) = 0.
        return Math.floorMod(currentMode + (backward ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int currentMode) {
        // Any mode other than MODE_PHOENIX, including an out-of-range value, maps to the spirit
        // manipulation id.
        return currentMode == MODE_PHOENIX ? "sleigh_beggy.phoenix" : "sleigh_beggy.spirit_manipulation";
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 20 * 60 is 1200 ticks, which is 60 seconds at 20 ticks per second.
        return 20 * 60;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are ticked through tickEveryTick; skip them here to avoid double processing.
        if (entity instanceof Player) return;
        tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Client-side calls and negative mastery stop here, so neither helper runs for them.
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        SleighBeggyCombat.tick(instance, entity);
        ChiseForms.tick(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int ticks, int currentMode) {
        // A press acts only in phoenix mode, with the same server and mastery guard as the tick.
        if (currentMode != MODE_PHOENIX || entity.level().isClientSide() || instance.getMastery() < 0) return;
        if (SleighBeggyCombat.unlocked(instance, SleighFamiliarEntity.Kind.FIRE_SPIRIT)) {
            ChiseForms.toggle(instance, entity, ChiseForms.Form.PHOENIX);
        } else if (entity instanceof Player player) {
            // Only players hear about the lock, as a red message whose true overlay flag puts it
            // on the action bar; other entities get nothing.
            player.displayClientMessage(
                    Component.translatable("trnightmare.sleigh_beggy.phoenix.locked").withStyle(ChatFormatting.RED),
                    true);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int currentMode) {
        // Holding is reported only in spirits mode, the one mode whose release is acted on.
        return currentMode == MODE_SPIRITS;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks,
                          int keyNumber, int currentMode) {
        // The held tick count passes to the combat release unchanged.
        if (currentMode != MODE_SPIRITS || entity.level().isClientSide() || instance.getMastery() < 0) return;
        SleighBeggyCombat.release(instance, entity, heldTicks);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Cleanup runs only on the server. Familiars are dismissed first, and then a Chise form is
        // ended only for a server player who has one active.
        if (!entity.level().isClientSide()) {
            SleighBeggyCombat.dismiss(instance, entity);
            // end an active Chise form when the skill is forgotten
            if (entity instanceof ServerPlayer player && ChiseForms.active(player)) {
                ChiseForms.end(instance, player);
            }
        }
    }
}
