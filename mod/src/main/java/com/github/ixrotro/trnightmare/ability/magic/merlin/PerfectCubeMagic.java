/*
 * Raises a cube around the aimed living target or, failing that, around the caster, and lets the
 * key be held to keep extending it. onPressed clears the holding flag, and only after begin
 * succeeds does it cast, set the flag and store a deadline game time in the skill tag. onHeld
 * reads both tag values on the server each tick, and onRelease clears the flag. echo reuses raise
 * with a duration scaled by the cast's power. The cube is looked up by the caster's UUID through
 * MerlinMagicHelper, so holding only has an effect while the helper still reports a cube for this
 * entity.
 */
package com.github.ixrotro.trnightmare.ability.magic.merlin;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Cubo Perfetto (Perfect Cube) — un nemico mirato viene imprigionato nel cubo, altrimenti il cubo
 * circonda chi lancia. Tenendo premuto lo si prolunga, pagando ogni secondo, fino al limite configurato.
 */
public class PerfectCubeMagic extends AbstractMerlinMagic {
    /**
     * Set only after a successful press; cleared on release, on a refused cast, on timeout, on a
     * missing cube or when a drain payment fails.
     */
    private static final String TAG_HOLDING = "CubeHolding";
    /**
     * Absolute game time: a press at time 1000 with cubeMaxHoldTicks 200 lets holding extend the
     * cube until game time passes 1200.
     */
    private static final String TAG_HOLD_UNTIL = "CubeHoldUntil";

    @Override
    protected double baseCost() {
        return cfg().cubeMagiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cubeCooldown;
    }

    @Override
    protected double castRange() {
        return cfg().cubeRange;
    }

    @Override
    public boolean mirrored() {
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Cleared before begin, so a refused cast cannot leave a stale flag from an earlier press
        // for onHeld to act on.
        instance.getOrCreateTag().putBoolean(TAG_HOLDING, false);
        if (!begin(instance, entity, mode, baseCost())) {
            return;
        }
        MerlinCast cast = MerlinCast.of(entity, castRange(), 1.0f, false);
        entity.swing(InteractionHand.MAIN_HAND, true);
        raise(cast, cfg().cubeDurationTicks);
        instance.getOrCreateTag().putBoolean(TAG_HOLDING, true);
        instance.getOrCreateTag().putLong(TAG_HOLD_UNTIL, entity.level().getGameTime() + cfg().cubeMaxHoldTicks);
        finish(instance, entity, mode, cooldownSeconds());
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return true;
        }
        if (!instance.getOrCreateTag().getBoolean(TAG_HOLDING)) {
            return false;
        }
        MerlinMagicHelper.Cube cube = MerlinMagicHelper.cubeOf(entity.getUUID());
        // The comparison is strict, so the tick exactly at the deadline still extends the cube.
        if (cube == null || entity.level().getGameTime() > instance.getOrCreateTag().getLong(TAG_HOLD_UNTIL)) {
            instance.getOrCreateTag().putBoolean(TAG_HOLDING, false);
            return false; // cubo assente o tempo massimo superato
        }
        if (cube.sealed()) {
            return true; // sigillato: niente drenaggio e niente allungamento
        }
        // Pays once every 20 held ticks, never at tick 0; at ticks 100, 200 and so on it also adds
        // a mastery point, so one point for every fifth payment.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            if (!MerlinMagicHelper.pay(entity, instance, cfg().cubeDrainPerSecond)) {
                instance.getOrCreateTag().putBoolean(TAG_HOLDING, false);
                return false;
            }
            if (heldTicks % 100 == 0) {
                instance.addMasteryPoint(entity);
            }
        }
        MerlinMagicHelper.extendCube(entity.getUUID(), 12); // tenendolo, il cubo viene prolungato
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        instance.getOrCreateTag().putBoolean(TAG_HOLDING, false);
    }

    /**
     * With cubeDurationTicks 100, a power of 0.1 gives 10 ticks, which is raised to the 20-tick
     * floor.
     */
    @Override
    public void echo(ManasSkillInstance instance, MerlinCast cast) {
        // Durata scalata dal potere, almeno 20 tick.
        raise(cast, Math.max(20, (int) (cfg().cubeDurationTicks * cast.power())));
    }

    /**
     * The target is the aimed entity only if it is living and alive; otherwise it is the caster.
     * prison is true only when the helper judges the target an enemy, so aiming at an ally places
     * a non-prison cube around that ally. A trapped player gets the message in the action bar.
     */
    private void raise(MerlinCast cast, int duration) {
        LivingEntity sl = cast.caster();
        LivingEntity target = (cast.aimed() instanceof LivingEntity l && l.isAlive()) ? l : sl;
        boolean prison = MerlinMagicHelper.enemy(sl, target);
        MerlinMagicHelper.placeCube(sl, target, prison, duration);
        if (prison && target instanceof Player victim) {
            victim.displayClientMessage(Component.translatable("trnightmare.magic.merlin.cube.trapped")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }
}
