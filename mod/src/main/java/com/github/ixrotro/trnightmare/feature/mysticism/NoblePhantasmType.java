/*
 * Lists every summonable Noble Phantasm with its string id, weapon or utility kind and an enabled
 * flag, and derives from the id the item ids, translation keys and tag lookups used elsewhere. The
 * id is what stacks store in custom data, and byId turns it back into a type. Kind maps to a
 * Category, which decides whether a type is a weapon, armour or utility. Four types are paired
 * through partner() so that a pair counts as one selection.
 */
package com.github.ixrotro.trnightmare.feature.mysticism;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The Noble Phantasms the Gilgamesh skill can summon.
 */
public enum NoblePhantasmType {
    /**
     * The id strings are stored on stacks and used as cooldown keys, so changing one leaves
     * existing stacks and cooldowns unmatched by byId.
     */
    EXCALIBUR("excalibur_phantasm", Kind.GREATSWORD),
    EXCALIBUR_LIONHEART("excalibur_lionheart", Kind.GREATSWORD),
    AVALON("avalon", Kind.RELIC),
    AVALON_LIONHEART("avalon_lionheart", Kind.RELIC),
    RHO_AIAS("rho_aias", Kind.SHIELD),
    BALMUNG("balmung", Kind.GREATSWORD),
    FRAGARACH("fragarach", Kind.DAGGER),
    GAE_BOLG("gae_bolg", Kind.SPEAR),
    GAE_BUIDHE("gae_buidhe", Kind.SPEAR),
    GAE_DEARG("gae_dearg", Kind.SPEAR),
    HARPE("harpe", Kind.SCYTHE),
    HARPE_MEDUSA("harpe_medusa", Kind.SCYTHE),
    LORD_CAMELOT("lord_camelot", Kind.SHIELD),
    RULE_BREAKER("rule_breaker", Kind.DAGGER),
    MURAMASA("muramasa_phantasm", Kind.GREATSWORD),
    TRUE_NINE_LIVES("true_nine_lives", Kind.CROSSBOW),
    GOD_FORCE("god_force", Kind.SPEAR),
    JEWELLED_SWORD_ZELRETCH("jeweled_sword_zelretch", Kind.SWORD),
    HOLY_GRAIL("holy_grail", Kind.RELIC),
    TAWRICH("tawrich", Kind.DAGGER),
    ZARICH("zarich", Kind.DAGGER),
    ARONDIGHT("arondight", Kind.GREATSWORD),
    SPEAR_OF_SELECTION("spear_of_selection", Kind.SPEAR),
    MERLINS_STAFF("merlins_staff", Kind.STAFF),
    LUMINOSITE_ETERNELLE("luminosite_eternelle", Kind.SPEAR),
    WAR_GODS_SASH("war_gods_sash", Kind.RELIC),
    DURANDAL("durandal", Kind.SWORD),
    MERODACH("merodach", Kind.SWORD),
    NAMTAR("namtar", Kind.SCYTHE),
    GOD_BLADE("god_blade", Kind.GREATSWORD),
    /**
     * Passing false disables a type, which keeps it out of the summon menu; WYRM_GATE,
     * ANGRA_MAINYU and TAWRICH_ZARICH are disabled.
     */
    WYRM_GATE("wyrm_gate", Kind.SHIELD, false),
    AKHILLEUS_KOSMOS("akhilleus_kosmos", Kind.SHIELD),
    FIGHTING_GOD_ARMOR("fighting_god", Kind.ARMOR),
    CASTING_GOD_ARMOR("casting_god", Kind.ARMOR),
    BOOK_OF_EIBON("book_of_eibon", Kind.GRIMOIRE),
    FIRST_CURSED_BOOK("first_cursed_book", Kind.GRIMOIRE),
    GRAND_SPELL_BOOK("grand_spell_book", Kind.GRIMOIRE),
    ANGRA_MAINYU("angra_mainyu", Kind.GREATSWORD, false),
    TAWRICH_ZARICH("tawrich_zarich", Kind.DAGGER, false);

    /**
     * The seven weapon kinds all map to WEAPON, SHIELD, RELIC and GRIMOIRE map to UTILITY, and
     * only ARMOR maps to ARMOR.
     */
    public enum Kind {
        GREATSWORD(Category.WEAPON),
        SWORD(Category.WEAPON),
        DAGGER(Category.WEAPON),
        SCYTHE(Category.WEAPON),
        SPEAR(Category.WEAPON),
        STAFF(Category.WEAPON),
        CROSSBOW(Category.WEAPON),
        SHIELD(Category.UTILITY),
        RELIC(Category.UTILITY),
        GRIMOIRE(Category.UTILITY),
        /** A full-set wearable Phantasm. */
        ARMOR(Category.ARMOR);

        private final Category category;

        Kind(Category category) {
            this.category = category;
        }

        public Category category() {
            return category;
        }
    }

    public enum Category {
        WEAPON,
        ARMOR,
        UTILITY
    }

    private final String id;
    private final Kind kind;
    private final boolean enabled;

    NoblePhantasmType(String id, Kind kind) {
        // Types declared without a flag are enabled.
        this(id, kind, true);
    }

    NoblePhantasmType(String id, Kind kind, boolean enabled) {
        this.id = id;
        this.kind = kind;
        this.enabled = enabled;
    }

    public String id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public Category category() {
        return kind.category();
    }

    public boolean isWeapon() {
        // Only a weapon's EP-based naming gates activeType, so the weapon category matters there.
        return category() == Category.WEAPON;
    }

    public boolean isArmor() {
        // Comparing the kind directly gives the same answer as checking for the ARMOR category,
        // because ARMOR is the only kind in that category.
        return kind == Kind.ARMOR;
    }

    /** Disabled types are left out of the summon menu. */
    public boolean enabled() {
        return enabled;
    }

    /** Paired Phantasms (Gae Buidhe/Gae Dearg, Tawrich/Zarich) count as a single selection. */
    public @Nullable NoblePhantasmType partner() {
        // Each pair is symmetric, and selectionCount uses ordinal order to count a present pair
        // once.
        return switch (this) {
            case GAE_BUIDHE -> GAE_DEARG;
            case GAE_DEARG -> GAE_BUIDHE;
            case TAWRICH -> ZARICH;
            case ZARICH -> TAWRICH;
            default -> null;
        };
    }

    public static final List<String> ARMOR_SLOTS = List.of("helmet", "chestplate", "leggings", "boots");

    /** Armour types resolve to their chestplate piece. */
    public ResourceLocation itemId() {
        if (isArmor()) return armorPieceId("chestplate");
        // For example, EXCALIBUR yields trnightmare:noble_phantasm_excalibur_phantasm, and
        // FIGHTING_GOD_ARMOR yields trnightmare:fighting_god_chestplate.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "noble_phantasm_" + id);
    }

    public ResourceLocation armorPieceId(String slot) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", id + "_" + slot);
    }

    public String nameKey() {
        // For example, AVALON gives trnightmare.phantasm.avalon.name; writeRecord compares custom
        // names against this key.
        return "trnightmare.phantasm." + id + ".name";
    }

    public String descKey() {
        return "trnightmare.phantasm." + id + ".desc";
    }

    public String engravingKey() {
        return "trnightmare.phantasm." + id + ".engraving";
    }

    public String effectKey() {
        return "trnightmare.phantasm." + id + ".effect";
    }

    public String kindKey() {
        // The kind name is lowercased with Locale.ROOT, so GREATSWORD gives
        // trnightmare.phantasm.kind.greatsword whatever the system locale.
        return "trnightmare.phantasm.kind." + kind.name().toLowerCase(Locale.ROOT);
    }

    public static @Nullable NoblePhantasmType byId(String id) {
        // This is a linear scan over all constants; an unknown id gives null, and callers then
        // fall back to the item.
        for (NoblePhantasmType type : values()) {
            if (type.id.equals(id)) return type;
        }
        return null;
    }
}
