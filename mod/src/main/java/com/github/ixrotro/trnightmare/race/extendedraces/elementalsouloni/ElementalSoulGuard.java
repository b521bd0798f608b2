/*
 * Decides, for a server player, whether an elemental soul type should exist, and then removes,
 * restores, rolls or reapplies it. enforce is the central pass. It strips the soul when the race
 * forbids one. Once the unlock threshold is reached, it restores the last applied type or rolls a
 * new one. Otherwise it reapplies the current type. Finally it refreshes the public trait, the
 * trait passives and the bolster. maybeUnlockSoulIdentity and resetSoulIdentity both end by
 * calling enforce. Clearing a type revokes only skills marked as soul-type grants, while clearing
 * a trait forgets the trait's skills whenever the player has them.
 */
package com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.capability.SoulType;
import com.github.ixrotro.trnightmare.compat.manascore.RaceTraitCompat;
import com.github.ixrotro.trnightmare.event.SoulTraitHandler;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps a player's elemental soul consistent with their race: players without a race, with a
 * spiritual race or with a race that has Possession as an intrinsic skill lose it.
 */
public final class ElementalSoulGuard {
    /** Apply periodic enforcement every 5 minutes (20 ticks/sec × 300). */
    public static final int PERIODIC_CHECK_INTERVAL_TICKS = 20 * 60 * 5;

    private ElementalSoulGuard() {}

    /**
     * Dead players are skipped. Each branch persists SoulData right after changing it and before
     * applying effects. The trait and bolster calls at the end run on every pass for a living
     * player, even when nothing changed.
     */
    public static void enforce(ServerPlayer player) {
        if (!player.isAlive()) {
            return;
        }
        SoulData data = SoulCapabilityProvider.resolve(player);
        boolean canHaveElementalSoul = canHaveElementalSoul(player);
        if (!canHaveElementalSoul) {
            // Stripping and persisting happen only when there is something to remove, so repeated
            // passes on a player who cannot have a soul write nothing new.
            if (data.getSoulType() != null || data.isElementalSoulBolstered()) {
                stripElementalSoul(player, data);
                SoulCapabilityProvider.persist(player, data);
            }
        } else if (data.getSoulType() == null) {
            // An eligible player below the threshold stays without a type. A restored type is
            // reapplied without notification (false), while a freshly rolled type announces its
            // grants (true).
            if (SoulCapabilityProvider.hasReachedSoulUnlockThreshold(player)) {
                SoulType restored = data.getLastAppliedSoulType();
                if (restored != null) {
                    data.setSoulType(restored);
                    SoulCapabilityProvider.persist(player, data);
                    applySoulType(player, data, false);
                } else {
                    SoulType rolled = data.rollSoulType(player.getRandom());
                    data.setSoulType(rolled);
                    SoulCapabilityProvider.persist(player, data);
                    applySoulType(player, data, true);
                }
            }
        } else {
            // The existing type is reapplied on every pass. applyForSoulType clears its own
            // modifiers first, so the attribute bonuses do not stack.
            applySoulType(player, data, false);
        }
        SoulCapabilityProvider.ensureSoulTraitPublic(player, data);
        SoulTraitHandler.refreshTraitPassives(player);
        // tryUnlock runs before applyIfBolstered. A player who has just qualified gets the
        // modifiers from tryUnlock, and the second call then finds them unchanged.
        ElementalSoulBolster.tryUnlock(player);
        ElementalSoulBolster.applyIfBolstered(player);
    }

    /**
     * Unlocks the soul identity once the soul type unlock threshold is reached; if type and trait
     * are already assigned, only refreshes the trait passives.
     */
    public static void maybeUnlockSoulIdentity(ServerPlayer player) {
        // This check uses the soul type unlock threshold, which is a separate method from the soul
        // unlock threshold that enforce checks.
        if (!SoulCapabilityProvider.hasReachedSoulTypeUnlockThreshold(player)) {
            return;
        }
        SoulData data = SoulCapabilityProvider.resolve(player);
        // Only a player with both a type and an assigned trait skips the full enforce pass.
        if (data.getSoulType() != null && data.getSoulTrait() != SoulTrait.UNASSIGNED) {
            SoulCapabilityProvider.ensureSoulTraitPublic(player, data);
            SoulTraitHandler.refreshTraitPassives(player);
        } else {
            enforce(player);
        }
    }

    public static void stripElementalSoul(ServerPlayer player, SoulData data) {
        stripElementalSoul(player, data, false);
    }

    /**
     * @param preserveSkills when true, the skills granted by the soul type are kept.
     */
    public static void stripElementalSoul(ServerPlayer player, SoulData data, boolean preserveSkills) {
        // Unlike resetSoulIdentity, this keeps the soul trait and does not persist. Callers
        // persist the data themselves, as enforce does after calling it.
        clearSoulTypeEffects(player, data, preserveSkills);
        data.setElementalSoulBolstered(false);
        data.clearSoulTypeHistory();
        ElementalSoulBolster.clear(player);
    }

    /**
     * Removes soul type and trait effects, then runs the enforcement again.
     */
    public static void resetSoulIdentity(ServerPlayer player) {
        SoulData data = SoulCapabilityProvider.resolve(player);
        // Type and trait effects are both cleared and the emptied data is persisted. enforce then
        // sees no type, so an eligible player above the threshold gets a restored or newly rolled
        // type.
        clearSoulTypeEffects(player, data);
        clearSoulTraitEffects(player, data);
        data.setElementalSoulBolstered(false);
        data.clearSoulTypeHistory();
        ElementalSoulBolster.clear(player);
        SoulCapabilityProvider.persist(player, data);
        enforce(player);
    }

    private static boolean isSpiritualRace(ServerPlayer player) {
        return RaceTraitCompat.isSpiritual(TensuraPlayerCapability.getRace(player));
    }

    private static boolean canHaveElementalSoul(ServerPlayer player) {
        if (!hasSelectedRace(player)) {
            return false;
        }
        if (isSpiritualRace(player)) {
            return false;
        }
        return !raceHasPossessionIntrinsic(player);
    }

    private static boolean hasSelectedRace(ServerPlayer player) {
        return RaceAPI.getRaceFrom(player).getRace().isPresent();
    }

    private static boolean raceHasPossessionIntrinsic(ServerPlayer player) {
        Optional<ManasRaceInstance> raceOpt = RaceAPI.getRaceFrom(player).getRace();
        if (raceOpt.isEmpty()) {
            return false;
        }
        ManasRaceInstance raceInstance = raceOpt.get();
        ManasSkill possession = IntrinsicSkills.POSSESSION.get();
        // Skills are compared by registry name rather than object identity, and null entries in
        // the race's intrinsic list are skipped.
        return raceInstance.getRace().getIntrinsicSkills(raceInstance, player).stream()
                .anyMatch(skill -> skill != null
                        && skill.getRegistryName().equals(possession.getRegistryName()));
    }

    private static void applySoulType(ServerPlayer player, SoulData data, boolean notify) {
        SoulType type = data.getSoulType();
        if (type == null) {
            return;
        }
        // The element is synced first, then the type's skills are granted, then the attribute
        // bonuses are reset and reapplied.
        SoulCapabilityProvider.syncNightmareElement(player, type);
        data.applyTypeGrants(player, notify);
        ElementalSoulTypeBonuses.applyForSoulType(player, type);
    }

    private static void clearSoulTypeEffects(ServerPlayer player, SoulData data) {
        clearSoulTypeEffects(player, data, false);
    }

    private static void clearSoulTypeEffects(ServerPlayer player, SoulData data, boolean preserveSkills) {
        SoulType current = data.getSoulType();
        // With preserveSkills set, the granted skills stay. The attribute bonuses, the synced
        // element and the stored type are still cleared.
        if (current != null && !preserveSkills) {
            revokeTypeGrants(player, current);
        }
        ElementalSoulTypeBonuses.applyForSoulType(player, null);
        SoulCapabilityProvider.syncNightmareElement(player, null);
        data.setSoulType(null);
    }

    private static void clearSoulTraitEffects(ServerPlayer player, SoulData data) {
        SoulTrait current = data.getSoulTrait();
        if (current == SoulTrait.UNASSIGNED) {
            return;
        }
        // Every assigned trait loses its modifiers. HOLY and EVIL also clear the capability
        // element and forget the light or darkness manipulation skill. TIME forgets spacetime
        // manipulation. These skills are forgotten whenever the player has them, whatever their
        // source.
        SoulTraitHandler.removeAllTraitModifiers(player);
        if (current == SoulTrait.HOLY) {
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> cap.setElement(null));
            removeSkill(player, NightmareElemental.manipulationSkillFor(Element.LIGHT));
        } else if (current == SoulTrait.EVIL) {
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> cap.setElement(null));
            removeSkill(player, NightmareElemental.manipulationSkillFor(Element.DARKNESS));
        } else if (current == SoulTrait.TIME) {
            removeSkill(player, ExtraSkills.SPACETIME_MANIPULATION.get());
        }
        data.setSoulTrait(SoulTrait.UNASSIGNED);
    }

    /**
     * Removes the soul type's granted resistance skill and, except for Battle and Fantasy souls,
     * its elemental manipulation and magic transform skills.
     */
    public static void revokeTypeGrants(ServerPlayer player, SoulType type) {
        removeSoulTypeGrant(player, type.getResistanceSkill());
        if (type == SoulType.BATTLE || type == SoulType.FANTASY) {
            return;
        }
        type.toElement().ifPresent(element ->
                removeSoulTypeGrant(player, NightmareElemental.manipulationSkillFor(element)));
        removeSoulTypeGrant(player, type.getMagicTransformSkill());
    }

    private static void removeSoulTypeGrant(ServerPlayer player, ManasSkill skill) {
        if (skill == null) {
            return;
        }
        // Only a skill instance marked by SoulSkillGrants.isSoulTypeGrant is forgotten, so the
        // same skill learned another way is kept.
        SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(SoulSkillGrants::isSoulTypeGrant)
                .ifPresent(instance -> SkillAPI.getSkillsFrom(player).forgetSkill(skill));
    }

    private static void removeSkill(ServerPlayer player, ManasSkill skill) {
        if (skill != null && SkillUtils.hasSkill(player, skill)) {
            SkillAPI.getSkillsFrom(player).forgetSkill(skill);
        }
    }
}
