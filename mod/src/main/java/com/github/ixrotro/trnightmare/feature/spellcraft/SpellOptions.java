package com.github.ixrotro.trnightmare.feature.spellcraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a modifier's option (see {@link SpellModifier.OptionKind}) into plain strings and display text.
 * Resistance choices are the {@linkplain SpellWards#RESISTABLE resistable elements}; an element option
 * draws from the design's school elements, excluding the primary element, anything the caster can't
 * reach, and anything another element-picking modifier already holds.
 */
public final class SpellOptions {

    /**
     * Returned as-is for SIZE options and immutable, so callers cannot edit it. Each entry is also
     * the suffix of a size translation key in label().
     */
    public static final List<String> SIZES = List.of("small", "large", "huge");

    private SpellOptions() {
    }

    /** The option strings the caster may pick for a modifier. */
    public static List<String> choices(SpellModifier modifier, SpellDesign design, SpellcraftData data, @Nullable LivingEntity entity) {
        return switch (modifier.optionKind()) {
            case NONE -> List.of();
            case SIZE -> SIZES;
            case RESIST -> {
                List<String> out = new ArrayList<>();
                for (SpellElement el : SpellWards.RESISTABLE) {
                    out.add(el.id());
                }
                yield out;
            }
            case ELEMENT -> {
                List<String> out = new ArrayList<>();
                for (SpellElement el : design.school.elements()) {
                    // The primary element is always a channel already, so it is never offered
                    // again.
                    if (el == design.element) {
                        continue;
                    }
                    if (!el.accessible(data, design.school, entity)) {
                        continue;
                    }
                    // This stops two element-picking modifiers from holding the same element.
                    if (takenByOther(modifier, design, el)) {
                        continue;
                    }
                    out.add(el.id());
                }
                yield out;
            }
        };
    }

    /** {@code true} if another element-picking modifier already holds this element. */
    private static boolean takenByOther(SpellModifier me, SpellDesign design, SpellElement el) {
        for (SpellModifier other : design.resolvedModifiers()) {
            // Skipping itself keeps a modifier's own current pick among its choices.
            if (other == me || other.optionKind() != SpellModifier.OptionKind.ELEMENT) {
                continue;
            }
            // An unset option is null and never equals an element id, so it blocks nothing.
            if (el.id().equals(design.option(other.id()))) {
                return true;
            }
        }
        return false;
    }

    /** The display name of one option value. */
    public static MutableComponent label(SpellModifier modifier, String option) {
        return switch (modifier.optionKind()) {
            case NONE -> Component.literal(option);
            case SIZE -> Component.translatable("trnightmare.spellcraft.size." + option);
            // An unknown element id is labelled as FLAME instead of failing.
            case RESIST, ELEMENT -> Component.translatable(SpellElement.byId(option, SpellElement.FLAME).key());
        };
    }

    /** A modifier's name with its option appended, or just the name when unset. */
    public static MutableComponent display(SpellModifier modifier, SpellDesign design) {
        String option = design.option(modifier.id());
        // A stored option on a modifier that takes none is ignored, and only the name is shown.
        if (option == null || !modifier.hasOptions()) {
            return Component.translatable(modifier.key());
        }
        return Component.translatable("trnightmare.spellcraft.modifier.with_option",
                Component.translatable(modifier.key()), label(modifier, option));
    }

    @Nullable
    public static SpellElement element(@Nullable String id) {
        if (id == null) {
            return null;
        }
        // Returns null for an unknown id, unlike SpellElement.byId, which falls back. Callers rely
        // on null to mean "no element".
        for (SpellElement el : SpellElement.values()) {
            if (el.id().equals(id)) {
                return el;
            }
        }
        return null;
    }

    /**
     * The elements a spell channels. The primary always counts; the dual and third element options
     * each add their element. A missing or duplicated element adds nothing.
     */
    public static Channels channels(SpellDesign design) {
        List<SpellElement> elements = new ArrayList<>();
        elements.add(design.element);
        SpellElement dual = element(design.option(SpellModifiers.DUAL_ELEMENT.id()));
        // A dual element equal to the primary adds nothing and leaves the magic channel in place.
        if (dual != null && !elements.contains(dual)) {
            elements.add(dual);
        }
        // The magic channel exists only when no dual element joined the primary.
        boolean magic = elements.size() == 1;
        SpellElement third = element(design.option(SpellModifiers.THIRD_ELEMENT.id()));
        if (third != null && !elements.contains(third)) {
            elements.add(third);
        }
        return new Channels(elements, magic);
    }

    /** The element channels and the magic channel — what {@link #channelText} draws. */
    public record Channels(List<SpellElement> elements, boolean magic) {

        /** How many channels the spell is split across. */
        public int count() {
            return elements.size() + (magic ? 1 : 0);
        }
    }

    /**
     * The channel mix of a spell: one translated name per channel, split by {@code ·}, each suffixed
     * with its share: {@code ⅓} out of three channels, {@code ½} out of two, nothing otherwise.
     */
    public static MutableComponent channelText(SpellDesign design) {
        Channels channels = channels(design);
        // channels() always yields 2 or 3 here. Primary alone is primary plus magic, 2. Primary
        // plus dual is 2. Either of those plus a third is 3.
        String share = switch (channels.count()) {
            case 3 -> "\u2153";
            case 2 -> "\u00bd";
            default -> "";
        };
        MutableComponent out = Component.empty();
        boolean first = true;
        for (SpellElement el : channels.elements()) {
            // The separator goes before every entry but the first.
            if (!first) {
                out.append(" \u00b7 ");
            }
            out.append(Component.translatable(el.key())).append(share.isEmpty() ? "" : " " + share);
            first = false;
        }
        if (channels.magic()) {
            // The magic channel is always drawn last, after every element.
            out.append(" \u00b7 ").append(Component.translatable("trnightmare.spellcraft.damage.magic"))
                    .append(share.isEmpty() ? "" : " " + share);
        }
        return out;
    }
}
