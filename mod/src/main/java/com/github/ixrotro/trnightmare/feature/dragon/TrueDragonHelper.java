/*
 * Gathers the True Dragon rules that read the TrueDragon config section: summon hold timing, which
 * dragon a player counts as owning, per-type elemental attribute multipliers with granted
 * manipulation skills, human-clone summon and recall, and Inner World teaching rolls. Ownership
 * checks look first at held True Dragon ultimates and then at nucleation flags kept on the
 * Azathoth skill's tag. In-slot passives remove a type's multipliers before multiplying them back
 * in, using the same per-type values for both steps. Summon paths refuse types that cannot summon
 * clones and players who already have a living integrated dragon, then discard any earlier clone
 * of that type and spawn a new one. Teaching rolls the intrinsic skill first and then the
 * ultimate, which also needs the intrinsic and a relation of at least 500.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SkillHeldChannelHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Shared logic for True Dragon clones, Inner World teaching, and in-slot passives.
 */
public final class TrueDragonHelper {

    /**
     * Tag key handed to SkillHeldChannelHelper for summon progress; the hold and instant summon
     * paths reset the same key, so neither leaves progress behind for the other.
     */
    public static final String TAG_SUMMON_CHANNEL = "true_dragon_summon_channel";

    private TrueDragonHelper() {
    }

    /**
     * Every config value in this class is read through this call at the time it is needed rather
     * than being stored in a field.
     */
    public static NightmareUltSkillConfig.TrueDragon cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).TrueDragon;
    }

    /** Intrinsic learn chance per seed consumption: relation / 10,000. */
    public static float intrinsicTeachChance(int relation) {
        // Example: relation 2,500 gives 0.25. At 10,000 or more the chance is at least 1, so the
        // nextFloat check in tryTeachIntrinsic always passes; a relation of zero or below never
        // passes.
        return relation / 10_000f;
    }

    /**
     * Base hold seconds minus the reduction per 100 mastery, never below 10 seconds.
     * Returns required held ticks (seconds × 20).
     */
    public static int requiredSummonTicks(ManasSkillInstance instance, LivingEntity entity) {
        int baseSec = cfg().baseSummonHoldSeconds;
        int reducePer100 = cfg().summonHoldReductionPer100Mastery;
        // Mastery is truncated to whole hundreds, e.g. 250 gives 2. With base 60 and reduction 5
        // that is 50 seconds, or 1,000 ticks; with mastery 2,000 the result would be -40, so it is
        // clamped to 10 seconds, or 200 ticks.
        int masteryBucket = (int) (instance.getMastery() / 100.0D);
        int seconds = Math.max(10, baseSec - masteryBucket * reducePer100);
        return seconds * 20;
    }

    /**
     * The switch covers every DragonType; callers still check for null before using the skill.
     */
    public static ManasSkill ultimateSkill(DragonType type) {
        return switch (type) {
            case VELDORA -> UltimateSkills.VELDORA_LORD_OF_STORMS.get();
            case VELGRYND -> UltimateSkills.VELGRYND_LORD_OF_SCORCH.get();
            case VELZARD -> UltimateSkills.VELZARD_LORD_OF_FROST.get();
            case VELGAIA -> UltimateSkills.VELGAIA_LORD_OF_EARTH.get();
            case VELIHILITY -> UltimateSkills.VELIHILITY.get();
        };
    }

    /**
     * Stops at the first owned ultimate in enum order; null skills are skipped.
     */
    public static boolean hasAnyTrueDragonUltimate(Player player) {
        for (DragonType type : DragonType.values()) {
            ManasSkill skill = ultimateSkill(type);
            if (skill != null && SkillUtils.hasSkill(player, skill)) {
                return true;
            }
        }
        return false;
    }

    /** True when the player's Azathoth skill has nucleated any dragon type. */
    public static boolean hasAzathothNucleatedDragon(Player player) {
        // Nucleation is stored as one boolean per type under "azathoth_nucleation_" plus the type
        // id; a player without Azathoth yields false.
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.AZATHOTH.get())
                .map(inst -> {
                    var tag = inst.getOrCreateTag();
                    for (DragonType type : DragonType.values()) {
                        if (tag.getBoolean("azathoth_nucleation_" + type.id())) {
                            return true;
                        }
                    }
                    return false;
                })
                .orElse(false);
    }

    /**
     * Pseudo-Dragon Body access: any owned True Dragon ultimate, or an Azathoth-nucleated dragon.
     */
    public static boolean hasPseudoDragonBodyAccess(Player player) {
        return hasAnyTrueDragonUltimate(player) || hasAzathothNucleatedDragon(player);
    }

    /**
     * Owned dragon for a player: the held ultimate with the highest {@link InnerWorldDragonData} rep;
     * falls back to the Azathoth-nucleated dragon when none is found.
     */
    public static DragonType resolveOwnedDragon(ServerPlayer player) {
        // Among owned ultimates, picks the one with the highest Inner World rep; the comparison is
        // strict, so on a tie the type declared first in DragonType wins. Starting from
        // Integer.MIN_VALUE lets a negative rep still be chosen. No Inner World instance or no
        // owned ultimate gives null here, and the result can still be null after the Azathoth
        // fallback.
        DragonType fromInner = InnerWorldDragonData.innerWorld(player)
                .map(inst -> {
                    DragonType best = null;
                    int bestRep = Integer.MIN_VALUE;
                    for (DragonType type : DragonType.values()) {
                        ManasSkill ult = ultimateSkill(type);
                        if (ult != null && SkillUtils.hasSkill(player, ult)) {
                            int rep = InnerWorldDragonData.getRep(inst, type);
                            if (rep > bestRep) {
                                bestRep = rep;
                                best = type;
                            }
                        }
                    }
                    return best;
                })
                .orElse(null);
        if (fromInner != null) {
            return fromInner;
        }
        return resolveAzathothNucleatedDragon(player);
    }

    /** First dragon type flagged as nucleated on the Azathoth skill, or null. */
    @Nullable
    public static DragonType resolveAzathothNucleatedDragon(Player player) {
        // Types are checked in enum order, so with several nucleated types the one declared first
        // is returned.
        var azOpt = SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.AZATHOTH.get());
        if (azOpt.isEmpty()) {
            return null;
        }
        var tag = azOpt.get().getOrCreateTag();
        for (DragonType type : DragonType.values()) {
            if (tag.getBoolean("azathoth_nucleation_" + type.id())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Builds an id of the form trnightmare:true_dragon_<type id>_<attribute path>; orElseThrow
     * throws if the attribute holder has no registry key.
     */
    public static ResourceLocation passiveModifierId(DragonType type, Holder<Attribute> attribute) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "true_dragon_" + type.id() + "_"
                        + attribute.unwrapKey().orElseThrow().location().getPath());
    }

    public static void applyInSlotPassives(LivingEntity entity, DragonType type) {
        // Only the server side changes attributes or grants skills.
        if (entity.level().isClientSide()) {
            return;
        }
        // Clearing this type's multipliers first means a repeated call removes the earlier ones
        // before the new ones are added.
        removeInSlotPassives(entity, type);
        switch (type) {
            case VELDORA -> {
                // Veldora multiplies four boosts by the same storm value; only players also
                // receive manipulation skills, other entities get just the attributes.
                applyBoost(entity, TensuraAttributes.WIND_BOOST, cfg().stormDamageMultiplier);
                applyBoost(entity, TensuraAttributes.LIGHTNING_BOOST, cfg().stormDamageMultiplier);
                applyBoost(entity, TensuraAttributes.WATER_BOOST, cfg().stormDamageMultiplier);
                applyBoost(entity, TensuraAttributes.SPACE_BOOST, cfg().stormDamageMultiplier);
                if (entity instanceof Player player) {
                    grantStormMagics(player);
                }
            }
            case VELGRYND -> {
                applyBoost(entity, TensuraAttributes.FLAME_BOOST, cfg().scorchDamageMultiplier);
                applyBoost(entity, NeoNightmareAttributes.HEAT_BOOST, cfg().scorchDamageMultiplier);
                applyBoost(entity, TensuraAttributes.LIGHT_BOOST, cfg().scorchDamageMultiplier);
                if (entity instanceof Player player) {
                    grantScorchMagics(player);
                }
            }
            // Velzard and Velihility change attributes only and grant no skills.
            case VELZARD -> applyBoost(entity, NeoNightmareAttributes.COLD_BOOST, cfg().frostDamageMultiplier);
            case VELGAIA -> {
                applyBoost(entity, TensuraAttributes.EARTH_BOOST, cfg().earthDamageMultiplier);
                // Gravity uses its own multiplier here, which is why removal treats GRAVITY_BOOST
                // separately.
                applyBoost(entity, TensuraAttributes.GRAVITY_BOOST, cfg().gravityDamageMultiplier);
                if (entity instanceof Player player) {
                    grantEarthMagics(player);
                }
            }
            case VELIHILITY -> applyBoost(entity, TensuraAttributes.SPACE_BOOST, cfg().voidDamageMultiplier);
        }
    }

    public static void removeInSlotPassives(LivingEntity entity, DragonType type) {
        // Removal relies on passiveAttributes matching the boosts applyInSlotPassives adds, and
        // passes the same multiplier value that was used when applying.
        for (Holder<Attribute> attr : passiveAttributes(type)) {
            // Gravity is removed using its own multiplier; every other attribute uses the value
            // from damageMultiplier for the type.
            double multiplier = attr == TensuraAttributes.GRAVITY_BOOST
                    ? cfg().gravityDamageMultiplier
                    : damageMultiplier(type);
            removeBoost(entity, attr, multiplier);
        }
    }

    /**
     * This list has to stay in step with the switch in applyInSlotPassives; an attribute boosted
     * there but missing here would never be removed.
     */
    private static List<Holder<Attribute>> passiveAttributes(DragonType type) {
        return switch (type) {
            case VELDORA -> List.of(TensuraAttributes.WIND_BOOST, TensuraAttributes.LIGHTNING_BOOST,
                    TensuraAttributes.WATER_BOOST, TensuraAttributes.SPACE_BOOST);
            case VELGRYND -> List.of(TensuraAttributes.FLAME_BOOST, NeoNightmareAttributes.HEAT_BOOST,
                    TensuraAttributes.LIGHT_BOOST);
            case VELZARD -> List.of(NeoNightmareAttributes.COLD_BOOST);
            case VELGAIA -> List.of(TensuraAttributes.EARTH_BOOST, TensuraAttributes.GRAVITY_BOOST);
            case VELIHILITY -> List.of(TensuraAttributes.SPACE_BOOST);
        };
    }

    /**
     * Velgaia maps to the earth value, so its gravity boost needs the separate case in
     * removeInSlotPassives.
     */
    private static double damageMultiplier(DragonType type) {
        var c = cfg();
        return switch (type) {
            case VELDORA -> c.stormDamageMultiplier;
            case VELGRYND -> c.scorchDamageMultiplier;
            case VELZARD -> c.frostDamageMultiplier;
            case VELGAIA -> c.earthDamageMultiplier;
            case VELIHILITY -> c.voidDamageMultiplier;
        };
    }

    private static void applyBoost(LivingEntity entity, Holder<Attribute> attribute, double multiplier) {
        AttributeHelper.multiplyElementalBoost(entity, attribute, multiplier);
    }

    private static void removeBoost(LivingEntity entity, Holder<Attribute> attribute, double multiplier) {
        AttributeHelper.removeElementalMultiplier(entity, attribute, multiplier);
    }

    private static void grantStormMagics(Player player) {
        grantIfMissing(player, ExtraSkills.WIND_MANIPULATION.get());
        grantIfMissing(player, ExtraSkills.LIGHTNING_MANIPULATION.get());
        grantIfMissing(player, ExtraSkills.WATER_MANIPULATION.get());
    }

    private static void grantScorchMagics(Player player) {
        grantIfMissing(player, ExtraSkills.FLAME_MANIPULATION.get());
    }

    private static void grantEarthMagics(Player player) {
        grantIfMissing(player, ExtraSkills.EARTH_MANIPULATION.get());
        grantIfMissing(player, ExtraSkills.GRAVITY_MANIPULATION.get());
    }

    /**
     * A null skill is ignored, and a skill the player already has is not learned again.
     */
    private static void grantIfMissing(Player player, Skill skill) {
        if (skill != null && !SkillUtils.hasSkill(player, skill)) {
            SkillHelper.learnSkill(player, skill);
        }
    }

    /**
     * Held summon channel: ticks progress and spawns the clone once the required hold time is reached.
     */
    public static boolean tryCompleteHumanSummonHold(
            ServerPlayer player,
            ManasSkillInstance instance,
            DragonType type,
            int heldTicks) {
        // Failure cases reset channel progress and return false to end the hold; while held ticks
        // are below the requirement it returns true to keep channeling, and once reached it resets
        // and returns the spawn result.
        if (!type.canSummonClone()) {
            player.displayClientMessage(Component.translatable("trnightmare.true_dragon.coming_soon")
                    .withStyle(ChatFormatting.GRAY), true);
            SkillHeldChannelHelper.reset(instance, TAG_SUMMON_CHANNEL);
            return false;
        }
        if (InnerWorldDragonData.hasLivingIntegratedDragon(player)) {
            player.displayClientMessage(Component.translatable("trnightmare.inner_world.dragon.already_integrated")
                    .withStyle(ChatFormatting.RED), true);
            SkillHeldChannelHelper.reset(instance, TAG_SUMMON_CHANNEL);
            return false;
        }
        int required = requiredSummonTicks(instance, player);
        SkillHeldChannelHelper.tickChannel(player, instance, heldTicks, required, TAG_SUMMON_CHANNEL);
        // Example: with 200 required ticks, 199 keeps channeling and 200 spawns the clone.
        if (heldTicks < required) {
            return true;
        }
        SkillHeldChannelHelper.reset(instance, TAG_SUMMON_CHANNEL);
        return spawnHumanClone(player, type);
    }

    /** Spawns the clone immediately, skipping the hold channel. */
    public static boolean tryInstantHumanSummon(ServerPlayer player, ManasSkillInstance instance, DragonType type) {
        // The same refusals as the hold path, but on refusal the channel tag is left alone; it is
        // reset only when a spawn is attempted.
        if (!type.canSummonClone()) {
            player.displayClientMessage(Component.translatable("trnightmare.true_dragon.coming_soon")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        if (InnerWorldDragonData.hasLivingIntegratedDragon(player)) {
            player.displayClientMessage(Component.translatable("trnightmare.inner_world.dragon.already_integrated")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        SkillHeldChannelHelper.reset(instance, TAG_SUMMON_CHANNEL);
        return spawnHumanClone(player, type);
    }

    public static boolean tryRecallHumanClone(ServerPlayer player, DragonType type) {
        // The message depends only on whether recallSummonedClone reports a clone recalled; the
        // dragon's display name fills both messages.
        if (DragonCloneSpawnHelper.recallSummonedClone(player, type)) {
            player.displayClientMessage(Component.translatable("trnightmare.true_dragon.recall_human",
                            type.displayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return true;
        }
        player.displayClientMessage(Component.translatable("trnightmare.true_dragon.none_to_recall",
                        type.displayName())
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    private static boolean spawnHumanClone(ServerPlayer player, DragonType type) {
        // Clearing the previous clone of this type first means a repeated summon replaces it
        // rather than adding another.
        DragonCloneSpawnHelper.discardSummonedClone(player, type);
        ServerLevel level = player.serverLevel();
        // EP is rolled anew for each spawn, and the clone is placed 1.5 blocks along +X from the
        // player; a null clone returns false without any message.
        double fullEp = DragonCloneSpawnHelper.rollDefinitionEp(level, type);
        var clone = DragonCloneSpawnHelper.spawnClone(level, player, type,
                player.position().add(1.5D, 0.0D, 0.0D), fullEp, false, false);
        if (clone != null) {
            player.displayClientMessage(Component.translatable("trnightmare.true_dragon.summon_human",
                            type.displayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            return true;
        }
        return false;
    }

    /**
     * Rolls the Inner World intrinsic teach (relation-based chance). If the player already knows
     * the intrinsic, only the ultimate is considered; the ultimate is rolled after every path.
     */
    public static void tryTeachIntrinsic(ServerPlayer player, ManasSkillInstance innerWorld, DragonType type, int rep) {
        // An unparsable or unregistered teach id ends here with no message and no ultimate roll.
        var intrinsic = SkillAPI.getSkillRegistry()
                .get(ResourceLocation.parse(type.teachSkillId()));
        if (intrinsic == null) {
            return;
        }
        // A player who already knows the intrinsic skips the intrinsic roll and goes straight to
        // the ultimate roll.
        if (SkillUtils.hasSkill(player, intrinsic)) {
            tryTeachTrueDragonUltimate(player, type, rep);
            return;
        }
        float chance = intrinsicTeachChance(rep);
        // On failure the chance is shown as a percentage to one decimal: relation 1,234 gives
        // 0.1234, shown as "12.3".
        if (player.getRandom().nextFloat() >= chance) {
            InnerWorldDragonDialogue.send(player, type,
                    Component.translatable("trnightmare.inner_world.dragon.teach_no_chance",
                            String.format("%.1f", chance * 100f)));
            tryTeachTrueDragonUltimate(player, type, rep);
            return;
        }
        InnerWorldDragonData.teachSkill(player, type);
        // For Velgaia the rep at the moment of learning is stored on the Inner World instance,
        // then anti-mastery is synced from it.
        if (type == DragonType.VELGAIA) {
            InnerWorldDragonData.setAntiLearnedRep(innerWorld, rep);
            InnerWorldDragonData.syncVelgaiaAntiMastery(player, innerWorld);
        }
        InnerWorldDragonDialogue.send(player, type,
                Component.translatable("trnightmare.inner_world.dragon.teach_yes"));
        tryTeachTrueDragonUltimate(player, type, rep);
    }

    public static void tryTeachTrueDragonUltimate(ServerPlayer player, DragonType type, int rep) {
        // Below 500 rep nothing is rolled. Beyond that the player must know the intrinsic, must
        // not already have the ultimate, and must pass the ultimateLearnChance roll.
        if (rep < 500) {
            return;
        }
        var intrinsic = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(type.teachSkillId()));
        var ult = ultimateSkill(type);
        if (intrinsic == null || ult == null || !SkillUtils.hasSkill(player, intrinsic)) {
            return;
        }
        if (SkillUtils.hasSkill(player, ult)) {
            return;
        }
        if (player.getRandom().nextFloat() >= cfg().ultimateLearnChance) {
            return;
        }
        SkillHelper.learnSkill(player, ult);
        // Fully qualified because the imported ExtraSkills is Tensura's registry; learning an
        // ultimate also grants Pseudo-Dragon Body, which hasPseudoDragonBodyAccess ties to these
        // ultimates.
        var pseudoBody = com.github.ixrotro.trnightmare.registry.ExtraSkills.PSEUDO_DRAGON_BODY.get();
        if (pseudoBody != null && !SkillUtils.hasSkill(player, pseudoBody)) {
            SkillHelper.learnSkill(player, pseudoBody);
        }
        player.displayClientMessage(Component.translatable("trnightmare.inner_world.dragon.ultimate_yes",
                        type.displayName())
                .withStyle(ChatFormatting.GOLD), false);
    }
}
