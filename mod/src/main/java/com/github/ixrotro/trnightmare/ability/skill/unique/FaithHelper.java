package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyMagic;
import com.github.ixrotro.trnightmare.ability.skill.extra.SecretOfFaithSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.SecretOfGraceSkill;
import com.github.ixrotro.trnightmare.event.FaithfulEvent;
import com.github.ixrotro.trnightmare.event.GodhoodEvent;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.FaithWorldData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Shared helpers for the "faith" line of abilities (Secret of Faith / Secret of Grace).
 *
 * <p>Faith membership and ranks are stored in {@link FaithWorldData}; this class adds the
 * god flag, the god requirement groups and the rank-based bonuses.
 */
public final class FaithHelper {

    private FaithHelper() {}

    /** Persistent data key flagging a player as a god. */
    public static final String GOD_TAG = "trnightmareFaithGod";

    private static final ResourceLocation GOD_SPIRITRON_BONUS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "faith_god_spiritron_bonus");
    private static final ResourceLocation PRIEST_SPIRITRON_BONUS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "faith_priest_spiritron_bonus");

    // --- god status ---------------------------------------------------------------------

    /** True if this player is a god: flagged, or meets three of the four requirement groups. */
    public static boolean isGod(ServerPlayer player) {
        // The stored flag alone is enough. A flagged player stays a god even after losing every
        // requirement.
        return player.getPersistentData().getBoolean(GOD_TAG) || hasGodRequirements(player);
    }

    /** Flags a player as a god and grants Grace. */
    public static void forceGod(ServerPlayer player) {
        player.getPersistentData().putBoolean(GOD_TAG, true);
        grantGrace(player);
    }

    /**
     * Requirement groups (need 3 of the 4):
     *  1. Divine Ki Release learned
     *  2. True Demon Lord or True Hero
     *  3. Holy Magic mastered
     *  4. At least 20 subordinates
     */
    public static boolean hasGodRequirements(ServerPlayer player) {
        int met = 0;
        if (SkillUtils.hasSkill(player, IntrinsicSkills.DIVINE_KI_RELEASE.get())) met++;
        if (isUltimateLifeform(player)) met++;
        if (met > 0 && knowsMiracleHolyMagic(player)) met++;
        if (met == 2 && EvolutionCondition.getSubordinateCount(player) >= 20) met++;
        return met >= 3;
    }

    public static boolean isUltimateLifeform(ServerPlayer player) {
        return TensuraStorages.getExistenceFrom(player).isTrueDemonLord()
                || SkillUtils.hasSkill(player, UltimateSkills.TRUE_HERO.get());
    }

    public static boolean knowsMiracleHolyMagic(ServerPlayer player) {
        // Only mastered Holy Magic counts, not any learned level.
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .anyMatch(s -> s.getSkill() instanceof HolyMagic && s.isMastered(player));
    }

    /** Grants the Grace skill; the result is ignored. */
    public static void grantGrace(ServerPlayer player) { SkillHelper.learnSkill(player, ExtraSkills.SECRET_OF_GRACE.get()); }

    /** Grants the Faith skill; the result is ignored. */
    public static void grantFaith(ServerPlayer player) { SkillHelper.learnSkill(player, ExtraSkills.SECRET_OF_FAITH.get()); }

    /** The Holy/Majin tag name for a god's alignment. */
    public static String faithType(ServerPlayer god) {
        return TensuraStorages.getExistenceFrom(god).getAlignment() == Alignment.HOLY ? "Holy" : "Majin";
    }

    // --- faith network access ----------------------------------------------------------

    public static Optional<FaithWorldData.FaithRecord> faith(ServerPlayer player) {
        return FaithWorldData.get(player.serverLevel()).faithOf(player.getUUID());
    }

    public static Optional<UUID> godOf(ServerPlayer player) {
        return faith(player).map(FaithWorldData.FaithRecord::leader);
    }

    public static int subordinateCount(LivingEntity entity) {
        return EvolutionCondition.getSubordinateCount(entity);
    }

    public static double graceOutput(ManasSkillInstance instance) {
        // A missing tag reads as 1.0, so a fresh instance neither scales nor reduces anything.
        double value = instance.getOrCreateTag().contains("faithGraceOutput")
                ? instance.getOrCreateTag().getDouble("faithGraceOutput") : 1.0;
        // The value is clamped to [0, 4]. For example, a stored 6.5 reads as 4.0 and a stored -1
        // reads as 0.0.
        return Math.max(0.0, Math.min(4.0, value));
    }

    // --- Grace effects -----------------------------------------------------------------

    /** True if the entity has Raphael, Asmodeus or Sariel, or Secret of Grace in a slot. */
    public static boolean hasGraceManagement(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, UltimateSkills.RAPHAEL_KNOWLEDGE.get())
                || SkillUtils.hasSkill(entity, UltimateSkills.RAPHAEL_WISDOM.get())
                || SkillUtils.hasSkill(entity, UltimateSkills.ASMODEUS.get())
                || SkillUtils.hasSkill(entity, UltimateSkills.SARIEL.get())
                || SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.SECRET_OF_GRACE.get())
                        .filter(skill -> skill.getSkill() instanceof SecretOfGraceSkill grace
                                && grace.isInSlot(entity, skill))
                        .isPresent();
    }

    /** Holy damage multiplier: Grace output while Grace is in a slot, doubled while Faith is in a slot. */
    public static double holyDamageMultiplier(LivingEntity attacker) {
        double value = 1.0;
        if (SkillAPI.getSkillsFrom(attacker).getSkill(ExtraSkills.SECRET_OF_GRACE.get())
                .filter(skill -> skill.getSkill() instanceof SecretOfGraceSkill grace
                        && grace.isInSlot(attacker, skill))
                .isPresent()) {
            // The output is read only after the in-slot check above, so an unslotted Grace leaves
            // the value at 1.0.
            value *= SkillAPI.getSkillsFrom(attacker).getSkill(ExtraSkills.SECRET_OF_GRACE.get())
                    .map(FaithHelper::graceOutput)
                    .orElse(1.0);
        }
        // This applies on top of Grace. For example, a Grace output of 1.5 with Faith also slotted
        // gives 1.5 × 2 = 3.0.
        if (SkillAPI.getSkillsFrom(attacker).getSkill(ExtraSkills.SECRET_OF_FAITH.get())
                .filter(skill -> skill.getSkill() instanceof SecretOfFaithSkill faith
                        && faith.isInSlot(attacker, skill))
                .isPresent()) value *= 2.0;
        return value;
    }

    /** Spiritron cost multiplier from the Grace output; 1.0 without Grace. */
    public static float spiritronCostMultiplier(LivingEntity entity) {
        // Unlike the damage multiplier, this needs only the learned Grace skill, not a slot. An
        // output of 0 makes the cost multiplier 0.
        return SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.SECRET_OF_GRACE.get())
                .map(FaithHelper::graceOutput).orElse(1.0).floatValue();
    }

    // --- rank notifications ------------------------------------------------------------

    /** Grants Grace, syncs the spiritron bonus and posts a GodhoodEvent. */
    public static void onBecameGod(ServerPlayer player, String faithName) {
        grantGrace(player);
        syncRankSpiritronBonus(player);
        NeoForge.EVENT_BUS.post(new GodhoodEvent(player, faithName));
    }

    /** Grants Faith, syncs the spiritron bonus and posts a FaithfulEvent. */
    public static void onBecameFaithful(ServerPlayer player, String faithName) {
        grantFaith(player);
        syncRankSpiritronBonus(player);
        NeoForge.EVENT_BUS.post(new FaithfulEvent(player, faithName));
    }

    /** Leaves the player's faith, clearing the faith state when the world data reports it. */
    public static void leaveFaith(ServerPlayer player) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        // When the world data reports true, the god flag is also cleared. Otherwise only the rank
        // bonus is resynced.
        if (data.leaveFaith(player.getUUID())) {
            clearFaithState(player);
            return;
        }
        syncRankSpiritronBonus(player);
    }

    /** Clears the god flag and resyncs the spiritron bonus. */
    public static void clearFaithState(ServerPlayer player) {
        player.getPersistentData().putBoolean(GOD_TAG, false);
        syncRankSpiritronBonus(player);
    }

    /** Updates the spiritron capacity bonus from the player's current faith rank. */
    public static void syncRankSpiritronBonus(ServerPlayer player) {
        AttributeInstance attribute = player.getAttribute(
                com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes.MAX_SPIRITRONS);
        if (attribute == null) return;
        // Both modifiers are removed before one is re-added, so repeated syncs never stack. A rank
        // change also drops the old bonus.
        attribute.removeModifier(GOD_SPIRITRON_BONUS);
        attribute.removeModifier(PRIEST_SPIRITRON_BONUS);
        // A player with no rank maps to "", which matches neither branch, so no bonus is left on
        // the attribute.
        String rank = FaithWorldData.get(player.serverLevel()).rankOf(player.getUUID()).orElse("");
        if ("God".equals(rank)) {
            // Gods get a flat +2500 max spiritrons and priests +900. Other ranks get nothing.
            attribute.addPermanentModifier(new AttributeModifier(GOD_SPIRITRON_BONUS, 2500.0D,
                    AttributeModifier.Operation.ADD_VALUE));
        } else if ("Priest".equals(rank)) {
            attribute.addPermanentModifier(new AttributeModifier(PRIEST_SPIRITRON_BONUS, 900.0D,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** Scales Holy Chant duration by faith rank; non-players fall back to their bonuses and Faith. */
    public static double holyChantDurationMultiplier(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            Optional<String> rank = FaithWorldData.get(player.serverLevel()).rankOf(player.getUUID());
            // Any rank other than God or Priest gets 0.7. A player with no rank at all stays at
            // 1.0.
            if (rank.isPresent()) {
                return switch (rank.get()) {
                    case "God" -> 0.2D;
                    case "Priest" -> 0.5D;
                    default -> 0.7D;
                };
            }
            return 1.0D;
        }
        // Non-players have no faith record, so their rank is inferred from which spiritron
        // modifier they carry. The god modifier is checked first.
        var attribute = entity.getAttribute(NeoNightmareAttributes.MAX_SPIRITRONS);
        if (attribute != null) {
            if (attribute.getModifier(GOD_SPIRITRON_BONUS) != null) return 0.2D;
            if (attribute.getModifier(PRIEST_SPIRITRON_BONUS) != null) return 0.5D;
        }
        return SkillUtils.hasSkill(entity, ExtraSkills.SECRET_OF_FAITH.get()) ? 0.7D : 1.0D;
    }

    /** Keeps Faithful's existence owner aligned with their live faith record. */
    public static void enforceFaithfulOwner(ServerPlayer player) {
        FaithWorldData data = FaithWorldData.get(player.serverLevel());
        // The stored member name is refreshed on every call, even when the owner needs no change.
        data.refreshMemberName(player.getUUID(), player.getGameProfile().getName());
        Optional<UUID> god = data.faithOf(player.getUUID()).map(FaithWorldData.FaithRecord::leader);
        // A player outside any faith, or leading their own, keeps whatever owner they already
        // have.
        if (god.isEmpty() || god.get().equals(player.getUUID())) {
            return;
        }
        // The existence is written and marked dirty only when the owner actually differs, so
        // repeated calls cause no extra saves.
        if (!god.get().equals(TensuraStorages.getExistenceFrom(player).getPermanentOwner())) {
            TensuraStorages.getExistenceFrom(player).setPermanentOwner(god.get());
            TensuraStorages.getExistenceFrom(player).markDirty();
        }
    }

    /** True if the player follows another god and the proposed owner is not that god. */
    public static boolean blocksFaithfulOwnerChange(ServerPlayer player, UUID newOwner) {
        Optional<UUID> god = godOf(player);
        // A god is never blocked from changing their own owner, and followers may only switch to
        // their own god.
        return god.isPresent() && !god.get().equals(player.getUUID()) && !god.get().equals(newOwner);
    }
}
