package com.github.ixrotro.trnightmare.friendship;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Thin adapter over InnerWorldDragonData.
 * All bond storage is delegated to InnerWorldDragonData's reputation system.
 *
 * No player capability is written here. All state lives in InnerWorldDragonData.
 */
public final class DragonBondData {

    /** Default max bond level. */
    public static final int DEFAULT_MAX_BOND = 1000;

    private DragonBondData() {}

    // --- Core bond API — operates directly on mental image data ---

    public static int getBond(ServerPlayer player, DragonType type) {
        // No inner world gives 0, and a negative reputation also reads as 0.
        return InnerWorldDragonData.innerWorld(player)
                .map(instance -> Math.max(0, InnerWorldDragonData.getRep(instance, type)))
                .orElse(0);
    }

    public static void addBond(ServerPlayer player, DragonType type, int amount) {
        // A zero amount is a no-op.
        if (amount == 0) return;
        InnerWorldDragonData.innerWorld(player).ifPresent(instance -> {
            // Bond only grows for dragon types that already have a mental image.
            if (!InnerWorldDragonData.hasMentalImage(instance, type)) {
                return;
            }
            InnerWorldDragonData.addRep(instance, type, amount, player);
        });
    }

    // --- Skill Helpers ---

    public static void ensureDragonBondSkill(ServerPlayer player) {
        // Learns the skill only when absent, so repeated calls never relearn it.
        ManasSkill skill = ExtraSkills.DRAGON_BOND.get();
        if (SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty()) {
            SkillHelper.learnSkill(player, skill.createDefaultInstance());
        }
    }

    // --- UUID helpers ---

    /**
     * Generate a stable pseudo-UUID for a specific player+dragon-type pair.
     */
    public static UUID virtualDragonUuid(UUID ownerId, DragonType type) {
        // Name-based UUID, so the same owner and type always give the same id.
        String raw = "trnightmare:dragon_bond:" + ownerId + ":" + type.id();
        return UUID.nameUUIDFromBytes(raw.getBytes(StandardCharsets.UTF_8));
    }
}
