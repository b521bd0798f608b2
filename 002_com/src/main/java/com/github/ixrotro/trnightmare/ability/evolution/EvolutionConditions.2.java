package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/**
 * Static lookup from a skill id to the skills it evolves from. Some predecessors are themselves
 * ultimate skills, so a full requirement tree comes from calling this again on each result. The
 * longest chain here is TENEBROSUM → SHUB_NIGGURATH → URIEL_LORD_OF_VOW → INFINITY_PRISON. No
 * entry forms a cycle, which a recursive walk depends on.
 */
public final class EvolutionConditions {

    /**
     * Maps a skill's id to the predecessor skills it evolves from, or null if the id is not known.
     */
    @Nullable
    public static List<ManasSkill> ultimatePredecessor(ResourceLocation skillId) {
        // skillId must be non-null, since equals is called on it. The first matching check wins,
        // so branch order only matters if two constants share an id. Each call builds a new
        // immutable List.of result, so callers cannot add to it.
        if(skillId.equals(UltimateSkills.BEELZEBUTH.getId())) return List.of(UniqueSkills.GLUTTONY.get());
        if(skillId.equals(UltimateSkills.LUCIFER.getId())) return List.of(UniqueSkills.PRIDE.get());
        if(skillId.equals(UltimateSkills.ASMODEUS.getId())) return List.of(UniqueSkills.LUST.get());
        if(skillId.equals(UltimateSkills.SATANAEL.getId())) return List.of(UniqueSkills.WRATH.get());
        if(skillId.equals(UltimateSkills.MAMMON.getId())) return List.of(UniqueSkills.GREED.get());
        if(skillId.equals(UltimateSkills.LEVIATHAN.getId())) return List.of(UniqueSkills.ENVY.get());
        // The simple name UniqueSkills refers to the imported registry, so this package's registry
        // of the same name has to be written out in full.
        if(skillId.equals(UltimateSkills.GABRIEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CADENCE.get());
        if(skillId.equals(UltimateSkills.YAOYOROZU.getId())) {
            ManasSkill manufac = com.github.ixrotro.trnightmare.registry.UniqueSkills.MANUFACTURER.get();
            // List.of throws NullPointerException on a null element. The MANUFACTURER guard keeps
            // a missing entry from failing the whole lookup; ANALYST alone is returned instead. No
            // other get() result is guarded this way.
            return manufac == null ? List.of(UniqueSkills.ANALYST.get())
                    : List.of(UniqueSkills.ANALYST.get(), manufac);
        }
        // Both predecessors are ultimate skills, so reaching CTHULHU first needs CADENCE and ENVY
        // by way of GABRIEL and LEVIATHAN.
        if(skillId.equals(UltimateSkills.CTHULHU.getId())) return List.of(UltimateSkills.GABRIEL.get(), UltimateSkills.LEVIATHAN.get());
        if(skillId.equals(UltimateSkills.RAPHAEL_KNOWLEDGE.getId())) return List.of(UniqueSkills.GREAT_SAGE.get());
        if(skillId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) return List.of(UniqueSkills.GREAT_SAGE.get(), UniqueSkills.DEGENERATE.get());
        // INFINITY_PRISON also feeds YOG_SOTHOTH, so a predecessor can map to more than one
        // successor. The mapping cannot be inverted into a one-to-one table.
        if(skillId.equals(UltimateSkills.URIEL_LORD_OF_VOW.getId())) return List.of(UniqueSkills.INFINITY_PRISON.get());
        if(skillId.equals(UltimateSkills.MERLIN.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.INFINITY.get());
        if(skillId.equals(UltimateSkills.AMATERASU.getId())) return List.of(UniqueSkills.COMMANDER.get());
        if(skillId.equals(UltimateSkills.HANIEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.GLORIOUS.get());
        if(skillId.equals(UltimateSkills.SUSANOO.getId())) return List.of(UniqueSkills.COOK.get());
        if(skillId.equals(UltimateSkills.ASTRAEA.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.GIFT.get());
        if(skillId.equals(UltimateSkills.ZEHIRETE.getId())) return List.of(UltimateSkills.ASTRAEA.get());
        if(skillId.equals(UltimateSkills.AKASHIC_RECORDS.getId())) return List.of(UltimateSkills.ASTRAL_LIGHT.get());
        if(skillId.equals(UltimateSkills.ASTRAL_LIGHT.getId())) return List.of(UniqueSkills.CREATOR.get());
        if(skillId.equals(UltimateSkills.MICHAEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DOMINATOR.get());
        if(skillId.equals(UltimateSkills.SARIEL.getId())) return List.of(UniqueSkills.UNYIELDING.get());
        if(skillId.equals(UltimateSkills.YOG_SOTHOTH.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.TIME_TRAVELER.get(), UniqueSkills.USURPER.get(), UniqueSkills.INFINITY_PRISON.get(), UniqueSkills.ABSOLUTE_SEVERANCE.get());
        if(skillId.equals(UltimateSkills.RAGUEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.ENDORSE.get());
        if(skillId.equals(UltimateSkills.CTHUGHA.getId())) return List.of(UltimateSkills.RAGUEL.get());
        // CTHUGHA and AGNI share RAGUEL as their only predecessor.
        if(skillId.equals(UltimateSkills.AGNI.getId())) return List.of(UltimateSkills.RAGUEL.get());
        if(skillId.equals(UltimateSkills.GALATINE.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SUNSHINE.get());
        if(skillId.equals(UltimateSkills.BALIN.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.COFFIN_OF_DARKNESS.get());
        // URIEL_LORD_OF_OATH has no entry of its own, so looking it up returns null. A recursive
        // walk has to handle that.
        if(skillId.equals(UltimateSkills.SHUB_NIGGURATH.getId())) return List.of(UltimateSkills.URIEL_LORD_OF_VOW.get(), UltimateSkills.URIEL_LORD_OF_OATH.get());
        // This list mixes unique and ultimate skills. SENTIENT_BEING is also the predecessor of
        // CARNATION.
        if(skillId.equals(UltimateSkills.TENEBROSUM.getId())) return List.of(UniqueSkills.SPEARHEAD.get(), UniqueSkills.STARVED.get(), com.github.ixrotro.trnightmare.registry.UniqueSkills.SENTIENT_BEING.get(), UltimateSkills.SHUB_NIGGURATH.get());
        if(skillId.equals(UltimateSkills.TSUKIYOMI.getId())) return List.of(UniqueSkills.SHADOW_STRIKER.get());
        if(skillId.equals(UltimateSkills.AZATHOTH.getId())) return List.of(UltimateSkills.RAPHAEL_WISDOM.get(), UltimateSkills.BEELZEBUTH.get());
        if(skillId.equals(UltimateSkills.SANDALPHON_JUDGMENT.getId())) return List.of(UniqueSkills.MURDERER.get());
        if(skillId.equals(UltimateSkills.BELIAL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.get());
        if(skillId.equals(UltimateSkills.AZAZEL.getId())) return List.of(UniqueSkills.SEEKER.get(), com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get());
        if(skillId.equals(UltimateSkills.ABADDON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.BREAKER.get());
        if(skillId.equals(UltimateSkills.NODENS.getId())) return List.of(UltimateSkills.LUCIFER.get());
        if(skillId.equals(UltimateSkills.SAMAEL.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.get());
        if(skillId.equals(UltimateSkills.METATRON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SAINT.get());
        if(skillId.equals(UltimateSkills.SURYA.getId())) return List.of(UltimateSkills.METATRON.get());
        if(skillId.equals(UltimateSkills.FAUST.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.INVESTIGATOR.get());
        if(skillId.equals(UltimateSkills.NYARLATHOTEP.getId())) return List.of(UltimateSkills.FAUST.get());
        if(skillId.equals(UltimateSkills.NECRONOMICON.getId())) return List.of(ExtraSkills.HOLY_DEMONIC_INVERSION.get());
        if(skillId.equals(UltimateSkills.ASTARTE.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DESIGNER.get());
        if(skillId.equals(UltimateSkills.BELPHEGOR.getId())) return List.of(UniqueSkills.SLOTH.get());
        if(skillId.equals(UltimateSkills.ASTAROTH.getId())) return List.of(UltimateSkills.ASTARTE.get(), UltimateSkills.BELPHEGOR.get());
        if(skillId.equals(UltimateSkills.HAMIEL.getId())) return List.of(UltimateSkills.HANIEL.get());
        // The key here is one of this package's unique skills rather than an ultimate, so the
        // lookup is not limited to UltimateSkills ids.
        if(skillId.equals(com.github.ixrotro.trnightmare.registry.UniqueSkills.CARNATION.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SENTIENT_BEING.get());
        if(skillId.equals(UltimateSkills.AMATSUMARA.getId())) return List.of(UniqueSkills.GODLY_CRAFTSMAN.get());
        if(skillId.equals(UltimateSkills.TRUE_HERO.getId())) return List.of(UniqueSkills.CHOSEN_ONE.get());
        if(skillId.equals(UltimateSkills.GILGAMESH_LORD_OF_TREASURES.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.BABYLON.get());
        // An empty list means the id is known but has no predecessor, which is different from the
        // null returned for unknown ids.
        if(skillId.equals(UltimateSkills.GILGAMESH_KING_OF_URUK.getId())) return List.of();
        // One predecessor, GILGAMESH_KING_OF_URUK, has no predecessors itself, so only the
        // GILGAMESH_LORD_OF_TREASURES branch leads back to a unique skill, BABYLON.
        if(skillId.equals(UltimateSkills.GILGAMESH_GOD_OF_MYTH.getId())) return List.of(UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get(), UltimateSkills.GILGAMESH_KING_OF_URUK.get());
        if(skillId.equals(UltimateSkills.ARTIST.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.IMITATOR.get());
        if(skillId.equals(UltimateSkills.PAZUZU.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEAL_MAKER.get());
        if(skillId.equals(UltimateSkills.MOOD_MAKER.getId())) return List.of(UniqueSkills.TUNER.get());
        if(skillId.equals(UltimateSkills.BEELZEBUB.getId())) return List.of(UniqueSkills.GOURMET.get(), UniqueSkills.GUARDIAN.get());
        if(skillId.equals(UltimateSkills.TANTALUS.getId())) return List.of(UniqueSkills.VILLAIN.get());
        // YOG_SOTOHORT and YOG_SOTHOTH are separate ids. This one sits two steps above the four
        // unique skills listed for YOG_SOTHOTH.
        if(skillId.equals(UltimateSkills.YOG_SOTOHORT.getId())) return List.of(UltimateSkills.YOG_SOTHOTH.get());
        if(skillId.equals(UltimateSkills.HIVE_KING.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.WITCHES_GREED.get(), UniqueSkills.SURVIVOR.get());
        if(skillId.equals(UltimateSkills.ASRIEL_DREEMURR.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.PLANT.get());
        if(skillId.equals(UltimateSkills.LILITH.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.ELEGY.get());
        if(skillId.equals(UltimateSkills.SOLOMON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.LEMEGETON.get());
        if(skillId.equals(UltimateSkills.LIVYATAN.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DELUGE.get());
        if(skillId.equals(UltimateSkills.RAZIEL.getId())) return List.of();
        if(skillId.equals(UltimateSkills.RAILGUN_LEVEL_5.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.ELECTROMASTER.get());
        if(skillId.equals(UltimateSkills.ACCELERATOR_LEVEL_5.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.ACCELERATOR.get());
        if(skillId.equals(UltimateSkills.TREBES.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SNATCH.get());
        if(skillId.equals(UltimateSkills.VIDAR.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.REPRISAL.get(), UniqueSkills.SEER.get());
        if(skillId.equals(UltimateSkills.FORTUNA.getId())) return List.of(UniqueSkills.MATHEMATICIAN.get());
        if(skillId.equals(UltimateSkills.AZI_DAHAKA.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.SCAVENGER.get());
        if(skillId.equals(UltimateSkills.HACHIMAN.getId())) return List.of(UniqueSkills.MARTIAL_MASTER.get());
        if(skillId.equals(UltimateSkills.ORPHEUS.getId())) return List.of(UniqueSkills.MUSICIAN.get());
        if(skillId.equals(UltimateSkills.CHIRON.getId())) return List.of(UniqueSkills.ROYAL_BEAST.get());
        if(skillId.equals(UltimateSkills.SATURN.getId())) return List.of(UniqueSkills.REFLECTOR.get());
        if(skillId.equals(UltimateSkills.CAMAEL.getId())) return List.of(UniqueSkills.SEVERER.get(), UniqueSkills.ABSOLUTE_SEVERANCE.get());
        if(skillId.equals(UltimateSkills.MELTDOWNER_LEVEL_5.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.MELTDOWNER.get());
        if(skillId.equals(UltimateSkills.MAAT.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.KARMA.get());
        if(skillId.equals(UltimateSkills.PELIOS.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CHROMAS.get());
        if(skillId.equals(UltimateSkills.CHASTIEFOL_TRUE_FORM.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CHASTIEFOL.get());
        if(skillId.equals(UltimateSkills.WORLD_MAP.getId())) return List.of(UniqueSkills.TRAVELER.get());
        if(skillId.equals(UltimateSkills.PHAETHON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.DELIVERER.get());
        if(skillId.equals(UltimateSkills.PROMETHEUS.getId())) return List.of(UltimateSkills.PHAETHON.get());
        if(skillId.equals(UltimateSkills.PERSEPHONE.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CONCERTO.get());
        if(skillId.equals(UltimateSkills.GIDEON.getId())) return List.of(com.github.ixrotro.trnightmare.registry.UniqueSkills.CREATION.get());
        // null marks an id with no entry, and callers must check for it before iterating.
        return null;
    }


}
