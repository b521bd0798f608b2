package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;

/** The compiled spell's stat block. */
public final class CompiledSpell {
    /** Casting time in seconds. */
    public float chantSeconds;
    /** Mana cost. */
    public double cost;
    /** Skill cooldown in seconds. */
    public float cooldown;
    /** Damage scale multiplier. */
    public float power;
    /** Projectile reach multiplier. */
    public float range;
    /** Area-effect radius multiplier. */
    public float radius;
    /** Effect duration multiplier. */
    public float duration;
    /** Projectiles per cast (1 = single). */
    public int count = 1;
    /** Entities each projectile can pass through. */
    public int pierce;
    /** Projectile homing strength. */
    public float homing;
    /** Explosive blast on impact. */
    public float explode;
    /** Projectile travel speed multiplier. */
    public float speed = 1.6F;
    /** Beam draw width. */
    public float width;
    /** Effect potency. */
    public float potency = 1;
    /** Effect size. */
    public float size = 1;
    /** Magic-resistance penetration. */
    public int bypass;
    /** Absorbed before it reaches the health bar — a barrier's guard. */
    public int ward;
    /** Draws targets toward the impact point. */
    public boolean pull;
    /** Mind-axis affliction level. */
    public int hexer;
    /** Bolt hops to a further foe. */
    public int chain;
    /** Projectile rebounds after the first wall. */
    public int bounce;
    /** Parts into weaker bolts. */
    public int split;
    /** Strikes a second time inside a beat. */
    public float echo;
    /** Beam held — a channelled sustain. */
    public int channel;
    /** Channel output, in fraction of the damage scale per pulse. */
    public float channelPower = 0.45F;
    /** Ticks between channel pulses. */
    public int pulse = 10;
    /** Mana refund on impact. */
    public int rearm;
    public boolean overcast;
    /** Falling cast height. */
    public int fall;
    /** Hex trigger charges. */
    public int charges;
    /** Resists ordinary dispelling. */
    public boolean exalted;
    /** Enfolds the caster in a ring of mana for the spell's run. */
    public boolean surround;
    /** A Judgement cast. */
    public boolean judgement;
    /** Rune progression tier the spell is judged by. */
    public SpellProgression.Tier tier = SpellProgression.Tier.NOVICE;
    /** This spell is recorded as mastered. */
    public boolean mastered;
    public float gravity;
    /** Fan spread between bolts — negative = the spellcraft default. */
    public float spread = -1;
    /** Ground lingers for this many seconds. */
    public float linger;
    /** Linger radius — 0 = the spellcraft default. */
    public float lingerRadius;
    /** Spellcraft-compiled (otherwise hand-built effect shapes read only the fields they know). */
    public boolean spellcraft = true;

    /**
     * Field-by-field copy. A new field must be added here, or copies fall back to its declared
     * default.
     */
    public CompiledSpell copy() {
        CompiledSpell s = new CompiledSpell();
        s.chantSeconds = chantSeconds; s.cost = cost; s.cooldown = cooldown; s.power = power; s.range = range;
        s.radius = radius; s.duration = duration; s.count = count; s.pierce = pierce; s.homing = homing; s.explode = explode; s.speed = speed;
        s.width = width; s.potency = potency; s.size = size; s.bypass = bypass; s.ward = ward; s.pull = pull; s.chain = chain; s.bounce = bounce; s.split = split;
        s.echo = echo; s.channel = channel; s.channelPower = channelPower; s.pulse = pulse; s.rearm = rearm; s.overcast = overcast;
        s.gravity = gravity; s.spread = spread; s.linger = linger; s.lingerRadius = lingerRadius; s.tier = tier; s.mastered = mastered; s.charges = charges; s.exalted = exalted;
        s.surround = surround; s.judgement = judgement; s.fall = fall; s.hexer = hexer; s.spellcraft = spellcraft; return s;
    }

    /** Casting time in whole ticks. */
    public int chantTicks() { return Math.max(0, Math.round(chantSeconds * 20)); }

    /** The spell's final cooldown: a floor, plus the fixed additive. Non-spellcraft effects keep their own base cooldown. */
    public float finalCooldown() {
        // Hand-built effects skip the config floor and additive entirely.
        if (!spellcraft) return cooldown;
        NightmareSpellcraftConfig c = NightmareSpellcraftConfig.get();
        // A missing config falls back to a fresh instance's default values.
        if (c == null) c = new NightmareSpellcraftConfig();
        // A negative additive is clamped to 0, so it never shortens the cooldown. The floor
        // applies after the addition. With added 2 and minimum 10, cooldown 3 gives 10 and
        // cooldown 12 gives 14.
        return (float) Math.max(c.spellCooldownMinimum, cooldown + Math.max(0.0, c.spellCooldownAdded));
    }

    /** The final cooldown in whole seconds. */
    public int cooldownSeconds() { return Math.max(0, Math.round(finalCooldown())); }

    /** Chant-length bucket key — the word for how slow the casting is. */
    public String chantKey() {
        String id;
        // Each bound is inclusive. 1.0 gives swift, 2.6 gives chant and 8.0 gives long. Zero,
        // negative and times up to 0.05 all count as chantless.
        if (chantSeconds <= 0.05F) id = "chantless";
        else if (chantSeconds <= 1) id = "swift";
        else if (chantSeconds <= 2.5F) id = "short";
        else if (chantSeconds <= 5) id = "chant";
        else if (chantSeconds <= 8) id = "long";
        else id = "grand";
        // Returns a translation key, not display text.
        return "trnightmare.spellcraft.chant." + id;
    }
}
