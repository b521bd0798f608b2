package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.feature.spellcraft.SpellContext;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * The apex effects — a design's elemental effect lands as a status effect on the hit
 * when Siphon handles the spell and the design is at apex level.
 */
public final class VanityApex {
    private VanityApex() {}

    /** Design level at which the apex effects apply. */
    public static final int APEX_POWER = 4;

    /**
     * Siphon's spell hits {@code target}: an apex-level design's
     * element afflicts it. A dead/friendly target skips the effect.
     */
    public static void hit(SpellContext ctx, LivingEntity target, String effect) {
        // Skipped unless Siphon handles the spell, the design level is at least APEX_POWER, and
        // the target is alive and not friendly.
        if (!VanitySiphon.handles(ctx) || ctx.design.level < APEX_POWER || ctx.friendly(target)
            || !target.isAlive()) return;
        // An unknown effect name does nothing.
        switch (effect) {
            case "ignite" -> afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 3);
            case "frostbind" -> afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.FROST), 2);
            case "blinding" -> afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION), 2);
            case "paralyze" -> afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 2);
            case "hex" -> afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.CURSE), 4);
            default -> {}
        }
    }

    private static void afflict(SpellContext ctx, LivingEntity target, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect, float seconds) {
        // Amplifier 0, not ambient, with particles and icon shown; the caster is recorded as the
        // source. Seconds convert to ticks through the context.
        target.addEffect(new MobEffectInstance(effect, ctx.effectTicks(seconds), 0, false, true, true), ctx.caster);
    }

}
