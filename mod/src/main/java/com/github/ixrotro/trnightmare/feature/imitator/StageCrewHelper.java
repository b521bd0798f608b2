/*
 * Turns a player's owned clone, picked from where the player is looking, into a Stage Crew body
 * that takes on the player's active disguise record. imprint runs the whole path: it checks the
 * disguise, finds the clone, resolves and refreshes the record, builds the body, copies pose and
 * health, tags and tames it, grants skills and stores appearance data, then swaps the clone out
 * for the new body. Each failure returns false with an action-bar message before the clone is
 * discarded, so the clone stays in place. isOwnedClone is public and decides ownership by
 * parallel-clone root owner, tame owner or the entity type's registry path.
 */
package com.github.ixrotro.trnightmare.feature.imitator;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AlternativeParallelHelper;
import com.github.ixrotro.trnightmare.entity.imitator.StageCrewEntity;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import dev.shadowako.nightmareutils.mimicry.MimicryAnalysisService;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Converts a clone owned by the Imitator into a {@link StageCrewEntity}.
 *
 * <p>The clone must be targeted within 12 blocks and owned by the Imitator
 * player. The clone is discarded and a Stage Crew entity carrying the Imitator skill is spawned
 * at the same position. The Stage Crew's health is set to match the clone's current health.
 */
public final class StageCrewHelper {

    private StageCrewHelper() {}

    /**
     * Attempts to imprint the crew from the targeted owned clone.
     *
     * @return {@code true} if a Stage Crew was successfully created
     */
    public static boolean imprint(final ServerPlayer player, final ManasSkillInstance instance) {
        // Runs before any check, so the catalog is bound to this instance and player even when
        // imprinting then fails.
        ImitatorCatalog.bind(instance, player);
        // Without an active disguise there is nothing to imprint, so no clone is searched for.
        if (!ImitatorIdentityState.isActive(player)) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.stage_crew.no_disguise"), true);
            return false;
        }
        CloneEntity clone = findOwnedClone(player);
        if (clone == null) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.stage_crew.no_clone"), true);
            return false;
        }

        String activeKey = player.getPersistentData().getString("trnightmare_imitator_active_record");
        ImitatorRecord record = ImitatorCatalog.get(player, activeKey);
        // A stored key with no catalog entry gets the same no_disguise message as an inactive
        // disguise.
        if (record == null) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.stage_crew.no_disguise"), true);
            return false;
        }
        // The record is refreshed from its live target, and the refreshed one replaces the local
        // reference for every later step.
        record = ImitatorDisguiseHelper.refreshFromLiveTarget(player, record);

        ServerLevel level = player.serverLevel();
        LivingEntity crew = spawnCrewBody(level, record, clone, instance);
        if (crew == null) {
            player.displayClientMessage(Component.translatable("trnightmare.imitator.stage_crew.failed"), true);
            return false;
        }

        // Transfer position, orientation, and health from the clone
        crew.setPos(clone.getX(), clone.getY(), clone.getZ());
        crew.setYRot(clone.getYRot());
        crew.setXRot(clone.getXRot());
        crew.setYHeadRot(clone.getYHeadRot());
        copyHealthFromClone(crew, clone);

        // The crew is tagged in persistent data and its EP drop is turned off before it enters the
        // level.
        crew.getPersistentData().putBoolean("trnightmare_stage_crew", true);
        TensuraEPCapability.setSkippingEPDrop(crew, true);
        // Only a body that is a CloneEntity can be tamed, which makes the imprinting player its
        // owner.
        if (player instanceof ServerPlayer owner && crew instanceof CloneEntity cloneCrew) {
            cloneCrew.tame(owner);
        }
        AlternativeParallelHelper.grantCombatCloneSentient(crew);
        ImitatorSkillGrantHelper.grantTemporary(crew, record);
        // Appearance data is stored before the body is added to the level
        storeAppearanceOnClone(crew, record);
        ImitatorIdentityState.applyClone(crew, record);

        // Remove the clone and add the new crew
        clone.discard();
        level.addFreshEntity(crew);

        StageCrewAppearanceHelper.apply(crew, record, level);

        player.displayClientMessage(Component.translatable("trnightmare.imitator.stage_crew.imprinted"), false);
        return true;
    }

    /** Builds the crew body carrying the given skill instance, with health copied from the clone. */
    private static LivingEntity spawnCrewBody(final ServerLevel level, final ImitatorRecord record,
                                              final CloneEntity clone, final ManasSkillInstance instance) {
        // The body is only constructed here; imprint positions it and adds it to the level later.
        StageCrewEntity crew = new StageCrewEntity(NightmareEntityTypes.STAGE_CREW.get(), level);
        crew.setSkill(instance);
        copyHealthFromClone(crew, clone);
        return crew;
    }

    /**
     * Sets the crew's base max health to the clone's max health with a floor of 1, then clamps
     * current health to the crew's resulting max; a clone at 30 of 40 gives a crew at 30 of 40,
     * and a clone reporting 0 max gives a max of 1.
     */
    private static void copyHealthFromClone(final LivingEntity crew, final CloneEntity clone) {
        AttributeInstance maxHealth = crew.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) maxHealth.setBaseValue(Math.max(1.0, clone.getMaxHealth()));
        crew.setHealth(Math.min(clone.getHealth(), crew.getMaxHealth()));
    }

    /**
     * Writes each appearance part of the record under its own persistent-data key only when
     * present; the variant is written only alongside an entity type id, and entity NBT only when
     * that id is set and the NBT is non-empty.
     */
    private static void storeAppearanceOnClone(final LivingEntity crew, final ImitatorRecord record) {
        if (!record.playerSkinTextures.isEmpty()) {
            crew.getPersistentData().put("trnightmare_imitator_skin", record.playerSkinTextures.copy());
        }
        if (record.entityTypeId != null) {
            crew.getPersistentData().putString("trnightmare_imitator_entity_type", record.entityTypeId.toString());
            crew.getPersistentData().putInt("trnightmare_imitator_entity_variant", record.variant);
            if (!record.entityNbt.isEmpty()) {
                crew.getPersistentData().put("trnightmare_imitator_entity_nbt", record.entityNbt.copy());
            }
        }
        if (record.raceId != null) {
            crew.getPersistentData().putString("trnightmare_imitator_race", record.raceId.toString());
        }
    }

    /**
     * Makes two targeting passes reaching 12 blocks, the first with 0.2 and the second with 0.0
     * plus extra flags; a hit the player does not own falls through to the second pass, and null
     * means neither pass found an owned clone.
     */
    private static CloneEntity findOwnedClone(final ServerPlayer player) {
        CloneEntity targeted = ObjectSelectionHelper.getTargetingEntity(
                CloneEntity.class, player,
                12.0D, 0.2D, false);
        if (targeted != null && isOwnedClone(player, targeted)) return targeted;

        targeted = ObjectSelectionHelper.getTargetingEntity(
                CloneEntity.class, player,
                12.0D, 0.0D, false, true, false);
        if (targeted != null && isOwnedClone(player, targeted)) return targeted;
        return null;
    }

    /**
     * Checks in order: a parallel clone belongs to the player only if its resolved root owner has
     * the same UUID, and that answer is final even when false; then any CloneEntity with a
     * matching tame owner; then a CloneEntity whose type path contains clone or body_double,
     * judged by its tame owner alone; last, a type the mimicry service calls a clone, owned by a
     * player with the same UUID. A null owner or entity is never owned.
     */
    public static boolean isOwnedClone(final Player owner, final net.minecraft.world.entity.LivingEntity entity) {
        if (owner == null || entity == null) return false;
        if (AlternativeParallelHelper.isParallelClone(entity)) {
            Player root = AlternativeParallelHelper.resolveRootOwner(entity);
            return root != null && root.getUUID().equals(owner.getUUID());
        }
        if (entity instanceof CloneEntity clone) {
            LivingEntity tameOwner = clone.getOwner();
            if (tameOwner != null && tameOwner.getUUID().equals(owner.getUUID())) return true;
        }
        ResourceLocation typeId = EntityType.getKey(entity.getType());
        if (typeId != null) {
            String path = typeId.getPath();
            if ((path.contains("clone") || path.contains("body_double"))
                    && entity instanceof CloneEntity clone) {
                LivingEntity tameOwner = clone.getOwner();
                return tameOwner != null && tameOwner.getUUID().equals(owner.getUUID());
            }
        }
        return MimicryAnalysisService.isCloneEntity(typeId)
                && entity instanceof CloneEntity clone
                && clone.getOwner() instanceof Player ownerPlayer
                && ownerPlayer.getUUID().equals(owner.getUUID());
    }
}
