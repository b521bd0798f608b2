package com.github.ixrotro.trnightmare.feature.dragonslayer;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The dragon slayer elements (seven with tomes, three taught by the arcane slayer trees): id,
 * theme color, roar / appetite and the rest of each element's spell ids, and which elements may
 * join as a second element.
 *
 * <p>Partner map: Fire ↔ Lightning; Shadow takes Iron and White; Iron and White take Shadow.
 */
public enum DragonElement {
    //                 id          color     roar                   appetite                    other spells
    FIRE(        "fire",      0xFF6A2A, "fire_dragon_roar",    "fire_dragon_appetite",    "fire_dragon_iron_fist", "fire_dragon_wing_attack", "fire_dragon_brilliant_flame", "fire_dragon_sword_horn", "fire_dragon_force", "crimson_lotus_exploding_flame_blade"),
    /**
     * Constructor arguments run in this order: id, color, roar, appetite, then any number of other
     * spell paths. All of them are in the trnightmare namespace.
     */
    LIGHTNING(   "lightning", 0xFFE04A, "lightning_dragon_roar","lightning_dragon_appetite","lightning_dragon_jaw",  "lightning_body",       "lightning_dragon_heavenly_halberd", "raging_bolt", "lightning_dragon_force", "roaring_thunder"),
    SHADOW(      "shadow",    0x7A4FC4, "shadow_dragon_roar",   "shadow_dragon_appetite",  "shadow_dragon_slash", "shadow_dragon_wing_attack", "shadow_drive", "shadow_dragon_crash", "shadow_dragon_force", "shadow_dragon_sacred_grief"),
    WHITE(       "white",     0xFFF6D8, "white_dragon_roar",    "white_dragon_appetite",   "white_dragon_claw", "white_dragon_holy_breath", "white_dragon_holy_nova", "white_drive", "white_dragon_force", "white_dragon_holy_ray"),
    /**
     * Sky lists eight other spells. The varargs accept any count, and all of them go into
     * spells().
     */
    SKY(         "sky",       0x9AEBFF, "sky_dragon_roar",      "sky_dragon_appetite",     "sky_dragon_claw", "sky_dragon_wing_attack", "sky_dragon_crushing_fang", "troia", "sky_dragon_enchant", "sky_dragon_force", "sky_drill", "milky_way"),
    IRON(        "iron",      0xB8C2CC, "iron_dragon_roar",     "iron_dragon_appetite",    "iron_dragon_club", "iron_dragon_sword", "iron_dragon_scales", "iron_god_sword", "iron_dragon_force", "demon_logs_steel_shards"),
    POISON(      "poison",    0xB45CFF, "poison_dragon_roar",   "poison_dragon_appetite",  "poison_dragon_twin_fang", "poison_dragon_scale", "poison_dragon_wing", "hearing_magic", "poison_dragon_force", "poison_dragon_fang_storm"),
    // The three dragon elements the arcane slayer trees teach (their tomes are the arcane slayer tomes).
    GRAVITY(     "gravity",   0x7B3BFF, "gravity_dragon_roar",  "gravity_dragon_appetite", "gravity_dragon_force", "gravity_dragon_collapse", "gravity_dragon_fist", "gravity_dragon_wing", "gravity_dragon_meteor", "gravity_dragon_anchor", "gravity_dragon_dive", "gravity_dragon_claw", "gravity_dragon_grip"),
    WOOD(        "wood",      0x8AC850, "wood_dragon_roar",     "wood_dragon_appetite",    "wood_dragon_force", "wood_dragon_world_tree", "wood_dragon_root_spear", "wood_dragon_bind", "wood_dragon_thorn_volley", "wood_dragon_bark", "wood_dragon_vine_lash", "wood_dragon_fist", "wood_dragon_grove", "wood_dragon_verdant_serpent"),
    ARCANE(      "arcane",    0x2A7CFF, "arcane_dragon_roar",   "arcane_dragon_appetite",  "arcane_dragon_force", "arcane_dragon_requiem", "arcane_dragon_fist", "arcane_dragon_wing", "arcane_dragon_dive", "arcane_dragon_claw", "arcane_dragon_ravines", "arcane_dragon_rewind");

    /** Reverse index: spell id → the element whose tree teaches it. Built from {@link #spells}. */
    private static final Map<ResourceLocation, DragonElement> BY_SPELL = new HashMap<>();
    static { for (DragonElement e : values()) for (ResourceLocation r : e.spells) BY_SPELL.put(r, e); }

    private final String id;
    private final int color;
    private final ResourceLocation roar;
    private final @Nullable ResourceLocation appetite;
    /** Every slayer spell id this element's tree teaches (roar + appetite + other spells). */
    private final List<ResourceLocation> spells;

    DragonElement(String id, int color, String roarPath, @Nullable String appetitePath, String... dragonSkillPaths) {
        this.id = id;
        this.color = color;
        this.roar = rl(roarPath);
        // A null appetite stays null and is left out of spells. Every constant shown passes a
        // non-null appetite.
        this.appetite = appetitePath == null ? null : rl(appetitePath);
        ArrayList<ResourceLocation> built = new ArrayList<>();
        built.add(this.roar);
        if (this.appetite != null) built.add(this.appetite);
        for (String p : dragonSkillPaths) built.add(rl(p));
        // The list is immutable, so spells() can hand it out without copying.
        this.spells = List.copyOf(built);
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    /** Stable lowercase key ({@code fire}, {@code lightning}, …). */
    public String id() { return id; }
    /** Theme color, used to tint the display name. */
    public int color() { return color; }
    /** Roar spell id. */
    public ResourceLocation roar() { return roar; }
    /** Appetite spell id, or {@code null} if the element has none; a null appetite is left out
        of {@link #spells}. */
    public @Nullable ResourceLocation appetite() { return appetite; }

    /** Every slayer spell this element's tree teaches: roar + (if present) appetite + the other spells. */
    public List<ResourceLocation> spells() { return spells; }

    /** Registry id of this element's root skill ({@code …:fire_dragon_slayer}). */
    public ResourceLocation rootSkillId() { return rl(id + "_dragon_slayer"); }
    /** Id of this element's skill tree ({@code …:fire_dragon_slayer}). */
    public ResourceLocation treeId() { return rl(id + "_dragon_slayer"); }

    /** The registered root skill, or {@code null} if it isn't registered. */
    public @Nullable ManasSkill rootSkill() {
        return SkillAPI.getSkillRegistry().get(rootSkillId());
    }

    /** Whether this element has a Dragon Slayer tome of its own (the arcane-tree elements do not). */
    public boolean hasTome() {
        return this != GRAVITY && this != WOOD && this != ARCANE;
    }

    /** Which elements can join this one as a <em>second</em> element. */
    public Set<DragonElement> partners() {
        // Fire and Lightning list each other. Shadow lists Iron and White, but Iron and White list
        // only Shadow, so they are not partners of each other. Sky and Poison have no partners.
        return switch (this) {
            case FIRE -> Collections.unmodifiableSet(EnumSet.of(LIGHTNING));
            case LIGHTNING -> Collections.unmodifiableSet(EnumSet.of(FIRE));
            case SHADOW -> Collections.unmodifiableSet(EnumSet.of(IRON, WHITE));
            case IRON -> Collections.unmodifiableSet(EnumSet.of(SHADOW));
            case WHITE -> Collections.unmodifiableSet(EnumSet.of(SHADOW));
            default -> Collections.emptySet();
        };
    }

    /** Whether {@code other} is one of this element's {@link #partners}. */
    public boolean compatibleWith(DragonElement other) {
        // This is false for the element itself, because no element lists itself as a partner.
        return partners().contains(other);
    }

    /** Translatable display name, rendered in this element's color. */
    public MutableComponent displayName() {
        return Component.translatable("trnightmare.dragon_slayer.element." + id)
                .withStyle(s -> s.withColor(TextColor.fromRgb(color)));
    }

    /** Parse a stable id; {@code null} when unknown/blank. */
    public static @Nullable DragonElement byId(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        // The lookup trims and ignores case, so " Fire " gives FIRE.
        String key = id.trim().toLowerCase(Locale.ROOT);
        for (DragonElement e : values()) if (e.id.equals(key)) return e;
        return null;
    }

    /** Which element's tree teaches {@code spell}, or {@code null} if it isn't a slayer spell. */
    public static @Nullable DragonElement ofSpell(@Nullable ResourceLocation spell) {
        // If two elements list the same spell id, the later constant wins, because its put into
        // BY_SPELL replaces the earlier one.
        return spell == null ? null : BY_SPELL.get(spell);
    }

    /** The element whose tree id is {@code tree}, or {@code null}. */
    public static @Nullable DragonElement ofTree(@Nullable ResourceLocation tree) {
        if (tree == null) return null;
        // Tree ids and root skill ids are built the same way, so ofTree and ofRootSkill return the
        // same element for the same id.
        for (DragonElement e : values()) if (e.treeId().equals(tree)) return e;
        return null;
    }

    /** The element whose root skill id is {@code skill}, or {@code null}. */
    public static @Nullable DragonElement ofRootSkill(@Nullable ResourceLocation skill) {
        if (skill == null) return null;
        for (DragonElement e : values()) if (e.rootSkillId().equals(skill)) return e;
        return null;
    }
}
