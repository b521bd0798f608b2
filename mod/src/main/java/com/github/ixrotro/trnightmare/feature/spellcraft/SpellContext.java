package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * One cast, resolved: the compiled numbers plus the handles a delivery or effect needs, and the
 * composition of the cast's damage sources. Sources are created by the library
 * ({@code Magic.createSource}); magic type, element, spiritual flag and bypass level are applied
 * on top of them here.
 */
public final class SpellContext {
    public final ServerLevel level;
    public final LivingEntity caster;
    public final ManasSkillInstance instance;
    public final int mode;
    public final SpellDesign design;
    public final CompiledSpell spell;
    public final List<SpellModifier> modifiers;
    /** True for contexts derived for extra packets. */
    public final boolean secondary;

    /** Mutable per-cast credit/state that derived contexts share by reference. */
    public static final class Credit {
        public boolean landed;
        public boolean mastery = true;
        public boolean scroll;
        /**
         * Mutated through shared references, so any context holding this Credit sees the
         * additions.
         */
        public final Set<UUID> countered = new HashSet<>();
    }

    /**
     * A reflected twin: same design and instance, cast by the reflector, power scaled on a copied
     * {@link CompiledSpell}, with a fresh {@code scroll} credit, no mastery, and one more reflection.
     */
    public SpellContext reflected(LivingEntity reflector, float powerMult) {
        // The original cast's spell stays unchanged.
        CompiledSpell s = spell.copy();
        s.power *= powerMult;
        Credit child = new Credit();
        child.scroll = true;
        child.mastery = false;
        // The twin gets a fresh credit, so its hits never set landed on the original cast. Unlike
        // derive, it keeps count, split, echo and chain, and it is not secondary.
        SpellContext r = new SpellContext(level, reflector, instance, mode, design, s, magic, false, child);
        // Depth grows only here, while derive and withPower copy it unchanged.
        r.reflections = reflections + 1;
        return r;
    }

    /** Reflection depth of this context. */
    public int reflections;

    private final Magic magic;
    /** Credit shared across all contexts derived from the same cast. */
    public final Credit credit;

    public SpellContext(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, int mode,
                        SpellDesign design, CompiledSpell spell, Magic magic) {
        this(level, caster, instance, mode, design, spell, magic, false, new Credit());
    }

    public SpellContext(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, int mode,
                        SpellDesign design, CompiledSpell spell, Magic magic, Credit credit) {
        this(level, caster, instance, mode, design, spell, magic, false, credit);
    }

    private SpellContext(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, int mode,
                         SpellDesign design, CompiledSpell spell, Magic magic, boolean secondary, Credit credit) {
        this.level = level;
        this.caster = caster;
        this.instance = instance;
        this.mode = mode;
        this.design = design;
        this.spell = spell;
        // Modifiers are resolved once per context from the design.
        this.modifiers = design.resolvedModifiers();
        this.magic = magic;
        this.secondary = secondary;
        this.credit = credit;
    }

    /**
     * A secondary context for an extra packet: power and size scaled, count/split/echo/chain reset
     * so it resolves as a single packet without recursion; it shares this cast's credit.
     */
    public SpellContext derive(float powerMult, float sizeMult) {
        CompiledSpell s = spell.copy(); // never mutate the shared spell
        s.power *= powerMult;
        s.size *= sizeMult;
        // Explode is scaled separately because compile already multiplied it by size.
        s.explode *= sizeMult;
        // Without these resets, a derived packet could spawn further packets of its own.
        s.count = 1;
        s.split = 0;
        s.echo = 0;
        s.chain = 0;
        SpellContext sub = new SpellContext(level, caster, instance, mode, design, s, magic, true, credit);
        sub.reflections = this.reflections; // inherit reflection depth
        return sub;
    }

    /**
     * A copy with scaled power that never mutates the shared spell and keeps the credit, the
     * secondary flag and the reflection depth.
     */
    public SpellContext withPower(float powerMult) {
        CompiledSpell s = spell.copy();
        s.power *= powerMult;
        SpellContext sub = new SpellContext(level, caster, instance, mode, design, s, magic, secondary, credit);
        sub.reflections = this.reflections;
        return sub;
    }

    /** The cast's damage sources: one per element channel, plus one for the magic channel. */
    public List<DamageSource> damageSources() {
        SpellOptions.Channels ch = SpellOptions.channels(design);
        List<DamageSource> out = new ArrayList<>(ch.count());
        for (SpellElement e : ch.elements()) {
            TensuraDamageSource s = tune(magic.createSource(
                    instance, caster, e.damageType(design.form, design.technique), mode));
            if (e.physical()) {
                // Physical elements drop the magic type and count as physical-converted.
                s.tensura$setMagicType(null);
                s.tensura$setPhysicalConverted();
            } else {
                s.tensura$setMagicType(Magic.MagicType.SPIRITUAL);
            }
            if (e.tensura() != null) {
                s.tensura$setElement(e.tensura());
            }
            if (e.spiritual()) {
                s.tensura$setSpiritual();
            }
            out.add((DamageSource) s);
        }
        if (ch.magic()) { // the aspectual magic channel
            TensuraDamageSource d = tune(magic.createSource(
                    instance, caster, TensuraDamageTypes.MAGIC_GENERIC, mode));
            d.tensura$setMagicType(Magic.MagicType.ASPECTUAL);
            out.add((DamageSource) d);
        }
        // The damage ceiling is shared across all channels of the cast.
        SpellDamageCap.limit(design, spell, out);
        return out;
    }

    /** Raises the source's resistance bypass level to the spell's, never lowering it. */
    private TensuraDamageSource tune(DamageSource s) {
        TensuraDamageSource d = (TensuraDamageSource) s;
        // A zero bypass leaves the library-assigned level untouched.
        if (spell.bypass > 0) {
            d.tensura$setResistanceBypassLevel(
                    Math.max(d.tensura$getResistanceBypassLevel(), spell.bypass));
        }
        return d;
    }

    /** True for the caster itself, its allies, and subordinates in either direction. */
    public boolean friendly(LivingEntity e) {
        // Alliance is checked in both directions, and subordination in either direction also
        // counts.
        return e == caster || e.isAlliedTo(caster) || caster.isAlliedTo(e)
                || SubordinateHelper.isSubordinate(caster, e)
                || SubordinateHelper.isSubordinate(e, caster);
    }

    public boolean mastered() {
        return spell.mastered;
    }

    /** Effect/duration ticks scaled by the spell's potency, at least one tick. */
    public int effectTicks(float seconds) {
        // For example, 3 s at potency 1.5 gives 90 ticks. Potency 0 still yields 1 tick.
        return Math.max(1, Math.round(seconds * spell.potency * 20));
    }
}
