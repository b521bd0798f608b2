/*
 * Lets a player consume a held dragon core. The main hand is checked before the offhand, and the
 * core's type comes from the item. The player gains 10% of the EP stored in the core and learns
 * the type's taught skill. The core is used up unless the player is in creative building mode.
 * Returns false, changing nothing, when no core is held or the item maps to no dragon type.
 */
package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.item.DragonBossCoreItem;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DragonCoreSynthesisHelper {

    private DragonCoreSynthesisHelper() {
    }

    /** Absorbs the held core into the player and teaches the dragon skill. */
    public static boolean trySynthesizeHeldCore(Player player) {
        ItemStack stack = findCoreStack(player);
        if (stack.isEmpty()) {
            return false;
        }
        DragonType type = DragonType.fromCore(stack.getItem());
        if (type == null) {
            return false;
        }

        DragonBossCoreItem.ensureEpComponents(stack);
        double stored = DragonBossCoreItem.getExistencePoints(stack);
        // For example, a core storing 20,000 EP adds 2,000. A core storing zero EP skips the EP
        // update entirely.
        double gain = stored * 0.1;
        if (gain > 0) {
            double newEp = TensuraEPCapability.getEP(player) + gain;
            TensuraEPCapability.setLivingEP(player, newEp);
            TensuraEPCapability.updateEP(player);
        }

        // If the skill id is not registered, no skill is taught, but the core is still consumed
        // and the message still sent.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(type.teachSkillId()));
        if (skill != null) {
            SkillHelper.learnSkill(player, skill);
        }

        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        // The gain is cast to int for the message, so 2,000.9 is shown as 2000.
        player.displayClientMessage(
                Component.translatable(
                        "trnightmare.dragon_core.synthesized",
                        Component.translatable("trnightmare.dragon." + type.id()),
                        (int) gain
                ).withStyle(ChatFormatting.GOLD),
                false
        );
        return true;
    }

    /**
     * Returns ItemStack.EMPTY when neither hand holds a core.
     */
    private static ItemStack findCoreStack(Player player) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof DragonBossCoreItem) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof DragonBossCoreItem) {
            return off;
        }
        return ItemStack.EMPTY;
    }
}
