/*
 * Works out which skills can be moved through the food chain between a player and another living
 * entity, and whether an ongoing teach or learn link with a subordinate still holds. Listing a
 * holder's skills runs each learned instance through a chain of gates: the entity tag, the
 * player's own access, instance state, a blacklist, two separate type gates, fixed exclusions, the
 * counterpart's existing skills and an event veto. The validity check reads the config flags for
 * the mode, resolves the subordinate by UUID, and then tests subordination and distance.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class FoodChainHelper {
    private FoodChainHelper() {}

    /**
     * Looks up the Beelzebuth section from ConfigRegistry on each call; nothing is stored in this
     * class.
     */
    public static NightmareUltSkillConfig.Beelzebuth beeCfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Beelzebuth;
    }

    /**
     * Type gate driven by the Beelzebuth flags, one flag per skill type; unique and ultimate
     * skills can also pass through the Raphael bonus flags.
     */
    public static boolean allowsFoodChainSkillType(ServerPlayer nightmarePlayer, Skill.SkillType type,
                                                   NightmareUltSkillConfig.Beelzebuth cfg) {
        // Both bonuses require the player to fully hold RAPHAEL_WISDOM and the matching config
        // flag to be set; if either is missing, only the plain foodChain flag decides.
        boolean bonusUnique = SkillUtils.hasSkillFully(nightmarePlayer, (ManasSkill) UltimateSkills.RAPHAEL_WISDOM.get()) && cfg.raphaelBonusUnique;
        boolean bonusUltimate = SkillUtils.hasSkillFully(nightmarePlayer, (ManasSkill) UltimateSkills.RAPHAEL_WISDOM.get()) && cfg.raphaelBonusUltimate;
        return switch (type) {
            case COMMON -> cfg.foodChainCommon;
            case EXTRA -> cfg.foodChainExtra;
            case INTRINSIC -> cfg.foodChainIntrinsic;
            case RESISTANCE -> cfg.foodChainResistance;
            case UNIQUE -> cfg.foodChainUnique || bonusUnique;
            case ULTIMATE -> cfg.foodChainUltimate || bonusUltimate;
            // Any skill type not listed above is never allowed.
            default -> false;
        };
    }

    /**
     * Second type gate: passes only when the player has learned at least one skill whose registry
     * name string appears in that type's id list, so an empty list rejects the type.
     */
    public static boolean allowsFoodChainSkillType(ServerPlayer nightmarePlayer, Skill.SkillType type) {
        return switch (type) {
            case COMMON -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream().anyMatch((id) -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.commonAllowdIds.contains(id.getSkill().getRegistryName().toString()));
            case EXTRA -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream().anyMatch((id) -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.extraAllowedIds.contains(id.getSkill().getRegistryName().toString()));
            case INTRINSIC -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream().anyMatch((id) -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.intrinsicAllowedIds.contains(id.getSkill().getRegistryName().toString()));
            case RESISTANCE -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream().anyMatch((id) -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.resistanceAllowedIds.contains(id.getSkill().getRegistryName().toString()));
            case UNIQUE -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream().anyMatch((id) -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.uniqueAllowedIds.contains(id.getSkill().getRegistryName().toString()));
            case ULTIMATE -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream().anyMatch((id) -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.ultimateAllowedIds.contains(id.getSkill().getRegistryName().toString()));
            default -> false;
        };
    }

    /**
     * Only a remove time of exactly -1 counts as transferable, so instances given other remove
     * times, such as the -2 copies made by HostMergeSkillHelper, never appear in the food chain
     * list.
     */
    public static boolean isPermanentTransferableRemoval(ManasSkillInstance si) {
        return si.getRemoveTime() == -1;
    }

    /**
     * Returns the ids of the holder's skills that could move to the counterpart, sorted by path;
     * the list is empty if the holder is tagged NO_SKILL_PLUNDER or the player fails
     * canUseFoodChain.
     */
    public static List<ResourceLocation> listSkillsForFoodChain(ServerPlayer nightmarePlayer, LivingEntity skillHolder, LivingEntity counterpart, NightmareUltSkillConfig.Beelzebuth cfg) {
        List<ResourceLocation> out = new ArrayList<>();
        if (!skillHolder.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER) && canUseFoodChain(nightmarePlayer)) {
            // When the player lists their own skills, instances with negative mastery are skipped.
            boolean holderIsNightmareOwner = nightmarePlayer.getUUID().equals(skillHolder.getUUID());
            Iterator<ManasSkillInstance> iterator = SkillAPI.getSkillsFrom(skillHolder).getLearnedSkills().iterator();

            while(iterator.hasNext()) {
                ManasSkillInstance si = iterator.next();
                if (!si.isTemporarySkill() && isPermanentTransferableRemoval(si) && !PlunderGuard.isSkillProtected(si) && (!holderIsNightmareOwner || !(si.getMastery() < (double)0.0F))) {
                    ManasSkill ms = si.getSkill();
                    if (ms instanceof Skill) {
                        Skill tensuraSkill = (Skill)ms;
                        // The blacklist is matched against the registry name string;
                        // requireNonNull throws if the skill has no registry name.
                        if (!ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.blacklistedIds.contains(Objects.requireNonNull(si.getSkill().getRegistryName()).toString())) {
                            // The config's type flags apply here too, as they do when the
                            // transfer is made.
                            if (allowsFoodChainSkillType(nightmarePlayer, tensuraSkill.getType(), cfg) && allowsFoodChainSkillType(nightmarePlayer, tensuraSkill.getType())) {
                                ResourceLocation id = SkillAPI.getSkillRegistry().getId(ms);
                                // Beelzebuth itself and the skill storage skill are never offered,
                                // and a skill with no registry id is skipped.
                                if (id != null && ms != UltimateSkills.BEELZEBUTH.get() && !isBlockedTransferSkill(id)) {
                                    NightmareExtraSkillConfig.FoodChain extraCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain;
                                    // While allowedSkillIds is non-empty, any skill whose id is in
                                    // it is left out of the list.
                                    if (extraCfg.allowedSkillIds == null || extraCfg.allowedSkillIds.isEmpty() || !extraCfg.allowedSkillIds.contains(id.toString())) {
                                        // A skill the counterpart already has is not offered
                                        // again.
                                        if (!SkillAPI.getSkillsFrom(counterpart).getSkill(ms).isPresent()) {
                                            if (!TensuraEventCompat.isSkillPlunderVetoed(skillHolder, counterpart, false, ms)) {
                                                out.add(id);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only the path is compared, so two ids with the same path and different namespaces
            // keep their iteration order, because List.sort is stable.
            out.sort(Comparator.comparing(ResourceLocation::getPath));
            return out;
        } else {
            return out;
        }
    }

    /**
     * With a null or empty allowedSkillIds list, every player passes; otherwise the player must
     * have learned a skill whose registry name is in that list.
     */
    private static boolean canUseFoodChain(ServerPlayer owner) {
        List<String> users = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.allowedSkillIds;
        return users == null || users.isEmpty() || SkillAPI.getSkillsFrom(owner).getLearnedSkills().stream().anyMatch((id) -> users.contains(id.getSkill().getRegistryName().toString()));
    }

    /**
     * Returns true only for the skill storage id; a null id, or a storage skill with no registry
     * id, gives false.
     */
    public static boolean isBlockedTransferSkill(ResourceLocation skillId) {
        if (skillId == null) {
            return false;
        } else {
            ResourceLocation storageId = SkillAPI.getSkillRegistry().getId((ManasSkill)ExtraSkills.SKILL_STORAGE.get());
            return storageId != null && storageId.equals(skillId);
        }
    }

    /**
     * Looks the UUID up in the owner's current server level only, and returns null for a missing,
     * non-living or dead entity.
     */
    @Nullable
    public static LivingEntity resolveFoodChainTarget(ServerPlayer owner, UUID targetUuid) {
        if (owner.getServer() != null && owner.level() instanceof ServerLevel) {
            ServerLevel sl = (ServerLevel)owner.level();
            Entity e = sl.getEntity(targetUuid);
            return e instanceof LivingEntity ? (e.isAlive() ? (LivingEntity)e : null) : null;
        } else {
            return null;
        }
    }

    public static boolean hasPermanentOwnershipChain(ServerLevel level, UUID ownerUuid, LivingEntity leaf) {
        return OwnershipCompatHelper.hasPermanentOwnershipChain(level, ownerUuid, leaf);
    }

    /**
     * Decides only through SubordinateHelper.isSubordinate, the same check as the two-argument
     * overload.
     */
    public static boolean subordinateMatchesFoodChainBinding(ServerPlayer owner, LivingEntity sub, NightmareUltSkillConfig.Beelzebuth cfg) {
        return SubordinateHelper.isSubordinate(owner, sub);
    }

    /**
     * The checks run from cheapest to most costly: the enable flag, then the flag for the mode
     * (teach or learn from subordinate), then entity lookup, subordination and range.
     */
    public static boolean foodChainStillValid(ServerPlayer owner, UUID subordinateUuid, boolean teachMode, NightmareUltSkillConfig.Beelzebuth cfg) {
        if (!cfg.foodChainEnabled) {
            return false;
        } else if (teachMode) {
            if (!cfg.foodChainAllowTeach) {
                return false;
            }
        } else if (!cfg.foodChainAllowLearnFromSubordinate) {
            return false;
        }

        LivingEntity sub = resolveFoodChainTarget(owner, subordinateUuid);
        if (sub == null) {
            return false;
        } else if (!subordinateMatchesFoodChainBinding(owner, sub, cfg)) {
            return false;
        } else {
            // Comparing squared distances avoids a square root; for example, a range of 16 gives
            // 256, so a subordinate 15 blocks away (225) passes.
            double sq = owner.distanceToSqr(sub);
            return sq <= Mth.square(cfg.foodChainRange);
        }
    }

    public static boolean subordinateMatchesFoodChainBinding(ServerPlayer owner, LivingEntity sub) {
        return SubordinateHelper.isSubordinate(owner, sub);
    }
}
