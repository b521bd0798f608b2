/*
 * Runs a combat trial in the player's own inner world against a hostile clone that carries one
 * ego's skill, then settles the result when that clone dies. Both public start methods call
 * startTrial. It refuses to start if the player is outside their own inner world, if a living
 * trial clone for the same owner and ego label already exists in any level, or if the ego has no
 * skill. The clone's persistent data stores the owner UUID, the ego label, the skill id and a
 * permanent flag, and onLivingDeath reads only those tags. When the owner wins, a spar raises the
 * ego's relationship stats, while a disposal removes the ego and marks its skill as killed.
 */
package com.github.ixrotro.trnightmare.util.egos;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDirectiveHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class EgoDisposalHelper
{
    /**
     * Persistent-data keys written onto the clone when it spawns and read back both on its death
     * and during the duplicate search. Renaming one means clones saved under the old key are no
     * longer recognised.
     */
    private static final String TAG_DISPOSAL_CLONE = "trnightmare_ego_disposal_clone";
    private static final String TAG_DISPOSAL_OWNER = "trnightmare_ego_disposal_owner";
    private static final String TAG_DISPOSAL_LABEL = "trnightmare_ego_disposal_label";
    private static final String TAG_DISPOSAL_SKILL = "trnightmare_ego_disposal_skill";
    /**
     * Spar rewards, applied when the owner wins a spar and repeated in the chat message. Animosity
     * is floored at zero, while social points and admiration have no cap in this code.
     */
    private static final int SPAR_ANIMOSITY_REDUCTION = 30;
    private static final int SPAR_SOCIAL_GAIN = 15;
    private static final int SPAR_ADMIRATION_GAIN = 15;

    private EgoDisposalHelper()
    {
    }

    /**
     * startTrial returns the first failing case, checked in the order listed after STARTED.
     */
    public enum StartResult
    {
        STARTED,
        NOT_IN_INNER_WORLD,
        ALREADY_ACTIVE,
        MISSING_SKILL
    }

    /**
     * Permanent variant: if the owner wins, the ego is removed.
     */
    public static StartResult startDisposalTrial(ServerPlayer player, EgoInstance instance)
    {
        return startTrial(player, instance, true);
    }

    /**
     * An empty Optional means EgoDirectiveHelper.findEgo found no ego for the label; otherwise
     * this is the result of a non-permanent spar.
     */
    public static Optional<StartResult> startSparTrial(ServerPlayer player, String egoLabel)
    {
        return EgoDirectiveHelper.findEgo(player, egoLabel)
                .map(instance -> startTrial(player, instance, false));
    }

    private static StartResult startTrial(ServerPlayer player, EgoInstance instance, boolean permanentDisposal)
    {
        if (!isInOwnInnerWorld(player))
        {
            return StartResult.NOT_IN_INNER_WORLD;
        }

        // The duplicate check matches on owner UUID plus ego label, so different egos of the same
        // player can each have a trial running at the same time.
        if (findActiveTrial(player, instance) != null)
        {
            return StartResult.ALREADY_ACTIVE;
        }

        if (instance.getSkillInstance(player) == null || instance.getSkill() == null)
        {
            return StartResult.MISSING_SKILL;
        }

        // The clone spawns at the player's position and facing, and receives the ego's skill plus
        // copies of the player's stats, skills, status effects, effects and equipment.
        ServerLevel level = player.serverLevel();
        CloneEntity clone = new CloneEntity((EntityType) HumanEntityTypes.CLONE.get(), level);
        clone.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        clone.setSkill(instance.getSkillInstance(player));
        clone.copyStatsAndSkills(player, CloneEntity.CopySkill.ALL, true);
        CloneEntity.copyStatusEffect(player, clone, CloneEntity.CopySkill.ALL, false);
        CloneEntity.copyEffects(player, clone);
        clone.copyEquipments(player);
        // Health is set after all copying so the clone starts full under whatever maximum health
        // the copied stats produce.
        clone.setHealth(clone.getMaxHealth());

        // The tags are written before addFreshEntity, so the clone is already identifiable when it
        // enters the level.
        clone.getPersistentData().putBoolean(TAG_DISPOSAL_CLONE, true);
        clone.getPersistentData().putUUID(TAG_DISPOSAL_OWNER, player.getUUID());
        clone.getPersistentData().putString(TAG_DISPOSAL_LABEL, instance.getLabel());
        clone.getPersistentData().putString(TAG_DISPOSAL_SKILL, instance.getSkill().getRegistryName().toString());
        clone.getPersistentData().putBoolean("trnightmare_ego_disposal_permanent", permanentDisposal);
        clone.setProfile(new ResolvableProfile(player.getGameProfile()));
        // The clone is made hostile and given the owner as its target, so the fight starts at
        // once.
        SubordinateHelper.setAggressive(clone);
        clone.setTarget(player);

        level.addFreshEntity(clone);
        // A null player argument makes the cast sound play for every nearby listener, including
        // the caster.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return StartResult.STARTED;
    }

    /**
     * Reacts only to the death of a tagged trial clone that has an owner UUID; every other death
     * returns early.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event)
    {
        if (!(event.getEntity() instanceof CloneEntity clone))
        {
            return;
        }

        if (!clone.getPersistentData().getBoolean(TAG_DISPOSAL_CLONE))
        {
            return;
        }

        if (!clone.getPersistentData().hasUUID(TAG_DISPOSAL_OWNER))
        {
            return;
        }

        UUID ownerId = clone.getPersistentData().getUUID(TAG_DISPOSAL_OWNER);
        // The responsible entity (for example whoever fired a projectile) and the direct entity
        // are both checked, so either one matching the owner counts.
        Entity killer = event.getSource().getEntity();
        Entity directKiller = event.getSource().getDirectEntity();
        // Only a kill by the owner counts as winning the trial
        if ((killer == null || !ownerId.equals(killer.getUUID()))
                && (directKiller == null || !ownerId.equals(directKiller.getUUID())))
        {
            return;
        }

        if (!(clone.level() instanceof ServerLevel level))
        {
            return;
        }

        // The owner must be online on this server; if they are not, the clone still dies but
        // nothing is applied or reported.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null)
        {
            return;
        }

        boolean permanentDisposal = clone.getPersistentData().getBoolean("trnightmare_ego_disposal_permanent");
        String label = clone.getPersistentData().getString(TAG_DISPOSAL_LABEL);
        // The display name is read before any removal so the message can still name the ego; if no
        // ego with that label exists, the raw label is shown instead.
        String displayName = EgoAPI.getFrom(owner).getEgo(label)
                .map(instance -> {
                    String name = instance.getDisplayName().getString();
                    if (permanentDisposal)
                    {
                        EgoAPI.getFrom(owner).removeEgo(instance);
                    }
                    return name;
                })
                .orElse(label);

        if (!permanentDisposal)
        {
            // Example: animosity 20 drops to 0 rather than -10, while social points and admiration
            // each rise by 15.
            EgoDirectiveHelper.findEgo(owner, label).ifPresent(instance ->
            {
                instance.setAnimosity(Math.max(0, instance.getAnimosity() - SPAR_ANIMOSITY_REDUCTION));
                instance.setSocialPoints(instance.getSocialPoints() + SPAR_SOCIAL_GAIN);
                instance.setAdmiration(instance.getAdmiration() + SPAR_ADMIRATION_GAIN);
            });
            owner.displayClientMessage(Component.literal(displayName + " has been defeated in your inner world spar. -" + SPAR_ANIMOSITY_REDUCTION + " Animosity, +" + SPAR_SOCIAL_GAIN + " Social, +" + SPAR_ADMIRATION_GAIN + " Admiration."), true);
            return;
        }

        // If the stored skill id fails to parse, the skill is left unchanged, but the success
        // message is still sent.
        ResourceLocation skillId = ResourceLocation.tryParse(clone.getPersistentData().getString(TAG_DISPOSAL_SKILL));
        if (skillId != null)
        {
            SkillAPI.getSkillsFrom(owner).getSkill(skillId).ifPresent(skill ->
            {
                // The skill is flagged as ego-killed, its Personality entry is dropped, and then
                // it is marked dirty after both edits.
                skill.getOrCreateTag().putBoolean("EgoKilled", true);
                skill.getOrCreateTag().remove("Personality");
                skill.markDirty();
            });
        }

        owner.displayClientMessage(Component.translatable("trnightmare.ego.disposal.success", displayName), true);
    }

    /**
     * Requires an inner-world dimension whose recorded owner equals this player; a null owner
     * gives false.
     */
    private static boolean isInOwnInnerWorld(ServerPlayer player)
    {
        if (!NightmareDimensions.isInnerWorld(player.level()))
        {
            return false;
        }

        UUID owner = NightmareDimensions.ownerFromInnerWorld(player.level());
        return owner != null && owner.equals(player.getUUID());
    }

    /**
     * Returns the first living trial clone tagged with this owner and label in any server level,
     * or null. A null server also returns null, which allows the trial to start.
     */
    private static CloneEntity findActiveTrial(ServerPlayer player, EgoInstance instance)
    {
        if (player.getServer() == null)
        {
            return null;
        }

        UUID ownerId = player.getUUID();
        String label = instance.getLabel();

        for (ServerLevel level : player.getServer().getAllLevels())
        {
            // Search the whole area inside the world border
            AABB bounds = new AABB(
                    level.getWorldBorder().getMinX(),
                    level.getMinBuildHeight(),
                    level.getWorldBorder().getMinZ(),
                    level.getWorldBorder().getMaxX(),
                    level.getMaxBuildHeight(),
                    level.getWorldBorder().getMaxZ());

            for (CloneEntity clone : level.getEntitiesOfClass(CloneEntity.class, bounds))
            {
                // Dead clones are skipped so that a clone which has just died does not block a new
                // trial.
                if (!clone.isAlive() || !clone.getPersistentData().getBoolean(TAG_DISPOSAL_CLONE))
                {
                    continue;
                }

                if (clone.getPersistentData().hasUUID(TAG_DISPOSAL_OWNER)
                        && ownerId.equals(clone.getPersistentData().getUUID(TAG_DISPOSAL_OWNER))
                        && label.equals(clone.getPersistentData().getString(TAG_DISPOSAL_LABEL)))
                {
                    return clone;
                }
            }
        }

        return null;
    }
}
