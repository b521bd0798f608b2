/*
 * Each constant binds an element id, a category, a 0xRRGGBB color, a damage type and an ordered
 * list of spell ids, and the constructor turns every path into a namespaced ResourceLocation.
 * After all constants exist, a static block indexes every spell back to its element so that
 * ofSpell is a single map lookup. The other lookups (byId, ofTree, ofRootSkill) scan values() in
 * declaration order and return the first match or null. ArcaneSlayerOrigin and
 * ArcaneSlayerProgression use these lookups to decide what an entity knows and which tree a cost
 * or flag belongs to.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

import org.jetbrains.annotations.Nullable;

/**
 * The Arcane Slayer elements.
 *
 * Each element has a category (god, devil or dragon), a display color, a damage
 * type and its spells: the bellow, the appetite, the slayer mode and the secret
 * art, followed by the element's other spells. All ids live in the
 * "trnightmare" namespace; the root skill and the tree share the id
 * "<id>_slayer".
 */
public enum ArcaneSlayerElement {
  /**
   * Arguments are positional: id, category, color, damage type, then the bellow, appetite, mode
   * and secret-art slots, then any number of extra spells. Here spells() holds 4 + 6 = 10 entries,
   * with trnightmare:fire_god_bellow at index 0.
   */
  FIRE_GOD("fire_god", SlayerCategory.GOD, 0xB0283A,
      TensuraDamageTypes.FIRE_ELEMENTAL,
      "fire_god_bellow", "fire_god_appetite", "fire_god_divine_aura",
      "flames_of_exploding_brilliance",
      "fire_god_scythe", "fire_god_kagutsuchi", "black_flame_arms",
      "fire_god_brand", "fire_god_pyre_ward", "fire_god_rush"),
  LIGHTNING_GOD("lightning_god", SlayerCategory.GOD, 0x8A6AD8,
      TensuraDamageTypes.LIGHTNING_ELEMENTAL,
      "lightning_god_bellow", "lightning_god_appetite", "lightning_god_divine_aura",
      "black_lightning_calamity",
      "black_thunder_chain", "black_lightning_cannon", "lightning_god_wrath",
      "lightning_god_rods", "lightning_god_conductor", "lightning_god_fists",
      "lightning_god_rush"),
  SKY_GOD("sky_god", SlayerCategory.GOD, 0x9AA6C0,
      TensuraDamageTypes.WIND_ELEMENTAL,
      "sky_god_bellow", "sky_god_appetite", "sky_god_divine_aura",
      "heavenly_feather_spiral",
      "sky_god_dance", "sky_god_boreas", "sky_god_restoration",
      "sky_god_tempest_cage", "sky_god_gale_wall", "sky_god_fists",
      "sky_god_rush", "sky_god_cyclone"),
  /**
   * A role comes from its slot, not from the spell's name. Devil elements put a "rage" spell in
   * the bellow slot, and this mode id carries no element prefix because the string is used as
   * written.
   */
  ICE_DEVIL("ice_devil", SlayerCategory.DEVIL, 0x7FD8F0,
      TensuraDamageTypes.ICE_ELEMENTAL,
      "ice_devil_rage", "ice_devil_appetite", "devil_slayer_mode",
      "ice_devil_zeroth_destruction",
      "zeroth_long_sword", "zeroth_destruction_bow", "zeroth_ice_wall",
      "ice_devil_zeroth_prison", "ice_devil_frozen_floor", "ice_devil_rush"),
  LIGHT_GOD("light_god", SlayerCategory.GOD, 0xE8B83C,
      TensuraDamageTypes.LIGHT_ELEMENTAL,
      "light_god_bellow", "light_god_appetite", "light_god_divine_aura",
      "crown_of_the_fallen_sun",
      "light_god_flash", "light_god_spear", "light_god_judgement",
      "light_god_radiant_fist", "light_god_midday_halo"),
  DARK_GOD("dark_god", SlayerCategory.GOD, 0x7A5CD0,
      TensuraDamageTypes.DARKNESS_ELEMENTAL,
      "dark_god_bellow", "dark_god_appetite", "dark_god_divine_aura",
      "night_without_stars",
      "dark_god_step", "dark_god_grasp", "dark_god_maw",
      "dark_god_nightfall_claws", "dark_god_eclipse"),
  HOLY_DEVIL("holy_devil", SlayerCategory.DEVIL, 0xBFE4FF,
      TensuraDamageTypes.HOLY_DAMAGE,
      "holy_devil_rage", "holy_devil_appetite", "holy_devil_slayer_mode", "holy_devil_last_rite",
      "holy_devil_chains", "holy_devil_sanctuary", "holy_devil_lance",
      "holy_devil_charge", "holy_devil_fists", "holy_devil_gaze"),
  /**
   * Several elements share a damage type (EARTH_ELEMENTAL is used here, by sand, gold and by the
   * wood dragon), so an element cannot be recovered from its damage type alone.
   */
  CRYSTAL_DEVIL("crystal_devil", SlayerCategory.DEVIL, 0xC79CF5,
      TensuraDamageTypes.EARTH_ELEMENTAL,
      "crystal_devil_rage", "crystal_devil_appetite", "crystal_devil_slayer_mode",
      "crystal_devil_cathedral",
      "crystal_devil_spine", "crystal_devil_carapace", "crystal_devil_prism",
      "crystal_devil_shardstep", "crystal_devil_gauntlets", "crystal_devil_fault"),
  BLOOD_DEVIL("blood_devil", SlayerCategory.DEVIL, 0xD01828,
      TensuraDamageTypes.BLOOD_RAY,
      "blood_devil_rage", "blood_devil_appetite", "blood_devil_slayer_mode",
      "blood_devil_red_moon",
      "blood_devil_reap", "blood_devil_hemorrhage", "blood_devil_lance",
      "blood_devil_lunge", "blood_devil_claw", "blood_devil_vein_ray"),
  SAND_DEVIL("sand_devil", SlayerCategory.DEVIL, 0xD8B060,
      TensuraDamageTypes.EARTH_ELEMENTAL,
      "sand_devil_rage", "sand_devil_appetite", "sand_devil_slayer_mode",
      "sand_devil_great_storm",
      "sand_devil_spears", "sand_devil_quicksand", "sand_devil_cannon",
      "sand_devil_glide", "sand_devil_fang", "sand_devil_coffin"),
  GOLD_DEVIL("gold_devil", SlayerCategory.DEVIL, 0xFFC21E,
      TensuraDamageTypes.EARTH_ELEMENTAL,
      "gold_devil_rage", "gold_devil_appetite", "gold_devil_slayer_mode",
      "gold_devil_midas",
      "gold_devil_coins", "gold_devil_aegis", "gold_devil_verdict",
      "gold_devil_rush", "gold_devil_knuckles", "gold_devil_hoard"),
  GRAVITY_GOD("gravity_god", SlayerCategory.GOD, 0x8A5CF0,
      TensuraDamageTypes.GRAVITY_ELEMENTAL,
      "gravity_god_bellow", "gravity_god_appetite", "gravity_god_divine_aura",
      "gravity_god_event_horizon",
      "gravity_god_press", "gravity_god_pin", "gravity_god_singularity",
      "gravity_god_freefall", "gravity_god_heavy_hand", "gravity_god_fault_line",
      "gravity_god_well", "gravity_god_orbit", "gravity_god_invert",
      "gravity_god_moonfall", "gravity_god_accretion"),
  NUCLEAR_GOD("nuclear_god", SlayerCategory.GOD, 0xFF8A26,
      NightmareDamageTypes.NUCLEAR,
      "nuclear_god_bellow", "nuclear_god_appetite", "nuclear_god_divine_aura",
      "nuclear_god_reactor_collapse",
      "nuclear_god_fission", "nuclear_god_lance", "nuclear_god_chain_reaction",
      "nuclear_god_critical_charge", "nuclear_god_half_life", "nuclear_god_fallout",
      "nuclear_god_critical_mass", "nuclear_god_mushroom_cloud",
      "nuclear_god_fusion_star", "nuclear_god_atom_splitter"),
  /**
   * A dragon constant's id must end in "_dragon" because dragonElement strips that suffix. Dragon
   * constants are also skipped by ofTree and ofRootSkill.
   */
  GRAVITY_DRAGON("gravity_dragon", SlayerCategory.DRAGON, 0x7B3BFF,
      TensuraDamageTypes.GRAVITY_ELEMENTAL,
      "gravity_dragon_roar", "gravity_dragon_appetite", "gravity_dragon_force",
      "gravity_dragon_collapse",
      "gravity_dragon_fist", "gravity_dragon_wing", "gravity_dragon_meteor",
      "gravity_dragon_anchor", "gravity_dragon_dive", "gravity_dragon_claw",
      "gravity_dragon_grip"),
  WOOD_DRAGON("wood_dragon", SlayerCategory.DRAGON, 0x8AC850,
      TensuraDamageTypes.EARTH_ELEMENTAL,
      "wood_dragon_roar", "wood_dragon_appetite", "wood_dragon_force",
      "wood_dragon_world_tree",
      "wood_dragon_root_spear", "wood_dragon_bind", "wood_dragon_thorn_volley",
      "wood_dragon_bark", "wood_dragon_vine_lash", "wood_dragon_fist",
      "wood_dragon_grove", "wood_dragon_verdant_serpent"),
  SPACE_DEVIL("space_devil", SlayerCategory.DEVIL, 0x3AA8FF,
      TensuraDamageTypes.SPACE_ELEMENTAL,
      "space_devil_rage", "space_devil_appetite", "space_devil_slayer_mode",
      "space_devil_annihilation",
      "space_devil_rift", "space_devil_cut", "space_devil_lattice",
      "space_devil_blink", "space_devil_void_edge", "space_devil_pocket"),
  STAR_DEVIL("star_devil", SlayerCategory.DEVIL, 0xFFD24A,
      NightmareDamageTypes.STAR,
      "star_devil_rage", "star_devil_appetite", "star_devil_slayer_mode",
      "star_devil_supernova",
      "star_devil_lance", "star_devil_constellation", "star_devil_mantle",
      "star_devil_starfall", "star_devil_rush", "star_devil_fists"),
  /**
   * This constant is both dragon and apex. Its dragonElement lookup uses "arcane", and it still
   * goes through the apex check when learned.
   */
  ARCANE_DRAGON("arcane_dragon", SlayerCategory.DRAGON, 0x2A7CFF,
      TensuraDamageTypes.MAGIC_GENERIC,
      "arcane_dragon_roar", "arcane_dragon_appetite", "arcane_dragon_force",
      "arcane_dragon_requiem",
      "arcane_dragon_fist", "arcane_dragon_wing", "arcane_dragon_dive",
      "arcane_dragon_claw", "arcane_dragon_ravines", "arcane_dragon_rewind");

  /**
   * This map is declared before the static block so that it is initialized before the block runs.
   * The constructor cannot fill it, because enum constants are built before any static field of
   * the enum is set.
   */
  private static final Map<ResourceLocation, ArcaneSlayerElement> BY_SPELL = new HashMap<>();

  static {
    for (ArcaneSlayerElement e : values()) {
      // If one spell id appeared under two elements, the later constant in declaration order would
      // overwrite the earlier one here.
      for (ResourceLocation spell : e.spells) BY_SPELL.put(spell, e);
    }
  }

  private final String id;
  private final SlayerCategory category;
  /**
   * A 24-bit RGB value, read by displayName through TextColor.fromRgb.
   */
  private final int color;
  private final ResourceKey<DamageType> damageType;
  private final ResourceLocation bellow;
  private final ResourceLocation appetite;
  private final ResourceLocation mode;
  private final ResourceLocation secretArt;
  /**
   * This list is unmodifiable (List.copyOf), so callers of spells() cannot change the entries the
   * index was built from.
   */
  private final List<ResourceLocation> spells;

  /**
   * The craft varargs may hold any count. For example, LIGHT_GOD passes five and GRAVITY_GOD
   * eleven, so the list size is 4 + craft.length.
   */
  ArcaneSlayerElement(String id, SlayerCategory category, int color,
      ResourceKey<DamageType> damageType, String bellow, String appetite, String mode,
      String secretArt, String... craft) {
    this.id = id;
    this.category = category;
    this.color = color;
    this.damageType = damageType;
    this.bellow = rl(bellow);
    this.appetite = rl(appetite);
    this.mode = rl(mode);
    this.secretArt = rl(secretArt);
    // The four fixed slots go first in a fixed order, so spells().get(0) to get(3) are always the
    // bellow, appetite, mode and secret art.
    List<ResourceLocation> all = new ArrayList<>();
    all.add(this.bellow);
    all.add(this.appetite);
    all.add(this.mode);
    all.add(this.secretArt);
    for (String craftId : craft) all.add(rl(craftId));
    this.spells = List.copyOf(all);
  }

  private static ResourceLocation rl(String path) {
    return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
  }

  public String id() { return id; }
  public SlayerCategory category() { return category; }
  /** Whether this element belongs to the dragon category. */
  public boolean dragon() { return category == SlayerCategory.DRAGON; }
  /** The apex elements, which need ApexGate's approval to be learned. */
  public boolean apex() {
    // Exactly three constants are apex. ArcaneSlayerOrigin.check refuses them with UNPROVEN unless
    // ApexGate.worthy passes.
    return this == NUCLEAR_GOD || this == STAR_DEVIL || this == ARCANE_DRAGON;
  }
  /** For a dragon element, the Dragon Slayer element whose id is this id without
   *  the "_dragon" suffix (null if there is none); null for any other element. */
  @Nullable
  public DragonElement dragonElement() {
    // Worked example: "gravity_dragon" has length 14, minus 7 gives 7, and substring(0, 7) is
    // "gravity", which is then looked up in DragonElement.byId.
    // ArcaneSlayerProgression.damageMultiplier takes the Dragon Slayer path whenever this is
    // non-null.
    return dragon() ? DragonElement.byId(id.substring(0, id.length() - "_dragon".length())) : null;
  }
  public int color() { return color; }
  public ResourceKey<DamageType> damageType() { return damageType; }
  public ResourceLocation bellow() { return bellow; }
  public ResourceLocation appetite() { return appetite; }
  public ResourceLocation mode() { return mode; }
  public ResourceLocation secretArt() { return secretArt; }
  public List<ResourceLocation> spells() { return spells; }
  /**
   * Both ids are built fresh on each call and have the same value (for example
   * trnightmare:fire_god_slayer), so matches must use equals, as ofTree and ofRootSkill do.
   */
  public ResourceLocation rootSkillId() { return rl(id + "_slayer"); }
  public ResourceLocation treeId() { return rl(id + "_slayer"); }
  /**
   * A plain path with no namespace, for example "fire_god_slayer_tome".
   */
  public String tomeId() { return id + "_slayer_tome"; }

  /** The element's root skill from the registry, or null if it is not registered. */
  @Nullable
  public ManasSkill rootSkill() {
    // The registry is queried on every call. ArcaneSlayerOrigin.teach reports BLOCKED when this
    // returns null.
    return SkillAPI.getSkillRegistry().get(rootSkillId());
  }

  public MutableComponent displayName() {
    // For example, FIRE_GOD yields the key trnightmare.arcane_slayer.element.fire_god, styled with
    // color 0xB0283A.
    return Component.translatable("trnightmare.arcane_slayer.element." + id)
        .withStyle(s -> s.withColor(TextColor.fromRgb(color)));
  }

  /** Looks up an element by id, ignoring case and surrounding whitespace. */
  @Nullable
  public static ArcaneSlayerElement byId(@Nullable String id) {
    // Null, empty and whitespace-only input all return null before any trimming.
    if (id == null || id.isBlank()) return null;
    // Locale.ROOT keeps lowercasing independent of the server's default locale. For example, "
    // Fire_God " becomes "fire_god" and matches FIRE_GOD.
    String key = id.trim().toLowerCase(Locale.ROOT);
    for (ArcaneSlayerElement e : values()) {
      if (e.id.equals(key)) return e;
    }
    return null;
  }

  /** The element that owns a given spell, or null. */
  @Nullable
  public static ArcaneSlayerElement ofSpell(@Nullable ResourceLocation spell) {
    // A constant-time lookup in the index from the static block. Ids outside every element's list
    // give null.
    return spell == null ? null : BY_SPELL.get(spell);
  }

  /** The non-dragon element with the given tree id, or null. */
  @Nullable
  public static ArcaneSlayerElement ofTree(@Nullable ResourceLocation tree) {
    if (tree == null) return null;
    for (ArcaneSlayerElement e : values()) {
      // Dragon elements are skipped, so trnightmare:gravity_dragon_slayer returns null even though
      // GRAVITY_DRAGON.treeId() equals it. As a result, ArcaneSlayerProgression.costMultiplier
      // treats dragon trees as non-Arcane and returns 1.0.
      if (!e.dragon() && e.treeId().equals(tree)) return e;
    }
    return null;
  }

  /** The non-dragon element whose root skill has this id, or null. */
  @Nullable
  public static ArcaneSlayerElement ofRootSkill(@Nullable ResourceLocation skill) {
    if (skill == null) return null;
    for (ArcaneSlayerElement e : values()) {
      // This applies the same dragon exclusion as ofTree. Because rootSkillId and treeId produce
      // the same value, both methods accept the same non-dragon ids.
      if (!e.dragon() && e.rootSkillId().equals(skill)) return e;
    }
    return null;
  }
}
