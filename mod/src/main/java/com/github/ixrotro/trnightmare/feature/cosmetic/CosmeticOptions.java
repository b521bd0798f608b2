/*
 * Defines, in one static initializer, every cosmetic option and menu section on the server, then
 * answers menu actions with a snapshot packet. Each Builder takes the next section id and adds its
 * options to the shared OPTIONS list, where an option's id is its position; done() then appends
 * the finished Section. Because of this, a builder must be finished before the next one is
 * created. handle checks an action, wraps or sanitizes the value, and tests the section gate, the
 * royal lock and the clan look unlock. It then calls the setter and resyncs the spirit union if
 * the section asks for it. Every call ends with a snapshot that reads every option's getter, and
 * handleRace takes its own path through RaceCosmetics but ends in the same snapshot.
 */
package com.github.ixrotro.trnightmare.feature.cosmetic;

import com.github.ixrotro.trnightmare.effect.SpiritUnionEffect;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmetics;
import com.github.ixrotro.trnightmare.network.play2client.CosmeticSnapshotPacket;
import com.github.ixrotro.trnightmare.race.DemonClan;

import io.github.manasmods.tensura.ability.magic.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The cosmetics browser and its options menu, which are defined once server-side. Each
 * option supplies a getter and a setter and its choices, so adding a cosmetic is one
 * builder call. The menu sends an action packet and gets back a freshly-read snapshot,
 * so every control shows what the player is actually wearing.
 */
public final class CosmeticOptions {

    /**
     * Action codes passed to handle. ACTION_OPEN changes nothing and only sets the reply's open
     * flag. ACTION_SET reads target as an option id and value as the choice. ACTION_ALL reads
     * target as a section id and value as on when nonzero. Any other code changes nothing, but a
     * snapshot is still sent.
     */
    public static final int ACTION_OPEN = 0;
    public static final int ACTION_SET = 1;
    public static final int ACTION_ALL = 2;

    /** A section that belongs to no particular clan. */
    public static final int ANY_CLAN = -1;

    /** The section holding the looks of other clans a player can wear. */
    public static final int CLAN_LOOKS = -2;

    /** The royalFrom of options which have no royal-only choices. */
    public static final int NO_LOCK = -1;
    /**
     * Notice key handle sends back when it refuses a choice because Option.locked reports it
     * locked for a player who is not royal.
     */
    public static final String ROYAL_ONLY = "trnightmare.cosmetic.demon_clan.sigil.royal_only";
    /** Notice sent when the chosen clan look has not been unlocked. */
    public static final String LOOK_LOCKED = "trnightmare.cosmetic.clan_look.locked";
    /**
     * Labels for two-state options; index 1 means on, so getters map true to 1 and setters test v
     * == 1.
     */
    private static final String[] TOGGLE = {"Off", "On"};
    /** Spirit Union armor, where the value 1 means hidden. */
    private static final String[] SHOWN = {"Shown", "Hidden"};

    /**
     * Labels for the Eyes choices of the Dark, Wind and Water unions. Their getters subtract 1 and
     * their setters add 1, so a stored 1 shows as index 0, and picking index 2 stores 3.
     */
    private static final String[] EYES = {"1x2", "2x2", "2x1"};

    /** Spell recolors. */
    private static final int[] SPELL_SWATCHES = {
            -1, 0x2F6BFF, 0x22D8F0, 0xFF2A2A, 0xB0102E,
            0x1A1D3C, 0x1E1E1E, 0x4E7A2C, 0x18C85A, 0xD8DEEE};

    /** Dark Union body. */
    private static final int[] DARK_BODY_SWATCHES = {0x1A1A20, 0x7A0610};

    /** Dark Union eyes. */
    private static final int[] DARK_EYE_SWATCHES = {0x0A0A0C, 0xFF2A1A, 0x2E8BFF, 0xFFFFFF};

    /** Wind Union eyes. */
    private static final int[] WIND_EYE_SWATCHES = {0xFF2A1A, 0x0A0A0C, 0xFFD21E, 0xFFFFFF, 0x2E8BFF};

    /** Wind Union cloaks. */
    private static final int[] WIND_CLOAK_SWATCHES = {0x5FE36A, 0xFF8A1E, 0xE6EDF5, 0x3FA7FF};

    /** Wind Union stripes. */
    private static final int[] WIND_STRIPE_SWATCHES = {0x121212, 0xF4F4F4, 0xFFD21E, 0x1E5BFF};

    /** Water Union colors. */
    private static final int[] WATER_SWATCHES = {0x6FD8F2, 0x2F7BFF, 0xE4F0FA, 0x1A2230, 0x8C96A2};

    /** Fire Union skin, tattoos and wraps. */
    private static final int[] FIRE_SKIN_SWATCHES = {0x8E3A2C, 0x2E2E34, 0xF0E9E3, 0x8C9098, 0x3E5675};
    /**
     * Option.swatch indexes these tables directly, so entry i of each array is the color drawn for
     * choice i of its option.
     */
    private static final int[] FIRE_TATTOO_SWATCHES = {0xFF9A1E, 0xFFE14A, 0x101010, 0xFFFFFF};
    private static final int[] FIRE_WRAP_SWATCHES = {0x121014, 0xE8E6E2, 0x6E6E74};

    /** Space Union colors. */
    private static final int[] SPACE_SWATCHES = {
            0x16161C, 0xD8303F, 0xF4C84A, 0xF6F6FA, 0x8AF6EC};

    /** Space Union eyes. */
    private static final int[] SPACE_EYE_SWATCHES = {0xFFFFFF, 0x0A0A0C, 0xFF2A1A, 0x3F8CFF};

    /**
     * Entry i is the Goddess Color option's swatch for choice i; any index past the end gives -1.
     */
    private static final int[] GODDESS_SWATCHES = {
            0xDCE6F4, 0xEEE0C2, 0xF0C654, 0xCBD0D8, 0xB8DCF6,
            0xF6C6D8, 0x36323F, 0xD8605E};
    /**
     * FAIRY_ACCENT_SWATCHES repeats these eight entries in the same order, so the Color and Accent
     * options draw the same color at the same index.
     */
    private static final int[] FAIRY_SWATCHES = {
            0xEAF6FF, 0xD8CCF6, 0xF8C8E2, 0xC8F4DC, 0xF8F2A8,
            0xF6D2A0, 0xBCE0F8, 0xC8A8F0};

    /** {@link #FAIRY_SWATCHES} plus a last choice with no color. */
    private static final int[] FAIRY_ACCENT_SWATCHES = {
            0xEAF6FF, 0xD8CCF6, 0xF8C8E2, 0xC8F4DC, 0xF8F2A8,
            0xF6D2A0, 0xBCE0F8, 0xC8A8F0, -1};

    /**
     * Shared by the normal Demon Clan Color option and its Assault Mode twin, so both draw
     * identical colors at each index.
     */
    private static final int[] DEMON_SWATCHES = {
            0x4A3A5A, 0x7A1A22, 0x6A2E9A, 0x1E4878, 0x7A7A84};

    /**
     * One cosmetic choice. Everything the browser needs to render and set it travels in
     * the definition.
     *
     * @param none    the choice that stands for no color, or -1
     */
    public record Option(int id, int section, Component label, String[] choices,
                         ToIntFunction<ServerPlayer> getter,
                         BiConsumer<ServerPlayer, Integer> setter, int royalFrom,
                         @Nullable int[] swatches, int none) {

        /**
         * A choice is locked only for a non-color option with a royal threshold. The choice must
         * be at or past royalFrom, WingCosmetics.royalMark must accept it, and the player must not
         * be royal. With royalFrom 4, as the Sigil options use, choice 3 is never locked, while
         * choice 5 is locked for a non-royal player exactly when royalMark(5) is true. Color
         * options always return false because their swatches are non-null.
         */
        public boolean locked(int choice, boolean royal) {
            return swatches == null && royalFrom != NO_LOCK && choice >= royalFrom
                    && WingCosmetics.royalMark(choice) && !royal;
        }

        /** Whether the choices are colors, and should draw their own swatches. */
        public boolean color() {
            return swatches != null;
        }

        /** The color a value stands for, or -1 if it has none. */
        public int swatch(int value) {
            // Custom values, as CosmeticColor.custom recognises them, carry their own color and
            // skip the table. Any other value is an index: on a five-entry table, value 4 gives
            // the fifth swatch, while 5 or -2 give -1. A non-color option gives -1 for every
            // non-custom value.
            if (CosmeticColor.custom(value)) return CosmeticColor.rgb(value);
            return swatches != null && value >= 0 && value < swatches.length ? swatches[value] : -1;
        }

        /** The option's swatch colors, or null if it is not a color option. */
        @Nullable
        public int[] swatches() {
            return swatches;
        }
    }

    /**
     * One menu section: a title and hint, the options under it, the layer toggles that
     * belong to it, and {@code setAll}, which turns every layer toggle on or off at once.
     */
    public record Section(int id, Component title, Component hint, int clan,
                          @Nullable Element union, boolean unionSync,
                          List<Option> options, List<Option> toggles,
                          @Nullable BiConsumer<ServerPlayer, Boolean> setAll,
                          @Nullable Predicate<ServerPlayer> gate) {
        /** The element whose spirit union this section styles. */
        @Nullable public Element union() { return union; }
        /** Turns every layer of the section on or off, or null if it has no layers. */
        @Nullable public BiConsumer<ServerPlayer, Boolean> setAll() { return setAll; }
        /** Whether the section applies to this player; absent means no gate. */
        @Nullable public Predicate<ServerPlayer> gate() { return gate; }
    }

    /**
     * Every registered option in id order. An option's id equals its index here, because each is
     * built with OPTIONS.size() as its id just before it is added. Hidden options are in this list
     * even though no Section lists them.
     */
    private static final List<Option> OPTIONS = new ArrayList<>();
    /**
     * Sections in id order. A Builder takes SECTION_LIST.size() as its id when constructed, and
     * done() appends it, so ids match indices only while each builder is finished before the next
     * is created, as the static block does.
     */
    private static final List<Section> SECTION_LIST = new ArrayList<>();
    /**
     * Read-only views over the two lists above; those lists fill only while the static initializer
     * runs.
     */
    public static final List<Option> ALL = Collections.unmodifiableList(OPTIONS);
    public static final List<Section> SECTIONS = Collections.unmodifiableList(SECTION_LIST);

    /** Ids of options the client handles specially. */
    public static final int DEMON_MARK_MODE;
    /**
     * Id of the Clan Look option, which handle checks against the player's unlocked looks mask
     * before setting.
     */
    public static final int CLAN_LOOK;

    /** The Spells page: its section id and the id of its first option. */
    public static final int SPELL_SECTION;
    /**
     * Spell options take consecutive ids from here, one per SpellCosmetics.Spell constant in
     * declaration order.
     */
    public static final int SPELL_OPTIONS;

    /** The Necronomicon page: its section id and the id of its first option. */
    public static final int NECRO_SECTION;
    /**
     * One consecutive id per NecroCosmetics.Part constant, starting here.
     */
    public static final int NECRO_OPTIONS;

    /** The Dragon Scales page. Its Known and face options are hidden from the section's
     *  option list, so their ids are named here. */
    public static final int DRAGON_SCALE_SECTION, DRAGON_SCALE_TARGET;
    /**
     * Id of the Opacity option; Fill, Lines, Rim, Line Glow and the hat option follow it in that
     * order.
     */
    public static final int DRAGON_SCALE_OPACITY;
    /**
     * KNOWN is a read-only option: its getter reports DragonScaleCosmetics.knownMask and its
     * setter does nothing. FACE is the first of nine consecutive hidden ids, one per face axis 0
     * to 8.
     */
    public static final int DRAGON_SCALE_KNOWN, DRAGON_SCALE_FACE;

    /** The Take Over page, shaped the same way. */
    public static final int TAKE_OVER_SECTION, TAKE_OVER_TARGET;
    /**
     * Id of Skin Opacity; the four Take Over color options follow it.
     */
    public static final int TAKE_OVER_OPACITY;
    /**
     * Same shape as the dragon scale pair: a read-only known mask, then nine hidden face ids
     * starting at TAKE_OVER_FACE.
     */
    public static final int TAKE_OVER_KNOWN, TAKE_OVER_FACE;

    /**
     * Collects one section's options and appends each to the global OPTIONS list at once, so
     * option ids are handed out in call order across all builders. The Section record exists only
     * after done().
     */
    private static final class Builder {
        /**
         * Captured at construction, so creating a second Builder before calling done() on the
         * first would give both the same section id.
         */
        private final int section = SECTION_LIST.size();
        private final Component title;
        private final Component hint;
        private final List<Option> options = new ArrayList<>();
        private final List<Option> toggles = new ArrayList<>();
        /**
         * Sections not tied to one clan keep this default; clan() replaces it.
         */
        private int clan = ANY_CLAN;
        @Nullable private Element union;
        private boolean unionSync;
        @Nullable private java.util.function.BiConsumer<ServerPlayer, Boolean> setAll;
        @Nullable private java.util.function.Predicate<ServerPlayer> gate;

        /**
         * Title and hint are wrapped as literal text, not translation keys.
         */
        private Builder(String title, String hint) {
            this.title = Component.literal(title);
            this.hint = Component.literal(hint);
        }

        // Registers an option that is not listed in the section's options and returns its id.
        private int hidden(String label, String[] choices, ToIntFunction<ServerPlayer> getter,
                           java.util.function.BiConsumer<ServerPlayer, Integer> setter) {
            // Hidden options carry no lock and no swatches. They go into OPTIONS but not into the
            // section's options list, so the client finds their values in the snapshot only at the
            // id the caller stores.
            Option option = new Option(OPTIONS.size(), section, Component.literal(label), choices,
                    getter, setter, NO_LOCK, null, -1);
            OPTIONS.add(option);
            // The id is returned so the static block can keep it in a public field.
            return option.id();
        }

        /**
         * For a player who fails the predicate, handle ignores changes in this section, and the
         * snapshot leaves its id out of the gate list.
         */
        private Builder gate(java.util.function.Predicate<ServerPlayer> gate) {
            this.gate = gate;
            return this;
        }

        /** Changes in this section resync the player's spirit union. */
        private Builder sync() { this.unionSync = true; return this; }

        /** The section styles an element's spirit union. */
        private Builder union(Element element) { this.union = element; return sync(); }

        /**
         * The clan number is copied into the Section as given; the snapshot reports the player's
         * own clan beside it.
         */
        private Builder clan(int clan) {
            this.clan = clan;
            return this;
        }

        /** Adds the eye height and side choices of one union, and spacing if asked. */
        private Builder eyePosition(Element element, boolean spacing) {
            // Options are added in the order height, side, then spacing, so their ids are
            // consecutive.
            choice("Eye Height", SpiritUnionCosmetics.EYE_RAISES,
                    p -> SpiritUnionCosmetics.eyeRaise(p, element),
                    (p, v) -> SpiritUnionCosmetics.setEyeRaise(p, element, v));
            choice("Eye Side", SpiritUnionCosmetics.EYE_SIDES,
                    p -> SpiritUnionCosmetics.eyeSide(p, element),
                    (p, v) -> SpiritUnionCosmetics.setEyeSide(p, element, v));
            // The Space union passes false and gets only height and side.
            if (spacing) {
                choice("Eye Spacing", SpiritUnionCosmetics.EYE_SPREADS,
                        p -> SpiritUnionCosmetics.eyeSpread(p, element),
                        (p, v) -> SpiritUnionCosmetics.setEyeSpread(p, element, v));
            }
            return this;
        }

        private Builder choice(String label, String[] choices,
                               ToIntFunction<ServerPlayer> getter,
                               java.util.function.BiConsumer<ServerPlayer, Integer> setter) {
            // Plain choices get NO_LOCK, so Option.locked never applies to them.
            return choice(Component.literal(label), choices, getter, setter, NO_LOCK);
        }

        private Builder choice(Component label, String[] choices,
                               ToIntFunction<ServerPlayer> getter,
                               java.util.function.BiConsumer<ServerPlayer, Integer> setter,
                               int royalFrom) {
            // A royalFrom other than NO_LOCK enables Option.locked for choices at or above it.
            Option option = new Option(OPTIONS.size(), section, label, choices, getter, setter,
                    royalFrom, null, -1);
            OPTIONS.add(option);
            // OPTIONS gets every option, while this list gets only those the section shows.
            options.add(option);
            return this;
        }

        /** A color choice backed by a spirit union color channel. */
        private Builder color(String label, String[] choices, int[] swatches,
                              SpiritUnionCosmetics.UnionColor color) {
            // The channel's own value and set methods become the getter and setter, with no choice
            // standing for no color.
            return color(Component.literal(label), choices, swatches, -1,
                    color::value, color::set);
        }

        /** {@code none} is the choice that stands for no color, or -1. */
        private Builder color(Component label, String[] choices, int[] swatches, int none,
                              ToIntFunction<ServerPlayer> getter,
                              java.util.function.BiConsumer<ServerPlayer, Integer> setter) {
            // Color options carry NO_LOCK, so no royal check applies; handle runs their value
            // through CosmeticColor.sanitize instead of wrapping it.
            Option option = new Option(OPTIONS.size(), section, label, choices, getter, setter,
                    NO_LOCK, swatches, none);
            OPTIONS.add(option);
            options.add(option);
            return this;
        }

        /** One toggle per layer, plus a setAll that sets them together. */
        private Builder layers(Element element) {
            // Without layer names the section gets no toggles, and setAll stays null, so
            // ACTION_ALL on it changes nothing.
            String[] names = SpiritUnionCosmetics.layersOf(element);
            if (names == null) return this;
            for (int i = 0; i < names.length; i++) {
                // A null name skips that layer index, but each toggle still captures its own
                // index. With names {"A", null, "C"}, the two toggles address layers 0 and 2, not
                // 0 and 1.
                if (names[i] == null) continue;
                int layer = i;
                // The getter reports 1 when the layer shows, and the setter shows the layer only
                // for value 1.
                Option option = new Option(OPTIONS.size(), section, Component.literal(names[i]), TOGGLE,
                        p -> SpiritUnionCosmetics.layerShown(p, element, layer) ? 1 : 0,
                        (p, v) -> SpiritUnionCosmetics.setLayer(p, element, layer, v == 1),
                        NO_LOCK, null, -1);
                OPTIONS.add(option);
                // Toggles go to the section's toggles list, not its options, so the Section keeps
                // them apart.
                toggles.add(option);
            }
            // Set once after the loop, even if every name was null.
            this.setAll = (p, on) -> SpiritUnionCosmetics.setAllLayers(p, element, on);
            return this;
        }

        private void done() {
            // The lists are copied, so later changes to the builder's lists do not reach the
            // section.
            SECTION_LIST.add(new Section(section, title, hint, clan, union, unionSync,
                    List.copyOf(options), List.copyOf(toggles), setAll, gate));
        }
    }

    static {
        // The gate always passes, so this section's id always appears in the snapshot's gate list.
        // The four armor options share BodyStyle.ARMOR choices and differ only by slot 0 to 3.
        new Builder("Body", "Your body shape. Feminine adds a bust shaped from your skin's chest, "
                + "with its own size, lift, scale, cleavage and jiggle. Hidden armor pieces stop "
                + "rendering but still protect you.")
                .gate(player -> true)
                .choice("Body", BodyStyle.STYLES, BodyStyle::style, BodyStyle::setStyle)
                .choice("Bust", BodyStyle.SIZES, BodyStyle::size, BodyStyle::setSize)
                .choice("Shape", BodyStyle.SHAPES, BodyStyle::shape, BodyStyle::setShape)
                .choice("Lift", BodyStyle.LIFTS, BodyStyle::lift, BodyStyle::setLift)
                .choice("Scale", BodyStyle.SCALES, BodyStyle::scale, BodyStyle::setScale)
                .choice("Cleavage", BodyStyle.CLEAVAGES, BodyStyle::cleavage, BodyStyle::setCleavage)
                .choice("Jiggle", BodyStyle.JIGGLES, BodyStyle::jiggle, BodyStyle::setJiggle)
                .choice("Helmet", BodyStyle.ARMOR,
                        player -> BodyStyle.armor(player, 0),
                        (player, value) -> BodyStyle.setArmor(player, 0, value))
                .choice("Chestplate", BodyStyle.ARMOR,
                        player -> BodyStyle.armor(player, 1),
                        (player, value) -> BodyStyle.setArmor(player, 1, value))
                .choice("Leggings", BodyStyle.ARMOR,
                        player -> BodyStyle.armor(player, 2),
                        (player, value) -> BodyStyle.setArmor(player, 2, value))
                .choice("Boots", BodyStyle.ARMOR,
                        player -> BodyStyle.armor(player, 3),
                        (player, value) -> BodyStyle.setArmor(player, 3, value))
                .done();

        Builder spells = new Builder("Spells", "Recolors the effects of your signature spells.")
                .gate(player -> true);
        // The section id and first option id are read before any spell option is added, so
        // SPELL_OPTIONS is the id the first loop pass receives.
        SPELL_SECTION = spells.section;
        SPELL_OPTIONS = OPTIONS.size();
        for (SpellCosmetics.Spell spell : SpellCosmetics.Spell.values()) {
            // Labels are translation keys built from the spell id. Entry 0 of SPELL_SWATCHES is
            // -1, so that choice reports no swatch color.
            spells.color(Component.translatable("trnightmare.skill." + spell.id()),
                    SpellCosmetics.COLORS, SPELL_SWATCHES, -1,
                    player -> SpellCosmetics.get(player, spell),
                    (player, value) -> SpellCosmetics.set(player, spell, value));
        }
        spells.done();

        // Gated by NecroCosmetics.available: a player who fails it cannot change these options,
        // and the gate list omits this section's id.
        Builder necro = new Builder("Necronomicon", "Recolors the undead you create with the "
                + "Necronomicon. Default keeps each undead's own colors.")
                .gate(NecroCosmetics::available);
        NECRO_SECTION = necro.section;
        NECRO_OPTIONS = OPTIONS.size();
        for (NecroCosmetics.Part part : NecroCosmetics.Part.values()) {
            necro.color(Component.literal(part.label()), NecroCosmetics.COLORS,
                    NecroCosmetics.SWATCHES, -1,
                    player -> NecroCosmetics.get(player, part),
                    (player, value) -> NecroCosmetics.set(player, part, value));
        }
        necro.done();

        // DragonScaleCosmetics slots 0 to 11 are not listed in order. The menu shows Opacity (6),
        // then Fill, Lines and Rim (8 to 10), then Line Glow (7), then the hat option (11).
        Builder scales = new Builder("Dragon Scales", "Your Dragon Slayer scales and Devil Slayer "
                + "markings. Edit All to restyle every dragon element at once, or pick an element "
                + "to give it its own look. Devil Markings has its own coverage, colours and face "
                + "fit. Your current form still decides where scales can grow.")
                .gate(DragonScaleCosmetics::available);
        DRAGON_SCALE_SECTION = scales.section;
        // Taken just before Editing is added, so it is that option's id, and the following scale
        // options take the next ids in order.
        DRAGON_SCALE_TARGET = OPTIONS.size();
        scales.choice("Editing", DragonScaleCosmetics.TARGET_CHOICES,
                        DragonScaleCosmetics::target, DragonScaleCosmetics::setTarget)
                .choice("Scales", DragonScaleCosmetics.SHOW_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 0),
                        (player, value) -> DragonScaleCosmetics.set(player, 0, value))
                .choice("Arms", DragonScaleCosmetics.ARM_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 1),
                        (player, value) -> DragonScaleCosmetics.set(player, 1, value))
                .choice("Face", DragonScaleCosmetics.FACE_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 2),
                        (player, value) -> DragonScaleCosmetics.set(player, 2, value))
                .choice("Torso", DragonScaleCosmetics.TORSO_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 3),
                        (player, value) -> DragonScaleCosmetics.set(player, 3, value))
                .choice("Legs", DragonScaleCosmetics.LEG_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 4),
                        (player, value) -> DragonScaleCosmetics.set(player, 4, value))
                .choice("Scale Size", DragonScaleCosmetics.SIZE_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 5),
                        (player, value) -> DragonScaleCosmetics.set(player, 5, value));
        DRAGON_SCALE_OPACITY = OPTIONS.size();
        scales.choice("Opacity", DragonScaleCosmetics.OPACITY_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 6),
                        (player, value) -> DragonScaleCosmetics.set(player, 6, value))
                .color(Component.literal("Fill"), DragonScaleCosmetics.COLOR_NAMES,
                        DragonScaleCosmetics.SWATCHES, -1,
                        player -> DragonScaleCosmetics.get(player, 8),
                        (player, value) -> DragonScaleCosmetics.set(player, 8, value))
                .color(Component.literal("Lines"), DragonScaleCosmetics.COLOR_NAMES,
                        DragonScaleCosmetics.SWATCHES, -1,
                        player -> DragonScaleCosmetics.get(player, 9),
                        (player, value) -> DragonScaleCosmetics.set(player, 9, value))
                .color(Component.literal("Rim"), DragonScaleCosmetics.COLOR_NAMES,
                        DragonScaleCosmetics.SWATCHES, -1,
                        player -> DragonScaleCosmetics.get(player, 10),
                        (player, value) -> DragonScaleCosmetics.set(player, 10, value))
                .choice("Line Glow", DragonScaleCosmetics.GLOW_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 7),
                        (player, value) -> DragonScaleCosmetics.set(player, 7, value))
                .choice("Scales over hat layer", DragonScaleCosmetics.HAT_CHOICES,
                        player -> DragonScaleCosmetics.get(player, 11),
                        (player, value) -> DragonScaleCosmetics.set(player, 11, value));
        // With a single choice, handle reduces any value to 0 through floorMod and calls the empty
        // setter; the mask only travels out through the snapshot.
        DRAGON_SCALE_KNOWN = scales.hidden("Known", new String[] {"Known"},
                DragonScaleCosmetics::knownMask, (player, value) -> {});
        DRAGON_SCALE_FACE = OPTIONS.size();
        // Nine axes, registered back to back, so axis n has id DRAGON_SCALE_FACE + n.
        for (int axis = 0; axis < 9; axis++) {
            // Copied into a final local so each lambda keeps its own axis.
            final int faceAxis = axis;
            scales.hidden(DragonScaleCosmetics.FACE_IDS[faceAxis],
                    DragonScaleCosmetics.faceOptionChoices(faceAxis),
                    player -> DragonScaleCosmetics.faceOption(player, faceAxis),
                    (player, value) -> DragonScaleCosmetics.setFaceOption(player, faceAxis, value));
        }
        scales.done();

        // Built the same way as Dragon Scales: an Editing target, visible choices and colors, a
        // read-only known mask, then nine hidden face options.
        Builder takeOver = new Builder("Take Over", "The soul features you wear while "
                + "transformed. Edit All, a whole tier, or only your Active Soul. Default keeps "
                + "what the soul grows on its own and the colors drawn from it.")
                .gate(TakeOverCosmetics::available);
        TAKE_OVER_SECTION = takeOver.section;
        TAKE_OVER_TARGET = OPTIONS.size();
        // TakeOverCosmetics slots 0 to 13 appear in order across this call chain and the next.
        takeOver.choice("Editing", TakeOverCosmetics.TARGET_CHOICES,
                        TakeOverCosmetics::target, TakeOverCosmetics::setTarget)
                .choice("Form Look", TakeOverCosmetics.SHOW_CHOICES,
                        player -> TakeOverCosmetics.get(player, 0),
                        (player, value) -> TakeOverCosmetics.set(player, 0, value))
                .choice("Ears", TakeOverCosmetics.EAR_CHOICES,
                        player -> TakeOverCosmetics.get(player, 1),
                        (player, value) -> TakeOverCosmetics.set(player, 1, value))
                .choice("Horns", TakeOverCosmetics.HORN_CHOICES,
                        player -> TakeOverCosmetics.get(player, 2),
                        (player, value) -> TakeOverCosmetics.set(player, 2, value))
                .choice("Tail", TakeOverCosmetics.TAIL_CHOICES,
                        player -> TakeOverCosmetics.get(player, 3),
                        (player, value) -> TakeOverCosmetics.set(player, 3, value))
                .choice("Wings", TakeOverCosmetics.WING_CHOICES,
                        player -> TakeOverCosmetics.get(player, 4),
                        (player, value) -> TakeOverCosmetics.set(player, 4, value))
                .choice("Claws", TakeOverCosmetics.CLAW_CHOICES,
                        player -> TakeOverCosmetics.get(player, 5),
                        (player, value) -> TakeOverCosmetics.set(player, 5, value))
                .choice("Eye Glow", TakeOverCosmetics.EYE_CHOICES,
                        player -> TakeOverCosmetics.get(player, 6),
                        (player, value) -> TakeOverCosmetics.set(player, 6, value))
                .choice("Skin", TakeOverCosmetics.SKIN_CHOICES,
                        player -> TakeOverCosmetics.get(player, 7),
                        (player, value) -> TakeOverCosmetics.set(player, 7, value))
                .choice("Skin Coverage", TakeOverCosmetics.COVER_CHOICES,
                        player -> TakeOverCosmetics.get(player, 8),
                        (player, value) -> TakeOverCosmetics.set(player, 8, value));
        TAKE_OVER_OPACITY = OPTIONS.size();
        takeOver.choice("Skin Opacity", TakeOverCosmetics.OPACITY_CHOICES,
                        player -> TakeOverCosmetics.get(player, 9),
                        (player, value) -> TakeOverCosmetics.set(player, 9, value))
                .color(Component.literal("Main Color"), TakeOverCosmetics.COLOR_NAMES,
                        TakeOverCosmetics.SWATCHES, -1,
                        player -> TakeOverCosmetics.get(player, 10),
                        (player, value) -> TakeOverCosmetics.set(player, 10, value))
                .color(Component.literal("Second Color"), TakeOverCosmetics.COLOR_NAMES,
                        TakeOverCosmetics.SWATCHES, -1,
                        player -> TakeOverCosmetics.get(player, 11),
                        (player, value) -> TakeOverCosmetics.set(player, 11, value))
                .color(Component.literal("Accent Color"), TakeOverCosmetics.COLOR_NAMES,
                        TakeOverCosmetics.SWATCHES, -1,
                        player -> TakeOverCosmetics.get(player, 12),
                        (player, value) -> TakeOverCosmetics.set(player, 12, value))
                .color(Component.literal("Eye Color"), TakeOverCosmetics.COLOR_NAMES,
                        TakeOverCosmetics.SWATCHES, -1,
                        player -> TakeOverCosmetics.get(player, 13),
                        (player, value) -> TakeOverCosmetics.set(player, 13, value));
        // One choice and an empty setter, like the dragon scale Known option.
        TAKE_OVER_KNOWN = takeOver.hidden("Known", new String[] {"Known"},
                TakeOverCosmetics::knownMask, (player, value) -> {});
        TAKE_OVER_FACE = OPTIONS.size();
        // Axis n gets id TAKE_OVER_FACE + n.
        for (int axis = 0; axis < 9; axis++) {
            final int faceAxis = axis;
            takeOver.hidden(TakeOverCosmetics.FACE_IDS[faceAxis],
                    TakeOverCosmetics.faceChoices(faceAxis),
                    player -> TakeOverCosmetics.faceOption(player, faceAxis),
                    (player, value) -> TakeOverCosmetics.setFaceOption(player, faceAxis, value));
        }
        takeOver.done();

        // Settings shared by every Spirit Union form.
        new Builder("Spirit Union", "Applies to every Spirit Union form.").sync()
                .choice("Armor", SHOWN, p -> SpiritUnionCosmetics.armorHidden(p) ? 1 : 0,
                        (p, v) -> SpiritUnionCosmetics.setArmorShown(p, v == 0))
                .done();

        // union() also turns on sync, so every change in the Dark, Wind, Water, Space and Fire
        // sections resyncs the spirit union. The shared Spirit Union section above gets the same
        // resync through sync() alone, and its Armor option stores hidden as index 1, so its
        // setter passes shown only when v is 0.
        new Builder("Dark Union", "Shows while your Darkness Spirit Union is active.")
                .union(Element.DARKNESS)
                .choice("Eyes", EYES, p -> SpiritUnionCosmetics.darkEye(p) - 1,
                        (p, v) -> SpiritUnionCosmetics.setDarkEye(p, v + 1))
                .color("Body", SpiritUnionCosmetics.DARK_BODIES, DARK_BODY_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.DARK_BODY)
                .color("Eye Color", SpiritUnionCosmetics.DARK_EYE_COLORS, DARK_EYE_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.DARK_EYE)
                .eyePosition(Element.DARKNESS, true)
                .layers(Element.DARKNESS)
                .done();

        // Stripes is a two-state option separate from Stripe Color, so the stripe color keeps its
        // value while stripes are off.
        new Builder("Wind Union", "Shows while your Wind Spirit Union is active.")
                .union(Element.WIND)
                .choice("Body", SpiritUnionCosmetics.WIND_BODIES,
                        SpiritUnionCosmetics::windBody, SpiritUnionCosmetics::setWindBody)
                .choice("Eyes", EYES, p -> SpiritUnionCosmetics.windEye(p) - 1,
                        (p, v) -> SpiritUnionCosmetics.setWindEye(p, v + 1))
                .color("Eye Color", SpiritUnionCosmetics.WIND_EYE_COLORS, WIND_EYE_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.WIND_EYE)
                .color("Cloak", SpiritUnionCosmetics.WIND_CLOAKS, WIND_CLOAK_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.WIND_CLOAK)
                .choice("Stripes", TOGGLE, p -> SpiritUnionCosmetics.windStripes(p) ? 1 : 0,
                        (p, v) -> SpiritUnionCosmetics.setWindStripes(p, v == 1))
                .color("Stripe Color", SpiritUnionCosmetics.WIND_STRIPES, WIND_STRIPE_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.WIND_STRIPE)
                .eyePosition(Element.WIND, true)
                .layers(Element.WIND)
                .done();

        new Builder("Water Union", "Shows while your Water Spirit Union is active.")
                .union(Element.WATER)
                .choice("Body", SpiritUnionCosmetics.WATER_BODIES,
                        SpiritUnionCosmetics::waterBody, SpiritUnionCosmetics::setWaterBody)
                .choice("Eyes", EYES, p -> SpiritUnionCosmetics.waterEye(p) - 1,
                        (p, v) -> SpiritUnionCosmetics.setWaterEye(p, v + 1))
                .color("Color", SpiritUnionCosmetics.WATER_COLORS, WATER_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.WATER)
                .eyePosition(Element.WATER, true)
                .layers(Element.WATER)
                .done();

        // Color here uses a direct getter and setter pair instead of a UnionColor channel, and
        // eyePosition runs without spacing.
        new Builder("Space Union", "Shows while your Space Spirit Union is active.")
                .union(Element.SPACE)
                .choice("Body", SpiritUnionCosmetics.SPACE_BODIES,
                        SpiritUnionCosmetics::spaceBody, SpiritUnionCosmetics::setSpaceBody)
                .choice("Coat", TOGGLE, p -> SpiritUnionCosmetics.spaceCoat(p) ? 1 : 0,
                        (p, v) -> SpiritUnionCosmetics.setSpaceCoat(p, v == 1))
                .choice("Face", SpiritUnionCosmetics.SPACE_FACES,
                        SpiritUnionCosmetics::spaceFace, SpiritUnionCosmetics::setSpaceFace)
                .choice("Mouth", SpiritUnionCosmetics.SPACE_MOUTHS,
                        SpiritUnionCosmetics::spaceMouth, SpiritUnionCosmetics::setSpaceMouth)
                .choice("Eyes", SpiritUnionCosmetics.SPACE_EYES,
                        SpiritUnionCosmetics::spaceEyes, SpiritUnionCosmetics::setSpaceEyes)
                .color(Component.literal("Color"), SpiritUnionCosmetics.SPACE_COLORS, SPACE_SWATCHES,
                        -1, SpiritUnionCosmetics::spaceColor,
                        SpiritUnionCosmetics::setSpaceColor)
                .color("Eye Color", SpiritUnionCosmetics.SPACE_EYE_COLORS, SPACE_EYE_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.SPACE_EYE)
                .eyePosition(Element.SPACE, false)
                .layers(Element.SPACE)
                .done();

        // No Eyes option and no eye position here; only the three color channels and the layer
        // toggles.
        new Builder("Fire Union", "Shows while your Fire Spirit Union is active.")
                .union(Element.FLAME)
                .color("Skin", SpiritUnionCosmetics.FIRE_SKINS, FIRE_SKIN_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.FIRE_SKIN)
                .color("Tattoo", SpiritUnionCosmetics.FIRE_TATTOOS, FIRE_TATTOO_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.FIRE_TATTOO)
                .color("Wraps", SpiritUnionCosmetics.FIRE_WRAPS, FIRE_WRAP_SWATCHES,
                        SpiritUnionCosmetics.UnionColor.FIRE_WRAPS)
                .layers(Element.FLAME)
                .done();

        // Section clan is CLAN_LOOKS. handle always accepts Look choice 0, while higher choices
        // need the matching bit in WingCosmetics.clanLooks.
        Builder looks = new Builder("Clan Look", "Wear another clan's wings and marks: any "
                + "clan as a Chimera, or the clan of a race you have analyzed with Universal "
                + "Shapeshift. None keeps your own.").clan(CLAN_LOOKS);
        // Read just before Look is added, so it is that option's id.
        CLAN_LOOK = OPTIONS.size();
        looks.choice("Look", WingCosmetics.CLAN_LOOKS,
                        WingCosmetics::clanLook, WingCosmetics::setClanLook)
                .done();

        // The Show option here, in Fairy Wings and in Demon Clan all use WingCosmetics::show and
        // setShow. Changing it in one section therefore changes the value all three report.
        new Builder("Goddess Wings", "Only shows while you are a Goddess Clan race.").clan(1)
                .choice("Style", WingCosmetics.GODDESS_STYLES,
                        WingCosmetics::goddessStyle, WingCosmetics::setGoddessStyle)
                .choice("Hip Wings", WingCosmetics.GODDESS_HIP,
                        WingCosmetics::goddessHip, WingCosmetics::setGoddessHip)
                .color(Component.literal("Color"), WingCosmetics.GODDESS_COLORS, GODDESS_SWATCHES,
                        -1, WingCosmetics::goddessColor,
                        WingCosmetics::setGoddessColor)
                .choice("Glow", TOGGLE, p -> WingCosmetics.goddessGlow(p) ? 1 : 0,
                        (p, v) -> WingCosmetics.setGoddessGlow(p, v == 1))
                .choice("Show", WingCosmetics.SHOW_MODES,
                        WingCosmetics::show, WingCosmetics::setShow)
                .done();

        // Accent passes none = 8, the index of the trailing -1 in FAIRY_ACCENT_SWATCHES, so that
        // choice draws no color.
        new Builder("Fairy Wings", "Only shows while you are a Fairy Clan race.").clan(2)
                .choice("Style", WingCosmetics.FAIRY_STYLES,
                        WingCosmetics::fairyStyle, WingCosmetics::setFairyStyle)
                .color(Component.literal("Color"), WingCosmetics.FAIRY_COLORS, FAIRY_SWATCHES,
                        -1, WingCosmetics::fairyColor,
                        WingCosmetics::setFairyColor)
                .color(Component.literal("Accent"), WingCosmetics.FAIRY_ACCENTS,
                        FAIRY_ACCENT_SWATCHES, 8, WingCosmetics::fairyAccent,
                        WingCosmetics::setFairyAccent)
                .choice("Glow", TOGGLE, p -> WingCosmetics.fairyGlow(p) ? 1 : 0,
                        (p, v) -> WingCosmetics.setFairyGlow(p, v == 1))
                .choice("Show", WingCosmetics.SHOW_MODES,
                        WingCosmetics::show, WingCosmetics::setShow)
                .done();

        // Form is added first, so DEMON_MARK_MODE below is the id of this section's second option.
        Builder demon = new Builder("Demon Clan", "Only shows while you are a Demon Clan race.")
                .clan(3)
                .choice("Form", WingCosmetics.DEMON_FORMS,
                        WingCosmetics::demonForm, WingCosmetics::setDemonForm);
        DEMON_MARK_MODE = OPTIONS.size();
        // Sigil passes royalFrom 4, so choices from 4 up are checked against
        // WingCosmetics.royalMark and the player's royal status.
        demon.choice("Marks", WingCosmetics.DEMON_MARK_MODES,
                        WingCosmetics::demonMarkMode, WingCosmetics::setDemonMarkMode)
                .choice("Markings", WingCosmetics.DEMON_MARKINGS,
                        WingCosmetics::demonMarkings, WingCosmetics::setDemonMarkings)
                .choice("Shadow Arms", WingCosmetics.DEMON_SHADOW_LIMBS,
                        WingCosmetics::shadowArms, WingCosmetics::setShadowArms)
                .choice("Arm Shape", WingCosmetics.DEMON_SHADOW_ARM_SHAPES,
                        WingCosmetics::shadowClaw, WingCosmetics::setShadowClaw)
                .choice("Shadow Legs", WingCosmetics.DEMON_SHADOW_LIMBS,
                        WingCosmetics::shadowLegs, WingCosmetics::setShadowLegs)
                .choice("Leg Shape", WingCosmetics.DEMON_SHADOW_LEG_SHAPES,
                        WingCosmetics::shadowLegShape, WingCosmetics::setShadowLegShape)
                .choice("Veins", TOGGLE, p -> WingCosmetics.shadowVeins(p) ? 1 : 0,
                        (p, v) -> WingCosmetics.setShadowVeins(p, v == 1))
                .choice("Shadow Body", WingCosmetics.DEMON_DRESSES,
                        WingCosmetics::demonDress, WingCosmetics::setDemonDress)
                .choice(Component.literal("Sigil"), WingCosmetics.DEMON_MARKS,
                        WingCosmetics::demonMark, WingCosmetics::setDemonMark,
                        4)
                .choice("Sigil Size", WingCosmetics.DEMON_MARK_SIZES,
                        WingCosmetics::demonMarkSize, WingCosmetics::setDemonMarkSize)
                .choice("Sigil Height", WingCosmetics.DEMON_MARK_HEIGHTS,
                        WingCosmetics::demonMarkHeight, WingCosmetics::setDemonMarkHeight)
                .choice("Sigil Offset", WingCosmetics.DEMON_MARK_OFFSETS,
                        WingCosmetics::demonMarkOffset, WingCosmetics::setDemonMarkOffset)
                .choice("Mark Side", WingCosmetics.DEMON_SIDES,
                        WingCosmetics::demonSide, WingCosmetics::setDemonSide)
                .choice("Horns", WingCosmetics.DEMON_HORNS,
                        WingCosmetics::demonHorns, WingCosmetics::setDemonHorns)
                .choice("Wings", WingCosmetics.DEMON_STYLES,
                        WingCosmetics::demonStyle, WingCosmetics::setDemonStyle)
                .choice("Wing Placement", WingCosmetics.DEMON_WING_PLACEMENTS,
                        WingCosmetics::demonWingPlacement, WingCosmetics::setDemonWingPlacement)
                .color(Component.literal("Color"), WingCosmetics.DEMON_COLORS, DEMON_SWATCHES,
                        -1, WingCosmetics::demonColor,
                        WingCosmetics::setDemonColor)
                .choice("Glow", TOGGLE, p -> WingCosmetics.demonGlow(p) ? 1 : 0,
                        (p, v) -> WingCosmetics.setDemonGlow(p, v == 1))
                .choice("Show Wings", WingCosmetics.SHOW_MODES,
                        WingCosmetics::show, WingCosmetics::setShow)
                .done();

        // Shares clan 3 with Demon Clan. Every option calls the same WingCosmetics methods as the
        // normal section, with true as the extra last argument, and Setup comes first. There is no
        // Show option here.
        new Builder("Demon Assault Mode", "A second Demon Clan look worn while Assault Mode "
                + "is active. Set Setup to Separate to use it; each option copies your normal "
                + "look until you change it here.").clan(3)
                .choice("Setup", WingCosmetics.DEMON_ASSAULT_SETUPS,
                        WingCosmetics::assaultSetup, WingCosmetics::setAssaultSetup)
                .choice("Form", WingCosmetics.DEMON_FORMS,
                        p -> WingCosmetics.demonForm(p, true),
                        (p, v) -> WingCosmetics.setDemonForm(p, v, true))
                .choice("Marks", WingCosmetics.DEMON_MARK_MODES,
                        p -> WingCosmetics.demonMarkMode(p, true),
                        (p, v) -> WingCosmetics.setDemonMarkMode(p, v, true))
                .choice("Markings", WingCosmetics.DEMON_MARKINGS,
                        p -> WingCosmetics.demonMarkings(p, true),
                        (p, v) -> WingCosmetics.setDemonMarkings(p, v, true))
                .choice("Shadow Arms", WingCosmetics.DEMON_SHADOW_LIMBS,
                        p -> WingCosmetics.shadowArms(p, true),
                        (p, v) -> WingCosmetics.setShadowArms(p, v, true))
                .choice("Arm Shape", WingCosmetics.DEMON_SHADOW_ARM_SHAPES,
                        p -> WingCosmetics.shadowClaw(p, true),
                        (p, v) -> WingCosmetics.setShadowClaw(p, v, true))
                .choice("Shadow Legs", WingCosmetics.DEMON_SHADOW_LIMBS,
                        p -> WingCosmetics.shadowLegs(p, true),
                        (p, v) -> WingCosmetics.setShadowLegs(p, v, true))
                .choice("Leg Shape", WingCosmetics.DEMON_SHADOW_LEG_SHAPES,
                        p -> WingCosmetics.shadowLegShape(p, true),
                        (p, v) -> WingCosmetics.setShadowLegShape(p, v, true))
                .choice("Veins", TOGGLE, p -> WingCosmetics.shadowVeins(p, true) ? 1 : 0,
                        (p, v) -> WingCosmetics.setShadowVeins(p, v == 1, true))
                .choice("Shadow Body", WingCosmetics.DEMON_DRESSES,
                        p -> WingCosmetics.demonDress(p, true),
                        (p, v) -> WingCosmetics.setDemonDress(p, v, true))
                .choice(Component.literal("Sigil"), WingCosmetics.DEMON_MARKS,
                        p -> WingCosmetics.demonMark(p, true),
                        (p, v) -> WingCosmetics.setDemonMark(p, v, true),
                        4)
                .choice("Sigil Size", WingCosmetics.DEMON_MARK_SIZES,
                        p -> WingCosmetics.demonMarkSize(p, true),
                        (p, v) -> WingCosmetics.setDemonMarkSize(p, v, true))
                .choice("Sigil Height", WingCosmetics.DEMON_MARK_HEIGHTS,
                        p -> WingCosmetics.demonMarkHeight(p, true),
                        (p, v) -> WingCosmetics.setDemonMarkHeight(p, v, true))
                .choice("Sigil Offset", WingCosmetics.DEMON_MARK_OFFSETS,
                        p -> WingCosmetics.demonMarkOffset(p, true),
                        (p, v) -> WingCosmetics.setDemonMarkOffset(p, v, true))
                .choice("Mark Side", WingCosmetics.DEMON_SIDES,
                        p -> WingCosmetics.demonSide(p, true),
                        (p, v) -> WingCosmetics.setDemonSide(p, v, true))
                .choice("Horns", WingCosmetics.DEMON_HORNS,
                        p -> WingCosmetics.demonHorns(p, true),
                        (p, v) -> WingCosmetics.setDemonHorns(p, v, true))
                .choice("Wings", WingCosmetics.DEMON_STYLES,
                        p -> WingCosmetics.demonStyle(p, true),
                        (p, v) -> WingCosmetics.setDemonStyle(p, v, true))
                .choice("Wing Placement", WingCosmetics.DEMON_WING_PLACEMENTS,
                        p -> WingCosmetics.demonWingPlacement(p, true),
                        (p, v) -> WingCosmetics.setDemonWingPlacement(p, v, true))
                .color(Component.literal("Color"), WingCosmetics.DEMON_COLORS, DEMON_SWATCHES,
                        -1, p -> WingCosmetics.demonColor(p, true),
                        (p, v) -> WingCosmetics.setDemonColor(p, v, true))
                .choice("Glow", TOGGLE, p -> WingCosmetics.demonGlow(p, true) ? 1 : 0,
                        (p, v) -> WingCosmetics.setDemonGlow(p, v == 1, true))
                .done();
    }

    private CosmeticOptions() {
    }

    /**
     * ACTION_OPEN matches neither branch of handle, so this changes nothing and sends the current
     * snapshot with the open flag set.
     */
    public static void open(ServerPlayer player) {
        handle(player, ACTION_OPEN, 0, 0);
    }

    /**
     * Every call ends with exactly one snapshot, whatever the action and whether or not anything
     * changed, so the reply always reflects the values the getters read after the change.
     */
    public static void handle(ServerPlayer player, int action, int target, int value) {
        // Empty means no notice; only the two refusals below set it.
        String notice = "";
        // A negative or out-of-range target skips the change; a snapshot is still sent.
        if (action == ACTION_SET && target >= 0 && target < OPTIONS.size()) {
            Option option = OPTIONS.get(target);
            Section owner = SECTION_LIST.get(option.section());
            // Color values go through CosmeticColor.sanitize. Others wrap with floorMod, so with
            // three choices, value 4 becomes 1 and -1 becomes 2.
            int choice = option.color() ? CosmeticColor.sanitize(value, option.choices().length)
                    : Math.floorMod(value, option.choices().length);
            // The gate is checked first, so a player who fails it gets neither a change nor a
            // notice.
            if (owner.gate() != null && !owner.gate().test(player)) {
                // A section the player does not pass ignores the change.
            } else if (option.locked(choice, DemonClan.isRoyal(player))) {
                // The royal lock is tested before the clan look unlock, so a refusal reports only
                // the first check that fails.
                notice = ROYAL_ONLY;
            } else if (target == CLAN_LOOK && choice != 0
                    && (WingCosmetics.clanLooks(player) >> choice & 1) == 0) {
                // Reached when choice is nonzero and bit choice of the clanLooks mask is clear.
                // With mask 0b1010, choice 3 passes because (10 >> 3) & 1 is 1, while choice 2 is
                // refused because (10 >> 2) & 1 is 0.
                notice = LOOK_LOCKED;
            } else {
                // The setter runs before applied, so the resync sees the new value.
                option.setter().accept(player, choice);
                applied(player, SECTION_LIST.get(option.section()));
            }
        } else if (action == ACTION_ALL && target >= 0 && target < SECTION_LIST.size()) {
            // Here target is a section id, not an option id.
            Section section = SECTION_LIST.get(target);
            // Sections without layers have no setAll, and the request changes nothing.
            if (section.setAll() != null) {
                // Any nonzero value turns every layer on; zero turns them all off.
                section.setAll().accept(player, value != 0);
                applied(player, section);
            }
        }
        // open is true only for ACTION_OPEN; notice holds a refusal key or the empty string.
        PacketDistributor.sendToPlayer(player, snapshot(player, action == ACTION_OPEN, notice));
    }

    /** Resyncs the player's spirit union after a change in a section that asks for it. */
    private static void applied(ServerPlayer player, Section section) {
        // Only sections built with sync() or union() resync; the others only change stored values.
        if (section.unionSync()) {
            // The resync uses the element SpiritUnionEffect.getUnionElement reports for the
            // player, not the section's own union field, so the two can differ.
            var element = SpiritUnionEffect.getUnionElement(player);
            SpiritUnionEffect.sync(player, element);
        }
    }

    /**
     * Applies a race cosmetic choice, syncs the player's active cosmetics and pushes a fresh
     * snapshot.
     */
    public static void handleRace(ServerPlayer player, String cosmetic, int option, int value) {
        // This path does not go through OPTIONS, section gates or the royal and clan look checks
        // in handle.
        RaceCosmetics.apply(player, cosmetic, option, value);
        RaceCosmetics.sync(player);
        // Sent after apply and sync, with no open flag and no notice.
        PacketDistributor.sendToPlayer(player, snapshot(player, false, ""));
    }

    private static CosmeticSnapshotPacket snapshot(ServerPlayer player, boolean open, String notice) {
        // One slot per option id, hidden options included, so values[CLAN_LOOK] and
        // values[DRAGON_SCALE_KNOWN] sit at the ids those fields hold.
        int[] values = new int[OPTIONS.size()];
        for (int i = 0; i < values.length; i++) {
            // Every getter runs on every snapshot, including those of sections whose gate the
            // player fails.
            values[i] = OPTIONS.get(i).getter().applyAsInt(player);
        }
        // Sent as its id, or -1 when the player has no union element.
        Element union = SpiritUnionEffect.getUnionElement(player);
        // Ids of the gated sections this player passes.
        List<Integer> gates = new ArrayList<>();
        // Only gated sections whose predicate passes for the player right now are listed; sections
        // without a gate never appear.
        for (Section section : SECTION_LIST) {
            if (section.gate() != null && section.gate().test(player)) gates.add(section.id());
        }
        // Besides the option values, the packet carries the same royal status and clanLooks mask
        // that handle tests, the player's clan and chimera status, the race selections and
        // eligible ids, and the passed gate ids.
        return new CosmeticSnapshotPacket(open, values, WingCosmetics.clan(player),
                DemonClan.isRoyal(player), WingCosmetics.chimera(player),
                WingCosmetics.clanLooks(player),
                union == null ? -1 : union.getId(), notice,
                RaceCosmetics.selections(player),
                RaceCosmetics.eligibleIds(player),
                gates.stream().mapToInt(Integer::intValue).toArray());
    }
}
