/*
 * Wires a three-mode unique skill to its Draco helper classes, keeping only mode gating and side
 * checks here. Toggling on or off starts or resets the crowns through DracoCrowns. Death also
 * resets them, and onRespawn restarts them if the skill is still toggled. Presses in modes 0 and 1
 * go to DracoCombat, while mode 2 is a held charge run by DomusAureaSession that can be cycled to
 * or slotted only once the instance is mastered. Per-tick work and both damage hooks go through
 * DracoCombat on the server only: players are ticked through EveryTickSkill and other entities
 * through onTick.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.draco.DomusAureaSession;
import com.github.ixrotro.trnightmare.ability.skill.unique.draco.DracoCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.draco.DracoCrowns;
import com.github.ixrotro.trnightmare.config.ability.skill.DracoConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Draco - Unique slot.
 *
 * <p>Acquiring cost and max mastery come from {@link DracoConfig}.</p>
 *
 * <ul>
 *   <li><b>Draco</b> – pressed; the toggle crowns the wielder.</li>
 *   <li><b>Aurea Poculum</b> – pressed; toggles the poculum.</li>
 *   <li><b>Babalon's Domus Aurea</b> – a held charge, only available once mastered.</li>
 * </ul>
 */
public class DracoSkill extends Skill implements EveryTickSkill {

    /**
     * The Domus index is what nextMode, canBeSlotted and the held and release hooks compare
     * against to gate it behind mastery.
     */
    public static final int MODE_DRACO = 0;
    public static final int MODE_POCULUM = 1;
    public static final int MODE_DOMUS = 2;
    /**
     * Mode count used as both the modulus and the loop bound in nextMode.
     */
    private static final int MODES = 3;

    public DracoSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // The location is built fresh on each call.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/draco.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Read from DracoConfig on every call.
        return DracoConfig.get().magiculeAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // Clamped to at least 1, so a config value of 0 or below still gives a max mastery of 1.
        return Math.max(1, DracoConfig.get().maxMastery);
    }

    // ---- 3-mode rotation (mode 2 only once mastered) -------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backwards) {
        // Steps one mode at a time with floorMod wraparound and returns the first mode allowed.
        // Example, unmastered: forward from 1 reaches 2, which is skipped, then 0; backward from 0
        // reaches 2, which is skipped, then 1. When mastered, the first step is always accepted.
        int mode = currentMode;
        for (int i = 0; i < MODES; i++) {
            mode = Math.floorMod(mode + (backwards ? -1 : 1), MODES);
            // Domus is skipped until mastery arrives.
            if (mode != MODE_DOMUS || instance.isMastered(entity)) return mode;
        }
        return MODE_DRACO;
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Domus can't be slotted before mastery.
        return mode != MODE_DOMUS || instance.isMastered(entity);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Unknown modes fall back to the base class id.
        return switch (mode) {
            case MODE_DRACO -> "draco.draco";
            case MODE_POCULUM -> "draco.aurea_poculum";
            case MODE_DOMUS -> "draco.babalon_domus_aurea";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No magicule cost is charged through this hook for any mode.
        return 0.0D;
    }

    // ---- Draco toggle --------------------------------------------------------------

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed whenever mastery is zero or more.
        return instance.getMastery() >= 0.0D;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Crowns are started and reset on the server only.
        if (!entity.level().isClientSide()) DracoCrowns.start(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) DracoCrowns.reset(instance, entity);
    }

    // ---- Per-tick ------------------------------------------------------------------

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Always ticks; onTick and tickEveryTick do the side and entity-type filtering.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are driven by EveryTickSkill#tickEveryTick instead.
        if (!entity.level().isClientSide() && !(entity instanceof Player)) tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Passing this gives DracoCombat the skill object along with the instance.
        if (!entity.level().isClientSide()) DracoCombat.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The base forget logic runs first, then Draco's combat state is cleaned up on the server.
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) DracoCombat.forget(instance, entity);
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Crowns are cleared on death on the server.
        if (!entity.level().isClientSide()) DracoCrowns.reset(instance, entity);
        return true;
    }

    /** Re-crown a respawned player. */
    public void onRespawn(ManasSkillInstance instance, net.minecraft.server.level.ServerPlayer player, boolean endExit) {
        // Reset runs first so any crown state left from before death is cleared, then crowns
        // restart only if the toggle is still on. There is no side check because the parameter is
        // a server player.
        DracoCrowns.reset(instance, player);
        if (instance.isToggled()) DracoCrowns.start(instance, player);
    }

    // ---- Mode keybinds -------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        switch (mode) {
            // The Draco action is given the skill object; the poculum toggle needs only the
            // instance and entity.
            case MODE_DRACO -> DracoCombat.draco(this, instance, entity);
            case MODE_POCULUM -> DracoCombat.togglePoculum(instance, entity);
            default -> { /* Domus opens its charge bar via onHeld */ }
        }
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only the Domus charge triggers release when the hold is interrupted.
        return mode == MODE_DOMUS;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Domus only.
        if (mode != MODE_DOMUS) return false;
        // Non-Domus modes end the hold immediately. On the client the hold is kept alive so the
        // server decides.
        if (entity.level().isClientSide()) return true;
        // Only server players can charge, and the charge result decides whether the hold goes on;
        // any other entity ends the hold at once.
        return entity instanceof net.minecraft.server.level.ServerPlayer sp
                && DomusAureaSession.charge(instance, sp, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Release is handled only for Domus, on the server, for a server player, and passes the
        // final held tick count.
        if (mode == MODE_DOMUS && !entity.level().isClientSide() && entity instanceof net.minecraft.server.level.ServerPlayer sp)
            DomusAureaSession.release(this, instance, sp, heldTicks);
    }

    // ---- Combat --------------------------------------------------------------------

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        // Any change to the hit is made through the Changeable inside DracoCombat; this hook
        // always returns true.
        if (!attacker.level().isClientSide()) DracoCombat.onDamageEntity(instance, attacker, target, source, damage);
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> damage) {
        // Server-side only like the other combat hooks; the Changeable is handed over so
        // DracoCombat can change the amount taken.
        if (!entity.level().isClientSide()) DracoCombat.onTakenDamage(instance, entity, source, damage);
        return true;
    }

    public static void message(LivingEntity entity, net.minecraft.network.chat.Component text) {
        // Shown in the action bar for players; other entities get nothing.
        if (entity instanceof Player player) player.displayClientMessage(text, true);
    }
}
