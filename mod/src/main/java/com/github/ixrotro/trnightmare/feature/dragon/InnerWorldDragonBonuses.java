/*
 * Grants and removes elemental boosts and resistances on a player, based on their reputation with
 * each dragon in the Inner World skill. refresh is the entry point: on the server it calls apply
 * when the skill is toggled on and remove when it is off. apply always removes every dragon's
 * bonuses first. It then re-adds them for each dragon whose reputation is at least 250, so a
 * dragon that drops below that threshold loses its bonuses. Removal is driven by boostsFor and
 * resistsFor, while granting is driven by applyDragon. The attributes listed for each dragon must
 * therefore match in both places, or a bonus that was granted would never be removed.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/** Elemental boosts and resistances granted by Inner World dragon reputation. */
public final class InnerWorldDragonBonuses {

    /**
     * Passed to both the multiply and the remove helper, so both calls use the same 3.0 factor.
     */
    private static final double BOOST_MULTIPLIER = 3.0;
    /**
     * Added as an ADD_VALUE modifier under a per-dragon, per-attribute id. Removal passes the same
     * 2.0 amount.
     */
    private static final double RESIST_BONUS = 2.0;

    private InnerWorldDragonBonuses() {
    }

    public static void refresh(LivingEntity entity, ManasSkillInstance innerWorld) {
        // Client-side calls do nothing, so attributes are changed only on the server.
        if (entity.level().isClientSide()) {
            return;
        }
        if (innerWorld.isToggled()) {
            apply(entity, innerWorld);
        } else {
            remove(entity);
        }
    }

    public static void apply(LivingEntity entity, ManasSkillInstance innerWorld) {
        // Clearing first also means entities that are not players lose any dragon bonuses and get
        // none back.
        remove(entity);
        if (!(entity instanceof Player player)) {
            return;
        }
        for (DragonType type : DragonType.values()) {
            // The threshold is inclusive: a reputation of exactly 250 grants the bonuses.
            if (InnerWorldDragonData.getRep(innerWorld, type) >= 250) {
                applyDragon(player, type);
            }
        }
    }

    public static void remove(LivingEntity entity) {
        for (DragonType type : DragonType.values()) {
            removeDragon(entity, type);
        }
    }

    private static void applyDragon(Player player, DragonType type) {
        switch (type) {
            case VELDORA -> {
                applyBoost(player, TensuraAttributes.WIND_BOOST);
                applyBoost(player, TensuraAttributes.LIGHTNING_BOOST);
                applyBoost(player, TensuraAttributes.WATER_BOOST);
                // The three Veldora skills are learned permanently; remove and removeDragon only
                // touch attributes, so switching the skill off does not take these skills away.
                grantVeldoraSkills(player);
            }
            case VELZARD -> {
                applyBoost(player, NeoNightmareAttributes.COLD_BOOST);
                applyResist(player, type, NeoNightmareAttributes.COLD_RESISTANCE);
            }
            case VELGRYND -> {
                applyBoost(player, TensuraAttributes.FLAME_BOOST);
                applyBoost(player, NeoNightmareAttributes.HEAT_BOOST);
                applyResist(player, type, TensuraAttributes.FLAME_RESISTANCE);
                applyResist(player, type, NeoNightmareAttributes.HEAT_RESISTANCE);
            }
            case VELGAIA -> {
                applyBoost(player, TensuraAttributes.EARTH_BOOST);
                applyBoost(player, TensuraAttributes.GRAVITY_BOOST);
            }
            // VELDORA and VELGAIA get boosts without resistances, and VELIHILITY gets only the
            // space boost.
            case VELIHILITY -> applyBoost(player, TensuraAttributes.SPACE_BOOST);
        }
    }

    private static void removeDragon(LivingEntity entity, DragonType type) {
        for (Holder<Attribute> boost : boostsFor(type)) {
            removeBoost(entity, boost);
        }
        for (Holder<Attribute> resist : resistsFor(type)) {
            removeResist(entity, type, resist);
        }
    }

    private static void applyBoost(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeHelper.multiplyElementalBoost(
                entity, attribute, BOOST_MULTIPLIER);
    }

    private static void removeBoost(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeHelper.removeElementalMultiplier(
                entity, attribute, BOOST_MULTIPLIER);
    }

    private static void applyResist(LivingEntity entity, DragonType dragon, Holder<Attribute> attribute) {
        AttributeHelper.addPermanentAttributeIfHigher(
                entity, attribute, modifierId(dragon, attribute), RESIST_BONUS,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
    }

    private static void removeResist(LivingEntity entity, DragonType dragon, Holder<Attribute> attribute) {
        AttributeHelper.removeAttributeIfCorrect(
                entity, attribute, modifierId(dragon, attribute), RESIST_BONUS);
    }

    /**
     * Each case mirrors the boosts applied in applyDragon. The switch covers every constant, so
     * adding a dragon requires a case here.
     */
    private static List<Holder<Attribute>> boostsFor(DragonType type) {
        return switch (type) {
            case VELDORA -> List.of(
                    TensuraAttributes.WIND_BOOST,
                    TensuraAttributes.LIGHTNING_BOOST,
                    TensuraAttributes.WATER_BOOST);
            case VELZARD -> List.of(NeoNightmareAttributes.COLD_BOOST);
            case VELGRYND -> List.of(TensuraAttributes.FLAME_BOOST, NeoNightmareAttributes.HEAT_BOOST);
            case VELGAIA -> List.of(TensuraAttributes.EARTH_BOOST, TensuraAttributes.GRAVITY_BOOST);
            case VELIHILITY -> List.of(TensuraAttributes.SPACE_BOOST);
        };
    }

    /**
     * Mirrors the resistances applied in applyDragon; only VELZARD and VELGRYND have any.
     */
    private static List<Holder<Attribute>> resistsFor(DragonType type) {
        return switch (type) {
            case VELDORA -> List.of();
            case VELZARD -> List.of(NeoNightmareAttributes.COLD_RESISTANCE);
            case VELGRYND -> List.of(
                    TensuraAttributes.FLAME_RESISTANCE,
                    NeoNightmareAttributes.HEAT_RESISTANCE);
            case VELGAIA, VELIHILITY -> List.of();
        };
    }

    /**
     * The id combines the dragon id and the attribute's registry path; for an attribute path p
     * under VELZARD, the id is trnightmare:inner_world_velzard_p. Keeping one id per dragon and
     * attribute keeps the resistance modifiers distinct. orElseThrow fails for a holder without a
     * registry key.
     */
    private static net.minecraft.resources.ResourceLocation modifierId(DragonType type, Holder<Attribute> attribute) {
        String path = attribute.unwrapKey().orElseThrow().location().getPath();
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                "inner_world_" + type.id() + "_" + path);
    }

    private static void grantVeldoraSkills(Player player) {
        grantIfMissing(player, ExtraSkills.BLACK_FLAME.get());
        grantIfMissing(player, ExtraSkills.BLACK_LIGHTNING.get());
        grantIfMissing(player, ResistanceSkills.ELECTRICITY_RESISTANCE.get());
    }

    private static void grantIfMissing(Player player, io.github.manasmods.tensura.ability.skill.Skill skill) {
        // A null skill is skipped, and a skill the player already has is not learned again.
        if (skill == null || SkillUtils.hasSkill(player, skill)) {
            return;
        }
        SkillHelper.learnSkill(player, skill);
    }
}
