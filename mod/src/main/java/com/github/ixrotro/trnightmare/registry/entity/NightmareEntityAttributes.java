/*
 * Gives each custom living entity type its default attribute set during the
 * EntityAttributeCreationEvent. Each event.put pairs an EntityType, read with .get() from a holder
 * in NightmareEntityTypes or one of the *EntityRegistration classes, with an AttributeSupplier
 * built from a builder that a createAttributes method returns. One group of types is handled by
 * passing the same event to LineageEntityRegistration.attributes. The event fires once, so every
 * type that needs default attributes must be put during this single pass.
 */
package com.github.ixrotro.trnightmare.registry.entity;

import com.github.ixrotro.trnightmare.ability.skill.unique.DomicileShopkeeperEntity;
import com.github.ixrotro.trnightmare.entity.akashic.StarKingVesselEntity;
import com.github.ixrotro.trnightmare.entity.angel.ArchAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.ArchFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.GreaterAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.GreaterFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.LesserAngelEntity;
import com.github.ixrotro.trnightmare.entity.angel.LesserFallenEntity;
import com.github.ixrotro.trnightmare.entity.angel.TrAngelKnightEntity;
import com.github.ixrotro.trnightmare.entity.angel.TrSeraphEntity;
import com.github.ixrotro.trnightmare.entity.giant.AncientGiantEntity;
import com.github.ixrotro.trnightmare.entity.giant.DivineGiantEntity;
import com.github.ixrotro.trnightmare.entity.giant.GiantEntity;
import com.github.ixrotro.trnightmare.entity.harpy.DivineBirdEntity;
import com.github.ixrotro.trnightmare.entity.harpy.HarpyEntity;
import com.github.ixrotro.trnightmare.entity.harpy.HarpyQueenEntity;
import com.github.ixrotro.trnightmare.entity.harpy.SpiritBirdEntity;
import com.github.ixrotro.trnightmare.entity.imitator.StageCrewEntity;
import com.github.ixrotro.trnightmare.entity.ogre.DeathOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.DivineFighterEntity;
import com.github.ixrotro.trnightmare.entity.ogre.DivineOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.EnlightenedOgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.KijinEntity;
import com.github.ixrotro.trnightmare.entity.ogre.MysticOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.SpiritOniEntity;
import com.github.ixrotro.trnightmare.entity.ogre.WickedOniEntity;
import com.github.ixrotro.trnightmare.entity.projection.ProjectionAfterimageEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrDragonCloneVeldoraEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrDragonCloneVelgryndEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrDragonCloneVelzardEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossAgeraEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossAncientDaemonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossAriosEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossBlanc;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossBleu;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossFreyEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGiiCrimsonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGlendaEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossJaune;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossKokuyouEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossLuciusEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMariabellRossoEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMasayuukiEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMichaelManasEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMilimWrathEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossNior;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossPrimordialDaemonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossRaymondEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossRimuruDemonLordEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldanavaEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldoraEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVelgryndEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVelzardEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVert;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossViolet;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossYuukiDesireEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/**
 * Static-only holder for the attribute wiring. It keeps no state, and all of its work happens
 * inside the one register call.
 */
public final class NightmareEntityAttributes {
    /**
     * The private constructor stops instances from being made. Callers use the static register
     * method, typically as a listener on the mod event bus.
     */
    private NightmareEntityAttributes() {}

    /**
     * Builds and puts one attribute supplier per entity type, reading each type from its holder
     * with .get() at the moment the event fires. A living entity type left out here has no default
     * attribute set for the game to look up. Each put builds a new supplier through .build(), so
     * no supplier object is shared between types, even where the same builder method is called
     * twice.
     */
    public static void register(EntityAttributeCreationEvent event) {
        // The afterimage type takes its attributes from its own entity class rather than a vanilla
        // preset.
        event.put(NightmareEntityTypes.PROJECTION_AFTERIMAGE.get(),
                ProjectionAfterimageEntity.createAttributes().build());
        // The mind projection avatar reuses the vanilla Zombie preset, so its health, speed,
        // damage and follow range are zombie values. Giving it its own stats means replacing this
        // builder, not editing an entity class.
        event.put(NightmareEntityTypes.MIND_PROJECTION_AVATAR.get(),
                Zombie.createAttributes().build());
        // The sentient boss entries follow one pattern: the type comes from
        // SentientBossEntityRegistration and the builder comes from the matching boss class.
        // Adding a boss means adding both the registration and a matching put here.
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_ANCIENT_DAEMON.get(),
                TrSentientBossAncientDaemonEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON.get(),
                TrSentientBossPrimordialDaemonEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VERT.get(),
                TrSentientBossVert.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_BLEU.get(),
                TrSentientBossBleu.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_JAUNE.get(),
                TrSentientBossJaune.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_BLANC.get(),
                TrSentientBossBlanc.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VIOLET.get(),
                TrSentientBossViolet.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_NIOR.get(),
                TrSentientBossNior.createAttributes().build());
        // Some boss classes end in Entity and some do not, as with Vert through Nior above. The
        // put call is the same either way.
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_MICHAEL_MANAS.get(),
                TrSentientBossMichaelManasEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_GII_CRIMSON.get(),
                TrSentientBossGiiCrimsonEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_MILIM_WRATH.get(),
                TrSentientBossMilimWrathEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VELDANAVA.get(),
                TrSentientBossVeldanavaEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_RIMURU_DEMON_LORD.get(),
                TrSentientBossRimuruDemonLordEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_YUUKI_DESIRE.get(),
                TrSentientBossYuukiDesireEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_FREY.get(),
                TrSentientBossFreyEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_KOKUYOU.get(),
                TrSentientBossKokuyouEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_MASAYUUKI.get(),
                TrSentientBossMasayuukiEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_MARIABELL_ROSSO.get(),
                TrSentientBossMariabellRossoEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_AGERA.get(),
                TrSentientBossAgeraEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_ARIOS.get(),
                TrSentientBossAriosEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_GLENDA.get(),
                TrSentientBossGlendaEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_LUCIUS.get(),
                TrSentientBossLuciusEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_RAYMOND.get(),
                TrSentientBossRaymondEntity.createAttributes().build());
        // The three main dragon bosses each use their own class builder, as the other bosses do.
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA.get(),
                TrSentientBossVeldoraEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD.get(),
                TrSentientBossVelzardEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND.get(),
                TrSentientBossVelgryndEntity.createAttributes().build());
        // Each clone type is backed by a separate TrDragonClone class instead of the main dragon
        // boss class. A clone's stats can therefore differ from its original, and changing one
        // does not change the other.
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA_CLONE.get(),
                TrDragonCloneVeldoraEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD_CLONE.get(),
                TrDragonCloneVelzardEntity.createAttributes().build());
        event.put(SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND_CLONE.get(),
                TrDragonCloneVelgryndEntity.createAttributes().build());
        // The angel knight and seraph types come from AngelEntityRegistration, not
        // NightmareEntityTypes. They are separate types from the lesser, greater and arch angels
        // registered further down.
        event.put(AngelEntityRegistration.ANGEL_KNIGHT.get(),
                TrAngelKnightEntity.createAttributes().build());
        event.put(AngelEntityRegistration.SERAPH.get(),
                TrSeraphEntity.createAttributes().build());
        // Hands the same event to LineageEntityRegistration.attributes so that class can add
        // entries for its own types in this pass. The event just collects entries, so this call
        // can sit anywhere among the puts, as long as it stays inside register.
        LineageEntityRegistration.attributes(event);
        // The ogre entries run in the same sequence as the holders in OgreEntityRegistration, from
        // OGRE through DIVINE_FIGHTER. Each tier has its own class builder, so tiers can differ in
        // stats.
        event.put(OgreEntityRegistration.OGRE.get(),
                OgreEntity.createAttributes().build());
        event.put(OgreEntityRegistration.KIJIN.get(),
                KijinEntity.createAttributes().build());
        event.put(OgreEntityRegistration.ENLIGHTENED_OGRE.get(),
                EnlightenedOgreEntity.createAttributes().build());
        event.put(OgreEntityRegistration.MYSTIC_ONI.get(),
                MysticOniEntity.createAttributes().build());
        event.put(OgreEntityRegistration.WICKED_ONI.get(),
                WickedOniEntity.createAttributes().build());
        event.put(OgreEntityRegistration.SPIRIT_ONI.get(),
                SpiritOniEntity.createAttributes().build());
        event.put(OgreEntityRegistration.DEATH_ONI.get(),
                DeathOniEntity.createAttributes().build());
        event.put(OgreEntityRegistration.DIVINE_ONI.get(),
                DivineOniEntity.createAttributes().build());
        event.put(OgreEntityRegistration.DIVINE_FIGHTER.get(),
                DivineFighterEntity.createAttributes().build());
        // These three types come from NightmareEntityTypes and belong to different packages
        // (akashic, imitator, and a unique skill). The shopkeeper's class sits under the ability
        // package, not the entity package.
        event.put(NightmareEntityTypes.STAR_KING_VESSEL.get(),
                StarKingVesselEntity.createAttributes().build());
        event.put(NightmareEntityTypes.STAGE_CREW.get(),
                StageCrewEntity.createAttributes().build());
        event.put(NightmareEntityTypes.DOMICILE_SHOPKEEPER.get(),
                DomicileShopkeeperEntity.createAttributes().build());
        // The angel and fallen tiers below use one line per put. They work the same way as the
        // multi-line entries above.
        event.put(NightmareEntityTypes.LESSER_ANGEL.get(), LesserAngelEntity.createAttributes().build());
        event.put(NightmareEntityTypes.GREATER_ANGEL.get(), GreaterAngelEntity.createAttributes().build());
        event.put(NightmareEntityTypes.ARCH_ANGEL.get(), ArchAngelEntity.createAttributes().build());
        // The fallen tiers use their own classes, separate from the angel tiers above. For
        // example, the arch fallen stats come from ArchFallenEntity, not ArchAngelEntity.
        event.put(NightmareEntityTypes.LESSER_FALLEN.get(), LesserFallenEntity.createAttributes().build());
        event.put(NightmareEntityTypes.GREATER_FALLEN.get(), GreaterFallenEntity.createAttributes().build());
        event.put(NightmareEntityTypes.ARCH_FALLEN.get(), ArchFallenEntity.createAttributes().build());
        // The phantom types have no builders of their own and reuse the fallen classes' builders
        // tier for tier. LESSER_PHANTOM matches LesserFallenEntity, GREATER_PHANTOM matches
        // GreaterFallenEntity, and ARCH_PHANTOM matches ArchFallenEntity. Changing a fallen
        // class's createAttributes therefore changes the matching phantom tier as well.
        event.put(NightmareEntityTypes.LESSER_PHANTOM.get(), LesserFallenEntity.createAttributes().build());
        event.put(NightmareEntityTypes.GREATER_PHANTOM.get(), GreaterFallenEntity.createAttributes().build());
        event.put(NightmareEntityTypes.ARCH_PHANTOM.get(), ArchFallenEntity.createAttributes().build());
        // The cherub, fallen cherub and staff officer classes are written with fully qualified
        // names because they are not imported. The put behaves the same as for imported classes.
        event.put(NightmareEntityTypes.CHERUB.get(), com.github.ixrotro.trnightmare.entity.angel.CherubEntity.createAttributes().build());
        event.put(NightmareEntityTypes.FALLEN_CHERUB.get(), com.github.ixrotro.trnightmare.entity.angel.FallenCherubEntity.createAttributes().build());
        event.put(NightmareEntityTypes.STAFF_OFFICER.get(), com.github.ixrotro.trnightmare.entity.angel.StaffOfficerEntity.createAttributes().build());
        // The ego incarnate type comes from the vanity package and takes its attributes from its
        // own class. It is the last entry put directly by this method.
        event.put(NightmareEntityTypes.EGO_INCARNATE.get(), com.github.ixrotro.trnightmare.entity.vanity.EgoIncarnateEntity.createAttributes().build());
    }
}
