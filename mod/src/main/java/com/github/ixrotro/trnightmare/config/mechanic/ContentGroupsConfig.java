/*
 * Holds content-group toggles: one boolean per source series, plus two for the mod's own skills
 * and races. Two id lists then disable or keep single ids regardless of those toggles. Every group
 * defaults to true and both lists default to empty, so out of the box nothing is disabled.
 */
package com.github.ixrotro.trnightmare.config.mechanic;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

/**
 * Content group toggles, plus per-id overrides of them.
 */
@SyncToClient
public class ContentGroupsConfig extends ManasConfig {

    @Override
    public String getFileName() {
        // Saved directly under nightmare, not in the mechanic or gear folders the other configs
        // use.
        return "nightmare/content_groups";
    }

    /**
     * Only the mod's own non-canon content falls under FanonSkills and FanonRaces. Each series
     * toggle below covers one crossover, and OtherCrossoverContent catches the remainder.
     */
    @Comment("Nightmare's own non-canon unique and ultimate skills that aren't from another series, plus the Wood " +
            "spells. Canon Tensura skills stay on either way.")
    public boolean FanonSkills = true;

    @Comment("Nightmare's own non-canon races (chimeras, dragons, scholars, axolotls, salamanders, doppelgangers, " +
            "Next Generation) and their racial skills.")
    public boolean FanonRaces = true;

    @Comment("Fairy Tail: Dragon, God and Devil Slayer magic, Arcane slayers, Maker, Requip, Take Over, Fairy " +
            "spells, Acnologia, Dragon Lords, slayer tomes and lacrimas.")
    public boolean FairyTailContent = true;

    @Comment("The Seven Deadly Sins: clan races, Commandments, Infinity, Balin, Sacred Treasures, Graces, Merlin, " +
            "Ark, Demon arts and the 7DS bosses.")
    public boolean SevenDeadlySinsContent = true;

    @Comment("One Piece: Devil Fruits and their powers.")
    public boolean OnePieceContent = true;

    @Comment("Overlord: Great Tomb spells, weapons and outfits.")
    public boolean OverlordContent = true;

    @Comment("Fate: Trace, Draco, Gilgamesh, Babylon, Noble Phantasms, Pendragon and Artoria gear.")
    public boolean FateContent = true;

    @Comment("Honkai: Star Rail: Concerto, the Deliverer line, Coreflames, weapons and outfits.")
    public boolean StarRailContent = true;

    @Comment("Undertale: Karma line, Chromas line, Asriel, the soul traits and related gear.")
    public boolean UndertaleContent = true;

    @Comment("Jujutsu Kaisen: Boundless, Projection Sorcery, the Blood Manipulation spells and related outfits.")
    public boolean JujutsuKaisenContent = true;

    @Comment("A Certain Magical Index / Railgun: Electromaster, Accelerator, Meltdowner and their Level 5 forms.")
    public boolean ToaruContent = true;

    @Comment("Re:Zero: Witch Factors, Gift, Sword Saint line and Reinhard's gear.")
    public boolean ReZeroContent = true;

    @Comment("Frieren: Frieren's spells, staffs and outfits.")
    public boolean FrierenContent = true;

    @Comment("Naruto: the Otsutsuki race and related outfits.")
    public boolean NarutoContent = true;

    @Comment("Fire Force: Sun Wheel and Shinmon Benimaru's outfit.")
    public boolean FireForceContent = true;

    @Comment("Black Clover: Yami's Dark Magic and Julius's Time Magic spells.")
    public boolean BlackCloverContent = true;

    @Comment("Soul Eater: the Meister, Weapon and Soul Witch races.")
    public boolean SoulEaterContent = true;

    /**
     * This is the catch-all group, so an id from a series without its own toggle is switched
     * through this one.
     */
    @Comment("Everything from other series: RWBY, Hellsing, Genshin, Hololive, KonoSuba, JoJo, Mushoku Tensei, " +
            "Elden Ring and Dark Souls spells, and the smaller crossover outfits and skills.")
    public boolean OtherCrossoverContent = true;

    // --- Behaviour ---

    @Comment("Take disabled skills away from players when they log in. When off, disabled skills stay learned " +
            "but can't be used or ticked.")
    public boolean removeDisabledSkills = true;

    /**
     * Defaults to an empty, unmodifiable List.of(), so no extra ids are disabled until the file
     * lists some. For example, adding trnightmare:seraph would disable that one entity.
     */
    @Comment("Extra skill, item, entity or race ids to disable no matter which groups are on. Format: modid:id")
    public List<String> extraDisabled = List.of();

    /**
     * Works against the group toggles: with OnePieceContent set to false, listing one Devil Fruit
     * id here keeps just that id on while the rest of the group stays off.
     */
    @Comment("Ids that stay enabled even when their group is off. Format: modid:id")
    public List<String> alwaysEnabled = List.of();
}
