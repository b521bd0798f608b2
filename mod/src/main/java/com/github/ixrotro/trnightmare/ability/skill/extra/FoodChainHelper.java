/*
 * Works out which skills can move between the nightmare player and one of their subordinates, and
 * whether a transfer session may still go ahead. listSkillsForFoodChain walks the holder's learned
 * skills and drops each one that fails a chain of filters: permanence, mastery, blacklist, both
 * type gates, registry lookup, blocked ids, the prerequisite list, whether the counterpart already
 * has the skill, and an event veto. foodChainStillValid rechecks the config flags for the chosen
 * direction, then resolves the target by UUID and confirms that it is alive, still a subordinate
 * and within range. No state is held here; config is read from ConfigRegistry on each call.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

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
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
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

/**
 * Shared helpers for {@link FoodChainSkill}.
 */
public final class FoodChainHelper {

    private FoodChainHelper() {
    }

    /**
     * The config is fetched fresh on every call, so callers see the current values.
     * FoodChainSkill.onPressed reads it once per press and hands the same object to
     * listSkillsForFoodChain.
     */
    public static NightmareUltSkillConfig.Beelzebuth beeCfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Beelzebuth;
    }

    /**
     * Type gate from the Beelzebuth config; Raphael's wisdom can additionally unlock unique and ultimate skills.
     */
    public static boolean allowsFoodChainSkillType(ServerPlayer nightmarePlayer, Skill.SkillType type, NightmareUltSkillConfig.Beelzebuth c) {
        // Each Raphael bonus needs both full possession of RAPHAEL_WISDOM and its own config flag,
        // and it can only widen UNIQUE or ULTIMATE. For example, with foodChainUnique false,
        // raphaelBonusUnique true and Raphael held, UNIQUE passes.
        boolean bonusUnique = SkillUtils.hasSkillFully(nightmarePlayer, UltimateSkills.RAPHAEL_WISDOM.get())
                && c.raphaelBonusUnique;
        boolean bonusUltimate = SkillUtils.hasSkillFully(nightmarePlayer, UltimateSkills.RAPHAEL_WISDOM.get())
                && c.raphaelBonusUltimate;
        return switch (type) {
            case COMMON -> c.foodChainCommon;
            case EXTRA -> c.foodChainExtra;
            case INTRINSIC -> c.foodChainIntrinsic;
            case RESISTANCE -> c.foodChainResistance;
            case UNIQUE -> c.foodChainUnique || bonusUnique;
            case ULTIMATE -> c.foodChainUltimate || bonusUltimate;
            // Any skill type not named above always fails the gate.
            default -> false;
        };
    }

    /**
     * Type gate using the {@code FoodChain} allowlists: true if the player has learned any skill listed for the type.
     */
    public static boolean allowsFoodChainSkillType(ServerPlayer nightmarePlayer, Skill.SkillType type) {
        // listSkillsForFoodChain uses this overload and the config one. A type passes if any
        // skill the nightmare player has learned has its registry name on that type's list. The
        // skill being transferred does not need to be on the list. An empty list blocks that type.
        return switch (type) {
            case COMMON -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream()
                    .anyMatch(
                            instance -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.commonAllowdIds.contains(
                                    instance.getSkill()
                                            .getRegistryName()
                                            .toString()
                            )
                    );
            case EXTRA -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream()
                    .anyMatch(
                            instance -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.extraAllowedIds.contains(
                                    instance.getSkill()
                                            .getRegistryName()
                                            .toString()
                            )
                    );
            case INTRINSIC -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream()
                    .anyMatch(
                            instance -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.intrinsicAllowedIds.contains(
                                    instance.getSkill()
                                            .getRegistryName()
                                            .toString()
                            )
                    );
            case RESISTANCE -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream()
                    .anyMatch(
                            instance -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.resistanceAllowedIds.contains(
                                    instance.getSkill()
                                            .getRegistryName()
                                            .toString()
                            )
                    );
            case UNIQUE -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream()
                    .anyMatch(
                            instance -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.uniqueAllowedIds.contains(
                                    instance.getSkill()
                                            .getRegistryName()
                                            .toString()
                            )
                    );
            case ULTIMATE -> SkillAPI.getSkillsFrom(nightmarePlayer).getLearnedSkills().stream()
                    .anyMatch(instance -> ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.ultimateAllowedIds.contains(
                            instance.getSkill().getRegistryName().toString()
                    ));
            default -> false;
        };
    }

    /**
     * True when the skill has no scheduled removal (remove time -1).
     */
    public static boolean isPermanentTransferableRemoval(ManasSkillInstance si) {
        return si.getRemoveTime() == -1;
    }

    /**
     * The holder is the side whose skills are listed, and the counterpart is the side that would
     * receive them. Teaching passes (player, player, sub) and learning passes (player, sub,
     * player). The result is a list of registry ids that no filter rejected.
     */
    public static List<ResourceLocation> listSkillsForFoodChain(ServerPlayer nightmarePlayer, LivingEntity skillHolder, LivingEntity counterpart, NightmareUltSkillConfig.Beelzebuth cfg) {
        List<ResourceLocation> out = new ArrayList<>();
        // The negative-mastery filter applies only when the nightmare player is the holder, that
        // is, when teaching. A subordinate's skills with negative mastery can still be listed.
        boolean holderIsNightmareOwner = nightmarePlayer.getUUID().equals(skillHolder.getUUID());
        for (ManasSkillInstance si : SkillAPI.getSkillsFrom(skillHolder).getLearnedSkills()) {
            // Temporary skills and skills with a scheduled removal are skipped, so only
            // permanently held skills are offered.
            if (si.isTemporarySkill()) {
                continue;
            }
            if (!isPermanentTransferableRemoval(si)) {
                continue;
            }
            if (holderIsNightmareOwner && si.getMastery() < 0.0D) {
                continue;
            }
            ManasSkill ms = si.getSkill();
            // Only Tensura Skill instances carry a SkillType for the two type gates, so any other
            // ManasSkill is dropped.
            if (!(ms instanceof Skill tensuraSkill)) {
                continue;
            }
            // requireNonNull throws if a skill has no registry name, which aborts the whole
            // listing instead of skipping that one skill.
            if (ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain.blacklistedIds.contains(Objects.requireNonNull(si.getSkill()
                    .getRegistryName()).toString())) {
                continue;
            }
            // The type check depends on what the nightmare player has learned, not on the holder,
            // so it is the same for both directions. The config's type flags apply too, as they do
            // when the transfer is made.
            if (!allowsFoodChainSkillType(nightmarePlayer, tensuraSkill.getType(), cfg)
                    || !allowsFoodChainSkillType(nightmarePlayer, tensuraSkill.getType())) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(ms);
            if (id == null) {
                continue;
            }
            // Beelzebuth itself is never offered for transfer.
            if (ms == UltimateSkills.BEELZEBUTH.get()) {
                continue;
            }
            // This drops the skill storage id, which is blocked in both directions.
            if (isBlockedTransferSkill(id)) {
                continue;
            }
            NightmareExtraSkillConfig.FoodChain extraCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain;
            // Ids that appear in allowedSkillIds (the skills that can use Food Chain) are left out
            // of the result. A missing or empty list filters nothing.
            if (extraCfg.allowedSkillIds != null && extraCfg.allowedSkillIds.contains(id.toString())) {
                continue;
            }
            // A skill the counterpart already knows is excluded, so a transfer never duplicates a
            // skill.
            if (SkillAPI.getSkillsFrom(counterpart).getSkill(ms).isPresent()) {
                continue;
            }
            // Skills vetoed for this holder and counterpart pair through TensuraEventCompat are
            // left out.
            if (TensuraEventCompat.isSkillPlunderVetoed(skillHolder, counterpart, false, ms)) {
                continue;
            }
            out.add(id);
        }
        // Sorting uses only the path, not the namespace. List.sort is stable, so tied ids such as
        // a:gluttony and b:gluttony keep their learned-skill order.
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /**
     * Skill storage is never transferable.
     */
    public static boolean isBlockedTransferSkill(ResourceLocation skillId) {
        // A null id is never treated as blocked.
        if (skillId == null) {
            return false;
        }
        // If skill storage has no registry id, no id matches and nothing is blocked.
        ResourceLocation storageId = SkillAPI.getSkillRegistry().getId(ExtraSkills.SKILL_STORAGE.get());
        return storageId != null && storageId.equals(skillId);
    }

    @Nullable
    public static LivingEntity resolveFoodChainTarget(ServerPlayer owner, UUID targetUuid) {
        // This returns null when there is no server or the owner is not in a ServerLevel. It also
        // returns null when no entity with that UUID exists in the owner's current level, when the
        // entity is not a LivingEntity, or when it is dead.
        if (owner.getServer() == null) {
            return null;
        }
        if (!(owner.level() instanceof ServerLevel sl)) {
            return null;
        }
        Entity e = sl.getEntity(targetUuid);
        if (!(e instanceof LivingEntity liv) || !liv.isAlive()) {
            return null;
        }
        return liv;
    }

    /**
     * Delegates to {@link OwnershipCompatHelper#hasPermanentOwnershipChain}.
     */
    public static boolean hasPermanentOwnershipChain(ServerLevel level, UUID ownerUuid, LivingEntity leaf) {
        return OwnershipCompatHelper.hasPermanentOwnershipChain(level, ownerUuid, leaf);
    }

    /**
     * The result comes only from SubordinateHelper.isSubordinate, the same as the two-argument
     * overload.
     */
    public static boolean subordinateMatchesFoodChainBinding(ServerPlayer owner, LivingEntity sub, NightmareUltSkillConfig.Beelzebuth c) {
        return SubordinateHelper.isSubordinate(owner, sub);
    }

    /**
     * Checks run in order: global enable, the flag for the direction (teachMode true checks the
     * teach flag, false checks learn-from-subordinate), target resolution, subordinate status,
     * then range. The first failure returns false.
     */
    public static boolean foodChainStillValid(ServerPlayer owner, UUID subordinateUuid, boolean teachMode, NightmareUltSkillConfig.Beelzebuth c) {
        if (!c.foodChainEnabled) {
            return false;
        }
        if (teachMode) {
            if (!c.foodChainAllowTeach) {
                return false;
            }
        } else {
            if (!c.foodChainAllowLearnFromSubordinate) {
                return false;
            }
        }
        LivingEntity sub = resolveFoodChainTarget(owner, subordinateUuid);
        if (sub == null) {
            return false;
        }
        if (!subordinateMatchesFoodChainBinding(owner, sub, c)) {
            return false;
        }
        // Squared distances are compared to avoid a square root. With foodChainRange 8 the limit
        // is 64, so a subordinate at exactly 8 blocks (64) passes and one at 8.1 (65.61) fails.
        double sq = owner.distanceToSqr(sub);
        return sq <= Mth.square(c.foodChainRange);
    }

    public static boolean subordinateMatchesFoodChainBinding(ServerPlayer owner, LivingEntity sub) {
        return SubordinateHelper.isSubordinate(owner, sub);
    }

}
