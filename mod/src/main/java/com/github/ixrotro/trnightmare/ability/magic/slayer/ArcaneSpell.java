/*
 * Lists the arcane slayer spells and gives each one its element, its ability id, and the magic
 * aspect and circle style that follow from that element. Each constant stores only its element.
 * Everything else is computed on demand: id() lower-cases the constant name and location() puts it
 * in the trnightmare namespace. secretArt() and mode() compare that location with ids held by the
 * element, and aspect() and circle() map the element through exhaustive switches. of() goes the
 * other way, turning an id back into its constant, so renaming a constant changes both the id it
 * produces and the id it answers to.
 */
package com.github.ixrotro.trnightmare.ability.magic.slayer;

import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;

import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The arcane slayer spells, each bound to its {@link ArcaneSlayerElement} and identified by a
 * {@code trnightmare:} id derived from its constant name.
 */
public enum ArcaneSpell {

    /**
     * Each constant's name becomes its id, so FIRE_GOD_BELLOW is known as
     * trnightmare:fire_god_bellow. Renaming a constant here changes that id and what of() will
     * match.
     */
    FIRE_GOD_BELLOW(ArcaneSlayerElement.FIRE_GOD),
    FIRE_GOD_SCYTHE(ArcaneSlayerElement.FIRE_GOD),
    FIRE_GOD_KAGUTSUCHI(ArcaneSlayerElement.FIRE_GOD),
    BLACK_FLAME_ARMS(ArcaneSlayerElement.FIRE_GOD),
    FIRE_GOD_DIVINE_AURA(ArcaneSlayerElement.FIRE_GOD),
    FLAMES_OF_EXPLODING_BRILLIANCE(ArcaneSlayerElement.FIRE_GOD),
    FIRE_GOD_APPETITE(ArcaneSlayerElement.FIRE_GOD),

    LIGHTNING_GOD_BELLOW(ArcaneSlayerElement.LIGHTNING_GOD),
    BLACK_LIGHTNING_CANNON(ArcaneSlayerElement.LIGHTNING_GOD),
    BLACK_THUNDER_CHAIN(ArcaneSlayerElement.LIGHTNING_GOD),
    LIGHTNING_GOD_WRATH(ArcaneSlayerElement.LIGHTNING_GOD),
    LIGHTNING_GOD_DIVINE_AURA(ArcaneSlayerElement.LIGHTNING_GOD),
    BLACK_LIGHTNING_CALAMITY(ArcaneSlayerElement.LIGHTNING_GOD),
    LIGHTNING_GOD_APPETITE(ArcaneSlayerElement.LIGHTNING_GOD),

    SKY_GOD_BELLOW(ArcaneSlayerElement.SKY_GOD),
    SKY_GOD_BOREAS(ArcaneSlayerElement.SKY_GOD),
    SKY_GOD_DANCE(ArcaneSlayerElement.SKY_GOD),
    SKY_GOD_RESTORATION(ArcaneSlayerElement.SKY_GOD),
    SKY_GOD_DIVINE_AURA(ArcaneSlayerElement.SKY_GOD),
    HEAVENLY_FEATHER_SPIRAL(ArcaneSlayerElement.SKY_GOD),
    SKY_GOD_APPETITE(ArcaneSlayerElement.SKY_GOD),

    ICE_DEVIL_RAGE(ArcaneSlayerElement.ICE_DEVIL),
    ZEROTH_LONG_SWORD(ArcaneSlayerElement.ICE_DEVIL),
    ZEROTH_DESTRUCTION_BOW(ArcaneSlayerElement.ICE_DEVIL),
    ZEROTH_ICE_WALL(ArcaneSlayerElement.ICE_DEVIL),
    DEVIL_SLAYER_MODE(ArcaneSlayerElement.ICE_DEVIL),
    ICE_DEVIL_ZEROTH_DESTRUCTION(ArcaneSlayerElement.ICE_DEVIL),
    ICE_DEVIL_APPETITE(ArcaneSlayerElement.ICE_DEVIL),

    LIGHT_GOD_BELLOW(ArcaneSlayerElement.LIGHT_GOD),
    LIGHT_GOD_FLASH(ArcaneSlayerElement.LIGHT_GOD),
    LIGHT_GOD_SPEAR(ArcaneSlayerElement.LIGHT_GOD),
    LIGHT_GOD_JUDGEMENT(ArcaneSlayerElement.LIGHT_GOD),
    LIGHT_GOD_DIVINE_AURA(ArcaneSlayerElement.LIGHT_GOD),
    CROWN_OF_THE_FALLEN_SUN(ArcaneSlayerElement.LIGHT_GOD),
    LIGHT_GOD_APPETITE(ArcaneSlayerElement.LIGHT_GOD),

    DARK_GOD_BELLOW(ArcaneSlayerElement.DARK_GOD),
    DARK_GOD_STEP(ArcaneSlayerElement.DARK_GOD),
    DARK_GOD_GRASP(ArcaneSlayerElement.DARK_GOD),
    DARK_GOD_MAW(ArcaneSlayerElement.DARK_GOD),
    DARK_GOD_DIVINE_AURA(ArcaneSlayerElement.DARK_GOD),
    NIGHT_WITHOUT_STARS(ArcaneSlayerElement.DARK_GOD),
    DARK_GOD_APPETITE(ArcaneSlayerElement.DARK_GOD),

    HOLY_DEVIL_RAGE(ArcaneSlayerElement.HOLY_DEVIL),
    HOLY_DEVIL_CHAINS(ArcaneSlayerElement.HOLY_DEVIL),
    HOLY_DEVIL_SANCTUARY(ArcaneSlayerElement.HOLY_DEVIL),
    HOLY_DEVIL_LANCE(ArcaneSlayerElement.HOLY_DEVIL),
    HOLY_DEVIL_SLAYER_MODE(ArcaneSlayerElement.HOLY_DEVIL),
    HOLY_DEVIL_LAST_RITE(ArcaneSlayerElement.HOLY_DEVIL),
    HOLY_DEVIL_APPETITE(ArcaneSlayerElement.HOLY_DEVIL),

    CRYSTAL_DEVIL_RAGE(ArcaneSlayerElement.CRYSTAL_DEVIL),
    CRYSTAL_DEVIL_SPINE(ArcaneSlayerElement.CRYSTAL_DEVIL),
    CRYSTAL_DEVIL_CARAPACE(ArcaneSlayerElement.CRYSTAL_DEVIL),
    CRYSTAL_DEVIL_PRISM(ArcaneSlayerElement.CRYSTAL_DEVIL),
    CRYSTAL_DEVIL_SLAYER_MODE(ArcaneSlayerElement.CRYSTAL_DEVIL),
    CRYSTAL_DEVIL_CATHEDRAL(ArcaneSlayerElement.CRYSTAL_DEVIL),
    CRYSTAL_DEVIL_APPETITE(ArcaneSlayerElement.CRYSTAL_DEVIL),

    BLOOD_DEVIL_RAGE(ArcaneSlayerElement.BLOOD_DEVIL),
    BLOOD_DEVIL_REAP(ArcaneSlayerElement.BLOOD_DEVIL),
    BLOOD_DEVIL_HEMORRHAGE(ArcaneSlayerElement.BLOOD_DEVIL),
    BLOOD_DEVIL_LANCE(ArcaneSlayerElement.BLOOD_DEVIL),
    BLOOD_DEVIL_SLAYER_MODE(ArcaneSlayerElement.BLOOD_DEVIL),
    BLOOD_DEVIL_RED_MOON(ArcaneSlayerElement.BLOOD_DEVIL),
    BLOOD_DEVIL_APPETITE(ArcaneSlayerElement.BLOOD_DEVIL),

    SAND_DEVIL_RAGE(ArcaneSlayerElement.SAND_DEVIL),
    SAND_DEVIL_SPEARS(ArcaneSlayerElement.SAND_DEVIL),
    SAND_DEVIL_QUICKSAND(ArcaneSlayerElement.SAND_DEVIL),
    SAND_DEVIL_CANNON(ArcaneSlayerElement.SAND_DEVIL),
    SAND_DEVIL_SLAYER_MODE(ArcaneSlayerElement.SAND_DEVIL),
    SAND_DEVIL_GREAT_STORM(ArcaneSlayerElement.SAND_DEVIL),
    SAND_DEVIL_APPETITE(ArcaneSlayerElement.SAND_DEVIL),

    GOLD_DEVIL_RAGE(ArcaneSlayerElement.GOLD_DEVIL),
    GOLD_DEVIL_COINS(ArcaneSlayerElement.GOLD_DEVIL),
    GOLD_DEVIL_AEGIS(ArcaneSlayerElement.GOLD_DEVIL),
    GOLD_DEVIL_VERDICT(ArcaneSlayerElement.GOLD_DEVIL),
    GOLD_DEVIL_SLAYER_MODE(ArcaneSlayerElement.GOLD_DEVIL),
    GOLD_DEVIL_MIDAS(ArcaneSlayerElement.GOLD_DEVIL),
    GOLD_DEVIL_APPETITE(ArcaneSlayerElement.GOLD_DEVIL),

    GRAVITY_GOD_BELLOW(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_PRESS(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_PIN(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_SINGULARITY(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_DIVINE_AURA(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_EVENT_HORIZON(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_APPETITE(ArcaneSlayerElement.GRAVITY_GOD),

    NUCLEAR_GOD_BELLOW(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_FISSION(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_LANCE(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_CHAIN_REACTION(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_DIVINE_AURA(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_REACTOR_COLLAPSE(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_APPETITE(ArcaneSlayerElement.NUCLEAR_GOD),

    /**
     * The two dragon blocks hold eight spells each, one more than each of the seven-spell god and
     * devil blocks above.
     */
    GRAVITY_DRAGON_ROAR(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_FIST(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_WING(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_METEOR(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_ANCHOR(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_FORCE(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_COLLAPSE(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_APPETITE(ArcaneSlayerElement.GRAVITY_DRAGON),

    WOOD_DRAGON_ROAR(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_ROOT_SPEAR(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_BIND(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_THORN_VOLLEY(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_BARK(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_FORCE(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_WORLD_TREE(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_APPETITE(ArcaneSlayerElement.WOOD_DRAGON),

    SPACE_DEVIL_RAGE(ArcaneSlayerElement.SPACE_DEVIL),
    SPACE_DEVIL_RIFT(ArcaneSlayerElement.SPACE_DEVIL),
    SPACE_DEVIL_CUT(ArcaneSlayerElement.SPACE_DEVIL),
    SPACE_DEVIL_LATTICE(ArcaneSlayerElement.SPACE_DEVIL),
    SPACE_DEVIL_SLAYER_MODE(ArcaneSlayerElement.SPACE_DEVIL),
    SPACE_DEVIL_ANNIHILATION(ArcaneSlayerElement.SPACE_DEVIL),
    SPACE_DEVIL_APPETITE(ArcaneSlayerElement.SPACE_DEVIL),

    /**
     * From here on, constants add further spells to elements that already have a block. One
     * element's spells are therefore not contiguous, and finding all spells of an element means
     * filtering on element() rather than relying on declaration order.
     */
    LIGHT_GOD_RADIANT_FIST(ArcaneSlayerElement.LIGHT_GOD),
    LIGHT_GOD_MIDDAY_HALO(ArcaneSlayerElement.LIGHT_GOD),
    DARK_GOD_NIGHTFALL_CLAWS(ArcaneSlayerElement.DARK_GOD),
    DARK_GOD_ECLIPSE(ArcaneSlayerElement.DARK_GOD),
    HOLY_DEVIL_CHARGE(ArcaneSlayerElement.HOLY_DEVIL),
    HOLY_DEVIL_FISTS(ArcaneSlayerElement.HOLY_DEVIL),
    HOLY_DEVIL_GAZE(ArcaneSlayerElement.HOLY_DEVIL),
    CRYSTAL_DEVIL_SHARDSTEP(ArcaneSlayerElement.CRYSTAL_DEVIL),
    CRYSTAL_DEVIL_GAUNTLETS(ArcaneSlayerElement.CRYSTAL_DEVIL),
    CRYSTAL_DEVIL_FAULT(ArcaneSlayerElement.CRYSTAL_DEVIL),
    BLOOD_DEVIL_LUNGE(ArcaneSlayerElement.BLOOD_DEVIL),
    BLOOD_DEVIL_CLAW(ArcaneSlayerElement.BLOOD_DEVIL),
    BLOOD_DEVIL_VEIN_RAY(ArcaneSlayerElement.BLOOD_DEVIL),
    SAND_DEVIL_GLIDE(ArcaneSlayerElement.SAND_DEVIL),
    SAND_DEVIL_FANG(ArcaneSlayerElement.SAND_DEVIL),
    SAND_DEVIL_COFFIN(ArcaneSlayerElement.SAND_DEVIL),
    GOLD_DEVIL_RUSH(ArcaneSlayerElement.GOLD_DEVIL),
    GOLD_DEVIL_KNUCKLES(ArcaneSlayerElement.GOLD_DEVIL),
    GOLD_DEVIL_HOARD(ArcaneSlayerElement.GOLD_DEVIL),
    GRAVITY_GOD_FREEFALL(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_HEAVY_HAND(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_FAULT_LINE(ArcaneSlayerElement.GRAVITY_GOD),
    NUCLEAR_GOD_CRITICAL_CHARGE(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_HALF_LIFE(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_FALLOUT(ArcaneSlayerElement.NUCLEAR_GOD),
    GRAVITY_DRAGON_DIVE(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_CLAW(ArcaneSlayerElement.GRAVITY_DRAGON),
    GRAVITY_DRAGON_GRIP(ArcaneSlayerElement.GRAVITY_DRAGON),
    WOOD_DRAGON_VINE_LASH(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_FIST(ArcaneSlayerElement.WOOD_DRAGON),
    WOOD_DRAGON_GROVE(ArcaneSlayerElement.WOOD_DRAGON),
    SPACE_DEVIL_BLINK(ArcaneSlayerElement.SPACE_DEVIL),
    SPACE_DEVIL_VOID_EDGE(ArcaneSlayerElement.SPACE_DEVIL),
    SPACE_DEVIL_POCKET(ArcaneSlayerElement.SPACE_DEVIL),
    GRAVITY_GOD_WELL(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_ORBIT(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_INVERT(ArcaneSlayerElement.GRAVITY_GOD),
    NUCLEAR_GOD_CRITICAL_MASS(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_MUSHROOM_CLOUD(ArcaneSlayerElement.NUCLEAR_GOD),
    GRAVITY_GOD_MOONFALL(ArcaneSlayerElement.GRAVITY_GOD),
    GRAVITY_GOD_ACCRETION(ArcaneSlayerElement.GRAVITY_GOD),
    NUCLEAR_GOD_FUSION_STAR(ArcaneSlayerElement.NUCLEAR_GOD),
    NUCLEAR_GOD_ATOM_SPLITTER(ArcaneSlayerElement.NUCLEAR_GOD),
    WOOD_DRAGON_VERDANT_SERPENT(ArcaneSlayerElement.WOOD_DRAGON),

    /**
     * This run gives FIRE_GOD, LIGHTNING_GOD, SKY_GOD and ICE_DEVIL their extra spells, which the
     * block above gives only to the other elements.
     */
    FIRE_GOD_BRAND(ArcaneSlayerElement.FIRE_GOD),
    FIRE_GOD_PYRE_WARD(ArcaneSlayerElement.FIRE_GOD),
    LIGHTNING_GOD_RODS(ArcaneSlayerElement.LIGHTNING_GOD),
    LIGHTNING_GOD_CONDUCTOR(ArcaneSlayerElement.LIGHTNING_GOD),
    SKY_GOD_TEMPEST_CAGE(ArcaneSlayerElement.SKY_GOD),
    SKY_GOD_GALE_WALL(ArcaneSlayerElement.SKY_GOD),
    ICE_DEVIL_ZEROTH_PRISON(ArcaneSlayerElement.ICE_DEVIL),
    ICE_DEVIL_FROZEN_FLOOR(ArcaneSlayerElement.ICE_DEVIL),
    FIRE_GOD_RUSH(ArcaneSlayerElement.FIRE_GOD),
    LIGHTNING_GOD_FISTS(ArcaneSlayerElement.LIGHTNING_GOD),
    LIGHTNING_GOD_RUSH(ArcaneSlayerElement.LIGHTNING_GOD),
    SKY_GOD_FISTS(ArcaneSlayerElement.SKY_GOD),
    SKY_GOD_RUSH(ArcaneSlayerElement.SKY_GOD),
    ICE_DEVIL_RUSH(ArcaneSlayerElement.ICE_DEVIL),
    SKY_GOD_CYCLONE(ArcaneSlayerElement.SKY_GOD),

    /**
     * STAR_DEVIL and ARCANE_DRAGON have no earlier block, so each of them has all its spells
     * written out in a single run of ten.
     */
    STAR_DEVIL_RAGE(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_APPETITE(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_SLAYER_MODE(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_SUPERNOVA(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_LANCE(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_CONSTELLATION(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_MANTLE(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_STARFALL(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_RUSH(ArcaneSlayerElement.STAR_DEVIL),
    STAR_DEVIL_FISTS(ArcaneSlayerElement.STAR_DEVIL),

    ARCANE_DRAGON_ROAR(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_APPETITE(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_FORCE(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_REQUIEM(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_FIST(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_WING(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_DIVE(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_CLAW(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_RAVINES(ArcaneSlayerElement.ARCANE_DRAGON),
    ARCANE_DRAGON_REWIND(ArcaneSlayerElement.ARCANE_DRAGON);

    /**
     * Set once by the constructor and never reassigned, so aspect() and circle() always give the
     * same answer for a given constant.
     */
    private final ArcaneSlayerElement element;

    ArcaneSpell(ArcaneSlayerElement element) {
        this.element = element;
    }

    /** The lower-case constant name, used as the id path. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The {@code trnightmare:} ability id. */
    public ResourceLocation location() {
        // Built on every call from the trnightmare namespace and id(); SKY_GOD_DANCE, for example,
        // gives trnightmare:sky_god_dance. of() reverses this mapping.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", id());
    }

    /**
     * The element given to the constructor; aspect() and circle() derive their results from it
     * alone.
     */
    public ArcaneSlayerElement element() {
        return element;
    }

    /** Whether this is its element's secret art. */
    public boolean secretArt() {
        // Compares by value, since location() is rebuilt on each call. Spell ids are unique
        // because constant names are, so at most one spell can equal whatever single id the
        // element reports as its secret art.
        return element.secretArt().equals(location());
    }

    /** Whether this is its element's mode. */
    public boolean mode() {
        // Works like secretArt() but against the element's mode id. It relies on the id stored on
        // the element rather than any naming pattern, so a spell such as DEVIL_SLAYER_MODE is
        // recognised only if its element names it.
        return element.mode().equals(location());
    }

    /** The {@code AspectualType} of this spell's element. */
    public AspectualMagic.AspectualType aspect() {
        // The switch names every element and has no default, so adding a constant to
        // ArcaneSlayerElement stops this from compiling until it is mapped. Elements without a
        // matching aspect fall to MISC. WOOD_DRAGON maps to EARTH together with the crystal, sand
        // and gold devils, and GRAVITY_DRAGON shares GRAVITY with GRAVITY_GOD.
        return switch (element) {
            case FIRE_GOD -> AspectualMagic.AspectualType.FIRE;
            case LIGHTNING_GOD -> AspectualMagic.AspectualType.LIGHTNING;
            case SKY_GOD -> AspectualMagic.AspectualType.WIND;
            case ICE_DEVIL -> AspectualMagic.AspectualType.ICE;
            case GRAVITY_GOD, GRAVITY_DRAGON -> AspectualMagic.AspectualType.GRAVITY;
            case SPACE_DEVIL -> AspectualMagic.AspectualType.SPACE;
            case CRYSTAL_DEVIL, SAND_DEVIL, GOLD_DEVIL, WOOD_DRAGON ->
                    AspectualMagic.AspectualType.EARTH;
            case LIGHT_GOD, DARK_GOD, HOLY_DEVIL, BLOOD_DEVIL, NUCLEAR_GOD, STAR_DEVIL, ARCANE_DRAGON ->
                    AspectualMagic.AspectualType.MISC;
        };
    }

    /** The magic-circle variant of this spell's element. */
    public MagicCircleVariant circle() {
        // Has the same shape as aspect() but splits its MISC group: NUCLEAR_GOD gets EXPLOSION,
        // BLOOD_DEVIL NECROMANCY, HOLY_DEVIL HOLY, DARK_GOD and ARCANE_DRAGON DARK, and LIGHT_GOD
        // and STAR_DEVIL LIGHT. It too must name every element to compile.
        return switch (element) {
            case FIRE_GOD -> MagicCircleVariant.FLAME;
            case LIGHTNING_GOD -> MagicCircleVariant.LIGHTNING;
            case SKY_GOD -> MagicCircleVariant.WIND;
            case ICE_DEVIL -> MagicCircleVariant.ICE;
            case GRAVITY_GOD, GRAVITY_DRAGON -> MagicCircleVariant.GRAVITY;
            case SPACE_DEVIL -> MagicCircleVariant.SPACE;
            case CRYSTAL_DEVIL, SAND_DEVIL, GOLD_DEVIL, WOOD_DRAGON -> MagicCircleVariant.EARTH;
            case NUCLEAR_GOD -> MagicCircleVariant.EXPLOSION;
            case BLOOD_DEVIL -> MagicCircleVariant.NECROMANCY;
            case HOLY_DEVIL -> MagicCircleVariant.HOLY;
            case DARK_GOD, ARCANE_DRAGON -> MagicCircleVariant.DARK;
            case LIGHT_GOD, STAR_DEVIL -> MagicCircleVariant.LIGHT;
        };
    }

    /**
     * Returns null for a null id, for an id outside the trnightmare namespace, and for a
     * trnightmare path that no constant produces. Callers must handle null rather than expect an
     * exception.
     */
    public static @Nullable ArcaneSpell of(@Nullable ResourceLocation id) {
        // The namespace is checked first, so minecraft:fire_god_bellow is rejected even though its
        // path matches a spell id.
        if (id == null || !"trnightmare".equals(id.getNamespace())) return null;
        // Scans the constants in declaration order, comparing the path with each id(); values()
        // returns a fresh array on each call. For trnightmare:black_thunder_chain the scan stops
        // at BLACK_THUNDER_CHAIN. The comparison is case-sensitive, and since ids are always
        // lower-case, a path with upper-case letters never matches.
        for (ArcaneSpell spell : values()) if (spell.id().equals(id.getPath())) return spell;
        return null;
    }
}
