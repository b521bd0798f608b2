/*
 * Groups races into named cosmetic families, with one public List<String> field per family. Each
 * entry is a namespaced race id or a #-prefixed race tag, and ManasCore's config system saves the
 * lists under nightmare/cosmetics/race_families. Callers read them through the static get(), which
 * returns ConfigRegistry's instance unchanged. Defaults are built with List.of, so calling add or
 * remove on a default list throws UnsupportedOperationException, and changes must replace the
 * whole list. Lists made of explicit ids match only those ids, so a new race joins such a family
 * only once its id, or a tag holding it, is added.
 */
package com.github.ixrotro.trnightmare.config.cosmetic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

import java.util.List;

public class RaceCosmeticConfig extends ManasConfig {
    @Override
    public String getFileName() {
        // Shares the nightmare/cosmetics/ prefix with the dragon scale client config's file name.
        return "nightmare/cosmetics/race_families";
    }

    /**
     * Returns the registry's result with no null check, unlike DragonScaleClientConfig.get(),
     * which falls back to an in-memory default. A caller here gets exactly what
     * ConfigRegistry.getConfig returns, null included.
     */
    public static RaceCosmeticConfig get() {
        return ConfigRegistry.getConfig(RaceCosmeticConfig.class);
    }

    /**
     * The default holds only a tag, so membership follows whichever races that tag contains rather
     * than a fixed id list. The example id in the annotation is not itself a default entry.
     */
    @Comment(value = "Races counted as Daemons for cosmetics. Each entry is a race id (tensura:arch_daemon) or a race tag (#tensura:daemon).")
    public List<String> daemonRaces = List.of("#tensura:daemon");

    /**
     * The harpy, merfolk, goblin and wight defaults each list four explicit ids and no tag, so any
     * race outside those ids has to be added by hand.
     */
    @Comment(value = "Races counted as Harpies for cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> harpyRaces = List.of(
            "tensura:harpy",
            "tensura:harpy_queen",
            "tensura:spirit_bird",
            "tensura:divine_bird"
    );

    @Comment(value = "Races counted as Merfolk for cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> merfolkRaces = List.of(
            "tensura:merfolk",
            "tensura:enlightened_merfolk",
            "tensura:merfolk_saint",
            "tensura:divine_fish"
    );

    /**
     * Ids from different namespaces can share one list: these twelve defaults are nine tensura ids
     * and three trnightmare ids.
     */
    @Comment(value = "Races counted as Oni for cosmetics, the Ogre to Oni line included. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> oniRaces = List.of(
            "tensura:ogre",
            "tensura:enlightened_ogre",
            "tensura:kijin",
            "tensura:spirit_oni",
            "tensura:mystic_oni",
            "tensura:wicked_oni",
            "tensura:death_oni",
            "tensura:divine_oni",
            "tensura:divine_fighter",
            "trnightmare:true_oni",
            "trnightmare:apewolf_oni",
            "trnightmare:dark_apewolf_oni"
    );

    /**
     * Shows both entry forms in one list: the tag takes in every race carrying it, and the single
     * id adds one race whether or not the tag holds it.
     */
    @Comment(value = "Races counted as Slimes for cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> slimeRaces = List.of("#tensura:slime", "trnightmare:imitation_slime");

    /**
     * The default is a single tag, like daemonRaces, so this family's members come entirely from
     * that tag's contents.
     */
    @Comment(value = "Races counted as Beastfolk for cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> beastfolkRaces = List.of("#tensura:beastfolk");

    /**
     * All 38 default ids are in the mysticism namespace. They are two standalone ids followed by
     * twelve groups of three, such as black_fang, mystical_black_fang and magic_spirit_wolf, so a
     * new group needs all three of its ids added.
     */
    @Comment(value = "Races counted as Direwolves for the wolf ears, tail, ruff, claws and horn cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> direwolfRaces = List.of(
            "mysticism:direwolf",
            "mysticism:divine_wolf",
            "mysticism:black_fang",
            "mysticism:mystical_black_fang",
            "mysticism:magic_spirit_wolf",
            "mysticism:blue_fang",
            "mysticism:mystical_blue_fang",
            "mysticism:ocean_spirit_wolf",
            "mysticism:brown_fang",
            "mysticism:mystical_brown_fang",
            "mysticism:mountain_spirit_wolf",
            "mysticism:darkness_fang",
            "mysticism:mystical_darkness_fang",
            "mysticism:penumbra_spirit_wolf",
            "mysticism:frost_wolf",
            "mysticism:nivalis_frost_wolf",
            "mysticism:glacier_spirit_wolf",
            "mysticism:green_fang",
            "mysticism:mystical_green_fang",
            "mysticism:gale_spirit_wolf",
            "mysticism:guitar_wolf",
            "mysticism:amped_guitar_wolf",
            "mysticism:string_spirit_wolf",
            "mysticism:light_fang",
            "mysticism:mystical_light_fang",
            "mysticism:antumbra_spirit_wolf",
            "mysticism:purple_fang",
            "mysticism:mystical_purple_fang",
            "mysticism:planet_spirit_wolf",
            "mysticism:red_fang",
            "mysticism:mystical_red_fang",
            "mysticism:volcanic_spirit_wolf",
            "mysticism:scorch_wolf",
            "mysticism:blazing_scorch_wolf",
            "mysticism:molten_spirit_wolf",
            "mysticism:star_wolf",
            "mysticism:tempest_star_wolf",
            "mysticism:storm_spirit_wolf"
    );

    /**
     * The vampiric dragon ids are listed in dragonRaces, not here, so by default those races count
     * only as Dragons.
     */
    @Comment(value = "Races counted as Vampires for the fang, eye, ear, wing and blood-mark cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> vampireRaces = List.of(
            "tensura:vampire",
            "tensura:vampire_overcomer",
            "tensura:vampire_lord",
            "tensura:divine_vampire",
            "trnightmare:god_vampire",
            "trnightmare:true_vampire"
    );

    /**
     * All six default ids are in the trnightmare namespace.
     */
    @Comment(value = "Races counted as Mystic Foxes for cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> mysticFoxRaces = List.of(
            "trnightmare:lesser_mystic_fox",
            "trnightmare:greater_mystic_fox",
            "trnightmare:ninehead",
            "trnightmare:ninetail",
            "trnightmare:soul_beast",
            "trnightmare:divine_fox"
    );

    @Comment(value = "Races counted as Goblins for cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> goblinRaces = List.of(
            "tensura:goblin",
            "tensura:hobgoblin",
            "tensura:enlightened_hobgoblin",
            "tensura:hobgoblin_saint"
    );

    /**
     * Fourteen ids: four tensura elf ids and ten trnightmare ids covering the true, chaos, vivid
     * and pitch variants.
     */
    @Comment(value = "Races counted as Elves for cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> elfRaces = List.of(
            "tensura:elf",
            "tensura:enlightened_elf",
            "tensura:elf_saint",
            "tensura:divine_elf",
            "trnightmare:true_elf",
            "trnightmare:chaos_elf",
            "trnightmare:vivid_elf",
            "trnightmare:enlightened_vivid_elf",
            "trnightmare:saint_vivid_elf",
            "trnightmare:divine_vivid_elf",
            "trnightmare:pitch_elf",
            "trnightmare:ignorant_pitch",
            "trnightmare:devil_pitch_elf",
            "trnightmare:vile_pitch_elf"
    );

    /**
     * tensura:divine_dragon here and the trnightmare dragon ids in dragonRaces are different ids
     * because their namespaces differ, so a race from this list is not a Dragon for cosmetics by
     * default.
     */
    @Comment(value = "Races counted as Lizardmen for cosmetics, the Dragonewt line included. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> lizardmanRaces = List.of(
            "tensura:lizardman",
            "tensura:dragonewt",
            "tensura:true_dragonewt",
            "tensura:divine_dragon"
    );

    @Comment(value = "Races counted as the Wight line for the skeletal cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> wightRaces = List.of(
            "tensura:wight",
            "tensura:wight_king",
            "tensura:spirit_skeleton",
            "tensura:divine_skeleton"
    );

    /**
     * Six tensura ids and no tag.
     */
    @Comment(value = "Races counted as Orcs for the boar-headed cosmetics, the Orc to Divine Boar line included. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> orcRaces = List.of(
            "tensura:orc",
            "tensura:high_orc",
            "tensura:spirit_boar",
            "tensura:orc_lord",
            "tensura:orc_disaster",
            "tensura:divine_boar"
    );

    /**
     * The defaults are four trnightmare ids, with no tensura entries.
     */
    @Comment(value = "Races counted as the demon-blooded Next Generation line for the Red and Grey Demon hybrid cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> nextGenerationRaces = List.of(
            "trnightmare:lesser_next_generation",
            "trnightmare:greater_next_generation",
            "trnightmare:demonoid",
            "trnightmare:divine_demonoid"
    );

    /**
     * The 36 default ids are one base group of six followed by six groups of five, each group
     * starting with a lesser_ id. Every group but the daemonic one ends with a divine_ id. Adding
     * a new dragon variant means listing each of its ids.
     */
    @Comment(value = "Races counted as Dragons for the Dragon Form cosmetic. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> dragonRaces = List.of(
            "trnightmare:lesser_dragon",
            "trnightmare:medium_dragon",
            "trnightmare:arch_dragon",
            "trnightmare:element_dragon",
            "trnightmare:dragon_lord",
            "trnightmare:divine_dragon_lord",
            "trnightmare:lesser_daemonic_dragon",
            "trnightmare:medium_daemonic_dragon",
            "trnightmare:arch_daemonic_dragon",
            "trnightmare:daemonic_dragon_lord",
            "trnightmare:devil_dragon_lord",
            "trnightmare:lesser_holy_dragon",
            "trnightmare:medium_holy_dragon",
            "trnightmare:saint_dragon",
            "trnightmare:heavenly_dragon",
            "trnightmare:divine_heavenly_dragon",
            "trnightmare:lesser_nether_dragon",
            "trnightmare:medium_nether_dragon",
            "trnightmare:scrap_dragon",
            "trnightmare:netherite_dragon",
            "trnightmare:divine_netherite_dragon",
            "trnightmare:lesser_ender_dragon",
            "trnightmare:medium_ender_dragon",
            "trnightmare:ender_dragon_prince",
            "trnightmare:void_dragon",
            "trnightmare:divine_void_dragon",
            "trnightmare:lesser_zombie_dragon",
            "trnightmare:medium_zombie_dragon",
            "trnightmare:death_dragon",
            "trnightmare:gehenna_dragon",
            "trnightmare:divine_gehenna_dragon",
            "trnightmare:lesser_thrall_dragon",
            "trnightmare:greater_thrall_dragon",
            "trnightmare:vampiric_dragon",
            "trnightmare:vampiric_dragon_lord",
            "trnightmare:divine_vampiric_dragon_lord"
    );

    /**
     * Seven ids: the base axolotl, then the knight and wizard branches of three ids each.
     */
    @Comment(value = "Races counted as Axolotls for the gill, finned tail and fin cosmetics, the Knight and Wizard lines included. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> axolotlRaces = List.of(
            "trnightmare:axolotl",
            "trnightmare:axolotl_knight",
            "trnightmare:axolotl_steel_spirit",
            "trnightmare:axolotl_steel_dragon",
            "trnightmare:axolotl_wizard",
            "trnightmare:axolotl_water_spirit",
            "trnightmare:axolotl_water_dragon"
    );

    /**
     * Only two explicit ids, both in the trnightmare namespace.
     */
    @Comment(value = "Races counted as Serpent Slimes for the antennae, horn, wing and tail cosmetics. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> serpentSlimeRaces = List.of(
            "trnightmare:serpent_slime",
            "trnightmare:serpent_zinnia_slime"
    );

    /**
     * Unlike the family lists above, an entry here grants cosmetics across all families instead of
     * naming one family. The five defaults are the chimera ids.
     */
    @Comment(value = "Races that can use every race cosmetic, and pick any clan's wings and marks as their Clan Look in the Cosmetics menu. Each entry is a race id or a race tag (#namespace:tag).")
    public List<String> allCosmeticRaces = List.of(
            "trnightmare:lesser_chimera",
            "trnightmare:greater_chimera",
            "trnightmare:golden_chimera",
            "trnightmare:chimera_lord",
            "trnightmare:divine_chimera"
    );

    /**
     * This list and the two clan lists after it default to an empty List.of(), so with no edits
     * they add no races beyond the ones the annotations call this mod's own.
     */
    @Comment(value = "Extra races counted as Goddess Clan for its wings, on top of this mod's Goddess Clan races.")
    public List<String> goddessClanRaces = List.of();

    @Comment(value = "Extra races counted as Fairy Clan for its wings, on top of this mod's Fairy Clan races.")
    public List<String> fairyClanRaces = List.of();

    @Comment(value = "Extra races counted as Demon Clan for its marks, wings and forms, on top of this mod's Demon Clan races.")
    public List<String> demonClanRaces = List.of();

    /**
     * Entries stay raw strings; this class does no parsing or format check, so a malformed entry
     * surfaces only where the list is read. The default is empty.
     */
    @Comment(value = "Extra cosmetic families for datapack cosmetics, one per entry as family=race,race,... (race ids or #race tags). A family named here can also add races to a built-in family, e.g. harpy=somemod:sky_folk.")
    public List<String> customFamilies = List.of();
}
