/*
 * Defines the catalogue of spell modifiers as static constants, each built with SpellModifier's
 * builder from an id, a tree lane, a node position and any form, type, option or conflict
 * settings. Stat lambdas scale or set fields on a stats object, such as cost, power, chant time
 * and counts, and mastered lambdas apply a second adjustment. The onHit, onCast and onImpact hooks
 * act on entities and the world through a SpellContext. Each constant adds itself to an
 * insertion-ordered map while the class initializes, so all() lists modifiers in declaration
 * order. get() resolves an id against that map first and then a separate hidden map.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.grimoire.GrimoireSeekers;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanityApex;
import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.VanitySiphon;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SpellModifiers {

    private SpellModifiers() {}

    /**
     * Static initializers run in textual order, so both maps must stay declared above every
     * constant that calls register or hidden; moved below, they would still be null when the first
     * constant runs. LinkedHashMap keeps registration order.
     */
    private static final Map<String, SpellModifier> ALL = new LinkedHashMap<>();
    private static final Map<String, SpellModifier> HIDDEN = new LinkedHashMap<>();

    /**
     * Keys by the modifier's own id and returns the same object, so each constant can be
     * registered in its field initializer. A repeated id replaces the earlier map value but keeps
     * its original iteration position, and the earlier constant field still holds its own object.
     */
    private static SpellModifier register(SpellModifier modifier) {
        ALL.put(modifier.id(), modifier);
        return modifier;
    }

    /**
     * Stores into HIDDEN instead of ALL, so such a modifier never appears in all() but can still
     * be found through get().
     */
    private static SpellModifier hidden(SpellModifier modifier) {
        HIDDEN.put(modifier.id(), modifier);
        return modifier;
    }

    /**
     * Worked example of the two lambdas together: with cost 100 the base step gives 150, and the
     * mastered 0.8 brings it to 120, so mastery leaves a net ×1.2 cost while power keeps its ×1.4
     * and chant time its ×1.2.
     */
    public static final SpellModifier EMPOWER = register(SpellModifier.builder("empower", SpellTree.Lane.ARCANE)
            .node(1, 1)
            .stats(s -> {
                s.power *= 1.4f;
                s.cost *= 1.5;
                s.chantSeconds *= 1.2f;
            })
            .mastered(s -> s.cost *= 0.8)
            .build());

    public static final SpellModifier QUICKEN = register(SpellModifier.builder("quicken", SpellTree.Lane.ARCANE)
            .node(2, 2, "mod_empower")
            .stats(s -> {
                // Chant time multiplies again under mastery: 10 s becomes 7 s, and then 5.95 s
                // with the extra 0.85.
                s.chantSeconds *= 0.7f;
                s.cost *= 1.25;
            })
            .mastered(s -> s.chantSeconds *= 0.85f)
            .build());

    public static final SpellModifier CHANNELED = register(SpellModifier.builder("channeled", SpellTree.Lane.ARCANE)
            .node(3, 3, "mod_quicken")
            .forms(SpellForm.PROJECTILE, SpellForm.BEAM, SpellForm.BURST)
            .conflicts("echo")
            .stats(s -> {
                // Both channel values are assigned outright rather than combined with Math.max, so
                // the mastered 7 replaces the base 10 and any value set earlier.
                s.channel = 10;
                s.cost *= 1.2;
            })
            .mastered(s -> s.channel = 7)
            .build());

    public static final SpellModifier EFFICIENT = register(SpellModifier.builder("efficient", SpellTree.Lane.ARCANE)
            .node(2, 3, "mod_quicken")
            .stats(s -> {
                s.cost *= 0.7;
                s.power *= 0.85f;
            })
            .mastered(s -> s.power /= 0.85f)
            .build());

    public static final SpellModifier EXTENDED = register(SpellModifier.builder("extended", SpellTree.Lane.ARCANE)
            .node(3, 4, "mod_efficient")
            .stats(s -> {
                s.range *= 1.5f;
                s.radius *= 1.5f;
                s.duration *= 1.5f;
                s.cost *= 1.2;
            })
            .mastered(s -> {
                s.range *= 1.25f;
                s.radius *= 1.25f;
                s.duration *= 1.25f;
            })
            .build());

    public static final SpellModifier RESIST_DEGRADE = register(SpellModifier.builder("resist_degrade", SpellTree.Lane.ARCANE)
            .node(4, 5, "mod_extended")
            .types(SpellType.OFFENSIVE)
            .stats(s -> {
                // Math.max only raises bypass, so a higher value set by another modifier survives.
                // This guarantees at least 1, or at least 2 once mastered.
                s.bypass = Math.max(s.bypass, 1);
                s.cost *= 1.25;
            })
            .mastered(s -> s.bypass = Math.max(s.bypass, 2))
            .build());

    public static final SpellModifier ECHO = register(SpellModifier.builder("echo", SpellTree.Lane.ARCANE)
            .node(4, 5, "mod_extended")
            .forms(SpellForm.PROJECTILE, SpellForm.BEAM, SpellForm.BURST, SpellForm.SIGIL)
            .stats(s -> {
                // Same floor pattern as bypass: echo becomes at least 0.5, or 0.75 mastered, and
                // is never lowered. The cooldown penalty applies on top.
                s.echo = Math.max(s.echo, 0.5f);
                s.cost *= 1.4;
                s.cooldown *= 1.15f;
            })
            .mastered(s -> s.echo = Math.max(s.echo, 0.75f))
            .build());

    public static final SpellModifier PIERCING = register(SpellModifier.builder("piercing", SpellTree.Lane.PROJECTILE)
            .node(2, 1)
            .forms(SpellForm.PROJECTILE)
            .stats(s -> {
                // Additive rather than floored, so mastery brings the total to six extra pierces
                // over the incoming value.
                s.pierce += 3;
                s.cost *= 1.15;
            })
            .mastered(s -> s.pierce += 3)
            .build());

    public static final SpellModifier HOMING = register(SpellModifier.builder("homing", SpellTree.Lane.PROJECTILE)
            .node(3, 2, "mod_piercing")
            .forms(SpellForm.PROJECTILE)
            .stats(s -> {
                // The base step floors homing at 0.12, but the mastered step assigns exactly 0.25
                // whatever value came before.
                s.homing = Math.max(s.homing, 0.12f);
                s.cost *= 1.2;
            })
            .mastered(s -> s.homing = 0.25f)
            .build());

    public static final SpellModifier VOLLEY = register(SpellModifier.builder("volley", SpellTree.Lane.PROJECTILE)
            .node(4, 3, "mod_homing")
            .forms(SpellForm.PROJECTILE)
            .stats(s -> {
                // Count is floored at 3, or 5 mastered, while power is halved regardless of the
                // count.
                s.count = Math.max(s.count, 3);
                s.power *= 0.5f;
                s.cost *= 1.6;
            })
            .mastered(s -> s.count = Math.max(s.count, 5))
            .build());

    public static final SpellModifier RICOCHET = register(SpellModifier.builder("ricochet", SpellTree.Lane.PROJECTILE)
            .node(2, 2, "mod_piercing")
            .forms(SpellForm.PROJECTILE)
            .stats(s -> {
                // Bounce is floored at 2, or 4 mastered, so a larger incoming value is kept.
                s.bounce = Math.max(s.bounce, 2);
                s.cost *= 1.1;
            })
            .mastered(s -> s.bounce = Math.max(s.bounce, 4))
            .build());

    public static final SpellModifier SPLIT = register(SpellModifier.builder("split", SpellTree.Lane.PROJECTILE)
            .node(4, 4, "mod_volley")
            .forms(SpellForm.PROJECTILE)
            .stats(s -> {
                // Split is floored at 3, or 5 mastered.
                s.split = Math.max(s.split, 3);
                s.cost *= 1.35;
            })
            .mastered(s -> s.split = Math.max(s.split, 5))
            .build());

    public static final SpellModifier EXPLOSIVE = register(SpellModifier.builder("explosive", SpellTree.Lane.IMPACT)
            .node(3, 1, "form_burst")
            .forms(SpellForm.PROJECTILE, SpellForm.BEAM)
            .stats(s -> {
                // Explode is floored at 2.5, or 4.0 mastered.
                s.explode = Math.max(s.explode, 2.5f);
                s.cost *= 1.3;
            })
            .mastered(s -> s.explode = Math.max(s.explode, 4.0f))
            .build());

    public static final SpellModifier LINGERING = register(SpellModifier.builder("lingering", SpellTree.Lane.IMPACT)
            .node(3, 2, "mod_explosive", "form_field")
            .forms(SpellForm.FIELD)
            .stats(s -> {
                // Duration doubles and mastery adds ×1.25 on top, for ×2.5 overall: 4 s becomes 10
                // s.
                s.duration *= 2.0f;
                s.cost *= 1.3;
            })
            .mastered(s -> s.duration *= 1.25f)
            .build());

    public static final SpellModifier SIZE = register(SpellModifier.builder("size", SpellTree.Lane.IMPACT)
            .node(2, 1)
            .option(SpellModifier.OptionKind.SIZE)
            .optionStats((s, option) -> {
                // Selects on the chosen option string. Only "small" and "huge" have their own
                // branches, and every other string takes the default ×1.5 size.
                switch (option) {
                    case "small" -> {
                        s.size *= 0.6f;
                        s.cost *= 0.85;
                    }
                    case "huge" -> {
                        s.size *= 2.0f;
                        s.cost *= 1.6;
                        s.chantSeconds *= 1.15f;
                    }
                    default -> {
                        s.size *= 1.5f;
                        s.cost *= 1.25;
                    }
                }
            })
            .optionMastered((s, option) -> {
                // Under mastery, the huge and default branches divide by their own base factors,
                // so cost 100 → 160 → 100 for huge and 100 → 125 → 100 for the default. The small
                // branch keeps its cost saving and adds ×1.1 power.
                switch (option) {
                    case "small" -> s.power *= 1.1f;
                    case "huge" -> {
                        s.cost /= 1.6;
                        s.chantSeconds /= 1.15f;
                    }
                    default -> s.cost /= 1.25;
                }
            })
            .build());

    public static final SpellModifier CHAIN = register(SpellModifier.builder("chain", SpellTree.Lane.IMPACT)
            .node(4, 3, "mod_explosive")
            .forms(SpellForm.PROJECTILE, SpellForm.BEAM)
            .stats(s -> {
                // Chain is floored at 2, or 4 mastered.
                s.chain = Math.max(s.chain, 2);
                s.cost *= 1.3;
            })
            .mastered(s -> s.chain = Math.max(s.chain, 4))
            .build());

    public static final SpellModifier IGNITE = register(SpellModifier.builder("ignite", SpellTree.Lane.AFFLICTION)
            .node(2, 1)
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.1)
            .onHit((ctx, target, amount) -> {
                // Burn time scales with potency: unmastered at potency 1.5 gives 4 × 1.5 = 6 s,
                // and mastered gives 12 s. VanityApex.hit runs after the burn, with this
                // modifier's id.
                target.igniteForSeconds((ctx.mastered() ? 8f : 4f) * ctx.spell.potency);
                VanityApex.hit(ctx, target, "ignite");
            })
            .build());

    public static final SpellModifier FROSTBIND = register(SpellModifier.builder("frostbind", SpellTree.Lane.AFFLICTION)
            .node(2, 2, "mod_ignite")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.1)
            .onHit((ctx, target, amount) -> {
                // Amplifier values count from 0, so this is Slowness II, or Slowness III when
                // mastered. Passing the caster records it as the source of the effect.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        ctx.effectTicks(3f), ctx.mastered() ? 2 : 1, false, true, true), ctx.caster);
                VanityApex.hit(ctx, target, "frostbind");
            })
            .build());

    public static final SpellModifier BLINDING = register(SpellModifier.builder("blinding", SpellTree.Lane.AFFLICTION)
            .node(2, 2, "mod_ignite")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.1)
            .onHit((ctx, target, amount) -> {
                // Mastery swaps the blindness effect rather than lengthening it; both branches use
                // the same 3-second base and amplifier 0.
                if (ctx.mastered()) {
                    target.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS),
                            ctx.effectTicks(3f), 0, false, true, true), ctx.caster);
                } else {
                    target.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.FLASHED_BLINDNESS),
                            ctx.effectTicks(3f), 0, false, true, true), ctx.caster);
                }
                VanityApex.hit(ctx, target, "blinding");
            })
            .build());

    public static final SpellModifier PARALYZE = register(SpellModifier.builder("paralyze", SpellTree.Lane.AFFLICTION)
            .node(3, 3, "mod_frostbind")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.25)
            .onHit((ctx, target, amount) -> {
                // Mastery doubles the paralysis base time from 1.5 to 3 seconds before effectTicks
                // converts it.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        ctx.effectTicks(ctx.mastered() ? 3f : 1.5f), 0, false, true, true), ctx.caster);
                VanityApex.hit(ctx, target, "paralyze");
            })
            .build());

    public static final SpellModifier SIPHON = register(SpellModifier.builder("siphon", SpellTree.Lane.AFFLICTION)
            .node(4, 4, "mod_paralyze")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.2)
            .onHit((ctx, target, amount) -> {
                // When VanitySiphon claims the context it takes over the whole hit. Otherwise the
                // caster heals a share of the damage: 20 damage heals 3, or 5 mastered. This
                // branch has no friendly check.
                if (VanitySiphon.handles(ctx)) {
                    VanitySiphon.onHit(ctx, target, amount);
                } else {
                    ctx.caster.heal(amount * (ctx.mastered() ? 0.25f : 0.15f));
                }
            })
            .build());

    public static final SpellModifier SPATIAL_BLOCKADE = register(SpellModifier.builder("spatial_blockade", SpellTree.Lane.AFFLICTION)
            .node(4, 4, "mod_paralyze")
            .types(SpellType.OFFENSIVE, SpellType.UTILITY)
            .stats(s -> s.cost *= 1.25)
            .onHit((ctx, target, amount) -> {
                // Only non-friendly targets are blocked, for a 5-second base or 10 when mastered.
                if (!ctx.friendly(target)) {
                    target.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                            ctx.effectTicks(ctx.mastered() ? 10f : 5f), 0, false, true, true), ctx.caster);
                }
            })
            .build());

    public static final SpellModifier HEX = register(SpellModifier.builder("hex", SpellTree.Lane.AFFLICTION)
            .node(3, 3, "mod_blinding")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.2)
            .onHit((ctx, target, amount) -> {
                if (!ctx.friendly(target)) {
                    // Hostile targets get a hex mark with a 10 or 20 second base duration and a
                    // 0.20 or 0.30 value; VanityApex.hit fires only inside this branch.
                    SpellMarks.hex(ctx.caster, target, ctx.effectTicks(ctx.mastered() ? 20f : 10f),
                            ctx.mastered() ? 0.30f : 0.20f);
                    VanityApex.hit(ctx, target, "hex");
                }
            })
            .build());

    public static final SpellModifier REGENERATION = register(SpellModifier.builder("regeneration", SpellTree.Lane.SUPPORT)
            .node(2, 1)
            .types(SpellType.SUPPORTIVE, SpellType.DEFENSIVE)
            .onHit((ctx, target, amount) -> {
                // Only friendly targets benefit. Amplifier 1 means Regeneration II. No source
                // entity is passed, unlike the hostile effects.
                if (ctx.friendly(target)) {
                    target.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                            ctx.effectTicks(ctx.mastered() ? 10f : 5f), 1, false, true, true));
                }
            })
            .build());

    public static final SpellModifier CLEANSE = register(SpellModifier.builder("cleanse", SpellTree.Lane.SUPPORT)
            .node(2, 2, "mod_regeneration")
            .types(SpellType.SUPPORTIVE, SpellType.DEFENSIVE)
            .onHit((ctx, target, amount) -> {
                if (!ctx.friendly(target)) return;
                // Iterates over a copy because removeEffect changes the entity's live effect
                // collection, and changing it while iterating over it directly would throw. Any
                // effect not in the beneficial category is removed, neutral ones included, and
                // fire is then cleared.
                for (MobEffectInstance effect : new ArrayList<>(target.getActiveEffects())) {
                    if (!effect.getEffect().value().isBeneficial()) {
                        target.removeEffect(effect.getEffect());
                    }
                }
                target.clearFire();
                if (ctx.mastered()) {
                    target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                            ctx.effectTicks(5f), 0, false, true, true));
                }
            })
            .build());

    public static final SpellModifier HASTE = register(SpellModifier.builder("haste", SpellTree.Lane.SUPPORT)
            .node(3, 3, "mod_cleanse")
            .types(SpellType.SUPPORTIVE, SpellType.UTILITY)
            .onHit((ctx, target, amount) -> {
                if (ctx.friendly(target)) {
                    // Friendly targets get Speed II, or Speed III mastered, for an 8-second base.
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,
                            ctx.effectTicks(8f), ctx.mastered() ? 2 : 1, false, true, true));
                }
            })
            .build());

    public static final SpellModifier RESIST = register(SpellModifier.builder("resist", SpellTree.Lane.SUPPORT)
            .node(3, 3, "mod_cleanse")
            .types(SpellType.DEFENSIVE, SpellType.SUPPORTIVE)
            .option(SpellModifier.OptionKind.RESIST)
            .stats(s -> s.cost *= 1.15)
            .onHit((ctx, target, amount) -> {
                // The element is read from the design's "resist" option. With no resolvable
                // element the hook returns before the friendly check, so nothing happens to
                // anyone.
                SpellElement element = SpellOptions.element(ctx.design.option("resist"));
                if (element == null) return;
                if (ctx.friendly(target)) {
                    // The ward uses 0.3 for 10 s, or 0.5 for 15 s mastered, both passed through
                    // effectTicks.
                    SpellWards.apply(target, element, ctx.mastered() ? 0.5 : 0.3,
                            ctx.effectTicks(ctx.mastered() ? 15f : 10f));
                }
            })
            .build());

    public static final SpellModifier BARRIER = register(SpellModifier.builder("barrier", SpellTree.Lane.SUPPORT)
            .node(3, 4, "mod_haste", "type_defensive")
            .types(SpellType.DEFENSIVE)
            .stats(s -> {
                // Incremented rather than floored, so the base adds one ward and mastery a second.
                s.ward++;
                s.cost *= 1.2;
            })
            .mastered(s -> s.ward++)
            .build());

    public static final SpellModifier PULL = register(SpellModifier.builder("pull", SpellTree.Lane.UTILITY)
            .node(2, 1, "type_utility")
            .types(SpellType.UTILITY)
            .stats(s -> s.pull = true)
            .mastered(s -> s.power *= 1.3f)
            .build());

    public static final SpellModifier LEVITATE = register(SpellModifier.builder("levitate", SpellTree.Lane.UTILITY)
            .node(2, 2, "mod_pull")
            .types(SpellType.UTILITY, SpellType.OFFENSIVE)
            .onHit((ctx, target, amount) -> {
                // Levitation applies only to non-friendly targets: 2 s base, or 4 s mastered.
                if (!ctx.friendly(target)) {
                    target.addEffect(new MobEffectInstance(MobEffects.LEVITATION,
                            ctx.effectTicks(ctx.mastered() ? 4f : 2f), 0, false, true, true), ctx.caster);
                }
            })
            .build());

    public static final SpellModifier BLINK = register(SpellModifier.builder("blink", SpellTree.Lane.UTILITY)
            .node(4, 3, "mod_levitate")
            .types(SpellType.UTILITY)
            .forms(SpellForm.PROJECTILE, SpellForm.BEAM)
            .mastered(s -> s.cooldown *= 0.7f)
            .onImpact((ctx, at) -> {
                LivingEntity caster = ctx.caster;
                // Teleports only a living caster in the same level as the spell, so a caster that
                // died or changed dimension stays put.
                if (caster.isAlive() && caster.level() == ctx.level) {
                    caster.teleportTo(at.x, at.y, at.z);
                    // Resetting fallDistance means fall built up before the teleport is not
                    // counted when the caster next lands.
                    caster.fallDistance = 0f;
                }
            })
            .build());

    public static final SpellModifier DUAL_ELEMENT = register(SpellModifier.builder("dual_element", SpellTree.Lane.ELEMENTS)
            .node(3, 2)
            .types(SpellType.OFFENSIVE)
            .option(SpellModifier.OptionKind.ELEMENT)
            .stats(s -> s.cost *= 1.2)
            .mastered(s -> s.power *= 1.1f)
            .build());

    /**
     * Mastery divides chant time by the base 1.1, cancelling that penalty while the ×1.35 cost
     * remains.
     */
    public static final SpellModifier THIRD_ELEMENT = register(SpellModifier.builder("third_element", SpellTree.Lane.ELEMENTS)
            .node(6, 4, "mod_dual_element")
            .types(SpellType.OFFENSIVE)
            .option(SpellModifier.OptionKind.ELEMENT)
            .stats(s -> {
                s.cost *= 1.35;
                s.chantSeconds *= 1.1f;
            })
            .mastered(s -> s.chantSeconds /= 1.1f)
            .build());

    public static final SpellModifier GEOMANCY = register(SpellModifier.builder("geomancy", SpellTree.Lane.ELEMENTS)
            .node(3, 1, "discovery:attuned")
            .stats(s -> s.cost *= 1.1)
            .onCast(ctx -> ctx.spell.power *=
                    SpellGeomancy.read(ctx.level, ctx.caster, ctx.design.element, ctx.mastered()).factor())
            .build());

    public static final SpellModifier LUNAR = register(SpellModifier.builder("lunar", SpellTree.Lane.CELESTIAL)
            .node(2, 1, "discovery:full_moon")
            .conflicts("solar")
            .stats(s -> s.cost *= 1.1)
            .onCast(ctx -> ctx.spell.power *= SpellCelestial.lunar(ctx.level, ctx.mastered()))
            .build());

    public static final SpellModifier SOLAR = register(SpellModifier.builder("solar", SpellTree.Lane.CELESTIAL)
            .node(2, 1, "discovery:high_noon")
            .conflicts("lunar")
            .stats(s -> s.cost *= 1.1)
            .onCast(ctx -> ctx.spell.power *= SpellCelestial.solar(ctx.level, ctx.caster.blockPosition().above(), ctx.mastered()))
            .build());

    public static final SpellModifier TIDEBOUND = register(SpellModifier.builder("tidebound", SpellTree.Lane.CELESTIAL)
            .node(3, 2, "mod_lunar")
            .stats(s -> s.cost *= 1.15)
            .onCast(ctx -> {
                // Skyless levels skip the whole hook, leaving cooldown and potency unchanged.
                if (SpellCelestial.skyless(ctx.level)) return;
                // Worked values: at full moon (brightness 1) the cooldown factor is 1 and potency
                // ×1.5, or ×1.8 mastered. At new moon (0) the cooldown is ×0.7, or ×0.55 mastered,
                // and potency is ×1. At 0.5 mastered, the cooldown is ×0.775 and potency ×1.4.
                float moon = ctx.level.getMoonBrightness();
                ctx.spell.cooldown *= 1f - (ctx.mastered() ? 0.45f : 0.30f) * (1f - moon);
                ctx.spell.potency *= 1f + (ctx.mastered() ? 0.8f : 0.5f) * moon;
            })
            .build());

    /**
     * Shared by the lost-page hooks: converts seconds through effectTicks, records the caster as
     * source, and uses non-ambient, visible particles with an icon.
     */
    private static void afflict(SpellContext ctx, LivingEntity target, Holder<MobEffect> effect, float seconds, int amplifier) {
        target.addEffect(new MobEffectInstance(effect, ctx.effectTicks(seconds), amplifier, false, true, true), ctx.caster);
    }

    public static final SpellModifier FEAR = register(SpellModifier.builder("fear", SpellTree.Lane.LOST_PAGES)
            .node(1, 1, "discovery:page_fear")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.15)
            .onHit((ctx, target, amount) -> {
                if (!ctx.friendly(target)) {
                    // A design level of 4 or more raises the amplifier from 0 to 1; the duration
                    // base is 4 s, or 6 s mastered.
                    afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                            ctx.mastered() ? 6f : 4f, ctx.design.level >= 4 ? 1 : 0);
                }
            })
            .build());

    public static final SpellModifier INSANITY = register(SpellModifier.builder("insanity", SpellTree.Lane.LOST_PAGES)
            .node(1, 2, "discovery:page_insanity")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.2)
            .onHit((ctx, target, amount) -> {
                if (ctx.friendly(target)) return;
                // The amplifier is 1, or 2 from design level 4, so insanity is never at base level
                // here.
                afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),
                        ctx.mastered() ? 8f : 5f, ctx.design.level >= 4 ? 2 : 1);
                // MADNESS is added only from design level 5 and only while its holder is bound, so
                // an unbound entry is never turned into an effect instance.
                if (ctx.design.level >= 5 && NightmareMobEffects.MADNESS.isBound()) {
                    afflict(ctx, target, NightmareMobEffects.MADNESS, ctx.mastered() ? 4f : 2.5f, 0);
                }
            })
            .build());

    public static final SpellModifier SLEEP = register(SpellModifier.builder("sleep", SpellTree.Lane.LOST_PAGES)
            .node(1, 3, "discovery:page_sleep")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.2)
            .onHit((ctx, target, amount) -> {
                if (ctx.friendly(target)) return;
                // From design level 4, a bound UNCONSCIOUS effect replaces drowsiness with a
                // shorter 2 or 3 seconds. If the holder is unbound, any level falls back to
                // drowsiness.
                if (ctx.design.level >= 4 && NightmareMobEffects.UNCONSCIOUS.isBound()) {
                    afflict(ctx, target, NightmareMobEffects.UNCONSCIOUS, ctx.mastered() ? 3f : 2f, 0);
                } else {
                    afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS),
                            ctx.mastered() ? 8f : 5f, 0);
                }
            })
            .build());

    public static final SpellModifier POISON = register(SpellModifier.builder("poison", SpellTree.Lane.LOST_PAGES)
            .node(1, 4, "discovery:page_poison")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.15)
            .onHit((ctx, target, amount) -> {
                if (ctx.friendly(target)) return;
                // Poison gains amplifier 1 from design level 3, one level earlier than the other
                // lost-page effects.
                afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON),
                        ctx.mastered() ? 8f : 5f, ctx.design.level >= 3 ? 1 : 0);
                // From design level 4, infection is added alongside the poison with a longer 6 or
                // 10 second base.
                if (ctx.design.level >= 4) {
                    afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.INFECTION),
                            ctx.mastered() ? 10f : 6f, 0);
                }
            })
            .build());

    public static final SpellModifier CORRODE = register(SpellModifier.builder("corrode", SpellTree.Lane.LOST_PAGES)
            .node(1, 1, "discovery:page_corrode")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.15)
            .onHit((ctx, target, amount) -> {
                if (!ctx.friendly(target)) {
                    // Same pattern as fear, but with a 5 or 8 second base.
                    afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.CORROSION),
                            ctx.mastered() ? 8f : 5f, ctx.design.level >= 4 ? 1 : 0);
                }
            })
            .build());

    public static final SpellModifier BURDEN = register(SpellModifier.builder("burden", SpellTree.Lane.LOST_PAGES)
            .node(1, 2, "discovery:page_burden")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.15)
            .onHit((ctx, target, amount) -> {
                if (!ctx.friendly(target)) {
                    // Burden follows the same rule: amplifier 1 from design level 4, with 5 or 8
                    // seconds.
                    afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                            ctx.mastered() ? 8f : 5f, ctx.design.level >= 4 ? 1 : 0);
                }
            })
            .build());

    public static final SpellModifier FRAGILITY = register(SpellModifier.builder("fragility", SpellTree.Lane.LOST_PAGES)
            .node(1, 3, "discovery:page_fragility")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.2)
            .onHit((ctx, target, amount) -> {
                if (!ctx.friendly(target)) {
                    // Fragility matches burden's durations and amplifier rule.
                    afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                            ctx.mastered() ? 8f : 5f, ctx.design.level >= 4 ? 1 : 0);
                }
            })
            .build());

    public static final SpellModifier SILENCE = register(SpellModifier.builder("silence", SpellTree.Lane.LOST_PAGES)
            .node(1, 4, "discovery:page_silence")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.25)
            .onHit((ctx, target, amount) -> {
                if (ctx.friendly(target)) return;
                // Silence always uses amplifier 0. From design level 4, a brief ANTI_SKILL of 1.5
                // or 2.5 seconds is added.
                afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.SILENCE),
                        ctx.mastered() ? 5f : 3f, 0);
                if (ctx.design.level >= 4) {
                    afflict(ctx, target, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                            ctx.mastered() ? 2.5f : 1.5f, 0);
                }
            })
            .build());

    public static final SpellModifier JUDGEMENT = register(SpellModifier.builder("judgement", SpellTree.Lane.ANALYSIS)
            .node(3, 3, "discovery:analysis_fairy_law")
            .types(SpellType.OFFENSIVE)
            .stats(s -> {
                // Sets the judgement flag, and mastery nearly undoes the cost penalty: 1.15 × 0.87
                // ≈ 1.0005.
                s.judgement = true;
                s.cost *= 1.15;
            })
            .mastered(s -> s.cost *= 0.87)
            .build());

    public static final SpellModifier BLOOD_LOSS = register(SpellModifier.builder("blood_loss", SpellTree.Lane.ANALYSIS)
            .node(2, 2, "discovery:analysis_swarm_of_flies")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.15)
            .onHit((ctx, target, amount) -> {
                // Requires damage actually dealt, a target still alive and a non-friendly target.
                // The bleed uses the first of ctx.damageSources(), so that list must not be empty,
                // and scales its last argument from twice the spell's power.
                if (amount > 0 && target.isAlive() && !ctx.friendly(target)) {
                    GrimoireSeekers.addBleed(ctx.level, target, ctx.damageSources().get(0),
                            ctx.mastered() ? 35 : 25, 100, 0.1, ctx.spell.power * 2f);
                }
            })
            .build());

    public static final SpellModifier REPULSE = register(SpellModifier.builder("repulse", SpellTree.Lane.ANALYSIS)
            .node(2, 1, "discovery:analysis_wrath_of_the_gods")
            .types(SpellType.OFFENSIVE)
            .conflicts("pull")
            .stats(s -> s.cost *= 1.1)
            .onHit((ctx, target, amount) -> {
                // Secondary hits are skipped, so only the primary hit of a cast applies knockback.
                if (ctx.friendly(target) || ctx.secondary) return;
                Vec3 away = target.position().subtract(ctx.caster.position());
                Vec3 flat = new Vec3(away.x, 0, away.z);
                // Only the horizontal offset sets the direction. When the target is within 0.01
                // blocks horizontally, the squared length falls under 1.0E-4 and normalizing would
                // be unstable, so the caster's look direction is used instead; its vertical part
                // is dropped below either way.
                Vec3 dir = flat.lengthSqr() < 1.0E-4 ? ctx.caster.getLookAngle() : flat.normalize();
                // Force grows with design level and mastery: level 3 mastered gives (1 + 0.6) ×
                // 1.4 = 2.24 horizontally, with a fixed 0.35 upward.
                double force = (1.0 + 0.2 * ctx.design.level) * (ctx.mastered() ? 1.4 : 1.0);
                SpellTechniques.pull(ctx, target, new Vec3(dir.x * force, 0.35, dir.z * force));
            })
            .build());

    public static final SpellModifier MOONFALL = register(SpellModifier.builder("moonfall", SpellTree.Lane.ANALYSIS)
            .node(3, 3, "discovery:analysis_dark_moon")
            .forms(SpellForm.BURST)
            .stats(s -> {
                // Fall is assigned, not floored, so mastery replaces 24 with 14. The power and
                // radius bonuses apply only through the base step.
                s.fall = 24;
                s.power *= 1.35f;
                s.radius *= 1.15f;
                s.cost *= 1.25;
            })
            .mastered(s -> s.fall = 14)
            .build());

    public static final SpellModifier SOUL_REAP = register(SpellModifier.builder("soul_reap", SpellTree.Lane.ANALYSIS)
            .node(3, 2, "discovery:analysis_soul_toll")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.1)
            .onHit((ctx, target, amount) -> {
                // Triggers only on the killing hit, with damage dealt and the target no longer
                // alive. It refunds a share of the spell's cost: a 200-cost spell returns 50, or
                // 80 mastered.
                if (amount > 0 && !target.isAlive()) {
                    EnergyHelper.gainMagicule(ctx.caster, ctx.spell.cost * (ctx.mastered() ? 0.4 : 0.25),
                            EnergyHelper.GainType.NORMAL);
                }
            })
            .build());

    public static final SpellModifier CORPSE_BURST = register(SpellModifier.builder("corpse_burst", SpellTree.Lane.ANALYSIS)
            .node(3, 2, "discovery:analysis_corpse_bloom")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.2)
            .onHit((ctx, target, amount) -> {
                // Needs a kill from a non-secondary hit, so hits flagged secondary cannot start
                // another burst. The burst is centred on the corpse's bounding box with radius 3
                // plus design level, so level 2 gives 5.
                if (amount > 0 && !target.isAlive() && !ctx.secondary) {
                    SpellExecutor.burst(ctx.derive(ctx.mastered() ? 0.75f : 0.5f, 1f),
                            target.getBoundingBox().getCenter(), 3f + ctx.design.level, 1f, true);
                }
            })
            .build());

    public static final SpellModifier RESONANT = register(SpellModifier.builder("resonant", SpellTree.Lane.ANALYSIS)
            .node(2, 1, "discovery:analysis_resonance")
            .types(SpellType.OFFENSIVE)
            .stats(s -> s.cost *= 1.15)
            .onHit((ctx, target, amount) -> {
                // Marks only living, non-friendly targets that took damage, passing 100 with 0.10
                // and 0.50, or 0.15 and 0.75 mastered.
                if (amount > 0 && target.isAlive() && !ctx.friendly(target)) {
                    SpellMarks.resonate(ctx.caster, target, 100,
                            ctx.mastered() ? 0.15f : 0.10f, ctx.mastered() ? 0.75f : 0.50f);
                }
            })
            .build());

    public static final SpellModifier REFINED = register(SpellModifier.builder("refined", SpellTree.Lane.ANALYSIS)
            .node(2, 1, "discovery:analysis_zoltraak")
            .stats(s -> {
                // Cost falls to 0.75, and to 0.675 with the mastered 0.9, while chant time drops
                // to 0.8.
                s.cost *= 0.75;
                s.chantSeconds *= 0.8f;
            })
            .mastered(s -> s.cost *= 0.9)
            .build());

    public static Collection<SpellModifier> all() {
        // A read-only view in registration order; callers cannot add or remove modifiers through
        // it, and hidden modifiers are not included.
        return Collections.unmodifiableCollection(ALL.values());
    }

    // Looks up registered modifiers first, then hidden ones.
    @Nullable
    public static SpellModifier get(String id) {
        SpellModifier modifier = ALL.get(id);
        // Returns null when neither map holds the id; an id present in both resolves to the ALL
        // entry.
        return modifier != null ? modifier : HIDDEN.get(id);
    }
}
