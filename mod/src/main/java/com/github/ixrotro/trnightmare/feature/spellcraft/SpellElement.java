package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.ability.magic.nuclear.NuclearMagic;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The elements a spell can carry.
 *
 * <p>One enum holds every element a caster could wield, with {@link Access} marking where each element comes from. The
 * seven base elements map onto Tensura's {@link Element}; the rest carry their own damage types.</p>
 */
public enum SpellElement {

    /* Base, every caster can wield these from the start */
    FLAME("flame", Element.FLAME, 0xFF6A1E, 0xFFE08A, 1, Access.BASE, "tensura:textures/magic/spiritual/fire.png"),
    WATER("water", Element.WATER, 0x2F8BFF, 0xBFE8FF, 0, Access.BASE, "tensura:textures/magic/spiritual/water.png"),
    WIND("wind", Element.WIND, 0x5FE38A, 0xE4FFE8, 8, Access.BASE, "tensura:textures/magic/spiritual/wind.png"),
    EARTH("earth", Element.EARTH, 0xB0783A, 0xF0D29A, 0, Access.BASE, "tensura:textures/magic/spiritual/earth.png"),
    SPACE("space", Element.SPACE, 0x8C4CFF, 0xE0C8FF, 6, Access.BASE, "tensura:textures/magic/spiritual/space.png"),
    LIGHT("light", Element.LIGHT, 0xFFE35A, 0xFFFBE0, 5, Access.BASE, "tensura:textures/magic/spiritual/light.png"),
    DARKNESS("darkness", Element.DARKNESS, 0x5A1A8C, 0xC79BFF, 4, Access.BASE, "tensura:textures/magic/spiritual/darkness.png"),

    /* Tree and attuned elements */
    HOLY("holy", null, 0x6FC8FF, 0xF2FAFF, 10, Access.TREE, "trnightmare:textures/ability/unused/holy_chant.png"),
    NUCLEAR("nuclear", null, 0xFF8A26, 0xFFFDE0, 11, Access.ATTUNED, "trnightmare:textures/ability/unused/nuclear_nullification.png"),
    GRAVITY("gravity", null, 0x7B3BFF, 0xD6B8FF, 9, Access.TREE, "tensura:textures/skill/extra/gravity_manipulation.png"),
    LIGHTNING("lightning", null, 0x7AB8FF, 0xF2F6FF, 3, Access.TREE, "tensura:textures/magic/spiritual/lightning_lance.png"),
    ICE("ice", null, 0x6FD4FF, 0xF2FBFF, 13, Access.TREE, "tensura:textures/magic/spiritual/blizzard.png"),
    STAR("star", null, 0xFFC63A, 0xFFFCEB, 7, Access.ATTUNED, "trnightmare:textures/ability/unused/draco.png"),
    CORROSION("corrosion", null, 0x8DBA1E, 0xE8FF8A, 0, Access.TREE, "tensura:textures/skill/common/corrosion.png"),
    POISON("poison", null, 0x7A3FA0, 0xC6FF7A, 19, Access.TREE, "tensura:textures/skill/common/poison.png"),
    SOUND("sound", null, 0xC8D2E6, 0xFFFFFF, 3, Access.TREE, "tensura:textures/skill/extra/sound_manipulation.png"),
    CURSE("curse", null, 0x6A0F2A, 0xD45A7A, 15, Access.TREE, "tensura:textures/magic/spiritual/curse.png"),
    BLACK_FLAME("black_flame", null, 0x2A1030, 0xB04CFF, 1, Access.TREE, "tensura:textures/skill/extra/black_flame.png"),
    BLACK_LIGHTNING("black_lightning", null, 0x1A1430, 0x9A7AFF, 3, Access.TREE, "tensura:textures/skill/extra/black_lightning.png"),
    VOID("void", null, 0x120818, 0x9B6BFF, 9, Access.ATTUNED, "trnightmare:textures/ability/unused/abyss_res.png"),
    TIME("time", null, 0x9FE8D8, 0xF4FFFB, 17, Access.TREE, "trnightmare:textures/ability/spellcraft/time.png"),
    /* Vanity elements, never selectable directly */
    SEVERANCE("severance", Element.SPACE, 0xB8C4E0, 0xFFFFFF, 12, Access.VANITY, "tensura:textures/skill/unique/absolute_severance.png"),
    SOUL("soul", null, 0x6FE0D8, 0xE8FFFB, 14, Access.VANITY, "trnightmare:textures/ability/unused/soul_manipulation.png"),
    DISINTEGRATION("disintegration", null, 0xFFF4C8, 0xFFFFFF, 10, Access.VANITY, "trnightmare:textures/ability/magic/holy/disintegration.png"),
    HEAT("heat", null, 0xFF3A12, 0xFFB347, 11, Access.VANITY, "tensura:textures/skill/extra/heat_wave.png"),
    HOLY_FLAME("holy_flame", null, 0xFFD27A, 0xFFFFFF, 1, Access.VANITY, "trnightmare:textures/ability/skill/unique/whiteflame.png"),
    BLOOD("blood", null, 0x9A0A1E, 0xFF5C6A, 18, Access.VANITY, "tensura:textures/skill/intrinsic/blood_mist.png"),
    AURA("aura", null, 0xE8E4D0, 0xFFF6C8, 8, Access.VANITY, "trnightmare:textures/ability/skill/extra/mystic_aura.png"),
    CHAOS("chaos", null, 0xC86BFF, 0x3CE0C8, 16, Access.VANITY, "trnightmare:textures/ability/skill/intrinsic/chaos_strikes.png");

    /** How an element becomes available. */
    public enum Access {
        /** Available from the start. */
        BASE,
        /** Unlocked through the element's tree node, or native to the school. */
        TREE,
        /** Available once the entity is attuned to it. */
        ATTUNED,
        /** Never selectable directly. */
        VANITY
    }

    /**
     * The id is used as the stored value read back by byId, as the suffix of the translation key
     * and as the suffix of the tree node. It must stay unique, and renaming it changes all three.
     */
    private final String id;

    /**
     * Only the seven base elements and SEVERANCE carry a Tensura element. All the others pass
     * null.
     */
    @Nullable
    private final Element tensura;

    private final int primary;

    private final int secondary;

    private final int style;

    private final Access access;

    private final ResourceLocation icon;

    SpellElement(String id, @Nullable Element tensura, int primary, int secondary, int style, Access access, String icon) {
        this.id = id;
        this.tensura = tensura;
        this.primary = primary;
        this.secondary = secondary;
        this.style = style;
        this.access = access;
        // An invalid path here throws while the enum is being initialised, and that makes the
        // whole enum unusable, not just this one constant.
        this.icon = ResourceLocation.parse(icon);
    }

    public String id() {
        return this.id;
    }

    /**
     * The Tensura element this one rides on, or {@code null} when it has none.
     */
    @Nullable
    public Element tensura() {
        return this.tensura;
    }

    /**
     * Dominant colour.
     */
    public int primary() {
        return this.primary;
    }

    /**
     * Secondary colour.
     */
    public int secondary() {
        return this.secondary;
    }

    /**
     * The default style index for this element.
     */
    public int defaultStyle() {
        return this.style;
    }

    public Access access() {
        return this.access;
    }

    /**
     * The element's icon.
     */
    public ResourceLocation icon() {
        return this.icon;
    }

    /**
     * Translation key for this element.
     */
    public String key() {
        // For HOLY_FLAME this gives "trnightmare.spellcraft.element.holy_flame".
        return "trnightmare.spellcraft.element." + this.id;
    }

    /**
     * The element's tree node, or {@code null} for elements not unlocked through the tree.
     */
    @Nullable
    public String node() {
        // For ICE this gives "element_ice". BASE, ATTUNED and VANITY elements get null.
        return this.access == Access.TREE ? "element_" + this.id : null;
    }

    /**
     * Translation key explaining how to acquire this element.
     */
    public String attunementKey() {
        // For example, "trnightmare.spellcraft.element.star.attunement".
        return key() + ".attunement";
    }

    /**
     * Whether this element's acquisition is met by the entity.
     */
    public boolean attuned(LivingEntity entity) {
        // Only NUCLEAR, STAR and VOID have real checks. Any other element, including a newly added
        // ATTUNED one with no case here, counts as attuned.
        return switch (this) {
            case NUCLEAR -> NuclearMagic.hasNuclearMastery(entity);
            case STAR -> TrueDragonBlessingsTag.has(entity, "star_blessing");
            case VOID -> NihilityHelper.hasNihilityBar(entity);
            default -> true;
        };
    }

    /**
     * Whether this element can be selected now. Attuned elements count as accessible when no entity is supplied.
     */
    public boolean accessible(SpellcraftData data, SpellSchool school, @Nullable LivingEntity entity) {
        return switch (this.access) {
            case BASE -> true;
            // node() is never null on this branch because it returns a name only for TREE. A
            // school that counts this element as native grants it without the node being unlocked.
            case TREE -> data.isUnlocked(node()) || school.isNative(this);
            // With no entity, every ATTUNED element passes, so callers that must enforce
            // attunement have to pass the entity.
            case ATTUNED -> entity == null || attuned(entity);
            case VANITY -> false;
        };
    }

    /**
     * Whether this element is never selectable by choice.
     */
    public boolean vanityOnly() {
        // This is the same test the VANITY branch of accessible() relies on. A vanity element is
        // never selectable, whatever the data, school or entity.
        return this.access == Access.VANITY;
    }

    /**
     * The elements a planner offers, vanity-only ones excluded.
     */
    public static SpellElement[] spellcraft() {
        // This builds a new array on every call, in declaration order. Only the VANITY constants
        // are left out.
        return Arrays.stream(values()).filter(element -> !element.vanityOnly()).toArray(SpellElement[]::new);
    }

    /**
     * The elements chaos can draw from: the base ones.
     */
    public static List<SpellElement> chaosPool() {
        // This returns a new mutable list on each call, holding the seven BASE elements in
        // declaration order. Callers may change it without affecting later calls.
        List<SpellElement> pool = new ArrayList<>();
        for (SpellElement element : values()) {
            // The pool follows the BASE access value, so marking another element BASE also adds it
            // to chaos draws.
            if (element.access == Access.BASE) {
                pool.add(element);
            }
        }
        return pool;
    }

    /**
     * The damage type a spell of this element deals by form.
     *
     * <p>{@link #AURA} delivered as a projectile or a beam routes to {@link TensuraDamageTypes#AURA_BULLET} rather
     * than its usual {@code AURA_SLASH}.</p>
     */
    public ResourceKey<DamageType> damageType(SpellForm form) {
        // Only AURA changes with form. Every other element gives its base damage type for all
        // forms.
        if (this == AURA && (form == SpellForm.PROJECTILE || form == SpellForm.BEAM)) {
            return TensuraDamageTypes.AURA_BULLET;
        }
        return damageType();
    }

    /**
     * The damage type a cast sends out by technique and form together. A cone uses the Tensura breath that matches
     * its element when one exists; an element with no breath falls back to the form's damage type.
     */
    public ResourceKey<DamageType> damageType(SpellForm form, @Nullable SpellTechnique technique) {
        // A breath replaces every other mapping, including the AURA bullet rule. FLAME as a cone
        // gives FLAME_BREATH whatever the form. AURA has no breath, so an AURA cone with BEAM form
        // still gives AURA_BULLET. A null technique goes straight to the form rule.
        if (technique == SpellTechnique.CONE) {
            ResourceKey<DamageType> breath = breath();
            if (breath != null) {
                return breath;
            }
        }
        return damageType(form);
    }

    /**
     * The element's breath damage type, {@code null} for an element with none of its own.
     */
    @Nullable
    public ResourceKey<DamageType> breath() {
        // Only these six elements have a breath, so a cone of any other element falls back to the
        // form's damage type.
        return switch (this) {
            case FLAME -> TensuraDamageTypes.FLAME_BREATH;
            case WATER -> TensuraDamageTypes.WATER_BREATH;
            case WIND -> TensuraDamageTypes.WIND_BREATH;
            case LIGHTNING -> TensuraDamageTypes.THUNDER_BREATH;
            case ICE -> TensuraDamageTypes.ICE_BREATH;
            case POISON -> TensuraDamageTypes.POISONOUS_BREATH;
            default -> null;
        };
    }

    /**
     * Whether this element is spiritual. Only {@link #SOUL} is.
     */
    public boolean spiritual() {
        return this == SOUL;
    }

    /**
     * Whether this element is physical. Only {@link #AURA} is.
     */
    public boolean physical() {
        return this == AURA;
    }

    /**
     * The element's base damage type.
     */
    public ResourceKey<DamageType> damageType() {
        // This switch has no default, so a new constant without a case here fails to compile. The
        // same holds for opposite() and circle().
        return switch (this) {
            case FLAME -> TensuraDamageTypes.FIRE_ELEMENTAL;
            case WATER -> TensuraDamageTypes.WATER_ELEMENTAL;
            case WIND -> TensuraDamageTypes.WIND_ELEMENTAL;
            case EARTH -> TensuraDamageTypes.EARTH_ELEMENTAL;
            case SPACE -> TensuraDamageTypes.SPACE_ELEMENTAL;
            case LIGHT -> TensuraDamageTypes.LIGHT_ELEMENTAL;
            case DARKNESS -> TensuraDamageTypes.DARKNESS_ELEMENTAL;
            case HOLY -> TensuraDamageTypes.HOLY_DAMAGE;
            case NUCLEAR -> NightmareDamageTypes.NUCLEAR;
            case GRAVITY -> TensuraDamageTypes.GRAVITY_ELEMENTAL;
            case LIGHTNING -> TensuraDamageTypes.LIGHTNING_ELEMENTAL;
            case ICE -> TensuraDamageTypes.ICE_ELEMENTAL;
            case STAR -> NightmareDamageTypes.STAR;
            case CORROSION -> TensuraDamageTypes.CORROSION;
            case POISON -> TensuraDamageTypes.FATAL_POISON;
            case SOUND -> TensuraDamageTypes.SOUND_BLAST;
            case CURSE -> TensuraDamageTypes.CURSE;
            case BLACK_FLAME -> TensuraDamageTypes.BLACK_FLAME;
            case BLACK_LIGHTNING -> TensuraDamageTypes.BLACK_LIGHTNING;
            case VOID -> NightmareDamageTypes.VOID;
            case SEVERANCE -> TensuraDamageTypes.SEVERANCE;
            case SOUL -> TensuraDamageTypes.SOUL_CONSUMED;
            case DISINTEGRATION -> TensuraDamageTypes.DISINTEGRATION;
            case HEAT -> TensuraDamageTypes.HEAT_WAVE;
            case HOLY_FLAME -> NightmareDamageTypes.HOLY_FLAME;
            case BLOOD -> TensuraDamageTypes.BLOOD_DRAIN;
            case AURA -> TensuraDamageTypes.AURA_SLASH;
            case CHAOS, TIME -> TensuraDamageTypes.MAGIC_GENERIC;
        };
    }

    /**
     * The element it opposes.
     */
    public SpellElement opposite() {
        // This mapping is not symmetric, so opposite().opposite() is not always the element
        // itself. ICE gives FLAME, and FLAME gives WATER. BLACK_FLAME gives WATER, but WATER gives
        // FLAME. CHAOS is its own opposite.
        return switch (this) {
            case FLAME, BLACK_FLAME -> WATER;
            case WATER -> FLAME;
            case WIND -> EARTH;
            case EARTH -> WIND;
            case SPACE -> GRAVITY;
            case LIGHT -> DARKNESS;
            case DARKNESS -> LIGHT;
            case HOLY -> CURSE;
            case NUCLEAR, ICE -> FLAME;
            case GRAVITY -> SPACE;
            case LIGHTNING, BLACK_LIGHTNING -> EARTH;
            case STAR -> VOID;
            case CORROSION, POISON, CURSE -> HOLY;
            case SOUND -> SPACE;
            case VOID -> STAR;
            case SEVERANCE -> GRAVITY;
            case SOUL, BLOOD -> HOLY;
            case DISINTEGRATION -> CURSE;
            case HEAT -> ICE;
            case HOLY_FLAME -> BLACK_FLAME;
            case AURA -> SOUL;
            case CHAOS -> CHAOS;
            case TIME -> SPACE;
        };
    }

    /**
     * The magic circle painted under a spell of this element.
     */
    public MagicCircleVariant circle() {
        return switch (this) {
            case FLAME -> MagicCircleVariant.FLAME;
            case WATER, CORROSION -> MagicCircleVariant.WATER;
            case WIND, SOUND -> MagicCircleVariant.WIND;
            case EARTH -> MagicCircleVariant.EARTH;
            case SPACE, VOID, TIME -> MagicCircleVariant.SPACE;
            case LIGHT, STAR -> MagicCircleVariant.LIGHT;
            case DARKNESS, BLACK_FLAME -> MagicCircleVariant.DARK;
            case HOLY -> MagicCircleVariant.HOLY;
            case NUCLEAR -> MagicCircleVariant.EXPLOSION;
            case GRAVITY -> MagicCircleVariant.GRAVITY;
            case LIGHTNING, BLACK_LIGHTNING -> MagicCircleVariant.LIGHTNING;
            case ICE -> MagicCircleVariant.ICE;
            case POISON, CURSE, BLOOD -> MagicCircleVariant.NECROMANCY;
            case SEVERANCE -> MagicCircleVariant.SPACE;
            case SOUL -> MagicCircleVariant.MENTAL;
            case DISINTEGRATION, HOLY_FLAME -> MagicCircleVariant.HOLY;
            case HEAT -> MagicCircleVariant.FLAME;
            case AURA -> MagicCircleVariant.ENHANCEMENT;
            case CHAOS -> MagicCircleVariant.ILLUSION;
        };
    }

    /**
     * Resolves a stored id to its element, falling back when the id is unknown.
     */
    public static SpellElement byId(String id, SpellElement fallback) {
        // This is a linear scan where the first match wins. A null id matches nothing and returns
        // the fallback, and the fallback itself may be null.
        for (SpellElement element : values()) {
            if (element.id.equals(id)) {
                return element;
            }
        }
        return fallback;
    }
}
