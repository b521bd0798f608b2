/*
 * Declares the natural spawn settings as public fields, each initialiser being the default, and
 * get() hands back the registered instance that callers read. Every field's @Comment except the
 * one on wildDragonRarity says a change needs a server restart.
 */
package com.github.ixrotro.trnightmare.config.world;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;

/**
 * Holds the natural spawn settings, stored beside the labyrinth config under the nightmare/world
 * prefix.
 */
public class SpawnConfig extends ManasConfig {
    @Override
    public String getFileName() {
        return "nightmare/world/spawns";
    }

    /**
     * Asks ConfigRegistry for the instance it holds for this class; a SpawnConfig built with new
     * would only carry the defaults below.
     */
    public static SpawnConfig get() {
        return ConfigRegistry.getConfig(SpawnConfig.class);
    }

    @Comment("Whether Ogres spawn naturally in mountain, forest and swamp biomes. Needs a server restart.")
    public boolean ogreSpawns = true;

    /**
     * Weights are relative, so with the defaults an Ogre entry is picked about 6 times for every
     * 100 zombie picks.
     */
    @Comment("Ogre spawn weight among hostile mobs (zombies are 100). Needs a server restart.")
    public int ogreWeight = 6;

    /**
     * This pair is read as a group range, so keep it at or below ogreMaxGroup.
     */
    @Comment("Smallest Ogre group. Needs a server restart.")
    public int ogreMinGroup = 1;

    /**
     * With the defaults, a group holds one to three Ogres.
     */
    @Comment("Largest Ogre group. Needs a server restart.")
    public int ogreMaxGroup = 3;

    @Comment("Whether wild dragons spawn naturally. Dragon nests are not affected. Needs a server restart.")
    public boolean wildDragonSpawns = true;

    /**
     * wildDragonRarity further cuts how many attempts go through, so this weight alone does not
     * set how often dragons appear.
     */
    @Comment("Wild dragon spawn weight among creatures. Needs a server restart.")
    public int wildDragonWeight = 1;

    /**
     * Both defaults are 1, so a default group holds one dragon.
     */
    @Comment("Smallest wild dragon group. Needs a server restart.")
    public int wildDragonMinGroup = 1;

    @Comment("Largest wild dragon group. Needs a server restart.")
    public int wildDragonMaxGroup = 1;

    /**
     * At 8, an attempt goes through one time in eight, which is 12.5%. A value of 1 lets every
     * attempt through.
     */
    @Comment("Only 1 in this many natural wild dragon spawn attempts goes through.")
    public int wildDragonRarity = 8;

    @Comment("Whether Harpies spawn naturally. Needs a server restart.")
    public boolean harpySpawns = true;

    @Comment("Harpy spawn weight among hostile mobs. Needs a server restart.")
    public int harpyWeight = 4;

    @Comment("Whether Giants spawn naturally. Needs a server restart.")
    public boolean giantSpawns = true;

    /**
     * At 2 against the Harpy's 4, Giants are picked half as often as Harpies.
     */
    @Comment("Giant spawn weight among hostile mobs. Needs a server restart.")
    public int giantWeight = 2;

    @Comment("Whether Mystic Foxes spawn naturally. Needs a server restart.")
    public boolean mysticFoxSpawns = true;

    @Comment("Mystic Fox spawn weight among creatures. Needs a server restart.")
    public int mysticFoxWeight = 3;

    @Comment("Whether angels (lesser, greater, arch) spawn naturally. Needs a server restart.")
    public boolean angelSpawns = true;

    @Comment("Whether fallen angels spawn naturally. They share the angel weights. Needs a server restart.")
    public boolean fallenSpawns = true;

    @Comment("Whether phantom angels spawn naturally. They share the angel weights. Needs a server restart.")
    public boolean phantomSpawns = true;

    /**
     * Each rank weight covers the normal, fallen and phantom forms of that rank, so the defaults
     * of 3, 2 and 1 pick lesser angels three times as often as arch angels.
     */
    @Comment("Spawn weight of lesser angels, fallen and phantoms. Needs a server restart.")
    public int angelLesserWeight = 3;

    @Comment("Spawn weight of greater angels, fallen and phantoms. Needs a server restart.")
    public int angelGreaterWeight = 2;

    @Comment("Spawn weight of arch angels, fallen and phantoms. Needs a server restart.")
    public int angelArchWeight = 1;
}
