/*
 * Defines the eight Maker elements, each fixing its aspect, damage type key and magic circle
 * variant at construction, while the damage multiplier and the three sounds are picked per
 * constant by switch expressions. spellId joins the element id with a form id into a skill id, and
 * byIndex maps any integer onto an element by wrapping over the declaration order. The multiplier
 * is read from the config object on every call instead of being kept in a field.
 */
package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;

import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageType;

/**
 * The eight elements that every Maker technique comes in, with the
 * per-element identity: the AspectualType, damage type and magic circle
 * variant, the damage multiplier, and the form, break and heavy sounds.
 * The shared cast behaviour lives in {@link MakeMagic}.
 */
public enum MakeElement {
    /**
     * Declaration order is the index order used by byIndex, so reordering or inserting constants
     * changes which element a given index selects.
     */
    ICE("ice", AspectualMagic.AspectualType.ICE, TensuraDamageTypes.ICE_ELEMENTAL,
            MagicCircleVariant.ICE),
    /**
     * WOOD, SAND, STEEL, CRYSTAL and GOLD all share the EARTH aspect and earth damage; among
     * themselves they differ only in circle variant, sounds and configured multiplier.
     */
    WOOD("wood", AspectualMagic.AspectualType.EARTH, TensuraDamageTypes.EARTH_ELEMENTAL,
            MagicCircleVariant.RECOVERY),
    SAND("sand", AspectualMagic.AspectualType.EARTH, TensuraDamageTypes.EARTH_ELEMENTAL,
            MagicCircleVariant.WIND),
    STEEL("steel", AspectualMagic.AspectualType.EARTH, TensuraDamageTypes.EARTH_ELEMENTAL,
            MagicCircleVariant.EARTH),
    CRYSTAL("crystal", AspectualMagic.AspectualType.EARTH, TensuraDamageTypes.EARTH_ELEMENTAL,
            MagicCircleVariant.SPACE),
    BLOOD("blood", AspectualMagic.AspectualType.WATER, TensuraDamageTypes.BLOOD_DRAIN,
            MagicCircleVariant.DEMON),
    GOLD("gold", AspectualMagic.AspectualType.EARTH, TensuraDamageTypes.EARTH_ELEMENTAL,
            MagicCircleVariant.LIGHT),
    SHADOW("shadow", AspectualMagic.AspectualType.MISC, TensuraDamageTypes.DARKNESS_ELEMENTAL,
            MagicCircleVariant.DARK);

    /**
     * Lower-case id, used as the prefix of every skill id built from this element.
     */
    private final String id;
    private final AspectualMagic.AspectualType aspect;
    private final ResourceKey<DamageType> damageType;
    private final MagicCircleVariant circle;

    MakeElement(String id, AspectualMagic.AspectualType aspect,
            ResourceKey<DamageType> damageType, MagicCircleVariant circle) {
        this.id = id;
        this.aspect = aspect;
        this.damageType = damageType;
        this.circle = circle;
    }

    public String id() { return id; }

    public AspectualMagic.AspectualType aspect() { return aspect; }

    public ResourceKey<DamageType> damageType() { return damageType; }

    public MagicCircleVariant circle() { return circle; }

    /** Full skill id for a form, e.g. {@code gold_make_bow}. */
    public String spellId(String form) {
        return id + "_make_" + form;
    }

    /** The element at an index, wrapping around in both directions. */
    public static MakeElement byIndex(int index) {
        // floorMod keeps the result in 0..7 even for negative input: byIndex(-1) gives
        // floorMod(-1, 8) = 7, SHADOW, and byIndex(9) gives 1, WOOD.
        return values()[Math.floorMod(index, values().length)];
    }

    /**
     * Each constant reads its own config section, so a changed config value applies on the next
     * call. The switch expression has no default, so a new constant without a case here fails to
     * compile.
     */
    public float damageMultiplier() {
        NightmareMakerMagicConfig cfg = NightmareMakerMagicConfig.get();
        return switch (this) {
            case ICE -> cfg.IceMake.damageMultiplier;
            case WOOD -> cfg.WoodMake.damageMultiplier;
            case SAND -> cfg.SandMake.damageMultiplier;
            case STEEL -> cfg.SteelMake.damageMultiplier;
            case CRYSTAL -> cfg.CrystalMake.damageMultiplier;
            case BLOOD -> cfg.BloodMake.damageMultiplier;
            case GOLD -> cfg.GoldMake.damageMultiplier;
            case SHADOW -> cfg.ShadowMake.damageMultiplier;
        };
    }

    /** The form-materialising sound, played while chanting and on a successful cast. */
    public SoundEvent formSound() {
        return switch (this) {
            case ICE -> SoundEvents.GLASS_PLACE;
            case WOOD -> SoundEvents.WOOD_PLACE;
            case SAND -> SoundEvents.SAND_PLACE;
            case STEEL -> SoundEvents.CHAIN_PLACE;
            case CRYSTAL -> SoundEvents.AMETHYST_CLUSTER_PLACE;
            case BLOOD -> SoundEvents.HONEY_BLOCK_PLACE;
            case GOLD -> SoundEvents.NETHERITE_BLOCK_PLACE;
            case SHADOW -> SoundEvents.SCULK_BLOCK_PLACE;
        };
    }

    /**
     * GOLD reuses the chain break sound that STEEL also uses.
     */
    public SoundEvent breakSound() {
        return switch (this) {
            case ICE -> SoundEvents.GLASS_BREAK;
            case WOOD -> SoundEvents.WOOD_BREAK;
            case SAND -> SoundEvents.SAND_BREAK;
            case STEEL -> SoundEvents.CHAIN_BREAK;
            case CRYSTAL -> SoundEvents.AMETHYST_CLUSTER_BREAK;
            case BLOOD -> SoundEvents.HONEY_BLOCK_BREAK;
            case GOLD -> SoundEvents.CHAIN_BREAK;
            case SHADOW -> SoundEvents.SCULK_BLOCK_BREAK;
        };
    }

    /**
     * Some elements share a heavy sound: ICE and CRYSTAL both use the amethyst block break, and
     * STEEL and GOLD both use the anvil landing.
     */
    public SoundEvent heavySound() {
        return switch (this) {
            case ICE -> SoundEvents.AMETHYST_BLOCK_BREAK;
            case WOOD -> SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR;
            case SAND -> SoundEvents.SAND_BREAK;
            case STEEL -> SoundEvents.ANVIL_LAND;
            case CRYSTAL -> SoundEvents.AMETHYST_BLOCK_BREAK;
            case BLOOD -> SoundEvents.SLIME_BLOCK_BREAK;
            case GOLD -> SoundEvents.ANVIL_LAND;
            case SHADOW -> SoundEvents.WARDEN_SONIC_BOOM;
        };
    }
}
