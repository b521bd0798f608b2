package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The death line for a kill by a custom spell.
 *
 * The template is the spell's own text: {caster}, {victim}, {spell}. Left blank it falls back to
 * the shipped default line.
 */
public final class SpellcraftDeathMessages {
    /**
     * Only these three tokens are replaced; any other braced text stays literal.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{(victim|caster|spell)}");

    private SpellcraftDeathMessages() {}

    /**
     * The death message for damage dealt by a custom spell, or null for anything else.
     */
    public static @Nullable Component of(DamageSource source, LivingEntity victim) {
        if (!(source instanceof TensuraDamageSource tensura)) return null;
        ManasSkillInstance ability = tensura.tensura$getAbilityInstance();
        // Sources without a custom spell give null, so the caller keeps its usual message.
        if (ability == null || !(ability.getSkill() instanceof CustomSpellMagic)) return null;
        var design = CustomSpellMagic.design(ability);
        if (design == null) return null;
        Entity caster = source.getEntity();
        // Damage with no causing entity names a translated "someone" instead.
        var who = caster != null ? caster.getDisplayName()
                : Component.translatable("trnightmare.spellcraft.death.someone");
        return compose(design, victim.getDisplayName(), who);
    }

    /** Fills the design's template with the victim, caster and spell name. */
    public static MutableComponent compose(SpellDesign design, Component victim, Component caster) {
        var spell = spellName(design);
        var template = design.deathMessage;
        // A template of only whitespace also counts as blank.
        if (template.isBlank()) {
            return Component.translatable("trnightmare.spellcraft.death.default", victim, caster, spell);
        }

        var out = Component.empty();
        Matcher matcher = TOKEN.matcher(template);
        int last = 0;
        while (matcher.find()) {
            // Text between tokens is kept; no empty literal is appended when tokens touch.
            if (matcher.start() > last) out.append(Component.literal(template.substring(last, matcher.start())));
            out.append(switch (matcher.group(1)) {
                case "victim" -> victim;
                case "caster" -> caster;
                // "spell" is the only other group the pattern can match.
                default -> spell;
            });
            last = matcher.end();
        }
        if (last < template.length()) out.append(Component.literal(template.substring(last)));
        return out;
    }

    /**
     * The spell name, coloured with the brighter of its two visual colours.
     */
    public static MutableComponent spellName(SpellDesign design) {
        // An unnamed design shows the translated untitled text, resolved to a plain string here.
        String name = design.name.isBlank() ? Component.translatable("trnightmare.spellcraft.untitled").getString()
                : design.name;
        int colour = brighter(design.visual.primary(), design.visual.secondary());
        return Component.literal(name).withStyle(style -> style.withColor(TextColor.fromRgb(colour)));
    }

    private static int brighter(int a, int b) {
        // On equal luminance the primary colour wins.
        return luminance(a) >= luminance(b) ? a : b;
    }

    private static int luminance(int rgb) {
        // Weighted luma per thousand: pure red 0xFF0000 gives 76245, pure green gives 149685, so
        // green counts as brighter. The maximum, 255000, fits in an int.
        return ((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114;
    }
}
