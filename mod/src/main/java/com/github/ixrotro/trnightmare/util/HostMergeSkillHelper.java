/*
 * Gives an owner player copies of a host's skills and takes them back. Each copy carries a granted
 * flag and the host UUID under tag names supplied by the caller, together with the two no-plunder
 * flags and a remove time of -2. ensureMergedSkill either creates a copy or brings an existing one
 * back in line. forgetMergedSkill removes a copy only when its tags name the same host, so the
 * owner's own skills with the same id are left in place.
 */
package com.github.ixrotro.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Grants copies of host skills to an owner and removes them again.
 */
public final class HostMergeSkillHelper {
    /** Marks skill instances created by {@link #freshCopy}. */
    public static final String TAG_FRESH_COPY = "trnightmare_fresh_bond_copy";

    private HostMergeSkillHelper() {
    }

    /**
     * Only mastery comes from the source; everything else starts from the skill's default
     * instance.
     */
    public static ManasSkillInstance freshCopy(ManasSkillInstance source) {
        ManasSkillInstance copy = source.getSkill().createDefaultInstance();
        copy.setMastery(source.getMastery());
        copy.getOrCreateTag().putBoolean(TAG_FRESH_COPY, true);
        return copy;
    }

    public static boolean isFreshCopy(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_FRESH_COPY);
    }

    /** Grants the owner a copy of the host skill, or keeps an existing granted copy in sync with it. */
    public static void ensureMergedSkill(ServerPlayer owner, ManasSkillInstance hostSkill, UUID hostUuid,
            String grantedTag, String grantedHostTag) {
        ResourceLocation skillId = hostSkill.getSkillId();
        if (skillId == null) {
            return;
        }
        ManasSkillInstance existing = SkillAPI.getSkillsFrom(owner).getSkill(skillId).orElse(null);
        if (existing != null) {
            // A fresh copy already granted from this host is updated in place rather than
            // replaced.
            if (isGrantedFromHost(existing, hostUuid, grantedTag, grantedHostTag) && isFreshCopy(existing)) {
                syncGrantedCopy(existing, hostSkill, hostUuid, grantedTag, grantedHostTag);
                SkillAPI.getSkillsFrom(owner).markDirty();
                return;
            }
            if (!existing.getOrCreateTag().getBoolean(grantedTag)) {
                return; // the owner's own skill, leave it untouched
            }
            // A granted copy that belongs to another host, or that is not a fresh copy, is
            // forgotten and then granted again below.
            SkillAPI.getSkillsFrom(owner).forgetSkill(existing.getSkill());
            SkillAPI.getSkillsFrom(owner).markDirty();
        }
        ManasSkillInstance granted = freshCopy(hostSkill);
        CompoundTag grantedTagData = granted.getOrCreateTag();
        // Both keys are removed before being written, so the copy holds only the values for this
        // host.
        grantedTagData.remove(grantedTag);
        grantedTagData.remove(grantedHostTag);
        grantedTagData.putBoolean(grantedTag, true);
        grantedTagData.putUUID(grantedHostTag, hostUuid);
        grantedTagData.putBoolean("no_plundering", true);
        grantedTagData.putBoolean("no_skill_plunder", true);
        // A remove time of -2 keeps the copy out of the food chain list, which accepts only -1.
        granted.setRemoveTime(-2);
        // The skill storage is marked dirty only when learnSkill reports success.
        if (SkillHelper.learnSkill(owner, granted, -2)) {
            SkillAPI.getSkillsFrom(owner).markDirty();
        }
    }

    /**
     * Does nothing for a null id or host, or when the owner's skill with that id was not granted
     * from this host.
     */
    public static void forgetMergedSkill(ServerPlayer owner, @Nullable ResourceLocation skillId,
            @Nullable UUID hostUuid, String grantedTag, String grantedHostTag) {
        if (skillId == null || hostUuid == null) {
            return;
        }
        SkillAPI.getSkillsFrom(owner).getSkill(skillId).ifPresent(existing -> {
            if (!isGrantedFromHost(existing, hostUuid, grantedTag, grantedHostTag)) {
                return;
            }
            SkillAPI.getSkillsFrom(owner).forgetSkill(existing.getSkill());
            SkillAPI.getSkillsFrom(owner).markDirty();
        });
    }

    /**
     * All three conditions must hold: the granted flag is set, the host tag holds a UUID, and that
     * UUID equals hostUuid.
     */
    private static boolean isGrantedFromHost(@Nullable ManasSkillInstance instance, UUID hostUuid,
            String grantedTag, String grantedHostTag) {
        if (instance == null) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getBoolean(grantedTag) && tag.hasUUID(grantedHostTag)
                && hostUuid.equals(tag.getUUID(grantedHostTag));
    }

    /**
     * Writes only the fields that differ from the expected values and marks the instance dirty
     * only if one of them changed.
     */
    private static void syncGrantedCopy(ManasSkillInstance target, ManasSkillInstance source, UUID hostUuid,
            String grantedTag, String grantedHostTag) {
        CompoundTag targetTag = target.getOrCreateTag();
        boolean changed = false;
        if (Double.compare(target.getMastery(), source.getMastery()) != 0) {
            target.setMastery(source.getMastery());
            changed = true;
        }
        if (!targetTag.getBoolean(grantedTag)) {
            targetTag.putBoolean(grantedTag, true);
            changed = true;
        }
        if (!targetTag.hasUUID(grantedHostTag) || !hostUuid.equals(targetTag.getUUID(grantedHostTag))) {
            targetTag.putUUID(grantedHostTag, hostUuid);
            changed = true;
        }
        if (!targetTag.getBoolean("no_plundering")) {
            targetTag.putBoolean("no_plundering", true);
            changed = true;
        }
        if (!targetTag.getBoolean("no_skill_plunder")) {
            targetTag.putBoolean("no_skill_plunder", true);
            changed = true;
        }
        if (target.getRemoveTime() != -2) {
            target.setRemoveTime(-2);
            changed = true;
        }
        if (changed) {
            target.markDirty();
        }
    }
}
