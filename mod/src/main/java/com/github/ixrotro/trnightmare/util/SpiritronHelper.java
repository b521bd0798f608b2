/*
 * Manages Spiritrons, a skill resource whose maximum comes from the MAX_SPIRITRONS attribute and
 * whose current amount lives in the player's Nightmare capability. Writes happen only on the
 * server, are clamped to the current maximum and are followed by a capability sync.
 * isOutOfSpiritrons both checks and spends. Skill costs pass through faith and spellbook
 * multipliers to the skill's own check, while the raw-amount overload deducts an affordable cost
 * and records a statistic.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;
import com.github.ixrotro.trnightmare.ability.magic.holy.HolyMagic;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MerlinSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.NightmareStatistics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SpiritronHelper {
    /** The Spiritron bar of the HUD (drawn by the overlay mixin). */
    public static final OverlayElement SPIRIT_BAR = new OverlayElement();
    private static final ResourceLocation SPIRIT_USES = ResourceLocation.fromNamespaceAndPath("trnightmare", "spiritrons_used");

    /**
     * True if any learned skill implements ISpiritronAbility, or if a learned sub-ability mode
     * holder has such a skill in one of its sub slots.
     */
    public static boolean hasSpiritrons(LivingEntity user){
        return SkillAPI.getSkillsFrom(user).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).anyMatch(skill -> skill instanceof ISpiritronAbility) ||
                SkillAPI.getSkillsFrom(user).getLearnedSkills().stream().filter(skill -> skill.getSkill() instanceof ISubAbilityModeHolder).anyMatch(instance ->
                        ISubAbilityModeHolder.getSubSlots(instance).stream().anyMatch(abilitySlot -> abilitySlot.getSkill() instanceof ISpiritronAbility));
    }

    public static int maxPossible(){
        return 10000;
    }

    public static int usedSpiritrons(LivingEntity living){
        // The stat is read only for server players; client-side and non-player entities report 0.
        if (living instanceof ServerPlayer serverPlayer) {
            return serverPlayer.getStats().getValue(Stats.CUSTOM.get(SPIRIT_USES));
        } else {
            return 0;
        }
    }

    /**
     * The base value excludes attribute modifiers, while maxSpiritrons returns the value with them
     * applied; both give 0 for entities without the attribute.
     */
    public static double baseMaxSpiritrons(LivingEntity living){
        if (living.getAttribute(NeoNightmareAttributes.MAX_SPIRITRONS) != null) {
            return living.getAttribute(NeoNightmareAttributes.MAX_SPIRITRONS).getBaseValue();
        } else {
            return 0;
        }
    }

    public static double maxSpiritrons(LivingEntity living){
        if (living.getAttribute(NeoNightmareAttributes.MAX_SPIRITRONS) != null) {
            return living.getAttribute(NeoNightmareAttributes.MAX_SPIRITRONS).getValue();
        } else {
            return 0;
        }
    }

    public static int currentSpiritrons(LivingEntity living){
        // Non-players, and players without the capability, report 0.
        if (living instanceof  Player player && NightmarePlayerCapability.getFrom(player).isPresent()) {
            return NightmarePlayerCapability.getFrom(player).get().getCurrentSpiritrons();
        } else {
            return 0;
        }
    }

    /**
     * Adds i and clamps to the rounded maximum: with 90 held, 20 added and a max of 100.4, the sum
     * of 110 is capped at 100.
     */
    public static void increaseCurrent(LivingEntity living, int i){
        if (living.level().isClientSide()) return;

        if (living instanceof  Player player && NightmarePlayerCapability.getFrom(player).isPresent()) {
            if (i + currentSpiritrons(living) < maxSpiritrons(living)) {
                NightmarePlayerCapability.getFrom(player).get().setCurrentSpiritrons(i + currentSpiritrons(living));
                NightmarePlayerCapability.sync(player);
            } else {
                NightmarePlayerCapability.getFrom(player).get().setCurrentSpiritrons((int) Math.round(maxSpiritrons(living)));
                NightmarePlayerCapability.sync(player);
            }
        }
    }

    public static void setCurrent(LivingEntity living, int i){
        if (living.level().isClientSide()) return;

        if (living instanceof  Player player && NightmarePlayerCapability.getFrom(player).isPresent()) {
            // Values below the maximum are stored as given; anything at or above it stores the
            // maximum rounded to the nearest int.
            if (i < maxSpiritrons(living)) {
                NightmarePlayerCapability.getFrom(player).get().setCurrentSpiritrons(i);
                NightmarePlayerCapability.sync(player);
            } else {
                NightmarePlayerCapability.getFrom(player).get().setCurrentSpiritrons((int) Math.round(maxSpiritrons(living)));
                NightmarePlayerCapability.sync(player);
            }
        }
    }

    public static void setBase(LivingEntity living, int max){
        // Only players with the attribute get the new base; other entities are left alone.
        if (living instanceof  Player player && living.getAttribute(NeoNightmareAttributes.MAX_SPIRITRONS) != null) {
            living.getAttribute(NeoNightmareAttributes.MAX_SPIRITRONS).setBaseValue(max);
        }
    }

    public static boolean isOutOfSpiritrons(LivingEntity entity, ManasSkillInstance skillInstance, int modeID) {
        return isOutOfSpiritrons(entity, skillInstance, modeID, 1.0F);
    }

    /**
     * Multipliers compound: a Holy magic skill in a spellbook context, with a faith multiplier of
     * 0.8 and a spellbook multiplier of 0.5, costs 0.4 times normal. Skills without
     * ISpiritronAbility are never blocked.
     */
    public static boolean isOutOfSpiritrons(LivingEntity entity, ManasSkillInstance skillInstance, int modeID, float costMultiplier) {
        ManasSkill skill = skillInstance.getSkill();
        if (skill instanceof ISpiritronAbility spAbility) {
            if (skill instanceof HolyMagic) {
                costMultiplier *= FaithHelper.spiritronCostMultiplier(entity);
            }
            if (MerlinSkill.isSpellbookCostReductionContext(entity, skillInstance)) {
                costMultiplier *= MerlinSkill.spellbookCostMultiplier();
            }
            return spAbility.isOutOfSpiritrons(entity, skillInstance, modeID, costMultiplier);
        }
        return false;
    }

    /**
     * Spends i Spiritrons and returns false if they are affordable. If not, nothing is deducted, a
     * player sees a red action-bar message, and true is returned. A cost of zero or less, or an
     * entity with infinite materials, passes for free. Example: holding 30, a cost of 50 fails;
     * holding 80, the same cost leaves 30.
     */
    public static boolean isOutOfSpiritrons(LivingEntity entity, int i) {
        if (i <= 0 || entity.hasInfiniteMaterials()) {
            return false;
        } else {
            boolean enoughSP = false;
            if (currentSpiritrons(entity) - i >= 0) {
                enoughSP = true;
            } else if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.lack_spiritrons").withStyle(ChatFormatting.RED), true);
            }

            if (enoughSP) {
                // The amount spent is added to the server player's usage statistic before the
                // deduction.
                if (entity instanceof ServerPlayer player) {
                    player.awardStat(Stats.CUSTOM.get(NightmareStatistics.SPIRIT_USES.get()), i);
                }
                setCurrent(entity, currentSpiritrons(entity) - i);
                return false;
            } else {
                return true;
            }
        }
    }
}
