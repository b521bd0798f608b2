package com.github.ixrotro.trnightmare.command.smoketest;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Smoke tester for registered {@link MobEffect}s. Each effect is applied to
 * both the arena dummy and the player, has {@code applyEffectTick} driven once
 * directly, lets the dummy take a hit while affected, and is then removed on a
 * finished {@code step} -- or on {@link #abort} too, so an interrupted run
 * doesn't leave the effect on the player afterwards.
 */
public final class EffectProbe implements SmokeTestProbe {

    /** Duration of the applied effect instance, in ticks. */
    private static final int DURATION = 40;
    /** Tick at which to have the dummy take a hit while the effect is active. */
    private static final int HURT_AT = 10;

    private final Holder<MobEffect> effect;
    private final String id;

    /** 0 = not yet applied, >0 = ticks since the effect was applied. */
    private int tick;
    /**
     * Stays false if isInstantenous throws, so the presence checks still run for that effect.
     */
    private boolean instant;
    private LivingEntity dummy;
    /** The *Gone flags are latched per target so a vanished effect is reported once. */
    private boolean onDummy, onPlayer, dummyGone, playerGone;

    public EffectProbe(Holder<MobEffect> effect, String id) {
        this.effect = effect;
        this.id = id;
    }

    @Override public String category() { return "effect"; }
    @Override public String id() { return id; }
    @Override public int weight() { return 0; }

    @Override
    public boolean step(SmokeTestSession session, ServerPlayer player) {
        if (tick == 0) {
            try {
                instant = effect.value().isInstantenous();
            } catch (Throwable t) {
                session.report().fail(category(), id, "isInstantenous", t);
            }

            dummy = session.dummy();
            onDummy = apply(session, player, dummy, "dummy");
            onPlayer = apply(session, player, player, "player");
            tick = 1;
            // The first call only applies the effect. If neither target ended up holding it, the
            // probe is finished, since there is nothing to watch or remove.
            return !onDummy && !onPlayer; // nowhere to observe -> done
        }

        // A non-instant effect is expected to stay present the whole way through;
        // one that disappears early is reported.
        if (!instant) {
            // A dead or removed dummy loses its effects for that reason, for example after the hit
            // at HURT_AT. Only a living, present dummy counts as the effect vanishing.
            if (onDummy && !dummyGone && dummy.isAlive() && !dummy.isRemoved() && !dummy.hasEffect(effect)) {
                dummyGone = true;
                session.report().fail(category(), id, "removedEarly(dummy)",
                        "effect vanished from the dummy at tick " + tick + " of " + DURATION
                                + " (applyEffectTick returned false, or something else stripped it)");
            }
            if (onPlayer && !playerGone && player.isAlive() && !player.hasEffect(effect)) {
                playerGone = true;
                session.report().fail(category(), id, "removedEarly(player)",
                        "effect vanished from the player at tick " + tick + " of " + DURATION
                                + " (applyEffectTick returned false, or something else stripped it)");
            }
        }

        // This fires on one step only, because tick grows by one per step. A dead dummy is not
        // hit.
        if (tick == HURT_AT && onDummy && dummy.isAlive()) {
            try {
                dummy.hurt(player.damageSources().playerAttack(player), 1.0F);
            } catch (Throwable t) {
                session.report().fail(category(), id, "hurtWhileAffected(dummy)", t);
            }
        }

        tick++;
        // The probe finishes at tick 38, two short of DURATION. The run ends before the instance's
        // own 40 ticks are used up, so natural expiry is never reported as removedEarly.
        if (tick >= DURATION - 2) {
            remove(session, dummy, "dummy");
            remove(session, player, "player");
            return true;
        }
        return false;
    }

    /**
     * Applies the effect to the target and drives one immediate
     * {@code applyEffectTick}. Returns whether the effect is now on the target.
     */
    private boolean apply(SmokeTestSession session, ServerPlayer source, LivingEntity target, String who) {
        if (target == null) return false;
        MobEffectInstance instance;
        boolean added;
        try {
            // Uses amplifier 0, not ambient, with particles and icon shown. applyEffectTick below
            // is driven with the same amplifier.
            instance = new MobEffectInstance(effect, DURATION, 0, false, true, true);
            added = target.addEffect(instance, source);
        } catch (Throwable t) {
            session.report().fail(category(), id, "addEffect(" + who + ")", t);
            // If addEffect got partway, this strips the effect. remove() does nothing if the
            // effect never landed.
            remove(session, target, who); // clean up if it blew up midway
            return false;
        }
        // A true from addEffect alone is not trusted. The effect must actually be present to be
        // driven or watched.
        if (!added || !target.hasEffect(effect)) {
            session.report().note(category(), id,
                    "was not applied to the " + who + " (immune, refused, or instantly consumed)");
            return false; // nothing to drive/clean up
        }
        try {
            effect.value().applyEffectTick(target, 0);
        } catch (Throwable t) {
            session.report().fail(category(), id, "applyEffectTick(" + who + ")", t);
            remove(session, target, who);
            return false;
        }
        return true;
    }

    @Override
    public void abort(SmokeTestSession session, ServerPlayer player) {
        // Best-effort: this can arrive mid-run, so strip the effect from both targets.
        remove(session, dummy, "dummy");
        remove(session, player, "player");
    }

    private void remove(SmokeTestSession session, LivingEntity target, String who) {
        if (target == null) return;
        // Calling this on a removed target or one without the effect does nothing. That makes
        // repeated calls from step, apply and abort harmless.
        if (target.isRemoved() || !target.hasEffect(effect)) return;
        try {
            target.removeEffect(effect);
        } catch (Throwable t) {
            session.report().fail(category(), id, "removeEffect(" + who + ")", t);
        }
    }
}
