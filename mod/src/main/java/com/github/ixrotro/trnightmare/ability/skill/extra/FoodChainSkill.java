/*
 * Defines an EXTRA skill that can be acquired only while the food-chain gamerule is on and the
 * entity meets meetsPrerequisite. On a key press it opens a menu for moving skills to or from a
 * looked-at subordinate. meetsPrerequisite is shared by canLearnSkill, checkAcquiringRequirement
 * and onLearnSkill; onLearnSkill forgets a non-temporary copy learned without the prerequisite.
 * onPressed reads the Beelzebuth config once, builds the teach and receive lists through
 * FoodChainHelper.listSkillsForFoodChain, and sends the same values both to the server-side menu
 * and into the client buffer.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.menu.FoodChainSkillMenu;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Opens a menu for teaching skills to, or learning skills from, a targeted subordinate in range.
 */
public class FoodChainSkill extends Skill {
    public FoodChainSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.UNIQUE_SKILL_FOOD_CHAIN)) {
            return false;
        }
        return meetsPrerequisite(entity);
    }

    /**
     * With a non-empty allowedSkillIds list, the entity needs at least one listed skill that it
     * holds and has mastered; unparseable or unregistered ids are skipped. A non-empty list with
     * no usable entry returns false rather than falling back. Only a null or empty list falls back
     * to fully holding Gluttony, Starved or Gourmet.
     */
    private static boolean meetsPrerequisite(LivingEntity entity) {
        NightmareExtraSkillConfig.FoodChain cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).FoodChain;
        if (cfg.allowedSkillIds != null && !cfg.allowedSkillIds.isEmpty()) {
            for (String sid : cfg.allowedSkillIds) {
                ResourceLocation rid = ResourceLocation.tryParse(sid);
                if (rid == null) {
                    continue;
                }
                ManasSkill ms = SkillAPI.getSkillRegistry().get(rid);
                if (ms == null) {
                    continue;
                }
                // A skill the entity does not have maps to an empty Optional and counts as false.
                if (SkillAPI.getSkillsFrom(entity).getSkill(ms).map(inst -> inst.isMastered(entity)).orElse(false)) {
                    return true;
                }
            }
            return false;
        }
        return SkillUtils.hasSkillFully(entity, UniqueSkills.GLUTTONY.get())
                || SkillUtils.hasSkillFully(entity, UniqueSkills.STARVED.get())
                || SkillUtils.hasSkillFully(entity, UniqueSkills.GOURMET.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // An entity that already knows this skill cannot acquire it again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.UNIQUE_SKILL_FOOD_CHAIN)) {
            return false;
        }
        if (!meetsPrerequisite(entity)) {
            return false;
        }
        // After the prerequisite passes, Gourmet grants the skill outright. Gluttony or Starved
        // also need newEP of at least 100000, so 99999.9 fails and 100000 passes.
        if (SkillUtils.hasSkillFully(entity, UniqueSkills.GOURMET.get())) {
            return true;
        }
        if (SkillUtils.hasSkillFully(entity, UniqueSkills.GLUTTONY.get())
                || SkillUtils.hasSkillFully(entity, UniqueSkills.STARVED.get())) {
            return newEP >= 100000.0D;
        }
        // An entity that meets the prerequisite only through the allowlist, holding none of the
        // three unique skills, still fails here.
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent hook runs first. Non-players and temporary instances always keep the skill.
        super.onLearnSkill(instance, entity);
        if (!(entity instanceof Player player)) {
            return;
        }
        if (instance.isTemporarySkill()) {
            return;
        }
        if (!meetsPrerequisite(player)) {
            // A player who gained the skill without meeting the prerequisite loses it immediately.
            SkillAPI.getSkillsFrom(player).forgetSkill(instance.getSkill());
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "food_chain";
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players continue, so target selection and the menu run on the server.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        NightmareUltSkillConfig.Beelzebuth cfg = FoodChainHelper.beeCfg();
        if (!cfg.foodChainEnabled) {
            player.displayClientMessage(Component.translatable("trnightmare.beelzebuth.food_chain.disabled").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        // With both directions disabled the press cannot do anything, so it shows the same
        // disabled message.
        if (!cfg.foodChainAllowTeach && !cfg.foodChainAllowLearnFromSubordinate) {
            player.displayClientMessage(Component.translatable("trnightmare.beelzebuth.food_chain.disabled").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }

        TRNightmare.LOGGER.debug("FoodChainSkill.onPressed: selecting target for owner={} range={} (clientSide={})", player.getUUID(), cfg.foodChainRange, player.level().isClientSide());
        // The target is the entity the player is aiming at within foodChainRange.
        LivingEntity sub = ObjectSelectionHelper.getTargetingEntity(player, cfg.foodChainRange, false);
        TRNightmare.LOGGER.debug("FoodChainSkill.onPressed: target selection result for owner={}: {}", player.getUUID(), sub != null ? sub.getUUID() : null);
        // No hit, or a hit on the player themself, ends the press with the no_target message.
        if (sub == null || sub == player) {
            TRNightmare.LOGGER.debug("FoodChainSkill.onPressed: no target or self for owner={}", player.getUUID());
            player.displayClientMessage(Component.translatable("trnightmare.beelzebuth.food_chain.no_target").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }

        if (!SubordinateHelper.isSubordinate(player, sub)) {
            TRNightmare.LOGGER.debug("FoodChainSkill.onPressed: target is not subordinate owner={} target={}", player.getUUID(), sub.getUUID());
            player.displayClientMessage(Component.translatable("trnightmare.beelzebuth.food_chain.not_subordinate").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        if (!FoodChainHelper.subordinateMatchesFoodChainBinding(player, sub)) {
            TRNightmare.LOGGER.debug("FoodChainSkill.onPressed: subordinateMatchesFoodChainBinding failed owner={} target={}", player.getUUID(), sub.getUUID());
            player.displayClientMessage(Component.translatable("trnightmare.beelzebuth.food_chain.permanent_only").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }

        // Teaching lists the player's skills that the subordinate lacks, and receiving swaps the
        // two roles. A disabled direction gets an immutable empty list.
        List<ResourceLocation> teachIds = cfg.foodChainAllowTeach
                ? FoodChainHelper.listSkillsForFoodChain(player, player, sub, cfg)
                : List.<ResourceLocation>of();
        List<ResourceLocation> receiveIds = cfg.foodChainAllowLearnFromSubordinate
                ? FoodChainHelper.listSkillsForFoodChain(player, sub, player, cfg)
                : List.<ResourceLocation>of();
        // No menu opens when neither direction has a skill to offer.
        if (teachIds.isEmpty() && receiveIds.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.beelzebuth.food_chain.empty").withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }

        // The press does nothing if this skill has no registry id.
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(this);
        if (skillId == null) {
            return;
        }

        // The lambda captures sub, cfg and both lists. The buffer writes the same values in the
        // same order as the constructor arguments.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                (windowId, inventory, playerHolder) -> new FoodChainSkillMenu(
                        windowId,
                        2,
                        sub.getUUID(),
                        sub.getDisplayName().getString(),
                        cfg.foodChainAllowTeach,
                        cfg.foodChainAllowLearnFromSubordinate,
                        teachIds,
                        receiveIds
                ),
                instance.getDisplayName()
        ), buf -> {
            // This is the same constant that is passed as the menu's second constructor argument.
            buf.writeInt(2);
            buf.writeUUID(sub.getUUID());
            buf.writeUtf(sub.getDisplayName().getString());
            buf.writeBoolean(cfg.foodChainAllowTeach);
            buf.writeBoolean(cfg.foodChainAllowLearnFromSubordinate);
            buf.writeCollection(teachIds, (writer, id) -> writer.writeResourceLocation(id));
            buf.writeCollection(receiveIds, (writer, id) -> writer.writeResourceLocation(id));
        });
        // The click sound plays only after the menu has been opened.
        player.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }
}
