/*
 * Turns a living mob into a Vampirism vampire or hunter minion owned by a lord and carries its
 * learned skills and EP over to it. tryPromoteLivingToOfficialMinion checks the side, the entity,
 * the lord's faction, the minion limit and a free controller slot, then passes control to one of
 * two promote methods that differ only in the minion type and its data. Each one allocates a slot,
 * creates the minion, reads the source's skills, EP and existence name, swaps the entities, and
 * then applies that progression to the new minion.
 */
package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.TRNightmare;

import de.teamlapen.lib.lib.util.UtilLib;
import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.api.entity.player.IFactionPlayer;
import de.teamlapen.vampirism.core.ModEntities;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import de.teamlapen.vampirism.entity.minion.HunterMinionEntity;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import de.teamlapen.vampirism.entity.minion.VampireMinionEntity;
import de.teamlapen.vampirism.entity.minion.management.MinionTasks;
import de.teamlapen.vampirism.entity.minion.management.PlayerMinionController;
import de.teamlapen.vampirism.entity.player.hunter.skills.HunterSkills;
import de.teamlapen.vampirism.entity.player.vampire.skills.VampireSkills;
import de.teamlapen.vampirism.world.MinionWorldData;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Swaps a Tensura-style living thrall into an official Vampirism vampire/hunter minion
 * (same slot machinery, task {@link MinionTasks#STAY}), preserving Mana skills (non-temporary),
 * EP, and Tensura existence binding to the lord.
 */
public final class VampirismTensuraMinionPromotion {
    private VampirismTensuraMinionPromotion() {}

    /**
     * @return promoted {@link MinionEntity} replacing {@code source} in the world, or empty if preconditions failed.
     */
    public static Optional<MinionEntity<?>> tryPromoteLivingToOfficialMinion(
            ServerPlayer lord,
            LivingEntity source,
            boolean vampireFaction
    ) {
        // Players and existing minions can never be promoted, and the whole process runs only on
        // the server.
        if (lord.level().isClientSide() || !source.isAlive() || source instanceof Player || source instanceof MinionEntity) {
            return Optional.empty();
        }

        FactionPlayerHandler fph = FactionPlayerHandler.get(lord);
        if (fph.getMaxMinions() <= 0) {
            return Optional.empty();
        }
        // vampireFaction picks which faction the lord must belong to; a lord without that faction
        // gets an empty result.
        if (vampireFaction) {
            if (fph.getCurrentFaction() != VReference.VAMPIRE_FACTION) {
                return Optional.empty();
            }
        } else if (fph.getCurrentFaction() != VReference.HUNTER_FACTION) {
            return Optional.empty();
        }

        // The controller comes from the level's minion world data and is created for this lord if
        // needed; the result is empty when that data is not present.
        Optional<PlayerMinionController> ctrlOpt = MinionWorldData.getData(lord.level())
                .map(w -> w.getOrCreateController(fph));
        if (ctrlOpt.isEmpty()) {
            return Optional.empty();
        }
        PlayerMinionController controller = ctrlOpt.get();
        if (!controller.hasFreeMinionSlot()) {
            return Optional.empty();
        }

        // The stats-increase flag is copied from the lord's matching faction skill and defaults to
        // false when there is no faction player.
        boolean hasIncreasedStats = fph.getCurrentFactionPlayer()
                .map(IFactionPlayer::getSkillHandler)
                .map(h -> vampireFaction
                        ? h.isSkillEnabled(VampireSkills.MINION_STATS_INCREASE.get())
                        : h.isSkillEnabled(HunterSkills.MINION_STATS_INCREASE.get()))
                .orElse(false);

        // Minion names are capped at 15 characters; for example, "Sir Reginald the Bold" becomes
        // "Sir Reginald th". A mob without a custom name is called "Minion".
        String rawName = source.hasCustomName() && source.getCustomName() != null
                ? source.getCustomName().getString()
                : "Minion";
        if (rawName.length() > 15) {
            rawName = rawName.substring(0, 15);
        }

        if (vampireFaction) {
            return promoteVampire(lord, source, controller, rawName, hasIncreasedStats);
        }
        return promoteHunter(lord, source, controller, rawName, hasIncreasedStats);
    }

    private static Optional<MinionEntity<?>> promoteVampire(
            ServerPlayer lord,
            LivingEntity source,
            PlayerMinionController controller,
            String name,
            boolean hasIncreasedStats
    ) {
        VampireMinionEntity.VampireMinionData data = new VampireMinionEntity.VampireMinionData(name, 0, false, hasIncreasedStats);
        // The source's serialized attachments go into the minion data, so the data stored in the
        // slot carries the source's capability state.
        data.updateEntityCaps(source.serializeAttachments(lord.registryAccess()));
        // A negative id means the controller refused to allocate a slot.
        int id = controller.createNewMinionSlot(data, ModEntities.VAMPIRE_MINION.get());
        if (id < 0) {
            TRNightmare.LOGGER.error("Vampirism: failed to allocate vampire minion slot");
            return Optional.empty();
        }
        VampireMinionEntity minion = ModEntities.VAMPIRE_MINION.get().create(source.level());
        if (minion == null) {
            return Optional.empty();
        }
        minion.claimMinionSlot(id, controller);
        minion.copyPosition(source);
        minion.markAsConverted();

        // Skills, EP and the existence name are read from the source before replaceEntity swaps it
        // out of the world for the minion.
        List<ManasSkillInstance> skillCopies = copySkillInstances(source);
        double ep = TensuraEPCapability.getEP(source);
        String srcTensuraExistenceName = TensuraStorages.getExistenceFrom(source).getName();

        // The STAY task is activated on the slot before the minion enters the world.
        controller.activateTask(id, MinionTasks.STAY.get());
        UtilLib.replaceEntity(source, minion);

        // Progression is applied only after the swap, so the skills and EP are written onto the
        // minion that is now in the world.
        applyTensuraProgression(minion, skillCopies, ep, lord, srcTensuraExistenceName);
        return Optional.of(minion);
    }

    private static Optional<MinionEntity<?>> promoteHunter(
            ServerPlayer lord,
            LivingEntity source,
            PlayerMinionController controller,
            String name,
            boolean hasIncreasedStats
    ) {
        // The hunter path mirrors promoteVampire step for step, with HunterMinionData, which takes
        // one more numeric argument, and the hunter minion type.
        HunterMinionEntity.HunterMinionData data = new HunterMinionEntity.HunterMinionData(name, 0, 0, false, hasIncreasedStats);
        data.updateEntityCaps(source.serializeAttachments(lord.registryAccess()));
        int id = controller.createNewMinionSlot(data, ModEntities.HUNTER_MINION.get());
        if (id < 0) {
            TRNightmare.LOGGER.error("Vampirism: failed to allocate hunter minion slot");
            return Optional.empty();
        }
        HunterMinionEntity minion = ModEntities.HUNTER_MINION.get().create(source.level());
        if (minion == null) {
            return Optional.empty();
        }
        minion.claimMinionSlot(id, controller);
        minion.copyPosition(source);
        minion.markAsConverted();

        List<ManasSkillInstance> skillCopies = copySkillInstances(source);
        double ep = TensuraEPCapability.getEP(source);
        String srcTensuraExistenceName = TensuraStorages.getExistenceFrom(source).getName();

        controller.activateTask(id, MinionTasks.STAY.get());
        UtilLib.replaceEntity(source, minion);

        applyTensuraProgression(minion, skillCopies, ep, lord, srcTensuraExistenceName);
        return Optional.of(minion);
    }

    /**
     * Temporary skills are skipped. The rest are copied, so the minion gets its own instances
     * rather than the source's storage objects.
     */
    private static List<ManasSkillInstance> copySkillInstances(LivingEntity source) {
        List<ManasSkillInstance> out = new ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(source).getLearnedSkills()) {
            if (inst.isTemporarySkill()) {
                continue;
            }
            out.add(inst.copy());
        }
        return out;
    }

    private static void applyTensuraProgression(
            MinionEntity<?> minion,
            List<ManasSkillInstance> copies,
            double epFromSource,
            ServerPlayer lord,
            @Nullable String tensuraExistenceNameOverride
    ) {
        for (ManasSkillInstance c : copies) {
            // Each skill is learned in its own try block, so one that throws is logged at debug
            // level and skipped, and the remaining skills, the EP and the lord binding are still
            // applied.
            try {
                SkillAPI.getSkillsFrom(minion).learnSkill(c);
            } catch (RuntimeException ex) {
                TRNightmare.LOGGER.debug("Skipped copying skill to promoted minion: {}", ex.toString());
            }
        }
        // EP is set and then refreshed with updateEP, as in the join-time EP setup.
        TensuraEPCapability.setLivingEP(minion, epFromSource);
        TensuraEPCapability.updateEP(minion);
        // The source's existence name is passed on as the override when the minion is bound to the
        // lord's UUID.
        TensuraVampirismMinionExistence.bindMinionToLord(minion, lord.getUUID(), tensuraExistenceNameOverride);
    }

    /** Action-bar message helper for {@code ServerPlayer} callers. */
    public static void notifyCannotPromote(ServerPlayer player, @Nullable String reasonKey) {
        // true sends the text to the action bar rather than chat; a null key falls back to the
        // generic promotion-failed key.
        if (reasonKey != null) {
            player.displayClientMessage(Component.translatable(reasonKey), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.vampirism.minion.promotion_failed"), true);
        }
    }
}
